/*
 * Plays stages through GameCanvas key events and reads the results from the hero's values array.
 * The tests rely on these indices: 0 and 1 for position, 8 for HP (refilled to 7 on revive), 10
 * for gold, 12 for the action, 18 for level, 21 for exp and 65 for rage. stage() must run first in
 * each test; faceUnit() and direct writes to the values then set up each case, and sleeps let the
 * game's own thread advance before the asserts. The cases cover walking and jumping, a chest, the
 * ladder and a ledge, transformation, cheat keys, combat, the rage skill, death and revive, and a
 * boss kill.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero in a stage (level 2: flat ground at y 440, a ladder at x 760..800 and a ledge at
 * x 1000..1040), moved by keys through GameCanvas's own key handling.
 */
public class PlayTest {
    /**
     * Both fields are set by stage(). hero is the live values array, so writing to it moves or
     * changes the hero directly.
     */
    private GameCanvas game;
    private int[] hero;

    /**
     * Opens the level and expects play state 555. Cheat mode is turned off because the game object
     * may still have it on from an earlier test, and if a boss hint is up (bossHintState 1) the
     * left soft key closes it so keys reach the hero.
     */
    private void stage(int level) throws Exception {
        this.game = GameHarness.play(level);
        assertEquals(555, this.game.state);
        this.hero = this.game.battleField.actors[0].values;
        this.game.battleField.cheatMode = false;
        if (this.game.uiController.bossHintState == 1) {
            GameHarness.press(GameHarness.LEFT_SOFT);
        }
    }

    private void hold(int key, long millis) throws Exception {
        this.game.keyPressed(key);
        Thread.sleep(millis);
        this.game.keyReleased(key);
        Thread.sleep(200);
    }

    /** Puts the hero just before unit i, facing it, and idle. */
    private int[] faceUnit(int i) throws Exception {
        int[] unit = this.game.battleField.actors[i].values;
        // The hero goes 50 to the unit's left at the same y, which is inside the 70 gap the combo
        // test allows before placing him again.
        this.hero[0] = unit[0] - 50;
        this.hero[1] = unit[1];
        this.game.battleField.setAction(this.game.battleField.actors[0], 1, 0, 0, 0, -1, 0);
        Thread.sleep(100);
        return unit;
    }

