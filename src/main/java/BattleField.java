import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * The units of the level (the hero at 0, then allies and enemies) and the eight weapons, with
 * the tables they are built from. A unit's box is values[0..3] = left x, feet y, width, height
 * in map pixels. BattleField's own slots:
 * [14] vertical and [16] horizontal speed (13 is the magic attack), [22] an ally that left,
 * [24] a boss's stagger gauge (0..gaugeMax), [30] attack cooldown, [42] the unit an AI unit is
 * after, [51]/[53] the start position (revive), [56] > 0 protected, counting up to 30.
 */
public final class BattleField {
    GameCanvas canvas;
    Box[] actors;
    Box[] weapons;
    int[] unitSlots = new int[8];
    int phase;
    boolean autoAdvance;
    /** Souls still flying to the hero; a boss-kill exit waits for them. */
    int soulsInFlight;
    int walkSpeed = 8;
    int jumpSpeed = -28;
    int dashSpeed = 20;
    int altWalkSpeed = 10;
    int altJumpSpeed = -32;
    /** Toggled by * in play: the hero takes no damage. */
    boolean cheatMode;
    boolean transformed;
    int climbType;
    boolean climbing;
    boolean hanging;
    boolean dropping;
    boolean jumpedOff;
    int[][] comboTable = {{8, 9, 10}, {8, 9, 10, 11}, {8, 10, 11}, {9, 10, 11, 12}, {8, 9, 11, 12}, {8, 9, 10, 11, 12}, {8, 10, 12}, {9, 11, 12}};
    int comboStep;
    int comboTimer;
    int[] targetIds = new int[8];
    int targetIndex;
    int[][] slotGrid = new int[15][10];
    int weaponIndex;
    boolean hitStop;
    int hitStopTimer;
    int hitStopLength = 3;
    boolean shaking;
    int shakeTimer;
    boolean levelDone;
    int[][] enemyState = new int[30][17];
    int[] counters = new int[6];
    short[][] heroData;
    int[][] baseStats = new int[27][22];
    int heroCrit;
    int hpPerLevel;
    int attackPerLevel;
    int magicPerLevel;
    int ragePerHit;
    int allyAttack;
    short[] heroLevels;
    /** EnAddProData per enemy type 11..24: walk speed, sight, reach, attack cooldown. */
    int[][] enemyAdd = new int[14][4];
    int[][] armsTable = new int[8][18];
    int jgData0;
    int jgData1;
    Image[] soulImages;
    Image[] numberImages;
    Image[] arrowImages;
    Image[] spriteImages;
    int expPerLevel = 100;
    int baseExp = 100;
    int gaugeMax = 100;
    /** Per sin level: life steal, gold, crit %, HP %, attack %, magic %, exp % (the shop texts give nine levels). */
    int[] sinBonus = {5, 1, 2, 10, 2, 2, 5, 0, 0, 0};
    boolean skillActive;
    boolean skillCasting;
    int skillPhase;
    int skillCount;
    /** One row per live effect: kind + 1 (0 free), a, b, x, y, dir, value, d, age. Kinds: 0 rage burst, 1-3 souls, 4 damage number. */
    int[][] effects = new int[40][9];
    /** Frames a timed action lasts; 0 = until input or the map changes it. */
    private static final int[] ACTION_LENGTH = {0, 0, 0, 4, 0, 0, 0, 0, 4, 4, 4, 4, 4, 0, 0, 0, 3, 0, 0, 3, 0, 3, 0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 0, 0, 0, 5};
    /** Speed, sight, reach and cooldown of the allies 25 and 26; enemyAdd rows give the enemies'. */
    private static final int[] ALLY_AI = {6, 400, 60, 15};

