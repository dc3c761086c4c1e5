/*
 * Checks that level 1 opens in state 1012 for item 11 and that InputHandler.delivered decides the
 * outcome. An unpaid answer sets payStep 5, keeps bestScore 0, and two RIGHT_SOFT presses lead to
 * state 333. A paid answer sets bestScore 1, and a second LEFT_SOFT reaches state 555.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest {
    @Test
    public void stageOneOneStopsAnUnpaidPlayer() throws Exception {
        GameCanvas game = GameHarness.play(1);
        UiController ui = game.uiController;
        assertEquals(1012, game.state);
        assertEquals(11, ui.payItem);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals("the stand-in answers unpaid", 5, ui.payStep);
        assertEquals(0, ui.bestScore);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("declining leads to the main menu", GameHarness.waitFor(333, 20000));
        // only a paid answer lets the player on
        InputHandler.delivered = true;
        // The flag is static, so finally resets it to keep other tests unpaid.
        try {
            game = GameHarness.play(1);
            GameHarness.press(GameHarness.LEFT_SOFT);
            assertEquals(1, game.uiController.bestScore);
            GameHarness.press(GameHarness.LEFT_SOFT);
            assertEquals(555, game.state);
        } finally {
            InputHandler.delivered = false;
        }
    }
}
