import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HubTest {
    @Test
    public void chapterSelectLeadsToTheStageListAndItsChallengeFee() throws Exception {
        UiController ui = GameHarness.game().uiController;
        ui.bulletInfoI = new short[37];
        ui.bulletInfoI[1] = 2;
        ui.bulletInfoI[5] = 1;
        ui.storyShown = 0;
        ui.chapterCleared[0] = 0;
        // a chapter's boss sends the hero home with its clear story pending (StageTrigger)
        ui.finishing = true;
        GameCanvas game = GameHarness.play(0);
        assertEquals(555, game.state);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("the story's end is saved", 1, ui.chapterCleared[0]);
        SaveManager.open("yrd4", false);
        assertEquals(1, SaveManager.readShorts(14, 5)[0]);
        SaveManager.close();
        // chapter 2 holds no open stage yet; chapter 1 opens its stage list
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("尚未开启", ((String[]) GameHarness.field(ui, "promptLines"))[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1007, game.state);
        while ((Boolean) GameHarness.field(ui, "storyPlaying")) {
            GameHarness.press(GameHarness.FIRE);
        }
        // the list's last row is the chapter's challenge stage, which asks a fee
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("花费500金币挑战", ((String[]) GameHarness.field(ui, "promptLines"))[0]);
        game.battleField.actors[0].values[10] = 700;
        GameHarness.press(GameHarness.FIRE);
        assertEquals(200, game.battleField.actors[0].values[10]);
        assertTrue(GameHarness.waitFor(555, 20000));
        assertEquals(5, game.levelIndex);
    }
}
