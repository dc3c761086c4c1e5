/*
 * Drives level loading two ways. From the menu, the hidden level select picks level 14, any 777
 * screens are pressed through until play state 555, and the test checks that the hero stands on
 * solid ground and that holding RIGHT scrolls the view without passing the map's right edge.
 * Directly, each level index from 0 to 48 is loaded in turn, and the test checks that the hero
 * starts inside the map with ground below and open space above.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {
    @Test
    public void levelSelectLoadsALevelAndTheViewFollowsTheHero() throws Exception {
        GameCanvas game = GameHarness.menu();
        GameHarness.press('0');
        // Fourteen RIGHT presses from where the level select opens are expected to land on level
        // 14, as asserted once play starts.
        for (int i = 0; i < 14; i++) {
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(444, 2000));
        // Each round either dismisses a 777 screen with FIRE or waits 50 ms, so loading gets up to
        // about 300 rounds before the state check fails.
        for (int i = 0; i < 300 && game.state != 555; i++) {
            if (game.state == 777) {
                GameHarness.press(GameHarness.FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        assertEquals(555, game.state);
        assertEquals(14, game.levelIndex);
        int[] hero = game.battleField.actors[0].values;
        assertTrue("stands on the ground", game.mapRenderer.isSolid(hero[0], hero[1] + 1));
        int view = game.effectPlayer.x;
        // Cheat mode is set only for the walk and cleared right after it, so it does not stay on
        // in the game object the other tests reuse.
        game.battleField.cheatMode = true;
        game.keyPressed(GameHarness.RIGHT);
        for (int i = 0; i < 300 && hero[0] < 600; i++) {
            Thread.sleep(20);
        }
        game.keyReleased(GameHarness.RIGHT);
        game.battleField.cheatMode = false;
        assertTrue("the view follows", game.effectPlayer.x > view);
        // The view is taken as 640 wide, so its left edge plus 640 must stay within the map's
        // width.
        assertTrue(game.effectPlayer.x + 640 <= game.mapRenderer.width);
    }

    @Test
    public void everyLevelStartsItsHeroOnTheGroundInsideTheMap() throws Exception {
        GameCanvas game = GameHarness.menu();
        short menuLevel = game.levelIndex;
        for (int level = 0; level <= 48; level++) {
            game.levelIndex = (short) level;
            game.mapRenderer.loadMap();
            game.battleField.loadActors();
            int[] hero = game.battleField.actors[0].values;
            assertTrue("level " + level, hero[0] > 0 && hero[0] < game.mapRenderer.width);
            assertTrue("level " + level, game.mapRenderer.isSolid(hero[0], hero[1] + 1) && !game.mapRenderer.isSolid(hero[0], hero[1] - 1));
        }
        // The pending records are cleared and the menu's level index is put back, so the reused
        // game is left as the menu had it.
        game.stageTrigger.pendingRecords = null;
        game.levelIndex = menuLevel;
    }
}
