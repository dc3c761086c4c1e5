/*
 * Runs a three-page promotion screen on a 320x240 display. loadImages must fill the image arrays
 * before render runs. render draws the current page's main image and three slogan lines; outside
 * exitMode it also draws the arrows, thumbnail row, highlight and progress bar. handleInput moves
 * currentPage, resets progress on each page change, returns to the canvas state, or opens a URL
 * from the app properties and then ends the midlet. pageCount, currentPage and progress are shared
 * between input and drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    DeviceInfo appInfo;
    GameCanvas screen;
    /**
     * render uses slots 0-2 as page main images, 3-5 as thumbnails, 6-8 as highlight overlays, 9
     * and 10 as the left and right arrows, and 11 as the progress bar frame.
     */
    Image[] images;       // 推荐图（主图+小图标+按钮）
    Image[] extraImages;  // 附加图（12、13 号）
    int reservedValue;

    int progress = 0;        // 进度值
    int progressMax = 90;    // 进度最大值
    private int barWidth = 108; // 进度条宽
    int arrowTimer = 0;      // 箭头动画计时
    /**
     * Must stay at or below 3, because slogans has three rows and images holds three main,
     * thumbnail and highlight images.
     */
    int pageCount = 3;       // 推荐项数量

    int currentPage;         // 当前页 index
    /**
     * At 320 the tip text starts at the right edge of the 320-wide clip, so none of it shows until
     * tipX is lowered.
     */
    int tipX = 320;          // 提示文字起点x
    int lineSpacing = 4;
    int offsetY;
    int lineHeight;          // 行高
    /**
     * When true, render hides the thumbnail and progress area and labels the right key "退出".
     * handleInput then only quits or opens the current page's URL.
     */
    boolean exitMode;        // 退出模式

    // 每页 3 个标语
    private String[][] slogans = new String[][]{
        new String[]{"神秘的人性宠物", "获得途径各不同", "全新宠物震撼出场"},
        new String[]{"斩妖伏魔录3", "斩妖巅峰之作", "无尽爽快激情"},
        new String[]{"刀魂-封印之战", "动作格斗全新结合", "画面精美剧情精彩"}
    };

    String tipText = "温馨提示：免费下载（不含通信费），游戏过程中会收取部分功能费，具体资费游戏中会提示确认！";

    int timer;
    int autoState;

    public MenuScreen(GameCanvas midletRef) {
        screen = midletRef;
    }

    /**
     * Joins a fixed prefix and five DeviceInfo parts, separated by single spaces.
     */
    public final String buildInfoString() {
        return " 58 076 Z600 " + DeviceInfo.getFirstPart() + " " + DeviceInfo.getSecondPart() + " " + DeviceInfo.getThirdPart()
                + " " + DeviceInfo.getFourthPart() + " " + DeviceInfo.getFifthPart();
    }

    /**
     * Each array is built only while null, so repeated calls do not reload. If one image throws,
     * later slots stay null, and the array is already allocated, so a later call does not retry
     * them.
     */
    public final void loadImages() {
        try {
            if (images == null) {
                images = new Image[12];
                for (int idx = 0, len = images.length; idx < len; idx++) {
                    images[idx] = Image.createImage("/tuijian/" + idx + ".png");
                }
            }
            if (extraImages == null) {
                extraImages = new Image[2];
                for (int idx = 0; idx < extraImages.length; idx++) {
                    // idx + 12 loads files 12.png and 13.png.
                    extraImages[idx] = Image.createImage("/tuijian/" + (idx + 12) + ".png");
                }
            }
        } catch (Exception ex) {
            System.out.println("加载错误：tuijian");
        }
    }

    /**
     * For pageIndex 0 this reads property Tj1Url. Whether platformRequest returns true, returns
     * false or throws, the method ends by setting quitRequested and destroying the midlet.
     */
    private void openTuiJianUrl(int pageIndex) {
        // 读取 Tj1Url / Tj2Url / Tj3Url ... 属性
        String url = screen.midlet.getAppProperty("Tj" + (pageIndex + 1) + "Url");
        try {
            if (screen.midlet.platformRequest(url)) {
                screen.quitRequested = true;
                screen.midlet.destroy();
            }
        } catch (Exception ex) {
            // 失败也走同样退出逻辑
        }
        screen.quitRequested = true;
        screen.midlet.destroy();
    }

    public final void openGameCenter() {
        String url2 = screen.midlet.getAppProperty("GameCenterUrl");
        try {
            if (screen.midlet.platformRequest(url2)) {
                screen.quitRequested = true;
                screen.midlet.destroy();
            }
        } catch (Exception ex) {
        }
        screen.quitRequested = true;
        screen.midlet.destroy();
    }

    public final void render(Graphics g) {
        // 背景黑底
        g.setColor(0x000000);
        g.setClip(0, 0, 320, 240);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);

        int mainW = images[currentPage].getWidth();
        int mainH = images[currentPage].getHeight();

        // 顶部主图居中
        g.drawImage(images[currentPage], (320 - mainW) >> 1, 15, 0);

        // 标语 3 行
        for (int y = 0; y < slogans[currentPage].length; y++) {
            // Anchor 17 is HCENTER|TOP. Rows start 8 px below the main image's bottom edge (15 +
            // mainH) and step by lineHeight.
            g.drawString(slogans[currentPage][y], 160, mainH + 8 + 15 + lineHeight * y, 17);
        }

        if (!exitMode) {
            // 底部信息区
            int leftX = (320 - images[11].getWidth()) >> 1;
            int rightX = 320 - leftX;

            int infoY = mainH + 15 + lineHeight * slogans[currentPage].length + 8;

            // 箭头
            if (arrowTimer > 2) {
                g.drawImage(images[9], leftX - 30 - 15, infoY + 5, 0);
                g.drawImage(images[10], rightX + 15, infoY + 5, 0);
            } else {
                g.drawImage(images[9], leftX - 2 - 30 - 15, infoY + 5, 0);
                g.drawImage(images[10], rightX + 2 + 15, infoY + 5, 0);
            }

            int miniW = images[3].getWidth();
            int miniH = images[3].getHeight();

            // 小推荐位
            for (int idx = 0; idx < pageCount; idx++) {
                // Thumbnails start at x 100 and step by their width plus 15: with 30-wide
                // thumbnails they land at 100, 145 and 190.
                g.drawImage(images[3 + idx], 100 + idx * (miniW + 15), infoY, 0);
            }
            // 选中高亮
            g.drawImage(images[6 + currentPage], 100 + currentPage * (miniW + 15), infoY, 0);

            // 进度条
            g.setColor(0xDF0024);
            // Fill width scales progress to barWidth: progress 45 gives 45 * 108 / 90 = 54 px.
            g.fillRect(leftX, infoY + miniH + 2, progress * barWidth / progressMax, 9);
            g.drawImage(images[11], leftX, infoY + miniH + 2, 0);
        }

        // 底边提示文字
        g.setColor(0xDF0024);
        int tipY = 240 - (lineHeight << 1);
        g.drawString(tipText, tipX, tipY, 0);

        // 左下/右下按钮文字
        g.setColor(0xFFFFFF);
        // Anchor 36 is BOTTOM|LEFT; the 40 below is BOTTOM|RIGHT, both on the last pixel row.
        g.drawString("免费下载", 2, 239, 36);

        if (exitMode) {
            g.drawString("退出", 318, 239, 40);
        } else {
            g.drawString("返回菜单", 318, 239, 40);
        }
    }

    /**
     * Checks run in a fixed order and the first match returns. Previous page comes first, then
     * next page, direct page picks, return to menu, and last the URL, so a key matched by an
     * earlier mask never reaches a later branch.
     */
    public final void handleInput() {
        // 退出模式
        if (exitMode) {
            if (InputState.wasPressed(131072)) {
                // 直接退出
                screen.quitRequested = true;
                screen.midlet.destroy();
            } else {
                // 跳当前页 URL
                if (InputState.wasPressed(262176) || InputState.wasPressed(65536)) {
                    openTuiJianUrl(currentPage);
                }
            }
            return;
        }

        // 非退出状态
        if (InputState.wasPressed(16400) || InputState.wasPressed(4096)) {
            // 上一页
            if (currentPage <= 0) {
                currentPage = pageCount - 1;
            } else {
                currentPage--;
            }
            // Every page change resets progress so the bar restarts from empty.
            progress = 0;
            return;
        }

        if (InputState.wasPressed(32832) || InputState.wasPressed(8448)
                || InputState.wasPressed(128) || InputState.wasPressed(512)
                || InputState.wasPressed(1) || InputState.wasPressed(2048)
                || InputState.wasPressed(1024)) {
            // 下一页
            if (currentPage >= pageCount - 1) {
                currentPage = 0;
            } else {
                currentPage++;
            }
            progress = 0;
            return;
        }

        // 直接切到指定页
        if (InputState.wasPressed(2)) {
            currentPage = 0;
            progress = 0;
            return;
        }
        if (InputState.wasPressed(4)) {
            currentPage = 1;
            progress = 0;
            return;
        }
        if (InputState.wasPressed(8)) {
            currentPage = 2;
            progress = 0;
            return;
        }

        // 回主菜单
        if (InputState.wasPressed(131072)) {
            // Hands control back to the canvas through state 333 and resets the page, so the next
            // visit starts on the first page.
            screen.state = 333;
            currentPage = 0;
            progress = 0;
            return;
        }

        // 跳当前页 URL
        if (InputState.wasPressed(327712)) {
            openTuiJianUrl(currentPage);
        }
    }
}