    @Test
    public void walksJumpsAndCrouches() throws Exception {
        stage(2);
        int x = this.hero[0];
        this.game.keyPressed(GameHarness.RIGHT);
        Thread.sleep(600);
        assertEquals("walking", 2, this.hero[12]);
        // The magic attack while walking is base stat 13 plus magicPerLevel for each level above
        // 1; with base 30, level 3 and 5 per level that is 30 + 2 * 5 = 40.
        assertEquals("魔攻 while walking", this.game.battleField.baseStats[0][13] + (this.hero[18] - 1) * this.game.battleField.magicPerLevel, this.hero[13]);
        this.game.keyReleased(GameHarness.RIGHT);
        Thread.sleep(200);
        assertTrue("walked right", this.hero[0] > x + 30);
        assertEquals("stops when the key is up", 1, this.hero[12]);
        int ground = this.hero[1];
        int top = ground;
        this.game.keyPressed(GameHarness.UP);
        // Sampling every 25 ms for a second records the jump's highest point, which is the
        // smallest y, since a rise lowers y.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            top = Math.min(top, this.hero[1]);
        }
        this.game.keyReleased(GameHarness.UP);
        Thread.sleep(1000);
        assertTrue("rose", top < ground - 40);
        assertEquals("landed", ground, this.hero[1]);
        x = this.hero[0];
        // Key 3 is expected to jump up-right; the wait afterwards lets the jump finish, and the
        // loop below covers a jump that runs long.
        GameHarness.press('3');
        Thread.sleep(1000);
        // a slow frame rate stretches the jump past the second
        for (int i = 0; i < 50 && this.hero[1] != ground; i++) {
            Thread.sleep(20);
        }
        assertTrue("jumped up-right", this.hero[0] > x + 30);
        assertEquals(ground, this.hero[1]);
        // Waits up to 2 s for the idle action 1, so the back-dash starts from a known state.
        for (int i = 0; i < 100 && this.hero[12] != 1; i++) {
            Thread.sleep(20);
        }
        x = this.hero[0];
        // Key 9 must move the hero more than 30 back, away from where he faces.
        GameHarness.press('9');
        Thread.sleep(500);
        assertTrue("back-dash, away from the facing", this.hero[0] < x - 30);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("crouch", 17, this.hero[12]);
    }

    @Test
    public void opensAChestForGoldAndShowsTheStageBanner() throws Exception {
        stage(2);
        // Level 2 is expected to show the banner for stage index 1.
        assertTrue("the banner slides in", (Integer) GameHarness.field(this.game.uiController, "bannerState") > 0);
        assertEquals(1, (int) (Integer) GameHarness.field(this.game.uiController, "bannerStageIndex"));
        int gold = this.hero[10];
        // x 290 is where level 2's chest is expected to be; key 5 there must add 1000 gold, capped
        // at 999999.
        this.hero[0] = 290;
        this.game.battleField.setAction(this.game.battleField.actors[0], 1, 0, 0, 0, -1, 0);
        Thread.sleep(100);
        GameHarness.press('5');
        assertEquals(Math.min(999999, gold + 1000), this.hero[10]);
        // The banner gets 8 s to slide away by itself.
        Thread.sleep(8000);
        assertEquals("the banner hides", 0, (int) (Integer) GameHarness.field(this.game.uiController, "bannerState"));
    }

    @Test
    public void grabsTheLadderAndLetsGo() throws Exception {
        stage(2);
        this.game.battleField.cheatMode = true;
        // his centre on the ladder's right half, beside the platform at x 800
        this.hero[0] = 770;
        this.hero[1] = 440;
        // With the hero idle at the ladder, UP jumps, and the loop waits up to 2 s for the grab to
        // set climbing.
        this.game.battleField.setAction(this.game.battleField.actors[0], 1, 0, 0, 0, -1, -1);
        GameHarness.press(GameHarness.UP);
        for (int i = 0; i < 100 && !this.game.battleField.climbing; i++) {
            Thread.sleep(20);
        }
        assertTrue("a jump grabs the ladder", this.game.battleField.climbing);
        assertEquals(20, this.hero[12]);
        // Three UP presses 400 ms apart climb; the loop then waits for the climbing action 20 at y
        // 280, the ladder's top.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.UP);
            Thread.sleep(400);
        }
        for (int i = 0; i < 50 && (this.hero[12] != 20 || this.hero[1] != 280); i++) {
            Thread.sleep(20);
        }
        assertEquals("climbed to the ladder's top", 280, this.hero[1]);
        GameHarness.press(GameHarness.DOWN);
        Thread.sleep(1500);
        assertEquals("fell to the ground", 440, this.hero[1]);
        // x 1010 and y 180 put the hero above the ledge at x 1000 to 1040; with action 5 set,
        // hanging must start within 2 s.
        this.hero[0] = 1010;
        this.hero[1] = 180;
        this.game.battleField.setAction(this.game.battleField.actors[0], 5, 0, 0, 0, -1, -1);
        for (int i = 0; i < 100 && !this.game.battleField.hanging; i++) {
            Thread.sleep(20);
        }
        assertTrue("hangs from the ledge", this.game.battleField.hanging);
    }

    @Test
    public void transformsAtTheSpotAndChangesBack() throws Exception {
        stage(2);
        // At x 590 on the ground, key 5 must switch to the transformed form (action 25), and a
        // second press must switch back to idle (1).
        this.hero[0] = 590;
        this.hero[1] = 440;
        this.game.battleField.setAction(this.game.battleField.actors[0], 1, 0, 0, 0, -1, 0);
        GameHarness.press('5');
        Thread.sleep(1000);
        assertTrue(this.game.battleField.transformed);
        assertEquals("the transformed form", 25, this.hero[12]);
        GameHarness.press('5');
        Thread.sleep(1000);
        assertTrue(!this.game.battleField.transformed);
        assertEquals(1, this.hero[12]);
    }

    @Test
    public void cheatKeysGiveGoldAndWeakenOthers() throws Exception {
        stage(2);
        int gold = this.hero[10];
        boolean cheat = this.game.battleField.cheatMode;
        // The '*' key must both add 10000 gold, capped at 999999, and flip cheatMode; '0' must
        // then set unit 1's HP, values[8], to 20.
        GameHarness.press('*');
        assertEquals(Math.min(999999, gold + 10000), this.hero[10]);
        assertTrue(this.game.battleField.cheatMode != cheat);
        GameHarness.press('0');
        assertEquals(20, this.game.battleField.actors[1].values[8]);
    }

    @Test
    public void combosKillAnEnemyForGoldExpAndRage() throws Exception {
        stage(2);
        // Rage is zeroed so any rise shows. Exp is combined with level as exp + level * 100000, so
        // a level-up still counts as a rise; level 3 with exp 500 gives 300500.
        this.hero[65] = 0;
        int gold = this.hero[10];
        int exp = this.hero[21] + this.hero[18] * 100000;
        int[] enemy = faceUnit(1);
        // Up to 60 presses of 5 attack until the enemy shows action 38 (dead); if it has been
        // knocked more than 70 away, the hero is placed beside it again.
        for (int i = 0; i < 60 && enemy[12] != 38; i++) {
            GameHarness.press('5');
            if (Math.abs(enemy[0] - this.hero[0]) > 70) {
                faceUnit(1);
            }
        }
        assertEquals("dead", 38, enemy[12]);
        assertTrue("rage rose", this.hero[65] > 0);
        // Gold and exp are checked 2 s after the death.
        Thread.sleep(2000);
        assertTrue("gold rose", this.hero[10] > gold);
        assertTrue("exp rose", this.hero[21] + this.hero[18] * 100000 > exp);
    }

    @Test
    public void theRageSkillHurtsEnemiesAndEnemiesHurtTheHero() throws Exception {
        stage(2);
        // Full rage (100) lets key 7 start the skill; the target's HP is raised to 100000 so it
        // survives and the damage can be measured.
        this.hero[65] = 100;
        int[] enemy = faceUnit(3);
        enemy[8] = 100000;
        GameHarness.press('7');
        assertTrue(this.game.battleField.skillActive);
        Thread.sleep(1000);
        // Each skill hit must deal the magic attack plus the weapon's values[16], so the HP lost
        // must be a whole multiple of that; with magic 40 and a bonus of 10, hits are 50, and
        // 100000 - enemy[8] must be 50, 100 and so on.
        int hit = this.game.battleField.baseStats[0][13] + (this.hero[18] - 1) * this.game.battleField.magicPerLevel + this.game.battleField.weapons[this.game.battleField.weaponIndex].values[16];
        assertTrue("the skill hit with the magic attack", enemy[8] < 100000 && (100000 - enemy[8]) % hit == 0);
        for (int i = 0; i < 100 && this.game.battleField.skillActive; i++) {
            Thread.sleep(100);
        }
        // Once the skill has ended, standing before unit 2 gives it up to 10 s to lower the hero's
        // HP.
        int hp = this.hero[8];
        faceUnit(2);
        for (int i = 0; i < 100 && this.hero[8] >= hp; i++) {
            Thread.sleep(100);
        }
        assertTrue("hurt", this.hero[8] < hp);
    }

    @Test
    public void deathOpensTheReviveScreenAndGoldRevives() throws Exception {
        stage(2);
        this.hero[10] = 20000;
        // HP 0 with action 38 kills the hero, and the revive screen 1006 must appear within 3 s.
        // Paying with the left soft key costs 5000 of the 20000 gold and must refill HP to
        // values[7].
        this.hero[8] = 0;
        this.game.battleField.setAction(this.game.battleField.actors[0], 38, 0, 0, 0, -1, -1);
        assertTrue(GameHarness.waitFor(1006, 3000));
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("paid 5000", 15000, this.hero[10]);
        assertEquals(this.hero[7], this.hero[8]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(555, this.game.state);
    }

    @Test
    public void aPoorHeroIsOfferedTheRevivePerSmsWhichFailsUnpaid() throws Exception {
        stage(2);
        // With no gold, the revive must be offered by SMS instead (1012, pay item 12); the send
        // fails, HP stays 0, and two right soft keys give up to the main menu.
        this.hero[10] = 0;
        this.hero[8] = 0;
        this.game.battleField.setAction(this.game.battleField.actors[0], 38, 0, 0, 0, -1, -1);
        assertTrue(GameHarness.waitFor(1012, 3000));
        assertEquals(12, this.game.uiController.payItem);
        GameHarness.press(GameHarness.LEFT_SOFT);
        Thread.sleep(300);
        assertEquals("发送失败，是否重新发送", this.game.dialogLines[0]);
        assertEquals(0, this.hero[8]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("gives up to the main menu", GameHarness.waitFor(333, 20000));
    }

    @Test
    public void aBossKillEndsTheStage() throws Exception {
        stage(4);
        // The boss is taken to be the first unit from index 1 whose values[50] is at least 20.
        int boss = 1;
        while (this.game.battleField.actors[boss].values[50] < 20) {
            boss++;
        }
        int[] unit = this.game.battleField.actors[boss].values;
        this.game.battleField.cheatMode = true;
        // Cheat mode plus the 0 key, which sets other units' HP to 20 in the cheat test, makes the
        // boss quick to kill; the hero is placed beside it before every hit.
        GameHarness.press('0');
        int[] target = faceUnit(boss);
        for (int i = 0; i < 60 && target[12] != 38; i++) {
            GameHarness.press('5');
            faceUnit(boss);
        }
        assertEquals(38, unit[12]);
        // After the kill, the game gets up to 10 s to leave play state 555.
        for (int i = 0; i < 100 && this.game.state == 555; i++) {
            Thread.sleep(100);
        }
        assertTrue("left the stage", this.game.state != 555);
    }
}
