import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stage map (32): a locked stage can't be picked; Select saves and plays a stage; a loss leaves the next one locked. */
public class CareerMapTest {
    @Test
    public void lockedStageIgnoresSelectAndALostStageOpensNothing() throws Exception {
        Game.openCareerMap();

        Game.press(Game.LEFT);
        assertEquals(1, GameCanvas.menuCursor);
        assertTrue("a lock shows", GameCanvas.popupButtonActor.isListed());
        Game.press(Game.FIRE);
        Game.waitFrames(4);
        assertEquals(32, Game.screen());

        Game.press(Game.RIGHT);
        assertFalse(GameCanvas.popupButtonActor.isListed());
        Game.press(Game.FIRE);
        Game.waitScreen(60);
        assertEquals("the stage picked is saved", 0, Game.savedRecord()[14]);
        Game.press(Game.FIRE);
        Game.waitHumanTurn();
        Game.endCareerMatch(false);

        assertFalse(GameCanvas.stagesCleared[0]);
        assertEquals(0, Game.savedRecord()[0]);
        Game.press(Game.LEFT);
        assertTrue(GameCanvas.popupButtonActor.isListed());
    }
}
