import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Main menu item 0, the career: the story with no save yet, the stage map, and its quit dialog (28 page 3). */
public class CareerStartTest {
    @Test
    public void noSaveShowsTheStoryThenTheMapWhoseQuitAsksFirst() throws Exception {
        Game.startToMenu();
        assertNull(Game.savedRecord());
        Game.press(Game.FIRE);
        Game.waitScreen(34);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(32);
        assertEquals("the cursor is on the first stage", 0, GameCanvas.menuCursor);

        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(28);
        assertEquals(3, GameCanvas.yesNoDialogPage);
        Game.press(Game.FIRE);
        Game.waitScreen(32);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(28);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitScreen(37);

        // leaving the map saved no stage (0xFF), which loads back as none: the story again
        assertEquals(-1, Game.savedRecord()[14]);
        Game.press(Game.FIRE);
        Game.waitScreen(34);
    }
}
