/*
 * In level 2, marks stage 2 as 1 and stage 3 as 0 in bulletInfoI and sets the shop as visited with
 * its story stopped. It then moves the hero to stageTrigger.actionData[0]. The reward screen 1005
 * must appear within 3 s with stage 2 raised to 2 and stage 3 set to 1, and leaving it must load
 * level 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageExitTest {
    @Test
    public void theExitMarksTheStagesAndTheRewardScreenLeadsOn() throws Exception {
        GameCanvas game = GameHarness.play(2);
        UiController ui = game.uiController;
        ui.bulletInfoI[2] = 1;
        ui.bulletInfoI[3] = 0;
        ui.shopVisited = 1;
        GameHarness.set(ui, "shopStoryPlaying", false);
        game.battleField.actors[0].values[0] = game.stageTrigger.actionData[0];
        assertTrue(GameHarness.waitFor(1005, 3000));
        assertEquals("cleared", 2, ui.bulletInfoI[2]);
        assertEquals("new", 1, ui.bulletInfoI[3]);
        // after the shuffle the reward screen can be left, for the next stage
        Thread.sleep(3000);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(555, 20000));
        assertEquals(3, game.levelIndex);
    }
}
