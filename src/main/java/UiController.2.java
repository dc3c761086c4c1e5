import javax.microedition.lcdui.Image;

/**
 * Sprite records here hold a frame key at [0] and x,y offsets from the origin at [1] and [2].
 * Six-entry records add width and height at [4] and [5], and those set the clip for bars.
 */
public final class UiController {
	private Image copyrightImage;
	int mode;
	private String[] descList = {""};
	private int currentLevel;
	/**
	 * This holds one byte per sendable option. Index 0 is option 9 and index 1 is option 10.
	 */
	byte[] buffer = new byte[2];
	boolean canRetry;
	boolean bossDefeated = false;
	boolean isMusicOn = false;
	private String[] dialogLines2;
	private String[] noticeLines;
	private short[] backButtonPos = {320, 43};
	private short[] exitPos = {25, 348};
	private short[] exitPos2 = {615, 348};
	private short[][] layoutA = {{9, -120, 135, 0}, {9, 59, 135, 4}, {10, -67, -150, 0}};
	private short[][] layoutB = {{9, -320, 155, 0}, {9, 259, 155, 4}, {10, -67, -150, 0}};
	private short[] cursorData = {3, -100, -100, 0};
	private short[] dialogPos = {3, -70, -100, 0};
	private short[][] buttonsA = {{19, -43, -74, 0}, {19, -2, -74, 2}};
	private short[][] itemSprites = {{6, -66, -12, 0}, {6, -66, 18, 0}, {6, -66, 48, 0}, {45, -26, -7, 0},
			{46, -31, 24, 0}, {47, -31, 54, 0}};
	private short[][] hazardSprites = {{24, -281, -179, 0}, {8, -313, -169, 0}, {1, -320, -179, 0},
			{9, -320, 155, 0}, {9, 259, 155, 4}};
	private short[][] bonusSprites = {{13, -117, 79, 0}};
	private short[][] comboSprites = {{12, -112, -13, 0}, {21, -5, -9, 2}, {21, -85, -10, 0}, {12, 91, -13, 4}};
	private short[][] detailSprites = {{19, -42, -112, 0}, {19, -2, -112, 2}};
	private short[][] effectSprites = {{41, 10, 12, 0}, {41, -93, 12, 0}, {20, -94, 12, 0}, {20, 10, 12, 0},
			{20, -54, 12, 2}, {20, 50, 12, 2}};
	private GameCanvas gameCanvas;
	Image[] frameImages;
	/**
	 * In drawScreen these slots serve as: 0 marker offset index, 2 and 3 menu rows, 4 and 5 cursor
	 * cell, 6 selected card, 7 and 8 grid cell, 9 list row.
	 */
	private int[] cooldownTimers = new int[10];
	private short[][] shopItemsA = {{30, -63, 143, 0, 127, 17}, {44, -50, 145, 0}};
	private short[][] shopItemsB = {{30, -65, 129, 0, 127, 17}, {43, -50, 131, 0}};
	private short[] gaugeSprite = {26, -228, -174, 0, 223, 10};
	private short[] hpGaugeSprite = {25, -228, -144, 0, 223, 7};
	private short[] expGaugeSprite = {51, -228, -158, 0, 223, 7};
	private short[] arrowData = {27, -59, 130, 0, 118, 15};
	private short[][] exitSprites = {{11, -81, 129, 4}, {11, 58, 129, 0}};
	private short[] enemyExpGauge = {28, -59, 144, 0, 118, 15};
	int selectedCard;
	short confirmState;
	short cursorY;
	private boolean finished;
	boolean finishing;
	private int maxUnlocked;
	private Image[] icons;
	private short[][] doorLayout;
	private short[][][] animA;
	private short[][][] animB;
	private SceneRenderer bossActor;
	int selectedStage;
	private short bossTimer;
	private int[] dropChances = {0, 5, 6, 0};
	private int[] ammoSlots = {15, -121, 77, 0, 19, 21};
	private short[] bounds = {14, -117, 82, 0, 232, 12};
	short confirmMode;
	/**
	 * These panel positions are computed once when the object is built. Later changes to maxHeight
	 * or gateOffset do not move them.
	 */
	private short[] confirmPanel = {7, (short) (-116 - maxHeight), (short) (-6 + gateOffset), 0, 125, 22};
	private short[] confirmCursor = {2, (short) (1 - maxHeight), (short) (3 + gateOffset), 4, 31, 31};
	private short defaultHp = 29;
	private short[] cancelPanel = {7, (short) (-9 + maxHeight), (short) (-6 + gateOffset), 0, 125, 22};
	private short[] lockedInfo = {2, (short) (-30 + maxHeight), (short) (1 + gateOffset), 0, 31, 31};
	private boolean active;
	private int dialogChoice;
	int maxCombo = 10;
	private short[] volumeBar = {23, -71, -6, 0, 144, 12};
	int levelIndex;
	private int animFrame;
	private int animCount;
	private short helpTextOffset = 9;
	private short buttonRadius;
	private short[] specialInfo = {2, -115, -90, 0, 31, 31};
	private short[][] emptySlotSprites;
	private int bonusTimer;
	private int comboCount;
	private Image[] cardLabelImages;
	private String[] attributeNames;
	private Image[] cardImages;
	private int pageIndex;
	private short[] buttonOkSprite;
	private short[] buttonCancelSprite;
	private short[] pickupInfoC;
	private short[] statPos;
	short drawPhase;
	private boolean challenging;
	private int effectPage;
	private short shuffleStep;
	short enemyKillCount;
	private short gravityValue;
	private short[] bulletInfoH;
	private short cardTypeId;
	private int difficulty;
	private Image lockedIcon;
	private Image iconImage;
	private Image buttonImage;
	private Image[] itemIcons;
	private Image[] picturesB;
	private Image labelImage;
	private Image bonusLabelImage;
	private Image leftCap;
	private String[] effectNames;
	private int[] battleOrder;
	private int[] cardStates;
	private String[] effectUnits;
	private short[][][] animationFrames;
	int messageKind;
	private String[][] dialogLines;
	private short[] bestIndex;
	private short[] clearedIndex;
	short[] stageStates;
	private short[][] stageIds;
	private int bestTime;
	private int choiceCode;
	int dialogKind;
	int dialogOption;
	private String[] chooseLabels;
	private int chooseIndex;
	private String playerName;
	private String cancelText;
	int dialogFont;
	private short[][] landingSprites;

