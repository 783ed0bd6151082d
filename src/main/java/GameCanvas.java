import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    int[] colorIndices = new int[8];
    int colorCount;
    /**
     * Also the resource manager state: 0 before initResources, 1 after it, 2 once anything has
     * been loaded or freed.
     */
    public static int score;
    private static Object[] resourceObjects;
    /**
     * Per resource: bit 0 is set while loaded, and bit 1 selects which counter a load or free
     * moves.
     */
    private static byte[] resourceFlags;
    private static int[] resourceCounts;
    private static int archiveLoadCount = 0;
    private static int archiveFreeCount = 0;
    private static int archiveSlot = 0;
    private static DataInputStream archiveReader = null;
    private static int loadedCount = 0;
    private static int freedCount = 0;
    static int offsetX;
    static int offsetY;
    static int moveX;
    static int moveY;
    static int keyMask;
    static int frameCounter = 0;
    static boolean paused;
    static int[] keyBuffer = new int[16];
    static Ball activeLayer = null;
    static GameActor activeSprite;
    static Ball activeNode;
    static Ball frontSprite = null;
    static int nodeCount = 0;
    static int moveDX;
    static int moveDY;
    static int[] tileMap = null;
    static int lineW;
    static int lineH;
    static int animTick;
    static int scrollX;
    static int scrollY;
    static int cursorX;
    static int cursorY;
    static boolean gameOver;
    static int[] ballMask = new int[8];
    static int[] cueOffset = new int[2];
    static int animStep;
    static int animPhase;
    static boolean leftOpen;
    static boolean isReplaying;
    static Ball[] actors;
    static int stackTop;
    static int eventType;
    static int comboTimer;
    int[] bonusTimers = new int[8];
    int menuDepth;
    static int cameraX;
    static int bonusTotal;
    static int lives;
    static int[] levelData;
    static int[][] gridCells = new int[5][2];
    static boolean canSpin;
    static boolean canCurve;
    static Ball currentBall;
    static int bestScore;
    static int bestMove;
    static Object[][] buttonTable = new Object[60][5];
    static int buttonCount;
    static int[] routeTable = new int[24];
    static int queued;
    static int aimIndex;
    static byte difficulty;
    static boolean foulFlag;
    static int cooldown;
    static int loadingStep = 0;
    static boolean flagCleared = false;
    static boolean inputLocked;
    static byte musicVolume;
    static boolean[] keyHeld = new boolean[2];
    static boolean fireHeld;
    static boolean selectHeld;
    static boolean backHeld;
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean firePressed;
    static boolean selectPressed;
    static boolean backPressed;
    static boolean anyKeyPressed;
    static boolean upReleased;
    static boolean downReleased;
    static boolean dirty;
    static boolean redrawAll;
    static boolean autoRepeat = true;
    static int boxX;
    static int boxY;
    static int boxWidth;
    static int boxHeight;
    static int hudX;
    static int hudY;
    static Ball hudSprite;
    static int cameraAnim;
    static int[] cameraOffset = newVector(0, 0);
    static boolean cameraMoving;
    static boolean cameraSettled;
    static int cameraDelay;
    static int[][][] levelLayouts;
    static boolean[] readyFlags;
    static int gameMode;
    static int stageIndex;
    static int profileMax;
    static int loadIndex;
    static int loadCount;
    static int scrollMinX;
    static int maxTableLength;
    static int loadTotal;
    static int stageLives;
    static int dataUsed;
    static int tileIndex;
    static int activeRows;
    static byte[] dataTable;
    static byte[] levelHeader;
    static byte spriteFlags;
    static int ballCount;
    static int ballSpeed;
    static int cellSpan;
    static int cellCount;
    static int menuState;
    static byte colorIndex;
    static boolean isTouched;
    static boolean canShoot;
    static boolean alarmRaised;
    static byte ballDirection;
    static byte aimDirection;
    static boolean cameraFollow;
    static boolean fadeIn;
    static boolean aimLocked;
    static boolean downHeld;
    static int[] cameraOffset2 = newVector(0, 0);
    static boolean cameraFixed;
    static boolean cameraLagging;
    static int cameraLagX;
    static int cameraLagY;
    static boolean introPlaying = true;
    static int[] aimVector = newVector(0, 0);
    static int cameraLimit = 131072;
    static Ball cueBall;
    static Ball targetBall;
    static Ball hoverBall;
    static Ball lastHitBall;
    static GameActor cueActor;
    static GameActor shadowActor;
    static GameActor guideActor;
    static GameActor[] sideActors = new GameActor[2];
    static int selectedRow = -1;
    static int selectedColumn = -1;
    static GameActor cursorActor;
    static boolean cursorVisible;
    static int frameLeft;
    static int frameTop;
    static int frameRight;
    static int frameBottom;
    static GameActor arrowUpActor;
    static GameActor arrowDownActor;
    static GameActor arrowLeftActor;
    static GameActor arrowRightActor;
    static int arrowTimer;
    static int arrowFrame;
    static int arrowX;
    static int arrowY;
    static Ball[][] ballPairs = new Ball[75][2];
    static int pairCount;
    static int pairIndex;
    static int collisionCount;
    static int collisionIndex;
    static boolean collisionPending;
    static int shotPower;
    static int shotAngle;
    static boolean shotReady;
    static boolean shotTaken;
    static boolean shotEnded;
    static int[][] pocketPositions;
    static int pocketCount;
    static int pocketRadius;
    static int railWidth;
    static int railHeight;
    static boolean pocketsVisible;
    static int[] pottedBalls;
    static byte[] pottedOrder;
    static boolean pottedAny;
    static boolean pottedCue;
    static boolean pottedBlack;
    static boolean firstHitValid;
    static boolean railHit;
    static boolean turnOver;
    static boolean extraTurn;
    static boolean freeBall;
    static boolean breakShot;
    static boolean matchOver;
    static int scaleUnit = 4096;
    static int scaleMax = 16384;
    static int[][] playerStats = new int[2][4];
    static int[][] layoutRects;
    static int layoutCount;
    static boolean layoutDirty;
    static boolean layoutReady;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static short[] pathX = new short[32];
    static short[] pathY = new short[32];
    static byte[] textBuffer = new byte[160];
    static int pathLength;
    static int pathIndex;
    static int textLength;
    static int textIndex;
    static int textTimer;
    static Ball pathTarget;
    static Ball[] slotBalls = new Ball[6];
    static Ball[] rackBalls = new Ball[16];
    static int[][] rackPositions = new int[15][2];
    static int rackCount;
    static int rackIndex;
    static boolean rackReady;
    static boolean rackMoving;
    static boolean[] ballActive = new boolean[16];
    static int[] ballTimers = new int[16];
    static int[] ballStates = new int[16];
    static Ball[] ballSlots = new Ball[16];
    static int[] playerScores = new int[2];
    static int[] playerFouls = new int[2];
    static int turnCount;
    static boolean turnChanged;
    static int currentPlayer;
    static boolean firstTurn = true;
    static int winner;
    static boolean gameStarted;
    static boolean gameFinished;
    static boolean resultShown;
    static long startTime;
    static boolean timerRunning;
    static int[] playerTimes = new int[2];
    static int elapsedTime;
    static int[] timeLimits;
    static int repeatDelay = 750;
    static boolean menuActive;
    static boolean menuChanged;
    static boolean dialogOpen;
    static boolean dialogConfirmed;
    static boolean dialogCancelled;
    static int dialogSelection;
    static boolean helpVisible;
    static int helpPage;
    static boolean optionsChanged;
    static boolean[] playerIsCpu = new boolean[2];
    static int[] charWidths = new int[33];
    static int[] playerColors = new int[2];
    static boolean restartRequested;
    boolean firstPaint = true;
    static boolean backBufferReady;
    static boolean showFps = false;
    static int screenWidth;
    static int screenHeight;
    static Image backBuffer;
    static Graphics backGraphics;
    volatile boolean running;
    static long lastFrameTime = System.currentTimeMillis();
    long frameStart;
    static int fps;
    static int fpsFrames;
    boolean hidden = false;
    boolean shown;
    static Random random;
    long frameDuration = 0L;
    static long fpsTime = 0L;
    static long gameTime;
    int[] cornerIndices = new int[8];
    int cornerCount;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    boolean needsRepaint = true;
    static int currentSound = 0;
    static int currentLoops = -1;
    static byte[][] soundData;
    static Player soundPlayer;
    static int soundCurrent;
    /**
     * 0 mutes every request in playSoundLoops.
     */
    static int savedMenu = 1;
    static boolean soundPaused;
    static int soundVolume;
    static int menuIndex = 0;
    static int[] menuItems = new int[7];
    static int[] menuOffsets = new int[7];
    static int menuScroll = 0;
    static int menuCount;
    static int menuHighlight = -1;
    static int menuTimer = 0;
    static int menuFrame = 0;
    static int menuX = 0;
    static int menuY = 0;
    static int menuWidth = 0;
    static int menuHeight = 0;
    static int menuTarget = 0;
    static int menuResult = 0;
    static int menuPrevious = -1;
    static int[] softKeyX = new int[2];
    static int[] softKeyY = new int[2];
    static int softKeyState;
    static int pressedSoftKey = -1;
    static int[] pointerPosition = new int[2];
    static int pointerX;
    static int pointerY;
    static boolean pointerPressed;
    static boolean[] unlockedTables = {true, true, true, true, true, true, true, true, true};
    static boolean[] trophies = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false};
    static GameActor logoActor;
    static GameActor[] menuActors = new GameActor[GameConstants.MENU_ANIMATIONS.length];
    static GameActor titleActor;
    static GameActor subtitleActor;
    static GameActor[] iconActors = new GameActor[GameConstants.ICON_ANIMATIONS.length];
    static GameActor arrowActor;
    static GameActor selectorActor;
    static int selectorFrame;
    static GameActor loadingActor;
    static GameActor spinnerActor;
    static GameActor[] softKeyActors = new GameActor[2];
    static GameActor[] playerActors = new GameActor[GameConstants.PLAYER_SPRITES.length];
    static GameActor[] effectActors = new GameActor[GameConstants.EFFECT_ANIMATIONS.length];
    static GameActor[] hudActors = new GameActor[GameConstants.HUD_ANIMATIONS.length];
    static GameActor[] digitActors = new GameActor[10];
    static GameActor[] smallDigitActors = new GameActor[10];
    static GameActor[] flagActors = new GameActor[2];
    static GameActor[] playerShadowActors = new GameActor[GameConstants.PLAYER_SPRITES.length];
    static GameActor[] starActors = new GameActor[3];
    static GameActor[] emptyStarActors = new GameActor[3];
    static GameActor popupActor;
    static GameActor popupIconActor;
    static GameActor popupButtonActor;
    static GameActor hintActor;
    static GameActor pauseActor;
    static GameActor[] hudShadowActors = new GameActor[GameConstants.HUD_ANIMATIONS.length];
    static GameActor confirmActor;
    static GameActor backActor;
    static GameActor[] buttonActors = new GameActor[GameConstants.BUTTON_ANIMATIONS.length];
    static SpriteSheet tileSet;
    static SpriteSheet tileIndexSheet;
    static SpriteSheet[] backgroundSheets = new SpriteSheet[GameConstants.BACKGROUND_SPRITES.length];
    static AnimatedSprite[] backgroundAnimations = new AnimatedSprite[GameConstants.BACKGROUND_SPRITES.length];
    static SpriteSheet[] playerSheets = new SpriteSheet[GameConstants.PLAYER_SPRITES.length];
    static AnimatedSprite[] playerAnimations = new AnimatedSprite[GameConstants.PLAYER_SPRITES.length];
    static SpriteSheet[] objectSheets = new SpriteSheet[GameConstants.OBJECT_SPRITES.length];
    static AnimatedSprite[] objectAnimations = new AnimatedSprite[GameConstants.OBJECT_SPRITES.length];
    static Image splashImage;
    static Image[] fontImages = new Image[4];
    static DataInputStream archiveStream;
    /**
     * [0] is the header length; [i + 1] is the size of entry i.
     */
    static int[] archiveOffsets;
    /**
     * Bytes consumed from archiveStream so far; seeks are turned into forward skips from here.
     */
    static long archivePosition = 0L;
    static int archiveCount;
    static String archivePath;
    static int tileCount;
    static short[][] tileData;
    static byte[] tileBytes;
    static short[] tileFlags = new short[64];
    static short tileGroupCount;
    static byte[] spriteOrigins;
    static int collisionX = 0;
    static int collisionY = 0;
    static byte[] spriteOffsets;
    static short[] spriteFrames;
    static byte[] tileGroupSizes;
    static short[] tileGroupData;
    static short[] tileGroupStarts;
    static GameActor overlayActor;

    // Header: entry count, then each entry's size as a 7-bit little-endian varint.
    private static void openArchive(String path) {

        int headerSize = 0;
        archivePosition = 0;

        try {
            archiveStream = new DataInputStream("".getClass().getResourceAsStream(path));
            // The count is one unsigned byte, so an archive holds at most 255 entries.
            archiveCount = archiveStream.readUnsignedByte();
            archivePosition ++;
            ++ headerSize;
            // One extra slot: index 0 receives the header length after the loop, so a seek can sum
            // a plain prefix.
            archiveOffsets = new int[archiveCount + 1];

            for (int i = 0; i < archiveCount; ++ i) {
                int shift = 0;
                int value;
                do {
                    value = archiveStream.readUnsignedByte() & 255;
                    ++ headerSize;
                    archivePosition ++;
                    // Each group adds 7 more bits. Size 200 arrives as bytes 200 and 1: 200 & 127
                    // = 72, plus 1 << 7 = 128, giving 200. Slot i + 1 holds entry i's size, not
                    // its offset.
                    archiveOffsets[i + 1] += (value & 127) << 7 * shift;
                    ++ shift;
                } while ((value & 128) != 0);
            }

            archiveOffsets[0] = headerSize;
            archivePath = path;
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static byte[] readArchiveEntry(int entry) {

        // Returns null when the entry is past the end or the seek fails. A failed read still
        // returns the zero-filled buffer.
        if (!seekArchiveEntry(entry)) {
            return null;
        } else {
            int length = archiveOffsets[entry + 1];
            byte[] data = new byte[length];

            try {
                archiveStream.read(data);
                // Advance by the full length so the next seek measures its gap from this entry's
                // end.
                archivePosition += length;
            } catch (IOException e) {
            }

            return data;
        }
    }

    private static final boolean seekArchiveEntry(int entry) {

        if (entry >= archiveCount) {
            return false;
        } else {
            long target = 0;

            // Summing archiveOffsets[0..entry] gives the entry's start: the header length plus the
            // sizes of all earlier entries. With sizes 200 and 5, the header is 1 count byte, 2
            // bytes for 200 and 1 for 5, so archiveOffsets is {4, 200, 5} and entry 1 starts at 4
            // + 200 = 204.
            for (int i = 0; i < entry + 1; ++ i) {
                target += archiveOffsets[i];
            }

            try {
                // A forward seek skips only the gap from the current position. archivePosition
                // must count every byte consumed for this to land on the entry.
                if (target - archivePosition >= 0) {
                    archiveStream.skip(target - archivePosition);
                    archivePosition += target - archivePosition;
                } else {
                    // Streams cannot seek backwards, so reopen the archive and skip from the start.
                    closeArchive();
                    openArchive(archivePath);
                    archiveStream.skip(target);
                    archivePosition = target;
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private static void closeArchive() {

        try {
            archiveStream.close();
            archiveStream = null;
            // With archiveCount at 0, every seek returns false until openArchive runs again.
            archiveCount = 0;
            archiveOffsets = null;
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Type 0 is a signed byte, 1 a signed short, 2 an int, 3 an unsigned byte, and any other value
     * an unsigned short. Any failure, including end of stream, returns 0, which cannot be told
     * apart from a stored zero.
     */
    private static int readNumber(DataInputStream stream, int type) {
        try {
            if (type == 0) {
                return stream.readByte();
            }

            if (type == 1) {
                return stream.readShort();
            }

            if (type == 2) {
                return stream.readInt();
            }

            if (type == 3) {
                return stream.readUnsignedByte();
            }

            return stream.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * The array always has the requested length; bytes that a failed or partial read leaves
     * unfilled stay zero.
     */
    private static byte[] readBytes(DataInputStream stream, int length) {
        byte[] data = new byte[length];

        try {
            stream.read(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Big-endian shorts. On failure the entries not yet read stay zero and the array is still
     * returned.
     */
    private static short[] readShorts(DataInputStream stream, int length) {
        short[] data = new short[length];

        try {
            for (int i = 0; i < length; ++ i) {
                data[i] = stream.readShort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    private static boolean readAnimRecord(DataInputStream stream) {

        try {
            // An exhausted stream also ends the record list.
            if (stream.available() <= 0) {
                return false;
            } else {
                int slot = readNumber(stream, 3);
                // Slot 255 ends the record list. Returning false stops the loop in initResources.
                if (slot == 255) {
                    return false;
                } else {
                    int pixelCount = readNumber(stream, 4);
                    AnimatedSprite.pixelData[slot] = readShorts(stream, pixelCount << 2);
                    int partCount = readNumber(stream, 3);
                    AnimatedSprite.partOffsets[slot] = new short[partCount + 1];
                    int partTotal = 0;
                    // partOffsets is a running total starting at [0] = 0. Part sizes 2 and 3 give
                    // {0, 8, 20} and 20 shorts of partData. Totals must stay within 32767 to fit
                    // the short table.
                    for (int i = 1; i <= partCount; ++ i) {
                        partTotal += readNumber(stream, 3) << 2;
                        AnimatedSprite.partOffsets[slot][i] = (short) partTotal;
                    }

                    AnimatedSprite.partData[slot] = readShorts(stream, partTotal);
                    System.gc();

                    int frameCount = readNumber(stream, 3);
                    AnimatedSprite.frameStarts[slot] = new short[frameCount + 1];
                    int frameTotal = 0;
                    // The same running-total layout, counted in entries rather than groups of
                    // four.
                    for (int i = 1; i <= frameCount; ++ i) {
                        frameTotal += readNumber(stream, 3);
                        AnimatedSprite.frameStarts[slot][i] = (short) frameTotal;
                    }

                    // Indices and durations take one byte per entry, offsets two.
                    AnimatedSprite.frameIndices[slot] = readBytes(stream, frameTotal);
                    AnimatedSprite.frameDurations[slot] = readBytes(stream, frameTotal);
                    AnimatedSprite.frameOffsets[slot] = readBytes(stream, frameTotal << 1);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static final void loadCollisionData() {

        // All 64 flags are set to -1 before any file is read, so they keep that value if loading
        // fails.
        for (int i = 0; i < 64; ++ i) {
            tileFlags[i] = -1;
        }

        try {
            DataInputStream stream;
            (stream = new DataInputStream("".getClass().getResourceAsStream("/cf"))).readByte();
            // The first byte of /cf is skipped; the remaining bytes become tileBytes.
            tileBytes = new byte[stream.available()];
            stream.readFully(tileBytes);
            stream.close();
            DataInputStream indexStream;
            tileGroupCount = (indexStream = new DataInputStream("".getClass().getResourceAsStream("/cfi"))).readShort();
            // /cfi layout: a short group count, one size byte per group, then every group's shorts
            // back to back.
            tileGroupSizes = new byte[tileGroupCount];
            tileGroupStarts = new short[tileGroupCount];
            indexStream.readFully(tileGroupSizes);
            short total = 0;
            // Running start of each group: sizes 3, 2, 4 give starts 0, 3, 5 and 9 shorts in all.
            // Sizes are signed bytes, so each must be 0 to 127, and the total must fit a short.
            for (int i = 0; i < tileGroupCount; ++ i) {
                tileGroupStarts[i] = total;
                total += tileGroupSizes[i];
            }

            tileGroupData = new short[total];
            for (int i = 0; i < total; ++ i) {
                tileGroupData[i] = indexStream.readShort();
            }
            indexStream.close();
        } catch (IOException e) {
        }

        // The sheet is loaded even when the tables above could not be read.
        tileIndexSheet = new SpriteSheet();
        tileIndexSheet.load("/cfp");
        tileIndexSheet.prepareFrames(0, 100);
        tileIndexSheet.setTint(-1, 66069, 2);
    }

    private static final void loadSpriteData() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
            short count = stream.readShort();
            spriteOrigins = new byte[count];
            spriteOffsets = new byte[count];
            spriteFrames = new short[count];

            // Each /ss record is interleaved in this order: frame short, offset byte, origin byte.
            for (int i = 0; i < count; ++ i) {
                spriteFrames[i] = stream.readShort();
                spriteOffsets[i] = stream.readByte();
                spriteOrigins[i] = stream.readByte();
            }

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/cti"));
            tileCount = stream.readShort();
            tileData = new short[tileCount][];

            // /cti stores every length first and every list after, hence two passes. Each length
            // is an unsigned byte, 0 to 255.
            for (int i = 0; i < tileCount; ++ i) {
                tileData[i] = new short[stream.readByte() & 255];
            }

            for (int i = 0; i < tileCount; ++ i) {
                for (int j = 0; j < tileData[i].length; ++ j) {
                    tileData[i][j] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException e) {
        }

        tileSet = new SpriteSheet();
        tileSet.load("/ct");
        tileSet.prepareFrames(0, 60);
        tileSet.setTint(-1, 0, 1);
    }

    private static void initSoundBuffers() {
        // Two slots, so loadSoundEffect and playSoundLoops accept only sounds 0 and 1.
        soundData = new byte[2][];
    }

    private static void loadSoundEffect(int sound) {
        // Reads the resource "/sfx" followed by the sound number, such as /sfx1.
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sfx").append(sound).toString()));

        try {
            soundData[sound] = new byte[stream.available()];
            stream.read(soundData[sound]);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void stopMusic() {
        try {
            // With no player, the NullPointerException is swallowed and nothing changes.
            soundPlayer.stop();
            soundPlayer.deallocate();
            soundPlayer.close();
            soundPlayer = null;
        } catch (Exception e) {
        }
    }

    private static void playSound(int sound) {
        playSoundLoops(sound, -1);
    }

    static void playSoundLoops(int sound, int loops) {

        // playSound passes -1, which becomes 999 loops.
        if (loops < 0) {
            loops = 999;
        }

        // With savedMenu at 0, every sound request returns here.
        if (savedMenu == 0) {
            return;
        }
        // Player state 400 is STARTED and 200 is REALIZED.
        if (soundPlayer != null) {
            // A lower-priority sound does not interrupt one that is playing.
            if (soundPlayer.getState() == 400 && GameConstants.SOUND_PRIORITIES[sound] < GameConstants.SOUND_PRIORITIES[soundCurrent]) {
                return;
            }

            // Without flagCleared, a lower-priority request restarts the realized player instead
            // of creating one. With it, the old player is always stopped before a new one is
            // built.
            if (!flagCleared) {
                if (soundPlayer.getState() == 200 && GameConstants.SOUND_PRIORITIES[sound] < GameConstants.SOUND_PRIORITIES[soundCurrent]) {
                    try {
                        soundPlayer.start();
                        return;
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        return;
                    } catch (MediaException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                stopMusic();
            }
        }

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
            // Sound 0 is played as MIDI, every other sound as WAV.
            if (sound == 0) {
                soundPlayer = Manager.createPlayer(stream, "audio/midi");
            } else {
                soundPlayer = Manager.createPlayer(stream, "audio/wav");
            }

            soundPlayer.prefetch();
            soundPlayer.setLoopCount(loops);
            soundPlayer.start();
            // currentSound and currentLoops are recorded only after start succeeds.
            currentSound = sound;
            currentLoops = loops;
            stream.close();
        } catch (Exception e) {
        }
    }

    private static Object getResource(int resource) {

        // A request before initialisation, out of range, or for an empty slot gets a fresh Object,
        // not null. getResourceBytes therefore throws ClassCastException for it.
        if (score != 0 && resource < resourceObjects.length && resourceObjects[resource] != null) {
            return resourceObjects[resource];
        } else {
            System.out.println(new StringBuffer().append("Resource Manager - RM_GetResource() : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return new Object();
        }
    }

    public static byte[] getResourceBytes(int resource) {
        return (byte[]) getResource(resource);
    }

    private static int getLoadedCount() {
        return loadedCount;
    }

    private static int findArchiveIndex(int resource) {

        if (score == 0) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_FindArchive() : ").append(GameConstants.ERROR_MESSAGES[7]).toString());
            return -7;
        } else if (resource >= resourceFlags.length) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_FindArchive() : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return -9;
        } else {
            // Subtract each archive's count until the index goes negative. Resource 70: 70 - 36 =
            // 34, 34 - 24 = 10, 10 - 14 = -4, so archive 2. This depends on resourceCounts[0..11]
            // summing to resourceFlags.length (164); otherwise the loop runs into the counters at
            // 12 and up.
            int archive = -1;
            do {
                ++ archive;
            } while ((resource -= resourceCounts[archive]) >= 0);

            return archive;
        }
    }

    // Big-endian integer in 7-bit groups; a set high bit means more bytes follow.
    private static int readProgressiveInt(DataInputStream stream) {

        byte value = 0;
        int result = 0;
        if (stream == null) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_ProgressiveInteger_Read() : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return -9;
        } else {
            try {
                do {
                    value = stream.readByte();
                    // Bytes 129 and 5 give (1 << 7) | 5 = 133. The signed byte is negative exactly
                    // when the continuation bit is set.
                    result = result << 7 | value & 127;
                } while (value < 0);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Exception! Resource Manager - RM_ProgressiveInteger_Read() : ").append(GameConstants.ERROR_MESSAGES[8]).append(" (").append(e.toString()).append(")").toString());
            }

            // After a read error this is whatever was assembled before it.
            return result;
        }
    }

    private static int initResources() {

        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
            // There are 25 slots, so every slot byte in anim.bin must be 0 to 24. A larger one
            // throws inside readAnimRecord, which then returns false and ends the load.
            AnimatedSprite.pixelData = new short[25][];
            AnimatedSprite.partData = new short[25][];
            AnimatedSprite.partOffsets = new short[25][];
            AnimatedSprite.frameStarts = new short[25][];
            AnimatedSprite.frameIndices = new byte[25][];
            AnimatedSprite.frameDurations = new byte[25][];
            AnimatedSprite.frameOffsets = new byte[25][];

            while (readAnimRecord(stream)) {
                ;
            }

            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The animation tables above are reloaded on every call; only the resource tables are
        // guarded by this check.
        if (score != 0) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Initialize() : ").append(GameConstants.ERROR_MESSAGES[5]).toString());
            return -5;
        } else {
            score = 1;
            resourceObjects = new Object[164];
            resourceFlags = new byte[164];
            // Layout: [0..11] is the number of resources in each of 12 archives, and these sum to
            // 164. [12..23] and [24..35] are per-archive counters moved by loadResource and
            // freeResource.
            resourceCounts = new int[36];
            resourceCounts[0] = 36;
            resourceCounts[1] = 24;
            resourceCounts[2] = 14;
            resourceCounts[3] = 19;
            resourceCounts[4] = 6;
            resourceCounts[5] = 3;
            resourceCounts[6] = 3;
            resourceCounts[7] = 13;
            resourceCounts[8] = 8;
            resourceCounts[9] = 28;
            resourceCounts[10] = 2;
            resourceCounts[11] = 8;
            return 0;
        }
    }

    public static int loadResource(int resource) {

        if (score == 0) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Load() Single : ").append(GameConstants.ERROR_MESSAGES[7]).toString());
            return -7;
        } else if (resource >= resourceFlags.length) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Load() Single : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return -9;
        } else if ((resourceFlags[resource] & 1) == 0) {
            resourceFlags[resource] = (byte) (resourceFlags[resource] | 1);
            ++ loadedCount;
            int archive = findArchiveIndex(resource);
            // Bit 1 chooses the counter. A load with it clear increments [12 + archive]; with it
            // set, it decrements [24 + archive]. freeResource does the opposite, so a load
            // followed by a free leaves both counters where they were.
            if ((resourceFlags[resource] & 2) == 0) {
                ++ resourceCounts[archive + 12];
            } else {
                -- resourceCounts[archive + 24];
            }

            if (score == 1) {
                score = 2;
            }
            return 0;
        } else {
            return -2;
        }
    }

    private static int freeResource(int resource) {

        if (score == 0) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Free() Single : ").append(GameConstants.ERROR_MESSAGES[7]).toString());
            return -7;
        } else if (resource >= resourceFlags.length) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Free() Single : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return -9;
        } else if ((resourceFlags[resource] & 1) != 0) {
            resourceFlags[resource] = (byte) (resourceFlags[resource] & ~1);
            ++ freedCount;
            int archive = findArchiveIndex(resource);
            if ((resourceFlags[resource] & 2) != 0) {
                ++ resourceCounts[archive + 24];
            } else {
                -- resourceCounts[archive + 12];
            }

            if (score == 1) {
                score = 2;
            }
            return 0;
        } else {
            return -3;
        }
    }
}
