import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static int sharedValue;
    static int prevKeys;
    static int keys;
    static int queueHead;
    static int cursorX;
    static int cursorY;
    static int frameCounter = 0;
    static boolean isLoaded;
    static int[] keyQueue = new int[16];
    static int queueCount = 0;
    static int stepValue;
    static int stepLimit;
    static int[] pairValues = new int[2];
    static boolean optionEnabled;
    int[] cueOffset = new int[8];
    int cueIndex;
    static int savedIndex;
    static int savedCount;
    static Object[][] objectTable = new Object[60][5];
    static int tableSize;
    static int tableRow;
    static int tableColumn;
    static boolean flagCleared = false;
    static boolean inputLocked;
    static byte transitionMode;
    static boolean eventFlag;
    static boolean transitionPaused;
    static boolean bombDropped;
    static boolean stateFlag;
    static boolean autoRepeat = true;
    static int rangeStart;
    static int rangeEnd;
    static int rangeStep;
    static int rangeCount;
    static int resultMode;
    static int loadTotal;
    static int dataUsed;
    static int difficulty2;
    static int frameIndex;
    static int stageIndex;
    static boolean alarmRaised;
    static boolean cameraFollow;
    static boolean fireHeld2;
    static int[] aimVector = createVector(0, 0);
    static Ball controlSprite;
    static Ball playerActor;
    static Ball backLayer;
    static GameActor bombSprite;
    static GameActor ghostSprite;
    static boolean pauseFlag;
    static int savedMenuScroll;
    static int menuScroll;
    static int menuCursor;
    static int savedMenuCursor;
    static GameActor topSprite;
    static GameActor overlayButton;
    static GameActor overlayBar;
    static GameActor bottomSprite;
    static int regionX;
    static int regionY;
    static int regionWidth;
    static int regionHeight;
    static Ball[][] tileLayers = new Ball[75][2];
    static int gridRows;
    static int gridColumns;
    static int radialMode;
    static int shotSpeed;
    static boolean isHeld;
    static int holdTimer;
    static int radialCount;
    static boolean inRadius;
    static boolean eventPending;
    static boolean eventHandled;
    static int[][] cushionCurves;
    static boolean bossIntro;
    static boolean armorBroken;
    static boolean modeSwitched;
    static int fixedScale = 4096;
    static Ball[] actorPool = new Ball[16];
    static boolean spawnEnabled;
    static long gameStartMillis;
    static boolean redrawAll;
    static boolean isAtEnd;
    static boolean finished;
    static boolean isDirty;
    static int menuFrame;
    static boolean autoFire;
    static int[] keyMap = new int[33];
    static boolean menuReady;
    boolean running = true;
    static boolean confirmFlag;
    static boolean musicEnabled = false;
    static int screenOffsetX;
    static int screenOffsetY;
    static Image backBufferImage;
    static Graphics backBufferGraphics;
    volatile boolean repaintPending;
    static long startMillis = System.currentTimeMillis();
    long lastFrameMillis;
    static int elapsedTick;
    static int fpsLast;
    boolean debugEnabled = false;
    boolean debugOverlay;
    static Random random;
    long paintStartTime = 0L;
    static long lastPaintTime = 0L;
    static long lastTickMillis;
    int[] historyBuf = new int[8];
    int stackTop;
    static int currentSound = 0;
    static int currentLoops = -1;
    static int savedMenu = 1;
    static boolean fireReady;
    static int fireCooldown;
    static int musicPosition;
    static int[] bestTimes = new int[2];
    static int[] bestTimesFlag = new int[2];
    static int nextPlayer;
    static int lastSlot = -1;
    static GameActor[] panelSprites = new GameActor[GameConstants.PANEL_FRAMES.length];
    static GameActor buttonMain;
    static GameActor[] buttonSprites = new GameActor[GameConstants.BUTTON_FRAMES.length];
    static GameActor labelSpriteA;
    static GameActor labelSpriteB;
    static int fieldState;
    static GameActor highlightSprite;
    static GameActor[] buttonSprites2 = new GameActor[2];
    static GameActor[] itemSprites = new GameActor[GameConstants.ITEM_FRAMES.length];
    static GameActor coinSprite;
    static GameActor bagSprite;
    static GameActor focusSprite;
    static Image[] atlasImages = new Image[4];
    static int rightOffset = 0;
    static int leftOffset = 0;

    private void showSplash() {
        buttonSprites2[1].frame = GameConstants.BUTTON_FRAMES[1];
        buttonSprites2[1].refreshFrame();
        buttonSprites2[1].visible = true;
        buttonSprites2[1].attach();
        setDialogs(2, -1);
        setDirty(true);
        layoutButtons();
        refreshButtons();
        controlSprite.actor.detach();
        pauseFlag = false;
        waitMillis(2000L);
    }

    private void handleMode1Input(boolean active) {
        if (confirmFlag) {
            pushScreen(75);
        } else {
            // A newly pressed key is one set in keys but not in prevKeys. Any such key or a queued
            // event dismisses the splash button.
            if (isQueued() || (keys & ~prevKeys) != 0) {
                pauseFlag = true;
                buttonSprites2[1].detach();
            }

            if (active && ((keys & ~prevKeys) != 0 || pauseFlag)) {
                if (difficulty2 != 0 && difficulty2 != 1) {
                    resetSelection();
                    stageIndex = 0;
                    pushScreen(28);
                } else {
                    fieldState = 1;
                    isAtEnd = true;
                    pushScreen(65);
                }

            }
        }
    }

    private void cancelSelection(boolean active) {
        if (active) {
            // Exits the top screen and sets its slot to -1 but keeps stackTop, so the stack depth
            // is unchanged.
            dispatchAction2(historyBuf[stackTop], 2, false);
            historyBuf[stackTop] = -1;
            dispatchAction2(-1, 0, false);
        }
    }

    private static void showLogoScreen() {
        waitMillis(2000L);
        controlSprite.actor.detach();
        bombSprite.detach();
        releaseBall(playerActor);
        playerActor.actor.detach();
        resetStage();
    }

    private void updateModeSelect(boolean active) {
        updateLayout();
        if (active) {
            transitionMode = 8;
            screenOffsetX = 0;
            resetResultState();
            if (isQueued()) {
                popScreen();
                return;
            }
            switch (lastSlot) {
                case 1:
                    enterFirstSlot();
                    return;
                case 2:
                    enterSecondSlot();
                    return;
                case 3:
                    enterThirdSlot();
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTimer() {
        refreshFocus();
        focusSprite.detach();
        if (!fireReady) {
            // musicPosition counts down to 0 and never goes negative. bagSprite shows its value.
            if (musicPosition > 0) {
                --musicPosition;
            }

            if (musicPosition <= 0) {
                musicPosition = 0;
            }

            coinSprite.frame = 1;
            bagSprite.frame = musicPosition;
            setDirty(true);
        } else {
            // A cooldown of 15 makes checkFireInput return early until fireCooldown drops below
            // 15.
            fireCooldown = 15;
        }

        syncBall(playerActor);
        playerActor.actor.attach();
    }

    private void startLevelTransition() {
        setDialogs(2, -1);
        clearSelection();
        setDirty(true);
        transitionPaused = false;
        waitMillis(3000L);
    }

    private void updateVersusScreen(boolean active) {
        if (transitionPaused) {
            transitionPaused = false;
        }
        if (confirmFlag) {
            transitionPaused = true;
            pushScreen(75);
            return;
        }
        // slide the two portraits towards each other
        if (itemSprites[bestTimes[1]].x < 240) {
            itemSprites[bestTimes[0]].x -= 10;
            itemSprites[bestTimes[1]].x += 10;
        }
        if (active && (isKeyNewlyPressed(keyMap[6]) || isQueued())) {
            if (bestTimesFlag[1] != -1) {
                nextPlayer = 1;
            } else {
                nextPlayer = 0;
            }
            if (difficulty2 == 0) {
                swapScreen(4);
                return;
            }
            if (difficulty2 == 1 || difficulty2 == 3) {
                swapScreen(5);
                return;
            }
            if (difficulty2 == 2) {
                modeSwitched = true;
                swapScreen(3);
                return;
            }
        }
    }

    private void setupVersusScreen() {
        setDialogs(-1, -1);
        buttonSprites[2].detach();
        itemSprites[bestTimes[0]].setPosition(-160, 103);
        itemSprites[bestTimes[1]].setPosition(240, 103);
        itemSprites[bestTimes[0]].dirty = true;
        itemSprites[bestTimes[1]].dirty = true;
        itemSprites[bestTimes[0]].detach();
        itemSprites[bestTimes[1]].detach();
        refreshFocus();
        setDirty(true);
    }

    private void scrollPanelIn(boolean active, boolean done) {
        if (fieldState == 0) {
            // Slides 10 px per frame. rightOffset goes from 0 to 170 in 17 steps and is then
            // clamped to 160. leftOffset stops once it reaches -130, after 13 steps. A true done
            // argument finishes at once.
            rightOffset += 10;
            if (-160 + rightOffset > 0) {
                rightOffset = 160;
                done = true;
            }
        } else {
            leftOffset -= 10;
            if (240 + leftOffset <= 110) {
                done = true;
            }
        }

        clampScroll();
        refreshScroll();
        setDirty(true);
        if (active && done) {
            if (frameIndex != 0 || !isAtEnd) {
                if (!finished) {
                    swapScreen(64);
                    return;
                }
            }

            pushScreen(40);
        }

    }

    private void scrollPanelOut(boolean active, boolean done) {
        if (fieldState == 0) {
            // Reverse of scrollPanelIn: from 160, rightOffset reaches 0 in 16 steps. leftOffset
            // climbs back from -130 to 0 in 13 steps.
            rightOffset -= 10;
            if (-160 + rightOffset <= -160) {
                rightOffset = 0;
                done = true;
            }
        } else {
            leftOffset += 10;
            if (240 + leftOffset >= 240) {
                leftOffset = 0;
                done = true;
            }
        }

        clampScroll();
        refreshScroll();
        setDirty(true);
        if (active && done) {
            popScreen();
            if (historyBuf[stackTop] != 22) {
                openLeftPanel();
            }

        }
    }

    private void resetMenuState() {
        setDirty(true);
        setupMenu(3);
        setDialogs(0, -1);
        isLoaded = false;
        confirmFlag = false;
    }

    private void handleSkillInput(boolean active) {
        if (isKeyNewlyPressed(keyMap[2] | keyMap[3])) {
            updateLayout();
            updateHelpLabel();
            panelSprites[7].visible = true;
            panelSprites[8].visible = true;
            panelSprites[12].visible = true;
            panelSprites[13].visible = true;
            panelSprites[14].visible = true;
            panelSprites[7].attach();
            panelSprites[8].attach();
            panelSprites[12].attach();
            panelSprites[13].attach();
            panelSprites[14].attach();
            updateLayout();
        }

        if (active && isKeyNewlyPressed(keyMap[6])) {
            // When the screen below is 26, Back closes both levels.
            if (historyBuf[stackTop - 1] == 26) {
                popScreen();
            }

            popScreen();
        }

    }

    private void updateWaitingScreen() {
        setDialogs(-1, -1);
        panelSprites[7].detach();
        panelSprites[8].detach();
        panelSprites[12].detach();
        panelSprites[13].detach();
        panelSprites[14].detach();
        if (historyBuf[stackTop - 1] == 37) {
            if (musicEnabled) {
                playSound(0);
            } else {
                stopMusic();
            }
        }

    }

    private static void showLoadingOverlay() {
        saveDialogs();
        setDialogs(0, -1);
        // overlayBar is built on demand and released in exitResultScreen. The saveDialogs here is
        // undone by restoreDialogs there.
        if (overlayBar == null) {
            overlayBar = new GameActor(-1, -99);
        }

        overlayBar.configure(-11, 120, 240, 8, 2, false);
        overlayBar.layer = 0;
        overlayBar.attach();
        overlayButton.attach();
    }

    private void handleBackInput(boolean active) {
        if (active && isKeyNewlyPressed(keyMap[6])) {
            popScreen();
        }

    }

    private void exitResultScreen() {
        overlayButton.detach();
        confirmFlag = false;
        restoreDialogs();
        if (overlayBar != null) {
            overlayBar.detach();
            overlayBar = null;
        }

        if (!flagCleared) {
            playSoundLoops(currentSound, currentLoops);
        }

        // A full background redraw also happens when the screen below is 34.
        if (!flagCleared || historyBuf[stackTop - 1] == 34) {
            drawBackground(1, 0, 0);
            isDirty = true;
            redrawAll = true;
        } else {
            setDirty(true);
        }

    }

    private void beginImageLoading() {
        if (labelSpriteA == null) {
            labelSpriteA = new GameActor(5, 5);
        }

        labelSpriteA.configure(39, 74, 190, 0, 1, false);
        labelSpriteA.frame = 53;
        labelSpriteA.visible = true;
        labelSpriteA.attach();
        if (labelSpriteB == null) {
            labelSpriteB = new GameActor(5, 5);
        }

        labelSpriteB.configure(-34, 94, 160, 0, 1, false);
        labelSpriteB.frame = 0;
        labelSpriteB.visible = true;
        labelSpriteB.attach();
        placeActor(buttonMain, 170, 205, 0);
        setDialogs(-1, -1);
        updateLayout();
        dataUsed = 0;
        if (menuFrame == 32) {
            loadTotal = atlasImages.length;
        } else {
            loadTotal = GameConstants.ITEM_FRAMES.length;
        }

        stopMusic();
    }

    private void loadImageStep(boolean active) {
        if (menuFrame == 32) {
            // Each image opens and closes the archive itself. Entry numbers start at 1, so
            // atlasImages[0] comes from entry 1. A failed read is only logged and leaves the slot
            // null, so a later pass tries it again.
            if (atlasImages[dataUsed] == null) {
                try {
                    openArchive("/pak0");
                    byte[] data = readArchiveEntry(1 + dataUsed);
                    atlasImages[dataUsed] = Image.createImage(data, 0, data.length);
                    closeArchive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            loadResourcePage(dataUsed, 3);
        }

        ++dataUsed;
        if (active) {
            lastPaintTime = System.currentTimeMillis();
            int percent;
            // One resource per call, so percent is 100 * dataUsed / loadTotal in integer math.
            // With loadTotal 4 it reads 25, 50, 75, 100. loadTotal must be nonzero. The swap fires
            // on the step where dataUsed equals loadTotal.
            if ((percent = 100 * dataUsed / loadTotal) > 100) {
                percent = 100;
            }

            labelSpriteB.frame = percent;
            updateLayout();
            if (percent == 100) {
                swapScreen(menuFrame);
            }
        }

    }

    private static void disposeLoadScreen() {
        labelSpriteA.detach();
        labelSpriteB.detach();
        buttonMain.detach();
        confirmFlag = false;
        if (musicEnabled) {
            playSound(0);
        }

    }

    private void beginTextLoad() {
        if (labelSpriteA == null) {
            labelSpriteA = new GameActor(5, 5);
        }

        labelSpriteA.configure(39, 74, 190, 0, 1, false);
        labelSpriteA.frame = 53;
        labelSpriteA.visible = true;
        labelSpriteA.attach();
        if (labelSpriteB == null) {
            labelSpriteB = new GameActor(5, 5);
        }

        labelSpriteB.configure(-34, 94, 160, 0, 1, false);
        labelSpriteB.frame = 0;
        labelSpriteB.visible = true;
        labelSpriteB.attach();
        placeActor(buttonMain, 170, 205, 0);
        setDialogs(-1, -1);
        updateLayout();
        dataUsed = 0;
        // Gives 14 steps (10 + 1 + 3). Only the first four touch atlasImages; the rest just
        // advance the bar.
        loadTotal = 10;
        loadTotal++;
        loadTotal += 3;
        stopMusic();
    }

    private void loadImageStepPaged(boolean active) {
        if (menuFrame == 32) {
            // Steps at or past atlasImages.length only advance the bar, so the index stays in
            // range here.
            if (dataUsed < atlasImages.length && atlasImages[dataUsed] == null) {
                try {
                    openArchive("/pak0");
                    byte[] data = readArchiveEntry(1 + dataUsed);
                    atlasImages[dataUsed] = Image.createImage(data, 0, data.length);
                    closeArchive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (dataUsed < atlasImages.length && atlasImages[dataUsed] != null) {
            atlasImages[dataUsed] = null;
            System.gc();
        }

        updateLoadBar();
        ++dataUsed;
        if (active) {
            lastPaintTime = System.currentTimeMillis();
            int percent;
            if ((percent = 100 * dataUsed / loadTotal) > 100) {
                percent = 100;
            }

            labelSpriteB.frame = percent;
            updateLayout();
            // Unlike loadImageStep, this waits one step past 100 percent. With loadTotal 14 the
            // swap happens when dataUsed reaches 15, after updateLoadBar has run with dataUsed 0
            // through 14.
            if (percent >= 100 && dataUsed > loadTotal) {
                swapScreen(menuFrame);
            }
        }
    }

    private static void disposeLoadingAssets() {
        labelSpriteA.detach();
        labelSpriteB.detach();
        buttonMain.detach();
        confirmFlag = false;
        if (musicEnabled) {
            playSound(0);
        }

    }

    private void checkFireInput() {
        if (isKeyNewlyPressed(keyMap[23]) && coinSprite.frame == 0) {
            fireReady = false;
        } else {
            // Automatic fire needs fireCooldown below 15 and bossIntro, armorBroken and autoFire
            // all set.
            if (fireCooldown >= 15 || !bossIntro || !armorBroken || !autoFire) {
                return;
            }
            fireReady = true;
            // Slot 1 fires only when the current player has an entry (flag not -1), and slot 3
            // only when it has none. Other slots always push screen 42.
            if (lastSlot == 1 ? bestTimesFlag[fieldState] == -1 : lastSlot == 3 && bestTimesFlag[fieldState] != -1) {
                return;
            }
        }

        pushScreen(42);
    }

    private void handleLeftKeyAction() {
        switch (stageIndex) {
            case 0:
                popToRoot();
                menuFrame = 37;
                replaceScreen(36);
                return;
            case 2:
                popToRoot();
                menuFrame = 37;
                replaceScreen(36);
                return;
            case 3:
                popScreen();
                if (historyBuf[stackTop - 1] == 10) {
                    highlightSprite.attach();
                }
                dispatchAction2(historyBuf[stackTop], 0, false);
                return;
            case 5:
                if (historyBuf[stackTop - 1] == 26) {
                    popScreen();
                    if (historyBuf[stackTop - 1] == 10) {
                        highlightSprite.attach();
                    }
                    dispatchAction2(historyBuf[stackTop], 0, false);
                    return;
                }
                popToRoot();
                replaceScreen(37);
                return;
            case 6:
                setDirty(true);
                moveSelection(1 - fieldState, fieldState);
                popScreen();
                return;
            case 7:
                setDirty(true);
                cameraFollow = false;
                popScreen();
                return;
            case 8:
                musicEnabled = false;
                savedMenu = 0;
                // When opened from screen 26, this returns there by re-entering it (phase 0)
                // rather than rebuilding the root.
                if (historyBuf[stackTop - 1] == 26) {
                    popScreen();
                    dispatchAction2(historyBuf[stackTop], 0, false);
                    return;
                }
                popToRoot();
                stopMusic();
                replaceScreen(37);
                break;
            case 9:
                popScreen();
                dispatchAction2(historyBuf[stackTop], 0, false);
                return;
            default:
                break;
        }
    }

    private void handleRightKeyAction() {
        switch (stageIndex) {
            case 0:
            case 2:
                switch (difficulty2) {
                    case 2:
                    case 3:
                        // Unlike popToRoot, this loop sends no exit to the root, and screen 36 is
                        // pushed on top of it instead of replacing it.
                        while (stackTop > 0) {
                            popScreen();
                        }
                        menuFrame = 38;
                        pushScreen(36);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                popScreen();
                return;
            case 3:
                popToRoot();
                menuFrame = 37;
                replaceScreen(36);
                return;
            case 5:
                popToRoot();
                replaceScreen(41);
                return;
            case 6:
                setDirty(true);
                moveSelection(fieldState, 1 - fieldState);
                popScreen();
                return;
            case 7:
                setDirty(true);
                popScreen();
                return;
            case 8:
                musicEnabled = true;
                savedMenu = 1;
                if (historyBuf[stackTop - 1] == 26) {
                    popScreen();
                    dispatchAction2(historyBuf[stackTop], 0, false);
                    return;
                }
                popToRoot();
                playSound(0);
                replaceScreen(37);
                break;
            case 9:
                prepareStage(1);
                resetBoard();
                menuFrame = 60;
                resultMode = 1;
                popScreen();
                swapScreen(2);
                return;
            default:
                break;
        }
    }

    private static void updateDragInput() {
        // Uses the flag left from the previous frame, before it is recomputed below.
        if (spawnEnabled) {
            updateRadialTarget();
        }

        spawnEnabled = false;
        // Only one key is handled per frame, in this priority. Keys 12 and 13 act while held; keys
        // 14 to 16 act only on a new press. isHeld is set when the pressed key is in the shotSpeed
        // mask.
        if (isKeyHeld(keyMap[12])) {
            spawnEnabled = true;
            setAimAngle(fixedScale);
        } else if (isKeyHeld(keyMap[13])) {
            spawnEnabled = true;
            setAimAngle(-fixedScale);
        } else if (isKeyNewlyPressed(keyMap[14])) {
            if ((shotSpeed & keyMap[14]) != 0) {
                isHeld = true;
            }

            spawnEnabled = true;
            setAimAngle(2097152);
        } else if (isKeyNewlyPressed(keyMap[15])) {
            if ((shotSpeed & keyMap[15]) != 0) {
                isHeld = true;
            }

            spawnEnabled = true;
            moveRadial(1);
        } else if (isKeyNewlyPressed(keyMap[16])) {
            if ((shotSpeed & keyMap[16]) != 0) {
                isHeld = true;
            }

            spawnEnabled = true;
            moveRadial(-1);
        }

        // fixedScale grows by 4096 each frame a key acts. Starting at 4096, it hits the cap of
        // 131072 after 31 frames. A frame with no key drops it back to 4096.
        if (spawnEnabled) {
            bombSprite.animationTick = 0;
            autoRepeat = true;
            // speed up while a key stays down
            fixedScale = Math.min(fixedScale + 4096, 131072);
            controlSprite.recalculate();
        } else {
            fixedScale = 4096;
        }

    }

    private void processGameFrame() {
        if (bombDropped) {
            autoRepeat = true;
            bombDropped = false;
            controlSprite.actor.dirty = false;
        }

        if (isAtEnd) {
            bombDropped = true;
            playerActor.actor.dirty = true;
        }

        // On a player change, a zero bestTimesFlag entry for the new fieldState sets finished and
        // pushes screen 65.
        if (fieldState != nextPlayer) {
            bombDropped = true;
            playerActor.actor.dirty = true;
            fieldState = nextPlayer;
            if (bestTimesFlag[fieldState] == 0) {
                finished = true;
                pushScreen(65);
            }
        }

        if (alarmRaised && cameraFollow) {
            // Stores the player position and points backLayer at the player before screen 58 is
            // pushed.
            playerActor.lastPosition[0] = playerActor.x;
            playerActor.lastPosition[1] = playerActor.y;
            backLayer = playerActor;
            bombDropped = true;
            pushScreen(58);
        }

        if (inRadius && radialCount > 0) {
            if (radialMode == 4) {
                if (radialCount != 3) {
                    // Net change per frame: holdTimer rises by 2 when isHeld is set and by 0
                    // otherwise, because of the two decrements. Outside mode 4 it rises by 1.
                    holdTimer += 2;
                    if (!isHeld) {
                        holdTimer--;
                        setVector(aimVector, 0, 1);
                        autoRepeat = true;
                        holdTimer--;
                    } else {
                        // A held key here limits shotSpeed to keys 1, 7 and 14 and moves
                        // radialCount to 3. In stage 3 a held key clears both.
                        shotSpeed = keyMap[1] | keyMap[7] | keyMap[14];
                        radialCount = 3;
                        isHeld = false;
                    }
                } else {
                    holdTimer += 2;
                    if (!isHeld) {
                        holdTimer--;
                        holdTimer--;
                        setVector(aimVector, actorPool[2].x - playerActor.x, actorPool[2].y - playerActor.y);
                        autoRepeat = true;
                    } else {
                        shotSpeed = 0;
                        radialCount = 0;
                    }
                }
            } else {
                holdTimer++;
                radialCount = 0;
            }

            inRadius = false;
            bombDropped = true;
            playerActor.actor.dirty = true;
        }

        if (debugEnabled && isKeyNewlyPressed(keyMap[18])) {
            debugOverlay = !debugOverlay;
        }

        if (debugOverlay) {
            updateBonusPanel();
        } else {

            if (isKeyNewlyPressed(keyMap[0])) {
                swapScreen(17);
            }

            if (isKeyNewlyPressed(keyMap[17]) && !fireHeld2) {
                swapScreen(10);
            }

            if (isKeyNewlyPressed(keyMap[1])) {
                if (ghostSprite != null) {
                    ghostSprite.detach();
                }

                bombDropped = true;
                playerActor.actor.dirty = true;
                saveDialogs();
                pushScreen(26);
            }

            if (isKeyNewlyPressed(keyMap[7]) && cameraFollow) {
                alarmRaised = true;
            }

        }
    }

    private void popScreen() {
        // The exit call (phase 2) runs before the slot is cleared, so the leaving screen still
        // sees its own id on top.
        dispatchAction2(historyBuf[stackTop], 2, false);
        historyBuf[stackTop--] = -1;
        // restore the menu position saved by pushScreen
        menuCursor = savedMenuCursor;
        menuScroll = savedMenuScroll;
    }

    /**
     * Exits every screen including the root, but keeps stackTop at 0 and historyBuf[0] unchanged.
     * Callers follow with replaceScreen, which enters the new root without sending a second exit
     * to the old one.
     */
    private void popToRoot() {
        while (stackTop > 0) {
            dispatchAction2(historyBuf[stackTop], 2, false);
            historyBuf[stackTop--] = -1;
        }
        dispatchAction2(historyBuf[0], 2, false);
    }

    private void replaceScreen(int screen) {
        historyBuf[0] = screen;
        dispatchAction2(screen, 0, false);
    }

    /**
     * historyBuf[stackTop] is the current screen. historyBuf holds 8 entries, so at most 7 screens
     * can sit above the root. Only one menu position is saved, so a second push overwrites the
     * first.
     */
    private void pushScreen(int screen) {
        stackTop++;
        historyBuf[stackTop] = screen;
        savedMenuCursor = menuCursor;
        savedMenuScroll = menuScroll;
        dispatchAction2(screen, 0, false);
    }

    /**
     * Depth is unchanged: exits the top screen, enters the new one in its place and leaves the
     * saved menu position untouched.
     */
    private void swapScreen(int screen) {
        dispatchAction2(historyBuf[stackTop], 2, false);
        historyBuf[stackTop] = screen;
        dispatchAction2(screen, 0, false);
    }

    private void recordHistory(int action) {
        cueOffset[cueIndex] = action;
        handleKey(action, 0);
    }

    public GameCanvas() {
        random = new Random();
        setFullScreenMode(true);
        // The render thread starts at once. It only repaints while the midlet is not paused.
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        (new Thread(this)).start();
    }

    public final void restartGame() {
        if (GameMidlet.paused) {
            Display.getDisplay(GameMidlet.instance).setCurrent(this);
        }

        if (backBufferImage == null) {
            // The back buffer is made once at 240 x 320 and kept across restarts. The stack is
            // then reset to root screen 0, which is entered.
            backBufferImage = Image.createImage(240, 320);
            backBufferGraphics = backBufferImage.getGraphics();
        }

        initResources();
        stackTop = 0;
        historyBuf[0] = 0;
        dispatchAction2(0, 0, false);
        GameMidlet.paused = false;
        repaint();
    }

    public final void run() {
        // serviceRepaints blocks until paint returns, so each pass of this loop is one frame.
        // Leaving the loop (running false or no midlet instance) destroys the application.
        while (running && GameMidlet.instance != null) {
            if (!repaintPending && !GameMidlet.paused) {
                repaint();
                serviceRepaints();
            }
        }

        if (GameMidlet.instance != null) {
            GameMidlet.instance.destroyApp(true);
        }

    }

    public final void paint(Graphics g) {
        if (lastPaintTime == 0L) {
            lastPaintTime = System.currentTimeMillis();
        }

        if (!repaintPending && !GameMidlet.paused) {
            paintStartTime = System.currentTimeMillis();
            // The first paint after resume does no game update. It only restarts looped sound on
            // screens 26 and 28, re-enters screen 1, then yields, so that frame is skipped.
            if (GameMidlet.resumed) {
                if ((historyBuf[stackTop] == 26 || historyBuf[stackTop] == 28) && !flagCleared) {
                    playSoundLoops(currentSound, currentLoops);
                }

                if (historyBuf[stackTop] == 1) {
                    swapScreen(1);
                }

                GameMidlet.resumed = false;
                Thread.yield();
            } else {
                // Stays set for the whole update so run does not request another repaint while
                // this frame is being built.
                repaintPending = true;

                try {
                    updateFrameTiming();
                    updateKeys(true);
                    // Phase 1 is the per-frame update of the top screen. The stack helpers send
                    // phase 0 on entry and phase 2 on exit.
                    dispatchAction2(historyBuf[stackTop], 1, true);
                    GameActor.drawAll(backBufferGraphics, true);
                    // The back buffer is drawn with anchor 20 (TOP | LEFT) at the current screen
                    // offset.
                    g.drawImage(backBufferImage, screenOffsetX, screenOffsetY, 20);
                    GameActor.drawAll(null, false);
                    GameActor.drawAll(g, false);
                    isDirty = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    GameMidlet.instance.destroyApp(true);
                }

                if (debugOverlay) {
                    g.setColor(0);
                    g.setClip(30, 30, 180, 110);
                    g.fillRect(30, 30, 180, 110);
                    g.setColor(65535);
                    g.setFont(GameConstants.TEXT_FONT);
                    g.drawString("Key 1: \u79fb\u52a8\u767d\u7403", 40, 40, 20);
                    g.drawString("Key 2: \u91cd\u653e\u6700\u540e\u4e00\u6b21\u51fb\u7403", 40, 53, 20);
                    g.drawString("Key 3: \u76f4\u63a5\u80dc\u5229", 40, 66, 20);
                    g.drawString("Key 4: \u76f4\u63a5\u5931\u8d25", 40, 79, 20);
                    g.drawString("Key 5: \u6280\u80fd\u5145\u80fd", 40, 92, 20);
                    g.drawString("Key 7: \u8fd4\u56de\u6e38\u620f", 40, 118, 20);
                }

                repaintPending = false;
                // a key released within the same frame it was pressed is cleared here
                if (frameCounter != 0) {
                    queueHead = cursorX;
                    prevKeys = 0;
                    cursorY = 0;
                    keys ^= keys;
                    frameCounter = 0;
                }

                lastPaintTime = paintStartTime;
            }
        }
    }

    /**
     * With the 50 ms floor below, frames run at most 20 per second unless menuReady is set, which
     * skips the wait.
     */
    private void updateFrameTiming() {
        ++fpsLast;
        lastFrameMillis = startMillis;
        startMillis = System.currentTimeMillis();
        elapsedTick = (int) (startMillis - lastFrameMillis);

        // hold each frame to at least 50 ms
        while (elapsedTick < 50 && !menuReady) {
            Thread.yield();
            startMillis = System.currentTimeMillis();
            elapsedTick = (int) (startMillis - lastFrameMillis);
        }

    }

    public final void hideNotify() {
        stopMusic();
        pauseGame2();
    }

    public final void showNotify() {
        resumeGame2();
    }

    /**
     * Clears the key state on pause so keys held when the canvas was hidden do not act after
     * resume; keys ^= keys sets keys to 0. confirmFlag makes the game screens push screen 75 on
     * their next update.
     */
    static void pauseGame2() {
        GameMidlet.resumed = false;
        GameMidlet.paused = true;
        confirmFlag = true;
        inputLocked = true;
        queueHead = cursorX;
        prevKeys = 0;
        cursorY = 0;
        keys ^= keys;
    }

    static void resumeGame2() {
        if (inputLocked) {
            // Coming back from a pause forces a full redraw.
            isDirty = true;
            inputLocked = false;
        }

        GameMidlet.resumed = true;
        GameMidlet.paused = false;
        queueHead = cursorX;
        prevKeys = 0;
        cursorY = 0;
        keys ^= keys;
        // Shifts lastTickMillis forward by the time since the last frame began, so the pause is
        // not counted. Example: lastTickMillis 10000, startMillis 12000 and resume at 15000 give
        // 13000. Zero is left alone.
        if (lastTickMillis != 0L) {
            lastTickMillis = lastTickMillis - startMillis + System.currentTimeMillis();
        }

        lastPaintTime = System.currentTimeMillis();
    }

    protected final void keyPressed(int keyCode) {
        enqueueEvent(keyToMask(keyCode), 1);
        // Stamps the press with the start time of the current frame. keyReleased compares against
        // it to detect a press and release inside one frame.
        gameStartMillis = startMillis;
    }

    /**
     * A release that arrives before a new frame has started (startMillis still equals the stamp
     * taken on press) is not queued. Its key code is parked in frameCounter so the press stays
     * visible for one whole frame, and paint then clears the key state.
     */
    protected final void keyReleased(int keyCode) {
        if (gameStartMillis != startMillis) {
            frameCounter = 0;
            enqueueEvent(keyToMask(keyCode), 0);
        } else {
            frameCounter = keyCode;
        }

    }
}
