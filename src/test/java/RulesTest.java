import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The 8-ball rules that decide a turn, judged by the rules machine from Ball's contacts: a
 * wrong group hit first (shown by the popup 55), a scratch, a legal pot, and the 8-ball potted
 * too early, which loses the match ("Play again?" Yes then leads back to the opponent select).
 * The human has the solids, the CPU the stripes.
 */
public class RulesTest {
    private static final int FOUL = 0x4000, BALL_IN_HAND = 0x40, TURN = 0x2, LOSS = 0x10;

    @Test
    public void wrongGroupScratchLegalPotAndTheEightTooEarly() {
        Game.startMatch();

        // the aim at solid 1 turned round with * hits stripe 10 first
        Game.waitHumanTurn();
        Game.groups();
        Game.layout(new int[][] {{0, 108, 150}, {1, 108, 250}, {10, 108, 100}, {2, 50, 60}, {11, 170, 280}, {12, 60, 280}, {8, 170, 60}});
        Game.aimAt(1);
        Game.press('*');
        Game.shoot(6);
        List<Integer> screens = Game.waitShotEnd();
        assertNotEquals("wrong group first is a foul", 0, GameCanvas.stateFlags & FOUL);
        assertTrue("the foul shows the popup (55), which goes by itself: " + screens, screens.contains(55));
        assertFalse(Game.onStack(55));
        assertEquals(1, GameCanvas.activePlayer);
        assertTrue("the CPU has ball in hand", GameCanvas.ballInHand);

        // the cue ball alone runs into the left middle pocket
        Game.waitHumanTurn();
        Game.groups();
        Game.layout(new int[][] {{0, 60, 160}, {1, 150, 160}, {10, 108, 60}, {2, 108, 280}, {11, 170, 280}, {12, 60, 280}, {8, 170, 60}});
        Game.aimAt(1);
        Game.press('*');
        Game.shoot(5);
        assertTrue("the cue ball dropped", Game.waitShotEndCuePotted());
        assertNotEquals("a scratch gives ball in hand", 0, GameCanvas.stateFlags & BALL_IN_HAND);
        assertEquals(1, GameCanvas.activePlayer);
        assertTrue(GameCanvas.ballInHand);

        // solid 1 into the left middle pocket: the human shoots again
        Game.waitHumanTurn();
        Game.groups();
        Game.layout(new int[][] {{0, 108, 160}, {1, 70, 160}, {10, 108, 60}, {2, 150, 280}, {11, 170, 280}, {12, 60, 280}, {8, 170, 60}});
        Game.aimAt(1);
        Game.shoot(6);
        Game.waitShotEnd();
        assertTrue("ball 1 dropped", GameCanvas.rackBalls[1].potted);
        assertEquals("a legal pot keeps the turn", 0, GameCanvas.stateFlags & (FOUL | TURN));
        assertEquals(0, GameCanvas.activePlayer);
        Game.waitScreen(9);

        // the 8 potted while solid 1 is still on the table loses the match
        Game.groups();
        Game.layout(new int[][] {{0, 120, 160}, {8, 70, 160}, {1, 170, 160}, {10, 108, 60}, {2, 150, 280}, {11, 170, 280}, {12, 60, 280}});
        Game.aimAt(1);
        Game.press('*');
        Game.shoot(6);
        Game.waitShotEnd();
        assertTrue("the 8 dropped", GameCanvas.rackBalls[8].potted);
        assertNotEquals(0, GameCanvas.stateFlags & LOSS);
        Game.waitScreen(61);
        Game.press(Game.FIRE);
        Game.waitScreen(28);
        assertEquals("Play again? after a loss", 0, GameCanvas.yesNoDialogPage);
        Game.answer(1);
        Game.waitScreen(38);
        assertEquals(1, Game.canvas.screenDepth);
        assertEquals(37, Game.canvas.screenStack[0]);
        assertFalse("the finished match is forgotten", GameCanvas.tableOpen || GameCanvas.matchResult != 0);
    }
}