	/**
	 * Draws the screen for the given state on a 640x360 surface. Most sprites are placed around
	 * the centre 320,180, and each clip change is reset to full screen afterwards. Unknown states
	 * draw nothing.
	 */
	public final void drawScreen(int state) {
		int lineHeight = gameCanvas.font.getHeight() + 3;
		// This is twice the width of 'c'. It serves as the per-character advance when text is
		// appended after a label.
		int doubleCharWidth = gameCanvas.font.charWidth('c') << 1;
		switch (state) {
		case 444: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			int offset = 0;
			// The fill width is proportional to progress. For example, 232 * 3 / 6 = 116.
			// loadTotal must be nonzero, or the division throws ArithmeticException.
			int barWidth = bounds[4] * gameCanvas.loadProgress / gameCanvas.loadTotal;
			drawSprites(levelSpriteData, 320, 180);
			drawSprites(bonusSprites, 320, 180);
			// The clip limits the bar sprite to barWidth pixels so only the filled part shows. It
			// must be reset to the full 640x360 surface before anything else is drawn.
			gameCanvas.setClipRect(bounds[1] + 320, bounds[2] + 180, barWidth,
					bounds[5]);
			drawSprite(bounds, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			// The marker's x moves by barWidth, so it tracks the leading edge of the fill.
			// cooldownTimers[0] must stay within 0..3 to index dropChances.
			gameCanvas.drawImageRegion(
					frameImages[keyOrder[ammoSlots[0]]],
					ammoSlots[1] + barWidth, ammoSlots[2], 0, dropChances[cooldownTimers[0]],
					320, 180);
			String saveHint = "";
			// The saved suffix appears only once the loader reaches step 5 and the live state is
			// still 444.
			if (gameCanvas.loader.step >= 5 && gameCanvas.state == 444) {
				saveHint = "(已保存)";
			}
			gameCanvas.drawText("读取中......" + saveHint, 210, 250,
					15900788, 36);
			return;
		}
		case 555: {
			drawSprites(hazardSprites, 320, 180);
			int hpWidth;
			// The width keeps the share of stats[8] out of stats[7], computed as full minus lost.
			// For example, width 223 with 40 of 100 gives 223 - 223*60/100 = 223 - 133 = 90. When
			// stats[8] is below zero the result goes negative and is clamped to 0. stats[7] must
			// not be zero.
			if ((hpWidth = gaugeSprite[4]
					- gaugeSprite[4]
							* (gameCanvas.battleField.stageNames[0].stats[7]
									- gameCanvas.battleField.stageNames[0].stats[8])
							/ gameCanvas.battleField.stageNames[0].stats[7]) < 0) {
				hpWidth = 0;
			}
			gameCanvas.setClipRect(gaugeSprite[1] + 320, gaugeSprite[2]
					+ 180, hpWidth, gaugeSprite[5]);
			drawSprite(gaugeSprite, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);

			// The coin text starts after the level text, advancing doubleCharWidth per character
			// but one. For example, "等级 12" has length 5, so it starts at 65 + 4*doubleCharWidth.
			String levelStr = "等级 "
					+ gameCanvas.battleField.stageNames[0].stats[18];
			gameCanvas.drawText(levelStr, 65, 51, 14629383, 0);
			gameCanvas
					.drawText(
							"  金币 "
									+ gameCanvas.battleField.stageNames[0].stats[10],
							65 + (levelStr.length() - 1) * doubleCharWidth,
							51, 15641615, 0);
			int expWidth;
			// The threshold is (level-1)*expPerLevel + baseExp, the same value shown as the exp
			// denominator on the stats screen. For example, at level 3 with 50 and 100 the
			// threshold is 200, and 150 exp over 223 px gives 167. Overflow is clamped to full
			// width.
			if ((expWidth = gameCanvas.battleField.stageNames[0].stats[21]
					* hpGaugeSprite[4]
					/ ((gameCanvas.battleField.stageNames[0].stats[18] - 1)
							* gameCanvas.battleField.expPerLevel + gameCanvas.battleField.baseExp)) > hpGaugeSprite[4]) {
				expWidth = hpGaugeSprite[4];
			}
			gameCanvas.setClipRect(hpGaugeSprite[1] + 320, hpGaugeSprite[2]
					+ 180, expWidth, hpGaugeSprite[5]);
			drawSprite(hpGaugeSprite, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			int percentWidth;
			// stats[65] is scaled against 100, so values above 100 are capped at full width.
			if ((percentWidth = gameCanvas.battleField.stageNames[0].stats[65]
					* expGaugeSprite[4] / 100) > expGaugeSprite[4]) {
				percentWidth = expGaugeSprite[4];
			}
			gameCanvas.setClipRect(expGaugeSprite[1] + 320, expGaugeSprite[2]
					+ 180, percentWidth, expGaugeSprite[5]);
			drawSprite(expGaugeSprite, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			// Entry 0 of stageNames supplies the top gauges. A second set of gauges for
			// stageNames[selectedCard] appears only when selectedCard is above 0.
			if (selectedCard > 0) {
				int targetHpWidth;
				if ((targetHpWidth = arrowData[4]
						- arrowData[4]
								* (gameCanvas.battleField.stageNames[selectedCard].stats[7] - gameCanvas.battleField.stageNames[selectedCard].stats[8])
								/ gameCanvas.battleField.stageNames[selectedCard].stats[7]) < 0) {
					targetHpWidth = 0;
				}
				drawSprites(shopItemsA, 320, 180);
				drawSprites(shopItemsB, 320, 180);
				gameCanvas.setClipRect(arrowData[1] + 320, arrowData[2] + 180,
						targetHpWidth, arrowData[5]);
				drawSprite(arrowData, 320, 180);
				gameCanvas.setClipRect(0, 0, 640, 360);
				int targetGaugeWidth;
				// gaugeMax must be nonzero. Values beyond it are capped at the full sprite width.
				if ((targetGaugeWidth = gameCanvas.battleField.stageNames[selectedCard].stats[24]
						* enemyExpGauge[4] / gameCanvas.battleField.gaugeMax) > enemyExpGauge[4]) {
					targetGaugeWidth = enemyExpGauge[4];
				}

				gameCanvas.setClipRect(enemyExpGauge[1] + 320,
						enemyExpGauge[2] + 180, targetGaugeWidth, enemyExpGauge[5]);
				drawSprite(enemyExpGauge, 320, 180);
				gameCanvas.setClipRect(0, 0, 640, 360);
				drawSprites(exitSprites, 320, 180);
			}
			// Level kinds 1, 3 and 4 in column 2 get frameImages[64], aligned to the right edge by
			// subtracting its width.
			if (gameCanvas.mapRenderer.levelInfo[gameCanvas.levelIndex][2] == 1
					|| gameCanvas.mapRenderer.levelInfo[gameCanvas.levelIndex][2] == 4
					|| gameCanvas.mapRenderer.levelInfo[gameCanvas.levelIndex][2] == 3) {
				gameCanvas.drawImage(frameImages[64],
						640 - frameImages[64].getWidth(), 0, 0, 0, 0);
			}
			// The state argument need not equal gameCanvas.state. These three controls only appear
			// when the live state is 555, while the gauges above draw for any caller passing 555.
			if (gameCanvas.state == 555) {
				gameCanvas.drawImage(frameImages[66], 585, 20, 0, 0, 0);
				gameCanvas.drawImage(frameImages[43], exitPos[0], exitPos[1], 3, 0, 0);
				gameCanvas.drawImage(frameImages[44], exitPos2[0], exitPos2[1], 3, 0, 0);
			}
			drawGateCost();
			if (canRetry) {
				drawChoiceDialog(dialogLines2, 72, 100, lineHeight, 16768512,
						false, true);
			}
			if (mode == 1) {
				drawDialog(descList, 72, 85, lineHeight, 16768512,
						false, false);
				gameCanvas.drawTextBlock(cursorData[1] + 20 + 320,
						cursorData[2] - 75 + 100 + 180, 100, true, gameCanvas.dialogLines);
			}
			return;
		}
		case 666:
			if (confirmMode == 0) {
				drawSprites(bossAttackTable, 320, 180);
				// The cursor and panel move down 29 px (defaultHp) per row in cooldownTimers[2].
				// For example, row 2 gives 58 px.
				drawSprite(confirmCursor, 320, 180 + defaultHp
						* cooldownTimers[2]);
				drawSprite(confirmPanel, 320, 180 + defaultHp
						* cooldownTimers[2]);
				drawExitButtons();
				return;
			}
			if (confirmMode == 1) {
				drawSprites(levelSpriteData, 320, 180);
				drawChoiceDialog(dialogLines2, 72, 100, lineHeight, 16768512, false,
						false);
				return;
			}
			return;
		case 1001:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			if (confirmState == 0) {
				bossActor.draw(gameCanvas, icons, 320, 180,
						doorLayout, animA, animB, 0, 0);
				// The marker sits at 205 + 40*selectedStage. For example, stage 3 gives 325. It
				// appears only past maxUnlocked.
				if (selectedStage > maxUnlocked) {
					gameCanvas.drawImage(frameImages[17],
							5 + 40 * selectedStage + 200, 172, 36, 0, 0);
				}

				gameCanvas.drawText("左右拖拽选关，点击确定进入关卡", 320,
						lineHeight + 75, 15608856, 33);
				drawSprites(layoutB, 320, 180);
				gameCanvas.drawImage(frameImages[47],
						backButtonPos[0], backButtonPos[1], 3, 0, 0);
				drawExitButtons();
				if (bossTimer == 1) {
					drawDialog(dialogLines2, 350, 100, lineHeight,
							16768512, false, false);
				}
			} else {
				drawSprites(levelSpriteData, 320, 180);
				drawChoiceDialog(dialogLines2, 72, 100, lineHeight, 16768512, false,
						false);
			}
			if (finished || finishing) {
				// stageLayouts is chosen by dialogPlayer.page, so page must stay below
				// stageLayouts.length. The text block appears only on the last page.
				drawSprites(stageLayouts[gameCanvas.dialogPlayer.page], 320, 180);
				if (gameCanvas.dialogPlayer.page == stageLayouts.length - 1) {
					gameCanvas.drawTextBlock(220, 290, gameCanvas.scrollStep, true,
							gameCanvas.dialogLines);
				}
			}
			return;
		case 1002: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			gameCanvas.drawImage(frameImages[33], backButtonPos[0],
					backButtonPos[1], 3, 0, 0);
			gameCanvas
					.drawText("等级:"
							+ gameCanvas.battleField.stageNames[0].stats[18],
							statPos[0], statPos[1] + 0, 15641615, 0);
			gameCanvas.drawText("生命:"
					+ gameCanvas.battleField.stageNames[0].stats[8]
					+ "/"
					+ gameCanvas.battleField.stageNames[0].stats[7],
					statPos[0], statPos[1] + lineHeight, 15641615, 0);
			gameCanvas
					.drawText(
							"经验:"
									+ gameCanvas.battleField.stageNames[0].stats[21]
									+ "/"
									+ ((gameCanvas.battleField.stageNames[0].stats[18] - 1)
											* gameCanvas.battleField.expPerLevel + gameCanvas.battleField.baseExp),
							statPos[0], statPos[1] + (lineHeight << 1),
							15641615, 0);
			gameCanvas.drawText(
					"攻击:" + gameCanvas.battleField.stageNames[0].stats[5],
					statPos[0], statPos[1] + lineHeight * 3, 15641615, 0);
			String atkStr = "攻击:" + gameCanvas.battleField.stageNames[0].stats[5];
			gameCanvas
					.drawText(
							" +"
									+ gameCanvas.battleField.cards[gameCanvas.battleField.equippedCard].stats[15],
							statPos[0] + (atkStr.length() - 1) * doubleCharWidth,
							statPos[1] + lineHeight * 3, 14629383, 0);
			gameCanvas.drawText(
					"魔攻:" + gameCanvas.battleField.stageNames[0].stats[13],
					statPos[0], statPos[1] + (lineHeight << 2), 15641615, 0);
			String magStr = "魔攻:" + gameCanvas.battleField.stageNames[0].stats[13];
			gameCanvas
					.drawText(
							" +"
									+ gameCanvas.battleField.cards[gameCanvas.battleField.equippedCard].stats[16],
							statPos[0] + (magStr.length() - 1) * doubleCharWidth,
							statPos[1] + (lineHeight << 2), 14629383, 0);
			gameCanvas.drawText(
					"暴击:" + gameCanvas.battleField.stageNames[0].stats[6] + "%",
					statPos[0], statPos[1] + lineHeight * 5, 15641615, 0);
			String critStr = "暴击:" + gameCanvas.battleField.stageNames[0].stats[6]
					+ "%";
			gameCanvas
					.drawText(
							"  +"
									+ gameCanvas.battleField.cards[gameCanvas.battleField.equippedCard].stats[13]
									+ "%",
							statPos[0] + (critStr.length() - 1) * doubleCharWidth,
							statPos[1] + lineHeight * 5, 14629383, 0);
			gameCanvas.drawText(
					"金钱:" + gameCanvas.battleField.stageNames[0].stats[10],
					statPos[0], statPos[1] + lineHeight * 6, 15641615, 0);
			drawOptionButtons();
			return;
		}
		case 1003:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(fieldTiles, 320, 180);
			// Cards sit in a two-column grid. x is 268 + bonusTimer*(i%2) and y is 96 +
			// (i/2)*comboCount. For example, i = 3 lands in column 1, row 1. Labels use y 122 with
			// the same row step.
			for (int i = 0; i < gameCanvas.battleField.cards.length; i++) {
				if (choiceCode == 0) {
					gameCanvas.drawImage(cardImages[gameCanvas.battleField.cards[i].stats[0]], 268
							+ bonusTimer * (i % 2), 96 + i / 2 * comboCount, 3, 0, 0);
				} else if (choiceCode == 1) {
					gameCanvas.drawImage(cardImages[gameCanvas.battleField.cards[i].stats[0]], 268
							+ bonusTimer * (i % 2), 96 + i / 2 * comboCount, 3, 0, 0);
					// Only slots with stats[3] above 0 get a badge 15 px above them. The equipped
					// slot gets buttonImage and the others get iconImage.
					if (gameCanvas.battleField.cards[i].stats[3] > 0) {
						if (gameCanvas.battleField.equippedCard == i)
							gameCanvas.drawImage(buttonImage, 268
									+ bonusTimer * (i % 2), 96 + i / 2 * comboCount
									- 15, 3, 0, 0);
						else
							gameCanvas.drawImage(iconImage, 268
									+ bonusTimer * (i % 2), 96 + i / 2 * comboCount
									- 15, 3, 0, 0);
					}
				}
				// Slots with stats[3] of 0 or less are covered by emptySlotSprites, whatever
				// choiceCode is.
				if (gameCanvas.battleField.cards[i].stats[3] <= 0) {
					drawSprites(emptySlotSprites, 320
							+ bonusTimer * (i % 2), 180 + i / 2 * comboCount);
				}
				if (choiceCode == 0) {
					gameCanvas.drawImage(cardLabelImages[gameCanvas.battleField.cards[i].stats[0]], 268
							+ bonusTimer * (i % 2), 122 + i / 2 * comboCount, 33, 0, 0);
				} else if (choiceCode == 1) {
					gameCanvas.drawImage(cardLabelImages[gameCanvas.battleField.cards[i].stats[0]], 268
							+ bonusTimer * (i % 2), 122 + i / 2 * comboCount, 33, 0, 0);
				}
			}
			// The frame uses the equipped card's grid cell, shifted -80,-110 from the 320,180
			// origin.
			gameCanvas.drawImage(buttonImage, 320 + bonusTimer
					* (gameCanvas.battleField.equippedCard % 2) - 80, 180 + comboCount
					* (gameCanvas.battleField.equippedCard / 2) - 110, 0, 0, 0);
			// The cursor follows column cooldownTimers[4] and row cooldownTimers[5], on the same
			// pitch as the grid.
			drawSprite(specialInfo, 320 + bonusTimer
					* cooldownTimers[4], 180 + comboCount * cooldownTimers[5]);
			if (buttonRadius == 1) {
				drawSprite(cursorData, 320, 180);
				gameCanvas.graphics.setColor(15652216);
				gameCanvas.drawTextBlock(dialogPos[1] + 320 + 20, dialogPos[2]
						+ 35 + 180, 10, false, gameCanvas.dialogLines);
				gameCanvas.drawText("点击屏幕继续", 320, cursorData[2] + 180
						+ 200 - 40, 15652216, 17);
			} else if (buttonRadius == 2) {
				// This write into keyOrder changes which frame itemSprites[3] draws, so it must
				// stay before drawSprites(itemSprites) below. It also persists after this frame.
				if (choiceCode == 1)
					keyOrder[itemSprites[3][0]] = 59;
				else if (choiceCode == 0)
					keyOrder[itemSprites[3][0]] = 53;
				drawSprite(cursorData, 320, 180);
				drawSprites(buttonsA, 320, 180);
				gameCanvas.drawImage(cardImages[cooldownTimers[6]], 320, 133, 3, 0, 0);
				gameCanvas.drawImage(cardLabelImages[cooldownTimers[6]], 320, 155, 3, 0, 0);
				drawSprites(itemSprites, 320, 180);
				drawSprite(buttonOkSprite, 320, 180 + 30
						* pageIndex);
				drawSprite(buttonCancelSprite, 320,
						180 + 30 * pageIndex);
			}
			if (choiceCode == 0)
				gameCanvas.drawImage(frameImages[46], backButtonPos[0],
						backButtonPos[1], 3, 0, 0);
			else if (choiceCode == 1)
				gameCanvas.drawImage(frameImages[59], backButtonPos[0],
						backButtonPos[1], 3, 0, 0);
			drawOptionButtons();
			return;
		case 1005:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			if (drawPhase == 0) {
				int capX = 0;
				int valueX = 0;
				int suffixX = 0;
				drawSprites(layoutA, 320, 180);
				if (shuffleStep == 5 && gravityValue == 0) {
					drawSprites(effectSprites, 320, 180);
				}
				drawSprites(animationFrames[effectPage], 320, 180);
				gameCanvas.drawImage(frameImages[34],
						backButtonPos[0], backButtonPos[1], 3, 0, 0);
				if (shuffleStep == 5
						|| shuffleStep == 4) {
					drawSprite(bulletInfoH, 320 + bonusTimer
							* cooldownTimers[7], 180 + comboCount
							* cooldownTimers[8]);
				}
				if (shuffleStep == 0 || shuffleStep == 5) {
					// The first length-2 entries of battleOrder are regular slots. The last two
					// are bonus slots, drawn by the loop below only when shuffleStep is 5 and
					// gravityValue is 0. A negative cardStates entry hides a slot.
					for (int i = 0; i < battleOrder.length - 2; i++) {
						if (cardStates[i] >= 0) {
							// Kind 7 shows the card picture for cardTypeId. Kind 9 shows only its
							// icon with no value. Kind 8 shows a value without leftCap. Kinds up
							// to 6 show leftCap, then the value, then labelImage.
							if (battleOrder[i] == 7) {
								gameCanvas.drawImage(
										cardImages[cardTypeId], 268
												+ bonusTimer * (i % 2), 96 + i
												/ 2 * comboCount, 3, 0, 0);
								gameCanvas
										.drawImage(
												cardLabelImages[cardTypeId],
												268
														+ bonusTimer
														* (i % 2),
												122 + i / 2 * comboCount,
												33, 0, 0);
							} else {
								gameCanvas.drawImage(itemIcons[battleOrder[i]], 268
										+ bonusTimer * (i % 2), 96 + i / 2 * comboCount, 3, 0, 0);

								if (battleOrder[i] > 6 && battleOrder[i] != 9) {
									// These chained assignments lay out left to right. valueX is
									// the start, and suffixX adds the value picture's width. For
									// kinds up to 6, capX comes first and valueX follows leftCap's
									// width.
									suffixX = (valueX = 238 + bonusTimer * (i % 2))
											+ picturesB[battleOrder[i]].getWidth();
								} else if (battleOrder[i] != 9) {
									suffixX = (valueX = (capX = 238 + bonusTimer * (i % 2))
											+ leftCap.getWidth())
											+ picturesB[battleOrder[i]].getWidth();
								}
								if (battleOrder[i] != 9) {
									gameCanvas.drawImage(
											picturesB[battleOrder[i]], valueX, 122 + i / 2 * comboCount, 36, 0, 0);
									gameCanvas.drawImage(labelImage, suffixX, 122
											+ i / 2 * comboCount, 36, 0, 0);
								}
								if (battleOrder[i] <= 6)
									gameCanvas.drawImage(leftCap, capX, 122
											+ i / 2 * comboCount, 36, 0, 0);
							}
							// A state of 1 shows iconImage. Otherwise, difficulty 2 shows
							// lockedIcon. The two badges use different x offsets.
							if (cardStates[i] == 1) {
								gameCanvas.drawImage(
										iconImage, 250
												+ bonusTimer * (i % 2) + 15,
										90 + i / 2
												* comboCount - 6, 3, 0, 0);
							} else if (difficulty == 2) {
								gameCanvas
										.drawImage(
												lockedIcon,
												268
														+ bonusTimer
														* (i % 2) + 15,
												96 + i / 2 * comboCount - 6,
												3, 0, 0);
							}
						}
					}
				}
				if (shuffleStep == 5 && gravityValue == 0) {
					for (int i = battleOrder.length - 2; i < battleOrder.length; i++) {
						if (cardStates[i] >= 0) {
							int bonusValueX;
							int bonusSuffixX;
							if (battleOrder[i] > 6) {
								bonusSuffixX = (bonusValueX = 238 + bonusTimer * (i % 2))
										+ picturesB[battleOrder[i]].getWidth();
							} else {
								bonusSuffixX = (bonusValueX = (capX = 238 + bonusTimer * (i % 2))
										+ leftCap.getWidth())
										+ picturesB[battleOrder[i]].getWidth();
							}
							gameCanvas.drawImage(itemIcons[battleOrder[i]], 268
									+ bonusTimer * (i % 2), 96 + i / 2 * comboCount, 3, 0, 0);

							gameCanvas.drawImage(
									picturesB[battleOrder[i]], bonusValueX, 122 + i / 2 * comboCount, 36, 0, 0);
							gameCanvas.drawImage(bonusLabelImage, bonusSuffixX, 122
									+ i / 2 * comboCount, 36, 0, 0);

							if (battleOrder[i] <= 6)
								gameCanvas.drawImage(leftCap, capX, 122
										+ i / 2 * comboCount, 36, 0, 0);
							if (cardStates[i] == 1) {
								gameCanvas.drawImage(
										iconImage, 250
												+ bonusTimer * (i % 2) + 15,
										90 + i / 2
												* comboCount - 6, 3, 0, 0);
							} else if (difficulty == 2) {
								gameCanvas
										.drawImage(
												lockedIcon,
												268
														+ bonusTimer
														* (i % 2) + 15,
												96 + i / 2 * comboCount - 6,
												3, 0, 0);
							}
						}
					}
				}
				// The grid index is column + row*2. For example, column 1, row 2 gives 5. It must
				// stay below cardStates.length.
				int cursorIndex = cooldownTimers[7] + (cooldownTimers[8] << 1);
				// The help text needs a visible slot, no challenge and no overlay. Bonus slots
				// always qualify, while regular slots qualify only once shuffleStep reaches 5.
				if ((cardStates[cursorIndex] >= 0 && !challenging)
						&& (gravityValue == 0
								&& (shuffleStep == 5 && cursorIndex < battleOrder.length - 2 || cursorIndex >= battleOrder.length - 2))) {
					gameCanvas.graphics.setColor(11696282);

					gameCanvas.drawTextBlock(190,
							252, 5, false, gameCanvas.dialogLines);
				}
				// Overlays by gravityValue: 2 shows a dialog; 3 or 4 a dialog plus the plan; 5 the
				// notice lines and a continue hint; any other nonzero value a plain dialog.
				if (gravityValue != 0) {
					if (gravityValue == 2) {
						drawDialog(dialogLines2, 72, 100, lineHeight,
								16768512, true, false);
					} else if (gravityValue == 3 || gravityValue == 4) {
						drawDialog(dialogLines2, 72, 100, lineHeight,
								16768512, true, false);
						drawPlan();
					} else if (gravityValue == 5) {
						drawSprite(cursorData, 320, 180);
						gameCanvas.drawLines(noticeLines, 0, noticeLines.length, 55,
								100, 16768512, 0);
						gameCanvas.drawText("点击屏幕继续", 320, cursorData[2] + 180
								+ 200 - 40, 15641615, 17);
					} else {
						drawDialog(dialogLines2, 72, 100, lineHeight,
								16768512, false, false);
					}
				}
				if (enemyKillCount != 0) {
					drawChoiceDialog(dialogLines2, 72, 100, lineHeight,
							16768512, true, false);
					drawPlan();
				}
				gameCanvas.drawText("金币："
						+ gameCanvas.battleField.stageNames[0].stats[10], 320, 300,
						15900788, 17);
				// The shuffle instruction shows until shuffleStep reaches 4.
				if (shuffleStep < 4) {
					gameCanvas.drawText("洗牌后选择一张卡片", 320, 240, 11696282,
							17);
				}
				drawOptionButtons();
				// The challenge overlay is drawn last so it covers the buttons. Its text block
				// appears only on the final page.
				if (challenging) {
					drawSprites(stageLayouts[gameCanvas.dialogPlayer.page], 320, 180);
					if (gameCanvas.dialogPlayer.page == stageLayouts.length - 1) {
						gameCanvas.drawTextBlock(220, 290, gameCanvas.scrollStep,
								true, gameCanvas.dialogLines);
					}
				}
				return;
			}
			if (drawPhase == 1) {
				drawSprites(levelSpriteData, 320, 180);
				drawChoiceDialog(dialogLines2, 72, 90, lineHeight, 16768512, false,
						false);
			}
			return;
		case 1006:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(levelSpriteData, 320, 180);
			if (messageKind == 0) {
				drawChoiceDialog(dialogLines2, 72, 100, lineHeight, 16768512, false,
						false);
			} else if (messageKind == 1 || messageKind == 2) {
				drawDialog(dialogLines2, 395, 100, lineHeight, 16768512, false,
						false);
				return;
			}
			return;
		case 1007: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			int rowHeight = gameCanvas.font.getHeight() + 5;
			drawSprites(layoutA, 320, 180);
			gameCanvas.drawImage(frameImages[47], backButtonPos[0],
					backButtonPos[1], 3, 0, 0);
			for (int i = 0; i < dialogLines[selectedStage].length; i++) {
				int color = 16768512;
				String suffix = "";
				// stageStates is indexed through stageIds, not by row. State 0 reads as not open
				// and state 1 as new. Only other states can show the cleared suffix.
				if (stageStates[stageIds[selectedStage][i]] == 0) {
					color = 15369475;
					suffix = "(未开启)";
				} else if (stageStates[stageIds[selectedStage][i]] == 1) {
					color = 512135;
					suffix = "(新！)";
					// bestIndex overrides the row colour for states 1 and above. For state 0 it
					// never applies.
					if (bestIndex[selectedStage] == i)
						color = 16711680;
				} else {
					if (bestIndex[selectedStage] == i)
						color = 16711680;
					if (clearedIndex[selectedStage] == i) {
						suffix = "(已通过)";
					}
				}
				gameCanvas.drawText(dialogLines[selectedStage][i] + suffix, 220,
						55 + rowHeight * i, color, 0);
			}
			// The pointer's y is 50 + half the font height + rowHeight*cooldownTimers[9], so it
			// follows the list rows.
			gameCanvas.drawImage(
					frameImages[12],
					190,
					50 + gameCanvas.font.getHeight() / 2 + rowHeight
							* cooldownTimers[9], 24, 0, 0);
			drawOptionButtons();
			if (finished) {
				drawSprites(stageLayouts[gameCanvas.dialogPlayer.page], 320, 180);
				if (gameCanvas.dialogPlayer.page == stageLayouts.length - 1) {
					gameCanvas.drawTextBlock(220, 290, gameCanvas.scrollStep,
							true, gameCanvas.dialogLines);
				}
			}
			if (cursorY == 1) {
				drawChoiceDialog(dialogLines2, 72, 100, lineHeight, 16768512,
						false, false);
			} else if (cursorY == 2) {
				drawDialog(dialogLines2, 72, 100, lineHeight, 16768512, false,
						false);
				return;
			}
			return;
		}
		case 1008:
			drawChoiceDialog(dialogLines2, 72, 100, lineHeight, 16768512, true, false);
			gameCanvas.drawImage(cardImages[6], 320, 133, 3, 0, 0);
			gameCanvas.drawImage(cardLabelImages[6], 320, 155, 3, 0, 0);
			return;
		case 1009:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(levelSpriteData, 320, 180);
			drawChoiceDialog(dialogLines2, 72, 100, lineHeight, 16768512, false,
					false);
			return;
		case 1012: {
			int rowHeight = gameCanvas.font.getHeight() + 5;
			gameCanvas.graphics.setColor(16768512);
			drawSprites(levelSpriteData, 320, 180);
			switch (dialogKind) {
			case 1:
				for (int i = 0; i < chooseLabels.length; i++)
					gameCanvas.drawText(chooseLabels[i], 250, 70 + rowHeight * i, 16768512, 0);
				gameCanvas.drawImage(frameImages[12], 258, 70 + gameCanvas.font.getHeight() / 2 + rowHeight
						* chooseIndex, 24, 0, 0);
				if (chooseIndex != 0) {
					gameCanvas.drawTextBlock((640 - dialogFont) / 2, 135, 100, false, gameCanvas.dialogLines);
				}
				drawSprites(landingSprites, 320, 180);
				// At 999999 or more money, a limit notice is added under the choices.
				if (gameCanvas.battleField.stageNames[0].stats[10] >= 999999) {
					gameCanvas.drawText("金钱已达上限，", (640 - dialogFont) / 2 + 10, 200, 16768512, 0);
					gameCanvas.drawText("右软健返回！", (640 - dialogFont) / 2 + 10, 230, 16768512, 0);
				}
				drawOptionButtons();
				return;
			case 2:
				// This reduces to frameCount == 0 with option 9 or 10, so dialogOption - 9 is 0 or
				// 1, which matches the two-byte buffer. For any other option, buffer is never
				// read.
				if (playerProfile.frameCount == 0 && (playerProfile.frameCount != 0 || dialogOption == 9 || dialogOption == 10)) {
					if (buffer[dialogOption - 9] == 0) {
						gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
						// The page counter displays sliderFrame + 1, so it is one-based over
						// itemCount.
						gameCanvas.drawText((sliderFrame + 1) + "/" + itemCount, 320, 320, 15369475, 0);
					} else if (buffer[dialogOption - 9] == 1) {
						if (dialogOption == 9) {
							if (!bossDefeated) {
								gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
								gameCanvas.drawText((sliderFrame + 1) + "/" + itemCount, 320, 320, 15369475, 0);
							} else {
								gameCanvas.drawText("已发送一条", 320, 180, 16768512, 17);
								gameCanvas.drawText("是否发送第二条?", 320, 204, 16768512, 17);
							}
						} else {
							if (!isMusicOn) {
								gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
								gameCanvas.drawText((sliderFrame + 1) + "/" + itemCount, 320, 320, 15369475, 0);
							} else {
								gameCanvas.drawText("已发送一条", 320, 180, 16768512, 17);
								gameCanvas.drawText("是否发送第二条?", 320, 204, 16768512, 17);
							}
						}
					}
				} else {
					gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, cameraY, false, gameCanvas.dialogLines);
					gameCanvas.drawText((sliderFrame + 1) + "/" + itemCount, 320, 320, 15369475, 0);
				}
				// This is the platform Graphics.drawRegion. Its transform comes from
				// spriteOffsets[0][1], and anchor 0 is treated as TOP|LEFT. It appears only from
				// sliderFrame 2 on.
				if (sliderFrame > 1) {
					gameCanvas.graphics.drawRegion(frameImages[62], 0, 0, frameImages[62].getWidth(), frameImages[62].getHeight(), gameCanvas.spriteOffsets[0][1],
							320 - frameImages[62].getWidth() - 3, 330, 0);
				}

				// Options 3 to 8 ask to buy and option 1 to claim. Every other option asks to
				// send.
				if (dialogOption > 2 && dialogOption < 9) {
					gameCanvas.drawText("是否购买", 320, 320, 16768512, 33);
				} else if (dialogOption == 1) {
					gameCanvas.drawText("是否领取", 320, 320, 16768512, 33);
				} else {
					gameCanvas.drawText("是否发送", 320, 320, 16768512, 33);
				}
				drawSprites(landingSprites, 320, 180);
				drawOptionButtons();
				return;
			case 3:
				gameCanvas.drawText(playerName, 320, 180, 16768512, 17);
				return;
			case 4:
				gameCanvas.drawTextBlock((640 - dialogFont) / 2, 35, 100, false, gameCanvas.dialogLines);
				drawSprites(landingSprites, 320, 180);
				gameCanvas.drawText("游戏已保存", 320, 330, 16768512, 33);
				drawOptionButtons();
				return;
			case 5:
				// Option 0 or options above 8 show cancelText. Options 1 to 8 show the dialog text
				// block.
				if (dialogOption == 0 || dialogOption > 8) {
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
		case 1013: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[54],
					backButtonPos[0], backButtonPos[1],
					3, 0, 0);
			gameCanvas.drawImage(cardImages[cooldownTimers[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(cardLabelImages[cooldownTimers[6]], 320, 122, 33, 0, 0);
			int cardLevel;
			// A level of 0 is shown as 1, so derived values never use a level below 1.
			if ((cardLevel = gameCanvas.battleField.cards[cooldownTimers[6]].stats[3]) == 0)
				cardLevel = gameCanvas.battleField.cards[cooldownTimers[6]].stats[3] + 1;
			gameCanvas
					.drawText("等级:" + cardLevel, pickupInfoC[0],
							pickupInfoC[1] + 20, 16768512, 0);
			// The soul cap is level * stats[8].
			int soulMax = cardLevel * gameCanvas.battleField.cards[cooldownTimers[6]].stats[8];
			gameCanvas
					.drawText("附魂:" + gameCanvas.battleField.cards[cooldownTimers[6]].stats[17] + "/" + soulMax,
							pickupInfoC[0], pickupInfoC[1] + 20 + lineHeight,
							16768512, 0);
			// Attack is base + (level-1)*(base*growth/100). The division truncates once per step.
			// For example, base 40 with growth 15 gives a step of 6, so level 3 shows 52.
			gameCanvas
					.drawText(
							"攻击:"
									+ (gameCanvas.battleField.cards[cooldownTimers[6]].stats[4] + (cardLevel - 1)
											* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[4]
													* gameCanvas.battleField.cards[cooldownTimers[6]].stats[5] / 100)),
							pickupInfoC[0], pickupInfoC[1] + 20
									+ (lineHeight << 1), 16768512, 0);
			gameCanvas.drawText(
					"魔攻:"
							+ (gameCanvas.battleField.cards[cooldownTimers[6]].stats[6] + (cardLevel - 1)
									* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[6]
											* gameCanvas.battleField.cards[cooldownTimers[6]].stats[7] / 100)),
					pickupInfoC[0], pickupInfoC[1] + 20 + lineHeight
							* 3, 16768512, 0);
			gameCanvas.drawText(
					"属性:"
							+ attributeNames[gameCanvas.battleField.cards[cooldownTimers[6]].stats[2]],
					pickupInfoC[0], pickupInfoC[1] + 20 + (lineHeight << 2),
					16768512, 0);
			drawOptionButtons();
			return;
		}
		case 1014:
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[55],
					backButtonPos[0], backButtonPos[1],
					3, 0, 0);
			gameCanvas.drawImage(cardImages[cooldownTimers[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(cardLabelImages[cooldownTimers[6]], 320, 122, 33, 0, 0);
			gameCanvas
					.drawText(
							"贪婪" + "+" + gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[1]
									+ ":金钱获得量+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].stats[11],
							pickupInfoC[0], pickupInfoC[1] + lineHeight,
							15369475, 0);
			gameCanvas
					.drawText(
							"傲慢"
									+ "+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[4]
									+ ":攻击力+"
									+ (gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[4] * gameCanvas.battleField.sinBonus[4])
									+ "%",
							pickupInfoC[0], pickupInfoC[1] + (lineHeight << 1),
							15369475, 0);
			gameCanvas
					.drawText(
							"色欲"
									+ "+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[5]
									+ ":魔法攻击力+"
									+ (gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[5] * gameCanvas.battleField.sinBonus[5])
									+ "%",
							pickupInfoC[0], pickupInfoC[1] + lineHeight
									* 3, 15369475, 0);
			gameCanvas
					.drawText(
							"贪食"
									+ "+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[0]
									+ ":吸血值+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].stats[10],
							pickupInfoC[0], pickupInfoC[1] + (lineHeight << 2),
							15369475, 0);
			gameCanvas
					.drawText(
							"暴怒"
									+ "+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[2]
									+ ":暴击率+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].stats[13]
									+ "%",
							pickupInfoC[0], pickupInfoC[1] + lineHeight
									* 5, 15369475, 0);
			gameCanvas
					.drawText(
							"懒惰"
									+ "+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[3]
									+ ":生命上限+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].stats[14]
									+ "%",
							pickupInfoC[0], pickupInfoC[1] + lineHeight
									* 6, 15369475, 0);
			gameCanvas
					.drawText(
							"妒忌"
									+ "+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[6]
									+ ":经验+"
									+ gameCanvas.battleField.cards[cooldownTimers[6]].stats[12]
									+ "%",
							pickupInfoC[0], pickupInfoC[1] + lineHeight
									* 7, 15369475, 0);
			drawOptionButtons();
			return;
		case 1015: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[61],
					backButtonPos[0], backButtonPos[1],
					3, 0, 0);
			gameCanvas.drawImage(cardImages[cooldownTimers[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(cardLabelImages[cooldownTimers[6]], 320, 122, 33, 0, 0);
			int cardLevel;
			if ((cardLevel = gameCanvas.battleField.cards[cooldownTimers[6]].stats[3]) == 0)
				cardLevel = gameCanvas.battleField.cards[cooldownTimers[6]].stats[3] + 1;
			gameCanvas.drawText("等级:" + cardLevel,
					pickupInfoC[0], pickupInfoC[1] + 15, 11696282, 0);
			int soulMax = cardLevel * gameCanvas.battleField.cards[cooldownTimers[6]].stats[8];
			gameCanvas
					.drawText("附魂:" + gameCanvas.battleField.cards[cooldownTimers[6]].stats[17] + "/" + soulMax,
							pickupInfoC[0], pickupInfoC[1] + 20 + lineHeight,
							11696282, 0);
			gameCanvas
					.drawText(
							"攻击:"
									+ (gameCanvas.battleField.cards[cooldownTimers[6]].stats[4] + (cardLevel - 1)
											* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[4]
													* gameCanvas.battleField.cards[cooldownTimers[6]].stats[5] / 100)),
							pickupInfoC[0], pickupInfoC[1] + 20
									+ (lineHeight << 1), 11696282, 0);
			gameCanvas.drawText(
					"魔攻:"
							+ (gameCanvas.battleField.cards[cooldownTimers[6]].stats[6] + (cardLevel - 1)
									* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[6]
											* gameCanvas.battleField.cards[cooldownTimers[6]].stats[7] / 100)),
					pickupInfoC[0], pickupInfoC[1] + 20 + lineHeight
							* 3, 11696282, 0);
			gameCanvas.drawText(
					"属性:"
							+ attributeNames[gameCanvas.battleField.cards[cooldownTimers[6]].stats[2]],
					pickupInfoC[0], pickupInfoC[1] + 20 + (lineHeight << 2),
					11696282, 0);
			for (int i = 0; i < 4; i++)
				gameCanvas.drawImage(frameImages[62], 350, pickupInfoC[1]
						+ 20 + lineHeight * i, 0, 0, 0);
			// the two bonus slots at the end of the row raise the level by 9 instead of 1
			int levelGain = 1;
			if ((cooldownTimers[7]) + (cooldownTimers[8] << 1) >= battleOrder.length - 2) {
				levelGain = 9;
			}
			// The preview adds levelGain to the level. The grid index matches the one used for the
			// shop grid.
			gameCanvas.drawText("" + (cardLevel + levelGain), 350
					+ frameImages[62].getWidth() + 5, pickupInfoC[1] + 20, 12046488, 0);
			gameCanvas
					.drawText("附魂:" + gameCanvas.battleField.cards[cooldownTimers[6]].stats[17] + "/"
							+ (soulMax + levelGain * gameCanvas.battleField.cards[cooldownTimers[6]].stats[8]), 350
							+ frameImages[62].getWidth() + 5, pickupInfoC[1]
							+ 15 + lineHeight, 12046488, 0);
			// The preview adds levelGain steps. For example, 52 + 9*6 = 106 for a bonus slot at
			// level 3.
			gameCanvas
					.drawText(
							"攻击:"
									+ (gameCanvas.battleField.cards[cooldownTimers[6]].stats[4]
											+ (cardLevel - 1)
											* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[4]
													* gameCanvas.battleField.cards[cooldownTimers[6]].stats[5] / 100) + levelGain
											* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[4]
													* gameCanvas.battleField.cards[cooldownTimers[6]].stats[5] / 100)),
							350 + frameImages[62].getWidth() + 5,
							pickupInfoC[1] + 15 + (lineHeight << 1), 12046488,
							0);
			gameCanvas
					.drawText(
							"魔攻:"
									+ (gameCanvas.battleField.cards[cooldownTimers[6]].stats[6]
											+ (cardLevel - 1)
											* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[6]
													* gameCanvas.battleField.cards[cooldownTimers[6]].stats[7] / 100) + levelGain
											* (gameCanvas.battleField.cards[cooldownTimers[6]].stats[6]
													* gameCanvas.battleField.cards[cooldownTimers[6]].stats[7] / 100)),
							350 + frameImages[62].getWidth() + 5,
							pickupInfoC[1] + 15 + lineHeight * 3, 12046488,
							0);
			gameCanvas.drawText("是否升级", 320, 280, 10272975, 17);
			drawOptionButtons();
			if (bestTime == 1 || bestTime == 2 || bestTime == 3) {
				drawDialog(dialogLines2, 360, 100, lineHeight, 16768512,
						false, false);
			}
			return;
		}
		case 1016: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			int slot = cooldownTimers[7] + (cooldownTimers[8] << 1);
			drawSprites(layoutA, 320, 180);
			drawSprites(detailSprites, 320, 180);
			gameCanvas.drawImage(frameImages[61],
					backButtonPos[0], backButtonPos[1],
					3, 0, 0);
			gameCanvas.drawImage(cardImages[cooldownTimers[6]], 320, 96, 3, 0, 0);
			gameCanvas.drawImage(cardLabelImages[cooldownTimers[6]], 320, 122, 33, 0, 0);
			int effectValue = 0;
			String unit = "%";
			// Kinds 0 and 1 are plain numbers. The rest are percentages. Kinds 4 and 5 are
			// sinLevels*sinBonus. Kinds above 6 leave the value at 0.
			switch (battleOrder[slot]) {
			case 0:
				effectValue = gameCanvas.battleField.cards[cooldownTimers[6]].stats[10];
				unit = "";
				break;
			case 1:
				effectValue = gameCanvas.battleField.cards[cooldownTimers[6]].stats[11];
				unit = "";
				break;
			case 2:
				effectValue = gameCanvas.battleField.cards[cooldownTimers[6]].stats[13];
				break;
			case 3:
				effectValue = gameCanvas.battleField.cards[cooldownTimers[6]].stats[14];
				break;
			case 4:
				effectValue = gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[4] * gameCanvas.battleField.sinBonus[4];
				break;
			case 5:
				effectValue = gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[5] * gameCanvas.battleField.sinBonus[5];
				break;
			case 6:
				effectValue = gameCanvas.battleField.cards[cooldownTimers[6]].stats[12];
				break;
			default:
				break;
			}
			gameCanvas.drawText(effectNames[battleOrder[slot]]
					+ "+" + gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[battleOrder[slot]]
					+ "："
					+ effectUnits[battleOrder[slot]] + "+" + effectValue + unit,
					pickupInfoC[0], pickupInfoC[1] + 20, 11696282, 0);
			gameCanvas.drawImageRegion(frameImages[62], 320, pickupInfoC[1]
					+ 25 + lineHeight, 0, 5, 0, 0);
			// Regular slots add one level and the last two slots add nine.
			int levelGain;
			if (slot < battleOrder.length - 2)
				levelGain = 1;
			else
				levelGain = 9;
			// The preview adds sinBonus[kind] per level gained. For example, kind 4 at level 2
			// with bonus 5 goes from 10% to 15%, or to 55% from a bonus slot.
			gameCanvas.drawText(effectNames[battleOrder[slot]]
					+ "+"
					+ (gameCanvas.battleField.cards[cooldownTimers[6]].sinLevels[battleOrder[slot]] + levelGain)
					+ "：" + effectUnits[battleOrder[slot]] + "+"
					+ (effectValue + gameCanvas.battleField.sinBonus[battleOrder[slot]] * levelGain) + unit,
					pickupInfoC[0], pickupInfoC[1] + 30
							+ frameImages[62].getWidth() + lineHeight, 12046488,
					0);
			gameCanvas.drawText("是否附魂", 320, 280, 10272975, 17);
			drawOptionButtons();
			if (bestTime == 1 || bestTime == 3) {
				drawDialog(dialogLines2, 352, 100, lineHeight, 16768512,
						false, false);
			} else if (bestTime == 2) {
				drawDialog(dialogLines2, 270, 100, lineHeight, 16768512,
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
			gameCanvas.drawTextBlock(50, 70, helpTextOffset, false, gameCanvas.dialogLines);
			gameCanvas.drawText((animFrame + 1) + "/" + animCount, 320, 300, 15369475, 0);
			gameCanvas.drawImage(frameImages[39], backButtonPos[0],
					backButtonPos[1], 3, 0, 0);
			drawOptionButtons();
			gameCanvas.graphics.setColor(16777215);
			gameCanvas.graphics.fillRect(640 - copyrightImage.getWidth() - 206,
					360 - copyrightImage.getHeight() - 60,
					copyrightImage.getWidth(), copyrightImage.getHeight());
			gameCanvas.drawImageRegion(copyrightImage, 0, 0, 0, 0,
					640 - copyrightImage.getWidth() - 206,
					360 - copyrightImage.getHeight() - 60);
			return;
		case 1117: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			drawSprites(layoutA, 320, 180);
			gameCanvas.graphics.setColor(15369475);
			int rowHeight = gameCanvas.font.getHeight() + 3;
			// The loop bound uses this creditsLines but reads gameCanvas.ui.creditsLines, so the
			// two must be the same length.
			for (int i = 0; i < creditsLines.length; i++) {
				gameCanvas.drawText(gameCanvas.ui.creditsLines[i], 220, 70 + rowHeight * i, 15369475, 0);
			}
			gameCanvas.drawText("1/1", 320, 320, 15369475, 0);
			gameCanvas.drawImage(frameImages[40], backButtonPos[0],
					backButtonPos[1], 3, 0, 0);
			drawOptionButtons();
			return;
		}
		case 1124:
			drawSprites(enemyAttackTable, 320, 180);
			// The same row step applies here, driven by cooldownTimers[3].
			drawSprite(lockedInfo, 320, 180
					+ defaultHp * cooldownTimers[3]);
			drawSprite(cancelPanel, 320,
					180 + defaultHp * cooldownTimers[3]);
			drawExitButtons();
			if (dialogChoice == 1) {
				drawDialog(dialogLines2, 375, 100, lineHeight, 16768512,
						false, false);
			}
			// Both dialogs can show together. The active one is drawn later, so it lies on top.
			if (active) {
				drawDialog(dialogLines2, 390, 100, lineHeight, 16768512,
						false, false);
			}
			return;
		case 2222: {
			gameCanvas.drawImage(frameImages[65], 0, 0, 0, 0, 0);
			int offset = 0;
			int volume;
			// The width is levelIndex*144*maxCombo/100. With maxCombo 10, each step of levelIndex
			// fills a tenth. For example, 5 gives 72. The width is capped at 144.
			if ((volume = levelIndex * volumeBar[4] * maxCombo / 100) > volumeBar[4])
				volume = volumeBar[4];
			drawSprites(layoutA, 320, 180);
			drawSprites(comboSprites, 320, 180);
			gameCanvas.setClipRect(
					volumeBar[1] + 320,
					volumeBar[2] + 180,
					volume,
					volumeBar[5]);
			drawSprite(volumeBar, 320, 180);
			gameCanvas.setClipRect(0, 0, 640, 360);
			gameCanvas.drawImage(frameImages[38],
					backButtonPos[0], backButtonPos[1],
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

}
