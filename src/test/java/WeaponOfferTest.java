/*
 * With bulletInfoD[0] cleared before play, level 7 should open in state 1008. FIRE then moves to
 * 1003 with weaponMenuMode 1, and RIGHT_SOFT returns to 555 after a short wait.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WeaponOfferTest {
    @Test
    public void theOfferOpensTheWeaponShopOnce() throws Exception {
        GameHarness.game().uiController.bulletInfoD[0] = 0;
        GameCanvas game = GameHarness.play(7);
        assertEquals(1008, game.state);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1003, game.state);
        assertEquals("selling", 1, GameHarness.field(game.uiController, "weaponMenuMode"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        Thread.sleep(300);
        assertEquals(555, game.state);
    }
}
