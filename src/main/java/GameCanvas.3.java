import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All game state is static, so every method reads and writes one shared set of fields, and
 * stateFlags is used as a bitfield of pending events.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    private static final int ACTION_QUEUE_SIZE = 16;

    public static int score;
    static int keys;
    static int frameCounter = 0;
    static int[] animX = new int[ACTION_QUEUE_SIZE];
    static Ball activeLayer = null;
    static GameActor activeSprite;
    static Ball activeNode;
    static Ball frontSprite = null;
    static int ballCount2 = 0;
    static int angle;
    static int cursorY2;
    static int[] tileMap = null;
    static int animTick;
    static int scrollX;
    static int scrollY;
    static int cursorX2;
    static int stateFlags;
    static int cameraX3;
    static int dirtyFlags;
    static boolean gameOver;
    static int[] ballMask = new int[8];
    static int[] cueOffset = new int[2];
    static int animStep;
    static int animPhase;
    static boolean leftOpen;
    static boolean isReplaying;
    static Ball[] actors;
    static int eventType;
    static int comboTimer;
    static int altKeyCode;
    static boolean canCurve;
    static int bestScore;
    static boolean[] keyHeld = new boolean[2];
    static boolean enemyRetreat;
    static boolean cuePlaced;
    static byte spriteFlags;
    static int gameMode;
    static byte colorIndex;
    static boolean isTouched;
    static boolean canShoot;
    static boolean alarmRaised;
    static byte ballDirection;
    static byte aimDirection;
    static boolean cameraFollow;
    static boolean fadeIn;
    static Ball playerActor;
    static Ball enemyActor;
    static GameActor bufferLock;
    static int columnCount;
    static int pocketMode;
    static int holdTimer;
    static int hitX;
    static int altValidMask;
    static int hitWidth;
    static int hitCount;
    static boolean hitActive;
    static boolean bossIntro;
    static boolean boardLocked;
    static boolean bossVisible;
    static boolean armorBroken;
    static boolean hasGhostNear;
    static boolean quitPending;
    static int[][] colorTable = new int[2][4];
    static int colorIndex2;
    static boolean colorDirty;
    static boolean colorAnimating;
    static int fadeCount;
    static int comboCount;
    static Ball[] jointNodes = new Ball[6];
    static Ball[] actorPool = new Ball[ACTION_QUEUE_SIZE];
    static boolean autoFire;
    static Random random;
    static int fireCooldown;
    static int[] bestTimesFlag = new int[2];
    static int activePlayer;
    static int[] slotTypes = new int[2];
    static int currentItem;
    static boolean musicEnded;

    private static void loadLevel(int levelIndex) {
        // Every ball starts out homing and triggered with its actor unlisted. Only balls named in
        // the level data are untriggered again below, and only ids 0..15 lose homing.
        for (Ball ball = activeLayer; ball != null; ball = ball.slot) {
            ball.homing = true;
            ball.triggered = true;
            ball.actor.removeFromList();
        }
        int offset = 0;
        prepareLevel(levelIndex);
        loadResources(-1);
        byte[] data = getResourceBytes(levelIndex);
        offset++;
        // entry count, followed by six parallel byte columns of that length
        int count = data[0] & 0xff;
        for (int i = 0; i < count; i++) {
            byte frame = data[offset + count * 1];
            byte id = data[offset + count * 2];
            // x and y are unsigned 16-bit little-endian values, giving 0..65535 before the offsets
            // below are added.
            int x = (data[offset + count * 3] & 0xff) | (data[offset + count * 4] & 0xff) << 8;
            int y = (data[offset + count * 5] & 0xff) | (data[offset + count * 6] & 0xff) << 8;
            offset++;
            x += 19;
            y += 3;
            Ball ball;
            // Linear search with no null check, so every id in the data must match the index of
            // some ball in the activeLayer list, or this throws NullPointerException.
            for (ball = activeLayer; ball.index != id; ball = ball.slot) {}
            ball.triggered = false;
            ball.target = null;
            ball.strength = 3;
            if (id != 25 && id != 26) {
                ball.actor.frame = frame;
                ball.actor.pixelX = x;
                ball.actor.pixelY = y;
                ball.actor.subFrame = 0;
                ball.actor.tileWidth = 0;
                ball.actor.startTileStartY = -1;
            }
            if (id >= 0 && id <= 15) {
                // Positions are fixed point with 14 fractional bits and y negated. For example, x
                // = 100 becomes 1638400.
                ball.setPosition(x << 14, -y << 14);
                setVector(ball.prevLeft, x << 14, -y << 14);
                ball.homing = false;
            }
            if (id != 77) {
                ball.update();
            }
        }
    }

    /**
     * A ball is targetable only at animationSpeed 1, when not homing, and when it is not the
     * player's ball.
     */
    private static boolean isTargetable(Ball ball) {
        if (ball.animationSpeed == 1 &&
                !ball.homing && ball != playerActor)
            return true;
        else
            return false;
    }

    private static boolean flagOffscreenActors() {
        boolean allOut = false;
        for (int i = 15; i >= 0; i += -1) {
            // Balls already flagged in dirtyFlags or holding a target are never reflagged, so only
            // newly flagged balls make the result true.
            if (((dirtyFlags >> i) & 1) == 1 || actorPool[i].target != null) {
                continue;
            }
            Ball ball = actorPool[i];
            // Bounds are in units of 1 << 14. 90112 is 5.5 units, and the limits are 35 and 183
            // for x and 19 and 300 for negated y. A ball is flagged once it lies that margin
            // beyond any edge.
            if ((ball.posX + 90112) < 573440 ||
                    (ball.posX - 90112) > 2998272 ||
                    (-ball.posY + 90112) < 311296 ||
                    (-ball.posY - 90112) > 4915200) {
                // Index 0 is visited last, so this false overrides any true already set by higher
                // indices.
                if (i == 0) {
                    cameraFollow = true;
                    enemyRetreat = false;
                    if ((stateFlags & 0x1000) != 0) {
                        allOut = false;
                        continue;
                    }
                }
                dirtyFlags |= (1 << i);
                fadeIn = true;
                allOut = true;
            }
        }
        return allOut;
    }

    private static void update() {
        int currentPlayer = activePlayer;

        // Decremented every update. The stateFlags bit 2 branch below refills it to 1 or 2 once it
        // reaches 0 or less.
        colorIndex--;
        // Java's % keeps the sign of the dividend, so abs is needed to get the range 0..99.
        fireCooldown = Math.abs(random.nextInt() % 100);

        // Short-circuit evaluation means flagOffscreenActors, with its side effects, runs only
        // when bit 0 is clear and armorBroken is set.
        if (((stateFlags & 1) == 0 && armorBroken)
                && flagOffscreenActors()) {
            stateFlags |= 0x4202;
        }

        if ((stateFlags & 0x4000) != 0 && gameMode == 2) {
            cameraFollow = true;
            enemyRetreat = false;
            // Per-player count of consecutive updates with bit 0x4000 in mode 2. It resets to 0 on
            // any update without it, so the third consecutive update sets 0x608.
            if (++cueOffset[currentPlayer] == 3) {
                stateFlags |= 0x608;
                stateFlags |= 0x0200;
                stateFlags |= 0x0400;
                musicEnded = true;
            } else if ((stateFlags & 64) == 0) {
                stateFlags |= 0x0200;
            }

        } else {
            cueOffset[currentPlayer] = 0;
        }
        if ((stateFlags & 65536) != 0)
            canShoot = false;
        if ((stateFlags & 8) != 0) {
            if (spriteFlags != 3)
                musicEnded = true;
            aimDirection = 1;
        }
        if ((stateFlags & 16) != 0) {
            aimDirection = 2;
            if (spriteFlags != 3)
                musicEnded = true;
        }
        if ((stateFlags & 32) != 0) {
            aimDirection = 3;
        }

        if ((stateFlags & 1) != 0
                || (!bossIntro && (stateFlags & 65536) != 0)) {
            musicEnded = true;
            bossIntro = false;
            if (gameMode == 1)
                isTouched = true;
            cameraFollow = true;
            enemyRetreat = false;
            alarmRaised = true;

            // The player's position is saved before loadLevel can move it and restored afterwards.
            int[] lastPos = { playerActor.posX, playerActor.posY };

            if (gameMode == 0) {
                resetSequence();
                loadLevel(38);
            } else if (gameMode == 2) {
                loadLevel(44);
            }
            applyCushionSpin();
            randomizeDirections();
            resetTargets();
            playerActor.setPosition(lastPos[0], lastPos[1]);
            playerActor.actor.removeFromList();
        }
        if ((stateFlags & 64) != 0 || (stateFlags & 0x4000) != 0) {
            if (gameMode == 1)
                isTouched = true;
            cameraFollow = true;
            enemyRetreat = false;
            if ((stateFlags & 0x4000) != 0)
                musicEnded = true;
            if ((stateFlags & 4096) != 0) {
                musicEnded = true;
                cuePlaced = true;
            }
            if ((stateFlags & 64) != 0 && (stateFlags & 65536) == 0) {
                cuePlaced = true;
                musicEnded = true;
            }
        }
        if ((stateFlags & 0x80) != 0) {
            int currentPlayer2, nextPlayer2;
            // Bit 0x100 reverses which player is passed first to switchActive.
            if ((stateFlags & 0x100) != 0) {
                currentPlayer2 = 1 - activePlayer;
                nextPlayer2 = activePlayer;
            } else {
                currentPlayer2 = activePlayer;
                nextPlayer2 = 1 - activePlayer;
            }
            switchActive(currentPlayer2, nextPlayer2);
        }
        if (armorBroken && bossIntro && (gameMode == 0 || gameMode == 1)) {
            boolean p1Hit = true, p2Hit = true;
            for (Ball ball = activeLayer; ball != null; ball = ball.slot) {
                if (ball.animationSpeed == 1 && !ball.homing) {
                    // ballMask holds four ints per player, starting at player << 2. Entry +0 is
                    // tested against ball indices, and entry +1 against the selected index.
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << ball.index)) != 0)
                        p1Hit = false;
                    // Additive binds tighter than shift, so (1 - activePlayer << 2) is ((1 -
                    // activePlayer) << 2), which is the other player's slot group.
                    if ((ballMask[(1 - activePlayer << 2) + 0] & (1 << ball.index)) != 0)
                        p2Hit = false;
                }
            }
            // When no live ball in a player's mask remains, both of that player's masks become bit
            // 8 (256), and slotTypes becomes 8.
            if (p1Hit && (stateFlags & 8) == 0 && (stateFlags & 16) == 0) {
                keyHeld[activePlayer] = true;
                ballMask[(activePlayer << 2) + 1] = 256;
                ballMask[(activePlayer << 2) + 0] = 256;
                slotTypes[activePlayer] = 8;
            }
            if (p2Hit && (stateFlags & 16) == 0 && (stateFlags & 8) == 0) {
                keyHeld[1 - activePlayer] = true;
                ballMask[((1 - activePlayer) << 2) + 1] = 256;
                ballMask[((1 - activePlayer) << 2) + 0] = 256;
                slotTypes[1 - activePlayer] = 8;
            }
        }
        if ((stateFlags & 2) != 0) {
            fadeCount = 0;
            if (colorIndex <= 0) {
                bufferLock.removeFromList();
                resetSprites();
                bufferLock.addToList();
                if (gameMode == 1 && armorBroken && (stateFlags & 262144) != 0) {
                    colorIndex = 2;
                } else {
                    colorIndex = 1;
                }
            }
        } else {
            fadeCount++;
            if (colorIndex <= 0)
                colorIndex = 1;
        }
        // armorBroken is recomputed each update as the inverse of bit 0x800.
        if ((stateFlags & 2048) != 0)
            armorBroken = false;
        else
            armorBroken = true;
        if ((stateFlags & 131072) != 0 && gameMode == 2) {
            autoFire = true;
            byte oldDirection = ballDirection;
            ballDirection = pickColorIndex();
            if (bossIntro) {
                if (oldDirection != ballDirection || ballDirection == 1) {
                    ballMask[(activePlayer << 2) + 1] = 1 << ballDirection;
                    ballMask[((1 - activePlayer) << 2) + 1] = 1 << ballDirection;
                }
            } else {
                if (oldDirection != ballDirection || ballDirection == 1) {
                    ballMask[(activePlayer << 2) + 1] = 1 << ballDirection;
                    ballMask[((1 - activePlayer) << 2) + 1] = 1 << ballDirection;
                }
            }
        }
        if (bestTimesFlag[currentPlayer] == -1
                && (gameMode == 2 || (stateFlags & 0x2000) != 0)
                && (stateFlags & 0x0002) == 0 && comboCount > 0
                && bossIntro
                && (stateFlags & 0x10) == 0
                && (stateFlags & 8) == 0
                && spriteFlags != 3 && spriteFlags != 5) {
            int medalType = 0;
            currentItem = -1;
            // colorTable row 0 counts and row 1 points. For example, comboCount 4 adds 3 and 1500,
            // and sets currentItem to 2.
            if (comboCount > 1) {
                colorTable[0][3] += comboCount - 1;
                colorTable[1][3] += (comboCount - 1) * 500;
                currentItem = comboCount - 2;
                musicEnded = true;
            }
            if (fadeCount > 1) {
                // Exactly 2 gives +2 and +200. Any larger fadeCount gives only +1 and +100.
                if (fadeCount == 2) {
                    colorTable[0][2] += 2;
                    colorTable[1][2] += 200;
                } else {
                    colorTable[0][2]++;
                    colorTable[1][2] += 100;
                }
            }
            if (colorDirty) {
                colorTable[0][0]++;
                colorTable[1][0] += 100;
            }
            if (colorAnimating) {
                colorTable[0][1]++;
                colorTable[1][1] += 200;
            }
        } else {
            resetComboState();
        }
        // Both branches return, so the tail below runs only when this condition fails.
        if ((stateFlags & 32768) == 0 && (stateFlags & 1) == 0
                && (bossIntro || (stateFlags & 262144) == 0)) {
            bossIntro = true;
            if (gameMode == 0 || gameMode == 2)
                isTouched = false;
            if (quitPending && gameMode == 2) {
                quitPending = false;
                if ((stateFlags & 64) != 0) {
                    hasGhostNear = false;
                    return;
                }
                hasGhostNear = true;
            }
            return;
        }
        if (gameMode != 2) {
            bossIntro = false;
        } else {
            bossIntro = true;
            isTouched = false;
        }
        if (gameMode == 1)
            isTouched = true;
        cameraFollow = true;
        enemyRetreat = false;
    }

    private static boolean isMenuStage() {
        // True only for hitWidth 1 through 5.
        if (hitWidth >= 1 && hitWidth <= 5)
            return true;
        else
            return false;
    }

    private static void configureStage() {
        // hitX is a ball-index bitmask, where -1 allows every index. For example, 15872 is bits
        // 9..13, 510 is bits 1..8, and 66 is bits 1 and 6.
        hitX = -1;
        // altValidMask -1 accepts every index. 17 is bits 0 and 4, 7 is bits 0..2, and 49 is bits
        // 0, 4 and 5.
        altValidMask = -1;
        // hitCount defaults to 1 for every stage that does not set it.
        hitCount = 1;
        switch (hitWidth) {
            case 0:
                hitX = 256;
                break;
            case 1:
                hitCount = 3;
                break;
            case 2:
                hitCount = 5;
                break;
            case 3:
                hitCount = 10;
                break;
            case 4:
                hitCount = 5;
                hitX = 15872;
                break;
            case 5:
                hitCount = 8;
                hitX = 510;
                break;
            case 6:
            case 7:
            case 9:
                hitX = 12;
                break;
            case 8:
                hitX = 66;
                break;
            case 10:
                hitX = 16;
                altValidMask = 17;
                break;
            case 11:
                hitX = 2;
                altValidMask = 7;
                break;
            case 13:
                hitX = 48;
                altValidMask = 49;
                break;
            case 14:
                hitX = 8;
                break;
        }
        // Only player 0's +1 entry is written here.
        ballMask[1] = hitX;
    }

    private static int countActiveSlots() {
        int availableSlots = 0;
        // Runs for i = 0..16. Index 16 is counted only from animStep bit 16 outside mode 1,
        // because actorPool has only 16 entries.
        for (int i = 0; i <= ACTION_QUEUE_SIZE; i++) {
            if (((animStep >> i) & 1) != 0 && gameMode != 1) {
                availableSlots++;
            } else if (i < ACTION_QUEUE_SIZE) {
                // In mode 1 this counts only actors whose posY is at or below jointNodes[2].posY.
                // Other modes count set animStep bits.
                if (gameMode != 1 || actorPool[i].posY > jointNodes[2].posY)
                    continue;
                availableSlots++;
            }
        }
        return availableSlots;
    }

    private void resetTurnState() {
        stateFlags |= 0x0001;
        stateFlags |= 0x0200;
        // Mode 1 gets only bits 0x1 and 0x200.
        if (gameMode != 1) {
            stateFlags |= 0x0400;
            stateFlags |= 0x0002;
        }
        recordHistory(-1);
    }

    private static void checkTurnEnd() {
        if (gameMode == 1 && canShoot) {
            if (colorIndex == 2)
                colorIndex--;
            // 0x50242 sets bits 0x40000, 0x10000, 0x200, 0x40 and 0x2. colorIndex drops from 2 to
            // 1 first.
            stateFlags |= 0x50242;
        }
    }

    private void handleKey(int type, int phase) {
        switch (type) {
            case 0: {
                if (phase == 1) {
                    switch (spriteFlags) {
                        case 3: {
                            recordHistory(22);
                            return;
                        }
                        case 4: {
                            switch (gameMode) {
                                case 0: {
                                    if (!bossIntro)
                                        recordHistory(1);
                                    else if (gameOver)
                                        recordHistory(6);
                                    else
                                        recordHistory(11);
                                    return;
                                }
                                case 1: {
                                    if (!bossIntro)
                                        recordHistory(1);
                                    else if (gameOver)
                                        recordHistory(6);
                                    else
                                        recordHistory(11);
                                    return;
                                }
                            }
                        }
                        // other modes fall through to the stage check
                        case 5: {
                            if (hitWidth == 12)
                                recordHistory(19);
                            else
                                recordHistory(18);
                        }
                            break;
                    }
                } else if (phase == 0) {
                    // Releasing key type 0 clears every stateFlags bit and columnCount.
                    columnCount = 0;
                    stateFlags = 0;
                }
            }
                break;
            case 1: {
                if (phase == 1) {
                    checkActionKey();
                    break;
                } else if (phase == 0) {
                    resetMovement();
                    break;
                }
                break;
            }
            case 2: {
                if (phase == 1)
                    checkLeftKey();
                break;
            }
            case 3: {
                if (phase == 1)
                    checkRightKey();
                break;
            }
            case 4: {
                if (phase == 1)
                    checkConfirmKey();
                break;
            }
            case 6: {
                if (phase == 1) {
                    checkTurnEnd();
                    checkDownKey();
                } else if (phase == 0)
                    resetInputAndFlags();
                break;
            }
            case 7: {
                if (phase == 1) {
                    checkTurnEnd();
                    checkUpKey();
                }
                break;
            }
            case 8: {
                if (phase == 1)
                    checkBackKey();
                break;
            }
            case 9: {
                if (phase == 1)
                    checkSelectKey();
                break;
            }
            case 11: {
                if (phase == 1)
                    handleDrag();
                else if (phase == 0)
                    resetSelection2();
                break;
            }
            case 12: {
                if (phase == 1)
                    handleTurn();
                break;
            }
            case 13: {
                if (phase == 1)
                    handleSelect();
                else if (phase == 0)
                    stateFlags = 8192;
                break;
            }
            case 14: {
                if (phase == 1) {
                    handleMove();
                }
                break;
            }
            case 15: {
                if (phase == 1)
                    handleFire();
                break;
            }
            case 17: {
                if (phase == 1)
                    handleAim();
                break;
            }
            case 18: {
                if (phase == 1) {
                    handleTarget();
                    break;
                } else if (phase == 0) {
                    resetMenu();
                    break;
                }
                break;
            }
            case 19: {
                if (phase == 1)
                    checkGameOver();
                else if (phase == 0)
                    resetState();
                break;
            }
            case 20: {
                if (phase != 1)
                    break;
                checkMoveKey();
                break;
            }
            case 21: {
                if (phase == 1) {
                    checkPlacement();
                    break;
                } else if (phase == 0) {
                    clearState();
                    break;
                }
                break;
            }
            case 22: {
                if (phase == 1)
                    checkFireKey();
                else if (phase == 0)
                    clearInputState();
                break;
            }
        }
    }

    private void checkPlacement() {
        if (actors == null) {
            if (actorPool[3].homing
                    && (pocketMode != 1 || actorPool[1].homing)
                    && (pocketMode != 4 || holdTimer == 4)) {
                stateFlags |= 0x0008;
            } else {
                stateFlags |= 0x0010;
            }
            recordHistory(-1);
            return;
        }
        if (pocketMode != 2 && eventType == 256) {
            stateFlags |= 0x0010;
            recordHistory(-1);
            return;
        }
        // && binds tighter than ||, so the left group reads (pocketMode == 1 && comboTimer != 1)
        // || (pocketMode is neither 2 nor 1), and all other terms must also hold.
        if ((pocketMode == 1 && comboTimer != 1 || pocketMode != 2 && pocketMode != 1) && eventType == 1
                && comboTimer != 3 && !bossVisible) {
            stateFlags |= 0x0010;
            recordHistory(-1);
            return;
        }
        if (pocketMode == 2 && !canShoot) {
            canShoot = false;
            stateFlags |= 0x0010;
            recordHistory(-1);
            return;
        }
        if (eventType == 2 && comboTimer == 0) {
            stateFlags |= 0x0010;
            recordHistory(-1);
            return;
        }
        if (eventType == 128 && comboTimer == 0) {
            stateFlags |= 0x0010;
            recordHistory(-1);
            return;
        }
        if (eventType == 1) {
            bossVisible = true;
        }
    }

    private static void clearState() {
        boardLocked = false;
        bossVisible = false;
        stateFlags = 0;
        stateFlags |= 0x2000;
    }

    private void handleSelect() {
        checkTurnEnd();
        if (boardLocked) {
            stateFlags |= 0x0010;
            recordHistory(-1);
        } else if (actors == null) {
            // Selection fails while any targetable ball other than enemyActor is still in the
            // active player's mask.
            for (Ball ball = activeLayer; ball != null; ball = ball.slot) {
                if (isTargetable(ball) && ball != enemyActor &&
                        (ballMask[(activePlayer << 2) + 0] & (1 << ball.index)) != 0) {
                    stateFlags |= 0x0010;
                    recordHistory(-1);
                    return;
                }
            }

            if ((stateFlags & 0x10000) != 0 && gameMode == 1) {
                stateFlags &= ~0x200;
                stateFlags &= ~0x0002;
                stateFlags |= 0x0010;
            } else {
                stateFlags |= 0x0008;
            }
            recordHistory(-1);
        } else if (eventType == 2 && comboTimer == 0) {
            stateFlags |= 0x0010;
            recordHistory(-1);
        }
    }

    private void handleFire() {
        if (actors == null) {
            // 0x41642 sets bits 0x40000, 0x1000, 0x400, 0x200, 0x40 and 0x2.
            stateFlags |= 0x41642;
            recordHistory(-1);
        } else if (eventType == 2 && (ballMask[(activePlayer << 2) + 0] & (1 << comboTimer)) != 0) {
            stateFlags |= 0x2000;
        } else if (eventType == 2 && comboTimer == 8) {
            stateFlags |= 0x10;
            recordHistory(-1);
        }
    }

    private void handleMove() {
        checkTurnEnd();
        if (actors == null) {
            stateFlags |= 0x40042;
            if (gameMode == 1)
                stateFlags &= ~0x10000;
            recordHistory(-1);
        } else if (eventType == 2) {
            if (comboTimer == 8) {
                stateFlags |= 0x10;
                stateFlags &= ~0x200;
                stateFlags &= ~0x400;
                stateFlags &= ~0x0002;
                recordHistory(-1);
            } else if ((ballMask[(activePlayer << 2) + 0] & (1 << comboTimer)) != 0)
                stateFlags |= 0x2000;
        }
    }

    private void handleAim() {
        if (actors == null) {
            stateFlags |= 0x0002;
            recordHistory(-1);
        } else {
            // 0x78 matches event types with bit 8, 16, 32 or 64 set.
            if ((eventType & 0x78) != 0)
                animStep |= 1 << comboTimer;
            if (eventType == 2) {
                if (comboTimer == 0) {
                    if (colorIndex == 2)
                        colorIndex--;

                    recordHistory(14);
                } else if (comboTimer == 8) {
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << comboTimer)) != 0)
                        stateFlags |= 0x8;
                    else
                        stateFlags |= 0x10;
                    recordHistory(-1);
                } else {
                    stateFlags |= 0x2000;
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << comboTimer)) != 0)
                        recordHistory(12);
                }
            }
        }
    }

    private void handleTurn() {
        checkTurnEnd();
        if (actors == null) {
            if (boardLocked) {
                if (colorIndex == 1)
                    stateFlags |= 0x44200;
                stateFlags |= 0x0002;
            } else if (canShoot && gameMode == 1)
                stateFlags |= 0x44200;
            recordHistory(-1);
        } else {
            if ((eventType & 0x78) != 0)
                animStep |= 1 << comboTimer;
            if (eventType == 2) {
                animPhase |= 1 << comboTimer;
                if (comboTimer == 0) {
                    if (colorIndex == 2)
                        colorIndex--;
                    recordHistory(14);
                } else if (comboTimer == 8) {
                    stateFlags |= 0x10;
                    recordHistory(-1);
                }
            }
        }
    }

    private void handleDrag() {
        checkTurnEnd();
        if (actors == null) {
            if (gameMode == 1 && (stateFlags & 0x40000) != 0)
                stateFlags |= 0x44000;
            // Read as !bossVisible || (animStep == 0 && animPhase == 0).
            if (colorIndex == 1 && (!bossVisible || animStep == 0 && animPhase == 0))
                stateFlags |= 0x44200;
            stateFlags |= 0x0002;
            recordHistory(-1);
        } else {
            if ((eventType & 0x78) != 0)
                animStep |= 1 << comboTimer;
            if (eventType == 2) {
                animPhase |= 1 << comboTimer;
                if (comboTimer == 0) {
                    if (colorIndex == 2)
                        colorIndex--;
                    recordHistory(14);
                } else if (comboTimer == 8) {
                    recordHistory(13);
                } else {
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << comboTimer)) != 0) {
                        stateFlags |= 0x2000;
                        recordHistory(12);
                    } else {
                        recordHistory(17);
                    }
                }
            } else if (eventType == 128 && comboTimer == 0) {
                if (colorIndex == 2)
                    colorIndex--;
                recordHistory(15);
            } else if (eventType == 1 && !bossVisible) {
                animStep = 0;

                bossVisible = true;
                // A comboTimer of 0 falls back to altKeyCode. The board locks when that index is
                // not in the active player's +1 mask.
                colorIndex2 = comboTimer;
                if (colorIndex2 == 0)
                    colorIndex2 = altKeyCode;

                boardLocked = (ballMask[(activePlayer << 2) + 1] & (1 << colorIndex2)) == 0;

                if (boardLocked) {
                    if (colorIndex == 1 || gameMode == 0) {
                        stateFlags |= 0x44200;
                        stateFlags |= 0x0002;
                    }
                }
            }
        }
    }

    private static void resetSelection2() {

        animStep = 0;
        animPhase = 0;
        bossVisible = false;
    }

    private void handleTarget() {
        if (actors == null) {
            // hitCount is decremented on every call before testing. With hitCount 3, the third
            // call reaches 0.
            hitCount--;
            int bit = 1;
            // Finds the lowest bit from 1 to 15 that is set in hitX and whose actorPool entry is
            // not homing. A result of 16 means none remain.
            for (; bit < 16 && ((hitX & (1 << bit)) == 0 || actorPool[bit].homing); bit++) ;
            if (bit == 16) {
                // Read as (hitWidth is neither 14 nor 2) || (leftOpen && !isReplaying).
                if ((hitWidth != 14 && hitWidth != 2) || leftOpen && !isReplaying) {
                    stateFlags |= 0x0008;
                } else {
                    stateFlags |= 0x0200;
                    stateFlags |= 0x0010;
                }
            } else {
                if (hitCount == 0) {
                    stateFlags |= 0x0200;
                    stateFlags |= 0x0010;
                } else {
                    if (hitWidth == 2 && (!leftOpen || isReplaying)) {
                        stateFlags |= 0x0200;
                        stateFlags |= 0x0010;
                    }
                    hitActive = true;
                }
            }
            recordHistory(-1);
            return;
        } else if (eventType == 2 && (hitX & (1 << comboTimer)) != 0) {
            // Whether the first actor's target is the expected joint node decides leftOpen versus
            // isReplaying, which handleTarget later reads when no targets remain.
            if ((hitWidth == 14 && actors[0].target == jointNodes[2]) ||
                    (hitWidth == 2 && actors[0].target != jointNodes[0] && actors[0].target != jointNodes[1]))
                leftOpen = true;
            else
                isReplaying = true;
        }

        if (eventType == 2 && comboTimer == 0) {
            stateFlags |= 0x0200;
            stateFlags |= 0x0010;
            recordHistory(-1);
        } else if (eventType == 128 && comboTimer == 0) {
            stateFlags |= 0x1200;
            stateFlags |= 0x0010;
            recordHistory(-1);
        } else {
            // When altValidMask is -1, every bit is set, so the mask tests never fail.
            if (eventType == 1 && altValidMask != 15 && ((altValidMask & (1 << comboTimer)) == 0 || (altValidMask & (1 << altKeyCode)) == 0)) {
                stateFlags |= 0x0200;
                stateFlags |= 0x0010;
                recordHistory(-1);
            }
        }
    }

    private static void resetMenu() {
        leftOpen = false;
        isReplaying = false;
        stateFlags = 0;
    }

}
