import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, GameConstants {

    private static final int BALL_COUNT = 16;
    int[] cpuActionStack = new int[8];
    int cpuActionDepth;
    /**
     * The resource manager state: 0 before initResources, 1 after it, 2 once anything has
     * been loaded or freed.
     */
    public static int loaderState;
    private static Object[] resourceObjects;
    /**
     * Per resource: bit 0 is set while loaded, and bit 1 selects which counter a load or free
     * moves.
     */
    private static byte[] resourceFlags;
    private static int[] resourceCounts;
    private static int resumeArchive = 0;
    private static int resumeResource = 0;
    private static int resumeSlotsLeft = 0;
    private static DataInputStream archiveReader = null;
    private static int pendingLoadCount = 0;
    private static int pendingFreeCount = 0;
    static int prevKeys;
    static int keys;
    static int keyBufferHead;
    static int keyBufferTail;
    static int keyHoldTime;
    static int pendingReleaseKey = 0;
    static boolean fullRedraw;
    static int[] keyBuffer = new int[16];
    static Ball firstTableNode = null;
    static GameActor activeSprite;
    static Ball activeNode;
    static Ball lastTableNode = null;
    static int recordOffset = 0;
    static int recordCount;
    static int contactOffset;
    static int[] lastChainPoint = null;
    static int wallCount;
    static int soloWallCount;
    static int sharedWallCount;
    static int pocketNodeCount;
    static int stateFlags;
    static int lagCushionHits;
    static int respotMask;
    static boolean tableOpen;
    static int[] ballMask = new int[8];
    static int[] consecutiveFouls = new int[2];
    static int animStep;
    static int animPhase;
    static boolean requiredPocketUsed;
    static boolean wrongPocketUsed;
    static Ball[] contactPair;
    static int stackTop;
    static int contactBallIndex;
    static int contactOtherIndex;
    int[] ruleStack = new int[8];
    int ruleDepth;
    static int cameraX;
    static int bonusTotal;
    static int lives;
    static int[] cpuProfiles;
    static int[][] combinationRanges = new int[5][2];
    static boolean canBankShot;
    static boolean canComboShot;
    static Ball currentBall;
    static int bestScore;
    static int bestMove;
    static Object[][] combinations = new Object[60][5];
    static int combinationCount;
    static int[] sequenceTable = new int[24];
    static int sequenceTableCount;
    static int aimIndex;
    static byte difficulty;
    static boolean searchAllBalls;
    static int placementCandidate;
    static int bonusCount = 0;
    static boolean flagCleared = false;
    static boolean wasPaused;
    static byte swayTimer;
    static boolean[] groupCleared = new boolean[2];
    static boolean fireHeld;
    static boolean selectHeld;
    static boolean backHeld;
    static boolean rollingPaused;
    static boolean powerMeterPaused;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean pauseMenuOpen;
    static boolean overlayWasShown;
    static boolean firePressed;
    static boolean selectPressed;
    static boolean backPressed;
    static boolean anyKeyPressed;
    static boolean upReleased;
    static boolean downReleased;
    static boolean dirty;
    static boolean redrawAll;
    static boolean aimPathStale = true;
    static int ghostBallX;
    static int ghostBallY;
    static int cuePathEndX;
    static int cuePathEndY;
    static int contactPathEndX;
    static int contactPathEndY;
    static Ball guideContactBall;
    static int cameraAnim;
    static int[] savedCuePosition = newVector(0, 0);
    static boolean cueBallPlaced;
    static boolean cameraSettled;
    static int cpuRuleSet;
    static int[][][] stageLists;
    static boolean[] readyFlags;
    static int loaderStage;
    static int stageIndex;
    static int progressTotal;
    static int loadIndex;
    static int entityGroup;
    static int scrollMinX;
    static int entityIndex;
    static int loadTotal;
    static int stageLives;
    static int dataUsed;
    static int loadStep;
    static int splashFrames;
    static byte[] dataTable;
    static byte[] paletteData;
    static byte playMode;
    static int matchType;
    static int ruleSet;
    static int mainMenuItem;
    static int yesNoDialogPage;
    static int menuChoice;
    static byte visitShotsLeft;
    static boolean isTouched;
    static boolean canShoot;
    static boolean cueBallMoveRequested;
    static byte targetBallIndex;
    static byte matchResult;
    static boolean ballInHand;
    static boolean fadeIn;
    static boolean aimLocked;
    static boolean showGuide;
    static int[] spinOffset = newVector(0, 0);
    static boolean cameraFixed;
    static boolean guideLocked;
    static int cuePower;
    static int powerMeterLevel;
    static boolean powerMeterRising = true;
    static int[] aimVector = newVector(0, 0);
    static int cueDistance = 131072;
    static Ball cueStick;
    static Ball cueBall;
    static Ball eightBall;
    static Ball ballToSpot;
    static GameActor cueActor;
    static GameActor shadowActor;
    static GameActor powerMeterActor;
    static GameActor[] softKeyActors = new GameActor[2];
    static int savedLeftSoftKey = -1;
    static int savedRightSoftKey = -1;
    static GameActor targetHintActor;
    static boolean continueRequested;
    static int savedMenuItemCount;
    static int menuItemCount;
    static int menuCursor;
    static int savedMenuCursor;
    static GameActor arrowUpActor;
    static GameActor arrowDownActor;
    static GameActor arrowLeftActor;
    static GameActor arrowRightActor;
    static int arrowTimer;
    static int arrowFrame;
    static int arrowX;
    static int cameraX2;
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
    static int trickShotStage;
    static int stageShotsLeft;
    static int railHeight;
    static boolean lagMode;
    static int[] trickShotLayouts;
    static byte[] pottedOrder;
    static boolean breakDone;
    static boolean wrongBallFirst;
    static boolean firstContactMade;
    static boolean ghostBallPlaced;
    static boolean railHit;
    static boolean turnOver;
    static boolean shotLogged;
    static boolean scriptRunning;
    static boolean extraTurn;
    static boolean freeBall;
    static boolean breakShot;
    static boolean matchOver;
    static int aimStep = 4096;
    static int placementSpeed = 16384;
    static int[][] bonusStats = new int[2][4];
    static int[][] layoutRects;
    static int firstBallHit;
    static boolean layoutDirty;
    static boolean layoutReady;
    static int shotsInTurn;
    static int comboCount;
    static int viewWidth;
    static int viewHeight;
    static short[] recordBuffer = new short[32];
    static short[] playbackBuffer = new short[32];
    static byte[] textBuffer = new byte[160];
    static int replayDelay;
    static int recordedSteps;
    static int playedSteps;
    static int recordTimer;
    static int textTimer;
    static Ball placementMarker;
    static Ball[] slotBalls = new Ball[6];
    static Ball[] rackBalls = new Ball[16];
    static int[][] radialOrder = new int[15][2];
    static int radialOrderCount;
    static int radialOrderIndex;
    static boolean rackReady;
    static boolean replayLastShot;
    static boolean[] savedBallTriggered = new boolean[16];
    static int[] savedBallStrengths = new int[16];
    static int[] savedBallCounts = new int[16];
    static Ball[] savedBalls = new Ball[16];
    static int[] savedSpinPoint = new int[2];
    static int[] savedAim = new int[2];
    static int strikeDistance;
    static boolean turnChanged;
    static int currentPlayer;
    static boolean firstTurn = true;
    static int winner;
    static boolean spinScreenOpened;
    static boolean gameFinished;
    static boolean resultShown;
    static long keyPressTime;
    static boolean timerRunning;
    static int[] playerPalettes = new int[2];
    static int cursorTicks2;
    static int[] loadedResourceIds;
    static int repeatDelay = 750;
    static boolean matchEndPanel;
    static boolean turnDialogOpen;
    static boolean dialogOpen;
    static boolean dialogConfirmed;
    static boolean isFinished;
    static int dialogSelection;
    static boolean helpVisible;
    static int placementScreen;
    static boolean optionsChanged;
    static boolean[] playerIsCpu = new boolean[2];
    static int[] keyMap = new int[33];
    static int[] softKeyLabels = new int[2];
    static boolean fastMode;
    boolean gameLoopRunning = true;
    static boolean interruptPending;
    static boolean musicOn = false;
    static int shakeOffsetX;
    static int shakeOffsetY;
    static Image backBuffer;
    static Graphics backBufferGraphics;
    volatile boolean frameInProgress;
    static long frameStartTime = System.currentTimeMillis();
    long previousFrameTime;
    static int elapsedTick;
    static int framesDrawn;
    boolean debugEnabled = false;
    boolean debugPanelShown;
    static Random random;
    long frameDuration = 0L;
    static long fpsTime = 0L;
    static long gameTime;
    int[] screenStack = new int[8];
    int screenDepth;
    static int mapSlotX;
    static int mapSlotY;
    static int mapOffsetX;
    static int mapOffsetY;
    boolean turnAcknowledged = true;
    static int currentSound = 0;
    static int currentLoops = -1;
    static byte[][] soundData;
    static Player soundPlayer;
    static int soundCurrent;
    /**
     * 0 mutes every request in playSoundLoops.
     */
    static int soundSetting = 1;
    static boolean skillAutoFired;
    static int autoSkillRoll;
    static int storyIndex = 0;
    static int[] solidsOnTable = new int[7];
    static int[] stripesOnTable = new int[7];
    static int menuScroll = 0;
    static int skillCharges;
    static int lastStage = -1;
    static int helpPageIndex = 0;
    static int dialoguePanelPage = 0;
    static int menuX = 0;
    static int menuY = 0;
    static int menuWidth = 0;
    static int menuHeight = 0;
    static int menuTarget = 0;
    static int menuResult = 0;
    static int guideLevel = -1;
    static int[] playerCharacters = new int[2];
    static int[] playerTypes = new int[2];
    static int activePlayer;
    static int tableIndex = -1;
    static int[] playerGroups = new int[2];
    static int comboIconIndex;
    static int popupTimer;
    static boolean popupPending;
    static boolean[] charactersUnlocked = {true, true, true, true, true, true, true, true, true};
    static boolean[] stagesCleared = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false};
    static GameActor logoActor;
    static GameActor[] menuActors = new GameActor[GameConstants.MENU_FRAMES.length];
    static GameActor menuPointerActor;
    static GameActor subtitleActor;
    static GameActor[] iconActors = new GameActor[GameConstants.BUTTON_FRAMES.length];
    static GameActor arrowActor;
    static GameActor loadingBarActor;
    static int bannerPlayer;
    static GameActor comboIconActor;
    static GameActor cueTipPanelActor;
    static GameActor[] resultPanelActors = new GameActor[2];
    static GameActor[] playerActors = new GameActor[GameConstants.CHARACTER_SHEET_FILES.length];
    static GameActor[] effectActors = new GameActor[GameConstants.slotLayout.length];
    static GameActor[] hudActors = new GameActor[GameConstants.CHARACTER_IMAGES.length];
    static GameActor[] helpLineActors = new GameActor[10];
    static GameActor[] aboutLineActors = new GameActor[10];
    static GameActor[] flagActors = new GameActor[2];
    static GameActor[] characterRowActors = new GameActor[GameConstants.CHARACTER_SHEET_FILES.length];
    static GameActor[] starActors = new GameActor[3];
    static GameActor[] emptyStarActors = new GameActor[3];
    static GameActor hintSprite;
    static GameActor popupIconActor;
    static GameActor popupButtonActor;
    static GameActor skillEffectActor;
    static GameActor pauseActor;
    static GameActor[] characterIconActors = new GameActor[GameConstants.CHARACTER_IMAGES.length];
    static GameActor confirmActor;
    static GameActor backActor;
    static GameActor[] characterDescriptionActors = new GameActor[GameConstants.DIALOG_TEXT_IDS.length];
    static SpriteSheet fontSheet;
    static SpriteSheet tileIndexSheet;
    static SpriteSheet[] labelSheets = new SpriteSheet[GameConstants.LABEL_FILES.length];
    static AnimatedSprite[] labels = new AnimatedSprite[GameConstants.LABEL_FILES.length];
    static SpriteSheet[] playerSheets = new SpriteSheet[GameConstants.CHARACTER_SHEET_FILES.length];
    static AnimatedSprite[] itemSprites = new AnimatedSprite[GameConstants.CHARACTER_SHEET_FILES.length];
    static SpriteSheet[] effectSets = new SpriteSheet[GameConstants.EFFECT_FILES.length];
    static AnimatedSprite[] effectAnims = new AnimatedSprite[GameConstants.EFFECT_FILES.length];
    static Image gaugeImage;
    static Image[] mapImages = new Image[4];
    static DataInputStream archiveStream;
    /**
     * [0] is the header length; [i + 1] is the size of entry i.
     */
    static int[] archiveEntrySizes;
    /**
     * Bytes consumed from archiveStream so far; seeks are turned into forward skips from here.
     */
    static long archivePosition = 0L;
    static int archiveCount;
    static String archivePath;
    static int textCount;
    static short[][] textGlyphs;
    static byte[] tileBytes;
    static short[] tileFlags = new short[64];
    static short tileGroupCount;
    static byte[] spriteOrigins;
    static int leftBannerOffset = 0;
    static int rightBannerOffset = 0;
    static byte[] spriteOffsets;
    static short[] spriteFrames;
    static byte[] tileGroupSizes;
    static short[] tileGroupData;
    static short[] tileGroupStarts;
    static GameActor splashActor;

    // Header: entry count, then each entry's size as a 7-bit little-endian varint.
    private static void openArchive(String path) {

        int headerSize = 0;
        archivePosition = 0;

        try {
            archiveStream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            // The count is one unsigned byte, so an archive holds at most 255 entries.
            archiveCount = archiveStream.readUnsignedByte();
            archivePosition ++;
            ++ headerSize;
            // One extra slot: index 0 receives the header length after the loop, so a seek can sum
            // a plain prefix.
            archiveEntrySizes = new int[archiveCount + 1];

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
                    archiveEntrySizes[i + 1] += (value & 127) << 7 * shift;
                    ++ shift;
                } while ((value & 128) != 0);
            }

            archiveEntrySizes[0] = headerSize;
            archivePath = path;
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static byte[] readArchiveEntry(int entry) {

        // Returns null when the entry is past the end or the seek fails. A failed read still
        // returns the buffer, zero-filled past what was read.
        if (!seekArchiveEntry(entry)) {
            return null;
        } else {
            int length = archiveEntrySizes[entry + 1];
            byte[] data = new byte[length];

            try {
                archiveStream.readFully(data);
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

            // Summing archiveEntrySizes[0..entry] gives the entry's start: the header length plus the
            // sizes of all earlier entries. With sizes 200 and 5, the header is 1 count byte, 2
            // bytes for 200 and 1 for 5, so archiveEntrySizes is {4, 200, 5} and entry 1 starts at 4
            // + 200 = 204.
            for (int i = 0; i < entry + 1; ++ i) {
                target += archiveEntrySizes[i];
            }

            try {
                // A forward seek skips only the gap from the current position. archivePosition
                // must count every byte consumed for this to land on the entry.
                if (target - archivePosition >= 0) {
                    archiveStream.skip(target - archivePosition);
                    archivePosition += target - archivePosition;
                } else {
                    // Streams cannot seek backwards, so reopen the archive and skip from the end of
                    // its header, which openArchive has read.
                    closeArchive();
                    openArchive(archivePath);
                    archiveStream.skip(target - archivePosition);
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
            archiveEntrySizes = null;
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
     * The array always has the requested length; bytes that a failed read leaves unfilled stay
     * zero.
     */
    private static byte[] readBytes(DataInputStream stream, int length) {
        byte[] data = new byte[length];

        try {
            stream.readFully(data);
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
                    AnimatedSprite.imageRegions[slot] = readShorts(stream, pixelCount << 2);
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
            (stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/cf"))).readByte();
            // The first byte of /cf is skipped; the remaining bytes become tileBytes.
            tileBytes = new byte[stream.available()];
            stream.readFully(tileBytes);
            stream.close();
            DataInputStream indexStream;
            tileGroupCount = (indexStream = new DataInputStream(GameCanvas.class.getResourceAsStream("/cfi"))).readShort();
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
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/ss"));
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
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/cti"));
            textCount = stream.readShort();
            textGlyphs = new short[textCount][];

            // /cti stores every length first and every list after, hence two passes. Each length
            // is an unsigned byte, 0 to 255.
            for (int i = 0; i < textCount; ++ i) {
                textGlyphs[i] = new short[stream.readByte() & 255];
            }

            for (int i = 0; i < textCount; ++ i) {
                for (int j = 0; j < textGlyphs[i].length; ++ j) {
                    textGlyphs[i][j] = stream.readShort();
                }
            }

            stream.close();
        } catch (IOException e) {
        }

        fontSheet = new SpriteSheet();
        fontSheet.load("/ct");
        fontSheet.prepareFrames(0, 60);
        fontSheet.setTint(-1, 0, 1);
    }

    private static void initSoundBuffers() {
        // Two slots, so loadSoundEffect and playSoundLoops accept only sounds 0 and 1.
        soundData = new byte[2][];
    }

    private static void loadSoundEffect(int sound) {
        // Reads the resource "/sfx" followed by the sound number, such as /sfx1.
        DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream(new StringBuffer().append("/sfx").append(sound).toString()));

        try {
            soundData[sound] = new byte[stream.available()];
            stream.readFully(soundData[sound]);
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

        // With soundSetting at 0, every sound request returns here.
        if (soundSetting == 0) {
            return;
        }
        // Player state 400 is STARTED and 300 is PREFETCHED, the state a player returns to when
        // it has finished playing.
        if (soundPlayer != null) {
            // A lower-priority sound does not interrupt one that is playing.
            if (soundPlayer.getState() == Player.STARTED && GameConstants.SOUND_PRIORITIES[sound] < GameConstants.SOUND_PRIORITIES[currentSound]) {
                return;
            }

            // Without flagCleared, a lower-priority request restarts the finished player instead
            // of creating one. Otherwise the old player is stopped before a new one is built.
            if (!flagCleared) {
                if (soundPlayer.getState() == Player.PREFETCHED && GameConstants.SOUND_PRIORITIES[sound] < GameConstants.SOUND_PRIORITIES[currentSound]) {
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
            }
            stopMusic();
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
        if (loaderState != 0 && resource < resourceObjects.length && resourceObjects[resource] != null) {
            return resourceObjects[resource];
        } else {
            System.out.println(new StringBuffer().append("Resource Manager - RM_GetResource() : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return new Object();
        }
    }

    public static byte[] getResourceBytes(int resource) {
        return (byte[]) getResource(resource);
    }

    private static int getPendingLoadCount() {
        return pendingLoadCount;
    }

    private static int findArchiveIndex(int resource) {

        if (loaderState == 0) {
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
            DataInputStream stream = new DataInputStream(GameCanvas.class.getResourceAsStream("/anim.bin"));
            // There are 25 slots, so every slot byte in anim.bin must be 0 to 24. A larger one
            // throws inside readAnimRecord, which then returns false and ends the load.
            AnimatedSprite.imageRegions = new short[25][];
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
        if (loaderState != 0) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Initialize() : ").append(GameConstants.ERROR_MESSAGES[5]).toString());
            return -5;
        } else {
            loaderState = 1;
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

        if (loaderState == 0) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Load() Single : ").append(GameConstants.ERROR_MESSAGES[7]).toString());
            return -7;
        } else if (resource >= resourceFlags.length) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Load() Single : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return -9;
        } else if ((resourceFlags[resource] & 1) == 0) {
            resourceFlags[resource] = (byte) (resourceFlags[resource] | 1);
            ++ pendingLoadCount;
            int archive = findArchiveIndex(resource);
            // Bit 1 chooses the counter. A load with it clear increments [12 + archive]; with it
            // set, it decrements [24 + archive]. freeResource does the opposite, so a load
            // followed by a free leaves both counters where they were.
            if ((resourceFlags[resource] & 2) == 0) {
                ++ resourceCounts[archive + 12];
            } else {
                -- resourceCounts[archive + 24];
            }

            if (loaderState == 1) {
                loaderState = 2;
            }
            return 0;
        } else {
            return -2;
        }
    }

    private static int freeResource(int resource) {

        if (loaderState == 0) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Free() Single : ").append(GameConstants.ERROR_MESSAGES[7]).toString());
            return -7;
        } else if (resource >= resourceFlags.length) {
            System.out.println(new StringBuffer().append("Resource Manager - RM_Free() Single : ").append(GameConstants.ERROR_MESSAGES[9]).toString());
            return -9;
        } else if ((resourceFlags[resource] & 1) != 0) {
            resourceFlags[resource] = (byte) (resourceFlags[resource] & ~1);
            ++ pendingFreeCount;
            int archive = findArchiveIndex(resource);
            if ((resourceFlags[resource] & 2) != 0) {
                ++ resourceCounts[archive + 24];
            } else {
                -- resourceCounts[archive + 12];
            }

            if (loaderState == 1) {
                loaderState = 2;
            }
            return 0;
        } else {
            return -3;
        }
    }


    /**
     * Runs the loader state held in loaderState: 0 returns -7, 1 returns -1, 2 frees marked slots and
     * then loads requested ones, any other value returns -4. timeoutMs bounds one call; -1 removes
     * the bound.
     */
    public static int loadResources(int timeoutMs) {
        // Counts records loaded in this call; the pending state returns this count, the other
        // states a negative code.
        int result = 0;
        states:
        switch (loaderState) {
        	case 0: {
        		// Not initialized
        		result = -7;
        		break;
        	}

        	case 1: {
        		// Idle: nothing pending
        		result = -1;
        		break;
        	}

        	case 2: {
        		// Pending: release marked resources, then load requested ones
        		loaderState = 3;

        		int resource;
        		int slotsToScan;
        		int slotsLeft;

        		resource = 0;

        		// BLOCK: Free pending resources

        		// Skip scan if no pending frees
        		if (pendingFreeCount > 0) {
        			// Traverse all resource groups looking for freed markers
        			for (int archive = 0; archive < 12; archive++) {
        				slotsToScan = resourceCounts[archive];

        				// Scan group while it still has resources marked for freeing
        				while (resourceCounts[archive + 24] > 0) {
        					// Check if resource is marked for freeing (state bits 0-1 == 2)
        					if ((resourceFlags[resource] & 3) == 2) {
        						// Decrement global free counter
        						pendingFreeCount--;

        						// Clear resource handle and the pending-free bit
        						resourceObjects[resource] = null;
        						resourceFlags[resource] &= ~2;

        						// Decrement group free counter
        						resourceCounts[archive + 24]--;
        					}

        					// Advance scan position
        					resource++;
        					// slotsToScan counts slots not yet scanned, so adding it after the loop
        					// lands resource on the next group's first slot.
        					slotsToScan--;
        				}

        				// Skip remaining slots in group
        				resource += slotsToScan;
        			}

        			// Request GC to reclaim freed memory
        			System.gc();
        		}

        		// BLOCK: Load new resources

        		loaderState = 4;

        		long	currentTime;
        		long	startTime;
        		boolean	isTimedOut;
        		int		type;
        		int		size;
        		int		stringLen;

        		// Resume from last known position
        		resource = resumeResource;

        		// Record timeout calculation start point
        		startTime = System.currentTimeMillis();

        		for (int archive = resumeArchive; archive < 12; archive++) {
        			// Resume from saved position in current group
        			if (resumeArchive == archive && archiveReader != null)
        				slotsLeft = resumeSlotsLeft;
        			else
        				slotsLeft = resumeSlotsLeft = resourceCounts[archive];

        			// Only process if group has resources waiting to be loaded
        			if (resourceCounts[archive + 12] > 0) {
        				try {
        					// Open resource stream if not already open for this group
        					if ((resumeArchive != archive) || (archiveReader == null)) {
        						// Group g is read from the resource "/" plus its index, e.g. "/5"
        						// for group 5, with records in slot order.
        						archiveReader = new DataInputStream(GameCanvas.class.getResourceAsStream("/" + String.valueOf(archive)));
        						resumeArchive = archive;
        					}

        					// PHASE: Load requested resources within group

        					while (resourceCounts[archive + 12] > 0) {
        						// Read resource size (for size-based stream skipping)
        						size = readProgressiveInt(archiveReader);

        						// Check if resource is waiting to be loaded (state bits 0-1 == 1)
        						if ((resourceFlags[resource] & 3) == 1) {
        							result++;
        							pendingLoadCount--;

        							// Read 1-byte type identifier
        							type = archiveReader.readUnsignedByte();
        							// Adjust remaining size to exclude type byte
        							size--;

        							// PHASE: Resource deserialization

        							switch (type) {
        								// Layout: element count, then per string a 4-byte length
        								// and that many bytes; the size prefix is not used for
        								// this type.
        								case 3: {
        									// Read count of string array elements
        									String[] strings = new String[readProgressiveInt(archiveReader)];

        									// Deserialize each string element
        									for (int i = 0; i < strings.length; i++) {
        										// Read string length prefix
        										stringLen = readProgressiveInt(archiveReader);

        										// Read string bytes
        										byte[] strBuf = new byte[stringLen];
        										archiveReader.readFully(strBuf);

        										// Decode string with the platform's default charset
        										strings[i] = new String(strBuf);
        									}
        									resourceObjects[resource] = strings;
        									break;
        								}

        								case 4: {
        									// Allocate buffer for image data
        									byte[] buffer = new byte[size];

        									// Read image bytes into buffer
        									archiveReader.readFully(buffer);

        									// Create Image object from the image data
        									resourceObjects[resource] = Image.createImage(buffer, 0, size);
        									break;
        								}

        								default: {
        									// Default: treat as byte array (binary resource)
        									byte[] buffer = new byte[size];

        									// Read resource data into buffer
        									archiveReader.readFully(buffer);
        									resourceObjects[resource] = buffer;
        									break;
        								}
        							}

        							// Update resource state: set bits 1-2 (0x6) to mark as loaded
        							resourceFlags[resource] |= 6;

        							// Decrement group loading counter
        							resourceCounts[archive + 12]--;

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
        								++resource;
        								resumeResource = resource;

        								--slotsLeft;
        								resumeSlotsLeft = slotsLeft;

        								// Check if current group is finished
        								if (slotsLeft == 0) {
        									// Nothing left to load anywhere
        									if (pendingLoadCount == 0) {
        										loaderState = 1;
        										// Leaving through break states runs the reset below,
        										// which zeroes all three resume counters and closes
        										// the stream; the next pass scans from group 0 and
        										// relies on the flag bits to skip slots already
        										// loaded.
        										break states;
        									}

        									// Advance to next group
        									++resumeArchive;
        									resumeResource++;
        									// Reset slot counter for new group
        									resumeSlotsLeft = 0;

        									// Close current stream for memory reclamation
        									try {
        										if (archiveReader != null) {
        											archiveReader.close();
        											archiveReader = null;
        											System.gc();
        										}
        									} catch( Exception e ) {}

        									loaderState = 2;
        									// Same exit as above: the reset below runs before
        									// returning.
        									break states;
        								}

        								// Signal: continue with next resource in same group
        								loaderState = 2;
        								// Returning here skips the reset after the switch, so
        								// archiveReader stays open and resumeArchive,
        								// resumeResource and resumeSlotsLeft let the next call
        								// resume at the following record of this group.
        								return result;
        							}
        						} else {
        							// Resource not requested: skip data bytes
        							archiveReader.skip(size);
        						}

        						// PHASE: Advance scan position

        						++resource;
        						slotsLeft--;

        						// Update scanner position in case of async interruption
        						resumeSlotsLeft = slotsLeft;
        					}

        					// PHASE: Group completion

        					// Close group stream for memory reclamation
        					archiveReader.close();
        					archiveReader = null;

        					// Request garbage collection after stream closure
        					System.gc();

        				} catch( Exception exception ) {
        					// ERROR: Resource load failed
        					System.out.println("Exception! Resource Manager - RM_Synchronize() : " + GameConstants.ERROR_MESSAGES[8] + " (" + exception.toString() + ")");
        				}
        			}

        			// Advance to next group
        			resumeResource = resource += slotsLeft;
        			resumeSlotsLeft = slotsLeft;
        		}

        		// Transition to idle state
        		loaderState = 1;
        		break;
        	}

            default: {
        		// Loader is busy or in an unknown state
        		result = -4;
        		break;
        	}
        }

        // Reset state
        resumeArchive = 0;
        resumeResource = 0;
        resumeSlotsLeft = 0;

        try {

            if (archiveReader != null) {

                archiveReader.close();

                archiveReader = null;

                System.gc();

            }

        } catch (Exception e) {

        }

        return result;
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
    private static void enqueueEvent(int key, int pressed) {
        // Every queued event restarts the hold time counted in updateKeys.
        keyHoldTime = 0;

        // The ring holds at most 15 events; when it is full the queued events and the new one are
        // dropped and prevKeys is cleared.
        if (((keyBufferTail + 1) & 15) == keyBufferHead) {
            keyBufferHead = keyBufferTail;
            prevKeys = 0;
            keyHoldTime = 0;
        } else if (key <= 0 || key >= 1 << 23) {
            return;
        } else {
            // Only the low bit of pressed survives the shift into bit 31.
            keyBuffer[keyBufferTail] = (pressed << 31) | key;
            keyBufferTail = (keyBufferTail + 1) & 15;
        }
    }

    /**
     * Drains the event queue into keys; changedKeys collects bits to toggle and prevKeys keeps the
     * state of the previous call.
     */
    private static void updateKeys( boolean addUntilEnd ) {

        boolean	repeatHeldKeys 		= false;
        int		changedKeys		= 0;
        boolean	stopDraining		= false;

        if ( keys != 0 ) {

            // While any key is down the hold time grows by elapsedTick, at most 127 per call; at
            // 400 while paused it restarts and repeatHeldKeys is set.
            keyHoldTime += Math.min(elapsedTick, 0x7F);

            if ( keyHoldTime >= 400 && fullRedraw ) {
                keyHoldTime = 0;
                repeatHeldKeys = true;
            }
        }

        while ( keyBufferHead != keyBufferTail && !stopDraining ) {

            int pressed = keyBuffer[keyBufferHead] >>> 31;
            int mask = keyBuffer[keyBufferHead] & 0x7FFFFFFF;

            if ( ( changedKeys & mask ) != 0 && !addUntilEnd ) {

                if ( pressed == 1 ) {

                    if ( ( ( keys ^ changedKeys ) & mask ) == 0) {

                        // A further press only sets the key if the earlier event left it released.
                        changedKeys ^= mask;
                    }

                    keyBufferHead = ( keyBufferHead + 1 ) & 15;
                } else {

                    int scan;

                    scan = keyBufferHead;

                    while ( scan != keyBufferTail && keyBuffer[scan] != keyBuffer[keyBufferHead] ) scan = ( scan + 1 ) & 15;

                    if ( scan == keyBufferTail ) {

                        stopDraining = true;
                    } else {

                        keyBufferHead = ( keyBufferHead + 1 ) & 15;
                    }
                }
            } else {

                // Toggles only when the bit differs from the event's press state, so repeated
                // presses or releases change nothing.
                if ( ( ( keys ^ changedKeys ) & mask ) != (pressed == 1 ? mask : 0x00 ) ) {

        			changedKeys ^= mask;
                }

                keyBufferHead = ( keyBufferHead + 1 ) & 15;
            }
        }

        prevKeys = keys;
        keys ^= changedKeys;

        if (repeatHeldKeys)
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
            case Canvas.KEY_POUND:
                mask = 2048;
                break;
            case Canvas.KEY_STAR:
                mask = 1024;
                break;
            case Canvas.KEY_NUM0:
                mask = 1;
                break;
            case Canvas.KEY_NUM1:
                mask = 2;
                break;
            case Canvas.KEY_NUM2:
                mask = 4;
                break;
            case Canvas.KEY_NUM3:
                mask = 8;
                break;
            case Canvas.KEY_NUM4:
                mask = 16;
                break;
            case Canvas.KEY_NUM5:
                mask = 32;
                break;
            case Canvas.KEY_NUM6:
                mask = 64;
                break;
            case Canvas.KEY_NUM7:
                mask = 128;
                break;
            case Canvas.KEY_NUM8:
                mask = 256;
                break;
            case Canvas.KEY_NUM9:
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
        int expectedSign = (a < -b) ? -1 : 1;

        if ((expectedSign < 0 && result > 0) || (expectedSign > 0 && result < 0)) {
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
                        z = GameConstants.SQRT_TABLE[(z >> 24)] << 8;
                    } else
                        z = GameConstants.SQRT_TABLE[(z >> 22)] << 7;
                } else if (z >= 1 << 26)
                    z = GameConstants.SQRT_TABLE[(z >> 20)] << 6;
                else
                    z = GameConstants.SQRT_TABLE[(z >> 18)] << 5;
            } else if (z >= 1 << 20) {
                if (z >= 1 << 22)
                    z = GameConstants.SQRT_TABLE[(z >> 16)] << 4;
                else
                    z = GameConstants.SQRT_TABLE[(z >> 14)] << 3;
            } else if (z >= 1 << 18)
                z = GameConstants.SQRT_TABLE[(z >> 12)] << 2;
            else
                z = GameConstants.SQRT_TABLE[(z >> 10)] << 1;

            // One Newton step averages z with abs / z; the check below lowers z by one when z * z
            // exceeds abs.
            z = (z + 1 + abs / z) / 2;

            if (z * z > abs)
                z--;
        } else if (z >= 1 << 8) {
            if (z >= 1 << 12) {
                if (z >= 1 << 14)
                    z = (GameConstants.SQRT_TABLE[(z >> 8)] >> 0) + 1;
                else
                    z = (GameConstants.SQRT_TABLE[(z >> 6)] >> 1) + 1;
            } else if (z >= 1 << 10)
                z = (GameConstants.SQRT_TABLE[(z >> 4)] >> 2) + 1;
            else
                z = (GameConstants.SQRT_TABLE[(z >> 2)] >> 3) + 1;

            if (z * z > abs)
                z--;
        } else
            z = GameConstants.SQRT_TABLE[z] >> 4;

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
        long v = frac;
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
        if (angle < 64) return GameConstants.SINE_TABLE[angle];
        if (angle < 128) return GameConstants.SINE_TABLE[128 - angle];
        if (angle < 192) return -GameConstants.SINE_TABLE[angle - 128];
        return -GameConstants.SINE_TABLE[256 - angle];
    }

    static int lookupCos(int angle) {
        angle &= 0xFF;
        if (angle < 64) return GameConstants.SINE_TABLE[64 - angle];
        if (angle < 128) return -GameConstants.SINE_TABLE[angle - 64];
        if (angle < 192) return -GameConstants.SINE_TABLE[192 - angle];
        return GameConstants.SINE_TABLE[angle - 192];
    }

    /**
     * 0x100 << 12 equals 64 << 14, a quarter turn; lookupCos(64 - t) equals lookupSin(t), so this
     * follows lookupSin's curve.
     */
    private static int fixedSine(int angle) {
        return fixedCosine((0x100 << 12) - angle);
    }

    // Interpolates the cosine table; the angle has 14 fractional bits
    private static int fixedCosine(int angle) {
        int subAngle = angle & ((1 << 14) - 1);
        angle >>= 14;
        // The mask wraps negative angles too, since >>= keeps the sign and subAngle stays
        // 0..16383.
        int step = angle & 0xFF;

        int v = lookupCos(step);
        int delta = lookupCos(step + 1) - v;

        // Half a step (8192) adds half the difference; lookupCos masks step + 1, so step 255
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
        y = (y + 65527L) * x >> 16;

        // The mask wraps negative angles, e.g. -1 becomes 255.
        return (int)((y << 8) / 411775L & 0xFFL);
    }

    /**
     * Angle of the ratio dy / dx: dx == 0 gives 64 or 192, a negative dx adds a half turn, and dy == dx
     * gives 32.
     */
    static int fixedAtan2(int dy, int dx) {
        if (dx == 0) return dy < 0 ? 192 : 64;
        if (dx < 0) return (128 - fixedAtanApprox((int)((((long)dy << 28) / -dx) >> 14))) & 0xFF;
        return fixedAtanApprox((int)((((long)dy << 28) / dx) >> 14)) & 0xFF;
    }

    static int[] newVector(int x, int y) {
        return new int[] {x, y};
    }

    static int[] copyVector(int[] v1) {
        return new int[] {v1[0], v1[1]};
    }

    private static void copyVectorInto(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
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
        int cosine = fixedCosine(angle);
        int sine = fixedSine(angle);

        int x = v[0];

        v[0] = fixedMul(x, cosine) - fixedMul(v[1], sine);
        v[1] = fixedMul(x, sine) + fixedMul(v[1], cosine);
    }

    // Reads the byte at the current record offset, then resets the offset
    private static int readRecordByte(int tableId) {
        byte[] buf = getResourceBytes(tableId);
        int value = buf[recordOffset++] & 0xFF;
        // Resetting the cursor makes the next parseRecord read the count header again.
        recordOffset = 0;
        return value;
    }

    // Builds the level object of record n; returns the next record index, or -1 after the last one
    private static int parseRecord(int tableId, int n) {
        // Table layout: byte 0 is the record count N, then seven columns of N bytes (contact
        // count, flags with frame in the low nibble, type, X low, X high, Y low, Y high), then
        // all records' contact bytes back to back. With N = 3 the columns start at 1, 4, 7, 10,
        // 13, 16, 19 and contact data at 22.
        byte[] buf = getResourceBytes(tableId);
        byte[] extraBytes = null;

        // Columns are addressed through recordOffset, not n, so records must be parsed in order from
        // 0; recordOffset is 0 only while the header is unread.
        if (recordOffset == 0) {
            recordCount = buf[recordOffset++] & 0xFF;
            contactOffset = recordOffset + recordCount * 7;
        }

        if (n < recordCount) {
            byte flags = buf[recordOffset + (recordCount * 1)];
            int frame = flags & 0x0F;

            byte type = buf[recordOffset + (recordCount * 2)];

            int low = buf[recordOffset + recordCount * 3] & 0xFF;
            int high = buf[recordOffset + recordCount * 4] & 0xFF;

            int posX = low | (high << 8);

            low = buf[recordOffset + (recordCount * 5)] & 0xFF;
            high = buf[recordOffset + (recordCount * 6)] & 0xFF;

            int posY = low | (high << 8);

            posX += 19;
            posY += 3;

            int extraCount = buf[recordOffset + (recordCount * 0)] & 0xFF;

            if (extraCount > 0) {
                extraBytes = new byte[extraCount];

                int offset = contactOffset;

                for (int i = 0; i < extraCount; i++) {
                    extraBytes[i] = buf[offset++];
                }

                // Contact bytes are consumed in record order, so contactOffset always points at the
                // next record's first one.
                contactOffset = offset;
            }

            recordOffset++;
            activeSprite = null;

            // Types 25 and 26 get no GameActor, so activeSprite stays null for them.
            if (type != 25 && type != 26) {
                // dataTable has 9-byte entries per type: bytes 0-3 a big-endian int, byte 8 the
                // palette id; type 2 reads bytes 18-21 and 26.
                int spriteOffset = type * 9;

                low = readInt32(dataTable, spriteOffset);

                byte paletteId = dataTable[(spriteOffset + 8)];

                activeSprite = new GameActor(low, 0, 0, paletteId);
                activeSprite.configure(type, posX, posY, -99, frame, -99, 1, 0, true);
            }

            activeNode = null;

            if( type < 0 || type > 0x000F ) {
                if( type == 0x0019 ) {

                    // A type-25 record needs at least three contact bytes: dx, dy and a joint slot
                    // below 6.
                    byte dx = extraBytes[0];
                    byte dy = extraBytes[1];
                    byte jointSlot = extraBytes[2];

                    activeNode = new Ball( 2, null );

                    // World Y is the negated record Y.
                    activeNode.setPosition( posX << 14, -posY << 14 );

                    setVector( activeNode.segmentStart, (posX + dx) << 14, -(posY + dy) << 14 );

                    slotBalls[jointSlot] = activeNode;

                    n++;
                    if (n >= recordCount) {
                        n = -1;
                        recordOffset = 0;
                    }
                    // Joint nodes return here without joining the firstTableNode list or getting an
                    // actor.
                    return n;
                } else if( type == 0x001A ) {
                    // Closes a wall from the previous chain point in lastChainPoint to this point; every
                    // fourth wall goes to walls[18 + soloWallCount], the others to walls[sharedWallCount].
                    if (lastChainPoint != null) {
                        activeNode = new Ball(8, null);

                        copyVectorInto(activeNode.segmentStart, lastChainPoint);

                        setVector(activeNode.segmentEnd, posX << 14, -posY << 14);

                        if (wallCount++ % 4 == 0) {
                            Ball.walls[18 + soloWallCount++] = activeNode;
                        } else
                            Ball.walls[sharedWallCount++] = activeNode;

                        copyVectorInto(activeNode.direction, activeNode.segmentEnd);
                        subtractVector(activeNode.direction, lastChainPoint);
                        normalizeVector(activeNode.direction);
                        copyVectorInto(activeNode.normal, activeNode.direction);
                        rotateVector90(activeNode.normal);
                    }

                    // Needs at least one contact byte. Bit 1 clear adds a pocket here; bit 0 set
                    // ends the chain, so the next type-26 record starts a new one without a wall.
                    if ((extraBytes[0] & 2) == 0) {
                        activeNode = new Ball(16, null);
                        activeNode.setPosition(posX << 14, -posY << 14);
                        Ball.jaws[pocketNodeCount++] = activeNode;
                    }

                    if ((extraBytes[0] & 1) != 0)
                        lastChainPoint = null;
                    else
                        lastChainPoint = newVector(posX << 14, -posY << 14);

                    // A record that starts a chain and adds no pocket makes no node.
                    if (activeNode != null)
                        activeNode.index = type;

                    n++;
                    if (n >= recordCount) {
                        n = -1;
                        recordOffset = 0;
                    }
                    return n;
                }
            } else {
                activeNode = new Ball(1, null);

                activeNode.setPosition( posX << 14, -posY << 14 );

                setVector(activeNode.segmentStart, posX << 14, -posY << 14);

                rackBalls[type] = activeNode;
                savedBalls[type] = new Ball(rackBalls[type]);
            }

            activeNode.actor = activeSprite;
            activeNode.index = type;

            // Nodes are appended in record order: firstTableNode is the head, lastTableNode the tail,
            // nextNode the link.
            if (lastTableNode == null) {
                firstTableNode = activeNode;
                lastTableNode = firstTableNode;
                activeNode.nextNode = null;
            } else {
                lastTableNode.nextNode = activeNode;
                activeNode.nextNode = null;
                lastTableNode = activeNode;
            }

            switch (type) {
                case 0:
                    cueBall = activeNode;
                    break;

                case 8:
                    eightBall = activeNode;
                    break;
            }
        }

        // After the last record recordOffset returns to 0 so the next pass reads the header again;
        // -1 tells the caller to stop.
        n++;
        if (n >= recordCount) {
            n = -1;
            recordOffset = 0;
        }
        return n;
    }


    private static void loadBallLayout(int resource) {
        // Every ball starts out potted and triggered with its actor unlisted. Only balls named in
        // the level data are untriggered again below, and only ids 0..15 clear potted.
        for (Ball ball = firstTableNode; ball != null; ball = ball.nextNode) {
            ball.potted = true;
            ball.triggered = true;
            ball.actor.removeFromList();
        }
        int offset = 0;
        loadResource(resource);
        loadResources(-1);
        byte[] data = getResourceBytes(resource);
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
            // some ball in the firstTableNode list, or this throws NullPointerException.
            for (ball = firstTableNode; ball.index != id; ball = ball.nextNode) {}
            ball.triggered = false;
            ball.target = null;
            ball.strength = 3;
            if (id != 25 && id != 26) {
                ball.actor.frameIndex = frame;
                ball.actor.posX = x;
                ball.actor.posY = y;
                ball.actor.sequenceIndex = 0;
                ball.actor.frameTimer = 0;
                ball.actor.pendingFrame = -1;
            }
            if (id >= 0 && id <= 15) {
                // Positions are fixed point with 14 fractional bits and y negated. For example, x
                // = 100 becomes 1638400.
                ball.setPosition(x << 14, -y << 14);
                setVector(ball.segmentStart, x << 14, -y << 14);
                ball.potted = false;
            }
            if (id != 77) {
                ball.update();
            }
        }
    }

    /**
     * A ball is targetable only at kind 1, when not potted, and when it is not the
     * player's ball.
     */
    private static boolean isTargetable(Ball ball) {
        if (ball.kind == 1 &&
                !ball.potted && ball != cueBall)
            return true;
        else
            return false;
    }

    private static boolean flagBallsOffTable() {
        boolean anyOffTable = false;
        for (int i = 15; i >= 0; i--) {
            // Balls already flagged in respotMask or holding a target are never reflagged, so only
            // newly flagged balls make the result true.
            if (((respotMask >> i) & 1) == 1 || rackBalls[i].target != null) {
                continue;
            }
            Ball ball = rackBalls[i];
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
                    ballInHand = true;
                    cueBallPlaced = false;
                    if ((stateFlags & 0x1000) != 0) {
                        anyOffTable = false;
                        continue;
                    }
                }
                respotMask |= (1 << i);
                fadeIn = true;
                anyOffTable = true;
            }
        }
        return anyOffTable;
    }

    private static void applyShotResult() {
        int shooter = activePlayer;

        // Decremented every update. The stateFlags bit 2 branch below refills it to 1 or 2 once it
        // reaches 0 or less.
        visitShotsLeft--;
        // Java's % keeps the sign of the dividend, so abs is needed to get the range 0..99.
        autoSkillRoll = Math.abs(random.nextInt() % 100);

        // Short-circuit evaluation means flagBallsOffTable, with its side effects, runs only
        // when bit 0 is clear and ghostBallPlaced is set.
        if (((stateFlags & 1) == 0 && ghostBallPlaced)
                && flagBallsOffTable()) {
            stateFlags |= 0x4202;
        }

        if ((stateFlags & 0x4000) != 0 && ruleSet == 2) {
            ballInHand = true;
            cueBallPlaced = false;
            // Per-player count of consecutive updates with bit 0x4000 in mode 2. It resets to 0 on
            // any update without it, so the third consecutive update sets 0x608.
            if (++consecutiveFouls[shooter] == 3) {
                stateFlags |= 0x608;
                popupPending = true;
            } else if ((stateFlags & 64) == 0) {
                stateFlags |= 0x0200;
            }

        } else {
            consecutiveFouls[shooter] = 0;
        }
        if ((stateFlags & 65536) != 0)
            canShoot = false;
        if ((stateFlags & 8) != 0) {
            if (playMode != 3)
                popupPending = true;
            matchResult = 1;
        }
        if ((stateFlags & 16) != 0) {
            matchResult = 2;
            if (playMode != 3)
                popupPending = true;
        }
        if ((stateFlags & 32) != 0) {
            matchResult = 3;
        }

        if ((stateFlags & 1) != 0
                || (!breakDone && (stateFlags & 65536) != 0)) {
            popupPending = true;
            breakDone = false;
            if (ruleSet == 1)
                isTouched = true;
            ballInHand = true;
            cueBallPlaced = false;
            cueBallMoveRequested = true;

            // The player's position is saved before loadBallLayout can move it and restored afterwards.
            int[] lastPos = { cueBall.posX, cueBall.posY };

            if (ruleSet == 0) {
                openTable();
                loadBallLayout(38);
            } else if (ruleSet == 2) {
                loadBallLayout(44);
            }
            jitterBallPositions();
            randomizeDirections();
            initActors();
            cueBall.setPosition(lastPos[0], lastPos[1]);
            cueBall.actor.removeFromList();
        }
        if ((stateFlags & 64) != 0 || (stateFlags & 0x4000) != 0) {
            if (ruleSet == 1)
                isTouched = true;
            ballInHand = true;
            cueBallPlaced = false;
            if ((stateFlags & 0x4000) != 0)
                popupPending = true;
            if ((stateFlags & 4096) != 0) {
                popupPending = true;
                cameraSettled = true;
            }
            if ((stateFlags & 64) != 0 && (stateFlags & 65536) == 0) {
                cameraSettled = true;
                popupPending = true;
            }
        }
        if ((stateFlags & 0x80) != 0) {
            int solidsPlayer, stripesPlayer;
            // Bit 0x100 reverses which player is passed first to assignGroups.
            if ((stateFlags & 0x100) != 0) {
                solidsPlayer = 1 - activePlayer;
                stripesPlayer = activePlayer;
            } else {
                solidsPlayer = activePlayer;
                stripesPlayer = 1 - activePlayer;
            }
            assignGroups(solidsPlayer, stripesPlayer);
        }
        if (ghostBallPlaced && breakDone && (ruleSet == 0 || ruleSet == 1)) {
            boolean activeGroupCleared = true, otherGroupCleared = true;
            for (Ball ball = firstTableNode; ball != null; ball = ball.nextNode) {
                if (ball.kind == 1 && !ball.potted) {
                    // ballMask holds four ints per player, starting at player << 2. Entry +0 is
                    // tested against ball indices, and entry +1 against the selected index.
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << ball.index)) != 0)
                        activeGroupCleared = false;
                    // Additive binds tighter than shift, so (1 - activePlayer << 2) is ((1 -
                    // activePlayer) << 2), which is the other player's slot group.
                    if ((ballMask[(1 - activePlayer << 2) + 0] & (1 << ball.index)) != 0)
                        otherGroupCleared = false;
                }
            }
            // When no live ball in a player's mask remains, both of that player's masks become bit
            // 8 (256), and playerGroups becomes 8.
            if (activeGroupCleared && (stateFlags & 8) == 0 && (stateFlags & 16) == 0) {
                groupCleared[activePlayer] = true;
                ballMask[(activePlayer << 2) + 1] = 256;
                ballMask[(activePlayer << 2) + 0] = 256;
                playerGroups[activePlayer] = 8;
            }
            if (otherGroupCleared && (stateFlags & 16) == 0 && (stateFlags & 8) == 0) {
                groupCleared[1 - activePlayer] = true;
                ballMask[((1 - activePlayer) << 2) + 1] = 256;
                ballMask[((1 - activePlayer) << 2) + 0] = 256;
                playerGroups[1 - activePlayer] = 8;
            }
        }
        if ((stateFlags & 2) != 0) {
            shotsInTurn = 0;
            if (visitShotsLeft <= 0) {
                powerMeterActor.removeFromList();
                passTurn();
                powerMeterActor.addToList();
                if (ruleSet == 1 && ghostBallPlaced && (stateFlags & 262144) != 0) {
                    visitShotsLeft = 2;
                } else {
                    visitShotsLeft = 1;
                }
            }
        } else {
            shotsInTurn++;
            if (visitShotsLeft <= 0)
                visitShotsLeft = 1;
        }
        // ghostBallPlaced is recomputed each update as the inverse of bit 0x800.
        if ((stateFlags & 2048) != 0)
            ghostBallPlaced = false;
        else
            ghostBallPlaced = true;
        if ((stateFlags & 131072) != 0 && ruleSet == 2) {
            helpVisible = true;
            byte previousLowestBall = targetBallIndex;
            targetBallIndex = findLowestBall();
            if (breakDone) {
                if (previousLowestBall != targetBallIndex || targetBallIndex == 1) {
                    ballMask[(activePlayer << 2) + 1] = 1 << targetBallIndex;
                    ballMask[((1 - activePlayer) << 2) + 1] = 1 << targetBallIndex;
                }
            } else {
                if (previousLowestBall != targetBallIndex || targetBallIndex == 1) {
                    ballMask[(activePlayer << 2) + 1] = 1 << targetBallIndex;
                    ballMask[((1 - activePlayer) << 2) + 1] = 1 << targetBallIndex;
                }
            }
        }
        if (playerTypes[shooter] == -1
                && (ruleSet == 2 || (stateFlags & 0x2000) != 0)
                && (stateFlags & 0x0002) == 0 && comboCount > 0
                && breakDone
                && (stateFlags & 0x10) == 0
                && (stateFlags & 8) == 0
                && playMode != 3 && playMode != 5) {
            comboIconIndex = -1;
            // bonusStats row 0 counts and row 1 points. For example, comboCount 4 adds 3 and 1500,
            // and sets comboIconIndex to 2.
            if (comboCount > 1) {
                bonusStats[0][3] += comboCount - 1;
                bonusStats[1][3] += (comboCount - 1) * 500;
                comboIconIndex = comboCount - 2;
                popupPending = true;
            }
            if (shotsInTurn > 1) {
                // Exactly 2 gives +2 and +200. Any larger shotsInTurn gives only +1 and +100.
                if (shotsInTurn == 2) {
                    bonusStats[0][2] += 2;
                    bonusStats[1][2] += 200;
                } else {
                    bonusStats[0][2]++;
                    bonusStats[1][2] += 100;
                }
            }
            if (layoutDirty) {
                bonusStats[0][0]++;
                bonusStats[1][0] += 100;
            }
            if (layoutReady) {
                bonusStats[0][1]++;
                bonusStats[1][1] += 200;
            }
        } else {
            resetComboState();
        }
        // Both branches return, so the tail below runs only when this condition fails.
        if ((stateFlags & 32768) == 0 && (stateFlags & 1) == 0
                && (breakDone || (stateFlags & 262144) == 0)) {
            breakDone = true;
            if (ruleSet == 0 || ruleSet == 2)
                isTouched = false;
            if (turnOver && ruleSet == 2) {
                turnOver = false;
                if ((stateFlags & 64) != 0) {
                    railHit = false;
                    return;
                }
                railHit = true;
            }
            return;
        }
        if (ruleSet != 2) {
            breakDone = false;
        } else {
            breakDone = true;
            isTouched = false;
        }
        if (ruleSet == 1)
            isTouched = true;
        ballInHand = true;
        cueBallPlaced = false;
    }

    private static boolean isMultiShotStage() {
        // True only for trickShotStage 1 through 5.
        if (trickShotStage >= 1 && trickShotStage <= 5)
            return true;
        else
            return false;
    }

    private static void configureStage() {
        // shotAngle is a ball-index bitmask, where -1 allows every index. For example, 15872 is bits
        // 9..13, 510 is bits 1..8, and 66 is bits 1 and 6.
        shotAngle = -1;
        // pocketCount -1 accepts every index. 17 is bits 0 and 4, 7 is bits 0..2, and 49 is bits
        // 0, 4 and 5.
        pocketCount = -1;
        // stageShotsLeft defaults to 1 for every stage that does not set it.
        stageShotsLeft = 1;
        switch (trickShotStage) {
            case 0:
                shotAngle = 256;
                break;
            case 1:
                stageShotsLeft = 3;
                break;
            case 2:
                stageShotsLeft = 5;
                break;
            case 3:
                stageShotsLeft = 10;
                break;
            case 4:
                stageShotsLeft = 5;
                shotAngle = 15872;
                break;
            case 5:
                stageShotsLeft = 8;
                shotAngle = 510;
                break;
            case 6:
            case 7:
            case 9:
                shotAngle = 12;
                break;
            case 8:
                shotAngle = 66;
                break;
            case 10:
                shotAngle = 16;
                pocketCount = 17;
                break;
            case 11:
                shotAngle = 2;
                pocketCount = 7;
                break;
            case 13:
                shotAngle = 48;
                pocketCount = 49;
                break;
            case 14:
                shotAngle = 8;
                break;
        }
        // Only player 0's +1 entry is written here.
        ballMask[1] = shotAngle;
    }

    private static int countBreakBalls() {
        int count = 0;
        // Runs for i = 0..16. Index 16 is counted only from animStep bit 16 outside mode 1,
        // because rackBalls has only 16 entries.
        for (int i = 0; i <= BALL_COUNT; i++) {
            if (((animStep >> i) & 1) != 0 && ruleSet != 1) {
                count++;
            } else if (i < BALL_COUNT) {
                // In mode 1 this counts only balls whose posY is at or below slotBalls[2].posY.
                // Other modes count set animStep bits.
                if (ruleSet != 1 || rackBalls[i].posY > slotBalls[2].posY)
                    continue;
                count++;
            }
        }
        return count;
    }

    private void declareRerack() {
        stateFlags |= 0x0001;
        stateFlags |= 0x0200;
        // Mode 1 gets only bits 0x1 and 0x200.
        if (ruleSet != 1) {
            stateFlags |= 0x0400;
            stateFlags |= 0x0002;
        }
        enterRuleState(-1);
    }

    private static void checkJumpShotFoul() {
        if (ruleSet == 1 && canShoot) {
            if (visitShotsLeft == 2)
                visitShotsLeft--;
            // 0x50242 sets bits 0x40000, 0x10000, 0x200, 0x40 and 0x2. visitShotsLeft drops from 2 to
            // 1 first.
            stateFlags |= 0x50242;
        }
    }

    private void runRule(int rule, int phase) {
        switch (rule) {
            case 0: {
                if (phase == 1) {
                    switch (playMode) {
                        case 3: {
                            enterRuleState(22);
                            return;
                        }
                        case 4: {
                            switch (ruleSet) {
                                case 0: {
                                    if (!breakDone)
                                        enterRuleState(1);
                                    else if (tableOpen)
                                        enterRuleState(6);
                                    else
                                        enterRuleState(11);
                                    return;
                                }
                                case 1: {
                                    if (!breakDone)
                                        enterRuleState(1);
                                    else if (tableOpen)
                                        enterRuleState(6);
                                    else
                                        enterRuleState(11);
                                    return;
                                }
                            }
                        }
                        // other modes fall through to the stage check
                        case 5: {
                            if (trickShotStage == 12)
                                enterRuleState(19);
                            else
                                enterRuleState(18);
                        }
                            break;
                    }
                } else if (phase == 0) {
                    // Entering rule 0 clears every stateFlags bit and savedMenuItemCount.
                    savedMenuItemCount = 0;
                    stateFlags = 0;
                }
            }
                break;
            case 1: {
                if (phase == 1) {
                    judgeBreak();
                    break;
                } else if (phase == 0) {
                    enterBreak();
                    break;
                }
                break;
            }
            case 2: {
                if (phase == 1)
                    judgeBreakPot();
                break;
            }
            case 3: {
                if (phase == 1)
                    judgeBreakScratch();
                break;
            }
            case 4: {
                if (phase == 1)
                    judgeBreakOffTable();
                break;
            }
            case 6: {
                if (phase == 1) {
                    checkJumpShotFoul();
                    judgeOpenTable();
                } else if (phase == 0)
                    enterOpenTable();
                break;
            }
            case 7: {
                if (phase == 1) {
                    checkJumpShotFoul();
                    judgeOpenTablePot();
                }
                break;
            }
            case 8: {
                if (phase == 1)
                    judgeOpenTableScratch();
                break;
            }
            case 9: {
                if (phase == 1)
                    judgeOpenTableCueOffTable();
                break;
            }
            case 11: {
                if (phase == 1)
                    judgeGroupShot();
                else if (phase == 0)
                    enterGroupShot();
                break;
            }
            case 12: {
                if (phase == 1)
                    judgeOwnBallPotted();
                break;
            }
            case 13: {
                if (phase == 1)
                    judgeEightBallPotted();
                else if (phase == 0)
                    stateFlags = 8192;
                break;
            }
            case 14: {
                if (phase == 1) {
                    judgeScratch();
                }
                break;
            }
            case 15: {
                if (phase == 1)
                    judgeCueOffTable();
                break;
            }
            case 17: {
                if (phase == 1)
                    judgeOpponentBallPotted();
                break;
            }
            case 18: {
                if (phase == 1) {
                    judgeStageShot();
                    break;
                } else if (phase == 0) {
                    enterStageShot();
                    break;
                }
                break;
            }
            case 19: {
                if (phase == 1)
                    judgeNoCushionStage();
                else if (phase == 0)
                    resetStateFlags();
                break;
            }
            case 20: {
                if (phase != 1)
                    break;
                judgeNoCushionStagePot();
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
                    judgeLag();
                else if (phase == 0)
                    enterLag();
                break;
            }
        }
    }

    private void checkPlacement() {
        if (contactPair == null) {
            if (rackBalls[3].potted
                    && (menuItemCount != 1 || rackBalls[1].potted)
                    && (menuItemCount != 4 || shotPower == 4)) {
                stateFlags |= 0x0008;
            } else {
                stateFlags |= 0x0010;
            }
            enterRuleState(-1);
            return;
        }
        if (menuItemCount != 2 && stackTop == 256) {
            stateFlags |= 0x0010;
            enterRuleState(-1);
            return;
        }
        // && binds tighter than ||, so the left group reads (menuItemCount == 1 && contactBallIndex != 1)
        // || (menuItemCount is neither 2 nor 1), and all other terms must also hold.
        if ((menuItemCount == 1 && contactBallIndex != 1 || menuItemCount != 2 && menuItemCount != 1) && stackTop == 1
                && contactBallIndex != 3 && !firstContactMade) {
            stateFlags |= 0x0010;
            enterRuleState(-1);
            return;
        }
        if (menuItemCount == 2 && !canShoot) {
            canShoot = false;
            stateFlags |= 0x0010;
            enterRuleState(-1);
            return;
        }
        if (stackTop == 2 && contactBallIndex == 0) {
            stateFlags |= 0x0010;
            enterRuleState(-1);
            return;
        }
        if (stackTop == 128 && contactBallIndex == 0) {
            stateFlags |= 0x0010;
            enterRuleState(-1);
            return;
        }
        if (stackTop == 1) {
            firstContactMade = true;
        }
    }

    private static void clearState() {
        wrongBallFirst = false;
        firstContactMade = false;
        stateFlags = 0;
        stateFlags |= 0x2000;
    }

    private void judgeEightBallPotted() {
        checkJumpShotFoul();
        if (wrongBallFirst) {
            stateFlags |= 0x0010;
            enterRuleState(-1);
        } else if (contactPair == null) {
            // Selection fails while any targetable ball other than eightBall is still in the
            // active player's mask.
            for (Ball ball = firstTableNode; ball != null; ball = ball.nextNode) {
                if (isTargetable(ball) && ball != eightBall &&
                        (ballMask[(activePlayer << 2) + 0] & (1 << ball.index)) != 0) {
                    stateFlags |= 0x0010;
                    enterRuleState(-1);
                    return;
                }
            }

            if ((stateFlags & 0x10000) != 0 && ruleSet == 1) {
                stateFlags &= ~0x200;
                stateFlags &= ~0x0002;
                stateFlags |= 0x0010;
            } else {
                stateFlags |= 0x0008;
            }
            enterRuleState(-1);
        } else if (stackTop == 2 && contactBallIndex == 0) {
            stateFlags |= 0x0010;
            enterRuleState(-1);
        }
    }

    private void judgeCueOffTable() {
        if (contactPair == null) {
            // 0x41642 sets bits 0x40000, 0x1000, 0x400, 0x200, 0x40 and 0x2.
            stateFlags |= 0x41642;
            enterRuleState(-1);
        } else if (stackTop == 2 && (ballMask[(activePlayer << 2) + 0] & (1 << contactBallIndex)) != 0) {
            stateFlags |= 0x2000;
        } else if (stackTop == 2 && contactBallIndex == 8) {
            stateFlags |= 0x10;
            enterRuleState(-1);
        }
    }

    private void judgeScratch() {
        checkJumpShotFoul();
        if (contactPair == null) {
            stateFlags |= 0x40042;
            if (ruleSet == 1)
                stateFlags &= ~0x10000;
            enterRuleState(-1);
        } else if (stackTop == 2) {
            if (contactBallIndex == 8) {
                stateFlags |= 0x10;
                stateFlags &= ~0x200;
                stateFlags &= ~0x400;
                stateFlags &= ~0x0002;
                enterRuleState(-1);
            } else if ((ballMask[(activePlayer << 2) + 0] & (1 << contactBallIndex)) != 0)
                stateFlags |= 0x2000;
        }
    }

    private void judgeOpponentBallPotted() {
        if (contactPair == null) {
            stateFlags |= 0x0002;
            enterRuleState(-1);
        } else {
            // 0x78 matches stackTop values with bit 8, 16, 32 or 64 set.
            if ((stackTop & 0x78) != 0)
                animStep |= 1 << contactBallIndex;
            if (stackTop == 2) {
                if (contactBallIndex == 0) {
                    if (visitShotsLeft == 2)
                        visitShotsLeft--;

                    enterRuleState(14);
                } else if (contactBallIndex == 8) {
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << contactBallIndex)) != 0)
                        stateFlags |= 0x8;
                    else
                        stateFlags |= 0x10;
                    enterRuleState(-1);
                } else {
                    stateFlags |= 0x2000;
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << contactBallIndex)) != 0)
                        enterRuleState(12);
                }
            }
        }
    }

    private void judgeOwnBallPotted() {
        checkJumpShotFoul();
        if (contactPair == null) {
            if (wrongBallFirst) {
                if (visitShotsLeft == 1)
                    stateFlags |= 0x44200;
                stateFlags |= 0x0002;
            } else if (canShoot && ruleSet == 1)
                stateFlags |= 0x44200;
            enterRuleState(-1);
        } else {
            if ((stackTop & 0x78) != 0)
                animStep |= 1 << contactBallIndex;
            if (stackTop == 2) {
                animPhase |= 1 << contactBallIndex;
                if (contactBallIndex == 0) {
                    if (visitShotsLeft == 2)
                        visitShotsLeft--;
                    enterRuleState(14);
                } else if (contactBallIndex == 8) {
                    stateFlags |= 0x10;
                    enterRuleState(-1);
                }
            }
        }
    }

    private void judgeGroupShot() {
        checkJumpShotFoul();
        if (contactPair == null) {
            if (ruleSet == 1 && (stateFlags & 0x40000) != 0)
                stateFlags |= 0x44000;
            // Read as !firstContactMade || (animStep == 0 && animPhase == 0).
            if (visitShotsLeft == 1 && (!firstContactMade || animStep == 0 && animPhase == 0))
                stateFlags |= 0x44200;
            stateFlags |= 0x0002;
            enterRuleState(-1);
        } else {
            if ((stackTop & 0x78) != 0)
                animStep |= 1 << contactBallIndex;
            if (stackTop == 2) {
                animPhase |= 1 << contactBallIndex;
                if (contactBallIndex == 0) {
                    if (visitShotsLeft == 2)
                        visitShotsLeft--;
                    enterRuleState(14);
                } else if (contactBallIndex == 8) {
                    enterRuleState(13);
                } else {
                    if ((ballMask[(activePlayer << 2) + 0] & (1 << contactBallIndex)) != 0) {
                        stateFlags |= 0x2000;
                        enterRuleState(12);
                    } else {
                        enterRuleState(17);
                    }
                }
            } else if (stackTop == 128 && contactBallIndex == 0) {
                if (visitShotsLeft == 2)
                    visitShotsLeft--;
                enterRuleState(15);
            } else if (stackTop == 1 && !firstContactMade) {
                animStep = 0;

                firstContactMade = true;
                // A contactBallIndex of 0 falls back to contactOtherIndex. wrongBallFirst is set when that index is
                // not in the active player's +1 mask.
                firstBallHit = contactBallIndex;
                if (firstBallHit == 0)
                    firstBallHit = contactOtherIndex;

                wrongBallFirst = (ballMask[(activePlayer << 2) + 1] & (1 << firstBallHit)) == 0;

                if (wrongBallFirst) {
                    if (visitShotsLeft == 1 || ruleSet == 0) {
                        stateFlags |= 0x44200;
                        stateFlags |= 0x0002;
                    }
                }
            }
        }
    }

    private static void enterGroupShot() {

        animStep = 0;
        animPhase = 0;
        firstContactMade = false;
    }

    private void judgeStageShot() {
        if (contactPair == null) {
            // stageShotsLeft is decremented on every call before testing. With stageShotsLeft 3, the third
            // call reaches 0.
            stageShotsLeft--;
            int bit = 1;
            // Finds the lowest bit from 1 to 15 that is set in shotAngle and whose rackBalls entry is
            // not potted. A result of 16 means none remain.
            for (; bit < rackBalls.length && ((shotAngle & (1 << bit)) == 0 || rackBalls[bit].potted); bit++) ;
            if (bit == rackBalls.length) {
                // Read as (trickShotStage is neither 14 nor 2) || (requiredPocketUsed && !wrongPocketUsed).
                if ((trickShotStage != 14 && trickShotStage != 2) || requiredPocketUsed && !wrongPocketUsed) {
                    stateFlags |= 0x0008;
                } else {
                    stateFlags |= 0x0200;
                    stateFlags |= 0x0010;
                }
            } else {
                if (stageShotsLeft == 0) {
                    stateFlags |= 0x0200;
                    stateFlags |= 0x0010;
                } else {
                    if (trickShotStage == 2 && (!requiredPocketUsed || wrongPocketUsed)) {
                        stateFlags |= 0x0200;
                        stateFlags |= 0x0010;
                    }
                    lagMode = true;
                }
            }
            enterRuleState(-1);
            return;
        } else if (stackTop == 2 && (shotAngle & (1 << contactBallIndex)) != 0) {
            // Whether contactPair[0].target is the expected joint node decides requiredPocketUsed versus
            // wrongPocketUsed, which judgeStageShot later reads when no targets remain.
            if ((trickShotStage == 14 && contactPair[0].target == slotBalls[2]) ||
                    (trickShotStage == 2 && contactPair[0].target != slotBalls[0] && contactPair[0].target != slotBalls[1]))
                requiredPocketUsed = true;
            else
                wrongPocketUsed = true;
        }

        if (stackTop == 2 && contactBallIndex == 0) {
            stateFlags |= 0x0200;
            stateFlags |= 0x0010;
            enterRuleState(-1);
        } else if (stackTop == 128 && contactBallIndex == 0) {
            stateFlags |= 0x1200;
            stateFlags |= 0x0010;
            enterRuleState(-1);
        } else {
            // When pocketCount is -1, every bit is set, so the mask tests never fail.
            if (stackTop == 1 && pocketCount != 15 && ((pocketCount & (1 << contactBallIndex)) == 0 || (pocketCount & (1 << contactOtherIndex)) == 0)) {
                stateFlags |= 0x0200;
                stateFlags |= 0x0010;
                enterRuleState(-1);
            }
        }
    }

    private static void enterStageShot() {
        requiredPocketUsed = false;
        wrongPocketUsed = false;
        stateFlags = 0;
    }


    /**
     * A mask of 0x78 matches any of stackTop values 8, 16, 32 or 64. The same test picks out that
     * group in every rule handler below.
     */
    private void judgeNoCushionStage() {
    	if (contactPair == null) {
    		stateFlags |= 0x210;
    		enterRuleState(-1);
    	} else if ((stackTop & 0x78) != 0) {
    		stateFlags |= 0x200;
    		stateFlags |= 0x10;
    		enterRuleState(-1);
    	} else if (stackTop == 2) {
    		if (contactBallIndex == 0) {
    			stateFlags |= 0x10;
    			enterRuleState(-1);
    		} else {
    			enterRuleState(20);
    		}
    	} else if (stackTop == 128 && contactBallIndex == 0) {
    		stateFlags |= 0x1210;
    		enterRuleState(-1);
    	}
    }

    private void resetStateFlags() {
    	stateFlags = 0;
    	enterLag();
    }

    private void judgeNoCushionStagePot() {
    	if (contactPair == null) {
    		// Flag 8 needs all seven listed slots to be potted. Each of these slots must be
    		// non-null whenever contactPair is null.
    		if (rackBalls[2].potted && rackBalls[3].potted && rackBalls[4].potted && rackBalls[6].potted && rackBalls[9].potted && rackBalls[10].potted && rackBalls[11].potted) {
    			stateFlags |= 8;
    		}
    		enterRuleState(-1);
    	} else if ((stackTop & 0x78) != 0) {
    		stateFlags |= 0x210;
    		enterRuleState(-1);
    	} else if (stackTop == 2 && contactBallIndex == 0) {
    		stateFlags |= 0x10;
    		enterRuleState(-1);
    	}
    }

    private void judgeLag() {
    	if (contactPair == null) {
    		if (lagCushionHits >= 1 && lagCushionHits < 4) {
    			if (ghostBallPlaced) {
    				stateFlags &= ~0x800;
    				if (eightBall.actor.posY > cueBall.actor.posY) {
    					stateFlags |= 0x60a;
    				} else if (eightBall.actor.posY < cueBall.actor.posY) {
    					stateFlags |= 0x608;
    				} else {
    					stateFlags |= 0xe22;
    				}
    			} else {
    				stateFlags |= 0x802;
    			}
    			enterRuleState(-1);
    		} else {
    			stateFlags |= 0x60a;
    			stateFlags &= ~0x800;
    			enterRuleState(-1);
    		}
    	} else if ((stackTop & 0x78) != 0 && contactBallIndex == 0) {
    		++lagCushionHits;
    	}
    }

    private static void enterLag() {
    	lagCushionHits = 0;
    	stateFlags |= 0x2000;
    }

    private void judgeBreakOffTable() {
    	if (contactPair == null) {
    		stateFlags |= 0x41642;
    		enterRuleState(-1);
    	} else if (stackTop == 2 && contactBallIndex == 8) {
    		stateFlags |= 0x10;
    		enterRuleState(-1);
    	}
    }

    private void judgeOpenTableScratch() {
    	if (contactPair == null) {
    		stateFlags |= 0x40042;
    		if (ruleSet == 1) {
    			stateFlags &= ~0x10000;
    		}
    		enterRuleState(-1);
    	} else if (stackTop == 2 && contactBallIndex == 8) {
    		// This assignment replaces every flag bit, unlike the |= used in the other handlers.
    		stateFlags = 16;
    		enterRuleState(-1);
    	}
    }

    private static void enterOpenTable() {
    	animStep = 0;
    	stateFlags |= 0x2000;
    	firstContactMade = false;
    	// ballMask holds four ints per player (eight in all), so activePlayer must
    	// be 0 or 1.
    	ballMask[(activePlayer << 2) + 0] = 65278;
    }

    private void judgeOpenTableCueOffTable() {
    	if (contactPair == null) {
    		stateFlags |= 0x9642;
    		enterRuleState(-1);
    	} else if (stackTop == 2 && contactBallIndex == 8) {
    		declareRerack();
    	}
    }

    private void judgeBreakPot() {
    	if (contactPair == null) {
    		if (countBreakBalls() < 4 && ruleSet != 1) {
    			stateFlags |= 0x603;
    		} else if (ruleSet == 2) {
    			stateFlags |= 0x20000;
    		}
    		enterRuleState(-1);
    		return;
    	}
    	if ((stackTop & 0x78) != 0) {
    		if (ruleSet == 1) {
    			// In mode 1 this counts events by shifting in another low 1 bit. Other modes set
    			// the bit numbered contactBallIndex instead.
    			animStep <<= 1;
    			animStep |= 1;
    		} else {
    			animStep |= 1 << contactBallIndex;
    		}
    	}
        if (stackTop != 2) return;
        if (contactBallIndex == 0) {
            if (visitShotsLeft == 2) {
                --visitShotsLeft;
            }
            enterRuleState(3);
            return;
        }
        if (ruleSet != 2) {
            if (contactBallIndex == 8) {
                declareRerack();
                return;
            }
        }
        // This sets all 20 low bits at once.
        animStep |= 0xFFFFF;
    }

    private void judgeBreakScratch() {
    	if (contactPair == null) {
    		int cushionBalls = countBreakBalls();
    		if (ruleSet == 1) {
    			if (cushionBalls < 2) {
    				stateFlags |= 0x40643;
    			} else {
    				stateFlags |= 0x42;
    			}
    		} else if (cushionBalls < 4) {
    			stateFlags |= 0x643;
    		} else {
    			stateFlags |= 0x42;
    		}
    		enterRuleState(-1);
    		return;
    	}
    	if ((stackTop & 0x78) != 0) {
    		if (ruleSet == 1) {
    			animStep <<= 1;
    			animStep |= 1;
    		} else {
    			animStep |= 1 << contactBallIndex;
    		}
    	}
        if (stackTop != 2) return;
        if (contactBallIndex == 8) {
            declareRerack();
            return;
        }
        if (contactBallIndex != 0) {
        	animStep |= 0xFFFFF;
        }
    }

    private void judgeOpenTablePot() {
    	if (contactPair == null) {
    		if (collisionPending && visitShotsLeft == 1) {
    			stateFlags &= ~0x80;
    			stateFlags |= 0x44202;
    		}
    		enterRuleState(-1);
    	} else if (stackTop == 2) {
    		if (contactBallIndex == 0) {
    			stateFlags &= ~0x80;
    			stateFlags |= 2;
    			if (visitShotsLeft == 2) {
    				--visitShotsLeft;
    			}
    			enterRuleState(8);
    		} else if (contactBallIndex == 8) {
    			stateFlags |= 0x10;
    			enterRuleState(-1);
    		}
    	}
    }

    private void judgeOpenTable() {
    	if (contactPair == null) {
    		if (ruleSet == 1 && (stateFlags & 0x40000) != 0) {
    			stateFlags |= 0x44000;
    		}
    		if (animStep == 0 && visitShotsLeft == 1) {
    			stateFlags |= 0x44200;
    		}
    		stateFlags |= 2;
    		enterRuleState(-1);
    		return;
    	}
    	if ((stackTop & 0x78) != 0) {
    		animStep |= 1 << contactBallIndex;
    	}
    	if (stackTop == 2) {
    		if (contactBallIndex == 0) {
    			if (visitShotsLeft == 2) {
    				--visitShotsLeft;
    			}
    			enterRuleState(8);
    		} else if (contactBallIndex == 8) {
    			stateFlags |= 0x10;
    			enterRuleState(-1);
    		} else {
    			if (ruleSet == 0) {
    				// The shift binds before &, so this holds only for contactBallIndex 9 to 15.
    				if ((1 << contactBallIndex & 0xfe00) != 0) {
    					stateFlags |= 0x100;
    				}
    			} else if ((1 << contactBallIndex & 0xfe00) != 0) {
    				stateFlags |= 0x100;
    			}
    			stateFlags |= 0x80;
    			enterRuleState(7);
    		}
    	} else if (stackTop == 128) {
    		if (contactBallIndex == 0) {
    			if (visitShotsLeft == 2) {
    				--visitShotsLeft;
    			}
    			enterRuleState(9);
    		}
    	} else if (stackTop == 1) {
        	// Matches contactBallIndex and contactOtherIndex being 0 and 8 in either order.
        	if (contactBallIndex == 0 && contactOtherIndex == 8 || contactBallIndex == 8 && contactOtherIndex == 0) {
                if (!firstContactMade) {
                    firstContactMade = true;
                    if (ruleSet == 0 || ruleSet == 1) {
                        collisionPending = true;
                        stateFlags |= 0x4000;
                        enterRuleState(7);
                    }
                }
            } else if (!firstContactMade) {
                animStep = 0;
                firstContactMade = true;
                firstBallHit = contactBallIndex;
                if (firstBallHit == 0) {
                    firstBallHit = contactOtherIndex;
                }
            }
    	}
    }

    private void judgeBreak() {
    	if (ruleSet == 1 && canShoot) {
    		if (visitShotsLeft == 2) {
    			--visitShotsLeft;
    		}
    		stateFlags |= 0x50602;
    	}
    	if (contactPair == null) {
    		int cushionBalls = countBreakBalls();
    		if (ruleSet == 1) {
    			if (cushionBalls < 2) {
    				if (firstContactMade) {
    					stateFlags |= 1;
    				} else {
    					stateFlags |= 0x8000;
    				}
    				stateFlags |= 0x40600;
    				if (visitShotsLeft == 2) {
    					--visitShotsLeft;
    				}
    			}
    		} else if (cushionBalls < 4) {
    			if (firstContactMade) {
    				stateFlags |= 1;
    			} else {
    				stateFlags |= 0x8000;
    			}
    			stateFlags |= 0x600;
    		}
    		stateFlags |= 2;
    		enterRuleState(-1);
    		return;
    	}
    	if ((stackTop & 0x78) != 0) {
    		if (ruleSet == 1) {
    			animStep <<= 1;
    			animStep |= 1;
    		} else {
    			animStep |= 1 << contactBallIndex;
    		}
    	}
        if (stackTop == 2) {
            if (contactBallIndex == 0) {
                if (visitShotsLeft == 2) {
                    --visitShotsLeft;
                }
                enterRuleState(3);
            } else if (ruleSet != 2 && contactBallIndex == 8) {
                declareRerack();
            } else {
                animStep |= 0xFFFFF;
                enterRuleState(2);
            }
        } else if (stackTop == 128) {
            if (visitShotsLeft == 2) {
                --visitShotsLeft;
            }
            enterRuleState(4);
        } else if (stackTop == 1) {
            if (ruleSet == 2) {
                if (!firstContactMade) {
                    firstContactMade = true;
                    firstBallHit = contactBallIndex;
                    if (firstBallHit == 0) {
                        firstBallHit = contactOtherIndex;
                    }
                    // In mode 2, collisionPending is true only when the chosen index matches targetBallIndex.
                    collisionPending = firstBallHit == targetBallIndex;
                }
            } else {
                firstContactMade = true;
            }
        }
    }

    private void enterBreak() {
    	enterLag();
    	firstContactMade = false;
    	animStep = 0;
    }

    private static void loadCpuProfiles() {
    	int offset = 0;
    	byte[] data = getResourceBytes(17);
    	// Each level takes 8 scaled ints, 4 plain ints and 2 bytes, 50 bytes in all. Because
    	// offset only moves forward, the column order fixes the file layout.
    	cpuProfiles = new int[126];
    	// 9 levels of 14 values: scaled percentages, fixed-point values and a trailing byte
    	for (int profile = 0; profile < 9; profile++) {
    		for (int column = 0; column < 14; column++) {
    			if (column <= 6) {
    				// These become 14-bit fixed point with 16384 as 1.0. A stored 50 becomes (50
    				// << 14) / 100 = 8192, which is 0.5.
    				cpuProfiles[profile * 14 + column] = (readInt32(data, offset) << 14) / 100;
    				offset += 4;
    			} else if (column == 11) {
    				cpuProfiles[profile * 14 + column] = (readInt32(data, offset) << 14) / 100;
    				offset += 4;
    			} else if (column <= 10) {
    				cpuProfiles[profile * 14 + column] = readInt32(data, offset) << 14;
    				offset += 4;
    			} else {
    				// Columns 12 and 13 are single unsigned bytes and are not scaled.
    				cpuProfiles[profile * 14 + column] = data[offset++] & 0xff;
    			}
    		}
    	}
    	initLevelTables();
    }

    /**
     * Reuses the row arrays of combinations. [0] is the ball, [1] and [2] are copied vectors, [3]
     * is the parent entry and [4] is the score cache. Returns the new index, or -1 without growing
     * the table.
     */
    private static int addCombination(Ball source, int[] targetPoint, int[] travel, int[] scoreCache, Object[] parentEntry) {
    	Object[] entry = GameCanvas.combinations[GameCanvas.combinationCount];
    	entry[0] = source;
    	if (entry[1] == null) {
    		entry[1] = new int[2];
    	}
    	if (targetPoint != null) {
    		GameCanvas.copyVectorInto((int[])entry[1], targetPoint);
    	} else {
    		GameCanvas.setVector((int[])entry[1], 0, 0);
    	}
    	if (entry[2] == null) {
    		entry[2] = new int[2];
    	}
    	if (travel != null) {
    		GameCanvas.copyVectorInto((int[])entry[2], travel);
    	} else {
    		GameCanvas.setVector((int[])entry[2], 0, 0);
    	}
    	entry[4] = scoreCache;
    	// An entry that is its own parent would make the parent walks below loop forever. Slots 0,
    	// 1, 2 and 4 have already been overwritten by this point.
    	if (entry == parentEntry) {
    		System.out.println("Serious Issue, Infinite loop in add combination");
    		return -1;
    	}
    	entry[3] = parentEntry;
    	return GameCanvas.combinationCount++;
    }

    /**
     * sequenceTable stores triples of combination index, score and weight. Its 24 ints hold at most 8
     * sequences.
     */
    private static int addSequenceEntry(int entryIndex) {
    	GameCanvas.sequenceTable[GameCanvas.sequenceTableCount * 3 + 0] = entryIndex;
    	return GameCanvas.sequenceTableCount++;
    }

    /**
     * Fills the cache in [4] recursively up the parent chain, which must end at an entry whose [4]
     * is already set. The cache holds [0] score, [1] summed length and [2] required force.
     */
    private static int computeCombinationScore(Object[] entry) {
    	if (entry[4] != null) {
    		return ((int[])entry[4])[0];
    	}
    	int[] scoreCache = new int[4];
    	entry[4] = scoreCache;
    	Object[] parentEntry = (Object[])entry[3];
    	scoreCache[0] = GameCanvas.computeCombinationScore(parentEntry);
    	// A zero score is cached as well, so later calls return 0 without recomputing.
    	if (scoreCache[0] == 0) {
    		return scoreCache[0] = 0;
    	}
    	int[] parentCache = (int[])parentEntry[4];
    	int[] travel = GameCanvas.copyVector((int[])entry[2]);
    	Ball parentBall = (Ball)parentEntry[0];
    	int[] parentTravel = GameCanvas.copyVector((int[])parentEntry[2]);
    	scoreCache[1] = GameCanvas.vectorLength(travel);
    	scoreCache[2] = parentCache[2];
    	GameCanvas.normalizeVector(travel);
    	GameCanvas.normalizeVector(parentTravel);
    	int dot = 16384;
    	if (parentBall.kind == 8) {
    		// Dividing by 8192, which is 0.5, doubles the force. For example, 1000 becomes 2000.
    		scoreCache[2] = (int)(((long)parentCache[2] << 28) / 8192L >> 14);
    	} else if (parentBall.kind == 1) {
    		if (parentTravel[0] != 0 || parentTravel[1] != 0) {
    			dot = GameCanvas.dotVector(travel, parentTravel);
    		}
    		// A non-positive dot product means a turn of 90 degrees or more, which scores 0.
    		if (dot <= 0) {
    			return scoreCache[0] = 0;
    		}
    		// Dividing by the cosine raises the force needed for sharper angles, and the score is
    		// scaled by the same cosine.
    		scoreCache[2] = (int)(((long)scoreCache[2] << 28) / dot >> 14);
    		scoreCache[0] = GameCanvas.fixedMul(parentCache[0], dot);
    	}
    	scoreCache[2] = Ball.applyFriction(scoreCache[2], scoreCache[1]);
    	scoreCache[1] += parentCache[1];
    	// Any entry whose required force exceeds this limit scores 0.
    	if (scoreCache[2] > GameCanvas.fixedMul(16384, 32768)) {
    		scoreCache[0] = 0;
    	}
    	entry[4] = scoreCache;
    	return scoreCache[0];
    }

    /**
     * Returns score times weight, or 0 when the sequence is rejected. Either way, slots +1 and +2
     * are left holding the computed values.
     */
    private int evaluateSequence(int seqIndex) {
    	int slot = seqIndex * 3;
    	Object[] entry = GameCanvas.combinations[GameCanvas.sequenceTable[slot + 0]];
    	Object[] parentEntry = (Object[])entry[3];
    	Ball sourceBall = (Ball)parentEntry[0];
    	GameCanvas.sequenceTable[slot + 1] = GameCanvas.computeCombinationScore(entry);
    	if (GameCanvas.sequenceTable[slot + 1] == 0) {
    		GameCanvas.sequenceTable[slot + 2] = 0;
    		return 0;
    	}
    	// Column 6 of the current level is the minimum score a sequence needs.
    	if (GameCanvas.sequenceTable[slot + 1] < GameCanvas.cpuProfiles[GameCanvas.playerCharacters[GameCanvas.activePlayer] * 14 + 6]) {
    		GameCanvas.sequenceTable[slot + 2] = 0;
    		return 0;
    	}
    	int banked = 0;
    	int parentLinks = -1;
    	int totalLength = 0;
    	Object[] chainEntry = GameCanvas.combinations[GameCanvas.sequenceTable[slot + 0]];
    	GameCanvas.cameraX2 = 0;
    	while (chainEntry != null) {
    		Ball curBall = (Ball)chainEntry[0];
    		totalLength += GameCanvas.vectorLength((int[])chainEntry[2]);
    		// This starts at -1, so it ends up one less than the number of links in the chain.
    		++parentLinks;
    		if (curBall.kind == 8) {
    			banked = 1;
    		}
    		if (sourceBall != null && curBall != null) {
    			if (curBall.kind != 1) {
    				onCollision(sourceBall, curBall);
    				curBall = sourceBall;
    			} else {
    				onCollision(curBall, sourceBall);
    			}
    		}
    		sourceBall = curBall;
    		chainEntry = (Object[])chainEntry[3];
    	}
    	this.onShotEnd();
    	// weight of the plan, scaled down by the current state flags
    	GameCanvas.sequenceTable[slot + 2] = 16384;
    	// Weight starts at 1.0. Flag 8 multiplies it by 4, and otherwise each flag that is set
    	// halves or quarters it.
    	if ((stateFlags & 8) != 0) {
    		GameCanvas.sequenceTable[slot + 2] <<= 2;
    	} else {
    		if ((stateFlags & 0x40) != 0) {
    			GameCanvas.sequenceTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 0x2000) == 0 && ruleSet != 2) {
    			GameCanvas.sequenceTable[slot + 2] >>= 1;
    		} else if ((stateFlags & 0x2000) == 0 && (stateFlags & 0x20000) == 0 && ruleSet == 2) {
    			GameCanvas.sequenceTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 0x40000) != 0 || (stateFlags & 0x4000) != 0) {
    			GameCanvas.sequenceTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 2) != 0) {
    			GameCanvas.sequenceTable[slot + 2] >>= 1;
    		}
    		if ((stateFlags & 0x20) != 0) {
    			GameCanvas.sequenceTable[slot + 2] >>= 2;
    		} else if ((stateFlags & 0x10) != 0) {
    			GameCanvas.sequenceTable[slot + 2] = 0;
    			return 0;
    		}
    	}
    	if (banked != 0) {
    		GameCanvas.sequenceTable[slot + 1] = GameCanvas.fixedMul(GameCanvas.sequenceTable[slot + 1], 8192);
    	}
    	if (totalLength > 0) {
    		// The divisor 41943040 is 2560 in this fixed point, so the factor is 1 - length/2560.
    		// A total length of 640 gives 0.75, and lengths beyond 2560 make the factor negative.
    		GameCanvas.sequenceTable[slot + 1] = GameCanvas.fixedMul(GameCanvas.sequenceTable[slot + 1], 16384 - (int)(((long)totalLength << 28) / 41943040L >> 14));
    	}
    	if (parentLinks > 1) {
    		// 2^42 / ((parentLinks - 1) << 14) >> 14 works out to 1/(parentLinks - 1). A parentLinks of
    		// 3 halves the score.
    		GameCanvas.sequenceTable[slot + 1] = GameCanvas.fixedMul(GameCanvas.sequenceTable[slot + 1], (int)(0x40000000000L / (parentLinks - 1 << 14) >> 14));
    	}
    	return GameCanvas.fixedMul(GameCanvas.sequenceTable[slot + 1], GameCanvas.sequenceTable[slot + 2]);
    }

    private static void aimAlongSequence(int seqIndex) {
        Object[] entry = GameCanvas.combinations[GameCanvas.sequenceTable[seqIndex * 3 + 0]];
        int[] scoreCache = (int[])entry[4];

        if (GameCanvas.ballInHand) {
            Object[] parent;
            if ((parent = (Object[])entry[3]) != null) {
                Ball parentBall = (Ball)parent[0];
                GameCanvas.setVector(GameCanvas.aimVector, parentBall.posX - GameCanvas.cueBall.posX, parentBall.posY - GameCanvas.cueBall.posY);
            } else {
                GameCanvas.copyVectorInto(GameCanvas.aimVector, (int[])entry[2]);
            }
        } else {
            GameCanvas.copyVectorInto(GameCanvas.aimVector, (int[])entry[2]);
        }

        int maxAngle;
        if ((maxAngle = GameCanvas.cpuProfiles[GameCanvas.playerCharacters[GameCanvas.activePlayer] * 14 + 11]) != 0) {
            // The random offset lies between -maxAngle + 2 and maxAngle. When maxAngle is 1, the
            // offset is always 1.
            int angleOffset = maxAngle - (GameCanvas.random.nextInt() & 0xFFFFFF) % ((maxAngle << 1) - 1);
            GameCanvas.rotateVector(GameCanvas.aimVector, angleOffset);
        }

        // Entry [4] is the score array, so [2] is the required force.
        GameCanvas.cuePower = GameCanvas.clampForce(scoreCache[2]);
        GameCanvas.setVector(GameCanvas.spinOffset, 0, 0);
        GameCanvas.fadeIn = false;
    }

    /**
     * ball.snapshot.speed stays 1 only for the duration of the checks. A result of 1016 or more is treated
     * as a pass.
     */
    private static boolean isPathClear(Ball ball) {
        ball.snapshot.speed = 1;
        int hitTime;
        if (Math.abs(ball.snapshot.velocity[1]) <= 1769472) {
            hitTime = Ball.findEarliestCollision(Ball.ballCopies, 1024, false, true, false);
        } else {
            // long vertical moves are checked in two halves
            GameCanvas.setVector(ball.snapshot.velocity, ball.snapshot.velocity[0] >> 1, ball.snapshot.velocity[1] >> 1);
            // The second half is tested from the midpoint, and only when the first half passes.
            // Position is then restored to the ball's own coordinates.
            if ((hitTime = Ball.findEarliestCollision(Ball.ballCopies, 1024, false, true, false)) >= 1016) {
                ball.snapshot.setPosition(ball.snapshot.posX + ball.snapshot.velocity[0], ball.snapshot.posY + ball.snapshot.velocity[1]);
                hitTime = Ball.findEarliestCollision(Ball.ballCopies, 1024, false, true, false);
                ball.snapshot.setPosition(ball.posX, ball.posY);
            }
            // Halving and then doubling clears the lowest bit of each component.
            GameCanvas.setVector(ball.snapshot.velocity, ball.snapshot.velocity[0] << 1, ball.snapshot.velocity[1] << 1);
        }

        ball.snapshot.speed = 0;
        return hitTime >= 1016;
    }

    /**
     * Plans a direct move toward the point in entry [1].
     */
    private void planSingleMove(Ball ball, Object[] parentEntry) {
        ball.snapshot.posX = ball.posX;
        ball.snapshot.posY = ball.posY;
        ball.snapshot.velocity[0] = 0;
        ball.snapshot.velocity[1] = 0;
        int[] destVector = (int[])parentEntry[1];
        GameCanvas.setVector(ball.snapshot.velocity, destVector[0] - ball.snapshot.posX, destVector[1] - ball.snapshot.posY);
        int entryIndex;
        if (GameCanvas.isPathClear(ball)) {
            entryIndex = GameCanvas.addCombination(ball, null, ball.snapshot.velocity, null, parentEntry);
            if (ball == cueBall) {
                int seqIndex = GameCanvas.addSequenceEntry(entryIndex);
                if ((entryIndex = this.evaluateSequence(seqIndex)) != 0) {
                    if (bestScore < entryIndex) {
                        bestScore = entryIndex;
                        bestMove = seqIndex;
                    }
                } else {
                    // Only the entry just added is popped, so it must still be last in both
                    // tables.
                    --GameCanvas.sequenceTableCount;
                    --GameCanvas.combinationCount;
                }
            } else {
                int[] aimPoint = (int[])GameCanvas.combinations[entryIndex][1];
                aimPoint[0] = ball.snapshot.velocity[0];
                aimPoint[1] = ball.snapshot.velocity[1];
                GameCanvas.normalizeVector(aimPoint);
                // This places a point 11 units behind the start, opposite the move. The entry is
                // dropped if that point lies outside the walls.
                GameCanvas.scaleVector(aimPoint, -180224);
                aimPoint[0] = ball.snapshot.posX + aimPoint[0];
                aimPoint[1] = ball.snapshot.posY + aimPoint[1];
                if (aimPoint[0] < 663552 || aimPoint[0] > 2908160 || aimPoint[1] < -4825088 || aimPoint[1] > -401408) {
                    --GameCanvas.combinationCount;
                }
            }
        }
        ball.snapshot.velocity[0] = 0;
        ball.snapshot.velocity[1] = 0;
    }

    /**
     * Each bank shot adds a bank-point entry, parented to the target, and then a ball entry
     * parented to the bank point.
     */
    private void planBankShots(Ball ball, Object[] parentEntry) {
    	ball.snapshot.posX = ball.posX;
    	ball.snapshot.posY = ball.posY;
    	ball.snapshot.velocity[0] = 0;
    	ball.snapshot.velocity[1] = 0;
    	int[] endPos = (int[])parentEntry[1];
    	if (endPos[0] >= 663552 && endPos[0] <= 2908160 && endPos[1] >= -4825088 && endPos[1] <= -401408) {
    		int[] bankPoint = new int[2];
    		// bank shots: aim at the mirror point on each of the four walls
    		for (int side = 0; side < 4; ++side) {
    			// Each bank shot adds two entries, and combinations has 60 rows.
    			if (GameCanvas.combinationCount >= GameCanvas.combinations.length - 2) {
    				ball.snapshot.velocity[0] = 0;
    				ball.snapshot.velocity[1] = 0;
    				return;
    			}
    			ball.snapshot.setPosition(ball.posX, ball.posY);
    			switch (side) {
    				case 0: {
    					int dy = endPos[1] - ball.snapshot.posY;
    					// Mirror rule: the bank point splits dy in the ratio of the two distances
    					// to the wall. With a ball 10 from the wall and a target 30 from it, the
    					// bank point lies a quarter of the way along dy.
    					int toWall = 663552 - ball.snapshot.posX;
    					int total = toWall + 663552 - endPos[0];
    					bankPoint[0] = 663552;
    					bankPoint[1] = ball.snapshot.posY + GameCanvas.fixedMul(dy, (int)(((long)toWall << 28) / total >> 14));
    					break;
    				}
    				case 1: {
    					int dx = endPos[0] - ball.snapshot.posX;
    					int toWall = -401408 - ball.snapshot.posY;
    					int total = toWall - 401408 - endPos[1];
    					bankPoint[0] = ball.snapshot.posX + GameCanvas.fixedMul(dx, (int)(((long)toWall << 28) / total >> 14));
    					bankPoint[1] = -401408;
    					break;
    				}
    				case 2: {
    					int dy = endPos[1] - ball.snapshot.posY;
    					int toWall = 2908160 - ball.snapshot.posX;
    					int total = toWall + 2908160 - endPos[0];
    					bankPoint[0] = 2908160;
    					bankPoint[1] = ball.snapshot.posY + GameCanvas.fixedMul(dy, (int)(((long)toWall << 28) / total >> 14));
    					break;
    				}
    				case 3: {
    					int dx = endPos[0] - ball.snapshot.posX;
    					int toWall = -4825088 - ball.snapshot.posY;
    					int total = toWall + (-4825088 - endPos[1]);
    					bankPoint[0] = ball.snapshot.posX + GameCanvas.fixedMul(dx, (int)(((long)toWall << 28) / total >> 14));
    					bankPoint[1] = -4825088;
    					break;
    				}
    				default:
    					break;
    			}
    			// bank points on the side walls must avoid the corners and the middle gap
    			if (side != 0 && side != 2
    					|| bankPoint[1] <= -442368 && (bankPoint[1] >= -2523136 || bankPoint[1] <= -2785280) && bankPoint[1] >= -4849664) {
    				if (side != 1 && side != 3 || bankPoint[0] >= 737280 && bankPoint[0] <= 2883584) {
    					if (bankPoint[0] >= 663552 && bankPoint[0] <= 2908160 && bankPoint[1] >= -4825088 && bankPoint[1] <= -401408) {
    						GameCanvas.setVector(ball.snapshot.velocity, bankPoint[0] - ball.snapshot.posX, bankPoint[1] - ball.snapshot.posY);
    						if (bankPoint[0] > 573440 && bankPoint[0] < 2998272 && bankPoint[1] > -4915200 && bankPoint[1] < -311296 && GameCanvas.isPathClear(ball)) {
    							ball.snapshot.setPosition(bankPoint[0], bankPoint[1]);
    							GameCanvas.setVector(ball.snapshot.velocity, endPos[0] - bankPoint[0], endPos[1] - bankPoint[1]);
    							if (GameCanvas.isPathClear(ball)) {
    								// isPathClear can leave the snapshot at the ball's own position,
    								// so the bank point is set again before the entry is recorded.
    								ball.snapshot.setPosition(bankPoint[0], bankPoint[1]);
    								GameCanvas.setVector(ball.snapshot.velocity, endPos[0] - bankPoint[0], endPos[1] - bankPoint[1]);
    								int bankEntry = GameCanvas.addCombination(Ball.cushions, bankPoint, ball.snapshot.velocity, null, parentEntry);
    								ball.snapshot.setPosition(ball.posX, ball.posY);
    								GameCanvas.setVector(ball.snapshot.velocity, bankPoint[0] - ball.snapshot.posX, bankPoint[1] - ball.snapshot.posY);
    								int ballEntry = GameCanvas.addCombination(ball, null, ball.snapshot.velocity, null, GameCanvas.combinations[bankEntry]);
    								// When the queue already holds 8 sequences, the player's shot
    								// takes the same bounds check as other balls.
    								if (ball == cueBall && GameCanvas.sequenceTableCount < 8) {
    									int seqIndex = GameCanvas.addSequenceEntry(ballEntry);
    									int sequenceScore;
    									if ((sequenceScore = this.evaluateSequence(seqIndex)) != 0) {
    										if (GameCanvas.bestScore < sequenceScore) {
    											GameCanvas.bestScore = sequenceScore;
    											GameCanvas.bestMove = seqIndex;
    										}
    										continue;
    									}
    									--GameCanvas.sequenceTableCount;
    								} else {
    									int[] aimPoint = (int[])GameCanvas.combinations[ballEntry][1];
    									GameCanvas.setVector(ball.snapshot.velocity, bankPoint[0] - ball.snapshot.posX, bankPoint[1] - ball.snapshot.posY);
    									ball.snapshot.posX = ball.posX;
    									ball.snapshot.posY = ball.posY;
    									GameCanvas.copyVectorInto(aimPoint, ball.snapshot.velocity);
    									GameCanvas.normalizeVector(aimPoint);
    									GameCanvas.scaleVector(aimPoint, -180224);
    									GameCanvas.setVector(aimPoint, ball.snapshot.posX + aimPoint[0], ball.snapshot.posY + aimPoint[1]);
    									if (aimPoint[0] >= 663552 && aimPoint[0] <= 2908160 && aimPoint[1] >= -4825088 && aimPoint[1] <= -401408) {
    										continue;
    									}
    								}
    								// This drops both entries added for this side, which must be
    								// the last two in the table.
    								GameCanvas.combinationCount -= 2;
    							}
    						}
    					} else {
    						GameCanvas.setVector(ball.snapshot.velocity, 0, 0);
    					}
    				} else {
    					GameCanvas.setVector(ball.snapshot.velocity, 0, 0);
    				}
    			} else {
    				GameCanvas.setVector(ball.snapshot.velocity, 0, 0);
    			}
    		}
    		ball.snapshot.posX = ball.posX;
    		ball.snapshot.posY = ball.posY;
    		GameCanvas.setVector(ball.snapshot.velocity, 0, 0);
    		return;
    	}
    }


	private static int clampForce(int force) {
		int power;
		// The random term is 0..1023 shifted to a fraction from 0 up to just under 1.0 (0 to
		// 16368), scaled by profile entry 5. A negative result becomes 819 (about 0.05), and
		// anything above 1.0 is capped at 16384.
		if ((power = fixedMul(force, cpuProfiles[playerCharacters[activePlayer]*14+2]) + fixedMul(cpuProfiles[playerCharacters[activePlayer]*14+5], (random.nextInt()&0x3ff)<<14>>10)) < 0) {
			power = 819;
		} else if (power > 16384) {
			power = 16384;
		}
		return power;
	}

	/**
	 * Rebuilds level 0 of the move list from every pocket. It restarts the list at index 0, so it
	 * must run before startAiSearch or startAiAiming, which append after combinationRanges[0][1].
	 */
	private static void resetTargetsToPockets() {
		int lastIndex = 0;
		int[] rootScore = { 16384, 0, 1638, 16384 };
		combinationCount = 0;
		for (Ball pocket = Ball.pockets; pocket != null; pocket = pocket.next)
			lastIndex = addCombination(pocket, pocket.segmentStart, null, rootScore, null);
		combinationRanges[0][0] = 0;
		combinationRanges[0][1] = lastIndex;
	}

	/**
	 * Level 0 gets five targets for the matching ball: its centre and points 5.5 units (90112) to
	 * each side. Only the first ball with that index is used.
	 */
	private static void resetTargetsToBall(int ballIndex) {
		int lastIndex = 0;
		int[] rootScore = { 16384, 0, 1638, 16384 };
		combinationCount = 0;
		for (currentBall = Ball.balls; currentBall != null; currentBall = currentBall.next) {
			if (currentBall.index != ballIndex)
				continue;
			int[] target = newVector(currentBall.posX, currentBall.posY);
			addCombination(currentBall, target, null, rootScore, null);
			target[0] = currentBall.posX + 90112;
			target[1] = currentBall.posY;
			addCombination(currentBall, target, null, rootScore, null);
			target[0] = currentBall.posX - 90112;
			target[1] = currentBall.posY;
			addCombination(currentBall, target, null, rootScore, null);
			target[0] = currentBall.posX;
			target[1] = currentBall.posY + 90112;
			addCombination(currentBall, target, null, rootScore, null);
			target[0] = currentBall.posX;
			target[1] = currentBall.posY - 90112;
			lastIndex = addCombination(currentBall, target, null, rootScore, null);
			break;
		}
		combinationRanges[0][0] = 0;
		combinationRanges[0][1] = lastIndex;
	}

	private static void loadTables() {
		pocketPositions = new int[5][];
		pocketPositions[0] = appendValue(pocketPositions[0], 33);
		pocketPositions[1] = appendValue(pocketPositions[1], 31);
		pocketPositions[2] = appendValue(pocketPositions[2], 28);
		pocketPositions[3] = appendValue(pocketPositions[3], 32);
		pocketPositions[4] = appendValue(pocketPositions[4], 26);
		trickShotLayouts = appendValue(trickShotLayouts, 34);

		if (pottedOrder == null)
			pottedOrder = new byte[trickShotLayouts.length];

		if (layoutRects == null) {
			loadResource(22);
			loadResources(-1);
			byte[] rsc = getResourceBytes(22);
			layoutRects = new int[8][4];
			int offset = 0;
			// 8 rows of 4 big-endian ints are 4 bytes each, so the resource must hold at least 128
			// bytes.
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 4; j++) {
					layoutRects[i][j] = readInt32(rsc, offset);
					offset += 4;
				}
			}
			// Free resource
			freeResource(22);
			loadResources(-1);
		}
	}

	private void planCueShots(int level, boolean bank) {
		if (combinationRanges[level][0] != 0) {
			// combinations holds 60 entries and sequenceTableCount is capped at 8, so appending stops at
			// either limit.
			for (int k = combinationRanges[level][0]; k <= combinationRanges[level][1] && combinationCount < combinations.length && sequenceTableCount < 8; k++) {
				Object[] entry;
				Ball targetBall;
				if ((targetBall = (Ball) (entry = combinations[k])[0]).kind == 1) {
					// ballMask keeps 4 ints per player. Slot 1 lists allowed balls by bit index,
					// and balls not in it are skipped.
					if ((ballMask[(activePlayer<<2)+1] & 1<<targetBall.index) == 0)
						continue;
				}
				if (entry[0] != Ball.cushions) {
					if (bank)
						planBankShots(cueBall, entry);
					else
						planSingleMove(cueBall, entry);
				}
			}
		}
		// The stage advances even when the range is empty (start 0), so runSearch never stalls on
		// an empty level.
		animPhase++;
		stackTop = 0;
	}

	/**
	 * Processes one source entry of sourceLevel per call, selected by stackTop. The new entries are
	 * appended to level. A range start of 0 means empty, except for level 0, which
	 * really starts at 0.
	 */
	private void searchMoves(int level, int sourceLevel, boolean bank) {
		if (stackTop == 0)
			combinationRanges[level][0] = combinationCount;

		int sourceIndex = stackTop + combinationRanges[sourceLevel][0];

		if (combinationRanges[sourceLevel][0] != 0 || sourceLevel == 0) {
			Object[] sourceEntry = combinations[sourceIndex];
			int mask = 1;
			for (currentBall = Ball.balls; currentBall != null; currentBall = currentBall.next) {
				// The mask is shifted before use, so the first ball maps to bit 1.
				// bonusCount collects balls excluded for the whole level.
				mask <<= 1;
				int ballIndex = currentBall.index;
				// Skip balls already used, the source ball and (on the first level) the cue ball
				if (!currentBall.potted && (mask & bonusCount) == 0 && currentBall != sourceEntry[0]
						&& (sourceLevel != 0 || ballIndex != 0) || searchAllBalls) {
					switch (cpuRuleSet) {
					case 0:
					case 1: {
						Ball sourceBall;
						if ((sourceBall = (Ball) sourceEntry[0]).kind == 1) {
							if (ballIndex == 0 && (ballMask[(activePlayer<<2)+1] & 1<<sourceBall.index) != 0) {
								bonusCount |= mask;
								continue;
							}
						}
						if (sourceLevel == 0 && (ballMask[(activePlayer<<2)+0] & 1<<ballIndex) == 0) {
							bonusCount |= mask;
							continue;
						}
					} break;
					case 2: {
						Ball sourceBall;
						if ((sourceBall = (Ball) sourceEntry[0]).kind == 1) {
							// Under rule set 2 the cue ball may only be aimed at the ball whose index equals
							// targetBallIndex.
							if (ballIndex == 0 && sourceBall.index != targetBallIndex)
								continue;
						}
					} break;
					default:
						System.err.println("WARNING: Set of rules not taken in charge by AI.");
						break;
					}

					if (combinationCount >= combinations.length || sequenceTableCount >= 8)
						break;

					if (bank)
						planBankShots(currentBall, sourceEntry);
					else
						planSingleMove(currentBall, sourceEntry);
				}
			}
		}
		// Prepare next one
		if (sourceIndex >= combinationRanges[sourceLevel][1]) {
			// No entries were added, so the level is marked empty with 0,0. Otherwise it ends at
			// the last appended index.
			if (combinationRanges[level][0] == combinationCount)
				combinationRanges[level][0] = combinationRanges[level][1] = 0;
			else
				combinationRanges[level][1] = combinationCount - 1;
			animPhase++;
			stackTop = 0;
			bonusCount = 0;
			return;
		}
		stackTop++;
	}

	/**
	 * steps counts only the steps that did work. Stages disabled by canBankShot or canComboShot are skipped without
	 * counting.
	 */
	private void runSearch(int steps) {
		int searchCount = 0, worked = 0;
		while (searchCount < steps) {
			worked = 0;
			switch (animPhase) {
			// Add on existing positions
			case 0:
				searchMoves(1, 0, false);
				worked++;
				break;
			case 1:
				planCueShots(1, false);
				worked++;
				break;
			case 2:
				if (canBankShot) {
					planCueShots(1, true);
					worked++;
				}
				break;
			case 3:
				if (canBankShot) {
					searchMoves(2, 0, true);
					worked++;
				}
				break;
			case 4:
				if (canBankShot) {
					planCueShots(2, false);
					worked++;
				}
				break;
			// Curves
			case 5:
				if (canComboShot) {
					searchMoves(3, 1, false);
					worked++;
				}
				break;
			case 6:
				if (canComboShot) {
					planCueShots(3, false);
					worked++;
				}
				break;
			case 7:
				if (canComboShot && canBankShot) {
					planCueShots(3, true);
					worked++;
				}
				break;
			case 8:
				if (canComboShot && canBankShot) {
					searchMoves(4, 1, true);
					worked++;
				}
				break;
			case 9:
				if (canComboShot && canBankShot) {
					planCueShots(4, false);
					worked++;
				}
				break;
			default:
				break;
			}
			searchCount += worked;
			// Reaching stage 9 ends the call. Later stages fall into default and do nothing.
			if (animPhase >= 9) {
				searchCount = steps;
				animPhase++;
			}
			if (worked == 0) {
				animPhase++;
			}
		}
	}

	// Walk back from a found move until the cue ball can be placed on a free spot
	private static void findCueBallSpot() {
		// placementCandidate is an offset into level 1; -1 means the candidates are used up.
		int levelStart = combinationRanges[1][0];
		if (levelStart == 0) {
			placementCandidate = -1;
			return;
		}
		Object[] entry;
		Ball targetBall;
		if (cpuRuleSet == 2) {
			int k = levelStart + placementCandidate;
			targetBall = (Ball) (entry = combinations[k])[0];
			if (k > combinationRanges[1][1])
				placementCandidate = -1;
			if (targetBall == null || targetBall.index != targetBallIndex || placementCandidate == -1)
				return;
		} else {
			int k;
			if ((k = levelStart + placementCandidate) > combinationRanges[1][1]) {
				placementCandidate = -1;
				return;
			}
			targetBall = (Ball) (entry = combinations[k])[0];
		}
		int[] step;
		normalizeVector(step = copyVector((int[]) entry[2]));
		// Steps backwards along the shot, 22 units (360448) at a time, until the cue ball lands on
		// a free spot.
		scaleVector(step, -360448);

		cueBall.setPosition(targetBall.posX, targetBall.posY);
		while (step != null) {
			if (placementCandidate == -1)
				return;
			cueBall.posX += step[0];
			cueBall.posY += step[1];
			// The table bounds are x 40.5..177.5 and y -24.5..-294.5. Leaving them moves on to the
			// next candidate by recursion.
			if (-cueBall.posY <= 401408 || -cueBall.posY >= 4825088 ||
					cueBall.posX <= 663552 || cueBall.posX >= 2908160) {
				placementCandidate++;
				step = null;
				findCueBallSpot();
			}
			if (!Ball.isOccupied(cueBall))
				break;
		}
	}

	// phase: 0 = enter, 1 = update, 2 = leave
	private void dispatchAction(int action, int phase, boolean focused) {
		// Action ids are 0 cue setup, 1 search, 3 aiming, 5 decision and 6 aim at target. -1 and
		// phase 2 have no handler, so the leave calls do nothing here.
		switch (action) {
		case 0:
			if (phase == 1) {
				updateCueSetup(focused);
			} else if (phase == 0) {
				computeCueAim();
			}
			break;
		case 1:
			if (phase == 1) {
				updateAiSearch(focused);
			} else if (phase == 0) {
				startAiSearch();
			}
			break;
		case 3:
			if (phase == 1) {
				updateAiAiming(focused);
			} else if (phase == 0) {
				startAiAiming();
			}
			break;
		case 5:
			if (phase == 1) {
				updateAiDecision(focused);
			}
			break;
		case 6:
			if (phase == 1) {
				cancelAction(focused);
			} else if (phase == 0) {
				aimAtTarget();
			}
			break;
		default:
			break;
		}
	}

	private void cancelAction(boolean focused) {
		if (focused) {
			dispatchAction(cpuActionStack[cpuActionDepth], 2, false);
			cpuActionStack[cpuActionDepth] = -1;
			dispatchAction(-1, 0, false);
			return;
		}
	}

	private static void aimAtTarget() {
		if (aimIndex >= 0) {
			aimAlongSequence(aimIndex);
			return;
		}
		for (currentBall = Ball.balls; currentBall != null; currentBall = currentBall.next) {
			if (currentBall.potted)
				continue;
			int index = currentBall.index;
			if (cpuRuleSet == 2 ? (ballMask[(activePlayer<<2)+1] & 1<<index) != 0
					: (ballMask[(activePlayer<<2)+0] & 1<<index) != 0) {
				setVector(aimVector,
					currentBall.posX-cueBall.posX,
					currentBall.posY-cueBall.posY
				);
				break;
			}
		}
		// cuePower is the shot power: 12288 is 0.75.
		cuePower = 12288;
	}

	private void updateAiDecision(boolean focused) {
		aimIndex = bestMove;
		if (focused) {
			// With no move found while aiming, difficulty is raised and the search restarts.
			// Difficulty 1 forces curves, and 2 forces spin in startAiSearch.
			if (aimIndex < 0 && difficulty < 3 && animStep == 1) {
				if (cpuRuleSet == 2) {
					resetTargetsToBall(targetBallIndex);
					// Ball 9 under rule 2 does not enable searchAllBalls.
					searchAllBalls = (targetBallIndex != 9);
				}
				difficulty++;
				dispatchAction(cpuActionStack[cpuActionDepth], 2, false);
				cpuActionStack[cpuActionDepth] = 1;
				dispatchAction(1, 0, false);
				return;
			} else if (aimIndex < 0 && animStep != 1) {
				// The cue ball is placed only once per turn, because cameraSettled blocks a second
				// pass.
				if (cpuRuleSet == 1 && !cameraSettled && breakDone && ballInHand && cpuRuleSet == 1) {
					cameraSettled = true;
					int[] spot;
					readCpuCueBallSpot(spot = newVector(0, 0));
					cueBall.setPosition(spot[0], spot[1]);
					resetTargetsToPockets();
					dispatchAction(cpuActionStack[cpuActionDepth], 2, false);
					cpuActionStack[cpuActionDepth] = 1;
					dispatchAction(1, 0, false);
					return;
				}
				searchAllBalls = false;
				cpuActionStack[cpuActionDepth] = 3;
				dispatchAction(3, 0, false);
				return;
			}
			// Reached only once difficulty is at 3 during aiming.
			if (railHit && aimIndex < 0) {
				turnOver = true;
				dispatchAction(cpuActionStack[cpuActionDepth], 2, false);
				cpuActionStack[cpuActionDepth] = -1;
				dispatchAction(-1, 0, false);
				return;
			}
			cpuActionStack[cpuActionDepth] = 6;
			dispatchAction(6, 0, false);
			return;
		}
	}

	private void updateAiAiming(boolean focused) {
		planCueShots(1, false);

		if (focused) {
			cpuActionStack[cpuActionDepth] = 5;
			dispatchAction(5, 0, false);
			return;
		}
	}

	private static void startAiAiming() {
		animStep = 1;
		sequenceTableCount = 0;
		// Level 1 starts right after level 0, so level 0 entries are kept.
		combinationCount = combinationRanges[0][1] + 1;
		combinationRanges[1][0] = combinationCount;
		Ball.saveSnapshots();
		currentBall = Ball.balls;
		if (ballInHand) {
			// The fixed spot is (108.0, -239.0).
			cueBall.posX = 0x1B0000;
			cueBall.posY = -0x3BC000;
		}
		for (; currentBall != null; currentBall = currentBall.next) {
			if (currentBall.potted)
				continue;
			if ((ballMask[(activePlayer<<2)+0] & 1<<currentBall.index) == 0)
				continue;
			int[] aimPoint;
			normalizeVector(aimPoint = newVector(
				currentBall.posX-cueBall.posX,
				currentBall.posY-cueBall.posY
			));
			// The target is 11 units (180224) short of the ball, on the side facing the cue ball.
			scaleVector(aimPoint, -180224);
			aimPoint[0] = currentBall.posX+aimPoint[0];
			aimPoint[1] = currentBall.posY+aimPoint[1];
			int[] scoreCache = { 16384, 0, 3276, 16384 };
			addCombination(currentBall, aimPoint, null, scoreCache, null);
		}
		if (combinationRanges[1][0] == combinationCount)
			combinationRanges[1][0] = combinationRanges[1][1] = 0;
		else
			combinationRanges[1][1] = combinationCount - 1;

		bestScore = 0;
	}

	private void updateAiSearch(boolean focused) {
		// Two search steps per update spread the work across frames.
		runSearch(2);

		if (focused) {
			if (cpuRuleSet != 1 && ballInHand) {
				// 8192 (0.5) counts as a good enough score to stop early.
				if (animPhase >= 2 || bestScore >= 8192 || combinationCount >= 60 || sequenceTableCount >= 8) {
					if ((placementCandidate == -1 || bestScore >= 8192) && placementCandidate != 0) {
						fastMode = false;
						cpuActionStack[cpuActionDepth] = 5;
						dispatchAction(5, 0, false);
						return;
					}
					findCueBallSpot();
					if (placementCandidate != -1) {
						placementCandidate++;
						planCueShots(1, false);
						return;
					}
				}
			} else if (animPhase >= 9 || bestScore >= 8192 || combinationCount >= 60 || sequenceTableCount >= 8) {
				fastMode = false;
				cpuActionStack[cpuActionDepth] = 5;
				dispatchAction(5, 0, false);
				return;
			}
		}
	}

	private static void startAiSearch() {
		fastMode = true;
		animStep = 0;
		if (difficulty == 1) {
			// Profile entries 12 and 13 enable spin and curves. Each profile spans 14 ints of
			// cpuProfiles.
			canBankShot = (cpuProfiles[playerCharacters[activePlayer]*14+12] != 0);
			canComboShot = true;
		} else if (difficulty == 2) {
			canBankShot = true;
			canComboShot = (cpuProfiles[playerCharacters[activePlayer]*14+13] != 0);
		} else {
			canBankShot = (cpuProfiles[playerCharacters[activePlayer]*14+12] != 0);
			canComboShot = (cpuProfiles[playerCharacters[activePlayer]*14+13] != 0);
		}
		sequenceTableCount = 0;
		combinationCount = combinationRanges[0][1] + 1;
		animPhase = 0;
		stackTop = 0;
		bestMove = -1;
		bestScore = 0;
		for (int i = 1; i < 5; i++) {
			combinationRanges[i][0] = 0;
			combinationRanges[i][1] = 0;
		}
		Ball.saveSnapshots();
		currentBall = Ball.balls;
	}

	private void updateCueSetup(boolean focused) {
		if (focused) {
			if (ghostBallPlaced && breakDone) {
				dispatchAction(cpuActionStack[cpuActionDepth], 2, false);
				cpuActionStack[cpuActionDepth] = 1;
				dispatchAction(1, 0, false);
				return;
			}
			dispatchAction(cpuActionStack[cpuActionDepth], 2, false);
			cpuActionStack[cpuActionDepth] = -1;
			dispatchAction(-1, 0, false);
			return;
		}
	}

	private static void computeCueAim() {
		if (!ghostBallPlaced) {
			setVector(aimVector, 0, 16384);
			// Converts fixed-point power to a percentage, for example 8192 gives 50, then back to
			// fixed point.
			int minPowerPercent = cpuProfiles[playerCharacters[activePlayer]*14+3]*100 >> 14;
			int maxPowerPercent = cpuProfiles[playerCharacters[activePlayer]*14+4]*100 >> 14;
			cuePower = 16384 * (randomInt(maxPowerPercent-minPowerPercent) + minPowerPercent)/100;
		} else if (!breakDone) {
			if (cpuRuleSet == 1) {
				int[] spot;
				readCpuCueBallSpot(spot = newVector(0, 0));
				cueBall.setPosition(spot[0], spot[1]);
			} else {
				cueBall.posX = cpuProfiles[playerCharacters[activePlayer]*14+9];
				cueBall.posY = cpuProfiles[playerCharacters[activePlayer]*14+10];
				cueBall.posX += 0x1B0000 - cueBall.posX;
				cueBall.posY += -0x3BC000 - cueBall.posY;
			}
			// Aims at the point (109.0, -80.0).
			setVector(aimVector,
				0x1B4000 - cueBall.posX,
				-0x140000 - cueBall.posY
			);
			cuePower = clampForce(cpuProfiles[playerCharacters[activePlayer]*14+1]);
		} else if (breakDone && ballInHand && cpuRuleSet == 1 && cameraSettled) {
			int[] spot;
			readCpuCueBallSpot(spot = newVector(0, 0));
			cueBall.setPosition(spot[0], spot[1]);
		}
		// Runs on every path, so each turn starts with a fresh level 0 and search state.
		resetTargetsToPockets();
		difficulty = 0;
		searchAllBalls = false;
		placementCandidate = 0;
		turnOver = false;
	}

	private static boolean syncRecordStore(boolean save) {
		RecordStore rs = null;
		RecordEnumeration re = null;
		// Layout: one byte per flag (1 = true), then lastStage, then storyIndex. Only the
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
				for (int i=0; i < stagesCleared.length; i++) {
					data[i] = (byte) (stagesCleared[i] ? 1 : 0);
				}

				data[stagesCleared.length] = (byte) (lastStage & 0xFF);
				data[stagesCleared.length+1] = (byte) (storyIndex & 0xFF);

				if (re.hasNextElement())
					rs.setRecord(re.nextRecordId(), data, 0, data.length);
				else
					rs.addRecord(data, 0, data.length);
			} else {
				data = rs.getRecord(re.nextRecordId());

				for (int i=0; i < stagesCleared.length; i++)
					stagesCleared[i] = data[i] == 1;
				// data holds bytes, so a stored 0xFF reads back as -1.
				lastStage = data[stagesCleared.length];
				storyIndex = data[stagesCleared.length+1];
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

	private static void jitterBallPositions() {
		for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextNode) {
			// The mask 0x28 yields 0, 8, 32 or 40 before scaling by 163.
			ball.translate(0, fixedMul(163, (random.nextInt()&0x28)<<14));
			ball.translate(fixedMul(163, (random.nextInt()&0x28)<<14), 0);
		}
	}

	private static void randomizeDirections() {
		// Balls up to index 8 keep frame 2; higher ones get frame 2 to 5.
		for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextNode) {
			ball.actor.setFrame(
				( ball.index <= 8 ?
						2 :
						(random.nextInt()&3)+2
					)
			);
		}
	}

	static void applyShot(Ball ball, boolean fullPower) {
		final int power = (fullPower ? 16384 : cuePower);
		final int[] cue = spinOffset;
		normalizeVector(aimVector);
		copyVectorInto(ball.direction, aimVector);
		// 4505600 is 275.0, so full power gives a speed of 275.
		ball.speed = fixedMul(power, 4505600);

		if (fadeIn && vectorLengthSquared(cue) <= 262144 && power >= 12288) {
			// The delay grows linearly from 200 at power 0.75 to 500 at power 1.0. threshold is a
			// third of it.
			ball.delay = 200 + (300 * (int) (((long) (power-12288) << 28) / 4096L >> 14) >> 14);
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

		if (fadeIn) {
			int[] rotatedVec = new int[2];
			copyVectorInto(rotatedVec, aimVector);
			rotateVector90(rotatedVec);
			scaleVector(rotatedVec, fixedMul(sx, 3276800));
			// With fadeIn set, side spin becomes a sideways impulse, and the power scaling below is
			// skipped.
			subtractVector(ball.impulse, rotatedVec);
			return;
		}
		scaleVector(ball.impulse, power);
		ball.spin = fixedMul(power, sx);
	}

	private static void rotateAim(int angle) {
		rotateVector(aimVector, angle);
		// -1 makes aimAtNextBall recompute the starting ball from the current aim angle.
		radialOrderIndex = -1;
		updateRadialTarget();
	}

	private static void updateRadialTarget() {
		if (shotAngle > 0) {
			Ball target = rackBalls[shotAngle];
			applyShot(cueBall.snapshot, true);
			shotReady = (Ball.ballCollisionTime(
				Integer.MAX_VALUE,
				rackBalls[0].snapshot, target
			) < Integer.MAX_VALUE);
			if (shotReady) {
				// In pocket mode 2 the aim snaps to rackBalls[3] instead of the hit ball.
				Ball aimTarget = (menuItemCount == 2 ?
					rackBalls[3] :
					target
				);
				setVector(aimVector,
					aimTarget.posX-cueBall.posX,
					aimTarget.posY-cueBall.posY);
			}
		}
	}

	private static void aimAtNextBall(int dir) {
		if (radialOrderCount <= 0) {
			System.out.println("Warning in Game_UpdateRadialOrder(); Not enough ball"+
					" added to radial order array: "+radialOrderCount);
			return;
		}
		// dir must lie within ±radialOrderCount so that one added radialOrderCount keeps the modulo
		// non-negative.
		if (-radialOrderCount>dir || dir>radialOrderCount) {
			System.out.println("Assert failed: Invalid parameter in MoveAim_NextBall(int): direction = "+dir+", "+
				"should be between "+(-radialOrderCount)+" and "+radialOrderCount+".");
			System.exit(1 / 0);
		}

		if (radialOrderIndex < 0) {
			int aimAngle = fixedAtan2(
				aimVector[1],
				aimVector[0]
			);
			// Find the first ball whose angle is not below the aim angle
			radialOrderIndex = -1;
			// The scan expects radialOrder in ascending angle order.
			while (++radialOrderIndex < radialOrderCount && aimAngle > radialOrder[radialOrderIndex][0]) {
				/* Nothing */
			}
			radialOrderIndex += dir;
			// With the aim between entries 1 and 2, the scan stops at 2. Then +1 selects 2 and -1
			// selects 1, so the nearest ball on each side is chosen.
			if (dir > 0)
				radialOrderIndex--;
		} else {
			radialOrderIndex += dir;
		}
		radialOrderIndex += radialOrderCount;
		// For example, with 5 balls, index 0 and dir -1 give (−1+5)%5 = 4.
		radialOrderIndex %= radialOrderCount;
		Ball target = rackBalls[radialOrder[radialOrderIndex][1]];
		setVector(
			aimVector,
			target.posX-cueBall.posX,
			target.posY-cueBall.posY
		);
		if (shotAngle > 0) {
			target = (menuItemCount == 2 ?
				rackBalls[3] :
				rackBalls[shotAngle]
			);
			shotReady = (target.index == radialOrder[radialOrderIndex][1]);
		}
	}


	private static void sortBallsByAngle() {
		radialOrderCount = 0;
		radialOrderIndex = -1;
		for (int n = 0; n < 16; ++n) {
			Ball ball = rackBalls[n];
			// Each player has four mask words at activePlayer*4. Word 1 selects the ball types
			// listed here, and word 0 is used by resetShotSettings.
			if(ball.potted || ball == cueBall || (ballMask[activePlayer << 2 | 1] & (1 << ball.index)) == 0)
				continue;

			// The sort key is the angle from the cue ball to the ball, not its distance. Entries
			// come out in ascending angle order.
			int angle = fixedAtan2(ball.posY - cueBall.posY, ball.posX - cueBall.posX);
			radialOrder[radialOrderCount][1] = n;
			radialOrder[radialOrderCount][0] = angle;
			radialOrderCount++;
		}

		for (int i = 0; i < radialOrderCount; ++i) {
			int best = i;
			for (int j = i + 1; j < radialOrderCount; ++j)
				if (radialOrder[j][0] < radialOrder[best][0])
					best = j;

			int tmp = radialOrder[i][0];
			radialOrder[i][0] = radialOrder[best][0];
			radialOrder[best][0] = tmp;
			tmp = radialOrder[i][1];
			radialOrder[i][1] = radialOrder[best][1];
			radialOrder[best][1] = tmp;
		}
	}

	private static void moveCueTip(int dx, int dy) {
		spinOffset[0] += dx;
		spinOffset[1] += dy;

		// clamp the offset length to 0x30000
		int len;
		// Scaling up before dividing keeps the ratio 0x30000/len, which is below 1 here, from
		// truncating to zero. For example, an offset of length 0x40000 ends up at three quarters
		// of each component.
		if ((len = vectorLength(spinOffset)) > 0x30000) {
			scaleVector(spinOffset, 0x30000);
			divideVector(spinOffset, len);
		}

		cueTipPanelActor.redrawNeeded = true;
		flagActors[0].redrawNeeded
			= flagActors[1].redrawNeeded = true;
	}

	private static void resetShotSettings() {
		cameraX2 = 0;
		cueDistance = 0x20000;

		if (!breakDone) {
			// Before the break the aim is reset to straight up the table; after it the aim vector is kept.
			setVector(aimVector, 0, 0x4000);
		}
		rotateAim(0);

		setVector(spinOffset, 0, 0);
		fadeIn = false;

		cuePower = 0;
		powerMeterLevel = 0;
		powerMeterRising = true;

		byte count = 0;
		byte id = 0;
		if (ghostBallPlaced && (ruleSet == 0 || ruleSet == 1)) {
			// The loop stops once a second match is found, because only "exactly one" matters.
			// Slot 0 is never considered.
			for (int n = 1; n < 16 && count <= 1; ++n) {
				if (!rackBalls[n].potted && (ballMask[activePlayer << 2 | 0] & (1 << rackBalls[n].index)) != 0) {
					count++;
					id = (byte) n;
				}
			}

			// Exactly one eligible ball becomes the target ball. Zero or several reset it to
			// 0. Outside modes 0 and 1, or without ghostBallPlaced, targetBallIndex is left unchanged.
			if (count == 1) {
				targetBallIndex = id;
				return;
			}
			targetBallIndex = 0;
		}
	}

	private static boolean isKeyHeld(int mask) {
		// && binds tighter than ||. A fresh press always counts, but a key that is only held
		// counts just once keyPressTime is more than 300 ms behind frameStartTime.
		if (((keys & ~prevKeys) & mask) != 0
				|| ((keys & mask) != 0)
				&& keyPressTime + 300 < frameStartTime) {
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
	private static boolean hasSoftKey(int slot) {
		if (softKeyLabels[slot] == -1)
			return false;
		return true;
	}

	/**
	 * Passing -1 for a side clears that side. Any other value indexes MENU_FRAMES.
	 */
	private static void setSoftKeys(int left, int right) {
		if (left != -1) {
			softKeyActors[0].setPosition(1, 301);
			softKeyActors[0].imageFrame = MENU_FRAMES[left];
			softKeyActors[0].redrawNeeded = true;
			softKeyActors[0].addToList();
			softKeyLabels[0] = left;
		} else {
			clearSoftKey(0);
		}

		if (right != -1) {
			softKeyActors[1].setPosition(222, 301);
			softKeyActors[1].imageFrame = MENU_FRAMES[right];
			softKeyActors[1].redrawNeeded = true;
			softKeyActors[1].addToList();
			softKeyLabels[1] = right;
		} else {
			clearSoftKey(1);
		}
	}

	private static void clearSoftKey(int slot) {
		// Clearing an empty slot does nothing, so a repeated clear is harmless.
		if (hasSoftKey(slot)) {
			softKeyActors[slot].redrawNeeded = true;
			softKeyActors[slot].removeFromList();
			softKeyLabels[slot] = -1;
		}
	}

	private static void saveSoftKeys() {
		savedLeftSoftKey = softKeyLabels[0];
		savedRightSoftKey = softKeyLabels[1];
	}

	private static void restoreSoftKeys() {
		// A saved -1 clears that side again on restore.
		setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
	}

	private static void handleEvent(int event) {
		switch (event) {
		case 16:
			break;
		case 17:
			loadCollisionData();
			return;
		case 24:
			if (cueStick == null) {
				cueStick = new Ball(512, new GameActor());
			}
			cueStick.index = 24;
			cueStick.actor.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
			return;
		case 27:
				// The gauge image is loaded only once. If loading throws, gaugeImage stays null and the
				// next event 27 tries again.
				if (gaugeImage == null) {
					try {
						openArchive("/pak0");
						byte[] data;
						gaugeImage = Image.createImage(data = readArchiveEntry(0), 0, data.length);
						closeArchive();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}


			int i = 0;
			while (i < 2) {
				if (powerMeterActor == null) {
					powerMeterActor = new GameActor();
				}

				powerMeterActor.configure(27, 0, 0, 0, 0, 0, 1, 0, false);
				++i;
			}

			return;
		case 35:
			loadSpriteData();
			return;
		case 41:
			if (arrowUpActor == null) {
				arrowUpActor = new GameActor(5, 5);
			}
			arrowUpActor.configureSimple(41, 0, 0, 5, 0, false);
			return;
		case 43:
			if (cueTipPanelActor == null) {
				cueTipPanelActor = new GameActor();
			}
			cueTipPanelActor.configureSimple(43, 35, 81, 0, 2, true);

			i = 0;
			while (i < 2) {
				if (flagActors[i] == null) {
					flagActors[i] = new GameActor(-1, -99);
				}
				flagActors[i].configureSimple(-11, 0, 0, 5, 2, true);
				// This gives frame 3 to the first side sprite and frame 4 to the second.
				flagActors[i].imageFrame = 4 + i - 1;
				++i;
			}
			flagActors[0].setPosition(115, 94);
			flagActors[1].setPosition(115, 225);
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
			loadPortrait(event - 46, 3);
			break;
		case 55:
			return;
		case 58:
			return;
		case 59:
			if (cueActor == null) {
				loadSpriteSheet(3, 5);
				cueActor = new GameActor(3, 3);
			}
			cueActor.configureSimple(43, 74, 93, 0, 2, cueActor.persistent);
			return;
		case 60:
			return;
		case 61:
			loadSpriteSheet(2, 10);
			return;
		case 63:
			return;
		case 64:
			return;
		case 66:
			if (placementMarker == null) {
				loadSpriteSheet(4, 5);
				placementMarker = new Ball(512, 
					new GameActor(4, 4));
			} else if (placementMarker.actor == null) {
				loadSpriteSheet(4, 5);
				placementMarker.actor = new GameActor(4, 4);
			}
			placementMarker.index = 66;
			placementMarker.actor.setLayerPriority(-1, 1);
			placementMarker.actor.typeId = 66;
			placementMarker.actor.setPosition(108, 239);
			return;
		case 67:
			if (hintSprite == null) {
				loadSpriteSheet(10, 5);
				hintSprite = new GameActor(10, 10);
			}
			hintSprite.configureSimple(-25, 0, 0, 0, 0, true);
			return;
		case 68:
			if (tableIndex != 0) {
				if (popupIconActor == null) {
					loadSpriteSheet(9, 5);
					popupIconActor = new GameActor(9, 9);
				}
				popupIconActor.configureSimple(-19, 202, 253, 0, 0, true);
				// tableIndex is 1-based here, and 0 means no slot, so skillIndex is 0-based.
				popupIconActor.skillIndex = tableIndex - 1;
				popupIconActor.imageFrame = 1;
				popupIconActor.redrawNeeded = true;
			}
			return;
		case 69:
			if (tableIndex != 0 && matchType != 1 && matchType != 3) {
				// Event 70 uses skillCharges as the coin frame, so running 69 first gives the
				// coin frame 3.
				skillCharges = 3;
				int slot = tableIndex - 1;
				if (skillEffectActor == null) {
					effectSets[slot] = new SpriteSheet();
					effectSets[slot].load("/" + EFFECT_FILES[slot]);
					effectSets[slot].prepareFrames(0, 5);
					effectAnims[slot] = new AnimatedSprite(0, EFFECT_SLOTS[slot], 0xffffffff, effectSets[slot], true);
					skillEffectActor = new GameActor(EFFECT_SLOTS[slot], EFFECT_SLOTS[slot]);
				}
				skillEffectActor.configureSimple(-24, 0, 0, 0, 2, true);
				skillEffectActor.redrawNeeded = true;
			}
			return;
		case 70:
			if (tableIndex != 0 && matchType != 1 && matchType != 3) {
				if (popupButtonActor == null) {
					loadSpriteSheet(3, 5);
					popupButtonActor = new GameActor(3, 3);
				}
				popupButtonActor.configureSimple(-32, 218, 269, 1, 0, true);
				popupButtonActor.imageFrame = skillCharges;
				popupButtonActor.redrawNeeded = true;
			}
			return;
		case 72:
			if (iconActors[6] == null) {
				loadSpriteSheet(7, 5);
				iconActors[6] = new GameActor(7, 7);
			}
			iconActors[6].configureSimple(-13, 109, 160, 0, 2, true);
			return;
		case 73:
			if (iconActors[2] == null) {
				loadSpriteSheet(7, 5);
				iconActors[2] = new GameActor(7, 7);
			}
			iconActors[2].configureSimple(-13, 109, 160, 0, 2, false);
			return;
		case 76:
			return;
		case 77:
			if (tableIndex != 0
				&& tableIndex != 3){
				loadSpriteSheet(1, 5);
				// LABEL_SHEETS is indexed by tableIndex itself, not tableIndex - 1. Slots 0 and 3
				// never reach this line.
				labels[1].setSequence(LABEL_SHEETS[tableIndex]);
			}
			return;
		case 83:
			if (shadowActor == null) {
				shadowActor = new GameActor();
			}
			shadowActor.configureSimple(83, 0, 0, 0, 0, false);
			shadowActor.looping = true;
			return;
		case 85:
			return;
		case 86:
			loadResource(17);
			loadResources(-1);

			// Resource 17 is loaded only around loadCpuProfiles and freed again right after.
			loadCpuProfiles();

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
				if (resultPanelActors[i] == null) {
					loadSpriteSheet(7, 5);
					resultPanelActors[i] = new GameActor(7, 7);
				}
				resultPanelActors[i].configureSimple(-13, 109, 160, 0, 2, false);
				++i;
			}
			return;
		case 92:
			if (arrowDownActor == null) {
				arrowDownActor = new GameActor();
			}
			arrowDownActor.configureSimple(92, 0, 0, 7, 2, false);
			return;
		default:
			return;
		}
		// Only event 16 and events 46 to 54 break out of the switch and reach this call. Every
		// other case returns first.
		loadSpriteSheet(11, 5);
	}

	private static void setMenuSprite(int index, int x, int y, int priority, int layer, boolean reversed) {
		if (menuActors[index] == null) {
			menuActors[index] = new GameActor(5, 5);
		}
		menuActors[index].configureSimple(39, x, y, priority, layer, true);
		menuActors[index].imageFrame = MENU_FRAMES[index];
		menuActors[index].reversed = reversed;
		menuActors[index].redrawNeeded = true;
		menuActors[index].addToList();
	}

	private static void drawBackground(int frame, int x, int y) {
		// The clip is reset to the full 240x320 screen so that earlier clipping cannot cut off the
		// background.
		backBufferGraphics.setClip(0, 0, 240, 320);
		// A negative frame fills a solid colour instead of drawing a background image.
		if (frame < 0) {
			backBufferGraphics.setColor(0x9999);
			backBufferGraphics.fillRect(x, y, 240, 320);
			return;
		}
		labels[6].drawParts(backBufferGraphics, x, y, frame, 0);
	}

	private static void drawStageMap(int x, int y) {
		int i = 0;
		while (i < mapImages.length) {
			backBufferGraphics.setClip(0, 0, 240, 320);

			// ATLAS_OFFSETS needs one x,y row for each of the four atlas images.
			backBufferGraphics.drawImage(mapImages[i], x + ATLAS_OFFSETS[i][0], y + ATLAS_OFFSETS[i][1], 0);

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
			// previous menuCursor.
			switch (yesNoDialogPage) {
			case 0:
			case 2:
				menuCursor = 1;
				setMenuSprite(49, 120, 129, 3, 2, false);
				break;
			case 3:
				menuCursor = 0;
				setMenuSprite(17, 120, 129, 3, 2, false);
				break;
			case 5:
				menuCursor = 0;
				setMenuSprite(18, 120, 129, 3, 2, false);
				break;
			case 8:
				menuCursor = 0;
				setMenuSprite(16, 120, 129, 3, 2, false);
				break;
			case 9:
				menuCursor = 1;
				setMenuSprite(50, 120, 129, 3, 2, false);
				break;
			default:
				break;
			}

			menuItemCount = 2;
			break;
		case 1:
			menuCursor = 0;

			menuItemCount = PAUSE_OPTIONS.length;

			setMenuSprite(21, 0, 95, 0, 2, false);
			setMenuSprite(22, 0, 95, 1, 2, false);
			setMenuSprite(23, 50, 100, 2, 2, false);

			setMenuSprite(4, 55, 105, 3, 2, false);


			layoutPauseMenu();
			break;
		case 4:
			menuCursor = 0;
			setMenuSprite(45, 0, 4, 0, 0, false);
			setMenuSprite(6, 0, 0, 1, 0, false);
			setMenuSprite(7, 0, 0, 2, 0, false);

			menuItemCount = 1;
			break;
		case 5:
			menuCursor = 0;
			setMenuSprite(45, 0, 4, 0, 0, false);
			setMenuSprite(6, 0, 0, 1, 0, false);
			setMenuSprite(53, 0, 0, 2, 0, false);

			menuItemCount = 1;
			break;
		case 6:
			// This menu opens with the entry at index menuChoice selected.
			menuCursor = menuChoice;

			menuItemCount = MENU_OPTIONS.length;

			setMenuSprite(29, 50, 200, 0, 0, false);

			setMenuSprite(4, 55, 205, 1, 0, false);

			layoutMenuItems();
			break;
		case 7:
			setMenuSprite(13, 0, 3, 2, 0, false);
			setMenuSprite(14, 0, 0, 3, 0, false);
			setMenuSprite(46, 67, 62, 4, 0, false);

			menuActors[13].persistent = false;
			menuActors[14].persistent = false;
			menuActors[46].persistent = false;
			break;
		}
	}

	private void moveMenuCursor(boolean vertical) {
		int move;
		if (vertical)
			move = keyDirection(keyMap[2], keyMap[3]);
		else
			move = keyDirection(keyMap[4], keyMap[5]);

		// When the top of screenStack is 32 (the stage map, moved with left and right), the two
		// keys are swapped.
		menuCursor += screenStack[screenDepth] == 32 ? -move : move;

		// The cursor wraps around. With menuItemCount 2, moving down from 1 goes to 0, and moving up
		// from 0 goes to 1.
		if (menuCursor < 0) {
			menuCursor = menuItemCount - 1;
		} else if (menuCursor > menuItemCount - 1) {
			menuCursor = 0;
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
	 * Every savedBalls entry must already exist, because each one is copied into, not
	 * replaced.
	 */
	private static void snapshotActors() {
		for (int n = 0; n < 16; ++n) {
			savedBalls[n].copyFrom(rackBalls[n]);
			savedBallTriggered[n] = rackBalls[n].triggered;
			savedBallStrengths[n] = rackBalls[n].strength;
			savedBallCounts[n] = rackBalls[n].count;
		}
		strikeDistance = cuePower;
		copyVectorInto(savedSpinPoint, spinOffset);
		turnChanged = fadeIn;
		copyVectorInto(savedAim, aimVector);
		rackReady = false;
	}

	private void updateCursor() {
		int dir = 0;
		// This is false only when menuChoice is 1 and both playerCharacters entries are filled. In that
		// case the cursor ignores up and down.
		if (playerCharacters[0] == -1	|| playerCharacters[1] == -1	|| menuChoice != 1 || menuChoice == 2) {
			if (isKeyNewlyPressed(keyMap[2]))
				dir = -1;
			else if (isKeyNewlyPressed(keyMap[3]))
				dir = 1;
		}

		// The sprites are taken off the list before the cursor moves and put back at the new
		// position afterwards.
		hideSlots();
		moveItemCursor(dir);
		drawSlots();
	}

	private static void clearSprites() {
		menuActors[6] = null;

		for (int j = 8; j <= 10; ++j)
			menuActors[j] = null;

		// Mode 1 uses slots 0 and 1, and the other modes use slot 2. In those modes item 0 of the
		// lists is kept.
		if (menuChoice == 1) {
			for (int k = 0; k < 2; ++k) {
				emptyStarActors[k] = null;
				starActors[k] = null;
			}

			if (effectActors[menuCursor].selected) {
				for (int m = 0; m < characterRowActors.length; ++m) {
					characterRowActors[m] = null;
					characterIconActors[m] = null;
				}
			}

			for (int n = 50; n <=52; ++n)
				menuActors[n] = null;
		} else {
			emptyStarActors[2] = null;
			starActors[2] = null;

			if (effectActors[menuCursor].selected) {
				for (int p = 1; p < characterRowActors.length; ++p) {
					characterRowActors[p] = null;
					characterIconActors[p] = null;
				}
			}

			for (int q = 0; q < characterDescriptionActors.length; ++q) {
				if(characterDescriptionActors[q] != null) {
					characterDescriptionActors[q] = null;
				}
			}
		}
	}

	/**
	 * This dereferences the sprites that clearSprites nulls, so it must run before clearSprites.
	 */
	private static void hideSprites() {
		menuActors[4].removeFromList();
	
		menuActors[6].removeFromList();
		for (int j = 50; j <= 52; ++j)
			menuActors[j].removeFromList();
	
		for (int k = 8; k <= 10; ++k)
			menuActors[k].removeFromList();
	
		if (menuChoice == 1) {
			for (int m = 0; m < 2; ++m) {
				if(playerCharacters[m] != -1)
					effectActors[playerCharacters[m]].removeFromList();
				effectActors[menuCursor].removeFromList();
	
				emptyStarActors[m].removeFromList();
				starActors[m].removeFromList();
			}
	
			if (effectActors[menuCursor].selected) {
				for (int n = 0; n < characterRowActors.length; ++n) {
					characterRowActors[n].removeFromList();
					characterIconActors[n].removeFromList();
				}
			}
		} else {
			effectActors[menuCursor].removeFromList();
			emptyStarActors[2].removeFromList();
			starActors[2].removeFromList();
	
			if (effectActors[menuCursor].selected) {
				for (int p = 1; p < characterRowActors.length; ++p) {
					characterRowActors[p].removeFromList();
					characterIconActors[p].removeFromList();
				}
			}
	
			for (int q = 0; q < characterDescriptionActors.length; ++q)
				characterDescriptionActors[q].removeFromList();
		}
	}
	
	private void hideSlots() {
		int i;

		if (menuChoice == 1) {
			for (i = 0; i < 2; ++i) {
				starActors[i].removeFromList();
				emptyStarActors[i].removeFromList();
			}

			effectActors[menuCursor].removeFromList();
			menuActors[4].removeFromList();
		} else {
			starActors[2].removeFromList();
			emptyStarActors[2].removeFromList();

			effectActors[menuCursor].removeFromList();
			menuActors[4].removeFromList();

			characterDescriptionActors[menuCursor].removeFromList();
			for(i = 51; i <= 52; ++i)
				menuActors[i].removeFromList();
		}

		requestRedraw();
	}

	private static void moveItemCursor(int dir) {
		menuCursor += dir;

		// With menuChoice 2, item 0 is not selectable and the range is 1 to menuItemCount-1. With
		// menuChoice 1 the range starts at 0.
		if (menuCursor < (menuChoice == 2 ? 1 : 0)) {
			menuCursor = menuItemCount - 1;
		} else if (menuCursor > menuItemCount - 1) {
			menuCursor = menuChoice == 1 ? 0 : 1;
		}

		// skip an item that is already active
		if (playerActors[menuCursor].active
			&& menuChoice == 1) {
			if (dir == 1)
				menuCursor += 1;
			else
			if (dir == -1)
				menuCursor -= 1;
		
			if (menuCursor < (menuChoice == 2 ? 1 : 0)) {
				menuCursor = menuItemCount - 1;
			} else if (menuCursor > menuItemCount - 1) {
				menuCursor = menuChoice == 1 ? 0 : 1;
			}
		}

		if (menuChoice == 1) {
			// Rows are 28 px apart, so item 2 puts the cursor at y 45+56=101.
			menuActors[9].setPosition(35, 45 + menuCursor * 28);
			menuActors[4].setPosition(6, 43 + menuCursor * 28);

			// The current item and any active items are drawn indented at x 40 instead of 15, and
			// are marked reversed.
			for (int j = 0; j < characterRowActors.length; ++j) {
				if(j == menuCursor
						|| playerActors[j].active) {
					characterRowActors[j].setPosition(40, 40 + j * 28);
					characterIconActors[j].setPosition(120, 42 + j * 28);

					characterRowActors[j].reversed = true;
				} else {
					characterRowActors[j].setPosition(15, 40 + j * 28);
					characterIconActors[j].setPosition(95, 42 + j * 28);

					characterRowActors[j].reversed = false;
				}
			}
		} else
		if (menuChoice == 2) {
			// In this mode the list starts at item 1, so every row moves up one slot.
			menuActors[9].setPosition(35, 45 + (menuCursor - 1) * 28);
			menuActors[4].setPosition(6, 43 + (menuCursor - 1) * 28);

			for (int j = 1; j < characterRowActors.length; ++j)
				if(j == menuCursor
						|| playerActors[j].active) {
					characterRowActors[j].setPosition(40, 40 + (j - 1) * 28);
					characterIconActors[j].setPosition(120, 42 + (j - 1) * 28);

					characterRowActors[j].reversed = true;
				} else {
					characterRowActors[j].setPosition(15, 40 + (j - 1) * 28);
					characterIconActors[j].setPosition(95, 42 + (j - 1) * 28);

					characterRowActors[j].reversed = false;
				}

			// This is half the label width. A label of 10 entries gives 10*13>>1 = 65, so a cursor
			// change restarts it at x 240+65 = 305, just off the right edge.
			final int halfWidth = textGlyphs[characterDescriptionActors[menuCursor].textId].length * 13 >> 1;
			if(dir != 0)
			characterDescriptionActors[menuCursor].setPosition(0xf0 + halfWidth, 285);
		}
	}

	private static void drawSlots() {
		menuActors[4].addToList();

		if (menuChoice == 1) {
			for (int i = 0; i < 2; ++i) {
				starActors[i].addToList();
				emptyStarActors[i].addToList();

				// The chosen entries sit in fixed slots at y 43 and y 158 (43+115), using frames 2
				// and 3.
				if(playerCharacters[i] != -1) {
					effectActors[playerCharacters[i]].setPosition(125, 43 + (i * 115));
					effectActors[playerCharacters[i]].imageFrame = i + 2;
					effectActors[playerCharacters[i]].addToList();
				}
			}

			// If nothing is chosen yet, the current item previews in the first slot. After the
			// first pick it previews in the second slot, unless it is already active.
			if (playerCharacters[0] == -1
					&& playerCharacters[1] == -1) {
				effectActors[menuCursor].setPosition(125, 43);
				effectActors[menuCursor].imageFrame = 2;
			} else
			if (playerCharacters[0] != -1
					&& playerCharacters[1] == -1 && !playerActors[menuCursor].active) {
				effectActors[menuCursor].setPosition(125, 158);
				effectActors[menuCursor].imageFrame = 3;
			}

			effectActors[menuCursor].addToList();
		} else {
			starActors[2].addToList();
			emptyStarActors[2].addToList();

			effectActors[menuCursor].setPosition(125, 40);
			effectActors[menuCursor].addToList();

			// scroll the label left, restarting at the right edge once it has left the screen
			final int halfWidth = textGlyphs[characterDescriptionActors[menuCursor].textId].length * 13 >> 1;
			// The label moves 5 px per frame. It jumps back once posX reaches -halfWidth or less, so the
			// whole label is off-screen before it reappears.
			characterDescriptionActors[menuCursor].setPosition(characterDescriptionActors[menuCursor].posX > -halfWidth ? (characterDescriptionActors[menuCursor].posX -= 5) : 0xf0 + halfWidth, 285);
			characterDescriptionActors[menuCursor].addToList();
		}
	}

	private static void setTableColors(int rgb) {
		cursorTicks2 = scaleBrightness(rgb, 128);
		// SLOT_COLORS is indexed directly by tableIndex, so slot 0 needs an entry too.
		arrowTimer = SLOT_COLORS[tableIndex];
		arrowFrame = 0xffffff;
		arrowX = arrowTimer;
	}

	private static void setupStartMenu() {
		setMenuSprite(13, 0, 114, 0, 0, false);
		setMenuSprite(14, 0, 111, 0, 0, false);
		setMenuSprite(15, 80, 164, 1, 2, false);
		setMenuSprite(16, 120, 129, 3, 2, false);
		setMenuSprite(20, 110, 167, 2, 2, false);

		placeActor(menuPointerActor, 65, 167, 1);

		menuItemCount = 2;
	}


    private static void setupPanels()
    {
	// A flag of -1 in slot 1 selects bannerPlayer 0. activePlayer is reset to 0 in both cases.
	if (playerTypes[1] != (-1))
	{
	    bannerPlayer = 1;
	    activePlayer = 0;
	} else
	{
	    bannerPlayer = 0;
	    activePlayer = 0;
	}
	int i = playerCharacters[0];
	GameCanvas.playerActors[i].setPosition(240, 50);
	GameCanvas.playerActors[i].persistent = false;
	GameCanvas.playerActors[i].redrawNeeded = true;
	GameCanvas.playerActors[i].addToList();
	i = playerCharacters[1];
	GameCanvas.playerActors[i].setPosition(-160, 50);
	GameCanvas.playerActors[i].persistent = false;
	GameCanvas.playerActors[i].redrawNeeded = true;
	GameCanvas.playerActors[i].addToList();
	// tableIndex starts at -1, which selects BUTTON_FRAMES[1]. Values from -2 up stay in range from
	// below.
	GameCanvas.iconActors[2].imageFrame = GameConstants.BUTTON_FRAMES[2
		+ GameCanvas.tableIndex];
	GameCanvas.iconActors[2].startImageSequence();
	GameCanvas.iconActors[2].redrawNeeded = true;
	GameCanvas.iconActors[2].addToList();
    }

    private void updateYesNoChoice()
    {
	int frame = 0;
	if (isKeyNewlyPressed(keyMap[6])
		&& (screenStack[screenDepth] == 70 || screenStack[screenDepth] == 1))
	{
	    GameCanvas.musicOn = false;
	    GameCanvas.soundSetting = 0;
	}
	moveMenuCursor(false);
	// Always 22 or 24, so the nonzero test below always passes. The cursor moves first, so the
	// frame follows the updated menuCursor.
	frame = GameCanvas.menuCursor == 1 ? 20 + 2 : 20 + 4;
	if (screenStack[screenDepth] == 70 || screenStack[screenDepth] == 1)
	{
	    GameCanvas.musicOn = GameCanvas.menuCursor == 1;
	    GameCanvas.soundSetting = GameCanvas.menuCursor == 1 ? 1 : 0;
	}
	if (frame != 0)
	{
	    if (screenStack[screenDepth] == 28 || screenStack[screenDepth] == 1
		    || screenStack[screenDepth] == 70)
	    {
		GameCanvas.menuActors[20].imageFrame = frame;
		GameCanvas.menuActors[20].redrawNeeded = true;
	    }
	}
    }

    private static void stopAllBalls()
    {
	if (rackBalls != null)
	{
	    // Every one of the 16 pool entries must be non-null. Only motion fields are cleared, and
	    // positions are kept.
	    for (int i = 0; i < 16; i++)
	    {
		rackBalls[i].speed = 0;
		setVector(rackBalls[i].velocity, 0, 0);
		setVector(rackBalls[i].impulse, 0, 0);
		rackBalls[i].spin = 0;
		rackBalls[i].delay = 0;
		rackBalls[i].threshold = 0;
	    }
	}
    }

    private static void buildMenu()
    {
	int i;
	int halfWidth;
	menuItemCount = CHARACTER_SHEET_FILES.length;
	// Mode 1 lists every item from index 0. Other modes skip item 0 and shift rows up one, so the
	// first listed row sits at y 40 either way. Rows are 28 apart, e.g. mode 2, item 3 gives 40 +
	// 2 * 28 = 96.
	menuCursor = menuChoice != 1 ? 1 : 0;
	for (i = menuCursor; i < menuItemCount; i++)
	{
	    // Sprites are created on first use and reused on later calls, only being reconfigured.
	    if (GameCanvas.effectActors[i] == null)
	    {
		GameCanvas.effectActors[i] = new GameActor(
			GameConstants.CHARACTER_IMAGES[i], GameConstants.CHARACTER_IMAGES[i]);
	    }
	    GameCanvas.effectActors[i].configureSimple(-17, 0, 0, 0, 1, false);
	    GameCanvas.effectActors[i].redrawNeeded = true;
	}
	setMenuSprite(6, 0, 0, 0, 0, false);
	setMenuSprite(8, 0, 0, 1, 0, false);
	if (menuChoice == 1)
	{
	    setMenuSprite(9, 0 + 35, 45 + menuCursor * 28, 1, 0, false);
	    setMenuSprite(4, 0 + 6, 43 + menuCursor * 28, 3, 0, false);
	    for (i = menuCursor; i < menuItemCount; i++)
	    {
		if (characterRowActors[i] == null)
		{
		    characterRowActors[i] = new GameActor(5, 5);
		}
		characterRowActors[i].configureSimple(0 + 39,
			i == menuCursor ? 40 : 15, 40 + i * 28, 2, 0, false);
		characterRowActors[i].imageFrame = 11;
		characterRowActors[i].reversed = i == menuCursor;
		characterRowActors[i].redrawNeeded = true;
		characterRowActors[i].addToList();
		if (characterIconActors[i] == null)
		{
		    characterIconActors[i] = new GameActor(GameConstants.CHARACTER_IMAGES[i],
			    GameConstants.CHARACTER_IMAGES[i]);
		}
		characterIconActors[i].configureSimple(-17,
			i == menuCursor ? 120 : 95, 42 + i * 28, 3, 0, false);
		characterIconActors[i].redrawNeeded = true;
		characterIconActors[i].imageFrame = 4;
		characterIconActors[i].addToList();
	    }
	    for (i = 0; i < 2; i++)
	    {
		if (emptyStarActors[i] == null)
		{
		    emptyStarActors[i] = new GameActor(5, 5);
		    emptyStarActors[i].configureSimple(0 + 39, 125,
			    40 + i * 115, 0, 1, false);
		    starActors[i] = new GameActor(5, 5);
		    starActors[i].configureSimple(0 + 39, 125,
			    40 + i * 115, 1, 1, false);
		}
		emptyStarActors[i].redrawNeeded = true;
		emptyStarActors[i].addToList();
		starActors[i].redrawNeeded = true;
		starActors[i].addToList();
	    }
	    emptyStarActors[0].imageFrame = 13;
	    starActors[0].imageFrame = 15;
	    emptyStarActors[1].imageFrame = 92;
	    starActors[1].imageFrame = 93;
	    emptyStarActors[0].reversed = true;
	    starActors[0].reversed = true;
	    for (i = menuCursor; i < menuItemCount; i++)
	    {
		GameCanvas.itemSprites[GameCanvas.effectActors[i].sheetIndex].transform = 0;
		GameCanvas.effectActors[i].selected = charactersUnlocked[i];
		GameCanvas.effectActors[i].setLayerPriority(2, 1);
	    }
	    GameCanvas.effectActors[menuCursor].setPosition(125, 43);
	    GameCanvas.effectActors[menuCursor].imageFrame = 2;
	    GameCanvas.effectActors[menuCursor].addToList();
	}
	setMenuSprite(51, 0 + 127, 0 + 35, 0, 1, false);
	setMenuSprite(52, 0 + 185, 0 + 290, 0, 1, false);
	if (menuChoice == 2)
	{
	    setMenuSprite(9, 0 + 35, 45 + (menuCursor - 1) * 28, 1, 0, false);
	    setMenuSprite(4, 0 + 6, 43 + (menuCursor - 1) * 28, 3, 0, false);
	    for (i = menuCursor; i < menuItemCount; i++)
	    {
		if (characterRowActors[i] == null)
		{
		    characterRowActors[i] = new GameActor(5, 5);
		}
		characterRowActors[i].configureSimple(0 + 39,
			i == menuCursor ? 40 : 15,
			40 + (i - 1) * 28, 2, 0, false);
		characterRowActors[i].imageFrame = 11;
		characterRowActors[i].reversed = i == menuCursor;
		characterRowActors[i].redrawNeeded = true;
		characterRowActors[i].addToList();
		if (characterIconActors[i] == null)
		{
		    characterIconActors[i] = new GameActor(GameConstants.CHARACTER_IMAGES[i],
			    GameConstants.CHARACTER_IMAGES[i]);
		}
		characterIconActors[i].configureSimple(-17,
			i == menuCursor ? 120 : 95, 42 + (i - 1) * 28, 3, 0,
			false);
		characterIconActors[i].redrawNeeded = true;
		characterIconActors[i].imageFrame = 4;
		characterIconActors[i].addToList();
	    }
	    if (emptyStarActors[2] == null)
	    {
		emptyStarActors[2] = new GameActor(5, 5);
		emptyStarActors[2].configureSimple(0 + 39, 125, 40, 0, 1, false);
		emptyStarActors[2].imageFrame = 13;
		starActors[2] = new GameActor(5, 5);
		starActors[2].configureSimple(0 + 39, 125, 40, 1, 1, false);
		starActors[2].imageFrame = 15;
	    }
	    emptyStarActors[2].reversed = false;
	    starActors[2].reversed = false;
	    emptyStarActors[2].redrawNeeded = true;
	    emptyStarActors[2].addToList();
	    starActors[2].redrawNeeded = true;
	    starActors[2].addToList();
	    for (i = menuCursor; i < menuItemCount; i++)
	    {
		GameCanvas.itemSprites[GameCanvas.effectActors[i].sheetIndex].transform = 0;
		GameCanvas.effectActors[i].imageFrame = 1;
		GameCanvas.effectActors[i].selected = charactersUnlocked[i];
		GameCanvas.effectActors[i].setLayerPriority(2, 1);
	    }
	    GameCanvas.effectActors[menuCursor].setPosition(125, 40);
	    GameCanvas.effectActors[menuCursor].addToList();
	    for (i = 0; i < GameCanvas.characterDescriptionActors.length; i++)
	    {
		if (GameCanvas.characterDescriptionActors[i] == null)
		{
		    GameCanvas.characterDescriptionActors[i] = new GameActor(-1, -99);
		}
		GameCanvas.characterDescriptionActors[i].configureSimple(-11, 0, 0, 0, 0,
			false);
		GameCanvas.characterDescriptionActors[i].textId = GameConstants.DIALOG_TEXT_IDS[i];
		// Half of 13 per tile of the label, e.g. 10 tiles give 65, placing the button at x 305.
		halfWidth = GameCanvas.textGlyphs[GameCanvas.characterDescriptionActors[i].textId].length * 13 >> 1;
		GameCanvas.characterDescriptionActors[i]
			.setPosition(240 + halfWidth, 285 - 0);
		GameCanvas.characterDescriptionActors[i].redrawNeeded = true;
	    }
	    // In mode 2 the two sprites added above are taken off the list again.
	    menuActors[51].removeFromList();
	    menuActors[52].removeFromList();
	}
    }

    private void prepareBallInHand() {
	selectPressed = false;
	placementMarker.actor.addToList();
	placementMarker.actor.persistent = false;
	cueStick.actor.frameIndex = 0;
	cueBall.triggered = false;
	cueBall.target = null;
	cueBall.potted = false;
	cueBall.delay = 0;
	cueBall.threshold = 0;
	cueBall.actor.setFrame(2);
	cueBall.actor.setLayerPriority(2, -1);
	cueBall.actor.addToList();
	cueBall.strength = 3;
	// Before the break is done, a cue ball move request hides the cue stick. Otherwise the cue ball goes
	// back to the start position unless anyKeyPressed is set.
	if (cueBallMoveRequested && !breakDone) {
	    cueStick.actor.removeFromList();
	    isTouched = true;
	    invalidate(true);
	} else {
	    if (!anyKeyPressed) {
		cueBall.posX = 1769472;
		cueBall.posY = -3915776;
	    }
	}
    }

    private static void showPopup()
    {
	// The icon is shown only when no cue is placed and bits 16384 and 1 are clear. Bit 65536 must
	// also be clear unless the break is done. Otherwise button 6 is redrawn instead.
	if (!cameraSettled && ((stateFlags & 16384) == 0 && (stateFlags & 1) == 0 && (breakDone || (stateFlags & 65536) == 0)))
	{
	    if (comboIconIndex >= 0 && matchType != 3 && matchType != 1)
	    {
		if (comboIconActor == null)
		{
		    // The sheet is loaded before the first icon is built from it.
		    loadSpriteSheet(8, 5);
		    GameCanvas.comboIconActor = new GameActor(8, 8);
		}
		GameCanvas.comboIconActor.configureSimple(-15, 109, 160, 0, 2, true);
		GameCanvas.comboIconActor.imageFrame = GameConstants.COMBO_ICON_FRAMES[comboIconIndex];
		GameCanvas.comboIconActor.redrawNeeded = true;
		GameCanvas.comboIconActor.addToList();
	    }
	} else
	{
	    iconActors[6].imageFrame = GameConstants.BUTTON_FRAMES[6];
	    iconActors[6].startImageSequence();
	    iconActors[6].redrawNeeded = true;
	    iconActors[6].addToList();
	}
	// Set on every path, whether or not anything was shown.
	popupTimer = 1300;
    }

    private static void showSpinPanel()
    {
	moveCueTip(0, 0);
	GameCanvas.cueTipPanelActor.addToList();
	GameCanvas.flagActors[0].addToList();
	GameCanvas.flagActors[1].addToList();
	cueStick.actor.persistent = true;
	turnChanged = true;
	spinScreenOpened = true;
    }

    private static void prepareShot() {
	leftPressed = false;
	if (replayLastShot) {
	    restoreLastShot();
	} else {
	    snapshotActors();
	}
	gameFinished = true;
	cueStick.actor.frameIndex = 9;
	// e.g. cuePower 10 gives 10 * 232 + 49152 = 51472.
	strikeDistance = cuePower * 232 + 49152;
	// Snapshots must be saved before the path is predicted from the cue ball's snapshot.
	Ball.saveSnapshots();
	cameraX2 = 0;
	applyShot(cueBall.snapshot, false);
	if (!breakDone) {
	    resetEnemies();
	    firstBallHit = 0;
	}
    }

    private static void showWinPanel()
    {
	GameCanvas.resultPanelActors[0].imageFrame = GameConstants.BUTTON_FRAMES[0];
	GameCanvas.resultPanelActors[0].startImageSequence();
	GameCanvas.resultPanelActors[0].redrawNeeded = true;
	GameCanvas.resultPanelActors[0].addToList();
	clearOverlays();
	resetTimers();
	cueStick.actor.removeFromList();
	waitMillis(2000L);
    }

    private void startStage()
    {
	ruleSet = 3;
	playMode = 5;
	activePlayer = 0;
	configureStage();
	loadBallLayout(GameCanvas.trickShotLayouts[trickShotStage]);
	initActors();
	initHud();
	clearOverlays();
	breakDone = true;
	if (mainMenuItem == 0 && GameCanvas.playerTypes[GameCanvas.bannerPlayer] == 0)
	{
	    turnDialogOpen = true;
	} else
	{
	    turnDialogOpen = false;
	}
	if (trickShotStage == 9)
	{
	    ballInHand = true;
	    cueBallPlaced = false;
	    isTouched = false;
	} else
	{
	    ballInHand = false;
	    cueBallPlaced = true;
	    if (trickShotStage == 14 && matchType == 4)
	    {
		if (trickShotStage == 14)
		{
		    // Moves actors 3 and 0 apart by equal halves so their vertical gap becomes 180224.
		    // Because of the shift, an odd difference leaves the gap at 180223, e.g. gap 100000
		    // gives i = 80224, and each actor moves 40112.
		    int i = 180224
			    - (GameCanvas.rackBalls[3].posY - GameCanvas.rackBalls[0].posY);

		    GameCanvas.rackBalls[3].posY += i >> 1;
		    GameCanvas.rackBalls[0].posY -= i >> 1;
		}
	    }
	}
	GameActor.initPalette(GameCanvas.playerPalettes[0]);
	invalidate(true);
	if (!lagMode)
	{
	    clearKeys();
	    resetStateFlags();
	}
	lagMode = false;
	if (GameCanvas.shotTaken && menuChoice != 3)
	{
	    GameCanvas.shotTaken = false;
	}
    }

    // Loads the stage step by step; each call does one step and advances loadStep when the step is done.
    private static void updateStage()
    {
	switch (GameCanvas.loadStep)
	{
	    case 0:
		GameCanvas.loadIndex += loadResources(500);
		if (GameCanvas.loadIndex == -1)
		{
		    GameCanvas.loadStep++;
		}
		break;
	    case 1:
		buildStageLists();
		GameCanvas.loadStep++;
		break;
	    case 2:
		loadStage(GameCanvas.loaderStage);
		GameCanvas.loadStep++;
		break;
	    case 3:
		int i = loadResources(500);
		if (i != -1)
		{
		    GameCanvas.loadIndex += i;
		} else
		{
		    // loadResources returns -1 when nothing is left. The tail is read, and the entity pass
		    // starts at group 3, entry 0.
		    GameCanvas.loadIndex += getPendingLoadCount();
		    GameCanvas.entityGroup = 3;
		    GameCanvas.entityIndex = 0;
		    GameCanvas.loadStep++;
		}
		break;
	    // Entity pass. Each call places one entry of group entityGroup at index entityIndex. Group 3
	    // spawns actors, group 4 runs events only where an entry exists, and any other group
	    // spawns objects. The pass ends once the stage reports loaded or group 5 is reached.
	    case 4:
		if (!isResourceLoaded(GameCanvas.loaderStage))
		{
		    if (GameCanvas.entityGroup != 3)
		    {
			if (GameCanvas.entityGroup != 4)
			{
			    spawnObject(GameCanvas.entityGroup, GameCanvas.loaderStage,
				    GameCanvas.entityIndex);
			} else
			{
			    if (hasEntry(GameCanvas.entityGroup, GameCanvas.loaderStage,
				    GameCanvas.entityIndex))
				handleEvent(stageLists
					[GameCanvas.entityGroup]
					[GameCanvas.loaderStage]
					[GameCanvas.entityIndex]);
			}
		    } else
		    {
			spawnActor(GameCanvas.entityGroup, GameCanvas.loaderStage,
				GameCanvas.entityIndex);
		    }
		    GameCanvas.entityIndex++;
		    GameCanvas.loadIndex++;
		    // After the increment, entityIndex is the number of entries handled in this group. When
		    // the next index is empty, scrollMinX gains that count minus one, e.g. 4 entries add 3,
		    // and the pass moves to the next group at index 0.
		    if (!hasEntry(GameCanvas.entityGroup, GameCanvas.loaderStage,
			    GameCanvas.entityIndex))
		    {
			GameCanvas.entityGroup++;
			GameCanvas.scrollMinX += GameCanvas.entityIndex - 1;
			GameCanvas.entityIndex = 0;
		    }
		    if (isResourceLoaded(GameCanvas.loaderStage)
			    || GameCanvas.entityGroup == 5)
		    {
			GameCanvas.loadStep++;
		    }
		}
		break;
	    default:
		break;
	}
    }

    private static void initKeyMap()
    {
	// Fills entries 0..24, while 25..32 stay 0. updateYesNoChoice reads entry 6.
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
	    GameCanvas.rackBalls[i].actor.persistent = persistent;
	    GameCanvas.rackBalls[i].actor.redrawNeeded = redrawNeeded;
	    if (remove)
	    {
		GameCanvas.rackBalls[i].actor.removeFromList();
	    }
	}
    }

    private static void updateSway() {
	// While swayTimer counts down, the offset alternates each call. Player 0 swings between 0
	// and -3, and the other player between 0 and 3. On reaching 0 the counter drops to -1 and the
	// offset snaps back to 0, after which nothing changes.
	int offset = shakeOffsetX;
	if (swayTimer > 0) {
	    if (activePlayer == 0) {
		offset += offset >= 0 ? -3 : 3;
	    } else {
		offset += offset <= 0 ? 3 : -3;
	    }
	    swayTimer--;
	} else if (swayTimer == 0) {
	    swayTimer--;
	    offset = 0;
	}
	shakeOffsetX = offset;
    }

    private void hideMenuPanel()
    {
	// Acts on the screen below the top, so screenDepth must be at least 1.
	switch (screenStack[screenDepth - 1])
	{
	    default:
		break;
	    case 55:
		GameCanvas.comboIconActor.persistent = false;
		return;
	    case 60:
		return;
	    case 61:
		GameCanvas.resultPanelActors[1].persistent = false;
		break;
	    case 7:
		GameCanvas.resultPanelActors[0].persistent = false;
		break;
	}
    }

    private static void prepareSpecialSkill()
    {
	if (tableIndex == 1)
	{
	    for (int i = 0; i < solidsOnTable.length; i++)
	    {
		solidsOnTable[i] = 0;
	    }
	    for (int i = 0; i < stripesOnTable.length; i++)
	    {
		stripesOnTable[i] = 0;
	    }
	    int solidCount = 0;
	    int stripeCount = 0;
	    // Walks the chain from cueBall through nextNode. It stops at null or at the first index
	    // above 15, so entries after that are never counted.
	    for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextNode)
	    {
		if (!ball.potted)
		{
		    // Indexes 1..7 and 9..15 fill the two 7-slot arrays exactly. Indexes 0 and 8 are never
		    // picked, and 0 stays the "no pick" value that potChosenBall tests.
		    if (ball.index >= 1 && ball.index <= 7)
		    {
			solidsOnTable[solidCount] = ball.index;
			solidCount++;
		    } else if (ball.index >= 9 && ball.index <= 15)
		    {
			stripesOnTable[stripeCount] = ball.index;
			stripeCount++;
		    }
		}
	    }
	    if (playerGroups[activePlayer] == 3 && solidsOnTable[0] != 0)
	    {
		// solidsOnTable[0] is nonzero only if at least one id was collected, so solidCount is at least 1 and
		// the modulo cannot divide by zero. Math.abs keeps the pick in 0..solidCount-1.
		skillBall = solidsOnTable[Math.abs(random.nextInt() % solidCount)];
	    } else if (playerGroups[activePlayer] == 11
		    && stripesOnTable[0] != 0)
	    {
		skillBall = stripesOnTable[Math.abs(random.nextInt() % stripeCount)];
	    } else
	    {
		skillBall = 0;
	    }
	}
	// tableIndex - 1 indexes the tables, so tableIndex must be at least 1 here. The initial -1 would
	// be out of range.
	skillEffectActor.setPosition(SKILL_EFFECT_POSITIONS[GameCanvas.tableIndex - 1][0],
		SKILL_EFFECT_POSITIONS[GameCanvas.tableIndex - 1][1]);
	skillEffectActor.imageFrame = GameConstants.SKILL_EFFECT_FRAMES[GameCanvas.tableIndex - 1];
	skillEffectActor.addToList();
    }

    private static void potChosenBall()
    {
	if (skillBall != 0)
	{
	    // Ids chosen in prepareSpecialSkill lie in 1..15, inside the 16-entry pool.
	    rackBalls[skillBall].speed = 0;
	    rackBalls[skillBall].velocity[0] = 0;
	    rackBalls[skillBall].velocity[1] = 0;
	    rackBalls[skillBall].potted = true;
	    rackBalls[skillBall].triggered = true;
	    rackBalls[skillBall].steer();
	}
    }

    private static void nudgeMovingBalls()
    {
	for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextNode)
	{
	    if (ball.speed >= 16384)
	    {
		// velocity[0] is compared without Math.abs, so any negative x velocity takes the vertical
		// branch.
		if (ball.velocity[0] < Math.abs(ball.velocity[1]))
		{
		    // Actors moving at speed 16384 or more are nudged one step of 16384. In the vertical
		    // band they move by +16384. Above -4825088 but outside the band they move by -16384,
		    // and further out they stay put.
		    if (ball.posY > -1523712 && ball.posY < -401408)
		    {
			ball.posY += 16384;
		    } else if (ball.posY > -4825088)
		    {
			ball.posY -= 16384;
		    }
		} else if (ball.posX < 1785856 && ball.posX > 663552)
		{
		    ball.posX -= 16384;
		} else if (ball.posX < 2908160)
		{
		    ball.posX += 16384;
		}
	    }
	}
    }

    private static void stopMovingBalls() {
        for (Ball ball = cueBall; ball != null && ball.index <= 15; ball = ball.nextNode) {
            if (ball.speed >= 16384)
            {
                ball.speed = 0;
                ball.velocity[0] = 0;
                ball.velocity[1] = 0;
            }
        }
    }

    private void handleDebugKeys()
    {
	// Each key is tested separately, so several newly pressed keys can all act in one call.
	if (isKeyNewlyPressed(2))
	{
	    invalidate(true);
	    debugPanelShown = false;
	    ballInHand = true;
	    cueBallPlaced = false;
	    cueBallMoveRequested = false;
	    // The placement marker copies the cue ball's position and direction before the screen swap.
	    placementMarker.posX = cueBall.posX;
	    placementMarker.posY = cueBall.posY;
	    placementMarker.direction[0] = cueBall.direction[0];
	    placementMarker.direction[1] = cueBall.direction[1];
	    swapScreen(58);
	}
	if (isKeyNewlyPressed(8))
	{
	    gameFinished = true;
	    debugPanelShown = false;
	    matchResult = 1;
	    swapScreen(6);
	}
	if (isKeyNewlyPressed(16))
	{
	    gameFinished = true;
	    debugPanelShown = false;
	    matchResult = 2;
	    swapScreen(6);
	}
	if (isKeyNewlyPressed(4))
	{
	    gameFinished = true;
	    debugPanelShown = false;
	    if (!rackReady)
	    {
		rackReady = false;
		fadeIn = true;
		replayLastShot = true;
	    }
	    popScreen();
	}
	if (isKeyNewlyPressed(32))
	{
	    gameFinished = true;
	    debugPanelShown = false;
	    if (tableIndex != 0 && popupIconActor != null)
	    {
		skillCharges = 3;
		popupButtonActor.imageFrame = skillCharges;
	    }
	}
    }


    // phase 0 enters the state, phase 1 updates it, phase 2 leaves it
    private void handleState(int state, int phase, boolean focused) {
        // Each state maps phases 0, 1 and 2 to its enter, update and leave handlers. States not
        // listed, and phases other than 0 to 2, do nothing.
        switch (state) {
            case 0:
                if (phase == 1) {
                    updateSplash(focused);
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
                    updateTitle(focused);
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
                    updateLoading(focused);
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
                    updateLag(focused);
                    return;
                }
                if (phase == 0) {
                    startLag();
                    return;
                }
                if (phase == 2) {
                    endLag();
                    return;
                }
                return;
            case 4:
                if (phase == 1) {
                    updateCpuMatch(focused);
                    return;
                }
                if (phase == 0) {
                    startNewMatch();
                    return;
                }
                if (phase == 2) {
                    closeScreen();
                    return;
                }
                return;
            case 5:
                if (phase == 1) {
                    updateTwoPlayerMatch(focused);
                    return;
                }
                if (phase == 0) {
                    startNewMatch();
                    return;
                }
                if (phase == 2) {
                    closeScreen();
                    return;
                }
                return;
            case 6:
                if (phase == 1) {
                    updateMatchEnd(focused);
                    return;
                }
                if (phase == 0) {
                    startMatchEnd();
                    return;
                }
                if (phase == 2) {
                    endMatchEnd();
                    return;
                }
                return;
            case 7:
                if (phase == 1) {
                    updateWinPanel(focused);
                    return;
                }
                if (phase == 0) {
                    startWinPanel();
                    return;
                }
                if (phase == 2) {
                    endWinPanel();
                    return;
                }
                return;
            case 8:
                if (phase == 1) {
                    updateBallInHand(focused);
                    return;
                }
                if (phase == 0) {
                    startBallInHand();
                    return;
                }
                if (phase == 2) {
                    endBallInHand();
                    return;
                }
                return;
            case 9:
                if (phase == 1) {
                    updateAim(focused);
                    return;
                }
                if (phase == 0) {
                    startAim();
                    return;
                }
                if (phase == 2) {
                    endAim();
                    return;
                }
                return;
            case 10:
                if (phase == 1) {
                    updateSpin(focused);
                    return;
                }
                if (phase == 0) {
                    startSpin();
                    return;
                }
                return;
            case 16:
                if (phase == 1) {
                    updateLagShot(focused);
                    return;
                }
                if (phase == 0) {
                    startLagShot();
                    return;
                }
                return;
            case 17:
                if (phase == 1) {
                    updatePowerSelect(focused);
                    return;
                }
                if (phase == 0) {
                    startPowerSelect();
                    return;
                }
                if (phase == 2) {
                    endPowerSelect();
                    return;
                }
                return;
            case 18:
                if (phase == 1) {
                    updateShot(focused);
                    return;
                }
                if (phase == 0) {
                    startShot();
                    return;
                }
                if (phase == 2) {
                    return;
                }
                return;
            case 19:
                if (phase == 1) {
                    updateCueStrike(focused);
                    return;
                }
                if (phase == 0) {
                    startCueStrike();
                    return;
                }
                if (phase == 2) {
                    endCueStrike();
                    return;
                }
                return;
            case 20:
                if (phase == 1) {
                    updateShotPreview(focused);
                    return;
                }
                if (phase == 0) {
                    startShotPreview();
                    return;
                }
                if (phase == 2) {
                    endShotPreview();
                    return;
                }
                return;
            case 21:
                if (phase == 1) {
                    updateRolling(focused);
                    return;
                }
                if (phase == 0) {
                    startRolling();
                    return;
                }
                if (phase == 2) {
                    endRolling();
                    return;
                }
                return;
            case 22:
                if (phase == 1) {
                    updateShotEnd(focused);
                    return;
                }
                if (phase == 0) {
                    startShotEnd();
                    return;
                }
                if (phase == 2) {
                    endShotEnd();
                    return;
                }
                return;
            case 26:
                if (phase == 1) {
                    updatePauseMenu(focused);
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
            // States 28, 29 and 33 run their update only when focused (on top of the screen stack).
            // When a screen above drives them, they do nothing.
            case 28:
                if (phase == 1) {
                    if (focused) {
                        updateYesNoDialog();
                    }
                    return;
                }
                if (phase == 0) {
                    enterYesNoDialog();
                    return;
                }
                if (phase == 2) {
                    exitYesNoDialog();
                    return;
                }
                return;
            case 29:
                if (phase == 1) {
                    if (focused) {
                        updateHelp();
                    }
                    return;
                }
                if (phase == 0) {
                    enterHelp();
                    return;
                }
                if (phase == 2) {
                    exitHelp();
                    return;
                }
                return;
            case 32:
                if (phase == 1) {
                    updateStageMap(focused);
                    return;
                }
                if (phase == 0) {
                    buildStageMap();
                    return;
                }
                if (phase == 2) {
                    disposeStageMap();
                    return;
                }
                return;
            case 33:
                if (phase == 1) {
                    if (focused) {
                        updateAbout();
                    }
                    return;
                }
                if (phase == 0) {
                    enterAbout();
                    return;
                }
                if (phase == 2) {
                    exitAbout();
                    return;
                }
                return;
            case 34:
                if (phase == 1) {
                    updateStory(focused);
                    return;
                }
                if (phase == 0) {
                    enterStory();
                    return;
                }
                if (phase == 2) {
                    exitStory();
                    return;
                }
                return;
            case 35:
                if (phase == 1) {
                    loadImageStep(focused);
                    return;
                }
                if (phase == 0) {
                    beginImageLoading();
                    return;
                }
                if (phase == 2) {
                    disposeLoadScreen();
                    return;
                }
                return;
            case 36:
                if (phase == 1) {
                    unloadImageStep(focused);
                    return;
                }
                if (phase == 0) {
                    beginImageUnloading();
                    return;
                }
                if (phase == 2) {
                    disposeLoadingAssets();
                    return;
                }
                return;
            case 37:
                if (phase == 1) {
                    updateMainMenu(focused);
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
                    updateCharacterSelect(focused);
                    return;
                }
                if (phase == 0) {
                    enterCharacterSelect();
                    return;
                }
                if (phase == 2) {
                    exitCharacterSelect();
                    return;
                }
                return;
            case 40:
                if (phase == 1) {
                    updateDialoguePanel(focused);
                    return;
                }
                if (phase == 0) {
                    enterDialoguePanel();
                    return;
                }
                if (phase == 2) {
                    exitDialoguePanel();
                    return;
                }
                return;
            case 41:
                if (phase == 1) {
                    updateExit(focused);
                    return;
                }
                if (phase == 0) {
                    return;
                }
                if (phase == 2) {
                    // Leaving state 41 clears gameLoopRunning. No other phase of this state touches it.
                    gameLoopRunning = false;
                    return;
                }
                return;
            case 42:
                if (phase == 1) {
                    updateSkill(focused);
                    return;
                }
                if (phase == 0) {
                    startSkill();
                    return;
                }
                if (phase == 2) {
                    endSkill();
                    return;
                }
                return;
            case 43:
                if (phase == 1) {
                    updateCpuBallInHand(focused);
                    return;
                }
                if (phase == 0) {
                    startCpuBallInHand();
                    return;
                }
                if (phase == 2) {
                    endCpuBallInHand();
                    return;
                }
                return;
            case 44:
                if (phase == 1) {
                    updateCpuTurn(focused);
                    return;
                }
                if (phase == 0) {
                    startCpuTurn();
                    return;
                }
                if (phase == 2) {
                    endCpuTurn();
                    return;
                }
                return;
            case 55:
                if (phase == 1) {
                    updatePopup(focused);
                    return;
                }
                if (phase == 0) {
                    startPopup();
                    return;
                }
                if (phase == 2) {
                    endPopup();
                    return;
                }
                return;
            case 58:
                if (phase == 1) {
                    updateBallGlide(focused);
                    return;
                }
                if (phase == 0) {
                    startBallGlide();
                    return;
                }
                if (phase == 2) {
                    endBallGlide();
                    return;
                }
                return;
            case 60:
                if (phase == 1) {
                    updateVersusScreen(focused);
                    return;
                }
                if (phase == 0) {
                    startVersusScreen();
                    return;
                }
                if (phase == 2) {
                    endVersusScreen();
                    return;
                }
                return;
            case 61:
                if (phase == 1) {
                    updateLosePanel(focused);
                    return;
                }
                if (phase == 0) {
                    startLosePanel();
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
                cueStick.update();
                if (phase == 1) {
                    scrollPanelOut(focused, false);
                    return;
                }
                return;
            case 65:
                cueStick.update();
                if (phase == 1) {
                    scrollPanelIn(focused, false);
                    return;
                }
                return;
            case 70:
                if (phase == 1) {
                    updateSoundDialog(focused);
                    return;
                }
                if (phase == 0) {
                    enterSoundDialog();
                    return;
                }
                if (phase == 2) {
                    exitSoundDialog();
                    return;
                }
                return;
            case 74:
                if (phase == 1) {
                    // On an unfocused frame this state waits for keyMap[1]. On the first focused
                    // frame it moves to state 69 whether or not a key was pressed.
                    if (!focused && !isKeyNewlyPressed(keyMap[1])) {
                        return;
                    }
                    swapScreen(69);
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
                    updateInterruptScreen(focused);
                    return;
                }
                if (phase == 0) {
                    enterInterruptScreen();
                    return;
                }
                if (phase == 2) {
                    exitInterruptScreen();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private static void enterSplash() {
        radialOrderCount = 9;
        // Resource 27 is appended to the loaded list before any splash sprite is created.
        loadedResourceIds = appendValue(loadedResourceIds, 27);
        clearScreen();
        loadSpriteSheet(12, 10);
        splashActor = new GameActor(12, 12);
        splashActor.configureSimple(-35, 0, 0, 0, 1, true);
        placeActor(splashActor, 120, 160, 0);
    }

    private void updateSplash(boolean focused) {
        requestRedraw();
        // Effects are queued once each, at splash frames 0, 5 and 6. The counter rises on every
        // frame, so each one fires once per visit.
        if (splashFrames == 0) {
            loadSpriteSheet(0, 0);
        } else if (splashFrames == 5) {
            loadSpriteSheet(5, 30);
        } else if (splashFrames == 6) {
            loadSpriteSheet(6, 5);
        }
        splashFrames++;
        // The splash leaves only when focused, after at least 29 frames, and once the
        // animation of character 12 has finished. Both conditions must hold, so a long animation
        // keeps the splash up past frame 29.
        if (focused && splashFrames >= 29 && labels[splashActor.sheetIndex].finished) {
            // enterLoading reads loaderStage and dialogSelection, so both are set before the state
            // change. With id 0 the loader always runs and then moves to state 1.
            loaderStage = 0;
            dialogSelection = 1;
            swapScreen(2);
            return;
        }
    }

    private static void exitSplash() {
        splashActor.removeFromList();
        GameActor.collectGarbage();
        splashActor = null;
        // The character 12 images and animation data serve only the splash, so they are released
        // before the game data is set up.
        labelSheets[12].release();
        labelSheets[12] = null;
        AnimatedSprite.collectGarbage();
        labels[12] = null;
        System.gc();
        initGameData();
        loadProgress();
        // A value of -1 tells enterLoading to start the next load from step 0.
        loadStep = -1;
    }

    private void enterLoading() {
        if (arrowActor == null) {
            arrowActor = new GameActor(5, 5);
        }
        arrowActor.configureSimple(39, 74, 190, 0, 1, false);
        arrowActor.imageFrame = 53;
        arrowActor.redrawNeeded = true;
        arrowActor.addToList();
        if (loadingBarActor == null) {
            loadingBarActor = new GameActor(5, 5);
        }
        loadingBarActor.configureSimple(-34, 94, 160, 0, 1, false);
        loadingBarActor.imageFrame = 0;
        loadingBarActor.redrawNeeded = true;
        loadingBarActor.addToList();
        placeActor(menuPointerActor, 170, 205, 0);
        requestRedraw();
        // A nonzero resource that is already loaded skips the loading screen and goes straight to
        // dialogSelection. The two sprites above stay shown in that case, so exitLoading is left to hide
        // them. Id 0 never takes this shortcut, which is why the splash screen asks for resource
        // 0.
        if (isResourceLoaded(loaderStage) && loaderStage != 0) {
            swapScreen(dialogSelection);
            return;
        }
        // exitSplash sets loadStep to -1, so only the first load after the splash starts at step
        // 0. Every later visit starts at step 2 and skips the first two steps.
        if (loadStep == -1) {
            loadStep = 0;
        } else {
            loadStep = 2;
        }
        fastMode = true;
    }

    private void updateLoading(boolean focused) {
        // Chunks load on every frame, not only when focused. The bar and the finish check
        // update only when focused.
        updateStage();
        if (focused) {
            // fpsTime is reset on every focused frame, so it holds the time of the latest
            // focused frame during loading, not the time loading began.
            fpsTime = System.currentTimeMillis();
            if (loadStep >= 3) {
                int percent;
                // progress bar shows the loaded share in percent, capped at 100
                if ((percent = 100 * loadIndex / progressTotal) > 100) {
                    percent = 100;
                }
                loadingBarActor.imageFrame = percent;
                requestRedraw();
            }
            // Step 5 marks the end of loading. Nothing here checks that the bar has reached 100
            // first.
            if (loadStep >= 5) {
                swapScreen(dialogSelection);
                return;
            }
        }
    }

    private static void exitLoading() {
        fastMode = false;
        arrowActor.removeFromList();
        loadingBarActor.removeFromList();
        menuPointerActor.removeFromList();
        interruptPending = false;
    }

    private void enterTitle() {
        musicOn = false;
        // Label sprites are created only on the first visit and reused after that. Each visit only
        // reconfigures them.
        for (int index = 13; index <= 15; index++) {
            if (menuActors[index] == null) {
                menuActors[index] = new GameActor(5, 5);
            }
            menuActors[index].configureSimple(39, 0, 0, 0, 0, true);
        }
        for (int index = 16; index <= 18; index++) {
            if (menuActors[index] == null) {
                menuActors[index] = new GameActor(5, 5);
            }
            menuActors[index].configureSimple(39, 0, 0, 0, 0, true);
        }
        if (menuActors[49] == null) {
            menuActors[49] = new GameActor(5, 5);
        }
        menuActors[49].configureSimple(39, 0, 0, 0, 0, true);
        if (menuActors[20] == null) {
            menuActors[20] = new GameActor(5, 5);
        }
        menuActors[20].configureSimple(39, 0, 0, 0, 0, true);
        setupStartMenu();
        requestRedraw();
        setSoftKeys(0, -1);
        fullRedraw = false;
        interruptPending = false;
    }

    private void updateTitle(boolean focused) {
        updateYesNoChoice();
        requestRedraw();
        if (focused && isKeyNewlyPressed(keyMap[6])) {
            musicOn = true;
            playSound(0);
            swapScreen(37);
            return;
        }
    }

    private static void exitTitle() {
        setSoftKeys(-1, -1);
        menuActors[13].removeFromList();
        menuActors[14].removeFromList();
        menuActors[15].removeFromList();
        menuActors[16].removeFromList();
        menuActors[20].removeFromList();
        menuPointerActor.removeFromList();
    }

    private static void enterSceneView() {
        timerRunning = true;
        softKeyActors[0].persistent = false;
        setSoftKeys(2, -1);
    }

    private void exitSceneView() {
        softKeyActors[0].persistent = true;
        setSoftKeys(-1, -1);
        // The loop bound is the length of playerSheets, but it indexes playerActors. playerActors
        // must be at least that long, and each of those entries must be non-null.
        for (int index = 0; index < playerSheets.length; index++) {
            playerActors[index].removeFromList();
        }
        requestRedraw();
    }

    private void enterMainMenu() {
        // All key state is cleared and the repeat timer restarted. Without this, the select press
        // that opened this menu would also count as a menu choice on the first update.
        keyBufferHead = keyBufferTail;
        prevKeys = 0;
        keyHoldTime = 0;
        // drop held keys, including the select key
        keys = 0;
        activePlayer = 0;
        // Every visit starts with palette entry 0, whatever palette was in use before.
        GameActor.initPalette(playerPalettes[activePlayer]);
        if (logoActor == null) {
            logoActor = new GameActor(11, 11);
        }
        logoActor.configureSimple(-31, 120, 60, 0, 0, true);
        logoActor.redrawNeeded = true;
        logoActor.addToList();
        if (menuActors[4] == null) {
            menuActors[4] = new GameActor(5, 5);
        }
        menuActors[4].configureSimple(39, 0, 0, 0, 0, true);
        if (menuActors[29] == null) {
            menuActors[29] = new GameActor(5, 5);
        }
        menuActors[29].configureSimple(39, 0, 0, 0, 0, true);
        // Menu option labels start at index 30 and settings labels at 37. MENU_OPTIONS may
        // therefore hold at most 7 entries before the two ranges overlap, and 37 plus the settings
        // count must not exceed MENU_FRAMES.length.
        for (int index = 0; index < GameConstants.MENU_OPTIONS.length; index++) {
            if (menuActors[GameConstants.MENU_OPTIONS[index]] == null) {
                menuActors[GameConstants.MENU_OPTIONS[index]] = new GameActor(5, 5);
            }
            menuActors[GameConstants.MENU_OPTIONS[index]].configureSimple(39, 0, 0, 0, 0, true);
        }
        for (int index = 0; index < GameConstants.SETTINGS_OPTIONS.length; index++) {
            if (menuActors[GameConstants.SETTINGS_OPTIONS[index]] == null) {
                menuActors[GameConstants.SETTINGS_OPTIONS[index]] = new GameActor(5, 5);
            }
            menuActors[GameConstants.SETTINGS_OPTIONS[index]].configureSimple(39, 0, 0, 0, 0, true);
        }
        setupMenu(6);
        placeActor(menuPointerActor, 107, 120, 2);
        setSoftKeys(0, -1);
        invalidate(true);
    }

    private void updateMainMenu(boolean focused) {
        // Menu input runs on every frame. A pending interrupt then takes priority over any
        // selection, and state 75 is pushed on top of the menu.
        handleMenuInput();
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        if (focused && isKeyNewlyPressed(keyMap[6])) {
            interruptPending = false;
            mainMenuItem = menuCursor;
            menuChoice = mainMenuItem;
            switch (menuCursor) {
                case 0:
                    {
                        hideMenuLabels();
                        syncRecordStore(false);
                        // A slot of -1 after loading means no saved game was found, so state 34 is
                        // used. Otherwise state 35 runs first and then continues to state 32
                        // through dialogSelection.
                        if (lastStage == -1) {
                            pushScreen(34);
                            return;
                        }
                        dialogSelection = 32;
                        pushScreen(35);
                        return;
                    }
                // Choices 1 and 2 both open state 38. menuChoice, set above, is the only thing
                // that tells them apart there.
                case 1:
                case 2:
                    hideMenuLabels();
                    pushScreen(38);
                    return;
                case 3:
                    hideMenuLabels();
                    pushScreen(29);
                    return;
                case 4:
                    hideMenuLabels();
                    pushScreen(33);
                    return;
                case 5:
                    hideMenuLabels();
                    yesNoDialogPage = 8;
                    pushScreen(28);
                    return;
                case 6:
                    hideMenuLabels();
                    yesNoDialogPage = 5;
                    pushScreen(28);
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
        menuPointerActor.removeFromList();
        requestRedraw();
    }

    private void enterPauseMenu() {
        setSoftKeys(0, 1);
        // Remembers whether the overlay was visible when the pause menu opened. exitPauseMenu
        // shows it again only in that case, so an overlay hidden before pausing stays hidden.
        overlayWasShown = false;
        if (cueTipPanelActor != null && cueTipPanelActor.isListed()) {
            rackReady = false;
            overlayWasShown = true;
            cueTipPanelActor.persistent = true;
            cueTipPanelActor.removeFromList();
            flagActors[0].removeFromList();
            flagActors[1].removeFromList();
        }
        // The HUD is only flagged hidden here. exitPauseMenu clears the same flags before it
        // restores the HUD.
        cueStick.actor.persistent = true;
        shadowActor.persistent = true;
        cueBall.actor.persistent = true;
        pauseMenuOpen = true;
        for (int index = 21; index <= 23; index++) {
            if (menuActors[index] == null) {
                menuActors[index] = new GameActor(5, 5);
            }
            menuActors[index].configureSimple(39, 0, 0, 0, 0, true);
        }
        // Pause labels occupy indices 24 upward. hidePauseLabels walks the same range and expects
        // every entry to have been created here.
        for (int index = 0; index < GameConstants.PAUSE_OPTIONS.length; index++) {
            if (menuActors[GameConstants.PAUSE_OPTIONS[index]] == null) {
                menuActors[GameConstants.PAUSE_OPTIONS[index]] = new GameActor(5, 5);
            }
            menuActors[GameConstants.PAUSE_OPTIONS[index]].configureSimple(39, 0, 0, 0, 0, true);
        }
        setupMenu(1);
        requestRedraw();
    }

    private void updatePauseMenu(boolean focused) {
        handlePauseInput();
        if (focused) {
            // The back key leaves the pause menu. Choosing item 0 with select leaves it the same
            // way.
            if (isKeyNewlyPressed(keyMap[7])) {
                popScreen();
                return;
            }
            if (isKeyNewlyPressed(keyMap[6])) {
                switch (menuCursor) {
                    case 0:
                        popScreen();
                        return;
                    case 1:
                        hidePauseLabels();
                        pushScreen(29);
                        return;
                    case 2:
                        hidePauseLabels();
                        yesNoDialogPage = 8;
                        pushScreen(28);
                        return;
                    case 3:
                        hidePauseLabels();
                        yesNoDialogPage = 3;
                        pushScreen(28);
                        return;
                    case 4:
                        hidePauseLabels();
                        yesNoDialogPage = 5;
                        pushScreen(28);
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
            rackReady = true;
            cueTipPanelActor.addToList();
            flagActors[0].addToList();
            flagActors[1].addToList();
            overlayWasShown = false;
            shadowActor.removeFromList();
        }
        pauseMenuOpen = false;
        cueStick.actor.persistent = false;
        shadowActor.persistent = false;
        cueBall.actor.persistent = false;
        restoreSoftKeys();
        timerRunning = true;
        // In tutorial mode the helper entity is shown again along with the HUD panel.
        if (selectHeld) {
            cueBall.actor.persistent = false;
            placementMarker.actor.persistent = false;
        }
        // The entry under the top of screenStack is read, so the stack must hold at least one state when
        // the pause menu closes. When that state is 21, the menu button and HUD bar stay hidden
        // and the scene is refreshed instead.
        if (screenStack[screenDepth - 1] == 21) {
            shadowActor.removeFromList();
            cueStick.actor.removeFromList();
            setSpriteFlags(false, true, false, false);
        }
        // Unlike enterPauseMenu, this reads cueTipPanelActor without a null check, so it must exist by
        // the time the pause menu closes. A visible overlay keeps the HUD panel and bar hidden and
        // pins the overlay parts in place.
        if (cueTipPanelActor.isListed()) {
            cueBall.actor.persistent = true;
            cueStick.actor.persistent = true;
            cueTipPanelActor.redrawNeeded = true;
            flagActors[0].redrawNeeded = true;
            flagActors[1].redrawNeeded = true;
        }
        resumeLoopedSound();
        hidePauseLabels();
        clearPauseLabels();
        requestRedraw();
        interruptPending = false;
    }

    private static void clearPauseLabels() {
        for (int index = 21; index <= 23; index++) {
            if (menuActors[index] == null) {
                menuActors[index] = null;
            }
        }
        for (int index = 0; index < GameConstants.PAUSE_OPTIONS.length; index++) {
            if (menuActors[GameConstants.PAUSE_OPTIONS[index]] == null) {
                menuActors[GameConstants.PAUSE_OPTIONS[index]] = null;
            }
        }
    }

    private static void hidePauseLabels() {
        // Label 4 is created only in enterMainMenu, so the main menu must have been entered at
        // least once before this runs.
        menuActors[4].removeFromList();
        for (int index = 21; index <= 23; index++) {
            menuActors[index].removeFromList();
        }
        for (int index = 0; index < GameConstants.PAUSE_OPTIONS.length; index++) {
            menuActors[GameConstants.PAUSE_OPTIONS[index]].removeFromList();
        }
    }




    private void enterHelp()
    {
        for (int index = 6; index <= 7; index++)
        {
            if (menuActors[index] == null)
                menuActors[index] = new GameActor(5, 5);
            menuActors[index].configureSimple(39, 0, 0, 0, 0, false);
        }
        if (menuActors[45] == null)
            menuActors[45] = new GameActor(5, 5);
        menuActors[45].configureSimple(39, 0, 0, 0, 0, false);

        for (int index = 0; index < helpLineActors.length; index++)
        {
            helpLineActors[index] = new GameActor(-1, -99);


            helpLineActors[index].configureSimple(-11, 0, 0, 6, 1, true);
            // Each page starts its frames at pageTitles[helpPageIndex] - 1. Button i shows that value
            // plus i and sits at y = 100 + 17 * i, so button 9 is at y 253.
            helpLineActors[index].imageFrame = GameConstants.pageTitles[helpPageIndex] + index - 1;
            helpLineActors[index].setPosition(123, 100 + index * 17);
            helpLineActors[index].redrawNeeded = true;
            helpLineActors[index].addToList();
        }
        setupMenu(4);
        setSoftKeys(0, 1);
        requestRedraw();

        requestRedraw();
        requestRedraw();
    }

    private void updateHelp()
    {
        requestRedraw();
        if (interruptPending && !flagCleared)
        {
            pushScreen(75);
            return;
        }
        if (isKeyNewlyPressed(keyMap[6]))
        {
            // Pages wrap back to the first once past the end of pageTitles.
            helpPageIndex++;
            if (helpPageIndex >= GameConstants.pageTitles.length)
                helpPageIndex = 0;
            for (int index = 0; index < helpLineActors.length; index++)
            {
                helpLineActors[index].imageFrame = GameConstants.pageTitles[helpPageIndex] + index - 1;
                helpLineActors[index].redrawNeeded = true;
                helpLineActors[index].addToList();
            }
        }
        else if (isKeyNewlyPressed(keyMap[7]))
        {
            popScreen();
            // After popScreen, screenStack[screenDepth] is the screen now on top and
            // screenStack[screenDepth - 1] is the one under it. The pause screen 26 is entered from
            // game screens such as 8, 44 and 58. Returning to it re-lists the sprites that the
            // screen below needs.
            if (screenStack[screenDepth] == 26)
            {
                redrawTable();
                redrawBalls();
                if (screenStack[screenDepth - 1] == 10)
                    cueTipPanelActor.addToList();
                // Only the listed screens underneath get the control sprite back. In intro mode it
                // is left non-persistent.
                if (cueStick.actor != null && cueStick != null && !cueStick.actor.isListed() && (screenStack[screenDepth - 1] == 9 || screenStack[screenDepth - 1] == 20 || screenStack[screenDepth - 1] == 22 || screenStack[screenDepth - 1] == 17 || screenStack[screenDepth - 1] == 18 || screenStack[screenDepth - 1] == 19 || screenStack[screenDepth - 1] == 10))
                {
                    cueStick.actor.addToList();
                    if (turnChanged)
                        cueStick.actor.persistent = false;
                }
                if (cueActor != null && !cueActor.isListed() && (screenStack[screenDepth - 1] == 9 || screenStack[screenDepth - 1] == 20 || screenStack[screenDepth - 1] == 22))
                {
                    cueActor.addToList();
                    if (turnChanged)
                        cueActor.persistent = false;
                }
                // The placementMarker sprite is re-listed only for screens 58, 8 and 43 underneath.
                if (placementMarker.actor != null && placementMarker != null && !placementMarker.actor.isListed() && (screenStack[screenDepth - 1] == 58 || screenStack[screenDepth - 1] == 8 || screenStack[screenDepth - 1] == 43))
                    placementMarker.actor.addToList();
            }
            handleState(screenStack[screenDepth], 0, false);
        }
    }

    private void exitHelp()
    {
        for (int index = 6; index <= 7; index++)
        {
            if (menuActors[index] != null)
            {
                menuActors[index].removeFromList();
                menuActors[index] = null;
            }
        }
        if (menuActors[45] != null)
        {
            menuActors[45].removeFromList();
            menuActors[45] = null;
        }
        for (int index = 0; index < helpLineActors.length; index++)
        {
            helpLineActors[index].removeFromList();
            helpLineActors[index] = null;
        }
        // This resets the page so the next build starts from the first page.
        helpPageIndex = 0;
        requestRedraw();
    }

    private void enterAbout()
    {
        if (menuActors[6] == null)
            menuActors[6] = new GameActor(5, 5);
        menuActors[6].configureSimple(39, 0, 0, 0, 0, false);
        if (menuActors[45] == null)
            menuActors[45] = new GameActor(5, 5);
        menuActors[45].configureSimple(39, 0, 0, 0, 0, false);

        if (menuActors[53] == null)
            menuActors[53] = new GameActor(5, 5);
        menuActors[53].configureSimple(39, 0, 0, 0, 0, false);
        for (int index = 0; index < aboutLineActors.length; index++)
        {
            aboutLineActors[index] = new GameActor(-1, -99);


            aboutLineActors[index].configureSimple(-11, 0, 0, 6, 1, true);
            // The page buttons use a fixed frame base. Button 0 shows frame 115 and button 9 shows
            // frame 124.
            aboutLineActors[index].imageFrame = 116 + index - 1;
            aboutLineActors[index].setPosition(123, 100 + index * 17);
            aboutLineActors[index].redrawNeeded = true;
            aboutLineActors[index].addToList();
        }
        setupMenu(5);
        setSoftKeys(-1, 1);
        requestRedraw();
    }

    private void updateAbout()
    {
        requestRedraw();
        if (interruptPending)
            pushScreen(75);
        else
        {
            // The page buttons are re-listed and redrawn every tick, not only at build.
            for (int index = 0; index < aboutLineActors.length; index++)
            {
                aboutLineActors[index].imageFrame = 116 + index - 1;
                aboutLineActors[index].redrawNeeded = true;
                aboutLineActors[index].addToList();
            }
            if (isKeyNewlyPressed(keyMap[7]))
            {
                popScreen();
                handleState(screenStack[screenDepth], 0, false);
            }
        }
    }

    private void exitAbout()
    {
        setSoftKeys(-1, -1);
        if (menuActors[6] != null)
        {
            menuActors[6].removeFromList();
            menuActors[6] = null;
        }
        if (menuActors[45] != null)
        {
            menuActors[45].removeFromList();
            menuActors[45] = null;
        }
        if (menuActors[53] != null)
        {
            menuActors[53].removeFromList();
            menuActors[53] = null;
        }
        for (int index = 0; index < aboutLineActors.length; index++)
        {
            aboutLineActors[index].removeFromList();
            aboutLineActors[index] = null;
        }

        requestRedraw();
    }

    private void enterYesNoDialog()
    {
        setupMenu(0);
        placeActor(menuPointerActor, 65, 167, 1);
        setSoftKeys(0, -1);
        invalidate(true);
    }

    private void updateYesNoDialog()
    {
        updateYesNoChoice();
        requestRedraw();
        // menuCursor is the highlighted choice here. 1 runs the right-hand action and 0 runs the
        // left-hand one. Any other value ignores the confirm key.
        int i = menuCursor;
        if (i == 1 && isKeyNewlyPressed(keyMap[6]))
        {
            answerYes();
            return;
        }
        else if (i == 0 && isKeyNewlyPressed(keyMap[6]))
        {
            answerNo();
            return;
        }
    }

    private void exitYesNoDialog()
    {
        dialogConfirmed = true;
        menuActors[13].removeFromList();
        menuActors[14].removeFromList();
        menuActors[15].removeFromList();
        // yesNoDialogPage decides which extra label is removed. Pages 4, 6, 7 and unlisted
        // values remove none. Page 9 falls through to an empty case, so only menuActors[50] goes.
        switch (yesNoDialogPage)
        {
            case 0: // '\0'
            case 2: // '\002'
                menuActors[49].removeFromList();
                break;

            case 3: // '\003'
                menuActors[17].removeFromList();
                break;

            case 6: // '\006'
            default:
                break;

            case 5: // '\005'
                menuActors[18].removeFromList();
                break;

            case 8: // '\b'
                menuActors[16].removeFromList();
                break;

            case 9: // '\t'
                menuActors[50].removeFromList();
                // fall through

            case 4: // '\004'
            case 7: // '\007'
                break;
        }
        menuActors[20].removeFromList();
        menuPointerActor.removeFromList();
        requestRedraw();
        // Clearing the request here keeps the next screen from pushing the pause screen on its
        // first tick.
        interruptPending = false;
    }

    private void enterStory()
    {
        if (popupIconActor == null)
            popupIconActor = new GameActor(-1, -99);
        popupIconActor.configureSimple(-26, 120, 290, 0, 2, false);
        if (storyIndex == 1)
            popupIconActor.imageFrame = 145;
        else
            popupIconActor.imageFrame = 126;
        popupIconActor.redrawNeeded = true;
        popupIconActor.addToList();
        setSoftKeys(-1, 2);
        requestRedraw();
    }

    private void updateStory(boolean focused)
    {
        if (interruptPending)
        {
            pushScreen(75);
            return;
        }
        if (focused)
        {
            // scroll the banner up until it has left the screen or the player skips it
            popupIconActor.posY -= 3;
            // The banner rises 3 per frame and ends early if the player skips. With
            // STORY_LAST_LINES[storyIndex] = 4 the exit line is 30 - 5 * 17 = -55.
            if (isKeyNewlyPressed(keyMap[7]) || popupIconActor.posY < 30 - (GameConstants.STORY_LAST_LINES[storyIndex] + 1) * 17)
            {
                // Track 0 swaps straight to screen 35. Any other track unwinds the stack to its
                // root and then replaces that with screen 36.
                if (storyIndex == 0)
                {
                    dialogSelection = 32;
                    swapScreen(35);
                    return;
                } else
                {
                    popToRoot();
                    dialogSelection = 37;
                    replaceScreen(36);
                    return;
                }
            }
        }
    }

    private void exitStory()
    {
        setSoftKeys(-1, -1);
        popupIconActor.removeFromList();
        popupIconActor = null;
        invalidate(true);
    }

    private void buildStageMap()
    {
        menuItemCount = GameConstants.slotLayout.length;
        menuCursor = lastStage == -1 ? 0 : lastStage;
        // These offsets shift the whole map so the selected slot lands at (120, 240). A slot at
        // layout (200, 300) gives offsets (-80, -60).
        mapOffsetX = 120 - GameConstants.slotLayout[menuCursor][0];
        mapOffsetY = 240 - GameConstants.slotLayout[menuCursor][1];
        for (int slot = 0; slot < menuItemCount; slot++)
        {
            effectActors[slot] = new GameActor(5, 5);
            effectActors[slot].configureSimple(-22, mapOffsetX + GameConstants.slotLayout[slot][0], mapOffsetY + GameConstants.slotLayout[slot][1], 2, 0, true);
            effectActors[slot].highlighted = GameConstants.slotHighlights[slot];
            if (slot == menuCursor)
                effectActors[slot].reversed = true;
            effectActors[slot].cleared = stagesCleared[slot];
            effectActors[slot].redrawNeeded = true;
            effectActors[slot].addToList();
        }

        if (menuActors[5] == null)
            menuActors[5] = new GameActor(5, 5);
        menuActors[5].configureSimple(39, 117, 220, 0, 0, false);
        menuActors[5].imageFrame = 96;
        placeActor(menuPointerActor, 117, 220, 3);
        if (menuActors[46] == null)
            menuActors[46] = new GameActor(5, 5);
        menuActors[46].configureSimple(39, 0, 0, 0, 0, false);
        if (hintSprite == null)
            hintSprite = new GameActor(5, 5);
        hintSprite.configureSimple(-18, 120, 3, 5, 0, false);
        hintSprite.imageFrame = menuCursor;
        hintSprite.redrawNeeded = true;
        hintSprite.addToList();
        if (popupButtonActor == null)
            popupButtonActor = new GameActor(-1, -99);
        popupButtonActor.configureSimple(-11, 120, 45, 3, 2, false);
        popupButtonActor.redrawNeeded = true;
        popupButtonActor.textId = 3;
        setupMenu(7);
        setSoftKeys(0, 1);
        requestRedraw();
    }

    private void updateStageMap(boolean focused)
    {
        moveMenuCursor(false);
        if (interruptPending)
        {
            pushScreen(75);
            return;
        }
        mapSlotX = GameConstants.slotLayout[menuCursor][0];
        mapSlotY = GameConstants.slotLayout[menuCursor][1];
        mapOffsetX = 120 - mapSlotX;
        mapOffsetY = 240 - mapSlotY;




        // The offsets are clamped to minOffset/maxOffset, which stops the map scrolling past its
        // edges. The selected slot then drifts away from (120, 240).
        if (mapOffsetX > GameConstants.maxOffset[0])
            mapOffsetX = GameConstants.maxOffset[0];
        else
        if (mapOffsetX < GameConstants.minOffset[0])
        {
            mapOffsetX = GameConstants.minOffset[0];
        }

        if (mapOffsetY > GameConstants.maxOffset[1])
            mapOffsetY = GameConstants.maxOffset[1];
        else
        if (mapOffsetY < GameConstants.minOffset[1])
        {
            mapOffsetY = GameConstants.minOffset[1];
        }
        // The button stays at the fixed (117, 220) until a clamp applies. From then on it is
        // placed relative to the selected slot's layout position.
        int buttonX = mapOffsetX != GameConstants.maxOffset[0] && mapOffsetX != GameConstants.minOffset[0] ? 117 : GameConstants.slotLayout[menuCursor][0] + GameConstants.maxOffset[0] + -3;
        int buttonY = mapOffsetY != GameConstants.maxOffset[1] && mapOffsetY != GameConstants.minOffset[1] ? 220 : GameConstants.slotLayout[menuCursor][1] + GameConstants.maxOffset[1] + -20;
        for (int slot = 0; slot < menuItemCount; slot++)
        {
            if (slot == menuCursor)
                effectActors[slot].reversed = true;
            else
                effectActors[slot].reversed = false;
            effectActors[slot].setPosition(mapOffsetX + GameConstants.slotLayout[slot][0], mapOffsetY + GameConstants.slotLayout[slot][1]);
        }

        hintSprite.imageFrame = menuCursor;
        // Simplified, a slot is locked unless it is slot 0, its own flag is set, or the slot
        // before it has its flag set. With stagesCleared[2] true, slot 3 is playable while slot 4
        // stays locked. A locked slot shows popupButtonActor and menuActors[5] instead of menuPointerActor.
        if (menuCursor != 0 && (menuCursor <= 0 || effectActors[menuCursor].cleared || !effectActors[menuCursor - 1].cleared) && !effectActors[menuCursor].cleared)
        {
            menuPointerActor.removeFromList();
            popupButtonActor.addToList();
            menuActors[5].setPosition(buttonX, buttonY);
            menuActors[5].addToList();
        } else
        {
            popupButtonActor.removeFromList();
            menuActors[5].removeFromList();
            menuPointerActor.setPosition(buttonX, buttonY);
            menuPointerActor.addToList();
        }
        requestRedraw();
        if (focused)
        {
            if (isKeyNewlyPressed(keyMap[6]))
            {
                // Confirm does nothing while the lock marker is listed, so a locked slot can never
                // start a game.
                if (!popupButtonActor.isListed())
                {
                    syncRecordStore(true);
                    setGameType(0);
                    dialogSelection = 60;
                    loaderStage = 1;
                    swapScreen(2);
                    return;
                }
            }
            else if (isKeyNewlyPressed(keyMap[7]))
            {
                setSoftKeys(-1, -1);
                for (int slot = 0; slot < menuItemCount; slot++)
                    effectActors[slot].removeFromList();
                menuActors[5].removeFromList();
                menuActors[46].removeFromList();
                hintSprite.removeFromList();
                popupButtonActor.removeFromList();
                // yesNoDialogPage 3 makes exitYesNoDialog drop menuActors[17].
                yesNoDialogPage = 3;
                pushScreen(28);
                return;
            }
        }
    }

    private static void disposeStageMap()
    {
        syncRecordStore(true);
        for (int index = 0; index < menuItemCount; index++)
        {
            effectActors[index].removeFromList();
            effectActors[index] = null;
        }
        menuActors[5].removeFromList();
        menuActors[5] = null;
        menuActors[13].removeFromList();
        menuActors[14].removeFromList();
        menuActors[46].removeFromList();
        menuActors[46] = null;
        hintSprite.removeFromList();
        hintSprite = null;
        if (popupButtonActor != null)
        {
            popupButtonActor.removeFromList();
            popupButtonActor = null;
        }
        // dialogSelection 60 is set only when a game is being started. Only then are the mapImages
        // released, with a collection requested after each one.
        if (dialogSelection == 60)
        {
            for (int index = 0; index < mapImages.length; index++)
                if (mapImages[index] != null)
                {
                    mapImages[index] = null;
                    System.gc();
                }

        }
        setSoftKeys(-1, -1);
        stopMusic();
    }

    private static void enterDialoguePanel()
    {
        // The HUD screen keeps the control sprite and ghost persistent, but forces a redraw only
        // when the cursor sprite is not listed. exitDialoguePanel undoes the persistence.
        if (cueStick.actor.isListed())
        {
            cueStick.actor.persistent = true;
            cueActor.persistent = true;
            if (!cueTipPanelActor.isListed())
            {
                cueStick.actor.redrawNeeded = true;
                cueActor.redrawNeeded = true;
            }
        }
        setMenuSprite(13, 0, 212, 2, 1, false);
        setMenuSprite(14, 0, 209, 2, 1, false);
        if (turnDialogOpen)
        {
            startDialogue();



            setSoftKeys(0, 2);
        }
        else
        if (matchEndPanel)
        {
            showPanel(151);
            setSoftKeys(0, -1);
        }
    }

    private void updateDialoguePanel(boolean focused)
    {
        if (interruptPending)
        {
            pushScreen(75);
            return;
        }
        if (focused)
        {
            if (turnDialogOpen)
            {
                if (isKeyNewlyPressed(keyMap[6]))
                    dialoguePanelPage++;
                advanceDialog();
                return;
            }
            // This is set on every focused frame while not finished, so enterDialoguePanel shows panel 151 on
            // its next call.
            matchEndPanel = true;
            if (isKeyNewlyPressed(keyMap[6]))
            {
                popScreen();
                subtitleActor.removeFromList();
                matchEndPanel = false;
                swapScreen(64);
            }
        }
    }

    private static void exitDialoguePanel()
    {
        hideDialoguePanel();
        setSoftKeys(-1, -1);
        if (cueStick != null && !cueTipPanelActor.isListed())
        {
            cueStick.actor.persistent = false;
            cueActor.persistent = false;
        }
        // This drops any pause request raised on this screen before leaving it.
        interruptPending = false;
    }

    private static void enterCharacterSelect()
    {
        if (menuActors[6] == null)
            menuActors[6] = new GameActor(5, 5);
        menuActors[6].configureSimple(39, 0, 0, 0, 0, false);
        for (int index = 8; index <= 10; index++)
        {
            if (menuActors[index] == null)
                menuActors[index] = new GameActor(5, 5);
            menuActors[index].configureSimple(39, 0, 0, 0, 0, false);
        }
        for (int index = 50; index <= 52; index++)
        {
            if (menuActors[index] == null)
                menuActors[index] = new GameActor(5, 5);
            menuActors[index].configureSimple(39, 0, 0, 0, 0, false);
        }

        for (int index = 0; index < GameConstants.CHARACTER_SHEET_FILES.length; index++)
        {
            setupPortrait(index);
            playerActors[index].active = false;
        }
        buildMenu();
        tableIndex = -1;
        guideLevel = -1;
        switch (menuChoice)
        {
            default:
                break;

            case 1: // '\001'
                // In mode 1, -1 marks a player with nothing picked yet. Both entries start
                // unpicked.
                for (int index = 0; index < playerCharacters.length; index++)


                    playerCharacters[index] = -1;

                break;

            case 2: // '\002'
                pocketCount = 0;
                break;
        }
        setSoftKeys(0, 1);
    }

    private void updateCharacterSelect(boolean focused)
    {
        updateCursor();
        if (interruptPending)
        {
            pushScreen(75);
            return;
        }
        if (focused)
        {
            // Once both players have picked in mode 1, the screen moves on by itself without
            // waiting for a key.
            if (playerCharacters[0] != -1 && playerCharacters[1] != -1 && menuChoice == 1)
            {
                hideSprites();
                // yesNoDialogPage 9 makes exitYesNoDialog drop menuActors[50].
                yesNoDialogPage = 9;
                pushScreen(28);
                return;
            }
            if (isKeyNewlyPressed(keyMap[6]) && menuChoice == 1)
            {
                // The first confirm is for player 0. The second counts for player 1 only if the
                // highlighted item is not already active.
                if (playerCharacters[0] == -1 && playerCharacters[1] == -1)
                {
                    activePlayer = 0;
                    playerTypes[activePlayer] = -1;
                } else
                if (playerCharacters[0] != -1 && playerCharacters[1] == -1)
                {
                    turnAcknowledged = false;
                    if (!playerActors[menuCursor].active)
                    {
                        activePlayer = 1;
                        playerTypes[activePlayer] = 0;
                    }
                }

                pickCharacter(menuCursor);
                return;
            }
            if (isKeyNewlyPressed(keyMap[1]) && menuChoice == 2)
            {
                // Mode 2 fixes player 0's pick at 0 and leaves player 1 unpicked. pocketCount is one
                // below the chosen item, so item 3 gives 2.
                playerCharacters[0] = 0;
                playerTypes[0] = -1;
                activePlayer = 1;
                playerCharacters[activePlayer] = -1;
                playerTypes[activePlayer] = 0;
                pickCharacter(menuCursor);
                pocketCount = menuCursor - 1;
                setGameType(2);
                dialogSelection = 60;
                loaderStage = 1;
                swapScreen(2);
                return;
            }
            if (isKeyNewlyPressed(keyMap[7]))
            {
                for (int index = 0; index < GameConstants.CHARACTER_SHEET_FILES.length; index++)
                    playerActors[index].active = false;

                popScreen();
                replaceScreen(37);
            }
        }
    }

    private static void exitCharacterSelect()
    {
        hideSprites();
        clearSprites();
        setSoftKeys(-1, -1);
    }

    private void startBallInHand()
    {
        prepareBallInHand();
        setSoftKeys(3, -1);
    }

    private void updateBallInHand(boolean focused)
    {
        if (interruptPending)
        {
            pushScreen(75);
            return;
        }
        // The sprites are kept persistent while pause screen 26 covers this screen. On the first
        // tick back they are released again.
        if (leftPressed)
        {
            leftPressed = false;
            cueBall.actor.persistent = false;
            placementMarker.actor.persistent = false;
        }
        if (turnDialogOpen)
            return;
        requestRedraw();
        moveCueBall();
        // the speed limit ramps up while boosted and drops back otherwise
        if (isSpeedBoosted())

            placementSpeed = Math.min(placementSpeed + 4096, 65536);
        else
            placementSpeed = 16384;
        cueBall.update();
        placementMarker.update();
        if (focused)
        {
            if (isKeyNewlyPressed(keyMap[1]))
            {
                leftPressed = true;
                cueBall.actor.persistent = true;
                placementMarker.actor.persistent = true;
                saveSoftKeys();
                pushScreen(26);
                return;
            }
            // Backing out is refused while the player is occupied.
            if (isKeyNewlyPressed(keyMap[0]) && !Ball.isOccupied(cueBall))
            {
                placementMarker.actor.setFrame(0);
                cueBallPlaced = true;
                aimPathStale = true;
                popScreen();
                return;
            }
        }
    }

    private void endBallInHand()
    {
        leftPressed = false;
        cueBall.actor.setLayerPriority(1, -1);
        cueStick.update();
        if (cueBallMoveRequested)
        {
            cueBallMoveRequested = false;
            invalidate(true);
            cueStick.actor.addToList();
        }
        // Setting placementMarker.triggered makes screen 58 pop on its next focused frame.
        placementMarker.triggered = true;
        cueBallPlaced = true;
    }

    private static void startBallGlide()
    {
        setSoftKeys(3, -1);
        isFinished = false;
        placementMarker.actor.setFrame(0);
        placementMarker.triggered = false;
        placementMarker.actor.addToList();
        placementMarker.actor.persistent = false;
        cueBall.actor.persistent = false;
        cueBall.actor.redrawNeeded = true;
        cueStick.actor.removeFromList();
        cueActor.removeFromList();
        spinScreenOpened = true;
    }

    private void updateBallGlide(boolean focused)
    {
        if (interruptPending)
        {
            pushScreen(75);
            return;
        }
        // Pausing removed placementMarker and ballToSpot from the list, so they are re-listed on return.
        if (rightPressed)
        {
            rightPressed = false;
            cueBall.actor.persistent = false;
            placementMarker.actor.persistent = false;
            ballToSpot.actor.addToList();
            placementMarker.actor.addToList();
            firePressed = false;
        }

        requestRedraw();
        ballToSpot.update();
        placementMarker.update();
        if (ballInHand && !lagMode && ruleSet != 2)
        {
            isTouched = true;
            moveCueBall();
        }
        if (focused)
        {
            if (isKeyNewlyPressed(keyMap[1]))
            {
                rightPressed = true;
                powerMeterActor.persistent = true;
                cueBall.actor.persistent = true;
                placementMarker.actor.persistent = true;
                firePressed = true;
                placementMarker.actor.removeFromList();
                ballToSpot.actor.removeFromList();
                saveSoftKeys();
                pushScreen(26);
            } else
            if (placementMarker.triggered)
            {
                popScreen();
            } else
            if (isFinished && placementMarker.actor.frameIndex == 1)
            {
                if (placementScreen != -1)
                    pushScreen(placementScreen);
                else
                    popScreen();
            } else
            if (placementMarker.actor.frameIndex == 1)
                ballToSpot.actor.addToList();
        }
    }

    private void endBallGlide()
    {
        rightPressed = false;
        ballToSpot.update();
        ballToSpot.actor.persistent = true;
        ballToSpot.actor.redrawNeeded = true;
        placementMarker.actor.removeFromList();
        cueBall.actor.persistent = true;
        cueBall.actor.redrawNeeded = true;
        if (!ballInHand)
            setSoftKeys(-1, -1);
        // Returning over screen 9 restores the ghost at frame 0 together with the control sprite.
        if (screenStack[screenDepth - 1] == 9)
        {
            cueActor.frameIndex = 0;
            cueActor.addToList();
            cueStick.actor.addToList();

            cueBall.actor.persistent = false;
        }
        invalidate(true);
    }

    private void startCpuBallInHand()
    {
        cueStick.actor.frameIndex = 0;
        setSoftKeys(-1, -1);
        cueBall.triggered = false;
        cueBall.potted = false;
        cueBall.delay = 0;
        cueBall.threshold = 0;
        cueBall.actor.setFrame(2);
        cueBall.strength = 3;
        // The player's current position is saved here. The end-of-script branch puts the player
        // back there before pushing screen 58.
        setVector(savedCuePosition, cueBall.posX, cueBall.posY);
        if (lagMode)
        {
            cueBall.posX = 1769472;
            cueBall.posY = -3915776;
        } else
        {
            // cpuProfiles holds 14 ints per entry, and ints 9 and 10 are read as a position. For
            // entry 2 these are ints 37 and 38.
            cueBall.posX = cpuProfiles[playerCharacters[1] * 14 + 9];
            cueBall.posY = cpuProfiles[playerCharacters[1] * 14 + 10];
            // This always leaves cueBall.posY at -3915776, the same as the fixed start. Only X comes
            // from cpuProfiles.
            cueBall.posY += -3915776 - cueBall.posY;
        }
        spinScreenOpened = true;
        cpuActionDepth = 0;
        // cpuActionStack[cpuActionDepth] is the current script action, and -1 marks the end of the
        // script. This restarts it at action 0.
        cpuActionStack[0] = 0;
        dispatchAction(0, 0, false);
    }

    private void updateCpuBallInHand(boolean focused)
    {
        dispatchAction(cpuActionStack[cpuActionDepth], 1, true);
        cueStick.update();
        ghostBallX++;
        requestRedraw();
        // The end is acted on only when focused.
        if (focused && cpuActionStack[cpuActionDepth] == -1)
            if (!Ball.isOccupied(cueBall))
            {
                // The first time the script ends, retry screen 58 is shown with placementScreen -1. The
                // next time, the steps are marked finished and the step count is kept.
                if (!cueBallPlaced)
                {
                    cueBallPlaced = true;
                    placementScreen = -1;
                    setVector(cueBall.segmentStart, cueBall.posX, cueBall.posY);
                    cueBall.setPosition(savedCuePosition[0], savedCuePosition[1]);
                    pushScreen(58);
                } else
                {
                    placementMarker.actor.setFrame(0);
                    aimLocked = true;
                    powerMeterLevel = cuePower;
                    popScreen();
                }
            } else
            {
                // While the player is occupied, it is nudged 65536 along x each tick until it is
                // free.
                cueBall.translate(65536, 0);
            }
    }

    private void endCpuBallInHand()
    {
        cueStick.update();
        if (cueBallMoveRequested)
        {
            cueBallMoveRequested = true;
            invalidate(true);
        }
        cueStick.actor.addToList();
        placementMarker.triggered = true;
        cueBallPlaced = true;
    }

    private void startCpuTurn()
    {
        backHeld = false;
        cpuActionDepth = 0;
        cpuActionStack[0] = 0;
        dispatchAction(0, 0, false);
        cueStick.update();
        cueStick.actor.addToList();
        cueActor.removeFromList();
        cueStick.actor.persistent = true;
        cueStick.actor.redrawNeeded = true;
    }

    private void updateCpuTurn(boolean focused)
    {
        setSoftKeys(3, -1);
        // The screen underneath keeps being driven with mode 1 while this one runs.
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending)
        {
            pushScreen(75);
            return;
        }
        dispatchAction(cpuActionStack[cpuActionDepth], 1, true);
        if (backHeld)
        {
            backHeld = false;
            cueStick.actor.addToList();
        }
        cueStick.update();
        ghostBallX++;

        if (focused)
            if (isKeyNewlyPressed(keyMap[1]))
            {
                // Pausing resets the tick count and hides the control sprite. backHeld makes
                // the next tick re-list it.
                backHeld = true;
                ghostBallX = 0;
                cueStick.actor.removeFromList();
                saveSoftKeys();
                pushScreen(26);
            } else
            if (cpuActionStack[cpuActionDepth] == -1)
                if (turnOver)
                {
                    swapScreen(22);
                } else
                {
                    scriptRunning = false;
                    powerMeterActor.addToList();
                    aimLocked = true;
                    powerMeterLevel = cuePower;
                    popScreen();
                }
    }

    private void endCpuTurn()
    {
        cueStick.actor.persistent = false;
        invalidate(true);
        ghostBallX = 0;
    }


    private void startAim() {
        collisionPending = false;
        aimPathStale = true;
        anyKeyPressed = false;
        if (!ballInHand) {
            setSoftKeys(3, -1);
        } else if (!shotTaken) {
            setSoftKeys(3, 1);
        }
        isTouched = false;
        rackReady = false;
        clearKeys();
        setSpriteFlags(true, true, true, false);
        powerMeterActor.removeFromList();
        cueStick.actor.addToList();
        cueStick.update();
        shadowActor.frameIndex = 0;
        shadowActor.addToList();
        cueBall.actor.persistent = false;
        spinScreenOpened = false;
        resetShotSettings();
        sortBallsByAngle();
        invalidate(true);
        // A hint is shown in lag mode for rule sets 0 and 1, or always for rule set 2, and
        // only while targetBallIndex is non-zero. endAim nulls targetHintActor, so a new one is
        // created on the next turn.
        if ((lagMode && (ruleSet == 0 || ruleSet == 1) || ruleSet == 2) && targetBallIndex != 0) {
            if (targetHintActor == null) {
                targetHintActor = new GameActor();
            }
            targetHintActor.configureSimple(89, 0, 0, 1, 0, true);
            targetHintActor.sequenceIndex = targetBallIndex;
            targetHintActor.redrawNeeded = true;
        }
    }

    private void updateAim(boolean focused) {
        // The state one below the top of the stack is updated first, so the table keeps animating
        // under this one. This needs screenDepth of at least 1.
        handleState(screenStack[screenDepth - 1], 1, false);
        setSoftKeys(3, 1);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        if (focused) {
            handleAimInput();
            if (ballInHand && !hasSoftKey(0)) {
                setSoftKeys(3, 1);
            }
            if (!debugPanelShown) {
                updateAimAngle();
            }
            // screenStack[screenDepth] is the top of the stack, the state currently being run.
            if (lagMode && playerTypes[activePlayer] == -1 && targetHintActor != null && screenStack[screenDepth] == 9) {
                // Blink the hint on alternate frames
                if ((elapsedTick & 1) == 0) {
                    targetHintActor.addToList();
                    return;
                }
                targetHintActor.removeFromList();
            }
        }
    }

    private void endAim() {
        collisionPending = false;
        anyKeyPressed = false;
        if (targetHintActor != null) {
            targetHintActor.removeFromList();
            targetHintActor = null;
        }
        shadowActor.removeFromList();
        cueBall.actor.persistent = true;
        cueStick.actor.frameIndex = 1;
        invalidate(true);
    }

    private void startSpin() {
        invalidate(true);
        setSoftKeys(3, 1);
        showSpinPanel();
    }

    private void updateSpin(boolean focused) {
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        if (!hasSoftKey(0)) {
            setSoftKeys(3, -1);
        }
        // Only one axis moves per frame, by 16384. The first held key in this order wins.
        if (isKeyHeld(keyMap[22])) {
            moveCueTip(16384, 0);
        } else if (isKeyHeld(keyMap[21])) {
            moveCueTip(-16384, 0);
        } else if (isKeyHeld(keyMap[19])) {
            moveCueTip(0, -16384);
        } else if (isKeyHeld(keyMap[20])) {
            moveCueTip(0, 16384);
        }
        if (focused) {
            // A change of player is only recorded on this frame. Player type 0 also goes through
            // state 65, and input is not read until the next frame.
            if (bannerPlayer != activePlayer) {
                bannerPlayer = activePlayer;
                if (playerTypes[bannerPlayer] == 0) {
                    turnDialogOpen = true;
                    pushScreen(65);
                }
                return;
            }
            if (isKeyNewlyPressed(keyMap[1])) {
                saveSoftKeys();
                pushScreen(26);
                return;
            }
            // Either key leaves aiming. The guide is hidden and the cue, aim line and cue ball are
            // unfrozen before returning to state 9.
            if (isKeyNewlyPressed(keyMap[7]) || isKeyNewlyPressed(keyMap[17])) {
                cueTipPanelActor.removeFromList();
                flagActors[0].removeFromList();
                flagActors[1].removeFromList();
                cueStick.actor.persistent = false;
                shadowActor.persistent = false;
                cueBall.actor.persistent = false;
                turnChanged = false;
                spinScreenOpened = false;
                timerRunning = true;
                swapScreen(9);
                return;
            }
            // guideLocked keeps showGuide from changing. The dirty flags force the guide to redraw
            // in its new state.
            if (isKeyNewlyPressed(keyMap[18]) && !guideLocked) {
                showGuide = !showGuide;
                cueTipPanelActor.redrawNeeded = true;
                flagActors[0].redrawNeeded = true;
                flagActors[1].redrawNeeded = true;
            }
            if (isKeyNewlyPressed(keyMap[0])) {
                cueTipPanelActor.removeFromList();
                flagActors[0].removeFromList();
                flagActors[1].removeFromList();
                turnChanged = false;
                swapScreen(17);
                return;
            }
        }
    }

    private void startLagShot() {
        powerMeterLevel = 0;
        cueBall.actor.redrawNeeded = true;
        invalidate(true);
        fullRedraw = false;
    }

    private void updateLagShot(boolean focused) {
        setSoftKeys(3, -1);
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        cueStick.update();
        if (focused) {
            if (isKeyNewlyPressed(keyMap[0])) {
                swapScreen(17);
                return;
            }
            if (isKeyNewlyPressed(keyMap[1])) {
                saveSoftKeys();
                pushScreen(26);
                return;
            }
        }
    }

    private void startPowerSelect() {
        powerMeterPaused = false;
        setSoftKeys(3, -1);
        powerMeterActor.persistent = false;
        powerMeterActor.addToList();
        cueStick.actor.frameIndex = 5;
        powerMeterRising = true;
        powerMeterLevel = 0;
        cueStick.update();
        invalidate(true);
    }

    private void updatePowerSelect(boolean focused) {
        setSoftKeys(3, 1);
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        // powerMeterPaused is set just before the pause state is pushed. On the first frame back, the
        // meter and cue are restarted.
        if (powerMeterPaused) {
            setSoftKeys(-1, 1);
            powerMeterPaused = false;
            powerMeterActor.addToList();
            cueStick.actor.persistent = false;
        }
        if (focused) {
            if (isKeyNewlyPressed(keyMap[0])) {
                aimLocked = true;
                popScreen();
                return;
            }
            if (isKeyNewlyPressed(keyMap[1])) {
                powerMeterPaused = true;
                powerMeterActor.removeFromList();
                cueStick.actor.persistent = true;
                saveSoftKeys();
                pushScreen(26);
                return;
            }
            if (isKeyNewlyPressed(keyMap[7])) {
                powerMeterLevel = 0;
                cueStick.update();
                timerRunning = true;
                // Backing out goes to state 10 when spinScreenOpened is set. Otherwise the turn ends.
                if (spinScreenOpened) {
                    cueBall.actor.persistent = true;
                    swapScreen(10);
                    return;
                }
                popScreen();
                return;
            }
        }
        cueStick.update();
        updatePowerMeter();
        // fullRedraw is cleared every frame after the meter update.
        cuePower = powerMeterLevel;
        fullRedraw = false;
    }

    private static void endPowerSelect() {
        setSoftKeys(-1, -1);
        cueStick.actor.frameIndex = 1;
        fullRedraw = false;
    }

    private static void startCueStrike() {
        powerMeterActor.persistent = false;
        // The selectHeld threshold is inclusive: a cuePower of exactly 13108 counts. endCueStrike
        // clears the flag.
        if (cuePower >= 13108) {
            selectHeld = true;
        }
        rightPressed = false;
        cueStick.actor.frameIndex = 4;
    }

    private void updateCueStrike(boolean focused) {
        setSoftKeys(3, -1);
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        // On returning from pause, this restores the strike sequence and the unfrozen meter that
        // were changed before state 26 was pushed.
        if (rightPressed) {
            cueStick.actor.frameIndex = 4;
            powerMeterActor.persistent = false;
            rightPressed = false;
        }
        cueStick.update();
        if (focused) {
            if (isKeyNewlyPressed(keyMap[1])) {
                rightPressed = true;
                cueStick.actor.frameIndex = 0;
                powerMeterActor.persistent = true;
                saveSoftKeys();
                pushScreen(26);
                return;
            }
            // The strike happens once cueDistance reaches 90112. A power of 8192 or less clears
            // difficulty. Effect 8 is set only above 15485, for player type -1 in lag mode
            // and when the shot is not fouled.
            if (cueDistance <= 90112) {
                if (powerMeterLevel > 8192) {
                    if (playerTypes[activePlayer] == -1 && lagMode && powerMeterLevel > 15485 && !isTouched) {
                        difficulty = 8;
                        shakeOffsetX = 5;
                    }
                } else {
                    difficulty = 0;
                }
                if (!lagMode) {
                    swapScreen(20);
                    return;
                }
                swapScreen(21);
                return;
            }
        }
    }

    private static void endCueStrike() {
        powerMeterLevel = 0;
        cueStick.actor.frameIndex = 10;
        shadowActor.removeFromList();
        shadowActor.persistent = false;
        repeatDelay = 750;
        timerRunning = true;
        selectHeld = false;
    }

    private void startShot() {
        prepareShot();
    }

    private void updateShot(boolean focused) {
        setSoftKeys(3, -1);
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        if (leftPressed) {
            leftPressed = false;
            powerMeterActor.persistent = false;
        }
        cueStick.update();
        // Sequence 9 is chosen only at exactly 90112. Beyond strikeDistance, sequence 8 is used.
        if (cueDistance == 90112) {
            cueStick.actor.frameIndex = 9;
        } else if (cueDistance > strikeDistance) {
            cueStick.actor.frameIndex = 8;
        }
        if (focused) {
            if (isKeyNewlyPressed(keyMap[1])) {
                leftPressed = true;
                powerMeterActor.persistent = true;
                powerMeterActor.removeFromList();
                saveSoftKeys();
                pushScreen(26);
                return;
            }
            // A replayDelay of -1 turns recording off. At most 3 sequence steps are recorded, one
            // each time recordTimer runs out, and the timer is then reset to 50.
            if (replayDelay != -1 && !lagMode && recordedSteps != 3) {
                if (recordTimer <= 0) {
                    if (recordedSteps < 3) {
                        if (recordedSteps == 0) {
                            beginSequence();
                        }
                        addSequenceStep();
                    }
                    recordTimer = 50;
                    return;
                }
                for (int i = 0; i < 2; i++) {
                    // Playback is stepped twice per frame. A negative timer ends the frame early.
                    recordTimer = Ball.stepWithCollisions(Ball.ballCopies, recordTimer, true);
                    if (recordTimer < 0) {
                        return;
                    }
                }
            } else if (cueDistance > strikeDistance) {
                textTimer = savedMenuCursor;
                swapScreen(19);
                return;
            }
        }
    }

    private static void startShotPreview() {
        setSoftKeys(-1, -1);
        dialogConfirmed = true;
        dialogOpen = true;
        applyShot(cueBall, false);
        playedSteps = 0;
        setSpriteFlags(false, true, false, false);
        backHeld = false;
    }

    private void updateShotPreview(boolean focused) {
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        // On returning from pause, only balls that are still on the table are unfrozen. Potted
        // balls stay frozen.
        if (backHeld) {
            aimPathStale = true;
            backHeld = false;
            cueStick.actor.persistent = false;
            for (int i = 0; i < 16; i++) {
                if (!rackBalls[i].potted) {
                    rackBalls[i].actor.persistent = false;
                }
            }
            invalidate(true);
        }
        updateSway();
        cueStick.actor.removeFromList();
        if (focused) {
            if (replayDelay != -1 && !lagMode) {
                // Before any step is played back, the balls are simulated for 50 per frame while
                // replayDelay counts down.
                if (replayDelay > 0) {
                    Ball.simulate(50);
                    cueStick.update();
                    replayDelay--;
                    return;
                }
                if (playedSteps < recordedSteps) {
                    if (playedSteps == 0) {
                        // The whole 32-entry recording is copied once, at the first step. Later
                        // steps read playbackBuffer, so recordBuffer can change without affecting
                        // what is played.
                        System.arraycopy(recordBuffer, 0, playbackBuffer, 0, 32);
                        // The same effect 8 with timer 5 is set as at the strike, here triggered
                        // by cue ball speed at or above 9780.
                        if (cueBall.speed >= 9780) {
                            difficulty = 8;
                            shakeOffsetX = 5;
                        }
                    }
                    playSequenceStep();
                    return;
                }
                // After the last step, every ball is returned to its snapshot and the aim angle
                // stored in updateShot is restored, so the real shot starts from the same layout.
                for (Ball ball = Ball.balls; ball != null; ball = ball.next) {
                    ball.copyFrom(ball.snapshot);
                }
                endSequence();
                savedMenuCursor = textTimer;
                swapScreen(21);
                return;
            }
            swapScreen(21);
            return;
        }
    }

    private static void endShotPreview() {
        dialogConfirmed = false;
        dialogOpen = false;
    }

    private void startLag() {
        spinScreenOpened = false;
        backPressed = false;
        firstContactMade = true;
        shadowActor.removeFromList();
        powerMeterActor.removeFromList();
        playMode = 3;
        loadBallLayout(59);
        initActors();
        aimLagShot();
        setVector(spinOffset, 0, 0);
        showGuide = false;
        wrongBallFirst = false;
        lagMode = true;
        eightBall.setPosition(0, 0);
        savedMenuCursor = 0;
        cuePower = 0;
        powerMeterLevel = 0;
        setSoftKeys(-1, -1);
        invalidate(true);
    }

    private void updateLag(boolean focused) {
        if (backPressed) {
            backPressed = false;
            setSoftKeys(-1, -1);
        }
        requestRedraw();
        cueStick.update();
        if (focused) {
            if (bannerPlayer != activePlayer) {
                bannerPlayer = activePlayer;
                if (playerTypes[bannerPlayer] == 0) {
                    pushScreen(65);
                }
                return;
            }
            // Player type 0 goes through state 65 once per turn before the turn is routed.
            // turnAcknowledged blocks a repeat.
            if (!turnAcknowledged) {
                if (playerTypes[bannerPlayer] == 0) {
                    turnDialogOpen = true;
                    pushScreen(65);
                }
                turnAcknowledged = true;
                return;
            }
            // A skipped turn goes to state 19. Otherwise player type -1 goes to state 16 and every
            // other type to 44.
            if (!aimLocked) {
                clearKeys();
                if (playerTypes[activePlayer] == -1) {
                    backPressed = true;
                    pushScreen(16);
                    return;
                }
                backPressed = true;
                pushScreen(44);
                return;
            }
            backPressed = true;
            pushScreen(19);
            return;
        }
    }

    private static void endLag() {
        setSoftKeys(-1, -1);
        cueStick.actor.removeFromList();
        shadowActor.removeFromList();
    }

    private void startNewMatch() {
        setSoftKeys(-1, -1);
        cueBallPlaced = false;
        setupMatchRack();
    }

    private void updateCpuMatch(boolean focused) {
        requestRedraw();
        if (focused) {
            if (matchEndPanel) {
                pushScreen(65);
                return;
            }
            if (bannerPlayer != activePlayer) {
                bannerPlayer = activePlayer;
                if (playerTypes[bannerPlayer] == 0) {
                    turnDialogOpen = true;
                    pushScreen(65);
                }
                return;
            }
            if (fadeIn) {
                int[] oldPosition = new int[2];
                int step = 180224;
                // Each call respots at most one ball and then returns. The loop scans from 15 down
                // to 1, so index 0 is never respotted and the highest set bit of respotMask is
                // handled first. Clearing that bit before pushScreen(58) means the next pass picks
                // the next ball. Once no bit is left, collisions are reset and fadeIn is
                // cleared.
                for (int index = 15; index > 0; index--) {
                    if ((respotMask >> index & 1) != 0) {
                        Ball ball = rackBalls[index];
                        int spotY = -1310720;
                        setVector(oldPosition, ball.posX, ball.posY);
                        ball.posX = 1785856;
                        ball.posY = spotY;
                        // Step along the spot line until the ball no longer overlaps another
                        while (Ball.isOccupied(ball)) {
                            ball.posY += step;
                            // Worked numbers: from the spot at -1310720, y goes up by 180224
                            // through -1130496, -950272, -770048, -589824 and -409600. The next
                            // value, -229376, passes -401408, so the search jumps to -1490944,
                            // reverses the step and keeps decreasing from there.
                            if (ball.posY >= -401408) {
                                ball.posY = -1490944;
                                step = -step;
                            }
                        }
                        ball.triggered = false;
                        ball.potted = false;
                        ball.target = null;
                        ball.strength = 3;
                        ball.actor.setFrame(2);
                        setVector(ball.segmentStart, ball.posX, ball.posY);
                        // segmentStart keeps the free spot that was found, while the ball itself
                        // goes back to its previous coordinates before state 58 takes over with
                        // placementScreen -1.
                        ball.setPosition(oldPosition[0], oldPosition[1]);
                        ballToSpot = ball;
                        placementScreen = -1;
                        respotMask &= ~(1 << index);
                        pushScreen(58);
                        return;
                    }
                }
                Ball.saveSnapshots();
                fadeIn = false;
            }
            if (canShoot && !lagMode) {
                ballToSpot = cueBall;
                // A scratch outside lag mode always gives ball in hand. cueBallPlaced then
                // decides, in the block below, whether placement still has to happen.
                placementScreen = playerTypes[activePlayer] == -1 ? 8 : 43;
                ballInHand = true;
            }
            if (ballInHand && !cueBallPlaced) {
                clearKeys();
                ballToSpot = cueBall;
                placementScreen = playerTypes[activePlayer] == -1 ? 8 : 43;
                // State 43 is pushed by hand and run with argument 0 directly instead of going
                // through pushScreen. screenStack holds only 8 entries and this push does no bounds
                // check.
                if (placementScreen == 43) {
                    screenDepth++;
                    screenStack[screenDepth] = 43;
                    handleState(43, 0, false);
                    return;
                }
                // Player type -1 places the cue ball through state 58, starting from this fixed
                // rest position. Other types go to state 43.
                setVector(cueBall.segmentStart, 1769472, -3915776);
                pushScreen(58);
                return;
            }
            if (!aimLocked) {
                clearKeys();
                if (playerTypes[activePlayer] == -1) {
                    pushScreen(9);
                    return;
                }
                pushScreen(44);
                return;
            }
            pushScreen(18);
            return;
        }
    }

    private void updateTwoPlayerMatch(boolean focused) {
        requestRedraw();
        if (focused) {
            // An exit requested below sets yesNoDialogPage to 1 before state 28, so this suspend check
            // does not override that exit.
            if (interruptPending && yesNoDialogPage != 1) {
                pushScreen(75);
                return;
            }
            if (matchEndPanel) {
                pushScreen(65);
                return;
            }
            // The request is consumed here, so state 28 is pushed only once per request.
            if (turnOver) {
                turnOver = false;
                yesNoDialogPage = 1;
                pushScreen(28);
                return;
            }
            if (bannerPlayer != activePlayer) {
                bannerPlayer = activePlayer;
                if (playerTypes[bannerPlayer] == 0) {
                    turnDialogOpen = true;
                    pushScreen(65);
                }
                return;
            }
            if (fadeIn) {
                int[] oldPosition = new int[2];
                int step = 180224;
                // Same respot search as in updateCpuMatch. Exactly one ball is handled per call,
                // and its bit is cleared before state 58 is pushed.
                for (int index = 15; index > 0; index--) {
                    if ((respotMask >> index & 1) != 0) {
                        Ball ball = rackBalls[index];
                        int spotY = -1310720;
                        setVector(oldPosition, ball.posX, ball.posY);
                        ball.posX = 1785856;
                        ball.posY = spotY;
                        // Step along the spot line until the ball no longer overlaps another
                        while (Ball.isOccupied(ball)) {
                            ball.posY += step;
                            // When the rising search passes -401408, it jumps to -1490944 and from
                            // then on steps downward.
                            if (ball.posY >= -401408) {
                                ball.posY = -1490944;
                                step = -step;
                            }
                        }
                        ball.triggered = false;
                        ball.potted = false;
                        ball.target = null;
                        ball.strength = 3;
                        ball.actor.setFrame(2);
                        setVector(ball.segmentStart, ball.posX, ball.posY);
                        ball.setPosition(oldPosition[0], oldPosition[1]);
                        ballToSpot = ball;
                        placementScreen = -1;
                        respotMask &= ~(1 << index);
                        pushScreen(58);
                        return;
                    }
                }
                Ball.saveSnapshots();
                fadeIn = false;
            }
            if (ballInHand && !cueBallPlaced) {
                ballToSpot = cueBall;
                placementScreen = 8;
                pushScreen(58);
                return;
            }
            if (!aimLocked) {
                clearKeys();
                pushScreen(9);
                return;
            }
            pushScreen(18);
            return;
        }
    }

    private void startRolling() {
        // The rules judge this shot from its contacts: rule 0 picks the rule set's first rule.
        enterRuleState(0);
        runRule(0, 1);
        shakeOffsetX = 0;
        rollingPaused = false;
        setSoftKeys(3, -1);
        dialogConfirmed = true;
        dialogOpen = true;
        Ball.saveSnapshots();
        shotLogged = false;
        if (lagMode) {
            timerRunning = true;
            savedMenuCursor = 0;
            wallCount = 0;
            applyShot(cueBall, false);
            setSpriteFlags(false, true, false, false);
        }
        cameraSettled = false;
        ballInHand = false;
    }

    private void updateRolling(boolean focused) {
        handleState(screenStack[screenDepth - 1], 1, false);
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        updateSway();
        if (rollingPaused) {
            rollingPaused = false;
            for (int i = 0; i < 16; i++) {
                if (!rackBalls[i].potted) {
                    rackBalls[i].actor.persistent = false;
                }
            }
            powerMeterActor.addToList();
            invalidate(true);
        }
        // Sequence 11 is shown for one frame only. It then falls back to 0 and stops.
        if (cueStick.actor.frameIndex == 11) {
            cueStick.actor.frameIndex = 0;
            cueStick.actor.removeFromList();
        } else if (cueStick.actor.frameIndex != 0) {
            cueStick.update();
        }
        // Ball.movingMask is zeroed before each simulate call. The check below treats a zero after
        // that call as every ball being at rest.
        Ball.movingMask = 0;
        Ball.simulate(50);
        // Only one ball is bounds-checked per frame, chosen by the low four bits of elapsedTick.
        // elapsedTick is the frame's length in ms, so this is not a fixed cycle through all 16 balls.
        int ballIndex = elapsedTick & 0xf;
        Ball ball;
        // A ball outside the table bounds is taken out of play
        if (((ball = rackBalls[ballIndex]).posX + 90112 < 311296 || ball.posX - 90112 > 3260416 || -ball.posY + 90112 < 49152
                || -ball.posY - 90112 > 5177344) && !ball.triggered) {
            // y is stored negated, so -y is what gets compared. A 90112 margin is applied on every
            // side. Example: x = 221183 gives 221183 + 90112 = 311295, which is below 311296, so
            // the ball is stopped and marked triggered. triggered also keeps the same ball from
            // being processed again.
            ball.triggered = true;
            ball.actor.removeFromList();
            ball.velocity[0] = 0;
            ball.velocity[1] = 0;
            ball.speed = 0;
        }
        boolean skillStage = hintSprite != null && matchType != 1 && matchType != 3 && tableIndex > 0;
        if (focused) {
            if (isKeyNewlyPressed(keyMap[1])) {
                rollingPaused = true;
                setSpriteFlags(true, true, false, false);
                powerMeterActor.removeFromList();
                saveSoftKeys();
                pushScreen(26);
                return;
            }
            if (Ball.movingMask == 0) {
                setSpriteFlags(true, true, false, false);
                onShotEnd();
                applyShotResult();
                swapScreen(22);
                return;
            }
            // The special skill (key 9) acts on the rolling balls of a career stage, as the banner.
            if (skillStage) {
                checkSkillUse();
            }
        }
        // The banner is not advanced for matchType 1 or 3, or while tableIndex is 0 or less.
        if (skillStage && !labels[popupIconActor.sheetIndex].finished) {
            updateBanner();
        }
    }

    private static void endRolling() {
        shakeOffsetX = 0;
        dialogConfirmed = false;
        dialogOpen = false;
        cueStick.actor.frameIndex = 0;
        cueStick.actor.removeFromList();
        difficulty = 0;
    }

    private void startPopup() {
        showPopup();
        invalidate(true);
    }

    private void updatePopup(boolean focused) {
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        // With no popup showing, the timer still counts down but nothing fires. Once one is
        // showing, only the first non-null animation in the order message, 6, 0, 1 is stopped when
        // the timer runs out.
        if (comboIconActor == null && iconActors[6] == null && iconActors[0] == null && iconActors[1] == null) {
            popupTimer -= elapsedTick;
        } else if (popupTimer > 0) {
            popupTimer -= elapsedTick;
            if (popupTimer <= 0) {
                if (comboIconActor != null) {
                    comboIconActor.removeFromList();
                } else if (iconActors[6] != null) {
                    iconActors[6].removeFromList();
                } else if (iconActors[0] != null) {
                    iconActors[0].removeFromList();
                } else if (iconActors[1] != null) {
                    iconActors[1].removeFromList();
                }
            }
        }
        requestRedraw();
        // Stopping an animation leaves its reference non-null, so on the next focused frame
        // popScreen runs, provided the timer has reached zero.
        if (focused && (comboIconActor != null || iconActors[6] != null || iconActors[0] != null || iconActors[1] != null) && popupTimer <= 0) {
            popScreen();
            return;
        }
    }

    private void endPopup() {
        if (comboIconActor != null) {
            comboIconActor.removeFromList();
        }
        if (iconActors[6] != null) {
            iconActors[6].removeFromList();
        }
        if (iconActors[0] != null) {
            iconActors[0].removeFromList();
        }
        if (iconActors[1] != null) {
            iconActors[1].removeFromList();
        }
        popupPending = false;
        invalidate(true);
    }

    private void startShotEnd() {
        if (!rackReady && !railHit) {
            countComboShot();
        }
        // Each player has 4 slots in ballMask, starting at activePlayer << 2. Here the first
        // slot must equal 256 exactly, whereas updateShotEnd only tests bit 0x100.
        if (playMode != 3 && (ruleSet == 0 || ruleSet == 1) && ballMask[(activePlayer << 2) + 0] == 256 && playerGroups[activePlayer] != 8) {
            playerGroups[activePlayer] = 8;
        }
        fireHeld = isMultiShotStage();
        invalidate(true);
    }

    private void updateShotEnd(boolean focused) {
        handleState(screenStack[screenDepth - 1], 1, false);
        if (popupPending) {
            if (wrongBallFirst && (matchType != 1 && matchType != 3)) {
                pushScreen(55);
                return;
            }
            popupPending = false;
        }
        if (focused) {
            if (bannerPlayer != activePlayer) {
                bannerPlayer = activePlayer;
                if (playerTypes[bannerPlayer] == 0) {
                    turnDialogOpen = true;
                    pushScreen(65);
                }
                return;
            }
            // A pending flag is only cleared once bit 0x100 of the player's first flag slot is
            // set. The bonus branch is taken only when that is not the case.
            if (groupCleared[activePlayer] && (ballMask[(activePlayer << 2) + 0] & 0x100) != 0) {
                groupCleared[activePlayer] = false;
            } else if (matchType == 4 && fireHeld && pocketCount > 0) {
                fireHeld = false;
                invalidate(true);
            }
            if (playMode == 3) {
                firstContactMade = true;
                if (!wrongBallFirst && !ghostBallPlaced) {
                    ghostBallPlaced = true;
                    // The ghost ball is set once per game, at 180224 + 16384 = 196608 to the right
                    // of the cue ball. ghostBallPlaced guards against doing it again.
                    eightBall.setPosition(cueBall.posX + 180224 + 16384, cueBall.posY);
                    loadBallLayout(59);
                    eightBall.update();
                    eightBall.potted = false;
                    eightBall.triggered = false;
                    eightBall.actor.addToList();
                    initActors();
                    cueStick.actor.addToList();
                    popScreen();
                    return;
                }
            }
            if (matchResult != 0) {
                swapScreen(6);
                return;
            }
            if (!matchEndPanel) {
                popScreen();
                return;
            }
        } else if (isKeyNewlyPressed(keyMap[7])) {
            pushScreen(28);
            return;
        }
    }

    private static void endShotEnd() {
        cueDistance = 131072;
        aimLocked = false;
        fireHeld = false;
    }

    private static void startMatchEnd() {
        setSoftKeys(-1, -1);
        cueStick.actor.frameIndex = 1;
        // matchType 2 swaps which player index is paired with matchResult 1 and matchResult 2. Example:
        // matchType 0 with activePlayer 0 and matchResult 1 gives 0, and so does matchType 2 with
        // activePlayer 1 and matchResult 1. Every other combination, including matchResult 0, gives 1.
        if (activePlayer == (matchType == 2 ? 1 : 0) && matchResult == 1 || activePlayer == (matchType == 2 ? 0 : 1) && matchResult == 2) {
            dialogSelection = 0;
            return;
        }
        dialogSelection = 1;
    }

    private void updateMatchEnd(boolean focused) {
        if (popupPending) {
            if (wrongBallFirst && matchType != 5) {
                pushScreen(55);
                return;
            }
            popupPending = false;
        }
        if (focused) {
            if (playMode == 3) {
                timerRunning = true;
                if (matchResult == 1) {
                    endLagRules();
                    returnToState(4);
                    return;
                }
                popScreen();
                swapScreen(3);
                return;
            }
            if (matchType != 1 && matchType != 3) {
                // matchType 2 reverses the meaning of dialogSelection, matching the swap made in
                // startMatchEnd. With it, dialogSelection 1 leads to state 7.
                if (dialogSelection == 0 && matchType != 2 || dialogSelection == 1 && matchType == 2) {
                    popScreen();
                    swapScreen(7);
                    return;
                }
                popScreen();
                swapScreen(61);
                return;
            }
            // For matchType 1 and 3, state 7 is entered without calling popScreen first.
            if (dialogSelection == 0) {
                swapScreen(7);
                return;
            }
            popScreen();
            swapScreen(61);
            return;
        }
    }

    private static void endMatchEnd() {
        cueStick.actor.removeFromList();
        clearTable();
        resetMatch();
    }

    private void startWinPanel() {
        invalidate(true);
        setSoftKeys(2, -1);
        showWinPanel();
    }

    private void updateWinPanel(boolean focused) {
        if (interruptPending) {
            pushScreen(75);
            return;
        }
        // Any newly pressed key continues
        if (focused && ((keys & ~prevKeys) != 0 || isAnyKeyNewlyPressed())) {
            resultPanelActors[0].removeFromList();
            switch (matchType) {
                case 0:
                case 1:
                    matchEndPanel = true;
                    bannerPlayer = 1;
                    pushScreen(65);
                    return;
                case 2:
                case 3:
                    resetMatch();
                    yesNoDialogPage = 2;
                    pushScreen(28);
                    return;
                default:
                    break;
            }
        }
    }

    private static void endWinPanel() {
        if (mainMenuItem != 0) {
            stopMusic();
        }
        resetAudio();
    }


    private void startLosePanel() {
        resultPanelActors[1].imageFrame = GameConstants.BUTTON_FRAMES[1];
        resultPanelActors[1].startImageSequence();
        resultPanelActors[1].redrawNeeded = true;
        resultPanelActors[1].addToList();
        setSoftKeys(2, -1);
        invalidate(true);
        clearOverlays();
        resetTimers();
        cueStick.actor.removeFromList();
        continueRequested = false;
        waitMillis(2000L);
    }

    private void updateLosePanel(boolean active) {
        if (interruptPending) {
            pushScreen(75);
        } else {
            // A newly pressed key is one set in keys but not in prevKeys. Any such key dismisses
            // the lose panel's button.
            if (isAnyKeyNewlyPressed() || (keys & ~prevKeys) != 0) {
                continueRequested = true;
                resultPanelActors[1].removeFromList();
            }

            if (active && ((keys & ~prevKeys) != 0 || continueRequested)) {
                if (matchType != 0 && matchType != 1) {
                    resetMatch();
                    yesNoDialogPage = 0;
                    pushScreen(28);
                } else {
                    bannerPlayer = 1;
                    matchEndPanel = true;
                    pushScreen(65);
                }

            }
        }
    }

    private void updateExit(boolean active) {
        if (active) {
            // Exits the top screen and sets its slot to -1 but keeps screenDepth, so the stack depth
            // is unchanged.
            handleState(screenStack[screenDepth], 2, false);
            screenStack[screenDepth] = -1;
            handleState(-1, 0, false);
        }
    }

    private static void startSkill() {
        waitMillis(2000L);
        cueStick.actor.removeFromList();
        cueActor.removeFromList();
        releaseBall(cueBall);
        cueBall.actor.removeFromList();
        prepareSpecialSkill();
    }

    private void updateSkill(boolean active) {
        requestRedraw();
        if (active) {
            swayTimer = 8;
            shakeOffsetX = 0;
            resetResultState();
            if (isAnyKeyNewlyPressed()) {
                popScreen();
                return;
            }
            switch (tableIndex) {
                case 1:
                    potChosenBall();
                    return;
                case 2:
                    nudgeMovingBalls();
                    return;
                case 3:
                    stopMovingBalls();
                    break;
                default:
                    break;
            }
        }
    }

    private void endSkill() {
        requestRedraw();
        skillEffectActor.removeFromList();
        if (!skillAutoFired) {
            // skillCharges counts down to 0 and never goes negative. popupIconActor shows its value.
            if (skillCharges > 0) {
                --skillCharges;
            }

            if (skillCharges <= 0) {
                skillCharges = 0;
            }

            hintSprite.imageFrame = 1;
            popupIconActor.imageFrame = skillCharges;
            invalidate(true);
        } else {
            // A roll of 15 makes checkSkillUse return early until applyShotResult rolls autoSkillRoll below
            // 15.
            autoSkillRoll = 15;
        }

        syncBall(cueBall);
        cueBall.actor.addToList();
    }

    private void startVersusScreen() {
        setSoftKeys(2, -1);
        setupPanels();
        invalidate(true);
        selectHeld = false;
        waitMillis(3000L);
    }

    private void updateVersusScreen(boolean active) {
        if (selectHeld) {
            selectHeld = false;
        }
        if (interruptPending) {
            selectHeld = true;
            pushScreen(75);
            return;
        }
        // slide the two portraits towards each other
        if (playerActors[playerCharacters[1]].posX < 240) {
            playerActors[playerCharacters[0]].posX -= 10;
            playerActors[playerCharacters[1]].posX += 10;
        }
        if (active && (isKeyNewlyPressed(keyMap[6]) || isAnyKeyNewlyPressed())) {
            if (playerTypes[1] != -1) {
                activePlayer = 1;
            } else {
                activePlayer = 0;
            }
            if (matchType == 0) {
                swapScreen(4);
                return;
            }
            if (matchType == 1 || matchType == 3) {
                swapScreen(5);
                return;
            }
            if (matchType == 2) {
                firstContactMade = true;
                swapScreen(3);
                return;
            }
        }
    }

    private void endVersusScreen() {
        setSoftKeys(-1, -1);
        iconActors[2].removeFromList();
        playerActors[playerCharacters[0]].setPosition(-160, 103);
        playerActors[playerCharacters[1]].setPosition(240, 103);
        playerActors[playerCharacters[0]].persistent = true;
        playerActors[playerCharacters[1]].persistent = true;
        playerActors[playerCharacters[0]].removeFromList();
        playerActors[playerCharacters[1]].removeFromList();
        requestRedraw();
        invalidate(true);
    }

    private void scrollPanelIn(boolean active, boolean done) {
        if (bannerPlayer == 0) {
            // Slides 10 px per frame. leftBannerOffset goes from 0 to 170 in 17 steps and is then
            // clamped to 160. rightBannerOffset stops once it reaches -130, after 13 steps. A true done
            // argument finishes at once.
            leftBannerOffset += 10;
            if (-160 + leftBannerOffset > 0) {
                leftBannerOffset = 160;
                done = true;
            }
        } else {
            rightBannerOffset -= 10;
            if (240 + rightBannerOffset <= 110) {
                done = true;
            }
        }

        clampScroll();
        refreshScroll();
        invalidate(true);
        if (active && done) {
            if (mainMenuItem != 0 || !matchEndPanel) {
                if (!turnDialogOpen) {
                    swapScreen(64);
                    return;
                }
            }

            pushScreen(40);
        }

    }

    private void scrollPanelOut(boolean active, boolean done) {
        if (bannerPlayer == 0) {
            // Reverse of scrollPanelIn: from 160, leftBannerOffset reaches 0 in 16 steps. rightBannerOffset
            // climbs back from -130 to 0 in 13 steps.
            leftBannerOffset -= 10;
            if (-160 + leftBannerOffset <= -160) {
                leftBannerOffset = 0;
                done = true;
            }
        } else {
            rightBannerOffset += 10;
            if (240 + rightBannerOffset >= 240) {
                rightBannerOffset = 0;
                done = true;
            }
        }

        clampScroll();
        refreshScroll();
        invalidate(true);
        if (active && done) {
            popScreen();
            if (screenStack[screenDepth] != 22) {
                finishMatch();
            }

        }
    }

    private void enterSoundDialog() {
        invalidate(true);
        setupMenu(3);
        setSoftKeys(0, -1);
        fullRedraw = false;
        interruptPending = false;
    }

    private void updateSoundDialog(boolean active) {
        if (isKeyNewlyPressed(keyMap[2] | keyMap[3])) {
            requestRedraw();
            updateYesNoChoice();
            menuActors[7].redrawNeeded = true;
            menuActors[8].redrawNeeded = true;
            menuActors[12].redrawNeeded = true;
            menuActors[13].redrawNeeded = true;
            menuActors[14].redrawNeeded = true;
            menuActors[7].addToList();
            menuActors[8].addToList();
            menuActors[12].addToList();
            menuActors[13].addToList();
            menuActors[14].addToList();
            requestRedraw();
        }

        if (active && isKeyNewlyPressed(keyMap[6])) {
            // When the screen below is 26, Back closes both levels.
            if (screenStack[screenDepth - 1] == 26) {
                popScreen();
            }

            popScreen();
        }

    }

    private void exitSoundDialog() {
        setSoftKeys(-1, -1);
        menuActors[7].removeFromList();
        menuActors[8].removeFromList();
        menuActors[12].removeFromList();
        menuActors[13].removeFromList();
        menuActors[14].removeFromList();
        if (screenStack[screenDepth - 1] == 37) {
            if (musicOn) {
                playSound(0);
            } else {
                stopMusic();
            }
        }

    }

    private static void enterInterruptScreen() {
        saveSoftKeys();
        setSoftKeys(0, -1);
        // arrowLeftActor is built on demand and released in exitInterruptScreen. The saveSoftKeys here is
        // undone by restoreSoftKeys there.
        if (arrowLeftActor == null) {
            arrowLeftActor = new GameActor(-1, -99);
        }

        arrowLeftActor.configureSimple(-11, 120, 240, 8, 2, false);
        arrowLeftActor.textId = 0;
        arrowLeftActor.addToList();
        arrowDownActor.addToList();
    }

    private void updateInterruptScreen(boolean active) {
        if (active && isKeyNewlyPressed(keyMap[6])) {
            popScreen();
        }

    }

    private void exitInterruptScreen() {
        arrowDownActor.removeFromList();
        interruptPending = false;
        restoreSoftKeys();
        if (arrowLeftActor != null) {
            arrowLeftActor.removeFromList();
            arrowLeftActor = null;
        }

        if (!flagCleared) {
            playSoundLoops(currentSound, currentLoops);
        }

        // A full background redraw also happens when the screen below is 34.
        if (!flagCleared || screenStack[screenDepth - 1] == 34) {
            drawBackground(1, 0, 0);
            dialogOpen = true;
            timerRunning = true;
        } else {
            invalidate(true);
        }

    }

    private void beginImageLoading() {
        if (arrowActor == null) {
            arrowActor = new GameActor(5, 5);
        }

        arrowActor.configureSimple(39, 74, 190, 0, 1, false);
        arrowActor.imageFrame = 53;
        arrowActor.redrawNeeded = true;
        arrowActor.addToList();
        if (loadingBarActor == null) {
            loadingBarActor = new GameActor(5, 5);
        }

        loadingBarActor.configureSimple(-34, 94, 160, 0, 1, false);
        loadingBarActor.imageFrame = 0;
        loadingBarActor.redrawNeeded = true;
        loadingBarActor.addToList();
        placeActor(menuPointerActor, 170, 205, 0);
        setSoftKeys(-1, -1);
        requestRedraw();
        loadIndex = 0;
        if (dialogSelection == 32) {
            progressTotal = mapImages.length;
        } else {
            progressTotal = GameConstants.CHARACTER_SHEET_FILES.length;
        }

        stopMusic();
    }

    private void loadImageStep(boolean active) {
        if (dialogSelection == 32) {
            // Each image opens and closes the archive itself. Entry numbers start at 1, so
            // mapImages[0] comes from entry 1. A failed read is only logged and leaves the slot
            // null, so a later pass tries it again.
            if (mapImages[loadIndex] == null) {
                try {
                    openArchive("/pak0");
                    byte[] data = readArchiveEntry(1 + loadIndex);
                    mapImages[loadIndex] = Image.createImage(data, 0, data.length);
                    closeArchive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            loadPortrait(loadIndex, 3);
        }

        ++loadIndex;
        if (active) {
            fpsTime = System.currentTimeMillis();
            int percent;
            // One resource per call, so percent is 100 * loadIndex / progressTotal in integer math.
            // With progressTotal 4 it reads 25, 50, 75, 100. progressTotal must be nonzero. The swap fires
            // on the step where loadIndex equals progressTotal.
            if ((percent = 100 * loadIndex / progressTotal) > 100) {
                percent = 100;
            }

            loadingBarActor.imageFrame = percent;
            requestRedraw();
            if (percent == 100) {
                swapScreen(dialogSelection);
            }
        }

    }

    private static void disposeLoadScreen() {
        arrowActor.removeFromList();
        loadingBarActor.removeFromList();
        menuPointerActor.removeFromList();
        interruptPending = false;
        if (musicOn) {
            playSound(0);
        }

    }

    private void beginImageUnloading() {
        if (arrowActor == null) {
            arrowActor = new GameActor(5, 5);
        }

        arrowActor.configureSimple(39, 74, 190, 0, 1, false);
        arrowActor.imageFrame = 53;
        arrowActor.redrawNeeded = true;
        arrowActor.addToList();
        if (loadingBarActor == null) {
            loadingBarActor = new GameActor(5, 5);
        }

        loadingBarActor.configureSimple(-34, 94, 160, 0, 1, false);
        loadingBarActor.imageFrame = 0;
        loadingBarActor.redrawNeeded = true;
        loadingBarActor.addToList();
        placeActor(menuPointerActor, 170, 205, 0);
        setSoftKeys(-1, -1);
        requestRedraw();
        loadIndex = 0;
        // Gives 14 steps. Only the first four touch mapImages; the rest just
        // advance the bar.
        progressTotal = 14;
        stopMusic();
    }

    private void unloadImageStep(boolean active) {
        if (dialogSelection == 32) {
            // Steps at or past mapImages.length only advance the bar, so the index stays in
            // range here.
            if (loadIndex < mapImages.length && mapImages[loadIndex] == null) {
                try {
                    openArchive("/pak0");
                    byte[] data = readArchiveEntry(1 + loadIndex);
                    mapImages[loadIndex] = Image.createImage(data, 0, data.length);
                    closeArchive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (loadIndex < mapImages.length && mapImages[loadIndex] != null) {
            mapImages[loadIndex] = null;
            System.gc();
        }

        requestRedraw();
        ++loadIndex;
        if (active) {
            fpsTime = System.currentTimeMillis();
            int percent;
            if ((percent = 100 * loadIndex / progressTotal) > 100) {
                percent = 100;
            }

            loadingBarActor.imageFrame = percent;
            requestRedraw();
            // Unlike loadImageStep, this waits one step past 100 percent. With progressTotal 14 the
            // swap happens when loadIndex reaches 15, after unloadImageStep has run with loadIndex 0
            // through 14.
            if (percent >= 100 && loadIndex > progressTotal) {
                swapScreen(dialogSelection);
            }
        }
    }

    private static void disposeLoadingAssets() {
        arrowActor.removeFromList();
        loadingBarActor.removeFromList();
        menuPointerActor.removeFromList();
        interruptPending = false;
        if (musicOn) {
            playSound(0);
        }

    }

    private void checkSkillUse() {
        if (isKeyNewlyPressed(keyMap[23]) && hintSprite.imageFrame == 0) {
            skillAutoFired = false;
        } else {
            // Automatic fire needs autoSkillRoll below 15 and breakDone, ghostBallPlaced and helpVisible
            // all set.
            if (autoSkillRoll >= 15 || !breakDone || !ghostBallPlaced || !helpVisible) {
                return;
            }
            skillAutoFired = true;
            // Slot 1 fires only when the current player has an entry (flag not -1), and slot 3
            // only when it has none. Other slots always push screen 42.
            if (tableIndex == 1 ? playerTypes[bannerPlayer] == -1 : tableIndex == 3 && playerTypes[bannerPlayer] != -1) {
                return;
            }
        }

        pushScreen(42);
    }

    private void answerNo() {
        switch (yesNoDialogPage) {
            case 0:
                popToRoot();
                dialogSelection = 37;
                replaceScreen(36);
                return;
            case 2:
                popToRoot();
                dialogSelection = 37;
                replaceScreen(36);
                return;
            case 3:
                popScreen();
                if (screenStack[screenDepth - 1] == 10) {
                    cueTipPanelActor.addToList();
                }
                handleState(screenStack[screenDepth], 0, false);
                return;
            case 5:
                if (screenStack[screenDepth - 1] == 26) {
                    popScreen();
                    if (screenStack[screenDepth - 1] == 10) {
                        cueTipPanelActor.addToList();
                    }
                    handleState(screenStack[screenDepth], 0, false);
                    return;
                }
                popToRoot();
                replaceScreen(37);
                return;
            case 6:
                invalidate(true);
                moveSelection(1 - bannerPlayer, bannerPlayer);
                popScreen();
                return;
            case 7:
                invalidate(true);
                ballInHand = false;
                popScreen();
                return;
            case 8:
                musicOn = false;
                soundSetting = 0;
                stopMusic();
                // When opened from screen 26, this returns there by re-entering it (phase 0)
                // rather than rebuilding the root.
                if (screenStack[screenDepth - 1] == 26) {
                    popScreen();
                    if (screenStack[screenDepth - 1] == 10) {
                        cueTipPanelActor.addToList();
                    }
                    handleState(screenStack[screenDepth], 0, false);
                    return;
                }
                popToRoot();
                replaceScreen(37);
                break;
            case 9:
                popScreen();
                handleState(screenStack[screenDepth], 0, false);
                return;
            default:
                break;
        }
    }

    private void answerYes() {
        switch (yesNoDialogPage) {
            case 0:
            case 2:
                switch (matchType) {
                    case 2:
                    case 3:
                        // Unlike popToRoot, this loop sends no exit to the root, and screen 36 is
                        // pushed on top of it instead of replacing it.
                        while (screenDepth > 0) {
                            popScreen();
                        }
                        dialogSelection = 38;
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
                dialogSelection = 37;
                replaceScreen(36);
                return;
            case 5:
                popToRoot();
                replaceScreen(41);
                return;
            case 6:
                invalidate(true);
                moveSelection(bannerPlayer, 1 - bannerPlayer);
                popScreen();
                return;
            case 7:
                invalidate(true);
                popScreen();
                return;
            case 8:
                musicOn = true;
                soundSetting = 1;
                if (screenStack[screenDepth - 1] == 26) {
                    popScreen();
                    if (screenStack[screenDepth - 1] == 10) {
                        cueTipPanelActor.addToList();
                    }
                    handleState(screenStack[screenDepth], 0, false);
                    return;
                }
                popToRoot();
                playSound(0);
                replaceScreen(37);
                break;
            case 9:
                setGameType(1);
                clearCharacterPicks();
                dialogSelection = 60;
                loaderStage = 1;
                popScreen();
                swapScreen(2);
                return;
            default:
                break;
        }
    }

    private static void updateAimAngle() {
        // Uses the flag left from the previous frame, before it is recomputed below.
        if (rackReady) {
            updateRadialTarget();
        }

        rackReady = false;
        // Only one key is handled per frame, in this priority. Keys 12 and 13 act while held; keys
        // 14 to 16 act only on a new press. collisionPending is set when the pressed key is in the collisionIndex
        // mask.
        if (isKeyHeld(keyMap[12])) {
            rackReady = true;
            rotateAim(aimStep);
        } else if (isKeyHeld(keyMap[13])) {
            rackReady = true;
            rotateAim(-aimStep);
        } else if (isKeyNewlyPressed(keyMap[14])) {
            if ((collisionIndex & keyMap[14]) != 0) {
                collisionPending = true;
            }

            rackReady = true;
            rotateAim(2097152);
        } else if (isKeyNewlyPressed(keyMap[15])) {
            if ((collisionIndex & keyMap[15]) != 0) {
                collisionPending = true;
            }

            rackReady = true;
            aimAtNextBall(1);
        } else if (isKeyNewlyPressed(keyMap[16])) {
            if ((collisionIndex & keyMap[16]) != 0) {
                collisionPending = true;
            }

            rackReady = true;
            aimAtNextBall(-1);
        }

        // aimStep grows by 4096 each frame a key acts. Starting at 4096, it hits the cap of
        // 131072 after 31 frames. A frame with no key drops it back to 4096.
        if (rackReady) {
            cueActor.frameIndex = 0;
            aimPathStale = true;
            // speed up while a key stays down
            aimStep = Math.min(aimStep + 4096, 131072);
            cueStick.update();
        } else {
            aimStep = 4096;
        }

    }

    private void handleAimInput() {
        if (backHeld) {
            aimPathStale = true;
            backHeld = false;
            cueStick.actor.persistent = false;
        }

        if (matchEndPanel) {
            backHeld = true;
            cueBall.actor.persistent = true;
        }

        // On a player change, a zero playerTypes entry for the new bannerPlayer sets turnDialogOpen and
        // pushes screen 65.
        if (bannerPlayer != activePlayer) {
            backHeld = true;
            cueBall.actor.persistent = true;
            bannerPlayer = activePlayer;
            if (playerTypes[bannerPlayer] == 0) {
                turnDialogOpen = true;
                pushScreen(65);
            }
        }

        if (cueBallMoveRequested && ballInHand) {
            // Stores the player position and points ballToSpot at the player before screen 58 is
            // pushed.
            cueBall.segmentStart[0] = cueBall.posX;
            cueBall.segmentStart[1] = cueBall.posY;
            ballToSpot = cueBall;
            backHeld = true;
            pushScreen(58);
        }

        if (shotReady && shotAngle > 0) {
            if (collisionCount == 4) {
                if (shotAngle != 3) {
                    // Net change per frame: shotPower rises by 2 when collisionPending is set and by 0
                    // otherwise, because of the two decrements. Outside mode 4 it rises by 1.
                    shotPower += 2;
                    if (!collisionPending) {
                        shotPower--;
                        setVector(aimVector, 0, 1);
                        aimPathStale = true;
                        shotPower--;
                    } else {
                        // A held key here limits collisionIndex to keys 1, 7 and 14 and moves
                        // shotAngle to 3. In stage 3 a held key clears both.
                        collisionIndex = keyMap[1] | keyMap[7] | keyMap[14];
                        shotAngle = 3;
                        collisionPending = false;
                    }
                } else {
                    shotPower += 2;
                    if (!collisionPending) {
                        shotPower--;
                        shotPower--;
                        setVector(aimVector, rackBalls[2].posX - cueBall.posX, rackBalls[2].posY - cueBall.posY);
                        aimPathStale = true;
                    } else {
                        collisionIndex = 0;
                        shotAngle = 0;
                    }
                }
            } else {
                shotPower++;
                shotAngle = 0;
            }

            shotReady = false;
            backHeld = true;
            cueBall.actor.persistent = true;
        }

        if (debugEnabled && isKeyNewlyPressed(keyMap[18])) {
            debugPanelShown = !debugPanelShown;
        }

        if (debugPanelShown) {
            handleDebugKeys();
        } else {

            if (isKeyNewlyPressed(keyMap[0])) {
                swapScreen(17);
            }

            if (isKeyNewlyPressed(keyMap[17]) && !fadeIn) {
                swapScreen(10);
            }

            if (isKeyNewlyPressed(keyMap[1])) {
                if (shadowActor != null) {
                    shadowActor.removeFromList();
                }

                backHeld = true;
                cueBall.actor.persistent = true;
                saveSoftKeys();
                pushScreen(26);
            }

            if (isKeyNewlyPressed(keyMap[7]) && ballInHand) {
                cueBallMoveRequested = true;
            }

        }
    }

    private void popScreen() {
        // The exit call (phase 2) runs before the slot is cleared, so the leaving screen still
        // sees its own id on top.
        handleState(screenStack[screenDepth], 2, false);
        screenStack[screenDepth--] = -1;
        // restore the menu position saved by pushScreen
        menuCursor = savedMenuCursor;
        menuItemCount = savedMenuItemCount;
    }

    /**
     * Exits every screen including the root, but keeps screenDepth at 0 and screenStack[0] unchanged.
     * Callers follow with replaceScreen, which enters the new root without sending a second exit
     * to the old one.
     */
    private void popToRoot() {
        while (screenDepth > 0) {
            handleState(screenStack[screenDepth], 2, false);
            screenStack[screenDepth--] = -1;
        }
        handleState(screenStack[0], 2, false);
    }

    private void replaceScreen(int screen) {
        screenStack[0] = screen;
        handleState(screen, 0, false);
    }

    /**
     * screenStack[screenDepth] is the current screen. screenStack holds 8 entries, so at most 7 screens
     * can sit above the root. Only one menu position is saved, so a second push overwrites the
     * first.
     */
    private void pushScreen(int screen) {
        screenDepth++;
        screenStack[screenDepth] = screen;
        savedMenuCursor = menuCursor;
        savedMenuItemCount = menuItemCount;
        handleState(screen, 0, false);
    }

    /**
     * Depth is unchanged: exits the top screen, enters the new one in its place and leaves the
     * saved menu position untouched.
     */
    private void swapScreen(int screen) {
        handleState(screenStack[screenDepth], 2, false);
        screenStack[screenDepth] = screen;
        handleState(screen, 0, false);
    }

    private void enterRuleState(int ruleState) {
        ruleStack[ruleDepth] = ruleState;
        runRule(ruleState, 0);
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

        if (backBuffer == null) {
            // The back buffer is made once at 240 x 320 and kept across restarts. The stack is
            // then reset to root screen 0, which is entered.
            backBuffer = Image.createImage(240, 320);
            backBufferGraphics = backBuffer.getGraphics();
        }

        initResources();
        screenDepth = 0;
        screenStack[0] = 0;
        handleState(0, 0, false);
        GameMidlet.paused = false;
        repaint();
    }

    public final void run() {
        // serviceRepaints blocks until paint returns, so each pass of this loop is one frame.
        // Leaving the loop (gameLoopRunning false or no midlet instance) destroys the application.
        while (gameLoopRunning && GameMidlet.instance != null) {
            if (!frameInProgress && !GameMidlet.paused) {
                repaint();
                serviceRepaints();
            }
        }

        if (GameMidlet.instance != null) {
            GameMidlet.instance.destroyApp(true);
        }

    }

    public final void paint(Graphics g) {
        if (fpsTime == 0L) {
            fpsTime = System.currentTimeMillis();
        }

        if (!frameInProgress && !GameMidlet.paused) {
            frameDuration = System.currentTimeMillis();
            // The first paint after resume does no game update. It only restarts looped sound on
            // screens 26 and 28, re-enters screen 1, then yields, so that frame is skipped.
            if (GameMidlet.resumed) {
                if ((screenStack[screenDepth] == 26 || screenStack[screenDepth] == 28) && !flagCleared) {
                    playSoundLoops(currentSound, currentLoops);
                }

                if (screenStack[screenDepth] == 1) {
                    swapScreen(1);
                }

                GameMidlet.resumed = false;
                Thread.yield();
            } else {
                // Stays set for the whole update so run does not request another repaint while
                // this frame is being built.
                frameInProgress = true;

                try {
                    updateFrameTiming();
                    updateKeys(true);
                    // Phase 1 is the per-frame update of the top screen. The stack helpers send
                    // phase 0 on entry and phase 2 on exit.
                    handleState(screenStack[screenDepth], 1, true);
                    GameActor.drawAll(backBufferGraphics, true);
                    // The back buffer is drawn with anchor 20 (TOP | LEFT) at the current screen
                    // offset.
                    g.drawImage(backBuffer, shakeOffsetX, shakeOffsetY, Graphics.TOP | Graphics.LEFT);
                    GameActor.drawAll(null, false);
                    GameActor.drawAll(g, false);
                    dialogOpen = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    GameMidlet.instance.destroyApp(true);
                }

                if (debugPanelShown) {
                    g.setColor(0);
                    g.setClip(30, 30, 180, 110);
                    g.fillRect(30, 30, 180, 110);
                    g.setColor(65535);
                    g.setFont(GameConstants.TEXT_FONT);
                    g.drawString("Key 1: \u79fb\u52a8\u767d\u7403", 40, 40, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Key 2: \u91cd\u653e\u6700\u540e\u4e00\u6b21\u51fb\u7403", 40, 53, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Key 3: \u76f4\u63a5\u80dc\u5229", 40, 66, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Key 4: \u76f4\u63a5\u5931\u8d25", 40, 79, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Key 5: \u6280\u80fd\u5145\u80fd", 40, 92, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Key 7: \u8fd4\u56de\u6e38\u620f", 40, 118, Graphics.TOP | Graphics.LEFT);
                }

                frameInProgress = false;
                // a key released within the same frame it was pressed is cleared here
                if (pendingReleaseKey != 0) {
                    keyBufferHead = keyBufferTail;
                    prevKeys = 0;
                    keyHoldTime = 0;
                    keys = 0;
                    pendingReleaseKey = 0;
                }

                fpsTime = frameDuration;
            }
        }
    }

    /**
     * With the 50 ms floor below, frames run at most 20 per second unless fastMode is set, which
     * skips the wait.
     */
    private void updateFrameTiming() {
        ++framesDrawn;
        previousFrameTime = frameStartTime;
        frameStartTime = System.currentTimeMillis();
        elapsedTick = (int) (frameStartTime - previousFrameTime);

        // hold each frame to at least 50 ms
        while (elapsedTick < 50 && !fastMode) {
            Thread.yield();
            frameStartTime = System.currentTimeMillis();
            elapsedTick = (int) (frameStartTime - previousFrameTime);
        }

    }

    public final void hideNotify() {
        stopMusic();
        pauseGame();
    }

    public final void showNotify() {
        resumeGame();
    }

    /**
     * Clears the key state on pause so keys held when the canvas was hidden do not act after
     * resume. interruptPending makes the game screens push screen 75 on
     * their next update.
     */
    static void pauseGame() {
        GameMidlet.resumed = false;
        GameMidlet.paused = true;
        interruptPending = true;
        wasPaused = true;
        keyBufferHead = keyBufferTail;
        prevKeys = 0;
        keyHoldTime = 0;
        keys = 0;
    }

    static void resumeGame() {
        if (wasPaused) {
            // Coming back from a pause forces a full redraw.
            dialogOpen = true;
            wasPaused = false;
        }

        GameMidlet.resumed = true;
        GameMidlet.paused = false;
        keyBufferHead = keyBufferTail;
        prevKeys = 0;
        keyHoldTime = 0;
        keys = 0;
        // Shifts gameTime forward by the time since the last frame began, so the pause is
        // not counted. Example: gameTime 10000, frameStartTime 12000 and resume at 15000 give
        // 13000. Zero is left alone.
        if (gameTime != 0L) {
            gameTime = gameTime - frameStartTime + System.currentTimeMillis();
        }

        fpsTime = System.currentTimeMillis();
    }

    protected final void keyPressed(int keyCode) {
        enqueueEvent(keyToMask(keyCode), 1);
        // Stamps the press with the start time of the current frame. keyReleased compares against
        // it to detect a press and release inside one frame.
        keyPressTime = frameStartTime;
    }

    /**
     * A release that arrives before a new frame has started (frameStartTime still equals the stamp
     * taken on press) is not queued. Its key code is parked in pendingReleaseKey so the press stays
     * visible for one whole frame, and paint then clears the key state.
     */
    protected final void keyReleased(int keyCode) {
        if (keyPressTime != frameStartTime) {
            pendingReleaseKey = 0;
            enqueueEvent(keyToMask(keyCode), 0);
        } else {
            pendingReleaseKey = keyCode;
        }

    }

    static boolean bossSpawned;
    static int frameDelay;
    static boolean animPaused;
    static boolean alwaysOn;
    static short[] spriteIds;
    static int skillBall = 0;

    /**
     * Loads label image index once: its sheet "/" + LABEL_FILES[index] with cacheSlots
     * frames cached, and its animation from anim.bin slot index.
     */
    static void loadSpriteSheet(int index, int cacheSlots) {
        if (labels[index] == null) {
            labelSheets[index] = new SpriteSheet();
            labelSheets[index].load("/" + LABEL_FILES[index]);
            labelSheets[index].prepareFrames(0, cacheSlots);
            labels[index] = new AnimatedSprite(0, index, -1, labelSheets[index], true);
        }
    }

    /**
     * Loads item image index (the second image group) once, as loadSpriteSheet does for labels,
     * with its animation slot after the labels, and makes the item's actor.
     */
    static void loadPortrait(int index, int cacheSlots) {
        if (itemSprites[index] == null) {
            playerSheets[index] = new SpriteSheet();
            playerSheets[index].load("/" + CHARACTER_SHEET_FILES[index]);
            playerSheets[index].prepareFrames(0, cacheSlots);
            itemSprites[index] = new AnimatedSprite(0, labels.length + index, -1, playerSheets[index], true);
        }
        if (playerActors[index] == null) {
            playerActors[index] = new GameActor(labels.length + index, labels.length + index);
        }
    }

    /** Positions the actor, gives it a drawing priority within its layer and shows it. */
    static void placeActor(GameActor actor, int x, int y, int priority) {
        actor.setPosition(x, y);
        actor.setLayerPriority(priority, -1);
        actor.redrawNeeded = true;
        actor.addToList();
    }

    /** Draws every persistent actor again on the next frames; false leaves it to the flagged ones. */
    static void invalidate(boolean all) {
        fullRedraw = all;
    }

    /** Asks for a full redraw of the back buffer on the next frame. */
    static void requestRedraw() {
        invalidate(true);
    }

    private static void clearScreen() {
        backBufferGraphics.setClip(0, 0, 240, 320);
        backBufferGraphics.setColor(0);
        backBufferGraphics.fillRect(0, 0, 240, 320);
    }

    /** True when resource id is in the list of loaded resources. */
    private static boolean isResourceLoaded(int id) {
        for (int i = 0; loadedResourceIds != null && i < loadedResourceIds.length; i++) {
            if (loadedResourceIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    static int[] appendValue(int[] values, int value) {
        int length = values == null ? 0 : values.length;
        int[] grown = new int[length + 1];
        if (values != null) {
            System.arraycopy(values, 0, grown, 0, length);
        }
        grown[length] = value;
        return grown;
    }

    /**
     * The key map, the sounds, the menu pointer that placeActor shows on the loading screens
     * and menus, and the two soft-key labels of setSoftKeys, set up once after the splash.
     */
    private static void initGameData() {
        initKeyMap();
        initSoundBuffers();
        loadSoundEffect(0);
        loadSoundEffect(1);
        menuPointerActor = new GameActor(0, 0);
        menuPointerActor.configureSimple(-33, 0, 0, 0, 0, false);
        for (int i = 0; i < 2; i++) {
            softKeyActors[i] = new GameActor(5, 5);
            softKeyActors[i].configureSimple(39, 0, 0, 0, 2, true);
        }
    }

    /** Reads the saved progress and settings of record store POOL1. */
    private static void loadProgress() {
        syncRecordStore(false);
    }

    static void waitMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * A key went down since the last frame. (The event queue itself is drained at the start of
     * every frame, before any screen could ask.)
     */
    private static boolean isAnyKeyNewlyPressed() {
        return isKeyNewlyPressed(~0);
    }

    /** Drops queued and held keys. */
    private static void clearKeys() {
        keyBufferHead = keyBufferTail;
        prevKeys = 0;
        keyHoldTime = 0;
        keys = 0;
    }


    private static void hideMenuLabels() {
        menuActors[4].removeFromList();
        menuActors[29].removeFromList();
        for (int index = 0; index < GameConstants.MENU_OPTIONS.length; index++) {
            menuActors[GameConstants.MENU_OPTIONS[index]].removeFromList();
        }
        for (int index = 0; index < GameConstants.SETTINGS_OPTIONS.length; index++) {
            menuActors[GameConstants.SETTINGS_OPTIONS[index]].removeFromList();
        }
    }

    private static void hideTitleLogo() {
        logoActor.removeFromList();
    }

    /** Restarts the looped sound that was playing when the pause menu opened. */
    private static void resumeLoopedSound() {
        if (!flagCleared) {
            playSoundLoops(currentSound, currentLoops);
        }
    }

    /** Keeps the banner offsets in their ranges: 0 to 160 from the left, 0 to -130 from below. */
    private static void clampScroll() {
        leftBannerOffset = Math.max(0, Math.min(160, leftBannerOffset));
        rightBannerOffset = Math.max(-130, Math.min(0, rightBannerOffset));
    }

    /** Moves the turn banners (the two portraits) to the banner offsets. */
    private static void refreshScroll() {
        playerActors[playerCharacters[0]].setPosition(-160 + leftBannerOffset, 103);
        playerActors[playerCharacters[1]].setPosition(240 + rightBannerOffset, 103);
        playerActors[playerCharacters[bannerPlayer]].redrawNeeded = true;
        playerActors[playerCharacters[bannerPlayer]].addToList();
    }

    /** Up and down move the main menu cursor; the items are laid out again when it moved. */
    private void handleMenuInput() {
        int cursor = menuCursor;
        moveMenuCursor(true);
        if (menuCursor != cursor) {
            layoutMenuItems();
        }
    }

    private void handlePauseInput() {
        int cursor = menuCursor;
        moveMenuCursor(true);
        if (menuCursor != cursor) {
            layoutPauseMenu();
        }
    }

    /** Shows the main menu items (labels MENU_OPTIONS) in a column, the selected one reversed. */
    private static void layoutMenuItems() {
        for (int i = 0; i < MENU_OPTIONS.length; i++) {
            setMenuSprite(MENU_OPTIONS[i], 120, 80 + 17 * i, 2, 0, i == menuCursor);
        }
    }

    /** Shows the pause menu items (labels PAUSE_OPTIONS) in a column, the selected one reversed. */
    private static void layoutPauseMenu() {
        for (int i = 0; i < PAUSE_OPTIONS.length; i++) {
            setMenuSprite(PAUSE_OPTIONS[i], 120, 130 + 17 * i, 4, 2, i == menuCursor);
        }
    }

    /** The hint bar of a type 89 actor: hint is the hint number of the challenge. */
    static void drawStatusBar(Graphics g, short hint) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 286, 240, 14);
        g.setColor(0xFFFFFF);
        g.drawString(String.valueOf(hint), 120, 287, Graphics.TOP | Graphics.HCENTER);
    }

    /** Pages 6 and 7 of screen 28, the only callers, are never opened. */
    private static void moveSelection(int first, int second) {
    }

    /**
     * Turns one contact into a rules event and runs the update phase of the current rule.
     * stackTop is the kind of what was hit (1 ball, 2 pocket pin, 8 cushion, 16 pocket jaw, 128
     * landed off the table, 256 landed on it), contactBallIndex the index of the moving ball and
     * contactOtherIndex the index of the other. The snapshot copies that the aim preview simulates have
     * no snapshot of their own, and their contacts are no rules events.
     */
    static void onCollision(Ball a, Ball b) {
        if (a.snapshot == null)
            return;
        contactPair = new Ball[] { a, b };
        stackTop = b.kind;
        contactBallIndex = a.index;
        contactOtherIndex = b.index;
        GameMidlet.game.runRule(GameMidlet.game.ruleStack[GameMidlet.game.ruleDepth], 1);
    }

    /**
     * Ends the evaluation of a shot: with no contact pending (contactPair null), the current rule
     * leaves its verdict in stateFlags and parks the rule slot at -1.
     */
    private void onShotEnd() {
        contactPair = null;
        runRule(ruleStack[ruleDepth], 1);
    }

    /**
     * An 8-ball re-rack: the table is open again (tableOpen), both players may pot and hit any
     * ball but the cue ball and the 8, and neither has a group icon.
     */
    private static void openTable() {
        tableOpen = true;
        playerGroups[0] = playerGroups[1] = 0;
        ballMask[0] = ballMask[1] = ballMask[4] = ballMask[5] = 0xFEFE;
    }

    /**
     * Ends the open table. The first player gets the solids 1..7 (slot type 3), the second the
     * stripes 9..15 (slot type 11), both as the balls to pot and as the legal first hit.
     */
    private static void assignGroups(int solidsPlayer, int stripesPlayer) {
        tableOpen = false;
        ballMask[(solidsPlayer << 2) + 0] = ballMask[(solidsPlayer << 2) + 1] = 0xFE;
        ballMask[(stripesPlayer << 2) + 0] = ballMask[(stripesPlayer << 2) + 1] = 0xFE00;
        playerGroups[solidsPlayer] = 3;
        playerGroups[stripesPlayer] = 11;
    }

    /** The turn passes to the other player. */
    private static void passTurn() {
        activePlayer = 1 - activePlayer;
    }

    /**
     * 9-ball: the lowest-numbered ball still on the table, which must be hit first. 16 means no
     * ball is left.
     */
    private static byte findLowestBall() {
        byte index = 1;
        for (; index < 16 && rackBalls[index].potted; index++) ;
        return index;
    }

    /** No combo bonus for this shot: the combo counters start again and no item popup is due. */
    private static void resetComboState() {
        comboCount = 0;
        layoutDirty = false;
        layoutReady = false;
        comboIconIndex = -1;
    }

    /**
     * Left empty: every cpuProfiles column in use is read directly where it is needed, and no
     * table is derived from the profiles.
     */
    private static void initLevelTables() {
    }

    /** The CPU's cue-ball spot under rule set 1: the spot of its profile (cpuProfiles ints 9 and 10). */
    private static void readCpuCueBallSpot(int[] spot) {
        setVector(spot, cpuProfiles[playerCharacters[activePlayer] * 14 + 9], cpuProfiles[playerCharacters[activePlayer] * 14 + 10]);
    }


    /**
     * Builds the loader's stage lists once, before the first loadStage. stageLists[group][stage]:
     * group 0 = archive resources of the stage (loaded by the chunk step), group 3 = tables whose
     * balls, walls, pockets and jaws spawnActor builds, group 4 = object ids run through handleEvent.
     * Groups 1 and 2 are unused. Stage 0 is loaded once after the splash: the table (36) with its
     * ball types (37), the logo (16), the two text sets (17, 35), the item sheets of screen 38
     * (46-54) and the arrow of screen 75 (92). Stage 1 is loaded before every match; its objects
     * follow tableIndex and matchType, so they are set up again each time.
     */
    private static void buildStageLists() {
        stageLists = new int[][][] {
            {{36, 37}, {}},
            {{}, {}},
            {{}, {}},
            {{36}, {}},
            {{16, 17, 35, 46, 47, 48, 49, 50, 51, 52, 53, 54, 92},
                {24, 27, 43, 59, 61, 66, 67, 68, 69, 70, 72, 73, 77, 83, 86, 88, 91}}};
    }

    /**
     * Starts loading a stage: the bar restarts at 0, the stage's resources are marked for the chunk
     * step, and the total is those resources plus the entries of the entity pass.
     */
    private static void loadStage(int stage) {
        loadIndex = 0;
        for (int i = 0; i < stageLists[0][stage].length; i++) {
            loadResource(stageLists[0][stage][i]);
        }
        progressTotal = getPendingLoadCount() + stageLists[3][stage].length + stageLists[4][stage].length;
    }

    private static boolean hasEntry(int group, int stage, int index) {
        return index < stageLists[group][stage].length;
    }

    /**
     * Builds every record of the table named by the entry. The pass calls this for entry 0 even
     * when the group is empty, hence the check. Ball types come from resource 37 (9 bytes each).
     */
    private static void spawnActor(int group, int stage, int index) {
        if (hasEntry(group, stage, index)) {
            dataTable = getResourceBytes(37);
            for (int n = 0; n != -1; n = parseRecord(stageLists[group][stage][index], n)) {
            }
        }
    }

    /** The entity pass visits only groups 3 and 4, so no call reaches this. */
    private static void spawnObject(int group, int stage, int index) {
    }

    /**
     * Debug "replay the shot": instead of saving the table, puts the balls, the spin point, the aim
     * and the respot flag back as snapshotActors saved them before the previous shot, once.
     */
    private static void restoreLastShot() {
        replayLastShot = false;
        for (int n = 0; n < 16; ++n) {
            rackBalls[n].copyFrom(savedBalls[n]);
            rackBalls[n].count = savedBallCounts[n];
            rackBalls[n].update();
            if (rackBalls[n].triggered) {
                rackBalls[n].actor.removeFromList();
            } else {
                rackBalls[n].actor.addToList();
            }
        }
        copyVectorInto(spinOffset, savedSpinPoint);
        fadeIn = turnChanged;
        copyVectorInto(aimVector, savedAim);
    }

    /** Shows the balls loadBallLayout put on the table; it leaves the others triggered and unlisted. */
    private static void initActors() {
        for (Ball ball = firstTableNode; ball != null; ball = ball.nextNode) {
            if (!ball.triggered) {
                ball.actor.addToList();
            }
        }
    }

    /** Empty: no visible code shows what it must set up (see report). */
    private static void initHud() {
    }

    /** Empty: no visible code shows which overlay it must hide (see report). */
    private static void clearOverlays() {
    }

    /** Empty: no timer that it could reset is started anywhere (see report). */
    private static void resetTimers() {
    }

    /** Empty: no visible code shows what it must reset (see report). */
    private static void resetEnemies() {
    }


    /**
     * Swings the power meter of state 17 between 0 and full power (16384), 1024 per frame;
     * powerMeterRising tells the direction and turns at either end.
     */
    private static void updatePowerMeter() {
        powerMeterLevel += powerMeterRising ? 1024 : -1024;
        if (powerMeterLevel >= 16384) {
            powerMeterLevel = 16384;
            powerMeterRising = false;
        } else if (powerMeterLevel <= 0) {
            powerMeterLevel = 0;
            powerMeterRising = true;
        }
    }

    /**
     * Starts the preview recording of state 18: the replay (20) plays the recorded steps at once,
     * with no real-time frames before them.
     */
    private static void beginSequence() {
        replayDelay = 0;
    }

    /**
     * Records one preview step: where the prediction (the snapshot copies) has the cue ball now,
     * in screen pixels, two entries per step.
     */
    private static void addSequenceStep() {
        recordBuffer[recordedSteps << 1] = (short) (cueBall.snapshot.posX >> 14);
        recordBuffer[(recordedSteps << 1) + 1] = (short) (-cueBall.snapshot.posY >> 14);
        recordedSteps++;
    }

    /**
     * Plays the next recorded step: the cue ball is drawn where the prediction had it.
     */
    private static void playSequenceStep() {
        cueBall.actor.setPosition(playbackBuffer[playedSteps << 1], playbackBuffer[(playedSteps << 1) + 1]);
        playedSteps++;
    }

    /**
     * Ends the replay: the recording is emptied for the next shot and the cue ball's sprite goes
     * back to the restored ball.
     */
    private static void endSequence() {
        recordedSteps = 0;
        cueBall.update();
    }

    /**
     * The lag (state 3) has no aiming: it is shot straight up the table, as computeCueAim aims
     * the CPU's lag.
     */
    private static void aimLagShot() {
        setVector(aimVector, 0, 16384);
    }

    /**
     * A match (states 4 and 5) starts from a full rack (44 for 9-ball, 38 otherwise) under the
     * normal rules with the break still to come, an 8-ball table open as after a re-rack, and no
     * lag left (the CPU breaks, it does not lag). The cue ball is not in the rack, so it is placed
     * first (ball in hand).
     */
    private static void setupMatchRack() {
        playMode = 4;
        breakDone = false;
        ghostBallPlaced = true;
        if (ruleSet == 0) {
            openTable();
        }
        loadBallLayout(ruleSet == 2 ? 44 : 38);
        initActors();
        ballInHand = true;
    }

    /**
     * While the rolling shot runs, the persistent banner and skill bag are drawn again each frame,
     * so that their animation goes on.
     */
    private static void updateBanner() {
        hintSprite.redrawNeeded = true;
        popupIconActor.redrawNeeded = true;
    }

    /**
     * Counts the shot into the current run (comboCount): applyShotResult() pays a run of two or
     * more out as a combo bonus at the end of the next shot, and resetComboState ends the run.
     */
    private static void countComboShot() {
        comboCount++;
    }

    /**
     * The lag is over: the match proper is played without the lag rules (lagMode).
     */
    private static void endLagRules() {
        lagMode = false;
    }

    /**
     * Leaves the current state back to the match manager below it, which the given state
     * replaces.
     */
    private void returnToState(int state) {
        popScreen();
        swapScreen(state);
    }

    /**
     * Takes the balls off the table.
     */
    private static void clearTable() {
        for (int i = 0; i < 16; i++) {
            rackBalls[i].actor.removeFromList();
        }
    }

    /**
     * Forgets a finished match: no winner, no groups, no foul runs, no lag ghost ball.
     */
    private static void resetMatch() {
        matchResult = 0;
        tableOpen = false;
        ghostBallPlaced = false;
        for (int i = 0; i < 8; i++) {
            ballMask[i] = 0;
        }
        playerGroups[0] = playerGroups[1] = 0;
        groupCleared[0] = groupCleared[1] = false;
        consecutiveFouls[0] = consecutiveFouls[1] = 0;
    }

    /**
     * The looping sound to resume after an interruption is the music again, not the last sound
     * of the match.
     */
    private static void resetAudio() {
        currentSound = 0;
        currentLoops = -1;
    }

    /**
     * Leaving a match manager (4, 5) or the lose panel (61): soft keys off, power gauge gone.
     */
    private static void closeScreen() {
        setSoftKeys(-1, -1);
        powerMeterActor.removeFromList();
    }

    /**
     * Leaving the lose panel (61): its button goes.
     */
    private static void closeOverlay() {
        resultPanelActors[1].removeFromList();
    }

    /**
     * True while a direction key is held, which speeds up the cue ball being placed.
     */
    private static boolean isSpeedBoosted() {
        return isKeyHeld(keyMap[19] | keyMap[20] | keyMap[21] | keyMap[22]);
    }

    /**
     * Ball in hand (states 8 and 58): the held arrows move the cue ball by placementSpeed, which they
     * keep inside the cushions (x 35..183, y 19..300 px, less the 5.5 px radius). With no arrow
     * held the ball stays where it is, also where the CPU's glide in 58 takes it.
     */
    private static void moveCueBall() {
        if (isKeyHeld(keyMap[21])) {
            cueBall.posX = Math.max(663552, cueBall.posX - placementSpeed);
        } else if (isKeyHeld(keyMap[22])) {
            cueBall.posX = Math.min(cueBall.posX + placementSpeed, 2908160);
        }
        if (isKeyHeld(keyMap[19])) {
            cueBall.posY = Math.min(cueBall.posY + placementSpeed, -401408);
        } else if (isKeyHeld(keyMap[20])) {
            cueBall.posY = Math.max(-4825088, cueBall.posY - placementSpeed);
        }
    }

    /**
     * Sets the game type (0 career, 1 two players, 2 vs CPU) and the table (tableIndex, which the
     * match's loader stage, the HUD and the skills follow: 0 = plain table, no skill). A career
     * match is you (character 0, human) against the opponent of the map slot picked, on the table
     * of the slot's part of the map (slots 0-4, 5-9, 10-13 = tables 1-3); that slot becomes the
     * last stage of the save (written when the map closes).
     */
    private static void setGameType(int type) {
        matchType = type;
        tableIndex = 0;
        if (type == 0) {
            lastStage = menuCursor;
            tableIndex = 1 + menuCursor * 3 / stagesCleared.length;
            playerCharacters[0] = 0;
            playerTypes[0] = -1;
            playerCharacters[1] = 1 + menuCursor % (GameConstants.CHARACTER_SHEET_FILES.length - 1);
            playerTypes[1] = 0;
            setupPortrait(playerCharacters[0]);
            setupPortrait(playerCharacters[1]);
        }
    }

    /**
     * Sets up the portrait of character item (loaded with its sheet by loadPortrait), which
     * the versus screen 60 and the turn banners show.
     */
    private static void setupPortrait(int item) {
        playerActors[item].configureSimple(46, 0, 0, 2, 1, false);
    }

    /**
     * The player being picked takes character item, which is marked taken in the list.
     */
    private static void pickCharacter(int item) {
        playerCharacters[activePlayer] = item;
        playerActors[item].active = true;
    }

    /**
     * A two-player match is confirmed (screen 28, page 9): the characters picked in 38 lose their
     * taken mark, as 38's Back path does.
     */
    private static void clearCharacterPicks() {
        for (int i = 0; i < GameConstants.CHARACTER_SHEET_FILES.length; i++) {
            playerActors[i].active = false;
        }
    }

    /**
     * Shows text line text on the dialogue panel (state 40).
     */
    private static void showPanel(int text) {
        if (subtitleActor == null) {
            subtitleActor = new GameActor(-1, -99);
        }
        subtitleActor.configureSimple(-11, 120, 250, 6, 2, false);
        subtitleActor.textId = text;
        subtitleActor.imageFrame = 0;
        subtitleActor.redrawNeeded = true;
        subtitleActor.addToList();
    }

    /**
     * Starts the turn-change dialogue: page 0, the line of the character whose turn begins.
     */
    private static void startDialogue() {
        dialoguePanelPage = 0;
        showPanel(GameConstants.DIALOG_TEXT_IDS[playerCharacters[bannerPlayer]]);
    }

    /**
     * The dialogue has one page: once Select has turned it, the panel and the banner close as
     * in the other branch of updateDialoguePanel.
     */
    private void advanceDialog() {
        if (dialoguePanelPage == 0) {
            return;
        }
        turnDialogOpen = false;
        popScreen();
        subtitleActor.removeFromList();
        swapScreen(64);
    }

    /**
     * Takes down the panel sprites that enterDialoguePanel put up.
     */
    private static void hideDialoguePanel() {
        menuActors[13].removeFromList();
        menuActors[14].removeFromList();
    }

    /**
     * The help page covered the table: it is drawn again into the back buffer.
     */
    private static void redrawTable() {
        drawBackground(1, 0, 0);
    }

    /**
     * ...and the balls are drawn again on top of it.
     */
    private static void redrawBalls() {
        setSpriteFlags(true, true, true, false);
    }

    /**
     * The cue ball is taken off the table while a skill plays (42); it is drawn every frame, not
     * kept in the back buffer.
     */
    private static void releaseBall(Ball ball) {
        ball.actor.persistent = false;
    }

    /**
     * Places ball's sprite where the ball is now.
     */
    private static void syncBall(Ball ball) {
        ball.update();
    }

    /**
     * Nothing visible is left for it to reset each frame of state 42 (the shake restart is done
     * by the caller).
     */
    private static void resetResultState() {
    }

    /**
     * After a banner has left: only a finished career or two-player match (7 won or 61 lost on
     * top again) leads on. A won career stage is marked cleared and the next one becomes the last
     * stage; winning the last of the 14 sets the progress byte to the ending story (34). The save
     * is written, then the map (via the loader 35) or, for two players, the main menu (via 36).
     */
    private void finishMatch() {
        if (screenStack[screenDepth] != 7 && screenStack[screenDepth] != 61) {
            return;
        }
        matchEndPanel = false;
        if (matchType != 0) {
            popToRoot();
            dialogSelection = 37;
            replaceScreen(36);
            return;
        }
        boolean ending = false;
        if (screenStack[screenDepth] == 7) {
            stagesCleared[lastStage] = true;
            if (lastStage < stagesCleared.length - 1) {
                lastStage++;
            } else {
                storyIndex = 1;
                ending = true;
            }
        }
        syncRecordStore(true);
        popToRoot();
        if (ending) {
            replaceScreen(34);
            return;
        }
        dialogSelection = 32;
        replaceScreen(35);
    }
}
