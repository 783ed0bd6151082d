import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Fixed-point values use 14 fractional bits (16384 = 1.0).
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {

	/* Action stack: actionStack[actionDepth] is the running action */
	int[] actionStack = new int[8];
	int actionDepth;
	public static int score;

	/* Input variables */
	static int keys;
	static int cursorX;
	static boolean paused;
	static int[] keyBuffer = new int[16];

	static Ball pPA = null;
	static Camera pCamera;
	static Ball pPB;
	static Ball pPC = null;
	static int frag = 0;
	static int posX1;
	static int posY1;
	static int[] lvlBall = null;
	static int aims;
	static int mountCnt;
	static boolean leaveTop;
	static int[] pinStatus = new int[8];
	static int[] cursorPos = new int[2];
	static int searchMode;
	static int searchStage;
	static int combinationID;
	static int[] levelData;
	static int[][] bestitemRange = new int[5][2];
	static boolean canSpin;
	static boolean canCurve;
	static Ball currentBall;
	static int bestScore;
	static int bestMove;
	static Object[][] combinations = new Object[60][5];
	static int combinationCount;
	static int currentID;
	static int queued;
	static byte difficulty;
	static boolean doublesCheck;
	static int cooldown;
	static int combinationRange = 0;
	static boolean cuePlaced;
	static int rules;
	static boolean canShoot;
	static byte ballDirection;
	static boolean cameraFollow;
	static boolean down;
	static int[] cameraOffset2 = newVector(0, 0);
	static int cameraTick;
	static int[] aimVector = newVector(0, 0);
	static Ball playerActor;
	static int pocketMode;
	static int radialCount;
	static boolean inRadius;
	static int[][] cushionCurves;
	static int[] hitBuffer;
	static byte[] buffer;
	static boolean bossIntro;
	static boolean armorBroken;
	static boolean passAllowed;
	static boolean canRetry;
	static int[][] coeffs;
	static Ball[] actorPool = new Ball[16];
	static int[][] distanceOrder = new int[15][2];
	static int actorCount;
	static int mBallY1;
	static boolean menuReady;
	static Random random;
	static int musicTrack = 0;
	static int lastSelection = -1;
	static int[] playerProfiles = new int[2];
	static int activePlayer;
	static boolean[] flagsDisabled = { false, false, false, false, false, false, false, false, false, false, false, false, false,
			false };

	private static int clampForce(int force) {
		int ecart;
		// The random term is 0..1023 shifted to a fraction from 0 up to just under 1.0 (0 to
		// 16368), scaled by profile entry 5. A negative result becomes 819 (about 0.05), and
		// anything above 1.0 is capped at 16384.
		if ((ecart = fixedMul(force, levelData[playerProfiles[activePlayer]*14+2]) + fixedMul(levelData[playerProfiles[activePlayer]*14+5], (random.nextInt()&0x3ff)<<14>>10)) < 0) {
			ecart = 819;
		} else if (ecart > 16384) {
			ecart = 16384;
		}
		return ecart;
	}

	/**
	 * Rebuilds level 0 of the move list from every pin. It restarts the list at index 0, so it
	 * must run before startTurn or startAiming, which append after bestitemRange[0][1].
	 */
	private static void evaluateMoves() {
		int lastIndex = 0;
		int[] src = { 16384, 0, 1638, 16384 };
		combinationCount = 0;
		for (Ball pin = Ball.pins; pin != null; pin = pin.next)
			lastIndex = addCombination(pin, pin.segmentStart, null, src, null);
		bestitemRange[0][0] = 0;
		bestitemRange[0][1] = lastIndex;
	}

	/**
	 * Level 0 gets five targets for the matching ball: its centre and points 5.5 units (90112) to
	 * each side. Only the first ball with that index is used.
	 */
	private static void evaluateAimAt(int ball) {
		int lastIndex = 0;
		int[] src = { 16384, 0, 1638, 16384 };
		combinationCount = 0;
		for (currentBall = Ball.balls; currentBall != null; currentBall = currentBall.next) {
			if (currentBall.index != ball)
				continue;
			int[] target = newVector(currentBall.posX, currentBall.posY);
			addCombination(currentBall, target, null, src, null);
			target[0] = currentBall.posX + 90112;
			target[1] = currentBall.posY;
			addCombination(currentBall, target, null, src, null);
			target[0] = currentBall.posX - 90112;
			target[1] = currentBall.posY;
			addCombination(currentBall, target, null, src, null);
			target[0] = currentBall.posX;
			target[1] = currentBall.posY + 90112;
			addCombination(currentBall, target, null, src, null);
			target[0] = currentBall.posX;
			target[1] = currentBall.posY - 90112;
			lastIndex = addCombination(currentBall, target, null, src, null);
			break;
		}
		bestitemRange[0][0] = 0;
		bestitemRange[0][1] = lastIndex;
	}

	private static void loadTables() {
		cushionCurves = new int[5][];
		cushionCurves[0] = ensureCapacity(cushionCurves[0], 33);
		cushionCurves[1] = ensureCapacity(cushionCurves[1], 31);
		cushionCurves[2] = ensureCapacity(cushionCurves[2], 28);
		cushionCurves[3] = ensureCapacity(cushionCurves[3], 32);
		cushionCurves[4] = ensureCapacity(cushionCurves[4], 26);
		hitBuffer = ensureCapacity(hitBuffer, 34);

		if (buffer == null)
			buffer = new byte[hitBuffer.length];

		if (coeffs == null) {
			loadResource(22);
			loadResources(-1);
			byte[] rsc = getResourceBytes(22);
			coeffs = new int[8][4];
			int i5 = 0;
			// 8 rows of 4 big-endian ints are 4 bytes each, so the resource must hold at least 128
			// bytes.
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 4; j++) {
					coeffs[i][j] = readInt32(rsc, i5);
					i5 += 4;
				}
			}
			// Free resource
			freeResource(22);
			loadResources(-1);
		}
	}

	private void applyMoves(int i, boolean cue) {
		if (bestitemRange[i][0] != 0) {
			// combinations holds 60 entries and currentID is capped at 8, so appending stops at
			// either limit.
			for (int k = bestitemRange[i][0]; k <= bestitemRange[i][1] && combinationCount < 60 && currentID < 8; k++) {
				Object[] el;
				Ball pa;
				if ((pa = (Ball) (el = combinations[k])[0]).kind == 1) {
					int index = pa.index;
					// pinStatus keeps 4 ints per player. Slot 1 lists allowed pins by bit index,
					// and pins not in it are skipped.
					if ((pinStatus[(activePlayer<<2)+1] & 1<<index) == 0)
						continue;
				}
				if (el[0] != Ball.excludedBall) {
					if (cue)
						addCue(playerActor, el);
					else
						addFollowUp(playerActor, el);
				}
			}
		}
		// The stage advances even when the range is empty (start 0), so runSearch never stalls on
		// an empty level.
		searchStage++;
		combinationID = 0;
	}

	/**
	 * Processes one source entry of level j per call, selected by combinationID. Level i is
	 * appended as the new entries. A range start of 0 means empty, except for level 0, which
	 * really starts at 0.
	 */
	private void searchMoves(int i, int j, boolean cue) {
		if (combinationID == 0)
			bestitemRange[i][0] = combinationCount;

		int l = combinationID + bestitemRange[j][0];

		if (bestitemRange[j][0] != 0 || j == 0) {
			Object[] ptrc = combinations[l];
			int mask = 1;
			for (currentBall = Ball.balls; currentBall != null; currentBall = currentBall.next) {
				// The mask is shifted before use, so the first ball maps to bit 1.
				// combinationRange collects balls excluded for the whole level.
				mask <<= 1;
				int ballIndex = currentBall.index;
				// Skip balls already used, the source ball and (on the first level) the cue ball
				if (!currentBall.homing && (mask & combinationRange) == 0 && currentBall != ptrc[0]
						&& (j != 0 || ballIndex != 0) || doublesCheck) {
					switch (rules) {
					case 0:
					case 1: {
						Ball bf;
						if ((bf = (Ball) ptrc[0]).kind == 1) {
							int bfIndex = bf.index;
							if (ballIndex == 0 && (pinStatus[(activePlayer<<2)+1] & 1<<bfIndex) != 0) {
								combinationRange |= mask;
								continue;
							}
						}
						if (j == 0 && (pinStatus[(activePlayer<<2)+0] & 1<<ballIndex) == 0) {
							combinationRange |= mask;
							continue;
						}
					} break;
					case 2: {
						Ball ba;
						if ((ba = (Ball) ptrc[0]).kind == 1) {
							int targetIndex = ba.index;
							// Under rule 2 the cue ball may only follow the pin whose index equals
							// ballDirection.
							if (ballIndex == 0 && targetIndex != ballDirection)
								continue;
						}
					} break;
					default:
						System.err.println("WARNING: Set of rules not taken in charge by AI.");
						break;
					}

					if (combinationCount >= 60 || currentID >= 8)
						break;

					if (cue)
						addCue(currentBall, ptrc);
					else
						addFollowUp(currentBall, ptrc);
				}
			}
		}
		// Prepare next one
		if (l >= bestitemRange[j][1]) {
			// No entries were added, so the level is marked empty with 0,0. Otherwise it ends at
			// the last appended index.
			if (bestitemRange[i][0] == combinationCount)
				bestitemRange[i][0] = bestitemRange[i][1] = 0;
			else
				bestitemRange[i][1] = combinationCount - 1;
			searchStage++;
			combinationID = 0;
			combinationRange = 0;
			return;
		}
		combinationID++;
	}

	/**
	 * t counts steps that did work. Stages disabled by canSpin or canCurve are skipped without
	 * counting.
	 */
	private void runSearch(int t) {
		int searchCount = 0, flag = 0;
		while (searchCount < t) {
			flag = 0;
			switch (searchStage) {
			// Add on existing positions
			case 0:
				searchMoves(1, 0, false);
				flag++;
				break;
			case 1:
				applyMoves(1, false);
				flag++;
				break;
			case 2:
				if (canSpin) {
					applyMoves(1, true);
					flag++;
				}
				break;
			case 3:
				if (canSpin) {
					searchMoves(2, 0, true);
					flag++;
				}
				break;
			case 4:
				if (canSpin) {
					applyMoves(2, false);
					flag++;
				}
				break;
			// Curves
			case 5:
				if (canCurve) {
					searchMoves(3, 1, false);
					flag++;
				}
				break;
			case 6:
				if (canCurve) {
					applyMoves(3, false);
					flag++;
				}
				break;
			case 7:
				if (canCurve && canSpin) {
					applyMoves(3, true);
					flag++;
				}
				break;
			case 8:
				if (canCurve && canSpin) {
					searchMoves(4, 1, true);
					flag++;
				}
				break;
			case 9:
				if (canCurve && canSpin) {
					applyMoves(4, false);
					flag++;
				}
				break;
			default:
				break;
			}
			searchCount += flag;
			// Reaching stage 9 ends the call. Later stages fall into default and do nothing.
			if (searchStage >= 9) {
				searchCount = t;
				searchStage++;
			}
			if (flag == 0) {
				searchStage++;
			}
		}
	}

	// Walk back from a found move until the cue ball can be placed on a free spot
	private static void followPath() {
		// cooldown is an offset into level 1; -1 means the candidates are used up.
		int i = bestitemRange[1][0];
		if (i == 0) {
			cooldown = -1;
			return;
		}
		Object[] el;
		Ball pa;
		if (rules == 2) {
			int k = i + cooldown;
			pa = (Ball) (el = combinations[k])[0];
			if (k > bestitemRange[1][1])
				cooldown = -1;
			if (pa == null || pa.index != ballDirection || cooldown == -1)
				return;
		} else {
			int k;
			if ((k = i + cooldown) > bestitemRange[1][1]) {
				cooldown = -1;
				return;
			}
			pa = (Ball) (el = combinations[k])[0];
		}
		int[] target;
		normalizeVector(target = copyVector((int[]) el[2]));
		// Steps backwards along the shot, 22 units (360448) at a time, until the cue ball lands on
		// a free spot.
		scaleVector(target, -360448);

		playerActor.setPosition(pa.posX, pa.posY);
		while (target != null) {
			if (cooldown == -1)
				return;
			playerActor.posX += target[0];
			playerActor.posY += target[1];
			// The table bounds are x 40.5..177.5 and y -24.5..-294.5. Leaving them moves on to the
			// next candidate by recursion.
			if (-playerActor.posY <= 401408 || -playerActor.posY >= 4825088 ||
					playerActor.posX <= 663552 || playerActor.posX >= 2908160) {
				cooldown++;
				target = null;
				followPath();
			}
			if (!Ball.isOccupied(playerActor))
				break;
		}
	}

	// phase: 0 = enter, 1 = update, 2 = leave
	private void dispatchAction(int i, int j, boolean flag) {
		// Action ids are 0 cue setup, 1 search, 3 aiming, 5 decision and 6 aim at target. -1 and
		// phase 2 have no handler, so the leave calls do nothing here.
		switch (i) {
		case 0:
			if (j == 1) {
				onCueReset(flag);
			} else if (j == 0) {
				computeCueAim();
			}
			break;
		case 1:
			if (j == 1) {
				checkBallsStopped(flag);
			} else if (j == 0) {
				startTurn();
			}
			break;
		case 3:
			if (j == 1) {
				onNextShot(flag);
			} else if (j == 0) {
				startAiming();
			}
			break;
		case 5:
			if (j == 1) {
				onAction(flag);
			}
			break;
		case 6:
			if (j == 1) {
				cancelAction(flag);
			} else if (j == 0) {
				aimAtTarget();
			}
			break;
		default:
			break;
		}
	}

	private void cancelAction(boolean cancel) {
		if (cancel) {
			dispatchAction(actionStack[actionDepth], 2, false);
			actionStack[actionDepth] = -1;
			dispatchAction(-1, 0, false);
			return;
		}
	}

	private static void aimAtTarget() {
		if (queued >= 0) {
			updateCamera(queued);
			return;
		}
		for (currentBall = Ball.balls; currentBall != null; currentBall = currentBall.next) {
			if (currentBall.homing)
				continue;
			int index = currentBall.index;
			if (rules == 2 ? (pinStatus[(activePlayer<<2)+1] & 1<<index) != 0
					: (pinStatus[(activePlayer<<2)+0] & 1<<index) != 0) {
				int[] v1 = newVector(
					currentBall.posX-playerActor.posX,
					currentBall.posY-playerActor.posY
				);
				setVector(aimVector, v1[0], v1[1]);
				break;
			}
		}
		// cameraTick serves as shot power here: 12288 is 0.75.
		cameraTick = 12288;
	}

	private void onAction(boolean confirm) {
		queued = bestMove;
		if (confirm) {
			// With no move found while aiming, difficulty is raised and the search restarts.
			// Difficulty 1 forces curves, and 2 forces spin in startTurn.
			if (queued < 0 && difficulty < 3 && searchMode == 1) {
				if (rules == 2) {
					evaluateAimAt(ballDirection);
					// Pin 9 under rule 2 does not enable doublesCheck.
					doublesCheck = (ballDirection != 9);
				}
				difficulty++;
				dispatchAction(actionStack[actionDepth], 2, false);
				actionStack[actionDepth] = 1;
				dispatchAction(1, 0, false);
				return;
			} else if (queued < 0 && searchMode != 1) {
				// The cue ball is placed only once per turn, because cuePlaced blocks a second
				// pass.
				if (rules == 1 && !cuePlaced && bossIntro && cameraFollow && rules == 1) {
					cuePlaced = true;
					int[] dist;
					applyAimVector(dist = newVector(0, 0));
					playerActor.setPosition(dist[0], dist[1]);
					evaluateMoves();
					dispatchAction(actionStack[actionDepth], 2, false);
					actionStack[actionDepth] = 1;
					dispatchAction(1, 0, false);
					return;
				}
				doublesCheck = false;
				actionStack[actionDepth] = 3;
				dispatchAction(3, 0, false);
				return;
			}
			// Reached only once difficulty is at 3 during aiming.
			if (passAllowed && queued < 0) {
				canRetry = true;
				dispatchAction(actionStack[actionDepth], 2, false);
				actionStack[actionDepth] = -1;
				dispatchAction(-1, 0, false);
				return;
			}
			actionStack[actionDepth] = 6;
			dispatchAction(6, 0, false);
			return;
		}
	}

	private void onNextShot(boolean confirm) {
		applyMoves(1, false);

		if (confirm) {
			actionStack[actionDepth] = 5;
			dispatchAction(5, 0, false);
			return;
		}
	}

	private static void startAiming() {
		searchMode = 1;
		currentID = 0;
		// Level 1 starts right after level 0, so level 0 entries are kept.
		combinationCount = bestitemRange[0][1] + 1;
		bestitemRange[1][0] = combinationCount;
		Ball.saveSnapshots();
		currentBall = Ball.balls;
		if (cameraFollow) {
			// The fixed spot is (108.0, -239.0).
			playerActor.posX = 0x1B0000;
			playerActor.posY = -0x3BC000;
		}
		for (; currentBall != null; currentBall = currentBall.next) {
			if (currentBall.homing)
				continue;
			int index = currentBall.index;
			if ((pinStatus[(activePlayer<<2)+0] & 1<<index) == 0)
				continue;
			int[] dist;
			normalizeVector(dist = newVector(
				currentBall.posX-playerActor.posX,
				currentBall.posY-playerActor.posY
			));
			// The target is 11 units (180224) short of the ball, on the side facing the player.
			scaleVector(dist, -180224);
			dist[0] = currentBall.posX+dist[0];
			dist[1] = currentBall.posY+dist[1];
			int[] tempf = { 16384, 0, 3276, 16384 };
			addCombination(currentBall, dist, null, tempf, null);
		}
		if (bestitemRange[1][0] == combinationCount)
			bestitemRange[1][0] = bestitemRange[1][1] = 0;
		else
			bestitemRange[1][1] = combinationCount - 1;

		bestScore = 0;
	}

	private void checkBallsStopped(boolean confirm) {
		// Two search steps per update spread the work across frames.
		runSearch(2);

		if (confirm) {
			if (rules != 1 && cameraFollow) {
				// 8192 (0.5) counts as a good enough score to stop early.
				if (searchStage >= 2 || bestScore >= 8192 || combinationCount >= 60 || currentID >= 8) {
					if ((cooldown == -1 || bestScore >= 8192) && cooldown != 0) {
						menuReady = false;
						actionStack[actionDepth] = 5;
						dispatchAction(5, 0, false);
						return;
					}
					followPath();
					if (cooldown != -1) {
						cooldown++;
						applyMoves(1, false);
						return;
					}
				}
			} else if (searchStage >= 9 || bestScore >= 8192 || combinationCount >= 60 || currentID >= 8) {
				menuReady = false;
				actionStack[actionDepth] = 5;
				dispatchAction(5, 0, false);
				return;
			}
		}
	}

	private static void startTurn() {
		menuReady = true;
		searchMode = 0;
		if (difficulty == 1) {
			// Profile entries 12 and 13 enable spin and curves. Each profile spans 14 ints of
			// levelData.
			canSpin = (levelData[playerProfiles[activePlayer]*14+12] != 0);
			canCurve = true;
		} else if (difficulty == 2) {
			canSpin = true;
			canCurve = (levelData[playerProfiles[activePlayer]*14+13] != 0);
		} else {
			canSpin = (levelData[playerProfiles[activePlayer]*14+12] != 0);
			canCurve = (levelData[playerProfiles[activePlayer]*14+13] != 0);
		}
		currentID = 0;
		combinationCount = bestitemRange[0][1] + 1;
		searchStage = 0;
		combinationID = 0;
		bestMove = -1;
		bestScore = 0;
		for (int i = 1; i < 5; i++) {
			bestitemRange[i][0] = 0;
			bestitemRange[i][1] = 0;
		}
		Ball.saveSnapshots();
		currentBall = Ball.balls;
	}

	private void onCueReset(boolean confirm) {
		if (confirm) {
			if (armorBroken && bossIntro) {
				dispatchAction(actionStack[actionDepth], 2, false);
				actionStack[actionDepth] = 1;
				dispatchAction(1, 0, false);
				return;
			}
			dispatchAction(actionStack[actionDepth], 2, false);
			actionStack[actionDepth] = -1;
			dispatchAction(-1, 0, false);
			return;
		}
	}

	private static void computeCueAim() {
		if (!armorBroken) {
			setVector(aimVector, 0, 16384);
			// Converts fixed-point power to a percentage, for example 8192 gives 50, then back to
			// fixed point.
			int lvl1MinForce = levelData[playerProfiles[activePlayer]*14+3]*100 >> 14;
			int lvl1MaxForce = levelData[playerProfiles[activePlayer]*14+4]*100 >> 14;
			cameraTick = 16384 * (randomInt(lvl1MaxForce-lvl1MinForce) + lvl1MinForce)/100;
		} else if (!bossIntro) {
			if (rules == 1) {
				int[] tempXY;
				applyAimVector(tempXY = newVector(0, 0));
				playerActor.setPosition(tempXY[0], tempXY[1]);
			} else {
				playerActor.posX = levelData[playerProfiles[activePlayer]*14+9];
				playerActor.posY = levelData[playerProfiles[activePlayer]*14+10];
				playerActor.posX += 0x1B0000 - playerActor.posX;
				playerActor.posY += -0x3BC000 - playerActor.posY;
			}
			int[] temp2;
			// Aims at the point (109.0, -80.0).
			temp2 = newVector(
				0x1B4000 - playerActor.posX,
				-0x140000 - playerActor.posY
			);
			setVector(aimVector, temp2[0], temp2[1]);
			cameraTick = clampForce(levelData[playerProfiles[activePlayer]*14+1]);
		} else if (bossIntro && cameraFollow && rules == 1 && cuePlaced) {
			int[] tempXY;
			applyAimVector(tempXY = newVector(0, 0));
			playerActor.setPosition(tempXY[0], tempXY[1]);
		}
		// Runs on every path, so each turn starts with a fresh level 0 and search state.
		evaluateMoves();
		difficulty = 0;
		doublesCheck = false;
		cooldown = 0;
		canRetry = false;
	}

	private static boolean syncRecordStore(boolean save) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		// Layout: one byte per flag (1 = true), then lastSelection, then musicTrack. Only the
		// first record is used.
		byte[] data = new byte[GameConstants.SAVE_DATA_SIZE];

		try {
			rs = RecordStore.openRecordStore("POOL1", true);
			re = rs.enumerateRecords(null, null, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (save) {
				int[] n = new int[flagsDisabled.length];

				for (int i=0; i < flagsDisabled.length; i++) {
					n[i] = ( flagsDisabled[i]==true ? 1 : 0 );
					data[i] = (byte) (n[i] & 0xFF);
				}

				data[flagsDisabled.length] = (byte) (lastSelection & 0xFF);
				data[flagsDisabled.length+1] = (byte) (musicTrack & 0xFF);

				if (re.hasNextElement())
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				else
					rs.addRecord(data, 0, data.length);
			} else {
				data = rs.getRecord(re.nextRecordId());

				for (int i=0; i < flagsDisabled.length; i++)
					flagsDisabled[i] = ( (int) (data[i] & 0xFF)==1 ? true : false );
				// The byte cast restores negatives, so a stored 0xFF reads back as -1.
				lastSelection = (byte) (data[flagsDisabled.length] & 0xFF);
				musicTrack = (byte) (data[flagsDisabled.length+1] & 0xFF);
			}
		} catch (RecordStoreException rse) {
			// Only RecordStoreException reports failure. The finally block still closes the store.
			return (false);
		} finally {
			if (re != null)
				re.destroy();
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException e) {}
			}
			System.gc();
		}

		return (true);
	}

	private static void applyCushionSpin() {
		for (Ball pb = playerActor; pb != null && pb.index <= 15; pb = pb.slot) {
			// The mask 0x28 yields 0, 8, 32 or 40 before scaling by 163.
			pb.translate(0, fixedMul(163, (random.nextInt()&0x28)<<14));
			pb.translate(fixedMul(163, (random.nextInt()&0x28)<<14), 0);
		}
	}

	private static void randomizeDirections() {
		// Balls up to index 8 keep frame 2; higher ones get frame 2 to 5.
		for (Ball pb = playerActor; pb != null && pb.index <= 15; pb = pb.slot) {
			pb.actor.setFrame(
				( pb.index <= 8 ?
						2 :
						(random.nextInt()&3)+2
					)
			);
		}
	}

	static void predictBallPath(Ball ball, boolean maxImpulse) {
		final int absImpulse = (maxImpulse ? 16384 : cameraTick);
		final int[] cue = cameraOffset2;
		normalizeVector(aimVector);
		copyVectorInto(ball.direction, aimVector);
		// 4505600 is 275.0, so full power gives a speed of 275.
		ball.speed = fixedMul(absImpulse, 4505600);

		if (down && vectorLengthSquared(cue) <= 262144 && absImpulse >= 12288) {
			// The delay grows linearly from 200 at power 0.75 to 500 at power 1.0. threshold is a
			// third of it.
			int dur = 200 + (300 * (int) (((long) (absImpulse-12288) << 28) / 4096L >> 14) >> 14);
			ball.delay = dur;
			ball.threshold = ball.delay/3;
			canShoot = true;
			return;
		}
		// Spin factors from the cue offset
		int sy = (int) (((long) -cue[1] << 28) / 147456L >> 14);
		// Cue offsets are divided by 9.0 (147456), so an offset of 9 gives 1.0.
		int sx = (int) (((long) cue[0] << 28) / 147456L >> 14);

		copyVectorInto(ball.impulse, aimVector);
		scaleVector(ball.impulse, fixedMul(sy, 3276800));

		if (down) {
			int[] rotatedVec = new int[2];
			copyVectorInto(rotatedVec, aimVector);
			rotateVector90(rotatedVec);
			scaleVector(rotatedVec, fixedMul(sx, 3276800));
			// With down set, side spin becomes a sideways impulse, and the power scaling below is
			// skipped.
			subtractVector(ball.impulse, rotatedVec);
			return;
		}
		scaleVector(ball.impulse, absImpulse);
		ball.spin = fixedMul(absImpulse, sx);
	}

	private static void setAimAngle(int angle) {
		rotateVector(aimVector, angle);
		// -1 makes moveRadial recompute the starting ball from the current aim angle.
		mBallY1 = -1;
		updateRadialTarget();
	}

	private static void updateRadialTarget() {
		if (radialCount > 0) {
			Ball target = actorPool[radialCount];
			predictBallPath(playerActor.snapshot, true);
			inRadius = (Ball.ballCollisionTime(
				Integer.MAX_VALUE,
				actorPool[0].snapshot, target
			) < Integer.MAX_VALUE);
			if (inRadius) {
				// In pocket mode 2 the aim snaps to actorPool[3] instead of the hit ball.
				Ball aimTarget = (pocketMode == 2 ?
					actorPool[3] :
					target
				);
				setVector(aimVector,
					aimTarget.posX-playerActor.posX,
					aimTarget.posY-playerActor.posY);
			}
		}
	}

	private static void moveRadial(int dir) {
		if (actorCount <= 0) {
			System.out.println("Warning in Game_UpdateRadialOrder(); Not enough ball"+
					" added to radial order array: "+actorCount);
			return;
		}
		// dir must lie within ±actorCount so that one added actorCount keeps the modulo
		// non-negative.
		if (-actorCount>dir || dir>actorCount) {
			System.out.println("Assert failed: Invalid parameter in MoveAim_NextBall(int): direction = "+dir+", "+
				"should be between "+(-actorCount)+" and "+actorCount+".");
			int exitCode;
			System.exit(exitCode = 1 / 0);
		}

		if (mBallY1 < 0) {
			int cursorAngle = fixedAtan2(
				aimVector[1],
				aimVector[0]
			);
			// Find the first ball whose angle is not below the aim angle
			mBallY1 = -1;
			// The scan expects distanceOrder in ascending angle order.
			while (++mBallY1 < actorCount && cursorAngle > distanceOrder[mBallY1][0]) {
				/* Nothing */
			}
			mBallY1 += dir;
			// With the aim between entries 1 and 2, the scan stops at 2. Then +1 selects 2 and -1
			// selects 1, so the nearest ball on each side is chosen.
			if (dir > 0)
				mBallY1--;
		} else {
			mBallY1 += dir;
		}
		mBallY1 += actorCount;
		// For example, with 5 balls, index 0 and dir -1 give (−1+5)%5 = 4.
		mBallY1 %= actorCount;
		Ball target = actorPool[distanceOrder[mBallY1][1]];
		setVector(
			aimVector,
			target.posX-playerActor.posX,
			target.posY-playerActor.posY
		);
		if (radialCount > 0) {
			target = (pocketMode == 2 ?
				actorPool[3] :
				actorPool[radialCount]
			);
			inRadius = (target.index == distanceOrder[mBallY1][1]);
		}
	}
}
