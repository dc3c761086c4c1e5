import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * 游戏UI控制器类
 * 处理游戏中各种界面、对话框和交互
 */
public final class UiController {
    /** 游戏画布 */
    private GameCanvas gameCanvas;
    /**
     * Two send counters for pay items 9 and 10, read as buffer[payItem - 9]. On the two-message
     * path onActionConfirm raises the entry by one, stopping at 2, and drawScreen(1012) reads 0 or
     * 1 to decide which prompt page to show.
     */
    byte[] buffer;
    /** 版权图片 */
    private Image copyrightImage;

    /** UI图片数组 */
    Image[] frameImages;
    /** 武器图片 */
    private Image[] weaponImages;
    /** 武器名称图片 */
    private Image[] weaponNameImages;
    /** 武魂图片 */
    private Image[] soulImages;
    /** 武魂名称图片 */
    private Image[] soulNameImages;
    /**
     * Badge drawn on a shop card that is still on offer while priceDivisor is 2.
     */
    private Image lockedIcon;
    /**
     * Badge for a shop card in state 1 (taken) and for owned weapons in the buy-mode weapon grid.
     */
    private Image obtainedIcon;
    /**
     * Badge over the weapon at battleField.weaponIndex, both in its grid cell and at the cell's
     * top-left corner.
     */
    private Image equippedIcon;
    /**
     * Drawn after the name picture of a regular shop card; bonus row cards use bonusLabelImage in
     * its place.
     */
    private Image labelImage;
    /**
     * Drawn in front of the name picture of shop cards of kinds 0 to 6. Its width pushes the name
     * and the label to the right.
     */
    private Image leftCap;

    /**
     * 0 until showBossWeaponHint builds the hint, 1 while drawScreen(555) shows it, and 2 once
     * dismissBossHint closes it. initUi and reset set it back to 0, so each level can show the
     * hint again.
     */
    int bossHintState;
    /**
     * Per-gate countdown in frames, indexed by currentStageIndex. update(555) takes one off each
     * frame on a gate stage, and drawGateCost shows it divided by 10, so 2010 shows as 201. initUi
     * restores these same starting values on every level.
     */
    private int[] unlockCosts;
    /**
     * Screen position of the left button picture drawn by drawOptionButtons; backButtonPos holds
     * the right one.
     */
    private short[] okButtonPos;
    private short[] backButtonPos;
    /**
     * Panel records drawn behind most full-screen menus, as offsets from the 320,180 origin.
     */
    private short[][] layoutA;
    /**
     * The dialog panel record that drawDialog draws first. Its x and y offsets also place the boss
     * hint text and the continue hint.
     */
    private short[] dialogPanelSprite;
    /**
     * Static, so it already holds 18 when the instance field initializers below read it, whatever
     * their order in the source.
     */
    private static int menuOffsetY = 18;
    /**
     * Module, frame and action tables of the purchase flash, read once in the constructor and
     * passed to flashScene for drawing and for updating.
     */
    private short[][] flashModules;
    private short[][][] flashFrames;
    private short[][][] flashActions;
    /**
     * Plays the purchase flash. drawWeaponFlash and updateWeaponFlash use it only while
     * flashPlaying is set.
     */
    private FmScene flashScene;
    private Image[] flashImages;
    /**
     * Boss HP bar record: image key, x, y, transform, full width 118 and height. drawScreen(555)
     * sets the clip width to crop it.
     */
    private short[] targetHpGauge;
    /**
     * Horizontal distance between the two columns of the weapon and shop grids; column c sits 104
     * * c px right of column 0.
     */
    private int gridColumnPitch;
    /**
     * Vertical distance between grid rows; row r sits 62 * r px below row 0, so row 3 is 186 px
     * lower.
     */
    private int gridRowPitch;
    /** 武器名称 */
    private String[] weaponNames;
    /** 属性名称 */
    private String[] attributeNames;
    /**
     * Highlight bar of the weapon action menu; it moves 30 px down per step of weaponActionCursor.
     */
    private short[] actionMenuHighlight;
    private short[] actionMenuCursor;
    /**
     * Text origin of the weapon detail screens 1013 to 1016; each following line adds lineHeight
     * to y.
     */
    private short[] detailTextPos;
    /** 提示消息表 */
    private String[] messageTable;
    /**
     * Stage numbers of the boss fights, one per chapter. Entry i pairs with weapon and weaponNames
     * index i + 1 and with bossNames index i, as showBossWeaponHint and dealCardRound read them.
     */
    private short[] bossStageIds;
    private short[] enemyInfoI;
    /**
     * Card kind names 0 to 9, read by the enchant screen 1016 as effectNames[cardKinds[slot]].
     */
    private String[] effectNames;
    private String[] effectNames2;
    /**
     * Description per weapon index 0 to 7. It is shown when a weapon that cannot be opened is
     * picked in the grid, and in the shop text of a weapon card.
     */
    private String[] weaponDescriptions;
    /**
     * Kind of each of the six shop cards. Slots 0 to 3 are the regular cards in two rows and slots
     * 4 and 5 the bonus row. Kinds 0 to 6 enchant, 7 is a weapon, 8 raises a weapon level and 9
     * halves prices.
     */
    private int[] cardKinds;
    /**
     * State of each shop card: 0 on offer, 1 taken but not yet applied to a weapon, and -1 used or
     * gone, which hides the card in drawScreen(1005).
     */
    private int[] cardStates;
    private String[] choices;
    private String[] achieveLines;
    /**
     * Unit names for card kinds 0 to 6, read by the enchant screen 1016.
     */
    private String[] effectUnits;
    /**
     * Card layouts of the shuffle animation, picked by shuffleFrame. 0 is the two by two grid, 1
     * draws the four cards closer together and 2 stacks them in one place.
     */
    private short[][][] animationFrames;

    private int loadSlot;
    short[] bulletInfoA;
    short[] bulletInfoB;
    /**
     * Stage numbers on which update(555) opens the weapon 6 offer; bulletInfoD holds one flag per
     * entry so each offer opens once.
     */
    short[] bulletInfoC;
    short[] bulletInfoD;
    /**
     * Unit types (values[50]) that the revive screen can bring back. reviveCosts and itemNames
     * share this index, so all three must keep the same length.
     */
    private short[] ancientIds;
    /**
     * Names used in the revive success message, read at the ancientIds index that matched.
     */
    String[] itemNames;
    /**
     * Stage titles by chapter row and position. The list screen 1007 and the stage banner read
     * them with the same two indices as chapterStages.
     */
    private String[][] stageNames;
    private short[] bossRowIndex;
    /**
     * Open state of stages 0 to 36, indexed by stage number: 0 locked, 1 opened and new, 2
     * cleared. markType writes it, and the hub, stage list and initUi read it.
     */
    short[] bulletInfoI;
    /**
     * Stage ids per chapter, indexed by chapterCursor and cursors[9]. Each id also indexes
     * bulletInfoI.
     */
    private short[][] chapterStages;
    /**
     * Row and position of the current level in chapterStages, set by findBannerPosition. -1 means
     * the level is not a listed stage, and no banner shows.
     */
    private int bannerChapter;
    private int bannerStageIndex;
    /**
     * The two entries of the pay list at payStep 1; payCursor wraps over this length.
     */
    private String[] chooseLabels;
    /**
     * Counts purchases of pay item 0. applyStageReward adds one per purchase and takes four off
     * when the item 1 gift is claimed; at 4 or more unlockFlag becomes 1.
     */
    int money;
    /**
     * Entry 1 of one of these two arrays becomes actionKeys[1] in updatePayInfo: B when unlockFlag
     * is 1, A otherwise.
     */
    private String[] purchaseHintA;
    private String[] purchaseHintB;
    /**
     * Prompt text per pay item 0 to 12, laid out at width dialogFont. updatePayInfo rewrites entry
     * 1, and entries 9 and 10 are replaced when playerProfile.frameCount is 0.
     */
    String[] actionKeys;
    /**
     * Success text per pay item, shown at payStep 4 after the reward is applied.
     */
    private String[] actionTexts;
    /**
     * Text shown alone at payStep 3 while a message is being sent.
     */
    private String playerName;
    /**
     * Text shown at payStep 5 for item 0 and items 9 and above; onActionConfirm also lays it out
     * when the action is declined.
     */
    private String cancelText;
    /**
     * Used as a width: pay texts are laid out 200 px wide and drawn from x (640 - 200) / 2 = 220,
     * which centres them.
     */
    int dialogFont;
    /**
     * Button frame records drawn on the pay screen pages.
     */
    private short[][] landingSprites;
    /**
     * Lines per pay page. The 8448 key moves scrollPos by 9, and updatePayInfo rounds lineIndex up
     * to whole pages of 9.
     */
    private int cameraY;

    /**
     * Scratch state of loadImages: the length just read and the next slot to fill. Both go back to
     * 0 at the end of every load, so each bundle fills its array from index 0.
     */
    private int chunkLength;
    private int imageIndex;
    /**
     * Sends the pay messages. It is created in the constructor, where any exception is swallowed
     * and leaves it null.
     */
    private InputHandler inputHandler;
    /**
     * The profile screen drawn for state 1017. Its frameCount picks the message path: 0 uses
     * SmsCodes and a two-message flow for items 9 and 10, and 1 uses the strings of its
     * DeviceInfo.
     */
    RecommendScreen playerProfile;

    /**
     * 构造函数
     * @param gameCanvas 游戏画布
     */
    public UiController(GameCanvas gameCanvas) {
        this.buffer = new byte[2];
        // The same starting countdowns that initUi restores on each level.
        this.unlockCosts = new int[] { 2010, 3010, 3010, 3510, 3510 };
        this.okButtonPos = new short[] { 225, 328 };
        this.backButtonPos = new short[] { 415, 328 };
        this.layoutA = new short[][] { { 9, -120, 135, 0 }, { 9, 59, 135, 4 }, { 10, -67, -150, 0 } };
        this.dialogPanelSprite = new short[] { 3, -100, -100, 0 };
        this.targetHpGauge = new short[] { 27, -59, 130, 0, 118, 15 };
        // Frame keys map one to one onto frameImages; drawScreen(1003) rewrites key 45.
        this.keyOrder = new short[67];
        for (short key = 0; key < this.keyOrder.length; key++) {
            this.keyOrder[key] = key;
        }
        // Overlay for a weapon that is not owned, drawn at the cell origin 320 + 104 * column, 180
        // + 62 * row.
        this.emptySlotSprites = new short[][] { { 32, -83, -105, 0, 62, 42 }, { 16, -89, -86, 0, 27, 27 } };
        this.gridColumnPitch = 104;
        this.gridRowPitch = 62;
        this.weaponNames = new String[] { "圣子拳刃", "火舌拳套", "死亡镰刃", "都雷斯玛拳套", "雷霆恶魔拳剑", "圣光骑士拳套", "要你命3000",
                "上帝之手" };
        this.attributeNames = new String[] { "雷(暴怒攻击附带麻痹)", "火(暴怒攻击附带圣火烧灼)", "暗(暴怒攻击附带黑洞伤害)", "光(暴怒攻击附带圣光斩)" };
        this.actionMenuHighlight = new short[] { 7, -63, -9, 0 };
        this.actionMenuCursor = new short[] { 2, -76, -4, 0 };
        this.detailTextPos = new short[] { 210, 105 };
        this.statPos = new short[] { 220, 90 };
        // Story texts of the hub and the reward screen: entry 0 plays at the first chapter entry,
        // 1 after the first shuffle and 2 after the first pick. Each is laid out by
        // layoutRichText, tags included.
        this.messageTable = new String[] {
                "<5>每通过一个小关，都有一次关卡奖励，你可以免费获得其中一张卡片。这些卡片可以用来强化主角的武器。", "<5>洗牌后，顺序已经打乱，请从上面4张奖励卡片中抽取一张成为免费奖励。",
                "<5>已抽取奖励卡片！其余卡片可以用金币购买。稀有卡片“半价卡”可以使本次关卡奖励的其他卡片价格减半！",
                "<5>首领战胜利后可获得新武器，武器品质越高，使用武器卡升级后提升属性越多！！" };
        this.pendingPurchase = new int[2];
        this.bossStageIds = new short[] { 4, 12, 19, 26, 35 };
        this.enemyInfoI = new short[] { 1, 2, 3, 4, 5 };
        // Prices are divided by this. 1 is full price; a half-price card sets 2, so a 1000 card
        // then costs 500. Leaving the shop sets it back to 1.
        this.priceDivisor = 1;
        // effectNames, effectNames2, cardEffects and cardPrices share one index over 10 entries.
        // Entry 7 is the weapon slot, whose cardEffects text is empty.
        this.effectNames = new String[] { "贪食", "贪婪", "暴怒", "懒惰", "傲慢", "色欲", "妒忌", "武器", "武器等级", "半价卡" };
        this.effectNames2
                = new String[] { "攻击吸血+5", "金钱获得+1", "暴击率+2%", "生命上限+10%", "普通攻击+2%",
                "魔法攻击+2%", "经验获得+5%", "武器", "武器攻击+30%",
                "卡片半价" };
        // Effect text per card kind, shown under the shop grid by updateShopInfo and in the
        // notices after a pick or a purchase.
        this.cardEffects = new String[] { "攻击吸血+5", "装备时金钱获得+1", "暴击率+2%", "装备时生命上限+10%", "普通攻击力+2%", "魔法攻击力+2%",
                "装备时经验获得量+5%",
                "",
                "武器攻击力+30%,附魂次数上限+3", "当前页所有卡半价购买。" };
        this.weaponDescriptions = new String[] { "初始武器", "攻击力180，火属性，暴怒附带爆炸效果。", "攻击力270，暗属性，暴怒触发黑洞效果。",
                "攻击力405，暗属性，暴怒掷触发麻痹效果。", "攻击力607，雷属性，暴怒触发麻痹效果。", "攻击力911，光属性，暴怒攻击附带光波效果。",
                "攻击力1367，暗属性，暴怒触发黑洞效果。", "攻击力2050，光属性，暴怒攻击附带光波效果。" };
        // Price per card kind. Kind 7 is priced from the offered weapon's values[9] instead, and
        // pickWeightedCard also weighs the free pick by these prices.
        this.cardPrices
                = new short[] { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 450, 5000, 5000 };
        this.cardKinds = new int[6];
        this.cardStates = new int[6];
        this.choices = new String[] { "贪食", "贪婪", "暴怒", "懒惰", "傲慢", "色欲", "妒忌", "武器等级" };
        // Each value is nine times the matching effectNames2 bonus, e.g. +5 becomes +45 and +30%
        // becomes +270%. premiumEffects repeats these values.
        this.achieveLines
                = new String[] { "攻击吸血+45", "金钱获得量+9", "暴击率+18%", "生命上限+90%", "攻击力+18%", "魔法攻击力+18%", "经验获得量+45%",
                "武器攻击力+270%" };
        // Effect text of the bonus row cards by kind 0 to 7. premiumPrices holds their prices:
        // 8000 each, and 45000 for kind 7.
        this.premiumEffects = new String[] { "为一件武器附魂贪食，攻击吸血+45", "为一件武器附魂贪婪，装备时金钱获得量+9", "为一件武器附魂暴怒，暴击率+18%",
                "为一件武器附魂懒惰，装备时生命上限+90%", "为一件武器附魂傲慢，普通攻击力+18%", "为一件武器附魂色欲，魔法攻击力+18%",
                "为一件武器附魂妒忌，装备时经验获得量+45%", "武器攻击力+270%，附魂最大次数+27" };
        this.effectUnits = new String[] { "吸血值", "金钱获得量", "暴击率", "生命上限", "攻击力", "魔攻", "经验获得" };
        this.premiumPrices = new int[] { 8000, 8000, 8000, 8000, 8000, 8000, 8000, 45000 };
        this.animationFrames = new short[][][] {
                { { 41, 10, -112, 0 }, { 41, 10, -49, 0 }, { 41, -94, -112, 0 }, { 41, -94, -49, 0 } },
                { { 41, -68, -100, 0 }, { 41, -16, -100, 0 }, { 41, -68, -68, 0 }, { 41, -16, -68, 0 } },
                { { 41, -42, -81, 0 } } };
        this.loadSlot = 30;
        // Each value is the last stage number of the matching chapterStages row: 5, 13, 20, 27, 36.
        this.bulletInfoA = new short[] { 5, 13, 20, 27, 36 };
        this.bulletInfoB = new short[this.bulletInfoA.length];
        // Stages that carry the weapon 6 offer; bulletInfoD starts all zero, one flag per entry.
        this.bulletInfoC = new short[] { 7, 15, 24, 31 };
        this.bulletInfoD = new short[this.bulletInfoC.length];
        this.reviveFlag = 1;
        // Reviving unit types 0, 25 and 26 costs 5000 coins each, taken from reviveCosts.
        this.ancientIds = new short[] { 0, 25, 26 };
        this.reviveCosts = new short[] { 5000, 5000, 5000 };
        this.itemNames = new String[] { "弥赛亚", "梅丽琳", "菲尔莱斯" };
        // Row lengths 5, 8, 7, 7, 9 must match the rows of chapterStages, which number stages 1 to
        // 36 in the same order.
        this.stageNames = new String[][] { { "1-1 黄昏大街", "1-2 乌鸦大道", "1-3 绿荫路", "1-4 巴尔贝雷斯！", "挑战之街市" },
                { "2-1 七桥大街", "2-2 城中之山", "2-3 神迹山脚", "2-4 好色的蜘蛛！", "2-5 神迹山腰", "2-6 神迹山顶", "2-7 萨瑞尔！",
                        "挑战之山壁" },
                { "3-1 枯木大街", "3-2 河滨路", "3-3 垃圾场西区", "3-4 垃圾场南区", "3-5 垃圾场中区", "3-6 都玛！", "挑战之垃圾场" },
                { "4-1 垃圾场北区", "4-2 火焰之河", "4-3 燃烧的地下", "4-4 沸腾下水道", "4-5 火焰中前行", "4-6 鲁西弗格！", "挑战之下水道" },
                { "5-1 城市之下", "5-2 返回地面之路", "5-3 初临地狱", "5-4 漫长征途-1", "5-5 漫长征途-2", "5-6 漫长征途-3", "5-7 漫长征途-4",
                        "5-7 魔神撒旦！", "挑战之地狱" } };
        // Each value is a position in the matching row, and chapterStages at that position gives
        // the bossStageIds entry, e.g. row 1 position 6 is stage 12. challengeRowIndex holds each value
        // plus one.
        this.bossRowIndex = new short[] { 3, 6, 5, 5, 7 };
        this.challengeRowIndex = new short[] { 4, 7, 6, 6, 8 };
        // 37 entries, so the stage numbers 1 to 36 can index it directly; entry 0 is outside every
        // chapter row.
        this.bulletInfoI = new short[37];
        this.chapterStages = new short[][] { { 1, 2, 3, 4, 5 }, { 6, 7, 8, 9, 10, 11, 12, 13 },
                { 14, 15, 16, 17, 18, 19, 20 }, { 21, 22, 23, 24, 25, 26, 27 },
                { 28, 29, 30, 31, 32, 33, 34, 35, 36 } };
        // No banner until findBannerPosition finds the level among the stages.
        this.bannerChapter = -1;
        this.bannerStageIndex = -1;
        this.chooseLabels = new String[] { "1元10000金币", "免费领取礼包" };
        this.money = 0;
        this.unlockFlag = 0;
        this.purchaseHintA = new String[] { "", "获得50000金币！累计次数减4，购买累积4次即可再次领取。" };
        this.purchaseHintB = new String[] { "", "您已累计购买4次，是否立即领取50000金币？" };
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
        this.skillStartTime = 0L;
        this.skillElapsed = 0L;
        this.chunkLength = 0;
        this.imageIndex = 0;
        this.inputHandler = null;
        // Must be set before the table reads below, which go through gameCanvas.
        this.gameCanvas = gameCanvas;
        // Drawn at the bottom of the help screen 1115.
        this.copyrightImage = GameCanvas.loadImage("/copyright.png");
        // 加载UI图片
        if (this.frameImages == null) {
            this.frameImages = new Image[67];
            // loadImages fills the array in file order from index 0. A bundle with more than 67
            // images ends in its catch and keeps those already read.
            this.loadImages(this.frameImages, "/UiImage/UiImage.bin", 0);
        }
        // 加载武器图片
        if (this.weaponImages == null) {
            // 8 slots, the same count as weaponNames and weaponDescriptions.
            this.weaponImages = new Image[8];
            this.loadImages(this.weaponImages, "/ArmsImage/armsImg.bin", 0);
        }
        // 加载武器名称图片
        if (this.weaponNameImages == null) {
            this.weaponNameImages = new Image[8];
            this.loadImages(this.weaponNameImages, "/ArmsImage/armsName.bin", 0);
        }
        // 加载武魂图片
        if (this.soulImages == null) {
            // Card pictures for kinds 0 to 9, indexed by cardKinds.
            this.soulImages = new Image[10];
            this.loadImages(this.soulImages, "/ArmsImage/soulImg.bin", 0);
        }
        // 加载武魂名称图片
        if (this.soulNameImages == null) {
            // Card name pictures for kinds 0 to 8; drawScreen(1005) draws no name for kind 9.
            this.soulNameImages = new Image[9];
            this.loadImages(this.soulNameImages, "/ArmsImage/soulName.bin", 0);
        }
        if (this.lockedIcon == null) {
            this.lockedIcon = GameCanvas.loadImage("/ArmsImage/yin.xml");
        }
        if (this.obtainedIcon == null) {
            this.obtainedIcon = GameCanvas.loadImage("/ArmsImage/get.xml");
        }
        if (this.equippedIcon == null) {
            this.equippedIcon = GameCanvas.loadImage("/ArmsImage/zhuang.xml");
        }
        if (this.labelImage == null) {
            this.labelImage = GameCanvas.loadImage("/ArmsImage/AddS.xml");
        }
        if (this.bonusLabelImage == null) {
            this.bonusLabelImage = GameCanvas.loadImage("/ArmsImage/AddB.xml");
        }
        if (this.leftCap == null) {
            this.leftCap = GameCanvas.loadImage("/ArmsImage/soul.xml");
        }
        // The flash image, the scene and its three tables are all set under this one check on
        // flashScene.
        if (this.flashScene == null) {
            // One image, and sprite id 0 as the scene's only sprite.
            this.flashImages = new Image[1];
            this.flashImages[0] = GameCanvas.loadImage("/flash.xml");
            this.flashScene = new FmScene();
            this.flashScene.spriteIds = new short[] { 0 };
            this.flashModules = this.gameCanvas.readShortTable("/flash.mou", 5);
            this.flashFrames = this.gameCanvas.readShortTable3D("/flash.frm", 4);
            this.flashActions = this.gameCanvas.readShortTable3D("/flash.act", 2);
        }
        // Any exception while creating the sender or setting its address is dropped, so
        // inputHandler may stay null.
        try {
            inputHandler = new InputHandler(this);
            inputHandler.setAddress("sms://");
        } catch (Exception ex) { }
        // Built after gameCanvas is set, on the same canvas.
        this.playerProfile = new RecommendScreen(gameCanvas);
        final RecommendScreen profile = this.playerProfile;
        // An exception anywhere in this block is dropped; the fields already set before it keep
        // their new values.
        try {
            profile.info = new DeviceInfo(profile.canvas.midlet);
            // frameCount comes from DeviceInfo.getType() and chooses the message path in
            // reportStat, sendStageStat and onActionConfirm.
            profile.frameCount = DeviceInfo.getType();
            // 文本起始位置为整段文本宽度的负值
            profile.offset = -profile.tipText.length() * profile.canvas.font.charWidth('我');
            profile.lineHeight = profile.canvas.font.getHeight();
        } catch (Exception ex) { }
        // With frameCount 0, items 9 and 10 need two messages, so their prompts are replaced by
        // the two-message versions.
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
        // Called after the first of the two item 9 messages is counted; the prompt gains the
        // question whether to send the second one.
        if (playerProfile.frameCount == 0) {
            actionKeys[9] = null;
            actionKeys[9] = "购买特殊道具，要你命3000（暗属性，暴怒攻击产生黑洞，造成暗属性伤害）。只需支付信息费4元，需发送2条短信，2元/条(不含通信费)。已发送一条,是否发送第二条?";
        }
    }

