import javax.microedition.lcdui.Font;

/**
 * Shared tables. Image indices: 0-12 labels (sheets "s0".."s12"), 13-21 items ("s13".."s21"),
 * 22-24 effects ("s22".."s24"); each image i is drawn with anim.bin slot i. Part-list ("frame")
 * and sequence numbers below refer to those slots; every slot of anim.bin has 255 part lists and
 * 255 sequences. Text ids refer to /cti.
 */
public interface GameConstants {

    /** SQRT_TABLE[n] = floor(16 * sqrt(n)), the seed table of fixedSqrt. */
    int[] SQRT_TABLE = {
        0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89,
        90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126,
        128, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 144, 145, 146, 147, 148, 149, 150, 150, 151, 152, 153, 154, 155, 155,
        156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165, 166, 167, 167, 168, 169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180,
        181, 181, 182, 183, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191, 192, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 201, 201,
        202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 209, 210, 211, 211, 212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221,
        221, 222, 222, 223, 224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230, 230, 231, 231, 232, 232, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 238,
        239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 246, 247, 247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255};

    /** SINE_TABLE[k] = round(16384 * sin(2 * pi * k / 256)), k = 0..64: the quarter-wave sine table. */
    int[] SINE_TABLE = {
        0, 402, 804, 1205, 1606, 2006, 2404, 2801, 3196, 3590, 3981, 4370, 4756, 5139, 5520, 5897, 6270, 6639, 7005, 7366, 7723, 8076,
        8423, 8765, 9102, 9434, 9760, 10080, 10394, 10702, 11003, 11297, 11585, 11866, 12140, 12406, 12665, 12916, 13160, 13395, 13623,
        13842, 14053, 14256, 14449, 14635, 14811, 14978, 15137, 15286, 15426, 15557, 15679, 15791, 15893, 15986, 16069, 16143, 16207,
        16261, 16305, 16340, 16364, 16379, 16384};

    /** Resource manager messages; entry k goes with return code -k. */
    String[] ERROR_MESSAGES = {"ok", "idle", "already loaded", "not loaded", "busy", "already initialized", "out of memory",
        "not initialized", "exception", "invalid resource"};

    /** Sound 0 (MIDI music) is not interrupted by sound 1 (WAV click). */
    int[] SOUND_PRIORITIES = {1, 0};
    /** RecordStore "POOL1": 14 stage flags, lastStage, storyIndex. */
    int SAVE_DATA_SIZE = 16;
    /** Debug overlay only. */
    Font TEXT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Menu labels (image 5, type 39): label i shows part list MENU_FRAMES[i]; [0..3] are the soft keys. */
    int[] MENU_FRAMES = {128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 148,
        149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173,
        174, 175, 176, 177, 178, 179, 180, 181};

    /** Button panels (image 7): sequence numbers; [0] win, [1] lose, [2 + tableIndex], [6]. */
    int[] BUTTON_FRAMES = {0, 1, 2, 3, 4, 5, 6};

    /** Image group 1 (labels, images 0-12): sheet file names. */
    String[] LABEL_FILES = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10", "s11", "s12"};

    /** Image group 2 (items = the 9 characters, images 13-21): sheet file names. */
    String[] CHARACTER_SHEET_FILES = {"s13", "s14", "s15", "s16", "s17", "s18", "s19", "s20", "s21"};

    /** Global image index of item i: LABEL_FILES.length + i. */
    int[] CHARACTER_IMAGES = {13, 14, 15, 16, 17, 18, 19, 20, 21};

    /** Image group 3 (skill effects, images 22-24): sheet file names, and their global image index. */
    String[] EFFECT_FILES = {"s22", "s23", "s24"};
    int[] EFFECT_SLOTS = {22, 23, 24};

    /** Text id of each character's description (one per item). */
    int[] DIALOG_TEXT_IDS = {6, 7, 8, 9, 10, 11, 12, 13, 14};

    /** Sequence of image 1 per tableIndex. */
    int[] LABEL_SHEETS = {0, 1, 2, 3};
    /** (x, y) of the four /pak0 map tiles (120x240 each) in the 240x480 stage map. */
    int[][] ATLAS_OFFSETS = {{0, 0}, {120, 0}, {0, 240}, {120, 240}};
    /** Table colour per tableIndex; it fills the aim-ghost disc. */
    int[] SLOT_COLORS = {0x0B6623, 0x1E4D8C, 0x7A1F1F, 0x4B3A75};
    /** Guide colour per ball index. */
    int[] BALL_COLORS = {0xFFFFFF, 0xF2C400, 0x1446A0, 0xD01010, 0x6A2C91, 0xF07800, 0x0A7A3C, 0x7A1A1A, 0x101010, 0xF2C400,
        0x1446A0, 0xD01010, 0x6A2C91, 0xF07800, 0x0A7A3C, 0x7A1A1A};

    /** Menu label indices: pause menu (5 items), main menu (7 items), sound setting (2). */
    int[] PAUSE_OPTIONS = {24, 25, 26, 27, 28};
    int[] MENU_OPTIONS = {30, 31, 32, 33, 34, 35, 36};
    int[] SETTINGS_OPTIONS = {37, 38};

    /** Skill effect position and sequence per tableIndex - 1. */
    int[][] SKILL_EFFECT_POSITIONS = {{109, 160}, {109, 160}, {109, 160}};
    int[] SKILL_EFFECT_FRAMES = {0, 0, 0};
    /** Combo icon (image 8) per combo size - 2. */
    int[] COMBO_ICON_FRAMES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};

    /** Scrolling story: lines - 1 per storyIndex (text 126 or 145 onward), drawn inside STORY_CLIP_Y..STORY_CLIP_Y+STORY_CLIP_HEIGHT. */
    int[] STORY_LAST_LINES = {18, 18};
    int STORY_CLIP_Y = 30;
    int STORY_CLIP_HEIGHT = 260;

    /** Image 5 part lists: stage icon [cleared][highlighted] (minus 1 when selected), stage title pair per stage. */
    int[][] STAGE_ICON_FRAMES = {{201, 203}, {205, 207}};
    int[][] STAGE_TITLE_FRAMES = {{210, 211}, {212, 213}, {214, 215}, {216, 217}, {218, 219}, {220, 221}, {222, 223}, {224, 225}, {226, 227},
        {228, 229}, {230, 231}, {232, 233}, {234, 235}, {236, 237}};
    /** Image 9 part list base of the skill bag per skill, plus 0..3. */
    int[] SKILL_ICON_FRAMES = {0, 4, 8};
    /** Image 0 part list base for animations 1 and 9 (animation 0 uses 73). */
    int[] variantOffsets = {80};
    /** Image 10 sequence of the pocket hint per tableIndex, plus corner 0..5. */
    int[] hintFrames = {0, 1, 2, 8};

    /** Career map: 14 stage slots (x, y) in the 240x480 map, scrolled vertically only. */
    int[][] slotLayout = {{60, 400}, {100, 377}, {140, 354}, {180, 331}, {140, 308}, {100, 285}, {60, 262}, {100, 239}, {140, 216},
        {180, 193}, {140, 170}, {100, 147}, {60, 124}, {100, 101}};
    boolean[] slotHighlights = {false, false, false, false, true, false, false, false, false, true, false, false, false, true};
    /** Map offset clamp (x, y): offset = (120 - x, 240 - y). */
    int[] maxOffset = {0, 0};
    int[] minOffset = {0, -160};

    /** Help pages: page p shows texts pageTitles[p] .. pageTitles[p] + 9 (about page: 116..125). */
    int[] pageTitles = {16, 26, 36, 46, 56, 66, 76, 86, 96, 106};
}
