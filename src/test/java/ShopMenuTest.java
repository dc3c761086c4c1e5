/*
 * Walks the stage menu that the right soft key opens (1124). Two UPs from the top reach the
 * weapons entry (1003), where the details (1013) and enchant list (1014) are opened and each
 * closed again with a right soft key. One DOWN then reaches the status screen (1002). Each right
 * soft key steps back one screen, and the walk ends in play (555).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopMenuTest {
    @Test
    public void theMenuShowsAWeaponsDetailsAndTheStatus() throws Exception {
        GameCanvas game = GameHarness.play(2);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1124, game.state);
        // entry 3: the weapons; the first one's details, then its enchants
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1003, game.state);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1013, game.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1014, game.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1124, game.state);
        // entry 4: the status
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1002, game.state);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(555, game.state);
    }
}
