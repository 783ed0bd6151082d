import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds the resource loader, the key queue, fixed-point math with 14 fractional bits (16384 = 1.0)
 * and the level record parser, all as static state.
 */
public final class GameCanvas extends Canvas implements Runnable, GameConstants {
    /**
     * Indices wrap with & 15, so the buffer must stay exactly 16 entries.
     */
    static int[] keyBuffer = new int[16];

    static Ball activeLayer = null;
    static GameActor activeSprite;
    static Ball activeNode;
    static Ball frontSprite = null;
    static int animTick;
    /**
     * parseRecord keeps the current table's record count here.
     */
    static int angle;

    int[] cornerIndices = new int[8];
    int frameFlag;

    // Resource loader state (see loadResources)
    public static int score;

    // Resource registry
    private static Object[] resourceObjects;
    private static byte[] resourceFlags;
    /**
     * Layout: index g holds group g's slot count, g + 12 its pending loads, g + 24 its pending
     * frees; the slots of group g follow those of groups 0..g-1 in resourceFlags and
     * resourceObjects.
     */
    private static int[] resourceCounts;

    // Resumable loader position
    private static int archiveLoadCount = 0;
    private static int archiveFreeCount = 0;
    private static int archiveSlot = 0;
    /**
     * Stays open between calls only after a timed-out return inside a group.
     */
    private static DataInputStream archiveReader = null;

    // Resources still waiting to be loaded or freed
    private static int loadedCount = 0;
    private static int freedCount = 0;

    // Input
    static int prevKeys;
    static int keys;
    static int queueHead;
    static int cursorX;
    static int cursorY;
    static boolean paused;

    // Level record parser state
    static int ballCount2 = 0;
    static int cursorY2;
    static int scrollX;
    static int scrollY;
    static int cursorX2;

    static int stateFlags;
    static int eventType;
    static int comboTimer;

    // Level objects
    static byte[] dataTable;
    static Ball playerActor;
    static Ball enemyActor;
    static Ball[] jointNodes = new Ball[6];
    static Ball[] actorPool = new Ball[16];
    static Ball[] effectSlotSprite = new Ball[16];

    static int[] tileMap = null;
    static int elapsedTick;

