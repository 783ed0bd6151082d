/*
 * Opens pause menu 26 over a match, first with ball in hand and then over spin screen 10. It
 * checks that returning by right soft or by Resume leaves balls and marker exactly as match()
 * recorded them. It also follows the sound player: turning sound on starts it, Resume replaces it
 * with a new started player, and turning sound off nulls it. Last, the exit question's No returns
 * to 26 and its Yes ends the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The pause menu (26) over a match: resume, help, sound and exit, with the match kept under it. */
public class PauseMenuTest {
    /** Position, and whether it is listed and persistent, of every ball and of the cue-ball marker. */
    static String match() {
        // Builds one string, so a single assertEquals compares every ball and the marker, and a
        // failure shows them all.
        StringBuilder text = new StringBuilder();
        for (Ball ball : GameCanvas.rackBalls) {
            text.append(ball.posX).append(',').append(ball.posY).append(ball.actor.isListed()).append(ball.actor.persistent).append(' ');
        }
        return text.append(GameCanvas.placementMarker.actor.isListed()).append(GameCanvas.placementMarker.actor.persistent).toString();
    }

    /**
     * Only Down is pressed, and the loop ends once the cursor reaches the item; Fire then confirms
     * and the wait holds until the target screen is on top.
     */
    private static void choose(int item, int screen) {
        while (GameCanvas.menuCursor != item) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.waitScreen(screen);
    }

    @Test
    public void resumeHelpSoundAndExitKeepTheMatch() {
        Game.startToMenu();
        Game.startTwoPlayerMatchInHand();
        // Recorded before pausing, so the return can be checked against the same stack depth and
        // layout.
        int depth = Game.canvas.screenDepth;
        String match = match();
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(26);
        assertEquals(0, GameCanvas.menuCursor);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(8);
        assertEquals(depth, Game.canvas.screenDepth);
        assertEquals("ball in hand shows its sprites again as they were", match, match());

        // the spin screen: its cue-tip panel is hidden under the menu and shown again after
        Game.press(Game.FIRE);
        Game.waitScreen(9);
        Game.press('0');
        Game.waitScreen(10);
        match = match();
        assertTrue(GameCanvas.cueTipPanelActor.isListed());
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(26);
        // The menu takes the panel off the display list while it is shown.
        assertFalse(GameCanvas.cueTipPanelActor.isListed());
        choose(1, 29);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(26);
        choose(2, 28);
        // Page 8 is the sound question; Right moves to the other answer, and Fire then turns sound
        // on.
        assertEquals(8, GameCanvas.yesNoDialogPage);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitScreen(26);
        assertEquals(1, GameCanvas.soundSetting);
        choose(0, 10);
        assertTrue(GameCanvas.cueTipPanelActor.isListed());
        assertEquals(match, match());
        assertEquals("sound turned on: the music plays on in the match", Player.STARTED, GameCanvas.soundPlayer.getState());
        // The old player is kept so the next check can see that Resume closed it.
        Player music = GameCanvas.soundPlayer;
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(26);
        choose(0, 10);
        assertEquals("Resume plays the music again in place of the old player", Player.CLOSED, music.getState());
        assertEquals(Player.STARTED, GameCanvas.soundPlayer.getState());

        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(26);
        choose(2, 28);
        // Fire alone, on the sound question, takes the answer that turns sound off.
        Game.press(Game.FIRE);
        Game.waitScreen(26);
        assertNull("sound turned off: the music stops", GameCanvas.soundPlayer);
        // Item 4 asks the exit question, page 5; Fire alone answers it with No and returns to 26.
        choose(4, 28);
        assertEquals(5, GameCanvas.yesNoDialogPage);
        Game.press(Game.FIRE);
        Game.waitScreen(26);
        choose(4, 28);
        Game.answerYesToExit();
        assertFalse("Yes on the exit question ends the game loop", Game.canvas.gameLoopRunning);
    }
}
