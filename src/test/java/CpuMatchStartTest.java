import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Main menu item 2: the opponent select (38), the VS screen (60), the lag (3) and the match manager (4). */
public class CpuMatchStartTest {
    @Test
    public void opponentSelectGoesBackOrConfirmsAndTheLagStartsTheMatch() {
        Game.startToMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitScreen(38);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(37);
        assertEquals(0, Game.canvas.screenDepth);

        Game.press(Game.FIRE);
        Game.waitScreen(38);
        Game.press(Game.DOWN);
        int opponent = GameCanvas.menuCursor;
        // Select (Fire) does not confirm in this mode; the left soft key does
        Game.press(Game.FIRE);
        Game.waitFrames(3);
        assertEquals(38, Game.screen());
        Game.press(Game.LEFT_SOFT);
        Game.waitScreen(60);
        assertEquals("vs CPU", 2, GameCanvas.matchType);
        assertEquals("you are character 0", 0, GameCanvas.playerCharacters[0]);
        assertEquals(opponent, GameCanvas.playerCharacters[1]);
        assertEquals("human", -1, GameCanvas.playerTypes[0]);
        assertEquals("CPU", 0, GameCanvas.playerTypes[1]);

        Game.press(Game.FIRE);
        List<Integer> screens = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 120000;
        while (Game.canvas.screenStack[1] != 4) {
            int top = Game.screen();
            if (screens.isEmpty() || screens.get(screens.size() - 1) != top) {
                screens.add(top);
            }
            if (top == 16) {
                Game.press(Game.FIRE);
            } else if (top == 17) {
                Game.waitFrames(8);
                Game.press(Game.FIRE);
            }
            assertTrue("the lag did not end: " + screens, System.currentTimeMillis() < end);
            Thread.yield();
        }
        // the CPU lags first (its cue rolls in 21 before the human's turn in 16), then the
        // human (16, 17); 6 decides who breaks
        for (int screen : new int[] {3, 21, 22, 16, 17, 6}) {
            assertTrue(screen + " missing from " + screens, screens.contains(screen));
        }
        assertTrue(screens.toString(), screens.indexOf(21) < screens.indexOf(16));

        Game.waitFrames(2);
        assertEquals("8-ball rules", 4, GameCanvas.playMode);
        assertFalse("the break is still to come", GameCanvas.breakDone);
        assertTrue("the table is open", GameCanvas.tableOpen);
        int onTable = 0;
        for (int i = 1; i < 16; i++) {
            if (!GameCanvas.rackBalls[i].potted) {
                onTable++;
            }
        }
        assertEquals("a full rack", 15, onTable);
        // the breaker places the cue ball: the human through 58 and 8, the CPU in 43
        assertTrue("top " + Game.screen(), Game.onStack(58) || Game.onStack(43) || Game.onStack(44) || GameCanvas.ballInHand);
    }
}