    /**
     * Runs the loader state held in score: 0 returns -7, 1 returns -1, 2 frees marked slots and
     * then loads requested ones, any other value returns -4. timeoutMs bounds one call; -1 removes
     * the bound.
     */
    public static int loadResources(int timeoutMs) {
        // Counts records loaded in this call; the pending state returns this count, the other
        // states a negative code.
        int lastSlotId = 0;
        states:
        switch (score) {
        	case 0: {
        		// Not initialized
        		lastSlotId = -7;
        		break;
        	}

        	case 1: {
        		// Idle: nothing pending
        		lastSlotId = -1;
        		break;
        	}

        	case 2: {
        		// Pending: release marked resources, then load requested ones
        		score = 3;

        		int slot_offset;
        		int group_size;
        		int free_count;

        		slot_offset = 0;

        		// BLOCK: Free pending resources

        		// Skip scan if no pending frees
        		if (freedCount > 0) {
        			// Traverse all resource groups looking for freed markers
        			for (int group_index = 0; group_index < 12; group_index++) {
        				group_size = resourceCounts[group_index];

        				// Scan group while it still has resources marked for freeing
        				while (resourceCounts[group_index + 24] > 0) {
        					// Check if resource is marked for freeing (state bits 0-1 == 2)
        					if ((resourceFlags[slot_offset] & 3) == 2) {
        						// Decrement global free counter
        						freedCount--;

        						// Clear resource handle and the pending-free bit
        						resourceObjects[slot_offset] = null;
        						resourceFlags[slot_offset] &= ~2;

        						// Decrement group free counter
        						resourceCounts[group_index + 24]--;
        					}

        					// Advance scan position
        					slot_offset++;
        					// group_size counts slots not yet scanned, so adding it after the loop
        					// lands slot_offset on the next group's first slot.
        					group_size--;
        				}

        				// Skip remaining slots in group
        				slot_offset += group_size;
        			}

        			// Request GC to reclaim freed memory
        			System.gc();
        		}

        		// BLOCK: Load new resources

        		score = 4;

        		long	currentTime;
        		long	startTime;
        		boolean	isTimedOut;
        		int		type;
        		int		itemCount;
        		int		stringLen;

        		// Resume from last known position
        		slot_offset = archiveFreeCount;

        		// Record timeout calculation start point
        		startTime = System.currentTimeMillis();

        		for (int group_index = archiveLoadCount; group_index < 12; group_index++) {
        			// Resume from saved position in current group
        			if (archiveLoadCount == group_index && archiveReader != null)
        				free_count = archiveSlot;
        			else
        				free_count = archiveSlot = resourceCounts[group_index];

        			// Only process if group has resources waiting to be loaded
        			if (resourceCounts[group_index + 12] > 0) {
        				try {
        					// Open resource stream if not already open for this group
        					if ((archiveLoadCount != group_index) || (archiveReader == null)) {
        						// Group g is read from the resource "/" plus its index, e.g. "/5"
        						// for group 5, with records in slot order.
        						archiveReader = new DataInputStream(new Object().getClass().getResourceAsStream("/" + String.valueOf(group_index)));
        						archiveLoadCount = group_index;
        					}

        					// PHASE: Load requested resources within group

        					while (resourceCounts[group_index + 12] > 0) {
        						// Read resource size (for size-based stream skipping)
        						itemCount = readInt32(archiveReader);

        						// Check if resource is waiting to be loaded (state bits 0-1 == 1)
        						if ((resourceFlags[slot_offset] & 3) == 1) {
        							lastSlotId++;
        							loadedCount--;

        							// Read 1-byte type identifier
        							type = archiveReader.readUnsignedByte();
        							// Adjust remaining size to exclude type byte
        							itemCount--;

        							// PHASE: Resource deserialization

        							switch (type) {
        								// Layout: element count, then per string a 4-byte length
        								// and that many bytes; the size prefix is not used for
        								// this type.
        								case 3: {
        									// Read count of string array elements
        									String[] strings = new String[readInt32(archiveReader)];

        									// Deserialize each string element
        									for (int i = 0; i < strings.length; i++) {
        										// Read string length prefix
        										stringLen = readInt32(archiveReader);

        										// Read string bytes
        										byte[] strBuf = new byte[stringLen];
        										archiveReader.read(strBuf);

        										// Decode string with the platform's default charset
        										strings[i] = new String(strBuf);
        									}
        									resourceObjects[slot_offset] = strings;
        									break;
        								}

        								case 4: {
        									// Allocate buffer for image data
        									byte[] buffer = new byte[itemCount];

        									// Read image bytes into buffer
        									archiveReader.read(buffer);

        									// Create Image object from the image data
        									resourceObjects[slot_offset] = Image.createImage(buffer, 0, itemCount);
        									break;
        								}

        								default: {
        									// Default: treat as byte array (binary resource)
        									byte[] buffer = new byte[itemCount];

        									// Read resource data into buffer
        									archiveReader.read(buffer);
        									resourceObjects[slot_offset] = buffer;
        									break;
        								}
        							}

        							// Update resource state: set bits 1-2 (0x6) to mark as loaded
        							resourceFlags[slot_offset] |= 6;

        							// Decrement group loading counter
        							resourceCounts[group_index + 12]--;

        							// Force GC and yield to prevent memory pressure during large loads
        							System.gc();
        							Thread.yield();

        							// Calculate elapsed time since download start
        							currentTime = System.currentTimeMillis();

        							// A timeout of -1 loads everything in one call
        							isTimedOut = (timeoutMs != -1 && currentTime - startTime >= timeoutMs);

        							// The timeout is only checked after a record is loaded, so
        							// each call loads at least one pending record, and one large
        							// record can run past the limit.
        							if (isTimedOut) {
        								// Timeout exceeded, save position for the next call
        								++slot_offset;
        								archiveFreeCount = slot_offset;

        								--free_count;
        								archiveSlot = free_count;

        								// Check if current group is finished
        								if (free_count == 0) {
        									// Nothing left to load anywhere
        									if (loadedCount == 0) {
        										score = 1;
        										// Leaving through break states runs the reset below,
        										// which zeroes all three resume counters and closes
        										// the stream; the next pass scans from group 0 and
        										// relies on the flag bits to skip slots already
        										// loaded.
        										break states;
        									}

        									// Advance to next group
        									++archiveLoadCount;
        									archiveFreeCount++;
        									// Reset slot counter for new group
        									archiveSlot = 0;

        									// Close current stream for memory reclamation
        									try {
        										if (archiveReader != null) {
        											archiveReader.close();
        											archiveReader = null;
        											System.gc();
        										}
        									} catch( Exception e ) {}

        									score = 2;
        									// Same exit as above: the reset below runs before
        									// returning.
        									break states;
        								}

        								// Signal: continue with next resource in same group
        								score = 2;
        								// Returning here skips the reset after the switch, so
        								// archiveReader stays open and archiveLoadCount,
        								// archiveFreeCount and archiveSlot let the next call
        								// resume at the following record of this group.
        								return lastSlotId;
        							}
        						} else {
        							// Resource not requested: skip data bytes
        							archiveReader.skip(itemCount);
        						}

        						// PHASE: Advance scan position

        						++slot_offset;
        						free_count--;

        						// Update scanner position in case of async interruption
        						archiveSlot = free_count;
        					}

        					// PHASE: Group completion

        					// Close group stream for memory reclamation
        					archiveReader.close();
        					archiveReader = null;

        					// Request garbage collection after stream closure
        					System.gc();

        				} catch( Exception exception ) {
        					// ERROR: Resource load failed
        					System.out.println("Exception! Resource Manager - RM_Synchronize() : " + GameConstants.K[8] + " (" + exception.toString() + ")");
        				}
        			}

        			// Advance to next group
        			archiveFreeCount = slot_offset += free_count;
        			archiveSlot = free_count;
        		}

        		// Transition to idle state
        		score = 1;
        		break;
        	}

            default: {
        		// Loader is busy or in an unknown state
        		lastSlotId = -4;
        		break;
        	}
        }

        // Reset state
        archiveLoadCount = 0;
        archiveFreeCount = 0;
        archiveSlot = 0;

        try {

            if (archiveReader != null) {

                archiveReader.close();

                archiveReader = null;

                System.gc();

            }

        } catch (Exception e) {

        }

        return lastSlotId;
    }

