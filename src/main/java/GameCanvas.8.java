import javax.microedition.lcdui.Canvas;

/**
 * Canvas that runs the game as a state machine on its own thread. Each state gets enter, update
 * and leave calls from handleState. Nearly all of its data is static, so it is shared by every
 * instance.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    static int keysPressed;
    static int keysHeld;
    static int keyRepeatTimer;
    static int keyRepeatDelay;
    static int keysReleased;
    static int frameCounter = 0;
    static boolean inputLocked;
    static int[] eventQueue = new int[16];
    static Entity selectedEntity = null;
    static Sprite cursorSprite;
    static Entity focusEntity;
    static Entity targetEntity = null;
    static int targetIndex = 0;
    static int viewX;
    static int viewY;
    static int[] pathPoints = null;
    static int areaLeft;
    static int areaTop;
    static int areaRight;
    static int areaBottom;
    static int scrollX;
    static int scrollY;
    static int zoomLevel;
    static boolean layoutDirty;
    static int[] slotValues = new int[8];
    static int[] cursorPosition = new int[2];
    static int transitionTimer;
    static int transitionStep;
    static int transitionTarget;
    static int bonusCount = 0;
    static boolean bonusActive = false;
    static boolean hintShown;
    static byte difficultyLevel;
    static boolean soundEnabled;
    static boolean tutorialMode;
    static boolean musicEnabled;
    static boolean vibrationEnabled;
    static boolean hintsEnabled;
    static boolean pauseMenuOpen;
    static boolean overlayWasShown;
    static int score;
    static int highScore;
    static Entity playerEntity;
    static int lives;
    static int[] startPoint = newPoint(0, 0);
    static boolean levelCompleted;
    static boolean levelFailed;
    static int levelIndex;
    static int[][][] levelLayouts;
    static boolean[] levelUnlocked;
    static int pendingResourceId;
    static int resourceCount;
    static int loadTotal;
    static int loadProgress;
    static int statTime;
    static int statMoves;
    static int statHits;
    static int statMisses;
    static int statBonus;
    static int statBest;
    static int loadStep;
    static int splashFrame;
    static byte[] saveData;
    static byte[] settingsData;
    static byte saveVersion;
    static int recordLevel;
    static int recordScore;
    static int menuChoice;
    static int infoPageId;
    static int lastMenuChoice;
    static byte languageId;
    static boolean dataLoaded;
    static boolean dataSaved;
    static boolean dataChanged;
    static byte soundVolume;
    static byte musicVolume;
    static boolean isNewGame;
    static boolean hasSavedGame;
    static boolean continueAvailable;
    static boolean gameStarted;
    static int[] dragStart = newPoint(0, 0);
    static boolean dragging;
    static boolean dragMoved;
    static int dragX;
    static int dragY;
    static boolean firstRun = true;
    static int[] dragEnd = newPoint(0, 0);
    static int moveSpeed = 131072;
    static Entity hudBar;
    static Entity hudPanel;
    static Entity statusPanel;
    static Entity messagePanel;
    static Sprite backgroundSprite;
    static Sprite menuButton;
    static Sprite cursorIcon;
    static Sprite[] softKeys = new Sprite[2];
    /**
     * -1 means no row or column is picked.
     */
    static int pickedRow = -1;
    static int pickedColumn = -1;
    static Sprite highlightSprite;
    static boolean highlightVisible;
    static int menuFirstVisible;
    static int menuItemCount;
    static int menuCursor;
    static int menuOffset;
    static Sprite arrowUp;
    static Sprite arrowDown;
    static Sprite arrowLeft;
    static Sprite arrowRight;
    static int boardLeft;
    static int boardTop;
    static int boardWidth;
    static int boardHeight;
    static Entity[][] entityPairs = new Entity[75][2];
    static int entityCount;
    static int activeEntityCount;
    static int removedEntityCount;
    static boolean gameOver;
    static Entity helperEntity;
    static int screenLayout;
    static boolean overlayEnabled;
    static boolean redrawAll;
    static int[] paletteIds = new int[2];
    static int[] loadedResources;
    static int nextState;
    static int[] keyMasks = new int[33];
    static boolean loadingScreenVisible;
    /**
     * The only field checked per instance besides the state history. Leaving state 41 clears it.
     */
    boolean running = true;
    static boolean interruptPending;
    static boolean transitionPending = false;
    static long loadStartTime = 0L;
    /**
     * Stack of states used by pushState and popState. exitPauseMenu reads its top entry.
     */
    int[] stateHistory = new int[8];
    int stateHistorySize;
    /**
     * -1 means no saved game is loaded. The main menu checks this after loadSavedGame.
     */
    static int savedGameSlot = -1;
    static int paletteIndex;
    static Sprite titleLogo;
    static Sprite[] menuLabels = new Sprite[GameConstants.UI_FILES.length];
    static Sprite selector;
    static Sprite loadingFrame;
    static Sprite loadingBar;
    static Sprite overlay;
    static Sprite[] sceneSprites = new Sprite[GameConstants.ICON_FILES.length];
    static Sprite[] overlayParts = new Sprite[2];
    static ImageBank[] characterImages = new ImageBank[GameConstants.CHARACTER_FILES.length];
    static AnimationData[] characterAnims = new AnimationData[GameConstants.CHARACTER_FILES.length];
    static ImageBank[] sceneImages = new ImageBank[GameConstants.SCENE_FILES.length];
    static Sprite splashSprite;

    // phase 0 enters the state, phase 1 updates it, phase 2 leaves it
    private void handleState(int state, int phase, boolean logicFrame) {
        // Each state maps phases 0, 1 and 2 to its enter, update and leave handlers. States not
        // listed, and phases other than 0 to 2, do nothing.
        switch (state) {
            case 0:
                if (phase == 1) {
                    updateSplash(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterSplash();
                    return;
                }
                if (phase == 2) {
                    exitSplash();
                    return;
                }
                return;
            case 1:
                if (phase == 1) {
                    updateTitle(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterTitle();
                    return;
                }
                if (phase == 2) {
                    exitTitle();
                    return;
                }
                return;
            case 2:
                if (phase == 1) {
                    updateLoading(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterLoading();
                    return;
                }
                if (phase == 2) {
                    exitLoading();
                    return;
                }
                return;
            case 3:
                if (phase == 1) {
                    updateState3(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState3();
                    return;
                }
                if (phase == 2) {
                    exitState3();
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    updateState4(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState4();
                    return;
                }
                if (phase == 2) {
                    closeScreen();
                    return;
                }
                return;
            case 5:
                if (phase == 1) {
                    updateState5(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState5();
                    return;
                }
                if (phase == 2) {
                    closeScreen();
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    updateState6(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState6();
                    return;
                }
                if (phase == 2) {
                    exitState6();
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    updateState7(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState7();
                    return;
                }
                if (phase == 2) {
                    exitState7();
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    updateState8(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState8();
                    return;
                }
                if (phase == 2) {
                    exitState8();
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    updateState9(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState9();
                    return;
                }
                if (phase == 2) {
                    exitState9();
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    updateState10(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState10();
                    return;
                }
                return;
            case 16:
                if (phase == 1) {
                    updateState16(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState16();
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    updateState17(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState17();
                    return;
                }
                if (phase == 2) {
                    exitState17();
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    updateState18(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState18();
                    return;
                }
                if (phase == 2) {
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    updateState19(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState19();
                    return;
                }
                if (phase == 2) {
                    exitState19();
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    updateState20(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState20();
                    return;
                }
                if (phase == 2) {
                    exitState20();
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    updateState21(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState21();
                    return;
                }
                if (phase == 2) {
                    exitState21();
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    updateState22(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState22();
                    return;
                }
                if (phase == 2) {
                    exitState22();
                    return;
                }
                return;
            case 26:
                if (phase == 1) {
                    updatePauseMenu(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterPauseMenu();
                    return;
                }
                if (phase == 2) {
                    exitPauseMenu();
                    return;
                }
                return;
            // States 28, 29 and 33 run their update only on logic frames. Frames in between do
            // nothing for them.
            case 28:
                if (phase == 1) {
                    if (logicFrame) {
                        updateInfoPage();
                    }
                    return;
                }
                if (phase == 0) {
                    enterInfoPage();
                    return;
                }
                if (phase == 2) {
                    exitInfoPage();
                    return;
                }
                return;
            case 29:
                if (phase == 1) {
                    if (logicFrame) {
                        updateState29();
                    }
                    return;
                }
                if (phase == 0) {
                    enterState29();
                    return;
                }
                if (phase == 2) {
                    exitState29();
                    return;
                }
                return;
            case 32:
                if (phase == 1) {
                    updateState32(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState32();
                    return;
                }
                if (phase == 2) {
                    exitState32();
                    return;
                }
                return;
            case 33:
                if (phase == 1) {
                    if (logicFrame) {
                        updateState33();
                    }
                    return;
                }
                if (phase == 0) {
                    enterState33();
                    return;
                }
                if (phase == 2) {
                    exitState33();
                    return;
                }
                return;
            case 34:
                if (phase == 1) {
                    updateState34(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState34();
                    return;
                }
                if (phase == 2) {
                    exitState34();
                    return;
                }
                return;
            case 35:
                if (phase == 1) {
                    updateState35(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState35();
                    return;
                }
                if (phase == 2) {
                    exitState35();
                    return;
                }
                return;
            case 36:
                if (phase == 1) {
                    updateState36(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState36();
                    return;
                }
                if (phase == 2) {
                    exitState36();
                    return;
                }
                return;
            case 37:
                if (phase == 1) {
                    updateMainMenu(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterMainMenu();
                    return;
                }
                if (phase == 2) {
                    exitMainMenu();
                    return;
                }
                return;
            case 38:
                if (phase == 1) {
                    updateState38(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState38();
                    return;
                }
                if (phase == 2) {
                    exitState38();
                    return;
                }
                return;
            case 40:
                if (phase == 1) {
                    updateState40(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState40();
                    return;
                }
                if (phase == 2) {
                    exitState40();
                    return;
                }
                return;
            case 41:
                if (phase == 1) {
                    updateState41(logicFrame);
                    return;
                }
                if (phase == 0) {
                    return;
                }
                if (phase == 2) {
                    // Leaving state 41 clears running. No other phase of this state touches it.
                    running = false;
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    updateState42(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState42();
                    return;
                }
                if (phase == 2) {
                    exitState42();
                    return;
                }
                return;
            case 43:
                if (phase == 1) {
                    updateState43(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState43();
                    return;
                }
                if (phase == 2) {
                    exitState43();
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    updateState44(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState44();
                    return;
                }
                if (phase == 2) {
                    exitState44();
                    return;
                }
                return;
            case 55:
                if (phase == 1) {
                    updateState55(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState55();
                    return;
                }
                if (phase == 2) {
                    exitState55();
                    return;
                }
                return;
            case 58:
                if (phase == 1) {
                    updateState58(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState58();
                    return;
                }
                if (phase == 2) {
                    exitState58();
                    return;
                }
                return;
            case 60:
                if (phase == 1) {
                    updateState60(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState60();
                    return;
                }
                if (phase == 2) {
                    exitState60();
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    updateState61(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState61();
                    return;
                }
                if (phase == 2) {
                    closeScreen();
                    closeOverlay();
                    return;
                }
                return;
            case 64:
                // States 64 and 65 reset the HUD bar on every phase, including enter and leave,
                // before anything else. Only the update phase does more than that.
                hudBar.reset();
                if (phase == 1) {
                    updateState64(logicFrame, false);
                    return;
                }
                return;
            case 65:
                hudBar.reset();
                if (phase == 1) {
                    updateState65(logicFrame, false);
                    return;
                }
                return;
            case 70:
                if (phase == 1) {
                    updateState70(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState70();
                    return;
                }
                if (phase == 2) {
                    exitState70();
                    return;
                }
                return;
            case 74:
                if (phase == 1) {
                    // On a non-logic frame this state waits for keyMasks[1]. On the first logic
                    // frame it moves to state 69 whether or not a key was pressed.
                    if (!logicFrame && !isKeyPressed(keyMasks[1])) {
                        return;
                    }
                    setState(69);
                    return;
                }
                if (phase == 0) {
                    enterSceneView();
                    return;
                }
                if (phase == 2) {
                    exitSceneView();
                    return;
                }
                return;
            case 75:
                if (phase == 1) {
                    updateState75(logicFrame);
                    return;
                }
                if (phase == 0) {
                    enterState75();
                    return;
                }
                if (phase == 2) {
                    exitState75();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void enterSplash() {
        screenLayout = 9;
        // Resource 27 is appended to the loaded list before any splash sprite is created.
        loadedResources = appendValue(loadedResources, 27);
        clearScreen();
        queueEffect(12, 10);
        splashSprite = new Sprite(12, 12);
        splashSprite.configure(-35, 0, 0, 0, 1, true);
        placeSprite(splashSprite, 120, 160, 0);
    }

    private void updateSplash(boolean logicFrame) {
        requestRedraw();
        // Effects are queued once each, at splash frames 0, 5 and 6. The counter rises on every
        // frame, so each one fires once per visit.
        if (splashFrame == 0) {
            queueEffect(0, 0);
        } else if (splashFrame == 5) {
            queueEffect(5, 30);
        } else if (splashFrame == 6) {
            queueEffect(6, 5);
        }
        splashFrame++;
        // The splash leaves only on a logic frame, after at least 29 frames, and once the
        // animation of character 12 has finished. Both conditions must hold, so a long animation
        // keeps the splash up past frame 29.
        if (logicFrame && splashFrame >= 29 && characterAnims[splashSprite.animId].finished) {
            // enterLoading reads pendingResourceId and nextState, so both are set before the state
            // change. With id 0 the loader always runs and then moves to state 1.
            pendingResourceId = 0;
            nextState = 1;
            setState(2);
            return;
        }
    }

    private static void exitSplash() {
        splashSprite.hide();
        Sprite.flushCache();
        splashSprite = null;
        // The character 12 images and animation data serve only the splash, so they are released
        // before the game data is set up.
        characterImages[12].release();
        characterImages[12] = null;
        AnimationData.clearAll();
        characterAnims[12] = null;
        System.gc();
        initGameData();
        restoreSettings();
        // A value of -1 tells enterLoading to start the next load from step 0.
        loadStep = -1;
    }

    private void enterLoading() {
        if (loadingFrame == null) {
            loadingFrame = new Sprite(5, 5);
        }
        loadingFrame.configure(39, 74, 190, 0, 1, false);
        loadingFrame.frame = 53;
        loadingFrame.fixed = true;
        loadingFrame.show();
        if (loadingBar == null) {
            loadingBar = new Sprite(5, 5);
        }
        loadingBar.configure(-34, 94, 160, 0, 1, false);
        loadingBar.frame = 0;
        loadingBar.fixed = true;
        loadingBar.show();
        placeSprite(selector, 170, 205, 0);
        requestRedraw();
        // A nonzero resource that is already loaded skips the loading screen and goes straight to
        // nextState. The two sprites above stay shown in that case, so exitLoading is left to hide
        // them. Id 0 never takes this shortcut, which is why the splash screen asks for resource
        // 0.
        if (isResourceLoaded(pendingResourceId) && pendingResourceId != 0) {
            setState(nextState);
            return;
        }
        // exitSplash sets loadStep to -1, so only the first load after the splash starts at step
        // 0. Every later visit starts at step 2 and skips the first two steps.
        if (loadStep == -1) {
            loadStep = 0;
        } else {
            loadStep = 2;
        }
        loadingScreenVisible = true;
    }

    private void updateLoading(boolean logicFrame) {
        // Chunks load on every frame, not only on logic frames. The bar and the finish check
        // update only on logic frames.
        loadNextChunk();
        if (logicFrame) {
            // loadStartTime is reset on every logic frame, so it holds the time of the latest
            // logic frame during loading, not the time loading began.
            loadStartTime = System.currentTimeMillis();
            if (loadStep >= 3) {
                int start = 0;
                int percent;
                // progress bar shows the loaded share in percent, capped at 100
                if ((percent = 100 * loadProgress / loadTotal) > 100) {
                    percent = 100;
                }
                loadingBar.frame = percent;
                requestRedraw();
            }
            // Step 5 marks the end of loading. Nothing here checks that the bar has reached 100
            // first.
            if (loadStep >= 5) {
                setState(nextState);
                return;
            }
        }
    }

    private static void exitLoading() {
        loadingScreenVisible = false;
        loadingFrame.hide();
        loadingBar.hide();
        selector.hide();
        interruptPending = false;
    }

    private void enterTitle() {
        // Cleared on entry so that updateTitle can tell whether the move to the main menu cleared
        // it again.
        transitionPending = false;
        // Label sprites are created only on the first visit and reused after that. Each visit only
        // reconfigures them.
        for (int index = 13; index <= 15; index++) {
            if (menuLabels[index] == null) {
                menuLabels[index] = new Sprite(5, 5);
            }
            menuLabels[index].configure(39, 0, 0, 0, 0, true);
        }
        for (int index = 16; index <= 18; index++) {
            if (menuLabels[index] == null) {
                menuLabels[index] = new Sprite(5, 5);
            }
            menuLabels[index].configure(39, 0, 0, 0, 0, true);
        }
        if (menuLabels[49] == null) {
            menuLabels[49] = new Sprite(5, 5);
        }
        menuLabels[49].configure(39, 0, 0, 0, 0, true);
        if (menuLabels[20] == null) {
            menuLabels[20] = new Sprite(5, 5);
        }
        menuLabels[20].configure(39, 0, 0, 0, 0, true);
        layoutTitle();
        requestRedraw();
        setSoftKeys(0, -1);
        inputLocked = false;
        interruptPending = false;
    }

    private void updateTitle(boolean logicFrame) {
        animateTitle();
        requestRedraw();
        if (logicFrame && isKeyPressed(keyMasks[6])) {
            transitionPending = true;
            playEffect(0);
            setState(37);
            // The flag is set before setState so that code run during the change can clear it. If
            // it is still set afterwards, effect 0, started just above, is stopped.
            if (transitionPending) {
                stopEffect(0);
            }
            return;
        }
    }

    private static void exitTitle() {
        setSoftKeys(-1, -1);
        menuLabels[13].hide();
        menuLabels[14].hide();
        menuLabels[15].hide();
        menuLabels[16].hide();
        menuLabels[20].hide();
        selector.hide();
    }

    private static void enterSceneView() {
        redrawAll = true;
        softKeys[0].hidden = false;
        setSoftKeys(2, -1);
    }

    private void exitSceneView() {
        softKeys[0].hidden = true;
        setSoftKeys(-1, -1);
        // The loop bound is the length of sceneImages, but it indexes sceneSprites. sceneSprites
        // must be at least that long, and each of those entries must be non-null.
        for (int index = 0; index < sceneImages.length; index++) {
            sceneSprites[index].hide();
        }
        requestRedraw();
    }

    private void enterMainMenu() {
        // All key state is cleared and the repeat timer restarted. Without this, the select press
        // that opened this menu would also count as a menu choice on the first update.
        keyRepeatTimer = keyRepeatDelay;
        keysPressed = 0;
        keysReleased = 0;
        // drop held keys, including the select key
        keysHeld ^= keysHeld;
        keysHeld &= ~keyMasks[6];
        paletteIndex = 0;
        // Every visit starts with palette entry 0, whatever palette was in use before.
        Sprite.usePalette(paletteIds[paletteIndex]);
        if (titleLogo == null) {
            titleLogo = new Sprite(11, 11);
        }
        titleLogo.configure(-31, 120, 60, 0, 0, true);
        titleLogo.fixed = true;
        titleLogo.show();
        if (menuLabels[4] == null) {
            menuLabels[4] = new Sprite(5, 5);
        }
        menuLabels[4].configure(39, 0, 0, 0, 0, true);
        if (menuLabels[29] == null) {
            menuLabels[29] = new Sprite(5, 5);
        }
        menuLabels[29].configure(39, 0, 0, 0, 0, true);
        // Menu option labels start at index 30 and settings labels at 37. MENU_OPTIONS may
        // therefore hold at most 7 entries before the two ranges overlap, and 37 plus the settings
        // count must not exceed UI_FILES.length.
        for (int index = 0; index < GameConstants.MENU_OPTIONS.length; index++) {
            if (menuLabels[30 + index] == null) {
                menuLabels[30 + index] = new Sprite(5, 5);
            }
            menuLabels[30 + index].configure(39, 0, 0, 0, 0, true);
        }
        for (int index = 0; index < GameConstants.SETTINGS_OPTIONS.length; index++) {
            if (menuLabels[37 + index] == null) {
                menuLabels[37 + index] = new Sprite(5, 5);
            }
            menuLabels[37 + index].configure(39, 0, 0, 0, 0, true);
        }
        arrangeLabels(6);
        placeSprite(selector, 107, 120, 2);
        setSoftKeys(0, -1);
        setMenuVisible(true);
    }

    private void updateMainMenu(boolean logicFrame) {
        // Menu input runs on every frame. A pending interrupt then takes priority over any
        // selection, and state 75 is pushed on top of the menu.
        handleMenuInput();
        if (interruptPending) {
            pushState(75);
            return;
        }
        if (logicFrame && isKeyPressed(keyMasks[6])) {
            interruptPending = false;
            menuChoice = menuCursor;
            lastMenuChoice = menuChoice;
            switch (menuCursor) {
                case 0:
                    {
                        hideMenuLabels();
                        loadSavedGame(false);
                        // A slot of -1 after loading means no saved game was found, so state 34 is
                        // used. Otherwise state 35 runs first and then continues to state 32
                        // through nextState.
                        if (savedGameSlot == -1) {
                            pushState(34);
                            return;
                        }
                        nextState = 32;
                        pushState(35);
                        return;
                    }
                // Choices 1 and 2 both open state 38. menuChoice, set above, is the only thing
                // that tells them apart there.
                case 1:
                case 2:
                    hideMenuLabels();
                    pushState(38);
                    return;
                case 3:
                    hideMenuLabels();
                    pushState(29);
                    return;
                case 4:
                    hideMenuLabels();
                    pushState(33);
                    return;
                case 5:
                    hideMenuLabels();
                    infoPageId = 8;
                    pushState(28);
                    return;
                case 6:
                    hideMenuLabels();
                    infoPageId = 5;
                    pushState(28);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void exitMainMenu() {
        hideMenuLabels();
        hideTitleLogo();
        selector.hide();
        requestRedraw();
    }

    private void enterPauseMenu() {
        setSoftKeys(0, 1);
        // Remembers whether the overlay was visible when the pause menu opened. exitPauseMenu
        // shows it again only in that case, so an overlay hidden before pausing stays hidden.
        overlayWasShown = false;
        if (overlay != null && overlay.isShown()) {
            overlayEnabled = false;
            overlayWasShown = true;
            overlay.hidden = true;
            overlay.hide();
            overlayParts[0].hide();
            overlayParts[1].hide();
        }
        // The HUD is only flagged hidden here. exitPauseMenu clears the same flags before it
        // restores the HUD.
        hudBar.sprite.hidden = true;
        menuButton.hidden = true;
        hudPanel.sprite.hidden = true;
        pauseMenuOpen = true;
        for (int index = 21; index <= 23; index++) {
            if (menuLabels[index] == null) {
                menuLabels[index] = new Sprite(5, 5);
            }
            menuLabels[index].configure(39, 0, 0, 0, 0, true);
        }
        // Pause labels occupy indices 24 upward. hidePauseLabels walks the same range and expects
        // every entry to have been created here.
        for (int index = 0; index < GameConstants.PAUSE_OPTIONS.length; index++) {
            if (menuLabels[24 + index] == null) {
                menuLabels[24 + index] = new Sprite(5, 5);
            }
            menuLabels[24 + index].configure(39, 0, 0, 0, 0, true);
        }
        arrangeLabels(1);
        requestRedraw();
    }

    private void updatePauseMenu(boolean logicFrame) {
        handlePauseInput();
        if (logicFrame) {
            // The back key leaves the pause menu. Choosing item 0 with select leaves it the same
            // way.
            if (isKeyPressed(keyMasks[7])) {
                popState();
                return;
            }
            if (isKeyPressed(keyMasks[6])) {
                switch (menuCursor) {
                    case 0:
                        popState();
                        return;
                    case 1:
                        hidePauseLabels();
                        pushState(29);
                        return;
                    case 2:
                        hidePauseLabels();
                        infoPageId = 8;
                        pushState(28);
                        return;
                    case 3:
                        hidePauseLabels();
                        infoPageId = 3;
                        pushState(28);
                        return;
                    case 4:
                        hidePauseLabels();
                        infoPageId = 5;
                        pushState(28);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    private void exitPauseMenu() {
        setSoftKeys(-1, -1);
        if (overlayWasShown) {
            overlayEnabled = true;
            overlay.show();
            overlayParts[0].show();
            overlayParts[1].show();
            overlayWasShown = false;
            menuButton.hide();
        }
        if (pauseMenuOpen) {
            pauseMenuOpen = false;
        }
        hudBar.sprite.hidden = false;
        menuButton.hidden = false;
        hudPanel.sprite.hidden = false;
        restoreHud();
        redrawAll = true;
        // In tutorial mode the helper entity is shown again along with the HUD panel.
        if (tutorialMode) {
            hudPanel.sprite.hidden = false;
            helperEntity.sprite.hidden = false;
        }
        // The top entry of stateHistory is read, so the history must hold at least one state when
        // the pause menu closes. When that state is 21, the menu button and HUD bar stay hidden
        // and the scene is refreshed instead.
        if (stateHistory[stateHistorySize - 1] == 21) {
            menuButton.hide();
            hudBar.sprite.hide();
            refreshScene(false, true, false, false);
        }
        // Unlike enterPauseMenu, this reads overlay without a null check, so overlay must exist by
        // the time the pause menu closes. A visible overlay keeps the HUD panel and bar hidden and
        // pins the overlay parts in place.
        if (overlay.isShown()) {
            hudPanel.sprite.hidden = true;
            hudBar.sprite.hidden = true;
            overlay.fixed = true;
            overlayParts[0].fixed = true;
            overlayParts[1].fixed = true;
        }
        resumeGame();
        hidePauseLabels();
        clearPauseLabels();
        requestRedraw();
        interruptPending = false;
    }

    private static void clearPauseLabels() {
        for (int index = 21; index <= 23; index++) {
            if (menuLabels[index] == null) {
                menuLabels[index] = null;
            }
        }
        for (int index = 0; index < GameConstants.PAUSE_OPTIONS.length; index++) {
            if (menuLabels[24 + index] == null) {
                menuLabels[24 + index] = null;
            }
        }
    }

    private static void hidePauseLabels() {
        // Label 4 is created only in enterMainMenu, so the main menu must have been entered at
        // least once before this runs.
        menuLabels[4].hide();
        for (int index = 21; index <= 23; index++) {
            menuLabels[index].hide();
        }
        for (int index = 0; index < GameConstants.PAUSE_OPTIONS.length; index++) {
            menuLabels[24 + index].hide();
        }
    }
}
