/*
 * Buys a weapon for gold in level 2, then tries a gold purchase by SMS. The hero's gold,
 * values[10], is set to 20000 and weapon 1's values[3] to 0. The purchase must end on 1012 with
 * 20000 - 9000 = 11000 gold left, values[3] at 1, and 11000 saved at index 1 of record 10. The SMS
 * path must end on the send-failure text with the gold unchanged, and four right soft keys must
 * return to play.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PayTest {
    @Test
    public void goldBuysAWeaponAndAnSmsOfferEndsInItsFailureText() throws Exception {
        GameCanvas game = GameHarness.play(2);
        int[] hero = game.battleField.actors[0].values;
        hero[10] = 20000;
        game.battleField.weapons[1].values[3] = 0;
        // the menu's first entry sells weapons: 火舌拳套 costs 9000 gold
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1012, game.state);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(11000, hero[10]);
        assertEquals(1, game.battleField.weapons[1].values[3]);
        SaveManager.open("yrd4", false);
        assertEquals("saved", 11000, SaveManager.readInts(10, 37)[1]);
        SaveManager.close();
        // back in the menu, its second entry sells gold by SMS
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT_SOFT);
        // The message can be split across several dialog lines, so they are joined before being
        // compared with the whole text.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game.dialogLines.length; i++) {
            text.append(game.dialogLines[i]);
        }
        assertEquals("发送失败，是否重新发送", text.toString());
        assertEquals(11000, hero[10]);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(555, game.state);
    }
}