    public BattleField(GameCanvas canvas) {
        this.canvas = canvas;
        this.actors = new Box[20];
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i] = new Box(70);
            this.actors[i].values[50] = i == 0 ? 0 : -1;
        }
        this.weapons = new Box[8];
        for (int i = 0; i < this.weapons.length; i++) {
            this.weapons[i] = new Box(18);
            this.weapons[i].sinLevels = this.weapons[i].records = new int[7];
        }
    }

    final void setAction(Box unit, int action, int vx, int vy, int frame, int target, int facing) {
        int[] v = unit.values;
        if (action != -1) {
            v[12] = action;
        }
        if (vx != -1) {
            v[16] = vx;
        }
        if (vy != -1) {
            v[14] = vy;
        }
        if (frame != -1) {
            v[15] = frame;
        }
        if (target != -1) {
            v[42] = target;
        }
        if (facing != -1) {
            v[11] = facing;
        }
    }

    /** Attack and magic from base, growth % per level and the pride/lust levels; the other sins from their levels. */
    final void refreshWeapon(int index) {
        int[] v = this.weapons[index].values;
        int[] sin = this.weapons[index].sinLevels;
        int level = Math.max(1, v[3]);
        v[15] = (v[4] + (level - 1) * (v[4] * v[5] / 100)) * (100 + sin[4] * this.sinBonus[4]) / 100;
        v[16] = (v[6] + (level - 1) * (v[6] * v[7] / 100)) * (100 + sin[5] * this.sinBonus[5]) / 100;
        v[10] = this.armsTable[index][10] + sin[0] * this.sinBonus[0];
        v[11] = this.armsTable[index][11] + sin[1] * this.sinBonus[1];
        v[12] = this.armsTable[index][12] + sin[6] * this.sinBonus[6];
        v[13] = this.armsTable[index][13] + sin[2] * this.sinBonus[2];
        v[14] = this.armsTable[index][14] + sin[3] * this.sinBonus[3];
        if (index == this.weaponIndex) {
            this.heroStats();
        }
    }

    final void resetEquipment() {
        this.comboStep = 0;
        this.comboTimer = 0;
        this.heroStats();
    }

    /** The hero's attack, crit, magic and max HP from the herodata table, the level and the equipped weapon's HP %. */
    private void heroStats() {
        int[] v = this.actors[0].values;
        int up = v[18] - 1;
        v[5] = this.baseStats[0][5] + up * this.attackPerLevel;
        v[6] = this.heroCrit;
        v[13] = this.baseStats[0][13] + up * this.magicPerLevel;
        v[7] = (this.baseStats[0][7] + up * this.hpPerLevel) * (100 + this.weapons[this.weaponIndex].values[14]) / 100;
        v[8] = Math.min(v[8], v[7]);
    }

    /**
     * Looks for a StageTrigger gate record (code KBCC: K = kind 1 transform, 2 door to gate CC,
     * 3 chest of B x 1000 gold, 4 ledge top) whose point lies in the hero's box grown by w, h,
     * and by dx ahead and dy upwards. Returns its kind (0 none); targetIds[targetIndex] is the gate.
     */
    final int findTarget(int kind, int dx, int dy, int w, int h) {
        int[] v = this.actors[0].values;
        int[][] gates = this.canvas.stageTrigger.gateRecords;
        int x0 = v[0] - w - (v[11] == 1 ? dx : 0);
        int x1 = v[0] + v[2] + w + (v[11] == 0 ? dx : 0);
        this.targetIndex = 0;
        for (int g = 0; gates != null && g < gates.length; g++) {
            if (gates[g][0] >= 0 && (kind == 0 || gates[g][0] + 1 == kind) && gates[g][4] >= x0 && gates[g][4] <= x1 && gates[g][5] >= v[1] - v[3] - h - dy && gates[g][5] <= v[1] + h) {
                this.targetIds[0] = g;
                return gates[g][0] + 1;
            }
        }
        return 0;
    }

    /**
     * The hero uses gate id with action (32/33/16), standing dx behind its point (a door's: the
     * linked gate's) and dy below it. objectAction would animate the object; placeholder art has none.
     */
    final void interact(int id, int action, int objectAction, int dx, int dy) {
        int[] v = this.actors[0].values;
        int[][] gates = this.canvas.stageTrigger.gateRecords;
        int[] to = gates[id][0] == 1 ? gates[gates[id][2]] : gates[id];
        if (gates[id][0] == 2) {
            v[10] = Math.min(999999, v[10] + gates[id][1] * 1000);
            gates[id][0] = -1;
        }
        this.hanging = false;
        v[0] = to[4] + (v[11] == 0 ? dx : -dx) - v[2] / 2;
        v[1] = to[5] + dy;
        this.setAction(this.actors[0], action, 0, 0, 0, id, -1);
    }

    final void addEffect(int kind, int a, int b, int x, int y, int dir, int c, int d) {
        for (int i = 0; i < this.effects.length; i++) {
            if (this.effects[i][0] == 0) {
                this.effects[i] = new int[]{kind + 1, a, b, x, y, dir, c, d, 0};
                return;
            }
        }
    }

    /** Empties every unit slot but the hero's, the effects and the level's sprite sheets. */
    final void release() {
        for (int i = 1; i < this.actors.length; i++) {
            this.actors[i] = new Box(70);
            this.actors[i].values[50] = -1;
        }
        this.effects = new int[40][9];
        this.soulsInFlight = 0;
        this.spriteImages = null;
    }

    /** The /spriteimage sheets that the level's map names. */
    final void loadSprites() {
        if (this.spriteImages == null) {
            this.spriteImages = new Image[57];
        }
        short[] ids = this.canvas.mapRenderer.spriteIds;
        for (int s = 0; s < ids.length; s++) {
            if (this.spriteImages[ids[s]] == null) {
                this.spriteImages[ids[s]] = GameCanvas.loadImage("/spriteimage/" + ids[s] + ".xml");
            }
        }
    }

    /**
     * Reads /LevelData/unit<L>.txt rows {type, x, y, facing} (x, y = the feet). The hero keeps his
     * gold, level, exp, HP and rage; a new game (weapons dropped, or no level yet) starts him and
     * the weapons afresh from the tables.
     */
    final void loadActors() {
        if (this.weapons == null || this.actors[0].values[18] == 0) {
            this.weapons = new Box[8];
            for (int i = 0; i < 8; i++) {
                this.weapons[i] = new Box(18);
                this.weapons[i].sinLevels = this.weapons[i].records = new int[7];
                System.arraycopy(this.armsTable[i], 0, this.weapons[i].values, 0, 18);
            }
            this.actors[0] = new Box(70);
            this.actors[0].values[18] = 1;
            this.weaponIndex = 0;
        }
        InputStream in = this.getClass().getResourceAsStream("/LevelData/unit" + this.canvas.levelIndex + ".txt");
        short[][] rows = in == null ? new short[0][] : new DataReader(in).readShort2D();
        for (int r = 0, n = 1; r < rows.length; r++) {
            int type = rows[r][0];
            if (type != 0 && n >= this.actors.length) {
                continue;
            }
            int[] v = (type == 0 ? this.actors[0] : this.actors[n++]).values;
            boolean boss = type >= 20 && type <= 24;
            v[2] = boss ? 60 : 40;
            v[3] = boss ? 90 : 64;
            v[0] = v[51] = rows[r][1] - v[2] / 2;
            v[1] = v[53] = rows[r][2];
            v[11] = rows[r][3];
            v[50] = type;
            if (type > 0) {
                v[5] = type >= 25 ? this.allyAttack : this.baseStats[type][5];
                v[7] = this.baseStats[type][7];
                v[10] = this.baseStats[type][10];
                v[21] = this.baseStats[type][21];
                v[18] = 1;
            }
        }
        for (int i = 0; i < this.unitSlots.length; i++) {
            this.unitSlots[i] = i;
        }
    }

    final void initStage() {
        int[] v = this.actors[0].values;
        for (int i = 0; i < this.weapons.length; i++) {
            this.refreshWeapon(i);
        }
        this.resetEquipment();
        if (v[8] <= 0) {
            v[8] = v[7];
        }
        v[56] = 0;
        this.setAction(this.actors[0], 1, 0, 0, 0, -1, -1);
        this.transformed = this.climbing = this.hanging = this.dropping = this.jumpedOff = false;
        this.skillActive = this.skillCasting = this.hitStop = this.shaking = false;
        this.skillPhase = this.skillCount = this.hitStopTimer = this.shakeTimer = 0;
        this.effects = new int[40][9];
        this.canvas.uiController.hudTarget = 0;
    }

    final void spawnEnemies() {
        for (int i = 1; i < this.actors.length; i++) {
            if (this.actors[i].values[50] >= 0) {
                this.actors[i].values[8] = this.actors[i].values[7];
                this.setAction(this.actors[i], 1, 0, 0, 0, -1, -1);
            }
        }
    }

    /** The HUD's exp threshold (level-1)*expPerLevel + baseExp follows the herodata level table. */
    final void initExpTable() {
        if (this.heroLevels != null && this.heroLevels.length > 1) {
            this.baseExp = this.heroLevels[0];
            this.expPerLevel = this.heroLevels[1] - this.heroLevels[0];
        }
    }

    final void update(GameInfo map, EffectPlayer camera) {
        int[] h = this.actors[0].values;
        if (this.comboStep >= this.comboTable[this.weapons[this.weaponIndex].values[1]].length || ++this.comboTimer > 10) {
            this.comboStep = 0;
        }
        this.climbType = map.climbAt(h[0] + h[2] / 2, h[1] - h[3] / 2);
        // Falling into a ladder or ledge grabs it (so UP on a ladder climbs it a jump at a time), unless DOWN let go of it.
        if (this.climbType != 0 && !this.jumpedOff && h[14] > 0 && (h[12] == 4 || h[12] == 5 || h[12] == 7)) {
            this.climbing = this.climbType == 1;
            this.hanging = this.climbType == 2;
            this.dropping = false;
        }
        if (this.dropping || this.climbType == 0) {
            this.climbing = this.hanging = false;
        }
        if ((this.climbing || this.hanging) && (h[12] < 20 || h[12] > 22)) {
            this.setAction(this.actors[0], 20, 0, 0, 0, -1, -1);
            if (this.climbing) {
                // The grab holds him over the ladder's column, so that the climb clears the cells beside it.
                h[0] = (h[0] + h[2] / 2) / map.tileSize * map.tileSize + (map.tileSize - h[2]) / 2;
            }
        }
        if (this.skillActive) {
            this.skillCasting = h[12] == 39;
            if (++this.skillPhase % 3 == 0) {
                this.skillCount++;
                for (int j = 1; j < this.actors.length; j++) {
                    if (this.foe(this.actors[0], this.actors[j]) && Math.abs(this.actors[j].values[0] - h[0]) < 320) {
                        this.damage(this.actors[j], h[13] + this.weapons[this.weaponIndex].values[16], h[11], false);
                    }
                }
            }
            if ((h[65] -= 2) <= 0) {
                h[65] = 0;
                this.skillActive = this.skillCasting = false;
            }
        }
        for (int i = 0; i < this.actors.length; i++) {
            Box u = this.actors[i];
            int[] v = u.values;
            if (v[50] < 0 || v[22] != 0) {
                continue;
            }
            v[15]++;
            if (v[56] > 0 && ++v[56] > 30) {
                v[56] = 0;
            }
            if (i > 0 && v[50] >= 11 && v[12] <= 2 && Math.abs(v[0] - camera.x - 320) < 640) {
                this.think(u);
            }
            boolean ground = this.move(map, u, i == 0 && (this.climbing || this.hanging));
            int a = v[12];
            int frame = v[15];
            if ((a >= 8 && a <= 12 || a == 21) && frame == (i == 0 ? 1 : 2)) {
                this.strike(u);
            }
            if (a < ACTION_LENGTH.length && ACTION_LENGTH[a] > 0 && frame >= ACTION_LENGTH[a] && v[12] == a) {
                this.setAction(u, a == 21 ? 20 : a == 23 ? 25 : ground ? 1 : 5, 0, -1, 0, -1, -1);
            }
            if (a == 38 && frame == 8 && (v[50] == 0 || v[50] >= 25)) {
                UiController ui = this.canvas.uiController;
                ui.deadUnitIndex = i;
                ui.reviveStep = 0;
                if (i == 0 && this.actors[0].values[10] < ui.reviveCosts[0]) {
                    // Gold cannot pay for the hero's revive: the revive in place is offered instead.
                    this.canvas.changeState(1012, false);
                    ui.payStep = 2;
                    ui.payItem = 12;
                    this.canvas.dialogLines = this.canvas.layoutRichText(ui.actionKeys[12], ui.dialogFont);
                } else {
                    ui.setMessage(new String[]{"是否花费金币复活？"});
                    this.canvas.state = 1006;
                }
            }
        }
        this.updateEffects();
    }

    /** Gravity, then the box moves pixel by pixel until the map's ground, walls or edges stop it; true when it stands on ground. */
    private boolean move(GameInfo map, Box u, boolean attached) {
        int[] v = u.values;
        int a = v[12];
        v[0] = Math.max(0, Math.min(v[0], map.width - v[2]));
        while (v[1] > v[3] && this.solid(map, v[0], v[1] - 1, v[0] + v[2] - 1, v[1] - 1)) {
            v[1]--;
        }
        v[14] = attached ? 0 : Math.min(v[14] + 4, 24);
        for (int s = Math.abs(v[16]), d = v[16] > 0 ? 1 : -1; s > 0; s--) {
            int x = d > 0 ? v[0] + v[2] : v[0] - 1;
            if (this.solid(map, x, v[1] - v[3], x, v[1] - 1) || attached && map.climbAt(v[0] + v[2] / 2 + d, v[1] - v[3] / 2) == 0) {
                break;
            }
            v[0] += d;
        }
        boolean ground = false;
        for (int s = Math.abs(v[14]), d = v[14] > 0 ? 1 : -1; s > 0; s--) {
            int y = d > 0 ? v[1] : v[1] - v[3] - 1;
            if (this.solid(map, v[0], y, v[0] + v[2] - 1, y)) {
                ground = d > 0;
                v[14] = 0;
                break;
            }
            v[1] += d;
        }
        if (ground && (a == 4 || a == 5 || a == 7 || a >= 27 && a <= 29)) {
            this.setAction(u, a >= 27 ? 25 : 1, 0, 0, 0, -1, -1);
            if (u == this.actors[0]) {
                this.dropping = this.jumpedOff = false;
            }
        } else if (!ground && !attached && v[14] > 0 && (a <= 3 || a == 6 || a == 17 || a == 25 || a == 26)) {
            this.setAction(u, a >= 25 ? 27 : 5, -1, -1, -1, -1, -1);
        }
        return ground;
    }

    /** Whether a horizontal or vertical line of map pixels touches ground or wall; outside the map's sides and bottom counts as solid. */
    private boolean solid(GameInfo map, int x0, int y0, int x1, int y1) {
        if (x0 < 0 || x1 >= map.width || y1 >= map.height) {
            return true;
        }
        for (int x = x0, y = y0; ; x = Math.min(x + 8, x1), y = Math.min(y + 8, y1)) {
            if (y >= 0 && map.isSolid(x, y)) {
                return true;
            }
            if (x == x1 && y == y1) {
                return false;
            }
        }
    }

    /** 0 neutral, 1 the hero and allies 25/26, 2 enemies (types 11-24). */
    private int side(Box u) {
        int t = u.values[50];
        return t == 0 || t == 25 || t == 26 ? 1 : t >= 11 && t < 25 ? 2 : 0;
    }

    private boolean foe(Box u, Box other) {
        int[] v = other.values;
        return v[50] >= 0 && v[22] == 0 && v[12] != 38 && this.side(u) * this.side(other) == 2;
    }

    /** Horizontal space between two boxes. */
    private int gap(Box u, Box other) {
        return Math.abs(u.values[0] + u.values[2] / 2 - other.values[0] - other.values[2] / 2) - (u.values[2] + other.values[2]) / 2;
    }

    private int reach(int[] v) {
        return v[50] == 0 ? 60 : v[50] >= 25 ? ALLY_AI[2] : this.enemyAdd[v[50] - 11][2];
    }

    /** An ally or enemy on the ground: goes for the nearest foe in sight and attacks it in reach; an ally otherwise follows the hero. */
    private void think(Box u) {
        int[] v = u.values;
        int[] ai = v[50] >= 25 ? ALLY_AI : this.enemyAdd[v[50] - 11];
        int target = -1;
        for (int j = 0; j < this.actors.length; j++) {
            if (this.foe(u, this.actors[j]) && (target < 0 || this.gap(u, this.actors[j]) < this.gap(u, this.actors[target]))) {
                target = j;
            }
        }
        if (v[30] > 0) {
            v[30]--;
        }
        boolean fight = target >= 0 && this.gap(u, this.actors[target]) <= ai[1];
        Box goal = fight ? this.actors[target] : this.actors[0];
        int dir = goal.values[0] + goal.values[2] / 2 < v[0] + v[2] / 2 ? 1 : 0;
        int range = fight ? ai[2] : 80;
        if (!fight && v[50] < 25 || this.gap(u, goal) <= range && (!fight || v[30] > 0)) {
            this.setAction(u, 1, 0, -1, -1, target, fight ? dir : -1);
        } else if (this.gap(u, goal) > range) {
            this.setAction(u, 2, dir == 0 ? ai[0] : -ai[0], -1, -1, target, dir);
        } else {
            this.setAction(u, 8, 0, -1, 0, target, dir);
            v[30] = ai[3];
        }
    }

    /** The attack's box in front of the unit hits every foe in it; the hero's blow grows with the combo step and may be critical. */
    private void strike(Box u) {
        int[] v = u.values;
        boolean hero = u == this.actors[0];
        int[] weapon = this.weapons[this.weaponIndex].values;
        int reach = this.reach(v);
        int amount = (hero ? (v[5] + weapon[15]) * (v[12] == 21 ? 4 : v[12] - 4) / 4 : v[5]) * (90 + this.canvas.nextRandom(21)) / 100;
        boolean crit = hero && this.canvas.nextRandom(100) < v[6] + weapon[13];
        int x0 = v[11] == 0 ? v[0] + v[2] / 2 : v[0] - reach;
        int hits = 0;
        for (int j = 0; j < this.actors.length; j++) {
            if (this.foe(u, this.actors[j]) && StageTrigger.intersects(this.actors[j], x0, v[1] - v[3], x0 + v[2] / 2 + reach, v[1])) {
                this.damage(this.actors[j], crit ? amount * 2 : amount, v[11], crit);
                hits++;
                if (hero) {
                    this.canvas.uiController.hudTarget = j;
                }
            }
        }
        if (hero && hits > 0) {
            v[65] = Math.min(100, v[65] + this.ragePerHit);
            v[8] = Math.min(v[7], v[8] + weapon[10]);
            this.hitStop |= crit;
        }
    }

    /** Hurt (19, knocked back; a boss only when its stagger gauge fills) or death (38, an enemy leaves its souls). */
    private void damage(Box target, int amount, int dir, boolean crit) {
        int[] v = target.values;
        boolean hero = target == this.actors[0];
        if (v[56] > 0 || hero && this.cheatMode) {
            return;
        }
        v[8] -= amount;
        this.addEffect(4, 0, 0, v[0] + v[2] / 2, v[1] - v[3], 0, amount, crit ? 1 : 0);
        if (hero) {
            this.climbing = this.hanging = this.transformed = false;
            this.shaking = true;
            v[56] = 20;
        }
        if (v[8] <= 0) {
            v[8] = 0;
            this.setAction(target, 38, 0, -1, 0, -1, -1);
            this.skillActive &= !hero;
            for (int k = this.side(target) == 2 ? (this.canvas.uiController.totalScore == 1 ? 6 : 3) : 0; k > 0; k--) {
                this.addEffect(1 + k % 3, 0, 0, v[0] + v[2] / 2 + k * 10 - 30, v[1] - v[3] / 2, 0, k % 3 == 0 ? this.actors[0].values[7] / 20 : k % 3 == 1 ? v[21] : v[10], 0);
            }
            this.shaking |= v[50] >= 20 && v[50] <= 24;
        } else if (v[50] < 20 || v[50] > 24 || (v[24] += 25) >= this.gaugeMax) {
            v[24] = 0;
            this.setAction(target, 19, dir == 0 ? 8 : -8, -1, 0, -1, -1);
        }
    }

    /** A soul reaching the hero: 0 heals, 1 exp (with level-ups), 2 gold; the weapon's envy and greed add to them. */
    private void gain(int soul, int value) {
        int[] v = this.actors[0].values;
        int[] weapon = this.weapons[this.weaponIndex].values;
        if (soul == 0) {
            v[8] = Math.min(v[7], v[8] + value);
        } else if (soul == 2) {
            v[10] = Math.min(999999, v[10] + value + weapon[11]);
        } else {
            v[21] += value * (100 + weapon[12]) / 100;
            while (v[21] >= (v[18] - 1) * this.expPerLevel + this.baseExp) {
                v[21] -= (v[18] - 1) * this.expPerLevel + this.baseExp;
                v[18]++;
                this.heroStats();
                v[8] = v[7];
            }
        }
    }

    /** The hub: units only animate. */
    final void updateIntro() {
        for (int i = 0; i < this.actors.length; i++) {
            this.actors[i].values[15]++;
        }
    }

    /** Ages the effects: the rage burst follows the hero, souls fly to him, damage numbers rise. */
    final void updateEffects() {
        int[] h = this.actors[0].values;
        this.soulsInFlight = 0;
        for (int i = 0; i < this.effects.length; i++) {
            int[] e = this.effects[i];
            int age = ++e[8];
            int dx = h[0] + h[2] / 2 - e[3];
            int dy = h[1] - h[3] / 2 - e[4];
            if (e[0] == 1) {
                e[3] += dx;
                e[4] += dy;
                e[0] = this.skillActive ? 1 : 0;
            } else if (e[0] >= 2 && e[0] <= 4) {
                this.soulsInFlight++;
                if (age > 3 && h[12] != 38) {
                    e[3] += dx / 2;
                    e[4] += dy / 2;
                    if (Math.abs(dx) + Math.abs(dy) < 16) {
                        this.gain(e[0] - 2, e[6]);
                        e[0] = 0;
                    }
                }
            } else if (e[0] == 5) {
                e[4] -= 4;
                e[0] = age > 6 ? 0 : 5;
            }
        }
    }

    /** Called by GameInfo.draw after the layers: every unit as a flat box (the hero on top), then the effects. */
    final void drawUnits(EffectPlayer camera) {
        // A menu opened in the frame of an attack skips update(); the next combo step is kept in its row here too.
        if (this.comboStep >= this.comboTable[this.weapons[this.weaponIndex].values[1]].length) {
            this.comboStep = 0;
        }
        for (int i = this.actors.length - 1; i >= 0; i--) {
            int[] v = this.actors[i].values;
            int t = v[50];
            int a = v[12];
            if (t < 0 || v[22] != 0 || a == 38 && v[15] > 8 && i > 0 || v[56] > 0 && v[15] % 2 == 1) {
                continue;
            }
            int x = v[0] - camera.x;
            int y = v[1] - v[3] - camera.y;
            this.canvas.fillRect(x, y, v[2], v[3], a == 19 ? 0xFFFFFF : a == 38 ? 0x606060 : t == 0 ? (a >= 23 && a <= 29 ? 0x40E0E0 : 0x4060FF) : t >= 25 ? 0x40C040 : t >= 20 ? 0xA020C0 : t >= 11 ? 0xD03030 : 0xC0C080);
            this.canvas.fillRect(v[11] == 0 ? x + v[2] - 10 : x + 2, y + 10, 8, 8, 0);
            if ((a >= 8 && a <= 12 || a == 21) && v[15] <= 2) {
                this.canvas.fillRect(v[11] == 0 ? x + v[2] : x - this.reach(v), y + v[3] / 3, this.reach(v), 6, 0xFFFF80);
            }
        }
        for (int i = 0; i < this.effects.length; i++) {
            int[] e = this.effects[i];
            int x = e[3] - camera.x;
            int y = e[4] - camera.y;
            if (e[0] == 1) {
                int r = 40 + e[8] % 4 * 40;
                this.canvas.graphics.setColor(0xFFD040);
                this.canvas.graphics.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
            } else if (e[0] >= 2 && e[0] <= 4) {
                this.canvas.drawImage(this.soulImages[e[0] - 2], x, y, 3, 0, 0);
            } else if (e[0] == 5) {
                this.canvas.drawText("" + e[6], x, y, e[7] == 1 ? 0xFFFF00 : 0xFFFFFF, 17);
            }
        }
    }

    /** The blinking "go on" arrow under the last page of an in-level dialog. */
    final void drawOverlay() {
        this.canvas.drawImage(this.arrowImages[(int) (System.currentTimeMillis() / 300 % 2)], 610, 340, 3, 0, 0);
    }
}
