import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Re-spot (58) of a ball that left the table, and ball in hand after the CPU's foul: the cue ball
 * glides to the head spot (58), the arrows move it in 8 and Fire places it where it overlaps
 * nothing.
 */
public class BallInHandTest {
    @Test
    public void aBallOffTheTableComesBackAndAfterTheCpusFoulTheHumanPlacesTheCueBall() {
        Game.startMatch();
        Game.waitHumanTurn();

        // ball 5 lies off the table; the CPU's only stripe (10) is boxed in by solids 1, 2, 3
        Game.groups();
        Game.layout(new int[][] {{0, 120, 250}, {4, 165, 250}, {10, 45, 30}, {1, 57, 30}, {2, 45, 42}, {3, 57, 42}, {8, 160, 100}, {5, 10, 300}});
        Game.aimAt(4);
        Game.shoot(6);
        Game.waitShotEnd();
        assertNotEquals("a ball off the table is a foul", 0, GameCanvas.stateFlags & 0x4000);
        long end = System.currentTimeMillis() + 30000;
        // 58 glides it to a free place on the spot line (x 109)
        while (!Game.onStack(43)) {
            assertTrue("the CPU's turn did not come", System.currentTimeMillis() < end);
            Thread.yield();
        }
        assertEquals(109, GameCanvas.rackBalls[5].posX >> 14);
        assertTrue("on the table", (-GameCanvas.rackBalls[5].posY >> 14) < 290);
        assertFalse(GameCanvas.rackBalls[5].potted);

        // the CPU can only hit a solid first: a foul, and the human has the cue ball in hand
        end = System.currentTimeMillis() + 30000;
        while (Game.screen() != 8) {
            assertTrue("the CPU's shot did not end in ball in hand", System.currentTimeMillis() < end);
            Thread.yield();
        }
        Game.waitFrames(2);
        assertEquals(0, GameCanvas.activePlayer);
        assertTrue(Game.onStack(58));
        Ball cue = GameCanvas.rackBalls[0];
        GameCanvas.rackBalls[6].potted = GameCanvas.rackBalls[6].triggered = false;
        GameCanvas.rackBalls[6].setPosition(cue.posX + (4 << 14), cue.posY);
        Game.press(Game.FIRE);
        Game.waitFrames(3);
        assertEquals("Fire does not place it on another ball", 8, Game.screen());
        int x = cue.posX;
        Game.canvas.keyPressed(Game.LEFT);
        Game.waitFrames(25);
        Game.canvas.keyReleased(Game.LEFT);
        Game.waitFrames(2);
        assertTrue("Left moves the cue ball", cue.posX < x - (11 << 14));
        Game.press(Game.FIRE);
        Game.waitScreen(9);
        assertTrue("placed where it was moved", cue.posX < x - (11 << 14));
    }
}