    /** Reads a 4-byte big-endian int from the buffer at the given offset. */
    static int readInt32(byte[] buf, int off) {
        // Masking with 0xFF stops sign extension; bytes 00 00 01 02 give 258.
        return ((buf[off]   & 0xFF) << 24) +
               ((buf[off+1] & 0xFF) << 16) +
               ((buf[off+2] & 0xFF) << 8)  +
               (buf[off+3]  & 0xFF);
    }

    private static int randomInt( int range ) {

        int result = (new Random()).nextInt();

        if ( range > 0 )
            result %= range;

        // % keeps the dividend's sign, so -7 % 5 = -2 becomes 2; the result stays in 0..range-1
        // when range is positive.
        return result < 0 ? -result : result;
    }

    /**
     * Scales every channel by brightness / largest channel, keeping their ratios: 0x804020 at 255
     * gives 0xFF7F3F. At least one channel must be nonzero, since the largest one is the divisor.
     */
    static int scaleBrightness( int rgb, int brightness ) {

    	if( brightness > 255 || brightness < 0 ) {

    		System.out.println( "Assert failed: Brightness value needs to be between 0 and 255: " + brightness );

    		// 1/0 throws ArithmeticException while the argument is evaluated, so exit is never
    		// reached and the failure surfaces as an uncaught exception.
    		System.exit( 1/0 );
    	}

    	int cr = (rgb&0xff0000)>>16;
    	int cg = (rgb&0xff00)>>8;
    	int cb = (rgb&0xff)>>0;

    	int cmax = cr > cg ? cr : cg;

    	cmax = cmax > cb ? cmax : cb;

    	int d = brightness;

    	return  (((cr*d/cmax)<<16)|
    			((cg*d/cmax)<<8)|
    			((cb*d/cmax)<<0));
    }