    /**
     * 更新短信发送文本10
     */
    private void updateSmsText10() {
        // The item 10 counterpart of updateSmsText9, called at the same point of onActionConfirm.
        if (playerProfile.frameCount == 0) {
            actionKeys[10] = null;
            actionKeys[10] = "购买特殊道具，上帝之手拳套（火属性，暴怒攻击产生爆炸，造成火属性伤害）。只需支付信息费4元，需发送2条短信，2元/条(不含通信费)。已发送一条,是否发送第二条?";
        }
    }

	/**
	 * A single empty line passed to drawDialog under the boss hint; the hint text itself comes
	 * from gameCanvas.dialogLines.
	 */
	private String[] descList = {""};
	/**
	 * Set by onActionConfirm when an item 9 message is counted. drawScreen(1012) then shows the
	 * second-message question while buffer[0] is 1.
	 */
	boolean bossDefeated = false;
	/**
	 * The item 10 counterpart of bossDefeated, checked against buffer[1].
	 */
	boolean isMusicOn = false;
	/**
	 * Lines shown by drawDialog and drawChoiceDialog; each setMessage call replaces them.
	 */
	private String[] promptLines;
	/**
	 * Wrapped notice lines of shop noticeState 5, drawn straight onto the panel without
	 * drawDialog.
	 */
	private String[] noticeLines;
	/**
	 * Centre of the title picture on the menu screens.
	 */
	private short[] titlePos = {320, 43};
	/**
	 * Button positions used by drawExitButtons and by the soft key icons of the 555 HUD.
	 */
	private short[] leftSoftKeyPos = {25, 348};
	private short[] rightSoftKeyPos = {615, 348};
	// layout entries: image index, x, y, flags
	private short[][] layoutB = {{9, -320, 155, 0}, {9, 259, 155, 4}, {10, -67, -150, 0}};
	/**
	 * Only the x and y offsets are read, to place the weapon description text in 1003.
	 */
	private short[] dialogPos = {3, -70, -100, 0};
	/**
	 * The two halves of the weapon action dialog's header; the second one uses transform 2.
	 */
	private short[][] buttonsA = {{19, -43, -74, 0}, {19, -2, -74, 2}};
	/**
	 * Rows 0 to 2 are the action menu bars, 30 px apart to match weaponActionCursor; rows 3 to 5
	 * are their labels, keys 45, 46 and 47. drawScreen(1003) remaps key 45 to switch the first
	 * label between buy and equip.
	 */
	private short[][] itemSprites = {{6, -66, -12, 0}, {6, -66, 18, 0}, {6, -66, 48, 0}, {45, -26, -7, 0},
			{46, -31, 24, 0}, {47, -31, 54, 0}};
	/**
	 * HUD frame records behind the player gauges of drawScreen(555).
	 */
	private short[][] hudSprites = {{24, -281, -179, 0}, {8, -313, -169, 0}, {1, -320, -179, 0},
			{9, -320, 155, 0}, {9, 259, 155, 4}};
	/**
	 * Frame around the loading bar of screen 444.
	 */
	private short[][] loadingBarFrame = {{13, -117, 79, 0}};
	/**
	 * Frame records of the volume screen 2222, drawn before the clipped volumeBar.
	 */
	private short[][] volumeSprites = {{12, -112, -13, 0}, {21, -5, -9, 2}, {21, -85, -10, 0}, {12, 91, -13, 4}};
	/**
	 * Header records of the weapon detail screens 1013 to 1016.
	 */
	private short[][] detailSprites = {{19, -42, -112, 0}, {19, -2, -112, 2}};
	/**
	 * Frames for the bonus row, the third grid row, drawn in 1005 only when shopPhase is 5 and no
	 * notice is open.
	 */
	private short[][] effectSprites = {{41, 10, 12, 0}, {41, -93, 12, 0}, {20, -94, 12, 0}, {20, 10, 12, 0},
			{20, -54, 12, 2}, {20, 50, 12, 2}};
	/**
	 * Frames of the boss stagger and HP gauges, drawn only while hudTarget is above 0.
	 */
	private short[][] targetStaggerFrame = {{30, -63, 143, 0, 127, 17}, {44, -50, 145, 0}};
	private short[][] targetHpFrame = {{30, -65, 129, 0, 127, 17}, {43, -50, 131, 0}};
	// layout entries: image index, x, y, flags, width, height
	private short[] hpGaugeSprite = {26, -228, -174, 0, 223, 10};
	private short[] expGaugeSprite = {25, -228, -144, 0, 223, 7};
	/**
	 * values[65] fills this bar; the skill of handleInput(555) needs 30 of it to start.
	 */
	private short[] rageGaugeSprite = {51, -228, -158, 0, 223, 7};
	/**
	 * Records drawn along with the boss gauges.
	 */
	private short[][] exitSprites = {{11, -81, 129, 4}, {11, 58, 129, 0}};
	/**
	 * Boss stagger bar, 118 px wide at full gaugeMax.
	 */
	private short[] targetStaggerGauge = {28, -59, 144, 0, 118, 15};
	int hudTarget;
	/**
	 * Set when a chapter-clear story is to play. showOpenedMessage clears it for a chapter already
	 * marked in chapterCleared, and the 1001 story pager records the chapter and clears it when
	 * the story ends.
	 */
	boolean finishing;
	/**
	 * Chapter gate scene assets, loaded by initSelectGateAssets on level 0 and dropped by release.
	 */
	private Image[] gateImages;
	private short[][] gateModules;
	private short[][][] gateFrames;
	private short[][][] gateActions;
	/**
	 * Indexed by cursors[0], which update(444) cycles 0, 1, 2, 3, 0, so the value passed with the
	 * loading marker changes every frame.
	 */
	private int[] loadingMarkerTransforms = {0, 5, 6, 0};
	/**
	 * Loading marker record; drawScreen(444) moves its x by barWidth.
	 */
	private int[] loadingMarkerSprite = {15, -121, 77, 0, 19, 21};
	/**
	 * Loading bar record, 232 px wide at full progress.
	 */
	private short[] loadingBarSprite = {14, -117, 82, 0, 232, 12};
	/**
	 * These panel positions are computed once when the object is built. Later changes to menuOffsetX
	 * or menuOffsetY do not move them.
	 */
	private short[] pauseMenuHighlight = {7, (short) (-116 - menuOffsetX), (short) (-6 + menuOffsetY), 0, 125, 22};
	private short[] pauseMenuCursor = {2, (short) (1 - menuOffsetX), (short) (3 + menuOffsetY), 4, 31, 31};
	/**
	 * Matches the 29 px steps of pauseMenuRows and shopMenuRows (12, 41, 70, 99, 128).
	 */
	private short menuRowPitch = 29;
	private short[] shopMenuHighlight = {7, (short) (-9 + menuOffsetX), (short) (-6 + menuOffsetY), 0, 125, 22};
	private short[] shopMenuCursor = {2, (short) (-30 + menuOffsetX), (short) (1 + menuOffsetY), 0, 31, 31};
	/**
	 * Volume bar, 144 px wide at full volume.
	 */
	private short[] volumeBar = {23, -71, -6, 0, 144, 12};
	/**
	 * Grid cursor, placed at 320 + 104 * column and 180 + 62 * row by the 1003 and 1005 screens.
	 */
	private short[] gridCursorSprite = {2, -115, -90, 0, 31, 31};
	private short[][] emptySlotSprites;
	private short[] statPos;
	/**
	 * Index into animationFrames, set by update(1005) as the shuffle advances and cleared by
	 * dealCardRound and the shop exit.
	 */
	private int shuffleFrame;
	/**
	 * Label after the name picture of a bonus row card.
	 */
	private Image bonusLabelImage;
	private short[] challengeRowIndex;

