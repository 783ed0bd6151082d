import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    public static int gameState;
    static int frameCounter;
    static int loadProgress;
    static int tick = 0;
    static boolean running;
    static Ball selectedBall;
    static int[] levelTable = null;
    static int viewOffset;
    static int stateFlags;
    static Ball[] balls;
    int[] keyStates = new int[8];
    static int animationStep;
    static boolean repaintNeeded;
    static Object[][] resourceTable = new Object[60][5];
    static byte stageIndex;
    static byte musicVolume;
    static boolean gameOver;
    static boolean levelDone;
    static boolean helpShown;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean dead;
    static boolean firstRun;
    static boolean loading;
    static boolean bossActive;
    static boolean menuOpen;
    static boolean bombDropped;
    static boolean hudShown;
    static boolean dialogOpen;
    static boolean inputLocked;
    static boolean musicOn = true;
    static int targetX;
    static int targetY;
    static int spawnTimer;
    static int spawnCount;
    static boolean enemyRetreat;
    static boolean cuePlaced;
    static int[][][] levelData2;
    static int scrollMinX;
    static int dataUsed;
    static int ballCount;
    static int ballSpeed;
    static int bombCount;
    static int menuState;
    static byte spriteFlags;
    static int difficulty2;
    static int gameMode;
    static int frameIndex;
    static int frameLimit;
    static boolean isTouched;
    static boolean alarmRaised;
    static byte aimDirection;
    static boolean cameraFollow;
    static boolean aimLocked;
    static int cameraTick;
    static Ball controlSprite;
    static Ball playerActor;
    static int itemCount;
    static int currentScore;
    static int cameraX2;
    static boolean screenPopped;
    static boolean deployed;
    static int hitWidth;
    static boolean hitActive;
    static int[] hitBuffer;
    static boolean bossIntro;
    static int maxWaves;
    static Ball ghostActor;
    /**
     * Fixed at 16 entries. Loops here assume all 16 exist.
     */
    static Ball[] actorPool = new Ball[16];
    static boolean effectVisible;
    static boolean effectFlip;
    static int bonusValue;
    static boolean introFlag;
    static boolean interrupted;
    static boolean isDirty;
    static int[] cursorPos = new int[2];
    static boolean finished;
    static int[] keyMap = new int[33];
    static boolean debugOverlay2 = false;
    static int screenOffsetX;
    boolean debugOverlayVisible;
    static Random random;
    int[] historyBuf = new int[8];
    int stackTop;
    static int savedMenu = 1;
    static int powerupIndex = 0;
    static int[] bonusIdsA = new int[7];
    static int[] bonusIdsB = new int[7];
    static int musicPosition;
    static int[] bestTimes = new int[2];
    static int[] bestTimesFlag = new int[2];
    static int activePlayer;
    static int lastSlot = -1;
    static int[] slotTypes = new int[2];
    static int currentItem;
    static int cooldownTicks;
    /**
     * Indexed by item number in buildMenu, so it needs an entry for every item type.
     */
    static boolean[] flagsEnabled = {true, true, true, true, true, true, true, true, true};
    static GameActor[] menuSprites = new GameActor[GameConstants.MENU_FRAMES.length];
    static GameActor[] buttonSprites = new GameActor[GameConstants.BUTTON_FRAMES.length];
    static int fieldState;
    static GameActor itemIcon;
    static GameActor titleSprite;
    static GameActor[] buttonSprites2 = new GameActor[2];
    static GameActor[] itemSprites = new GameActor[GameConstants.ITEM_TYPES.length];
    static GameActor[] buttonSprites3 = new GameActor[GameConstants.ITEM_SHEETS.length];
    static GameActor[] startButtons = new GameActor[2];
    static GameActor[] itemSprites2 = new GameActor[GameConstants.ITEM_TYPES.length];
    static GameActor[] slotLeftSprites = new GameActor[3];
    static GameActor[] selectedIcons = new GameActor[3];
    static GameActor bagSprite;
    static GameActor coinSprite;
    static GameActor focusSprite;
    static GameActor[] itemIcons = new GameActor[GameConstants.ITEM_SHEETS.length];
    static GameActor[] dialogButtons = new GameActor[GameConstants.DIALOG_TEXT_IDS.length];
    static SpriteSheet[] slotCacheAlt = new SpriteSheet[GameConstants.ITEM_TYPES.length];
    static short[][] tileData;

    private static void setupPanels()
    {
	// A flag of -1 in slot 1 selects field state 0. activePlayer is reset to 0 in both cases.
	if (bestTimesFlag[1] != (-1))
	{
	    fieldState = 1;
	    activePlayer = 0;
	} else
	{
	    fieldState = 0;
	    activePlayer = 0;
	}
	int i = bestTimes[0];
	GameCanvas.itemSprites[i].setPosition(240, 50);
	GameCanvas.itemSprites[i].persistent = false;
	GameCanvas.itemSprites[i].redrawNeeded = true;
	GameCanvas.itemSprites[i].addToList();
	i = bestTimes[1];
	GameCanvas.itemSprites[i].setPosition(-160, 50);
	GameCanvas.itemSprites[i].persistent = false;
	GameCanvas.itemSprites[i].redrawNeeded = true;
	GameCanvas.itemSprites[i].addToList();
	// lastSlot starts at -1, which selects BUTTON_FRAMES[1]. Values from -2 up stay in range from
	// below.
	GameCanvas.buttonSprites[2].imageFrame = GameConstants.BUTTON_FRAMES[2
		+ GameCanvas.lastSlot];
	GameCanvas.buttonSprites[2].renderFrame();
	GameCanvas.buttonSprites[2].redrawNeeded = true;
	GameCanvas.buttonSprites[2].addToList();
    }

    private void updateHelpLabel()
    {
	int i = 0;
	if (isKeyNewlyPressed(keyMap[6])
		&& (historyBuf[stackTop] == 70 || historyBuf[stackTop] == 1))
	{
	    GameCanvas.debugOverlay2 = false;
	    GameCanvas.savedMenu = 0;
	}
	moveMenuCursor(false);
	// Always 22 or 24, so the nonzero test below always passes. The cursor moves first, so the
	// frame follows the updated currentScore.
	i = GameCanvas.currentScore == 1 ? 20 + 2 : 20 + 4;
	if (historyBuf[stackTop] == 70 || historyBuf[stackTop] == 1)
	{
	    GameCanvas.debugOverlay2 = GameCanvas.currentScore == 1;
	    GameCanvas.savedMenu = GameCanvas.currentScore == 1 ? 1 : 0;
	}
	if (i != 0)
	{
	    if (historyBuf[stackTop] == 28 || historyBuf[stackTop] == 1
		    || historyBuf[stackTop] == 70)
	    {
		GameCanvas.menuSprites[20].imageFrame = i;
		GameCanvas.menuSprites[20].redrawNeeded = true;
	    }
	}
    }

    private static void resetActors()
    {
	if (actorPool != null)
	{
	    // Every one of the 16 pool entries must be non-null. Only motion fields are cleared, and
	    // positions are kept.
	    for (int i = 0; i < 16; i++)
	    {
		actorPool[i].speed = 0;
		setVector(actorPool[i].velocity, 0, 0);
		setVector(actorPool[i].impulse, 0, 0);
		actorPool[i].spin = 0;
		actorPool[i].delay = 0;
		actorPool[i].threshold = 0;
	    }
	}
    }

    private static void buildMenu()
    {
	int i;
	int halfWidth;
	itemCount = ITEM_TYPES.length;
	// Mode 1 lists every item from index 0. Other modes skip item 0 and shift rows up one, so the
	// first listed row sits at y 40 either way. Rows are 28 apart, e.g. mode 2, item 3 gives 40 +
	// 2 * 28 = 96.
	currentScore = frameLimit != 1 ? 1 : 0;
	for (i = currentScore; i < itemCount; i++)
	{
	    // Sprites are created on first use and reused on later calls, only being reconfigured.
	    if (GameCanvas.buttonSprites3[i] == null)
	    {
		GameCanvas.buttonSprites3[i] = new GameActor(
			GameConstants.ITEM_SHEETS[i], GameConstants.ITEM_SHEETS[i]);
	    }
	    GameCanvas.buttonSprites3[i].configureSimple(-17, 0, 0, 0, 1, false);
	    GameCanvas.buttonSprites3[i].redrawNeeded = true;
	}
	setMenuSprite(6, 0, 0, 0, 0, false);
	setMenuSprite(8, 0, 0, 1, 0, false);
	if (frameLimit == 1)
	{
	    setMenuSprite(9, 0 + 35, 45 + currentScore * 28, 1, 0, false);
	    setMenuSprite(4, 0 + 6, 43 + currentScore * 28, 3, 0, false);
	    for (i = currentScore; i < itemCount; i++)
	    {
		if (itemSprites2[i] == null)
		{
		    itemSprites2[i] = new GameActor(5, 5);
		}
		itemSprites2[i].configureSimple(0 + 39,
			i == currentScore ? 40 : 15, 40 + i * 28, 2, 0, false);
		itemSprites2[i].imageFrame = 11;
		itemSprites2[i].reversed = i == currentScore;
		itemSprites2[i].redrawNeeded = true;
		itemSprites2[i].addToList();
		if (itemIcons[i] == null)
		{
		    itemIcons[i] = new GameActor(GameConstants.ITEM_SHEETS[i],
			    GameConstants.ITEM_SHEETS[i]);
		}
		itemIcons[i].configureSimple(-17,
			i == currentScore ? 120 : 95, 42 + i * 28, 3, 0, false);
		itemIcons[i].redrawNeeded = true;
		itemIcons[i].imageFrame = 4;
		itemIcons[i].addToList();
	    }
	    for (i = 0; i < 2; i++)
	    {
		if (selectedIcons[i] == null)
		{
		    selectedIcons[i] = new GameActor(5, 5);
		    selectedIcons[i].configureSimple(0 + 39, 125,
			    40 + i * 115, 0, 1, false);
		    slotLeftSprites[i] = new GameActor(5, 5);
		    slotLeftSprites[i].configureSimple(0 + 39, 125,
			    40 + i * 115, 1, 1, false);
		}
		selectedIcons[i].redrawNeeded = true;
		selectedIcons[i].addToList();
		slotLeftSprites[i].redrawNeeded = true;
		slotLeftSprites[i].addToList();
	    }
	    selectedIcons[0].imageFrame = 13;
	    slotLeftSprites[0].imageFrame = 15;
	    selectedIcons[1].imageFrame = 92;
	    slotLeftSprites[1].imageFrame = 93;
	    selectedIcons[0].reversed = true;
	    slotLeftSprites[0].reversed = true;
	    for (i = currentScore; i < itemCount; i++)
	    {
		GameCanvas.slotCacheAlt[GameCanvas.buttonSprites3[i].sheetIndex].transform = 0;
		GameCanvas.buttonSprites3[i].selected = flagsEnabled[i];
		GameCanvas.buttonSprites3[i].setLayerPriority(2, 1);
	    }
	    GameCanvas.buttonSprites3[currentScore].setPosition(125, 43);
	    GameCanvas.buttonSprites3[currentScore].imageFrame = 2;
	    GameCanvas.buttonSprites3[currentScore].addToList();
	}
	setMenuSprite(51, 0 + 127, 0 + 35, 0, 1, false);
	setMenuSprite(52, 0 + 185, 0 + 290, 0, 1, false);
	if (frameLimit == 2)
	{
	    setMenuSprite(9, 0 + 35, 45 + (currentScore - 1) * 28, 1, 0, false);
	    setMenuSprite(4, 0 + 6, 43 + (currentScore - 1) * 28, 3, 0, false);
	    for (i = currentScore; i < itemCount; i++)
	    {
		if (itemSprites2[i] == null)
		{
		    itemSprites2[i] = new GameActor(5, 5);
		}
		itemSprites2[i].configureSimple(0 + 39,
			i == currentScore ? 40 : 15,
			40 + (i - 1) * 28, 2, 0, false);
		itemSprites2[i].imageFrame = 11;
		itemSprites2[i].reversed = i == currentScore;
		itemSprites2[i].redrawNeeded = true;
		itemSprites2[i].addToList();
		if (itemIcons[i] == null)
		{
		    itemIcons[i] = new GameActor(GameConstants.ITEM_SHEETS[i],
			    GameConstants.ITEM_SHEETS[i]);
		}
		itemIcons[i].configureSimple(-17,
			i == currentScore ? 120 : 95, 42 + (i - 1) * 28, 3, 0,
			false);
		itemIcons[i].redrawNeeded = true;
		itemIcons[i].imageFrame = 4;
		itemIcons[i].addToList();
	    }
	    if (selectedIcons[2] == null)
	    {
		selectedIcons[2] = new GameActor(5, 5);
		selectedIcons[2].configureSimple(0 + 39, 125, 40, 0, 1, false);
		selectedIcons[2].imageFrame = 13;
		slotLeftSprites[2] = new GameActor(5, 5);
		slotLeftSprites[2].configureSimple(0 + 39, 125, 40, 1, 1, false);
		slotLeftSprites[2].imageFrame = 15;
	    }
	    selectedIcons[2].reversed = false;
	    slotLeftSprites[2].reversed = false;
	    selectedIcons[2].redrawNeeded = true;
	    selectedIcons[2].addToList();
	    slotLeftSprites[2].redrawNeeded = true;
	    slotLeftSprites[2].addToList();
	    for (i = currentScore; i < itemCount; i++)
	    {
		GameCanvas.slotCacheAlt[GameCanvas.buttonSprites3[i].sheetIndex].transform = 0;
		GameCanvas.buttonSprites3[i].imageFrame = 1;
		GameCanvas.buttonSprites3[i].selected = flagsEnabled[i];
		GameCanvas.buttonSprites3[i].setLayerPriority(2, 1);
	    }
	    GameCanvas.buttonSprites3[currentScore].setPosition(125, 40);
	    GameCanvas.buttonSprites3[currentScore].addToList();
	    for (i = 0; i < GameCanvas.dialogButtons.length; i++)
	    {
		if (GameCanvas.dialogButtons[i] == null)
		{
		    GameCanvas.dialogButtons[i] = new GameActor(-1, -99);
		}
		GameCanvas.dialogButtons[i].configureSimple(-11, 0, 0, 0, 0,
			false);
		GameCanvas.dialogButtons[i].frameOffset = GameConstants.DIALOG_TEXT_IDS[i];
		// Half of 13 per tile of the label, e.g. 10 tiles give 65, placing the button at x 305.
		halfWidth = GameCanvas.tileData[GameCanvas.dialogButtons[i].frameOffset].length * 13 >> 1;
		GameCanvas.dialogButtons[i]
			.setPosition(240 + halfWidth, 285 - 0);
		GameCanvas.dialogButtons[i].redrawNeeded = true;
	    }
	    // In mode 2 the two sprites added above are taken off the list again.
	    menuSprites[51].removeFromList();
	    menuSprites[52].removeFromList();
	}
    }

    private void resetPlayer() {
	bossActive = false;
	ghostActor.actor.addToList();
	ghostActor.actor.persistent = false;
	controlSprite.actor.frameIndex = 0;
	playerActor.triggered = false;
	playerActor.target = null;
	playerActor.homing = false;
	playerActor.delay = 0;
	playerActor.threshold = 0;
	playerActor.actor.setFrame(2);
	playerActor.actor.setLayerPriority(2, -1);
	playerActor.actor.addToList();
	playerActor.strength = 3;
	// Outside the boss intro, a raised alarm hides the control sprite. Otherwise the player goes
	// back to the start position unless a bomb has been dropped.
	if (alarmRaised && !bossIntro) {
	    controlSprite.actor.removeFromList();
	    isTouched = true;
	    markDirty(true);
	} else {
	    if (!bombDropped) {
		playerActor.posX = 1769472;
		playerActor.posY = -3915776;
	    }
	}
    }

    private static void showItemIcon()
    {
	// The icon is shown only when no cue is placed and bits 16384 and 1 are clear. Bit 65536 must
	// also be clear unless the boss intro is running. Otherwise button 6 is redrawn instead.
	if (!cuePlaced && ((stateFlags & 16384) == 0 && (stateFlags & 1) == 0 && (bossIntro || (stateFlags & 65536) == 0)))
	{
	    if (currentItem >= 0 && difficulty2 != 3 && difficulty2 != 1)
	    {
		if (itemIcon == null)
		{
		    // The sheet is loaded before the first icon is built from it.
		    loadSpriteSheet(8, 5);
		    GameCanvas.itemIcon = new GameActor(8, 8);
		}
		GameCanvas.itemIcon.configureSimple(-15, 0 + 109, 0 + 160 - 0, 0, 2, true);
		GameCanvas.itemIcon.imageFrame = GameConstants.ITEM_ICON_FRAMES[currentItem];
		GameCanvas.itemIcon.redrawNeeded = true;
		GameCanvas.itemIcon.addToList();
	    }
	} else
	{
	    buttonSprites[6].imageFrame = GameConstants.BUTTON_FRAMES[6];
	    buttonSprites[6].renderFrame();
	    buttonSprites[6].redrawNeeded = true;
	    buttonSprites[6].addToList();
	}
	// Set on every path, whether or not anything was shown.
	cooldownTicks = 1300;
    }

    private static void showStartScreen()
    {
	moveCamera(0, 0);
	GameCanvas.titleSprite.addToList();
	GameCanvas.startButtons[0].addToList();
	GameCanvas.startButtons[1].addToList();
	controlSprite.actor.persistent = true;
	introFlag = true;
	interrupted = true;
    }

    private static void startGame() {
	dead = false;
	if (effectFlip) {
	    setupEffectStage();
	} else {
	    setupStage();
	}
	isDirty = true;
	controlSprite.actor.frameIndex = 9;
	// e.g. cameraTick 10 gives 10 * 232 + 49152 = 51472.
	bonusValue = cameraTick * 232 + 49152;
	// Snapshots must be saved before the path is predicted from the player's snapshot.
	Ball.saveSnapshots();
	cameraX2 = 0;
	predictBallPath(playerActor.snapshot, false);
	if (!bossIntro) {
	    resetEnemies();
	    maxWaves = 0;
	}
    }

    private static void showIntro()
    {
	GameCanvas.buttonSprites2[0].imageFrame = GameConstants.BUTTON_FRAMES[0];
	GameCanvas.buttonSprites2[0].renderFrame();
	GameCanvas.buttonSprites2[0].redrawNeeded = true;
	GameCanvas.buttonSprites2[0].addToList();
	clearOverlays();
	resetTimers();
	controlSprite.actor.removeFromList();
	delay(2000L);
    }

    private void startLevel()
    {
	gameMode = 3;
	spriteFlags = 5;
	activePlayer = 0;
	loadLevel();
	loadLevelData(GameCanvas.hitBuffer[hitWidth]);
	initActors();
	initHud();
	clearOverlays();
	bossIntro = true;
	if (frameIndex == 0 && GameCanvas.bestTimesFlag[GameCanvas.fieldState] == 0)
	{
	    finished = true;
	} else
	{
	    finished = false;
	}
	if (hitWidth == 9)
	{
	    cameraFollow = true;
	    enemyRetreat = false;
	    isTouched = false;
	} else
	{
	    cameraFollow = false;
	    enemyRetreat = true;
	    if (hitWidth == 14 && difficulty2 == 4)
	    {
		if (hitWidth == 14)
		{
		    // Moves actors 3 and 0 apart by equal halves so their vertical gap becomes 180224.
		    // Because of the shift, an odd difference leaves the gap at 180223, e.g. gap 100000
		    // gives i = 80224, and each actor moves 40112.
		    int i = 180224
			    - (GameCanvas.actorPool[3].posY - GameCanvas.actorPool[0].posY);

		    GameCanvas.actorPool[3].posY += i >> 1;
		    GameCanvas.actorPool[0].posY -= i >> 1;
		}
	    }
	}
	GameActor.initPalette(GameCanvas.cursorPos[0]);
	markDirty(true);
	if (!hitActive)
	{
	    resetInput();
	    resetState();
	}
	hitActive = false;
	if (GameCanvas.deployed && frameLimit != 3)
	{
	    GameCanvas.deployed = false;
	}
    }

    // Loads the stage step by step; each call does one step and advances menuState when the step is done.
    private static void updateStage()
    {
	switch (GameCanvas.menuState)
	{
	    case 0:
		GameCanvas.dataUsed += loadChunk(500);
		if (GameCanvas.dataUsed == -1)
		{
		    GameCanvas.menuState++;
		}
		break;
	    case 1:
		buildTiles();
		GameCanvas.menuState++;
		break;
	    case 2:
		loadStage(GameCanvas.scrollMinX);
		GameCanvas.menuState++;
		break;
	    case 3:
		int i = loadChunk(500);
		if (i != -1)
		{
		    GameCanvas.dataUsed += i;
		} else
		{
		    // loadChunk returns -1 when nothing is left. The tail is read, and the entity pass
		    // starts at group 3, entry 0.
		    GameCanvas.dataUsed += readRemaining();
		    GameCanvas.ballCount = 3;
		    GameCanvas.bombCount = 0;
		    GameCanvas.menuState++;
		}
		break;
	    // Entity pass. Each call places one entry of group ballCount at index bombCount. Group 3
	    // spawns actors, group 4 runs events only where an entry exists, and any other group
	    // spawns objects. The pass ends once the stage reports loaded or group 5 is reached.
	    case 4:
		if (!isStageLoaded(GameCanvas.scrollMinX))
		{
		    if (GameCanvas.ballCount != 3)
		    {
			if (GameCanvas.ballCount != 4)
			{
			    spawnObject(GameCanvas.ballCount, GameCanvas.scrollMinX,
				    GameCanvas.bombCount);
			} else
			{
			    if (hasEntry(GameCanvas.ballCount, GameCanvas.scrollMinX,
				    GameCanvas.bombCount))
				handleEvent(levelData2
					[GameCanvas.ballCount]
					[GameCanvas.scrollMinX]
					[GameCanvas.bombCount]);
			}
		    } else
		    {
			spawnActor(GameCanvas.ballCount, GameCanvas.scrollMinX,
				GameCanvas.bombCount);
		    }
		    GameCanvas.bombCount++;
		    GameCanvas.dataUsed++;
		    // After the increment, bombCount is the number of entries handled in this group. When
		    // the next index is empty, ballSpeed gains that count minus one, e.g. 4 entries add 3,
		    // and the pass moves to the next group at index 0.
		    if (!hasEntry(GameCanvas.ballCount, GameCanvas.scrollMinX,
			    GameCanvas.bombCount))
		    {
			GameCanvas.ballCount++;
			GameCanvas.ballSpeed += GameCanvas.bombCount - 1;
			GameCanvas.bombCount = 0;
		    }
		    if (isStageLoaded(GameCanvas.scrollMinX)
			    || GameCanvas.ballCount == 5)
		    {
			GameCanvas.menuState++;
		    }
		}
		break;
	    default:
		break;
	}
    }

    private static void initBonusTable()
    {
	// Fills entries 0..24, while 25..32 stay 0. updateHelpLabel reads entry 6.
	keyMap[0] = 2097184;
	keyMap[1] = 1024;
	keyMap[1] = 32768;
	keyMap[2] = 131076;
	keyMap[3] = 1048832;
	keyMap[4] = 262160;
	keyMap[5] = 524352;
	keyMap[6] = 2129952;
	keyMap[7] = 16384;
	keyMap[8] = 131076;
	keyMap[9] = 1048832;
	keyMap[10] = 262160;
	keyMap[11] = 524352;
	keyMap[12] = 1310992;
	keyMap[13] = 655428;
	keyMap[14] = 1024;
	keyMap[15] = 2;
	keyMap[16] = 8;
	keyMap[17] = 1;
	keyMap[18] = 128;
	keyMap[19] = 131076;
	keyMap[20] = 1048832;
	keyMap[21] = 262160;
	keyMap[22] = 524352;
	keyMap[23] = 512;
	keyMap[24] = 32;
    }

    private static void setSpriteFlags(boolean persistent, boolean includeFirst, boolean redrawNeeded, boolean remove)
    {
	// When includeFirst is false, pool entry 0 keeps its flags and stays on the list.
	int i = includeFirst ? 0 : 1;
	for (; i < 16; i++)
	{
	    GameCanvas.actorPool[i].actor.persistent = persistent;
	    GameCanvas.actorPool[i].actor.redrawNeeded = redrawNeeded;
	    if (remove)
	    {
		GameCanvas.actorPool[i].actor.removeFromList();
	    }
	}
    }

    private static void updateSway() {
	// While musicVolume counts down, the offset alternates each call. Player 0 swings between 0
	// and -3, and the other player between 0 and 3. On reaching 0 the counter drops to -1 and the
	// offset snaps back to 0, after which nothing changes.
	int i = screenOffsetX;
	if (musicVolume > 0) {
	    if (activePlayer == 0) {
		i += i >= 0 ? -3 : 3;
	    } else {
		i += i <= 0 ? 3 : -3;
	    }
	    musicVolume--;
	} else if (musicVolume == 0) {
	    musicVolume--;
	    i = 0;
	}
	screenOffsetX = i;
    }

    private void hideMenuPanel()
    {
	// Acts on the screen below the top, so stackTop must be at least 1.
	switch (historyBuf[stackTop - 1])
	{
	    default:
		break;
	    case 55:
		GameCanvas.itemIcon.persistent = false;
		return;
	    case 60:
		return;
	    case 61:
		GameCanvas.buttonSprites2[1].persistent = false;
		break;
	    case 7:
		GameCanvas.buttonSprites2[0].persistent = false;
		break;
	}
    }

    private static void updateBonusPanel()
    {
	if (lastSlot == 1)
	{
	    for (int i = 0; i < bonusIdsA.length; i++)
	    {
		bonusIdsA[i] = 0;
	    }
	    for (int i = 0; i < bonusIdsB.length; i++)
	    {
		bonusIdsB[i] = 0;
	    }
	    int i = 0;
	    int countB = 0;
	    // Walks the chain from playerActor through slot. It stops at null or at the first index
	    // above 15, so entries after that are never counted.
	    for (Ball enemy = playerActor; enemy != null && enemy.index <= 15; enemy = enemy.slot)
	    {
		if (!enemy.homing)
		{
		    // Indexes 1..7 and 9..15 fill the two 7-slot arrays exactly. Indexes 0 and 8 are never
		    // picked, and 0 stays the "no pick" value that clearPowerup tests.
		    if (enemy.index >= 1 && enemy.index <= 7)
		    {
			bonusIdsA[i] = enemy.index;
			i++;
		    } else if (enemy.index >= 9 && enemy.index <= 15)
		    {
			bonusIdsB[countB] = enemy.index;
			countB++;
		    }
		}
	    }
	    if (slotTypes[activePlayer] == 3 && bonusIdsA[0] != 0)
	    {
		// bonusIdsA[0] is nonzero only if at least one id was collected, so i is at least 1 and
		// the modulo cannot divide by zero. Math.abs keeps the pick in 0..i-1.
		powerupIndex = bonusIdsA[Math.abs(random.nextInt() % i)];
	    } else if (slotTypes[activePlayer] == 11
		    && bonusIdsB[0] != 0)
	    {
		powerupIndex = bonusIdsB[Math.abs(random.nextInt() % countB)];
	    } else
	    {
		powerupIndex = 0;
	    }
	}
	// lastSlot - 1 indexes the tables, so lastSlot must be at least 1 here. The initial -1 would
	// be out of range.
	focusSprite.setPosition(FOCUS_POSITIONS[GameCanvas.lastSlot - 1][0],
		FOCUS_POSITIONS[GameCanvas.lastSlot - 1][1]);
	focusSprite.imageFrame = GameConstants.FOCUS_FRAMES[GameCanvas.lastSlot - 1];
	focusSprite.addToList();
    }

    private static void clearPowerup()
    {
	if (powerupIndex != 0)
	{
	    // Ids chosen in updateBonusPanel lie in 1..15, inside the 16-entry pool.
	    actorPool[powerupIndex].speed = 0;
	    actorPool[powerupIndex].velocity[0] = 0;
	    actorPool[powerupIndex].velocity[1] = 0;
	    actorPool[powerupIndex].homing = true;
	    actorPool[powerupIndex].triggered = true;
	    actorPool[powerupIndex].steer();
	}
    }

    private static void nudgeActors()
    {
	for (Ball enemy = playerActor; enemy != null && enemy.index <= 15; enemy = enemy.slot)
	{
	    if (enemy.speed >= 16384)
	    {
		// velocity[0] is compared without Math.abs, so any negative x velocity takes the vertical
		// branch.
		if (enemy.velocity[0] < Math.abs(enemy.velocity[1]))
		{
		    // Actors moving at speed 16384 or more are nudged one step of 16384. In the vertical
		    // band they move by +16384. Above -4825088 but outside the band they move by -16384,
		    // and further out they stay put.
		    if (enemy.posY > -1523712 && enemy.posY < -401408)
		    {
			enemy.posY += 16384;
		    } else if (enemy.posY > -4825088)
		    {
			enemy.posY -= 16384;
		    }
		} else if (enemy.posX < 1785856 && enemy.posX > 663552)
		{
		    enemy.posX -= 16384;
		} else if (enemy.posX < 2908160)
		{
		    enemy.posX += 16384;
		}
	    }
	}
    }

    private static void resetActorMotion() {
        for (Ball enemy = playerActor; enemy != null && enemy.index <= 15; enemy = enemy.slot) {
            if (enemy.speed >= 16384)
            {
                enemy.speed = 0;
                enemy.velocity[0] = 0;
                enemy.velocity[1] = 0;
            }
        }
    }

    private void handleKeyInput()
    {
	// Each key is tested separately, so several newly pressed keys can all act in one call.
	if (isKeyNewlyPressed(2))
	{
	    markDirty(true);
	    debugOverlayVisible = false;
	    cameraFollow = true;
	    enemyRetreat = false;
	    alarmRaised = false;
	    // The ghost copies the player's position and direction before the screen swap.
	    ghostActor.posX = playerActor.posX;
	    ghostActor.posY = playerActor.posY;
	    ghostActor.direction[0] = playerActor.direction[0];
	    ghostActor.direction[1] = playerActor.direction[1];
	    swapScreen(58);
	}
	if (isKeyNewlyPressed(8))
	{
	    isDirty = true;
	    debugOverlayVisible = false;
	    aimDirection = 1;
	    swapScreen(6);
	}
	if (isKeyNewlyPressed(16))
	{
	    isDirty = true;
	    debugOverlayVisible = false;
	    aimDirection = 2;
	    swapScreen(6);
	}
	if (isKeyNewlyPressed(4))
	{
	    isDirty = true;
	    debugOverlayVisible = false;
	    if (!effectVisible)
	    {
		effectVisible = false;
		aimLocked = true;
		effectFlip = true;
	    }
	    popScreen();
	}
	if (isKeyNewlyPressed(32))
	{
	    isDirty = true;
	    debugOverlayVisible = false;
	    if (lastSlot != 0 && bagSprite != null)
	    {
		musicPosition = 3;
		coinSprite.imageFrame = musicPosition;
	    }
	}
    }

}
