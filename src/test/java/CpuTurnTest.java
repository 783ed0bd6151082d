import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The CPU's turn (44, or 43 with the cue ball in hand) and a foul that gives ball in hand. */
public class CpuTurnTest {
    private static List<Integer> cpuTurn() {
        List<Integer> screens = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 120000;
        while (!(GameCanvas.activePlayer == 0 && Game.screen() == 9 || Game.screen() == 8 || Game.screen() == 6)) {
            int top = Game.screen();
            if (screens.isEmpty() || screens.get(screens.size() - 1) != top) {
                screens.add(top);
            }
            if (top == 40) {
                Game.press(Game.FIRE);
            }
            assertTrue(screens.toString(), System.currentTimeMillis() < end);
            Thread.yield();
        }
        return screens;
    }

    @Test
    public void aMissPassesTheTurnToTheCpuWhichShootsAndAFoulGivesItBallInHand() {
        Game.startMatch();
        Game.waitHumanTurn();

        // the human hits its own ball 1 into the left cushion and pots nothing
        Game.groups();
        Game.layout(new int[][] {{0, 108, 100}, {1, 52, 100}, {2, 60, 250}, {10, 150, 60}, {11, 150, 250}, {12, 100, 290}, {8, 108, 200}});
        Game.aimAt(1);
        Game.shoot(8);
        Game.waitShotEnd();
        assertEquals("a legal miss: no foul", 0, GameCanvas.stateFlags & 0x4000);
        assertEquals("the turn passes", 1, GameCanvas.activePlayer);
        assertFalse("no ball in hand", GameCanvas.ballInHand);

        int cueX = GameCanvas.rackBalls[0].posX;
        int cueY = GameCanvas.rackBalls[0].posY;
        List<Integer> screens = cpuTurn();
        assertTrue(screens.toString(), screens.contains(44));
        assertTrue(screens.toString(), screens.indexOf(44) < screens.lastIndexOf(21));
        assertTrue("the CPU's shot moved the cue ball", GameCanvas.rackBalls[0].posX != cueX || GameCanvas.rackBalls[0].posY != cueY);

        // the human hits nothing: the aim at ball 1 turned round with * points at the empty table
        Game.waitHumanTurn();
        Game.groups();
        Game.layout(new int[][] {{0, 108, 150}, {1, 108, 60}, {2, 60, 40}, {10, 160, 40}, {11, 150, 100}, {12, 60, 100}, {8, 120, 40}});
        Game.aimAt(1);
        Game.press('*');
        Game.shoot(3);
        Game.waitShotEnd();
        assertNotEquals("no ball hit is a foul", 0, GameCanvas.stateFlags & 0x4000);
        assertEquals(1, GameCanvas.activePlayer);
        assertTrue("the CPU has the cue ball in hand", GameCanvas.ballInHand);
        screens = cpuTurn();
        // 43 places the cue ball (gliding through 58) and plans the shot, then it is played
        assertTrue(screens.toString(), screens.contains(43));
        assertTrue(screens.toString(), screens.indexOf(43) < screens.lastIndexOf(21));
    }
}
