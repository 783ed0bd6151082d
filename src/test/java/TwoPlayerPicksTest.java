/*
 * On pick screen 38, player 1 takes character 0, the same pick is refused for player 2, and the
 * cursor passes over it. After the second pick, Start? (page 9) shows picks {0, 8} and types {-1,
 * 0}. Left then Fire returns to 38 with both picks cleared, both actors inactive and the cursor on
 * 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Main menu item 1: the two picks in 38, then "Start?" (28 page 9). */
public class TwoPlayerPicksTest {
    @Test
    public void player2MayNotTakePlayer1sPickAndNoStartsThePicksOver() {
        Game.startToMenu();
        Game.openTwoPlayerPicks();
        Game.press(Game.FIRE);
        assertEquals(0, GameCanvas.playerCharacters[0]);
        // the same character again is refused
        Game.press(Game.FIRE);
        assertEquals(38, Game.screen());
        assertArrayEquals(new int[] {0, -1}, GameCanvas.playerCharacters);
        // the cursor skips the character taken
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        // Down then Up would bring the cursor back to 0, but 0 is taken, so Up passes it and the
        // cursor ends on 8.
        assertEquals(8, GameCanvas.menuCursor);
        Game.press(Game.FIRE);
        Game.waitScreen(28);
        assertEquals(9, GameCanvas.yesNoDialogPage);
        assertArrayEquals(new int[] {0, 8}, GameCanvas.playerCharacters);
        assertArrayEquals(new int[] {-1, 0}, GameCanvas.playerTypes);

        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitScreen(38);
        assertArrayEquals(new int[] {-1, -1}, GameCanvas.playerCharacters);
        assertFalse(GameCanvas.playerActors[0].active);
        assertFalse(GameCanvas.playerActors[8].active);
        assertEquals(0, GameCanvas.menuCursor);
    }
}
