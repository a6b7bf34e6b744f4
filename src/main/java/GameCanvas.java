import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas and loop.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * FRAME_IDS_A is static, so Java resolves it through the declared type and the null cast never
     * throws. The static block has already run, so this field and FRAME_IDS_A refer to the same
     * array.
     */
    public int[] frameIdsA = ((GameCanvas) null).FRAME_IDS_A;
    /**
     * Same static access through a null cast as above; this field and FRAME_IDS_B share one array.
     */
    public int[] frameIdsB = ((GameCanvas) null).FRAME_IDS_B;
    private long startTime = System.currentTimeMillis();
    public boolean initialized;
    public int menuSelection;
    public int menuOffset;
    public byte menuMode;
    public int[] menuValues;
    public String[] menuStrings;
    public byte[] menuBytes;
    public byte[] menuFlags;
    public String menuTitle;
    public int itemCount;
    public int itemWidth;
    public int itemHeight;
    public short[] layoutData;
    public short[] offsetData;
    public short[] sizeData;
    public short[] colorData;
    public short[] frameData;
    public short[] timingData;
    public int dataCount = 0;
    public int stepSize;
    public boolean dataLoaded;
    public short[] extraData;
    public int tickCount = 0;
    public int levelIndex;
    public int stageIndex;
    public int roundIndex;
    /**
     * 1023 is ten one-bits (2^10 - 1), so ten bits start set.
     */
    public int unlockMask = 1023;
    public int unlockCount;
    // Pairs of x/y offsets laid out as a pyramid.
    public int[] formationOffsets = {0, 1700, -18, 1735, 18, 1735, -36, 1770, 0, 1770, 36, 1770, -54, 1805, -18, 1805, 18, 1805, 54,
            1805};
    public int[] positionsX;
    public int[] positionsY;
    public int[] velocitiesX;
    public int[] velocitiesY;
    public boolean[] activeFlags;
    public int[] objectTypes;
    public String[] labels;
    public int[] scores;
    public int objectCount;
    public int targetCount;
    public byte difficulty;
    public int[] timers;
    public int timerCount;
    public short[] pathX;
    public short[] pathY;
    public short[] pathSpeed;
    public short[] pathDelay;
    public short[] pathFlags;
    /**
     * Four rows of three values, each row rising left to right.
     */
    public short[][] rewardTiers = {{500, 800, 1200}, {750, 1250, 1500}, {1000, 1500, 2000}, {1250, 1750, 2500}};
    public int[][][] animationSets = {{{46, 42, 43}, {17, 18, 19}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}},
            {{0, 1}, {74, 75}, {11, 13}, {2, 3}, {47, 48}}};
    public int[][] animationParams = {{10, 36}, {7, 200, 800}, {516, 17, 66}, {138, 292}, {784, 208, 274, 148}};
    /**
     * spriteOffsets, startFrames and endFrames line up by index, five entries each.
     */
    public int[] spriteOffsets = {34, 266, 68, 108, 578};
    public int[] startFrames = {132, 138, 141, 146, 151};
    /**
     * Each end frame is no smaller than the start frame at the same index, for example 146 to 149.
     */
    public int[] endFrames = {136, 139, 142, 149, 152};
    public boolean paused;
    public boolean soundOn;
    public boolean vibrationOn;
    public int activeItem;
    public boolean timerRunning;
    public long timerStart;
    public long timerElapsed;
    public GameLogic logic;
    public GameObject[] objects;
    public int[] objectStates;
    public byte[][] levelData;
    public int[] textColors = {0, 16580095, 16746029, 16757106};
    public int[] highlightColors = {11358553, 5243021, 16770448, 16746833};
    public int cameraX;
    public int cameraY;
    public int cameraTargetX;
    public int cameraTargetY;
    public int viewWidth;
    public int viewHeight;
    public boolean cameraLocked;
    public boolean shaking = false;
    // Characters of the on-screen name entry keyboard.
    private static final String[] KEYBOARD_CHARS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", " ", " ", " ", " ", " ", " ", " ", " ", "SPC", " ", " ",
            "DEL"};
    private static int keyboardX = 29;
    private static int keyboardY = 173;
    private static int keyboardCellWidth = 25;
    private static int keyboardCellHeight = 15;
    private static int keyboardCursorX = 0;
    private static int keyboardCursorY = 0;
    public int x;
    public int y;
    public int z;
    /**
     * Sized for four players, matching the four rows of nameBuffers and the four entries of
     * currentChars.
     */
    public int[] playerScores = new int[4];
    public int[] playerRanks = new int[4];
    public int[] playerLevels = new int[4];
    /**
     * Static, so every instance shares the same four 28-byte name buffers.
     */
    public static byte[][] nameBuffers = new byte[4][28];
    public static char[] currentChars = new char[4];
    public int entryIndex;
    public int entryCursor;
    public int entryLength;
    public int entryPlayer;
    public int entryTimer;
    public int[] entryScores = new int[4];
    public int entryCount;
    public int[] bonusTable = {9, 64, 950, 131, 72, 820, 17, 202, 804, 261, 218, 544, 33, 478, 512};
    private static final String[] DEFAULT_HIGHSCORE_NAMES = {"ZED1", "KIT", "77", "ROX", "NOVAX", "JAXO", "PIPS", "LUX", "QTZ", "FOXY"};
    /**
     * Lines up by index with DEFAULT_HIGHSCORE_NAMES; both hold ten entries.
     */
    private static final int[] DEFAULT_HIGHSCORE_VALUES = {0, 0, 0, 15000, 0, 20000, 0, 25000, 0, 50000};
    /**
     * Symmetric around index 5, which pays 0; indexes 0 and 10 both pay 50000.
     */
    private static final int[] SLOT_PAYOUTS = {50000, 25000, 10000, 5000, 1000, 0, 1000, 5000, 10000, 25000, 50000};
    private static final int[] BONUS_THRESHOLDS = {8000, 25000, 35000, 45000, 80000};
    private static final int[] SEQUENCE_ORDER = {6, 4, 3, 7, 2, 9};
    private static final int[][] ROUND_COUNTS = {{3, 2, 2, 2, 5}, {2, 2, 2, 3, 3}};
    private static final int[] SCORE_MILESTONES = {20000, 50000, 100000, 250000, 500000};
    private static short savedValue;
    private static byte savedFlag;
    public int milestoneIndex;
    /**
     * -1 means no sound is pending or playing.
     */
    public int pendingSound = -1;
    public int currentSound = -1;
    public boolean soundLooping = false;
    public int[] effectFrames = {247, 248, 249, 250};
    public int[] effectSprites = {55, 56, 59, 60, 61};
    public int[] effectDurations = {4000, 2500, 3000, 1500};
    public int effectX;
    public int effectY;
    public int effectTimer;
    public int effectType;
    public int effectFrame;
    public int effectSpeed;
    public int effectAlpha;
    public int scrollY = 0;
    public int scrollMin = -10;
    public int scrollMax = 298;
    public int scrollVelocity = 0;
    public int anchorX;
    public int anchorY;
    public int boundsLeft;
    public int boundsTop;
    public int boundsRight;
    public int boundsBottom;
    public int cursorX;
    public int cursorY;
    public int cursorTargetX;
    public int cursorTargetY;
    public int cursorFrame;
    public int cursorTimer;
    public int blinkTimer;
    public int blinkState;
    /**
     * -1 means no state is recorded.
     */
    private int previousState = -1;
    private int nextState = -1;
    private int returnState = -1;
    private int stateTimer = 0;
    public short[] menuItems;
    public int menuColumns = 2;
    public short[] menuIcons;
    public short[] menuActions;
    public long menuTime;
    public int menuCursor;
    public int menuTop = 0;
    public int menuScroll = 0;
    private int loadingStep = -1;
    private int loadingProgress = 0;
    private int loadingTotal = 1;
    private boolean loadingDone;
    private boolean loadingFailed = false;
    private long loadingStart;
    private int frameCounter;
    private boolean needsRepaint;
    private byte[] resourceBuffer;
    private int frameDelay = 30;
    private static final int[] GRID_SIZES;
    public int gridIndex = 0;
    public int[] gridCells;
    public int resumeMode;
    private static final int[] GRID_MODES;
    public boolean gameStarted = false;
    public boolean gameWon;
    public boolean gameLost;
    public int winnerIndex = -1;
    public int turnIndex = 0;
    public static String languageCode;
    public static String languageFile;
    public static byte[][] textData;
    public int textCount;
    public static String[] languageCodes;
    public static String[] languageFiles;
    public static Image[] images;
    public byte[] imageFlags;
    public int[] imageIds;
    public int imageCount;
    public int loadIndex;
    public int loadTotal;
    public boolean imagesLoaded = false;
    public int soundVolume = 0;
    public int musicVolume = 0;
    public int optionIndex;
    public int optionScroll = 0;
    public int optionValue = 0;
    public int speedLevel = 1;
    public int difficultyLevel = 1;
    public int livesSetting = 2;
    public int roundsSetting = 2;
    public int screenWidth;
    public int screenHeight;
    public byte[] settingsData;
    public int centerX;
    public int centerY;
    public boolean settingsChanged;
    public static GameObject sharedObject;
    public static GameLogic sharedLogic;
    public static short[][] animationFrames;
    public static short[][] animationTimings;
    public static boolean visibilityChanged;
    public boolean wasShown;
    public static int[] swapOrder;
    public static boolean exitRequested;
    public static int exitTimer;
    public long lastFrameTime = System.currentTimeMillis();
    public static boolean musicEnabled;
    public static boolean effectsEnabled;
    private boolean firstFrame = true;
    public static byte state;
    public static byte pendingState;
    public static boolean stateChanged;
    public static long stateStartTime;
    public static Graphics graphics;
    public long frameStart;
    public long frameInterval = 50L;
    private static boolean fullRedraw;
    public static byte[] keyStates;
    /**
     * Same length as the static keyStates (15), so the two can be compared slot by slot.
     */
    public byte[] previousKeyStates = new byte[15];
    public static int pressedKey;
    public static int releasedKey;
    public static int heldKey;
    public static int repeatKey;
    private static boolean keysLocked;
    private static final int[] FRAME_IDS_EXTENDED_A;
    private static final int[] FRAME_IDS_EXTENDED_B;
    private static final int[] FRAME_IDS_A;
    private static final int[] FRAME_IDS_B;
    public int blinkCounter;
    public int blinkRate = 2;
    public static long pauseTime;
    public static boolean pauseActive;
    public static long pauseDelay;
    public static String igpCode;
    public static int igpState;
    public static Image igpImage;

    static {
        int[][] outlinePoints = {{16, 0}, {0, 16}, {16, 32}, {16, 25}, {40, 25}, {40, 7}, {16, 7}};
        GRID_SIZES = new int[]{10, 7};
        GRID_MODES = new int[]{0, 1};
        // languageCodes and languageFiles line up by index: "EN" at index 1 goes with
        // "/TEXT_EN.pak".
        languageCodes = new String[]{"DE", "EN", "ES", "FR", "IT", "BR"};
        languageFiles = new String[]{"/TEXT_DE.pak", "/TEXT_EN.pak", "/TEXT_ES.pak", "/TEXT_FR.pak", "/TEXT_IT.pak",
                "/TEXT_BR.pak"};
        images = null;
        // Swaps the pairs 1/2, 4/5 and 6/7, so applying it twice gives back the original index.
        swapOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        exitRequested = false;
        exitTimer = 0;
        musicEnabled = true;
        effectsEnabled = true;
        state = 0;
        pendingState = -1;
        stateChanged = false;
        graphics = null;
        fullRedraw = true;
        keyStates = new byte[15];
        pressedKey = -1;
        releasedKey = -1;
        heldKey = -1;
        repeatKey = -1;
        // Equals FRAME_IDS_A with 127 inserted at index 3; the B pair does the same with 128.
        FRAME_IDS_EXTENDED_A = new int[]{20, 21, 22, 127, 23, 24, 25};
        FRAME_IDS_EXTENDED_B = new int[]{27, 28, 29, 128, 30, 31, 32};
        FRAME_IDS_A = new int[]{20, 21, 22, 23, 24, 25};
        FRAME_IDS_B = new int[]{27, 28, 29, 30, 31, 32};
        int[] pairIds = {131, 132};
        pauseActive = false;
        pauseDelay = 500L;
        igpCode = "IGP_MNB";
        igpState = -1;
        igpImage = null;
    }

    // Allocates the image cache and resets the menu state.
    private void resetResources() {
        try {
            if (images != null) {
                images = null;
            }
            // Sixteen slots, which is the count releaseImages clears.
            images = new Image[16];
            // Runs after the old array has been dropped, so its images can be reclaimed.
            System.gc();
        } catch (Exception e) {}
        menuSelection = 0;
        menuOffset = 0;
        // -1 means no item is active.
        activeItem = -1;
        menuMode = 1;
        menuValues = null;
        menuStrings = null;
        menuBytes = null;
        menuFlags = null;
        menuTitle = null;
        layoutData = null;
        offsetData = null;
        sizeData = null;
        colorData = null;
        frameData = null;
        timingData = null;
        dataCount = 0;
        stepSize = 1;
        dataLoaded = false;
        extraData = null;
    }

    private void releaseImages() {
        // State -1 gets one more handler pass before the images are dropped.
        if (state == -1) {
            runStateHandler();
        }
        // Needs images to be non-null with at least 16 slots, so resetResources must have run
        // first. Otherwise this throws.
        for (int i = 0; i < 16; i++) {
            images[i] = null;
        }
        images = null;
        System.gc();
    }

    public final void hideNotify() {
        // The platform calls this when the canvas leaves the screen. State 33 marks resumeMode
        // before the pause so the resume path can tell.
        if (state == 33) {
            resumeMode = 1;
        }
        visibilityChanged = true;
        pauseGame();
        GloftMNBO.notifyHidden();
    }

    /**
     * Only raises flags; nothing here unpauses the game.
     */
    public final void showNotify() {
        visibilityChanged = true;
        wasShown = true;
    }

    // Dispatches to the handler that owns the current state's range.
    private void runStateHandler() {
        // The tests must stay in ascending order, because each range relies on the earlier
        // returns. Negative states such as -1 land here. Being a byte, any state from 87 to 127
        // reaches the last handler.
        if (state < 13) {
            handleStatesBelow13();
            return;
        }
        if (state < 25) {
            handleStates13To24();
            return;
        }
        if (state < 41) {
            handleStates25To40();
            return;
        }
        if (state < 56) {
            handleStates41To55();
            return;
        }
        if (state < 64) {
            handleStates56To63();
            return;
        }
        if (state < 74) {
            handleStates64To73();
            return;
        }
        if (state < 81) {
            handleStates74To80();
            return;
        }
        if (state < 87) {
            handleStates81To86();
            return;
        }
        handleStatesFrom87();
    }
}
