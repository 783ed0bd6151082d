import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's help and about pages, and the cursor coming back to the item chosen. */
public class MainMenuTest {
    @Test
    public void helpPagesThroughAndGoesBack() {
        Game.startToMenu();
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(29);
        int page = GameCanvas.helpPageIndex;
        Game.press(Game.FIRE);
        assertNotEquals(page, GameCanvas.helpPageIndex);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(37);
        assertEquals(3, GameCanvas.menuCursor);

        Game.press(Game.DOWN);
        Game.press('5');
        Game.waitScreen(33);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(37);
        assertEquals(4, GameCanvas.menuCursor);

        // a label actor (-16), which has no animation, on the display list: the loop runs on
        GameActor label = new GameActor(0, 0);
        label.configureSimple(-16, 120, 160, 0, 2, false);
        label.addToList();
        Game.waitFrames(5);
        assertTrue("the game loop still runs", Game.canvas.gameLoopRunning);
    }
}
