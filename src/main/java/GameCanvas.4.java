import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * All fields are static, so every instance of this canvas reads and writes one shared game state.
 */
public final class GameCanvas
extends Canvas
implements Runnable,
GameConstants {
    public static int currentState;
    static int dirtyFlags;
    static Ball heldBall = null;
    static int stateCycles = 0;
    static int dirty2Flags;
    static int stateFlags;
    static int cameraX;
    static int cameraY;
    static int[] ballMask = new int[8];
    static int[] cameraOffset = new int[2];
    static int animStep;
    static Ball[] actors;
    static int eventType;
    static int comboTimer;
    static int altKeyCode;
    static int[] levelData;
    static Ball focusActor;
    static int bestScore;
    static int bestMove;
    static Object[][] buttonTable = new Object[60][5];
    static int buttonCount;
    static int[] routeTable = new int[24];
    static int queued;
    static int gameMode;
    static byte colorIndex;
    static boolean canShoot;
    static byte ballDirection;
    static boolean cameraFollow;
    static boolean downHeld;
    static int[] aimVector = newVector(0, 0);
    static int cameraTick;
    static int[] cameraOffset2 = newVector(0, 0);
    static Ball playerActor;
    static Ball enemyActor;
    static int cameraX2;
    static boolean kills;
    static boolean initFinished;
    static boolean enemyAlert;
    static int colorIndex2;
    static Ball[] ballSlots = new Ball[16];
    static Random random;
    static int[] bestTimes = new int[2];
    static int activePlayer;

    /**
     * A mask of 0x78 matches any of event types 8, 16, 32 or 64. The same test picks out that
     * group in every key handler below.
     */
    private void checkNotchKey() {
    	if (actors == null) {
    		stateFlags |= 0x210;
    		recordHistory(-1);
    	} else if ((eventType & 0x78) != 0) {
    		stateFlags |= 0x200;
    		stateFlags |= 0x10;
    		recordHistory(-1);
    	} else if (eventType == 2) {
    		if (comboTimer == 0) {
    			stateFlags |= 0x10;
    			recordHistory(-1);
    		} else {
    			recordHistory(20);
    		}
    	} else if (eventType == 128 && comboTimer == 0) {
    		stateFlags |= 0x1210;
    		recordHistory(-1);
    	}
    }

    private void resetStateFlags() {
    	stateFlags = 0;
    	clearInputState();
    }

    private void checkRestartKey() {
    	if (actors == null) {
    		// Flag 8 needs all seven listed slots to be homing. Each of these slots must be
    		// non-null whenever actors is null.
    		if (ballSlots[2].homing && ballSlots[3].homing && ballSlots[4].homing && ballSlots[6].homing && ballSlots[9].homing && ballSlots[10].homing && ballSlots[11].homing) {
    			stateFlags |= 8;
    		}
    		recordHistory(-1);
    	} else if ((eventType & 0x78) != 0) {
    		stateFlags |= 0x210;
    		recordHistory(-1);
    	} else if (eventType == 2 && comboTimer == 0) {
    		stateFlags |= 0x10;
    		recordHistory(-1);
    	}
    }

    private void checkHelpKey() {
    	if (actors == null) {
    		if (cameraX >= 1 && cameraX < 4) {
    			if (enemyAlert) {
    				stateFlags &= ~0x800;
    				if (enemyActor.actor.posY > playerActor.actor.posY) {
    					stateFlags |= 0x60a;
    				} else if (enemyActor.actor.posY < playerActor.actor.posY) {
    					stateFlags |= 0x608;
    				} else {
    					stateFlags |= 0xe22;
    				}
    			} else {
    				stateFlags |= 0x802;
    			}
    			recordHistory(-1);
    		} else {
    			stateFlags |= 0x60a;
    			stateFlags &= ~0x800;
    			recordHistory(-1);
    		}
    	} else if ((eventType & 0x78) != 0 && comboTimer == 0) {
    		++cameraX;
    	}
    }

    private static void clearInputState() {
    	cameraX = 0;
    	stateFlags |= 0x2000;
    }

    private void checkSoftLeftKey() {
    	if (actors == null) {
    		stateFlags |= 0x41642;
    		recordHistory(-1);
    	} else if (eventType == 2 && comboTimer == 8) {
    		stateFlags |= 0x10;
    		recordHistory(-1);
    	}
    }

    private void checkRightSoftKey() {
    	if (actors == null) {
    		stateFlags |= 0x40042;
    		if (gameMode == 1) {
    			stateFlags &= ~0x10000;
    		}
    		recordHistory(-1);
    	} else if (eventType == 2 && comboTimer == 8) {
    		// This assignment replaces every flag bit, unlike the |= used in the other handlers.
    		stateFlags = 16;
    		recordHistory(-1);
    	}
    }

    private static void resetInputAndFlags() {
    	animStep = 0;
    	stateFlags |= 0x2000;
    	initFinished = false;
    	// ballMask holds four ints per player and bestTimes has two entries, so activePlayer must
    	// be 0 or 1.
    	ballMask[(activePlayer << 2) + 0] = 65278;
    }

    private void checkSelectKey() {
    	if (actors == null) {
    		stateFlags |= 0x9642;
    		recordHistory(-1);
    	} else if (eventType == 2 && comboTimer == 8) {
    		resetState();
    	}
    }

    private void checkLeftKey() {
    	if (actors == null) {
    		int firingCount = countActiveSlots();
    		if (firingCount < 4 && gameMode != 1) {
    			stateFlags |= 0x603;
    		} else if (gameMode == 2) {
    			stateFlags |= 0x20000;
    		}
    		recordHistory(-1);
    		return;
    	}
    	if ((eventType & 0x78) != 0) {
    		if (gameMode == 1) {
    			// In mode 1 this counts events by shifting in another low 1 bit. Other modes set
    			// the bit numbered comboTimer instead.
    			animStep <<= 1;
    			animStep |= 1;
    		} else {
    			animStep |= 1 << comboTimer;
    		}
    	}
        if (eventType != 2) return;
        if (comboTimer == 0) {
            if (colorIndex == 2) {
                --colorIndex;
            }
            recordHistory(3);
            return;
        }
        if (gameMode != 2) {
            if (comboTimer == 8) {
                resetState();
                return;
            }
        }
        // This sets all 20 low bits at once.
        animStep |= 0xFFFFF;
    }

    private void checkRightKey() {
    	if (actors == null) {
    		int firingCount = countActiveSlots();
    		if (gameMode == 1) {
    			if (firingCount < 2) {
    				stateFlags |= 0x40643;
    			} else {
    				stateFlags |= 0x42;
    			}
    		} else if (firingCount < 4) {
    			stateFlags |= 0x643;
    		} else {
    			stateFlags |= 0x42;
    		}
    		recordHistory(-1);
    		return;
    	}
    	if ((eventType & 0x78) != 0) {
    		if (gameMode == 1) {
    			animStep <<= 1;
    			animStep |= 1;
    		} else {
    			animStep |= 1 << comboTimer;
    		}
    	}
        if (eventType != 2) return;
        if (comboTimer == 8) {
            resetState();
            return;
        }
        if (comboTimer != 0) {
        	animStep |= 0xFFFFF;
        }
    }

    private void checkUpKey() {
    	if (actors == null) {
    		if (kills && colorIndex == 1) {
    			stateFlags &= ~0x80;
    			stateFlags |= 0x44202;
    		}
    		recordHistory(-1);
    	} else if (eventType == 2) {
    		if (comboTimer == 0) {
    			stateFlags &= ~0x80;
    			stateFlags |= 2;
    			if (colorIndex == 2) {
    				--colorIndex;
    			}
    			recordHistory(8);
    		} else if (comboTimer == 8) {
    			stateFlags |= 0x10;
    			recordHistory(-1);
    		}
    	}
    }

    private void checkDownKey() {
    	if (actors == null) {
    		if (gameMode == 1 && (stateFlags & 0x40000) != 0) {
    			stateFlags |= 0x44000;
    		}
    		if (animStep == 0 && colorIndex == 1) {
    			stateFlags |= 0x44200;
    		}
    		stateFlags |= 2;
    		recordHistory(-1);
    		return;
    	}
    	if ((eventType & 0x78) != 0) {
    		animStep |= 1 << comboTimer;
    	}
    	if (eventType == 2) {
    		if (comboTimer == 0) {
    			if (colorIndex == 2) {
    				--colorIndex;
    			}
    			recordHistory(8);
    		} else if (comboTimer == 8) {
    			stateFlags |= 0x10;
    			recordHistory(-1);
    		} else {
    			if (gameMode == 0) {
    				// The shift binds before &, so this holds only for comboTimer 9 to 15.
    				if ((1 << comboTimer & 0xfe00) != 0) {
    					stateFlags |= 0x100;
    				}
    			} else if ((1 << comboTimer & 0xfe00) != 0) {
    				stateFlags |= 0x100;
    			}
    			stateFlags |= 0x80;
    			recordHistory(7);
    		}
    	} else if (eventType == 128) {
    		if (comboTimer == 0) {
    			if (colorIndex == 2) {
    				--colorIndex;
    			}
    			recordHistory(9);
    		}
    	} else if (eventType == 1) {
        	// Matches comboTimer and altKeyCode being 0 and 8 in either order.
        	if (comboTimer == 0 && altKeyCode == 8 || comboTimer == 8 && altKeyCode == 0) {
                if (!initFinished) {
                    initFinished = true;
                    if (gameMode == 0 || gameMode == 1) {
                        kills = true;
                        stateFlags |= 0x4000;
                        recordHistory(7);
                    }
                }
            } else if (!initFinished) {
                animStep = 0;
                initFinished = true;
                colorIndex2 = comboTimer;
                if (colorIndex2 == 0) {
                    colorIndex2 = altKeyCode;
                }
            }
    	}
    }

    private void checkActionKey() {
    	if (gameMode == 1 && canShoot) {
    		if (colorIndex == 2) {
    			--colorIndex;
    		}
    		stateFlags |= 0x50602;
    	}
    	if (actors == null) {
    		int firingCount = countActiveSlots();
    		if (gameMode == 1) {
    			if (firingCount < 2) {
    				if (initFinished) {
    					stateFlags |= 1;
    				} else {
    					stateFlags |= 0x8000;
    				}
    				stateFlags |= 0x40600;
    				if (colorIndex == 2) {
    					--colorIndex;
    				}
    			}
    		} else if (firingCount < 4) {
    			if (initFinished) {
    				stateFlags |= 1;
    			} else {
    				stateFlags |= 0x8000;
    			}
    			stateFlags |= 0x600;
    		}
    		stateFlags |= 2;
    		recordHistory(-1);
    		return;
    	}
    	if ((eventType & 0x78) != 0) {
    		if (gameMode == 1) {
    			animStep <<= 1;
    			animStep |= 1;
    		} else {
    			animStep |= 1 << comboTimer;
    		}
    	}
        if (eventType == 2) {
            if (comboTimer == 0) {
                if (colorIndex == 2) {
                    --colorIndex;
                }
                recordHistory(3);
            } else if (gameMode != 2 && comboTimer == 8) {
                resetState();
            } else {
                animStep |= 0xFFFFF;
                recordHistory(2);
            }
        } else if (eventType == 128) {
            if (colorIndex == 2) {
                --colorIndex;
            }
            recordHistory(4);
        } else if (eventType == 1) {
            if (gameMode == 2) {
                if (!initFinished) {
                    initFinished = true;
                    colorIndex2 = comboTimer;
                    if (colorIndex2 == 0) {
                        colorIndex2 = altKeyCode;
                    }
                    // In mode 2, kills is true only when the chosen index matches ballDirection.
                    kills = colorIndex2 == ballDirection;
                }
            } else {
                initFinished = true;
            }
        }
    }

    private void resetMovement() {
    	clearInputState();
    	initFinished = false;
    	animStep = 0;
    }

    private static void loadLevelData() {
    	int offset = 0;
    	byte[] data = loadResource(17);
    	// Each level takes 8 scaled ints, 4 plain ints and 2 bytes, 50 bytes in all. Because
    	// offset only moves forward, the column order fixes the file layout.
    	levelData = new int[126];
    	// 9 levels of 14 values: scaled percentages, fixed-point values and a trailing byte
    	for (int level = 0; level < 9; level++) {
    		for (int column = 0; column < 14; column++) {
    			if (column <= 6) {
    				// These become 14-bit fixed point with 16384 as 1.0. A stored 50 becomes (50
    				// << 14) / 100 = 8192, which is 0.5.
    				levelData[level * 14 + column] = (readInt(data, offset) << 14) / 100;
    				offset += 4;
    			} else if (column == 11) {
    				levelData[level * 14 + column] = (readInt(data, offset) << 14) / 100;
    				offset += 4;
    			} else if (column <= 10) {
    				levelData[level * 14 + column] = readInt(data, offset) << 14;
    				offset += 4;
    			} else {
    				// Columns 12 and 13 are single unsigned bytes and are not scaled.
    				levelData[level * 14 + column] = data[offset++] & 0xff;
    			}
    		}
    	}
    	initLevelTables();
    }

    /**
     * Reuses the row arrays of buttonTable. [0] is the ball, [1] and [2] are copied vectors, [3]
     * is the parent entry and [4] is the score cache. Returns the new index, or -1 without growing
     * the table.
     */
    private static int addCombination(Ball source, int[] moveVector, int[] moveOffset, int[] oldPostion, Object[] sentinelEntry) {
    	Object[] state = GameCanvas.buttonTable[GameCanvas.buttonCount];
    	state[0] = source;
    	if (state[1] == null) {
    		state[1] = new int[2];
    	}
    	if (moveVector != null) {
    		GameCanvas.copyVectorInto((int[])state[1], moveVector);
    	} else {
    		GameCanvas.setVector((int[])state[1], 0, 0);
    	}
    	if (state[2] == null) {
    		state[2] = new int[2];
    	}
    	if (moveOffset != null) {
    		GameCanvas.copyVectorInto((int[])state[2], moveOffset);
    	} else {
    		GameCanvas.setVector((int[])state[2], 0, 0);
    	}
    	state[4] = oldPostion;
    	// An entry that is its own parent would make the parent walks below loop forever. Slots 0,
    	// 1, 2 and 4 have already been overwritten by this point.
    	if (state == sentinelEntry) {
    		System.out.println("Serious Issue, Infinite loop in add combination");
    		return -1;
    	}
    	state[3] = sentinelEntry;
    	return GameCanvas.buttonCount++;
    }

    /**
     * routeTable stores triples of button index, score and weight. Its 24 ints hold at most 8
     * sequences.
     */
    private static int addSequenceEntry(int btnIndex) {
    	GameCanvas.routeTable[GameCanvas.queued * 3 + 0] = btnIndex;
    	return GameCanvas.queued++;
    }

    /**
     * Fills the cache in [4] recursively up the parent chain, which must end at an entry whose [4]
     * is already set. The cache holds [0] score, [1] summed length and [2] required force.
     */
    private static int computeCombinationScore(Object[] button) {
    	if (button[4] != null) {
    		return ((int[])button[4])[0];
    	}
    	int[] oldScore = new int[4];
    	button[4] = oldScore;
    	Object[] oldState = (Object[])button[3];
    	oldScore[0] = GameCanvas.computeCombinationScore(oldState);
    	// A zero score is cached as well, so later calls return 0 without recomputing.
    	if (oldScore[0] == 0) {
    		return oldScore[0] = 0;
    	}
    	int[] oldScore2 = (int[])oldState[4];
    	int[] fwd = GameCanvas.copyVector((int[])button[2]);
    	Ball sb = (Ball)oldState[0];
    	int[] fwd2 = GameCanvas.copyVector((int[])oldState[2]);
    	oldScore[1] = GameCanvas.vectorLength(fwd);
    	oldScore[2] = oldScore2[2];
    	GameCanvas.normalizeVector(fwd);
    	GameCanvas.normalizeVector(fwd2);
    	int dot = 16384;
    	if (sb.kind == 8) {
    		// Dividing by 8192, which is 0.5, doubles the force. For example, 1000 becomes 2000.
    		oldScore[2] = (int)(((long)oldScore2[2] << 28) / 8192L >> 14);
    	} else if (sb.kind == 1) {
    		if (fwd2[0] != 0 || fwd2[1] != 0) {
    			dot = GameCanvas.dotVector(fwd, fwd2);
    		}
    		// A non-positive dot product means a turn of 90 degrees or more, which scores 0.
    		if (dot <= 0) {
    			return oldScore[0] = 0;
    		}
    		// Dividing by the cosine raises the force needed for sharper angles, and the score is
    		// scaled by the same cosine.
    		oldScore[2] = (int)(((long)oldScore[2] << 28) / dot >> 14);
    		oldScore[0] = GameCanvas.fixedMul(oldScore2[0], dot);
    	}
    	oldScore[2] = Ball.applyFriction(oldScore[2], oldScore[1]);
    	oldScore[1] += oldScore2[1];
    	// Any entry whose required force exceeds this limit scores 0.
    	if (oldScore[2] > GameCanvas.fixedMul(16384, 32768)) {
    		oldScore[0] = 0;
    	}
    	button[4] = oldScore;
    	return oldScore[0];
    }

    /**
     * Returns score times weight, or 0 when the sequence is rejected. Either way, slots +1 and +2
     * are left holding the computed values.
     */
    private int evaluateSequence(int seqIndex) {
    	int slot = seqIndex * 3;
    	Object[] button = GameCanvas.buttonTable[GameCanvas.routeTable[slot + 0]];
    	Object[] prevButton = (Object[])button[3];
    	Ball sourceBall = (Ball)prevButton[0];
    	GameCanvas.routeTable[slot + 1] = GameCanvas.computeCombinationScore(button);
    	if (GameCanvas.routeTable[slot + 1] == 0) {
    		GameCanvas.routeTable[slot + 2] = 0;
    		return 0;
    	}
    	// Column 6 of the current level is the minimum score a sequence needs.
    	if (GameCanvas.routeTable[slot + 1] < GameCanvas.levelData[GameCanvas.bestTimes[GameCanvas.activePlayer] * 14 + 6]) {
    		GameCanvas.routeTable[slot + 2] = 0;
    		return 0;
    	}
    	int numCollisionOnwards = 0;
    	int maxTravel = -1;
    	int accumAngle = 0;
    	Object[] curButton = GameCanvas.buttonTable[GameCanvas.routeTable[slot + 0]];
    	GameCanvas.cameraX2 = 0;
    	while (curButton != null) {
    		Ball curBall = (Ball)curButton[0];
    		accumAngle += GameCanvas.vectorLength((int[])curButton[2]);
    		// This starts at -1, so it ends up one less than the number of links in the chain.
    		++maxTravel;
    		if (curBall.kind == 8) {
    			numCollisionOnwards = 1;
    		}
    		if (sourceBall != null && curBall != null) {
    			if (curBall.kind != 1) {
    				setTarget(sourceBall, curBall);
    				curBall = sourceBall;
    			} else {
    				setTarget(curBall, sourceBall);
    			}
    		}
    		sourceBall = curBall;
    		curButton = (Object[])curButton[3];
    	}
    	this.flushCurrentBall();
    	// weight of the plan, scaled down by the current state flags
    	GameCanvas.routeTable[slot + 2] = 16384;
    	// Weight starts at 1.0. Flag 8 multiplies it by 4, and otherwise each flag that is set
    	// halves or quarters it.
    	if ((stateFlags & 8) != 0) {
    		GameCanvas.routeTable[slot + 2] <<= 2;
    	} else {
    		if ((stateFlags & 0x40) != 0) {
    			GameCanvas.routeTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 0x2000) == 0 && gameMode != 2) {
    			GameCanvas.routeTable[slot + 2] >>= 1;
    		} else if ((stateFlags & 0x2000) == 0 && (stateFlags & 0x20000) == 0 && gameMode == 2) {
    			GameCanvas.routeTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 0x40000) != 0 || (stateFlags & 0x4000) != 0) {
    			GameCanvas.routeTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 2) != 0) {
    			GameCanvas.routeTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 0x20) != 0) {
    			GameCanvas.routeTable[slot + 2] >>= 2;
    		} else if ((stateFlags & 0x10) != 0) {
    			GameCanvas.routeTable[slot + 2] = 0;
    			return 0;
    		}
    	}
    	if (numCollisionOnwards != 0) {
    		GameCanvas.routeTable[slot + 1] = GameCanvas.fixedMul(GameCanvas.routeTable[slot + 1], 8192);
    	}
    	if (accumAngle > 0) {
    		// The divisor 41943040 is 2560 in this fixed point, so the factor is 1 - length/2560.
    		// A total length of 640 gives 0.75, and lengths beyond 2560 make the factor negative.
    		GameCanvas.routeTable[slot + 1] = GameCanvas.fixedMul(GameCanvas.routeTable[slot + 1], 16384 - (int)(((long)accumAngle << 28) / 41943040L >> 14));
    	}
    	if (maxTravel > 1) {
    		// 2^42 / ((maxTravel - 1) << 14) >> 14 works out to 1/(maxTravel - 1). A maxTravel of
    		// 3 halves the score.
    		GameCanvas.routeTable[slot + 1] = GameCanvas.fixedMul(GameCanvas.routeTable[slot + 1], (int)(0x40000000000L / (maxTravel - 1 << 14) >> 14));
    	}
    	int score = GameCanvas.routeTable[slot + 1];
    	int step = 2;
    	// This body runs exactly once, multiplying the score by the weight.
    	while (step < 3) {
    		score = GameCanvas.fixedMul(score, GameCanvas.routeTable[slot + 2]);
    		++step;
    	}
    	return score;
    }

    private static void updateCamera(int btnIndex) {
        Object[] button = GameCanvas.buttonTable[GameCanvas.routeTable[btnIndex * 3 + 0]];
        int[] dirVector = (int[])button[4];

        if (GameCanvas.cameraFollow) {
            Object[] parent;
            if ((parent = (Object[])button[3]) != null) {
                Ball p = (Ball)parent[0];
                GameCanvas.setVector(GameCanvas.cameraOffset2, p.posX - GameCanvas.playerActor.posX, p.posY - GameCanvas.playerActor.posY);
            } else {
                GameCanvas.copyVectorInto(GameCanvas.cameraOffset2, (int[])button[2]);
            }
        } else {
            GameCanvas.copyVectorInto(GameCanvas.cameraOffset2, (int[])button[2]);
        }

        int level = GameCanvas.bestTimes[GameCanvas.activePlayer];
        int maxAngle;
        if ((maxAngle = GameCanvas.levelData[level * 14 + 11]) != 0) {
            // The random offset lies between -maxAngle + 2 and maxAngle. When maxAngle is 1, the
            // offset is always 1.
            int angleOffset = maxAngle - (GameCanvas.random.nextInt() & 0xFFFFFF) % ((maxAngle << 1) - 1);
            GameCanvas.rotateVector(GameCanvas.cameraOffset2, angleOffset);
        }

        // Entry [4] is the score array, so [2] is the required force.
        GameCanvas.cameraTick = GameCanvas.clampForce(dirVector[2]);
        GameCanvas.setVector(GameCanvas.aimVector, 0, 0);
        GameCanvas.downHeld = false;
    }

    /**
     * paletteAlt stays 1 only for the duration of the checks. A result of 1016 or more is treated
     * as a pass.
     */
    private static boolean rollHit(Ball ball) {
        ball.snapshot.paletteAlt = 1;
        int bucket;
        if (Math.abs(ball.snapshot.alphaMask[1]) <= 1769472) {
            bucket = Ball.findEarliestCollision(Ball.ballCopies, 1024, false, true, false);
        } else {
            // long vertical moves are checked in two halves
            GameCanvas.setVector(ball.snapshot.alphaMask, ball.snapshot.alphaMask[0] >> 1, ball.snapshot.alphaMask[1] >> 1);
            // The second half is tested from the midpoint, and only when the first half passes.
            // Position is then restored to the ball's own coordinates.
            if ((bucket = Ball.findEarliestCollision(Ball.ballCopies, 1024, false, true, false)) >= 1016) {
                ball.snapshot.setPosition(ball.snapshot.looping + ball.snapshot.alphaMask[0], ball.snapshot.persistent + ball.snapshot.alphaMask[1]);
                bucket = Ball.findEarliestCollision(Ball.ballCopies, 1024, false, true, false);
                ball.snapshot.setPosition(ball.posX, ball.posY);
            }
            // Halving and then doubling clears the lowest bit of each component.
            GameCanvas.setVector(ball.snapshot.alphaMask, ball.snapshot.alphaMask[0] << 1, ball.snapshot.alphaMask[1] << 1);
        }

        ball.snapshot.paletteAlt = 0;
        return bucket >= 1016;
    }

    /**
     * Plans a direct move toward the point in entry [1].
     */
    private void planSingleMove(Ball ball, Object[] button) {
        ball.snapshot.looping = ball.posX;
        ball.snapshot.persistent = ball.posY;
        ball.snapshot.alphaMask[0] = 0;
        ball.snapshot.alphaMask[1] = 0;
        int[] destVector = (int[])button[1];
        GameCanvas.setVector(ball.snapshot.alphaMask, destVector[0] - ball.snapshot.looping, destVector[1] - ball.snapshot.persistent);
        int n;
        if (GameCanvas.rollHit(ball)) {
            n = GameCanvas.addCombination(ball, null, ball.snapshot.alphaMask, null, button);
            if (ball == playerActor) {
                int seqIndex = GameCanvas.addSequenceEntry(n);
                if ((n = this.evaluateSequence(seqIndex)) != 0) {
                    if (bestScore < n) {
                        bestScore = n;
                        bestMove = seqIndex;
                    }
                } else {
                    // Only the entry just added is popped, so it must still be last in both
                    // tables.
                    --GameCanvas.queued;
                    --GameCanvas.buttonCount;
                }
            } else {
                int[] vector2 = (int[])GameCanvas.buttonTable[n][1];
                vector2[0] = ball.snapshot.alphaMask[0];
                vector2[1] = ball.snapshot.alphaMask[1];
                GameCanvas.normalizeVector(vector2);
                // This places a point 11 units behind the start, opposite the move. The entry is
                // dropped if that point lies outside the walls.
                GameCanvas.scaleVector(vector2, -180224);
                vector2[0] = ball.snapshot.looping + vector2[0];
                vector2[1] = ball.snapshot.persistent + vector2[1];
                if (vector2[0] < 663552 || vector2[0] > 2908160 || vector2[1] < -4825088 || vector2[1] > -401408) {
                    --GameCanvas.buttonCount;
                }
            }
        }
        ball.snapshot.alphaMask[0] = 0;
        ball.snapshot.alphaMask[1] = 0;
    }

    /**
     * Each bank shot adds a bank-point entry, parented to the target, and then a ball entry
     * parented to the bank point.
     */
    private void planMoves(Ball ball, Object[] parentButton) {
    	ball.snapshot.looping = ball.posX;
    	ball.snapshot.persistent = ball.posY;
    	ball.snapshot.alphaMask[0] = 0;
    	ball.snapshot.alphaMask[1] = 0;
    	int[] endPos = (int[])parentButton[1];
    	if (endPos[0] >= 663552 && endPos[0] <= 2908160 && endPos[1] >= -4825088 && endPos[1] <= -401408) {
    		int[] offset = new int[2];
    		// bank shots: aim at the mirror point on each of the four walls
    		for (int side = 0; side < 4; ++side) {
    			// Each bank shot adds two entries, and buttonTable has 60 rows.
    			if (GameCanvas.buttonCount >= 58) {
    				ball.snapshot.alphaMask[0] = 0;
    				ball.snapshot.alphaMask[1] = 0;
    				return;
    			}
    			ball.snapshot.setPosition(ball.posX, ball.posY);
    			switch (side) {
    				case 0: {
    					int dy = endPos[1] - ball.snapshot.persistent;
    					// Mirror rule: the bank point splits dy in the ratio of the two distances
    					// to the wall. With a ball 10 from the wall and a target 30 from it, the
    					// bank point lies a quarter of the way along dy.
    					int toWall = 663552 - ball.snapshot.looping;
    					int total = toWall + 663552 - endPos[0];
    					offset[0] = 663552;
    					offset[1] = ball.snapshot.persistent + GameCanvas.fixedMul(dy, (int)(((long)toWall << 28) / total >> 14));
    					break;
    				}
    				case 1: {
    					int dx = endPos[0] - ball.snapshot.looping;
    					int toWall = -401408 - ball.snapshot.persistent;
    					int total = toWall - 401408 - endPos[1];
    					offset[0] = ball.snapshot.looping + GameCanvas.fixedMul(dx, (int)(((long)toWall << 28) / total >> 14));
    					offset[1] = -401408;
    					break;
    				}
    				case 2: {
    					int dy = endPos[1] - ball.snapshot.persistent;
    					int toWall = 2908160 - ball.snapshot.looping;
    					int total = toWall + 2908160 - endPos[0];
    					offset[0] = 2908160;
    					offset[1] = ball.snapshot.persistent + GameCanvas.fixedMul(dy, (int)(((long)toWall << 28) / total >> 14));
    					break;
    				}
    				case 3: {
    					int dx = endPos[0] - ball.snapshot.looping;
    					int toWall = -4825088 - ball.snapshot.persistent;
    					int total = toWall + (-4825088 - endPos[1]);
    					offset[0] = ball.snapshot.looping + GameCanvas.fixedMul(dx, (int)(((long)toWall << 28) / total >> 14));
    					offset[1] = -4825088;
    					break;
    				}
    				default:
    					break;
    			}
    			// bank points on the side walls must avoid the corners and the middle gap
    			if (side != 0 && side != 2
    					|| offset[1] <= -442368 && (offset[1] >= -2523136 || offset[1] <= -2785280) && offset[1] >= -4849664) {
    				if (side != 1 && side != 3 || offset[0] >= 737280 && offset[0] <= 2883584) {
    					if (offset[0] >= 663552 && offset[0] <= 2908160 && offset[1] >= -4825088 && offset[1] <= -401408) {
    						GameCanvas.setVector(ball.snapshot.alphaMask, offset[0] - ball.snapshot.looping, offset[1] - ball.snapshot.persistent);
    						if (offset[0] > 573440 && offset[0] < 2998272 && offset[1] > -4915200 && offset[1] < -311296 && GameCanvas.rollHit(ball)) {
    							ball.snapshot.setPosition(offset[0], offset[1]);
    							GameCanvas.setVector(ball.snapshot.alphaMask, endPos[0] - offset[0], endPos[1] - offset[1]);
    							if (GameCanvas.rollHit(ball)) {
    								// rollHit can leave the snapshot at the ball's own position,
    								// so the bank point is set again before the entry is recorded.
    								ball.snapshot.setPosition(offset[0], offset[1]);
    								GameCanvas.setVector(ball.snapshot.alphaMask, endPos[0] - offset[0], endPos[1] - offset[1]);
    								int n4 = GameCanvas.addCombination(Ball.pegs, offset, ball.snapshot.alphaMask, null, parentButton);
    								ball.snapshot.setPosition(ball.posX, ball.posY);
    								GameCanvas.setVector(ball.snapshot.alphaMask, offset[0] - ball.snapshot.looping, offset[1] - ball.snapshot.persistent);
    								int n2 = GameCanvas.addCombination(ball, null, ball.snapshot.alphaMask, null, GameCanvas.buttonTable[n4]);
    								// When the queue already holds 8 sequences, the player's shot
    								// takes the same bounds check as other balls.
    								if (ball == playerActor && GameCanvas.queued < 8) {
    									int seqIndex = GameCanvas.addSequenceEntry(n2);
    									int n3;
    									if ((n3 = this.evaluateSequence(seqIndex)) != 0) {
    										if (GameCanvas.bestScore < n3) {
    											GameCanvas.bestScore = n3;
    											GameCanvas.bestMove = seqIndex;
    										}
    										continue;
    									}
    									--GameCanvas.queued;
    								} else {
    									int[] vector2 = (int[])GameCanvas.buttonTable[n2][1];
    									GameCanvas.setVector(ball.snapshot.alphaMask, offset[0] - ball.snapshot.looping, offset[1] - ball.snapshot.persistent);
    									ball.snapshot.looping = ball.posX;
    									ball.snapshot.persistent = ball.posY;
    									GameCanvas.copyVectorInto(vector2, ball.snapshot.alphaMask);
    									GameCanvas.normalizeVector(vector2);
    									GameCanvas.scaleVector(vector2, -180224);
    									GameCanvas.setVector(vector2, ball.snapshot.looping + vector2[0], ball.snapshot.persistent + vector2[1]);
    									if (vector2[0] >= 663552 && vector2[0] <= 2908160 && vector2[1] >= -4825088 && vector2[1] <= -401408) {
    										continue;
    									}
    								}
    								// This drops both entries added for this side, which must be
    								// the last two in the table.
    								GameCanvas.buttonCount -= 2;
    							}
    						}
    					} else {
    						GameCanvas.setVector(ball.snapshot.alphaMask, 0, 0);
    					}
    				} else {
    					GameCanvas.setVector(ball.snapshot.alphaMask, 0, 0);
    				}
    			} else {
    				GameCanvas.setVector(ball.snapshot.alphaMask, 0, 0);
    			}
    		}
    		ball.snapshot.looping = ball.posX;
    		ball.snapshot.persistent = ball.posY;
    		GameCanvas.setVector(ball.snapshot.alphaMask, 0, 0);
    		return;
    	}
    }
}