	/**
	 * Paints the screen for a state number. Sprite records and most positions are offsets from
	 * 320,180, the centre of the 640 by 360 screen, and bars are drawn by clipping a full-width
	 * image to the filled width and then restoring the full-screen clip.
	 */
	public final void drawScreen(int state) {
		// Row step of dialog lines: font height plus 3.
		int lineHeight = gameCanvas.font.getHeight() + 3;
		// Two widths of 'c' per character. A second text is placed (length - 1) * doubleCharWidth
		// right of the first, treating each character as double width; after "等级 12", five
		// characters, the coin text starts 4 * doubleCharWidth past x 65.
		int doubleCharWidth = gameCanvas.font.charWidth('c') << 1;
		switch (state) {
		// Loading screen: background, panel, a bar clipped to the progress width and a marker at
		// its leading edge.
		case 444: {
			// frameImages[65] is the full-screen background behind most screens.
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			// The fill width is proportional to progress. For example, 232 * 3 / 6 = 116.
			// gameCanvas.stepLimit must be nonzero, or the division throws ArithmeticException.
			int barWidth = loadingBarSprite[4] * gameCanvas.stepCounter / gameCanvas.stepLimit;
			drawSprites(dialogPanelSprites, 320, 180);
			drawSprites(loadingBarFrame, 320, 180);
			// Clip to the filled part, draw the whole bar, then make the whole screen the clip
			// again.
			gameCanvas.setClipRect(loadingBarSprite[1] + 320, loadingBarSprite[2] + 180, barWidth,
					loadingBarSprite[5]);
			drawSprite(loadingBarSprite, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			// The marker's x moves by barWidth, so it tracks the leading edge of the fill.
			// cursors[0] must stay within 0..3 to index loadingMarkerTransforms.
			gameCanvas.drawImageRegion(
					frameImages[keyOrder[loadingMarkerSprite[0]]],
					loadingMarkerSprite[1] + barWidth, loadingMarkerSprite[2], 0, loadingMarkerTransforms[cursors[0]],
					320, 180);
			String saveHint = "";
			// The saved tag appears from step 5, and only when the live state is 444 itself rather
			// than another state drawn with this screen.
			if (gameCanvas.stepCounter >= 5 && gameCanvas.state == 444) {
				saveHint = "(已保存)";
			}
			gameCanvas.drawText("读取中......" + saveHint, 210, 250,
					15900788, 36);
			return;
		}
		// Battle HUD: player gauges, level and coins, the boss gauges, soft keys, the gate
		// countdown and any dialog covering play.
		case 555: {
			drawSprites(hudSprites, 320, 180);
			int hpWidth;
			// The width keeps the share of values[8] out of values[7], computed as full minus lost.
			// For example, width 223 with 40 of 100 gives 223 - 223*60/100 = 223 - 133 = 90. When
			// values[8] is below zero the result goes negative and is clamped to 0. values[7] must
			// not be zero.
			if ((hpWidth = hpGaugeSprite[4]
					- hpGaugeSprite[4]
							* (gameCanvas.battleField.actors[0].values[7]
									- gameCanvas.battleField.actors[0].values[8])
							/ gameCanvas.battleField.actors[0].values[7]) < 0) {
				hpWidth = 0;
			}
			gameCanvas.setClipRect(hpGaugeSprite[1] + 320, hpGaugeSprite[2]
					+ 180, hpWidth, hpGaugeSprite[5]);
			drawSprite(hpGaugeSprite, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);

			// values[18] is shown as the level and values[10] as the coins; the coin text starts
			// right after the level text.
			String levelStr = "等级 "
					+ gameCanvas.battleField.actors[0].values[18];
			gameCanvas.drawText(levelStr, 65, 51, 14629383, 0);
			gameCanvas
					.drawText(
							"  金币 "
									+ gameCanvas.battleField.actors[0].values[10],
							65 + (levelStr.length() - 1) * doubleCharWidth,
							51, 15641615, 0);
			int expWidth;
			// Experience bar: values[21] against the need for the next level, (level - 1) *
			// expPerLevel + baseExp, capped at full width. With level 3, expPerLevel 100 and
			// baseExp 50 the need is 250, and 125 fills 223 * 125 / 250 = 111 px; the need must
			// not be 0.
			if ((expWidth = gameCanvas.battleField.actors[0].values[21]
					* expGaugeSprite[4]
					/ ((gameCanvas.battleField.actors[0].values[18] - 1)
							* gameCanvas.battleField.expPerLevel + gameCanvas.battleField.baseExp)) > expGaugeSprite[4]) {
				expWidth = expGaugeSprite[4];
			}
			gameCanvas.setClipRect(expGaugeSprite[1] + 320, expGaugeSprite[2]
					+ 180, expWidth, expGaugeSprite[5]);
			drawSprite(expGaugeSprite, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			int percentWidth;
			// values[65] is scaled against 100, so values above 100 are capped at full width.
			if ((percentWidth = gameCanvas.battleField.actors[0].values[65]
					* rageGaugeSprite[4] / 100) > rageGaugeSprite[4]) {
				percentWidth = rageGaugeSprite[4];
			}
			gameCanvas.setClipRect(rageGaugeSprite[1] + 320, rageGaugeSprite[2]
					+ 180, percentWidth, rageGaugeSprite[5]);
			drawSprite(rageGaugeSprite, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			// Entry 0 of actors supplies the top gauges. A second set of gauges for
			// actors[hudTarget] appears only when hudTarget is above 0.
			if (hudTarget > 0) {
				int targetHpWidth;
				// Same full-minus-lost formula as the player bar, on 118 px for actors[hudTarget].
				if ((targetHpWidth = targetHpGauge[4]
						- targetHpGauge[4]
								* (gameCanvas.battleField.actors[hudTarget].values[7] - gameCanvas.battleField.actors[hudTarget].values[8])
								/ gameCanvas.battleField.actors[hudTarget].values[7]) < 0) {
					targetHpWidth = 0;
				}
				drawSprites(targetStaggerFrame, 320, 180);
				drawSprites(targetHpFrame, 320, 180);
				gameCanvas.setClipRect(targetHpGauge[1] + 320, targetHpGauge[2] + 180,
						targetHpWidth, targetHpGauge[5]);
				drawSprite(targetHpGauge, 320, 180);
				gameCanvas.setClipRect(0, 0, 640, 360);
				int targetGaugeWidth;
				// values[24] against gaugeMax, capped at 118 px; gaugeMax must not be 0.
				if ((targetGaugeWidth = gameCanvas.battleField.actors[hudTarget].values[24]
						* targetStaggerGauge[4] / gameCanvas.battleField.gaugeMax) > targetStaggerGauge[4]) {
					targetGaugeWidth = targetStaggerGauge[4];
				}

				gameCanvas.setClipRect(targetStaggerGauge[1] + 320,
						targetStaggerGauge[2] + 180, targetGaugeWidth, targetStaggerGauge[5]);
				drawSprite(targetStaggerGauge, 320, 180);
				gameCanvas.setClipRect(0, 0, 640, 360);
				drawSprites(exitSprites, 320, 180);
			}
			// A corner picture at the top right shows on levels whose levelInfo type is 1, 3 or 4.
			if (gameCanvas.mapRenderer.levelInfo[gameCanvas.levelIndex][2] == 1
					|| gameCanvas.mapRenderer.levelInfo[gameCanvas.levelIndex][2] == 4
					|| gameCanvas.mapRenderer.levelInfo[gameCanvas.levelIndex][2] == 3) {
				gameCanvas.drawImage(frameImages[64],
						640 - frameImages[64].getWidth(), 0, 0, 0, 0);
			}
			// The soft key icons appear only while the live state is 555, so they are left out
			// when this HUD is painted while another state is live.
			if (gameCanvas.state == 555) {
				gameCanvas.drawImage(frameImages[66], 585, 20, 0, 0, 0);
				gameCanvas.drawImage(frameImages[43], leftSoftKeyPos[0], leftSoftKeyPos[1], 3, 0, 0);
				gameCanvas.drawImage(frameImages[44], rightSoftKeyPos[0], rightSoftKeyPos[1], 3, 0, 0);
			}
			// On a gate stage this also refreshes currentStageIndex through isGateStage.
			drawGateCost();
			// Once the countdown has run out, the retry question built by update(555) covers the
			// HUD.
			if (challengeFailed) {
				drawChoiceDialog(promptLines, 72, 100, lineHeight, 16768512,
						false, true);
			}
			// The boss hint: an empty drawDialog line for the panel, then the laid-out hint text
			// at 240,105, from 320 - 100 + 20 and 180 - 100 - 75 + 100.
			if (bossHintState == 1) {
				drawDialog(descList, 72, 85, lineHeight, 16768512,
						false, false);
				gameCanvas.drawTextBlock(dialogPanelSprite[1] + 20 + 320,
						dialogPanelSprite[2] - 75 + 100 + 180, 100, true, gameCanvas.dialogLines);
			}
			return;
		}
		// Pause menu: five rows with a cursor on cursors[2], or the quit question when quitConfirm
		// is 1.
		case 666:
			if (quitConfirm == 0) {
				drawSprites(pauseMenuRows, 320, 180);
				// The cursor and panel move down 29 px (menuRowPitch) per row in cursors[2].
				// For example, row 2 gives 58 px.
				drawSprite(pauseMenuCursor, 320, 180 + menuRowPitch
						* cursors[2]);
				drawSprite(pauseMenuHighlight, 320, 180 + menuRowPitch
						* cursors[2]);
				drawExitButtons();
				return;
			}
			if (quitConfirm == 1) {
				drawSprites(dialogPanelSprites, 320, 180);
				drawChoiceDialog(promptLines, 72, 100, lineHeight, 16768512, false,
						false);
				return;
			}
			return;
		// Chapter select: the gate scene, a lock mark on chapters past unlockedChapter, and the
		// story overlay while one plays.
		case 1001:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			if (exitConfirm == 0) {
				// The scene is drawn with all three gate tables, so initSelectGateAssets must have
				// run on level 0 before this screen opens.
				gateScene.draw(gameCanvas, gateImages, 320, 180,
						gateModules, gateFrames, gateActions, 0, 0);
				// The marker sits at 205 + 40*chapterCursor. For example, chapterCursor 3 gives 325. It
				// appears only past unlockedChapter.
				if (chapterCursor > unlockedChapter) {
					gameCanvas.drawImage(frameImages[17],
							5 + 40 * chapterCursor + 200, 172, 36, 0, 0);
				}

				gameCanvas.drawText("左右拖拽选关，点击确定进入关卡", 320,
						lineHeight + 75, 15608856, 33);
				drawSprites(layoutB, 320, 180);
				gameCanvas.drawImage(frameImages[47],
						titlePos[0], titlePos[1], 3, 0, 0);
				drawExitButtons();
				// The locked-chapter notice from handleInput(1001) sits on the select scene.
				if (lockedNotice == 1) {
					drawDialog(promptLines, 350, 100, lineHeight,
							16768512, false, false);
				}
			} else {
				// exitConfirm 1 replaces the scene with the exit question.
				drawSprites(dialogPanelSprites, 320, 180);
				drawChoiceDialog(promptLines, 72, 100, lineHeight, 16768512, false,
						false);
			}
			if (storyPlaying || finishing) {
				// stageLayouts is chosen by dialogPlayer.frame, so frame must stay below
				// stageLayouts.length. The text block appears only on the last page.
				drawSprites(stageLayouts[gameCanvas.dialogPlayer.frame], 320, 180);
				if (gameCanvas.dialogPlayer.frame == stageLayouts.length - 1) {
					gameCanvas.drawTextBlock(220, 290, gameCanvas.scrollStep, true,
							gameCanvas.dialogLines);
				}
			}
			return;
		// Stats page: each value of unit 0, with the equipped weapon's bonus after it in a second
		// colour.
		case 1002: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			gameCanvas.drawImage(frameImages[33], titlePos[0],
					titlePos[1], 3, 0, 0);
			gameCanvas
					.drawText("等级:"
							+ gameCanvas.battleField.actors[0].values[18],
							statPos[0], statPos[1] + 0, 15641615, 0);
			// values[8] over values[7], shown as current over maximum.
			gameCanvas.drawText("生命:"
					+ gameCanvas.battleField.actors[0].values[8]
					+ "/"
					+ gameCanvas.battleField.actors[0].values[7],
					statPos[0], statPos[1] + lineHeight, 15641615, 0);
			// Experience shown against the same need that the HUD bar uses.
			gameCanvas
					.drawText(
							"经验:"
									+ gameCanvas.battleField.actors[0].values[21]
									+ "/"
									+ ((gameCanvas.battleField.actors[0].values[18] - 1)
											* gameCanvas.battleField.expPerLevel + gameCanvas.battleField.baseExp),
							statPos[0], statPos[1] + (lineHeight << 1),
							15641615, 0);
			gameCanvas.drawText(
					"攻击:" + gameCanvas.battleField.actors[0].values[5],
					statPos[0], statPos[1] + lineHeight * 3, 15641615, 0);
			// The bonus text starts after this string, by the doubleCharWidth rule.
			String atkStr = "攻击:" + gameCanvas.battleField.actors[0].values[5];
			// The equipped weapon's values[15], values[16] and values[13] follow the attack, magic
			// and crit lines.
			gameCanvas
					.drawText(
							" +"
									+ gameCanvas.battleField.weapons[gameCanvas.battleField.weaponIndex].values[15],
							statPos[0] + (atkStr.length() - 1) * doubleCharWidth,
							statPos[1] + lineHeight * 3, 14629383, 0);
			gameCanvas.drawText(
					"魔攻:" + gameCanvas.battleField.actors[0].values[13],
					statPos[0], statPos[1] + (lineHeight << 2), 15641615, 0);
			String magStr = "魔攻:" + gameCanvas.battleField.actors[0].values[13];
			gameCanvas
					.drawText(
							" +"
									+ gameCanvas.battleField.weapons[gameCanvas.battleField.weaponIndex].values[16],
							statPos[0] + (magStr.length() - 1) * doubleCharWidth,
							statPos[1] + (lineHeight << 2), 14629383, 0);
			gameCanvas.drawText(
					"暴击:" + gameCanvas.battleField.actors[0].values[6] + "%",
					statPos[0], statPos[1] + lineHeight * 5, 15641615, 0);
			String critStr = "暴击:" + gameCanvas.battleField.actors[0].values[6]
					+ "%";
			gameCanvas
					.drawText(
							"  +"
									+ gameCanvas.battleField.weapons[gameCanvas.battleField.weaponIndex].values[13]
									+ "%",
							statPos[0] + (critStr.length() - 1) * doubleCharWidth,
							statPos[1] + lineHeight * 5, 14629383, 0);
			gameCanvas.drawText(
					"金钱:" + gameCanvas.battleField.actors[0].values[10],
					statPos[0], statPos[1] + lineHeight * 6, 15641615, 0);
			drawOptionButtons();
			return;
		}
		// Weapon grid: eight cells in two columns, each with picture, name, badge or empty
		// overlay, then the cursor and the two dialogs.
		case 1003:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(weaponGridFrames, 320, 180);
			// Cards sit in a two-column grid. x is 268 + gridColumnPitch*(i%2) and y is 96 +
			// (i/2)*gridRowPitch. For example, i = 3 lands in column 1, row 1. Labels use y 122 with
			// the same row step.
			for (int i = 0; i < gameCanvas.battleField.weapons.length; i++) {
				// Modes 0 and 1 draw the same picture; mode 1 adds the owned badges.
				if (weaponMenuMode == 0) {
					gameCanvas.drawImage(weaponImages[gameCanvas.battleField.weapons[i].values[0]], 268
							+ gridColumnPitch * (i % 2), 96 + i / 2 * gridRowPitch, 3, 0, 0);
				} else if (weaponMenuMode == 1) {
					gameCanvas.drawImage(weaponImages[gameCanvas.battleField.weapons[i].values[0]], 268
							+ gridColumnPitch * (i % 2), 96 + i / 2 * gridRowPitch, 3, 0, 0);
					// Only slots with values[3] above 0 get a badge 15 px above them. The equipped
					// slot gets equippedIcon and the others get obtainedIcon.
					if (gameCanvas.battleField.weapons[i].values[3] > 0) {
						if (gameCanvas.battleField.weaponIndex == i)
							gameCanvas.drawImage(equippedIcon, 268
									+ gridColumnPitch * (i % 2), 96 + i / 2 * gridRowPitch
									- 15, 3, 0, 0);
						else
							gameCanvas.drawImage(obtainedIcon, 268
									+ gridColumnPitch * (i % 2), 96 + i / 2 * gridRowPitch
									- 15, 3, 0, 0);
					}
				}
				// Slots with values[3] of 0 or less are covered by emptySlotSprites, whatever
				// weaponMenuMode is.
				if (gameCanvas.battleField.weapons[i].values[3] <= 0) {
					drawSprites(emptySlotSprites, 320
							+ gridColumnPitch * (i % 2), 180 + i / 2 * gridRowPitch);
				}
				if (weaponMenuMode == 0) {
					gameCanvas.drawImage(weaponNameImages[gameCanvas.battleField.weapons[i].values[0]], 268
							+ gridColumnPitch * (i % 2), 122 + i / 2 * gridRowPitch, 33, 0, 0);
				} else if (weaponMenuMode == 1) {
					gameCanvas.drawImage(weaponNameImages[gameCanvas.battleField.weapons[i].values[0]], 268
							+ gridColumnPitch * (i % 2), 122 + i / 2 * gridRowPitch, 33, 0, 0);
				}
			}
			// The equipped badge also sits at the top-left of the weaponIndex cell, 80 px left of
			// and 110 px above the cell origin.
			gameCanvas.drawImage(equippedIcon, 320 + gridColumnPitch
					* (gameCanvas.battleField.weaponIndex % 2) - 80, 180 + gridRowPitch
					* (gameCanvas.battleField.weaponIndex / 2) - 110, 0, 0, 0);
			// The cursor follows column cursors[4] and row cursors[5], on the same
			// pitch as the grid.
			drawSprite(gridCursorSprite, 320 + gridColumnPitch
					* cursors[4], 180 + gridRowPitch * cursors[5]);
			// State 1 is a description box over the grid, state 2 the action menu for weapon
			// cursors[6].
			if (weaponDialogState == 1) {
				drawSprite(dialogPanelSprite, 320, 180);
				gameCanvas.graphics.setColor(15652216);
				gameCanvas.drawTextBlock(dialogPos[1] + 320 + 20, dialogPos[2]
						+ 35 + 180, 10, false, gameCanvas.dialogLines);
				gameCanvas.drawText("点击屏幕继续", 320, dialogPanelSprite[2] + 180
						+ 200 - 40, 15652216, 17);
			} else if (weaponDialogState == 2) {
				// Key 45, the first action label, points at frame 59 in buy mode and 53 in equip
				// mode; the mapping stays in keyOrder until changed again.
				if (weaponMenuMode == 1)
					keyOrder[itemSprites[3][0]] = 59;
				else if (weaponMenuMode == 0)
					keyOrder[itemSprites[3][0]] = 53;
				drawSprite(dialogPanelSprite, 320, 180);
				drawSprites(buttonsA, 320, 180);
				// The chosen weapon's picture and name head the action menu.
				gameCanvas.drawImage(weaponImages[cursors[6]], 320, 133, 3, 0, 0);
				gameCanvas.drawImage(weaponNameImages[cursors[6]], 320, 155, 3, 0, 0);
				drawSprites(itemSprites, 320, 180);
				// Highlight and cursor move 30 px per step, the row step of itemSprites.
				drawSprite(actionMenuHighlight, 320, 180 + 30
						* weaponActionCursor);
				drawSprite(actionMenuCursor, 320,
						180 + 30 * weaponActionCursor);
			}
			// The title picture follows the mode: 46 for equip, 59 for buy.
			if (weaponMenuMode == 0)
				gameCanvas.drawImage(frameImages[46], titlePos[0],
						titlePos[1], 3, 0, 0);
			else if (weaponMenuMode == 1)
				gameCanvas.drawImage(frameImages[59], titlePos[0],
						titlePos[1], 3, 0, 0);
			drawOptionButtons();
			return;
		// Card reward screen: shop frame, shuffle layout, the cards, the cursor, and any notice,
		// price prompt or story on top. shopExitConfirm 1 shows only the exit question instead.
		case 1005:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			if (shopExitConfirm == 0) {
				// Columns of the cap, name and label pictures of one card, worked out per card
				// below.
				int capX = 0;
				int valueX = 0;
				int suffixX = 0;
				drawSprites(layoutA, 320, 180);
				if (shopPhase == 5 && noticeState == 0) {
					drawSprites(effectSprites, 320, 180);
				}
				// The shuffle layout of the current frame, drawn in every phase.
				drawSprites(animationFrames[shuffleFrame], 320, 180);
				gameCanvas.drawImage(frameImages[34],
						titlePos[0], titlePos[1], 3, 0, 0);
				// The cursor shows once the free pick can be made.
				if (shopPhase == 5
						|| shopPhase == 4) {
					drawSprite(gridCursorSprite, 320 + gridColumnPitch
							* cursors[7], 180 + gridRowPitch
							* cursors[8]);
				}
				// Card faces show in phase 0, before the shuffle, and in phase 5, after the pick;
				// in phases 1 to 4 only the shuffle layout shows.
				if (shopPhase == 0 || shopPhase == 5) {
					// The first length-2 entries of cardKinds are regular slots. The last two
					// are bonus slots, drawn by the loop below only when shopPhase is 5 and
					// noticeState is 0. A negative cardStates entry hides a slot.
					for (int i = 0; i < cardKinds.length - 2; i++) {
						if (cardStates[i] >= 0) {
							// Kind 7 shows the card picture for offeredWeapon. Kind 9 shows only its
							// icon with no value. Kind 8 shows a value without leftCap. Kinds up
							// to 6 show leftCap, then the value, then labelImage.
							if (cardKinds[i] == 7) {
								gameCanvas.drawImage(
										weaponImages[offeredWeapon], 268
												+ gridColumnPitch * (i % 2), 96 + i
												/ 2 * gridRowPitch, 3, 0, 0);
								gameCanvas
										.drawImage(
												weaponNameImages[offeredWeapon],
												268
														+ gridColumnPitch
														* (i % 2),
												122 + i / 2 * gridRowPitch,
												33, 0, 0);
							} else {
								gameCanvas.drawImage(soulImages[cardKinds[i]], 268
										+ gridColumnPitch * (i % 2), 96 + i / 2 * gridRowPitch, 3, 0, 0);

								// For a card in column 0, kind 8 puts the name at 238 and the
								// label right after it, while kinds 0 to 6 put leftCap at 238, the
								// name after it and the label after the name.
								if (cardKinds[i] > 6 && cardKinds[i] != 9) {
									suffixX = (valueX = 238 + gridColumnPitch * (i % 2))
											+ soulNameImages[cardKinds[i]].getWidth();
								} else if (cardKinds[i] != 9) {
									suffixX = (valueX = (capX = 238 + gridColumnPitch * (i % 2))
											+ leftCap.getWidth())
											+ soulNameImages[cardKinds[i]].getWidth();
								}
								if (cardKinds[i] != 9) {
									gameCanvas.drawImage(
											soulNameImages[cardKinds[i]], valueX, 122 + i / 2 * gridRowPitch, 36, 0, 0);
									gameCanvas.drawImage(labelImage, suffixX, 122
											+ i / 2 * gridRowPitch, 36, 0, 0);
								}
								if (cardKinds[i] <= 6)
									gameCanvas.drawImage(leftCap, capX, 122
											+ i / 2 * gridRowPitch, 36, 0, 0);
							}
							// A state of 1 shows obtainedIcon. Otherwise, priceDivisor 2 shows
							// lockedIcon. The two badges use different x offsets.
							if (cardStates[i] == 1) {
								gameCanvas.drawImage(
										obtainedIcon, 250
												+ gridColumnPitch * (i % 2) + 15,
										90 + i / 2
												* gridRowPitch - 6, 3, 0, 0);
							} else if (priceDivisor == 2) {
								gameCanvas
										.drawImage(
												lockedIcon,
												268
														+ gridColumnPitch
														* (i % 2) + 15,
												96 + i / 2 * gridRowPitch - 6,
												3, 0, 0);
							}
						}
					}
				}
				if (shopPhase == 5 && noticeState == 0) {
					for (int i = cardKinds.length - 2; i < cardKinds.length; i++) {
						if (cardStates[i] >= 0) {
							int bonusValueX;
							int bonusSuffixX;
							// Bonus kinds run 0 to 7, so only kind 7 drops leftCap here, and it
							// shows its card picture rather than a weapon.
							if (cardKinds[i] > 6) {
								bonusSuffixX = (bonusValueX = 238 + gridColumnPitch * (i % 2))
										+ soulNameImages[cardKinds[i]].getWidth();
							} else {
								bonusSuffixX = (bonusValueX = (capX = 238 + gridColumnPitch * (i % 2))
										+ leftCap.getWidth())
										+ soulNameImages[cardKinds[i]].getWidth();
							}
							gameCanvas.drawImage(soulImages[cardKinds[i]], 268
									+ gridColumnPitch * (i % 2), 96 + i / 2 * gridRowPitch, 3, 0, 0);

							gameCanvas.drawImage(
									soulNameImages[cardKinds[i]], bonusValueX, 122 + i / 2 * gridRowPitch, 36, 0, 0);
							gameCanvas.drawImage(bonusLabelImage, bonusSuffixX, 122
									+ i / 2 * gridRowPitch, 36, 0, 0);

							if (cardKinds[i] <= 6)
								gameCanvas.drawImage(leftCap, capX, 122
										+ i / 2 * gridRowPitch, 36, 0, 0);
							if (cardStates[i] == 1) {
								gameCanvas.drawImage(
										obtainedIcon, 250
												+ gridColumnPitch * (i % 2) + 15,
										90 + i / 2
												* gridRowPitch - 6, 3, 0, 0);
							} else if (priceDivisor == 2) {
								gameCanvas
										.drawImage(
												lockedIcon,
												268
														+ gridColumnPitch
														* (i % 2) + 15,
												96 + i / 2 * gridRowPitch - 6,
												3, 0, 0);
							}
						}
					}
				}
				// Slot under the cursor, column + 2 * row; column 1 of row 2 is slot 5, the second
				// bonus card.
				int cursorIndex = cursors[7] + (cursors[8] << 1);
				// The help text needs a visible slot, no challenge and no overlay. Bonus slots
				// always qualify, while regular slots qualify only once shopPhase reaches 5.
				if ((cardStates[cursorIndex] >= 0 && !shopStoryPlaying)
						&& (noticeState == 0
								&& (shopPhase == 5 && cursorIndex < cardKinds.length - 2 || cursorIndex >= cardKinds.length - 2))) {
					gameCanvas.graphics.setColor(11696282);

					gameCanvas.drawTextBlock(190,
							252, 5, false, gameCanvas.dialogLines);
				}
				// Overlays by noticeState: 2 shows a dialog; 3 or 4 a dialog plus drawNoticeCard; 5 the
				// notice lines and a continue hint; any other nonzero value a plain dialog.
				if (noticeState != 0) {
					if (noticeState == 2) {
						drawDialog(promptLines, 72, 100, lineHeight,
								16768512, true, false);
					} else if (noticeState == 3 || noticeState == 4) {
						drawDialog(promptLines, 72, 100, lineHeight,
								16768512, true, false);
						drawNoticeCard();
					} else if (noticeState == 5) {
						drawSprite(dialogPanelSprite, 320, 180);
						gameCanvas.drawLines(noticeLines, 0, noticeLines.length, 55,
								100, 16768512, 0);
						gameCanvas.drawText("点击屏幕继续", 320, dialogPanelSprite[2] + 180
								+ 200 - 40, 15641615, 17);
					} else {
						drawDialog(promptLines, 72, 100, lineHeight,
								16768512, false, false);
					}
				}
				// A price question (purchaseState 1) or the equip question (2), each with the card
				// picture.
				if (purchaseState != 0) {
					drawChoiceDialog(promptLines, 72, 100, lineHeight,
							16768512, true, false);
					drawNoticeCard();
				}
				// Coins of unit 0, shown under the grid.
				gameCanvas.drawText("金币："
						+ gameCanvas.battleField.actors[0].values[10], 320, 300,
						15900788, 17);
				// The shuffle instruction shows until shopPhase reaches 4.
				if (shopPhase < 4) {
					gameCanvas.drawText("洗牌后选择一张卡片", 320, 240, 11696282,
							17);
				}
				drawOptionButtons();
				// A first-visit story draws over everything else, paged by handleInput(1005).
				if (shopStoryPlaying) {
					drawSprites(stageLayouts[gameCanvas.dialogPlayer.frame], 320, 180);
					if (gameCanvas.dialogPlayer.frame == stageLayouts.length - 1) {
						gameCanvas.drawTextBlock(220, 290, gameCanvas.scrollStep,
								true, gameCanvas.dialogLines);
					}
				}
				return;
			}
			if (shopExitConfirm == 1) {
				drawSprites(dialogPanelSprites, 320, 180);
				drawChoiceDialog(promptLines, 72, 90, lineHeight, 16768512, false,
						false);
			}
			return;
		// Revive screen: the buy question at step 0, the result message at steps 1 and 2.
		case 1006:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(dialogPanelSprites, 320, 180);
			if (reviveStep == 0) {
				drawChoiceDialog(promptLines, 72, 100, lineHeight, 16768512, false,
						false);
			} else if (reviveStep == 1 || reviveStep == 2) {
				drawDialog(promptLines, 395, 100, lineHeight, 16768512, false,
						false);
				return;
			}
			return;
		// Stage list of chapterCursor with a pointer on cursors[9].
		case 1007: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			// List rows are font height plus 5 apart.
			int rowHeight = gameCanvas.font.getHeight() + 5;
			drawSprites(layoutA, 320, 180);
			gameCanvas.drawImage(frameImages[47], titlePos[0],
					titlePos[1], 3, 0, 0);
			for (int i = 0; i < stageNames[chapterCursor].length; i++) {
				int color = 16768512;
				String suffix = "";
				// bulletInfoI is indexed through chapterStages, not by row. State 0 reads as not open
				// and state 1 as new. Only other states can show the cleared suffix.
				if (bulletInfoI[chapterStages[chapterCursor][i]] == 0) {
					color = 15369475;
					suffix = "(未开启)";
				} else if (bulletInfoI[chapterStages[chapterCursor][i]] == 1) {
					color = 512135;
					suffix = "(新！)";
					// bossRowIndex overrides the row colour for states 1 and above. For state 0 it
					// never applies.
					if (bossRowIndex[chapterCursor] == i)
						color = 16711680;
				} else {
					if (bossRowIndex[chapterCursor] == i)
						color = 16711680;
					if (challengeRowIndex[chapterCursor] == i) {
						suffix = "(已通过)";
					}
				}
				// Stage title with its status suffix, one row per entry.
				gameCanvas.drawText(stageNames[chapterCursor][i] + suffix, 220,
						55 + rowHeight * i, color, 0);
			}
			// The pointer's y is 50 + half the font height + rowHeight*cursors[9], so it
			// follows the list rows.
			gameCanvas.drawImage(
					frameImages[12],
					190,
					50 + gameCanvas.font.getHeight() / 2 + rowHeight
							* cursors[9], 24, 0, 0);
			drawOptionButtons();
			if (storyPlaying) {
				drawSprites(stageLayouts[gameCanvas.dialogPlayer.frame], 320, 180);
				if (gameCanvas.dialogPlayer.frame == stageLayouts.length - 1) {
					gameCanvas.drawTextBlock(220, 290, gameCanvas.scrollStep,
							true, gameCanvas.dialogLines);
				}
			}
			if (challengeConfirm == 1) {
				drawChoiceDialog(promptLines, 72, 100, lineHeight, 16768512,
						false, false);
			} else if (challengeConfirm == 2) {
				drawDialog(promptLines, 72, 100, lineHeight, 16768512, false,
						false);
				return;
			}
			return;
		}
		// The weapon 6 offer opened by update(555), drawn with no background of its own.
		case 1008:
			drawChoiceDialog(promptLines, 72, 100, lineHeight, 16768512, true, false);
			gameCanvas.drawImage(weaponImages[6], 320, 133, 3, 0, 0);
			gameCanvas.drawImage(weaponNameImages[6], 320, 155, 3, 0, 0);
			return;
		case 1009:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(dialogPanelSprites, 320, 180);
			drawChoiceDialog(promptLines, 72, 100, lineHeight, 16768512, false,
					false);
			return;
		// Pay screen by payStep: 1 the list, 2 the item prompt, 3 sending, 4 success, 5 failure.
		case 1012: {
			int rowHeight = gameCanvas.font.getHeight() + 5;
			gameCanvas.graphics.setColor(16768512);
			drawSprites(dialogPanelSprites, 320, 180);
			switch (payStep) {
			case 1:
				for (int i = 0; i < chooseLabels.length; i++)
					gameCanvas.drawText(chooseLabels[i], 250, 70 + rowHeight * i, 16768512, 0);
				// Pointer beside the chosen list row, one rowHeight per payCursor step.
				gameCanvas.drawImage(frameImages[12], 258, 70 + gameCanvas.font.getHeight() / 2 + rowHeight
						* payCursor, 24, 0, 0);
				// The description of the second entry shows only while that entry is chosen.
				if (payCursor != 0) {
					gameCanvas.drawTextBlock((640 - dialogFont) / 2, 135, 100, false, gameCanvas.dialogLines);
				}
				drawSprites(landingSprites, 320, 180);
				// At the coin cap of 999999 the list shows a note, and handleInput(1012) then
				// honours only the 131072 key.
				if (gameCanvas.battleField.actors[0].values[10] >= 999999) {
					gameCanvas.drawText("金钱已达上限，", (640 - dialogFont) / 2 + 10, 200, 16768512, 0);
					gameCanvas.drawText("右软健返回！", (640 - dialogFont) / 2 + 10, 230, 16768512, 0);
				}
				drawOptionButtons();
				return;
			case 2:
				// This reduces to frameCount == 0 with option 9 or 10, so payItem - 9 is 0 or
				// 1, which matches the two-byte buffer. For any other option, buffer is never
				// read.
				if (playerProfile.frameCount == 0 && (playerProfile.frameCount != 0 || payItem == 9 || payItem == 10)) {
					// Counter 0: nothing sent yet, so the normal prompt page shows.
					if (buffer[payItem - 9] == 0) {
						gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
						// The page counter displays payPage + 1, so it is one-based over
						// payPageCount.
						gameCanvas.drawText((payPage + 1) + "/" + payPageCount, 320, 320, 15369475, 0);
					} else if (buffer[payItem - 9] == 1) {
						if (payItem == 9) {
							if (!bossDefeated) {
								gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
								gameCanvas.drawText((payPage + 1) + "/" + payPageCount, 320, 320, 15369475, 0);
							} else {
								gameCanvas.drawText("已发送一条", 320, 180, 16768512, 17);
								gameCanvas.drawText("是否发送第二条?", 320, 204, 16768512, 17);
							}
						} else {
							if (!isMusicOn) {
								gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
								gameCanvas.drawText((payPage + 1) + "/" + payPageCount, 320, 320, 15369475, 0);
							} else {
								gameCanvas.drawText("已发送一条", 320, 180, 16768512, 17);
								gameCanvas.drawText("是否发送第二条?", 320, 204, 16768512, 17);
							}
						}
					}
				} else {
					// Every other case: the prompt page with its one-based page number.
					gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
					gameCanvas.drawText((payPage + 1) + "/" + payPageCount, 320, 320, 15369475, 0);
				}
				// This is the platform Graphics.drawRegion. Its transform comes from
				// spriteTransforms[0][1], and anchor 0 is treated as TOP|LEFT. It appears only from
				// payPage 2 on.
				if (payPage > 1) {
					gameCanvas.graphics.drawRegion(frameImages[62], 0, 0, frameImages[62].getWidth(), frameImages[62].getHeight(), gameCanvas.spriteTransforms[0][1],
							320 - frameImages[62].getWidth() - 3, 330, 0);
				}

				// The question follows the item: 3 to 8 buy with coins, 1 claims the gift, the
				// rest send a message.
				if (payItem > 2 && payItem < 9) {
					gameCanvas.drawText("是否购买", 320, 320, 16768512, 33);
				} else if (payItem == 1) {
					gameCanvas.drawText("是否领取", 320, 320, 16768512, 33);
				} else {
					gameCanvas.drawText("是否发送", 320, 320, 16768512, 33);
				}
				drawSprites(landingSprites, 320, 180);
				drawOptionButtons();
				return;
			// Step 3 shows only the sending text, with no buttons.
			case 3:
				gameCanvas.drawText(playerName, 320, 180, 16768512, 17);
				return;
			// Step 4: the success text and a saved note.
			case 4:
				gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, 100, false, gameCanvas.dialogLines);
				drawSprites(landingSprites, 320, 180);
				gameCanvas.drawText("游戏已保存", 320, 330, 16768512, 33);
				drawOptionButtons();
				return;
			// Step 5: items 1 to 8 show the reason laid out in dialogLines, the rest show
			// cancelText.
			case 5:
				if (payItem == 0 || payItem > 8) {
					gameCanvas.drawText(cancelText, 320, 180, 16768512, 17);
				} else {
					gameCanvas.drawTextBlock((640 - dialogFont) / 2, 150, 100, false, gameCanvas.dialogLines);
				}
				drawSprites(landingSprites, 320, 180);
				drawOptionButtons();
				return;
			default:
				return;
			}
		}
		// Weapon details of cursors[6]: level, enchant count and cap, attack, magic and attribute.
		case 1013: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[54],
					titlePos[0], titlePos[1],
					3, 0, 0);
			gameCanvas.drawImage(weaponImages[cursors[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(weaponNameImages[cursors[6]], 320, 122, 33, 0, 0);
			// A level of 0 shows as 1, and the stats below use that same level.
			int cardLevel;
			if ((cardLevel = gameCanvas.battleField.weapons[cursors[6]].values[3]) == 0)
				cardLevel = gameCanvas.battleField.weapons[cursors[6]].values[3] + 1;
			gameCanvas
					.drawText("等级:" + cardLevel, detailTextPos[0],
							detailTextPos[1] + 20, 16768512, 0);
			// The soul cap is level * values[8].
			int soulMax = cardLevel * gameCanvas.battleField.weapons[cursors[6]].values[8];
			gameCanvas
					.drawText("附魂:" + gameCanvas.battleField.weapons[cursors[6]].values[17] + "/" + soulMax,
							detailTextPos[0], detailTextPos[1] + 20 + lineHeight,
							16768512, 0);
			// Attack grows by values[5] percent of base per level above 1: base 180 at 10 percent
			// and level 3 gives 180 + 2 * 18 = 216. The step is truncated before it is multiplied.
			gameCanvas
					.drawText(
							"攻击:"
									+ (gameCanvas.battleField.weapons[cursors[6]].values[4] + (cardLevel - 1)
											* (gameCanvas.battleField.weapons[cursors[6]].values[4]
													* gameCanvas.battleField.weapons[cursors[6]].values[5] / 100)),
							detailTextPos[0], detailTextPos[1] + 20
									+ (lineHeight << 1), 16768512, 0);
			// Magic uses values[6] and values[7] in the same way.
			gameCanvas.drawText(
					"魔攻:"
							+ (gameCanvas.battleField.weapons[cursors[6]].values[6] + (cardLevel - 1)
									* (gameCanvas.battleField.weapons[cursors[6]].values[6]
											* gameCanvas.battleField.weapons[cursors[6]].values[7] / 100)),
					detailTextPos[0], detailTextPos[1] + 20 + lineHeight
							* 3, 16768512, 0);
			// values[2] picks the attribute name and must be 0 to 3.
			gameCanvas.drawText(
					"属性:"
							+ attributeNames[gameCanvas.battleField.weapons[cursors[6]].values[2]],
					detailTextPos[0], detailTextPos[1] + 20 + (lineHeight << 2),
					16768512, 0);
			drawOptionButtons();
			return;
		}
		// Enchant details of cursors[6]: one line per kind with its count from sinLevels and its
		// effect.
		case 1014:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[55],
					titlePos[0], titlePos[1],
					3, 0, 0);
			gameCanvas.drawImage(weaponImages[cursors[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(weaponNameImages[cursors[6]], 320, 122, 33, 0, 0);
			gameCanvas
					.drawText(
							"贪婪" + "+" + gameCanvas.battleField.weapons[cursors[6]].sinLevels[1]
									+ ":金钱获得量+"
									+ gameCanvas.battleField.weapons[cursors[6]].values[11],
							detailTextPos[0], detailTextPos[1] + lineHeight,
							15369475, 0);
			// Kinds 4 and 5 show sinLevels times battleField.sinBonus as a percent; the other
			// lines show a value the weapon stores.
			gameCanvas
					.drawText(
							"傲慢"
									+ "+"
									+ gameCanvas.battleField.weapons[cursors[6]].sinLevels[4]
									+ ":攻击力+"
									+ (gameCanvas.battleField.weapons[cursors[6]].sinLevels[4] * gameCanvas.battleField.sinBonus[4])
									+ "%",
							detailTextPos[0], detailTextPos[1] + (lineHeight << 1),
							15369475, 0);
			gameCanvas
					.drawText(
							"色欲"
									+ "+"
									+ gameCanvas.battleField.weapons[cursors[6]].sinLevels[5]
									+ ":魔法攻击力+"
									+ (gameCanvas.battleField.weapons[cursors[6]].sinLevels[5] * gameCanvas.battleField.sinBonus[5])
									+ "%",
							detailTextPos[0], detailTextPos[1] + lineHeight
									* 3, 15369475, 0);
			gameCanvas
					.drawText(
							"贪食"
									+ "+"
									+ gameCanvas.battleField.weapons[cursors[6]].sinLevels[0]
									+ ":吸血值+"
									+ gameCanvas.battleField.weapons[cursors[6]].values[10],
							detailTextPos[0], detailTextPos[1] + (lineHeight << 2),
							15369475, 0);
			gameCanvas
					.drawText(
							"暴怒"
									+ "+"
									+ gameCanvas.battleField.weapons[cursors[6]].sinLevels[2]
									+ ":暴击率+"
									+ gameCanvas.battleField.weapons[cursors[6]].values[13]
									+ "%",
							detailTextPos[0], detailTextPos[1] + lineHeight
									* 5, 15369475, 0);
			gameCanvas
					.drawText(
							"懒惰"
									+ "+"
									+ gameCanvas.battleField.weapons[cursors[6]].sinLevels[3]
									+ ":生命上限+"
									+ gameCanvas.battleField.weapons[cursors[6]].values[14]
									+ "%",
							detailTextPos[0], detailTextPos[1] + lineHeight
									* 6, 15369475, 0);
			gameCanvas
					.drawText(
							"妒忌"
									+ "+"
									+ gameCanvas.battleField.weapons[cursors[6]].sinLevels[6]
									+ ":经验+"
									+ gameCanvas.battleField.weapons[cursors[6]].values[12]
									+ "%",
							detailTextPos[0], detailTextPos[1] + lineHeight
									* 7, 15369475, 0);
			drawOptionButtons();
			return;
		// Level-up preview: current stats on the left, arrows at x 350, and the stats after the
		// card on the right.
		case 1015: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[61],
					titlePos[0], titlePos[1],
					3, 0, 0);
			gameCanvas.drawImage(weaponImages[cursors[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(weaponNameImages[cursors[6]], 320, 122, 33, 0, 0);
			int cardLevel;
			if ((cardLevel = gameCanvas.battleField.weapons[cursors[6]].values[3]) == 0)
				cardLevel = gameCanvas.battleField.weapons[cursors[6]].values[3] + 1;
			gameCanvas.drawText("等级:" + cardLevel,
					detailTextPos[0], detailTextPos[1] + 15, 11696282, 0);
			int soulMax = cardLevel * gameCanvas.battleField.weapons[cursors[6]].values[8];
			gameCanvas
					.drawText("附魂:" + gameCanvas.battleField.weapons[cursors[6]].values[17] + "/" + soulMax,
							detailTextPos[0], detailTextPos[1] + 20 + lineHeight,
							11696282, 0);
			gameCanvas
					.drawText(
							"攻击:"
									+ (gameCanvas.battleField.weapons[cursors[6]].values[4] + (cardLevel - 1)
											* (gameCanvas.battleField.weapons[cursors[6]].values[4]
													* gameCanvas.battleField.weapons[cursors[6]].values[5] / 100)),
							detailTextPos[0], detailTextPos[1] + 20
									+ (lineHeight << 1), 11696282, 0);
			gameCanvas.drawText(
					"魔攻:"
							+ (gameCanvas.battleField.weapons[cursors[6]].values[6] + (cardLevel - 1)
									* (gameCanvas.battleField.weapons[cursors[6]].values[6]
											* gameCanvas.battleField.weapons[cursors[6]].values[7] / 100)),
					detailTextPos[0], detailTextPos[1] + 20 + lineHeight
							* 3, 11696282, 0);
			gameCanvas.drawText(
					"属性:"
							+ attributeNames[gameCanvas.battleField.weapons[cursors[6]].values[2]],
					detailTextPos[0], detailTextPos[1] + 20 + (lineHeight << 2),
					11696282, 0);
			for (int i = 0; i < 4; i++)
				gameCanvas.drawImage(frameImages[62], 350, detailTextPos[1]
						+ 20 + lineHeight * i, 0, 0, 0);
			// the two bonus slots at the end of the row raise the level by 9 instead of 1
			int levelGain = 1;
			if ((cursors[7]) + (cursors[8] << 1) >= cardKinds.length - 2) {
				levelGain = 9;
			}
			// New level: a regular card adds 1, so level 2 previews 3, and a bonus card adds 9,
			// previewing 11.
			gameCanvas.drawText("" + (cardLevel + levelGain), 350
					+ frameImages[62].getWidth() + 5, detailTextPos[1] + 20, 12046488, 0);
			// The enchant cap grows by levelGain * values[8]; with values[8] of 3 a bonus card
			// adds 27.
			gameCanvas
					.drawText("附魂:" + gameCanvas.battleField.weapons[cursors[6]].values[17] + "/"
							+ (soulMax + levelGain * gameCanvas.battleField.weapons[cursors[6]].values[8]), 350
							+ frameImages[62].getWidth() + 5, detailTextPos[1]
							+ 15 + lineHeight, 12046488, 0);
			// Attack after the card: the current value plus levelGain steps of values[4] *
			// values[5] / 100.
			gameCanvas
					.drawText(
							"攻击:"
									+ (gameCanvas.battleField.weapons[cursors[6]].values[4]
											+ (cardLevel - 1)
											* (gameCanvas.battleField.weapons[cursors[6]].values[4]
													* gameCanvas.battleField.weapons[cursors[6]].values[5] / 100) + levelGain
											* (gameCanvas.battleField.weapons[cursors[6]].values[4]
													* gameCanvas.battleField.weapons[cursors[6]].values[5] / 100)),
							350 + frameImages[62].getWidth() + 5,
							detailTextPos[1] + 15 + (lineHeight << 1), 12046488,
							0);
			gameCanvas
					.drawText(
							"魔攻:"
									+ (gameCanvas.battleField.weapons[cursors[6]].values[6]
											+ (cardLevel - 1)
											* (gameCanvas.battleField.weapons[cursors[6]].values[6]
													* gameCanvas.battleField.weapons[cursors[6]].values[7] / 100) + levelGain
											* (gameCanvas.battleField.weapons[cursors[6]].values[6]
													* gameCanvas.battleField.weapons[cursors[6]].values[7] / 100)),
							350 + frameImages[62].getWidth() + 5,
							detailTextPos[1] + 15 + lineHeight * 3, 12046488,
							0);
			gameCanvas.drawText("是否升级", 320, 280, 10272975, 17);
			drawOptionButtons();
			// Result messages from handleInput(1015) cover the preview.
			if (resultState == 1 || resultState == 2 || resultState == 3) {
				drawDialog(promptLines, 360, 100, lineHeight, 16768512,
						false, false);
			}
			return;
		}
		// Enchant preview: the card at the shop cursor applied to weapon cursors[6].
		case 1016: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			int slot = cursors[7] + (cursors[8] << 1);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[61],
					titlePos[0], titlePos[1],
					3, 0, 0);
			gameCanvas.drawImage(weaponImages[cursors[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(weaponNameImages[cursors[6]], 320, 122, 33, 0, 0);
			int effectValue = 0;
			String unit = "%";
			// Current effect of the card's kind on the weapon; kinds 0 and 1 are plain numbers,
			// the other kinds 0 to 6 percents.
			switch (cardKinds[slot]) {
			case 0:
				effectValue = gameCanvas.battleField.weapons[cursors[6]].values[10];
				unit = "";
				break;
			case 1:
				effectValue = gameCanvas.battleField.weapons[cursors[6]].values[11];
				unit = "";
				break;
			case 2:
				effectValue = gameCanvas.battleField.weapons[cursors[6]].values[13];
				break;
			case 3:
				effectValue = gameCanvas.battleField.weapons[cursors[6]].values[14];
				break;
			case 4:
				effectValue = gameCanvas.battleField.weapons[cursors[6]].sinLevels[4] * gameCanvas.battleField.sinBonus[4];
				break;
			case 5:
				effectValue = gameCanvas.battleField.weapons[cursors[6]].sinLevels[5] * gameCanvas.battleField.sinBonus[5];
				break;
			case 6:
				effectValue = gameCanvas.battleField.weapons[cursors[6]].values[12];
				break;
			default:
				break;
			}
			gameCanvas.drawText(effectNames[cardKinds[slot]]
					+ "+" + gameCanvas.battleField.weapons[cursors[6]].sinLevels[cardKinds[slot]]
					+ "："
					+ effectUnits[cardKinds[slot]] + "+" + effectValue + unit,
					detailTextPos[0], detailTextPos[1] + 20, 11696282, 0);
			// Arrow picture between the current line and the preview.
			gameCanvas.drawImageRegion(frameImages[62], 320, detailTextPos[1]
					+ 25 + lineHeight, 0, 5, 0, 0);
			// Bonus slots add 9 levels of the kind, regular slots 1.
			int levelGain;
			if (slot < cardKinds.length - 2)
				levelGain = 1;
			else
				levelGain = 9;
			gameCanvas.drawText(effectNames[cardKinds[slot]]
					+ "+"
					+ (gameCanvas.battleField.weapons[cursors[6]].sinLevels[cardKinds[slot]] + levelGain)
					+ "：" + effectUnits[cardKinds[slot]] + "+"
					+ (effectValue + gameCanvas.battleField.sinBonus[cardKinds[slot]] * levelGain) + unit,
					detailTextPos[0], detailTextPos[1] + 30
							+ frameImages[62].getWidth() + lineHeight, 12046488,
					0);
			gameCanvas.drawText("是否附魂", 320, 280, 10272975, 17);
			drawOptionButtons();
			// resultState 2, the cap message, uses the wrapped text in dialogLines.
			if (resultState == 1 || resultState == 3) {
				drawDialog(promptLines, 352, 100, lineHeight, 16768512,
						false, false);
			} else if (resultState == 2) {
				drawDialog(promptLines, 270, 100, lineHeight, 16768512,
						false, true);
			}
			return;
		}
		case 1017:
			playerProfile.paint(gameCanvas.graphics);
			return;
		case 1115:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			gameCanvas.graphics.setColor(15369475);
			gameCanvas.drawTextBlock(50, 70, helpScrollStep, false, gameCanvas.dialogLines);
			gameCanvas.drawText((helpPage + 1) + "/" + helpPageCount, 320, 300, 15369475, 0);
			gameCanvas.drawImage(frameImages[39], titlePos[0],
					titlePos[1], 3, 0, 0);
			drawOptionButtons();
			gameCanvas.graphics.setColor(16777215);
			// The box and the picture share the corner 640 - width - 206, 360 - height - 60.
			gameCanvas.graphics.fillRect(640 - copyrightImage.getWidth() - 206,
					360 - copyrightImage.getHeight() - 60,
					copyrightImage.getWidth(), copyrightImage.getHeight());
			gameCanvas.drawImageRegion(copyrightImage, 0, 0, 0, 0,
					640 - copyrightImage.getWidth() - 206,
					360 - copyrightImage.getHeight() - 60);
			return;
		// About page: the fixed credits lines and a page mark of 1/1.
		case 1117: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			gameCanvas.graphics.setColor(15369475);
			int rowHeight = gameCanvas.font.getHeight() + 3;
			for (int i = 0; i < creditsLines.length; i++) {
				gameCanvas.drawText(creditsLines[i], 220, 70 + rowHeight * i, 15369475, 0);
			}
			gameCanvas.drawText("1/1", 320, 320, 15369475, 0);
			gameCanvas.drawImage(frameImages[40], titlePos[0],
					titlePos[1], 3, 0, 0);
			drawOptionButtons();
			return;
		}
		// In-game menu: five rows with the cursor on cursors[3], plus the opened and locked
		// notices.
		case 1124:
			drawSprites(shopMenuRows, 320, 180);
			// The same row step applies here, driven by cursors[3].
			drawSprite(shopMenuCursor, 320, 180
					+ menuRowPitch * cursors[3]);
			drawSprite(shopMenuHighlight, 320,
					180 + menuRowPitch * cursors[3]);
			drawExitButtons();
			if (openedNotice == 1) {
				drawDialog(promptLines, 375, 100, lineHeight, 16768512,
						false, false);
			}
			if (lockedFeatureNotice) {
				drawDialog(promptLines, 390, 100, lineHeight, 16768512,
						false, false);
			}
			return;
		// Volume screen: a bar clipped to the level, and two hints.
		case 2222: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			int volume;
			// The width is volumeLevel*144*volumeSteps/100. With volumeSteps 10, each step of
			// volumeLevel fills a tenth. For example, 5 gives 72. The width is capped at 144.
			if ((volume = volumeLevel * volumeBar[4] * volumeSteps / 100) > volumeBar[4])
				volume = volumeBar[4];
			drawSprites(layoutA, 320, 180);
			drawSprites(volumeSprites, 320, 180);
			gameCanvas.setClipRect(
					volumeBar[1] + 320,
					volumeBar[2] + 180,
					volume,
					volumeBar[5]);
			drawSprite(volumeBar, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			gameCanvas.drawImage(frameImages[38],
					titlePos[0], titlePos[1],
					3, 0, 0);
			gameCanvas.drawText("向左拖拽减小音量", 320, 200, 15369475, 17);
			gameCanvas.drawText("向右拖拽增大音量", 320, lineHeight + 200, 15369475, 17);
			drawOptionButtons();
			return;
		}
		default:
			return;
		}
	}

   /**
    * 0 normally; a weapon card taken in the shop sets 1, which makes the grid's pick open the
    * action menu instead of an apply screen. It is cleared when the grid returns to the shop or
    * the price prompt is dropped.
    */
   private int weaponPickMode;
   /**
    * Which apply screen the grid's pick opens: 0 the enchant screen 1016, 1 the level screen 1015.
    */
   private int upgradeMode;
   /**
    * Set by update(555) when a gate countdown runs out; the retry dialog then covers the HUD until
    * initUi or reset clears it.
    */
   boolean challengeFailed;
   /**
    * Entry fees indexed by currentStageIndex, which must stay in 0..4. The same entry is shown in the
    * challenge prompt and in the retry message on the pay screen. It is also the amount deducted
    * from unit 0's values[10].
    */
   private int[] gateCosts = {500, 1000, 1500, 2000, 2500};
   private short[][] arrowLayout = {{20, -43, -74, 0}, {20, -2, -74, 2}};
   /**
    * Static, so it is set before the instance fields above that read it are initialized.
    */
   private static int menuOffsetX = 200;
   /**
    * Slots used here: [2] the menu in 666, [3] the menu in 1124, [4]/[5] column (0..1) and row
    * (0..3) of the weapon grid, [6] the chosen weapon index, [7]/[8] column and row of the shop
    * cards, [9] the stage in 1007. [0] and [1] are not touched in this method.
    * In drawScreen these slots serve as: 0 marker offset index, 2 and 3 menu rows, 4 and 5 cursor
    * cell, 6 selected card, 7 and 8 grid cell, 9 list row.
    */
   private int[] cursors = new int[10];
   /**
    * One layout per story frame. With a single entry, frame 0 is also the last, so the story text
    * shows at once.
    */
   short[][][] stageLayouts = {{{3, -100, 105, 0}}};
   private boolean rewardTaken;
   /**
    * 1 while the chapter select shows the exit question.
    */
   short exitConfirm;
   /**
    * 0 the list, 1 the fee question of a gate stage, 2 a plain message.
    */
   short challengeConfirm;
   /**
    * True while the chapter story plays over 1001 or 1007.
    */
   private boolean storyPlaying;
   private short storyStep;
   /**
    * Set to 1 when the first chapter story starts, so it plays only once.
    */
   short storyShown;
   /**
    * One flag per chapter, set when its clear story has been paged through; showOpenedMessage then
    * skips that chapter.
    */
   short[] chapterCleared = new short[5];
   /**
    * Highest chapter with an opened stage, set by initUi; chapters above it show a lock mark and
    * cannot be entered.
    */
   private int unlockedChapter;
   /**
    * Chapter shown on 1001 and listed on 1007, kept in 0 to 4.
    */
   int chapterCursor;
   /**
    * 1 while the locked-chapter notice is up.
    */
   private short lockedNotice;
   /**
    * 1 while the pause menu asks whether to quit.
    */
   short quitConfirm;
   /**
    * Last cursor index of the pause menu; shopMenuMax does the same for 1124, and both lists have
    * five rows.
    */
   private int pauseMenuMax = 4;
   private int shopMenuMax = 4;
   /**
    * Notice that a menu entry is not open, shown on levels 37 to 39.
    */
   boolean lockedFeatureNotice;
   /**
    * 1 while the notice that pay item 2 is already active is up.
    */
   private int openedNotice;
   /**
    * Volume steps; the bar width and the player volume both scale by volumeLevel over this.
    */
   int volumeSteps = 10;
   int volumeLevel;
   /**
    * Help page shown; helpPageCount is recomputed by update(1115) every frame.
    */
   private int helpPage;
   private int helpPageCount;
   /**
    * Lines per help page.
    */
   private short helpScrollStep = 9;
   private int aboutPage;
   private short aboutScrollStep = 9;
   /**
    * 0 the grid, 1 a description box, 2 the action menu.
    */
   private short weaponDialogState;
   /**
    * Row 0 to 2 of the weapon action menu.
    */
   private int weaponActionCursor;
   /**
    * 1 while the reward screen asks whether to leave.
    */
   short shopExitConfirm;
   /**
    * True while a first-visit story of the reward screen plays; keys then page it.
    */
   private boolean shopStoryPlaying;
   private short shopStoryIndex;
   /**
    * Set to 1 on the first reward screen exit, which ends the first-visit stories.
    */
   short shopVisited;
   /**
    * [0] selects the price table and [1] holds the card type. For [0], 0 means cardPrices, or the
    * offered weapon's values[9] when [1] is 7; 1 means premiumPrices. The array must exist before
    * shop input arrives; leaving the shop replaces it with a fresh zeroed array.
    */
   private int[] pendingPurchase;
   /**
    * 0 dealt, 1 to 3 shuffling, 4 waiting for the free pick, 5 buying.
    */
   private short shopPhase;
   /**
    * 0 none, 1 price question, 2 equip question after a weapon card.
    */
   short purchaseState;
   /**
    * 0 none, 2 a message, 3 and 4 a message with the card picture (4 leads on to the grid), 5 the
    * wrapped notice lines.
    */
   private short noticeState;
   /**
    * Weapon index that a weapon card offers, set by dealCardRound.
    */
   private short offeredWeapon;
   private int priceDivisor;
   private String[] cardEffects;
   private short[] cardPrices;
   private String[] premiumEffects;
   private int[] premiumPrices;
   /**
    * Frames spent in the current shuffle phase.
    */
   private int shuffleTimer;
   private int shopRoll;
   private int shopOffset;
   short reviveFlag;
   short[] reviveCosts;
   /**
    * 0 the buy question, 1 revived, 2 a message before leaving.
    */
   int reviveStep;
   /**
    * Unit whose death opened the revive screen; its values[50] picks the revive cost.
    */
   int deadUnitIndex;
   /**
    * On 1015 and 1016: 0 preview, 1 weapon not opened, 2 at the cap, 3 success.
    */
   private int resultState;
   /**
    * 0 equip, 1 buy, for the weapon grid.
    */
   private int weaponMenuMode;
   /**
    * Set to 1 once pay item 2 has been applied.
    */
   int totalScore;
   /**
    * Pay screen page: 1 list, 2 prompt, 3 sending, 4 success, 5 failure; 0 after leaving.
    */
   int payStep;
   /**
    * Pay item 0 to 12, indexing actionKeys and actionTexts.
    */
   int payItem;
   private int payCursor;
   /**
    * Prompt page shown; payPageCount comes from updatePayInfo.
    */
   private int payPage;
   private int payPageCount;
   /**
    * Time the skill started; a cancel zeroes it along with skillElapsed.
    */
   private long skillStartTime;
   private long skillElapsed;

   /**
    * Routes key presses for the screen whose number is in gameCanvas.state. Each screen keeps its own
    * cursor in cursors[] and its own dialog flags. Most branches act on the first matching key and
    * stop.
    */
   // Handles the pressed keys for the given screen state.
   public final void handleInput(int state) {
      // break outer leaves the whole state switch, while a plain break inside a nested switch
      // leaves only that switch.
      outer: switch(state) {
         case 555:
            // From the battle, 65536 opens the pause menu with its cursor on row 0 and 131072
            // opens the in-game menu.
            if(InputState.wasPressed(65536)) {
               gameCanvas.state = 666;
               cursors[2] = 0;
               return;
            }
            if(InputState.wasPressed(131072)) {
               gameCanvas.state = 1124;
               return;
            }
            // The skill key is ignored while unit 0's values[12] is in 20..30 or equals 8. A press
            // while the skill is active cancels it and clears both timers instead of starting
            // another.
            if(InputState.wasPressed(128) && (gameCanvas.battleField.actors[0].values[12] < 20 || gameCanvas.battleField.actors[0].values[12] > 30)
                  && gameCanvas.battleField.actors[0].values[12] != 8) {
               if(gameCanvas.battleField.skillActive) {
                  skillStartTime = 0L;
                  skillElapsed = 0L;
                  gameCanvas.battleField.skillActive = false;
                  gameCanvas.battleField.skillCasting = false;
                  return;
               }
               // Starting needs values[65] of at least 30, and nothing is deducted here. The effect
               // is placed at values[0] + values[2] / 2 and values[1]; for example 100 + 40 / 2 =
               // 120.
               if(gameCanvas.battleField.actors[0].values[65] >= 30) {
                  gameCanvas.battleField.skillActive = true;
                  gameCanvas.battleField.addEffect(0, 1, 1, gameCanvas.battleField.actors[0].values[0] + gameCanvas.battleField.actors[0].values[2] / 2, gameCanvas.battleField.actors[0].values[1],
                        gameCanvas.battleField.actors[0].values[11], 0, 0);
                  gameCanvas.battleField.skillPhase = 1;
                  gameCanvas.battleField.setAction(gameCanvas.battleField.actors[0], 39, 0, 0, 0, 0, -1);
                  gameCanvas.battleField.skillCount = 1;
                  skillStartTime = System.currentTimeMillis();
                  return;
               }
            }
            break;
         // Pause menu and its quit question.
         case 666:
            if(quitConfirm == 0) {
               if(InputState.wasPressed(131072)) {
                  gameCanvas.state = 555;
                  cursors[2] = 0;
                  return;
               }
               // 4100 lowers and 8448 raises the row index, wrapping over 0 to pauseMenuMax.
               if(InputState.wasPressed(4100)) {
                  cursors[2]--;
                  if(cursors[2] < 0) {
                     cursors[2] = pauseMenuMax;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(8448)) {
                  cursors[2]++;
                  if(cursors[2] > pauseMenuMax) {
                     cursors[2] = 0;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(327712)) {
                  // Row 0 resumes, 1 loads state 0 with pendingLevel 0, 2 opens volume, 3 opens
                  // help with its text laid out 560 wide, 4 asks whether to quit.
                  switch(cursors[2]) {
                     case 0:
                        gameCanvas.state = 555;
                        cursors[2] = 0;
                        break outer;
                     case 1:
                        gameCanvas.queuedState = 0;
                        gameCanvas.state = 999;
                        gameCanvas.pendingLevel = 0;
                        break outer;
                     case 2:
                        gameCanvas.changeState(2222, false);
                        break outer;
                     case 3:
                        gameCanvas.changeState(1115, false);
                        gameCanvas.dialogLines = gameCanvas.layoutRichText(helpText, 560);
                        break outer;
                     case 4:
                        quitConfirm = 1;
                        setMessage(new String[]{"\u662f\u5426\u9000\u51fa"});
                        break;
                     default:
                        break;
                  }
                  return;
               }
               break;
            }
            if(quitConfirm == 1) {
               // Confirming quits through the loader to 1123; 131072 only closes the question.
               if(InputState.wasPressed(327712)) {
                  gameCanvas.queuedState = 1123;
                  gameCanvas.state = 999;
                  quitConfirm = 0;
                  return;
               }
               if(InputState.wasPressed(131072)) {
                  quitConfirm = 0;
                  return;
               }
            }
            break;
         case 1001:
            // Keys go to the chapter select only while no story is on; otherwise the story pager
            // below takes them.
            if(!storyPlaying && !finishing) {
               if(exitConfirm == 0) {
                  if(lockedNotice == 0) {
                     // chapterCursor stops at 0 and at 4 instead of wrapping, five chapters in
                     // all.
                     if(InputState.wasPressed(16400)) {
                        chapterCursor--;
                        if(chapterCursor < 0) {
                           chapterCursor = 0;
                           return;
                        }
                        break;
                     }
                     if(InputState.wasPressed(32832)) {
                        chapterCursor++;
                        if(chapterCursor > 4) {
                           chapterCursor = 4;
                           return;
                        }
                        break;
                     }
                     // A chapter up to unlockedChapter opens its stage list 1007, and the first
                     // time story 0 plays on it; a later chapter shows the locked notice instead.
                     if(InputState.wasPressed(327680)) {
                        if(chapterCursor <= unlockedChapter) {
                           gameCanvas.state = 1007;
                           lockedNotice = 0;
                           if(storyShown == 0 && !storyPlaying) {
                              storyPlaying = true;
                              storyStep = 0;
                              storyShown = 1;
                              gameCanvas.dialogLines = gameCanvas.layoutRichText(messageTable[0], gameCanvas.dialogPlayer.textWidth);
                              return;
                           }
                           break;
                        }
                        lockedNotice = 1;
                        setMessage(new String[]{"\u5c1a\u672a\u5f00\u542f"});
                        return;
                     }
                     // 131072 asks whether to leave the select screen.
                     if(InputState.wasPressed(131072)) {
                        exitConfirm = 1;
                        setMessage(new String[]{"\u662f\u5426\u9000\u51fa"});
                        return;
                     }
                     break;
                  }
                  if(lockedNotice == 1 && InputState.wasPressed(327712)) {
                     lockedNotice = 0;
                     return;
                  }
                  break;
               }
               if(exitConfirm == 1) {
                  // Leaving goes through the loader to 1123.
                  if(InputState.wasPressed(327680)) {
                     exitConfirm = 0;
                     gameCanvas.queuedState = 1123;
                     gameCanvas.state = 999;
                     return;
                  }
                  if(InputState.wasPressed(131072)) {
                     exitConfirm = 0;
                     return;
                  }
               }
               break;
            }
            // Pages advance only once the story animation sits on its last frame. When
            // scrollPos passes the last page, the story ends. A pending chapter clear is
            // recorded before saveProgress so the save includes it.
            if(gameCanvas.dialogPlayer.frame == stageLayouts.length - 1 && InputState.wasPressed(327712)) {
               gameCanvas.scrollPos += gameCanvas.scrollStep;
               if(gameCanvas.scrollPos > gameCanvas.textLayout.length - 1) {
                  if(finishing) {
                     chapterCleared[chapterCursor] = 1;
                     gameCanvas.saveProgress();
                  }
                  gameCanvas.scrollPos = 0;
                  storyPlaying = false;
                  finishing = false;
                  gameCanvas.dialogPlayer.frame = 0;
                  return;
               }
            }
            break;
         case 1002:
            // 196608 combines the 65536 and 131072 masks used alone elsewhere.
            if(InputState.wasPressed(196608)) {
               gameCanvas.state = 1124;
               return;
            }
            break;
         case 1003:
            // With no dialog open, the grid's keys depend on the screen below it, stateStack[0].
            if(weaponDialogState == 0) {
               // From 1005 a pick leads to the level or enchant screen; from 1124 or 1008 it opens
               // a description or the action menu; any other screen below leaves the grid without
               // key handling.
               if(gameCanvas.stateStack[0] != 1124 && gameCanvas.stateStack[0] != 1008) {
                  if(gameCanvas.stateStack[0] == 1005) {
                     // Back to the reward screen: popState, the cursors cleared, and the shop text
                     // rebuilt for the card under the shop cursor.
                     if(InputState.wasPressed(131072)) {
                        gameCanvas.popState();
                        cursors[4] = 0;
                        cursors[5] = 0;
                        cursors[6] = 0;
                        payStep = 0;
                        weaponPickMode = 0;
                        updateShopInfo();
                        return;
                     }
                     if(InputState.wasPressed(327712)) {
                        // Weapon index from the cell, column + 2 * row, so column 1 of row 3 is
                        // weapon 7.
                        cursors[6] = cursors[4] + (cursors[5] << 1);
                        weaponMenuMode = 0;
                        // Pick mode 0 takes only a weapon with values[3] above 0. It sends it to
                        // the level screen (1015) when upgradeMode is 1, or the enchant screen
                        // (1016) when it is 0. Other weapons show their description.
                        if(weaponPickMode == 0) {
                           if(gameCanvas.battleField.weapons[cursors[6]].values[3] <= 0) {
                              weaponDialogState = 1;
                              gameCanvas.dialogLines = gameCanvas.layoutRichText(weaponDescriptions[cursors[6]], 120);
                              return;
                           }
                           if(upgradeMode == 0) {
                              gameCanvas.changeState(1016, false);
                              return;
                           }
                           if(upgradeMode == 1) {
                              gameCanvas.changeState(1015, false);
                              return;
                           }
                           break;
                        }
                        // Pick mode 1 follows a weapon gain: a weapon with values[3] above 0 opens
                        // the action menu.
                        if(weaponPickMode == 1) {
                           if(gameCanvas.battleField.weapons[cursors[6]].values[3] > 0) {
                              weaponDialogState = 2;
                              return;
                           }
                           weaponDialogState = 1;
                           gameCanvas.dialogLines = gameCanvas.layoutRichText(weaponDescriptions[cursors[6]], 120);
                           return;
                        }
                        break;
                     }
                     // Columns wrap over 0 and 1 and rows over 0 to 3, the two by four grid.
                     if(InputState.wasPressed(16400)) {
                        cursors[4]--;
                        if(cursors[4] < 0) {
                           cursors[4] = 1;
                           return;
                        }
                        break;
                     }
                     if(InputState.wasPressed(32832)) {
                        cursors[4]++;
                        if(cursors[4] > 1) {
                           cursors[4] = 0;
                           return;
                        }
                        break;
                     }
                     if(InputState.wasPressed(4100)) {
                        cursors[5]--;
                        if(cursors[5] < 0) {
                           cursors[5] = 3;
                           return;
                        }
                        break;
                     }
                     if(InputState.wasPressed(8448)) {
                        cursors[5]++;
                        if(cursors[5] > 3) {
                           cursors[5] = 0;
                           return;
                        }
                     }
                  }
                  break;
               }
               // Back returns to 1124 through popState; from 1008 it switches to 555 instead.
               if(InputState.wasPressed(131072)) {
                  if(gameCanvas.stateStack[0] == 1124) {
                     gameCanvas.popState();
                  } else {
                     gameCanvas.changeState(555, true);
                  }
                  cursors[4] = 0;
                  cursors[5] = 0;
                  cursors[6] = 0;
                  payStep = 0;
                  return;
               }
               if(InputState.wasPressed(16400)) {
                  cursors[4]--;
                  if(cursors[4] < 0) {
                     cursors[4] = 1;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(32832)) {
                  cursors[4]++;
                  if(cursors[4] > 1) {
                     cursors[4] = 0;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(4100)) {
                  cursors[5]--;
                  if(cursors[5] < 0) {
                     cursors[5] = 3;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(8448)) {
                  cursors[5]++;
                  if(cursors[5] > 3) {
                     cursors[5] = 0;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(327712)) {
                  cursors[6] = cursors[4] + (cursors[5] << 1);
                  // In mode 0, weapons with values[3] above 0 open the action menu and others show
                  // their description. Mode 1, set by the 1124 menu, is reversed: only weapons at
                  // 0 or below open the menu.
                  if(weaponMenuMode == 0) {
                     if(gameCanvas.battleField.weapons[cursors[6]].values[3] > 0) {
                        weaponDialogState = 2;
                        return;
                     }
                     weaponDialogState = 1;
                     gameCanvas.dialogLines = gameCanvas.layoutRichText(weaponDescriptions[cursors[6]], 120);
                     return;
                  }
                  if(weaponMenuMode == 1) {
                     if(gameCanvas.battleField.weapons[cursors[6]].values[3] <= 0) {
                        weaponDialogState = 2;
                        return;
                     }
                     weaponDialogState = 1;
                     gameCanvas.dialogLines = gameCanvas.layoutRichText("\u8be5\u6b66\u5668\u5df2\u83b7\u5f97", 120);
                     return;
                  }
               }
               break;
            }
            // The description box closes on confirm.
            if(weaponDialogState == 1) {
               if(InputState.wasPressed(327712)) {
                  weaponDialogState = 0;
                  return;
               }
               break;
            }
            // The action menu wraps its cursor over three rows.
            if(weaponDialogState == 2) {
               if(InputState.wasPressed(4100)) {
                  weaponActionCursor--;
                  if(weaponActionCursor < 0) {
                     weaponActionCursor = 2;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(8448)) {
                  weaponActionCursor++;
                  if(weaponActionCursor > 2) {
                     weaponActionCursor = 0;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(327712)) {
                  // Row 0 buys in mode 1 or equips in mode 0, row 1 opens the stats 1013 and row 2
                  // the enchants 1014.
                  switch(weaponActionCursor) {
                     case 0:
                        if(weaponMenuMode == 1) {
                           gameCanvas.changeState(1012, false);
                           payStep = 2;
                           // Pay item is weapon index plus 3: weapons 0 to 5 are the coin items 3
                           // to 8, and weapons 6 and 7 the message items 9 and 10.
                           payItem = cursors[6] + 3;
                           gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                           break;
                        }
                        if(weaponMenuMode == 0) {
                           // Equipping replaces the slot grid with an empty 15 x 10 array and sets
                           // weaponIndex before resetEquipment and refreshWeapon run.
                           gameCanvas.battleField.slotGrid = new int[15][10];
                           gameCanvas.battleField.weaponIndex = cursors[6];
                           gameCanvas.battleField.resetEquipment();
                           gameCanvas.battleField.refreshWeapon(gameCanvas.battleField.weaponIndex);
                           weaponDialogState = 0;
                        }
                        break;
                     case 1:
                        gameCanvas.state = 1013;
                        // The weapon is refreshed before its detail screen reads it.
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        break;
                     case 2:
                        gameCanvas.state = 1014;
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        break;
                     default:
                        break;
                  }
                  // The cursor starts on row 0 the next time the menu opens.
                  weaponActionCursor = 0;
                  return;
               }
               // 131072 closes the menu without acting.
               if(InputState.wasPressed(131072)) {
                  weaponActionCursor = 0;
                  weaponDialogState = 0;
                  return;
               }
            }
            break;
         case 1005:
            // While a first-visit story plays, keys page it instead, further down.
            if(!shopStoryPlaying) {
               if(shopExitConfirm == 0) {
                  if(noticeState == 0 && purchaseState == 0) {
                     // Before the shuffle ends, in phases 0 to 3, every key is ignored, the exit
                     // included.
                     if(shopPhase != 4 && shopPhase != 5) {
                        break;
                     }
                     if(InputState.wasPressed(131072)) {
                        shopExitConfirm = 1;
                        // hasUnappliedCard selects the longer warning; the exit itself is the same
                        // either way.
                        if(hasUnappliedCard()) {
                           setMessage(new String[]{"\u5c06\u5931\u53bb", "\u83b7\u5f97\u7684\u5361\u7247",
                                 "\u662f\u5426\u9000\u51fa"});
                           return;
                        }
                        setMessage(new String[]{"\u662f\u5426\u9000\u51fa"});
                        return;
                     }
                     // Each move rebuilds the text under the grid for the new card.
                     if(InputState.wasPressed(16400)) {
                        cursors[7]--;
                        if(cursors[7] < 0) {
                           cursors[7] = 1;
                        }
                        updateShopInfo();
                        return;
                     }
                     if(InputState.wasPressed(32832)) {
                        cursors[7]++;
                        if(cursors[7] > 1) {
                           cursors[7] = 0;
                        }
                        updateShopInfo();
                        return;
                     }
                     // Phase 5 has three rows, the bonus row included; phase 4 has only the two
                     // rows of regular cards.
                     if(InputState.wasPressed(4100)) {
                        cursors[8]--;
                        if(shopPhase == 5) {
                           if(cursors[8] < 0) {
                              cursors[8] = 2;
                           }
                        } else if(cursors[8] < 0) {
                           cursors[8] = 1;
                        }
                        updateShopInfo();
                        return;
                     }
                     if(InputState.wasPressed(8448)) {
                        cursors[8]++;
                        if(shopPhase == 5) {
                           if(cursors[8] > 2) {
                              cursors[8] = 0;
                           }
                        } else if(cursors[8] > 1) {
                           cursors[8] = 0;
                        }
                        updateShopInfo();
                        return;
                     }
                     if(InputState.wasPressed(327712)) {
                        int slot = cursors[7] + (cursors[8] << 1);
                        // Phase 4: the one free pick.
                        if(shopPhase == 4) {
                           // Only the first cardKinds.length - 2 slots can be flipped. The
                           // last two are priced from premiumPrices.
                           if(slot < cardKinds.length - 2) {
                              // The revealed kind is chosen now: a weighted draw swaps one of the
                              // regular kinds into this slot.
                              pickWeightedCard(slot);
                              // The phase moves to 5 whatever the card turns out to be.
                              shopPhase = 5;
                              if(cardKinds[slot] == 7) {
                                 noticeState = 3;
                                 setMessage(new String[]{"\u83b7\u5f97\u6b66\u5668",
                                       new StringBuffer().append("").append(weaponNames[offeredWeapon]).toString(),
                                       "\u662f\u5426\u88c5\u5907"});
                                 // A type 7 card raises offeredWeapon's values[3] at once.
                                 // purchaseState 2 makes the next confirm open the grid in pick
                                 // mode 1. noticeState is cleared again so that prompt receives
                                 // the input.
                                 gameCanvas.battleField.weapons[offeredWeapon].values[3]++;
                                 gameCanvas.battleField.refreshWeapon(offeredWeapon);
                                 rewardTaken = true;
                                 cardStates[slot] = -1;
                                 purchaseState = 2;
                                 noticeState = 0;
                                 weaponPickMode = 1;
                              } else if(cardKinds[slot] == 9) {
                                 noticeState = 3;
                                 cardStates[slot] = -1;
                                 priceDivisor = 2;
                                 setMessage(new String[]{"\u6548\u679c\uff1a", cardEffects[cardKinds[slot]]});
                                 rewardTaken = true;
                              } else if(cardKinds[slot] == 8) {
                                 if(allWeaponsMaxed()) {
                                    noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                    noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                    noticeState = 5;
                                    purchaseState = 0;
                                 } else {
                                    noticeState = 4;
                                    setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+3", cardEffects[cardKinds[slot]]});
                                    rewardTaken = true;
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = cardKinds[slot];
                                 }
                              } else {
                                 noticeState = 4;
                                 setMessage(new String[]{"\u9644\u9b42\u6570+1", cardEffects[cardKinds[slot]]});
                                 rewardTaken = true;
                                 pendingPurchase[0] = 0;
                                 pendingPurchase[1] = cardKinds[slot];
                              }
                           } else if(cardStates[slot] >= 0) {
                              if(cardStates[slot] == 1) {
                                 if(cardKinds[slot] == 7) {
                                    gameCanvas.changeState(1003, false);
                                    upgradeMode = 1;
                                    weaponMenuMode = 0;
                                 } else {
                                    gameCanvas.changeState(1003, false);
                                    upgradeMode = 0;
                                    weaponMenuMode = 0;
                                 }
                                 noticeState = 0;
                                 purchaseState = 0;
                              } else {
                                 purchaseState = 1;
                                 setMessage(new String[]{"\u9644\u9b42\u6570+1", premiumEffects[cardKinds[slot]],
                                       new StringBuffer().append("\u91d1\u5e01\uff1a")
                                       .append(premiumPrices[cardKinds[slot]] / priceDivisor).toString()});
                                 pendingPurchase[0] = 1;
                                 pendingPurchase[1] = cardKinds[slot];
                                 noticeState = 0;
                              }
                           } else {
                              noticeState = 2;
                              setMessage(new String[]{"\u8be5\u5956\u52b1\u5df2\u83b7\u5f97"});
                           }
                           // On the first visit story 2 plays after the pick; this break skips
                           // updateShopInfo, so dialogLines keep the story text.
                           if(slot < cardKinds.length - 2 && shopVisited == 0 && !shopStoryPlaying) {
                              shopStoryPlaying = true;
                              shopStoryIndex = 2;
                              gameCanvas.dialogLines = gameCanvas.layoutRichText(messageTable[shopStoryIndex], gameCanvas.dialogPlayer.textWidth);
                              break;
                           }
                           updateShopInfo();
                           break;
                        }
                        // Phase 5: cards bought with coins. purchaseState 1 is set first, and each
                        // branch that shows a notice or opens the grid sets it back to 0.
                        if(shopPhase == 5) {
                           if(cardStates[slot] >= 0) {
                              purchaseState = 1;
                              // Regular slots first; the bonus row follows after this block.
                              if(cursors[7] + (cursors[8] << 1) < cardKinds.length - 2) {
                                 if(cardKinds[slot] == 8) {
                                    if(allWeaponsMaxed()) {
                                       noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                       noticeState = 5;
                                       purchaseState = 0;
                                       noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                       break;
                                    }
                                    // A taken card not yet applied goes straight to the grid, with
                                    // no second charge.
                                    if(cardStates[slot] == 1) {
                                       gameCanvas.changeState(1003, false);
                                       upgradeMode = 1;
                                       noticeState = 0;
                                       purchaseState = 0;
                                       weaponMenuMode = 0;
                                       break;
                                    }
                                    // Price shown after priceDivisor: 5000, or 2500 at half price.
                                    setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+3", cardEffects[cardKinds[slot]],
                                          new StringBuffer().append("\u91d1\u5e01\uff1a")
                                          .append(cardPrices[cardKinds[slot]] / priceDivisor).toString()});
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = cardKinds[slot];
                                    break;
                                 }
                                 if(cardKinds[slot] == 7) {
                                    // A type 7 card is priced from offeredWeapon's values[9], not
                                    // from cardPrices, and has no state-1 shortcut.
                                    setMessage(new String[]{"\u8d2d\u4e70",
                                          new StringBuffer().append("\u91d1\u5e01\uff1a")
                                          .append(gameCanvas.battleField.weapons[offeredWeapon].values[9] / priceDivisor).toString()});
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = cardKinds[slot];
                                    break;
                                 }
                                 if(cardStates[slot] == 1) {
                                    gameCanvas.changeState(1003, false);
                                    upgradeMode = 0;
                                    noticeState = 0;
                                    purchaseState = 0;
                                    weaponMenuMode = 0;
                                    break;
                                 }
                                 // No owned weapon has room for an enchant, so cards of kinds 0 to
                                 // 6 show a notice instead of a price.
                                 if(allWeaponsEnchantFull() && cardKinds[slot] <= 6) {
                                    noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                    noticeState = 5;
                                    purchaseState = 0;
                                    noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                    break;
                                 }
                                 // The half-price card itself is sold at its own price.
                                 if(cardKinds[slot] == 9) {
                                    setMessage(new String[]{"\u6548\u679c\uff1a", cardEffects[cardKinds[slot]],
                                          new StringBuffer().append("\u91d1\u5e01\uff1a")
                                          .append(cardPrices[cardKinds[slot]] / priceDivisor).toString()});
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = cardKinds[slot];
                                    break;
                                 }
                                 setMessage(new String[]{"\u9644\u9b42\u6570+1", cardEffects[cardKinds[slot]],
                                       new StringBuffer().append("\u91d1\u5e01\uff1a")
                                       .append(cardPrices[cardKinds[slot]] / priceDivisor).toString()});
                                 pendingPurchase[0] = 0;
                                 pendingPurchase[1] = cardKinds[slot];
                                 break;
                              }
                              // Bonus row: a kind 7 card raises a weapon level by 9 and costs
                              // premiumPrices[7], 45000 at full price.
                              if(cardKinds[slot] == 7) {
                                 if(allWeaponsMaxed()) {
                                    noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u7b49\u7ea7\u5230\u4e0a\u9650"};
                                    noticeState = 5;
                                    purchaseState = 0;
                                    noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                    break;
                                 }
                                 if(cardStates[slot] == 1) {
                                    gameCanvas.changeState(1003, false);
                                    upgradeMode = 1;
                                    noticeState = 0;
                                    purchaseState = 0;
                                    weaponMenuMode = 0;
                                    break;
                                 }
                                 setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+27", premiumEffects[cardKinds[slot]],
                                       new StringBuffer().append("\u91d1\u5e01\uff1a")
                                       .append(premiumPrices[cardKinds[slot]] / priceDivisor).toString()});
                                 pendingPurchase[0] = 1;
                                 pendingPurchase[1] = cardKinds[slot];
                                 break;
                              }
                              if(cardStates[slot] == 1) {
                                 gameCanvas.changeState(1003, false);
                                 upgradeMode = 0;
                                 noticeState = 0;
                                 purchaseState = 0;
                                 weaponMenuMode = 0;
                                 break;
                              }
                              // Bonus cards of kinds 0 to 6 follow the regular rules, but priced
                              // from premiumPrices.
                              if(allWeaponsEnchantFull() && cardKinds[slot] <= 6) {
                                 noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                 noticeState = 5;
                                 purchaseState = 0;
                                 noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                 break;
                              }
                              setMessage(new String[]{"\u9644\u9b42\u6570+1", premiumEffects[cardKinds[slot]],
                                    new StringBuffer().append("\u91d1\u5e01\uff1a")
                                    .append(premiumPrices[cardKinds[slot]] / priceDivisor).toString()});
                              pendingPurchase[0] = 1;
                              pendingPurchase[1] = cardKinds[slot];
                              break;
                           }
                           // cardStates -1: the card is already used.
                           noticeState = 2;
                           setMessage(new String[]{"\u8be5\u5956\u52b1\u5df2\u83b7\u5f97"});
                        }
                        return;
                     }
                     break;
                  }
                  // A price question (1) or the equip question after a weapon card (2) takes the
                  // keys.
                  if(purchaseState != 0) {
                     if(InputState.wasPressed(327712)) {
                        switch(purchaseState) {
                           case 1:
                              purchaseState = 0;
                              if(pendingPurchase[0] == 0) {
                                 // The balance is unit 0's values[10]. Type 7 compares against the
                                 // offered weapon's price and every other type against cardPrices,
                                 // both after priceDivisor. When the balance is too low, the pay
                                 // screen opens and nothing is charged.
                                 if(pendingPurchase[1] != 7 && gameCanvas.battleField.actors[0].values[10] < cardPrices[pendingPurchase[1]] / priceDivisor || pendingPurchase[1] == 7
                                       && gameCanvas.battleField.actors[0].values[10] < gameCanvas.battleField.weapons[offeredWeapon].values[9] / priceDivisor) {
                                    gameCanvas.changeState(1012, false);
                                    payStep = 1;
                                    gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                                    break;
                                 }
                                 // Slot of the card being paid for, taken from the cursor, which
                                 // cannot move while the question is up.
                                 int slot = cursors[7] + (cursors[8] << 1);
                                 // Weapon card: pay the price, raise the offered weapon's level
                                 // and switch to the equip question, purchaseState 2, with the
                                 // card marked used.
                                 if(pendingPurchase[1] == 7) {
                                    gameCanvas.battleField.actors[0].values[10] -= gameCanvas.battleField.weapons[offeredWeapon].values[9] / priceDivisor;
                                    noticeState = 3;
                                    setMessage(new String[]{"\u83b7\u5f97",
                                          new StringBuffer().append("").append(weaponNames[offeredWeapon]).toString(),
                                          "\u662f\u5426\u88c5\u5907"});
                                    gameCanvas.battleField.weapons[offeredWeapon].values[3]++;
                                    gameCanvas.battleField.refreshWeapon(offeredWeapon);
                                    purchaseState = 2;
                                    noticeState = 0;
                                    cardStates[slot] = -1;
                                    rewardTaken = true;
                                    weaponPickMode = 1;
                                    break;
                                 }
                                 // Half-price card: charged at the divisor in force, then the
                                 // divisor becomes 2; bought at full price it costs 5000.
                                 if(pendingPurchase[1] == 9) {
                                    gameCanvas.battleField.actors[0].values[10] -= cardPrices[pendingPurchase[1]] / priceDivisor;
                                    noticeState = 3;
                                    priceDivisor = 2;
                                    setMessage(new String[]{"\u83b7\u5f97\u534a\u4ef7\u5361"});
                                 } else {
                                    gameCanvas.battleField.actors[0].values[10] -= cardPrices[pendingPurchase[1]] / priceDivisor;
                                    noticeState = 4;
                                    if(pendingPurchase[1] == 8) {
                                       setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+3", cardEffects[pendingPurchase[1]]});
                                    } else {
                                       setMessage(new String[]{"\u9644\u9b42\u6570+1", cardEffects[pendingPurchase[1]]});
                                    }
                                 }
                                 rewardTaken = true;
                                 break;
                              }
                              // Bonus row: charged from premiumPrices, 8000 at full price or 4000
                              // after a half-price card.
                              if(pendingPurchase[0] == 1) {
                                 int slot = cursors[7] + (cursors[8] << 1);
                                 if(gameCanvas.battleField.actors[0].values[10] < premiumPrices[pendingPurchase[1]] / priceDivisor) {
                                    gameCanvas.changeState(1012, false);
                                    payStep = 1;
                                    gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                                    break;
                                 }
                                 gameCanvas.battleField.actors[0].values[10] -= premiumPrices[pendingPurchase[1]] / priceDivisor;
                                 noticeState = 4;
                                 if(cardKinds[slot] == 7) {
                                    setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+27", premiumEffects[cardKinds[slot]]});
                                 } else {
                                    setMessage(new String[]{"\u9644\u9b42\u6570+1", premiumEffects[cardKinds[slot]]});
                                 }
                                 rewardTaken = true;
                              }
                              break;
                           // After a weapon card the grid opens in pick mode 1, where confirming
                           // that weapon opens its action menu.
                           case 2:
                              gameCanvas.changeState(1003, false);
                              purchaseState = 0;
                              weaponMenuMode = 0;
                              break;
                           default:
                              break;
                        }
                     }
                     // 131072 drops the question and leaves pick mode 1.
                     if(InputState.wasPressed(131072)) {
                        purchaseState = 0;
                        weaponPickMode = 0;
                        return;
                     }
                     break;
                  }
                  // A notice takes the keys; confirming closes it.
                  if(noticeState != 0) {
                     int slot = cursors[7] + (cursors[8] << 1);
                     if(InputState.wasPressed(327712)) {
                        switch(noticeState) {
                           case 1:
                           case 2:
                           case 3:
                           case 5:
                              // Notice 3, shown for a half-price card, marks its slot used as it
                              // closes.
                              if(noticeState == 3) {
                                 cardStates[slot] = -1;
                              }
                              noticeState = 0;
                              break outer;
                           // Notice 4: the card becomes 1, taken but not applied, and the grid
                           // opens with upgradeMode 0 for kinds 0 to 6 (enchant) or 1 for the rest
                           // (level).
                           case 4:
                              noticeState = 0;
                              if(cardKinds[slot] <= 6) {
                                 gameCanvas.changeState(1003, false);
                                 upgradeMode = 0;
                                 weaponMenuMode = 0;
                              } else {
                                 gameCanvas.changeState(1003, false);
                                 upgradeMode = 1;
                                 weaponMenuMode = 0;
                              }
                              cardStates[slot] = 1;
                              break;
                           default:
                              break;
                        }
                     }
                     return;
                  }
                  break;
               }
               // Leaving: the round state is cleared, priceDivisor goes back to 1, shopVisited
               // ends the first-visit stories, and the loader runs with queuedState 0.
               if(shopExitConfirm == 1) {
                  if(InputState.wasPressed(327712)) {
                     gameCanvas.state = 999;
                     gameCanvas.queuedState = 0;
                     shopOffset = 0;
                     shopRoll = 0;
                     shuffleTimer = 0;
                     shuffleFrame = 0;
                     shopPhase = 0;
                     offeredWeapon = 0;
                     noticeState = 0;
                     purchaseState = 0;
                     cursors[7] = 0;
                     cursors[8] = 0;
                     priceDivisor = 1;
                     shopVisited = 1;
                     shopExitConfirm = 0;
                     pendingPurchase = new int[2];
                     return;
                  }
                  if(InputState.wasPressed(131072)) {
                     shopExitConfirm = 0;
                     return;
                  }
               }
               break;
            }
            // Story pager, as on the chapter screen; shopStoryPlaying ends once the last page is
            // passed.
            if(gameCanvas.dialogPlayer.frame == stageLayouts.length - 1 && InputState.wasPressed(327712)) {
               gameCanvas.scrollPos += gameCanvas.scrollStep;
               if(gameCanvas.scrollPos > gameCanvas.textLayout.length - 1) {
                  gameCanvas.scrollPos = 0;
                  shopStoryPlaying = false;
                  gameCanvas.dialogPlayer.frame = 0;
                  return;
               }
            }
            break;
         case 1006:
            // Revive screen by reviveStep; the case always returns at its end.
            switch(reviveStep) {
               case 0:
                  if(InputState.wasPressed(131072)) {
                     gameCanvas.state = 999;
                     gameCanvas.queuedState = 1123;
                     reviveStep = 0;
                     // Giving up loads target 1123. When the dead unit's values[50] is 0, unit 0's
                     // values[8] is first refilled from values[7]. A values[50] of 26 instead returns
                     // to 555 with values[22] set, overriding the loader state just assigned.
                     if(gameCanvas.battleField.actors[deadUnitIndex].values[50] == 0) {
                        gameCanvas.battleField.actors[0].values[8] = gameCanvas.battleField.actors[0].values[7];
                     }
                     if(gameCanvas.battleField.actors[deadUnitIndex].values[50] == 26) {
                        gameCanvas.state = 555;
                        gameCanvas.battleField.actors[deadUnitIndex].values[22] = 1;
                        reviveFlag = 0;
                        break outer;
                     }
                     break;
                  }
                  if(InputState.wasPressed(65536)) {
                     // This is a linear search for the dead unit's values[50] in ancientIds.
                     // reviveCosts and itemNames use the same index. With no match the screen
                     // stays as it is.
                     int index = 0;
                     while(true) {
                        if(index >= ancientIds.length) {
                           break outer;
                        }
                        if(gameCanvas.battleField.actors[deadUnitIndex].values[50] == ancientIds[index]) {
                           if(gameCanvas.battleField.actors[0].values[10] < reviveCosts[index]) {
                              gameCanvas.changeState(1012, false);
                              payStep = 1;
                              gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                              break;
                           }
                           reviveStep = 1;
                           gameCanvas.battleField.actors[deadUnitIndex].values[8] = gameCanvas.battleField.actors[deadUnitIndex].values[7];
                           gameCanvas.battleField.setAction(gameCanvas.battleField.actors[deadUnitIndex], 1, 0, 0, 0, -1, -1);
                           // Unit 0 gets action 25 instead of 1 while its values[12] is in 25..30.
                           // Pay step 4 for item 12 uses the same rule.
                           if(gameCanvas.battleField.actors[0].values[12] >= 25 && gameCanvas.battleField.actors[0].values[12] <= 30) {
                              gameCanvas.battleField.setAction(gameCanvas.battleField.actors[0], 25, 0, 0, 0, -1, -1);
                           } else {
                              gameCanvas.battleField.setAction(gameCanvas.battleField.actors[0], 1, 0, 0, 0, -1, -1);
                           }
                           gameCanvas.battleField.actors[0].values[10] -= reviveCosts[index];
                           setMessage(new String[]{new StringBuffer().append(itemNames[index])
                                 .append("\u590d\u6d3b\u6210\u529f").toString()});
                           // For unit 0 only, values[0] and values[1] are reset from values[51] and
                           // values[53].
                           if(deadUnitIndex == 0) {
                              gameCanvas.battleField.actors[deadUnitIndex].values[0] = gameCanvas.battleField.actors[deadUnitIndex].values[51];
                              gameCanvas.battleField.actors[deadUnitIndex].values[1] = gameCanvas.battleField.actors[deadUnitIndex].values[53];
                              break;
                           }
                           break outer;
                        }
                        index++;
                     }
                  }
                  break;
               // Step 1, revived: confirm returns to 555, sets action 1 on the revived unit again
               // and sets its values[56].
               case 1:
                  if(InputState.wasPressed(327712)) {
                     gameCanvas.state = 555;
                     gameCanvas.battleField.setAction(gameCanvas.battleField.actors[deadUnitIndex], 1, 0, 0, 0, -1, -1);
                     gameCanvas.battleField.actors[deadUnitIndex].values[56] = 1;
                     reviveStep = 0;
                     break outer;
                  }
                  break;
               // Step 2: confirm leaves through the loader to state 0 with pendingLevel 0, with
               // the same values[50] handling as giving up.
               case 2:
                  if(InputState.wasPressed(327712)) {
                     gameCanvas.queuedState = 0;
                     gameCanvas.state = 999;
                     gameCanvas.pendingLevel = 0;
                     reviveStep = 0;
                     if(gameCanvas.battleField.actors[deadUnitIndex].values[50] == 0) {
                        gameCanvas.battleField.actors[0].values[8] = gameCanvas.battleField.actors[0].values[7];
                     }
                     if(gameCanvas.battleField.actors[deadUnitIndex].values[50] == 26) {
                        gameCanvas.state = 555;
                        gameCanvas.battleField.actors[deadUnitIndex].values[22] = 1;
                     }
                  }
                  break;
               default:
                  break;
            }
            return;
         case 1007:
            // Keys go to the list unless a story plays.
            if(!storyPlaying) {
               if(challengeConfirm == 0) {
                  // cursors[9] wraps over the stage count of the chapter.
                  if(InputState.wasPressed(4100)) {
                     cursors[9]--;
                     if(cursors[9] < 0) {
                        cursors[9] = chapterStages[chapterCursor].length - 1;
                        return;
                     }
                     break;
                  }
                  if(InputState.wasPressed(8448)) {
                     cursors[9]++;
                     if(cursors[9] > chapterStages[chapterCursor].length - 1) {
                        cursors[9] = 0;
                        return;
                     }
                     break;
                  }
                  if(InputState.wasPressed(327680)) {
                     // A stage needs bulletInfoI above 0, and locked ones ignore confirm.
                     // isGateStage decides whether the gateCosts fee is asked for first.
                     if(bulletInfoI[chapterStages[chapterCursor][cursors[9]]] > 0) {
                        // isGateStage also stores currentStageIndex, which the fee text reads
                        // next, so it must run first.
                        if(isGateStage(chapterStages[chapterCursor][cursors[9]])) {
                           challengeConfirm = 1;
                           setMessage(new String[]{new StringBuffer().append("\u82b1\u8d39").append(gateCosts[currentStageIndex])
                                 .append("\u91d1\u5e01\u6311\u6218").toString()});
                           return;
                        }
                        // An ordinary stage loads at once through the loader, with pendingLevel
                        // set to its number.
                        gameCanvas.state = 999;
                        gameCanvas.pendingLevel = chapterStages[chapterCursor][cursors[9]];
                        cursors[9] = 0;
                        return;
                     }
                     break;
                  }
                  // 131072 returns to the battle.
                  if(InputState.wasPressed(131072)) {
                     gameCanvas.state = 555;
                     cursors[9] = 0;
                     return;
                  }
                  break;
               }
               if(challengeConfirm == 1) {
                  if(InputState.wasPressed(327712)) {
                     // Check and deduction use the same currentStageIndex as the prompt. The fee is
                     // taken only after the loader state is set, in the same frame.
                     if(gameCanvas.battleField.actors[0].values[10] < gateCosts[currentStageIndex]) {
                        gameCanvas.changeState(1012, false);
                        payStep = 1;
                        gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                        return;
                     }
                     gameCanvas.state = 999;
                     gameCanvas.pendingLevel = chapterStages[chapterCursor][cursors[9]];
                     cursors[9] = 0;
                     gameCanvas.battleField.actors[0].values[10] -= gateCosts[currentStageIndex];
                     return;
                  }
                  if(InputState.wasPressed(131072)) {
                     challengeConfirm = 0;
                     return;
                  }
                  break;
               }
               // challengeConfirm 2 is a plain message closed by confirm.
               if(challengeConfirm == 2 && InputState.wasPressed(327712)) {
                  challengeConfirm = 0;
                  return;
               }
               break;
            }
            if(gameCanvas.dialogPlayer.frame == stageLayouts.length - 1 && InputState.wasPressed(327712)) {
               gameCanvas.scrollPos += gameCanvas.scrollStep;
               if(gameCanvas.scrollPos > gameCanvas.textLayout.length - 1) {
                  gameCanvas.scrollPos = 0;
                  storyPlaying = false;
                  gameCanvas.dialogPlayer.frame = 0;
                  return;
               }
            }
            break;
         case 1008:
            // Confirming the offer opens the grid, left in buy mode by update(555).
            if(InputState.wasPressed(327712)) {
               gameCanvas.changeState(1003, false);
               return;
            }
            if(InputState.wasPressed(131072)) {
               gameCanvas.state = 555;
               return;
            }
            break;
         case 1009:
            // Starting over: saveExists is cleared and written through SaveManager between open
            // and close, then the intro state 1010 starts at level 47 with its first text laid out
            // 610 wide.
            if(InputState.wasPressed(327712)) {
               SaveManager.open("yrd4", false);
               gameCanvas.saveExists = 0;
               SaveManager.write(gameCanvas.saveExists, 1);
               SaveManager.close();
               gameCanvas.levelIndex = 47;
               gameCanvas.state = 1010;
               gameCanvas.dialogPlayer.scrolling = true;
               gameCanvas.dialogLines = gameCanvas.layoutRichText(gameCanvas.dialogPlayer.introText[0], 610);
               return;
            }
            if(InputState.wasPressed(131072)) {
               // 131072 goes back to state 333.
               gameCanvas.state = 333;
               return;
            }
            break;
         case 1012:
            switch(payStep) {
               case 1:
                  // Below the coin cap the list takes its keys; at the cap only 131072 works,
                  // popping back.
                  if(gameCanvas.battleField.actors[0].values[10] < 999999) {
                     if(InputState.wasPressed(4100)) {
                        payCursor--;
                        if(payCursor < 0) {
                           // payCursor wraps over chooseLabels and also indexes actionKeys, so
                           // actionKeys needs at least chooseLabels.length entries.
                           payCursor = chooseLabels.length - 1;
                        }
                        updatePayInfo();
                        gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payCursor], dialogFont);
                     } else if(InputState.wasPressed(8448)) {
                        payCursor++;
                        if(payCursor > chooseLabels.length - 1) {
                           payCursor = 0;
                        }
                        updatePayInfo();
                        gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payCursor], dialogFont);
                     } else if(InputState.wasPressed(65536)) {
                        payStep = 2;
                        payItem = payCursor == 0 ? 0 : 1;
                        updatePayInfo();
                        gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                        payCursor = 0;
                     } else if(InputState.wasPressed(131072)) {
                        payStep = 0;
                        if(gameCanvas.stateStack[0] == 555) {
                           if(challengeFailed) {
                              setMessage(new String[]{new StringBuffer()
                                    .append("\u6311\u6218\u5931\u8d25\uff0c\u82b1\u8d39").append(gateCosts[currentStageIndex])
                                    .append("\u91d1\u5e01\u53ef\u7ee7\u7eed\u6311\u6218").toString()});
                              gameCanvas.dialogLines = gameCanvas.layoutRichText(promptLines[0], 120);
                           }
                        } else if(gameCanvas.stateStack[0] == 1005) {
                           updateShopInfo();
                        }
                        gameCanvas.popState();
                        payItem = 0;
                        payCursor = 0;
                     }
                     // The gift text and the page count are refreshed after every key.
                     updatePayInfo();
                     return;
                  }
                  if(InputState.wasPressed(131072)) {
                     gameCanvas.popState();
                     return;
                  }
                  break;
               case 2:
                  // The page count follows the laid-out text on every frame.
                  updatePayInfo();
                  if(InputState.wasPressed(65536)) {
                     if(payItem >= 3 && payItem <= 8) {
                        // Items 3..8 map to weapons[payItem - 3] and compare against the full
                        // values[9], without priceDivisor.
                        if(gameCanvas.battleField.actors[0].values[10] < gameCanvas.battleField.weapons[payItem - 3].values[9]) {
                           payStep = 5;
                           gameCanvas.dialogLines = gameCanvas.layoutRichText("\u91d1\u5e01\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8d2d\u4e70\u6b66\u5668\uff01",
                                 dialogFont);
                        } else {
                           onActionConfirm(true);
                        }
                     } else if(payItem == 1) {
                        if(unlockFlag == 1) {
                           onActionConfirm(true);
                           gameCanvas.dialogLines = gameCanvas.layoutRichText("\u606d\u559c\u60a8\uff0c\u5df2\u83b7\u5f97\u5956\u52b150000\u91d1\u5e01\uff01",
                                 dialogFont);
                        } else {
                           payStep = 5;
                           gameCanvas.dialogLines = gameCanvas.layoutRichText("\u60a8\u73b0\u5728\u65e0\u6cd5\u83b7\u5f97\u5956\u52b1\u91d1\u5e01\uff01",
                                 dialogFont);
                        }
                     } else {
                        // Every other item goes to step 3 through sendStageStat.
                        payStep = 3;
                        sendStageStat();
                     }
                     // Paging starts over after any confirm.
                     payPage = 0;
                     payPageCount = 0;
                  } else if(InputState.wasPressed(131072)) {
                     payPage = 0;
                     payPageCount = 0;
                     // Backing out depends on the item. Items 11 and 12 leave through the loader,
                     // and 12 applies the same values[50] handling as giving up on the revive
                     // screen. Items 0 and 1 return to the list. Others restore the previous
                     // screen.
                     switch(payItem) {
                        case 11:
                           gameCanvas.queuedState = 1123;
                           gameCanvas.changeState(999, true);
                           break;
                        case 12:
                           gameCanvas.changeState(999, true);
                           gameCanvas.queuedState = 1123;
                           if(gameCanvas.battleField.actors[deadUnitIndex].values[50] == 0) {
                              gameCanvas.battleField.actors[0].values[8] = gameCanvas.battleField.actors[0].values[7];
                           }
                           if(gameCanvas.battleField.actors[deadUnitIndex].values[50] == 26) {
                              gameCanvas.changeState(555, true);
                              gameCanvas.battleField.actors[deadUnitIndex].values[22] = 1;
                              reviveFlag = 0;
                           }
                           break;
                        default:
                           if(payItem <= 1) {
                              payStep = 1;
                              payItem = 0;
                              gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                              break;
                           }
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.popState();
                           break;
                     }
                  } else if(InputState.wasPressed(8448)) {
                     // scrollPos wraps at lineIndex and payPage wraps at payPageCount. With
                     // payPageCount 0, payPage returns to 0 on every press.
                     gameCanvas.scrollPos += cameraY;
                     payPage++;
                     if(gameCanvas.scrollPos >= gameCanvas.lineIndex) {
                        gameCanvas.scrollPos = 0;
                     }
                     if(payPage > payPageCount - 1) {
                        payPage = 0;
                     }
                  }
                  updatePayInfo();
                  return;
               // Success page; 196608 combines the 65536 and 131072 masks.
               case 4:
                  switch(payItem) {
                     // Coin items go back to the list.
                     case 0:
                     case 1:
                        if(InputState.wasPressed(196608)) {
                           payStep = 1;
                           payItem = 0;
                           gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                           return;
                        }
                        break;
                     case 2:
                        if(InputState.wasPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.popState();
                           return;
                        }
                        break;
                     case 11:
                        if(InputState.wasPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.popState();
                           return;
                        }
                        break;
                     // Revive item: back to the battle, unit 0 taking action 25 or 1 by the same
                     // values[12] rule as the revive screen.
                     case 12:
                        if(InputState.wasPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.changeState(555, true);
                           if(gameCanvas.battleField.actors[0].values[12] >= 25 && gameCanvas.battleField.actors[0].values[12] <= 30) {
                              gameCanvas.battleField.setAction(gameCanvas.battleField.actors[0], 25, 0, 0, 0, -1, -1);
                              return;
                           }
                           gameCanvas.battleField.setAction(gameCanvas.battleField.actors[0], 1, 0, 0, 0, -1, -1);
                           return;
                        }
                        break;
                     default:
                        if(InputState.wasPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.popState();
                        }
                        break;
                  }
                  break;
               // Failure page: the key returns to the item prompt, laid out again.
               case 5:
                  if(InputState.wasPressed(196608)) {
                     payStep = 2;
                     gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                  }
                  updatePayInfo();
                  return;
               default:
                  break;
            }
            break;
         // Both keys return to the grid with its cursor on the weapon shown; weapon 5 is column 1,
         // row 2.
         case 1013:
         case 1014:
            if(InputState.wasPressed(131072)) {
               cursors[4] = cursors[6] % 2;
               cursors[5] = cursors[6] / 2;
               gameCanvas.state = 1003;
               return;
            }
            if(InputState.wasPressed(327712)) {
               cursors[4] = cursors[6] % 2;
               cursors[5] = cursors[6] / 2;
               gameCanvas.state = 1003;
               return;
            }
            break;
         // Level screen: the card at the shop cursor is applied to weapon cursors[6].
         case 1015:
            {
               int slot = cursors[7] + (cursors[8] << 1);
               if(resultState == 0) {
                  // 131072 returns to the shop without using the card.
                  if(InputState.wasPressed(131072)) {
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  if(InputState.wasPressed(327712)) {
                     // Levelling needs values[3] in 1..98, tested before the increase. A premium
                     // slot adds 9 instead of 1.
                     if(gameCanvas.battleField.weapons[cursors[6]].values[3] > 0 && gameCanvas.battleField.weapons[cursors[6]].values[3] < 99) {
                        if(slot < cardKinds.length - 2) {
                           gameCanvas.battleField.weapons[cursors[6]].values[3]++;
                        } else {
                           gameCanvas.battleField.weapons[cursors[6]].values[3] += 9;
                        }
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        // The card is used up once applied.
                        cardStates[slot] = -1;
                        setMessage(new String[]{"\u5347\u7ea7\u6210\u529f"});
                        resultState = 3;
                        return;
                     }
                     // Level 99 or above gives the cap message (resultState 2); level 0 or less
                     // gives not opened (1).
                     if(gameCanvas.battleField.weapons[cursors[6]].values[3] >= 99) {
                        resultState = 2;
                        setMessage(new String[]{"\u6b64\u6b66\u5668\u7b49\u7ea7", "\u5df2\u5230\u4e0a\u9650"});
                        return;
                     }
                     resultState = 1;
                     setMessage(new String[]{"\u6b64\u6b66\u5668\u5c1a\u672a\u5f00\u542f"});
                     return;
                  }
                  break;
               }
               // resultState 3, success, returns to the shop on confirm; 1 and 2 only close their
               // message.
               if(resultState != 1 && resultState != 2) {
                  if(resultState == 3 && InputState.wasPressed(327712)) {
                     resultState = 0;
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(327712)) {
                  resultState = 0;
                  return;
               }
               break;
            }
         case 1016:
            {
               int slot = cursors[7] + (cursors[8] << 1);
               // The cap is values[3] * values[8]; values[3] of 2 and values[8] of 3 allow 6. It is
               // recomputed every frame, so a level raise lifts it at once.
               int enchantCap = gameCanvas.battleField.weapons[cursors[6]].values[3] * gameCanvas.battleField.weapons[cursors[6]].values[8];
               if(resultState == 0) {
                  if(InputState.wasPressed(131072)) {
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  if(InputState.wasPressed(327712)) {
                     if(gameCanvas.battleField.weapons[cursors[6]].values[3] > 0) {
                        // A weapon already at its cap fails, so with a cap of 6 the seventh
                        // enchant is refused.
                        if(gameCanvas.battleField.weapons[cursors[6]].values[17] >= enchantCap) {
                           resultState = 2;
                           setMessage(new String[]{"\u9644\u9b42\u5931\u8d25\uff0c\u6b66\u5668\u9644\u9b42\u6570\u8fbe\u4e0a\u9650\uff0c\u5347\u7ea7\u6b66\u5668\u53ef\u589e\u52a0\u9644\u9b42\u4e0a\u9650"});
                           gameCanvas.dialogLines = gameCanvas.layoutRichText(promptLines[0], 120);
                           return;
                        }
                        if(slot < cardKinds.length - 2) {
                           // sinLevels is indexed by card type. A premium slot adds 9 there, while
                           // values[17] still grows by one per application.
                           gameCanvas.battleField.weapons[cursors[6]].sinLevels[cardKinds[slot]]++;
                        } else {
                           gameCanvas.battleField.weapons[cursors[6]].sinLevels[cardKinds[slot]] += 9;
                        }
                        // One enchant used, whatever the slot.
                        gameCanvas.battleField.weapons[cursors[6]].values[17]++;
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        cardStates[slot] = -1;
                        setMessage(new String[]{"\u9644\u9b42\u6210\u529f"});
                        resultState = 3;
                        return;
                     }
                     resultState = 1;
                     setMessage(new String[]{"\u6b64\u6b66\u5668\u5c1a\u672a\u5f00\u542f"});
                     return;
                  }
                  break;
               }
               if(resultState != 1 && resultState != 2) {
                  if(resultState == 3 && InputState.wasPressed(327712)) {
                     resultState = 0;
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(327712)) {
                  resultState = 0;
                  return;
               }
               break;
            }
         case 1017:
            // Screen 1017 hands all input to playerProfile.
            playerProfile.handleKeys();
            return;
         // Help: 65536 and 131072 leave, and 8448 turns the page.
         case 1115:
            if(InputState.wasPressed(131072)) {
               gameCanvas.popState();
               helpPageCount = 0;
               helpPage = 0;
               return;
            }
            if(InputState.wasPressed(65536)) {
               gameCanvas.popState();
               helpPageCount = 0;
               helpPage = 0;
               return;
            }
            // Pages advance helpScrollStep lines; scrollPos wraps at lineIndex and helpPage at
            // helpPageCount.
            if(InputState.wasPressed(8448)) {
               gameCanvas.scrollPos += helpScrollStep;
               helpPage++;
               if(gameCanvas.scrollPos >= gameCanvas.lineIndex) {
                  gameCanvas.scrollPos = 0;
               }
               if(helpPage > helpPageCount - 1) {
                  helpPage = 0;
                  return;
               }
            }
            break;
         // About page: both keys go to state 333.
         case 1117:
            if(InputState.wasPressed(131072)) {
               gameCanvas.state = 333;
               return;
            }
            if(InputState.wasPressed(65536)) {
               gameCanvas.state = 333;
               return;
            }
            if(InputState.wasPressed(8448)) {
               gameCanvas.scrollPos += aboutScrollStep;
               aboutPage++;
               if(gameCanvas.scrollPos >= gameCanvas.lineIndex) {
                  gameCanvas.scrollPos = 0;
               }
               // aboutPage is at least 0 after the increment, so it resets to 0 on every press.
               // Only scrollPos keeps the position.
               if(aboutPage > -1) {
                  aboutPage = 0;
                  return;
               }
            }
            break;
         // In-game menu; a locked notice takes the keys first.
         case 1124:
            if(lockedFeatureNotice) {
               if(InputState.wasPressed(327712)) {
                  lockedFeatureNotice = false;
                  return;
               }
               break;
            }
            if(openedNotice == 0) {
               if(InputState.wasPressed(131072)) {
                  gameCanvas.state = 555;
                  cursors[3] = 0;
                  return;
               }
               if(InputState.wasPressed(4100)) {
                  cursors[3]--;
                  if(cursors[3] < 0) {
                     cursors[3] = shopMenuMax;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(8448)) {
                  cursors[3]++;
                  if(cursors[3] > shopMenuMax) {
                     cursors[3] = 0;
                     return;
                  }
                  break;
               }
               if(InputState.wasPressed(327712)) {
                  switch(cursors[3]) {
                     case 0:
                        // Levels 37 to 39 lock the first three entries behind a notice.
                        if(gameCanvas.levelIndex != 37 && gameCanvas.levelIndex != 38 && gameCanvas.levelIndex != 39) {
                           // Entry 0 opens the weapon grid in buy mode.
                           gameCanvas.changeState(1003, false);
                           payStep = 1;
                           weaponMenuMode = 1;
                           gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                           break outer;
                        }
                        lockedFeatureNotice = true;
                        setMessage(new String[]{"\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f"});
                        break outer;
                     case 1:
                        // Entry 1 opens the pay list.
                        if(gameCanvas.levelIndex != 37 && gameCanvas.levelIndex != 38 && gameCanvas.levelIndex != 39) {
                           gameCanvas.changeState(1012, false);
                           payStep = 1;
                           gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                           break outer;
                        }
                        lockedFeatureNotice = true;
                        setMessage(new String[]{"\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f"});
                        break outer;
                     case 2:
                        if(gameCanvas.levelIndex != 37 && gameCanvas.levelIndex != 38 && gameCanvas.levelIndex != 39) {
                           // totalScore 0 offers pay item 2; 1 only shows a notice.
                           if(totalScore == 0) {
                              gameCanvas.changeState(1012, false);
                              payStep = 2;
                              payItem = 2;
                              gameCanvas.dialogLines = gameCanvas.layoutRichText(actionKeys[payItem], dialogFont);
                              break outer;
                           }
                           if(totalScore == 1) {
                              openedNotice = 1;
                              setMessage(new String[]{"\u6b64\u529f\u80fd\u5df2\u5f00\u542f"});
                              break outer;
                           }
                           break;
                        }
                        lockedFeatureNotice = true;
                        setMessage(new String[]{"\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f"});
                        break outer;
                     // Entry 3 opens the grid to equip; entry 4 opens the stats page.
                     case 3:
                        gameCanvas.changeState(1003, false);
                        weaponMenuMode = 0;
                        break outer;
                     case 4:
                        gameCanvas.state = 1002;
                        break;
                     default:
                        break;
                  }
                  return;
               }
               break;
            }
            if(openedNotice == 1 && InputState.wasPressed(327712)) {
               openedNotice = 0;
               return;
            }
            break;
         // Volume: 65536 or 131072 leaves, and 16400 and 32832 step the level over 0 to
         // volumeSteps.
         case 2222:
            if(InputState.wasPressed(65536)) {
               gameCanvas.popState();
               return;
            }
            if(InputState.wasPressed(131072)) {
               gameCanvas.popState();
               return;
            }
            if(InputState.wasPressed(16400)) {
               volumeLevel--;
               if(volumeLevel < 0) {
                  volumeLevel = 0;
               }
               // The player volume is level * (100 / volumeSteps), so level 5 of 10 gives 50.
               gameCanvas.musicPlayer.volume = volumeLevel * (100 / volumeSteps);
               gameCanvas.musicPlayer.applyVolume();
               // Level 0 stops the music, and stepping up to 1 starts it again.
               if(volumeLevel == 0) {
                  gameCanvas.musicPlayer.stopPlayback();
                  return;
               }
               break;
            }
            if(InputState.wasPressed(32832)) {
               volumeLevel++;
               if(volumeLevel > volumeSteps) {
                  volumeLevel = volumeSteps;
               }
               gameCanvas.musicPlayer.volume = volumeLevel * (100 / volumeSteps);
               gameCanvas.musicPlayer.applyVolume();
               if(volumeLevel == 1) {
                  gameCanvas.musicPlayer.playMusic(gameCanvas.mapRenderer);
                  gameCanvas.musicPlayer.loopPlay();
                  return;
               }
            }
            break;
         default:
            break;
      }
   }

    /**
     * 1 when money has reached 4, so the item 1 gift can be claimed; set by updatePayInfo and
     * applyStageReward.
     */
    private int unlockFlag;

    /**
     * Index of the current gate stage in bulletInfoA, written only by isGateStage; it indexes
     * gateCosts and unlockCosts.
     */
    private int currentStageIndex;

    private FmScene gateScene;

    /**
     * Set when a weapon purchase is applied; updateWeaponFlash clears it when flashScene reports
     * finished.
     */
    private boolean flashPlaying;

    private short animTimer;

    /**
     * Set by pay item 11; startTutorial opens its offer only while this is 0.
     */
    int bestScore;

    /**
     * Chapter the hub starts on; also the gate scene phase and the chapter named by
     * showOpenedMessage.
     */
    int currentChapter;

    /**
     * Banner hold time in frames, counted by updateBanner in state 2.
     */
    private int bannerTimer;

    /**
     * Banner state: 1 sliding in, 2 holding, 0 hidden.
     */
    private int bannerState;

    /**
     * Banner text offset from its starting position, from 0 down to minus the font height.
     */
    private int bannerOffset;

    /**
     * Names by chapter, read as gateNames[currentChapter]; entry 0 is empty, as chapter 0 takes
     * the other message.
     */
    private String[] gateNames = { "", "岩壁", "垃圾场", "下水道", "地狱" };

    public final void initSelectGateAssets() {
        // Assets load lazily and only on level 0, while gateScene.phase is refreshed on every call.
        if (this.gameCanvas.levelIndex == 0) {
            if (this.gateImages == null) {
                this.gateImages = new Image[9];
                loadImages(this.gateImages, "/SelectGateImg/SelectGateImg.bin", 0);
            }
            if (this.gateModules == null) {
                // Tables read in the same module, frame and action form as the flash tables.
                this.gateModules = this.gameCanvas.readShortTable("/SelectGateData/SelectGate.mou", 5);
                this.gateFrames = this.gameCanvas.readShortTable3D("/SelectGateData/SelectGate.frm", 4);
                this.gateActions = this.gameCanvas.readShortTable3D("/SelectGateData/SelectGate.act", 2);
            }
            if (this.gateScene == null) {
                this.gateScene = new FmScene();
                // Nine sprite ids for the nine gate images.
                this.gateScene.spriteIds = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
            }
            this.gateScene.phase = this.currentChapter;
        }
    }

    /**
     * Updates bulletInfoI for the index given and for the current level. Indices 1 to 36 open a
     * locked stage, 41 to 43 open a chapter's last stage together with the next chapter's first,
     * and the current level of 0 to 36 is marked cleared last, so that mark wins over any opening
     * set just before.
     */
    public final void markType(int index) {
        if (index > 0 && index < 37) {
            if (this.bulletInfoI[index] == 0)
                this.bulletInfoI[index] = 1;
        }
        // 41 opens stage 5, the end of row 0, and stage 6, the start of row 1; 42 and 43 do the
        // same for 13 and 14 and for 20 and 21. These set 1 outright.
        if (index == 41) {
            this.bulletInfoI[5] = 1;
            this.bulletInfoI[6] = 1;
        }
        if (index == 42) {
            this.bulletInfoI[13] = 1;
            this.bulletInfoI[14] = 1;
        }
        if (index == 43) {
            this.bulletInfoI[20] = 1;
            this.bulletInfoI[21] = 1;
        }
        // Level 26 opens 27 and 28, the end of row 3 and the start of row 4, without lowering
        // either.
        if (this.gameCanvas.levelIndex == 26) {
            if (this.bulletInfoI[27] == 0)
                this.bulletInfoI[27] = 1;
            if (this.bulletInfoI[28] == 0)
                this.bulletInfoI[28] = 1;
        }
        // Level 46 opens the last stage, 36, and level 40 opens stage 1.
        if (this.gameCanvas.levelIndex == 46)
            this.bulletInfoI[36] = 1;
        if (this.gameCanvas.levelIndex == 40)
            this.bulletInfoI[1] = 1;
        if (this.gameCanvas.levelIndex >= 0 && this.gameCanvas.levelIndex <= 36)
            this.bulletInfoI[this.gameCanvas.levelIndex] = 2;
    }

    public final int findCurrentChapter() {
        for (int i = 0; i < this.chapterStages.length; i++) {
            for (int j = 0; j < this.chapterStages[i].length; j++) {
                // first entry marked 1 that is not one of the skipped stages, or 1 if none
                int index = 1;
                // This search does not depend on i or j. The method returns the row of
                // chapterStages that contains the first eligible entry, or 0 when no row matches.
                for (int idx = 0; idx < this.bulletInfoI.length; idx++) {
                    if (this.bulletInfoI[idx] == 1 && idx != 5 && idx != 13 && idx != 20 && idx != 27 && idx != 36) {
                        index = idx;
                        break;
                    }
                }
                // If stage 8 is the first new entry, row 1 (stages 6 to 13) is returned; with no
                // eligible entry index stays 1 and row 0 is returned.
                if (this.chapterStages[i][j] == index)
                    return i;
            }
        }
        return 0;
    }

    /**
     * Boss names by chapter, read at the bossStageIds index.
     */
    private String[] bossNames = {"巴尔贝雷斯", "萨瑞尔", "都玛", "鲁西弗格", "撒旦"};

    /**
     * Draws the stage title in a strip 120 px down, clipped to font height + 6, so the text shows
     * only as bannerOffset raises it into the strip.
     */
    public final void drawTitleBanner() {
        int height = this.gameCanvas.font.getHeight();
        if (this.gameCanvas.levelIndex > 0 && this.gameCanvas.levelIndex < 37 && this.bannerState > 0 && this.bannerChapter >= 0) {
            this.gameCanvas.setClipRect(0, 120, 640, height + 6);

            this.gameCanvas.drawImage(this.frameImages[4], 320, 120, 17, 0, 0);

            // The text starts one font height plus 3 below the strip top and rises with
            // bannerOffset: with height 20 it sits at 143 at offset 0 and at 123 at offset -20.
            this.gameCanvas.drawText(this.stageNames[this.bannerChapter][this.bannerStageIndex], 320, 120 + this.bannerOffset + 3 + height, 16768512, 17);

            // The same title again, one pixel right and down, in colour 0.
            this.gameCanvas.drawText(this.stageNames[this.bannerChapter][this.bannerStageIndex], 321, 121 + this.bannerOffset + 3 + height, 0, 17);

            this.gameCanvas.setClipRect(0, 0, 640, 360);
        }
    }

    /**
     * Moves the banner along its states. State 1 raises the text one pixel a frame until it is a
     * font height up, state 2 holds it for 51 frames, then state 0 hides it; with height 20 the
     * slide takes 20 frames.
     */
    public final void updateBanner() {
        if (this.gameCanvas.levelIndex > 0 && this.gameCanvas.levelIndex < 37 && this.bannerState > 0 && this.bannerChapter >= 0)
            switch (this.bannerState) {
                case 1:
                    int height = this.gameCanvas.font.getHeight();
                    this.bannerOffset--;
                    if (this.bannerOffset <= -height) {
                        this.bannerOffset = -height;
                        this.bannerState = 2;
                    }
                    break;
                case 2:
                    this.bannerTimer++;
                    if (this.bannerTimer > 50) {
                        this.bannerTimer = 0;
                        this.bannerState = 0;
                    }
                    break;
            }
    }

    public final void findBannerPosition() {
        this.bannerChapter = -1;
        this.bannerStageIndex = -1;
        this.bannerTimer = 0;
        // The break leaves only the inner loop, so a match in a later row overwrites an earlier
        // one. When nothing matches, bannerChapter stays -1, and drawing and updating skip the banner.
        for (int i = 0; i < this.chapterStages.length; i++) {
            for (int j = 0; j < this.chapterStages[i].length; j++) {
                if (this.gameCanvas.levelIndex == this.chapterStages[i][j]) {
                    this.bannerChapter = i;
                    this.bannerStageIndex = j;
                    // bannerState is set only on a match; otherwise it keeps its old value and
                    // bannerChapter -1 stops the banner.
                    this.bannerState = 1;
                    break;
                }
            }
        }
    }

    /**
     * On a gate stage, draws the countdown as a number beside numberImages[15]: unlockCosts / 10,
     * so 2010 frames show as 201.
     */
    private void drawGateCost() {
        if (isGateStage(this.gameCanvas.levelIndex)) {
            this.gameCanvas.drawImage(this.gameCanvas.battleField.numberImages[15], 290, 340, 0, 0, 0);

            this.gameCanvas.drawNumber(this.unlockCosts[this.currentStageIndex] / 10, 325, 343, 8, 12, this.gameCanvas.battleField.numberImages[7], 0);
        }
    }

    /**
     * Looks up level in bulletInfoA and on a match stores the index in currentStageIndex, so stage
     * 13 gives 1 and a fee of 1000. A miss leaves currentStageIndex as it was.
     */
    private boolean isGateStage(int level) {
        for (int idx = 0; idx < this.bulletInfoA.length; idx++) {
            if (level == this.bulletInfoA[idx]) {
                this.currentStageIndex = idx;
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the retry question after a failed challenge: 65536 pays gateCosts and reloads the
     * level, and 131072 leaves through the loader with pendingLevel 0.
     */
    public final void handleGateEntry() {
        if (InputState.wasPressed(65536)) {
            // If values[10] is below the entry cost, the insufficient-coins dialog opens and
            // nothing is deducted.
            if (this.gameCanvas.battleField.actors[0].values[10] < this.gateCosts[this.currentStageIndex]) {
                this.gameCanvas.changeState(1012, false);
                this.payStep = 1;
                this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionKeys[this.payItem], this.dialogFont);
                return;
            }

            // pendingLevel is the current level, so the same stage loads again.
            this.gameCanvas.pendingLevel = this.gameCanvas.levelIndex;
            this.gameCanvas.state = 999;
            this.gameCanvas.battleField.actors[0].values[10] -= this.gateCosts[this.currentStageIndex];
        } else if (InputState.wasPressed(131072)) {
            this.gameCanvas.pendingLevel = 0;
            this.gameCanvas.state = 999;
        }
    }

    /**
     * Draws the two option button pictures at okButtonPos and backButtonPos.
     */
    private void drawOptionButtons() {
        this.gameCanvas.drawImage(this.frameImages[41], this.okButtonPos[0], this.okButtonPos[1], 3, 0, 0);

        this.gameCanvas.drawImage(this.frameImages[42], this.backButtonPos[0], this.backButtonPos[1], 3, 0, 0);
    }

    /**
     * True while any card is taken but not applied (state 1); handleInput(1005) uses it to pick
     * the longer exit warning.
     */
    private boolean hasUnappliedCard() {
        for (int index = 0; index < this.cardStates.length; index++) {
            if (this.cardStates[index] == 1)
                return true;
        }
        return false;
    }

    /**
     * The same two button pictures as drawOptionButtons, at the soft key positions.
     */
    public final void drawExitButtons() {
        this.gameCanvas.drawImage(this.frameImages[41], this.leftSoftKeyPos[0], this.leftSoftKeyPos[1], 3, 0, 0);

        this.gameCanvas.drawImage(this.frameImages[42], this.rightSoftKeyPos[0], this.rightSoftKeyPos[1], 3, 0, 0);
    }

    /**
     * 65536 moves the hint to state 2. drawScreen(555) shows it only at 1 and showBossWeaponHint
     * builds it only at 0, so it stays closed until initUi or reset.
     */
    public final void dismissBossHint() {
        if (InputState.wasPressed(65536))

            this.bossHintState = 2;
    }

    /**
     * On a boss level whose weapon is not yet owned, lays out a hint naming the boss and its
     * weapon; level 12 is entry 1, so it names bossNames[1] and weaponNames[2].
     */
    public final void showBossWeaponHint() {
        int index = -1;
        for (int idx = 0; idx < this.bossStageIds.length; idx++) {
            if (this.gameCanvas.levelIndex == this.bossStageIds[idx]) {
                // index is 1-based here. weapons and weaponNames are read at index, while
                // bossNames is read at index - 1.
                index = idx + 1;
                break;
            }
        }
        // This fires only while bossHintState is 0. Setting bossHintState to 1 keeps the message
        // from being built again.
        if (index > 0 && this.gameCanvas.battleField.weapons[index].values[3] <= 0 && this.bossHintState == 0 && this.gameCanvas.state == 555) {
            this.bossHintState = 1;
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText("<3>击败" + this.bossNames[index - 1] + "后，过关抽奖将会出现" + "武器：<4>" + this.weaponNames[index] + "<3>，祝您好运！", 180);
        }
    }

    /**
     * Draws the flash at the screen centre while it plays.
     */
    public final void drawWeaponFlash() {
        if (this.flashPlaying && this.flashScene != null)
            this.flashScene.draw(this.gameCanvas, this.flashImages, 320, 180, this.flashModules, this.flashFrames, this.flashActions, 0, 0);
    }

    /**
     * Advances the flash one step and stops it once the scene reports finished.
     */
    public final void updateWeaponFlash() {
        if (this.flashPlaying && this.flashScene != null) {
            this.flashScene.update(this.flashActions);
            if (this.flashScene.finished)
                this.flashPlaying = false;
        }
    }

    /**
     * Lays out the message for a newly opened challenge stage while finishing is set. For
     * currentChapter 2 it names gateNames[2] and the last title of row 1.
     */
    public final void showOpenedMessage() {
        // A rank of 1 at currentChapter suppresses the message.
        if (this.chapterCleared[this.currentChapter] == 1)
            this.finishing = false;
        String desc = null;
        if (this.finishing) {
            // For currentChapter 0 there is no previous row, so the last entry of the last row is used.
            if (this.currentChapter - 1 >= 0) {
                desc = "<0>新开启了<1>" + this.gateNames[this.currentChapter] + "<0>" + "，挑战关：<1>" + this.stageNames[this.currentChapter - 1][this.stageNames[this.currentChapter - 1].length - 1];
            } else {
                desc = "<0>新开启挑战关：<1>" + this.stageNames[this.stageNames.length - 1][this.stageNames[this.stageNames.length - 1].length - 1];
            }
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(desc, this.gameCanvas.dialogPlayer.textWidth);
        }
    }

    // weighted random pick among the first entries, swapped into the given slot
    private void pickWeightedCard(int slot) {
        // total is the sum of the four regular prices, a weapon card counting its weapon's
        // values[9].
        int total = 0;
        int[] costs = new int[4];
        int sum = 0;
        for (int k = 0; k < this.cardKinds.length - 2; k++) {
            // An entry equal to 7 is weighed by the values[9] of weapons[offeredWeapon] instead of
            // cardPrices.
            if (this.cardKinds[k] == 7) {
                total += this.gameCanvas.battleField.weapons[this.offeredWeapon].values[9];
            } else {
                total += this.cardPrices[this.cardKinds[k]];
            }
        }
        // Each card weighs (total - its price) / 1000, so cheaper cards weigh more, and costs
        // holds running totals of those weights. Prices 1000, 1000, 5000 and 5000 give total
        // 12000, weights 11, 11, 7 and 7, and running totals 11, 22, 29 and 36.
        for (int k = 0; k < this.cardKinds.length - 2; k++) {
            if (this.cardKinds[k] == 7) {
                if (k > 0) {
                    costs[k] = (total - this.gameCanvas.battleField.weapons[this.offeredWeapon].values[9]) / 1000 + costs[k - 1];
                } else {
                    costs[k] = (total - this.gameCanvas.battleField.weapons[this.offeredWeapon].values[9]) / 1000;
                }
                sum += costs[k];
            } else {
                if (k > 0) {
                    costs[k] = (total - this.cardPrices[this.cardKinds[k]]) / 1000 + costs[k - 1];
                } else {
                    costs[k] = (total - this.cardPrices[this.cardKinds[k]]) / 1000;
                }
                sum += costs[k];
            }
        }
        // The first running total at or above the roll picks the kind to swap into slot; a roll
        // above the last total swaps nothing.
        int roll = this.gameCanvas.nextRandom(sum) + 1;
        for (int j = 0; j < costs.length; j++) {
            if (roll <= costs[j]) {
                // The two slots trade kinds, so the round keeps the same set of cards.
                int temp = this.cardKinds[slot];
                this.cardKinds[slot] = this.cardKinds[j];
                this.cardKinds[j] = temp;
                break;
            }
        }
    }

    // reads images each preceded by a 4-byte big-endian length; a non-positive length ends the list
    public final void loadImages(Image[] images, String path, int slot) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(path));
            // Big-endian length from four single reads. At the end of the stream each read gives
            // -1, masked to 255, so the length becomes -1 and the loop ends.
            this.chunkLength = (in.read() & 0xFF) << 24;
            this.chunkLength |= (in.read() & 0xFF) << 16;
            this.chunkLength |= (in.read() & 0xFF) << 8;
            this.chunkLength |= in.read() & 0xFF;
            while (this.chunkLength > 0) {
                byte[] buf = new byte[this.chunkLength];
                in.readFully(buf, 0, buf.length);
                // Each chunk is one encoded image, decoded straight from its bytes.
                images[this.imageIndex] = Image.createImage(buf, 0, buf.length);
                this.imageIndex++;
                this.chunkLength = (in.read() & 0xFF) << 24;
                this.chunkLength |= (in.read() & 0xFF) << 16;
                this.chunkLength |= (in.read() & 0xFF) << 8;
                this.chunkLength |= in.read() & 0xFF;
            }
            this.imageIndex = this.chunkLength = 0;
        } catch (Exception e) {
            this.imageIndex = this.chunkLength = 0;
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
            // Garbage collection runs after every bundle, loaded or not.
            System.gc();
        }
    }

    // reads one length-prefixed image starting at the given byte offset
    public final Image loadImageAt(String path, long offset) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            in.skip(offset);
            long byte3 = (in.read() & 0xFF) << 24;
            long byte2 = byte3 | (in.read() & 0xFF) << 16;
            long byte1 = byte2 | (in.read() & 0xFF) << 8;
            // Length in the same four-byte big-endian form as loadImages.
            long length = byte1 | in.read() & 0xFF;
            byte[] buf = new byte[(int) length];
            in.readFully(buf, 0, buf.length);
            in.close();
            Image image = Image.createImage(buf, 0, buf.length);
            System.gc();
            Thread.yield();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null to the caller.
            return null;
        } finally {
            System.gc();
        }
    }

    /**
     * Applies the reward of payItem after a confirmed action, before onActionConfirm saves the
     * game.
     */
    private void applyStageReward() {
        int index;
        switch (this.payItem) {
            // Item 0: one more stored purchase and 10000 coins, capped at 999999, so 995000 coins
            // become 999999.
            case 0:
                this.money++;
                if (this.money >= 4) {
                    this.unlockFlag = 1;
                } else {
                    this.unlockFlag = 0;
                }
                this.gameCanvas.battleField.actors[0].values[10] += 10000;
                if (this.gameCanvas.battleField.actors[0].values[10] >= 999999)
                    this.gameCanvas.battleField.actors[0].values[10] = 999999;
                return;
            // Item 1, the gift: four stored purchases used up and 50000 coins, with the same cap.
            case 1:
                this.money -= 4;
                if (this.money >= 4) {
                    this.unlockFlag = 1;
                } else {
                    this.unlockFlag = 0;
                }
                this.gameCanvas.battleField.actors[0].values[10] += 50000;
                if (this.gameCanvas.battleField.actors[0].values[10] >= 999999)
                    this.gameCanvas.battleField.actors[0].values[10] = 999999;
                return;
            // Item 2 sets totalScore, after which its menu entry only says it is active.
            case 2:
                this.totalScore = 1;
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Options 3 to 8 deduct the cost of weapons[option - 3] and then fall through into
                // the shared handling for options 9 and 10.
                this.gameCanvas.battleField.actors[0].values[10] -= this.gameCanvas.battleField.weapons[this.payItem - 3].values[9];
            // Items 9 and 10 are paid by message and skip the coin deduction. Items 3 to 10 all
            // raise weapons[cursors[6]] one level and start the flash; cursors[6] is the same
            // weapon as payItem - 3, as the grid set payItem to cursors[6] + 3.
            case 9:
            case 10:
                index = this.cursors[6];
                this.gameCanvas.battleField.weapons[index].values[3]++;
                this.gameCanvas.battleField.refreshWeapon(index);
                this.flashPlaying = true;
                this.animTimer = 0;
                return;
            // Item 11 sets bestScore, ending the startTutorial offer.
            case 11:
                this.bestScore = 1;
                return;
            case 12:
                break;
            default:
                return;
        }
        // Only option 12 reaches this loop. The first match in ancientIds sets values[8] from
        // values[7] for the hero at deadUnitIndex and ends the search.
        for (int slot = 0; slot < this.ancientIds.length; slot++) {
            if (this.gameCanvas.battleField.actors[this.deadUnitIndex].values[50] == this.ancientIds[slot]) {
                // The same revive as paying coins on the revive screen, with values[56] set as
                // well.
                this.reviveStep = 1;
                this.gameCanvas.battleField.actors[this.deadUnitIndex].values[8] = this.gameCanvas.battleField.actors[this.deadUnitIndex].values[7];
                this.gameCanvas.battleField.setAction(this.gameCanvas.battleField.actors[this.deadUnitIndex], 1, 0, 0, 0, -1, -1);
                this.gameCanvas.battleField.actors[this.deadUnitIndex].values[56] = 1;
                return;
            }
        }
    }

    public final void startTutorial() {
        // Option 11 sets bestScore to 1, so this dialog opens at most once while bestScore stays set.
        if (this.gameCanvas.levelIndex == 1 && this.bestScore == 0) {
            // The offer opens straight on the prompt page, payStep 2, with item 11.
            this.gameCanvas.changeState(1012, false);
            this.payStep = 2;
            this.payItem = 11;
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionKeys[this.payItem], this.dialogFont);
        }
    }

    /**
     * Finishes a pay action. A confirmed item normally goes to the success page, applies its
     * reward and saves; with frameCount 0, items 9 and 10 need two confirmations counted in
     * buffer. A declined action shows cancelText at step 5.
     */
    public final void onActionConfirm(boolean confirmed) {
        if (confirmed) {
            // One-step path: any item when frameCount is not 0, or any item other than 9 and 10.
            if (this.playerProfile.frameCount != 0 || (this.playerProfile.frameCount == 0 && this.payItem != 9 && this.payItem != 10)) {
                this.payStep = 4;
                this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionTexts[this.payItem], this.dialogFont);
                // The reward is applied before saveGame, so the save holds it.
                applyStageReward();
                this.gameCanvas.saveGame();

            } else {
                // The counter stops at 2. The first confirm makes 1 and returns to the prompt with
                // the second-message question; the second makes 2 and applies the reward, and
                // later confirms of the same item find 2 and apply at once.
                if (this.buffer[this.payItem - 9] < 2)
                    this.buffer[this.payItem - 9] = (byte) (this.buffer[this.payItem - 9] + 1);
                switch (this.buffer[this.payItem - 9]) {
                    case 0:
                    case 1:
                        this.payStep = 2;
                        if (this.payItem == 10) {
                            this.isMusicOn = true;
                            updateSmsText10();
                        }
                        if (this.payItem == 9) {
                            this.bossDefeated = true;
                            updateSmsText9();
                        }
                        break;
                    default:
                        this.payStep = 4;
                        if (this.payItem == 10) {
                            this.isMusicOn = true;
                            updateSmsText10();
                        }
                        if (this.payItem == 9) {
                            this.bossDefeated = true;
                            updateSmsText9();
                        }
                        this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionTexts[this.payItem], this.dialogFont);
                        applyStageReward();
                        this.gameCanvas.saveGame();

                        return;
                }

            }
        } else {

            this.payStep = 5;
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.cancelText, this.dialogFont);
        }
    }

    /**
     * Reports the pay item by message, each item with its own code, number and suffix; items with
     * no case skip reporting and are confirmed at once. For reported items this method does not
     * call onActionConfirm.
     */
    private void sendStageStat() {
        switch (this.payItem) {
            case 11:
                reportStat(2, 1, "01");
                return;
            case 12:
                reportStat(1, 2, "10");
                return;
            case 0:
                reportStat(1, 3, "06");
                return;
            case 2:
                reportStat(2, 4, "15");
                return;
            case 9:
                // With frameCount 0, item 9 sends number 6; otherwise, and for item 10, number 5.
                if (this.playerProfile.frameCount == 0) {
                    reportStat(4, 6, "03");
                    return;
                }
                reportStat(4, 5, "03");
                return;
            case 10:
                reportStat(4, 5, "03");
                return;
        }
        onActionConfirm(true);
    }

    /**
     * Sends one message through inputHandler. With frameCount 0 the body joins parts[0] from
     * SmsCodes, the profile's getInfo() text, the suffix, a two-digit number and a fixed tail,
     * sent to parts[1]; other values than 0 and 1 send nothing.
     */
    private void reportStat(int code, int number, String suffix) {
        if (this.playerProfile.frameCount == 0) {
            String[] parts = SmsCodes.getCodes(code);
            // Numbers under 10 get a leading zero, so suffix "06" with number 3 ends in "06 03
            // Z600".
            if (number >= 10) {
                this.inputHandler.sendSms(parts[1], parts[0] + this.playerProfile.getInfo() + " " + suffix + " " + number + " Z600", null);
            } else {
                this.inputHandler.sendSms(parts[1], parts[0] + this.playerProfile.getInfo() + " " + suffix + " " + "0" + number + " Z600", null);
            }
        } else if (this.playerProfile.frameCount == 1) {
            // With frameCount 1 the codes come from playerProfile.info instead of SmsCodes, and the message
            // carries no extra fields.
            String[] parts = this.playerProfile.info.getStrings(number, 58);
            this.inputHandler.sendSms(parts[1], parts[0], null);
        }
    }

    /** Frame key to frameImages index for the sprite records; filled in the constructor. */
    private short[] keyOrder;

    /** The dialog panel, behind the prompts and the loading bar. */
    private short[][] dialogPanelSprites = {{3, -100, -100, 0}};

    /** The five rows of the pause menu (666), on the pitch of pauseMenuHighlight. */
    private short[][] pauseMenuRows = {{7, -316, 12, 0}, {7, -316, 41, 0}, {7, -316, 70, 0}, {7, -316, 99, 0},
            {7, -316, 128, 0}};

    /** The five rows of the menu of 1124, on the pitch of shopMenuHighlight. */
    private short[][] shopMenuRows = {{7, 191, 12, 0}, {7, 191, 41, 0}, {7, 191, 70, 0}, {7, 191, 99, 0},
            {7, 191, 128, 0}};

    /** One card frame per cell of the 1003 weapon grid, two columns by four rows. */
    private short[][] weaponGridFrames = {{41, -94, -112, 0}, {41, 10, -112, 0}, {41, -94, -50, 0}, {41, 10, -50, 0},
            {41, -94, 12, 0}, {41, 10, 12, 0}, {41, -94, 74, 0}, {41, 10, 74, 0}};

    /** Help page text, laid out 560 px wide. */
    String helpText = "方向键移动和跳跃，5键攻击，7键发动暴怒技能，左软键暂停，右软键打开菜单。";

    /** Lines of the about page (1117). */
    private String[] creditsLines = {"关于本游戏", "版本 1.0"};

    /** Kept by saveGame in stageData[31] and [33] to [35]; a new game starts them at 0. */
    short statusLevel;

    short tipIndex;

    short bonusCount;

    short missionIndex;

    /**
     * Per-frame work of a screen. The loading screens of 112, 444, 1010 and 1123 all come here as
     * 444; states without per-frame work return at once.
     */
    void update(int state) {
        switch (state) {
            case 444:
                // The loading marker turns through the four transforms in loadingMarkerTransforms.
                if (++this.cursors[0] > 3)
                    this.cursors[0] = 0;
                return;
            case 555:
                // Checked every battle frame; it opens its offer only on level 1 while bestScore
                // is 0.
                startTutorial();
                // A challenge stage runs against the clock that drawGateCost shows: unlockCosts
                // counts its frames down, and at 0 the challenge fails. Play then stops and
                // handleGateEntry takes the retry fee or leaves for the hub.
                if (isGateStage(this.gameCanvas.levelIndex) && --this.unlockCosts[this.currentStageIndex] <= 0) {
                    this.challengeFailed = true;
                    // Once the count is at 0 or below, each later frame counts down again and lays
                    // the message out again.
                    setMessage(new String[]{"挑战失败，花费" + this.gateCosts[this.currentStageIndex] + "金币可继续挑战"});
                    this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.promptLines[0], 120);
                }
                // The 要你命3000 offer (1008) comes once on each stage of bulletInfoC; bulletInfoD
                // keeps that it came (saved in stageData[26..29]). Its grid sells weapons.
                for (int i = 0; i < this.bulletInfoC.length; i++) {
                    if (this.gameCanvas.levelIndex == this.bulletInfoC[i] && this.bulletInfoD[i] == 0) {
                        this.bulletInfoD[i] = 1;
                        this.weaponMenuMode = 1;
                        setMessage(new String[]{this.weaponNames[6], "是否购买"});
                        this.gameCanvas.state = 1008;
                    }
                }
                return;
            // Chapter select: the gate scene animates once its assets are loaded.
            case 1001:
                if (this.gateScene != null)
                    this.gateScene.update(this.gateActions);
                return;
            case 1005:
                // Phase 0 shows the dealt round face up, phases 1 to 3 shuffle it through
                // animationFrames and phase 4 waits for the free pick.
                // The round waits while a first-visit story is up, and the first visit tells about
                // the free pick once the shuffle ends.
                if (!this.shopStoryPlaying && this.shopPhase < 4 && ++this.shuffleTimer > 5) {
                    this.shuffleTimer = 0;
                    this.shopPhase++;
                    // shuffleFrame follows the phase: 1 gives 1, 2 gives 2, 3 gives 1 and 4 gives
                    // 0, back to the grid layout. Each phase lasts 6 frames, as the timer must
                    // pass 5.
                    this.shuffleFrame = this.shopPhase == 2 ? 2 : this.shopPhase % 2;
                    if (this.shopPhase == 4 && this.shopVisited == 0)
                        startShopStory(1);
                }
                return;
            case 1017:
                // The tip text runs right to left and starts again at the right edge once it has
                // passed offset, its own width to the left of the screen.
                this.playerProfile.tipX -= 4;
                if (this.playerProfile.tipX < this.playerProfile.offset)
                    this.playerProfile.tipX = 640;
                if (++this.playerProfile.arrowTimer > 5)
                    this.playerProfile.arrowTimer = 0;
                // The progress count stops at progressMax.
                if (this.playerProfile.progress < this.playerProfile.progressMax)
                    this.playerProfile.progress++;
                return;
            case 1115:
                // Help pages: lineIndex rounded up to whole pages, so 20 lines at 9 per page make
                // 3.
                this.helpPageCount = (this.gameCanvas.lineIndex + this.helpScrollStep - 1) / this.helpScrollStep;
                return;
            default:
                return;
        }
    }

    /** Every frame, in every state: the weapon flash that a purchase starts plays on. */
    void tick() {
        updateWeaponFlash();
    }

    /** After every paint: the weapon flash over whatever screen is up. */
    void drawPopups() {
        drawWeaponFlash();
    }

    /**
     * Each 555 frame, also under hit-stop: the second set of HUD gauges (HP and the stagger gauge
     * values[24]) follows a boss, unit types 20 to 24, while one stands; hudTarget 0 hides them.
     */
    void updateHudTarget() {
        // Later units win: when units 3 and 5 are both standing bosses, hudTarget ends as 5.
        this.hudTarget = 0;
        for (int i = 1; i < this.gameCanvas.battleField.actors.length; i++) {
            int[] values = this.gameCanvas.battleField.actors[i].values;
            if (values[50] >= 20 && values[50] <= 24 && values[8] > 0)
                this.hudTarget = i;
        }
    }

    /** In 555 and 777: the stage banner keeps sliding, also under a dialog. */
    void updateHud() {
        updateBanner();
    }

    /** In 777, over the 555 HUD. */
    void drawHud() {
        drawTitleBanner();
    }

    /** Load step 2: the chapter gate scene goes; loadUi loads it again on level 0. */
    void release() {
        this.gateImages = null;
        this.gateModules = null;
        this.gateFrames = null;
        this.gateActions = null;
        this.gateScene = null;
    }

    /** Load step 25. */
    void loadUi() {
        initSelectGateAssets();
    }

    /** Load step 25: the banner, the boss hint and the retry dialog start over on each level. */
    void initUi() {
        findBannerPosition();
        this.bannerOffset = 0;
        this.bossHintState = 0;
        this.challengeFailed = false;
        // Each level starts the challenge clock afresh; the hub opens on the chapter loadGame
        // found (currentChapter), which is the one a chapter-clear story marks in chapterCleared.
        this.unlockCosts = new int[] { 2010, 3010, 3010, 3510, 3510 };
        this.chapterCursor = this.currentChapter;
        // The hub opens every chapter that holds an opened stage.
        for (int i = 0; i < this.chapterStages.length; i++) {
            for (int j = 0; j < this.chapterStages[i].length; j++) {
                // unlockedChapter ends as the highest row with an opened stage; with none it keeps
                // its old value.
                if (this.bulletInfoI[this.chapterStages[i][j]] > 0)
                    this.unlockedChapter = i;
            }
        }
    }

    /** A new game (1119): the flags that carry over between levels start over. */
    void reset() {
        this.bossHintState = 0;
        this.challengeFailed = false;
        this.finishing = false;
        this.storyPlaying = false;
        this.chapterCursor = 0;
    }

    /** After loadGame set currentChapter: the "新开启了" message of a cleared chapter. */
    void refresh() {
        showOpenedMessage();
    }

    /** A cleared stage of 1..36 ends on the card reward screen, whose exit loads pendingLevel. */
    void openCardReward() {
        this.gameCanvas.state = 1005;
        if (this.shopVisited == 0)
            startShopStory(0);
    }

    /** A first-visit story of the card reward screen, paged by its input in 1005. */
    private void startShopStory(int index) {
        this.shopStoryPlaying = true;
        this.shopStoryIndex = (short) index;
        this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.messageTable[index], this.gameCanvas.dialogPlayer.textWidth);
    }

