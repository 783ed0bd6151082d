/*
 * From the main menu, openItem presses Down until the cursor is on the item, then Fire, and waits
 * for yes/no screen 28. On the sound question Right then Fire turns sound on and starts the music,
 * while Fire alone mutes it and drops the player. On the exit question Fire alone stays on 37 with
 * the loop running, and Yes stops the loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Main menu items 5 (sound, screen 28 page 8) and 6 (exit, screen 28 page 5). */
public class SoundAndExitTest {
    private static void openItem(int item) {
        while (GameCanvas.menuCursor != item) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(28);
    }

    @Test
    public void soundYesTurnsItOnAndNoMutesItThenExitNoStaysAndYesQuits() {
        Game.startToMenu();
        assertEquals("No at the start-up question mutes the game", 0, GameCanvas.soundSetting);

        openItem(5);
        assertEquals(8, GameCanvas.yesNoDialogPage);
        // Right moves off the answer the dialog opens on, so Fire gives Yes.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitScreen(37);
        assertEquals(1, GameCanvas.soundSetting);
        assertTrue(GameCanvas.musicOn);
        assertEquals("Yes starts the music", Player.STARTED, GameCanvas.soundPlayer.getState());

        // the dialog opens on No
        openItem(5);
        Game.press(Game.FIRE);
        Game.waitScreen(37);
        assertEquals(0, GameCanvas.soundSetting);
        assertFalse(GameCanvas.musicOn);
        assertNull("No stops the music", GameCanvas.soundPlayer);

        openItem(6);
        assertEquals(5, GameCanvas.yesNoDialogPage);
        Game.press(Game.FIRE);
        Game.waitScreen(37);
        // No on the exit question leaves the game loop running.
        assertTrue(Game.canvas.gameLoopRunning);

        openItem(6);
        Game.answerYesToExit();
        assertFalse("screen 41 ends the game loop", Game.canvas.gameLoopRunning);
    }
}
