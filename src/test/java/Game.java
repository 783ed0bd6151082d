import static org.junit.Assert.fail;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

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

    /** Main menu item 1 (two players) opens the picks (38). */
    static void openTwoPlayerPicks() {
        while (GameCanvas.frameRight != 1) {
            press(DOWN);
        }
        press(FIRE);
        waitScreen(38);
    }

    /** Player 1 picks item 0, player 2 item 1, Yes; returns at the first ball in hand (8). */
    static void startTwoPlayerMatchInHand() {
        openTwoPlayerPicks();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitScreen(28);
        press(FIRE);
        waitScreen(60);
        press(FIRE);
        waitScreen(8);
    }

    /** As startTwoPlayerMatchInHand, then places the cue ball; returns at the first aim (9). */
    static void startTwoPlayerMatch() {
        startTwoPlayerMatchInHand();
        press(FIRE);
        waitScreen(9);
    }

    /**
     * Shoots from the aim (9), then plays on until one of screens is on top: Select places the
     * cue ball (8) and closes the dialogue (40). A CPU screen (43, 44) fails.
     */
    static int shoot(int... screens) {
        press(FIRE);
        waitScreen(17);
        press(FIRE);
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            int top = screen();
            for (int s : screens) {
                if (top == s) {
                    waitFrames(2);
                    return top;
                }
            }
            if (top == 43 || top == 44) {
                fail("CPU screen " + top + " in a two-player match");
            }
            if (top == 8 || top == 40) {
                waitFrames(2);
                press(FIRE);
            }
            pause(10, end, "none of the screens reached; the top screen is " + screen());
        }
    }

    /** The first record of RecordStore "POOL1", where the game keeps its progress; null if none. */
    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("POOL1", true);
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            return records.hasNextElement() ? records.nextRecord() : null;
        } finally {
            store.closeRecordStore();
        }
    }

    /** Plays a match on until the human aims (9): a cue ball in hand stays where it is put, dialogues are paged. */
    static void waitToAim() {
        long end = System.currentTimeMillis() + 60000;
        while (screen() != 9) {
            if (screen() == 8 || screen() == 40) {
                press(FIRE);
            }
            pause(10, end, "the human never got to aim; the top screen is " + screen());
        }
        waitFrames(2);
    }

    /**
     * Ends the match being aimed with the game's debug keys (7 shows them, then 3 wins, 4 loses),
     * then leaves the result, the banner and its panel (7 or 61, 65, 40) for the stage map.
     */
    static void endCareerMatch(boolean won) {
        canvas.hidden = true;
        press('7');
        press(won ? '3' : '4');
        waitScreen(won ? 7 : 61);
        press(FIRE);
        waitScreen(40);
        press(FIRE);
        waitScreen(32);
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
