import javax.microedition.lcdui.Image;

/**
 * 游戏UI控制器类
 * 处理游戏中各种界面、对话框和交互
 */
public final class UiController {
    /** 游戏画布 */
    private GameCanvas gameCanvas;
    byte[] buffer;
    /** 版权图片 */
    private Image bgImage;

    /** UI图片数组 */
    Image[] frameImages;
    /** 武器图片 */
    private Image[] cardImages;
    /** 武器名称图片 */
    private Image[] cardLabelImages;
    /** 武魂图片 */
    private Image[] itemIcons;
    /** 武魂名称图片 */
    private Image[] picturesB;
    private Image lockedIcon;
    private Image iconImage;
    private Image buttonImage;
    private Image labelImage;
    private Image cursorImage;
    private Image leftCap;

    private int currentLevel;
    int mode;
    int state;
    private int[] unlockCosts;
    private short[] buttonRightPos;
    private short[] buttonLeftPos2;
    private short[][] layoutA;
    private short[] cursorData;
    private static int gateOffset = 18;
    private short[][] mapFrames;
    private short[][][] mapActions;
    private short[][][] mapAnimations;
    private FmScene heroActor;
    private Image[] heroImages;
    private short[] arrowData;
    private short[][] levelRows;
    private int bonusTimer;
    private int comboCount;
    /** 武器名称 */
    private String[] weaponNames;
    /** 属性名称 */
    private String[] attributeNames;
    private short[] buttonOkSprite;
    private short[] buttonCancelSprite;
    private short[] pickupInfoC;
    private short[] pickupInfoD;
    /** 提示消息表 */
    private String[] messageTable;
    private int[] pendingReward;
    private short[] enemyInfoG;
    private short[] bossStageIds;
    private short[] enemyInfoI;
    private int difficulty;
    private String[] effectNames;
    private String[] effectNames2;
    private String[] bossTitles;
    private String[] stageTitles;
    private short[] comboInfo;
    private int[] battleOrder;
    private int[] cardStates;
    private String[] choices;
    private String[] achieveLines;
    private String[] rankLabels;
    private String[] effectUnits;
    private int[] damageTable;
    private short[][][] animationFrames;

    private int loadSlot;
    short[] bulletInfoA;
    short[] bulletInfoB;
    short[] bulletInfoC;
    short[] bulletInfoD;
    short chapterCleared;
    private short[] ancientIds;
    short[] bulletInfoF;
    String[] itemNames;
    private String[][] dialogLines;
    private short[] bestIndex;
    private short[] bulletInfoH;
    short[] bulletInfoI;
    private short[][] bulletSpawns;
    private int nextStage;
    private int lastStage;
    private String[] chooseLabels;
    int purchaseCount;
    private int pendingCount;
    private String[] purchaseHintA;
    private String[] purchaseHintB;
    String[] actionKeys;
    private String[] actionTexts;
    private String playerName;
    private String cancelText;
    int dialogFont;
    private short[][] landingSprites;
    private int cameraY;

    private long lastTime;
    private long lastMillis;
    private int hitCount;
    private int missCount;
    private InputHandler inputHandler;
    RecommendScreen playerProfile;