    // Queues a key event: the top bit holds the press state, the rest the key mask
    private static void enqueueEvent(int key, int value) {
        // Every queued event restarts the hold time counted in updateKeys.
        cursorY = 0;

        // The ring holds at most 15 events; when it is full the queued events and the new one are
        // dropped and prevKeys is cleared.
        if (((cursorX + 1) & 15) == queueHead) {
            queueHead = cursorX;
            prevKeys = 0;
            cursorY = 0;
        } else if (key <= 0 || key >= 1 << 23) {
            return;
        } else {
            // Only the low bit of value survives the shift into bit 31.
            keyBuffer[cursorX] = (value << 31) | key;
            cursorX = (cursorX + 1) & 15;
        }
    }

    /**
     * Drains the event queue into keys; newKeys collects bits to toggle and prevKeys keeps the
     * state of the previous call.
     */
    private static void updateKeys( boolean addUntilEnd ) {

        boolean	flush 		= false;
        int		newKeys		= 0;
        boolean	_break		= false;

        if ( keys != 0 ) {

            // While any key is down the hold time grows by elapsedTick, at most 127 per call; at
            // 400 while paused it restarts and flush is set.
            cursorY += Math.min(elapsedTick, 0x7F);

            if ( cursorY >= 400 && paused ) {
                cursorY = 0;
                flush = true;
            }
        }

        while ( queueHead != cursorX && !_break ) {

            int value = keyBuffer[queueHead] >>> 31;
            int mask = keyBuffer[queueHead] & 0x7FFFFFFF;

            if ( ( newKeys & mask ) != 0 && !addUntilEnd ) {

                if ( value == 1 ) {

                    if ( ( ( keys ^ newKeys ) & mask ) == 0) {

                        // A further press only sets the key if the earlier event left it released.
                        newKeys ^= mask;
                    }

                    queueHead = ( queueHead + 1 ) & 15;
                } else {

                    int t1;

                    t1 = queueHead;

                    while ( t1 != cursorX && keyBuffer[t1] != keyBuffer[queueHead] ) t1 = ( t1 + 1 ) & 15;

                    if ( t1 == cursorX ) {

                        _break = true;
                    } else {

                        queueHead = ( queueHead + 1 ) & 15;
                    }
                }
            } else {

                // Toggles only when the bit differs from the event's press state, so repeated
                // presses or releases change nothing.
                if ( ( ( keys ^ newKeys ) & mask ) != (value == 1 ? mask : 0x00 ) ) {

        			newKeys ^= mask;
                }

                queueHead = ( queueHead + 1 ) & 15;
            }
        }

        prevKeys = keys;
        keys ^= newKeys;

        if (flush)
            prevKeys = ~keys;
    }

    // Soft keys (-6, -7) keep their sign; other key codes are matched by absolute value
    private static int keyToMask(int keyCode) {
        int mask = 0;
        int absKey = (keyCode == -6 || keyCode == -7) ? keyCode : Math.abs(keyCode);

        // Digit keys 48..57 take bits 0..9, 42 bit 10 and 35 bit 11; every mask stays below 1 <<
        // 23 as enqueueEvent requires.
        switch (absKey) {
            case -7:
                mask = 16384;
                break;
            case -6:
                mask = 32768;
                break;
            case 1:
                mask = 131072;
                break;
            case 2:
                mask = 1048576;
                break;
            case 3:
                mask = 262144;
                break;
            case 4:
                mask = 524288;
                break;
            case 5:
                mask = 2097152;
                break;
            case 35:
                mask = 2048;
                break;
            case 42:
                mask = 1024;
                break;
            case 48:
                mask = 1;
                break;
            case 49:
                mask = 2;
                break;
            case 50:
                mask = 4;
                break;
            case 51:
                mask = 8;
                break;
            case 52:
                mask = 16;
                break;
            case 53:
                mask = 32;
                break;
            case 54:
                mask = 64;
                break;
            case 55:
                mask = 128;
                break;
            case 56:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
        }

        return mask;
    }

