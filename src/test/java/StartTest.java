/*
 * From a fresh start, the logo must give way to the music prompt (222) within 15 s; turning music
 * down with the right soft key must leave the prompt with music volume 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenMusicPromptThenLoad() throws Exception {
        GameCanvas game = GameHarness.fresh();
        assertTrue("music prompt", GameHarness.waitFor(222, 15000));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertTrue("left the prompt", game.state != 222);
        assertEquals(0, game.musicPlayer.volume);
    }
}
