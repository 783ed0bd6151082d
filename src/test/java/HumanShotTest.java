/*
 * Drives one human turn by keys alone and checks the shared static state of GameCanvas after each
 * step. On aim screen 9 it checks that the aim rotates and reverses. On spin screen 10 it checks
 * the spin point and the guide. The power meter on 17 is started and then cancelled. It then lays
 * out a table and fires, recording each new top screen until screens 18 to 22 have all left the
 * stack.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The human's shot: aim (9), spin point (10), power (17), then 18 to 22 under Ball's physics. */
public class HumanShotTest {
    @Test
    public void theAimKeysWorkAndAShotMovesAndPotsABall() {
        Game.startMatch();
        Game.waitHumanTurn();

        // Copied so the later comparison still sees the old aim, because aimVector itself changes
        // while Left is held.
        int[] aim = GameCanvas.copyVector(GameCanvas.aimVector);
        Game.canvas.keyPressed(Game.LEFT);
        Game.waitFrames(6);
        Game.canvas.keyReleased(Game.LEFT);
        Game.waitFrames(2);
        assertNotEquals("held Left rotates the aim", aim[0], GameCanvas.aimVector[0]);
        aim = GameCanvas.copyVector(GameCanvas.aimVector);
        Game.press('*');
        // A negative dot product means the aims are more than 90 degrees apart; for example, (a,
        // b) turned to (-a, -b) gives -(a² + b²).
        assertTrue("* turns the aim round", GameCanvas.dotVector(aim, GameCanvas.aimVector) < 0);

        Game.press('0');
        Game.waitScreen(10);
        Game.canvas.keyPressed(Game.RIGHT);
        Game.waitFrames(3);
        Game.canvas.keyReleased(Game.RIGHT);
        Game.waitFrames(2);
        // Right moves the spin point towards positive x, so spinOffset[0] leaves zero upwards.
        assertTrue("the arrows move the spin point", GameCanvas.spinOffset[0] > 0);
        boolean guide = GameCanvas.showGuide;
        Game.press('7');
        assertNotEquals("7 shows or hides the guide", guide, GameCanvas.showGuide);
        Game.press('0');
        Game.waitScreen(9);

        Game.press(Game.FIRE);
        Game.waitScreen(17);
        // Four frames give the meter time to rise above zero before it is read.
        Game.waitFrames(4);
        assertTrue("the meter rises", GameCanvas.powerMeterLevel > 0);
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(9);
        assertEquals("cancelled: no power", 0, GameCanvas.powerMeterLevel);

        // after the break, the table open: the cue ball and ball 9 in line with the left middle pocket
        GameCanvas.breakDone = true;
        Game.layout(new int[][] {{0, 108, 160}, {9, 70, 160}, {3, 150, 60}, {12, 60, 60}, {8, 150, 250}});
        // 0 twice: out to the spin point and back, which aims again from the new table
        Game.press('0');
        Game.waitScreen(10);
        Game.press('0');
        Game.waitScreen(9);
        // Keeps pressing 1 until the aim points left (negative x) with its y part within 16 of
        // zero, so it lies nearly along the row the two balls share.
        while (GameCanvas.aimVector[0] >= 0 || Math.abs(GameCanvas.aimVector[1]) > 16) {
            Game.press('1');
        }
        Game.shoot(6);
        // Holds the distinct top screens in order; a screen is added only when the top changes, so
        // a screen that stays on top is counted once.
        List<Integer> screens = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 60000;
        // The empty check makes the first pass run even before screen 18 is pushed.
        while (screens.isEmpty() || Game.onStack(21) || Game.onStack(22) || Game.onStack(18) || Game.onStack(19) || Game.onStack(20)) {
            int top = Game.screen();
            if (screens.isEmpty() || screens.get(screens.size() - 1) != top) {
                screens.add(top);
            }
            // This bounds the wait at 60 seconds, and a failure message shows the screens reached.
            assertTrue(screens.toString(), System.currentTimeMillis() < end);
            Thread.yield();
        }
        for (int screen : new int[] {18, 19, 20, 21, 22}) {
            assertTrue(screen + " missing from " + screens, screens.contains(screen));
        }
        assertTrue("ball 9 dropped into the pocket", GameCanvas.rackBalls[9].potted);
        // Shifting posX by 14 brings it to the scale of the layout's 108; below 100 means the cue
        // ball went left by at least 9.
        assertTrue("the cue ball moved", GameCanvas.rackBalls[0].posX >> 14 < 100);
        assertFalse("the cue ball stayed on the table", GameCanvas.rackBalls[0].potted);
        // a legal pot on the open table: the shooter takes the stripes and shoots again
        assertEquals(11, GameCanvas.playerGroups[0]);
        assertEquals(0, GameCanvas.activePlayer);
        // Waiting for aim screen 9 ends the test only once the shot has fully settled.
        Game.waitScreen(9);
    }
}
