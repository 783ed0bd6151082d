/*
 * Pauses a two-player match and opens the quit question twice: Fire alone returns to pause menu
 * 26, while Right then Fire passes through 36 to main menu 37 with the stack emptied.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause item 3: the quit question (28 page 3) over a match; No goes back to 26, Yes to 36 then 37. */
public class QuitToMenuTest {
    private static void openQuitQuestion() {
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(28);
        assertEquals(3, GameCanvas.yesNoDialogPage);
    }

    @Test
    public void noReturnsToThePauseMenuAndYesLoadsTheMainMenu() {
        Game.startToMenu();
        Game.startTwoPlayerMatchInHand();
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(26);
        openQuitQuestion();
        Game.press(Game.FIRE);
        Game.waitScreen(26);
        openQuitQuestion();
        // Right moves to the answer that quits the match.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitScreen(36);
        Game.waitScreen(37);
        assertEquals(0, Game.canvas.screenDepth);
    }
}
