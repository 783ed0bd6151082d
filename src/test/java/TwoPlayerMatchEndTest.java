import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The end of a two-player match: 7 (player 1 won) or 61 (player 2 won), the banner, the main menu. */
public class TwoPlayerMatchEndTest {
    @Test
    public void eachEndShowsItsPanelThenTheBannerThenTheMainMenu() {
        Game.startToMenu();
        Set<Integer> panels = new TreeSet<Integer>();
        for (byte winner = 1; winner <= 2; winner++) {
            Game.startTwoPlayerMatch();
            // the rules' verdict for the next shot: 1 = the player at the table wins, 2 = loses
            GameCanvas.matchResult = winner;
            int panel = Game.shootUntil(7, 61);
            assertEquals((GameCanvas.activePlayer == 0) == (winner == 1) ? 7 : 61, panel);
            panels.add(panel);
            Game.press(Game.FIRE);
            Game.waitScreen(65);
            Game.waitScreen(64);
            Game.waitScreen(37);
            assertEquals(0, Game.canvas.screenDepth);
            assertFalse(GameCanvas.matchEndPanel);
        }
        assertEquals("[7, 61]", panels.toString());
    }
}
