/*
 * Drives the game through GameHarness to check its story flow. A new game from the menu scrolls
 * the intro dialog, which speeds up while FIRE is held, then pages on to level 37. Dialog pages
 * and exits then pass through levels in a fixed order, and each one raises the stage trigger's
 * step index by one. Empty lines read from a string table keep their place in their row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    /**
     * Polls every 20 ms until the level matches in state 555 or 777, or the time runs out; the
     * result checks only the level.
     */
    private static boolean waitForLevel(GameCanvas game, int level, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!(game.levelIndex == level && (game.state == 555 || game.state == 777)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return game.levelIndex == level;
    }

    @Test
    public void newGameScrollsTheIntroThenStartsTheFirstTutorial() throws Exception {
        GameCanvas game = GameHarness.menu();
        game.saveExists = 0;
        // Sets the option list and cursor directly so that the FIRE press acts on entry 0 of the
        // reduced list.
        GameHarness.set(game, "activeOptions", GameHarness.field(game, "reducedOptions"));
        GameHarness.set(game, "menuCursor", (short) 0);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(1011, 20000));
        assertEquals(47, game.levelIndex);
        DialogPlayer dialog = game.dialogPlayer;
        assertEquals(-3, dialog.scrollSpeed);
        // Calls keyPressed with no release, so FIRE stays held while the scroll speed goes from -3
        // to -20; the key is released after scrolling ends or after 3000 polls (about 60 s).
        game.keyPressed(GameHarness.FIRE);
        Thread.sleep(300);
        assertEquals("fast while fire is held", -20, dialog.scrollSpeed);
        for (int i = 0; i < 3000 && dialog.scrolling; i++) {
            Thread.sleep(20);
        }
        game.keyReleased(GameHarness.FIRE);
        Thread.sleep(200);
        // Each '0' press turns a page: from 47 to 48, then on to 37.
        GameHarness.press('0');
        assertEquals("the second page", 48, game.levelIndex);
        GameHarness.press('0');
        assertTrue(waitForLevel(game, 37, 30000));
    }

    @Test
    public void dialogsPageAndExitsFollowTheStoryOrder() throws Exception {
        GameCanvas game = GameHarness.play(37);
        // Starts stepIndex at 0 so each later step can expect step + 1.
        game.stageTrigger.stepIndex = 0;
        DialogPlayer dialog = game.dialogPlayer;
        assertTrue("zone 0 covers the start", GameHarness.waitFor(777, 3000));
        for (int i = 0; i < 50 && dialog.frame != game.uiController.stageLayouts.length - 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(dialog.lines[0][0], game.dialogLines[0]);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, dialog.lineNumber);
        // Presses FIRE until the state leaves 777, after which eventId should be 1.
        while (game.state == 777) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertEquals(1, dialog.eventId);
        int[] order = {38, 39, 0, 40, 1};
        for (int step = 0; step < order.length; step++) {
            long end = System.currentTimeMillis() + 40000;
            while (game.levelIndex != order[step] && System.currentTimeMillis() < end) {
                if (game.state == 777) {
                    GameHarness.press(GameHarness.FIRE);
                } else if (game.state == 555 && game.levelIndex > 0 && game.stageTrigger.actionData != null) {
                    game.battleField.actors[0].values[0] = game.stageTrigger.actionData[0];
                    Thread.sleep(100);
                } else {
                    Thread.sleep(50);
                }
            }
            assertTrue("on to " + order[step], waitForLevel(game, order[step], 20000));
            assertEquals(step + 1, game.stageTrigger.stepIndex);
        }
    }

    @Test
    public void anEmptyDialogLineKeepsItsRow() throws Exception {
        // Expects row 0 to be "a" followed by an empty string, and row 1 to be "b" alone.
        String[][] lines = DataReader.readStringTable("/emptyline.txt");
        assertArrayEquals(new String[]{"a", ""}, lines[0]);
        assertArrayEquals(new String[]{"b"}, lines[1]);
    }
}
