import javax.microedition.lcdui.Image;

/**
 * The intro crawl and the scripted dialogs of a level.
 */
public final class DialogPlayer {
    GameCanvas canvas;
    boolean active;
    boolean scrolling;
    int frame;
    int lineNumber;
    int scriptIndex;
    String[][] lines;
    // [story step][script = zone id][line]: -1 narration, else a speakerNames index (0 on the left, others on the right)
    short[][][] speakers = {{{-1, 0}, {-1}, {3, -1}, {0}, {-1}, {-1}, {-1}, {0}}, {{-1}, {3}, {0}}, {{3, 0}, {0}}, {{-1, 1, 0}}, {{-1, 1, 0}}, {{0}, {0}}, {{0}}, {{0}}, {{4, 0}, {4, 0}}, {{2, 0}}, {{2}}, {{0}, {2}, {0}}, {{0}}, {{2}, {0}}, {{0}}, {{4, 0}, {0}}, {{1, 0}}, {{2}, {0}}, {{0}}, {{2}}, {{0}}, {{4, 0}, {0}}, {{2, 0}}, {{0}}, {{1, 0}}, {{0}}, {{2}, {0}}, {{4, 0}, {0}}, {{0}}, {{2}}, {{1, 0}}, {{0}}, {{2}, {0}}, {{5, 0}, {0}}, {{-1, 1, 0}}};
    String[] speakerNames = {"弥赛亚", "梅丽琳", "菲尔莱斯", "恶魔", "君主", "魔神"};
    Image[] portraits;
    // animatData<L>.txt: [script][row] = {line, unit, action, x}: from that line of the script on, actors[unit]
    // walks to map x (x < 0: stays) and then takes the action (-1: keeps its own)
    short[][][] animData;
    String[] introText = {"很久以前，天堂与地狱之间爆发了一场战争。"};
    int textWidth = 400;
    int scrollOffset;
    int scrollSpeed = -3;
    // 0 zones armed, 1 a zone has fired (StageTrigger.checkTriggers), 2 its script is playing
    int response;
    // the id of the next zone to fire; zone i opens script i
    int eventId;
    boolean waiting;
    // true while the intro text crawls: a tap then speeds it up; afterwards a tap is key 0 (InputState, 1011)
    boolean introCrawling;

    public DialogPlayer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void load() {
        if (this.portraits == null) {
            this.canvas.uiController.loadImages(this.portraits = new Image[6], "/dialogimg/dialogimg.bin", 0);
        }
    }

    final void loadIntro() {
        this.scrolling = this.introCrawling = true;
        this.scrollOffset = 0;
        this.scrollSpeed = -3;
    }

    final void release() {
        this.lines = null;
        this.animData = null;
    }

    final void reset() {
        this.active = false;
        this.frame = 0;
        this.lineNumber = 0;
        this.scriptIndex = 0;
        this.eventId = 0;
        this.response = 0;
        this.waiting = false;
    }

    final void update(BattleField field, GameInfo map, EffectPlayer camera, StageTrigger trigger) {
        if (this.response == 1) {
            this.response = 2;
            this.scriptIndex = this.eventId;
            this.lineNumber = 0;
            this.frame = 0;
            this.active = this.waiting = true;
            short speaker = this.speakers[trigger.stepIndex][this.scriptIndex][0];
            this.canvas.dialogLines = this.canvas.layoutRichText(speaker == -1 ? this.lines[this.scriptIndex][0] : this.speakerNames[speaker] + "\uff1a" + this.lines[this.scriptIndex][0], this.textWidth);
        }
        if (this.active) {
            this.move(field, this.lineNumber, 8);
        } else {
            // the last line has been paged away (GameCanvas 777): finish the moves and play on
            this.move(field, 1000, 10000);
            trigger.zoneRecords[this.scriptIndex][5] = 1;
            this.eventId++;
            this.response = 0;
            this.waiting = false;
            trigger.active = true;
            this.canvas.state = 555;
        }
        camera.update(0);
    }

    private void move(BattleField field, int line, int step) {
        for (int i = 0; i < this.animData[this.scriptIndex].length; i++) {
            short[] row = this.animData[this.scriptIndex][i];
            Box unit = field.actors[row[1]];
            if (row[0] <= line) {
                if (row[3] >= 0 && unit.values[0] != row[3]) {
                    unit.values[11] = row[3] < unit.values[0] ? 1 : 0;
                    unit.values[0] += Math.max(-step, Math.min(step, row[3] - unit.values[0]));
                }
                int action = row[3] >= 0 && unit.values[0] != row[3] ? 2 : row[2];
                if (action >= 0 && unit.values[12] != action) {
                    field.setAction(unit, action, 0, 0, 0, -1, -1);
                }
            }
        }
    }

    final void updateIntro(BattleField field, GameInfo map, EffectPlayer camera) {
        if (this.scrolling) {
            this.scrollOffset += this.scrollSpeed;
            // done once the last line has left the top of the screen (GameCanvas 1011 draws it at 370 + scrollOffset)
            if (370 + this.scrollOffset + this.canvas.textLayout.length * this.canvas.lineHeight < 0) {
                this.scrolling = this.introCrawling = false;
            }
        }
        map.update();
        camera.track(field.actors[0]);
        camera.update(0);
    }

    // Called every frame of 555, 999 and 777: opens the dialog box one frame at a time
    // (UiController.stageLayouts; the text shows on its last frame).
    final void draw() {
        if (this.frame < this.canvas.uiController.stageLayouts.length - 1) {
            this.frame++;
        }
    }
}
