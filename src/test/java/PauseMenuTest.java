/*
 * Pauses a level 2 stage with the left soft key (666) and resumes it with the right soft key
 * (555). It then pauses again and picks the last entry with one UP, which must set quitConfirm to
 * 1 and, on a second FIRE, lead back to the main menu (333).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void pauseResumesAndQuitsToTheMainMenu() throws Exception {
        GameCanvas game = GameHarness.play(2);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(666, game.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(555, game.state);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // the last entry asks before it quits
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, game.uiController.quitConfirm);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(333, 20000));
    }
}
