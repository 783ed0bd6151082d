import javax.microedition.lcdui.Canvas;

/**
 * Game screen run as a stack of numbered states, each with start, update and end handlers. Update
 * handlers act on input and change state only when focused is true.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    static int previousKeys;
    static int keys;
    static int tick = 0;
    static boolean charging;
    static int[] ballSlots = new int[16];
    static Ball selectedBall = null;
    static Animation cursorAnimation;
    static int viewX;
    static int viewY;
    static int pottedCount;
    static int pottedMask;
    static int respotMask;
    static boolean settingEnabled;
    static int[] playerFlags = new int[8];
    static int[] playerValues = new int[2];
    /**
     * stateStack and stateBuffer hold at most 8 entries. stateDepth indexes the top of stateStack.
     */
    int[] stateBuffer = new int[8];
    int stateCount;
    static int musicTrack;
    static int[] scoreTable;
    static int[][] hintPositions = new int[5][2];
    static boolean hintShown;
    static Ball aimedBall;
    static Object[][] textCache = new Object[60][5];
    static int messageId;
    static int messageTimer;
    static int messageOffset;
    static byte effectType;
    static boolean[] playerPending = new boolean[2];
    static boolean bonusAvailable;
    static boolean powerShot;
    static boolean replayPaused;
    static boolean rollingPaused;
    static boolean aimPaused;
    static boolean shotPaused;
    static boolean powerPaused;
    static boolean optionsChanged;
    static boolean helpShown;
    static boolean turnPaused;
    static boolean cueLocked;
    static boolean introShown;
    static boolean needsFullRepaint = true;
    static boolean ballPlaced;
    static boolean shotStarted;
    static byte gameMode;
    static int matchType;
    static int ruleSet;
    static int musicState;
    static int exitReason;
    static boolean shotFouled;
    static boolean scratched;
    static byte hintValue;
    static byte winner;
    static boolean ballInHand;
    static boolean respotPending;
    static boolean turnSkipped;
    static boolean showGuide;
    /**
     * tempVector and aimVector are two-element coordinate arrays built by newVector.
     */
    static int[] tempVector = newVector(0, 0);
    static boolean demoMode;
    static boolean guideLocked;
    static int shotPower;
    static int power;
    static boolean powerRising = true;
    static int[] aimVector = newVector(0, 0);
    /**
     * Resting cue distance. endFrameEnd restores this value, and the strike fires once it drops to
     * 90112.
     */
    static int cueDistance = 131072;
    static Ball cue;
    static Ball cueBall;
    static Ball ghostBall;
    static Ball placedBall;
    static Animation overlayAnimation;
    static Animation aimLine;
    static Animation powerBar;
    static Animation[] playerIcons = new Animation[2];
    static int selectedRow = -1;
    static int selectedColumn = -1;
    static Animation hintAnimation;
    static boolean hintVisible;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollSpeed;
    static int aimAngle;
    static int comboCount;
    static boolean shotInProgress;
    static int turnCounter;
    static boolean endScreenShown;
    static boolean placementConfirmed;
    static boolean resultShown;
    static int bonusPoints;
    static boolean challengeMode;
    static boolean shotLogged;
    static boolean linkActive;
    static boolean tableReady;
    static boolean ghostBallPlaced;
    static boolean suppressStats;
    static boolean exitRequested;
    /**
     * Both buffers hold 32 entries and are copied whole when a replay starts.
     */
    static short[] recordBuffer = new short[32];
    static short[] playbackBuffer = new short[32];
    static int replayDelay;
    static int replayLength;
    static int replayIndex;
    static int replayTimer;
    static int savedAimAngle;
    static Ball[] balls = new Ball[16];
    static boolean statsDisabled;
    static int strikeDistance;
    static boolean guideVisible;
    static boolean shotRegistered;
    static boolean redrawAll;
    /**
     * endCueStrike resets this to 750 after every strike.
     */
    static int powerTimer = 750;
    static boolean gameFinished;
    static boolean turnChanged;
    static boolean inputLocked;
    static boolean simulationRunning;
    static int resultIndex;
    static int placementState;
    /**
     * keyMap is indexed by action number, so isKeyPressed(keyMap[n]) tests whatever key is bound
     * to action n.
     */
    static int[] keyMap = new int[33];
    static boolean suspended;
    static int effectTimer;
    static int frameTime;
    static int frameCounter;
    boolean hintsDisabled;
    int[] stateStack = new int[8];
    int stateDepth;
    boolean turnAcknowledged = true;
    static int[] playerTypes = new int[2];
    static int currentPlayer;
    static int bannerIndex = -1;
    static int[] playerGroups = new int[2];
    static int popupTimer;
    static boolean popupPending;
    /**
     * There is one slot per entry of POPUP_IDS. A null slot means that popup is not showing.
     */
    static Animation[] popupAnimations = new Animation[GameConstants.POPUP_IDS.length];
    static int displayedPlayer;
    static Animation messageAnimation;
    static Animation guideAnimation;
    static Animation[] promptAnimations = new Animation[2];
    static Animation[] guideArrows = new Animation[2];
    static Animation bannerAnimation;
    static Animation bannerTextAnimation;

    private void startTurn() {
        shotInProgress = false;
        needsFullRepaint = true;
        cueLocked = false;
        if (!ballInHand) {
            setSoftKeys(3, -1);
        } else if (!placementConfirmed) {
            setSoftKeys(3, 1);
        }
        shotFouled = false;
        statsDisabled = false;
        clearKeys();
        setSpriteFlags(true, true, true, false);
        powerBar.stop();
        cue.animation.start();
        cue.update();
        aimLine.sequence = 0;
        aimLine.start();
        cueBall.animation.frozen = false;
        shotRegistered = false;
        resetShot();
        invalidate(true);
        // A hint is shown in challenge mode for rule sets 0 and 1, or always for rule set 2, and
        // only while hintValue is non-zero. endTurnStart nulls hintAnimation, so a new one is
        // created on the next turn.
        if ((challengeMode && (ruleSet == 0 || ruleSet == 1) || ruleSet == 2) && hintValue != 0) {
            if (hintAnimation == null) {
                hintAnimation = new Animation();
            }
            hintAnimation.init(89, 0, 0, 1, 0, true);
            hintAnimation.value = (short) hintValue;
            hintAnimation.dirty = true;
        }
    }

    private void updateTurnStart(boolean focused) {
        // The state one below the top of the stack is updated first, so the table keeps animating
        // under this one. This needs stateDepth of at least 1.
        runState(stateStack[stateDepth - 1], 1, false);
        setSoftKeys(3, 1);
        if (suspended) {
            pushState(75);
            return;
        }
        if (focused) {
            updateTurnStatus();
            if (ballInHand && !isCommandActive(0)) {
                setSoftKeys(3, 1);
            }
            if (!hintsDisabled) {
                updateHints();
            }
            // stateStack[stateDepth] is the top of the stack, the state currently being run.
            if (challengeMode && playerTypes[currentPlayer] == -1 && hintAnimation != null && stateStack[stateDepth] == 9) {
                // Blink the hint on alternate frames
                if ((frameCounter & 1) == 0) {
                    hintAnimation.start();
                    return;
                }
                hintAnimation.stop();
            }
        }
    }

    private void endTurnStart() {
        shotInProgress = false;
        cueLocked = false;
        if (hintAnimation != null) {
            hintAnimation.stop();
            hintAnimation = null;
        }
        aimLine.stop();
        cueBall.animation.frozen = true;
        cue.animation.sequence = 1;
        invalidate(true);
    }

    private void startAiming() {
        invalidate(true);
        setSoftKeys(3, 1);
        initAimState();
    }

    private void updateAiming(boolean focused) {
        runState(stateStack[stateDepth - 1], 1, false);
        if (suspended) {
            pushState(75);
            return;
        }
        if (!isCommandActive(0)) {
            setSoftKeys(3, -1);
        }
        // Only one axis moves per frame, by 16384. The first held key in this order wins.
        if (isKeyHeld(keyMap[22])) {
            moveCursor(16384, 0);
        } else if (isKeyHeld(keyMap[21])) {
            moveCursor(-16384, 0);
        } else if (isKeyHeld(keyMap[19])) {
            moveCursor(0, -16384);
        } else if (isKeyHeld(keyMap[20])) {
            moveCursor(0, 16384);
        }
        if (focused) {
            // A change of player is only recorded on this frame. Player type 0 also goes through
            // state 65, and input is not read until the next frame.
            if (displayedPlayer != currentPlayer) {
                displayedPlayer = currentPlayer;
                if (playerTypes[displayedPlayer] == 0) {
                    turnChanged = true;
                    pushState(65);
                }
                return;
            }
            if (isKeyPressed(keyMap[1])) {
                onPause();
                pushState(26);
                return;
            }
            // Either key leaves aiming. The guide is hidden and the cue, aim line and cue ball are
            // unfrozen before returning to state 9.
            if (isKeyPressed(keyMap[7]) || isKeyPressed(keyMap[17])) {
                guideAnimation.stop();
                guideArrows[0].stop();
                guideArrows[1].stop();
                cue.animation.frozen = false;
                aimLine.frozen = false;
                cueBall.animation.frozen = false;
                guideVisible = false;
                shotRegistered = false;
                redrawAll = true;
                setState(9);
                return;
            }
            // guideLocked keeps showGuide from changing. The dirty flags force the guide to redraw
            // in its new state.
            if (isKeyPressed(keyMap[18]) && !guideLocked) {
                showGuide = !showGuide;
                guideAnimation.dirty = true;
                guideArrows[0].dirty = true;
                guideArrows[1].dirty = true;
            }
            if (isKeyPressed(keyMap[0])) {
                guideAnimation.stop();
                guideArrows[0].stop();
                guideArrows[1].stop();
                guideVisible = false;
                setState(17);
                return;
            }
        }
    }

    private void endAiming() {
        power = 0;
        cueBall.animation.dirty = true;
        invalidate(true);
        charging = false;
    }

    private void updateWaiting(boolean focused) {
        setSoftKeys(3, -1);
        runState(stateStack[stateDepth - 1], 1, false);
        if (suspended) {
            pushState(75);
            return;
        }
        cue.update();
        if (focused) {
            if (isKeyPressed(keyMap[0])) {
                setState(17);
                return;
            }
            if (isKeyPressed(keyMap[1])) {
                onPause();
                pushState(26);
                return;
            }
        }
    }

    private void startPowerSelect() {
        aimPaused = false;
        setSoftKeys(3, -1);
        powerBar.frozen = false;
        powerBar.start();
        cue.animation.sequence = 5;
        powerRising = true;
        power = 0;
        cue.update();
        invalidate(true);
    }

    private void updatePowerSelect(boolean focused) {
        setSoftKeys(3, 1);
        runState(stateStack[stateDepth - 1], 1, false);
        if (suspended) {
            pushState(75);
            return;
        }
        // aimPaused is set just before the pause state is pushed. On the first frame back, the
        // meter and cue are restarted.
        if (aimPaused) {
            setSoftKeys(-1, 1);
            aimPaused = false;
            powerBar.start();
            cue.animation.frozen = false;
        }
        if (focused) {
            if (isKeyPressed(keyMap[0])) {
                turnSkipped = true;
                finishTurn();
                return;
            }
            if (isKeyPressed(keyMap[1])) {
                aimPaused = true;
                powerBar.stop();
                cue.animation.frozen = true;
                onPause();
                pushState(26);
                return;
            }
            if (isKeyPressed(keyMap[7])) {
                power = 0;
                cue.update();
                redrawAll = true;
                // Backing out goes to state 10 once a shot is registered. Otherwise the turn ends.
                if (shotRegistered) {
                    cueBall.animation.frozen = true;
                    setState(10);
                    return;
                }
                finishTurn();
                return;
            }
        }
        cue.update();
        updatePowerMeter();
        // charging is cleared every frame after the meter update.
        shotPower = power;
        charging = false;
    }

    private static void endPowerSelect() {
        setSoftKeys(-1, -1);
        cue.animation.sequence = 1;
        charging = false;
    }

    private static void startCueStrike() {
        powerBar.frozen = false;
        // The powerShot threshold is inclusive: a shotPower of exactly 13108 counts. endCueStrike
        // clears the flag.
        if (shotPower >= 13108) {
            powerShot = true;
        }
        powerPaused = false;
        cue.animation.sequence = 4;
    }

    private void updateCueStrike(boolean focused) {
        setSoftKeys(3, -1);
        runState(stateStack[stateDepth - 1], 1, false);
        if (suspended) {
            pushState(75);
            return;
        }
        // On returning from pause, this restores the strike sequence and the unfrozen meter that
        // were changed before state 26 was pushed.
        if (powerPaused) {
            cue.animation.sequence = 4;
            powerBar.frozen = false;
            powerPaused = false;
        }
        cue.update();
        if (focused) {
            if (isKeyPressed(keyMap[1])) {
                powerPaused = true;
                cue.animation.sequence = 0;
                powerBar.frozen = true;
                onPause();
                pushState(26);
                return;
            }
            // The strike happens once cueDistance reaches 90112. A power of 8192 or less clears
            // effectType. Effect 8 is set only above 15485, for player type -1 in challenge mode
            // and when the shot is not fouled.
            if (cueDistance <= 90112) {
                if (power > 8192) {
                    if (playerTypes[currentPlayer] == -1 && challengeMode && power > 15485 && !shotFouled) {
                        effectType = 8;
                        effectTimer = 5;
                    }
                } else {
                    effectType = 0;
                }
                if (!challengeMode) {
                    setState(20);
                    return;
                }
                setState(21);
                return;
            }
        }
    }

    private static void endCueStrike() {
        power = 0;
        cue.animation.sequence = 10;
        aimLine.stop();
        aimLine.frozen = false;
        powerTimer = 750;
        redrawAll = true;
        powerShot = false;
    }

    private void startShot() {
        prepareShot();
    }

    private void updateShot(boolean focused) {
        setSoftKeys(3, -1);
        runState(stateStack[stateDepth - 1], 1, false);
        if (suspended) {
            pushState(75);
            return;
        }
        if (shotPaused) {
            shotPaused = false;
            powerBar.frozen = false;
        }
        cue.update();
        // Sequence 9 is chosen only at exactly 90112. Beyond strikeDistance, sequence 8 is used.
        if (cueDistance == 90112) {
            cue.animation.sequence = 9;
        } else if (cueDistance > strikeDistance) {
            cue.animation.sequence = 8;
        }
        if (focused) {
            if (isKeyPressed(keyMap[1])) {
                shotPaused = true;
                powerBar.frozen = true;
                powerBar.stop();
                onPause();
                pushState(26);
                return;
            }
            // A replayDelay of -1 turns recording off. At most 3 sequence steps are recorded, one
            // each time replayTimer runs out, and the timer is then reset to 50.
            if (replayDelay != -1 && !challengeMode && replayLength != 3) {
                if (replayTimer <= 0) {
                    if (replayLength < 3) {
                        if (replayLength == 0) {
                            beginSequence();
                        }
                        addSequenceStep();
                    }
                    replayTimer = 50;
                    return;
                }
                for (int i = 0; i < 2; i++) {
                    // Playback is stepped twice per frame. A negative timer ends the frame early.
                    replayTimer = Ball.stepPlayback(Ball.replayData, replayTimer, true);
                    if (replayTimer < 0) {
                        return;
                    }
                }
            } else if (cueDistance > strikeDistance) {
                savedAimAngle = aimAngle;
                setState(19);
                return;
            }
        }
    }

    private static void startReplay() {
        setSoftKeys(-1, -1);
        simulationRunning = true;
        inputLocked = true;
        setBallVisible(cueBall, false);
        replayIndex = 0;
        setSpriteFlags(false, true, false, false);
        replayPaused = false;
    }

    private void updateReplay(boolean focused) {
        runState(stateStack[stateDepth - 1], 1, false);
        if (suspended) {
            pushState(75);
            return;
        }
        // On returning from pause, only balls that are still on the table are unfrozen. Potted
        // balls stay frozen.
        if (replayPaused) {
            needsFullRepaint = true;
            replayPaused = false;
            cue.animation.frozen = false;
            for (int i = 0; i < 16; i++) {
                if (!balls[i].potted) {
                    balls[i].animation.frozen = false;
                }
            }
            invalidate(true);
        }
        updateView();
        cue.animation.stop();
        if (focused) {
            if (replayDelay != -1 && !challengeMode) {
                // Before any step is played back, the balls are simulated for 50 per frame while
                // replayDelay counts down.
                if (replayDelay > 0) {
                    Ball.simulate(50);
                    cue.update();
                    replayDelay--;
                    return;
                }
                if (replayIndex < replayLength) {
                    if (replayIndex == 0) {
                        // The whole 32-entry recording is copied once, at the first step. Later
                        // steps read playbackBuffer, so recordBuffer can change without affecting
                        // what is played.
                        System.arraycopy(recordBuffer, 0, playbackBuffer, 0, 32);
                        // The same effect 8 with timer 5 is set as at the strike, here triggered
                        // by cue ball speed at or above 9780.
                        if (cueBall.speed >= 9780) {
                            effectType = 8;
                            effectTimer = 5;
                        }
                    }
                    playSequenceStep();
                    return;
                }
                // After the last step, every ball is returned to its savedState and the aim angle
                // stored in updateShot is restored, so the real shot starts from the same layout.
                for (Ball ball = Ball.first; ball != null; ball = ball.next) {
                    ball.restoreState(ball.savedState);
                }
                endSequence();
                aimAngle = savedAimAngle;
                setState(21);
                return;
            }
            setState(21);
            return;
        }
    }

    private static void endReplay() {
        simulationRunning = false;
        inputLocked = false;
    }

    private void startChallenge() {
        shotRegistered = false;
        turnPaused = false;
        tableReady = true;
        aimLine.stop();
        powerBar.stop();
        gameMode = 3;
        loadResource(59);
        resetTable();
        rackBalls();
        setVector(tempVector, 0, 0);
        showGuide = false;
        linkActive = false;
        challengeMode = true;
        ghostBall.placeAt(0, 0);
        aimAngle = 0;
        shotPower = 0;
        power = 0;
        setSoftKeys(-1, -1);
        invalidate(true);
    }

    private void updateChallengeTurn(boolean focused) {
        if (turnPaused) {
            turnPaused = false;
            setSoftKeys(-1, -1);
        }
        updateDialog();
        cue.update();
        if (focused) {
            if (displayedPlayer != currentPlayer) {
                displayedPlayer = currentPlayer;
                if (playerTypes[displayedPlayer] == 0) {
                    pushState(65);
                }
                return;
            }
            // Player type 0 goes through state 65 once per turn before the turn is routed.
            // turnAcknowledged blocks a repeat.
            if (!turnAcknowledged) {
                if (playerTypes[displayedPlayer] == 0) {
                    turnChanged = true;
                    pushState(65);
                }
                turnAcknowledged = true;
                return;
            }
            // A skipped turn goes to state 19. Otherwise player type -1 goes to state 16 and every
            // other type to 44.
            if (!turnSkipped) {
                clearKeys();
                if (playerTypes[currentPlayer] == -1) {
                    turnPaused = true;
                    pushState(16);
                    return;
                }
                turnPaused = true;
                pushState(44);
                return;
            }
            turnPaused = true;
            pushState(19);
            return;
        }
    }

    private static void startTurnEnd() {
        setSoftKeys(-1, -1);
        cue.animation.stop();
        aimLine.stop();
    }

    private void startFoulCheck() {
        setSoftKeys(-1, -1);
        ballPlaced = false;
        beginPlacement();
    }

    private void updateTurnEnd(boolean focused) {
        updateDialog();
        if (focused) {
            if (gameFinished) {
                pushState(65);
                return;
            }
            if (displayedPlayer != currentPlayer) {
                displayedPlayer = currentPlayer;
                if (playerTypes[displayedPlayer] == 0) {
                    turnChanged = true;
                    pushState(65);
                }
                return;
            }
            if (respotPending) {
                int[] oldPosition = new int[2];
                int step = 180224;
                // Each call respots at most one ball and then returns. The loop scans from 15 down
                // to 1, so index 0 is never respotted and the highest set bit of respotMask is
                // handled first. Clearing that bit before pushState(58) means the next pass picks
                // the next ball. Once no bit is left, collisions are reset and respotPending is
                // cleared.
                for (int index = 15; index > 0; index--) {
                    if ((respotMask >> index & 1) != 0) {
                        Ball ball = balls[index];
                        int spotY = -1310720;
                        setVector(oldPosition, ball.x, ball.y);
                        ball.x = 1785856;
                        ball.y = spotY;
                        // Step along the spot line until the ball no longer overlaps another
                        while (Ball.overlapsAny(ball)) {
                            ball.y += step;
                            // Worked numbers: from the spot at -1310720, y goes up by 180224
                            // through -1130496, -950272, -770048, -589824 and -409600. The next
                            // value, -229376, passes -401408, so the search jumps to -1490944,
                            // reverses the step and keeps decreasing from there.
                            if (ball.y >= -401408) {
                                ball.y = -1490944;
                                step = -step;
                            }
                        }
                        ball.offTable = false;
                        ball.potted = false;
                        ball.collider = null;
                        ball.status = 3;
                        ball.animation.setMode(2);
                        setVector(ball.restPosition, ball.x, ball.y);
                        // restPosition keeps the free spot that was found, while the ball itself
                        // goes back to its previous coordinates before state 58 takes over with
                        // placementState -1.
                        ball.placeAt(oldPosition[0], oldPosition[1]);
                        placedBall = ball;
                        placementState = -1;
                        respotMask &= ~(1 << index);
                        pushState(58);
                        return;
                    }
                }
                Ball.resetCollisions();
                respotPending = false;
            }
            if (scratched && !challengeMode) {
                placedBall = cueBall;
                // A scratch outside challenge mode always gives ball in hand. ballPlaced then
                // decides, in the block below, whether placement still has to happen.
                placementState = playerTypes[currentPlayer] == -1 ? 8 : 43;
                ballInHand = true;
            }
            if (ballInHand && !ballPlaced) {
                clearKeys();
                placedBall = cueBall;
                placementState = playerTypes[currentPlayer] == -1 ? 8 : 43;
                // State 43 is pushed by hand and run with argument 0 directly instead of going
                // through pushState. stateStack holds only 8 entries and this push does no bounds
                // check.
                if (placementState == 43) {
                    stateDepth++;
                    stateStack[stateDepth] = 43;
                    runState(43, 0, false);
                    return;
                }
                // Player type -1 places the cue ball through state 58, starting from this fixed
                // rest position. Other types go to state 43.
                setVector(cueBall.restPosition, 1769472, -3915776);
                pushState(58);
                return;
            }
            if (!turnSkipped) {
                clearKeys();
                if (playerTypes[currentPlayer] == -1) {
                    pushState(9);
                    return;
                }
                pushState(44);
                return;
            }
            pushState(18);
            return;
        }
    }

    private void updateFoulCheck(boolean focused) {
        updateDialog();
        if (focused) {
            // An exit requested below sets exitReason to 1 before state 28, so this suspend check
            // does not override that exit.
            if (suspended && exitReason != 1) {
                pushState(75);
                return;
            }
            if (gameFinished) {
                pushState(65);
                return;
            }
            // The request is consumed here, so state 28 is pushed only once per request.
            if (exitRequested) {
                exitRequested = false;
                exitReason = 1;
                pushState(28);
                return;
            }
            if (displayedPlayer != currentPlayer) {
                displayedPlayer = currentPlayer;
                if (playerTypes[displayedPlayer] == 0) {
                    turnChanged = true;
                    pushState(65);
                }
                return;
            }
            if (respotPending) {
                int[] oldPosition = new int[2];
                int step = 180224;
                // Same respot search as in updateTurnEnd. Exactly one ball is handled per call,
                // and its bit is cleared before state 58 is pushed.
                for (int index = 15; index > 0; index--) {
                    if ((respotMask >> index & 1) != 0) {
                        Ball ball = balls[index];
                        int spotY = -1310720;
                        setVector(oldPosition, ball.x, ball.y);
                        ball.x = 1785856;
                        ball.y = spotY;
                        // Step along the spot line until the ball no longer overlaps another
                        while (Ball.overlapsAny(ball)) {
                            ball.y += step;
                            // When the rising search passes -401408, it jumps to -1490944 and from
                            // then on steps downward.
                            if (ball.y >= -401408) {
                                ball.y = -1490944;
                                step = -step;
                            }
                        }
                        ball.offTable = false;
                        ball.potted = false;
                        ball.collider = null;
                        ball.status = 3;
                        ball.animation.setMode(2);
                        setVector(ball.restPosition, ball.x, ball.y);
                        ball.placeAt(oldPosition[0], oldPosition[1]);
                        placedBall = ball;
                        placementState = -1;
                        respotMask &= ~(1 << index);
                        pushState(58);
                        return;
                    }
                }
                Ball.resetCollisions();
                respotPending = false;
            }
            if (ballInHand && !ballPlaced) {
                placedBall = cueBall;
                placementState = 8;
                pushState(58);
                return;
            }
            if (!turnSkipped) {
                clearKeys();
                pushState(9);
                return;
            }
            pushState(18);
            return;
        }
    }

    private static void startRolling() {
        effectTimer = 0;
        rollingPaused = false;
        setSoftKeys(3, -1);
        simulationRunning = true;
        inputLocked = true;
        Ball.resetCollisions();
        shotLogged = false;
        if (challengeMode) {
            redrawAll = true;
            aimAngle = 0;
            pottedCount = 0;
            setBallVisible(cueBall, false);
            setSpriteFlags(false, true, false, false);
        }
        shotStarted = false;
        ballInHand = false;
    }

    private void updateRolling(boolean focused) {
        runState(stateStack[stateDepth - 1], 1, false);
        if (suspended) {
            pushState(75);
            return;
        }
        updateView();
        if (rollingPaused) {
            rollingPaused = false;
            for (int i = 0; i < 16; i++) {
                if (!balls[i].potted) {
                    balls[i].animation.frozen = false;
                }
            }
            powerBar.start();
            invalidate(true);
        }
        // Sequence 11 is shown for one frame only. It then falls back to 0 and stops.
        if (cue.animation.sequence == 11) {
            cue.animation.sequence = 0;
            cue.animation.stop();
        } else if (cue.animation.sequence != 0) {
            cue.update();
        }
        // movingCount is zeroed before each simulate call. The check below treats a zero after
        // that call as every ball being at rest.
        Ball.movingCount = 0;
        Ball.simulate(50);
        // Only one ball is bounds-checked per frame, chosen by the low four bits of frameCounter.
        // All 16 balls are covered once every 16 frames.
        int ballIndex = frameCounter & 0xf;
        Ball ball;
        // A ball outside the table bounds is taken out of play
        if (((ball = balls[ballIndex]).x + 90112 < 311296 || ball.x - 90112 > 3260416 || -ball.y + 90112 < 49152
                || -ball.y - 90112 > 5177344) && !ball.offTable) {
            // y is stored negated, so -y is what gets compared. A 90112 margin is applied on every
            // side. Example: x = 221183 gives 221183 + 90112 = 311295, which is below 311296, so
            // the ball is stopped and marked offTable. offTable also keeps the same ball from
            // being processed again.
            ball.offTable = true;
            ball.animation.stop();
            ball.velocity[0] = 0;
            ball.velocity[1] = 0;
            ball.speed = 0;
        }
        if (focused) {
            if (isKeyPressed(keyMap[1])) {
                rollingPaused = true;
                setSpriteFlags(true, true, false, false);
                powerBar.stop();
                onPause();
                pushState(26);
                return;
            }
            if (Ball.movingCount == 0) {
                setSpriteFlags(true, true, false, false);
                onBallsStopped();
                setState(22);
                return;
            }
        }
        // The banner is not advanced for matchType 1 or 3, or while bannerIndex is 0 or less.
        if (bannerAnimation != null && matchType != 1 && matchType != 3 && bannerIndex > 0 && !bannerTextAnimation.isFinished()) {
            updateBanner();
        }
    }

    private static void endRolling() {
        effectTimer = 0;
        simulationRunning = false;
        inputLocked = false;
        cue.animation.sequence = 0;
        cue.animation.stop();
        effectType = 0;
    }

    private void startResult() {
        resetResult();
        invalidate(true);
    }

    private void updatePopup(boolean focused) {
        if (suspended) {
            pushState(75);
            return;
        }
        // With no popup showing, the timer still counts down but nothing fires. Once one is
        // showing, only the first non-null animation in the order message, 6, 0, 1 is stopped when
        // the timer runs out.
        if (messageAnimation == null && popupAnimations[6] == null && popupAnimations[0] == null && popupAnimations[1] == null) {
            popupTimer -= frameTime;
        } else if (popupTimer > 0) {
            popupTimer -= frameTime;
            if (popupTimer <= 0) {
                if (messageAnimation != null) {
                    messageAnimation.stop();
                } else if (popupAnimations[6] != null) {
                    popupAnimations[6].stop();
                } else if (popupAnimations[0] != null) {
                    popupAnimations[0].stop();
                } else if (popupAnimations[1] != null) {
                    popupAnimations[1].stop();
                }
            }
        }
        updateDialog();
        // Stopping an animation leaves its reference non-null, so on the next focused frame
        // finishTurn runs, provided the timer has reached zero.
        if (focused && (messageAnimation != null || popupAnimations[6] != null || popupAnimations[0] != null || popupAnimations[1] != null) && popupTimer <= 0) {
            finishTurn();
            return;
        }
    }

    private void endPopup() {
        if (messageAnimation != null) {
            messageAnimation.stop();
        }
        if (popupAnimations[6] != null) {
            popupAnimations[6].stop();
        }
        if (popupAnimations[0] != null) {
            popupAnimations[0].stop();
        }
        if (popupAnimations[1] != null) {
            popupAnimations[1].stop();
        }
        popupPending = false;
        invalidate(true);
    }

    private void startFrameEnd() {
        if (!statsDisabled && !suppressStats) {
            updateStats();
        }
        // Each player has 4 slots in playerFlags, starting at currentPlayer << 2. Here the first
        // slot must equal 256 exactly, whereas updateFrameEnd only tests bit 0x100.
        if (gameMode != 3 && (ruleSet == 0 || ruleSet == 1) && playerFlags[(currentPlayer << 2) + 0] == 256 && playerGroups[currentPlayer] != 8) {
            playerGroups[currentPlayer] = 8;
        }
        bonusAvailable = computeBonus();
        invalidate(true);
    }

    private void updateFrameEnd(boolean focused) {
        runState(stateStack[stateDepth - 1], 1, false);
        if (popupPending) {
            if (linkActive && (matchType != 1 && matchType != 3)) {
                pushState(55);
                return;
            }
            popupPending = false;
        }
        if (focused) {
            if (displayedPlayer != currentPlayer) {
                displayedPlayer = currentPlayer;
                if (playerTypes[displayedPlayer] == 0) {
                    turnChanged = true;
                    pushState(65);
                }
                return;
            }
            // A pending flag is only cleared once bit 0x100 of the player's first flag slot is
            // set. The bonus branch is taken only when that is not the case.
            if (playerPending[currentPlayer] && (playerFlags[(currentPlayer << 2) + 0] & 0x100) != 0) {
                playerPending[currentPlayer] = false;
            } else if (matchType == 4 && bonusAvailable && bonusPoints > 0) {
                bonusAvailable = false;
                invalidate(true);
            }
            if (gameMode == 3) {
                tableReady = true;
                if (!linkActive && !ghostBallPlaced) {
                    ghostBallPlaced = true;
                    // The ghost ball is set once per game, at 180224 + 16384 = 196608 to the right
                    // of the cue ball. ghostBallPlaced guards against doing it again.
                    ghostBall.placeAt(cueBall.x + 180224 + 16384, cueBall.y);
                    loadResource(59);
                    ghostBall.update();
                    ghostBall.potted = false;
                    ghostBall.offTable = false;
                    ghostBall.animation.start();
                    resetTable();
                    cue.animation.start();
                    finishTurn();
                    return;
                }
            }
            if (winner != 0) {
                setState(6);
                return;
            }
            if (!gameFinished) {
                finishTurn();
                return;
            }
        } else if (isKeyPressed(keyMap[7])) {
            pushState(28);
            return;
        }
    }

    private static void endFrameEnd() {
        cueDistance = 131072;
        turnSkipped = false;
        bonusAvailable = false;
    }

    private static void startMatchEnd() {
        setSoftKeys(-1, -1);
        cue.animation.sequence = 1;
        // matchType 2 swaps which player index is paired with winner 1 and winner 2. Example:
        // matchType 0 with currentPlayer 0 and winner 1 gives 0, and so does matchType 2 with
        // currentPlayer 1 and winner 1. Every other combination, including winner 0, gives 1.
        if (currentPlayer == (matchType == 2 ? 1 : 0) && winner == 1 || currentPlayer == (matchType == 2 ? 0 : 1) && winner == 2) {
            resultIndex = 0;
            return;
        }
        resultIndex = 1;
    }

    private void updateMatchEnd(boolean focused) {
        if (popupPending) {
            if (linkActive && matchType != 5) {
                pushState(55);
                return;
            }
            popupPending = false;
        }
        if (focused) {
            if (gameMode == 3) {
                redrawAll = true;
                if (winner == 1) {
                    showResult();
                    returnToState(4);
                    return;
                }
                prepareRematch();
                setState(3);
                return;
            }
            if (matchType != 1 && matchType != 3) {
                // matchType 2 reverses the meaning of resultIndex, matching the swap made in
                // startMatchEnd. With it, resultIndex 1 leads to state 7.
                if (resultIndex == 0 && matchType != 2 || resultIndex == 1 && matchType == 2) {
                    finishTurn();
                    setState(7);
                    return;
                }
                finishTurn();
                setState(61);
                return;
            }
            // For matchType 1 and 3, state 7 is entered without calling finishTurn first.
            if (resultIndex == 0) {
                setState(7);
                return;
            }
            finishTurn();
            setState(61);
            return;
        }
    }

    private static void endMatchEnd() {
        cue.animation.stop();
        clearTable();
        resetMatch();
    }

    private void startMenuPrompt() {
        invalidate(true);
        setSoftKeys(2, -1);
        initMenu();
    }

    private void updateMenuPrompt(boolean focused) {
        if (suspended) {
            pushState(75);
            return;
        }
        // Any newly pressed key or a pointer press continues
        if (focused && ((keys & ~previousKeys) != 0 || isPointerPressed())) {
            promptAnimations[0].stop();
            switch (matchType) {
                case 0:
                case 1:
                    gameFinished = true;
                    displayedPlayer = 1;
                    pushState(65);
                    return;
                case 2:
                case 3:
                    resetMatch();
                    exitReason = 2;
                    pushState(28);
                    return;
                default:
                    break;
            }
        }
    }

    private static void endMenuPrompt() {
        if (musicState != 0) {
            stopMusic();
        }
        resetAudio();
    }
}
