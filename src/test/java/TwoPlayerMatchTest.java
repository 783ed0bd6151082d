import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Two picks and Yes start a match (manager 5) in which both players aim and shoot in turn. */
public class TwoPlayerMatchTest {
    @Test
    public void twoPicksThenYesStartAMatchWhoseTurnsAlternateBetweenTwoHumans() {
        Game.startToMenu();
        Game.startTwoPlayerMatch();
        assertEquals(1, GameCanvas.matchType);
        Set<Integer> aimed = new TreeSet<Integer>();
        for (int shot = 0; shot < 6 && aimed.size() < 2; shot++) {
            assertEquals(5, Game.canvas.screenStack[Game.canvas.screenDepth - 1]);
            aimed.add(GameCanvas.activePlayer);
            Game.shootUntil(9);
        }
        assertEquals("[0, 1]", aimed.toString());
    }
}
