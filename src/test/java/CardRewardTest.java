/*
 * Drives the card reward that follows level 2 on the shared headless game, using only key presses
 * and field writes. openCardReward sets up a known first weapon and a first shop visit, waits for
 * state 1005 and pages through both stories. Each reward test then fixes the drawn cards by
 * writing cardKinds, and after each press checks the state number, the weapon's level and enchant
 * count, or the hero's gold. The last test checks that wrapLines only splits text and never loses
 * any.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardRewardTest {
    private static void pageStory(UiController ui) throws Exception {
        // Each press takes about 300 ms, so a longer story only needs more presses.
        while ((Boolean) GameHarness.field(ui, "shopStoryPlaying")) {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    /** Level 2's card reward with the first weapon at level 1, up to the free pick. */
    private static GameCanvas openCardReward() throws Exception {
        GameCanvas game = GameHarness.play(2);
        UiController ui = game.uiController;
        Box weapon = game.battleField.weapons[0];
        // The weapon starts at level 1 with no enchants, so the checks after the cards can expect
        // exact values.
        weapon.values[3] = 1;
        weapon.values[17] = 0;
        weapon.sinLevels[0] = 0;
        // A shopVisited of 0 makes this a first visit, which is why two stories are paged through.
        ui.shopVisited = 0;
        // Copies stageTrigger.actionData[0] into the hero's values[0] before waiting for the
        // reward state 1005.
        game.battleField.actors[0].values[0] = game.stageTrigger.actionData[0];
        assertTrue(GameHarness.waitFor(1005, 3000));
        // a first visit tells about the reward, then about the free pick after the shuffle
        pageStory(ui);
        // The second story may start a few frames after the first ends, so this waits up to 5 s
        // for the flag to turn true again.
        long end = System.currentTimeMillis() + 5000;
        while (!(Boolean) GameHarness.field(ui, "shopStoryPlaying") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        pageStory(ui);
        return game;
    }

    @Test
    public void theFreeCardLevelsAWeaponAndABoughtOneEnchantsIt() throws Exception {
        GameCanvas game = openCardReward();
        UiController ui = game.uiController;
        Box weapon = game.battleField.weapons[0];
        // the free card is a weapon level; it goes to the first weapon through the grid
        GameHarness.set(ui, "cardKinds", new int[]{8, 8, 8, 8, 0, 0});
        GameHarness.press(GameHarness.FIRE);
        pageStory(ui);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // 1015 is the grid where a weapon is chosen; the next FIRE raises the first weapon from
        // level 1 to 2.
        assertEquals(1015, game.state);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(2, weapon.values[3]);
        GameHarness.press(GameHarness.FIRE);
        // the bonus card under it costs 8000 and enchants the weapon
        game.battleField.actors[0].values[10] = 9000;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1000, game.battleField.actors[0].values[10]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1016, game.state);
        GameHarness.press(GameHarness.FIRE);
        // sinLevels[0] goes from 0 to 9 with a single bonus card.
        assertEquals("a bonus card enchants nine times", 9, weapon.sinLevels[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        // 555 is the state reached once a level has loaded, here after leaving the reward.
        assertTrue(GameHarness.waitFor(555, 20000));
    }

    @Test
    public void aWeaponLeftUnequippedLeavesTheGridToTheNextCard() throws Exception {
        GameCanvas game = openCardReward();
        UiController ui = game.uiController;
        // the free card is a weapon, and the player says no to equipping it
        GameHarness.set(ui, "cardKinds", new int[]{7, 7, 7, 7, 0, 0});
        GameHarness.press(GameHarness.FIRE);
        pageStory(ui);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // the bonus card then enchants the first weapon through the grid
        game.battleField.actors[0].values[10] = 9000;
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // After the refusal the bonus card leads to the enchant screen 1016 and not back to
        // equipping.
        assertEquals("the enchant screen, not the equip menu", 1016, game.state);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(555, 20000));
    }

    @Test
    public void noticesWrapWithinTheirWidth() throws Exception {
        GameCanvas game = GameHarness.game();
        String[] texts = {"........................", "\u6240\u6709\u6b66\u5668\u9644\u9b42\u5230\u4e0a\u9650\uff0c\u8bf7\u5347\u7ea7\u6b66\u5668\u589e\u52a0\u9644\u9b42\u6b21\u6570"};
        String[] lines = game.wrapLines(texts, 120);
        String all = "";
        for (int i = 0; i < lines.length; i++) {
            // A line may pass 120 by less than two widths of 'c'; joined, the lines must equal
            // both texts end to end, so nothing is dropped or added.
            assertTrue(lines[i], game.font.stringWidth(lines[i]) < 120 + 2 * game.font.charWidth('c'));
            all += lines[i];
        }
        assertEquals(texts[0] + texts[1], all);
    }
}
