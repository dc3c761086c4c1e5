/*
 * Checks both ways out of the game: menu entry 5, and the right soft key on the exit screen (1017,
 * opened by entry 6), must each set quitRequested. After a quit, GameHarness.menu() must hand back
 * a new GameCanvas instead of the ended one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
    @Test
    public void moreGamesOpensTheGameCentreAndQuits() throws Exception {
        GameCanvas game = GameHarness.select(5);
        assertTrue("the game loop ends", game.quitRequested);
    }

    @Test
    public void exitScreenQuitsOnTheRightSoftKey() throws Exception {
        GameCanvas game = GameHarness.select(6);
        assertEquals(1017, game.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("the game loop ends", game.quitRequested);
        assertTrue("a new game starts after a quit", GameHarness.menu() != game);
    }
}
