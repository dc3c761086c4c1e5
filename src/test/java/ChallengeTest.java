/*
 * Plays challenge level 5 with its clock nearly run out and checks that paying gold restarts the
 * same level with the failure cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void whenTheClockRunsOutGoldBuysAnotherTry() throws Exception {
        GameCanvas game = GameHarness.play(5);
        UiController ui = game.uiController;
        // the clock drawGateCost shows, three frames before it runs out
        ((int[]) GameHarness.field(ui, "unlockCosts"))[0] = 3;
        Thread.sleep(600);
        assertTrue(ui.challengeFailed);
        assertEquals("挑战失败，花费500金币可继续挑战", ((String[]) GameHarness.field(ui, "promptLines"))[0]);
        game.battleField.actors[0].values[10] = 600;
        GameHarness.press(GameHarness.LEFT_SOFT);
        // 600 gold less the 500 fee leaves 100.
        assertEquals("the fee is paid and the stage starts again", 100, game.battleField.actors[0].values[10]);
        assertTrue(GameHarness.waitFor(555, 20000));
        assertEquals(5, game.levelIndex);
        assertFalse(ui.challengeFailed);
    }
}
