import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The 8-ball potted after the own group wins (6 then 7); "Play again?" No leads to the main menu. */
public class MatchEndTest {
    @Test
    public void theEightPottedOnTheEightWinsAndNoGoesBackToTheMainMenu() {
        Game.startMatch();
        Game.waitHumanTurn();

        // the solids are gone: the human is on the 8, in line with the left middle pocket
        Game.groups();
        GameCanvas.ballMask[0] = GameCanvas.ballMask[1] = 0x100;
        GameCanvas.playerGroups[0] = 8;
        Game.layout(new int[][] {{0, 120, 160}, {8, 70, 160}, {10, 108, 60}, {11, 170, 280}});
        Game.aimAt(8);
        Game.shoot(6);
        long end = System.currentTimeMillis() + 60000;
        while (!Game.onStack(6) && !Game.onStack(7)) {
            assertTrue("no match end; top " + Game.screen(), System.currentTimeMillis() < end);
            Thread.yield();
        }
        assertTrue("the 8 dropped", GameCanvas.rackBalls[8].potted);
        assertNotEquals("a win", 0, GameCanvas.stateFlags & 0x8);
        Game.waitScreen(7);
        Game.press(Game.FIRE);
        Game.waitScreen(28);
        assertEquals("Play again? after a win", 2, GameCanvas.yesNoDialogPage);
        Game.answer(0);
        Game.waitScreen(37);
        assertEquals(0, Game.canvas.screenDepth);
    }
}
