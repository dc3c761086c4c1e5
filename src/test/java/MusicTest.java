/*
 * Starts a fresh game, waits for the music prompt (222) and accepts it with the left soft key. It
 * then checks that the level starts at 5 (volume 50) with a menu player, that hideNotify drops the
 * player, and that after resuming with 5 the music is back within 3 s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
    @Test
    public void musicOnAtThePromptStopsOnPauseAndComesBack() throws Exception {
        GameCanvas game = GameHarness.fresh();
        assertTrue(GameHarness.waitFor(222, 15000));
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(50, game.musicPlayer.volume);
        assertEquals(5, game.uiController.volumeLevel);
        assertNotNull("the menu music", game.musicPlayer.player);
        game.hideNotify();
        assertNull(game.musicPlayer.player);
        game.showNotify();
        GameHarness.press('5');
        Thread.sleep(3000);
        assertNotNull("back after the pause", game.musicPlayer.player);
    }
}
