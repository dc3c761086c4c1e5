/**
 * Drives scripted stage events, one step at a time. stepIndex indexes stepOrder and zoneConditions
 * together, so both arrays must keep the same length (35 entries each). Each stepOrder entry is
 * the levelIndex at which that step's zones are live.
 */
public final class StageTrigger {
    short[] stepOrder;
    /**
     * Position in stepOrder. Within this class only advanceStep changes it, and it stops at the
     * last index, 34.
     */
    int stepIndex;
    /**
     * Zone rows hold {x1, y1, x2, y2, zone id, column 5}. loadRecords fills columns 0 to 4, and
     * checkTriggers fires only rows whose column 5 is 0.
     */
    short[][] zoneRecords;
    /**
     * Raw rows {type, value, x, y, code} waiting for loadRecords, which consumes them and sets
     * this field to null. Column 1 is read only for gate records.
     */
    short[][] pendingRecords;
    /**
     * Holds {x, y, x + 20, y + 30, code} for a single exit box; a later type-0 record overwrites
     * an earlier one.
     */
    int[] actionData;
    int[][] gateRecords;
    int[][] switchRecords;
    /**
     * Set true by the constructor and false when a zone fires in checkTriggers.
     */
    boolean active;
    private GameCanvas game;
    // Each row: unit slot, condition count, value indices, comparison ops (0 ==, 1 >, 2 <), expected values
    private int[][] conditionTable;
    /**
     * zoneConditions[step][zone] lists the conditionTable rows that must all hold before that zone
     * fires. When a step's list is non-empty it needs an entry for every zone index that can be
     * reached; an empty inner list means the zone has no conditions.
     */
    private short[][][] zoneConditions;

    public StageTrigger(GameCanvas game) {
        this.stepOrder = new short[]{37, 38, 39, 0, 40, 1, 2, 3, 4, 41, 6, 7, 8, 9, 10, 12, 42, 15, 16, 17, 18, 19, 43, 21, 44, 22, 24, 26, 28, 29, 45, 30, 31, 35, 46};
        this.active = true;
        // Row 6, {1, 2, 12, 54, 0, 0, 1, 2}, reads as slot 1 with two conditions: value indices 12
        // and 54, both compared with ==, against 1 and 2. Row 9, {1, 1, 59, 0, 1}, needs
        // values[59] == 1.
        this.conditionTable = new int[][]{new int[]{2, 1, 12, 0, 19}, new int[]{2, 1, 12, 0, 38}, new int[]{1, 1, 12, 0, 38}, new int[]{2, 1, 12, 0, 38}, new int[]{3, 1, 12, 0, 38}, new int[]{2, 1, 12, 0, 38}, new int[]{1, 2, 12, 54, 0, 0, 1, 2}, new int[]{2, 1, 12, 0, 38}, new int[]{3, 1, 12, 0, 38}, new int[]{1, 1, 59, 0, 1}, new int[]{2, 1, 54, 0, 1}, new int[]{2, 1, 12, 0, 38}};
        // Example: in step 0, zone 2 needs row 0 and zone 3 needs row 1, while zones 0, 1 and 4 to
        // 7 have none. In step 5, zone 1 needs rows 3 and 4 to hold together.
        this.zoneConditions = new short[][][]{new short[][]{new short[0], new short[0], new short[]{0}, new short[]{1}, new short[0], new short[0], new short[0], new short[0]}, new short[][]{new short[0], new short[0], new short[]{2}}, new short[][]{new short[0], new short[]{11}}, new short[0][], new short[0][], new short[][]{new short[0], new short[]{3, 4}}, new short[0][], new short[0][], new short[][]{new short[0], new short[]{5}}, new short[0][], new short[0][], new short[][]{new short[0], new short[]{9}, new short[]{6}}, new short[0][], new short[][]{new short[0], new short[]{10}}, new short[0][], new short[][]{new short[0], new short[]{7}}, new short[0][], new short[][]{new short[]{9}, new short[]{6}}, new short[0][], new short[0][], new short[0][], new short[][]{new short[0], new short[]{2}}, new short[0][], new short[0][], new short[0][], new short[0][], new short[][]{new short[]{9}, new short[]{6}}, new short[][]{new short[0], new short[]{2}}, new short[0][], new short[0][], new short[0][], new short[0][], new short[][]{new short[]{9}, new short[]{6}}, new short[][]{new short[0], new short[]{8}}, new short[0][]};
        this.game = game;
    }

