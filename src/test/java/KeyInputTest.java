import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** keyPressed and keyReleased reach the game through keyToMask, enqueueEvent and updateKeys. */
public class KeyInputTest {
    @Test
    public void pressesMoveTheMenuCursorOncePerPress() {
        GameCanvas canvas = Game.startToMenu();
        int first = GameCanvas.menuCursor;
        Game.press(Game.DOWN);
        assertEquals(first + 1, GameCanvas.menuCursor);
        // key 8 is Down too; a held key counts as one press
        canvas.keyPressed('8');
        Game.waitFrames(6);
        canvas.keyReleased('8');
        Game.waitFrames(2);
        assertEquals(first + 2, GameCanvas.menuCursor);
        // Up from the first item wraps to the last
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(GameConstants.MENU_OPTIONS.length - 1, GameCanvas.menuCursor);
    }

    @Test
    public void aPressReleasedWithinOneFrameStillCounts() {
        GameCanvas canvas = Game.canvas == null ? Game.startToMenu() : Game.canvas;
        Game.waitScreen(37);
        int before = GameCanvas.menuCursor;
        Game.waitFrames(1);
        canvas.keyPressed(Game.DOWN);
        canvas.keyReleased(Game.DOWN);
        Game.waitFrames(3);
        assertEquals((before + 1) % GameConstants.MENU_OPTIONS.length, GameCanvas.menuCursor);
    }
}
