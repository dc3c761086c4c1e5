/**
 * Turns key events and touch gestures into bit flags that game code reads once per frame.
 * pressKey, releaseKey, onTouchDrag and onTouchRelease OR bits into the working pressed, held and
 * released masks. latchFlags copies those masks into the last* snapshot that wasPressed,
 * wasReleased, wasHeld and wasKeyUp test, then empties the pressed and released masks. A touch
 * starts with setTouchStart, may emit direction bits while dragging, and on release becomes a tap
 * bit chosen from screen rectangles and the game's current state. While enabled is false, each
 * input call wipes the working masks instead of setting bits, and all of this state is static.
 */
public final class InputState {
    /**
     * Snapshot written by latchFlags. The was* queries read only these three, so events that
     * arrive between latches stay invisible until the next latch.
     */
    private static int lastHeldFlags = 0;
    private static int lastPressedFlags = 0;
    private static int lastReleasedFlags = 0;
    /**
     * Point where the current touch went down. onTouchRelease classifies taps by this point rather
     * than by the release point, and onTouchDrag measures swipe distances from it.
     */
    private static int touchDownX = 0;
    private static int touchDownY = 0;
    private static int heldFlags = 0;
    private static int pressedFlags = 0;
    private static int releasedFlags = 0;
    /**
     * Set by every drag event, even while input is disabled; a completed release clears it
     * together with lastDragFlags.
     */
    private static boolean touchActive = false;
    /**
     * Bits produced during the current touch, from drags and from the release tap. On release all
     * of them are reported as released and then dropped.
     */
    private static int touchFlags = 0;
    /**
     * Last direction bit emitted for this drag, so a direction is pressed once rather than on
     * every move event.
     */
    private static int lastDragFlags = 0;
    /**
     * Set when a drag passes a swipe threshold. onTouchRelease then skips tap classification
     * unless the dialog player is waiting.
     */
    private static boolean swipePending = false;
    public static boolean enabled = true;
    // Screen rectangles as {left, top, right, bottom}
    private static int[][][] hitZones = {new int[][]{new int[]{0, 300, 80, 360}, new int[]{560, 300, 640, 360}, new int[]{580, 16, 630, 66}}, new int[][]{new int[]{200, 300, 260, 340}, new int[]{380, 300, 440, 340}}, new int[][]{new int[]{230, 200, 320, 270}, new int[]{320, 200, 410, 270}}, new int[][]{new int[]{0, 0, 640, 320}}, new int[][]{new int[]{600, 320, 640, 360}}};