    /**
     * Aborts when the sum wraps: 1 << 30 plus 1 << 30 gives Integer.MIN_VALUE while the expected
     * sign is positive. A zero sum passes either way.
     */
    static int fixedAdd(int a, int b) {
        int result = a + b;
        int signA = (a < -b) ? -1 : 1;

        if ((signA < 0 && result > 0) || (signA > 0 && result < 0)) {
            System.out.println("Assert failed: Sign error in fixed_add(" + fixedToString(a) + ", " + fixedToString(b) + ") = " + fixedToString(result));
            // As in scaleBrightness, the division throws before exit runs.
            System.exit(1/0);
        }
        return result;
    }

    static int fixedMul(int a, int b) {
        // 2.0 times 3.0: 32768 * 49152 >> 14 = 98304 = 6.0. Only the narrowing can overflow; that
        // case is logged and the wrapped value still returned.
        long v = ((long) a * b) >> 14;
        if ((int)v != v) {
            System.out.println("Overflow in fixed_mul(" + fixedToString(a) + ", " + fixedToString(b) + ") = " + fixedToString((int)v));
        }
        return (int)v;
    }

    static int fixedSquare(int a) {
        return fixedMul(a, a);
    }

    /**
     * The root keeps 14 fractional bits: sqrt(a / 16384) * 16384 = sqrt(a) * 128, so 4.0 (65536)
     * gives 256 << 7 = 32768 = 2.0. Negative input gives the negated root; 0 gives 1, not 0.
     */
    static int fixedSqrt(int a) {
        int abs = Math.abs(a);
        int z = abs;

        if (z == 0)
            return 1;
        else if (z >= 1 << 16) {
            if (z >= 1 << 24) {
                if (z >= 1 << 28) {
                    if (z >= 1 << 30) {
                        if (z >= Integer.MAX_VALUE) {
                            return 1023;
                        }
                        z = GameConstants.I[(z >> 24)] << 8;
                    } else
                        z = GameConstants.I[(z >> 22)] << 7;
                } else if (z >= 1 << 26)
                    z = GameConstants.I[(z >> 20)] << 6;
                else
                    z = GameConstants.I[(z >> 18)] << 5;
            } else if (z >= 1 << 20) {
                if (z >= 1 << 22)
                    z = GameConstants.I[(z >> 16)] << 4;
                else
                    z = GameConstants.I[(z >> 14)] << 3;
            } else if (z >= 1 << 18)
                z = GameConstants.I[(z >> 12)] << 2;
            else
                z = GameConstants.I[(z >> 10)] << 1;

            // One Newton step averages z with abs / z; the check below lowers z by one when z * z
            // exceeds abs.
            z = (z + 1 + abs / z) / 2;

            if (z * z > abs)
                z--;
        } else if (z >= 1 << 8) {
            if (z >= 1 << 12) {
                if (z >= 1 << 14)
                    z = (GameConstants.I[(z >> 8)] >> 0) + 1;
                else
                    z = (GameConstants.I[(z >> 6)] >> 1) + 1;
            } else if (z >= 1 << 10)
                z = (GameConstants.I[(z >> 4)] >> 2) + 1;
            else
                z = (GameConstants.I[(z >> 2)] >> 3) + 1;

            if (z * z > abs)
                z--;
        } else
            z = (GameConstants.I[z] >> 4) + 0;

        z <<= 7;

        if (a > 0)
            return z;
        else
            return -z;
    }

