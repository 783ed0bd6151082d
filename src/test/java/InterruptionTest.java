import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** pauseApp and startApp: the start-up question is entered again; a match waits on 75 for Select. */
public class InterruptionTest {
    @Test
    public void resumingShowsPressSelectOverTheMatchAndSelectGoesBack() throws Exception {
        Game.start();
        Game.waitScreen(1);
        Game.pauseMidlet();
        Game.resumeMidlet();
        Game.waitFrames(3);
        // entering 1 again clears the interrupt, so the main menu does not open 75
        Game.press(Game.FIRE);
        Game.waitScreen(37);
        Game.waitFrames(3);
        assertEquals(37, Game.screen());

        Game.startTwoPlayerMatchInHand();
        int depth = Game.canvas.screenDepth;
        Game.canvas.keyPressed(Game.LEFT);
        Game.waitFrames(2);
        Game.pauseMidlet();
        assertTrue(GameMidlet.paused);
        assertEquals("held keys are dropped", 0, GameCanvas.keys);
        Thread.sleep(200);
        String match = PauseMenuTest.match();
        Game.resumeMidlet();
        Game.waitScreen(75);
        assertEquals(8, Game.canvas.screenStack[depth]);
        Game.press(Game.FIRE);
        Game.waitScreen(8);
        assertEquals(depth, Game.canvas.screenDepth);
        assertEquals(match, PauseMenuTest.match());
    }
}