    /**
     * Deals the reward round: four regular cards of the ten kinds and two bonus cards of kinds 0 to
     * 7. A weapon card offers the boss's weapon on a boss stage and the equipped weapon elsewhere.
     */
    void dealCardRound() {
        for (int i = 0; i < this.cardKinds.length; i++) {
            // Regular slots draw kinds below 10 and bonus slots kinds below 8, and every card goes
            // back to state 0, on offer.
            this.cardKinds[i] = this.gameCanvas.nextRandom(i < this.cardKinds.length - 2 ? 10 : 8);
            this.cardStates[i] = 0;
        }
        // The weapon card offers the equipped weapon unless the level is a boss stage.
        this.offeredWeapon = (short) this.gameCanvas.battleField.weaponIndex;
        for (int i = 0; i < this.bossStageIds.length; i++) {
            if (this.gameCanvas.levelIndex == this.bossStageIds[i]) {
                this.offeredWeapon = (short) (i + 1);
                // The boss hint promises its weapon in this draw, so one regular card is it.
                this.cardKinds[this.gameCanvas.nextRandom(this.cardKinds.length - 2)] = 7;
            }
        }
        // Phase 0 shows the dealt cards face up until update(1005) starts the shuffle.
        this.shopPhase = 0;
        this.shuffleFrame = 0;
        this.shuffleTimer = 0;
    }

