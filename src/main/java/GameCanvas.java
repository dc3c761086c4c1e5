/*
 * Runs the game's main canvas. A background thread calls updateState and then repaints, at most
 * ten frames a second, and both updateState and paint branch on the numeric state field.
 * updateState handles input in two steps: it first routes this frame's latched input for the
 * current state, mostly to BattleField actions for the player actor or to UiController. It then
 * advances the work for that state, such as the staged loading sequences, the grid transition and
 * the gameplay update. A state changed in the first step already takes effect in the second step
 * of the same frame. paint draws the matching screen through the map renderer, dialog player and
 * UI controller. Alongside these are drawing helpers, a tagged rich-text layout engine, the
 * title-scene animation and the record layout of the "yrd4" store that saveGame and loadGame
 * share.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns every game subsystem and the screen state machine; it is its own Runnable, so the
 * constructor can start the frame thread once everything is built.
 */
public final class GameCanvas
extends Canvas
implements Runnable
{
    /**
     * Rectangle that paint fills with black before drawing; resetViewport sets it at the end of
     * every update, to 640×360 except in states 1115, 1117 and 2222.
     */
    private short screenX;
    private short screenY;
    private short screenWidth;
    private short screenHeight;
    /**
     * Save flag kept in record 1: saveGame sets it to 1, while starting a new game or confirming
     * level 37 in the level select writes 0; loadGameData and returnToTitle copy it into
     * menuCursor.
     */
    byte saveExists;
    /**
     * While true, saveGame returns at once; every title-menu frame and returnToTitle set it, and
     * loadGame clears it at step 22 of stage loading.
     */
    boolean saveBlocked;
    private Image[] logoImages;
    /**
     * Frames the current logo has been shown; updateLogo moves on after 30, about three seconds at
     * the 100 ms frame pace.
     */
    private short logoTimer;
    private short logoIndex;
    GameMidlet midlet;
    /**
     * The run loop exits once this is true.
     */
    boolean quitRequested;
    private long lastFrameTime;
    private long frameStartTime;
    /**
     * Set at the start of each paint; all drawing helpers below draw through it.
     */
    Graphics graphics;
    /**
     * Screen code that both switches dispatch on: 111 logos, 222 music prompt, 112 startup
     * loading, 1121 title animation, 333 title menu, 444 stage loading, 999 grid transition, 555
     * gameplay, 777 dialog, 888 paused, 1010 and 1011 intro loading and text, 1123 return to
     * title, 1129 level select; other codes are handled by UiController.
     */
    short state = 111;
    /**
     * State that pause replaced with 888; the input step for 888 restores it and zeroes this
     * field.
     */
    private short savedState;
    /**
     * Current level number, -1 for none; it picks per-level resources, indexes levelNames in the
     * level select, and takes 47 and 48 during the intro sequence.
     */
    short levelIndex = -1;
    /**
     * Copied from levelIndex on every gameplay, dialog and intro-text update.
     */
    short lastLevel = -1;
    /**
     * Inset of the transition squares in pixels, from 0 to gridSize / 2.
     */
    private short transitionTimer;
    /**
     * While true, run does not restart music; pause sets it, and leaving 888 clears it unless the
     * restored state is 666.
     */
    private boolean resumePending;
    /**
     * Frames counted toward the automatic music restart in run; it fires at 20.
     */
    private short idleTimer;
    /**
     * Frame counter shared by the staged sequences in loadGameData, loadLevelAssets, returnToTitle
     * and state 444; each sequence resets it to 0 when it ends.
     */
    short stepCounter;
    /**
     * Length in frames of every staged sequence; steps 1 to 29 can do work, and on the 30th frame
     * the counter wraps to 0 and the state moves on.
     */
    short stepLimit = 30;
    /**
     * Direction of the grid transition: false while the squares shrink to reveal the level, true
     * while they grow back to cover it.
     */
    private boolean transitionForward;
    /**
     * Level loaded when a covering transition ends with queuedState 0; reset to -1 afterwards.
     */
    short pendingLevel = -1;
    /**
     * State entered when a covering transition ends, or 0 to load pendingLevel instead.
     */
    short queuedState = 0;
    /**
     * Top index into stateStack, kept between 0 and 9.
     */
    private short stateDepth = 0;
    /**
     * Stack of states used by changeState and popState; index stateDepth holds the current state.
     */
    short[] stateStack = new short[10];
    /**
     * Title-animation tables read from bundled resources by initFmScene and dropped by
     * releaseFmScene.
     */
    private short[][] fmMouData;
    private short[][][] fmFrmData;
    private short[][][] fmActData;
    /**
     * Sprite ids handed to the FmScene when it is created.
     */
    private short[] fmSpriteIds = new short[]{0, 1, 6};
    /**
     * Seven title-animation images: index 1 is the backdrop, and indexes 2 to 5 are the frames of
     * the floating effects.
     */
    private Image[] fmAnImages;
    /**
     * Fifteen title-menu images: 12 and 13 are the normal and highlighted entry frames, and lower
     * indexes hold the entry labels.
     */
    private Image[] fmImages;
    private FmScene fmController;
    /**
     * Twenty floating title effects, each as [active flag, frame 0–3, x, y, x speed, rise speed,
     * timer, direction].
     */
    private int[][] floatingEffects = new int[20][8];
    Font font;
    BattleField battleField;
    EffectPlayer effectPlayer;
    GameInfo mapRenderer;
    DialogPlayer dialogPlayer;
    StageTrigger stageTrigger;
    UiController uiController;
    MusicPlayer musicPlayer;
    private Random random = new Random();
    private String deviceName;
    /**
     * Row 0 holds the eight Sprite transform constants in turn; row 1 combines each with a
     * horizontal mirror and row 2 with a vertical flip, so drawSprite picks a row by flip and a
     * column by transformIndex.
     */
    int[][] spriteTransforms = new int[][]{{0, 5, 3, 6, 2, 4, 1, 7}, {2, 4, 1, 7, 0, 5, 3, 6}, {1, 4, 2, 7, 3, 5, 0, 6}};
    /**
     * Forty-seven level names, indexes 0 to 46, shown by the level select and used as its
     * wrap-around range.
     */
    private String[] levelNames = new String[]{"\u5929\u5802", "\u9ec4\u660f\u5927\u8857", "\u4e4c\u9e26\u5927\u9053", "\u7eff\u836b\u8def", "\u61d2\u60f0\u541b\u4e3b\uff01", "\u6311\u6218\u4e4b\u8857\u5e02", "\u4e03\u6865\u5927\u8857", "\u57ce\u4e2d\u4e4b\u5c71", "\u795e\u8ff9\u5c71\u811a", "\u795e\u8ff9\u5c71\u8170-1", "\u795e\u8ff9\u5c71\u8170-2", "\u795e\u8ff9\u5c71\u8170-3", "\u8272\u6b32\u541b\u4e3b\uff01", "\u6311\u6218\u4e4b\u5c71\u58c1", "\u67af\u6728\u5927\u8857", "\u6cb3\u6ee8\u8def", "\u5783\u573e\u573a\u897f\u533a", "\u5783\u573e\u573a\u5357\u533a", "\u5783\u573e\u573a\u4e2d\u533a", "\u9955\u992e\u4e4b\u53e3\uff01", "\u6311\u6218\u4e4b\u5783\u573e\u573a", "\u5783\u573e\u573a\u5317\u533a", "\u706b\u7130\u4e4b\u6cb3", "\u71c3\u70e7\u7684\u5730\u4e0b", "\u6cb8\u817e\u4e0b\u6c34\u9053", "\u706b\u7130\u4e2d\u524d\u884c", "\u5992\u5fcc\u7684\u706b\u7130\uff01", "\u6311\u6218\u4e4b\u4e0b\u6c34\u9053", "\u57ce\u5e02\u4e4b\u4e0b", "\u8fd4\u56de\u5730\u9762\u4e4b\u8def", "\u521d\u4e34\u5730\u72f1", "\u6f2b\u957f\u5f81\u9014-1", "\u6f2b\u957f\u5f81\u9014-2", "\u6f2b\u957f\u5f81\u9014-3", "\u6f2b\u957f\u5f81\u9014-4", "\u9b54\u795e\u89c9\u9192\uff01", "\u6311\u6218\u4e4b\u5730\u72f1", "\u5730\u72f1\u6559\u5b66\u5267\u60c51", "\u5730\u72f1\u6559\u5b66\u5267\u60c52", "\u5730\u72f1\u6559\u5b66\u5267\u60c53", "\u5929\u5802\u4e0b\u843d\u5267\u60c5", "\u8857\u9053\u5267\u60c51", "\u8857\u9053\u5267\u60c52", "\u5783\u573e\u573a\u5267\u60c51", "\u5783\u573e\u573a\u5267\u60c52", "\u8857\u9053\u5267\u60c54", "\u5929\u5802\u5267\u60c5"};
    /**
     * Cell size of the transition grid; half of it is the number of frames each transition phase
     * lasts.
     */
    private short gridSize = 16;
    /**
     * First textLayout line that drawTextBlock shows; -1 until the first layout, which resets it
     * to 0.
     */
    short scrollPos = -1;
    /**
     * In dialog, the number of lines each confirm press advances and also the number drawn per
     * page.
     */
    short scrollStep = 2;
    /**
     * Text segments returned by the last layoutRichText call, indexed by the text triples in
     * textLayout.
     */
    String[] dialogLines = null;
    /**
     * One short array per laid-out line, each a flat run of (text index, value, image index)
     * triples as built by addLineSegment.
     */
    short[][] textLayout = null;
    /**
     * Vertical step between text lines, computed by layoutRichText from the font height.
     */
    short lineHeight;
    /**
     * Twice the width of 'c', used as the spacing-tag advance and as the indent of a line wrapped
     * at an inline image.
     */
    private short doubleCharWidth;
    /**
     * Text colors picked by the color tags 0 to 7 of richTags.
     */
    private int[] palette = new int[]{15652216, 14629383, 16711680, 15900788, 503007, 11696282, 16777215, 0};
    /**
     * Tag letters, looked up by position: 0–7 set a palette color, 8 adds a gap, 9 breaks the
     * line, 10 centers text, and 11–16 insert dialogImages 0–5.
     */
    private char[] richTags = new char[]{'0', '1', '2', '3', '4', '5', '白', '黑', '空', '回', '中', '怒', '惊', '色', '奈', '问', '酷'};
    /**
     * Scratch line table of up to 20 lines, filled during layoutRichText and released at its end.
     */
    private short[][] textLines;
    /**
     * Line currently being filled during layout; at the end it is the number of lines built.
     */
    byte lineIndex = 0;
    /**
     * Six inline images loaded once in the constructor; image tags and drawTextBlock index into
     * them.
     */
    private Image[] dialogImages;
    /**
     * Index into activeOptions on the title menu; loadGame also reads it, where 1 restores the
     * full save and 0 restores only scores and weapon values.
     */
    private short menuCursor;
    /**
     * Title menu geometry: centre x, y of the first entry, and vertical spacing.
     */
    private short[] menuLayout = new short[]{320, 76, 36};
    /**
     * All seven title options; the reduced set omits option 1 and is used while no save exists.
     */
    private short[] fullOptions = new short[]{0, 1, 2, 3, 4, 5, 6};
    private short[] reducedOptions = new short[]{0, 2, 3, 4, 5, 6};
    private short[] activeOptions;

    /**
     * Builds every subsystem with a back reference to this canvas, loads the logos and inline
     * dialog images, prepares the record store and starts the frame thread.
     */
    public GameCanvas(GameMidlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // Face 0, style 0 and size 8 are the library's system face, plain style and small size.
        this.font = Font.getFont(0, 0, 8);
        this.mapRenderer = new GameInfo(this);
        this.battleField = new BattleField(this);
        this.effectPlayer = new EffectPlayer(this);
        this.dialogPlayer = new DialogPlayer(this);
        this.stageTrigger = new StageTrigger(this);
        this.uiController = new UiController(this);
        this.musicPlayer = new MusicPlayer(this);
        // The logos are released again at step 1 of loadGameData, so this load happens only once.
        if (this.logoImages == null) {
            this.logoImages = new Image[2];
            for (int i = 0; i < this.logoImages.length; ++i) {
                this.logoImages[i] = GameCanvas.loadImage(new StringBuffer().append("/logo/logo").append(i).append(".xml").toString());
            }
        }
        if (this.dialogImages == null) {
            this.dialogImages = new Image[6];
            this.uiController.loadImages(this.dialogImages, "/dialogimg/dialogimg.bin", 0);
        }
        this.screenWidth = 640;
        this.screenHeight = 360;
        // Opens the "yrd4" store with creation allowed; when SaveManager.isEmpty(0) reports true,
        // 16 records are created so that later writes to records 1 to 15 find a slot.
        SaveManager.open("yrd4", true);
        if (SaveManager.isEmpty(0)) {
            SaveManager.createRecords(16);
        }
        SaveManager.close();
        this.deviceName = DeviceInfo.getDeviceName();
        // Started last because run immediately uses the subsystems created above.
        new Thread(this).start();
    }

    /**
     * Key and pointer callbacks only record input in InputState; game logic reads it through the
     * flags latched once per frame at the top of updateState.
     */
    public final void keyPressed(int key) {
        InputState.pressKey(key);
    }

    public final void keyReleased(int key) {
        InputState.releaseKey(key);
    }

    public final void pointerPressed(int x, int y) {
        InputState.setTouchStart(x, y);
    }

    public final void pointerReleased(int x, int y) {
        InputState.onTouchRelease(x, y, this);
    }

    protected final void pointerDragged(int x, int y) {
        InputState.onTouchDrag(x, y);
    }

    /**
     * One logic frame: input handling for the current state, then that state's update, then
     * viewport reset and UI tick; any exception is printed and ends the frame early, so
     * resetViewport and tick are skipped for that frame.
     */
    private void updateState() {
        // Input is forced back on while paused so the resume press can be read.
        if (this.state == 888) {
            InputState.enabled = true;
        }
        try {
            // With input disabled, the flags are cleared instead of latched, so the wasPressed
            // checks below all see nothing.
            if (InputState.enabled) {
                InputState.latchFlags();
            } else {
                InputState.clearFlags();
            }
            // bossDefeated and isMusicOn are cleared on every frame outside states 1012 and 888.
            if (this.state != 1012 && this.state != 888) {
                this.uiController.bossDefeated = false;
                this.uiController.isMusicOn = false;
            }
            // Input step; some branches change state, and the update step below then runs for the
            // new state in this same frame.
            switch (this.state) {
                case 222: {
                    this.handleMusicPrompt();
                    break;
                }
                case 333: {
                    // Mask 4100 steps the cursor back and 8448 forward, each wrapping; with six
                    // options, moving back from 0 gives 5.
                    if (InputState.wasPressed(4100)) {
                        this.menuCursor--;
                        if (this.menuCursor < 0) {
                            this.menuCursor = (short)(this.activeOptions.length - 1);
                        }
                        break;
                    }
                    if (InputState.wasPressed(8448)) {
                        this.menuCursor++;
                        if (this.menuCursor > this.activeOptions.length - 1) {
                            this.menuCursor = 0;
                        }
                        break;
                    }
                    // Mask 327712 confirms the entry under the cursor; the option value, not the
                    // cursor index, chooses the action.
                    if (InputState.wasPressed(327712)) {
                        if (this.activeOptions[this.menuCursor] == 0) {
                            // With a save present, a new game first asks for confirmation in state
                            // 1009 instead of erasing.
                            if (this.saveExists == 1) {
                                this.uiController.setMessage(new String[]{"\u662f\u5426\u5220\u9664\u5b58\u6863"});
                                this.state = 1009;
                                break;
                            }
                            // Without a save, the flag in record 1 is rewritten as 0 and the intro
                            // starts: level 47 loads through state 1010 with the text in scrolling
                            // mode.
                            SaveManager.open("yrd4", false);
                            this.saveExists = 0;
                            SaveManager.write(this.saveExists, 1);
                            SaveManager.close();
                            this.levelIndex = 47;
                            this.state = 1010;
                            this.dialogPlayer.scrolling = true;
                            break;
                        }
                        if (this.activeOptions[this.menuCursor] == 1) {
                            this.levelIndex = 0;
                            this.state = 444;
                            break;
                        }
                        // Pushes 1115 so popState can return to the menu, then lays out the help
                        // text 560 px wide.
                        if (this.activeOptions[this.menuCursor] == 2) {
                            this.changeState(1115, false);
                            this.dialogLines = this.layoutRichText(this.uiController.helpText, 560);
                            break;
                        }
                        if (this.activeOptions[this.menuCursor] == 3) {
                            this.changeState(2222, false);
                            break;
                        }
                        if (this.activeOptions[this.menuCursor] == 4) {
                            this.state = 1117;
                            break;
                        }
                        if (this.activeOptions[this.menuCursor] == 5) {
                            this.uiController.playerProfile.openGameCenter();
                            break;
                        }
                        if (this.activeOptions[this.menuCursor] == 6) {
                            this.uiController.playerProfile.exitMode = true;
                            // Math.abs of the remainder keeps the page in 0 to pageCount − 1; a
                            // pageCount of 0 would throw, and the catch in updateState would end
                            // the frame.
                            this.uiController.playerProfile.currentPage = Math.abs(this.random.nextInt() % this.uiController.playerProfile.pageCount);
                            this.state = 1017;
                        }
                        break;
                    }
                    // Mask 1 opens the level select at level 0.
                    if (InputState.wasPressed(1)) {
                        this.state = 1129;
                        this.levelIndex = 0;
                        break;
                    }
                    // Mask 131072 opens state 1017 on page 0, with the profile's progress reset
                    // and its tip placed at x 640.
                    if (InputState.wasPressed(131072)) {
                        this.state = 1017;
                        this.uiController.playerProfile.currentPage = 0;
                        this.uiController.playerProfile.progress = 0;
                        this.uiController.playerProfile.tipX = 640;
                    }
                    break;
                }
                case 555: {
                    // A bossHintState of 0 triggers the hint; while it is 1, input only dismisses
                    // the hint.
                    if (this.uiController.bossHintState == 0) {
                        this.uiController.showBossWeaponHint();
                    }
                    if (this.uiController.bossHintState != 1) {
                        // During hit stop or screen shake, no triggers run and no input reaches
                        // the player.
                        if (!this.battleField.hitStop && !this.battleField.shaking) {
                            if (!this.uiController.challengeFailed) {
                                // Triggers are checked every frame before input, so a trigger that
                                // changes state or deactivates stageTrigger takes effect before
                                // the player acts.
                                this.stageTrigger.checkTriggers(this.battleField, this, this.dialogPlayer);
                                // Direct control needs a level above 0 and an active stageTrigger;
                                // level 0 only reaches the UiController handler below.
                                if (this.levelIndex > 0 && this.stageTrigger.active) {
                                    BattleField field = this.battleField;
                                    // Slot 41 takes the action number the player had before this
                                    // frame's input changes it.
                                    field.actors[0].values[41] = field.actors[0].values[12];
                                    // Mask 2048 adds 10000 to slot 10, capped at 999999, and
                                    // toggles cheatMode; slot 10 is saved as stageData[1].
                                    if (InputState.wasPressed(2048)) {
                                        field.actors[0].values[10] += 10000;
                                        if (field.actors[0].values[10] >= 999999) {
                                            field.actors[0].values[10] = 999999;
                                        }
                                        field.cheatMode = !field.cheatMode;
                                    } else if (InputState.wasPressed(1)) {
                                        for (int i = 1; i < field.actors.length; i++) {
                                            if (field.actors[i].values[50] > 0) {
                                                field.actors[i].values[8] = 20;
                                            }
                                        }
                                    }
                                    // The player's current action number, slot 12, decides which
                                    // inputs apply; the first setAction argument is the new action
                                    // and the next two are the speeds.
                                    switch (field.actors[0].values[12]) {
                                        case 1:
                                        case 6: {
                                            // Slot 37 is zeroed on every frame spent in actions 1
                                            // and 6.
                                            field.actors[0].values[37] = 0;
                                            // A value of 1 in slot 11 goes with the negative-speed
                                            // branch and 0 with the positive one; if the press
                                            // matches the other value, action 1 is set with zero
                                            // speed and only the last argument changes.
                                            if (InputState.wasPressed(16400)) {
                                                if (field.actors[0].values[11] == 1) {
                                                    field.setAction(field.actors[0], 2, -field.walkSpeed, 0, 0, -1, 1);
                                                } else {
                                                    field.setAction(field.actors[0], 1, 0, 0, 0, -1, 1);
                                                }
                                            } else if (InputState.wasPressed(32832)) {
                                                if (field.actors[0].values[11] == 0) {
                                                    field.setAction(field.actors[0], 2, field.walkSpeed, 0, 0, -1, 0);
                                                } else {
                                                    field.setAction(field.actors[0], 1, 0, 0, 0, -1, 0);
                                                }
                                            } else if (InputState.wasPressed(8448)) {
                                                field.setAction(field.actors[0], 17, 0, 0, 0, -1, -1);
                                            } else if (InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 7, 0, field.jumpSpeed, 0, -1, -1);
                                            } else if (InputState.wasPressed(2)) {
                                                field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                            } else if (InputState.wasPressed(8)) {
                                                field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                            } else if (!InputState.wasPressed(128) && InputState.wasPressed(512)) {
                                                field.setAction(field.actors[0], 3, field.actors[0].values[11] == 0 ? -field.dashSpeed : field.dashSpeed, 0, 0, -1, -1);
                                            }
                                            // Releasing a movement mask sets a walk in that
                                            // direction; the action-25 check skips this once the
                                            // player has turned into action 25 this frame.
                                            if (InputState.wasReleased(16400)) {
                                                if (field.actors[0].values[12] != 25) {
                                                    field.setAction(field.actors[0], 2, -field.walkSpeed, 0, 0, -1, 1);
                                                }
                                            } else if (InputState.wasReleased(32832) && field.actors[0].values[12] != 25) {
                                                field.setAction(field.actors[0], 2, field.walkSpeed, 0, 0, -1, 0);
                                            }
                                            // A release together with mask 4100 in the same frame
                                            // ends as a jump, because this later setAction
                                            // overrides the walk set just above.
                                            if (InputState.wasReleased(16400) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                            }
                                            if (InputState.wasReleased(32832) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                            }
                                            // When the 49232 keys are up, the player returns to
                                            // action 1 with zero speed.
                                            if (InputState.wasKeyUp(49232)) {
                                                field.setAction(field.actors[0], 1, 0, 0, 0, -1, -1);
                                            }
                                            // The attack mask, pressed or released this frame,
                                            // goes on to target checks; otherwise the switch ends
                                            // here.
                                            if (!InputState.wasReleased(262176) && !InputState.wasPressed(262176)) {
                                                break;
                                            }
                                            // Zone 1 from findTarget starts action 23 and sets
                                            // transformed, zones 2 and 3 interact with the found
                                            // target using ids 32 and 33, and any other zone plays
                                            // the next combo attack.
                                            int zone = field.findTarget(0, 0, 0, 15, 15);
                                            int targetId = field.targetIds[field.targetIndex];
                                            if (zone == 1) {
                                                field.setAction(field.actors[0], 23, 0, 0, 0, -1, -1);
                                                field.transformed = true;
                                                break;
                                            }
                                            if (zone == 2) {
                                                field.interact(targetId, 32, 32, -12, 0);
                                                break;
                                            }
                                            if (zone == 3) {
                                                field.interact(targetId, 33, 33, -12, 0);
                                                break;
                                            }
                                            // The combo attack comes from comboTable, chosen by
                                            // the current weapon's values[1] and by comboStep; in
                                            // action 1 the horizontal argument is -1 and in action
                                            // 6 it is 0.
                                            if (field.actors[0].values[12] == 1) {
                                                field.setAction(field.actors[0], field.comboTable[field.weapons[field.weaponIndex].values[1]][field.comboStep], -1, -1, 0, -1, -1);
                                            } else {
                                                field.setAction(field.actors[0], field.comboTable[field.weapons[field.weaponIndex].values[1]][field.comboStep], 0, -1, 0, -1, -1);
                                            }
                                            // comboStep advances and comboTimer restarts, so the
                                            // next attack press picks the following table entry.
                                            field.comboStep++;
                                            field.comboTimer = 0;
                                            break;
                                        }
                                        // Action 2 accepts jumps, dashes and direction changes;
                                        // 8448 dashes toward the side in slot 11, unlike action 1,
                                        // where 8448 selects action 17.
                                        case 2: {
                                            if (InputState.wasPressed(2)) {
                                                field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                            } else if (InputState.wasPressed(8)) {
                                                field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                            } else if (InputState.wasPressed(4100)) {
                                                if (field.actors[0].values[11] == 0) {
                                                    field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                                } else if (field.actors[0].values[11] == 1) {
                                                    field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                                }
                                            } else if (InputState.wasPressed(8448)) {
                                                if (field.actors[0].values[11] == 0) {
                                                    field.setAction(field.actors[0], 3, field.dashSpeed, 0, 0, -1, 0);
                                                } else if (field.actors[0].values[11] == 1) {
                                                    field.setAction(field.actors[0], 3, -field.dashSpeed, 0, 0, -1, 1);
                                                }
                                            } else if (InputState.wasPressed(16400)) {
                                                field.setAction(field.actors[0], 2, -field.walkSpeed, 0, 0, -1, 1);
                                            } else if (InputState.wasPressed(32832)) {
                                                field.setAction(field.actors[0], 2, field.walkSpeed, 0, 0, -1, 0);
                                            } else if (!InputState.wasPressed(128) && InputState.wasPressed(512)) {
                                                field.setAction(field.actors[0], 3, field.actors[0].values[11] == 0 ? -field.dashSpeed : field.dashSpeed, 0, 0, -1, -1);
                                            }
                                            if (InputState.wasKeyUp(49232)) {
                                                field.setAction(field.actors[0], 1, 0, 0, 0, -1, -1);
                                            }
                                            // A direction mask held together with 4100 overrides
                                            // any earlier choice this frame with a jump.
                                            if (InputState.wasPressed(16400) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                            } else if (InputState.wasPressed(32832) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                            }
                                            if (!InputState.wasReleased(262176) && !InputState.wasPressed(262176)) {
                                                break;
                                            }
                                            int zone = field.findTarget(0, 0, 0, 15, 15);
                                            int targetId = field.targetIds[field.targetIndex];
                                            if (zone == 1) {
                                                field.setAction(field.actors[0], 23, 0, 0, 0, -1, -1);
                                                field.transformed = true;
                                                break;
                                            }
                                            if (zone == 2) {
                                                field.interact(targetId, 32, 32, -12, 0);
                                                break;
                                            }
                                            if (zone == 3) {
                                                field.interact(targetId, 33, 33, -12, 0);
                                                break;
                                            }
                                            field.setAction(field.actors[0], field.comboTable[field.weapons[field.weaponIndex].values[1]][field.comboStep], 0, -1, 0, -1, -1);
                                            field.comboStep++;
                                            field.comboTimer = 0;
                                            break;
                                        }
                                        // Action 3 takes one input per frame, checked in order:
                                        // jumps, then action 5 by 8448, then an attack.
                                        case 3: {
                                            if (InputState.wasPressed(2)) {
                                                field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                                break;
                                            }
                                            if (InputState.wasPressed(8)) {
                                                field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                                break;
                                            }
                                            if (InputState.wasPressed(4100)) {
                                                if (field.actors[0].values[11] == 0) {
                                                    field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                                    break;
                                                }
                                                if (field.actors[0].values[11] == 1) {
                                                    field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                                }
                                                break;
                                            }
                                            // Mask 8448 sets action 5, and climbType then decides
                                            // whether climbing (1) or hanging (2) is flagged.
                                            if (InputState.wasPressed(8448)) {
                                                field.setAction(field.actors[0], 5, -1, -1, 0, -1, -1);
                                                if (field.climbType == 1) {
                                                    field.climbing = true;
                                                    break;
                                                }
                                                if (field.climbType == 2) {
                                                    field.hanging = true;
                                                }
                                                break;
                                            }
                                            if (InputState.wasPressed(262176)) {
                                                field.setAction(field.actors[0], field.comboTable[field.weapons[field.weaponIndex].values[1]][field.comboStep], 0, -1, 0, -1, -1);
                                                field.comboStep++;
                                                field.comboTimer = 0;
                                            }
                                            break;
                                        }
                                        // Actions 4, 5 and 7 only steer: action -1 is passed
                                        // together with a new horizontal speed, first for releases
                                        // and then for presses, so a press wins.
                                        case 4:
                                        case 5:
                                        case 7: {
                                            if (InputState.wasReleased(16402)) {
                                                field.setAction(field.actors[0], -1, -field.walkSpeed, -1, -1, -1, 1);
                                            } else if (InputState.wasReleased(32840)) {
                                                field.setAction(field.actors[0], -1, field.walkSpeed, -1, -1, -1, 0);
                                            }
                                            if (InputState.wasPressed(16402)) {
                                                field.setAction(field.actors[0], -1, -field.walkSpeed, -1, -1, -1, 1);
                                                break;
                                            }
                                            if (InputState.wasPressed(32840)) {
                                                field.setAction(field.actors[0], -1, field.walkSpeed, -1, -1, -1, 0);
                                                break;
                                            }
                                            // An attack here also continues the combo, using the
                                            // same comboTable rule as on the ground.
                                            if (!InputState.wasReleased(262176) && !InputState.wasPressed(262176)) {
                                                break;
                                            }
                                            field.setAction(field.actors[0], field.comboTable[field.weapons[field.weaponIndex].values[1]][field.comboStep], -1, -1, 0, -1, -1);
                                            field.comboStep++;
                                            field.comboTimer = 0;
                                            break;
                                        }
                                        // Action 17 checks masks in order, so a direction dash
                                        // beats a facing dash, which beats the climb, jump and
                                        // attack inputs.
                                        case 17: {
                                            if (InputState.wasPressed(16400)) {
                                                field.setAction(field.actors[0], 3, -field.dashSpeed, 0, 0, -1, -1);
                                                break;
                                            }
                                            if (InputState.wasPressed(32832)) {
                                                field.setAction(field.actors[0], 3, field.dashSpeed, 0, 0, -1, -1);
                                                break;
                                            }
                                            if (InputState.wasPressed(512)) {
                                                field.setAction(field.actors[0], 3, field.actors[0].values[11] == 0 ? -field.dashSpeed : field.dashSpeed, 0, 0, -1, -1);
                                                break;
                                            }
                                            if (InputState.wasPressed(8448)) {
                                                field.setAction(field.actors[0], 5, -1, -1, 0, -1, -1);
                                                if (field.climbType == 1) {
                                                    field.climbing = true;
                                                    break;
                                                }
                                                if (field.climbType == 2) {
                                                    field.hanging = true;
                                                }
                                                break;
                                            }
                                            // Mask 4100 goes back to action 1 here rather than
                                            // jumping.
                                            if (InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 1, 0, 0, 0, -1, -1);
                                                break;
                                            }
                                            if (InputState.wasPressed(2)) {
                                                field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                                break;
                                            }
                                            if (InputState.wasPressed(8)) {
                                                field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                                break;
                                            }
                                            if (InputState.wasPressed(262176)) {
                                                field.setAction(field.actors[0], field.comboTable[field.weapons[field.weaponIndex].values[1]][field.comboStep], 0, -1, 0, -1, -1);
                                                field.comboStep++;
                                                field.comboTimer = 0;
                                            }
                                            break;
                                        }
                                        // Action 20: jumping off or using 8448 clears climbing and
                                        // sets dropping, and slot 23 is zeroed whenever it is
                                        // positive.
                                        case 20: {
                                            if (InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 7, -1, field.jumpSpeed, -1, -1, -1);
                                                field.climbing = false;
                                                field.dropping = true;
                                                if (field.actors[0].values[23] > 0) {
                                                    field.actors[0].values[23] = 0;
                                                }
                                            } else if (InputState.wasPressed(8448)) {
                                                field.setAction(field.actors[0], 5, 0, 0, 0, -1, -1);
                                                field.climbing = false;
                                                field.dropping = true;
                                                // jumpedOff is set only on the 8448 path; with slot
                                                // 23 positive, the player also returns straight to
                                                // action 1.
                                                field.jumpedOff = true;
                                                if (field.actors[0].values[23] > 0) {
                                                    field.actors[0].values[23] = 0;
                                                    field.setAction(field.actors[0], 1, 0, 0, 0, -1, -1);
                                                }
                                            } else if (InputState.wasReleased(16400)) {
                                                if (field.actors[0].values[23] > 0) {
                                                    field.actors[0].values[23] = 0;
                                                }
                                                // Releasing a direction moves along with action 22
                                                // while climbing; otherwise action -1 changes only
                                                // the last argument.
                                                if (field.climbing) {
                                                    field.setAction(field.actors[0], 22, -field.walkSpeed, -1, -1, -1, 1);
                                                } else {
                                                    field.setAction(field.actors[0], -1, -1, -1, -1, -1, 1);
                                                }
                                            } else if (InputState.wasReleased(32832)) {
                                                if (field.actors[0].values[23] > 0) {
                                                    field.actors[0].values[23] = 0;
                                                }
                                                if (field.climbing) {
                                                    field.setAction(field.actors[0], 22, field.walkSpeed, -1, -1, -1, 0);
                                                } else {
                                                    field.setAction(field.actors[0], -1, -1, -1, -1, -1, 0);
                                                }
                                            } else if (InputState.wasPressed(2)) {
                                                field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, 0, -1, 1);
                                                field.climbing = false;
                                                field.dropping = true;
                                                if (field.actors[0].values[23] > 0) {
                                                    field.actors[0].values[23] = 0;
                                                }
                                            } else if (InputState.wasPressed(8)) {
                                                field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, 0, -1, 0);
                                                field.climbing = false;
                                                field.dropping = true;
                                                if (field.actors[0].values[23] > 0) {
                                                    field.actors[0].values[23] = 0;
                                                }
                                            }
                                            if (InputState.wasKeyUp(49232)) {
                                                field.setAction(field.actors[0], -1, 0, 0, -1, -1, -1);
                                            }
                                            // An attack at zone 4 while not climbing interacts
                                            // with the target using id 16; every other case plays
                                            // action 21.
                                            if (InputState.wasReleased(262176) | InputState.wasPressed(262176)) {
                                                int zone = field.findTarget(0, 100, 100, 20, 20);
                                                int targetId = field.targetIds[field.targetIndex];
                                                if (zone == 4 && !field.climbing) {
                                                    field.interact(targetId, 16, 16, -8, 0);
                                                    break;
                                                }
                                                field.setAction(field.actors[0], 21, 0, 0, 0, -1, -1);
                                            }
                                            break;
                                        }
                                        // Action 22 drops climbing on a jump or 8448, moves with
                                        // action -1 on a direction, and returns to action 20 once
                                        // the 49232 keys are up.
                                        case 22: {
                                            if (InputState.wasPressed(4100)) {
                                                if (field.actors[0].values[11] == 0) {
                                                    field.setAction(field.actors[0], 7, field.walkSpeed, field.jumpSpeed, -1, -1, 0);
                                                } else if (field.actors[0].values[11] == 1) {
                                                    field.setAction(field.actors[0], 7, -field.walkSpeed, field.jumpSpeed, -1, -1, 1);
                                                }
                                                field.climbing = false;
                                            } else if (InputState.wasPressed(8448)) {
                                                field.setAction(field.actors[0], 5, 0, 0, 0, -1, -1);
                                                field.climbing = false;
                                            } else if (InputState.wasPressed(16400)) {
                                                field.setAction(field.actors[0], -1, -field.walkSpeed, -1, -1, -1, 1);
                                            } else if (InputState.wasPressed(32832)) {
                                                field.setAction(field.actors[0], -1, field.walkSpeed, -1, -1, -1, 0);
                                            } else if (InputState.wasPressed(262176)) {
                                                field.setAction(field.actors[0], 21, 0, 0, 0, -1, -1);
                                            }
                                            if (InputState.wasKeyUp(49232)) {
                                                field.setAction(field.actors[0], 20, 0, 0, -1, -1, -1);
                                            }
                                            break;
                                        }
                                        // Actions 25 to 29 use altWalkSpeed and altJumpSpeed; an
                                        // attack plays action 24 and clears transformed instead of
                                        // attacking.
                                        case 25: {
                                            field.actors[0].values[37] = 0;
                                            if (InputState.wasPressed(16400)) {
                                                if (field.actors[0].values[11] == 1) {
                                                    field.setAction(field.actors[0], 26, -field.altWalkSpeed, 0, 0, -1, 1);
                                                } else {
                                                    field.setAction(field.actors[0], -1, 0, 0, 0, -1, 1);
                                                }
                                            } else if (InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 27, -1, field.altJumpSpeed, 0, -1, -1);
                                            } else if (InputState.wasPressed(32832)) {
                                                if (field.actors[0].values[11] == 0) {
                                                    field.setAction(field.actors[0], 26, field.altWalkSpeed, 0, 0, -1, 0);
                                                } else {
                                                    field.setAction(field.actors[0], -1, 0, 0, 0, -1, 0);
                                                }
                                            } else if (InputState.wasPressed(2)) {
                                                field.setAction(field.actors[0], 27, -field.altWalkSpeed, field.altJumpSpeed, 0, -1, 1);
                                            } else if (InputState.wasPressed(8)) {
                                                field.setAction(field.actors[0], 27, field.altWalkSpeed, field.altJumpSpeed, 0, -1, 0);
                                            } else if (InputState.wasPressed(262176)) {
                                                field.setAction(field.actors[0], 24, 0, 0, 0, -1, -1);
                                                field.transformed = false;
                                            }
                                            if (InputState.wasReleased(16400)) {
                                                field.setAction(field.actors[0], 26, -field.altWalkSpeed, 0, 0, -1, 1);
                                            } else if (InputState.wasReleased(32832)) {
                                                field.setAction(field.actors[0], 26, field.altWalkSpeed, 0, 0, -1, 0);
                                            }
                                            if (InputState.wasReleased(16400) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 27, -field.altWalkSpeed, field.altJumpSpeed, 0, -1, 1);
                                            } else if (InputState.wasReleased(32832) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 27, field.altWalkSpeed, field.altJumpSpeed, 0, -1, 0);
                                            }
                                            if (InputState.wasKeyUp(49232)) {
                                                field.setAction(field.actors[0], -1, 0, 0, 0, -1, -1);
                                            }
                                            // Action 25 checks the attack mask twice, so a press
                                            // reverts the form in the chain above and again here
                                            // with the same action 24.
                                            if (!InputState.wasReleased(262176) && !InputState.wasPressed(262176)) {
                                                break;
                                            }
                                            field.setAction(field.actors[0], 24, 0, 0, 0, -1, -1);
                                            field.transformed = false;
                                            break;
                                        }
                                        case 26: {
                                            if (InputState.wasPressed(2)) {
                                                field.setAction(field.actors[0], 27, -field.altWalkSpeed, field.altJumpSpeed, 0, -1, 1);
                                            } else if (InputState.wasPressed(8)) {
                                                field.setAction(field.actors[0], 27, field.altWalkSpeed, field.altJumpSpeed, 0, -1, 0);
                                            } else if (InputState.wasPressed(4100)) {
                                                if (field.actors[0].values[11] == 0) {
                                                    field.setAction(field.actors[0], 27, field.altWalkSpeed, field.altJumpSpeed, 0, -1, 0);
                                                } else if (field.actors[0].values[11] == 1) {
                                                    field.setAction(field.actors[0], 27, -field.altWalkSpeed, field.altJumpSpeed, 0, -1, 1);
                                                }
                                            } else if (InputState.wasPressed(16400)) {
                                                field.setAction(field.actors[0], 26, -field.altWalkSpeed, 0, 0, -1, 1);
                                            } else if (InputState.wasPressed(32832)) {
                                                field.setAction(field.actors[0], 26, field.altWalkSpeed, 0, 0, -1, 0);
                                            } else if (InputState.wasPressed(262176)) {
                                                field.setAction(field.actors[0], 24, 0, 0, 0, -1, -1);
                                                field.transformed = false;
                                            }
                                            if (InputState.wasKeyUp(49232)) {
                                                field.setAction(field.actors[0], 25, 0, 0, 0, -1, -1);
                                            }
                                            if (InputState.wasPressed(16400) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 27, -field.altWalkSpeed, field.altJumpSpeed, 0, -1, 1);
                                            } else if (InputState.wasPressed(32832) && InputState.wasPressed(4100)) {
                                                field.setAction(field.actors[0], 27, field.altWalkSpeed, field.altJumpSpeed, 0, -1, 0);
                                            }
                                            if (!InputState.wasReleased(262176) && !InputState.wasPressed(262176)) {
                                                break;
                                            }
                                            field.setAction(field.actors[0], 24, 0, 0, 0, -1, -1);
                                            field.transformed = false;
                                            break;
                                        }
                                        // In actions 27 to 29, the direction masks include bit 2
                                        // or 8, so they cover the diagonal jump inputs as well.
                                        case 27:
                                        case 28:
                                        case 29: {
                                            if (InputState.wasPressed(16402)) {
                                                field.setAction(field.actors[0], -1, -field.altWalkSpeed, -1, -1, -1, 1);
                                            } else if (InputState.wasPressed(32840)) {
                                                field.setAction(field.actors[0], -1, field.altWalkSpeed, -1, -1, -1, 0);
                                            } else if (InputState.wasPressed(262176)) {
                                                field.setAction(field.actors[0], 24, 0, -1, 0, -1, -1);
                                                field.transformed = false;
                                            }
                                            if (InputState.wasKeyUp(49242)) {
                                                field.setAction(field.actors[0], -1, 0, -1, 0, -1, -1);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // Level 0 outside trigger step 3 uses UiController's 1001
                                // handling; the update and paint steps test the same condition and
                                // must stay in step with it.
                                if (this.stageTrigger.stepIndex != 3 && this.levelIndex == 0) {
                                    this.uiController.handleInput(1001);
                                    break;
                                }
                                this.uiController.handleInput(this.state);
                                break;
                            }
                            // After a failed challenge, only handleGateEntry receives input.
                            this.uiController.handleGateEntry();
                        }
                        break;
                    }
                    this.uiController.dismissBossHint();
                    break;
                }
                case 666: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 777: {
                    DialogPlayer dialog = this.dialogPlayer;
                    // Only once the dialog's layout animation reaches its last frame does a
                    // confirm press page through the text.
                    if (dialog.active && dialog.frame == this.uiController.stageLayouts.length - 1 && InputState.wasPressed(327712)) {
                        // Each confirm moves scrollStep lines; with 5 laid-out lines and a step of
                        // 2, scrollPos goes 0, 2, 4, and then 6 passes the end and moves to the
                        // next script line.
                        this.scrollPos += this.scrollStep;
                        if (this.scrollPos > this.textLayout.length - 1) {
                            this.scrollPos = 0;
                            dialog.lineNumber++;
                            // Past the last line of the script, the dialog ends and its frame
                            // returns to 0.
                            if (dialog.lineNumber > dialog.lines[dialog.scriptIndex].length - 1) {
                                dialog.lineNumber = 0;
                                dialog.active = false;
                                dialog.frame = 0;
                                break;
                            }
                            // A speaker of -1 means the line is shown without a name prefix;
                            // otherwise the speaker's name and a full-width colon come first.
                            if (dialog.speakers[this.stageTrigger.stepIndex][dialog.scriptIndex][dialog.lineNumber] == -1) {
                                this.dialogLines = this.layoutRichText(dialog.lines[dialog.scriptIndex][dialog.lineNumber], dialog.textWidth);
                                break;
                            }
                            this.dialogLines = this.layoutRichText(new StringBuffer().append(dialog.speakerNames[dialog.speakers[this.stageTrigger.stepIndex][dialog.scriptIndex][dialog.lineNumber]]).append("\uff1a").append(dialog.lines[dialog.scriptIndex][dialog.lineNumber]).toString(), dialog.textWidth);
                        }
                    }
                    break;
                }
                case 888: {
                    // Mask 32 resumes the saved state; resumePending is cleared unless that state
                    // is 666, which lets run restart the music after 20 idle frames.
                    if (InputState.wasPressed(32)) {
                        this.resumePending = false;
                        this.state = this.savedState;
                        this.savedState = 0;
                        if (this.state == 666) {
                            this.resumePending = true;
                        }
                    }
                    break;
                }
                case 1002: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1003: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1005: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1006: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1007: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1008: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1009: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1011: {
                    DialogPlayer dialog = this.dialogPlayer;
                    // While the intro text scrolls, the 335904 mask speeds it to -20 per step, and
                    // releasing the 270368 keys sets it back to -3.
                    if (dialog.scrolling) {
                        if (InputState.wasPressed(335904)) {
                            dialog.scrollSpeed = -20;
                        }
                        if (InputState.wasKeyUp(270368)) {
                            dialog.scrollSpeed = -3;
                        }
                        break;
                    }
                    // After the scroll, mask 1 first moves from intro level 47 to 48 with
                    // prepareNext, then from 48 loads level 37 through state 444.
                    if (InputState.wasPressed(1)) {
                        if (this.levelIndex == 48) {
                            this.state = 444;
                            this.levelIndex = 37;
                            break;
                        }
                        if (this.levelIndex == 47) {
                            this.mapRenderer.prepareNext();
                            this.levelIndex = 48;
                        }
                    }
                    break;
                }
                case 1012: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1013: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1014: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1015: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1016: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1017: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1115: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1117: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1119: {
                    // Mask 1 saves and returns to the title menu, resetting per-run fields on the
                    // battle field, the subsystems and this canvas, including the 30 × 17 enemy
                    // state table.
                    if (InputState.wasPressed(1)) {
                        this.state = 333;
                        this.saveGame();
                        BattleField field = this.battleField;
                        field.levelDone = false;
                        field.enemyState = new int[30][17];
                        field.comboStep = 0;
                        field.comboTimer = 0;
                        this.uiController.reset();
                        this.stageTrigger.active = true;
                        this.dialogPlayer.reset();
                        this.effectPlayer.reset();
                        this.levelIndex = 0;
                        this.transitionTimer = 0;
                        this.stepCounter = 0;
                        this.transitionForward = false;
                        this.scrollPos = -1;
                        this.scrollStep = 2;
                        this.stateDepth = 0;
                        this.lineIndex = 0;
                        this.pendingLevel = -1;
                        this.resumePending = false;
                        this.idleTimer = 0;
                    }
                    break;
                }
                case 1121: {
                    // Title animation: mask 1 in phase 0 skips to phase 1 and seeds the floating
                    // effects; in phase 1 it opens the menu with the option set that matches
                    // saveExists.
                    switch (this.fmController.phase) {
                        case 0: {
                            if (InputState.wasPressed(1)) {
                                this.fmController.frame = 0;
                                this.fmController.tick = 0;
                                this.fmController.phase = 1;
                                this.resetFloating();
                            }
                            break;
                        }
                        case 1: {
                            if (InputState.wasPressed(1)) {
                                this.state = 333;
                                this.selectMenuOptions();
                                this.fmController.phase = 2;
                                this.fmController.frame = 0;
                                this.fmController.tick = 0;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 1124: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                case 1129: {
                    // Level select: the 16400 and 32832 masks step through levelNames with
                    // wrap-around, so stepping back from 0 shows 46.
                    if (InputState.wasPressed(16400)) {
                        this.levelIndex--;
                        if (this.levelIndex < 0) {
                            this.levelIndex = (short)(this.levelNames.length - 1);
                        }
                        break;
                    }
                    if (InputState.wasPressed(32832)) {
                        this.levelIndex++;
                        if (this.levelIndex > this.levelNames.length - 1) {
                            this.levelIndex = 0;
                        }
                        break;
                    }
                    if (InputState.wasPressed(262176)) {
                        // Confirming level 37 writes 0 to the save flag in record 1.
                        if (this.levelIndex == 37) {
                            SaveManager.open("yrd4", false);
                            this.saveExists = 0;
                            SaveManager.write(this.saveExists, 1);
                            SaveManager.close();
                        }
                        this.state = 444;
                        // stepIndex becomes the position of this level in stepOrder; a level not
                        // listed there keeps the previous stepIndex.
                        for (int i = 0; i < this.stageTrigger.stepOrder.length; i++) {
                            if (this.levelIndex == this.stageTrigger.stepOrder[i]) {
                                this.stageTrigger.stepIndex = i;
                                break;
                            }
                        }
                        this.menuCursor = 0;
                        break;
                    }
                    // Mask 1 leaves the level select for the title menu with no level chosen.
                    if (InputState.wasPressed(1)) {
                        this.state = 333;
                        this.levelIndex = -1;
                    }
                    break;
                }
                case 2222: {
                    this.uiController.handleInput(this.state);
                    break;
                }
                default:
                    break;
            }
            // Update step for the state as it stands after input handling.
            switch (this.state) {
                case 111: {
                    this.updateLogo();
                    break;
                }
                case 112: {
                    this.loadGameData();
                    this.uiController.update(444);
                    break;
                }
                case 222: {
                    this.handleMusicPrompt();
                    break;
                }
                case 333: {
                    this.saveBlocked = true;
                    this.updateFloating();
                    this.uiController.playerProfile.toggleBlink();
                    break;
                }
                case 444: {
                    // Staged stage load: one step per frame over 30 frames, after which the
                    // counter wraps to 0 and the opening transition, state 999, starts.
                    if (++this.stepCounter >= this.stepLimit) {
                        this.stepCounter = 0;
                        this.state = 999;
                    }
                    switch (this.stepCounter) {
                        case 1: {
                            // Step 1 saves before anything is released; saveGame returns early
                            // while saveBlocked is set or before trigger step 5.
                            this.saveGame();
                            break;
                        }
                        case 2: {
                            // Step 2 frees the previous stage's map, actors, title scene, music,
                            // triggers, dialog and UI before the new data loads.
                            this.mapRenderer.clearMap();
                            this.mapRenderer.clearTiles();
                            this.battleField.release();
                            this.releaseFmScene();
                            this.musicPlayer.stopPlayback();
                            this.stageTrigger.reset();
                            this.dialogPlayer.release();
                            this.uiController.release();
                            System.gc();
                            break;
                        }
                        case 5: {
                            this.mapRenderer.loadMap();
                            this.stageTrigger.loadRecords();
                            break;
                        }
                        case 7: {
                            this.battleField.loadSprites();
                            this.battleField.loadActors();
                            break;
                        }
                        case 13: {
                            DialogPlayer dialog = this.dialogPlayer;
                            if (this.stageTrigger.zoneRecords != null) {
                                // Dialog animation and lines come from files numbered by
                                // levelIndex, and are read only when the stage has zone records.
                                dialog.animData = new DataReader(dialog.getClass().getResourceAsStream(new StringBuffer().append("/AnData/animatData").append(this.levelIndex).append(".txt").toString())).readShort3D();
                                dialog.lines = DataReader.readStringTable(new StringBuffer().append("/AnData/DiogStr").append(this.levelIndex).append(".txt").toString());
                            }
                            this.effectPlayer.reset();
                            break;
                        }
                        case 17: {
                            this.stageTrigger.active = true;
                            this.effectPlayer.load(this.mapRenderer);
                            break;
                        }
                        case 20: {
                            this.mapRenderer.setupLayers();
                            this.dialogPlayer.load();
                            this.dialogPlayer.reset();
                            break;
                        }
                        case 22: {
                            // loadGame runs after actors and weapons exist from step 7, because it
                            // writes restored values into them.
                            this.loadGame();
                            break;
                        }
                        case 23: {
                            this.battleField.initStage();
                            this.battleField.spawnEnemies();
                            break;
                        }
                        case 25: {
                            this.uiController.loadUi();
                            this.uiController.initUi();
                            break;
                        }
                        case 29: {
                            // Music starts on the last working step, once the map renderer has
                            // this stage's data.
                            this.musicPlayer.playMusic(this.mapRenderer);
                            this.musicPlayer.loopPlay();
                            break;
                        }
                        default:
                            break;
                    }
                    this.uiController.update(this.state);
                    break;
                }
                case 555: {
                    // While the boss hint is open, gameplay is frozen: nothing below runs, not
                    // even the HUD update.
                    if (this.uiController.bossHintState != 1) {
                        this.mapRenderer.update();
                        // The hit-stop timer counts only during a hit stop; with hitStopLength 3,
                        // it ends on the fourth update, when the timer reaches 4.
                        if (this.battleField.hitStop && ++this.battleField.hitStopTimer > this.battleField.hitStopLength) {
                            this.battleField.hitStopTimer = 0;
                            this.battleField.hitStop = false;
                        }
                        this.uiController.updateHudTarget();
                        BattleField field = this.battleField;
                        // A shake lasts four updates: the timer ends it when it passes 3.
                        if (field.shaking && ++field.shakeTimer > 3) {
                            field.shakeTimer = 0;
                            field.shaking = false;
                        }
                        // The world, effects, UI and trigger actions advance only when neither
                        // pause effect is active and the challenge has not failed.
                        if (!this.battleField.hitStop && !this.battleField.shaking && !this.uiController.challengeFailed) {
                            this.lastLevel = this.levelIndex;
                            if (this.stageTrigger.stepIndex != 3 && this.levelIndex == 0) {
                                this.battleField.updateIntro();
                                this.battleField.updateEffects();
                                this.uiController.update(1001);
                            } else {
                                this.battleField.update(this.mapRenderer, this.effectPlayer);
                            }
                            // Effects follow the player actor before updating, so effects tied to
                            // the player use this frame's position.
                            this.effectPlayer.track(this.battleField.actors[0]);
                            this.effectPlayer.update(0);
                            this.uiController.update(this.state);
                            this.stageTrigger.applyAction(this.battleField);
                        }
                        this.uiController.updateHud();
                    }
                    break;
                }
                case 777: {
                    this.lastLevel = this.levelIndex;
                    this.dialogPlayer.update(this.battleField, this.mapRenderer, this.effectPlayer, this.stageTrigger);
                    this.uiController.updateHud();
                    this.mapRenderer.update();
                    break;
                }
                case 888: {
                    this.resumePending = true;
                    InputState.enabled = true;
                    break;
                }
                case 999: {
                    // Opening phase: the inset grows by one per frame; at gridSize / 2, which is
                    // 8, gameplay begins, the direction flips and triggers run once.
                    if (!this.transitionForward) {
                        this.transitionTimer++;
                        if (this.transitionTimer >= this.gridSize / 2) {
                            this.transitionTimer = (short)(this.gridSize / 2);
                            this.state = 555;
                            this.transitionForward = !this.transitionForward;
                            this.stageTrigger.checkTriggers(this.battleField, this, this.dialogPlayer);
                        }
                    } else {
                        // Closing phase: the inset shrinks to 0, covering the screen, then either
                        // pendingLevel loads through 444 or queuedState is entered, and both are
                        // cleared.
                        this.transitionTimer--;
                        if (this.transitionTimer <= 0) {
                            this.transitionTimer = 0;
                            this.transitionForward = !this.transitionForward;
                            if (this.queuedState == 0) {
                                this.state = 444;
                                this.levelIndex = this.pendingLevel;
                            } else {
                                this.state = this.queuedState;
                            }
                            this.pendingLevel = -1;
                            this.queuedState = 0;
                        }
                    }
                    this.mapRenderer.update();
                    break;
                }
                case 1005: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1007: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1010: {
                    // Intro loading: the same staged pattern as 444, ending in state 1011.
                    this.loadLevelAssets();
                    this.uiController.update(444);
                    break;
                }
                case 1011: {
                    this.lastLevel = this.levelIndex;
                    this.dialogPlayer.updateIntro(this.battleField, this.mapRenderer, this.effectPlayer);
                    break;
                }
                case 1012: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1013: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1014: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1017: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1115: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1117: {
                    this.uiController.update(this.state);
                    break;
                }
                case 1121: {
                    this.updateFmScene();
                    break;
                }
                case 1123: {
                    // Return to title: staged teardown ending in state 333.
                    this.returnToTitle();
                    this.uiController.update(444);
                    break;
                }
                default:
                    break;
            }
            // The viewport is reset after the state is final, so the next paint clears the
            // rectangle that fits it.
            this.resetViewport();
            this.uiController.tick();
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws the screen for the current state; UI popups are drawn last, over every state.
     */
    protected final void paint(Graphics g) {
        this.graphics = g;
        this.graphics.setFont(this.font);
        this.graphics.setColor(0);
        // Only the viewport rectangle is cleared; in the windowed states, the area outside it is
        // not cleared here.
        this.graphics.fillRect(this.screenX, this.screenY, this.screenWidth, this.screenHeight);
        switch (this.state) {
            case 111: {
                if (this.logoImages != null) {
                    // Logo 0 is drawn over a full-screen fill of RGB 248, 144, 0; anchor 3 centres
                    // each logo on the screen.
                    if (0 == this.logoIndex) {
                        this.graphics.setColor(248, 144, 0);
                        this.graphics.fillRect(0, 0, 640, 360);
                    }
                    this.drawImage(this.logoImages[this.logoIndex], 320, 180, 3, 0, 0);
                }
                break;
            }
            case 112: {
                this.uiController.drawScreen(444);
                break;
            }
            case 222: {
                // The prompt is centred at the bottom-centre anchor 33, and the two answers are
                // drawn at the bottom-left (36) and bottom-right (40) corners, all with one-pixel
                // outlines.
                this.drawOutlinedText("\u662f\u5426\u6253\u5f00\u97f3\u4e50", 320, 180, 0xFFFFFF, 997083, 33);
                this.drawOutlinedText("\u662f", 0, 360, 0xFFFFFF, 997083, 36);
                this.drawOutlinedText("\u5426", 640, 360, 0xFFFFFF, 997083, 40);
                break;
            }
            case 333: {
                // The title scene is forced to phase 2, frame 0, on every menu paint, so it stays
                // fixed as the menu's backdrop.
                this.fmController.phase = 2;
                this.fmController.frame = 0;
                this.fmController.tick = 0;
                this.drawFmScene(320, 180);
                for (int i = 0; i < this.activeOptions.length; i++) {
                    int frameIndex = 12;
                    int labelIndex = this.activeOptions[i];
                    if (i == this.activeOptions.length - 1) {
                        labelIndex = this.activeOptions[i - 1];
                    }
                    // The entry under the cursor uses frame image 13 and a label six indexes
                    // higher than the normal one.
                    if (this.menuCursor == i) {
                        frameIndex = 13;
                        labelIndex = this.activeOptions[i] + 6;
                        if (i == this.activeOptions.length - 1) {
                            labelIndex = this.activeOptions[i - 1] + 6;
                        }
                    }
                    // Entries stack downward from y 76 in steps of 36, so the third entry, i = 2,
                    // is centred at y 148.
                    this.drawImage(this.fmImages[frameIndex], this.menuLayout[0] + 24, this.menuLayout[1] + this.menuLayout[2] * i, 3, 0, 0);
                    // Option 5 shows the device name as text instead of a label image.
                    if (this.activeOptions[i] == 5) {
                        this.drawOutlinedText(this.deviceName, this.menuLayout[0] - 44, this.menuLayout[1] + this.menuLayout[2] * i - 8, 16777215, 4549282, 0);
                    } else {
                        this.drawImage(this.fmImages[labelIndex], this.menuLayout[0] + 24, this.menuLayout[1] + this.menuLayout[2] * i, 3, 0, 0);
                    }
                }
                this.drawImage(this.uiController.frameImages[41], 0, 360 - this.uiController.frameImages[41].getHeight(), 0, 0, 0);
                // The profile images are loaded lazily if the menu is painted before step 15 of
                // the startup load has run.
                if (this.uiController.playerProfile.images2 == null) {
                    this.uiController.playerProfile.loadImages();
                }
                this.drawImage(this.uiController.playerProfile.images2[this.uiController.playerProfile.toggle], 638, 358, 40, 0, 0);
                break;
            }
            case 444: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 555:
            case 999: {
                this.mapRenderer.draw(this.effectPlayer, this.battleField);
                if (this.state == 999) {
                    // shrinking black squares reveal the level
                    for (int col = 0; col < 640 / this.gridSize; col++) {
                        for (int row = 0; row < 360 / this.gridSize; row++) {
                            // Each 16-pixel cell is covered by a black square inset by
                            // transitionTimer on all sides; at an inset of 1 the square is 14 px,
                            // and at 8 it vanishes.
                            this.fillRect(this.gridSize * col + this.transitionTimer, this.gridSize * row + this.transitionTimer, this.gridSize - 2 * this.transitionTimer, this.gridSize - 2 * this.transitionTimer, 0);
                        }
                    }
                } else if (this.state == 555) {
                    if (this.stageTrigger.stepIndex != 3 && this.levelIndex == 0) {
                        this.uiController.drawScreen(1001);
                    } else {
                        this.uiController.drawScreen(this.state);
                    }
                }
                this.dialogPlayer.draw();
                break;
            }
            // Draws the gameplay screen under the overlay of state 666, so the stage stays visible
            // behind it.
            case 666: {
                this.mapRenderer.draw(this.effectPlayer, this.battleField);
                this.uiController.drawScreen(555);
                this.uiController.drawScreen(this.state);
                break;
            }
            case 777: {
                this.mapRenderer.draw(this.effectPlayer, this.battleField);
                // Levels 0, 40 and 46 show dialog without the gameplay UI and HUD.
                if (this.levelIndex != 0 && this.levelIndex != 40 && this.levelIndex != 46) {
                    this.uiController.drawScreen(555);
                    this.uiController.drawHud();
                }
                this.dialogPlayer.draw();
                if (this.dialogPlayer.active) {
                    DialogPlayer d = this.dialogPlayer;
                    this.uiController.drawSprites(this.uiController.stageLayouts[d.frame], 320, 180);
                    if (d.frame == this.uiController.stageLayouts.length - 1) {
                        // A speaker index above 0 puts the portrait at the bottom-right corner,
                        // and 0 puts it at the bottom-left; negative speakers have no portrait.
                        if (d.speakers[this.stageTrigger.stepIndex][d.scriptIndex][d.lineNumber] >= 0) {
                            int x = 0;
                            int anchor;
                            if (d.speakers[this.stageTrigger.stepIndex][d.scriptIndex][d.lineNumber] > 0) {
                                anchor = 40;
                                x = 640;
                            } else {
                                anchor = 36;
                            }
                            this.drawImage(d.portraits[d.speakers[this.stageTrigger.stepIndex][d.scriptIndex][d.lineNumber]], x, 360, anchor, 0, 0);
                        }
                        // Shows scrollStep lines from scrollPos, matching the paging in the dialog
                        // input step.
                        this.drawTextBlock(220, 290, this.scrollStep, true, this.dialogLines);
                        this.battleField.drawOverlay();
                    }
                }
                break;
            }
            case 888: {
                this.fillRect(0, 0, 640, 360, 0);
                // The prompt's x is moved left by two and a half widths of a wide character from
                // the screen centre.
                this.drawText("点击屏幕继续", 320 - this.font.charWidth('我') * 5 / 2, 180, 0xFF0000, 0);
                break;
            }
            case 1002: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1003: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1005: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1006: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1007: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1008: {
                this.mapRenderer.draw(this.effectPlayer, this.battleField);
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1009: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1010: {
                this.uiController.drawScreen(444);
                break;
            }
            case 1011: {
                this.mapRenderer.draw(this.effectPlayer, this.battleField);
                DialogPlayer d = this.dialogPlayer;
                if (d.scrolling) {
                    this.fillRect(0, 0, 640, 360, 0);
                    // The scrolling text starts below the bottom edge, offset by the dialog's
                    // scrollOffset.
                    this.drawTextBlock(15, 360 + d.scrollOffset + 10, 100, true, this.dialogLines);
                    break;
                }
                // The prompt is drawn in color 16768512, then again in black one pixel down and to
                // the right.
                this.drawText("点击屏幕继续", 320, 90, 16768512, 17);
                this.drawText("点击屏幕继续", 321, 91, 0, 17);
                break;
            }
            case 1012: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1013: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1014: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1015: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1016: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1017: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1115: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1117: {
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1121: {
                this.drawFmScene(320, 180);
                break;
            }
            case 1123: {
                this.uiController.drawScreen(444);
                break;
            }
            case 1124: {
                this.mapRenderer.draw(this.effectPlayer, this.battleField);
                this.uiController.drawScreen(555);
                this.uiController.drawScreen(this.state);
                break;
            }
            case 1129: {
                this.drawText(this.levelNames[this.levelIndex], 320, 180, 0xFFFFFF, 17);
                break;
            }
            case 2222: {
                this.uiController.drawScreen(this.state);
                break;
            }
            default:
                break;
        }
        this.uiController.drawPopups();
    }

    /**
     * Skips a null image, which is what loadImage returns on failure, so a missing image draws
     * nothing.
     */
    public final void drawImage(Image image, int x, int y, int anchor, int dx, int dy) {
        if (null != image) {
            this.graphics.drawImage(image, x + dx, y + dy, anchor);
        }
    }

    public final void drawImageRegion(Image image, int x, int y, int anchor, int transform, int dx, int dy) {
        if (null != image) {
            // Draws the whole image with the given transform; the dx and dy offsets are added to
            // the position.
            this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + dx, y + dy, 0);
        }
    }

    /**
     * frame[1] to frame[4] are the source x, y, width and height in the sprite sheet; the
     * transform comes from spriteTransforms by flip row and transform column.
     */
    public final void drawSprite(Image spriteSheet, short[] frame, int x, int y, int anchor, int transformIndex, int flip, int dx, int dy) {
        if (null != spriteSheet) {
            this.graphics.drawRegion(spriteSheet, frame[1], frame[2], frame[3], frame[4], this.spriteTransforms[flip][transformIndex], x + dx, y + dy, anchor);
        }
    }

    /**
     * Any load failure gives null instead of an exception.
     */
    public static Image loadImage(String resourcePath) {
        try {
            return Image.createImage(resourcePath);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Frame loop: update, optional music restart, repaint, then sleep for the rest of a 100 ms
     * frame.
     */
    public final void run() {
        while (!this.quitRequested) {
            try {
                this.frameStartTime = System.currentTimeMillis();
                this.updateState();
                // Music restarts after 20 frames with volume above 0 and no player, unless a
                // resume is still pending; this reopens music that pause closed.
                if (!this.resumePending && this.musicPlayer.volume > 0 && this.musicPlayer.player == null) {
                    this.idleTimer = (short)(this.idleTimer + 1);
                    if (this.idleTimer >= 20) {
                        this.musicPlayer.applyVolume();
                        this.musicPlayer.playMusic(this.mapRenderer);
                        this.musicPlayer.loopPlay();
                        this.resumePending = true;
                        this.idleTimer = 0;
                    }
                }
                this.repaint();
                // serviceRepaints waits for paint to finish, so the next update never runs while a
                // frame is drawing.
                this.serviceRepaints();
                this.lastFrameTime = System.currentTimeMillis();
                // A frame that took 30 ms sleeps 70 ms; a frame that took 100 ms or more does not
                // sleep.
                if (this.lastFrameTime - this.frameStartTime < 100L) {
                    Thread.sleep(100L - (this.lastFrameTime - this.frameStartTime));
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public final void fillRect(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    public final void drawText(String text, int x, int y, int color, int anchor) {
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, anchor);
    }

    public final void setClipRect(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    /**
     * Masking off the sign bit leaves a value of 0 or more, so the result lies between 0 and bound
     * − 1; a bound of 0 throws ArithmeticException.
     */
    public final int nextRandom(int bound) {
        return Math.abs(this.random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * The system's hide and show notices map to pause and resume.
     */
    public final void hideNotify() {
        this.pause();
    }

    public final void showNotify() {
        this.resume();
    }

    /**
     * Stops input and music and shows state 888; a second pause keeps the first saved state,
     * because 888 is never saved over it.
     */
    public final void pause() {
        InputState.enabled = false;
        if (this.musicPlayer.volume > 0) {
            this.musicPlayer.closePlayer();
        }
        if (this.state != 888) {
            this.savedState = this.state;
        }
        this.state = 888;
        this.resumePending = true;
    }

    /**
     * Re-enables input but leaves state 888 on screen; play resumes only with the mask-32 press
     * handled in updateState.
     */
    public final void resume() {
        InputState.enabled = true;
        if (this.state != 888) {
            this.savedState = 0;
        }
        if (this.resumePending) {
            this.resumePending = false;
        }
    }

    private void loadGameData() {
        // Startup load, one step per frame, ending in the title animation, state 1121.
        if (++this.stepCounter >= this.stepLimit) {
            this.stepCounter = 0;
            this.state = 1121;
        }
        switch (this.stepCounter) {
            case 1: {
                SaveManager.open("yrd4", false);
                this.saveExists = SaveManager.readByte(1);
                SaveManager.close();
                // With a save present, the cursor starts on entry 1, which loadGame later treats
                // as a request to restore the full save.
                this.menuCursor = this.saveExists;
                // The logos are no longer needed once loading has started.
                this.logoImages = null;
                System.gc();
                return;
            }
            case 5: {
                BattleField field = this.battleField;
                field.heroData = new DataReader(this.getClass().getResourceAsStream("/ShuZhiData/herodata.txt")).readShort2D();
                // Row 0 of the hero table fills the hero's base stats and growth values, row 1 is
                // the level table, and row 2 seeds base stats rows 25 and 26 and the ally attack.
                field.baseStats[0][7] = field.heroData[0][1];
                field.baseStats[0][5] = field.heroData[0][0];
                field.baseStats[0][13] = field.heroData[0][2];
                field.heroCrit = field.heroData[0][3];
                field.hpPerLevel = field.heroData[0][4];
                field.attackPerLevel = field.heroData[0][5];
                field.magicPerLevel = field.heroData[0][6];
                field.ragePerHit = field.heroData[0][7];
                field.heroLevels = field.heroData[1];
                field.baseStats[25][7] = field.heroData[2][0];
                field.baseStats[26][7] = field.heroData[2][0];
                field.allyAttack = field.heroData[2][1];
                field.heroData = null;
                short[][] enemyData = new DataReader(this.getClass().getResourceAsStream("/ShuZhiData/EnAddProData.txt")).readShort2D();
                // The leading columns of each enemy row, all but the last four, go to enemyAdd.
                for (int enemyIndex = 0; enemyIndex < enemyData.length; enemyIndex++) {
                    for (int statIndex = 0; statIndex < enemyData[enemyIndex].length - 4; statIndex++) {
                        if (statIndex < enemyData[enemyIndex].length - 4) {
                            field.enemyAdd[enemyIndex][statIndex] = enemyData[enemyIndex][statIndex];
                        }
                    }
                }
                // Columns 4 to 7 of each enemy row fill base stats from row 11 onward; enemy row 0
                // with a column 4 of 25 gives baseStats[11][7] = 250.
                for (int enemyIndex = 0; enemyIndex < enemyData.length; enemyIndex++) {
                    field.baseStats[enemyIndex + 11][7] = enemyData[enemyIndex][4] * 10;
                    field.baseStats[enemyIndex + 11][5] = enemyData[enemyIndex][5];
                    field.baseStats[enemyIndex + 11][10] = enemyData[enemyIndex][6];
                    field.baseStats[enemyIndex + 11][21] = enemyData[enemyIndex][7];
                }
                short[][] armsData = new DataReader(this.getClass().getResourceAsStream("/ShuZhiData/ArmsData.txt")).readShort2D();
                for (int row = 0; row < armsData.length; row++) {
                    for (int col = 0; col < armsData[row].length; col++) {
                        field.armsTable[row][col] = armsData[row][col];
                        // Negative entries in the arms table are replaced by 45600.
                        if (field.armsTable[row][col] < 0) {
                            field.armsTable[row][col] = 45600;
                        }
                    }
                }
                short[][] jgData = new DataReader(this.getClass().getResourceAsStream("/ShuZhiData/JGData.txt")).readShort2D();
                field.jgData0 = jgData[0][0];
                field.jgData1 = jgData[0][1];
                return;
            }
            case 10: {
                return;
            }
            case 15: {
                this.uiController.playerProfile.loadImages();
                return;
            }
            case 20: {
                BattleField bf = this.battleField;
                if (bf.soulImages == null) {
                    bf.soulImages = new Image[3];
                    for (int i = 0; i < bf.soulImages.length; i++) {
                        bf.soulImages[i] = GameCanvas.loadImage(new StringBuffer().append("/soul").append(i).append(".xml").toString());
                    }
                }
                if (bf.numberImages == null) {
                    bf.numberImages = new Image[16];
                    this.uiController.loadImages(bf.numberImages, "/NumUi/NumUi.bin", 0);
                }
                if (bf.arrowImages == null) {
                    bf.arrowImages = new Image[2];
                    for (int i = 0; i < bf.arrowImages.length; i++) {
                        bf.arrowImages[i] = GameCanvas.loadImage(new StringBuffer().append("/arrow").append(i).append(".xml").toString());
                    }
                }
                // initExpTable runs after the number and arrow images, in the same step.
                bf.initExpTable();
                return;
            }
            case 25: {
                this.loadFmImages();
                return;
            }
            case 28: {
                this.initFmScene();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Staged intro load, ending in the intro text state 1011.
     */
    private void loadLevelAssets() {
        if (++this.stepCounter >= this.stepLimit) {
            this.stepCounter = 0;
            this.state = 1011;
        }
        switch (this.stepCounter) {
            case 2: {
                this.mapRenderer.clearMap();
                this.battleField.release();
                this.releaseFmScene();
                this.musicPlayer.stopPlayback();
                this.stageTrigger.reset();
                this.dialogPlayer.release();
                this.uiController.release();
                System.gc();
                return;
            }
            case 5: {
                this.mapRenderer.loadMap();
                this.stageTrigger.loadRecords();
                return;
            }
            case 6: {
                GameInfo renderer = this.mapRenderer;
                // Layer images are cached: each of the five layers is loaded only when its count
                // is above 0, and only if the table is still null.
                if (renderer.layer2Images == null) {
                    renderer.layer2Images = new Image[5][];
                    for (int lay = 0; lay < renderer.layer2Images.length; ++lay) {
                        renderer.layer2Images[lay] = new Image[renderer.layerCounts[2][lay]];
                        if (renderer.layer2Images[lay].length > 0) {
                            // For layer 3 the path is "/map32/map32.bin", built from the layer
                            // number followed by the layer kind 2.
                            this.uiController.loadImages(renderer.layer2Images[lay], new StringBuffer().append("/map").append(lay).append(2).append("/map").append(lay).append(2).append(".bin").toString(), 0);
                        }
                    }
                }
                if (renderer.layer1Images == null) {
                    renderer.layer1Images = new Image[5][];
                    for (int lay = 0; lay < renderer.layer1Images.length; ++lay) {
                        renderer.layer1Images[lay] = new Image[renderer.layerCounts[1][lay]];
                        if (renderer.layer1Images[lay].length > 0) {
                            this.uiController.loadImages(renderer.layer1Images[lay], new StringBuffer().append("/map").append(lay).append(1).append("/map").append(lay).append(1).append(".bin").toString(), 0);
                        }
                    }
                }
                // The layer-2 set becomes the active layer, and finishLoad runs only after the
                // sprites are in place.
                renderer.activeLayer = renderer.layer2Images;
                if (this.battleField.spriteImages == null) {
                    this.battleField.spriteImages = new Image[57];
                }
                for (int s = 0; s < renderer.spriteIds.length; ++s) {
                    // Sprite images are cached in a 57-slot array by sprite id, so sprites already
                    // loaded are not read again.
                    if (this.battleField.spriteImages[renderer.spriteIds[s]] == null) {
                        this.battleField.spriteImages[renderer.spriteIds[s]] = GameCanvas.loadImage(new StringBuffer().append("/spriteimage/").append(renderer.spriteIds[s]).append(".xml").toString());
                    }
                }
                this.mapRenderer.finishLoad();
                return;
            }
            case 7: {
                this.battleField.loadSprites();
                this.battleField.loadActors();
                return;
            }
            case 10: {
                this.battleField.spawnEnemies();
                return;
            }
            case 13: {
                this.dialogPlayer.loadIntro();
                this.effectPlayer.reset();
                return;
            }
            case 17: {
                this.effectPlayer.load(this.mapRenderer);
                return;
            }
            case 20: {
                this.dialogPlayer.reset();
                return;
            }
            case 25: {
                // Lays out the first intro text 610 px wide, so dialogLines is ready when state
                // 1011 starts.
                this.dialogLines = this.layoutRichText(this.dialogPlayer.introText[0], 610);
                return;
            }
            case 29: {
                this.musicPlayer.playMusic(this.mapRenderer);
                this.musicPlayer.loopPlay();
                break;
            }
            default:
                break;
        }
    }

    private void returnToTitle() {
        // On the final frame the menu opens with the cursor on saveExists and the matching option
        // set.
        if (++this.stepCounter >= this.stepLimit) {
            this.stepCounter = 0;
            this.state = 333;
            this.menuCursor = this.saveExists;
            this.selectMenuOptions();
        }
        switch (this.stepCounter) {
            // Step 2 tears down the stage and resets run progress such as weapon choice, status,
            // scores and the arrays sized from bulletInfoA and bulletInfoC.
            case 2: {
                this.mapRenderer.clearMap();
                this.mapRenderer.clearTiles();
                this.battleField.release();
                this.releaseFmScene();
                this.musicPlayer.stopPlayback();
                this.stageTrigger.reset();
                this.dialogPlayer.release();
                this.uiController.release();
                System.gc();
                GameCanvas ui = this;
                ui.uiController.bulletInfoB = new short[ui.uiController.bulletInfoA.length];
                ui.uiController.bulletInfoD = new short[ui.uiController.bulletInfoC.length];
                ui.battleField.weaponIndex = 0;
                ui.uiController.statusLevel = 0;
                ui.uiController.reviveFlag = 1;
                ui.uiController.tipIndex = 0;
                ui.uiController.bonusCount = 0;
                ui.uiController.missionIndex = 0;
                ui.uiController.totalScore = 0;
                ui.uiController.bestScore = 0;
                // Blocks saving until the next stage load reaches loadGame.
                ui.saveBlocked = true;
                return;
            }
            case 7: {
                // Step 7 rebuilds the title-scene tables and clears trigger progress, weapons and
                // counters before the title images load at step 15.
                this.initFmScene();
                this.stageTrigger.stepIndex = 0;
                this.uiController.bulletInfoI = new short[37];
                this.battleField.weapons = null;
                this.battleField.counters = new int[6];
                this.uiController.bulletInfoB = new short[this.uiController.bulletInfoA.length];
                this.uiController.bulletInfoD = new short[this.uiController.bulletInfoC.length];
                return;
            }
            case 15: {
                this.loadFmImages();
                return;
            }
            case 28: {
                this.levelIndex = -1;
                this.musicPlayer.playMusic(this.mapRenderer);
                this.musicPlayer.loopPlay();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws up to lineCount lines of textLayout from scrollPos, each line lineHeight below the
     * previous; the texts are the segments that layoutRichText returned.
     */
    final void drawTextBlock(int x, int y, int lineCount, boolean useColors, String[] texts) {
        int count = this.textLayout.length;
        int lineY = y;
        int line = this.scrollPos;
        while (line < this.scrollPos + lineCount && line < count) {
            // Each line is a run of triples: text index, then x or color, then image number.
            for (int k = 0; k < this.textLayout[line].length; k += 3) {
                // A text index of -1 marks a color triple; its color is applied only when
                // useColors is true.
                if (this.textLayout[line][k] == -1) {
                    if (useColors) {
                        this.graphics.setColor(this.palette[this.textLayout[line][k + 1]]);
                    }
                } else {
                    // Anchor 20 is top-left, so the segment's left edge is its stored x plus the
                    // block's x.
                    this.graphics.drawString(texts[this.textLayout[line][k]], this.textLayout[line][k + 1] + x, lineY, 20);
                }
                // An image number above 0 draws dialogImages[n − 1] top-right-aligned at the x of
                // the following triple, where the text after the image starts.
                if (this.textLayout[line][k + 2] > 0) {
                    this.drawImage(this.dialogImages[this.textLayout[line][k + 2] - 1], this.textLayout[line][k + 4] + x, lineY, 24, 0, 0);
                }
            }
            ++line;
            lineY += this.lineHeight;
        }
    }

    // Splits tagged text into line segments; tags are "<X...>" with X one of richTags.
    final String[] layoutRichText(String text, int width) {
        // Lays text out to the given width in pixels, returning the segment strings and leaving
        // the line triples in textLayout; it holds at most 20 lines and 40 segments.
        this.textLines = new short[20][];
        StringBuffer[] buffers = new StringBuffer[40];
        short segment = 0;
        int hasText = 0;
        this.lineIndex = 0;
        short x = 0;
        short length = (short)text.length();
        short color = 0;
        // For example, a 'c' width of 7 gives a 14 px gap for the spacing tag.
        this.doubleCharWidth = (short)(this.font.charWidth('c') << 1);
        // A font height of 16 gives 16 + (68 − 48) / 2 = 26 px per line.
        this.lineHeight = (short)(this.font.getHeight() + (68 - 3 * this.font.getHeight()) / 2);
        // Every line starts with a color triple, so a line drawn alone still gets the right color.
        this.addLineSegment(-1, (short)0, this.textLines[this.lineIndex], 0);
        int pos = 0;
        while (pos < length) {
            if (text.charAt(pos) == '<') {
                // Text gathered before a tag becomes its own segment at the current x, and x
                // advances by its width.
                if (hasText != 0) {
                    this.addLineSegment(segment, x, this.textLines[this.lineIndex], 0);
                    segment++;
                    x += this.font.stringWidth(buffers[segment - 1].toString());
                }
                int tagEnd = text.indexOf('>', pos);
                byte tag = 0;
                // The character after '<' is looked up in richTags; an unknown letter matches
                // nothing and the whole tag is skipped.
                while (tag < this.richTags.length) {
                    if (this.richTags[tag] != text.charAt(pos + 1)) {
                        tag++;
                        continue;
                    }
                    if (tag >= 0 && tag <= 7) {
                        this.addLineSegment(-1, tag, this.textLines[this.lineIndex], 0);
                        color = tag;
                    } else if (tag == 8) {
                        if ((x += this.doubleCharWidth) > width) {
                            x = this.doubleCharWidth;
                            this.lineIndex++;
                        }
                    } else if (tag == 9) {
                        this.lineIndex++;
                        x = 0;
                        this.addLineSegment(-1, color, this.textLines[this.lineIndex], 0);
                    } else if (tag == 10) {
                        x = (short)(width - this.font.stringWidth(text.substring(pos + 3, text.indexOf("<\u56de", pos + 3))) >> 1);
                    } else if (tag >= 11) {
                        // Image tags advance x by the image's width, wrap past the width, and
                        // record the image as number tag − 10.
                        if ((x += this.dialogImages[tag - 11].getWidth()) > width) {
                            x = this.doubleCharWidth;
                            this.lineIndex++;
                        }
                        this.addLineSegment(-1, color, this.textLines[this.lineIndex], tag - 10);
                    }
                    break;
                }
                // Parsing resumes after '>', and the next plain character starts a new segment.
                pos = tagEnd + 1;
                hasText = 0;
                continue;
            }
            if (buffers[segment] == null) {
                buffers[segment] = new StringBuffer();
            }
            buffers[segment].append(text.charAt(pos));
            // A character that would overflow the width is removed, the segment is closed, and a
            // new line starts; pos is not advanced, so that character is tried again on the new
            // line.
            if (x + this.font.stringWidth(buffers[segment].toString()) > width) {
                buffers[segment].deleteCharAt(buffers[segment].length() - 1);
                this.addLineSegment(segment, x, this.textLines[this.lineIndex], 0);
                segment++;
                this.lineIndex++;
                x = 0;
                this.addLineSegment(-1, color, this.textLines[this.lineIndex], 0);
            } else {
                // The last plain character closes its segment and bumps lineIndex, so that
                // lineIndex counts the final line.
                if (pos >= length - 1) {
                    this.addLineSegment(segment, x, this.textLines[this.lineIndex], 0);
                    segment++;
                    this.lineIndex++;
                }
                pos++;
            }
            hasText = 1;
        }
        short[][] layout = new short[this.lineIndex][];
        for (int i = 0; i < this.lineIndex; i++) {
            layout[i] = this.textLines[i];
        }
        String[] segments = new String[segment];
        for (int i = 0; i < segment; i++) {
            segments[i] = buffers[i].toString();
        }
        this.textLines = null;
        this.textLayout = null;
        this.textLayout = layout;
        this.scrollPos = 0;
        return segments;
    }

    /**
     * Appends a (text index, value, image number) triple to the given line, or starts the line if
     * it is null, and stores the result back at textLines[lineIndex].
     */
    private void addLineSegment(int textIndex, short value, short[] line, int imageIndex) {
        short[] result;
        if (line == null) {
            result = new short[3];
            result[0] = (short)textIndex;
            result[1] = value;
            result[2] = (short)imageIndex;
        } else {
            int length = line.length;
            result = new short[length + 3];
            System.arraycopy(line, 0, result, 0, length);
            result[length] = (short)textIndex;
            result[length + 1] = value;
            result[length + 2] = (short)imageIndex;
        }
        this.textLines[this.lineIndex] = result;
    }

    /**
     * Splits every string into pieces close to 120 px wide and returns them in order; a chunk size
     * found for one piece carries over to the next piece of the same string.
     */
    public final String[] wrapLines(String[] texts, int targetWidth) {
        int charPair = this.font.charWidth('c') << 1;
        Vector lines = new Vector();
        for (int t = 0; t < texts.length; t++) {
            // The first guess is 120 px divided by the width of two 'c' characters; a width of 12
            // gives 10 characters.
            int chunkSize = 120 / charPair;
            for (int start = 0; start < texts[t].length(); start += chunkSize) {
                String chunk;
                if (start + chunkSize <= texts[t].length()) {
                    // The chunk grows while narrower than 120 px and more text remains.
                    for (chunk = texts[t].substring(start, start + chunkSize); this.font.stringWidth(chunk) < 120 && start + chunkSize < texts[t].length(); chunk = texts[t].substring(start, start + chunkSize)) {
                        chunkSize++;
                    }
                    // The chunk then shrinks while it is at least 120 px plus two character widths
                    // wide.
                    for (; this.font.stringWidth(chunk) >= charPair + 120; chunk = texts[t].substring(start, start + chunkSize)) {
                        chunkSize--;
                    }
                } else {
                    // The tail shorter than a chunk is taken whole.
                    chunk = texts[t].substring(start, texts[t].length());
                }
                lines.addElement(chunk);
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String)lines.elementAt(i);
        }
        return result;
    }

    /**
     * Draws the first count strings at x 55, starting at y 100 and spaced by the font height plus
     * 3.
     */
    public final void drawLines(String[] strings, int start, int count, int x, int y, int color, int anchor) {
        int h = this.font.getHeight() + 3;
        for (int i = 0; i < count; i++) {
            this.drawText(strings[i], 55, 100 + h * i, color, 0);
        }
    }

    private void setViewport(int x, int y, int width, int height) {
        this.screenX = (short)x;
        this.screenY = (short)y;
        this.screenWidth = (short)width;
        this.screenHeight = (short)height;
    }

    /**
     * Called after every update, so the windowed states 1115, 1117 and 2222 get a 220 × 270
     * rectangle at 10, 30 and all others the full screen.
     */
    private void resetViewport() {
        this.setViewport(0, 0, 640, 360);
        switch (this.state) {
            case 1115:
            case 1117:
            case 2222: {
                this.setViewport(10, 30, 220, 270);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Pushes the current state and makes the new one current; for example, 333 pushed under 1115
     * returns with popState.
     */
    public final void changeState(int state, boolean reset) {
        this.stateStack[this.stateDepth] = this.state;
        ++this.stateDepth;
        // Depth stops at 9, so deeper pushes overwrite the top slot.
        if (this.stateDepth >= this.stateStack.length - 1) {
            this.stateDepth = (short)(this.stateStack.length - 1);
        }
        this.stateStack[this.stateDepth] = (short)state;
        this.state = (short)state;
        // With reset set, stateDepth goes back to 0.
        if (reset) {
            this.stateDepth = 0;
            for (int i = 0; i < this.stateStack.length; i++) {
                this.stateStack[this.stateDepth] = 0;
            }
        }
    }

    /**
     * Drops the top entry and restores the one below; at depth 0 it clears index 0 and sets state
     * to 0.
     */
    public final void popState() {
        this.stateStack[this.stateDepth] = 0;
        --this.stateDepth;
        if (this.stateDepth < 0) {
            this.stateDepth = 0;
        }
        this.state = this.stateStack[this.stateDepth];
    }

    /**
     * Shows each logo for 30 frames, then goes on to the music prompt; without logos, it goes
     * straight there.
     */
    private void updateLogo() {
        if (this.logoImages != null) {
            if (++this.logoTimer < 30) {
                return;
            }
            this.logoTimer = 0;
            ++this.logoIndex;
            if (this.logoIndex <= this.logoImages.length - 1) {
                return;
            }
            this.logoIndex = 0;
            this.logoTimer = 0;
        }
        this.state = 222;
    }

    /**
     * Mask 65536 starts music at volume 50 with the UI volume at half its steps; mask 131072 goes
     * on silently, and both continue to the startup load.
     */
    private void handleMusicPrompt() {
        if (InputState.wasPressed(65536)) {
            this.musicPlayer.playMusic(this.mapRenderer);
            this.musicPlayer.volume = 50;
            this.musicPlayer.applyVolume();
            this.musicPlayer.loopPlay();
            this.state = 112;
            this.uiController.volumeLevel = this.uiController.volumeSteps / 2;
            this.levelIndex = 0;
            return;
        }
        if (InputState.wasPressed(131072)) {
            this.state = 112;
            if (this.saveExists == 0) {
                this.levelIndex = 0;
            }
        }
    }

    /**
     * The reduced option set, without option 1, is used when no save exists.
     */
    private void selectMenuOptions() {
        if (this.saveExists == 0) {
            this.activeOptions = this.reducedOptions;
            return;
        }
        this.activeOptions = this.fullOptions;
    }

    /**
     * Draws a non-negative number from a strip image whose glyph d sits at x offset d × w, showing
     * one glyph per digit through a clip window.
     */
    public final void drawNumber(int value, int x, int y, int w, int h, Image img, int interval) {
        int digits = 1;
        int limit = 1;
        // Counts decimal digits: 345 passes 10 and 100, then stops at 1000, giving 3.
        for (int k = 0; k < 10; k++) {
            limit *= 10;
            if (value < limit) {
                break;
            }
            digits++;
        }
        // For 345, the digits taken are 3, then 4 from 45, then 5 from 5; each digit window is w +
        // 1 + interval pixels right of the last.
        for (int d = 0; d < digits; d++) {
            value %= GameCanvas.pow10(10, digits - d);
            // The clip exposes one glyph-wide window, and the strip is shifted left by digit × w
            // to bring that glyph into it.
            this.graphics.setClip(x + (w + 1) * d + interval * d, y, w, h);
            if (digits - 1 != 0) {
                this.graphics.drawImage(img, 0 - w * (value / GameCanvas.pow10(10, digits - d - 1)) + x + (w + 1) * d + interval * d, y, 20);
            } else {
                this.graphics.drawImage(img, 0 - w * value + x + w * d + interval * d, y, 0);
            }
        }
        // The clip is set back to the full screen afterwards.
        this.graphics.setClip(0, 0, 640, 360);
    }

    /**
     * Returns 10 to the power n; n of 0 or less gives 1, and the base argument is not read.
     */
    private static int pow10(int base, int n) {
        int d = 1;
        if (n == 0) {
            return 1;
        }
        if (n >= 1) {
            for (int k = 0; k < n; k++) {
                d *= 10;
            }
        }
        return d;
    }

    /**
     * Writes the full save into the "yrd4" store: flag, weapon records, stage data, bullet info,
     * money, scores, chapters and the profile buffer; loadGame reads the same record numbers in
     * the same layouts.
     */
    public final void saveGame() {
        // Nothing is saved before trigger step 5 or while saving is blocked.
        if (this.saveBlocked || this.stageTrigger.stepIndex < 5) {
            return;
        }
        SaveManager.open("yrd4", false);
        if (this.saveExists == 0) {
            this.saveExists = 1;
        }
        SaveManager.write(this.saveExists, 1);
        if (this.battleField.weapons != null) {
            for (int recordIndex = 0; recordIndex < 8; recordIndex++) {
                int[] records = this.battleField.weapons[recordIndex].records;
                int length = this.battleField.weapons[recordIndex].records.length;
                int recordId = recordIndex + 2;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(stream);
                // Each weapon's ints go to record 2 + index, as four bytes per int.
                SaveManager.buffer = new byte[length << 2];
                try {
                    // big-endian packing of each int
                    for (int k = 0; k < length; k++) {
                        // Value 300 packs as the bytes 0, 0, 1, 44.
                        SaveManager.buffer[k << 2] = (byte)(records[k] >> 24);
                        SaveManager.buffer[(k << 2) + 1] = (byte)(records[k] >>> 16);
                        SaveManager.buffer[(k << 2) + 2] = (byte)(records[k] >>> 8);
                        SaveManager.buffer[(k << 2) + 3] = (byte)records[k];
                    }
                    SaveManager.write(SaveManager.buffer, recordId);
                    stream.close();
                    dataStream.close();
                }
                catch (Exception e) {
                    System.out.println("write ints error");
                }
            }
        }
        // Record 10 holds 37 ints: 0 step index, 1–4 player slots 10, 8, 18, 21, 5–12 and 13–20
        // weapon values 3 and 17, 21–25 and 26–29 bullet info B and D, 30–35 weapon and UI fields,
        // 36 player slot 65.
        int[] stageData = new int[37];
        stageData[0] = this.stageTrigger.stepIndex;
        // Without a player actor, entries 1 to 29 stay 0.
        if (this.battleField.actors != null && this.battleField.actors[0] != null) {
            stageData[1] = this.battleField.actors[0].values[10];
            stageData[2] = this.battleField.actors[0].values[8];
            stageData[3] = this.battleField.actors[0].values[18];
            stageData[4] = this.battleField.actors[0].values[21];
            for (int fillIndex = 5; fillIndex < 13; fillIndex++) {
                stageData[fillIndex] = this.battleField.weapons[fillIndex - 5].values[3];
            }
            for (int fillIndex = 13; fillIndex < 21; fillIndex++) {
                stageData[fillIndex] = this.battleField.weapons[fillIndex - 13].values[17];
            }
            for (int fillIndex = 21; fillIndex < 26; fillIndex++) {
                stageData[fillIndex] = this.uiController.bulletInfoB[fillIndex - 21];
            }
            for (int fillIndex = 26; fillIndex < 30; fillIndex++) {
                stageData[fillIndex] = this.uiController.bulletInfoD[fillIndex - 26];
            }
        }
        stageData[30] = this.battleField.weaponIndex;
        stageData[31] = this.uiController.statusLevel;
        stageData[32] = this.uiController.reviveFlag;
        stageData[33] = this.uiController.tipIndex;
        stageData[34] = this.uiController.bonusCount;
        stageData[35] = this.uiController.missionIndex;
        stageData[36] = this.battleField.actors[0].values[65];
        SaveManager.write(stageData, 10);
        SaveManager.write(this.uiController.bulletInfoI, 11);
        // Money is stored in record 12 as one four-byte int from DataOutputStream, written with
        // RecordStore.setRecord.
        int money = this.uiController.money;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(stream);
        try {
            dataStream.writeInt(money);
            dataStream.flush();
            SaveManager.store.setRecord(12, stream.toByteArray(), 0, stream.toByteArray().length);
            stream.close();
            dataStream.close();
        }
        catch (Exception e) {
            System.out.println("write int error");
            System.out.println(new StringBuffer().append("\u5199\u5165\u9519\u8bef\u7684\u6574\u578b\u6570\u7684ID = ").append(12).toString());
        }
        // Record 13 holds the two scores as total, then best.
        int[] scoreData = new int[]{this.uiController.totalScore, this.uiController.bestScore};
        SaveManager.write(scoreData, 13);
        SaveManager.write(this.uiController.chapterCleared, 14);
        // Record 15 is written only while the profile's frameCount is 0, matching the read in
        // loadGame.
        if (this.uiController.playerProfile.frameCount == 0) {
            SaveManager.write(this.uiController.buffer, 15);
        }
        SaveManager.close();
    }

    /**
     * Writes only the chapter progress to record 14.
     */
    public final void saveProgress() {
        SaveManager.open("yrd4", false);
        SaveManager.write(this.uiController.chapterCleared, 14);
        SaveManager.close();
    }

    /**
     * Restores saved data at step 22 of stage loading; the cursor decides how much is restored,
     * and the cursor is then reset and saving unblocked.
     */
    private void loadGame() {
        // Cursor 1 restores everything that saveGame wrote, using the same record numbers and
        // index layout.
        if (this.menuCursor == 1) {
            GameCanvas game = this;
            try {
                SaveManager.open("yrd4", false);
                if (game.battleField.weapons != null) {
                    for (int i = 0; i < 8; i++) {
                        System.arraycopy(SaveManager.readPackedInts(i + 2, game.battleField.weapons[i].records.length), 0, game.battleField.weapons[i].records, 0, SaveManager.readPackedInts(i + 2, game.battleField.weapons[i].records.length).length);
                    }
                }
                // Record 10 must use the same 37-entry order that saveGame writes.
                int[] stageData = SaveManager.readInts(10, 37);
                game.stageTrigger.stepIndex = stageData[0];
                if (game.battleField.actors != null && game.battleField.actors[0] != null) {
                    game.battleField.actors[0].values[10] = stageData[1];
                    game.battleField.actors[0].values[8] = stageData[2];
                    game.battleField.actors[0].values[18] = stageData[3];
                    game.battleField.actors[0].values[21] = stageData[4];
                    for (int i = 5; i < 13; i++) {
                        game.battleField.weapons[i - 5].values[3] = stageData[i];
                    }
                    for (int i = 13; i < 21; i++) {
                        game.battleField.weapons[i - 13].values[17] = stageData[i];
                    }
                    for (int i = 21; i < 26; i++) {
                        game.uiController.bulletInfoB[i - 21] = (short)stageData[i];
                    }
                    for (int i = 26; i < 30; i++) {
                        game.uiController.bulletInfoD[i - 26] = (short)stageData[i];
                    }
                    game.battleField.weaponIndex = stageData[30];
                    game.uiController.statusLevel = (short)stageData[31];
                    game.uiController.reviveFlag = (short)stageData[32];
                    game.uiController.tipIndex = (short)stageData[33];
                    game.uiController.bonusCount = (short)stageData[34];
                    game.uiController.missionIndex = (short)stageData[35];
                    game.battleField.actors[0].values[65] = stageData[36];
                }
                // Bullet info and chapter progress are copied into the existing arrays, so their
                // lengths stay those of the arrays.
                System.arraycopy(SaveManager.readShorts(11, game.uiController.bulletInfoI.length), 0, game.uiController.bulletInfoI, 0, game.uiController.bulletInfoI.length);
                if (game.uiController.playerProfile.frameCount == 0) {
                    game.uiController.buffer = SaveManager.readData(15);
                }
                game.uiController.money = SaveManager.readInt(12);
                int[] scoreData = SaveManager.readInts(13, 2);
                game.uiController.totalScore = scoreData[0];
                game.uiController.bestScore = scoreData[1];
                System.arraycopy(SaveManager.readShorts(14, game.uiController.chapterCleared.length), 0, game.uiController.chapterCleared, 0, game.uiController.chapterCleared.length);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                SaveManager.close();
            }
        } else if (this.menuCursor == 0) {
            GameCanvas game = this;
            try {
                SaveManager.open("yrd4", false);
                int[] scoreData;
                if ((scoreData = SaveManager.readInts(13, 2)) != null) {
                    game.uiController.bestScore = scoreData[1];
                    game.uiController.totalScore = scoreData[0];
                }
                int[] stageData;
                if ((stageData = SaveManager.readInts(10, 37)) != null && game.battleField.weapons != null && game.battleField.weapons[0].values != null) {
                    for (int i = 5; i < 13; i++) {
                        game.battleField.weapons[i - 5].values[3] = stageData[i];
                    }
                }
                SaveManager.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // After either branch, the current chapter is recomputed and the UI is refreshed from the
        // restored values.
        this.menuCursor = 0;
        this.saveBlocked = false;
        this.uiController.currentChapter = this.uiController.findCurrentChapter();
        this.uiController.refresh();
    }

    /**
     * Draws the text four times in the outline color, one pixel left, right, down and up, then
     * once in the fill color on top.
     */
    private void drawOutlinedText(String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        this.drawText(text, x - 1, y, outlineColor, anchor);
        this.drawText(text, x + 1, y, outlineColor, anchor);
        this.drawText(text, x, y + 1, outlineColor, anchor);
        this.drawText(text, x, y - 1, outlineColor, anchor);
        this.drawText(text, x, y, fillColor, anchor);
    }

    /**
     * Loads the title-scene tables once; releaseFmScene nulls the controller, so the next call
     * loads them again.
     */
    private void initFmScene() {
        if (this.fmController == null) {
            this.fmController = new FmScene();
            this.fmController.spriteIds = this.fmSpriteIds;
            // The first-motion table has 5 columns per row, the frame table 4 and the action table
            // 2.
            this.fmMouData = this.readShortTable("FmAnData/fm.mou", 5);
            this.fmFrmData = this.readShortTable3D("FmAnData/fm.frm", 4);
            this.fmActData = this.readShortTable3D("FmAnData/fm.act", 2);
        }
    }

    private void loadFmImages() {
        if (this.fmAnImages == null) {
            this.fmAnImages = new Image[7];
            this.uiController.loadImages(this.fmAnImages, "/FmAnImg/FmAnImg.bin", 0);
        }
        if (this.fmImages == null) {
            this.fmImages = new Image[15];
            this.uiController.loadImages(this.fmImages, "/FmImg/FmImg.bin", 0);
        }
    }

    /**
     * Phase 0 plays until the controller reports it finished, then seeds the floating effects for
     * phase 1; later phases animate them.
     */
    private void updateFmScene() {
        this.fmController.update(this.fmActData);
        if (this.fmController.phase == 0) {
            if (this.fmController.finished) {
                this.fmController.phase = 1;
                this.resetFloating();
            }
        } else {
            this.updateFloating();
        }
    }

    private void drawFmScene(int x, int y) {
        if (this.fmController.phase == 0) {
            // From frame 53 of phase 0 on, the background is white instead of black.
            if (this.fmController.frame >= 53) {
                this.fillRect(0, 0, 640, 360, 16777215);
            } else {
                this.fillRect(0, 0, 640, 360, 0);
            }
        } else {
            this.fillRect(0, 0, 640, 360, 0);
        }
        if (this.fmController.phase > 0) {
            this.drawImage(this.fmAnImages[1], 0, 0, 0, 0, 0);
        }
        this.fmController.draw(this, this.fmAnImages, 320, 180, this.fmMouData, this.fmFrmData, this.fmActData, 0, 0);
        if (this.fmController.phase > 0) {
            // Only active effects are drawn, with frame n shown as image n + 2.
            for (int i = 0; i < this.floatingEffects.length; i++) {
                if (this.floatingEffects[i][0] != 0) {
                    this.drawImage(this.fmAnImages[this.floatingEffects[i][1] + 2], this.floatingEffects[i][2], this.floatingEffects[i][3], 3, 0, 0);
                }
            }
        }
    }

    /**
     * Inactive effects wait more than 20 frames, then respawn below the screen; active ones drift,
     * rise and animate until they leave the screen.
     */
    private void updateFloating() {
        for (int i = 0; i < this.floatingEffects.length; i++) {
            if (this.floatingEffects[i][0] == 0) {
                if (++this.floatingEffects[i][6] > 20) {
                    this.floatingEffects[i][6] = 0;
                    this.floatingEffects[i][0] = 1;
                    this.floatingEffects[i][4] = this.nextRandom(5) - 2;
                    this.floatingEffects[i][5] = this.nextRandom(5) + 1;
                    // x is a multiple of 128 from 0 to 640; a roll of 3 gives 384.
                    this.floatingEffects[i][2] = this.nextRandom(6) << 7;
                    // New effects start between 0 and 60 px below the bottom edge.
                    this.floatingEffects[i][3] = 360 + this.nextRandom(7) * 10;
                    this.floatingEffects[i][1] = this.nextRandom(4);
                }
            } else if (this.floatingEffects[i][0] == 1) {
                // After more than 50 frames active, the horizontal direction is drawn again.
                if (++this.floatingEffects[i][6] > 50) {
                    this.floatingEffects[i][7] = this.nextRandom(2);
                    this.floatingEffects[i][6] = 0;
                }
                if (this.floatingEffects[i][7] == 0) {
                    this.floatingEffects[i][2] += this.floatingEffects[i][4];
                } else {
                    this.floatingEffects[i][2] -= this.floatingEffects[i][4];
                }
                // Each frame the effect rises by its speed of 1 to 5 px, and its frame cycles from
                // 0 to 3.
                this.floatingEffects[i][3] -= this.floatingEffects[i][5];
                this.floatingEffects[i][1]++;
                if (this.floatingEffects[i][1] > 3) {
                    this.floatingEffects[i][1] = 0;
                }
                // An effect goes inactive at y −50 or above, or when x leaves the range −20 to
                // 640.
                if (this.floatingEffects[i][3] <= -50 || this.floatingEffects[i][2] < -20 || this.floatingEffects[i][2] > 640) {
                    this.floatingEffects[i][0] = 0;
                    this.floatingEffects[i][6] = 0;
                    this.floatingEffects[i][7] = 0;
                }
            }
        }
    }

    /**
     * Activates every inactive effect at once at a y between 0 and 320, in steps of 40, so effects
     * fill the screen from the first frame.
     */
    private void resetFloating() {
        for (int i = 0; i < this.floatingEffects.length; i++) {
            if (this.floatingEffects[i][0] == 0) {
                this.floatingEffects[i][6] = 0;
                this.floatingEffects[i][0] = 1;
                this.floatingEffects[i][4] = this.nextRandom(5) - 2;
                this.floatingEffects[i][5] = this.nextRandom(5) + 1;
                this.floatingEffects[i][2] = this.nextRandom(6) << 7;
                this.floatingEffects[i][3] = this.nextRandom(9) * 40;
                this.floatingEffects[i][1] = this.nextRandom(4);
            }
        }
    }

    /**
     * Drops the title-scene data and images so they can be freed; the next initFmScene and
     * loadFmImages rebuild them.
     */
    public final void releaseFmScene() {
        if (this.fmController != null) {
            this.fmMouData = null;
            this.fmFrmData = null;
            this.fmActData = null;
            this.fmAnImages = null;
            this.fmController = null;
            this.fmImages = null;
        }
    }

    /**
     * Reads a big-endian table: a row count, then for each row either the marker or a row of
     * columns shorts whose first value has already been read.
     */
    public final short[][] readShortTable(String dataPath, int columns) {
        InputStream is = this.getClass().getResourceAsStream(dataPath);
        DataInputStream dis = new DataInputStream(is);
        try {
            short[][] table = new short[dis.readShort()][];
            for (int r = 0; r < table.length; r++) {
                short value;
                // 10000 marks an empty row
                if ((value = dis.readShort()) != 10000) {
                    table[r] = new short[columns];
                    for (int c = 0; c < table[r].length; c++) {
                        if (c == 0) {
                            table[r][0] = value;
                        } else {
                            table[r][c] = dis.readShort();
                        }
                    }
                }
            }
            dis.close();
            return table;
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a count of blocks, then for each block a row count followed by that many rows of
     * columns shorts.
     */
    public final short[][][] readShortTable3D(String dataPath, int columns) {
        InputStream is = this.getClass().getResourceAsStream(dataPath);
        DataInputStream dis = new DataInputStream(is);
        try {
            short[][][] table = new short[dis.readShort()][][];
            for (int d = 0; d < table.length; d++) {
                table[d] = new short[dis.readShort()][columns];
                for (int r = 0; r < table[d].length; r++) {
                    for (int c = 0; c < table[d][r].length; c++) {
                        table[d][r][c] = dis.readShort();
                    }
                }
            }
            dis.close();
            return table;
        }
        catch (IOException e) {
            return null;
        }
    }
}
