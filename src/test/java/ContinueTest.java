/*
 * Changes the hero's gold and other values, a weapon level, an enchant level and bulletInfoI in
 * level 2, then goes home through the pause menu so that loading the hub saves them. It leaves for
 * the main menu, picks Continue and checks that each changed value comes back in level 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueRestoresWhatTheLevelLoadSaved() throws Exception {
        GameCanvas game = GameHarness.play(2);
        int[] hero = game.battleField.actors[0].values;
        hero[10] = 4321;
        hero[18] = 5;
        hero[21] = 66;
        game.battleField.weapons[3].values[3] = 2;
        game.battleField.weapons[1].sinLevels[2] = 3;
        game.uiController.bulletInfoI[2] = 2;
        game.uiController.finishing = false;
        // the pause menu's second entry leads home, and loading the hub saves first
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(555, 20000));
        // the hub's exit leads to the main menu, whose cursor stands on Continue
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        // 333 is the main menu; FIRE on Continue loads the save, which returns to level 0.
        assertTrue(GameHarness.waitFor(333, 20000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(555, 20000));
        // Read again after the load, as the array held before may no longer be the hero's.
        hero = game.battleField.actors[0].values;
        assertEquals(0, game.levelIndex);
        assertEquals(4321, hero[10]);
        assertEquals(5, hero[18]);
        assertEquals(66, hero[21]);
        assertEquals(2, game.battleField.weapons[3].values[3]);
        assertEquals(3, game.battleField.weapons[1].sinLevels[2]);
        assertEquals(2, game.uiController.bulletInfoI[2]);
    }
}