    // Record types: 0 action, 1/2 zone corners, 3 gate, 4/5 switch corners
    public final void loadRecords() {
        // The first pass counts zone corners (type 1), switch corners (type 4) and gates (type 3),
        // so each array gets one row per record.
        int gateCount = 0;
        int switchCount = 0;
        int zoneCount = 0;
        if (this.pendingRecords != null) {
            for (int i = 0; i < this.pendingRecords.length; i++) {
                if (this.pendingRecords[i][0] == 1) {
                    zoneCount++;
                } else if (this.pendingRecords[i][0] == 4) {
                    switchCount++;
                } else if (this.pendingRecords[i][0] == 3) {
                    gateCount++;
                }
            }
            // gateRecords is allocated together with switchRecords, so it exists only when at
            // least one type-4 record is present. When a count is zero, any existing array is
            // kept; reset is what clears them.
            if (switchCount > 0) {
                this.switchRecords = new int[switchCount][6];
                this.gateRecords = new int[gateCount][6];
            }
            if (zoneCount > 0) {
                this.zoneRecords = new short[zoneCount][6];
            }
            int gateIndex = 0;
            for (int i = 0; i < this.pendingRecords.length; i++) {
                if (this.pendingRecords[i][0] == 4) {
                    // The switch slot is code % 10 - 1, so the last digits must run from 1 to
                    // switchCount, and code / 10 goes in column 1. Example: code 23 fills row 2
                    // with column 1 = 2 and columns 4 and 5 = x, y. A type-5 record with the same
                    // code fills columns 2 and 3.
                    this.switchRecords[(this.pendingRecords[i][4] % 10) - 1][4] = this.pendingRecords[i][2];
                    this.switchRecords[(this.pendingRecords[i][4] % 10) - 1][5] = this.pendingRecords[i][3];
                    this.switchRecords[(this.pendingRecords[i][4] % 10) - 1][1] = this.pendingRecords[i][4] / 10;
                } else if (this.pendingRecords[i][0] == 5) {
                    this.switchRecords[(this.pendingRecords[i][4] % 10) - 1][2] = this.pendingRecords[i][2];
                    this.switchRecords[(this.pendingRecords[i][4] % 10) - 1][3] = this.pendingRecords[i][3];
                } else if (this.pendingRecords[i][0] == 3) {
                    // Example: gate code 2315 makes columns 0 to 2 equal 1, 3 and 15. Columns 3 to
                    // 5 then copy the record's value, x and y.
                    this.gateRecords[gateIndex][0] = (this.pendingRecords[i][4] / 1000) - 1;
                    this.gateRecords[gateIndex][1] = (this.pendingRecords[i][4] % 1000) / 100;
                    this.gateRecords[gateIndex][2] = (this.pendingRecords[i][4] % 1000) % 100;
                    this.gateRecords[gateIndex][3] = this.pendingRecords[i][1];
                    this.gateRecords[gateIndex][4] = this.pendingRecords[i][2];
                    this.gateRecords[gateIndex][5] = this.pendingRecords[i][3];
                    gateIndex++;
                } else if (this.pendingRecords[i][0] == 1) {
                    // The zone row index is code % 100, which must be below the zone count. Type 1
                    // gives the first corner and stores the index in column 4; type 2 with the
                    // same code gives the opposite corner.
                    this.zoneRecords[this.pendingRecords[i][4] % 100][0] = this.pendingRecords[i][2];
                    this.zoneRecords[this.pendingRecords[i][4] % 100][1] = this.pendingRecords[i][3];
                    this.zoneRecords[this.pendingRecords[i][4] % 100][4] = (short) (this.pendingRecords[i][4] % 100);
                } else if (this.pendingRecords[i][0] == 2) {
                    this.zoneRecords[this.pendingRecords[i][4] % 100][2] = this.pendingRecords[i][2];
                    this.zoneRecords[this.pendingRecords[i][4] % 100][3] = this.pendingRecords[i][3];
                } else if (this.pendingRecords[i][0] == 0) {
                    // The array is created once and reused; the box reaches 20 past x and 30 past
                    // y.
                    if (this.actionData == null) {
                        this.actionData = new int[5];
                    }
                    this.actionData[0] = this.pendingRecords[i][2];
                    this.actionData[1] = this.pendingRecords[i][3];
                    this.actionData[2] = this.pendingRecords[i][2] + 20;
                    this.actionData[3] = this.pendingRecords[i][3] + 30;
                    this.actionData[4] = this.pendingRecords[i][4];
                }
            }
        }
        // Cleared even when it was already null, so a second call without new records changes
        // nothing.
        this.pendingRecords = null;
    }

