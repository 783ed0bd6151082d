import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so only one game can be live at a time.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
	int[] stateBuf = new int[8];
	int stateIndex;
	public static int score;
	static long startMillis = System.currentTimeMillis();

	static int prevKeys, keys;
	static int cursorX, cursorY;
	static boolean paused;

	static Graphics graphics;

	static int[] keyBuffer = new int[16];

	static Ball activeLayer = null;
	static GameActor activeSprite;
	static Ball activeNode;
	static int[] tileMap = null;
	static int animTick;
	static int cursorX2;

	static int[] ballMask = new int[8];
	static int[] cueOffset = new int[2];
	static int loadingStep = 0;
	static boolean flagCleared = false;
 	static int difficulty2;

	static int gameMode;
	static int stageIndex;

	static int frameLimit;

	static byte ballDirection;
	static boolean downHeld;
	static int[] cameraOffset2 = newVector(0, 0);
	static int cameraTick;
	static int cursorTicks;
	static boolean introPlaying = true;
	static int[] aimVector = newVector(0, 0);
	static int cameraLimit = 0x20000;

	static Ball controlSprite;

	static Ball playerActor;
	static GameActor bossSprite;
	static GameActor ghostA;
	static GameActor bufferLock;
	static GameActor[] dialogSprites = new GameActor[2];

	static int lastDirection = -1;
	static int lastHover = -1;

	static int itemCount;
	static int currentScore;
	static GameActor backdropSprite;
	static GameActor iconTwo;

	static int bgColor;
	static int flashB;
	static int flashDuration;
	static int cameraX2;
	static boolean bossIntro;
	static boolean armorBroken;

	static Ball bossSprite2;
	static Ball[] actorPool = new Ball[16];
	static int[][] distanceOrder = new int[15][2];
	static int actorCount;
	static int effectY;
	static boolean effectVisible;
	static boolean[] effectSlotUsed = new boolean[16];
	static int[] effectSlotTimer = new int[16];
	static int[] effectSlotSpeed = new int[16];
	static Ball[] effectSlotSprite = new Ball[16];
	static int[] effectBoundsMin = new int[2];
	static int[] effectBoundsMax = new int[2];
	static int bonusTicks;
	static boolean bonusShown;
	static long gameStartMillis;
	static int cursorTicks2;

	static int[] keyMap = new int[33];

	static int[] dialogIds = new int[2];

	int[] historyBuf = new int[8];
	int stackTop;

	static int musicPosition;
	static int[] bestTimes = new int[2];

	static int activePlayer;
	static int lastSlot = -1;

	static GameActor[] menuSprites = new GameActor[MENU_FRAMES.length];
	static GameActor buttonMain;
	static GameActor[] buttonSprites = new GameActor[BUTTON_IDS.length];
	static GameActor cursorSprite;
	static GameActor[] buttonSprites2 = new GameActor[2];
	static GameActor[] itemSprites = new GameActor[ITEM_IDS.length];
	static GameActor[] buttonSprites3 = new GameActor[ITEM_ICON_IDS.length];
	static GameActor[] sideSprites = new GameActor[2];
	static GameActor[] itemSprites2 = new GameActor[ITEM_IDS.length];
	static GameActor[] slotLeftSprites = new GameActor[3];
	static GameActor[] selectedIcons = new GameActor[3];
	static GameActor hintSprite;
	static GameActor bagSprite;
	static GameActor coinSprite;
	static GameActor focusSprite;
	static GameActor[] itemIcons = new GameActor[ITEM_ICON_IDS.length];
	static GameActor[] dialogButtons = new GameActor[DIALOG_IDS.length];

	static AnimatedSprite[] labels = new AnimatedSprite[LABEL_IDS.length];
	static SpriteSheet[] effectSets = new SpriteSheet[EFFECT_FILES.length];
	static AnimatedSprite[] effectAnims = new AnimatedSprite[EFFECT_FILES.length];
	static Image atlasImage;
	static Image[] atlasImages = new Image[4];
	static short[][] tileData;

	private static void sortActorsByDistance() {
		actorCount = 0;
		effectY = -1;
		for (int n = 0; n < 16; ++n) {
			Ball ball = actorPool[n];
			// Each player has four mask words at activePlayer*4. Word 1 selects the ball types
			// listed here, and word 0 is used by resetScene.
			if(ball.removed || ball == playerActor || (ballMask[activePlayer << 2 | 1] & (1 << ball.type)) == 0)
				continue;

			// The sort key is the angle from the player to the ball, not its distance. Entries
			// come out in ascending angle order.
			int dist = fixedAtan2(ball.posY - playerActor.posY, ball.posX - playerActor.posX);
			distanceOrder[actorCount][1] = n;
			distanceOrder[actorCount][0] = dist;
			actorCount++;
		}

		for (int i = 0; i < actorCount; ++i) {
			int best = i;
			for (int j = i + 1; j < actorCount; ++j)
				if (distanceOrder[j][0] < distanceOrder[best][0])
					best = j;

			int tmp = distanceOrder[i][0];
			distanceOrder[i][0] = distanceOrder[best][0];
			distanceOrder[best][0] = tmp;
			tmp = distanceOrder[i][1];
			distanceOrder[i][1] = distanceOrder[best][1];
			distanceOrder[best][1] = tmp;
		}
	}

	private static void moveCamera(int dx, int dy) {
		cameraOffset2[0] += dx;
		cameraOffset2[1] += dy;

		// clamp the offset length to 0x30000
		int len;
		// Scaling up before dividing keeps the ratio 0x30000/len, which is below 1 here, from
		// truncating to zero. For example, an offset of length 0x40000 ends up at three quarters
		// of each component.
		if ((len = vectorLength(cameraOffset2)) > 0x30000) {
			scaleVector(cameraOffset2, 0x30000);
			divideVector(cameraOffset2, len);
		}

		cursorSprite.redrawNeeded = true;
		sideSprites[0].redrawNeeded
			= sideSprites[1].redrawNeeded = true;
	}

	private static void resetScene() {
		cameraX2 = 0;
		cameraLimit = 0x20000;

		if (!bossIntro) {
			// During a boss intro the aim vector is kept and only its angle is reset.
			setVector(aimVector, 0, 0x4000);
		}
		setAimAngle(0);

		setVector(cameraOffset2, 0, 0);
		downHeld = false;

		cameraTick = 0;
		cursorTicks = 0;
		introPlaying = true;

		byte count = 0;
		byte id = 0;
		if (armorBroken && (gameMode == 0 || gameMode == 1)) {
			// The loop stops once a second match is found, because only "exactly one" matters.
			// Slot 0 is never considered.
			for (int n = 1; n < 16 && count <= 1; ++n) {
				if (!actorPool[n].removed && (ballMask[activePlayer << 2 | 0] & (1 << actorPool[n].type)) != 0) {
					count++;
					id = (byte) n;
				}
			}

			// Exactly one eligible ball becomes the direction target. Zero or several reset it to
			// 0. Outside modes 0 and 1, or without armorBroken, ballDirection is left unchanged.
			if (count == 1) {
				ballDirection = id;
				return;
			}
			ballDirection = 0;
		}
	}

	private static boolean isKeyHeld(int mask) {
		// && binds tighter than ||. A fresh press always counts, but a key that is only held
		// counts just once gameStartMillis is more than 300 ms behind startMillis.
		if (((keys & ~prevKeys) & mask) != 0
				|| ((keys & mask) != 0)
				&& gameStartMillis + 300 < startMillis) {
			return true;
		}
		return false;
	}

	private static boolean isKeyNewlyPressed(int mask) {
		if ((keys & ~prevKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The value -1 marks an empty dialog slot.
	 */
	private static boolean hasDialog(int slot) {
		if (dialogIds[slot] == -1)
			return false;
		return true;
	}

	/**
	 * Passing -1 for a side clears that side. Any other value indexes MENU_FRAMES.
	 */
	private static void setDialogs(int first, int second) {
		int left = first;
		int right = second;

		if (left != -1) {
			dialogSprites[0].setPosition(1, 301);
			dialogSprites[0].imageFrame = MENU_FRAMES[left];
			dialogSprites[0].redrawNeeded = true;
			dialogSprites[0].addToList();
			dialogIds[0] = left;
		} else {
			clearDialog(0);
		}

		if (right != -1) {
			dialogSprites[1].setPosition(222, 301);
			dialogSprites[1].imageFrame = MENU_FRAMES[right];
			dialogSprites[1].redrawNeeded = true;
			dialogSprites[1].addToList();
			dialogIds[1] = right;
		} else {
			clearDialog(1);
		}
	}

	private static void clearDialog(int slot) {
		// Clearing an empty slot does nothing, so a repeated clear is harmless.
		if (hasDialog(slot)) {
			dialogSprites[slot].redrawNeeded = true;
			dialogSprites[slot].removeFromList();
			dialogIds[slot] = -1;
		}
	}

	private static void saveDialogs() {
		lastDirection = dialogIds[0];
		lastHover = dialogIds[1];
	}

	private static void restoreDialogs() {
		// A saved -1 clears that side again on restore.
		setDialogs(lastDirection, lastHover);
	}

	private static void handleEvent(int event) {
		switch (event) {
		case 16:
			break;
		case 17:
			loadCollisionData();
			return;
		case 24:
			if (controlSprite == null) {
				controlSprite = new Ball(512, new GameActor());
			}
			controlSprite.type = 24;
			controlSprite.actor.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
			return;
		case 27:
				// The atlas is loaded only once. If loading throws, atlasImage stays null and the
				// next event 27 tries again.
				if (atlasImage == null) {
					try {
						openArchive("/pak0");
						byte[] data;
						atlasImage = Image.createImage(data = readArchiveEntry(0), 0, data.length);
						closeArchive();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}


			int i = 0;
			while (i < 2) {
				if (bufferLock == null) {
					bufferLock = new GameActor();
				}

				bufferLock.configure(27, 0, 0, 0, 0, 0, 1, 0, false);
				++i;
			}

			return;
		case 35:
			loadSpriteData();
			return;
		case 41:
			if (backdropSprite == null) {
				backdropSprite = new GameActor(5, 5);
			}
			backdropSprite.configureSimple(41, 0, 0, 5, 0, false);
			return;
		case 43:
			if (cursorSprite == null) {
				cursorSprite = new GameActor();
			}
			cursorSprite.configureSimple(43, 35, 81, 0, 2, true);

			i = 0;
			while (i < 2) {
				if (sideSprites[i] == null) {
					sideSprites[i] = new GameActor(-1, -99);
				}
				sideSprites[i].configureSimple(-11, 0, 0, 5, 2, true);
				// This gives frame 3 to the first side sprite and frame 4 to the second.
				sideSprites[i].imageFrame = 4 + i - 1;
				++i;
			}
			sideSprites[0].setPosition(115, 94);
			sideSprites[1].setPosition(115, 225);
			return;
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
			// Event 46 maps to icon 0, so event 50 shows icon 4.
			showItemIcon(event - 46, 3);
			break;
		case 55:
			return;
		case 58:
			return;
		case 59:
			if (bossSprite == null) {
				prepareSlots(3, 5);
				bossSprite = new GameActor(3, 3);
			}
			bossSprite.configureSimple(43, 74, 93, 0, 2, bossSprite.persistent);
			return;
		case 60:
			return;
		case 61:
			prepareSlots(2, 10);
			return;
		case 63:
			return;
		case 64:
			return;
		case 66:
			if (bossSprite2 == null) {
				prepareSlots(4, 5);
				bossSprite2 = new Ball(512, 
					new GameActor(4, 4));
			} else if (bossSprite2.actor == null) {
				prepareSlots(4, 5);
				bossSprite2.actor = new GameActor(4, 4);
			}
			bossSprite2.type = 66;
			bossSprite2.actor.setLayerPriority(-1, 1);
			bossSprite2.actor.type = 66;
			bossSprite2.actor.setPosition(108, 239);
			return;
		case 67:
			if (hintSprite == null) {
				prepareSlots(10, 5);
				hintSprite = new GameActor(10, 10);
			}
			hintSprite.configureSimple(-25, 0, 0, 0, 0, true);
			return;
		case 68:
			if (lastSlot != 0) {
				if (bagSprite == null) {
					prepareSlots(9, 5);
					bagSprite = new GameActor(9, 9);
				}
				bagSprite.configureSimple(-19, 202, 253, 0, 0, true);
				// lastSlot is 1-based here, and 0 means no slot, so bonusIndex is 0-based.
				bagSprite.bonusIndex = lastSlot - 1;
				bagSprite.imageFrame = 1;
				bagSprite.redrawNeeded = true;
			}
			return;
		case 69:
			if (lastSlot != 0 && difficulty2 != 1 && difficulty2 != 3) {
				// Event 70 uses musicPosition as the coin frame, so running 69 first gives the
				// coin frame 3.
				musicPosition = 3;
				int slot = lastSlot - 1;
				if (focusSprite == null) {
					effectSets[slot] = new SpriteSheet();
					effectSets[slot].load("/" + EFFECT_FILES[slot]);
					effectSets[slot].prepareFrames(0, 5);
					effectAnims[slot] = new AnimatedSprite(0, EFFECT_SLOTS[slot], 0xffffffff, effectSets[slot], true);
					focusSprite = new GameActor(EFFECT_SLOTS[slot], EFFECT_SLOTS[slot]);
				}
				focusSprite.configureSimple(-24, 0, 0, 0, 2, true);
				focusSprite.redrawNeeded = true;
			}
			return;
		case 70:
			if (lastSlot != 0 && difficulty2 != 1 && difficulty2 != 3) {
				if (coinSprite == null) {
					prepareSlots(3, 5);
					coinSprite = new GameActor(3, 3);
				}
				coinSprite.configureSimple(-32, 218, 269, 1, 0, true);
				coinSprite.imageFrame = musicPosition;
				coinSprite.redrawNeeded = true;
			}
			return;
		case 72:
			if (buttonSprites[6] == null) {
				prepareSlots(7, 5);
				buttonSprites[6] = new GameActor(7, 7);
			}
			buttonSprites[6].configureSimple(-13, 109, 160, 0, 2, true);
			return;
		case 73:
			if (buttonSprites[2] == null) {
				prepareSlots(7, 5);
				buttonSprites[2] = new GameActor(7, 7);
			}
			buttonSprites[2].configureSimple(-13, 109, 160, 0, 2, false);
			return;
		case 76:
			return;
		case 77:
			if (lastSlot != 0
				&& lastSlot != 3){
				prepareSlots(1, 5);
				// LABEL_SHEETS is indexed by lastSlot itself, not lastSlot - 1. Slots 0 and 3
				// never reach this line.
				labels[1].setSheet(LABEL_SHEETS[lastSlot]);
			}
			return;
		case 83:
			if (ghostA == null) {
				ghostA = new GameActor();
			}
			ghostA.configureSimple(83, 0, 0, 0, 0, false);
			ghostA.looping = true;
			return;
		case 85:
			return;
		case 86:
			loadResource(17);
			loadResources(-1);

			// Resource 17 is loaded only around resetSlots and freed again right after.
			resetSlots();

			freeResource(17);
			loadResources(-1);
			return;
		case 87:
			return;
		case 88:
			loadTables();
			return;
		case 91:
			i = 0;
			while (i < 2) {
				if (buttonSprites2[i] == null) {
					prepareSlots(7, 5);
					buttonSprites2[i] = new GameActor(7, 7);
				}
				buttonSprites2[i].configureSimple(-13, 109, 160, 0, 2, false);
				++i;
			}
			return;
		case 92:
			if (iconTwo == null) {
				iconTwo = new GameActor();
			}
			iconTwo.configureSimple(92, 0, 0, 7, 2, false);
			return;
		default:
			return;
		}
		// Only event 16 and events 46 to 54 break out of the switch and reach this call. Every
		// other case returns first.
		prepareSlots(11, 5);
	}

	private static void setMenuSprite(int index, int x, int y, int frame, int layer, boolean reversed) {
		if (menuSprites[index] == null) {
			menuSprites[index] = new GameActor(5, 5);
		}
		menuSprites[index].configureSimple(39, x, y, frame, layer, true);
		menuSprites[index].imageFrame = MENU_FRAMES[index];
		menuSprites[index].reversed = reversed;
		menuSprites[index].redrawNeeded = true;
		menuSprites[index].addToList();
	}

	private static void drawBackground(int frame, int x, int y) {
		// The clip is reset to the full 240x320 screen so that earlier clipping cannot cut off the
		// background.
		graphics.setClip(0, 0, 240, 320);
		// A negative frame fills a solid colour instead of drawing a background image.
		if (frame < 0) {
			graphics.setColor(0x9999);
			graphics.fillRect(x, y, 240, 320);
			return;
		}
		labels[6].drawParts(graphics, x, y, frame, 0);
	}

	private static void drawHud(int x, int y) {
		int i = 0;
		while (i < atlasImages.length) {
			graphics.setClip(0, 0, 240, 320);

			// ATLAS_OFFSETS needs one x,y row for each of the four atlas images.
			graphics.drawImage(atlasImages[i], x + ATLAS_OFFSETS[i][0], y + ATLAS_OFFSETS[i][1], 0);

			++i;
		}
	}

	private void setupMenu(int menu) {
		switch (menu) {
		case 0:
		case 3:
			setMenuSprite(13, 0, 114, 0, 2, false);
			setMenuSprite(14, 0, 111, 0, 2, false);
			setMenuSprite(15, 80, 164, 1, 2, false);
			setMenuSprite(20, 110, 167, 2, 2, false);

			// Only these stages set a title sprite and a default selection. Other stages keep the
			// previous currentScore.
			switch (stageIndex) {
			case 0:
			case 2:
				currentScore = 1;
				setMenuSprite(49, 120, 129, 3, 2, false);
				break;
			case 3:
				currentScore = 0;
				setMenuSprite(17, 120, 129, 3, 2, false);
				break;
			case 5:
				currentScore = 0;
				setMenuSprite(18, 120, 129, 3, 2, false);
				break;
			case 8:
				currentScore = 0;
				setMenuSprite(16, 120, 129, 3, 2, false);
				break;
			case 9:
				currentScore = 1;
				setMenuSprite(50, 120, 129, 3, 2, false);
				break;
			default:
				break;
			}

			itemCount = 2;
			break;
		case 1:
			currentScore = 0;

			itemCount = STAGE_ITEMS.length;

			setMenuSprite(21, 0, 95, 0, 2, false);
			setMenuSprite(22, 0, 95, 1, 2, false);
			setMenuSprite(23, 50, 100, 2, 2, false);

			setMenuSprite(4, 55, 105, 3, 2, false);


			layoutStageMenu();
			break;
		case 4:
			currentScore = 0;
			setMenuSprite(45, 0, 4, 0, 0, false);
			setMenuSprite(6, 0, 0, 1, 0, false);
			setMenuSprite(7, 0, 0, 2, 0, false);

			itemCount = 1;
			break;
		case 5:
			currentScore = 0;
			setMenuSprite(45, 0, 4, 0, 0, false);
			setMenuSprite(6, 0, 0, 1, 0, false);
			setMenuSprite(53, 0, 0, 2, 0, false);

			itemCount = 1;
			break;
		case 6:
			// This menu opens with the entry at index frameLimit selected.
			currentScore = frameLimit;

			itemCount = MENU_ITEMS.length;

			setMenuSprite(29, 50, 200, 0, 0, false);

			setMenuSprite(4, 55, 205, 1, 0, false);

			layoutMenuItems();
			break;
		case 7:
			setMenuSprite(13, 0, 3, 2, 0, false);
			setMenuSprite(14, 0, 0, 3, 0, false);
			setMenuSprite(46, 67, 62, 4, 0, false);

			menuSprites[13].persistent = false;
			menuSprites[14].persistent = false;
			menuSprites[46].persistent = false;
			break;
		}
	}

	private void moveMenuCursor(boolean upward) {
		int move;
		if (upward)
			move = keyDirection(keyMap[2], keyMap[3]);
		else
			move = keyDirection(keyMap[4], keyMap[5]);

		// When the top of historyBuf is 32, up and down are swapped.
		currentScore += historyBuf[stackTop] == 32 ? -move : move;

		// The cursor wraps around. With itemCount 2, moving down from 1 goes to 0, and moving up
		// from 0 goes to 1.
		if (currentScore < 0) {
			currentScore = itemCount - 1;
		} else if (currentScore > itemCount - 1) {
			currentScore = 0;
		}
	}

	private static int keyDirection(int negative, int positive) {
		if (isKeyNewlyPressed(negative))
			return -1;
		if (isKeyNewlyPressed(positive))
			return 1;
		return 0;
	}

	/**
	 * Every effectSlotSprite entry must already exist, because each one is copied into, not
	 * replaced.
	 */
	private static void snapshotActors() {
		for (int n = 0; n < 16; ++n) {
			effectSlotSprite[n].copyFrom(actorPool[n]);
			effectSlotUsed[n] = actorPool[n].triggered;
			effectSlotTimer[n] = actorPool[n].strength;
			effectSlotSpeed[n] = actorPool[n].count;
		}
		bonusTicks = cameraTick;
		copyVectorInto(effectBoundsMin, cameraOffset2);
		bonusShown = downHeld;
		copyVectorInto(effectBoundsMax, aimVector);
		if (effectVisible) {
			effectVisible = false;
		}
	}

	private void updateCursor() {
		int dir = 0;
		// This is false only when frameLimit is 1 and both bestTimes entries are filled. In that
		// case the cursor ignores up and down.
		if (bestTimes[0] == -1	|| bestTimes[1] == -1	|| frameLimit != 1 || frameLimit == 2) {
			if (isKeyNewlyPressed(keyMap[2]))
				dir = -1;
			else if (isKeyNewlyPressed(keyMap[3]))
				dir = 1;
		}

		// The sprites are taken off the list before the cursor moves and put back at the new
		// position afterwards.
		updateSlots();
		moveItemCursor(dir);
		drawSlots();
	}

	private static void clearSprites() {
		menuSprites[6] = null;

		for (int j = 8; j <= 10; ++j)
			menuSprites[j] = null;

		// Mode 1 uses slots 0 and 1, and the other modes use slot 2. In those modes item 0 of the
		// lists is kept.
		if (frameLimit == 1) {
			for (int k = 0; k < 2; ++k) {
				selectedIcons[k] = null;
				slotLeftSprites[k] = null;
			}

			if (buttonSprites3[currentScore].selected) {
				for (int m = 0; m < itemSprites2.length; ++m) {
					itemSprites2[m] = null;
					itemIcons[m] = null;
				}
			}

			for (int n = 50; n <=52; ++n)
				menuSprites[n] = null;
		} else {
			selectedIcons[2] = null;
			slotLeftSprites[2] = null;

			if (buttonSprites3[currentScore].selected) {
				for (int p = 1; p < itemSprites2.length; ++p) {
					itemSprites2[p] = null;
					itemIcons[p] = null;
				}
			}

			for (int q = 0; q < dialogButtons.length; ++q) {
				if(dialogButtons[q] != null) {
					dialogButtons[q] = null;
				}
			}
		}
	}

	/**
	 * This dereferences the sprites that clearSprites nulls, so it must run before clearSprites.
	 */
	private static void updateSprites() {
		menuSprites[4].removeFromList();
	
		menuSprites[6].removeFromList();
		for (int j = 50; j <= 52; ++j)
			menuSprites[j].removeFromList();
	
		for (int k = 8; k <= 10; ++k)
			menuSprites[k].removeFromList();
	
		if (frameLimit == 1) {
			for (int m = 0; m < 2; ++m) {
				if(bestTimes[m] != -1)
					buttonSprites3[bestTimes[m]].removeFromList();
				buttonSprites3[currentScore].removeFromList();
	
				selectedIcons[m].removeFromList();
				slotLeftSprites[m].removeFromList();
			}
	
			if (buttonSprites3[currentScore].selected) {
				for (int n = 0; n < itemSprites2.length; ++n) {
					itemSprites2[n].removeFromList();
					itemIcons[n].removeFromList();
				}
			}
		} else {
			buttonSprites3[currentScore].removeFromList();
			selectedIcons[2].removeFromList();
			slotLeftSprites[2].removeFromList();
	
			if (buttonSprites3[currentScore].selected) {
				for (int p = 1; p < itemSprites2.length; ++p) {
					itemSprites2[p].removeFromList();
					itemIcons[p].removeFromList();
				}
			}
	
			for (int q = 0; q < dialogButtons.length; ++q)
				dialogButtons[q].removeFromList();
		}
	}
	
	private void updateSlots() {
		int i;

		if (frameLimit == 1) {
			for (i = 0; i < 2; ++i) {
				slotLeftSprites[i].removeFromList();
				selectedIcons[i].removeFromList();
			}

			buttonSprites3[currentScore].removeFromList();
			menuSprites[4].removeFromList();
		} else {
			slotLeftSprites[2].removeFromList();
			selectedIcons[2].removeFromList();

			buttonSprites3[currentScore].removeFromList();
			menuSprites[4].removeFromList();

			dialogButtons[currentScore].removeFromList();
			for(i = 51; i <= 52; ++i)
				menuSprites[i].removeFromList();
		}

		refreshSlots();
	}

	private static void moveItemCursor(int i) {
		currentScore += i;

		// With frameLimit 2, item 0 is not selectable and the range is 1 to itemCount-1. With
		// frameLimit 1 the range starts at 0.
		if (currentScore < (frameLimit == 2 ? 1 : 0)) {
			currentScore = itemCount - 1;
		} else if (currentScore > itemCount - 1) {
			currentScore = frameLimit == 1 ? 0 : 1;
		}

		// skip an item that is already active
		if (itemSprites[currentScore].active == true
			&& frameLimit == 1) {
			if (i == 1)
				currentScore += 1;
			else
			if (i == -1)
				currentScore -= 1;
		
			if (currentScore < (frameLimit == 2 ? 1 : 0)) {
				currentScore = itemCount - 1;
			} else if (currentScore > itemCount - 1) {
				currentScore = frameLimit == 1 ? 0 : 1;
			}
		}

		if (frameLimit == 1) {
			// Rows are 28 px apart, so item 2 puts the cursor at y 45+56=101.
			menuSprites[9].setPosition(35, 45 + currentScore * 28);
			menuSprites[4].setPosition(6, 43 + currentScore * 28);

			// The current item and any active items are drawn indented at x 40 instead of 15, and
			// are marked reversed.
			for (int j = 0; j < itemSprites2.length; ++j) {
				if(j == currentScore
						|| itemSprites[j].active == true) {
					itemSprites2[j].setPosition(40, 40 + j * 28);
					itemIcons[j].setPosition(120, 42 + j * 28);

					itemSprites2[j].reversed = true;
				} else {
					itemSprites2[j].setPosition(15, 40 + j * 28);
					itemIcons[j].setPosition(95, 42 + j * 28);

					itemSprites2[j].reversed = false;
				}
			}
		} else
		if (frameLimit == 2) {
			// In this mode the list starts at item 1, so every row moves up one slot.
			menuSprites[9].setPosition(35, 45 + (currentScore - 1) * 28);
			menuSprites[4].setPosition(6, 43 + (currentScore - 1) * 28);

			for (int j = 1; j < itemSprites2.length; ++j)
				if(j == currentScore
						|| itemSprites[j].active == true) {
					itemSprites2[j].setPosition(40, 40 + (j - 1) * 28);
					itemIcons[j].setPosition(120, 42 + (j - 1) * 28);

					itemSprites2[j].reversed = true;
				} else {
					itemSprites2[j].setPosition(15, 40 + (j - 1) * 28);
					itemIcons[j].setPosition(95, 42 + (j - 1) * 28);

					itemSprites2[j].reversed = false;
				}

			// This is half the label width. A label of 10 entries gives 10*13>>1 = 65, so a cursor
			// change restarts it at x 240+65 = 305, just off the right edge.
			final int i2 = tileData[dialogButtons[currentScore].tileIndex].length * 13 >> 1;
			if(i != 0)
			dialogButtons[currentScore].setPosition(0xf0 + i2, 285);
		}
	}

	private static void drawSlots() {
		menuSprites[4].addToList();

		if (frameLimit == 1) {
			for (int i = 0; i < 2; ++i) {
				slotLeftSprites[i].addToList();
				selectedIcons[i].addToList();

				// The chosen entries sit in fixed slots at y 43 and y 158 (43+115), using frames 2
				// and 3.
				if(bestTimes[i] != -1) {
					buttonSprites3[bestTimes[i]].setPosition(125, 43 + (i * 115));
					buttonSprites3[bestTimes[i]].imageFrame = i + 2;
					buttonSprites3[bestTimes[i]].addToList();
				}
			}

			// If nothing is chosen yet, the current item previews in the first slot. After the
			// first pick it previews in the second slot, unless it is already active.
			if (bestTimes[0] == -1
					&& bestTimes[1] == -1) {
				buttonSprites3[currentScore].setPosition(125, 43);
				buttonSprites3[currentScore].imageFrame = 2;
			} else
			if (bestTimes[0] != -1
					&& bestTimes[1] == -1 && !itemSprites[currentScore].active) {
				buttonSprites3[currentScore].setPosition(125, 158);
				buttonSprites3[currentScore].imageFrame = 3;
			}

			buttonSprites3[currentScore].addToList();
		} else {
			slotLeftSprites[2].addToList();
			selectedIcons[2].addToList();

			buttonSprites3[currentScore].setPosition(125, 40);
			buttonSprites3[currentScore].addToList();

			// scroll the label left, restarting at the right edge once it has left the screen
			final int i = tileData[dialogButtons[currentScore].tileIndex].length * 13 >> 1;
			// The label moves 5 px per frame. It jumps back once posX reaches -i or less, so the
			// whole label is off-screen before it reappears.
			dialogButtons[currentScore].setPosition(dialogButtons[currentScore].posX > -i ? (dialogButtons[currentScore].posX -= 5) : 0xf0 + i, 285);
			dialogButtons[currentScore].addToList();
		}
	}

	private static void setWorld(int world) {
		cursorTicks2 = scaleBrightness(world, 128);
		// SLOT_COLORS is indexed directly by lastSlot, so slot 0 needs an entry too.
		bgColor = SLOT_COLORS[lastSlot];
		flashB = 0xffffff;
		flashDuration = bgColor;
	}

	private static void setupStartMenu() {
		setMenuSprite(13, 0, 114, 0, 0, false);
		setMenuSprite(14, 0, 111, 0, 0, false);
		setMenuSprite(15, 80, 164, 1, 2, false);
		setMenuSprite(16, 120, 129, 3, 2, false);
		setMenuSprite(20, 110, 167, 2, 2, false);

		placeSprite(buttonMain, 65, 167, 1);

		itemCount = 2;
	}
}