    /**
     * Maps a key code to one bit. Codes 48 to 57 are the characters '0' to '9' and give 1 <<
     * digit, so '3' (51) gives 8; '#' gives 1024 and '*' gives 2048. Codes -1 to -7 give the
     * higher bits, with -6 and -21 sharing 65536 and -7 and -22 sharing 131072. Any other code
     * gives 0, which leaves every mask unchanged in pressKey and releaseKey.
     */
    private static int keyCodeToFlag(int keyCode) {
        switch (keyCode) {
            case -22:
            case -7:
                return 131072;
            case -21:
            case -6:
                return 65536;
            case -5:
                return 262144;
            case -4:
                return 32768;
            case -3:
                return 16384;
            case -2:
                return 8192;
            case -1:
                return 4096;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Clears only the working masks; the latched snapshot keeps what the current frame already
     * read.
     */
    static void clearFlags() {
        heldFlags = 0;
        pressedFlags = 0;
        releasedFlags = 0;
    }

    /**
     * Call once per frame after input has arrived. The held mask carries over because keys stay
     * down across frames, while pressed and released are zeroed so each edge is reported in
     * exactly one latch period. A key pressed and released between two latches shows in both
     * lastPressedFlags and lastReleasedFlags but not in lastHeldFlags.
     */
    static void latchFlags() {
        lastPressedFlags = pressedFlags;
        lastHeldFlags = heldFlags;
        lastReleasedFlags = releasedFlags;
        pressedFlags = 0;
        releasedFlags = 0;
    }

    /**
     * True if any bit of the mask was set in the snapshot, so a mask of several bits means "any of
     * these".
     */
    static boolean wasPressed(int mask) {
        return (lastPressedFlags & mask) != 0;
    }

    static boolean wasReleased(int mask) {
        return (lastReleasedFlags & mask) != 0;
    }

    static boolean wasHeld(int mask) {
        return (lastHeldFlags & mask) != 0;
    }

    /**
     * A key of the mask went up in the last latch period and none of them is still held.
     */
    static boolean wasKeyUp(int mask) {
        return wasReleased(mask) && !wasHeld(mask);
    }

    /**
     * Records the key both as an edge (pressed) and as a level (held).
     */
    static void pressKey(int keyCode) {
        if (!enabled) {
            clearFlags();
            return;
        }
        int flag = keyCodeToFlag(keyCode);
        pressedFlags |= flag;
        heldFlags |= flag;
    }

    /**
     * Adds the released edge and drops the held level; a pressed bit from an earlier press in the
     * same period is kept.
     */
    static void releaseKey(int keyCode) {
        if (!enabled) {
            clearFlags();
            return;
        }
        int flag = keyCodeToFlag(keyCode);
        releasedFlags |= flag;
        heldFlags &= ~flag;
    }

    static void setTouchStart(int x, int y) {
        touchDownX = x;
        touchDownY = y;
    }

    static void onTouchRelease(int x, int y, GameCanvas game) {
        boolean useDialogZones = false;
        // A tap is resolved only when no swipe was recognised, or when the dialog player is
        // waiting, in which case a swipe also resolves as a tap.
        if (!swipePending || game.dialogPlayer.waiting) {
            if (!enabled) {
                clearFlags();
            } else {
                int touchX = touchDownX;
                int touchY = touchDownY;
                // The default tap bit is 32, the same bit as key '5'. The two hitZones[1]
                // rectangles replace it with the bits of keys -6 and -7. Bounds are strict, so a
                // point on an edge, such as x = 200 for the first rectangle, misses.
                int flags = 32;
                if (touchX > hitZones[1][0][0] && touchX < hitZones[1][0][2] && touchY > hitZones[1][0][1] && touchY < hitZones[1][0][3]) {
                    flags = 65536;
                } else if (touchX > hitZones[1][1][0] && touchX < hitZones[1][1][2] && touchY > hitZones[1][1][1] && touchY < hitZones[1][1][3]) {
                    flags = 131072;
                }
                // States not listed keep the default chosen above. Several cases only set
                // useDialogZones and leave the final choice to the dialog rectangles below.
                switch (game.state) {
                    case 222:
                        // Example: a touch down at (30, 320) lies inside hitZones[0][0] {0, 300,
                        // 80, 360} and gives 65536. A point outside both side zones gives 0, so no
                        // tap is reported.
                        if (touchX > hitZones[0][0][0] && touchX < hitZones[0][0][2] && touchY > hitZones[0][0][1] && touchY < hitZones[0][0][3]) {
                            flags = 65536;
                            break;
                        } else if (touchX > hitZones[0][1][0] && touchX < hitZones[0][1][2] && touchY > hitZones[0][1][1] && touchY < hitZones[0][1][3]) {
                            flags = 131072;
                            break;
                        } else {
                            flags = 0;
                            break;
                        }
                    // Only the left zone reports 32, and the bottom-right corner hitZones[4][0]
                    // reports 131072; any other point gives 0.
                    case 333:
                        if (touchX > hitZones[0][0][0] && touchX < hitZones[0][0][2] && touchY > hitZones[0][0][1] && touchY < hitZones[0][0][3]) {
                            flags = 32;
                        } else {
                            flags = 0;
                        }
                        if (touchX > hitZones[4][0][0] && touchX < hitZones[4][0][2] && touchY > hitZones[4][0][1] && touchY < hitZones[4][0][3]) {
                            flags = 131072;
                            break;
                        }
                        break;
                    case 555:
                        // When this test holds, the dialog rectangles decide the tap. Otherwise
                        // the band with y from 1 to 319 gives 32 and the strip below it uses the
                        // side zones. The icon rectangle hitZones[0][2] {580, 16, 630, 66} lies
                        // inside that band, so the check below wins there and gives 128.
                        if (game.stageTrigger.stepIndex != 3 && game.levelIndex == 0 && game.uiController.exitConfirm != 0) {
                            useDialogZones = true;
                        } else if (game.uiController.bossHintState == 1) {
                            flags = 65536;
                        } else if (touchY > 0 && touchY < 320) {
                            flags = 32;
                        } else {
                            flags = zoneFlagAt(touchX, touchY);
                        }
                        if (touchX > hitZones[0][2][0] && touchX < hitZones[0][2][2] && touchY > hitZones[0][2][1] && touchY < hitZones[0][2][3]) {
                            flags = 128;
                            break;
                        }
                        break;
                    case 666:
                        if (game.uiController.quitConfirm == 1) {
                            useDialogZones = true;
                            break;
                        } else {
                            flags = zoneFlagAt(touchX, touchY);
                            break;
                        }
                    // States 777 and 888 give 32 wherever the touch lands.
                    case 777:
                        flags = 32;
                        break;
                    case 888:
                        flags = 32;
                        break;
                    case 1001:
                        if (game.uiController.exitConfirm == 0) {
                            flags = zoneFlagAt(touchX, touchY);
                            break;
                        } else {
                            useDialogZones = true;
                            break;
                        }
                    case 1005:
                        // The dialog rectangles apply when the shop exit confirmation is 1 or a
                        // purchase is in progress; otherwise the default stays.
                        useDialogZones = game.uiController.shopExitConfirm == 1;
                        if (game.uiController.purchaseState != 0) {
                            useDialogZones = true;
                        }
                        break;
                    case 1006:
                        // reviveStep 0 uses the dialog rectangles; any other step keeps the
                        // default.
                        if (game.uiController.reviveStep != 0) {
                            useDialogZones = false;
                            break;
                        } else {
                            useDialogZones = true;
                            break;
                        }
                    case 1007:
                        if (game.uiController.challengeConfirm == 1) {
                            useDialogZones = true;
                            break;
                        }
                        break;
                    case 1008:
                    case 1009:
                        useDialogZones = true;
                        break;
                    case 1011:
                        // While introCrawling, only the bottom-right corner gives 65536 and other
                        // points keep the default. When not crawling, every tap gives 1.
                        if (game.dialogPlayer.introCrawling) {
                            if (touchX > hitZones[4][0][0] && touchX < hitZones[4][0][2] && touchY > hitZones[4][0][1] && touchY < hitZones[4][0][3]) {
                                flags = 65536;
                                break;
                            }
                        } else {
                            flags = 1;
                            break;
                        }
                        break;
                    case 1017:
                        // Same side zones as state 222, but a tap outside both gives 1 instead of
                        // 0.
                        if (touchX > hitZones[0][0][0] && touchX < hitZones[0][0][2] && touchY > hitZones[0][0][1] && touchY < hitZones[0][0][3]) {
                            flags = 65536;
                            break;
                        } else if (touchX > hitZones[0][1][0] && touchX < hitZones[0][1][2] && touchY > hitZones[0][1][1] && touchY < hitZones[0][1][3]) {
                            flags = 131072;
                            break;
                        } else {
                            flags = 1;
                            break;
                        }
                    case 1121:
                        // Any point in the upper band {0, 0, 640, 320} gives 1; the strip below
                        // keeps the default.
                        if (touchX > hitZones[3][0][0] && touchX < hitZones[3][0][2] && touchY > hitZones[3][0][1] && touchY < hitZones[3][0][3]) {
                            flags = 1;
                            break;
                        }
                        break;
                    case 1124:
                        if (touchY > 0 && touchY < 320) {
                            flags = 32;
                        } else {
                            flags = zoneFlagAt(touchX, touchY);
                        }
                        if (game.uiController.lockedFeatureNotice) {
                            useDialogZones = true;
                            break;
                        }
                        break;
                }
                // The two dialog buttons {230, 200, 320, 270} and {320, 200, 410, 270} share the
                // edge x = 320. The strict bounds exclude that edge from both, so a tap at (320,
                // 230) gives 0.
                if (useDialogZones) {
                    if (touchX > hitZones[2][0][0] && touchX < hitZones[2][0][2] && touchY > hitZones[2][0][1] && touchY < hitZones[2][0][3]) {
                        flags = 65536;
                    } else if (touchX > hitZones[2][1][0] && touchX < hitZones[2][1][2] && touchY > hitZones[2][1][1] && touchY < hitZones[2][1][3]) {
                        flags = 131072;
                    } else {
                        flags = 0;
                    }
                }
                // The tap is added as pressed and held here and released just below, so one
                // release yields both a pressed and a released bit in the same latch period.
                touchFlags |= flags;
                pressedFlags |= touchFlags;
                heldFlags |= touchFlags;
            }
        }
        // Runs for taps and swipes alike, so every bit this touch produced, drag directions
        // included, is reported as released before the touch state is reset.
        swipePending = false;
        if (!enabled) {
            clearFlags();
            return;
        }
        releasedFlags |= touchFlags;
        heldFlags &= ~touchFlags;
        touchDownX = 0;
        touchDownY = 0;
        touchFlags = 0;
        if (touchActive) {
            touchActive = false;
            lastDragFlags = 0;
        }
    }

    /**
     * Later checks overwrite earlier ones. Horizontal swipes need more than 20 along x and at most
     * 20 along y; the other directions need more than 30 along y.
     */
    public static void onTouchDrag(int x, int y) {
        int dragFlags = 0;
        touchActive = true;
        if (!enabled) {
            clearFlags();
            return;
        }
        // Example: down at (100, 200) and now at (130, 205) gives dx 30 and dy 5, so 32768, the
        // bit of key -4.
        if (x - touchDownX > 20 && Math.abs(touchDownY - y) <= 20) {
            dragFlags = 32768;
            swipePending = true;
        }
        if (touchDownX - x > 20 && Math.abs(touchDownY - y) <= 20) {
            dragFlags = 16384;
            swipePending = true;
        }
        // Toward smaller y, a leftward diagonal gives 2 and a rightward one gives 8; with |dx|
        // under 15 the result is 4096 instead. A move of 40 toward smaller y with |dx| from 15 to
        // 20 matches none of these and gives 0.
        if (touchDownY - y > 30 && touchDownX - x > 20) {
            dragFlags = 2;
            swipePending = true;
        }
        if (touchDownY - y > 30 && x - touchDownX > 20) {
            dragFlags = 8;
            swipePending = true;
        }
        if (touchDownY - y > 30 && Math.abs(x - touchDownX) < 15) {
            dragFlags = 4096;
            swipePending = true;
        }
        // Toward larger y, a nearly straight move gives 8192, and more than 20 sideways in either
        // direction gives 512.
        if (y - touchDownY > 30 && Math.abs(x - touchDownX) < 15) {
            dragFlags = 8192;
            swipePending = true;
        }
        if (y - touchDownY > 30 && Math.abs(touchDownX - x) > 20) {
            dragFlags = 512;
            swipePending = true;
        }
        // Bits are added only when the direction changes. Falling back below the thresholds resets
        // lastDragFlags to 0, so a repeated swipe in the same direction within one touch is
        // pressed again. touchFlags keeps every direction seen until release.
        if (lastDragFlags != dragFlags) {
            lastDragFlags = dragFlags;
            touchFlags |= lastDragFlags;
            pressedFlags |= lastDragFlags;
            heldFlags |= lastDragFlags;
        }
    }

    /**
     * The left side zone gives 65536 and the right side zone gives 131072, the same bits as keys
     * -6 and -7; any other point gives 0.
     */
    private static int zoneFlagAt(int x, int y) {
        int flag = 0;
        if (x > hitZones[0][0][0] && x < hitZones[0][0][2] && y > hitZones[0][0][1] && y < hitZones[0][0][3]) {
            flag = 65536;
        } else if (x > hitZones[0][1][0] && x < hitZones[0][1][2] && y > hitZones[0][1][1] && y < hitZones[0][1][3]) {
            flag = 131072;
        }
        return flag;
    }
}