    public final void checkTriggers(BattleField battle, GameCanvas game, DialogPlayer dialog) {
        // Triggers are checked only while the current level is the one stepOrder lists for this
        // step; for example, stepIndex 3 is live only on level 0.
        if (this.stepOrder[this.stepIndex] == game.levelIndex) {
            // Firing sets response to 1, so no further zone fires until response is back at 0.
            if (dialog.response == 0 && this.zoneRecords != null) {
                for (int i = 0; i < this.zoneRecords.length; i++) {
                    // A zone fires only when all of these hold: the battle is in phase 0 or
                    // auto-advancing, the row has column 5 at 0, the dialog's eventId equals the
                    // zone id in column 4, and actor 0 touches the rectangle.
                    if ((battle.phase == 0 || (battle.phase > 0 && battle.autoAdvance)) && this.zoneRecords[i][5] == 0 && dialog.eventId == this.zoneRecords[i][4] && intersects(battle.actors[0], this.zoneRecords[i][0], this.zoneRecords[i][1], this.zoneRecords[i][2], this.zoneRecords[i][3])) {
                        boolean conditionsMet = true;
                        conditionCheck:
                        if (this.zoneConditions[this.stepIndex].length > 0 && this.zoneConditions[this.stepIndex][i].length > 0) {
                            for (int j = 0; j < this.zoneConditions[this.stepIndex][i].length; j++) {
                                // A condition whose unit has values[50] == -1 is skipped and
                                // counts as met. This check reads actors[slot] directly, while the
                                // comparisons use actors[unitSlots[slot]].
                                if (battle.actors[this.conditionTable[this.zoneConditions[this.stepIndex][i][j]][0]].values[50] != -1) {
                                    short conditionId = this.zoneConditions[this.stepIndex][i][j];
                                    int slot = battle.unitSlots[this.conditionTable[conditionId][0]];
                                    for (int k = 0; k < this.conditionTable[conditionId][1]; k++) {
                                        // With a condition count n, the value index sits at k + 2,
                                        // the operator at k + 2 + n and the expected value at k +
                                        // 2 + 2n. With n = 2, the second condition reads indices
                                        // 3, 5 and 7. An operator other than 0, 1 or 2 checks
                                        // nothing.
                                        switch (this.conditionTable[conditionId][k + 2 + this.conditionTable[conditionId][1]]) {
                                            case 0:
                                                if (battle.actors[slot].values[this.conditionTable[conditionId][k + 2]] != this.conditionTable[conditionId][k + 2 + (this.conditionTable[conditionId][1] << 1)]) {
                                                    conditionsMet = false;
                                                    break conditionCheck;
                                                } else {
                                                    break;
                                                }
                                            case 1:
                                                // Operator 1 fails on <=, so it needs a value
                                                // strictly greater than expected; operator 2 needs
                                                // one strictly less.
                                                if (battle.actors[slot].values[this.conditionTable[conditionId][k + 2]] <= this.conditionTable[conditionId][k + 2 + (this.conditionTable[conditionId][1] << 1)]) {
                                                    conditionsMet = false;
                                                    break conditionCheck;
                                                } else {
                                                    break;
                                                }
                                            case 2:
                                                if (battle.actors[slot].values[this.conditionTable[conditionId][k + 2]] >= this.conditionTable[conditionId][k + 2 + (this.conditionTable[conditionId][1] << 1)]) {
                                                    conditionsMet = false;
                                                    break conditionCheck;
                                                } else {
                                                    break;
                                                }
                                        }
                                    }
                                }
                            }
                        }
                        if (conditionsMet) {
                            // Firing ends the dialog wait, sets state 777 and returns at once, so
                            // later zones in the loop are not checked in this call.
                            dialog.waiting = false;
                            this.active = false;
                            dialog.response = 1;
                            game.state = 777;
                            // Steps 3, 4, 5 and 25 keep actor 0's current action, and so does an
                            // actor 0 whose values[12] is 33. Otherwise actor 0 gets action 25
                            // when values[12] is 25 to 30, and action 1 in all other cases.
                            if (this.stepIndex != 3 && this.stepIndex != 4 && this.stepIndex != 5 && this.stepIndex != 25 && battle.actors[0].values[12] != 33) {
                                if (battle.actors[0].values[12] >= 25 && battle.actors[0].values[12] <= 30) {
                                    battle.setAction(battle.actors[0], 25, 0, 0, 0, -1, -1);
                                    return;
                                } else {
                                    battle.setAction(battle.actors[0], 1, 0, 0, 0, -1, -1);
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void applyAction(BattleField battle) {
        // Runs only in state 555 with an action loaded. code / 100 picks the kind: 1 is a level
        // exit, 2 waits for a unit, and code 0 exits to level 0. Any other code does nothing.
        if (this.game.state == 555 && this.actionData != null) {
            if (this.actionData[4] / 100 == 1) {
                // The right edge moves 1000 further, to x + 1020, so the exit catches actor 0 far
                // to the right of the box's own width.
                if (intersects(battle.actors[0], this.actionData[0], this.actionData[1], this.actionData[2] + 1000, this.actionData[3])) {
                    // Example: code 105 targets level 5.
                    this.game.pendingLevel = (short) (this.actionData[4] % 100);
                    // In stepOrder, level 44 directly follows 21 (indices 23 and 24) and 45
                    // follows 29 (indices 29 and 30). While those steps are not past, the exit
                    // leads to the follow-up level instead.
                    if (this.game.levelIndex == 21 && this.stepIndex <= 24) {
                        this.game.pendingLevel = 44;
                    }
                    if (this.game.levelIndex == 29 && this.stepIndex <= 30) {
                        this.game.pendingLevel = 45;
                    }
                    if (this.game.levelIndex > 0 && this.game.levelIndex < 37) {
                        this.game.uiController.openCardReward();
                        this.game.uiController.dealCardRound();
                        // Inside levels 1 to 36 the step advances only if the state is 1005 once
                        // openCardReward and dealCardRound return. Outside that range the state is
                        // forced to 999 and the step always advances.
                        if (this.game.state == 1005) {
                            advanceStep();
                        }
                    } else {
                        this.game.state = 999;
                        advanceStep();
                    }
                    // markType receives the level that was finally chosen, after any override.
                    this.game.uiController.markType(this.game.pendingLevel);
                }
            } else if (this.actionData[4] / 100 == 2) {
                // Matches a unit whose values[50] equals code % 100 and whose values[12] is 38,
                // and only while soulsInFlight is 0.
                for (int i = 0; i < this.game.battleField.actors.length; i++) {
                    if (this.game.battleField.actors[i].values[50] == this.actionData[4] % 100 && this.game.battleField.actors[i].values[12] == 38 && this.game.battleField.soulsInFlight == 0) {
                        this.game.pendingLevel = 0;
                        // This follows the same rule as the kind-1 exit. Level 41 follows 4 at
                        // indices 8 and 9, 42 follows 12 at 15 and 16, 43 follows 19 at 21 and 22,
                        // and 46 follows 35 at 33 and 34; otherwise the target is level 0.
                        if (this.game.levelIndex == 4 && this.stepIndex <= 9) {
                            this.game.pendingLevel = 41;
                        } else if (this.game.levelIndex == 12 && this.stepIndex <= 16) {
                            this.game.pendingLevel = 42;
                        } else if (this.game.levelIndex == 19 && this.stepIndex <= 22) {
                            this.game.pendingLevel = 43;
                        } else if (this.game.levelIndex == 35 && this.stepIndex <= 33) {
                            this.game.pendingLevel = 46;
                        }
                        this.game.uiController.openCardReward();
                        this.game.uiController.dealCardRound();
                        if (this.game.state == 1005) {
                            advanceStep();
                        }
                        this.game.uiController.markType(this.game.pendingLevel);
                        // Back on level 0 the cleared chapter is announced and marked once its story ends.
                        if (this.game.pendingLevel == 0) {
                            this.game.uiController.finishing = true;
                        }
                    }
                }
            } else if (this.actionData[4] == 0 && intersects(battle.actors[0], this.actionData[0], this.actionData[1], this.actionData[2], this.actionData[3])) {
                this.game.pendingLevel = 0;
                // As with the kind-1 exit, levels 1 to 36 go through the card reward, while others
                // force state 999 and advance.
                if (this.game.levelIndex > 0 && this.game.levelIndex < 37) {
                    this.game.uiController.openCardReward();
                    this.game.uiController.dealCardRound();
                    if (this.game.state == 1005) {
                        advanceStep();
                    }
                } else {
                    this.game.state = 999;
                    advanceStep();
                }
                this.game.uiController.markType(this.game.pendingLevel);
            }
        }
    }

    /**
     * The box spans values[0] to values[0] + values[2] along x and values[1] - values[3] to
     * values[1] along y, with inclusive bounds, so touching edges count. Example: x 10, width 20,
     * y 50, height 30 spans 10 to 30 and 20 to 50. The rectangle (30, 50, 60, 80) touches it at a
     * corner, so the result is true.
     */
    public static boolean intersects(Box box, int x1, int y1, int x2, int y2) {
        return box.values[0] + box.values[2] >= x1 && box.values[0] <= x2 && box.values[1] - box.values[3] <= y2 && box.values[1] >= y1;
    }

    /**
     * Drops all record arrays but keeps stepIndex and active, so the step position is kept;
     * loadRecords rebuilds the arrays from new pendingRecords.
     */
    public final void reset() {
        this.actionData = null;
        this.pendingRecords = null;
        this.zoneRecords = null;
        this.switchRecords = null;
        this.gateRecords = null;
    }

    /**
     * Advances only when zone records are loaded and the current level matches the step's level,
     * so a call on any other level does nothing. The clamp holds the index at 34, the last step
     * (level 46).
     */
    public final void advanceStep() {
        if (this.zoneRecords != null && this.game.levelIndex == this.stepOrder[this.stepIndex]) {
            this.stepIndex++;
            if (this.stepIndex > this.stepOrder.length - 1) {
                this.stepIndex = this.stepOrder.length - 1;
            }
        }
    }
}