    // Formats a fixed-point value with 14 fractional bits
    private static String fixedToString(int value) {
        boolean neg = false;
        if (value < 0) {
            neg = true;
            value = -value;
        }

        if (value == Integer.MAX_VALUE) {
            return neg ? "-INFINITE" : "INFINITE";
        }

        StringBuffer sb = new StringBuffer();
        int whole = value >> 14;
        int frac = value & 0x3FFF;

        long mult = 1;
        // 10^14 times a fraction below 16384 stays under 1.7e18, inside long range.
        for (int n = 14; n > 0; n--) mult *= 10;
        long v = (long)frac;
        v *= mult;
        v /= 16384L;

        sb.insert(0, v);

        while (sb.length() < 14) {
            sb.insert(0, '0');
        }
        sb.insert(0, '.');
        sb.insert(0, whole);

        if (neg && sb.charAt(0) != '-') {
            sb.insert(0, '-');
        }

        // Keeps one digit after the point: 0x6000 prints "1.5", 0x4000 prints "1.0".
        while (sb.charAt(sb.length() - 1) == '0' && sb.charAt(sb.length() - 2) != '.') {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Angles are 256 steps per turn, wrapped with & 0xFF; the quadrant folding keeps every index
     * within 0..64.
     */
    static int lookupSin(int angle) {
        angle &= 0xFF;
        if (angle < 64) return GameConstants.J[angle];
        if (angle < 128) return GameConstants.J[128 - angle];
        if (angle < 192) return -GameConstants.J[angle - 128];
        return -GameConstants.J[256 - angle];
    }

    static int lookupCos(int angle) {
        angle &= 0xFF;
        if (angle < 64) return GameConstants.J[64 - angle];
        if (angle < 128) return -GameConstants.J[angle - 64];
        if (angle < 192) return -GameConstants.J[192 - angle];
        return GameConstants.J[angle - 192];
    }

    /**
     * 0x100 << 12 equals 64 << 14, a quarter turn; lookupCos(64 - t) equals lookupSin(t), so this
     * follows lookupSin's curve.
     */
    private static int fixedCos(int angle) {
        return fixedSin((0x100 << 12) - angle);
    }

    // Interpolates the cosine table; the angle has 14 fractional bits
    private static int fixedSin(int angle) {
        int subAngle = angle & ((1 << 14) - 1);
        angle >>= 14;
        // The mask wraps negative angles too, since >>= keeps the sign and subAngle stays
        // 0..16383.
        int scale = angle & 0xFF;

        int v = lookupCos(scale);
        int delta = lookupCos(scale + 1) - v;

        // Half a step (8192) adds half the difference; lookupCos masks scale + 1, so step 255
        // interpolates toward step 0.
        return v + fixedMul(subAngle, delta);
    }

    // Polynomial arctangent; the result is in 256ths of a full turn
    private static int fixedAtanApprox(int x) {
        // Beyond plus or minus 1.0 the result reflects about 64 or 192 using 1/x; (1 << 42) / x >>
        // 14 is 1/x with 14 fractional bits, e.g. 2.0 gives 8192 = 0.5.
        if (x > 16384) return 64 - fixedAtanApprox((int)(((long)1 << 42) / x >> 14));
        if (x < -16384) return 192 - fixedAtanApprox((int)(((long)1 << 42) / x >> 14));

        // The polynomial runs with 16 fractional bits, in powers of x squared.
        x <<= 2;
        long xx = (long)x * x >> 16;

        long y = 1365L * xx >> 16;
        y = (y - 5579L) * xx >> 16;
        y = (y + 11805L) * xx >> 16;
        y = (y - 21646L) * xx >> 16;
        y = (y + 65527L) * (long)x >> 16;

        // The mask wraps negative angles, e.g. -1 becomes 255.
        return (int)((y << 8) / 411775L & 0xFFL);
    }

    /**
     * Angle of the ratio x / y: y == 0 gives 64 or 192, a negative y adds a half turn, and x == y
     * gives 32.
     */
    static int fixedAtan2(int x, int y) {
        if (y == 0) return x < 0 ? 192 : 64;
        if (y < 0) return (128 - fixedAtanApprox((int)((((long)x << 28) / -y) >> 14))) & 0xFF;
        return fixedAtanApprox((int)((((long)x << 28) / y) >> 14)) & 0xFF;
    }

    static int[] newVector(int x, int y) {
        return new int[] {x, y};
    }

    static int[] copyVector(int[] v1) {
        return new int[] {v1[0], v1[1]};
    }

    private static void copyVectorInto(int[] v1, int[] v2) {
        v1[0] = v2[0];
        v1[1] = v2[1];
    }

    static void setVector(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static int vectorLength(int[] v1) {
        // Axis-aligned vectors skip the root, so the zero vector has length 0 rather than
        // fixedSqrt's 1.
        if (v1[0] == 0) return Math.abs(v1[1]);
        if (v1[1] == 0) return Math.abs(v1[0]);

        return fixedSqrt(fixedAdd(fixedSquare(v1[0]), fixedSquare(v1[1])));
    }

    static int vectorLengthSquared(int[] v1) {
        return fixedAdd(fixedSquare(v1[0]), fixedSquare(v1[1]));
    }

    static void normalizeVector(int[] v1) {
        int d = vectorLength(v1);
        if (d != 0) {
            // (v << 28) / d >> 14 is v / d with 14 fractional bits.
            v1[0] = (int)((((long)v1[0] << 28) / d) >> 14);
            v1[1] = (int)((((long)v1[1] << 28) / d) >> 14);
        } else {
            v1[0] = v1[1] = 0;
        }
    }

    static void addVector(int[] v1, int[] v2) {
        v1[0] += v2[0];
        v1[1] += v2[1];
    }

    static void subtractVector(int[] v1, int[] v2) {
        v1[0] -= v2[0];
        v1[1] -= v2[1];
    }

    static void scaleVector(int[] v, int scale) {
        v[0] = fixedMul(v[0], scale);
        v[1] = fixedMul(v[1], scale);
    }

    /**
     * scale must be nonzero; long division by zero throws ArithmeticException.
     */
    static void divideVector(int[] v, int scale) {
        v[0] = (int)((((long)v[0] << 28) / scale) >> 14);
        v[1] = (int)((((long)v[1] << 28) / scale) >> 14);
    }

    static int dotVector(int[] v1, int[] v2) {
        return fixedMul(v1[0], v2[0]) + fixedMul(v1[1], v2[1]);
    }

    /**
     * (x, y) becomes (-y, x): (1.0, 0) turns into (0, 1.0).
     */
    static void rotateVector90(int[] v) {
        int a = v[0];

        v[0] = -v[1];
        v[1] = a;
    }

    private static void rotateVector(int[] v, int angle) {
        int sin = fixedSin(angle);
        int cos = fixedCos(angle);

        int i = v[0];

        v[0] = fixedMul(i, sin) - fixedMul(v[1], cos);
        v[1] = fixedMul(i, cos) + fixedMul(v[1], sin);
    }

    // Reads the byte at the current record offset, then resets the offset
    private static int readRecordByte(int tableId) {
        byte[] buf = getResourceBytes(tableId);
        int value = buf[ballCount2++] & 0xFF;
        // Resetting the cursor makes the next parseRecord read the count header again.
        ballCount2 = 0;
        return value;
    }

    // Builds the level object of record n; returns the next record index, or -1 after the last one
    private static int parseRecord(int tableId, int n) {
        // Table layout: byte 0 is the record count N, then seven columns of N bytes (contact
        // count, flags with mechId in the low nibble, type, X low, X high, Y low, Y high), then
        // all records' contact bytes back to back. With N = 3 the columns start at 1, 4, 7, 10,
        // 13, 16, 19 and contact data at 22.
        byte[] buf = getResourceBytes(tableId);
        byte[] contactPoints = null;

        // Columns are addressed through ballCount2, not n, so records must be parsed in order from
        // 0; ballCount2 is 0 only while the header is unread.
        if (ballCount2 == 0) {
            angle = buf[ballCount2++] & 0xFF;
            cursorY2 = ballCount2 + angle * 7;
        }

        if (n < angle) {
            byte flags = buf[ballCount2 + (angle * 1)];
            int mechId = flags & 0x0F;

            byte mechType = buf[ballCount2 + (angle * 2)];

            int a = buf[ballCount2 + angle * 3] & 0xFF;
            int b = buf[ballCount2 + angle * 4] & 0xFF;

            int posX = a | (b << 8);

            a = buf[ballCount2 + (angle * 5)] & 0xFF;
            b = buf[ballCount2 + (angle * 6)] & 0xFF;

            int posY = a | (b << 8);

            posX += 19;
            posY += 3;

            int contactCount = buf[ballCount2 + (angle * 0)] & 0xFF;

            if (contactCount > 0) {
                contactPoints = new byte[contactCount];

                int offset = cursorY2;

                for (int i = 0; i < contactCount; i++) {
                    contactPoints[i] = buf[offset++];
                }

                // Contact bytes are consumed in record order, so cursorY2 always points at the
                // next record's first one.
                cursorY2 = offset;
            }

            ballCount2++;
            activeSprite = null;

            // Types 25 and 26 get no GameActor, so activeSprite stays null for them.
            if (mechType != 25 && mechType != 26) {
                // dataTable has 9-byte entries per type: bytes 0-3 a big-endian int, byte 8 the
                // palette id; type 2 reads bytes 18-21 and 26.
                int spriteOffset = mechType * 9;

                a = readInt32(dataTable, (spriteOffset + 0));

                byte paletteId = dataTable[(spriteOffset + 8)];

                activeSprite = new GameActor(a, 0, 0, paletteId);
                activeSprite.configure(mechType, posX, posY, -99, mechId, -99, 1, 0, true);
            }

            activeNode = null;

            if( mechType < 0 || mechType > 0x000F ) {
                if( mechType == 0x0019 ) {

                    // A type-25 record needs at least three contact bytes: dx, dy and a joint slot
                    // below 6.
                    byte dx = contactPoints[0];
                    byte dy = contactPoints[1];
                    byte jointSlot = contactPoints[2];

                    activeNode = new Ball( 2, null );

                    // World Y is the negated record Y.
                    activeNode.setPosition( posX << 14, -posY << 14 );

                    setVector( activeNode.start, (posX + dx) << 14, -(posY + dy) << 14 );

                    jointNodes[jointSlot] = activeNode;

                    n++;
                    if (n >= angle) {
                        n = -1;
                        ballCount2 = 0;
                    }
                    // Joint nodes return here without joining the activeLayer list or getting an
                    // actor.
                    return n;
                } else if( mechType == 0x001A ) {
                    // Closes a wall from the previous chain point in tileMap to this point; every
                    // fourth wall goes to walls[18 + scrollX], the others to walls[scrollY].
                    if (tileMap != null) {
                        activeNode = new Ball(8, null);

                        copyVectorInto(activeNode.start, tileMap);

                        setVector(activeNode.end, posX << 14, -posY << 14);

                        if (animTick++ % 4 == 0) {
                            Ball.walls[18 + scrollX++] = activeNode;
                        } else
                            Ball.walls[scrollY++] = activeNode;

                        copyVectorInto(activeNode.direction, activeNode.end);
                        subtractVector(activeNode.direction, tileMap);
                        normalizeVector(activeNode.direction);
                        copyVectorInto(activeNode.normal, activeNode.direction);
                        rotateVector90(activeNode.normal);
                    }

                    // Needs at least one contact byte. Bit 1 clear adds a pocket here; bit 0 set
                    // ends the chain, so the next type-26 record starts a new one without a wall.
                    if ((contactPoints[0] & 2) == 0) {
                        activeNode = new Ball(16, null);
                        activeNode.setPosition(posX << 14, -posY << 14);
                        Ball.pockets[cursorX2++] = activeNode;
                    }

                    if ((contactPoints[0] & 1) != 0)
                        tileMap = null;
                    else
                        tileMap = newVector(posX << 14, -posY << 14);

                    activeNode.index = mechType;

                    n++;
                    if (n >= angle) {
                        n = -1;
                        ballCount2 = 0;
                    }
                    return n;
                }
            } else {
                activeNode = new Ball(1, null);

                activeNode.setPosition( posX << 14, -posY << 14 );

                setVector(activeNode.start, posX << 14, -posY << 14);

                actorPool[mechType] = activeNode;
                effectSlotSprite[n] = new Ball(actorPool[n]);
            }

            activeNode.actor = activeSprite;
            activeNode.index = mechType;

            // Nodes are appended in record order: activeLayer is the head, frontSprite the tail,
            // slot the link.
            if (frontSprite == null) {
                activeLayer = activeNode;
                frontSprite = activeLayer;
                activeNode.slot = null;
            } else {
                frontSprite.slot = activeNode;
                activeNode.slot = null;
                frontSprite = activeNode;
            }

            switch (mechType) {
                case 0:
                    playerActor = activeNode;
                    break;

                case 8:
                    enemyActor = activeNode;
                    break;
            }
        }

        // After the last record ballCount2 returns to 0 so the next pass reads the header again;
        // -1 tells the caller to stop.
        n++;
        if (n >= angle) {
            n = -1;
            ballCount2 = 0;
        }
        return n;
    }
}
