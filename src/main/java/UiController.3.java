import javax.microedition.lcdui.Image;

/**
 * Routes key presses for the screen whose number is in gameCanvas.state. Each screen keeps its own
 * cursor in cursors[] and its own dialog flags. Most branches act on the first matching key and
 * stop.
 */
public final class UiController {
   int menuIndex;
   private Image bgImage;
   private int weaponPickMode;
   int frameCounter;
   private String[] blankLabels = {""};
   private int upgradeMode;
   private int[] stageCodes = {2010, 3010, 3010, 3510, 3510};
   boolean challengeFailed;
   /**
    * Entry fees indexed by gateCostIndex, which must stay in 0..4. The same entry is shown in the
    * challenge prompt and in the retry message on the pay screen. It is also the amount deducted
    * from unit 0's stats[10].
    */
   private int[] gateCosts = {500, 1000, 1500, 2000, 2500};
   private int gateCostIndex;
   boolean optionOn = false;
   boolean extraOn = false;
   private String[] popupText;
   private String[] noticeLines;
   private short[] panelSize = {320, 43};
   private short[] panelPos = {225, 328};
   private short[][] layoutA = {{9, -120, 135, 0}, {9, 59, 135, 4}, {10, -67, -150, 0}};
   private short[][] layoutB = {{9, -320, 155, 0}, {9, 259, 155, 4}, {10, -67, -150, 0}};
   private short[][] arrowLayout = {{20, -43, -74, 0}, {20, -2, -74, 2}};
   private short[][] hazardSprites = {{24, -281, -179, 0}, {8, -313, -169, 0}, {1, -320, -179, 0}, {9, -320, 155, 0},
         {9, 259, 155, 4}};
   private static int maxHeight = 200;
   private GameCanvas gameCanvas;
   Image[] frameImages;
   /**
    * Slots used here: [2] the menu in 666, [3] the menu in 1124, [4]/[5] column (0..1) and row
    * (0..3) of the weapon grid, [6] the chosen weapon index, [7]/[8] column and row of the shop
    * cards, [9] the stage in 1007. [0] and [1] are not touched in this method.
    */
   private int[] cursors = new int[10];
   private short[][][] stageLayouts;
   private boolean rewardTaken;
   private short[] titleRect = {28, -59, 144, 0, 118, 15};
   short exitConfirm;
   short challengeConfirm;
   private boolean storyPlaying;
   private short storyStep;
   short storyShown;
   boolean chapterClearPending;
   /**
    * One flag per chapter, matching the 0..4 range of chapterCursor. It is set to 1 when a pending
    * chapter-clear story finishes.
    */
   short[] chapterCleared = new short[5];
   private int unlockedChapter;
   int chapterCursor;
   private short lockedNotice;
   private int[] dropChances = {0, 5, 6, 0};
   private short[] dialogRect = {14, -117, 82, 0, 232, 12};
   short quitConfirm;
   private int pauseMenuMax = 4;
   /**
    * maxHeight is static and already 200 here, so the second value is -30 + 200 = 170. Each value
    * is cast to short, so the sums must stay within -32768..32767.
    */
   private short[] badgeRect = {2, (short)(-30 + UiController.maxHeight), (short)(1 + UiController.screenOffset), 0, 31, 31};
   private int shopMenuMax = 4;
   private boolean lockedFeatureNotice;
   private int openedNotice;
   /**
    * Output volume is volumeLevel * (100 / volumeSteps) with integer division. At 10 steps each
    * step is 10, so level 7 gives 70. A count that does not divide 100 tops out below 100: 3 steps
    * give 33 each and 99 at most.
    */
   int volumeSteps = 10;
   int volumeLevel;
   private int helpPage;
   private int helpPageCount;
   private short helpScrollStep = 9;
   private int aboutPage;
   private short aboutScrollStep = 9;
   /**
    * 0 shows the weapon grid, 1 a text page closed by confirm, 2 the three-entry action menu
    * driven by weaponActionCursor (0..2).
    */
   private short weaponDialogState;
   private String[] weaponNames;
   private int weaponActionCursor;
   short shopExitConfirm;
   private boolean shopStoryPlaying;
   private String[] shopStoryTexts;
   private short shopStoryIndex;
   short shopVisited;
   /**
    * [0] selects the price table and [1] holds the card type. For [0], 0 means cardPrices, or the
    * offered weapon's stats[9] when [1] is 7; 1 means premiumPrices. The array must exist before
    * shop input arrives; leaving the shop replaces it with a fresh zeroed array.
    */
   private int[] pendingPurchase;
   private int shopEntryCount;
   private short shopPhase;
   /**
    * 0: no prompt. 1: a price is shown and confirm pays. 2: a weapon was just gained and confirm
    * opens the weapon grid.
    */
   short purchaseState;
   /**
    * 0: none. 2: slot already used. 3: dismissing marks the slot used. 4: an effect was granted
    * and confirm opens the weapon grid to apply it. 5: shows noticeLines. Any non-zero value
    * blocks card navigation.
    */
   private short noticeState;
   private short offeredWeapon;
   /**
    * Every shown and charged shop price is divided by this, so it must be non-zero before shop
    * input. A type 9 card sets it to 2 and leaving the shop resets it to 1. Division truncates:
    * 999 / 2 charges 499.
    */
   private int priceDivisor;
   private String[] shopLabels;
   private String[] cardEffects;
   private short[] cardPrices;
   private int[] slotCardTypes;
   /**
    * Per slot: -1 once the reward is used up. 1 when it was granted but still has to be applied on
    * the weapon grid; choosing it again reopens that grid without charging. Any other non-negative
    * value while it can still be bought.
    */
   private int[] slotStates;
   private String[] premiumEffects;
   private int[] premiumPrices;
   private int shopRound;
   private int shopRoll;
   private int shopOffset;
   short[] iconIds;
   short reviveFlag;
   private short[] reviveTypes;
   short[] reviveCosts;
   String[] reviveNames;
   int reviveStep;
   int deadUnitIndex;
   private String[][] dialogTexts;
   short[] stageUnlocked;
   /**
    * Stage ids per chapter, indexed by chapterCursor and cursors[9]. Each id also indexes
    * stageUnlocked.
    */
   private short[][] chapterStages;
   private int resultState;
   private int weaponMenuMode;
   int featureOpened;
   int payStep;
   int payItem;
   private String[] payOptions;
   private int rewardAvailable;
   private int payCursor;
   String[] payTexts;
   int payTextWidth;
   private int payPage;
   private int payPageCount;
   private int payScrollStep;
   private long skillStartTime;
   private long skillElapsed;
   ScreenHandler subScreen;