    /** The prompt lines that drawDialog and drawChoiceDialog show. */
    void setMessage(String[] lines) {
        this.promptLines = lines;
    }

    /**
     * Draws each record in order around the same origin, so later records cover earlier ones.
     */
    void drawSprites(short[][] records, int x, int y) {
        for (int i = 0; i < records.length; i++)
            drawSprite(records[i], x, y);
    }

    /**
     * Sprite records here hold a frame key at [0] and x,y offsets from the origin at [1] and [2].
     * Six-entry records add width and height at [4] and [5], and those set the clip for bars.
     * [3] picks the transform from GameCanvas.spriteTransforms (0 none, 2 turned round, 4 mirrored).
     */
    private void drawSprite(short[] record, int x, int y) {
        // keyOrder maps the record's key to a frameImages index, so remapping one key changes
        // every record that uses it.
        this.gameCanvas.drawImageRegion(this.frameImages[this.keyOrder[record[0]]], record[1], record[2], 0,
                this.gameCanvas.spriteTransforms[0][record[3]], x, y);
    }

    /**
     * A message on the dialog panel, its lines centred from y down; x is the callers' own column and
     * goes unused, as every box is the one panel. With picture set the lines start under a picture at
     * 320,133; with wrapped set the text laid out in gameCanvas.dialogLines stands in for lines.
     */
    private void drawDialog(String[] lines, int x, int y, int lineHeight, int color, boolean picture, boolean wrapped) {
        drawSprite(this.dialogPanelSprite, 320, 180);
        // With picture set, the lines start 75 px lower, below the card picture at 320,133.
        if (picture)
            y += 75;
        // With wrapped set, the laid-out block is drawn from x 260 in place of lines.
        if (wrapped) {
            this.gameCanvas.graphics.setColor(color);
            this.gameCanvas.drawTextBlock(260, y, 5, false, this.gameCanvas.dialogLines);
            return;
        }
        // Lines centred on x 320, one lineHeight apart.
        for (int i = 0; i < lines.length; i++)
            this.gameCanvas.drawText(lines[i], 320, y + lineHeight * i, color, 17);
    }

