import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator without a window (the large device, RecordStore in memory)
 * and drives the canvas with key events, as the phone does. Each test class runs in a JVM of its
 * own, so every class starts the game afresh.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    /** Launches the MIDlet and waits for the main menu, answering the start-up sound question No. */
    static GameCanvas startToMenu() {
        start();
        waitScreen(1);
        press(FIRE);
        waitScreen(37);
        return canvas;
    }

    static GameCanvas start() {
        System.setProperty("java.awt.headless", "true");
        new Thread() {
            public void run() {
                Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMidlet"});
            }
        }.start();
        long end = System.currentTimeMillis() + 10000;
        while (GameMidlet.game == null || GameMidlet.game.cornerCount < 0) {
            pause(10, end, "the game did not start");
        }
        return canvas = GameMidlet.game;
    }

    static int screen() {
        return canvas.cornerIndices[canvas.cornerCount];
    }

    static void waitScreen(int screen) {
        long end = System.currentTimeMillis() + 10000;
        while (screen() != screen) {
            pause(10, end, "screen " + screen + " not reached; the top screen is " + screen());
        }
        waitFrames(2);
    }

    /** Waits until the game has drawn count more frames. */
    static void waitFrames(int count) {
        int target = GameCanvas.fpsLast + count;
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.fpsLast < target) {
            pause(5, end, "the game stopped drawing frames");
        }
    }

    /** One key press held for two frames, then released. */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        waitFrames(2);
        canvas.keyReleased(keyCode);
        waitFrames(2);
    }

    private static void pause(long millis, long end, String message) {
        if (System.currentTimeMillis() > end) {
            fail(message);
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the main menu into a two-player match: both picks, Yes, then the first ball in hand (8). */
    static void startTwoPlayerMatch() {
        press(DOWN);
        press(FIRE);
        waitScreen(38);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitScreen(28);
        press(FIRE);
        waitScreen(60);
        press(FIRE);
        waitScreen(8);
    }

    /** The phone pauses the MIDlet, as MicroEmulator does when its window is minimised. */
    static void pauseMidlet() {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
    }

    /** The phone starts the paused MIDlet again. */
    static void resumeMidlet() throws MIDletStateChangeException {
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
    }
}
