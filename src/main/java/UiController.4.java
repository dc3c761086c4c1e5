import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class UiController {

    private InputHandler inputHandler;

    int purchaseCount;

    private int unlockFlag;

    private int currentStageIndex;

    int dialogKind;

    int dialogOption;

    boolean finishing;

    int choiceCode;

    private String[] actionTexts;

    private String cancelText;

    int dialogFont;

    int coinCount;

    private int[] cooldownTimers = new int[10];

    private GameCanvas gameCanvas;

    Image[] frameImages;

    private int nextStage;

    private int lastStage;

    private short[] ancientIds;

    private Image[] icons;

    private short[][] doorLayout;

    private short[][][] animA;

    private short[][][] animB;

    private FmScene bossActor;

    private boolean isPlayerDead;

    private short animTimer;

    String[] actionKeys;

    private short cardTypeId;

    short[] bulletInfoI;

    short[] gateStageIds;

    private short[] bossStageIds;

    private short[] comboInfo;

    private int[] battleOrder;

    int mode;

    private int selection;

    private String[] dialogLines2;

    private String[] infoTexts;

    int hpMax;

    int mpMax;

    private int[] cardStates;

    private short[][] mapFrames;

    private short[][][] mapActions;

    private short[][][] mapAnimations;

    private FmScene heroActor;

    private Image[] heroImages;

    private String[][] dialogLines;

    int lastIndex;

    private short[][] bulletSpawns;

    private int bannerTimer;

    private int bannerState;

    private int bannerOffset;

    short[] ranks = new short[5];

    RecommendScreen playerProfile;

    private int missCount;

    private int hitCount;

    byte[] buffer = new byte[2];

    private String[] gateNames = { "", "岩壁", "垃圾场", "下水道", "地狱" };

    public final void initSelectGateAssets() {
        // Assets load lazily and only on level 0, while startIndex is refreshed on every call.
        if (this.gameCanvas.levelIndex == 0) {
            if (this.icons == null) {
                this.icons = new Image[9];
                loadImages(this.icons, "/SelectGateImg/SelectGateImg.bin", 0);
            }
            if (this.doorLayout == null) {
                this.doorLayout = this.gameCanvas.readShortTable("/SelectGateData/SelectGate.mou", 5);
                this.animA = this.gameCanvas.readShortTable3D("/SelectGateData/SelectGate.frm", 4);
                this.animB = this.gameCanvas.readShortTable3D("/SelectGateData/SelectGate.act", 2);
            }
            if (this.bossActor == null) {
                this.bossActor = new FmScene();
                this.bossActor.frameOrder = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
            }
            this.bossActor.startIndex = this.lastIndex;
        }
    }

    public final void markType(int index) {
        // An entry is raised to 1 only while it is 0, so an entry already at 2 is never lowered.
        if (index > 0 && index < 37) {
            if (this.bulletInfoI[index] == 0)
                this.bulletInfoI[index] = 1;
        }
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
        if (this.gameCanvas.levelIndex == 26) {
            if (this.bulletInfoI[27] == 0)
                this.bulletInfoI[27] = 1;
            if (this.bulletInfoI[28] == 0)
                this.bulletInfoI[28] = 1;
        }
        if (this.gameCanvas.levelIndex == 46)
            this.bulletInfoI[36] = 1;
        if (this.gameCanvas.levelIndex == 40)
            this.bulletInfoI[1] = 1;
        // This runs last, so the current level always ends at 2 even if an earlier branch set it
        // to 1. bulletInfoI must hold at least 37 entries.
        if (this.gameCanvas.levelIndex >= 0 && this.gameCanvas.levelIndex <= 36)
            this.bulletInfoI[this.gameCanvas.levelIndex] = 2;
    }

    public final int findMatchingIndex() {
        for (int i = 0; i < this.bulletSpawns.length; i++) {
            for (int j = 0; j < this.bulletSpawns[i].length; j++) {
                // first entry marked 1 that is not one of the skipped stages, or 1 if none
                int index = 1;
                // This search does not depend on i or j. The method returns the row of
                // bulletSpawns that contains the first eligible entry, or 0 when no row matches.
                for (int idx = 0; idx < this.bulletInfoI.length; idx++) {
                    if (this.bulletInfoI[idx] == 1 && idx != 5 && idx != 13 && idx != 20 && idx != 27 && idx != 36) {
                        index = idx;
                        break;
                    }
                }
                if (this.bulletSpawns[i][j] == index)
                    return i;
            }
        }
        return 0;
    }

    private String[] bossNames = {"巴尔贝雷斯", "萨瑞尔", "都玛", "鲁西弗格", "撒旦"};

    private String[] blankLabels = {""};


    public final void drawTitleBanner() {
        int height = this.gameCanvas.font.getHeight();
        if (this.gameCanvas.levelIndex > 0 && this.gameCanvas.levelIndex < 37 && this.bannerState > 0 && this.nextStage >= 0) {
            // The clip is limited to a band of height + 6 pixels starting at y 120, so the text
            // sliding by bannerOffset is cut off outside it. The clip is reset to the full 640 x
            // 360 area afterwards.
            this.gameCanvas.setClipRect(0, 120, 640, height + 6);

            this.gameCanvas.drawImage(this.frameImages[4], 320, 120, 17, 0, 0);

            this.gameCanvas.drawText(this.dialogLines[this.nextStage][this.lastStage], 320, 120 + this.bannerOffset + 3 + height, 16768512, 17);

            // The same line is drawn again in black, 1 pixel right and down, over the coloured
            // copy.
            this.gameCanvas.drawText(this.dialogLines[this.nextStage][this.lastStage], 321, 121 + this.bannerOffset + 3 + height, 0, 17);

            this.gameCanvas.setClipRect(0, 0, 640, 360);
        }
    }

    public final void updateBanner() {
        if (this.gameCanvas.levelIndex > 0 && this.gameCanvas.levelIndex < 37 && this.bannerState > 0 && this.nextStage >= 0)
            switch (this.bannerState) {
                // State 1 moves the text up one pixel per call until the offset reaches -height.
                // State 2 then holds it for 51 calls before state 0 hides it.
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
        this.nextStage = -1;
        this.lastStage = -1;
        this.bannerTimer = 0;
        // The break leaves only the inner loop, so a match in a later row overwrites an earlier
        // one. When nothing matches, nextStage stays -1, and drawing and updating skip the banner.
        for (int i = 0; i < this.bulletSpawns.length; i++) {
            for (int j = 0; j < this.bulletSpawns[i].length; j++) {
                if (this.gameCanvas.levelIndex == this.bulletSpawns[i][j]) {
                    this.nextStage = i;
                    this.lastStage = j;
                    this.bannerState = 1;
                    break;
                }
            }
        }
    }

    private void drawGateCost() {
        if (isGateStage(this.gameCanvas.levelIndex)) {
            this.gameCanvas.drawImage(this.gameCanvas.battleField.hudIcons[15], 290, 340, 0, 0, 0);

            // The shown value is the cost divided by 10, so 2010 draws as 201.
            this.gameCanvas.drawNumber(this.unlockCosts[this.currentStageIndex] / 10, 325, 343, 8, 12, this.gameCanvas.battleField.hudIcons[7], 0);
        }
    }

    /**
     * This sets currentStageIndex as a side effect. drawGateCost and handleGateEntry index the
     * cost tables with it, so it must run first on the current level.
     */
    private boolean isGateStage(int level) {
        for (int idx = 0; idx < this.gateStageIds.length; idx++) {
            if (level == this.gateStageIds[idx]) {
                this.currentStageIndex = idx;
                return true;
            }
        }

        return false;
    }

    public final void handleGateEntry() {
        if (InputState.wasPressed(65536)) {
            // If stats[10] is below the entry cost, the insufficient-coins dialog opens and
            // nothing is deducted.
            if (this.gameCanvas.battleField.heroes[0].stats[10] < this.coinCostTable[this.currentStageIndex]) {
                this.gameCanvas.changeState(1012, false);
                this.dialogKind = 1;
                this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionKeys[this.dialogOption], this.dialogFont);
                return;
            }

            this.gameCanvas.pendingLevel = this.gameCanvas.levelIndex;
            this.gameCanvas.state = 999;
            this.gameCanvas.battleField.heroes[0].stats[10] -= this.coinCostTable[this.currentStageIndex];
        } else if (InputState.wasPressed(131072)) {
            this.gameCanvas.pendingLevel = 0;
            this.gameCanvas.state = 999;
        }
    }

    private void drawOptionButtons() {
        this.gameCanvas.drawImage(this.frameImages[41], this.buttonRightPos[0], this.buttonRightPos[1], 3, 0, 0);

        this.gameCanvas.drawImage(this.frameImages[42], this.buttonLeftPos2[0], this.buttonLeftPos2[1], 3, 0, 0);
    }

    private short[] backButtonPos = {320, 43};

    private int[] unlockCosts = {2010, 3010, 3010, 3510, 3510};

    private int[] coinCostTable = {500, 1000, 1500, 2000, 2500};

    boolean bossDefeated = false;

    boolean isMusicOn = false;

    private boolean hasAnySelected() {
        for (int index = 0; index < this.cardStates.length; index++) {
            if (this.cardStates[index] == 1)
                return true;
        }
        return false;
    }

    private short[] buttonRightPos = {225, 328};

    private short[] buttonLeftPos2 = {415, 328};

    private short[] exitPos = {25, 348};

    private short[] exitPos2 = {615, 348};

    // layout entries: image index, x, y, flags
    private short[][] dialogButtons = {{9, -120, 135, 0}, {9, 59, 135, 4}, {10, -67, -150, 0}};

    private short[][] wideDialogButtons = {{9, -320, 155, 0}, {9, 259, 155, 4}, {10, -67, -150, 0}};

    private short[] cursorLayout = {3, -100, -100, 0};

    private short[][] arrowLayout = {{20, -43, -74, 0}, {20, -2, -74, 2}};

    private short[][] panelLayout = {{24, -281, -179, 0}, {8, -313, -169, 0}, {1, -320, -179, 0}, {9, -320, 155, 0},
            {9, 259, 155, 4}};

    /**
     * This field is static so the layout arrays below can use it in their initializers.
     */
    private static int offsetY = 18;

    // layout entries: image index, x, y, flags, width, height
    private short[] promptRect = {27, -59, 130, 0, 118, 15};

    private short[] leftBarRect = {7, (short) (-116 - offsetX), (short) (-6 + offsetY), 0, 125, 22};

    private short[] leftIconRect = {2, (short) (1 - offsetX), (short) (3 + offsetY), 4, 31, 31};

    private short[] rightBarRect = {7, (short) (-9 + offsetX), (short) (-6 + offsetY), 0, 125, 22};

    private short[] rightIconRect = {2, (short) (-30 + offsetX), (short) (1 + offsetY), 0, 31, 31};


    public final void drawExitButtons() {
        this.gameCanvas.drawImage(this.frameImages[41], this.exitPos[0], this.exitPos[1], 3, 0, 0);

        this.gameCanvas.drawImage(this.frameImages[42], this.exitPos2[0], this.exitPos2[1], 3, 0, 0);
    }

    public final void handleConfirmKey() {
        if (InputState.wasPressed(65536))

            this.mode = 2;
    }

    public final void checkBossDefeated() {
        int index = -1;
        for (int idx = 0; idx < this.bossStageIds.length; idx++) {
            if (this.gameCanvas.levelIndex == this.bossStageIds[idx]) {
                // index is 1-based here. enemies and weaponNames are read at index, while
                // bossNames is read at index - 1.
                index = idx + 1;
                break;
            }
        }
        // This fires only while mode is 0. Setting mode to 1 keeps the message from being built
        // again.
        if (index > 0 && this.gameCanvas.battleField.enemies[index].stats[3] <= 0 && this.mode == 0 && this.gameCanvas.state == 555) {
            this.mode = 1;
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText("<3>击败" + this.bossNames[index - 1] + "后，过关抽奖将会出现" + "武器：<4>" + this.weaponNames[index] + "<3>，祝您好运！", 180);
        }
    }

    private String[] weaponNames;

    public final void drawScene() {
        if (this.isPlayerDead && this.heroActor != null)
            this.heroActor.drawFrame(this.gameCanvas, this.heroImages, 320, 180, this.mapFrames, this.mapActions, this.mapAnimations, 0, 0);
    }

    public final void updateScene() {
        if (this.isPlayerDead && this.heroActor != null) {
            this.heroActor.updateAnim(this.mapAnimations);
            if (this.heroActor.finished)
                this.isPlayerDead = false;
        }
    }

    public final void showOpenedMessage() {
        // A rank of 1 at lastIndex suppresses the message.
        if (this.ranks[this.lastIndex] == 1)
            this.finishing = false;
        String desc = null;
        if (this.finishing) {
            // For lastIndex 0 there is no previous row, so the last entry of the last row is used.
            if (this.lastIndex - 1 >= 0) {
                desc = "<0>新开启了<1>" + this.gateNames[this.lastIndex] + "<0>" + "，挑战关：<1>" + this.dialogLines[this.lastIndex - 1][this.dialogLines[this.lastIndex - 1].length - 1];
            } else {
                desc = "<0>新开启挑战关：<1>" + this.dialogLines[this.dialogLines.length - 1][this.dialogLines[this.dialogLines.length - 1].length - 1];
            }
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(desc, this.gameCanvas.dialogPlayer.textSpeed);
        }
    }

    // weighted random pick among the first entries, swapped into the given slot
    private void reorderStages(int slot) {
        int total = 0;
        int[] costs = new int[4];
        int sum = 0;
        for (int k = 0; k < this.battleOrder.length - 2; k++) {
            // An entry equal to 7 is weighed by the stats[9] of enemies[cardTypeId] instead of
            // comboInfo.
            if (this.battleOrder[k] == 7) {
                total += this.gameCanvas.battleField.enemies[this.cardTypeId].stats[9];
            } else {
                total += this.comboInfo[this.battleOrder[k]];
            }
        }
        for (int k = 0; k < this.battleOrder.length - 2; k++) {
            if (this.battleOrder[k] == 7) {
                if (k > 0) {
                    costs[k] = (total - this.gameCanvas.battleField.enemies[this.cardTypeId].stats[9]) / 1000 + costs[k - 1];
                } else {
                    costs[k] = (total - this.gameCanvas.battleField.enemies[this.cardTypeId].stats[9]) / 1000;
                }
                sum += costs[k];
            } else {
                if (k > 0) {
                    costs[k] = (total - this.comboInfo[this.battleOrder[k]]) / 1000 + costs[k - 1];
                } else {
                    costs[k] = (total - this.comboInfo[this.battleOrder[k]]) / 1000;
                }
                sum += costs[k];
            }
        }
        int roll = this.gameCanvas.nextRandom(sum) + 1;
        // The first threshold at or above the roll chooses the entry that is swapped into slot. If
        // no threshold is reached, the order is unchanged.
        for (int j = 0; j < costs.length; j++) {
            if (roll <= costs[j]) {
                int temp = this.battleOrder[slot];
                this.battleOrder[slot] = this.battleOrder[j];
                this.battleOrder[j] = temp;
                break;
            }
        }
    }

    // reads images each preceded by a 4-byte big-endian length; a non-positive length ends the list
    public final void loadImages(Image[] images, String path, int slot) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            this.hitCount = (in.read() & 0xFF) << 24;
            this.hitCount |= (in.read() & 0xFF) << 16;
            this.hitCount |= (in.read() & 0xFF) << 8;
            this.hitCount |= in.read() & 0xFF;
            // At end of stream all four reads return -1. Each masks to 0xFF, giving 0xFFFFFFFF,
            // which is -1 as an int, so the loop ends.
            while (this.hitCount > 0) {
                byte[] buf = new byte[this.hitCount];
                in.read(buf, 0, buf.length);
                images[this.missCount] = Image.createImage(buf, 0, buf.length);
                this.missCount++;
                this.hitCount = (in.read() & 0xFF) << 24;
                this.hitCount |= (in.read() & 0xFF) << 16;
                this.hitCount |= (in.read() & 0xFF) << 8;
                this.hitCount |= in.read() & 0xFF;
            }
            in.close();
            this.missCount = this.hitCount = 0;
        } catch (Exception e) {
            this.missCount = this.hitCount = 0;
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }

    // reads one length-prefixed image starting at the given byte offset
    public final Image loadImageAt(String path, long offset) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            in.skip(offset);
            // The shifts are done in int before widening to long. At end of stream the length
            // becomes -1 and new byte[-1] throws, so the method returns null.
            long byte3 = (in.read() & 0xFF) << 24;
            long byte2 = byte3 | (in.read() & 0xFF) << 16;
            long byte1 = byte2 | (in.read() & 0xFF) << 8;
            long length = byte1 | in.read() & 0xFF;
            byte[] buf = new byte[(int) length];
            in.read(buf, 0, buf.length);
            in.close();
            Image image = Image.createImage(buf, 0, buf.length);
            System.gc();
            Thread.yield();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            System.gc();
        }
    }

    private void applyStageReward() {
        int index;
        switch (this.dialogOption) {
            case 0:
                this.purchaseCount++;
                if (this.purchaseCount >= 4) {
                    this.unlockFlag = 1;
                } else {
                    this.unlockFlag = 0;
                }
                this.gameCanvas.battleField.heroes[0].stats[10] += 10000;
                // Coins are capped at 999999.
                if (this.gameCanvas.battleField.heroes[0].stats[10] >= 999999)
                    this.gameCanvas.battleField.heroes[0].stats[10] = 999999;
                return;
            case 1:
                // Option 1 consumes 4 purchases. unlockFlag stays 1 only while at least 4 remain.
                this.purchaseCount -= 4;
                if (this.purchaseCount >= 4) {
                    this.unlockFlag = 1;
                } else {
                    this.unlockFlag = 0;
                }
                this.gameCanvas.battleField.heroes[0].stats[10] += 50000;
                if (this.gameCanvas.battleField.heroes[0].stats[10] >= 999999)
                    this.gameCanvas.battleField.heroes[0].stats[10] = 999999;
                return;
            case 2:
                this.hpMax = 1;
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Options 3 to 8 deduct the cost of enemies[option - 3] and then fall through into
                // the shared handling for options 9 and 10.
                this.gameCanvas.battleField.heroes[0].stats[10] -= this.gameCanvas.battleField.enemies[this.dialogOption - 3].stats[9];
            case 9:
            case 10:
                index = this.cooldownTimers[6];
                this.gameCanvas.battleField.enemies[index].stats[3]++;
                this.gameCanvas.battleField.refreshUnit(index);
                this.isPlayerDead = true;
                this.animTimer = 0;
                return;
            case 11:
                this.mpMax = 1;
                return;
            case 12:
                break;
            default:
                return;
        }
        // Only option 12 reaches this loop. The first match in ancientIds sets stats[8] from
        // stats[7] for the hero at coinCount and ends the search.
        for (int slot = 0; slot < this.ancientIds.length; slot++) {
            if (this.gameCanvas.battleField.heroes[this.coinCount].stats[50] == this.ancientIds[slot]) {
                this.choiceCode = 1;
                this.gameCanvas.battleField.heroes[this.coinCount].stats[8] = this.gameCanvas.battleField.heroes[this.coinCount].stats[7];
                this.gameCanvas.battleField.applySkill(this.gameCanvas.battleField.heroes[this.coinCount], 1, 0, 0, 0, -1, -1);
                this.gameCanvas.battleField.heroes[this.coinCount].stats[56] = 1;
                return;
            }
        }
    }

    public final void startTutorial() {
        // Option 11 sets mpMax to 1, so this dialog opens at most once while mpMax stays set.
        if (this.gameCanvas.levelIndex == 1 && this.mpMax == 0) {
            this.gameCanvas.changeState(1012, false);
            this.dialogKind = 2;
            this.dialogOption = 11;
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionKeys[this.dialogOption], this.dialogFont);
        }
    }

    public final void onActionConfirm(boolean confirmed) {
        if (confirmed) {
            // When frameCount is 0, options 9 and 10 need repeated confirmations. All other cases
            // apply the reward and save at once.
            if (this.playerProfile.frameCount != 0 || (this.playerProfile.frameCount == 0 && this.dialogOption != 9 && this.dialogOption != 10)) {
                this.dialogKind = 4;
                this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionTexts[this.dialogOption], this.dialogFont);
                applyStageReward();
                this.gameCanvas.saveGame();

            } else {
                // buffer has two entries: option 9 uses index 0 and option 10 uses index 1. The
                // counter stops at 2, so the first confirmation only sets the flag, and from the
                // second on the reward is applied and the game saved.
                if (this.buffer[this.dialogOption - 9] < 2)
                    this.buffer[this.dialogOption - 9] = (byte) (this.buffer[this.dialogOption - 9] + 1);
                switch (this.buffer[this.dialogOption - 9]) {
                    case 0:
                    case 1:
                        this.dialogKind = 2;
                        if (this.dialogOption == 10) {
                            this.isMusicOn = true;
                            applyMusicState();
                        }
                        if (this.dialogOption == 9) {
                            this.bossDefeated = true;
                            applyBossState();
                        }
                        break;
                    default:
                        this.dialogKind = 4;
                        if (this.dialogOption == 10) {
                            this.isMusicOn = true;
                            applyMusicState();
                        }
                        if (this.dialogOption == 9) {
                            this.bossDefeated = true;
                            applyBossState();
                        }
                        this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.actionTexts[this.dialogOption], this.dialogFont);
                        applyStageReward();
                        this.gameCanvas.saveGame();

                        return;
                }

            }
        } else {

            this.dialogKind = 5;
            this.gameCanvas.dialogLines = this.gameCanvas.layoutRichText(this.cancelText, this.dialogFont);
        }
    }

    private void sendStageStat() {
        // Options without a case here skip reporting and are confirmed directly.
        switch (this.dialogOption) {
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

    private void reportStat(int code, int number, String suffix) {
        if (this.playerProfile.frameCount == 0) {
            String[] parts = SmsCodes.getCodes(code);
            // Numbers below 10 get a leading zero, so 5 is sent as "05".
            if (number >= 10) {
                this.inputHandler.sendSms(parts[1], parts[0] + this.playerProfile.getInfo() + " " + suffix + " " + number + " Z600", null);
            } else {
                this.inputHandler.sendSms(parts[1], parts[0] + this.playerProfile.getInfo() + " " + suffix + " " + "0" + number + " Z600", null);
            }
        } else if (this.playerProfile.frameCount == 1) {
            // With frameCount 1 the codes come from codeTable instead of SmsCodes, and the message
            // carries no extra fields.
            String[] parts = this.playerProfile.codeTable.getStrings(number, 58);
            this.inputHandler.sendSms(parts[1], parts[0], null);
        }
    }
}