    /** drawDialog with yes and no in the dialog zones of InputState (230..320 and 320..410, 200..270). */
    private void drawChoiceDialog(String[] lines, int x, int y, int lineHeight, int color, boolean picture, boolean wrapped) {
        drawDialog(lines, x, y, lineHeight, color, picture, wrapped);
        // The two answers sit at x 275 and 365, one in each half of the dialog zone.
        this.gameCanvas.drawText("是", 275, 245, color, 17);
        this.gameCanvas.drawText("否", 365, 245, color, 17);
    }

    /** The card a shop notice or price prompt is about, above the dialog lines. */
    private void drawNoticeCard() {
        // Card under the shop cursor; a weapon card shows the offered weapon's picture and name,
        // other kinds their card picture.
        int type = this.cardKinds[this.cursors[7] + (this.cursors[8] << 1)];
        if (type == 7) {
            this.gameCanvas.drawImage(this.weaponImages[this.offeredWeapon], 320, 133, 3, 0, 0);
            this.gameCanvas.drawImage(this.weaponNameImages[this.offeredWeapon], 320, 155, 3, 0, 0);
            return;
        }
        this.gameCanvas.drawImage(this.soulImages[type], 320, 133, 3, 0, 0);
    }

    /** The text under the shop grid: what the card under the cursor gives. */
    private void updateShopInfo() {
        int slot = this.cursors[7] + (this.cursors[8] << 1);
        String text = this.cardEffects[this.cardKinds[slot]];
        // Bonus slots use premiumEffects, a regular weapon card its name and description, other
        // regular cards cardEffects; the text is laid out 260 wide.
        if (slot >= this.cardKinds.length - 2)
            text = this.premiumEffects[this.cardKinds[slot]];
        else if (this.cardKinds[slot] == 7)
            text = this.weaponNames[this.offeredWeapon] + "：" + this.weaponDescriptions[this.offeredWeapon];
        this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(text, 260);
    }

