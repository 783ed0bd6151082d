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
        while (GameMidlet.game == null || GameMidlet.game.screenDepth < 0) {
            pause(10, end, "the game did not start");
        }
        return canvas = GameMidlet.game;
    }

    static int screen() {
        return canvas.screenStack[canvas.screenDepth];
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
        int target = GameCanvas.framesDrawn + count;
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.framesDrawn < target) {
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
        while (GameCanvas.menuCursor != 1) {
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
    static int shootUntil(int... screens) {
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

    /**
     * Ends the match being aimed with the game's debug keys (7 shows them, then 3 wins, 4 loses),
     * then leaves the result, the banner and its panel (7 or 61, 65, 40) for the stage map.
     */
    static void endCareerMatch(boolean won) {
        canvas.debugEnabled = true;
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

    static boolean onStack(int screen) {
        for (int i = 0; i <= canvas.screenDepth; i++) {
            if (canvas.screenStack[i] == screen) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the main menu to a quick match against the CPU (item 2, opponent 1 confirmed with the
     * left soft key), through the VS screen and the lag, until the match manager (4) runs. The
     * human lags in 16 with the meter locked after a few frames.
     */
    static void startMatch() {
        startToMenu();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitScreen(38);
        press(LEFT_SOFT);
        waitScreen(60);
        press(FIRE);
        long end = System.currentTimeMillis() + 120000;
        while (canvas.screenStack[1] != 4) {
            if (screen() == 16 || screen() == 40) {
                press(FIRE);
            } else if (screen() == 17) {
                waitFrames(8);
                press(FIRE);
            }
            pause(10, end, "the lag did not lead to the match; the top screen is " + screen());
        }
    }

    /**
     * Waits until the human aims (9), placing the cue ball where it lies when it is in hand (8)
     * and turning the dialogue page of the turn banner (40) when the turn passes to the CPU.
     */
    static void waitHumanTurn() {
        long end = System.currentTimeMillis() + 240000;
        while (screen() != 9) {
            if (screen() == 8 || screen() == 40) {
                press(FIRE);
            }
            pause(10, end, "no human turn; the top screen is " + screen());
        }
        waitFrames(2);
    }

    /**
     * Sets up a table: the balls given as {index, x, y} (screen pixels) lie there at rest, every
     * other object ball is off the table as a potted one is.
     */
    static void layout(int[][] balls) {
        for (int i = 1; i < 16; i++) {
            Ball ball = GameCanvas.rackBalls[i];
            ball.potted = true;
            ball.triggered = true;
            ball.actor.removeFromList();
        }
        for (int[] b : balls) {
            Ball ball = GameCanvas.rackBalls[b[0]];
            ball.potted = false;
            ball.triggered = false;
            ball.target = null;
            ball.speed = 0;
            ball.setPosition(b[1] << 14, -b[2] << 14);
            ball.update();
            ball.actor.addToList();
        }
    }

    /** In 9: Fire opens the power meter (17), which is locked after the given number of frames. */
    static void shoot(int frames) {
        press(FIRE);
        waitScreen(17);
        waitFrames(frames);
        press(FIRE);
    }

    /**
     * Waits until the shot has been played out (21 and 22 gone) and the manager routes again;
     * returns the top screens seen at its end (22 and what it pushes).
     */
    static java.util.List<Integer> waitShotEnd() {
        java.util.List<Integer> screens = new java.util.ArrayList<Integer>();
        long end = System.currentTimeMillis() + 120000;
        while (!onStack(21)) {
            pause(5, end, "the shot did not start; the top screen is " + screen());
        }
        while (onStack(21) || onStack(22)) {
            if (!screens.contains(screen())) {
                screens.add(screen());
            }
            if (screen() == 40) {
                press(FIRE);
            }
            pause(5, end, "the balls did not stop; the top screen is " + screen());
        }
        return screens;
    }

    /** Sets up the table after the break with the groups given out: the human solids, the CPU stripes. */
    static void groups() {
        GameCanvas.breakDone = true;
        GameCanvas.tableOpen = false;
        GameCanvas.ballMask[0] = GameCanvas.ballMask[1] = 0xFE;
        GameCanvas.ballMask[4] = GameCanvas.ballMask[5] = 0xFE00;
        GameCanvas.playerGroups[0] = 3;
        GameCanvas.playerGroups[1] = 11;
    }

    /**
     * In 9, after a new layout: 0 twice (out to the spin point and back) aims again from the new
     * table, then 1 snaps the aim from ball to ball until it points at the given one.
     */
    static void aimAt(int index) {
        press('0');
        waitScreen(10);
        press('0');
        waitScreen(9);
        for (int i = 0; i < 16 && GameCanvas.radialOrder[Math.max(GameCanvas.radialOrderIndex, 0)][1] != index || GameCanvas.radialOrderIndex < 0; i++) {
            press('1');
        }
    }

    /** Waits for the end of the shot, telling whether the cue ball dropped into a pocket in it. */
    static boolean waitShotEndCuePotted() {
        boolean potted = false;
        long end = System.currentTimeMillis() + 120000;
        while (!onStack(21)) {
            pause(5, end, "the shot did not start; the top screen is " + screen());
        }
        while (onStack(21) || onStack(22)) {
            potted |= GameCanvas.rackBalls[0].potted && onStack(21);
            if (screen() == 40) {
                press(FIRE);
            }
            pause(5, end, "the balls did not stop; the top screen is " + screen());
        }
        return potted;
    }

    /** On the Yes/No screen (28): moves the highlight to 1 (Yes) or 0 (No) and confirms. */
    static void answer(int choice) {
        waitScreen(28);
        while (GameCanvas.menuCursor != choice) {
            press(choice == 1 ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    /**
     * On the exit question (28 page 5): Yes, then waits up to 5 s for the game loop to end. Select
     * is only pressed, since no frame follows it to release it in.
     */
    static void answerYesToExit() {
        press(RIGHT);
        canvas.keyPressed(FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (canvas.gameLoopRunning && System.currentTimeMillis() < end) {
            Thread.yield();
        }
    }

    /** From a first start to the career's stage map (32): item 0, the story skipped. */
    static void openCareerMap() {
        startToMenu();
        press(FIRE);
        waitScreen(34);
        press(RIGHT_SOFT);
        waitScreen(32);
    }
}
