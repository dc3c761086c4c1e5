/*
 * Shows a full-screen recommendation page that cycles through three promoted titles and lets the
 * player open one or leave. paint draws the current page's picture and its four caption lines on a
 * 640x360 area, with arrows, page indicator icons, a progress bar, a tip line and soft-key labels.
 * paint reads the images array that loadImages fills, so loadImages must run first. handleKeys
 * changes currentPage and resets progress, sends the canvas back to the menu state, or calls
 * openPageUrl, which asks the platform to open a URL from the application properties and then
 * shuts the MIDlet down. exitMode hides the arrows, indicators and bar and switches to a smaller
 * key set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RecommendScreen {
    DeviceInfo info;
    
    /**
     * As paint uses them, images 0-2 are page pictures, 3-5 indicator icons, 6-8 their highlighted
     * versions, 9 and 10 the left and right arrows, and 11 the progress bar frame.
     */
    Image[] images;//图片
    Image[] images2;//图片
    int frameCount;//图片数

    //下载进度
    int progress = 0, progressMax = 90;//下载进度
    private int progressWidth = 108;
    //箭头位置切换计数
    int arrowTimer = 0;
    //当前图片和共有多少图片
    int currentPage = 0, pageCount = 3;//当前图片和共有多少图片
    /**
     * X position of the tip text, starting at the screen's right edge of 640.
     */
    int tipX = 640;
    int maxLines = 4;
    int offset;//偏移量，用来控制文字滚动
    int lineHeight;

    //GameCanvas声明  
    GameCanvas canvas;

    
    //是否退出游戏
    boolean exitMode = false;
    /**
     * One row per page, indexed by currentPage; paint draws its four strings under the picture.
     */
    private String[][] pageTitles = new String[][]{{"神秘的人性宠物", "获得途径各不同", "全新宠物震撼出场", "免费下载(不含通信费)"},{"斩妖伏魔录3", "斩妖巅峰之作", "无尽爽快激情", "免费下载(不含通信费)"},{"刀魂-封印之战", "角色动作格斗全新结合", "画面精美剧情紧张精彩", " 免费下载(不含通信费)"}};
    
    String tipText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";
    int toggle = 0;
    private int toggleCount;

    //拼接设备信息
    public final String getInfo() {
        String info2;
        // Joins the fixed prefix with the five DeviceInfo parts, each part preceded by one space.
        return info2 = " 58 076 Z600 " + DeviceInfo.getFirstPart() + " " + DeviceInfo.getSecondPart() + " " + DeviceInfo.getThirdPart() + " " + DeviceInfo.getFourthPart() + " " + DeviceInfo.getFifthPart();
    }

    /**
     * Flips toggle between 0 and 1 once every two calls: the first call only raises toggleCount to
     * 1, and the second raises it to 2, flips toggle and resets the count.
     */
    public final void toggleBlink() {
        this.toggleCount++;
        if (this.toggleCount > 1) {
            toggle++;
            toggleCount = 0;
            toggle %= 2;
        }
    }

    public RecommendScreen(GameCanvas canvas) {
        this.canvas = canvas;
    }

    //加载图片
    public final void loadImages() {

        // Loads only while an array is null; any failure prints a message and is swallowed, and an
        // array created before the failure stays set, so a later call does not reload it.
        try {
            //通过 Image 加载图片
            if (this.images == null) {
                images = new Image[12];
                for (int i = 0; i < images.length; i++) {
                    this.images[i] = Image.createImage("/tuijian/" + i + ".png");
                }
            }
            if (this.images2 == null) {
                images2 = new Image[2];

                for (int i = 0; i < images2.length; i++) {
                    // Numbering continues after the first array, giving 12.png and 13.png.
                    this.images2[i] = Image.createImage("/tuijian/" + (i + 12) + ".png");
                }
            }
        } catch (Exception e) {
            System.out.println("加载错误：" + "tuijian");
        }
    }

    //打开页面
    private void openPageUrl(int pageId) {
        // Property names are 1-based: page 0 reads Tj1Url.
        String url = this.canvas.midlet.getAppProperty("Tj" + (pageId + 1) + "Url");
        try {
            if (this.canvas.midlet.platformRequest(url)) {
                this.canvas.quitRequested = true;
                this.canvas.midlet.destroy();
            }
        } catch (Exception ex) {
        }

        // Reached whether platformRequest returned true, returned false or threw, so the MIDlet is
        // ended in every case.
        this.canvas.quitRequested = true;
        this.canvas.midlet.destroy();
    }

    //打开游戏中心
    public final void openGameCenter() {
       
        String url = this.canvas.midlet.getAppProperty("GameCenterUrl");
        try {
            if (this.canvas.midlet.platformRequest(url)) {
                this.canvas.quitRequested = true;
                this.canvas.midlet.destroy();
            }
        } catch (Exception ex) {
        }

        this.canvas.quitRequested = true;
        this.canvas.midlet.destroy();
    }

    //显示图片刷新图片
    public final void paint(Graphics g) {
        //背景设置为黑色
        g.setColor(0);
        // Resets the clip so the whole 640x360 area is cleared to black.
        g.setClip(0, 0, 640, 360);
        g.fillRect(0, 0, 640, 360);
                
        //当前文字信息位置
        int currentY = 0;
        //文字颜色设为白色
        g.setColor(0xffffff);

        int pictureWidth = this.images[currentPage].getWidth(), pictureHeight = this.images[currentPage].getHeight();

        // Centers the picture: a 400-pixel-wide image gives x = (640 - 400) >> 1 = 120.
        int pictureX = (640 - pictureWidth) >> 1;
        int pictureY = 40;
        
        //绘制图片
        g.drawImage(this.images[currentPage], pictureX, pictureY, 0);

        currentY = pictureY + pictureHeight;

        //绘制文字信息
        for (int j = 0; j < pageTitles[currentPage].length; j++) {
            // Anchor 0x11 is HCENTER | TOP, so each caption is centered on x 320, starting 8
            // pixels below the picture and one lineHeight lower per line.
            g.drawString(pageTitles[currentPage][j], 320, 8 + currentY +lineHeight * j, 0x11);
        }

        if (!this.exitMode) {
            //箭头X位置
            int leftArrowX = (640 - this.images[11].getWidth()) >> 1, rightArrowX = 640 - leftArrowX;
            //文字下方位置
            int arrowY = currentY + lineHeight * pageTitles[currentPage].length + 8;
            //显示箭头
            if (this.arrowTimer > 2) {
                // While arrowTimer is above 2 the arrows sit at rest; otherwise they are drawn 2
                // pixels further out, so changing arrowTimer makes them move.
                g.drawImage(this.images[9], leftArrowX -10- 25, 5+arrowY, 0);
                g.drawImage(this.images[10], rightArrowX +10, 5+arrowY, 0);
            } else {
                g.drawImage(this.images[9], leftArrowX - 2-10 - 25, 5+arrowY, 0);
                g.drawImage(this.images[10], rightArrowX +10+ 2, 5+arrowY, 0);
            }

            //显示指示标识
            int indicatorIconWidth = this.images[3].getWidth(), indicatorIconHeight = this.images[3].getHeight(), indicatorSpace = 15;
            int indicatorStartX = 260;
            int indicatorStartY = arrowY + 50;
            //吧各个logo绘制上去
            for (int i = 0; i < pageCount; i++) {
                // Icons step by their width plus 15: with 20-pixel icons, icon 2 starts at 260 + 2
                // * 35 = 330.
                int iconXOffset = indicatorStartX + i * (indicatorIconWidth + indicatorSpace);
                g.drawImage(this.images[i + 3], iconXOffset, indicatorStartY, 0);
            }
            //绘制当前高亮的图标
            g.drawImage(this.images[currentPage + 6], indicatorStartX + currentPage * (indicatorIconWidth + indicatorSpace), indicatorStartY, 0);

            //下载进度条
            g.setColor(0xdf0024);
            // With progress 45 of 90, the filled width is 45 * 108 / 90 = 54 pixels, drawn beneath
            // the frame image.
            g.fillRect(leftArrowX, arrowY + indicatorIconHeight + 2, (progress * progressWidth / progressMax), 9);
            g.drawImage(this.images[11], leftArrowX, arrowY + indicatorIconHeight + 2, 0);
        }
        g.setColor(0xdf0024);
        // Puts the tip two line heights above the bottom edge.
        int spaceY = lineHeight << 1;
        g.drawString(tipText, tipX, 360 - spaceY, 0);
        g.setColor(0xffffff);
        g.drawString("免费下载", 2, 359, Graphics.BOTTOM | Graphics.LEFT);
        if (exitMode) {
            g.drawString("退出", 638, 359, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawString("返回菜单", 638, 359, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    //处理键盘事件
    public final void handleKeys() {
        if (!this.exitMode) {
            //左箭头按钮
            if (InputState.wasPressed(16400)
                    || InputState.wasPressed(4096)) {
                // Left wraps around: from page 0 it goes to page pageCount - 1, which is 2.
                if (currentPage <= 0) {
                    currentPage = pageCount - 1;
                } else {
                    currentPage--;
                }
                this.progress = 0;
                return;
            } //右箭头按钮
            else if (InputState.wasPressed(32832)
                    || InputState.wasPressed(8448)
                    || InputState.wasPressed(128)
                    || InputState.wasPressed(512)
                    || InputState.wasPressed(1)
                    || InputState.wasPressed(2048)
                     || InputState.wasPressed(1024)
                    ) {
                // Right wraps from the last page back to page 0.
                if (currentPage >= pageCount - 1) {
                    currentPage = 0;
                } else {
                    currentPage++;
                }
                this.progress = 0;
                return;
            } //直接选择第一页
            else if (InputState.wasPressed(2)) {
                this.currentPage = 0;
                this.progress = 0;
                return;
            } //直接选择第二页
            else if (InputState.wasPressed(4)) {
                this.currentPage = 1;
                this.progress = 0;
                return;
            } //直接选择第三页
            else if (InputState.wasPressed(8)) {
                this.currentPage = 2;
                this.progress = 0;
                return;
            } //返回菜单
            else if (InputState.wasPressed(131072)) {
                // Hands the canvas state 333 and resets the page, so the next visit starts on the
                // first page.
                this.canvas.state = 333;
                this.currentPage = 0;
                this.progress = 0;
                return;
            } //打开页面
            else if (InputState.wasPressed(327712)) {
                // openPageUrl ends the MIDlet, so no further state changes are needed here.
                openPageUrl(currentPage);
            }
        } else {
            //退出游戏
            if (InputState.wasPressed(131072)) {
                //退出游戏
                this.canvas.quitRequested = true;
                this.canvas.midlet.destroy();
                return;
            } //打开页面
            else if (InputState.wasPressed(262176) || InputState.wasPressed(65536)) {
                openPageUrl(currentPage);
            }
        }
    }
}