    /**
     * 构造函数
     * @param gameCanvas 游戏画布
     */
    public UiController(GameCanvas gameCanvas) {
        this.buffer = new byte[2];
        this.unlockCosts = new int[] { 2010, 3010, 3010, 3510, 3510 };
        this.buttonRightPos = new short[] { 225, 328 };
        this.buttonLeftPos2 = new short[] { 415, 328 };
        this.layoutA = new short[][] { { 9, -120, 135, 0 }, { 9, 59, 135, 4 }, { 10, -67, -150, 0 } };
        this.cursorData = new short[] { 3, -100, -100, 0 };
        this.arrowData = new short[] { 27, -59, 130, 0, 118, 15 };
        short[] spriteA = { 17, -93, -111, 0, 23, 18 };
        short[] spriteB = { 17, -93, -111, 0, 23, 18 };
        this.levelRows = new short[][] { { 32, -83, -105, 0, 62, 42 }, { 16, -89, -86, 0, 27, 27 } };
        this.bonusTimer = 104;
        this.comboCount = 62;
        this.weaponNames = new String[] { "圣子拳刃", "火舌拳套", "死亡镰刃", "都雷斯玛拳套", "雷霆恶魔拳剑", "圣光骑士拳套", "要你命3000",
                "上帝之手" };
        this.attributeNames = new String[] { "雷(暴怒攻击附带麻痹)", "火(暴怒攻击附带圣火烧灼)", "暗(暴怒攻击附带黑洞伤害)", "光(暴怒攻击附带圣光斩)" };
        this.buttonOkSprite = new short[] { 7, -63, -9, 0 };
        this.buttonCancelSprite = new short[] { 2, -76, -4, 0 };
        this.pickupInfoC = new short[] { 210, 105 };
        this.pickupInfoD = new short[] { 220, 90 };
        this.messageTable = new String[] {
                "<5>每通过一个小关，都有一次关卡奖励，你可以免费获得其中一张卡片。这些卡片可以用来强化主角的武器。", "<5>洗牌后，顺序已经打乱，请从上面4张奖励卡片中抽取一张成为免费奖励。",
                "<5>已抽取奖励卡片！其余卡片可以用金币购买。稀有卡片“半价卡”可以使本次关卡奖励的其他卡片价格减半！",
                "<5>首领战胜利后可获得新武器，武器品质越高，使用武器卡升级后提升属性越多！！" };
        this.pendingReward = new int[2];
        this.enemyInfoG = new short[] { 2, -115, -90, 0, 31, 31 };
        this.bossStageIds = new short[] { 4, 12, 19, 26, 35 };
        this.enemyInfoI = new short[] { 1, 2, 3, 4, 5 };
        this.difficulty = 1;
        // effectNames, effectNames2, bossTitles and comboInfo share one index over 10 entries.
        // Entry 7 is the weapon slot, whose bossTitles text is empty.
        this.effectNames = new String[] { "贪食", "贪婪", "暴怒", "懒惰", "傲慢", "色欲", "妒忌", "武器", "武器等级", "半价卡" };
        this.effectNames2
                = new String[] { "攻击吸血+5", "金钱获得+1", "暴击率+2%", "生命上限+10%", "普通攻击+2%",
                "魔法攻击+2%", "经验获得+5%", "武器", "武器攻击+30%",
                "卡片半价" };
        this.bossTitles = new String[] { "攻击吸血+5", "装备时金钱获得+1", "暴击率+2%", "装备时生命上限+10%", "普通攻击力+2%", "魔法攻击力+2%",
                "装备时经验获得量+5%",
                "",
                "武器攻击力+30%,附魂次数上限+3", "当前页所有卡半价购买。" };
        // Attack grows about 1.5 times per weapon: 180, 270, 405, 607, 911, 1367, 2050.
        this.stageTitles = new String[] { "初始武器", "攻击力180，火属性，暴怒附带爆炸效果。", "攻击力270，暗属性，暴怒触发黑洞效果。",
                "攻击力405，暗属性，暴怒掷触发麻痹效果。", "攻击力607，雷属性，暴怒触发麻痹效果。", "攻击力911，光属性，暴怒攻击附带光波效果。",
                "攻击力1367，暗属性，暴怒触发黑洞效果。", "攻击力2050，光属性，暴怒攻击附带光波效果。" };
        this.comboInfo
                = new short[] { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 450, 5000, 5000 };
        this.battleOrder = new int[6];
        this.cardStates = new int[6];
        this.choices = new String[] { "贪食", "贪婪", "暴怒", "懒惰", "傲慢", "色欲", "妒忌", "武器等级" };
        // Each value is nine times the matching effectNames2 bonus, e.g. +5 becomes +45 and +30%
        // becomes +270%. rankLabels repeats these values.
        this.achieveLines
                = new String[] { "攻击吸血+45", "金钱获得量+9", "暴击率+18%", "生命上限+90%", "攻击力+18%", "魔法攻击力+18%", "经验获得量+45%",
                "武器攻击力+270%" };
        this.rankLabels = new String[] { "为一件武器附魂贪食，攻击吸血+45", "为一件武器附魂贪婪，装备时金钱获得量+9", "为一件武器附魂暴怒，暴击率+18%",
                "为一件武器附魂懒惰，装备时生命上限+90%", "为一件武器附魂傲慢，普通攻击力+18%", "为一件武器附魂色欲，魔法攻击力+18%",
                "为一件武器附魂妒忌，装备时经验获得量+45%", "武器攻击力+270%，附魂最大次数+27" };
        this.effectUnits = new String[] { "吸血值", "金钱获得量", "暴击率", "生命上限", "攻击力", "魔攻", "经验获得" };
        this.damageTable = new int[] { 8000, 8000, 8000, 8000, 8000, 8000, 8000, 45000 };
        this.animationFrames = new short[][][] {
                { { 41, 10, -112, 0 }, { 41, 10, -49, 0 }, { 41, -94, -112, 0 }, { 41, -94, -49, 0 } },
                { { 41, -68, -100, 0 }, { 41, -16, -100, 0 }, { 41, -68, -68, 0 }, { 41, -16, -68, 0 } },
                { { 41, -42, -81, 0 } } };
        this.loadSlot = 30;
        // Each value is the last stage number of the matching bulletSpawns row: 5, 13, 20, 27, 36.
        this.bulletInfoA = new short[] { 5, 13, 20, 27, 36 };
        final short[] tmp = { 4, 9, 12, 19, 26, 35, 39 };
        // Always the same length as bulletInfoA; bulletInfoD below follows bulletInfoC the same
        // way.
        this.bulletInfoB = new short[this.bulletInfoA.length];
        this.bulletInfoC = new short[] { 7, 15, 24, 31 };
        this.bulletInfoD = new short[this.bulletInfoC.length];
        this.chapterCleared = 1;
        this.ancientIds = new short[] { 0, 25, 26 };
        this.bulletInfoF = new short[] { 5000, 5000, 5000 };
        this.itemNames = new String[] { "弥赛亚", "梅丽琳", "菲尔莱斯" };
        // Row lengths 5, 8, 7, 7, 9 must match the rows of bulletSpawns, which number stages 1 to
        // 36 in the same order.
        this.dialogLines = new String[][] { { "1-1 黄昏大街", "1-2 乌鸦大道", "1-3 绿荫路", "1-4 巴尔贝雷斯！", "挑战之街市" },
                { "2-1 七桥大街", "2-2 城中之山", "2-3 神迹山脚", "2-4 好色的蜘蛛！", "2-5 神迹山腰", "2-6 神迹山顶", "2-7 萨瑞尔！",
                        "挑战之山壁" },
                { "3-1 枯木大街", "3-2 河滨路", "3-3 垃圾场西区", "3-4 垃圾场南区", "3-5 垃圾场中区", "3-6 都玛！", "挑战之垃圾场" },
                { "4-1 垃圾场北区", "4-2 火焰之河", "4-3 燃烧的地下", "4-4 沸腾下水道", "4-5 火焰中前行", "4-6 鲁西弗格！", "挑战之下水道" },
                { "5-1 城市之下", "5-2 返回地面之路", "5-3 初临地狱", "5-4 漫长征途-1", "5-5 漫长征途-2", "5-6 漫长征途-3", "5-7 漫长征途-4",
                        "5-7 魔神撒旦！", "挑战之地狱" } };
        // Each value is a position in the matching row, and bulletSpawns at that position gives
        // the bossStageIds entry, e.g. row 1 position 6 is stage 12. bulletInfoH holds each value
        // plus one.
        this.bestIndex = new short[] { 3, 6, 5, 5, 7 };
        this.bulletInfoH = new short[] { 4, 7, 6, 6, 8 };
        // 37 slots, so every stage number from 1 to 36 fits as an index.
        this.bulletInfoI = new short[37];
        this.bulletSpawns = new short[][] { { 1, 2, 3, 4, 5 }, { 6, 7, 8, 9, 10, 11, 12, 13 },
                { 14, 15, 16, 17, 18, 19, 20 }, { 21, 22, 23, 24, 25, 26, 27 },
                { 28, 29, 30, 31, 32, 33, 34, 35, 36 } };
        this.nextStage = -1;
        this.lastStage = -1;
        this.chooseLabels = new String[] { "1元10000金币", "免费领取礼包" };
        this.purchaseCount = 0;
        this.pendingCount = 0;
        // Index 0 of both hint arrays is empty; only index 1 carries text.
        this.purchaseHintA = new String[] { "", "获得50000金币！累计次数减4，购买累积4次即可再次领取。" };
        this.purchaseHintB = new String[] { "", "您已累计购买4次，是否立即领取50000金币？" };
        // Indexes line up with actionTexts, 13 entries each. Entry 1 is empty here while
        // actionTexts[1] holds the 50000 gold message.
        this.actionKeys = new String[] {
                "发送短信立即获得10000金币！只需支付信息费1元，需发送1条短信，1元/条(不含通信费)，金币上限为999999。", "",
                "获得恢复魂、经验魂、金币魂的数量加倍。只需支付信息费2元，需发送1条短信，2元/条(不含通信费)。", "购买初级绿色武器，需花费金币20000。",
                "购买初级绿色拳套：火舌拳套（火属性，暴怒攻击产生爆炸，造成火属性伤害），需花费金币9000。", "购买中级蓝色拳刃：死亡镰刀（暗属性，暴怒攻击产生黑洞，造成暗属性伤害），需花费金币13500。",
                "购买中级蓝色拳套：都雷斯玛拳套（雷属性，暴怒攻击产生雷电，造成虚弱麻痹），需花费金币20200。",
                "购买高级紫色拳刃：雷霆恶魔拳剑（雷属性，暴怒攻击产生雷电，造成虚弱麻痹），需花费金币30400。",
                "购买高级紫色拳套：圣光骑士拳套（光属性，暴怒攻击附带圣光斩），需花费金币45600。",
                "购买特殊道具功能，要你命3000（暗属性，暴怒攻击产生黑洞，造成暗属性伤害）。只需支付信息费4元，需发送1条短信，4元/条(不含通信费)。",
                "购买特殊道具功能，上帝之手拳套（火属性，暴怒攻击产生爆炸，造成火属性伤害）。只需支付信息费4元，需发送1条短信，4元/条(不含通信费)。",
                "购买关卡功能，开启全部关卡。弥赛亚战斗在僵尸肆虐的城市、幽暗深邃的地狱。为了拯救世界，也为了救回爱人！只需支付信息费2元，需发送1条短信，2元/条(不含通信费)。",
                "死亡！购买原地复活特殊道具功能。发送短信立即原地满血复活！只需支付信息费1元，需发送1条短信，1元/条(不含通信费)。" };
        this.actionTexts = new String[] { "短信发送成功！获得10000个金币！祝您游戏愉快！", "恭喜您，获得50000金币。",
                "购买成功！吸魂的数量由3个变成6个！祝您游戏愉快！", "购买成功！获得武器：圣子拳刃！祝您游戏愉快！", "购买成功！获得武器：火舌拳套！祝您游戏愉快！",
                "购买成功！获得武器：死亡镰刃！祝您游戏愉快！", "购买成功！获得武器：都雷斯玛拳套！祝您游戏愉快！", "购买成功！获得武器：雷霆恶魔拳剑！祝您游戏愉快！",
                "购买成功！获得武器：圣光骑士拳套！祝您游戏愉快！", "短信发送成功！获得武器：要你命3000！祝您游戏愉快！", "短信发送成功！获得武器：上帝之手拳套！祝您游戏愉快！",
                "短信发送成功！已激活激活后续全部剧情和所有关卡！祝您游戏愉快！", "短信发送成功！原地满血复活！祝您游戏愉快！" };
        this.playerName = "发送中......";
        this.cancelText = "发送失败，是否重新发送";
        this.dialogFont = 200;
        this.landingSprites = new short[][] { { 9, -120, 135, 0 }, { 9, 59, 135, 4 } };
        this.cameraY = 9;
        this.lastTime = 0L;
        this.lastMillis = 0L;
        this.hitCount = 0;
        this.missCount = 0;
        this.inputHandler = null;
        // Must be set before the table reads below, which go through ui.gameCanvas.
        this.gameCanvas = gameCanvas;
        final UiController ui = this;
        ui.bgImage = GameCanvas.loadImage("/copyright.png");
        // 加载UI图片
        if (ui.frameImages == null) {
            ui.frameImages = new Image[67];
            ui.loadImages(ui.frameImages, "/UiImage/UiImage.bin", 0);
        }
        // 加载武器图片
        if (ui.cardImages == null) {
            // 8 slots, the same count as weaponNames and stageTitles.
            ui.cardImages = new Image[8];
            ui.loadImages(ui.cardImages, "/ArmsImage/armsImg.bin", 0);
        }
        // 加载武器名称图片
        if (ui.cardLabelImages == null) {
            ui.cardLabelImages = new Image[8];
            ui.loadImages(ui.cardLabelImages, "/ArmsImage/armsName.bin", 0);
        }
        // 加载武魂图片
        if (ui.itemIcons == null) {
            // 10 slots, the same count as effectNames.
            ui.itemIcons = new Image[10];
            ui.loadImages(ui.itemIcons, "/ArmsImage/soulImg.bin", 0);
        }
        // 加载武魂名称图片
        if (ui.picturesB == null) {
            ui.picturesB = new Image[9];
            ui.loadImages(ui.picturesB, "/ArmsImage/soulName.bin", 0);
        }
        if (ui.lockedIcon == null) {
            ui.lockedIcon = GameCanvas.loadImage("/ArmsImage/yin.xml");
        }
        if (ui.iconImage == null) {
            ui.iconImage = GameCanvas.loadImage("/ArmsImage/get.xml");
        }
        if (ui.buttonImage == null) {
            ui.buttonImage = GameCanvas.loadImage("/ArmsImage/zhuang.xml");
        }
        if (ui.labelImage == null) {
            ui.labelImage = GameCanvas.loadImage("/ArmsImage/AddS.xml");
        }
        if (ui.cursorImage == null) {
            ui.cursorImage = GameCanvas.loadImage("/ArmsImage/AddB.xml");
        }
        if (ui.leftCap == null) {
            ui.leftCap = GameCanvas.loadImage("/ArmsImage/soul.xml");
        }
        // The hero image, the scene and its three tables are all set under this one check on
        // heroActor.
        if (ui.heroActor == null) {
            ui.heroImages = new Image[1];
            ui.heroImages[0] = GameCanvas.loadImage("/flash.xml");
            ui.heroActor = new FmScene();
            ui.heroActor.sequence = new short[] { 0 };
            ui.mapFrames = ui.gameCanvas.readShortTable("/flash.mou", 5);
            ui.mapActions = ui.gameCanvas.readShortTable3D("/flash.frm", 4);
            ui.mapAnimations = ui.gameCanvas.readShortTable3D("/flash.act", 2);
        }
        // A failure here is swallowed and inputHandler stays null, so code using it has to allow
        // for null. setAddress runs only when construction succeeded.
        try {
            inputHandler = new InputHandler(this);
            inputHandler.setAddress("sms://");
        } catch (Exception ex) { }
        this.playerProfile = new RecommendScreen(gameCanvas);
        final RecommendScreen profile = this.playerProfile;
        // If DeviceInfo or the font calls throw, the remaining assignments are skipped silently
        // and frameCount keeps the value it already held, which still drives the check below.
        try {
            profile.deviceInfo = new DeviceInfo(profile.gameCanvas.owner);
            profile.frameCount = DeviceInfo.getType();
            // 文本起始位置为整段文本宽度的负值
            profile.textX = -profile.text.length() * profile.gameCanvas.font.charWidth('我');
            profile.gameCanvas.font.charWidth('我');
            profile.lineHeight = profile.gameCanvas.font.getHeight();
        } catch (Exception ex) { }
        // When DeviceInfo.getType() gave 0, offers 9 and 10 keep the 4 yuan total but are worded
        // as two 2-yuan messages instead of one 4-yuan message. The other offer texts stay as set
        // above.
        if (playerProfile.frameCount == 0) {
            actionKeys[9] = null;
            actionKeys[10] = null;
            actionKeys[9] = "购买特殊道具，要你命3000（暗属性，暴怒攻击产生黑洞，造成暗属性伤害）。只需支付信息费4元，需发送2条短信，2元/条(不含通信费)。";
            actionKeys[10] = "购买特殊道具，上帝之手拳套（火属性，暴怒攻击产生爆炸，造成火属性伤害）。只需支付信息费4元，需发送2条短信，2元/条(不含通信费)。";
        }
    }

    /**
     * 更新短信发送文本9
     */
    private void updateSmsText9() {
        // Only on the two-message path (frameCount 0) is the offer text extended to ask about the
        // second message; otherwise actionKeys[9] keeps its current text.
        if (playerProfile.frameCount == 0) {
            actionKeys[9] = null;
            actionKeys[9] = "购买特殊道具，要你命3000（暗属性，暴怒攻击产生黑洞，造成暗属性伤害）。只需支付信息费4元，需发送2条短信，2元/条(不含通信费)。已发送一条,是否发送第二条?";
        }
    }

    /**
     * 更新短信发送文本10
     */
    private void updateSmsText10() {
        // Same rule as for offer 9, applied to actionKeys[10].
        if (playerProfile.frameCount == 0) {
            actionKeys[10] = null;
            actionKeys[10] = "购买特殊道具，上帝之手拳套（火属性，暴怒攻击产生爆炸，造成火属性伤害）。只需支付信息费4元，需发送2条短信，2元/条(不含通信费)。已发送一条,是否发送第二条?";
        }
    }

}
