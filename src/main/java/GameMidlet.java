import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static GameCanvas game = null;
    public static Display display = null;
    public static volatile boolean paused;
    public static volatile boolean resumed;

    public GameMidlet() {
        instance = this;
    }

    public void startApp() {
        // First start builds the canvas and display and starts a new game; later calls follow
        // pauseApp, so they show the existing canvas again and resume. Setting the canvas that is
        // still current makes MicroEmulator send hideNotify after showNotify, which pauses again.
        if (game == null) {
            game = new GameCanvas();
            display = Display.getDisplay(this);
            game.restartGame();
        } else {
            if (display.getCurrent() != game)
                display.setCurrent(game);
            GameCanvas.resumeGame();
        }
    }

    public void pauseApp() {
        GameCanvas.stopMusic();
        notifyPaused();
        paused = true;
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        if (Display.getDisplay(this) != null) {
            Display.getDisplay(this).setCurrent(null);
        }
        notifyDestroyed();
    }
}