    /**
     * The pay screen: the gift (item 1) reads as an offer once four purchases are stored, and the
     * laid-out text is paged cameraY lines at a time.
     */
    private void updatePayInfo() {
        this.unlockFlag = this.money >= 4 ? 1 : 0;
        this.actionKeys[1] = (this.unlockFlag == 1 ? this.purchaseHintB : this.purchaseHintA)[1];
        // The page count rounds up, so 20 lines at 9 per page give 3.
        this.payPageCount = (this.gameCanvas.lineIndex + this.cameraY - 1) / this.cameraY;
    }

    /** True when no owned weapon can gain a level: each one is at 99. */
    private boolean allWeaponsMaxed() {
        for (int i = 0; i < this.gameCanvas.battleField.weapons.length; i++) {
            // Weapons not owned, values[3] of 0 or less, are skipped, so with none owned this
            // returns true.
            if (this.gameCanvas.battleField.weapons[i].values[3] > 0 && this.gameCanvas.battleField.weapons[i].values[3] < 99)
                return false;
        }
        return true;
    }

    /** True when each owned weapon holds all the enchants its level allows, level x values[8]. */
    private boolean allWeaponsEnchantFull() {
        for (int i = 0; i < this.gameCanvas.battleField.weapons.length; i++) {
            // Level 2 with values[8] of 3 allows 6 enchants; values[17] of 5 leaves room, so the
            // method returns false.
            if (this.gameCanvas.battleField.weapons[i].values[3] > 0
                    && this.gameCanvas.battleField.weapons[i].values[17] < this.gameCanvas.battleField.weapons[i].values[3] * this.gameCanvas.battleField.weapons[i].values[8])
                return false;
        }
        return true;
    }
}
