/*
 * Checks the main menu (state 333) and the screens around it on the game that GameHarness.menu
 * returns. It covers table loading at boot, the data reader on cut-short input, cursor wrap, the
 * help, about, volume, exit and recommendation screens, the hidden level select on key 0, pausing
 * through hideNotify, the opening scene, and the question asked before a new game replaces a save.
 * Several tests change fields on that game and set them back at the end, so later tests still find
 * the menu as usual.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class MenuTest {
    @Test
    public void bootLoadsTheTablesAndTheOpeningLeadsToTheMenu() throws Exception {
        GameCanvas game = GameHarness.menu();
        assertEquals(333, game.state);
        assertTrue("hero HP from herodata", game.battleField.baseStats[0][7] > 0);
        // Row 5, column 9 of armsTable must hold 45600, the value the message says a stored price
        // of -1 is read as.
        assertEquals("a price of -1 reads as 45600", 45600, game.battleField.armsTable[5][9]);
    }

    /**
     * The 5 s timeout makes a reader that loops forever on cut-short input fail the test instead
     * of hanging it.
     */
    @Test(timeout = 5000)
    public void aTableCutShortReadsAsNothing() throws Exception {
        assertNull("no brace at all", new DataReader(new ByteArrayInputStream("1,2".getBytes())).readShort2D());
        assertNull("a group left open", new DataReader(new ByteArrayInputStream("{{1,2},{3".getBytes())).readShort3D());
    }

    @Test
    public void cursorWrapsBothWays() throws Exception {
        GameCanvas game = GameHarness.menu();
        // From cursor 0, UP must wrap to the last index of activeOptions, and DOWN from there must
        // wrap back to 0; with 5 options that is 0 to 4 to 0.
        GameHarness.set(game, "menuCursor", (short) 0);
        GameHarness.press(GameHarness.UP);
        assertEquals((short) (((short[]) GameHarness.field(game, "activeOptions")).length - 1), GameHarness.field(game, "menuCursor"));
        GameHarness.press(GameHarness.DOWN);
        assertEquals((short) 0, GameHarness.field(game, "menuCursor"));
    }

    @Test
    public void helpPagesAndReturns() throws Exception {
        // Entry 2 is expected to open help (1115) with its text already split into dialogLines,
        // and the right soft key returns to 333.
        GameCanvas game = GameHarness.select(2);
        assertEquals(1115, game.state);
        assertTrue(game.dialogLines.length > 0);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(333, game.state);
    }

    @Test
    public void aboutReturnsToTheMenu() throws Exception {
        GameCanvas game = GameHarness.select(4);
        assertEquals(1117, game.state);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(333, game.state);
    }

    @Test
    public void volumeStepsSetTheMusicVolume() throws Exception {
        GameCanvas game = GameHarness.select(3);
        assertEquals(2222, game.state);
        // The level is set to 0 first so the steps are known: one RIGHT must give music volume 10,
        // and two LEFTs from there must stop at level 0 and volume 0 instead of going below.
        game.uiController.volumeLevel = 0;
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(10, game.musicPlayer.volume);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, game.uiController.volumeLevel);
        assertEquals(0, game.musicPlayer.volume);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(333, game.state);
    }

    @Test
    public void exitOpensTheRecommendationScreenInExitMode() throws Exception {
        GameCanvas game = GameHarness.select(6);
        assertEquals(1017, game.state);
        assertTrue(game.uiController.playerProfile.exitMode);
        // exitMode is cleared so that later tests opening the recommendation screen find it in its
        // normal mode.
        game.uiController.playerProfile.exitMode = false;
    }

    @Test
    public void recommendationScreenPagesAndReturns() throws Exception {
        GameCanvas game = GameHarness.menu();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1017, game.state);
        RecommendScreen screen = game.uiController.playerProfile;
        // RIGHT moves to page 1 and the 3 key moves on to page 2; tipX is then sampled 300 ms
        // apart to see the tip text move.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, screen.currentPage);
        GameHarness.press('3');
        assertEquals(2, screen.currentPage);
        int x = screen.tipX;
        Thread.sleep(300);
        assertTrue("the tip text scrolls", screen.tipX != x);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(333, game.state);
    }

    @Test
    public void hiddenLevelSelectCyclesLevels() throws Exception {
        GameCanvas game = GameHarness.menu();
        GameHarness.press('0');
        assertEquals(1129, game.state);
        // LEFT is expected to give 46 and RIGHT 0 again, so the index wraps between 0 and 46.
        GameHarness.press(GameHarness.LEFT);
        assertEquals(46, game.levelIndex);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(0, game.levelIndex);
        GameHarness.press('0');
        assertEquals(333, game.state);
    }

    @Test
    public void hideNotifyPausesUntilFive() throws Exception {
        GameCanvas game = GameHarness.menu();
        // hideNotify must move the game to 888; showNotify alone does not resume it, and only the
        // 5 key brings it back to 333.
        game.hideNotify();
        assertEquals(888, game.state);
        game.showNotify();
        GameHarness.press('5');
        assertEquals(333, game.state);
    }

    @Test
    public void openingEndsOnItsOwnThenZeroOpensTheMenu() throws Exception {
        GameCanvas game = GameHarness.menu();
        FmScene scene = (FmScene) GameHarness.field(game, "fmController");
        // Resetting phase, frame and tick and setting state 1121 replays the opening from its
        // start; the loop then waits up to 15 s for the scene to leave phase 0 by itself.
        scene.phase = 0;
        scene.frame = 0;
        scene.tick = 0;
        game.state = 1121;
        long end = System.currentTimeMillis() + 15000;
        while (scene.phase == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, scene.phase);
        GameHarness.press('0');
        assertEquals(333, game.state);
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        GameCanvas game = GameHarness.menu();
        // saveExists 1 together with the full option list stands for a menu with a save. Entry 0
        // must then ask first (1009), and the right soft key must back out to 333 with the save
        // flag still set. Both values are put back afterwards.
        game.saveExists = 1;
        GameHarness.set(game, "activeOptions", GameHarness.field(game, "fullOptions"));
        GameCanvas same = GameHarness.select(0);
        assertEquals(1009, same.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(333, game.state);
        assertEquals(1, game.saveExists);
        game.saveExists = 0;
        GameHarness.set(game, "activeOptions", GameHarness.field(game, "reducedOptions"));
    }
}
