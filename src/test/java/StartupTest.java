import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** Launch: splash, loading bar, the sound question answered Yes, then the main menu with its music. */
public class StartupTest {
    @Test
    public void launchReachesTheMainMenuThroughSplashLoadingAndSoundQuestion() {
        Game.start();
        List<Integer> screens = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 15000;
        while (Game.screen() != 1 && System.currentTimeMillis() < end) {
            if (screens.isEmpty() || screens.get(screens.size() - 1) != Game.screen()) {
                screens.add(Game.screen());
            }
            Thread.yield();
        }
        screens.add(Game.screen());
        assertEquals("[0, 2, 1]", screens.toString());
        // the loader built the table: 16 balls with the cue ball first
        assertEquals(0, GameCanvas.rackBalls[0].index);
        assertEquals(15, GameCanvas.rackBalls[15].index);
        // Yes: sound on, and the music (/sfx0) plays on over the main menu
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitScreen(37);
        Game.waitFrames(5);
        assertTrue("the game loop still runs", Game.canvas.gameLoopRunning);
        assertEquals(1, GameCanvas.soundSetting);
        assertEquals(Player.STARTED, GameCanvas.soundPlayer.getState());
        assertEquals(0, GameCanvas.currentSound);
    }
}