   // Handles the pressed keys for the given screen state.
   public final void handleInput(int state) {
      // "break outer" leaves the whole dispatch. A plain break inside a nested switch only leaves
      // that switch.
      outer: switch(state) {
         case 555:
            if(Input.isPressed(65536)) {
               gameCanvas.state = 666;
               cursors[2] = 0;
               return;
            }
            if(Input.isPressed(131072)) {
               gameCanvas.state = 1124;
               return;
            }
            // The skill key is ignored while unit 0's stats[12] is in 20..30 or equals 8. A press
            // while the skill is active cancels it and clears both timers instead of starting
            // another.
            if(Input.isPressed(128) && (gameCanvas.battleField.units[0].stats[12] < 20 || gameCanvas.battleField.units[0].stats[12] > 30)
                  && gameCanvas.battleField.units[0].stats[12] != 8) {
               if(gameCanvas.battleField.skillActive) {
                  skillStartTime = 0L;
                  skillElapsed = 0L;
                  gameCanvas.battleField.skillActive = false;
                  gameCanvas.battleField.skillCasting = false;
                  return;
               }
               // Starting needs stats[65] of at least 30, and nothing is deducted here. The effect
               // is placed at stats[0] + stats[2] / 2 and stats[1]; for example 100 + 40 / 2 =
               // 120.
               if(gameCanvas.battleField.units[0].stats[65] >= 30) {
                  gameCanvas.battleField.skillActive = true;
                  gameCanvas.battleField.addEffect(0, 1, 1, gameCanvas.battleField.units[0].stats[0] + gameCanvas.battleField.units[0].stats[2] / 2, gameCanvas.battleField.units[0].stats[1],
                        gameCanvas.battleField.units[0].stats[11], 0, 0);
                  gameCanvas.battleField.skillPhase = 1;
                  gameCanvas.battleField.setAction(gameCanvas.battleField.units[0], 39, 0, 0, 0, 0, -1);
                  gameCanvas.battleField.skillCount = 1;
                  skillStartTime = System.currentTimeMillis();
                  return;
               }
            }
            break;
         case 666:
            if(quitConfirm == 0) {
               if(Input.isPressed(131072)) {
                  gameCanvas.state = 555;
                  cursors[2] = 0;
                  return;
               }
               // Up and down wrap over pauseMenuMax + 1 entries, 0..4 by default.
               if(Input.isPressed(4100)) {
                  cursors[2]--;
                  if(cursors[2] < 0) {
                     cursors[2] = pauseMenuMax;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(8448)) {
                  cursors[2]++;
                  if(cursors[2] > pauseMenuMax) {
                     cursors[2] = 0;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(327712)) {
                  // Entries 0..3 act at once. Entry 4 only raises the confirmation that the
                  // quitConfirm == 1 branch below answers.
                  switch(cursors[2]) {
                     case 0:
                        gameCanvas.state = 555;
                        cursors[2] = 0;
                        break outer;
                     case 1:
                        // Same exit as revive step 2: the loader with target 0 and stage 0.
                        gameCanvas.loadTarget = 0;
                        gameCanvas.state = 999;
                        gameCanvas.stageId = 0;
                        break outer;
                     case 2:
                        gameCanvas.changeState(2222, false);
                        break outer;
                     case 3:
                        gameCanvas.changeState(1115, false);
                        gameCanvas.textLines = gameCanvas.wrapText(helpText, 560);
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
               if(Input.isPressed(327712)) {
                  gameCanvas.loadTarget = 1123;
                  gameCanvas.state = 999;
                  quitConfirm = 0;
                  return;
               }
               if(Input.isPressed(131072)) {
                  quitConfirm = 0;
                  return;
               }
            }
            break;
         case 1001:
            // Chapter input is taken only while no story plays. While one plays, the branch at the
            // end of this case pages it.
            if(!storyPlaying && !chapterClearPending) {
               if(exitConfirm == 0) {
                  if(lockedNotice == 0) {
                     // Unlike the menus, the chapter cursor clamps at 0 and 4 instead of wrapping.
                     if(Input.isPressed(16400)) {
                        chapterCursor--;
                        if(chapterCursor < 0) {
                           chapterCursor = 0;
                           return;
                        }
                        break;
                     }
                     if(Input.isPressed(32832)) {
                        chapterCursor++;
                        if(chapterCursor > 4) {
                           chapterCursor = 4;
                           return;
                        }
                        break;
                     }
                     // 327680 is 327712 without the 32 bit, so this confirm accepts fewer keys
                     // than the other screens. Chapters above unlockedChapter only raise the
                     // notice.
                     if(Input.isPressed(327680)) {
                        if(chapterCursor <= unlockedChapter) {
                           gameCanvas.state = 1007;
                           lockedNotice = 0;
                           // storyShown is set to 1 here, so this story starts only while it is
                           // still 0.
                           if(storyShown == 0 && !storyPlaying) {
                              storyPlaying = true;
                              storyStep = 0;
                              storyShown = 1;
                              gameCanvas.textLines = gameCanvas.wrapText(storyTexts[0], gameCanvas.story.textWidth);
                              return;
                           }
                           break;
                        }
                        lockedNotice = 1;
                        setMessage(new String[]{"\u5c1a\u672a\u5f00\u542f"});
                        return;
                     }
                     if(Input.isPressed(131072)) {
                        exitConfirm = 1;
                        setMessage(new String[]{"\u662f\u5426\u9000\u51fa"});
                        return;
                     }
                     break;
                  }
                  if(lockedNotice == 1 && Input.isPressed(327712)) {
                     lockedNotice = 0;
                     return;
                  }
                  break;
               }
               if(exitConfirm == 1) {
                  if(Input.isPressed(327680)) {
                     exitConfirm = 0;
                     gameCanvas.loadTarget = 1123;
                     gameCanvas.state = 999;
                     return;
                  }
                  if(Input.isPressed(131072)) {
                     exitConfirm = 0;
                     return;
                  }
               }
               break;
            }
            // Pages advance only once the story animation sits on its last frame. When
            // scrollOffset passes the last page, the story ends. A pending chapter clear is
            // recorded before saveData so the save includes it.
            if(gameCanvas.story.frame == storyFrames.length - 1 && Input.isPressed(327712)) {
               gameCanvas.scrollOffset += gameCanvas.scrollStep;
               if(gameCanvas.scrollOffset > gameCanvas.pages.length - 1) {
                  if(chapterClearPending) {
                     chapterCleared[chapterCursor] = 1;
                     gameCanvas.saveData();
                  }
                  gameCanvas.scrollOffset = 0;
                  storyPlaying = false;
                  chapterClearPending = false;
                  gameCanvas.story.frame = 0;
                  return;
               }
            }
            break;
         case 1002:
            if(Input.isPressed(196608)) {
               gameCanvas.state = 1124;
               return;
            }
            break;
         case 1003:
            if(weaponDialogState == 0) {
               // Grid input depends on the screen it was opened from. From 1005 it picks a weapon
               // to apply a shop card to. From 1124 or 1008 it follows weaponMenuMode. From any
               // other screen the grid ignores keys here.
               if(gameCanvas.stateStack[0] != 1124 && gameCanvas.stateStack[0] != 1008) {
                  if(gameCanvas.stateStack[0] == 1005) {
                     if(Input.isPressed(131072)) {
                        gameCanvas.restoreState();
                        cursors[4] = 0;
                        cursors[5] = 0;
                        cursors[6] = 0;
                        payStep = 0;
                        weaponPickMode = 0;
                        updateShopInfo();
                        return;
                     }
                     if(Input.isPressed(327712)) {
                        // Grid cell to weapon index is column + row * 2. Column 1 on row 2 gives
                        // 5, and the full range is 0..7.
                        cursors[6] = cursors[4] + (cursors[5] << 1);
                        weaponMenuMode = 0;
                        // Pick mode 0 takes only a weapon with stats[3] above 0. It sends it to
                        // the level screen (1015) when upgradeMode is 1, or the enchant screen
                        // (1016) when it is 0. Other weapons show their description.
                        if(weaponPickMode == 0) {
                           if(gameCanvas.battleField.weapons[cursors[6]].stats[3] <= 0) {
                              weaponDialogState = 1;
                              gameCanvas.textLines = gameCanvas.wrapText(weaponDescriptions[cursors[6]], 120);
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
                        // Pick mode 1 follows a weapon gain: a weapon with stats[3] above 0 opens
                        // the action menu.
                        if(weaponPickMode == 1) {
                           if(gameCanvas.battleField.weapons[cursors[6]].stats[3] > 0) {
                              weaponDialogState = 2;
                              return;
                           }
                           weaponDialogState = 1;
                           gameCanvas.textLines = gameCanvas.wrapText(weaponDescriptions[cursors[6]], 120);
                           return;
                        }
                        break;
                     }
                     if(Input.isPressed(16400)) {
                        cursors[4]--;
                        if(cursors[4] < 0) {
                           cursors[4] = 1;
                           return;
                        }
                        break;
                     }
                     if(Input.isPressed(32832)) {
                        cursors[4]++;
                        if(cursors[4] > 1) {
                           cursors[4] = 0;
                           return;
                        }
                        break;
                     }
                     if(Input.isPressed(4100)) {
                        cursors[5]--;
                        if(cursors[5] < 0) {
                           cursors[5] = 3;
                           return;
                        }
                        break;
                     }
                     if(Input.isPressed(8448)) {
                        cursors[5]++;
                        if(cursors[5] > 3) {
                           cursors[5] = 0;
                           return;
                        }
                     }
                  }
                  break;
               }
               // Back returns to 1124 through restoreState; from 1008 it switches to 555 instead.
               if(Input.isPressed(131072)) {
                  if(gameCanvas.stateStack[0] == 1124) {
                     gameCanvas.restoreState();
                  } else {
                     gameCanvas.changeState(555, true);
                  }
                  cursors[4] = 0;
                  cursors[5] = 0;
                  cursors[6] = 0;
                  payStep = 0;
                  return;
               }
               if(Input.isPressed(16400)) {
                  cursors[4]--;
                  if(cursors[4] < 0) {
                     cursors[4] = 1;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(32832)) {
                  cursors[4]++;
                  if(cursors[4] > 1) {
                     cursors[4] = 0;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(4100)) {
                  cursors[5]--;
                  if(cursors[5] < 0) {
                     cursors[5] = 3;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(8448)) {
                  cursors[5]++;
                  if(cursors[5] > 3) {
                     cursors[5] = 0;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(327712)) {
                  cursors[6] = cursors[4] + (cursors[5] << 1);
                  // In mode 0, weapons with stats[3] above 0 open the action menu and others show
                  // their description. Mode 1, set by the 1124 menu, is reversed: only weapons at
                  // 0 or below open the menu.
                  if(weaponMenuMode == 0) {
                     if(gameCanvas.battleField.weapons[cursors[6]].stats[3] > 0) {
                        weaponDialogState = 2;
                        return;
                     }
                     weaponDialogState = 1;
                     gameCanvas.textLines = gameCanvas.wrapText(weaponDescriptions[cursors[6]], 120);
                     return;
                  }
                  if(weaponMenuMode == 1) {
                     if(gameCanvas.battleField.weapons[cursors[6]].stats[3] <= 0) {
                        weaponDialogState = 2;
                        return;
                     }
                     weaponDialogState = 1;
                     gameCanvas.textLines = gameCanvas.wrapText("\u8be5\u6b66\u5668\u5df2\u83b7\u5f97", 120);
                     return;
                  }
               }
               break;
            }
            if(weaponDialogState == 1) {
               if(Input.isPressed(327712)) {
                  weaponDialogState = 0;
                  return;
               }
               break;
            }
            if(weaponDialogState == 2) {
               if(Input.isPressed(4100)) {
                  weaponActionCursor--;
                  if(weaponActionCursor < 0) {
                     weaponActionCursor = 2;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(8448)) {
                  weaponActionCursor++;
                  if(weaponActionCursor > 2) {
                     weaponActionCursor = 0;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(327712)) {
                  switch(weaponActionCursor) {
                     case 0:
                        if(weaponMenuMode == 1) {
                           gameCanvas.changeState(1012, false);
                           payStep = 2;
                           // The pay item is the weapon index + 3, so cells 0..7 give 3..10. Only
                           // 3..8 take the weapon-price branch of pay step 2.
                           payItem = cursors[6] + 3;
                           gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                           break;
                        }
                        if(weaponMenuMode == 0) {
                           // Equipping replaces the slot grid with an empty 15 x 10 array and sets
                           // equippedWeapon before resetEquipment and refreshWeapon run.
                           gameCanvas.battleField.slotGrid = new int[15][10];
                           gameCanvas.battleField.equippedWeapon = cursors[6];
                           gameCanvas.battleField.resetEquipment();
                           gameCanvas.battleField.refreshWeapon(gameCanvas.battleField.equippedWeapon);
                           weaponDialogState = 0;
                        }
                        break;
                     case 1:
                        // cursors[6] is left as is so 1013 and 1014 can restore the grid cursor
                        // from it.
                        gameCanvas.state = 1013;
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        break;
                     case 2:
                        gameCanvas.state = 1014;
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        break;
                     default:
                        break;
                  }
                  // Reset on every confirm so the menu reopens on its first entry.
                  weaponActionCursor = 0;
                  return;
               }
               if(Input.isPressed(131072)) {
                  weaponActionCursor = 0;
                  weaponDialogState = 0;
                  return;
               }
            }
            break;
         case 1005:
            if(!shopStoryPlaying) {
               if(shopExitConfirm == 0) {
                  if(noticeState == 0 && purchaseState == 0) {
                     // Cards take input only in phase 4, where one card is flipped, and phase 5,
                     // where cards are bought.
                     if(shopPhase != 4 && shopPhase != 5) {
                        break;
                     }
                     if(Input.isPressed(131072)) {
                        shopExitConfirm = 1;
                        // hasObtainedCards selects the longer warning; the exit itself is the same
                        // either way.
                        if(hasObtainedCards()) {
                           setMessage(new String[]{"\u5c06\u5931\u53bb", "\u83b7\u5f97\u7684\u5361\u7247",
                                 "\u662f\u5426\u9000\u51fa"});
                           return;
                        }
                        setMessage(new String[]{"\u662f\u5426\u9000\u51fa"});
                        return;
                     }
                     if(Input.isPressed(16400)) {
                        cursors[7]--;
                        if(cursors[7] < 0) {
                           cursors[7] = 1;
                        }
                        updateShopInfo();
                        return;
                     }
                     if(Input.isPressed(32832)) {
                        cursors[7]++;
                        if(cursors[7] > 1) {
                           cursors[7] = 0;
                        }
                        updateShopInfo();
                        return;
                     }
                     // In phase 5 the row cursor reaches row 2, giving slots 4 and 5. Phase 4
                     // stops at row 1.
                     if(Input.isPressed(4100)) {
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
                     if(Input.isPressed(8448)) {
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
                     if(Input.isPressed(327712)) {
                        // Slot is column + row * 2: 0..3 in phase 4, 0..5 in phase 5.
                        int slot = cursors[7] + (cursors[8] << 1);
                        if(shopPhase == 4) {
                           // Only the first slotCardTypes.length - 2 slots can be flipped. The
                           // last two are priced from premiumPrices.
                           if(slot < slotCardTypes.length - 2) {
                              flipCard(slot);
                              // Moving to phase 5 right after the flip means only one card per
                              // visit is free.
                              shopPhase = 5;
                              if(slotCardTypes[slot] == 7) {
                                 noticeState = 3;
                                 setMessage(new String[]{"\u83b7\u5f97\u6b66\u5668",
                                       new StringBuffer().append("").append(weaponNames[offeredWeapon]).toString(),
                                       "\u662f\u5426\u88c5\u5907"});
                                 // A type 7 card raises offeredWeapon's stats[3] at once.
                                 // purchaseState 2 makes the next confirm open the grid in pick
                                 // mode 1. noticeState is cleared again so that prompt receives
                                 // the input.
                                 gameCanvas.battleField.weapons[offeredWeapon].stats[3]++;
                                 gameCanvas.battleField.refreshWeapon(offeredWeapon);
                                 rewardTaken = true;
                                 slotStates[slot] = -1;
                                 purchaseState = 2;
                                 noticeState = 0;
                                 weaponPickMode = 1;
                              } else if(slotCardTypes[slot] == 9) {
                                 noticeState = 3;
                                 slotStates[slot] = -1;
                                 // Type 9 halves every later price until the shop is left.
                                 priceDivisor = 2;
                                 setMessage(new String[]{"\u6548\u679c\uff1a", cardEffects[slotCardTypes[slot]]});
                                 rewardTaken = true;
                              } else if(slotCardTypes[slot] == 8) {
                                 // Type 8 is refused while allWeaponsMaxed holds, and the slot
                                 // keeps its state.
                                 if(allWeaponsMaxed()) {
                                    noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                    noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                    noticeState = 5;
                                    purchaseState = 0;
                                 } else {
                                    noticeState = 4;
                                    setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+3", cardEffects[slotCardTypes[slot]]});
                                    rewardTaken = true;
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = slotCardTypes[slot];
                                 }
                              } else {
                                 noticeState = 4;
                                 setMessage(new String[]{"\u9644\u9b42\u6570+1", cardEffects[slotCardTypes[slot]]});
                                 rewardTaken = true;
                                 pendingPurchase[0] = 0;
                                 pendingPurchase[1] = slotCardTypes[slot];
                              }
                           } else if(slotStates[slot] >= 0) {
                              if(slotStates[slot] == 1) {
                                 if(slotCardTypes[slot] == 7) {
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
                                 setMessage(new String[]{"\u9644\u9b42\u6570+1", premiumEffects[slotCardTypes[slot]],
                                       new StringBuffer().append("\u91d1\u5e01\uff1a")
                                       .append(premiumPrices[slotCardTypes[slot]] / priceDivisor).toString()});
                                 pendingPurchase[0] = 1;
                                 pendingPurchase[1] = slotCardTypes[slot];
                                 noticeState = 0;
                              }
                           } else {
                              noticeState = 2;
                              setMessage(new String[]{"\u8be5\u5956\u52b1\u5df2\u83b7\u5f97"});
                           }
                           // The shop story runs after the flip only while shopVisited is 0.
                           // shopVisited is set only when the shop is left.
                           if(slot < slotCardTypes.length - 2 && shopVisited == 0 && !shopStoryPlaying) {
                              shopStoryPlaying = true;
                              shopStoryIndex = 2;
                              gameCanvas.textLines = gameCanvas.wrapText(shopStoryTexts[shopStoryIndex], gameCanvas.story.textWidth);
                              break;
                           }
                           updateShopInfo();
                           break;
                        }
                        if(shopPhase == 5) {
                           if(slotStates[slot] >= 0) {
                              // purchaseState is set to 1 first. Every refusal, and every slot in
                              // state 1, sets it back to 0.
                              purchaseState = 1;
                              if(cursors[7] + (cursors[8] << 1) < slotCardTypes.length - 2) {
                                 if(slotCardTypes[slot] == 8) {
                                    // For type 8 the maxed check comes before the state-1 check. A
                                    // granted but unapplied type 8 card is therefore also refused
                                    // while all weapons are maxed.
                                    if(allWeaponsMaxed()) {
                                       noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                       noticeState = 5;
                                       purchaseState = 0;
                                       noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                       break;
                                    }
                                    if(slotStates[slot] == 1) {
                                       gameCanvas.changeState(1003, false);
                                       upgradeMode = 1;
                                       noticeState = 0;
                                       purchaseState = 0;
                                       weaponMenuMode = 0;
                                       break;
                                    }
                                    setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+3", cardEffects[slotCardTypes[slot]],
                                          new StringBuffer().append("\u91d1\u5e01\uff1a")
                                          .append(cardPrices[slotCardTypes[slot]] / priceDivisor).toString()});
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = slotCardTypes[slot];
                                    break;
                                 }
                                 if(slotCardTypes[slot] == 7) {
                                    // A type 7 card is priced from offeredWeapon's stats[9], not
                                    // from cardPrices, and has no state-1 shortcut.
                                    setMessage(new String[]{"\u8d2d\u4e70",
                                          new StringBuffer().append("\u91d1\u5e01\uff1a")
                                          .append(gameCanvas.battleField.weapons[offeredWeapon].stats[9] / priceDivisor).toString()});
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = slotCardTypes[slot];
                                    break;
                                 }
                                 if(slotStates[slot] == 1) {
                                    gameCanvas.changeState(1003, false);
                                    upgradeMode = 0;
                                    noticeState = 0;
                                    purchaseState = 0;
                                    weaponMenuMode = 0;
                                    break;
                                 }
                                 // Types 0..6 are refused while allWeaponsEnchantFull holds.
                                 // Higher types skip this check.
                                 if(allWeaponsEnchantFull() && slotCardTypes[slot] <= 6) {
                                    noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                    noticeState = 5;
                                    purchaseState = 0;
                                    noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                    break;
                                 }
                                 if(slotCardTypes[slot] == 9) {
                                    setMessage(new String[]{"\u6548\u679c\uff1a", cardEffects[slotCardTypes[slot]],
                                          new StringBuffer().append("\u91d1\u5e01\uff1a")
                                          .append(cardPrices[slotCardTypes[slot]] / priceDivisor).toString()});
                                    pendingPurchase[0] = 0;
                                    pendingPurchase[1] = slotCardTypes[slot];
                                    break;
                                 }
                                 setMessage(new String[]{"\u9644\u9b42\u6570+1", cardEffects[slotCardTypes[slot]],
                                       new StringBuffer().append("\u91d1\u5e01\uff1a")
                                       .append(cardPrices[slotCardTypes[slot]] / priceDivisor).toString()});
                                 pendingPurchase[0] = 0;
                                 pendingPurchase[1] = slotCardTypes[slot];
                                 break;
                              }
                              if(slotCardTypes[slot] == 7) {
                                 if(allWeaponsMaxed()) {
                                    noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u7b49\u7ea7\u5230\u4e0a\u9650"};
                                    noticeState = 5;
                                    purchaseState = 0;
                                    noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                    break;
                                 }
                                 if(slotStates[slot] == 1) {
                                    gameCanvas.changeState(1003, false);
                                    upgradeMode = 1;
                                    noticeState = 0;
                                    purchaseState = 0;
                                    weaponMenuMode = 0;
                                    break;
                                 }
                                 setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+27", premiumEffects[slotCardTypes[slot]],
                                       new StringBuffer().append("\u91d1\u5e01\uff1a")
                                       .append(premiumPrices[slotCardTypes[slot]] / priceDivisor).toString()});
                                 pendingPurchase[0] = 1;
                                 pendingPurchase[1] = slotCardTypes[slot];
                                 break;
                              }
                              if(slotStates[slot] == 1) {
                                 gameCanvas.changeState(1003, false);
                                 upgradeMode = 0;
                                 noticeState = 0;
                                 purchaseState = 0;
                                 weaponMenuMode = 0;
                                 break;
                              }
                              if(allWeaponsEnchantFull() && slotCardTypes[slot] <= 6) {
                                 noticeLines = new String[]{"\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
                                 noticeState = 5;
                                 purchaseState = 0;
                                 noticeLines = gameCanvas.wrapLines(noticeLines, 120);
                                 break;
                              }
                              setMessage(new String[]{"\u9644\u9b42\u6570+1", premiumEffects[slotCardTypes[slot]],
                                    new StringBuffer().append("\u91d1\u5e01\uff1a")
                                    .append(premiumPrices[slotCardTypes[slot]] / priceDivisor).toString()});
                              pendingPurchase[0] = 1;
                              pendingPurchase[1] = slotCardTypes[slot];
                              break;
                           }
                           noticeState = 2;
                           setMessage(new String[]{"\u8be5\u5956\u52b1\u5df2\u83b7\u5f97"});
                        }
                        return;
                     }
                     break;
                  }
                  if(purchaseState != 0) {
                     if(Input.isPressed(327712)) {
                        switch(purchaseState) {
                           case 1:
                              purchaseState = 0;
                              if(pendingPurchase[0] == 0) {
                                 // The balance is unit 0's stats[10]. Type 7 compares against the
                                 // offered weapon's price and every other type against cardPrices,
                                 // both after priceDivisor. When the balance is too low, the pay
                                 // screen opens and nothing is charged.
                                 if(pendingPurchase[1] != 7 && gameCanvas.battleField.units[0].stats[10] < cardPrices[pendingPurchase[1]] / priceDivisor || pendingPurchase[1] == 7
                                       && gameCanvas.battleField.units[0].stats[10] < gameCanvas.battleField.weapons[offeredWeapon].stats[9] / priceDivisor) {
                                    gameCanvas.changeState(1012, false);
                                    payStep = 1;
                                    gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                                    break;
                                 }
                                 int slot = cursors[7] + (cursors[8] << 1);
                                 if(pendingPurchase[1] == 7) {
                                    gameCanvas.battleField.units[0].stats[10] -= gameCanvas.battleField.weapons[offeredWeapon].stats[9] / priceDivisor;
                                    noticeState = 3;
                                    setMessage(new String[]{"\u83b7\u5f97",
                                          new StringBuffer().append("").append(weaponNames[offeredWeapon]).toString(),
                                          "\u662f\u5426\u88c5\u5907"});
                                    gameCanvas.battleField.weapons[offeredWeapon].stats[3]++;
                                    gameCanvas.battleField.refreshWeapon(offeredWeapon);
                                    purchaseState = 2;
                                    noticeState = 0;
                                    slotStates[slot] = -1;
                                    rewardTaken = true;
                                    weaponPickMode = 1;
                                    break;
                                 }
                                 // The type 9 card is charged at the divisor in force before it,
                                 // then sets the divisor to 2. With a divisor of 1 it costs its
                                 // full cardPrices value.
                                 if(pendingPurchase[1] == 9) {
                                    gameCanvas.battleField.units[0].stats[10] -= cardPrices[pendingPurchase[1]] / priceDivisor;
                                    noticeState = 3;
                                    priceDivisor = 2;
                                    setMessage(new String[]{"\u83b7\u5f97\u534a\u4ef7\u5361"});
                                 } else {
                                    gameCanvas.battleField.units[0].stats[10] -= cardPrices[pendingPurchase[1]] / priceDivisor;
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
                              if(pendingPurchase[0] == 1) {
                                 int slot = cursors[7] + (cursors[8] << 1);
                                 // Premium prices are checked and charged with the same divisor as
                                 // the prompt used.
                                 if(gameCanvas.battleField.units[0].stats[10] < premiumPrices[pendingPurchase[1]] / priceDivisor) {
                                    gameCanvas.changeState(1012, false);
                                    payStep = 1;
                                    gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                                    break;
                                 }
                                 gameCanvas.battleField.units[0].stats[10] -= premiumPrices[pendingPurchase[1]] / priceDivisor;
                                 noticeState = 4;
                                 if(slotCardTypes[slot] == 7) {
                                    setMessage(new String[]{"\u9644\u9b42\u6700\u5927\u6570+27", premiumEffects[slotCardTypes[slot]]});
                                 } else {
                                    setMessage(new String[]{"\u9644\u9b42\u6570+1", premiumEffects[slotCardTypes[slot]]});
                                 }
                                 rewardTaken = true;
                              }
                              break;
                           case 2:
                              gameCanvas.changeState(1003, false);
                              purchaseState = 0;
                              weaponMenuMode = 0;
                              break;
                           default:
                              break;
                        }
                     }
                     if(Input.isPressed(131072)) {
                        purchaseState = 0;
                        return;
                     }
                     break;
                  }
                  if(noticeState != 0) {
                     // The cursor cannot move while a notice is up, so this slot is still the one
                     // the notice belongs to.
                     int slot = cursors[7] + (cursors[8] << 1);
                     if(Input.isPressed(327712)) {
                        switch(noticeState) {
                           case 1:
                           case 2:
                           case 3:
                           case 5:
                              if(noticeState == 3) {
                                 slotStates[slot] = -1;
                              }
                              noticeState = 0;
                              break outer;
                           case 4:
                              noticeState = 0;
                              // Types 0..6 go to the enchant screen (upgradeMode 0), higher types
                              // to the level screen (upgradeMode 1). The slot becomes 1 and turns
                              // -1 only when that screen succeeds.
                              if(slotCardTypes[slot] <= 6) {
                                 gameCanvas.changeState(1003, false);
                                 upgradeMode = 0;
                                 weaponMenuMode = 0;
                              } else {
                                 gameCanvas.changeState(1003, false);
                                 upgradeMode = 1;
                                 weaponMenuMode = 0;
                              }
                              slotStates[slot] = 1;
                              break;
                           default:
                              break;
                        }
                     }
                     return;
                  }
                  break;
               }
               if(shopExitConfirm == 1) {
                  // Leaving resets the round, cursors and price divisor. It sets shopVisited so
                  // the shop story does not start on later visits.
                  if(Input.isPressed(327712)) {
                     gameCanvas.state = 999;
                     gameCanvas.loadTarget = 0;
                     shopOffset = 0;
                     shopRoll = 0;
                     shopRound = 0;
                     shopEntryCount = 0;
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
                  if(Input.isPressed(131072)) {
                     shopExitConfirm = 0;
                     return;
                  }
               }
               break;
            }
            // Paging works the same way as the chapter story; the round itself is untouched when
            // the story ends.
            if(gameCanvas.story.frame == storyFrames.length - 1 && Input.isPressed(327712)) {
               gameCanvas.scrollOffset += gameCanvas.scrollStep;
               if(gameCanvas.scrollOffset > gameCanvas.pages.length - 1) {
                  gameCanvas.scrollOffset = 0;
                  shopStoryPlaying = false;
                  gameCanvas.story.frame = 0;
                  return;
               }
            }
            break;
         case 1006:
            switch(reviveStep) {
               case 0:
                  if(Input.isPressed(131072)) {
                     gameCanvas.state = 999;
                     gameCanvas.loadTarget = 1123;
                     reviveStep = 0;
                     // Giving up loads target 1123. When the dead unit's stats[50] is 0, unit 0's
                     // stats[8] is first refilled from stats[7]. A stats[50] of 26 instead returns
                     // to 555 with stats[22] set, overriding the loader state just assigned.
                     if(gameCanvas.battleField.units[deadUnitIndex].stats[50] == 0) {
                        gameCanvas.battleField.units[0].stats[8] = gameCanvas.battleField.units[0].stats[7];
                     }
                     if(gameCanvas.battleField.units[deadUnitIndex].stats[50] == 26) {
                        gameCanvas.state = 555;
                        gameCanvas.battleField.units[deadUnitIndex].stats[22] = 1;
                        reviveFlag = 0;
                        break outer;
                     }
                     break;
                  }
                  if(Input.isPressed(65536)) {
                     // This is a linear search for the dead unit's stats[50] in reviveTypes.
                     // reviveCosts and reviveNames use the same index. With no match the screen
                     // stays as it is.
                     int index = 0;
                     while(true) {
                        if(index >= reviveTypes.length) {
                           break outer;
                        }
                        if(gameCanvas.battleField.units[deadUnitIndex].stats[50] == reviveTypes[index]) {
                           // When the balance is too low, the pay screen opens and the search
                           // stops without charging.
                           if(gameCanvas.battleField.units[0].stats[10] < reviveCosts[index]) {
                              gameCanvas.changeState(1012, false);
                              payStep = 1;
                              gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                              break;
                           }
                           reviveStep = 1;
                           gameCanvas.battleField.units[deadUnitIndex].stats[8] = gameCanvas.battleField.units[deadUnitIndex].stats[7];
                           gameCanvas.battleField.setAction(gameCanvas.battleField.units[deadUnitIndex], 1, 0, 0, 0, -1, -1);
                           // Unit 0 gets action 25 instead of 1 while its stats[12] is in 25..30.
                           // Pay step 4 for item 12 uses the same rule.
                           if(gameCanvas.battleField.units[0].stats[12] >= 25 && gameCanvas.battleField.units[0].stats[12] <= 30) {
                              gameCanvas.battleField.setAction(gameCanvas.battleField.units[0], 25, 0, 0, 0, -1, -1);
                           } else {
                              gameCanvas.battleField.setAction(gameCanvas.battleField.units[0], 1, 0, 0, 0, -1, -1);
                           }
                           gameCanvas.battleField.units[0].stats[10] -= reviveCosts[index];
                           setMessage(new String[]{new StringBuffer().append(reviveNames[index])
                                 .append("\u590d\u6d3b\u6210\u529f").toString()});
                           // For unit 0 only, stats[0] and stats[1] are reset from stats[51] and
                           // stats[53].
                           if(deadUnitIndex == 0) {
                              gameCanvas.battleField.units[deadUnitIndex].stats[0] = gameCanvas.battleField.units[deadUnitIndex].stats[51];
                              gameCanvas.battleField.units[deadUnitIndex].stats[1] = gameCanvas.battleField.units[deadUnitIndex].stats[53];
                              break;
                           }
                           break outer;
                        }
                        index++;
                     }
                  }
                  break;
               case 1:
                  if(Input.isPressed(327712)) {
                     gameCanvas.state = 555;
                     gameCanvas.battleField.setAction(gameCanvas.battleField.units[deadUnitIndex], 1, 0, 0, 0, -1, -1);
                     gameCanvas.battleField.units[deadUnitIndex].stats[56] = 1;
                     reviveStep = 0;
                     break outer;
                  }
                  break;
               case 2:
                  if(Input.isPressed(327712)) {
                     gameCanvas.loadTarget = 0;
                     gameCanvas.state = 999;
                     gameCanvas.stageId = 0;
                     reviveStep = 0;
                     if(gameCanvas.battleField.units[deadUnitIndex].stats[50] == 0) {
                        gameCanvas.battleField.units[0].stats[8] = gameCanvas.battleField.units[0].stats[7];
                     }
                     if(gameCanvas.battleField.units[deadUnitIndex].stats[50] == 26) {
                        gameCanvas.state = 555;
                        gameCanvas.battleField.units[deadUnitIndex].stats[22] = 1;
                     }
                  }
                  break;
               default:
                  break;
            }
            return;
         case 1007:
            if(!storyPlaying) {
               if(challengeConfirm == 0) {
                  // The stage cursor wraps over the current chapter's stage list.
                  if(Input.isPressed(4100)) {
                     cursors[9]--;
                     if(cursors[9] < 0) {
                        cursors[9] = chapterStages[chapterCursor].length - 1;
                        return;
                     }
                     break;
                  }
                  if(Input.isPressed(8448)) {
                     cursors[9]++;
                     if(cursors[9] > chapterStages[chapterCursor].length - 1) {
                        cursors[9] = 0;
                        return;
                     }
                     break;
                  }
                  if(Input.isPressed(327680)) {
                     // A stage needs stageUnlocked above 0, and locked ones ignore confirm.
                     // needsPaidChallenge decides whether the gateCosts fee is asked for first.
                     if(stageUnlocked[chapterStages[chapterCursor][cursors[9]]] > 0) {
                        if(needsPaidChallenge(chapterStages[chapterCursor][cursors[9]])) {
                           challengeConfirm = 1;
                           setMessage(new String[]{new StringBuffer().append("\u82b1\u8d39").append(gateCosts[gateCostIndex])
                                 .append("\u91d1\u5e01\u6311\u6218").toString()});
                           return;
                        }
                        gameCanvas.state = 999;
                        gameCanvas.stageId = chapterStages[chapterCursor][cursors[9]];
                        cursors[9] = 0;
                        return;
                     }
                     break;
                  }
                  if(Input.isPressed(131072)) {
                     gameCanvas.state = 555;
                     cursors[9] = 0;
                     return;
                  }
                  break;
               }
               if(challengeConfirm == 1) {
                  if(Input.isPressed(327712)) {
                     // Check and deduction use the same gateCostIndex as the prompt. The fee is
                     // taken only after the loader state is set, in the same frame.
                     if(gameCanvas.battleField.units[0].stats[10] < gateCosts[gateCostIndex]) {
                        gameCanvas.changeState(1012, false);
                        payStep = 1;
                        gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                        return;
                     }
                     gameCanvas.state = 999;
                     gameCanvas.stageId = chapterStages[chapterCursor][cursors[9]];
                     cursors[9] = 0;
                     gameCanvas.battleField.units[0].stats[10] -= gateCosts[gateCostIndex];
                     return;
                  }
                  if(Input.isPressed(131072)) {
                     challengeConfirm = 0;
                     return;
                  }
                  break;
               }
               if(challengeConfirm == 2 && Input.isPressed(327712)) {
                  challengeConfirm = 0;
                  return;
               }
               break;
            }
            if(gameCanvas.story.frame == storyFrames.length - 1 && Input.isPressed(327712)) {
               gameCanvas.scrollOffset += gameCanvas.scrollStep;
               if(gameCanvas.scrollOffset > gameCanvas.pages.length - 1) {
                  gameCanvas.scrollOffset = 0;
                  storyPlaying = false;
                  gameCanvas.story.frame = 0;
                  return;
               }
            }
            break;
         case 1008:
            if(Input.isPressed(327712)) {
               gameCanvas.changeState(1003, false);
               return;
            }
            if(Input.isPressed(131072)) {
               gameCanvas.state = 555;
               return;
            }
            break;
         case 1009:
            if(Input.isPressed(327712)) {
               // Opens "yrd4", writes 1 to slot 0 and closes it before stage 47 and its story
               // start.
               Storage.open("yrd4", false);
               gameCanvas.saveSlot = 0;
               Storage.write(gameCanvas.saveSlot, 1);
               Storage.close();
               gameCanvas.stageNumber = 47;
               gameCanvas.state = 1010;
               gameCanvas.story.active = true;
               gameCanvas.textLines = gameCanvas.wrapText(gameCanvas.story.texts[0], 610);
               return;
            }
            if(Input.isPressed(131072)) {
               gameCanvas.state = 333;
               return;
            }
            break;
         case 1012:
            switch(payStep) {
               case 1:
                  // At a balance of 999999 or more the list only reacts to the 131072 key.
                  if(gameCanvas.battleField.units[0].stats[10] < 999999) {
                     if(Input.isPressed(4100)) {
                        payCursor--;
                        if(payCursor < 0) {
                           // payCursor wraps over payOptions and also indexes payTexts, so
                           // payTexts needs at least payOptions.length entries.
                           payCursor = payOptions.length - 1;
                        }
                        updatePayInfo();
                        gameCanvas.textLines = gameCanvas.wrapText(payTexts[payCursor], payTextWidth);
                     } else if(Input.isPressed(8448)) {
                        payCursor++;
                        if(payCursor > payOptions.length - 1) {
                           payCursor = 0;
                        }
                        updatePayInfo();
                        gameCanvas.textLines = gameCanvas.wrapText(payTexts[payCursor], payTextWidth);
                     } else if(Input.isPressed(65536)) {
                        payStep = 2;
                        // Only entry 0 maps to item 0; every other entry maps to item 1.
                        payItem = payCursor == 0 ? 0 : 1;
                        updatePayInfo();
                        gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                        payCursor = 0;
                     } else if(Input.isPressed(131072)) {
                        payStep = 0;
                        // Going back to 555 re-shows the challenge retry message when
                        // challengeFailed is set. Going back to 1005 refreshes the shop texts
                        // before the screen is restored.
                        if(gameCanvas.stateStack[0] == 555) {
                           if(challengeFailed) {
                              setMessage(new String[]{new StringBuffer()
                                    .append("\u6311\u6218\u5931\u8d25\uff0c\u82b1\u8d39").append(gateCosts[gateCostIndex])
                                    .append("\u91d1\u5e01\u53ef\u7ee7\u7eed\u6311\u6218").toString()});
                              gameCanvas.textLines = gameCanvas.wrapText(popupText[0], 120);
                           }
                        } else if(gameCanvas.stateStack[0] == 1005) {
                           updateShopInfo();
                        }
                        gameCanvas.restoreState();
                        payItem = 0;
                        payCursor = 0;
                     }
                     updatePayInfo();
                     return;
                  }
                  if(Input.isPressed(131072)) {
                     gameCanvas.restoreState();
                     return;
                  }
                  break;
               case 2:
                  updatePayInfo();
                  if(Input.isPressed(65536)) {
                     if(payItem >= 3 && payItem <= 8) {
                        // Items 3..8 map to weapons[payItem - 3] and compare against the full
                        // stats[9], without priceDivisor.
                        if(gameCanvas.battleField.units[0].stats[10] < gameCanvas.battleField.weapons[payItem - 3].stats[9]) {
                           payStep = 5;
                           gameCanvas.textLines = gameCanvas.wrapText("\u91d1\u5e01\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8d2d\u4e70\u6b66\u5668\uff01",
                                 payTextWidth);
                        } else {
                           completePurchase(true);
                        }
                     } else if(payItem == 1) {
                        if(rewardAvailable == 1) {
                           completePurchase(true);
                           gameCanvas.textLines = gameCanvas.wrapText("\u606d\u559c\u60a8\uff0c\u5df2\u83b7\u5f97\u5956\u52b150000\u91d1\u5e01\uff01",
                                 payTextWidth);
                        } else {
                           payStep = 5;
                           gameCanvas.textLines = gameCanvas.wrapText("\u60a8\u73b0\u5728\u65e0\u6cd5\u83b7\u5f97\u5956\u52b1\u91d1\u5e01\uff01",
                                 payTextWidth);
                        }
                     } else {
                        // Every other item goes to step 3 through beginPurchase.
                        payStep = 3;
                        beginPurchase();
                     }
                     payPage = 0;
                     payPageCount = 0;
                  } else if(Input.isPressed(131072)) {
                     payPage = 0;
                     payPageCount = 0;
                     // Backing out depends on the item. Items 11 and 12 leave through the loader,
                     // and 12 applies the same stats[50] handling as giving up on the revive
                     // screen. Items 0 and 1 return to the list. Others restore the previous
                     // screen.
                     switch(payItem) {
                        case 11:
                           gameCanvas.loadTarget = 1123;
                           gameCanvas.changeState(999, true);
                           break;
                        case 12:
                           gameCanvas.changeState(999, true);
                           gameCanvas.loadTarget = 1123;
                           if(gameCanvas.battleField.units[deadUnitIndex].stats[50] == 0) {
                              gameCanvas.battleField.units[0].stats[8] = gameCanvas.battleField.units[0].stats[7];
                           }
                           if(gameCanvas.battleField.units[deadUnitIndex].stats[50] == 26) {
                              gameCanvas.changeState(555, true);
                              gameCanvas.battleField.units[deadUnitIndex].stats[22] = 1;
                              reviveFlag = 0;
                           }
                           break;
                        default:
                           if(payItem <= 1) {
                              payStep = 1;
                              payItem = 0;
                              gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                              break;
                           }
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.restoreState();
                           break;
                     }
                  } else if(Input.isPressed(8448)) {
                     // scrollOffset wraps at scrollLimit and payPage wraps at payPageCount. With
                     // payPageCount 0, payPage returns to 0 on every press.
                     gameCanvas.scrollOffset += payScrollStep;
                     payPage++;
                     if(gameCanvas.scrollOffset >= gameCanvas.scrollLimit) {
                        gameCanvas.scrollOffset = 0;
                     }
                     if(payPage > payPageCount - 1) {
                        payPage = 0;
                     }
                  }
                  updatePayInfo();
                  return;
               case 4:
                  switch(payItem) {
                     case 0:
                     case 1:
                        // 196608 is 65536 + 131072.
                        if(Input.isPressed(196608)) {
                           payStep = 1;
                           payItem = 0;
                           gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                           return;
                        }
                        break;
                     case 2:
                        if(Input.isPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.restoreState();
                           return;
                        }
                        break;
                     case 11:
                        if(Input.isPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.restoreState();
                           return;
                        }
                        break;
                     case 12:
                        if(Input.isPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.changeState(555, true);
                           if(gameCanvas.battleField.units[0].stats[12] >= 25 && gameCanvas.battleField.units[0].stats[12] <= 30) {
                              gameCanvas.battleField.setAction(gameCanvas.battleField.units[0], 25, 0, 0, 0, -1, -1);
                              return;
                           }
                           gameCanvas.battleField.setAction(gameCanvas.battleField.units[0], 1, 0, 0, 0, -1, -1);
                           return;
                        }
                        break;
                     default:
                        if(Input.isPressed(196608)) {
                           payStep = 0;
                           payItem = 0;
                           gameCanvas.restoreState();
                        }
                        break;
                  }
                  break;
               case 5:
                  if(Input.isPressed(196608)) {
                     // Returns to the item page with its own text re-wrapped.
                     payStep = 2;
                     gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                  }
                  updatePayInfo();
                  return;
               default:
                  break;
            }
            break;
         case 1013:
         case 1014:
            if(Input.isPressed(131072)) {
               // This is the inverse of the grid formula: index 5 gives column 1, row 2.
               cursors[4] = cursors[6] % 2;
               cursors[5] = cursors[6] / 2;
               gameCanvas.state = 1003;
               return;
            }
            if(Input.isPressed(327712)) {
               cursors[4] = cursors[6] % 2;
               cursors[5] = cursors[6] / 2;
               gameCanvas.state = 1003;
               return;
            }
            break;
         case 1015:
            {
               int slot = cursors[7] + (cursors[8] << 1);
               if(resultState == 0) {
                  if(Input.isPressed(131072)) {
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  if(Input.isPressed(327712)) {
                     // Levelling needs stats[3] in 1..98, tested before the increase. A premium
                     // slot adds 9 instead of 1.
                     if(gameCanvas.battleField.weapons[cursors[6]].stats[3] > 0 && gameCanvas.battleField.weapons[cursors[6]].stats[3] < 99) {
                        if(slot < slotCardTypes.length - 2) {
                           gameCanvas.battleField.weapons[cursors[6]].stats[3]++;
                        } else {
                           gameCanvas.battleField.weapons[cursors[6]].stats[3] += 9;
                        }
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        // The slot is used up only on success. Backing out keeps it at 1, so it
                        // can be applied later.
                        slotStates[slot] = -1;
                        setMessage(new String[]{"\u5347\u7ea7\u6210\u529f"});
                        resultState = 3;
                        return;
                     }
                     if(gameCanvas.battleField.weapons[cursors[6]].stats[3] >= 99) {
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
               // resultState 1 and 2 return to the weapon choice on confirm; 3 returns to the
               // shop.
               if(resultState != 1 && resultState != 2) {
                  if(resultState == 3 && Input.isPressed(327712)) {
                     resultState = 0;
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  break;
               }
               if(Input.isPressed(327712)) {
                  resultState = 0;
                  return;
               }
               break;
            }
         case 1016:
            {
               int slot = cursors[7] + (cursors[8] << 1);
               // The cap is stats[3] * stats[8]; stats[3] of 2 and stats[8] of 3 allow 6. It is
               // recomputed every frame, so a level raise lifts it at once.
               int enchantCap = gameCanvas.battleField.weapons[cursors[6]].stats[3] * gameCanvas.battleField.weapons[cursors[6]].stats[8];
               if(resultState == 0) {
                  if(Input.isPressed(131072)) {
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  if(Input.isPressed(327712)) {
                     if(gameCanvas.battleField.weapons[cursors[6]].stats[3] > 0) {
                        if(gameCanvas.battleField.weapons[cursors[6]].stats[17] >= enchantCap) {
                           resultState = 2;
                           setMessage(new String[]{"\u9644\u9b42\u5931\u8d25\uff0c\u6b66\u5668\u9644\u9b42\u6570\u8fbe\u4e0a\u9650\uff0c\u5347\u7ea7\u6b66\u5668\u53ef\u589e\u52a0\u9644\u9b42\u4e0a\u9650"});
                           gameCanvas.textLines = gameCanvas.wrapText(popupText[0], 120);
                           return;
                        }
                        if(slot < slotCardTypes.length - 2) {
                           // enchants is indexed by card type. A premium slot adds 9 there, while
                           // stats[17] still grows by one per application.
                           gameCanvas.battleField.weapons[cursors[6]].enchants[slotCardTypes[slot]]++;
                        } else {
                           gameCanvas.battleField.weapons[cursors[6]].enchants[slotCardTypes[slot]] += 9;
                        }
                        gameCanvas.battleField.weapons[cursors[6]].stats[17]++;
                        gameCanvas.battleField.refreshWeapon(cursors[6]);
                        slotStates[slot] = -1;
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
                  if(resultState == 3 && Input.isPressed(327712)) {
                     resultState = 0;
                     gameCanvas.changeState(1005, true);
                     updateShopInfo();
                     return;
                  }
                  break;
               }
               if(Input.isPressed(327712)) {
                  resultState = 0;
                  return;
               }
               break;
            }
         case 1017:
            // Screen 1017 hands all input to subScreen.
            subScreen.handleInput();
            return;
         case 1115:
            if(Input.isPressed(131072)) {
               gameCanvas.restoreState();
               helpPageCount = 0;
               helpPage = 0;
               return;
            }
            if(Input.isPressed(65536)) {
               gameCanvas.restoreState();
               helpPageCount = 0;
               helpPage = 0;
               return;
            }
            // Paging wraps like the pay pages; with helpPageCount 0, helpPage returns to 0 on
            // every press.
            if(Input.isPressed(8448)) {
               gameCanvas.scrollOffset += helpScrollStep;
               helpPage++;
               if(gameCanvas.scrollOffset >= gameCanvas.scrollLimit) {
                  gameCanvas.scrollOffset = 0;
               }
               if(helpPage > helpPageCount - 1) {
                  helpPage = 0;
                  return;
               }
            }
            break;
         case 1117:
            if(Input.isPressed(131072)) {
               gameCanvas.state = 333;
               return;
            }
            if(Input.isPressed(65536)) {
               gameCanvas.state = 333;
               return;
            }
            if(Input.isPressed(8448)) {
               gameCanvas.scrollOffset += aboutScrollStep;
               aboutPage++;
               if(gameCanvas.scrollOffset >= gameCanvas.scrollLimit) {
                  gameCanvas.scrollOffset = 0;
               }
               // aboutPage is at least 0 after the increment, so it resets to 0 on every press.
               // Only scrollOffset keeps the position.
               if(aboutPage > -1) {
                  aboutPage = 0;
                  return;
               }
            }
            break;
         case 1124:
            if(lockedFeatureNotice) {
               if(Input.isPressed(327712)) {
                  lockedFeatureNotice = false;
                  return;
               }
               break;
            }
            if(openedNotice == 0) {
               if(Input.isPressed(131072)) {
                  gameCanvas.state = 555;
                  cursors[3] = 0;
                  return;
               }
               if(Input.isPressed(4100)) {
                  cursors[3]--;
                  if(cursors[3] < 0) {
                     cursors[3] = shopMenuMax;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(8448)) {
                  cursors[3]++;
                  if(cursors[3] > shopMenuMax) {
                     cursors[3] = 0;
                     return;
                  }
                  break;
               }
               if(Input.isPressed(327712)) {
                  switch(cursors[3]) {
                     case 0:
                        // Stages 37, 38 and 39 lock the first three entries. They raise
                        // lockedFeatureNotice, which the next confirm clears.
                        if(gameCanvas.stageNumber != 37 && gameCanvas.stageNumber != 38 && gameCanvas.stageNumber != 39) {
                           gameCanvas.changeState(1003, false);
                           payStep = 1;
                           weaponMenuMode = 1;
                           gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                           break outer;
                        }
                        lockedFeatureNotice = true;
                        setMessage(new String[]{"\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f"});
                        break outer;
                     case 1:
                        if(gameCanvas.stageNumber != 37 && gameCanvas.stageNumber != 38 && gameCanvas.stageNumber != 39) {
                           gameCanvas.changeState(1012, false);
                           payStep = 1;
                           gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                           break outer;
                        }
                        lockedFeatureNotice = true;
                        setMessage(new String[]{"\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f"});
                        break outer;
                     case 2:
                        if(gameCanvas.stageNumber != 37 && gameCanvas.stageNumber != 38 && gameCanvas.stageNumber != 39) {
                           // featureOpened 0 offers pay item 2; 1 only shows a notice.
                           if(featureOpened == 0) {
                              gameCanvas.changeState(1012, false);
                              payStep = 2;
                              payItem = 2;
                              gameCanvas.textLines = gameCanvas.wrapText(payTexts[payItem], payTextWidth);
                              break outer;
                           }
                           if(featureOpened == 1) {
                              openedNotice = 1;
                              setMessage(new String[]{"\u6b64\u529f\u80fd\u5df2\u5f00\u542f"});
                              break outer;
                           }
                           break;
                        }
                        lockedFeatureNotice = true;
                        setMessage(new String[]{"\u8be5\u529f\u80fd\u5c1a\u672a\u5f00\u542f"});
                        break outer;
                     case 3:
                        gameCanvas.changeState(1003, false);
                        weaponMenuMode = 0;
                        break outer;
                     case 4:
                        // Screen 1002 comes back here on 196608.
                        gameCanvas.state = 1002;
                        break;
                     default:
                        break;
                  }
                  return;
               }
               break;
            }
            if(openedNotice == 1 && Input.isPressed(327712)) {
               openedNotice = 0;
               return;
            }
            break;
         case 2222:
            if(Input.isPressed(65536)) {
               gameCanvas.restoreState();
               return;
            }
            if(Input.isPressed(131072)) {
               gameCanvas.restoreState();
               return;
            }
            if(Input.isPressed(16400)) {
               volumeLevel--;
               if(volumeLevel < 0) {
                  volumeLevel = 0;
               }
               gameCanvas.sound.volume = volumeLevel * (100 / volumeSteps);
               gameCanvas.sound.applyVolume();
               // Reaching 0 stops playback.
               if(volumeLevel == 0) {
                  gameCanvas.sound.stop();
                  return;
               }
               break;
            }
            if(Input.isPressed(32832)) {
               volumeLevel++;
               if(volumeLevel > volumeSteps) {
                  volumeLevel = volumeSteps;
               }
               gameCanvas.sound.volume = volumeLevel * (100 / volumeSteps);
               gameCanvas.sound.applyVolume();
               // Music is reloaded and played only when stepping up from 0 to 1, because playback
               // was stopped at 0.
               if(volumeLevel == 1) {
                  gameCanvas.sound.load(gameCanvas.music);
                  gameCanvas.sound.play();
                  return;
               }
            }
            break;
         default:
            break;
      }
   }
}
