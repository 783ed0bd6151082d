import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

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
        int page = GameCanvas.menuTimer;
        Game.press(Game.FIRE);
        assertNotEquals(page, GameCanvas.menuTimer);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(37);
        assertEquals(3, GameCanvas.frameRight);

        Game.press(Game.DOWN);
        Game.press('5');
        Game.waitScreen(33);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(37);
        assertEquals(4, GameCanvas.frameRight);
    }
}
