import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A won stage is marked cleared in POOL1 and opens the next one, also after a restart that loads the save. */
public class CareerProgressTest {
    @Test
    public void wonStageIsSavedAndOpensTheNextOneAfterARestart() throws Exception {
        Game.openCareerMap();
        Game.press(Game.FIRE);
        Game.waitScreen(60);
        Game.press(Game.FIRE);
        Game.waitHumanTurn();
        Game.endCareerMatch(true);

        assertEquals("the cursor is on the next stage", 1, GameCanvas.menuCursor);
        assertFalse("which is open", GameCanvas.popupButtonActor.isListed());
        // 14 stage flags, the last stage, the progress byte
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}, Game.savedRecord());

        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(28);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitScreen(37);
        // a restart begins with the progress a new process has, then loads POOL1
        for (int i = 0; i < GameCanvas.stagesCleared.length; i++) {
            GameCanvas.stagesCleared[i] = false;
        }
        GameCanvas.lastStage = -1;
        Game.press(Game.FIRE);
        for (int i = 0; Game.screen() != 32 && i < 100; i++) {
            assertNotEquals("a save skips the story", 34, Game.screen());
            Game.waitFrames(1);
        }
        Game.waitScreen(32);
        assertTrue(GameCanvas.stagesCleared[0]);
        assertEquals(1, GameCanvas.menuCursor);
        assertFalse(GameCanvas.popupButtonActor.isListed());
        Game.press(Game.LEFT);
        assertTrue("the stage after it is still locked", GameCanvas.popupButtonActor.isListed());
    }
}
