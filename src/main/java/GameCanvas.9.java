import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    int cornerIndices[] = new int[8];
    int frameFlag;
    static int keys;
    static int keysold;
    static int cursorX;
    static int frameCounter = 0;
    static int keyBuffer[] = new int[16];
    static Ball frontSprite = null;
    static int offset2 = 0;
    static int angle;
    static int offset;
    static int[] tileMap = null;
    static int bupdate;
    static int mousePress;
    static int animFrame;
    static int animTick;
    static int scrollX;
    static boolean isReplaying;
    static int[] levelData;
    static Object buttonTable[][] = new Object[60][5];
    static int buttonCount;
    static boolean foulFlag;
    static boolean flagCleared = false;
    static boolean gotGold;
    static boolean hit;
    static boolean fire1Held;
    static boolean scriptPaused;
    static boolean scrollPaused;
    static boolean chasePaused;
    static boolean chaseSpritesHidden;
    static boolean gotoWrong = true;
    static int scriptTicks;

    static int[] cameraOffset = newVector(0, 0);

    static boolean retryShown;
    static int bombCount;
    static int enemyCount;
    static int scrollMinX;
    static int ballCount;
    static int ballDeadCount;
    static int ballSpeed;
    static int bombTimer;
    static int bubbleAngleSpan;
    static int bubbleCount;
    static byte dataTable[];
    static byte[] levelHeader;
    static byte spriteFlags;
    static int skin;
    static int gameMode;
    static int difficulty;
    static int stageIndex;
    static int frame_limit;
    static byte keyType;
    static boolean followCamera;
    static boolean joinPlayer;
    static boolean pendingRefresh;
    static byte charid;
    static byte charType;
    static boolean enemyRetreat;
    static boolean jumping;
    static boolean stepsFinished;
    static int stepCount;
    static int savedStepCount;
    static Ball controlSprite;
    static Ball player;
    static Ball backLayer;
    static GameActor bufferGhost;
    static GameActor bufferLock;
    static int colCount;
    static int currentScore;
    static boolean isHeld;
    static int holdTimer;
    static boolean gunFiring;
    static boolean deployed;
    static int counterA;
    static boolean fixedStart;
    static boolean scriptRunning;
    static boolean canRetry;
    static int fixedLimit = 16384;
    static Ball bossSprite2;
    static boolean introFlag;
    static boolean sceneChanged;
    static boolean finished;
    static boolean isAtEnd;
    static boolean spritesReleased;
    static boolean sequenceOver;
    static int menuFrame;

    static int[] keyMap = new int[33];

    static boolean pauseRequested;

    int historyBuf[] = new int[8];
    int stackTop;

    static int animStep;
    static int animPhase;
    static int lastSlot;
    static int cursorY2;

    boolean firstFrame = true;

    static int musicTrack = 0;
    static int lastSelection = -1;
    static int musicLoops = 0;
    static int dialogPage = 0;
    static int lastPage = -1;
    static int[] bestTimes = new int[2];
    static int[] bestTimesFlag = new int[2];
    static int activePlayer;
    static int selectedItem = -1;
    static boolean[] flagsDisabled = {false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    static GameActor[] 메뉴 = new GameActor[GameConstants.menuSpriteCount.length];
    static GameActor buttonMain;
    static GameActor ButtonRetry;
    static GameActor cursorSprite;
    static GameActor[] Ball3 = new GameActor[GameConstants.itemSpriteCount.length];
    static GameActor[] slotIcons = new GameActor[GameConstants.slotLayout.length];
    static GameActor[] 레벨_버튼 = new GameActor[10];
    static GameActor[] 페이지_버튼 = new GameActor[10];
    static GameActor slotLabel;
    static GameActor 버튼_판;
    static GameActor 알파벳_깨짐;

    static Image[] boss = new Image[4];



    private void buildLevelButtons()
    {
        for (int i1 = 6; i1 <= 7; i1++)
        {
            if (메뉴[i1] == null)
                메뉴[i1] = new GameActor(5, 5);
            메뉴[i1].configureSimple(39, 0, 0, 0, 0, false);
        }
        if (메뉴[45] == null)
            메뉴[45] = new GameActor(5, 5);
        메뉴[45].configureSimple(39, 0, 0, 0, 0, false);

        for (int i1 = 0; i1 < 레벨_버튼.length; i1++)
        {
            레벨_버튼[i1] = new GameActor(-1, -99);


            레벨_버튼[i1].configureSimple(-11, 0, 0, 6, 1, true);
            // Each page starts its frames at pageTitles[musicLoops] - 1. Button i shows that value
            // plus i and sits at y = 100 + 17 * i, so button 9 is at y 253.
            레벨_버튼[i1].imageFrame = GameConstants.pageTitles[musicLoops] + i1 - 1;
            레벨_버튼[i1].setPosition(123, 100 + i1 * 17);
            레벨_버튼[i1].redrawNeeded = true;
            레벨_버튼[i1].addToList();
        }
        setupMenu(4);
        setDialogs(0, 1);
        refreshButtons();

        refreshLayout();
        refreshDisplay();
    }

    private void updateLevelSelect()
    {
        refreshDisplay();
        if (pauseRequested && !flagCleared)
        {
            pushScreen(75);
            return;
        }
        if (isKeyNewlyPressed(keyMap[6]))
        {
            // Pages wrap back to the first once past the end of pageTitles.
            musicLoops++;
            if (musicLoops >= GameConstants.pageTitles.length)
                musicLoops = 0;
            for (int i1 = 0; i1 < 레벨_버튼.length; i1++)
            {
                레벨_버튼[i1].imageFrame = GameConstants.pageTitles[musicLoops] + i1 - 1;
                레벨_버튼[i1].redrawNeeded = true;
                레벨_버튼[i1].addToList();
            }
        }
        else if (isKeyNewlyPressed(keyMap[7]))
        {
            popScreen();
            // After popScreen, historyBuf[stackTop] is the screen now on top and
            // historyBuf[stackTop - 1] is the one under it. The pause screen 26 is entered from
            // the scrolling, chase and jump screens. Returning to it re-lists the sprites that the
            // screen below needs.
            if (historyBuf[stackTop] == 26)
            {
                clearSelection();
                clearLinks();
                if (historyBuf[stackTop - 1] == 10)
                    cursorSprite.addToList();
                // Only the listed screens underneath get the control sprite back. In intro mode it
                // is left non-persistent.
                if (controlSprite.sprite != null && controlSprite != null && !controlSprite.sprite.isListed() && (historyBuf[stackTop - 1] == 9 || historyBuf[stackTop - 1] == 20 || historyBuf[stackTop - 1] == 22 || historyBuf[stackTop - 1] == 17 || historyBuf[stackTop - 1] == 18 || historyBuf[stackTop - 1] == 19 || historyBuf[stackTop - 1] == 10))
                {
                    controlSprite.sprite.addToList();
                    if (introFlag)
                        controlSprite.sprite.persistent = false;
                }
                if (bufferGhost != null && !bufferGhost.isListed() && (historyBuf[stackTop - 1] == 9 || historyBuf[stackTop - 1] == 20 || historyBuf[stackTop - 1] == 22))
                {
                    bufferGhost.addToList();
                    if (introFlag)
                        bufferGhost.persistent = false;
                }
                // The boss sprite is re-listed only for screens 58, 8 and 43 underneath.
                if (bossSprite2.sprite != null && bossSprite2 != null && !bossSprite2.sprite.isListed() && (historyBuf[stackTop - 1] == 58 || historyBuf[stackTop - 1] == 8 || historyBuf[stackTop - 1] == 43))
                    bossSprite2.sprite.addToList();
            }
            dispatchAction2(historyBuf[stackTop], 0, false);
        }
    }

    private void disposeLevelButtons()
    {
        for (int i1 = 6; i1 <= 7; i1++)
        {
            if (메뉴[i1] != null)
            {
                메뉴[i1].removeFromList();
                메뉴[i1] = null;
            }
        }
        if (메뉴[45] != null)
        {
            메뉴[45].removeFromList();
            메뉴[45] = null;
        }
        for (int i1 = 0; i1 < 레벨_버튼.length; i1++)
        {
            레벨_버튼[i1].removeFromList();
            레벨_버튼[i1] = null;
        }
        // This resets the page so the next build starts from the first page.
        musicLoops = 0;
        refreshDisplay();
    }

    private void buildPageButtons()
    {
        if (메뉴[6] == null)
            메뉴[6] = new GameActor(5, 5);
        메뉴[6].configureSimple(39, 0, 0, 0, 0, false);
        if (메뉴[45] == null)
            메뉴[45] = new GameActor(5, 5);
        메뉴[45].configureSimple(39, 0, 0, 0, 0, false);

        if (메뉴[53] == null)
            메뉴[53] = new GameActor(5, 5);
        메뉴[53].configureSimple(39, 0, 0, 0, 0, false);
        for (int i1 = 0; i1 < 페이지_버튼.length; i1++)
        {
            페이지_버튼[i1] = new GameActor(-1, -99);


            페이지_버튼[i1].configureSimple(-11, 0, 0, 6, 1, true);
            // The page buttons use a fixed frame base. Button 0 shows frame 115 and button 9 shows
            // frame 124.
            페이지_버튼[i1].imageFrame = 116 + i1 - 1;
            페이지_버튼[i1].setPosition(123, 100 + i1 * 17);
            페이지_버튼[i1].redrawNeeded = true;
            페이지_버튼[i1].addToList();
        }
        setupMenu(5);
        setDialogs(-1, 1);
        refreshDisplay();
    }

    private void updatePageButtons()
    {
        refreshDisplay();
        if (pauseRequested)
            pushScreen(75);
        else
        {
            // The page buttons are re-listed and redrawn every tick, not only at build.
            for (int i1 = 0; i1 < 페이지_버튼.length; i1++)
            {
                페이지_버튼[i1].imageFrame = 116 + i1 - 1;
                페이지_버튼[i1].redrawNeeded = true;
                페이지_버튼[i1].addToList();
            }
            if (isKeyNewlyPressed(keyMap[7]))
            {
                popScreen();
                dispatchAction2(historyBuf[stackTop], 0, false);
            }
        }
    }

    private void disposePageButtons()
    {
        setDialogs(-1, -1);
        if (메뉴[6] != null)
        {
            메뉴[6].removeFromList();
            메뉴[6] = null;
        }
        if (메뉴[45] != null)
        {
            메뉴[45].removeFromList();
            메뉴[45] = null;
        }
        if (메뉴[53] != null)
        {
            메뉴[53].removeFromList();
            메뉴[53] = null;
        }
        for (int i1 = 0; i1 < 페이지_버튼.length; i1++)
        {
            페이지_버튼[i1].removeFromList();
            페이지_버튼[i1] = null;
        }

        refreshDisplay();
    }

    private void enterStartScreen()
    {
        setupMenu(0);
        placeActor(buttonMain, 65, 167, 1);
        setDialogs(0, -1);
        refreshLayer(true);
    }

    private void updateChoice()
    {
        updateHelpLabel();
        refreshDisplay();
        // currentScore is the highlighted choice here. 1 runs the right-hand action and 0 runs the
        // left-hand one. Any other value ignores the confirm key.
        int i = currentScore;
        if (i == 1 && isKeyNewlyPressed(keyMap[6]))
        {
            handleRightKeyAction();
            return;
        }
        else if (i == 0 && isKeyNewlyPressed(keyMap[6]))
        {
            handleLeftKeyAction();
            return;
        }
    }

    private void releaseGameSprites()
    {
        spritesReleased = true;
        메뉴[13].removeFromList();
        메뉴[14].removeFromList();
        메뉴[15].removeFromList();
        // stageIndex decides which extra stage sprite is removed. Stages 4, 6, 7 and unlisted
        // values remove none. Stage 9 falls through to an empty case, so only 메뉴[50] goes.
        switch (stageIndex)
        {
            case 0: // '\0'
            case 2: // '\002'
                메뉴[49].removeFromList();
                break;

            case 3: // '\003'
                메뉴[17].removeFromList();
                break;

            case 6: // '\006'
            default:
                break;

            case 5: // '\005'
                메뉴[18].removeFromList();
                break;

            case 8: // '\b'
                메뉴[16].removeFromList();
                break;

            case 9: // '\t'
                메뉴[50].removeFromList();
                // fall through

            case 4: // '\004'
            case 7: // '\007'
                break;
        }
        메뉴[20].removeFromList();
        buttonMain.removeFromList();
        refreshDisplay();
        // Clearing the request here keeps the next screen from pushing the pause screen on its
        // first tick.
        pauseRequested = false;
    }

    private void buildResultBanner()
    {
        if (버튼_판 == null)
            버튼_판 = new GameActor(-1, -99);
        버튼_판.configureSimple(-26, 120, 290, 0, 2, false);
        if (musicTrack == 1)
            버튼_판.imageFrame = 145;
        else
            버튼_판.imageFrame = 126;
        버튼_판.redrawNeeded = true;
        버튼_판.addToList();
        setDialogs(-1, 2);
        refreshDisplay();
    }

    private void updateResultBanner(boolean triggerAction)
    {
        if (pauseRequested)
        {
            pushScreen(75);
            return;
        }
        if (triggerAction)
        {
            // scroll the banner up until it has left the screen or the player skips it
            int i = 3;
            버튼_판.posY -= i;
            // The banner rises 3 per frame and ends early if the player skips. With
            // barHeights[musicTrack] = 4 the exit line is 30 - 5 * 17 = -55.
            if (isKeyNewlyPressed(keyMap[7]) || 버튼_판.posY < 30 - (GameConstants.barHeights[musicTrack] + 1) * 17)
            {
                // Track 0 swaps straight to screen 35. Any other track unwinds the stack to its
                // root and then replaces that with screen 36.
                if (musicTrack == 0)
                {
                    menuFrame = 32;
                    swapScreen(35);
                    return;
                } else
                {
                    popToRoot();
                    menuFrame = 37;
                    replaceScreen(36);
                    return;
                }
            }
        }
    }

    private void disposeResultBanner()
    {
        setDialogs(-1, -1);
        버튼_판.removeFromList();
        refreshLayer(true);
    }

    private void buildStageMap()
    {
        colCount = GameConstants.slotLayout.length;
        currentScore = lastSelection == -1 ? 0 : lastSelection;
        // These offsets shift the whole map so the selected slot lands at (120, 240). A slot at
        // layout (200, 300) gives offsets (-80, -60).
        lastSlot = 120 - GameConstants.slotLayout[currentScore][0];
        cursorY2 = 240 - GameConstants.slotLayout[currentScore][1];
        for (int i1 = 0; i1 < colCount; i1++)
        {
            slotIcons[i1] = new GameActor(5, 5);
            slotIcons[i1].configureSimple(-22, lastSlot + GameConstants.slotLayout[i1][0], cursorY2 + GameConstants.slotLayout[i1][1], 2, 0, true);
            slotIcons[i1].highlighted = GameConstants.slotHighlights[i1];
            if (i1 == currentScore)
                slotIcons[i1].reversed = true;
            slotIcons[i1].charged = flagsDisabled[i1];
            slotIcons[i1].redrawNeeded = true;
            slotIcons[i1].addToList();
        }

        if (메뉴[5] == null)
            메뉴[5] = new GameActor(5, 5);
        메뉴[5].configureSimple(39, 117, 220, 0, 0, false);
        메뉴[5].imageFrame = 96;
        placeActor(buttonMain, 117, 220, 3);
        if (메뉴[46] == null)
            메뉴[46] = new GameActor(5, 5);
        메뉴[46].configureSimple(39, 0, 0, 0, 0, false);
        if (slotLabel == null)
            slotLabel = new GameActor(5, 5);
        slotLabel.configureSimple(-18, 120, 3, 5, 0, false);
        slotLabel.imageFrame = currentScore;
        slotLabel.redrawNeeded = true;
        slotLabel.addToList();
        if (알파벳_깨짐 == null)
            알파벳_깨짐 = new GameActor(-1, -99);
        알파벳_깨짐.configureSimple(-11, 120, 45, 3, 2, false);
        알파벳_깨짐.redrawNeeded = true;
        알파벳_깨짐.drawMode = 3;
        setupMenu(7);
        setDialogs(0, 1);
        refreshDisplay();
    }

    private void updateStageMap(boolean triggerAction)
    {
        refreshStageView(false);
        if (pauseRequested)
        {
            pushScreen(75);
            return;
        }
        animStep = GameConstants.slotLayout[currentScore][0];
        animPhase = GameConstants.slotLayout[currentScore][1];
        lastSlot = 120 - animStep;
        cursorY2 = 240 - animPhase;




        // The offsets are clamped to minOffset/maxOffset, which stops the map scrolling past its
        // edges. The selected slot then drifts away from (120, 240).
        if (lastSlot > GameConstants.maxOffset[0])
            lastSlot = GameConstants.maxOffset[0];
        else
        if (lastSlot < GameConstants.minOffset[0])
        {
            lastSlot = GameConstants.minOffset[0];
        }

        if (cursorY2 > GameConstants.maxOffset[1])
            cursorY2 = GameConstants.maxOffset[1];
        else
        if (cursorY2 < GameConstants.minOffset[1])
        {
            cursorY2 = GameConstants.minOffset[1];
        }
        // The button stays at the fixed (117, 220) until a clamp applies. From then on it is
        // placed relative to the selected slot's layout position.
        int i1 = lastSlot != GameConstants.maxOffset[0] && lastSlot != GameConstants.minOffset[0] ? 117 : GameConstants.slotLayout[currentScore][0] + GameConstants.maxOffset[0] + -3;
        int i2 = cursorY2 != GameConstants.maxOffset[1] && cursorY2 != GameConstants.minOffset[1] ? 220 : GameConstants.slotLayout[currentScore][1] + GameConstants.maxOffset[1] + -20;
        for (int i3 = 0; i3 < colCount; i3++)
        {
            if (i3 == currentScore)
                slotIcons[i3].reversed = true;
            else
                slotIcons[i3].reversed = false;
            slotIcons[i3].setPosition(lastSlot + GameConstants.slotLayout[i3][0], cursorY2 + GameConstants.slotLayout[i3][1]);
        }

        slotLabel.imageFrame = currentScore;
        // Simplified, a slot is locked unless it is slot 0, its own flag is set, or the slot
        // before it has its flag set. With flagsDisabled[2] true, slot 3 is playable while slot 4
        // stays locked. A locked slot shows 알파벳_깨짐 and 메뉴[5] instead of buttonMain.
        if (currentScore != 0 && (currentScore <= 0 || slotIcons[currentScore].charged || !slotIcons[currentScore - 1].charged) && !slotIcons[currentScore].charged)
        {
            buttonMain.removeFromList();
            알파벳_깨짐.addToList();
            메뉴[5].setPosition(i1, i2);
            메뉴[5].addToList();
        } else
        {
            알파벳_깨짐.removeFromList();
            메뉴[5].removeFromList();
            buttonMain.setPosition(i1, i2);
            buttonMain.addToList();
        }
        refreshDisplay();
        if (triggerAction)
        {
            if (isKeyNewlyPressed(keyMap[6]))
            {
                // Confirm does nothing while the lock marker is listed, so a locked slot can never
                // start a game.
                if (!알파벳_깨짐.isListed())
                {
                    syncRecordStore(true);
                    setPanelState(0);
                    menuFrame = 60;
                    bombCount = 1;
                    swapScreen(2);
                    return;
                }
            }
            else if (isKeyNewlyPressed(keyMap[7]))
            {
                setDialogs(-1, -1);
                for (int i3 = 0; i3 < colCount; i3++)
                    slotIcons[i3].removeFromList();
                메뉴[5].removeFromList();
                메뉴[46].removeFromList();
                slotLabel.removeFromList();
                알파벳_깨짐.removeFromList();
                // stageIndex 3 makes releaseGameSprites drop 메뉴[17].
                stageIndex = 3;
                pushScreen(28);
                return;
            }
        }
    }

    private static void disposeStageMap()
    {
        syncRecordStore(true);
        for (int i1 = 0; i1 < colCount; i1++)
        {
            slotIcons[i1].removeFromList();
            slotIcons[i1] = null;
        }
        메뉴[5].removeFromList();
        메뉴[5] = null;
        메뉴[13].removeFromList();
        메뉴[14].removeFromList();
        메뉴[46].removeFromList();
        메뉴[46] = null;
        slotLabel.removeFromList();
        slotLabel = null;
        if (알파벳_깨짐 != null)
        {
            알파벳_깨짐.removeFromList();
            알파벳_깨짐 = null;
        }
        // menuFrame 60 is set only when a game is being started. Only then are the boss images
        // released, with a collection requested after each one.
        if (menuFrame == 60)
        {
            for (int i1 = 0; i1 < boss.length; i1++)
                if (boss[i1] != null)
                {
                    boss[i1] = null;
                    System.gc();
                }

        }
        setDialogs(-1, -1);
        stopMusic();
    }

    private static void showHud()
    {
        // The HUD screen keeps the control sprite and ghost persistent, but forces a redraw only
        // when the cursor sprite is not listed. resetGameState undoes the persistence.
        if (controlSprite.sprite.isListed())
        {
            controlSprite.sprite.persistent = true;
            bufferGhost.persistent = true;
            if (!cursorSprite.isListed())
            {
                controlSprite.sprite.redrawNeeded = true;
                bufferGhost.redrawNeeded = true;
            }
        }
        initMenuSprite(13, 0, 212, 2, 1, false);
        initMenuSprite(14, 0, 209, 2, 1, false);
        if (finished)
        {
            resetAnimation();



            setDialogs(0, 2);
        }
        else
        if (isAtEnd)
        {
            showPanel(151);
            setDialogs(0, -1);
        }
    }

    private void updateLevelChoice(boolean triggerAction)
    {
        if (pauseRequested)
        {
            pushScreen(75);
            return;
        }
        if (triggerAction)
        {
            if (finished)
            {
                if (isKeyNewlyPressed(keyMap[6]))
                    dialogPage++;
                advanceDialog();
                return;
            }
            // This is set on every action tick while not finished, so showHud shows panel 151 on
            // its next call.
            isAtEnd = true;
            if (isKeyNewlyPressed(keyMap[6]))
            {
                popScreen();
                ButtonRetry.removeFromList();
                isAtEnd = false;
                swapScreen(64);
            }
        }
    }

    private static void resetGameState()
    {
        releaseSlots();
        setDialogs(-1, -1);
        if (controlSprite != null && !cursorSprite.isListed())
        {
            controlSprite.sprite.persistent = false;
            bufferGhost.persistent = false;
        }
        // This drops any pause request raised on this screen before leaving it.
        pauseRequested = false;
    }

    private static void buildLevelSelect()
    {
        if (메뉴[6] == null)
            메뉴[6] = new GameActor(5, 5);
        메뉴[6].configureSimple(39, 0, 0, 0, 0, false);
        for (int i1 = 8; i1 <= 10; i1++)
        {
            if (메뉴[i1] == null)
                메뉴[i1] = new GameActor(5, 5);
            메뉴[i1].configureSimple(39, 0, 0, 0, 0, false);
        }
        for (int i1 = 50; i1 <= 52; i1++)
        {
            if (메뉴[i1] == null)
                메뉴[i1] = new GameActor(5, 5);
            메뉴[i1].configureSimple(39, 0, 0, 0, 0, false);
        }

        for (int i1 = 0; i1 < GameConstants.itemSpriteCount.length; i1++)
        {
            setItemState(i1);
            Ball3[i1].active = false;
        }
        buildMenu();
        selectedItem = -1;
        lastPage = -1;
        switch (frame_limit)
        {
            default:
                break;

            case 1: // '\001'
                // In mode 1, -1 marks a player with nothing picked yet. Both entries start
                // unpicked.
                for (int i1 = 0; i1 < bestTimes.length; i1++)


                    bestTimes[i1] = -1;

                break;

            case 2: // '\002'
                counterA = 0;
                break;
        }
        setDialogs(0, 1);
    }

    private void updateLevelChoiceMenu(boolean triggerAction)
    {
        updateItemCursor();
        if (pauseRequested)
        {
            pushScreen(75);
            return;
        }
        if (triggerAction)
        {
            // Once both players have picked in mode 1, the screen moves on by itself without
            // waiting for a key.
            if (bestTimes[0] != -1 && bestTimes[1] != -1 && frame_limit == 1)
            {
                clearItemSlots();
                // stageIndex 9 makes releaseGameSprites drop 메뉴[50].
                stageIndex = 9;
                pushScreen(28);
                return;
            }
            if (isKeyNewlyPressed(keyMap[6]) && frame_limit == 1)
            {
                // The first confirm is for player 0. The second counts for player 1 only if the
                // highlighted item is not already active.
                if (bestTimes[0] == -1 && bestTimes[1] == -1)
                {
                    activePlayer = 0;
                    bestTimesFlag[activePlayer] = -1;
                } else
                if (bestTimes[0] != -1 && bestTimes[1] == -1)
                {
                    firstFrame = false;
                    if (!Ball3[currentScore].active)
                    {
                        activePlayer = 1;
                        bestTimesFlag[activePlayer] = 0;
                    }
                }

                selectItem(currentScore);
                return;
            }
            if (isKeyNewlyPressed(keyMap[1]) && frame_limit == 2)
            {
                // Mode 2 fixes player 0's pick at 0 and leaves player 1 unpicked. counterA is one
                // below the chosen item, so item 3 gives 2.
                bestTimes[0] = 0;
                bestTimesFlag[0] = -1;
                activePlayer = 1;
                bestTimes[activePlayer] = -1;
                bestTimesFlag[activePlayer] = 0;
                selectItem(currentScore);
                counterA = currentScore - 1;
                setPanelState(2);
                menuFrame = 60;
                bombCount = 1;
                swapScreen(2);
                return;
            }
            if (isKeyNewlyPressed(keyMap[7]))
            {
                for (int i1 = 0; i1 < GameConstants.itemSpriteCount.length; i1++)
                    Ball3[i1].active = false;

                popScreen();
                replaceScreen(37);
            }
        }
    }

    private static void resetSelection()
    {
        clearItemSlots();
        clearSprites();
        setDialogs(-1, -1);
    }

    private void prepareNextScene()
    {
        resetPlayer();
        setDialogs(3, -1);
    }

    private void updateScrolling(boolean triggerAction)
    {
        if (pauseRequested)
        {
            pushScreen(75);
            return;
        }
        // The sprites are kept persistent while pause screen 26 covers this screen. On the first
        // tick back they are released again.
        if (scrollPaused)
        {
            scrollPaused = false;
            player.sprite.persistent = false;
            bossSprite2.sprite.persistent = false;
        }
        if (finished)
            return;
        refreshDisplay();
        updateCamera();
        // the speed limit ramps up while boosted and drops back otherwise
        if (isSpeedBoosted())

            fixedLimit = Math.min(fixedLimit + 4096, 65536);
        else
            fixedLimit = 16384;
        player.update();
        bossSprite2.update();
        if (triggerAction)
        {
            if (isKeyNewlyPressed(keyMap[1]))
            {
                scrollPaused = true;
                player.sprite.persistent = true;
                bossSprite2.sprite.persistent = true;
                saveDialogs();
                pushScreen(26);
                return;
            }
            // Backing out is refused while the player is occupied.
            if (isKeyNewlyPressed(keyMap[0]) && !Ball.isOccupied(player))
            {
                bossSprite2.sprite.setFrame(0);
                retryShown = true;
                gotoWrong = true;
                popScreen();
                return;
            }
        }
    }

    private void resetPlayerView()
    {
        scrollPaused = false;
        player.sprite.setLayerPriority(1, -1);
        controlSprite.update();
        if (pendingRefresh)
        {
            pendingRefresh = false;
            refreshLayer(true);
            controlSprite.sprite.addToList();
        }
        // Marking the boss done makes the chase screen pop on its next action tick.
        bossSprite2.done = true;
        retryShown = true;
    }

    private static void resetCameraState()
    {
        setDialogs(3, -1);
        sequenceOver = false;
        bossSprite2.sprite.setFrame(0);
        bossSprite2.done = false;
        bossSprite2.sprite.addToList();
        bossSprite2.sprite.persistent = false;
        player.sprite.persistent = false;
        player.sprite.redrawNeeded = true;
        controlSprite.sprite.removeFromList();
        bufferGhost.removeFromList();
        sceneChanged = true;
    }

    private void updateChaseMode(boolean triggerAction)
    {
        if (pauseRequested)
        {
            pushScreen(75);
            return;
        }
        // Pausing removed the boss and back layer from the list, so they are re-listed on return.
        if (chasePaused)
        {
            chasePaused = false;
            player.sprite.persistent = false;
            bossSprite2.sprite.persistent = false;
            backLayer.sprite.addToList();
            bossSprite2.sprite.addToList();
            if (chaseSpritesHidden)
            {
                chaseSpritesHidden = false;
            }
        }

        refreshDisplay();
        backLayer.update();
        bossSprite2.update();
        if (enemyRetreat && !fixedStart && gameMode != 2)
        {
            followCamera = true;
            updateCamera();
        }
        if (triggerAction)
        {
            if (isKeyNewlyPressed(keyMap[1]))
            {
                chasePaused = true;
                bufferLock.persistent = true;
                player.sprite.persistent = true;
                bossSprite2.sprite.persistent = true;
                chaseSpritesHidden = true;
                bossSprite2.sprite.removeFromList();
                backLayer.sprite.removeFromList();
                saveDialogs();
                pushScreen(26);
            } else
            if (bossSprite2.done)
            {
                popScreen();
            } else
            if (sequenceOver && bossSprite2.sprite.frameIndex == 1)
            {
                if (menuFrame != -1)
                    pushScreen(menuFrame);
                else
                    popScreen();
            } else
            if (bossSprite2.sprite.frameIndex == 1)
                backLayer.sprite.addToList();
        }
    }

    private void cleanupPlayback()
    {
        chasePaused = false;
        backLayer.update();
        backLayer.sprite.persistent = true;
        backLayer.sprite.redrawNeeded = true;
        bossSprite2.sprite.removeFromList();
        player.sprite.persistent = true;
        player.sprite.redrawNeeded = true;
        if (!enemyRetreat)
            setDialogs(-1, -1);
        // Returning over screen 9 restores the ghost at frame 0 together with the control sprite.
        if (historyBuf[stackTop - 1] == 9)
        {
            bufferGhost.frameIndex = 0;
            bufferGhost.addToList();
            controlSprite.sprite.addToList();

            player.sprite.persistent = false;
        }
        refreshLayer(true);
    }

    private void initPlayerNode()
    {
        controlSprite.sprite.frameIndex = 0;
        setDialogs(-1, -1);
        player.done = false;
        player.moving = false;
        player.velX = 0;
        player.velY = 0;
        player.sprite.setFrame(2);
        player.state = 3;
        // The player's current position is saved here. The end-of-script branch puts the player
        // back there before pushing screen 58.
        setVector(cameraOffset, player.fixedX, player.fixedY);
        if (fixedStart)
        {
            player.fixedX = 1769472;
            player.fixedY = -3915776;
        } else
        {
            // levelData holds 14 ints per entry, and ints 9 and 10 are read as a position. For
            // entry 2 these are ints 37 and 38.
            player.fixedX = levelData[bestTimes[1] * 14 + 9];
            player.fixedY = levelData[bestTimes[1] * 14 + 10];
            // This always leaves fixedY at -3915776, the same as the fixed start. Only X comes
            // from levelData.
            player.fixedY += -3915776 - player.fixedY;
        }
        sceneChanged = true;
        frameFlag = 0;
        // cornerIndices[frameFlag] is the current script action, and -1 marks the end of the
        // script. This restarts it at action 0.
        cornerIndices[0] = 0;
        dispatchAction(0, 0, false);
    }

    private void updateMoveStep(boolean triggerAction)
    {
        dispatchAction(cornerIndices[frameFlag], 1, true);
        controlSprite.update();
        scriptTicks++;
        refreshDisplay();
        // The end is acted on only on action ticks.
        if (triggerAction && cornerIndices[frameFlag] == -1)
            if (!Ball.isOccupied(player))
            {
                // The first time the script ends, retry screen 58 is shown with menuFrame -1. The
                // next time, the steps are marked finished and the step count is kept.
                if (!retryShown)
                {
                    retryShown = true;
                    menuFrame = -1;
                    setVector(player.prevPos, player.fixedX, player.fixedY);
                    player.setPosition(cameraOffset[0], cameraOffset[1]);
                    pushScreen(58);
                } else
                {
                    bossSprite2.sprite.setFrame(0);
                    stepsFinished = true;
                    savedStepCount = stepCount;
                    popScreen();
                }
            } else
            {
                // While the player is occupied, it is nudged 65536 along x each tick until it is
                // free.
                player.translate(65536, 0);
            }
    }

    private void pauseMove()
    {
        controlSprite.update();
        if (pendingRefresh)
        {
            pendingRefresh = true;
            refreshLayer(true);
        }
        controlSprite.sprite.addToList();
        bossSprite2.done = true;
        retryShown = true;
    }

    private void resetMoveIndex()
    {
        scriptPaused = false;
        frameFlag = 0;
        cornerIndices[0] = 0;
        dispatchAction(0, 0, false);
        controlSprite.update();
        controlSprite.sprite.addToList();
        bufferGhost.removeFromList();
        controlSprite.sprite.persistent = true;
        controlSprite.sprite.redrawNeeded = true;
    }

    private void updateJump(boolean triggerAction)
    {
        setDialogs(3, -1);
        // The screen underneath keeps being driven with mode 1 while this one runs.
        dispatchAction2(historyBuf[stackTop - 1], 1, false);
        if (pauseRequested)
        {
            pushScreen(75);
            return;
        }
        dispatchAction(cornerIndices[frameFlag], 1, true);
        if (scriptPaused)
        {
            scriptPaused = false;
            controlSprite.sprite.addToList();
        }
        controlSprite.update();
        scriptTicks++;

        if (triggerAction)
            if (isKeyNewlyPressed(keyMap[1]))
            {
                // Pausing resets the tick count and hides the control sprite. scriptPaused makes
                // the next tick re-list it.
                scriptPaused = true;
                scriptTicks = 0;
                controlSprite.sprite.removeFromList();
                saveDialogs();
                pushScreen(26);
            } else
            if (cornerIndices[frameFlag] == -1)
                if (canRetry)
                {
                    swapScreen(22);
                } else
                {
                    scriptRunning = false;
                    bufferLock.addToList();
                    stepsFinished = true;
                    savedStepCount = stepCount;
                    popScreen();
                }
    }

    private void stopPlayerMove()
    {
        controlSprite.sprite.persistent = false;
        refreshLayer(true);
        scriptTicks = 0;
    }

}
