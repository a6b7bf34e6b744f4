import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
// Main game canvas and loop.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Text ids of the main-menu rows. The static block has already run, so this field and
     * mainMenuItemIds refer to the same array.
     */
    public int[] menuItemIds = mainMenuItemIds;
    /**
     * Hint text id of each main-menu row; this field and mainMenuHintIds share one array.
     */
    public int[] menuHintIds = mainMenuHintIds;
    private long lastPaintTime = System.currentTimeMillis();
    public boolean ballInGutter;
    public int frameCount;
    public int gameMode;
    public byte languageIndex;
    public int[] highScores;
    public String[] highScoreNames;
    public byte[] levelRatings;
    public byte[] unlockStates;
    public String careerPlayerName;
    public int coins;
    public int earnings;
    public int careerCharacter;
    public short[] venue1IntroScript;
    public short[] venue0IntroScript;
    public short[] challengeIntroScript;
    public short[] matchIntroScript;
    public short[] trickIntroScript;
    public short[] introScript;
    public int introScriptPos = 0;
    public int venueIndex;
    public boolean perfectPower;
    public short[] trickData;
    public int trickOffset = 0;
    public int trickLevel;
    public int attempts;
    public int targetSpot;
    /**
     * 1023 is ten one-bits (2^10 - 1), so ten bits start set.
     */
    public int pinMask = 1023;
    public int pinMaskBeforeRoll;
    // Pairs of x/y offsets laid out as a pyramid.
    public int[] pinPositions = {0, 1700, -18, 1735, 18, 1735, -36, 1770, 0, 1770, 36, 1770, -54, 1805, -18, 1805, 18, 1805, 54,
            1805};
    public int[] positions;
    public int[] objectStates;
    public int[] velocities;
    public int[] drawOrder;
    public boolean[] collided;
    public int[] slowdownFrames;
    public String[] playerNames;
    public int[] playerCharacters;
    public int playerIndex;
    public int frameNumber;
    public byte rollIndex;
    public int[] playerBalls;
    public int cpuSkill;
    public short[] awardTable;
    public short[] trickCourses0;
    public short[] trickCourses1;
    public short[] trickCourses2;
    public short[] trickCourses3;
    /**
     * Four rows of three values, each row rising left to right.
     */
    public short[][] trickRewards = {{500, 800, 1200}, {750, 1250, 1500}, {1000, 1500, 2000}, {1250, 1750, 2500}};
    public int[][][] challengeAwardRows = {{{46, 42, 43}, {17, 18, 19}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}},
            {{0, 1}, {74, 75}, {11, 13}, {2, 3}, {47, 48}}};
    public int[][] challenge1PinMasks = {{10, 36}, {7, 200, 800}, {516, 17, 66}, {138, 292}, {784, 208, 274, 148}};
    /**
     * Pin mask racked for each of the five stages of challenge 4 (chooseChallengeRack).
     */
    public int[] challenge4PinMasks = {34, 266, 68, 108, 578};
    public int[] challengeTextBase = {132, 138, 141, 146, 151};
    /**
     * First text id of each challenge's panel lines (drawChallengePanel); each follows that
     * challenge's own texts from challengeTextBase, for example 146 after 141.
     */
    public int[] challengePanelTextBase = {136, 139, 142, 149, 152};
    public boolean forcedWin;
    public boolean editPins;
    public boolean strikeCheat;
    public int pausedTickerTextId;
    public boolean pausedTickerLooping;
    public long deadline;
    public long autoAdvanceTime;
    public SpriteRenderer renderer;
    public SpriteFrame[] sprites;
    public int[] stateVars;
    public byte[][] ballImageData;
    public int[] splashPalette = {0, 16580095, 16746029, 16757106};
    public int[] menuPalette = {11358553, 5243021, 16770448, 16746833};
    public int aim;
    public int altitude;
    public int directionX;
    public int directionY;
    public int ballAnimation;
    public int ballFrame;
    public boolean cpuTurnSkipped;
    public boolean skipMenuIntro = false;
    // Characters of the on-screen name entry keyboard.
    private static final String[] keyLabels = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", " ", " ", " ", " ", " ", " ", " ", " ", "SPC", " ", " ",
            "DEL"};
    private static int keyBase = 29;
    private static int keyOffsetY = 173;
    private static int keyHeight = 25;
    private static int keyWidth = 15;
    private static int keyRow = 0;
    private static int keyColumn = 0;
    public int power;
    public int anchorZ;
    public int limit;
    /**
     * One entry per player: the next roll slot, 0 to 23, with 24 meaning no roll left. Sized for
     * four players, like the four rows of rollPinCounts and the four entries of playerTotals.
     */
    public int[] nextRollSlots = new int[4];
    public int[] playerPinMasks = new int[4];
    public int[] strikeRuns = new int[4];
    /**
     * Static, so every instance shares them: per player, the pins knocked down in each of 28 roll slots.
     */
    public static byte[][] rollPinCounts = new byte[4][28];
    public static char[] playerTotals = new char[4];
    public int scoreGain;
    public int awardAnimation;
    public int rollWinnings;
    public int messageId;
    public int outcome;
    public int[] awardTextIds = new int[4];
    public int awardCount;
    public int[] splitMasks = {9, 64, 950, 131, 72, 820, 17, 202, 804, 261, 218, 544, 33, 478, 512};
    private static final String[] defaultHighScoreNames = {"ZED1", "KIT", "77", "ROX", "NOVAX", "JAXO", "PIPS", "LUX", "QTZ", "FOXY"};
    /**
     * Entry fee of each of the ten career levels, indexed by stateVars[4]; 0 is free.
     */
    private static final int[] levelFees = {0, 0, 0, 15000, 0, 20000, 0, 25000, 0, 50000};
    /**
     * Symmetric around index 5, which costs 0; indexes 0 and 10 both cost 50000.
     */
    private static final int[] ballPrices = {50000, 25000, 10000, 5000, 1000, 0, 1000, 5000, 10000, 25000, 50000};
    private static final int[] prizeMoney = {8000, 25000, 35000, 45000, 80000};
    private static final int[] characterBalls = {6, 4, 3, 7, 2, 9};
    private static final int[][] lessonPageCounts = {{3, 2, 2, 2, 5}, {2, 2, 2, 3, 3}};
    private static final int[] coinMilestones = {20000, 50000, 100000, 250000, 500000};
    private static short achievementBits;
    private static byte pendingAchievements;
    public int betType;
    /**
     * Bet progress: -1 no bet, 0 offered or accepted, above 0 rounds played, -127 settled.
     */
    public int betState = -1;
    public int betResult = -1;
    public boolean introOffer = false;
    public int[] betTextIds = {247, 248, 249, 250};
    public int[] leaveBetRows = {55, 56, 59, 60, 61};
    public int[] betAmounts = {4000, 2500, 3000, 1500};
    public int laneImageWidth;
    public int laneTopRow;
    public int laneImageRows;
    public int laneScreenRows;
    public int laneCenterX;
    public int laneTopY;
    public int laneSlope;
    public int offsetX = 0;
    public int scrollY = -10;
    public int laneBottomY = 298;
    public int laneSideColor = 0;
    public int laneHalfWidth;
    public int minDist;
    public int maxDist;
    public int camDist;
    public int minScale;
    public int maxScale;
    public int nearLift;
    public int farLift;
    public int directionScale;
    public int nearDepth;
    public int farDepth;
    public int trackOffset;
    public int screenX;
    public int screenY;
    /**
     * -1 means not yet measured; drawPowerGauge fills these once.
     */
    private int gaugeAnim9Height = -1;
    private int gaugeAnim10Height = -1;
    private int gaugeLoopEnd = -1;
    private int gaugeLoopFrame = 0;
    public short[] venue0BackdropAnims;
    public int excitement = 2;
    public short[] venue1BackdropAnims;
    public short[] backdropAnims;
    public long hudTimerMillis;
    public int buttonWidth;
    public int messagesShown = 0;
    public int logoFrame = 0;
    private int tickerTextId = -1;
    private int tickerTextWidth = 0;
    private int tickerStep = 1;
    private boolean looping;
    private boolean tickerBounces = false;
    private long tickerEndTime;
    private int slideX;
    private boolean tickerMeasureOnly;
    private byte[] tickerText;
    private int tickerInset = 30;
    private static final int[] fontCharWidths;
    public int animFrame = 0;
    public int[] palette;
    public int selectedItem;
    private static final int[] yesNoTextIds;
    public boolean shakeActive = false;
    public boolean shakeHorizontal;
    public boolean shakeVertical;
    public int shakeStep = -1;
    public int shakeAmplitude = 0;
    public static String localeBundle;
    public static String languageCode;
    public static byte[][] texts;
    public int textCount;
    public static String[] localeCodes;
    public static String[] localeBundles;
    public static Image[] images;
    public byte[] animData;
    public int[] activePalette;
    public int columns;
    public int gridRows;
    public int frameTotal;
    public boolean animFinished = false;
    public int frameCounter = 0;
    public int animDataPos = 0;
    public int currentByte;
    public int gridX = 0;
    public int gridY = 0;
    public int cellFillW = 1;
    public int cellFillH = 1;
    public int cellStepX = 2;
    public int cellStepY = 2;
    public int clipW;
    public int clipH;
    public byte[] animScript;
    public int scriptOffset;
    public int scriptEntry;
    public boolean scriptDone;
    public static SpriteFrame fontSprite;
    public static SpriteRenderer fontRenderer;
    public static short[][] glyphMaps;
    public static short[][] glyphMetrics;
    public static boolean needsRedraw;
    public boolean pauseRequested;
    public static int[] swapOrder;
    public static boolean animating;
    public static int frameTick;
    public long animStartTime = System.currentTimeMillis();
    public static boolean blinkToggle;
    public static boolean evenTick;
    private boolean initializing = true;
    public static byte state;
    public static byte nextState;
    public static boolean isSuspended;
    public static long currentTime;
    public static Graphics graphics;
    public long frameStartMillis;
    public long frameIntervalMillis = 50L;
    private static boolean vibrationOn;
    public static byte[] keyStates;
    /**
     * Same length as the static keyStates (15), copied into it slot by slot once a frame.
     */
    public byte[] liveKeyStates = new byte[15];
    public static int pressX;
    public static int pressY;
    public static int dragX;
    public static int dragY;
    private static boolean dragging;
    public int lastDragX;
    private static final int[] launcherMenuItemIds;
    private static final int[] launcherMenuHintIds;
    private static final int[] mainMenuItemIds;
    private static final int[] mainMenuHintIds;
    public int scrollX;
    public int scrollDelta = 2;
    public static long lastBlinkTime;
    public static boolean blinkOn;
    public static long blinkInterval;
    public static String recordStoreName;
    public static int newBadgeState;
    public static Image blinkImage;

    static {
        int[][] outlinePoints = {{16, 0}, {0, 16}, {16, 32}, {16, 25}, {40, 25}, {40, 7}, {16, 7}};
        fontCharWidths = new int[]{10, 7};
        yesNoTextIds = new int[]{0, 1};
        // localeCodes and localeBundles line up by index: "EN" at index 1 goes with
        // "/TEXT_EN.pak".
        localeCodes = new String[]{"DE", "EN", "ES", "FR", "IT", "BR"};
        localeBundles = new String[]{"/TEXT_DE.pak", "/TEXT_EN.pak", "/TEXT_ES.pak", "/TEXT_FR.pak", "/TEXT_IT.pak",
                "/TEXT_BR.pak"};
        images = null;
        // Swaps the pairs 1/2, 4/5 and 6/7, so applying it twice gives back the original index.
        swapOrder = new int[]{0, 2, 1, 3, 5, 4, 7, 6};
        animating = false;
        frameTick = 0;
        blinkToggle = true;
        evenTick = true;
        state = 0;
        nextState = -1;
        isSuspended = false;
        graphics = null;
        vibrationOn = true;
        keyStates = new byte[15];
        pressX = -1;
        pressY = -1;
        dragX = -1;
        dragY = -1;
        // mainMenuItemIds with 127 inserted at index 3; the hint ids do the same with 128.
        launcherMenuItemIds = new int[]{20, 21, 22, 127, 23, 24, 25};
        launcherMenuHintIds = new int[]{27, 28, 29, 128, 30, 31, 32};
        mainMenuItemIds = new int[]{20, 21, 22, 23, 24, 25};
        mainMenuHintIds = new int[]{27, 28, 29, 30, 31, 32};
        int[] pairIds = {131, 132};
        blinkOn = false;
        blinkInterval = 500L;
        recordStoreName = "IGP_MNB";
        newBadgeState = -1;
        blinkImage = null;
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
        frameCount = 0;
        gameMode = 0;
        // -1 means no item is active.
        pausedTickerTextId = -1;
        languageIndex = 1;
        highScores = null;
        highScoreNames = null;
        levelRatings = null;
        unlockStates = null;
        careerPlayerName = null;
        venue1IntroScript = null;
        venue0IntroScript = null;
        challengeIntroScript = null;
        matchIntroScript = null;
        trickIntroScript = null;
        introScript = null;
        introScriptPos = 0;
        venueIndex = 1;
        perfectPower = false;
        trickData = null;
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
        // The platform calls this when the canvas leaves the screen. On a yes/no page (state 33)
        // the answer goes back to 1, no, before the pause.
        if (state == 33) {
            selectedItem = 1;
        }
        needsRedraw = true;
        clearKeyStates();
        GloftMNBO.notifyHidden();
    }

    /**
     * Only raises flags; nothing here unpauses the game.
     */
    public final void showNotify() {
        needsRedraw = true;
        pauseRequested = true;
    }

    // Dispatches to the handler that owns the current state's range.
    private void runStateHandler() {
        // The tests must stay in ascending order, because each range relies on the earlier
        // returns. Negative states such as -1 land here. Being a byte, any state from 87 to 127
        // reaches the last handler.
        if (state < 13) {
            updateStartupStates();
            return;
        }
        if (state < 25) {
            updateMainMenuStates();
            return;
        }
        if (state < 41) {
            updateDialogAndSetupStates();
            return;
        }
        if (state < 56) {
            updateModeMenuStates();
            return;
        }
        if (state < 64) {
            updateVenueAndIntroStates();
            return;
        }
        if (state < 74) {
            updatePlayerRollStates();
            return;
        }
        if (state < 81) {
            updateCpuRollStates();
            return;
        }
        if (state < 87) {
            updatePinsAndResultStates();
            return;
        }
        updatePauseMenuStates();
    }




    // state machine for start-up, loading and the first menus
    private void updateStartupStates() {
        // state is static. Each call does at most one step of the current state.
        switch (state) {
        // clean up and release resources
        case -1:
            // Clear each of the four entries first, then drop the arrays themselves.
            if (playerNames != null) {
                for (int i = 0; i < 4; i++) {
                    if (playerNames[i] != null) {
                        playerNames[i] = null;
                    }
                }
            }
            playerNames = null;
            playerCharacters = null;
            playerBalls = null;
            highScores = null;
            highScoreNames = null;
            palette = null;
            levelRatings = null;
            unlockStates = null;
            stateVars = null;
            GloftMNBO.freeResources();
            break;
        // allocate buffers
        case 0:
            if (stateVars != null) {
                stateVars = null;
            }
            // All buffers are allocated again from scratch, so running state 0 again throws away
            // any earlier contents.
            stateVars = new int[20];
            languageIndex = 0;
            if (renderer != null) {
                renderer = null;
            }
            renderer = new SpriteRenderer();
            if (sprites != null) {
                sprites = null;
            }
            sprites = new SpriteFrame[6];
            for (int i = 0; i < 6; i++) {
                sprites[i] = null;
            }
            if (highScores != null) {
                highScores = null;
            }
            highScores = new int[10];
            if (highScoreNames != null) {
                highScoreNames = null;
            }
            highScoreNames = new String[10];
            if (levelRatings != null) {
                levelRatings = null;
            }
            levelRatings = new byte[10];
            if (unlockStates != null) {
                unlockStates = null;
            }
            unlockStates = new byte[11];
            if (positions != null) {
                positions = null;
            }
            positions = new int[33];
            if (objectStates != null) {
                objectStates = null;
            }
            objectStates = new int[11];
            if (velocities != null) {
                velocities = null;
            }
            velocities = new int[33];
            if (drawOrder != null) {
                drawOrder = null;
            }
            drawOrder = new int[11];
            if (collided != null) {
                collided = null;
            }
            collided = new boolean[11];
            if (slowdownFrames != null) {
                slowdownFrames = null;
            }
            slowdownFrames = new int[11];
            if (ballImageData != null) {
                ballImageData = null;
            }
            ballImageData = new byte[1][];

            GloftMNBO.initResources();
            // Resources are set up before any loading in state 1.
            state = 1;
            break;

        case 1: {
            activePalette = splashPalette;
            // A negative result means the animation is not ready yet. The machine stays in state 1
            // and tries again on the next call.
            if (loadAnimation("/INIT.pak", 0) < 0) {
                return;
            }
            // The screen is cleared to black over the full 240 by 298 area before the animation
            // starts.
            graphics.setClip(0, 0, 240, 298);
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 240, 298);
            startAnimation(0, 24, 53, 1, 1, 1, 1);
            state = 2;
            break; }
        case 2:
            // A redraw request or a pause sends the machine back to state 1, which loads the
            // animation again and restarts it.
            if (needsRedraw || pauseRequested) {
                state = 1;
                return;
            } else if (scriptDone && (currentTime > deadline)) {
                state = 3;
            } else if (animating && evenTick && !scriptDone) {
                // The script advances only while the animation is running and the action input is
                // set. Reaching the title screen here starts the wait before state 3.
                advanceScript();
                if (scriptDone) {
                    deadline = currentTime + 1000L;
                }
            }
            break;
        case 3:
            if (GloftMNBO.loadPakImage("/INIT.pak", 4, 1, 0) < 0) {
                return;
            }
            // The first pass after a redraw request only clears the request and stops. The next
            // call does this state again and then moves on.
            if (needsRedraw) {
                needsRedraw = false;
                return;
            }
            // From here on, menus use the second palette.
            activePalette = menuPalette;
            state = 4;
            break;
        case 4:
            {
                GloftMNBO.prepareLoading();
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 298);
                if (playerNames != null) {
                    playerNames = null;
                }
                playerNames = new String[4];
                if (playerCharacters != null) {
                    playerCharacters = null;
                }
                playerCharacters = new int[4];
                if (playerBalls != null) {
                    playerBalls = null;
                }
                playerBalls = new int[4];
                if (palette != null) {
                    palette = null;
                }
                palette = new int[6];
                // These six entries are the colors the highlight bar cycles through.
                palette[0] = 4325492;
                palette[1] = 8662944;
                palette[2] = 12208833;
                palette[3] = 14700759;
                palette[4] = 16204770;
                palette[5] = 16654818;
                // On this early return the buffers above are allocated again on the next call,
                // which drops the previous ones.
                if (needsRedraw) {
                    needsRedraw = false;
                    return;
                }
                this.loadOrSaveRecord(false);
                frameCount = 0;
                needsRedraw = true;
                state = 5;
                break;
            }
        // loading, one step per call
        case 5:
            // Each call runs one loading step, chosen by frameCount. A step that returns early
            // skips the frameCount increment below, so the same step is tried again on the next
            // call. Steps 0 to 20 load named resources, steps 21 to 34 load sounds, and step 35
            // moves on to state 6.
            switch (frameCount) {
            case 0: {
                if (loadFontSprite("/INIT.pak", 2) < 0) {
                    return;
                }
                break;
            }
            case 1:
                if (GloftMNBO.loadPakImage("/INIT.pak", 0, 3, 0) < 0) {
                    return;
                }
                break;
            case 2:
                if (GloftMNBO.loadPakImage("/INIT.pak", 1, 3, 1) < 0) {
                    return;
                }
                if (GloftMNBO.loadPakImage("/INIT.pak", 2, 3, 2) < 0) {
                    return;
                }
                break;
            case 3:
                if (loadFonts() < 0) {
                    return;
                }
                break;
            case 4:
            {
                // The locale has to be set before loadTextTable, because the text data depends on
                // it.
                loadLocaleFromSystem();
                setLocale(localeCodes[languageIndex]);
                this.loadTextTable(0);
                break;
            }
            case 5:
                if (!GloftMNBO.loadBallTables("/DATA1.pak", 0, 1, 2, 3)) {
                    return;
                }
                break;
            case 6:
                this.awardTable = GloftMNBO.loadShortArray("/DATA1.pak", 4);
                this.venue0BackdropAnims = GloftMNBO.loadShortArray("/DATA1.pak", 5);
                this.venue1BackdropAnims = GloftMNBO.loadShortArray("/DATA1.pak", 6);
                this.venue1IntroScript = GloftMNBO.loadShortArray("/DATA1.pak", 7);
                this.venue0IntroScript = GloftMNBO.loadShortArray("/DATA1.pak", 8);
                this.challengeIntroScript = GloftMNBO.loadShortArray("/DATA1.pak", 9);
                this.matchIntroScript = GloftMNBO.loadShortArray("/DATA1.pak", 10);
                this.trickIntroScript = GloftMNBO.loadShortArray("/DATA1.pak", 11);
                this.trickCourses0 = GloftMNBO.loadShortArray("/DATA1.pak", 12);
                this.trickCourses1 = GloftMNBO.loadShortArray("/DATA1.pak", 13);
                this.trickCourses2 = GloftMNBO.loadShortArray("/DATA1.pak", 14);
                this.trickCourses3 = GloftMNBO.loadShortArray("/DATA1.pak", 15);
                break;
            case 7:
                if (GloftMNBO.loadPakImage("/DATA1.pak", 5, 16, 0) < 0) {
                    return;
                }
                break;
            case 8:
                if (GloftMNBO.loadPakImage("/DATA1.pak", 14, 17, 0) < 0) {
                    return;
                }
                break;
            case 9:
                if (GloftMNBO.loadPakImage("/DATA1.pak", 10, 18, 0) < 0) {
                    return;
                }
                break;
            case 10:
                if (GloftMNBO.loadPakImage("/DATA1.pak", 13, 19, 0) < 0) {
                    return;
                }
                break;
            case 11:
                if (GloftMNBO.loadPakImage("/DATA1.pak", 11, 20, 0) < 0) {
                    return;
                }
                break;
            case 12:
                if (GloftMNBO.loadPakImage("/DATA1.pak", 3, 21, 0) < 0) {
                    return;
                }
                break;
            case 13:
                // A null result means the data is not available yet, and the step is retried.
                ballImageData[0] = GloftMNBO.loadByteArray("/DATA1.pak", 22);
                if (ballImageData[0] == null) {
                    return;
                }
                break;
            case 14:
                if (GloftMNBO.loadPakImage("/DATA1.pak", 15, 23, 0) < 0) {
                    return;
                }
                break;
            case 15:
                if (sprites[3] != null) {
                    sprites[3] = null;
                }
                sprites[3] = new SpriteFrame();
                // Loading into a new SpriteFrame each time means a retried step starts again from
                // a fresh object.
                if (!sprites[3].load("/DATA1.pak", 24)) {
                    return;
                }
                break;
            case 16:
                if (sprites[0] != null) {
                    sprites[0] = null;
                }
                sprites[0] = new SpriteFrame();
                if (!sprites[0].load("/DATA1.pak", 25)) {
                    return;
                }
                break;
            case 17:
                if (sprites[5] != null) {
                    sprites[5] = null;
                }
                sprites[5] = new SpriteFrame();
                if (!sprites[5].load("/DATA1.pak", 26)) {
                    return;
                }
                break;
            case 18:
                if (sprites[2] != null) {
                    sprites[2] = null;
                }
                sprites[2] = new SpriteFrame();
                if (!sprites[2].load("/DATA1.pak", 27)) {
                    return;
                }
                break;
            case 19:
                if (sprites[1] != null) {
                    sprites[1] = null;
                }
                sprites[1] = new SpriteFrame();
                if (!sprites[1].load("/DATA1.pak", 28)) {
                    return;
                }
                break;
            case 20:
                if (this.loadAnimation("/DATA1.pak", 29) < 0) {
                    return;
                }
                break;
            default: {
                // remaining steps load the sounds, then loading is done
                int soundIndex = frameCount - 21;
                if (soundIndex < 14) {
                    GloftMNBO.loadSound(soundIndex, "/SFX.pak");
                } else {
                    state = 6;
                }
                break; }
            }
            // A pause returns before the draw and the increment, so the step that just ran is run
            // again after the pause.
            if (pauseRequested) {
                return;
            }
            graphics.setClip(0, 0, 240, 298);
            // This image is drawn only when its slot has been filled.
            if (images[4] != null) {
                graphics.drawImage(images[4], 120, 298,
                        (Graphics.HCENTER | Graphics.BOTTOM));
            }
            // update progress bar
            drawProgressBar(frameCount * 256 / 35, frameCount >= 5, false);
            frameCount++;
            break;
        // When loadOrSaveRecord(false) returns true, the six-entry list is skipped and the machine goes
        // straight to the two-entry menu.
        case 6:
            if (loadOrSaveRecord(false)) {
                loadTextTable(0);
                state = 10;
            } else {
                state = 7;
                resetSavedProgress();
                break;
            }
            break;
        // selection list of six entries
        case 7:
            languageIndex = 1;
            setLocale(localeCodes[languageIndex]);
            loadTextTable(0);
            needsRedraw = true;
            state = 8;
        // State 7 has no break and falls into this state, so the first list frame is drawn on the
        // same call. languageIndex wraps within 0 to 5, matching the six entries texts[59..64].
        case 8:
            if (keyStates[0x01] < 0) {
                languageIndex--;
                if (languageIndex < 0) {
                    languageIndex = 5;
                }
                setLocale(localeCodes[languageIndex]);
                loadTextTable(0);
                needsRedraw = true;
            } else if (keyStates[0x02] < 0) {
                languageIndex++;
                if (languageIndex > 5) {
                    languageIndex = 0x00;
                }
                setLocale(localeCodes[languageIndex]);
                loadTextTable(0);
                needsRedraw = true;
            } else if (keyStates[0x05] < 0 || keyStates[0x0E] < 0) {
                state = 9;
                return;
            }
            if (animating && evenTick) {
                // cycle the highlight color back and forth through the palette
                animFrame++;
                animFrame %= 12;
                graphics.setColor(((animFrame < 6) ? palette[animFrame]
                        : palette[11 - animFrame]));
                // The bar width comes from the length of the highlighted entry's text.
                int width = estimateTextWidth(texts[59 + languageIndex].length, 1);
                graphics.fillRect(
                        (240 - width) / 2,
                        178 + languageIndex * 16,
                        width, 6);
                drawTextBytes(texts[59 + languageIndex], 1, 0, 120,
                        178 + languageIndex * 16,
                        (Graphics.HCENTER | Graphics.TOP));
                // The highlight is redrawn each animation frame without clearing the rest of the
                // screen.
                drawSoftKeyBar(6);
            }
            // A full redraw clears the screen and draws every entry, with the highlight bar placed
            // before the text.
            if (needsRedraw) {
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 298);
                graphics.drawImage(images[4], 120, 298,
                        Graphics.HCENTER | Graphics.BOTTOM);
                // texts[53 + languageIndex] is the heading above the list, shown in the
                // currently selected entry.
                drawTextBytes(texts[53 + languageIndex], 1, 0, 120, 160,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor((animFrame < 6) ? palette[animFrame]
                        : palette[11 - animFrame]);
                graphics.fillRect(
                        (240 - estimateTextWidth(texts[59 + languageIndex].length, 1)) / 2,
                        178 + languageIndex * 16,
                        estimateTextWidth(texts[59 + languageIndex].length, 1),
                        6);
                for (int i = 0; i < 6; i++) {
                    drawTextBytes(texts[59 + i], 1,
                            0, 120,
                            178 + i * 16, Graphics.HCENTER | Graphics.TOP);
                }
                drawSoftKeyBar(6);
            }
            break;
        case 9:
            loadOrSaveRecord(true);
            state = 10;
            break;
        // two-entry menu
        case 10:
            setTickerText(18, true);
            selectedItem = 1;
            state = 11;
            needsRedraw = true;
        // State 10 falls through to here. selectedItem starts at 1, the lower of the two entries.
        case 11:
            // This is true when either confirm key is pressed. It is checked before the movement
            // keys, so a confirm on the same call wins.
            if (!(keyStates[0x05] >= 0 && keyStates[0x0E] >= 0)) {
                state = 12;
                break;
            }
            // With only two entries, both movement keys just switch the selection.
            if (keyStates[0x01] < 0 || keyStates[0x02] < 0) {
                selectedItem = (selectedItem == 0 ? 1 : 0);
                needsRedraw = true;
            }
            if (animating && evenTick) {
                animFrame++;
                animFrame %= 12;
                graphics.setColor(((animFrame < 6) ? palette[animFrame]
                        : palette[11 - animFrame]));
                int width = estimateTextWidth(((texts[(selectedItem == 0) ? 0
                        : 1]).length), 0);
                graphics.fillRect(
                        (240 - width) / 2,
                        193 + (selectedItem == 0 ? 0 : 20), width, 6);
                if (selectedItem == 0) {
                    drawTextBytes(texts[0], 0, 0,
                            120, 194,
                            (Graphics.HCENTER | Graphics.TOP));
                } else {
                    drawTextBytes(texts[1], 0, 0,
                            120, 214,
                            (Graphics.HCENTER | Graphics.TOP));
                }
                drawSoftKeyBar(6);
            }
            if (needsRedraw) {
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 298);
                graphics.drawImage(images[4], 120,
                        298, Graphics.HCENTER | Graphics.BOTTOM);
                drawTextBytes(texts[17], 0, 0,
                        120, 168,
                        (Graphics.HCENTER | Graphics.TOP));
                graphics.setColor((animFrame < 6) ? palette[animFrame]
                        : palette[11 - animFrame]);
                int width = estimateTextWidth(((texts[(selectedItem == 0) ? 0
                        : 1]).length), 0);
                graphics.fillRect(
                        (240 - width) / 2,
                        193 + (selectedItem == 0 ? 0 : 20),
                        width,
                        6);
                drawTextBytes(texts[0], 0, 0,
                        120, 194,
                        (Graphics.HCENTER | Graphics.TOP));
                drawTextBytes(texts[1], 0, 0,
                        120, 214,
                        (Graphics.HCENTER | Graphics.TOP));
                drawSoftKeyBar(6);
            }
            // This runs on every call in this state, whether or not anything changed.
            drawCornerLogo();
            break;
        case 12:
            // Entry 0 sets the volume to 11 only while GloftMNBO.volume is 0. Entry 1 always sets
            // it to 0.
            if (selectedItem == 0) {
                if (GloftMNBO.volume == 0) {
                    GloftMNBO.setVolume(11);
                }
            } else {
                GloftMNBO.setVolume(0);
            }
            selectedItem = 0;
            loadOrSaveRecord(true);
            skipMenuIntro = false;
            state = 13;
            break;
        default:
            break;
        }
        // Only cases that end in break reach this line. Every early return leaves needsRedraw as
        // it was, so a pending redraw survives until some step completes.
        needsRedraw = false;
    }


  /**
   * Per-frame step for states 13 to 24: achievement pop-ups, main menu, options, high scores and
   * help pages. needsRedraw is cleared on every exit except the early return in state 22, so a
   * redraw request only counts if it is drawn later in the same call.
   */
  private void updateMainMenuStates()
  {
    switch (state)
    {
    // Resets the menu slots in stateVars: [1] first achievement bit, [2] pop-up count, [3] pop-ups
    // shown, [4] first visible menu row, [5] cursor-moved flag, [6] key-sequence step, [7] banner
    // y (-36 is fully hidden), [8] banner frame counter.
    case 13:
      this.stateVars[6] = 0;
      this.stateVars[7] = -36;
      this.stateVars[8] = 0;

      this.stateVars[3] = 0;
      this.stateVars[4] = 0;
      this.stateVars[5] = 0;

      this.stateVars[2] = updateUnlocks();

      if (this.stateVars[2] > 0)
      {
        // find the first unlocked achievement bit
        this.stateVars[1] = 0;
        while ((pendingAchievements & 1 << this.stateVars[1]) == 0) this.stateVars[1] += 1;

        loadOrSaveRecord(true);

        GloftMNBO.playSound(8, 1, 100, 0);
      }
      else if (!this.skipMenuIntro) {
        GloftMNBO.playSound(1, 1, 100, 0);
      }

      loadOrSaveRecord(false);
      this.selectedItem = 0;
      needsRedraw = true;
      // Each pop-up stays up for at most 3 seconds.
      this.deadline = (currentTime + 3000L);
      // No break: the menu is drawn in this same call.
      state = 14;
      // fall through into the main menu
    case 14:
      // main menu: achievement pop-ups, menu navigation and the banner
      if (GameLauncher.available)
      {
        // With the launcher, the alternate tables also change the menu length, which is taken from
        // menuItemIds.length.
        this.menuItemIds = launcherMenuItemIds;
        this.menuHintIds = launcherMenuHintIds;
      }
      if (needsRedraw) {
        drawMenuList(7, this.stateVars[4], this.stateVars[4], -1, this.selectedItem - this.stateVars[4], needsRedraw, false, this.menuItemIds, this.menuHintIds);
      }
      if (this.pauseRequested) {
        GloftMNBO.playSound(1, 1, 100, 0);
      }

      // While pop-ups remain, menu keys are ignored and key 5 only dismisses the current pop-up.
      if ((this.stateVars[2] > 0) && (this.stateVars[3] < this.stateVars[2]))
      {
        // When bit 0x40 is set, the last pop-up shows panel 255 instead of an achievement bit.
        if (((pendingAchievements & 0x40) != 0) && (this.stateVars[3] == this.stateVars[2] - 1))
          drawUnlockNotice(255);
        else
          drawUnlockNotice(this.stateVars[1] + this.stateVars[3]);

        // Advances on key 5 or on timeout, whichever comes first.
        if ((keyStates[5] < 0) || (currentTime > this.deadline))
        {
          if (((pendingAchievements & 0x40) != 0) && (this.stateVars[3] == this.stateVars[2] - 1))
            pendingAchievements = (byte)(pendingAchievements & ~0x40);
          else
            pendingAchievements = (byte)(pendingAchievements & ~(1 << this.stateVars[1] + this.stateVars[3]));

          loadOrSaveRecord(true);
          this.stateVars[3] += 1;
          this.deadline = (currentTime + 3000L);
          drawMenuList(7, this.stateVars[4], this.stateVars[4], -1, this.selectedItem - this.stateVars[4], true, false, this.menuItemIds, this.menuHintIds);
          if (this.stateVars[3] >= this.stateVars[2]) {
            GloftMNBO.playSound(1, 1, 100, 0);
          }
        }
      }
      else
      {
        this.stateVars[5] = 0;
        // stateVars[6] tracks a hidden key sequence that grants bonus coins
        if (keyStates[9] < 0)
        {
          // Sequence is key 9, key 5, key 8, key 5. Any out-of-order key in the sequence returns
          // the step to 0.
          if (this.stateVars[6] == 0) this.stateVars[6] += 1; else
            this.stateVars[6] = 0;
        }
        else if (keyStates[5] < 0)
        {
          // Key 5 opens the selected entry only when no sequence is in progress.
          if (this.stateVars[6] == 0)
          {
            state = 15;
            break;
          }
          if (this.stateVars[6] == 1) {
            this.stateVars[6] += 1;
          }
          else if (this.stateVars[6] == 3)
          {
            this.coins += 100000;
            drawText(new StringBuffer().append("+ ").append(formatPrice(100000)).toString(), 0, 1, 120, 149, Graphics.HCENTER | Graphics.VCENTER);
            // Step 42 holds the "+100000" text for 2 seconds, and also blocks the sequence from
            // restarting.
            this.stateVars[6] = 42;
            this.deadline = (currentTime + 2000L);
            loadOrSaveRecord(true);
          }
          else {
            this.stateVars[6] = 0;
          }
        }
        else if (keyStates[8] < 0)
        {
          if (this.stateVars[6] == 2) this.stateVars[6] += 1; else
            this.stateVars[6] = 0;
        }
        else if (keyStates[1] < 0)
        {
          this.selectedItem -= 1;
          this.stateVars[5] = 1;
          // The menu shows a window of 7 rows starting at stateVars[4]. Moving above the top row
          // scrolls the window up by one.
          if (this.selectedItem < this.stateVars[4])
          {
            this.stateVars[4] -= 1;
            // Already at the first entry. Undo the move and clear the moved flag so no hint is
            // shown.
            if (this.stateVars[4] < 0)
            {
              this.selectedItem = 0;
              this.stateVars[4] = 0;
              this.stateVars[5] = 0;
            }
            else {
              needsRedraw = true;
            }
          }
          if (this.stateVars[5] == 1) {
            setTickerString(getMainMenuHint(this.selectedItem), true);
          }
        }
        else if (keyStates[2] < 0)
        {
          this.selectedItem += 1;
          this.stateVars[5] = 1;
          // Already at the last entry (menuItemIds.length - 1). The window does not scroll.
          if (this.selectedItem >= this.menuItemIds.length)
          {
            this.selectedItem = (this.menuItemIds.length - 1);
            this.stateVars[5] = 0;
          }
          else if (this.selectedItem >= this.stateVars[4] + 7)
          {
            this.stateVars[4] += 1;
            needsRedraw = true;
          }
          if (this.stateVars[5] == 1) {
            setTickerString(getMainMenuHint(this.selectedItem), true);
          }
        }
        else if ((keyStates[5] < 0) || (keyStates[14] < 0))
        {
          state = 15;
          break;
        }

        // Forcing a redraw here is what erases the bonus text once its time is up.
        if ((this.stateVars[6] == 42) && (currentTime >= this.deadline))
        {
          needsRedraw = true;
          this.stateVars[6] = 0;
        }
        drawMenuList(7, this.stateVars[4], this.stateVars[4], -1, this.selectedItem - this.stateVars[4], needsRedraw, this.stateVars[5] == 1, this.menuItemIds, this.menuHintIds);
      }
      drawCornerLogo();

      if ((GloftMNBO.isBannerActive()) && (!this.skipMenuIntro))
      {
        // The counter only advances on animation frames. At 80 the banner starts to slide back up.
        if (animating) this.stateVars[8] += 1;

        // slide the banner in, then out again after 80 frames
        if (this.stateVars[8] < 80) {
          if (this.stateVars[7] < 0) this.stateVars[7] += 1;
        }
        else if (this.stateVars[7] > -36) this.stateVars[7] -= 1;

        // Clip to the banner strip and the row below it, then repaint the background under it, so
        // the banner's old position is erased before it is drawn at its new y.
        graphics.setClip(0, 0 + this.stateVars[7], 140, 36 + 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);

        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);

        graphics.setColor(0);
        graphics.fillRect(0, 0 + this.stateVars[7], 140, 36);

        graphics.setColor(16777215);

        graphics.drawRect(0, 0 + this.stateVars[7], 139, 35);

        drawTextBytes(texts[33], 1, 1, 70, 10 + this.stateVars[7], Graphics.HCENTER | Graphics.VCENTER);

        drawTextBytes(texts[34], 1, 0, 70, 23 + this.stateVars[7], Graphics.HCENTER | Graphics.VCENTER);
      }
      break;
    case 15:
      // Clears the four player slots before any game mode starts. Only slot 0 gets a choice value
      // (5).
      for (int i = 0; i < 4; i++)
      {
        this.playerNames[i] = null;
        this.playerCharacters[i] = -1;
        this.playerBalls[i] = -1;
      }

      this.playerBalls[0] = 5;
      this.playerIndex = 0;
      this.frameNumber = 0;
      this.rollIndex = 0;

      for (int i = 0; i < 4; i++) this.nextRollSlots[i] = 0;

      GloftMNBO.playSound(0, 1, 100, 1);

      switch (this.selectedItem)
      {
      case 0:
        state = 35;
        this.gameMode = 0;
        break;
      case 1:
        state = 47;
        break;
      case 2:
        state = 16;
        break;
      case 3:
        if (GameLauncher.available) {
          GameLauncher.launch("", this.languageIndex);

          state = 28;
        } else {
          state = 22;
        }

        break;
      case 4:
        // Entries 3 to 5 lead to different screens depending on whether the launcher is available.
        state = (byte)(!GameLauncher.available ? 25 : 22);

        break;
      case 5:
        if (!GameLauncher.available)
        {
          nextState = 13;
          state = 31;
        }
        else {
          state = 25;
        }

        break;
      case 6:
        nextState = 13;
        state = 31;
        break;
      }

      // The next screen starts with its cursor at the top.
      this.selectedItem = 0;
      break;
    case 16:
      this.selectedItem = 0;
      setTickerText(39, true);
      this.stateVars[0] = 1;
      state = 17;
      break;
    // stateVars[0] is the redraw mode: 0 nothing, 1 the whole screen, 2 only the selected entry.
    case 17:
      // options menu: 0 language, 1 volume, 2 vibration, 3 further option
      if (needsRedraw) {
        this.stateVars[0] = 1;
      }
      if (keyStates[1] < 0)
      {
        this.selectedItem -= 1;
        // The cursor wraps within 0..3, and the matching hint image is loaded.
        if (this.selectedItem < 0) this.selectedItem = 3;
        setTickerText(39 + this.selectedItem, true);
        this.stateVars[0] = 1;
      }
      else if (keyStates[2] < 0)
      {
        this.selectedItem += 1;
        if (this.selectedItem >= 4) this.selectedItem = 0;
        setTickerText(39 + this.selectedItem, true);
        this.stateVars[0] = 1;
      }
      else if ((keyStates[5] >= 0) && (keyStates[14] >= 0))
      {
        if (keyStates[13] < 0)
        {
          state = 18;
          // -1 tells state 18 to save the settings before returning to the menu.
          this.selectedItem = -1;
          break;
        }
        if (keyStates[3] < 0)
        {
          this.stateVars[0] = 1;
          switch (this.selectedItem)
          {
          case 0:
            this.languageIndex -= 1;
            // Six locales, 0..5. localeCodes and texts[43..48] need one entry per locale.
            if (this.languageIndex < 0) this.languageIndex = 5;
            setLocale(localeCodes[this.languageIndex]);
            loadTextTable(0);
            setTickerText(39 + this.selectedItem, true);
            break;
          case 1:
            GloftMNBO.volume -= 11;
            // Volume steps by 11 through 0, 11, 22, 33, and wraps past either end.
            if (GloftMNBO.volume < 0) GloftMNBO.volume = 33;
            if (GloftMNBO.volume != 0) GloftMNBO.playSound(0, 1, 100, 0);
            GloftMNBO.setVolume(GloftMNBO.volume);
            break;
          case 2:
            vibrationOn = !vibrationOn;
            vibrateIfEnabled(200);
            break;
          }
        }
        else if (keyStates[4] < 0)
        {
          this.stateVars[0] = 1;
          switch (this.selectedItem)
          {
          case 0:
            this.languageIndex += 1;
            if (this.languageIndex >= 6) this.languageIndex = 0;
            setLocale(localeCodes[this.languageIndex]);
            loadTextTable(0);
            setTickerText(39 + this.selectedItem, true);
            break;
          case 1:
            GloftMNBO.volume += 11;
            if (GloftMNBO.volume > 33) GloftMNBO.volume = 0;
            else if (GloftMNBO.volume != 0) GloftMNBO.playSound(0, 1, 100, 0);
            GloftMNBO.setVolume(GloftMNBO.volume);
            break;
          case 2:
            vibrationOn = !vibrationOn;
            vibrateIfEnabled(200);
            break;
          }
        }
      }
      else
      {
        this.stateVars[0] = 1;
        switch (this.selectedItem)
        {
        case 0:
          this.languageIndex += 1;
          if (this.languageIndex >= 6) this.languageIndex = 0;
          setLocale(localeCodes[this.languageIndex]);
          loadTextTable(0);
          setTickerText(39 + this.selectedItem, true);
          break;
        case 1:
          GloftMNBO.volume += 11;
          if (GloftMNBO.volume > 33)
          {
            GloftMNBO.volume = 0;
            GloftMNBO.stopSound();
          }
          else if (GloftMNBO.volume != 0) GloftMNBO.playSound(0, 1, 100, 0);
          GloftMNBO.setVolume(GloftMNBO.volume);
          break;
        case 2:
          vibrationOn = !vibrationOn;
          vibrateIfEnabled(200);
          break;
        case 3:
          nextState = 16;
          state = 30;
          break;
        }
      }

      if ((animating) && (evenTick))
      {
        // cycle the highlight colour under the selected entry
        this.animFrame += 1;
        // The 12 steps go up and back down over palette[0..5]. For example, step 7 uses index 11 -
        // 7 = 4.
        this.animFrame %= 12;
        graphics.setColor(this.palette[this.animFrame < 6 ? this.animFrame : 11 - this.animFrame]);
        int width = estimateTextWidth(texts[35 + this.selectedItem].length - 1, 0);
        if ((this.selectedItem != 1) && (this.selectedItem != 2) && (this.selectedItem != 0))
        {
          graphics.fillRect((240 - width) / 2, 127 + this.selectedItem * 35, width, 5);
        }
        else
        {
          int valueWidth = estimateTextWidth(4, 0);
          // Entries 0 to 2 are a label ending at x 125 plus a value. The underline covers both,
          // with the value taken as 4 characters wide.
          graphics.fillRect(125 - width, 127 + this.selectedItem * 35, valueWidth + width, 5);
        }
        // Upgrades "nothing" to a selected-entry redraw, so the underline is not left alone on
        // screen. A full redraw already requested is kept.
        if (this.stateVars[0] == 0) this.stateVars[0] = 2;
        drawSoftKeyBar(7);
      }

      if (this.stateVars[0] != 0)
      {
        if (this.stateVars[0] == 1)
        {
          graphics.setClip(0, 0, 240, 298);
          graphics.setColor(0);
          graphics.fillRect(0, 0, 240, 298);

          graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);

          drawTextBytes(texts[22], 1, 0, 120, 106, Graphics.HCENTER | Graphics.TOP);

          graphics.setColor(this.palette[this.animFrame < 6 ? this.animFrame : 11 - this.animFrame]);
          int width = estimateTextWidth(texts[35 + this.selectedItem].length - 1, 0);
          if ((this.selectedItem != 1) && (this.selectedItem != 2) && (this.selectedItem != 0))
          {
            graphics.fillRect((240 - width) / 2, 127 + this.selectedItem * 35, width, 5);
          }
          else
          {
            int valueWidth = estimateTextWidth(4, 0);
            graphics.fillRect(125 - width, 127 + this.selectedItem * 35, valueWidth + width, 5);
          }
        }

        // stateVars[0] == 2 redraws only the selected entry
        for (int i = 0; i < 4; i++)
        {
          if ((this.stateVars[0] != 2) || (this.selectedItem == i))
          {
            if ((i != 1) && (i != 2) && (i != 0))
              drawTextBytes(texts[35 + i], 0, 0, 120, 128 + i * 35, Graphics.HCENTER | Graphics.TOP);
            else
              drawTextBytes(texts[35 + i], 0, 0, 123, 128 + i * 35, Graphics.RIGHT | Graphics.TOP);
          }
        }

        // Maps volume 0..33 to the value texts, texts[49..52].
        int volumeText = 49 + GloftMNBO.volume / 11;
        if ((this.stateVars[0] == 1) || (this.selectedItem == 1)) {
          drawTextBytes(texts[volumeText], 1, 0, 149, 160, Graphics.HCENTER | Graphics.TOP);
        }
        if ((this.stateVars[0] == 1) || (this.selectedItem == 2)) {
          drawTextBytes(texts[6 + (vibrationOn ? 0 : 1)], 1, 0, 149, 195, Graphics.HCENTER | Graphics.TOP);
        }
        if ((this.stateVars[0] == 1) || (this.selectedItem == 0))
        {
          drawText("<", 0, 0, 127, 128, Graphics.LEFT | Graphics.TOP);
          drawTextBytes(texts[43 + this.languageIndex], 1, 0, 149, 128, Graphics.HCENTER | Graphics.TOP);
          drawText(">", 0, 0, 170, 128, Graphics.LEFT | Graphics.TOP);
        }
        if (this.stateVars[0] == 1) {
          drawSoftKeyBar(7);
        }
        this.stateVars[0] = 0;
      }
      drawCornerLogo();
      break;
    case 18:
      // Set here so that, back in the menu, the banner and the menu sound are skipped.
      this.skipMenuIntro = true;

      if (this.selectedItem < 0)
      {
        loadOrSaveRecord(true);
        this.selectedItem = 0;
      }
      state = 13;
      break;
    case 19:
      needsRedraw = true;
      state = 20;
    case 20:
      if (needsRedraw)
      {
        graphics.setClip(0, 0, 240, 298);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);

        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);

        drawSoftKeyBar(1);
        drawScreenHeader();

        drawText(new StringBuffer().append(bytesToString(texts[110])).append(formatPrice(this.coins)).toString(), 1, 1, 120, 65, Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(16777215);
        // Ten rows. highScores and highScoreNames need at least 10 entries. A score of 0 or less shows
        // as dashes.
        for (int i = 0; i < 10; i++)
        {
          graphics.drawRect(30, 90 + i * 15, 180, 15);
          graphics.drawRect(50, 90 + i * 15, 90, 15);
          drawText(new StringBuffer().append("").append(i + 1).toString(), 1, i == 0 ? 1 : 0, 36, 90 + i * 15 + 2, Graphics.LEFT | Graphics.TOP);
          if (this.highScores[i] > 0)
          {
            drawText(this.highScoreNames[i], 1, i == 0 ? 1 : 0, 60, 90 + i * 15 + 2, Graphics.LEFT | Graphics.TOP);
            drawText(new StringBuffer().append("").append(this.highScores[i]).toString(), 1, 1, 150, 90 + i * 15 + 2, Graphics.LEFT | Graphics.TOP);
          }
          else
          {
            drawText("---", 1, i == 0 ? 1 : 0, 60, 90 + i * 15 + 2, Graphics.LEFT | Graphics.TOP);
            drawText("--", 1, 1, 150, 90 + i * 15 + 2, Graphics.LEFT | Graphics.TOP);
          }
        }
      }

      if (keyStates[13] < 0) {
        state = 21;
      }
      break;
    case 21:
      state = 47;
      break;
    case 22:
      images[8] = null;

      // On failure the state stays at 22, so loading is retried on the next call.
      if (GloftMNBO.loadBallImage(this.ballImageData[0], 8, 5) < 0) return;

      this.selectedItem = 0;

      setTickerText(126, true);

      needsRedraw = true;
      state = 23;
    case 23:
      if (keyStates[13] < 0)
      {
        state = 24;
        break;
      }

      if ((keyStates[5] >= 0) && (keyStates[4] >= 0))
      {
        if (keyStates[3] < 0)
        {
          this.selectedItem -= 1;
          if (this.selectedItem < 0) this.selectedItem = 3;
          needsRedraw = true;
        }
      }
      else
      {
        // Keys 4 and 5 move to the next of the four help pages, wrapping with % 4.
        this.selectedItem += 1;
        this.selectedItem %= 4;
        needsRedraw = true;
      }

      if (needsRedraw)
      {
        graphics.setClip(0, 0, 240, 298);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 298);

        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);

        drawScreenHeader();

        switch (this.selectedItem)
        {
        case 0:
          drawTextBytes(wrapText(texts[118], 0, 200, 200), 0, 0, 120, 215, Graphics.HCENTER | Graphics.VCENTER);

          this.renderer.drawSprite(120, 170, this.sprites[2], 8, 3, 0);
          break;
        case 1:
          drawTextBytes(wrapText(texts[119], 0, 120, 120), 0, 0, 150, 159, Graphics.HCENTER | Graphics.VCENTER);

          this.renderer.drawSprite(52, 100, this.sprites[1], 10, 12, 0);
          this.renderer.drawSprite(50, 100, this.sprites[1], 10, 11, 0);
          break;
        case 2:
          drawTextBytes(wrapText(texts[120], 0, 200, 120), 0, 0, 120, 195, Graphics.HCENTER | Graphics.VCENTER);

          for (int i = 0; i < 3; i++) {
            this.renderer.drawSprite(120, 155 - i * 15, this.sprites[1], 10, 8 - i, 0);
          }
          break;
        case 3:
          drawTextBytes(wrapText(texts[121], 0, 150, 160), 0, 0, 90, 159, Graphics.HCENTER | Graphics.VCENTER);

          this.renderer.drawSprite(200, 149, this.sprites[1], 10, 3, 0);
          break;
        }
      }

      if (animating) {
        drawSoftKeyBar(5);
      }
      break;
    case 24:
      // Frees the help image before returning to the menu.
      images[8] = null;
      System.gc();
      this.skipMenuIntro = true;
      state = 13;
      break;
    }
    // Only consumed after all of this call's drawing is done.
    needsRedraw = false;
  }


    /**
     * Runs one pass of the screen state machine: credits (25 to 27), popup (28), confirmation
     * pages (29 to 34), character select (35 to 37) and name entry (38 to 40).
     */
    private void updateDialogAndSetupStates() {
        // Cases that set next and break store it in state at the bottom. A break to done leaves
        // state unchanged, so the same screen runs again on the next pass.
        done: {
            byte next;
            switch (state) {
                case 25:
                    setLocale(localeCodes[languageIndex]);
                    loadTextTable(2);
                    // Slot 2 of the credit text is replaced with "VER. " plus the MIDlet-Version
                    // property. The third scrolled line therefore shows the version.
                    texts[2] = stringToBytes(new StringBuffer().append("VER. ")
                            .append(GloftMNBO.instance.getAppProperty("MIDlet-Version")).toString());
                    graphics.setClip(0, 0, 240, 298);
                    this.stateVars[3] = 0;
                    state = 26;
                case 26:
                    if (animating) {
                        // stateVars[3] advances once per animated pass, and each step moves the
                        // credits up 2 px.
                        this.stateVars[3]++;
                    }
                    if (keyStates[13] >= 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);
                        // The image is centred on the bottom edge of the 240 by 298 screen.
                        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
                        drawCornerLogo();
                        graphics.setColor(16654818);
                        graphics.drawLine(0, 283, 240, 283);
                        drawTextBytes(texts[129], 0, 0, 225, 298, Graphics.LEFT | Graphics.BOTTOM);
                        // Scrolling text is clipped to y 8 through 281, above the separator line
                        // at 283.
                        graphics.setClip(0, 8, 240, 274);
                        this.stateVars[2] = 0;
                        // scroll the credit lines: stateVars[1] is the line's y, stateVars[2] the line index
                        int[] target = this.stateVars;
                        int slot = 1;
                        int base = 282 - this.stateVars[3] * 2;
                        int step = 14;
                        // The first pass of this loop sets stateVars[1] to 296 minus twice the
                        // scroll count. Every later pass reuses the same store to add 1 to
                        // stateVars[2], the index of the next credit line. With stateVars[3] at 10,
                        // line 0 lands at y 276, line 1 at 290, and line 2 at 304, which ends the
                        // frame.
                        while (true) {
                            target[slot] = base + step;
                            if (this.stateVars[2] >= 128) {
                                break;
                            }
                            if (this.stateVars[1] > 296) {
                                // Lines are laid out top to bottom, so the first one below the
                                // screen ends the frame. Returning here keeps state at 26 but also
                                // skips the needsRedraw reset at the end of the method.
                                return;
                            }
                            switch (0 + this.stateVars[2]) {
                                case 0:
                                case 1:
                                case 2:
                                    this.stateVars[4] = 1;
                                    this.stateVars[5] = 0;
                                    break;
                                // These indices get an extra 14 px above them. With the 14 px line
                                // step that leaves one blank line before each.
                                case 3:
                                case 6:
                                case 10:
                                case 12:
                                case 14:
                                case 16:
                                case 22:
                                case 24:
                                case 28:
                                case 35:
                                case 37:
                                case 40:
                                case 58:
                                case 66:
                                case 69:
                                case 71:
                                case 73:
                                case 75:
                                case 77:
                                case 88:
                                case 107:
                                case 108:
                                case 110:
                                case 112:
                                case 114:
                                case 116:
                                case 118:
                                case 120:
                                case 122:
                                case 124:
                                    this.stateVars[1] += 14;
                                    this.stateVars[4] = 0;
                                    this.stateVars[5] = 0;
                                    break;
                                default:
                                    this.stateVars[4] = 0;
                                    this.stateVars[5] = 1;
                                    break;
                            }
                            // Lines above y -6 are not drawn but still advance the position, so
                            // spacing stays fixed as text leaves the top.
                            if (this.stateVars[1] > -6) {
                                drawTextBytes(texts[0 + this.stateVars[2]], this.stateVars[5], this.stateVars[4], 120, this.stateVars[1], Graphics.HCENTER | Graphics.VCENTER);
                            }
                            this.stateVars[1] += 14;
                            target = this.stateVars;
                            slot = 2;
                            base = target[slot];
                            step = 1;
                        }
                        // Reached only after all 128 lines were laid out. Once the position after
                        // the last line is above y -6, the scroll count restarts and the credits
                        // loop.
                        if (this.stateVars[1] < -6) {
                            this.stateVars[3] = 0;
                        }
                        break done;
                    }
                    next = 27;
                    break;
                case 27:
                    setLocale(localeCodes[languageIndex]);
                    loadTextTable(0);
                    skipMenuIntro = true;
                    next = 13;
                    break;
                case 28:
                    {
                        int key = 0;
                        // Keys 1 and 3 take priority. Keys 5 and 14 send 25 and mask keys 4, 2 and
                        // 13. Key 13 also sets newBadgeState to 2 before the popup sees it.
                        if (keyStates[1] < 0) {
                            key = 21;
                        } else if (keyStates[3] < 0) {
                            key = 23;
                        } else if (keyStates[5] >= 0 && keyStates[5] >= 0 && keyStates[14] >= 0) {
                            if (keyStates[4] < 0) {
                                key = 24;
                            } else if (keyStates[2] < 0) {
                                key = 32;
                            } else if (keyStates[13] < 0) {
                                key = 26;
                                newBadgeState = 2;
                            }
                        } else {
                            key = 25;
                        }
                        GameLauncher.setGraphics(graphics);
                        // A true result closes the popup and returns to state 13 with skipMenuIntro
                        // cleared.
                        if (GameLauncher.handleInput(key)) {
                            skipMenuIntro = false;
                            next = 13;
                            break;
                        }
                        break done;
                    }
                case 29:
                    frameCount = 15;
                    next = 32;
                    break;
                case 30:
                    frameCount = 19;
                    next = 32;
                    break;
                case 31:
                    frameCount = 14;
                    next = 32;
                    break;
                case 32:
                    // State is advanced before falling into 33 so later passes skip this setup.
                    state = 33;
                    selectedItem = 1;
                    needsRedraw = true;
                case 33:
                    // The full repaint runs only on entry or on request. handleYesNoDialog with false runs
                    // every pass, and a true result moves on to state 34.
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);
                        handleYesNoDialog(frameCount, true);
                        drawSoftKeyBar(3);
                    }
                    if (handleYesNoDialog(frameCount, false)) {
                        next = 34;
                        break;
                    }
                    break done;
                case 34:
                    {
                        byte target;
                        // selectedItem starts at 1 in state 32, so only a value that is neither 1 nor
                        // negative counts as a choice. Page 15 leads to state 57 with 13 queued in
                        // nextState; page 19 resets and saves the game.
                        if (selectedItem >= 0 && selectedItem != 1) {
                            if (frameCount == 15) {
                                setLocale(localeCodes[languageIndex]);
                                loadTextTable(0);
                                frameNumber = 0;
                                nextState = 13;
                                target = 57;
                            } else if (frameCount == 19) {
                                resetSavedProgress();
                                loadOrSaveRecord(true);
                                skipMenuIntro = false;
                                target = 13;
                            } else {
                                // Any other page sets state -1, which no case of this switch
                                // matches.
                                target = -1;
                            }
                        } else {
                            // Without a choice the page returns to nextState, except that values
                            // of 56 and above go through state 87.
                            if (nextState >= 56) {
                                next = 87;
                                break;
                            }
                            target = nextState;
                        }
                        state = target;
                        selectedItem = 0;
                        break done;
                    }
                case 35:
                    for (int i = 0; i < 6; i++) {
                        // stateVars[0] to stateVars[5] hold 1 for each character still free, and
                        // earlier players' picks are set to 0. This assumes those picks lie in 0
                        // to 5.
                        this.stateVars[i] = 1;
                    }
                    for (int i = 0; i < this.playerIndex; i++) {
                        this.stateVars[this.playerCharacters[i]] = 0;
                    }
                    if (this.playerCharacters[this.playerIndex] == -1) {
                        this.playerCharacters[this.playerIndex] = 0;
                        if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                            // In mode 2 with no extra players, player 0 picks only 0 or 1 on the
                            // two-choice screen. Player 1 therefore defaults to 1 or 2, inside the
                            // six-cell grid.
                            this.playerCharacters[1] = this.playerCharacters[0] + 1;
                        } else {
                            // Takes the lowest free character; with earlier choices 0 and 1 it
                            // settles on 2. Two bits allow at most three extra players, so four
                            // players share six characters and one is always free.
                            for (int i = 1; i < 6 && this.stateVars[this.playerCharacters[this.playerIndex]] == 0; i++) {
                                this.playerCharacters[this.playerIndex] = i;
                            }
                        }
                    }
                    state = 36;
                    needsRedraw = true;
                case 36:
                    {
                        if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 > 0
                                || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                            // The grid is three columns by two rows. Up subtracts 3 from a
                            // bottom-row index and down adds 3 to a top-row index, each only onto
                            // a free cell.
                            if (keyStates[1] < 0 && this.playerCharacters[this.playerIndex] >= 3 && this.stateVars[this.playerCharacters[this.playerIndex] - 3] == 1) {
                                this.playerCharacters[this.playerIndex] -= 3;
                                needsRedraw = true;
                            } else if (keyStates[2] >= 0 || this.playerCharacters[this.playerIndex] >= 3 || this.stateVars[this.playerCharacters[this.playerIndex] + 3] != 1) {
                                if (keyStates[3] < 0) {
                                    // Only earlier players' characters are marked taken, so the
                                    // current player's own cell stays free and these skip loops
                                    // always stop. Left wraps from 0 to 5; right wraps from 5 to 0
                                    // through the modulo.
                                    do {
                                        this.playerCharacters[this.playerIndex]--;
                                        if (this.playerCharacters[this.playerIndex] < 0) {
                                            this.playerCharacters[this.playerIndex] = 5;
                                        }
                                    } while (this.stateVars[this.playerCharacters[this.playerIndex]] == 0);
                                    needsRedraw = true;
                                } else if (keyStates[4] < 0) {
                                    do {
                                        this.playerCharacters[this.playerIndex]++;
                                        this.playerCharacters[this.playerIndex] %= 6;
                                    } while (this.stateVars[this.playerCharacters[this.playerIndex]] == 0);
                                    needsRedraw = true;
                                }
                            } else {
                                this.playerCharacters[this.playerIndex] += 3;
                                needsRedraw = true;
                            }
                        } else if (keyStates[3] < 0) {
                            this.playerCharacters[this.playerIndex] = 0;
                            needsRedraw = true;
                        } else if (keyStates[4] < 0) {
                            this.playerCharacters[this.playerIndex] = 1;
                            needsRedraw = true;
                        }
                        if (needsRedraw) {
                            graphics.setClip(0, 0, 240, 298);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 298);
                            graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
                            drawSoftKeyBar(3);
                            drawScreenHeader();
                            int title;
                            if ((gameMode & 7) == 2) {
                                if ((gameMode & 0x18) >> 3 != 0) {
                                    title = 66 + this.playerIndex;
                                } else if (this.playerIndex != 0) {
                                    title = 70;
                                } else {
                                    title = 65;
                                }
                            } else {
                                title = 65;
                            }
                            drawTextBytes(texts[title], 1, 0, 120, 48, Graphics.HCENTER | Graphics.TOP);
                            if ((gameMode & 7) == 0) {
                                drawText(new StringBuffer().append(bytesToString(texts[110])).append(formatPrice(coins)).toString(), 0, 1, 120, 261,
                                        Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 > 0
                                    || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                                for (int slot = 0; slot < 6; slot++) {
                                    if (this.stateVars[slot] != 0) {
                                        // Cell x is 45 plus 53 per column and y is 80 plus 61 per
                                        // row, so slot 4 sits at (98, 141). Taken characters are
                                        // left out of the grid.
                                        renderer.drawSprite(slot % 3 * 53 + 120 - 67 - 8, 80 + slot / 3 * 61, sprites[5], 14, 0 + slot, 0);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(slot % 3 * 53 + 120 - 67 - 8, 80 + slot / 3 * 61, 45, 45);
                                        if (slot == this.playerCharacters[this.playerIndex]) {
                                            int labelIndex = (gameMode & 0x18) >> 3 > 0 ? 74 + this.playerIndex : 72;
                                            // 22 px in is the middle of the 45 px box, and 127 is
                                            // 47 px below its top. This matches the two-choice
                                            // labels at 89 and 150.
                                            drawTextBytes(texts[labelIndex], 1, 0, slot % 3 * 53 + 22 + 120 - 67 - 8, 127 + slot / 3 * 61, Graphics.HCENTER | Graphics.TOP);
                                        }
                                    }
                                }
                            } else {
                                renderer.drawSprite(67, 80, sprites[5], 14, 0, 0);
                                graphics.setColor(16777215);
                                graphics.drawRect(67, 80, 45, 45);
                                renderer.drawSprite(128, 80, sprites[5], 14, 1, 0);
                                graphics.setColor(16777215);
                                graphics.drawRect(128, 80, 45, 45);
                                int labelBase;
                                int labelOffset;
                                // Mode 0 picks the label by the chosen character; other modes pick
                                // it by player.
                                if ((gameMode & 7) == 0) {
                                    labelBase = 78;
                                    labelOffset = this.playerCharacters[0];
                                } else {
                                    labelBase = 74;
                                    labelOffset = this.playerIndex;
                                }
                                int labelIndex = labelBase + labelOffset;
                                if (this.playerCharacters[this.playerIndex] == 0) {
                                    drawTextBytes(texts[labelIndex], 1, 0, 89, 127, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    drawTextBytes(texts[labelIndex], 1, 0, 150, 127, Graphics.HCENTER | Graphics.TOP);
                                }
                            }
                            needsRedraw = false;
                        }
                        if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                            if (keyStates[13] < 0) {
                                state = 37;
                                selectedItem = -1;
                                // Backing out resets this player's choice to -1, so state 35 picks
                                // a default again on re-entry.
                                this.playerCharacters[this.playerIndex] = -1;
                            }
                            break done;
                        }
                        selectedItem = 0;
                        next = 37;
                        break;
                    }
                case 37:
                    // -1 means the player backed out. In mode 2 that steps back to the previous
                    // player and clears that player's name before reselecting.
                    if (selectedItem == -1) {
                        selectedItem = 0;
                        switch (gameMode & 7) {
                            case 1:
                                next = 47;
                                break;
                            case 2:
                                if (this.playerIndex > 0) {
                                    this.playerIndex--;
                                    this.playerNames[this.playerIndex] = null;
                                    this.playerNames[this.playerIndex] = null;
                                    next = 35;
                                    break;
                                }
                                next = 53;
                                break;
                            default:
                                skipMenuIntro = false;
                                next = 13;
                                break;
                        }
                        break;
                    }
                    switch (gameMode & 7) {
                        case 0:
                            // Mode 0 skips name entry and starts at position 5.
                            state = 56;
                            this.playerBalls[0] = 5;
                            break done;
                        case 1:
                            next = 38;
                            break;
                        case 2:
                            {
                                state = 38;
                                if (this.playerIndex == 0) {
                                    this.playerBalls[0] = GloftMNBO.randomInt(0, 11);
                                } else {
                                    // Later players start next to player 0: counting up when
                                    // player 0 is low enough, counting down otherwise. With three
                                    // extra players the bound is 6, so a start of 4 gives 5, 6, 7
                                    // and a start of 8 gives 7, 6, 5.
                                    this.playerBalls[this.playerIndex] = this.playerBalls[0] < 10 - (((gameMode & 0x18) >> 3) + 1) ? this.playerBalls[0] + this.playerIndex
                                            : this.playerBalls[0] - this.playerIndex;
                                }
                                // With no extra players, player 1 skips name entry and goes
                                // straight to state 41.
                                if ((gameMode & 0x18) >> 3 == 0 && this.playerIndex == 1) {
                                    next = 41;
                                    break;
                                }
                                break done;
                            }
                        default:
                            skipMenuIntro = false;
                            next = 13;
                            break;
                    }
                    break;
                case 38:
                    setTickerText(80, true);
                    // A new name starts empty only when none is stored for this player.
                    if (this.playerNames[this.playerIndex] == null) {
                        this.playerNames[this.playerIndex] = "";
                        this.stateVars[1] = -1;
                        this.stateVars[0] = 0;
                    }
                    deadline = 30L;
                    state = 39;
                    needsRedraw = true;
                case 39:
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);
                        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
                        drawSoftKeyBar(3);
                        drawScreenHeader();
                        renderer.drawSprite(97, 80, sprites[5], 14, 0 + this.playerCharacters[this.playerIndex], 0);
                        graphics.setColor(16777215);
                        graphics.drawRect(97, 80, 45, 45);
                    }
                    // deadline counts down only on animated passes. After 30 of them with
                    // stateVars[0] at 1, stateVars[0] and stateVars[1] are reset.
                    if (animating && this.stateVars[0] == 1 && deadline-- <= 0L) {
                        this.stateVars[1] = -1;
                        deadline = 30L;
                        this.stateVars[0] = 0;
                    }
                    keyColumn = 0;
                    keyRow = 0;
                    // on-screen keyboard, 13 keys per row
                    for (int i = 0; i < keyLabels.length; i++) {
                        // Index 36 is drawn half a key left and DEL half a key right. That puts
                        // DEL's label at x 201, the middle of its 183 to 216 touch area.
                        if (i == keyLabels.length - 2) {
                            drawText(keyLabels[i], 0, 0, keyBase + keyWidth * keyColumn - keyWidth / 2, keyOffsetY + keyHeight * keyRow, Graphics.HCENTER | Graphics.TOP);
                        } else if (i == keyLabels.length - 1) {
                            drawText(keyLabels[i], 0, 0, keyBase + keyWidth * keyColumn + keyWidth / 2, keyOffsetY + keyHeight * keyRow, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            drawText(keyLabels[i], 0, 0, keyBase + keyWidth * keyColumn, keyOffsetY + keyHeight * keyRow, Graphics.HCENTER | Graphics.TOP);
                        }
                        keyColumn++;
                        if (keyColumn == 13) {
                            keyColumn = 0;
                            keyRow++;
                        }
                    }
                    if (dragging) {
                        int typed = 1;
                        // Touch cells start one key in: key k spans 15 px from x 6 + 15k, and row
                        // r spans 25 px from y 166 + 25r. A therefore covers x 21 to 35 around its
                        // label at 29.
                        if (pressedIn(6 + keyWidth * 1, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'A', 'A');
                        } else if (pressedIn(6 + keyWidth * 2, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'B', 'B');
                        } else if (pressedIn(6 + keyWidth * 3, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'C', 'C');
                        } else if (pressedIn(6 + keyWidth * 4, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'D', 'D');
                        } else if (pressedIn(6 + keyWidth * 5, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'E', 'E');
                        } else if (pressedIn(6 + keyWidth * 6, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'F', 'F');
                        } else if (pressedIn(6 + keyWidth * 7, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'G', 'G');
                        } else if (pressedIn(6 + keyWidth * 8, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'H', 'H');
                        } else if (pressedIn(6 + keyWidth * 9, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'I', 'I');
                        } else if (pressedIn(6 + keyWidth * 10, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'J', 'J');
                        } else if (pressedIn(6 + keyWidth * 11, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'K', 'K');
                        } else if (pressedIn(6 + keyWidth * 12, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'L', 'L');
                        } else if (pressedIn(6 + keyWidth * 13, 166 + keyHeight * 0, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'M', 'M');
                        } else if (pressedIn(6 + keyWidth * 1, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'N', 'N');
                        } else if (pressedIn(6 + keyWidth * 2, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'O', 'O');
                        } else if (pressedIn(6 + keyWidth * 3, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'P', 'P');
                        } else if (pressedIn(6 + keyWidth * 4, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'Q', 'Q');
                        } else if (pressedIn(6 + keyWidth * 5, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'R', 'R');
                        } else if (pressedIn(6 + keyWidth * 6, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'S', 'S');
                        } else if (pressedIn(6 + keyWidth * 7, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'T', 'T');
                        } else if (pressedIn(6 + keyWidth * 8, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'U', 'U');
                        } else if (pressedIn(6 + keyWidth * 9, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'V', 'V');
                        } else if (pressedIn(6 + keyWidth * 10, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'W', 'W');
                        } else if (pressedIn(6 + keyWidth * 11, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'X', 'X');
                        } else if (pressedIn(6 + keyWidth * 12, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'Y', 'Y');
                        } else if (pressedIn(6 + keyWidth * 13, 166 + keyHeight * 1, keyWidth, keyHeight)) {
                            this.playerNames[this.playerIndex] = cycleNameChar(0, this.playerNames[this.playerIndex], 'Z', 'Z');
                        } else {
                            typed = 0;
                        }
                        // DEL key
                        if (pressedIn(183, 217, 33, 13)) {
                            this.stateVars[0] = 0;
                            String shortened = "";
                            int length;
                            if ((length = this.playerNames[this.playerIndex].length()) > 0) {
                                shortened = this.playerNames[this.playerIndex].substring(0, length - 1);
                            }
                            this.playerNames[this.playerIndex] = null;
                            System.gc();
                            this.playerNames[this.playerIndex] = shortened;
                            // Deleting from an empty name ends the pass here, before stateVars[1] is
                            // reset.
                            if (--length < 0) {
                                return;
                            }
                            this.stateVars[1] = -1;
                        }
                        // SPC key
                        if (pressedIn(131, 217, 33, 13) || typed != 0) {
                            int length = this.playerNames[this.playerIndex].length();
                            // Names stop growing at 8 characters. The 72 px name box and the 8 px
                            // per character layout below are sized for that.
                            if (this.stateVars[0] != 1 && length < 8) {
                                this.playerNames[this.playerIndex] = new StringBuffer().append(this.playerNames[this.playerIndex]).append(" ").toString();
                                this.stateVars[1] = -1;
                            }
                            this.stateVars[1] = -1;
                            this.stateVars[0] = 0;
                        }
                        dragging = false;
                    }
                    if (keyStates[14] >= 0 && keyStates[5] >= 0) {
                        // Key 13 discards this player's name and returns to character selection
                        // for the same player.
                        if (keyStates[13] < 0) {
                            this.playerNames[this.playerIndex] = null;
                            this.playerNames[this.playerIndex] = null;
                            next = 35;
                            break;
                        }
                        if (animating) {
                            graphics.setColor(0);
                            graphics.fillRect(84, 135, 72, 18);
                            graphics.setColor(16777215);
                            graphics.drawRect(84, 135, 72, 18);
                            int length = this.playerNames[this.playerIndex].length();
                            for (int i = 0; i < length; i++) {
                                drawText(new StringBuffer().append(this.playerNames[this.playerIndex].charAt(i)).append("").toString(), 1, 0,
                                        (i + 1) * 8 + 84, 153, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            // The caret sits one slot past the last character, or on the last slot
                            // once the name holds 8.
                            if (this.stateVars[0] != 1 && length != 8) {
                                drawText("_", 1, 0, (length + 1) * 8 + 84, 159, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                drawText("_", 1, 0, length * 8 + 84, 159, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            drawSoftKeyBar(3);
                        }
                        break done;
                    }
                    next = 40;
                    break;
                case 40:
                    System.gc();
                    this.playerNames[this.playerIndex] = this.playerNames[this.playerIndex].trim();
                    // A blank name becomes text 73 followed by the 1-based player number, so
                    // player index 0 gets a name ending in 1.
                    if (this.playerNames[this.playerIndex] == null || this.playerNames[this.playerIndex] == " " || this.playerNames[this.playerIndex].length() == 0) {
                        this.playerNames[this.playerIndex] = new StringBuffer().append(bytesToString(texts[73])).append(this.playerIndex + 1).toString();
                    }
                    // In mode 2, names are taken for players 0 up to the extra count, or for
                    // player 0 alone when that count is zero, since player 1 then skips naming.
                    // Two extra players name players 0, 1 and 2.
                    if ((gameMode & 7) == 2 && (this.playerIndex < (gameMode & 0x18) >> 3 || this.playerIndex == 0 && (gameMode & 0x18) >> 3 == 0)) {
                        this.playerIndex++;
                        next = 35;
                        break;
                    }
                    // Compares the whole gameMode, so only mode 1 with the player-count bits clear
                    // copies player 0's name and character, persists, and goes to state 50.
                    if (gameMode == 1) {
                        careerPlayerName = this.playerNames[0];
                        careerCharacter = this.playerCharacters[0];
                        loadOrSaveRecord(true);
                        next = 50;
                        break;
                    }
                    next = 56;
                    break;
                default:
                    break done;
            }
            state = next;
        }
        // Every pass that reaches here clears needsRedraw. States that need a repaint on entry set
        // it and fall through within the same pass.
        needsRedraw = false;
    }



    /**
     * Runs one frame of the menu states 41 to 55. Each init state sets up and falls through to its
     * per-frame state, and a selectedItem of -1 carries a cancel to the next state.
     */
    private void updateModeMenuStates() {
        switch (state) {
        case 41:
            state = 42;
            selectedItem = 1;
            needsRedraw = true;
            // fall through
        case 42:
            // Confirm (5 or 14) goes on with the item. Back (13) goes on with -1, which state 43
            // reads as cancel.
            if (keyStates[5] < 0 || keyStates[14] < 0) {
                state = 43;
            } else if (keyStates[13] < 0) {
                selectedItem = -1;
                state = 43;
            } else {
                if (keyStates[1] < 0) {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 2;
                    }
                    needsRedraw = true;
                } else if (keyStates[2] < 0) {
                    selectedItem++;
                    if (selectedItem > 2) {
                        selectedItem = 0;
                    }
                    needsRedraw = true;
                }
                if (animating && evenTick) {
                    // pulsing highlight: the colour index runs up to 5 and back down
                    animFrame++;
                    animFrame %= 12;
                    // The index runs 0 to 11 and maps to 0,1,2,3,4,5,5,4,3,2,1,0. For example,
                    // index 7 uses colour 4.
                    graphics.setColor(palette[animFrame < 6 ? animFrame : 11 - animFrame]);
                    graphics.fillRect(58, 170 + selectedItem * 35, 124, 6);
                    drawTextBytes(texts[82 + selectedItem], 0, 0, 120, 170 + selectedItem * 35, Graphics.HCENTER | Graphics.TOP);
                }
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
                    drawSoftKeyBar(3);
                    drawScreenHeader();
                    drawTextBytes(texts[81], 0, 1, 120, 125, Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(palette[animFrame < 6 ? animFrame : 11 - animFrame]);
                    graphics.fillRect(58, 170 + selectedItem * 35, 124, 6);
                    for (int i = 0; i <= 2; i++) {
                        drawTextBytes(texts[82 + i], 0, 0, 120, 170 + i * 35, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            break;

        case 43:
            if (selectedItem == -1) {
                state = 35;
            } else {
                // The three items map to 0, 2 and 4.
                cpuSkill = selectedItem * 2;
                state = 56;
            }
            break;

        case 44:
            selectedItem = 0;
            state = 45;
            needsRedraw = true;
            // fall through
        case 45:
            if (keyStates[1] < 0) {
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 4;
                }
                needsRedraw = true;
            } else if (keyStates[2] < 0) {
                selectedItem++;
                if (selectedItem >= 5) {
                    selectedItem = 0;
                }
                needsRedraw = true;
            } else if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                if (keyStates[13] < 0) {
                    selectedItem = -1;
                    state = 46;
                    break;
                }
            } else if ((achievementBits & 3 << selectedItem * 2) != 0 << selectedItem * 2) {
                if ((achievementBits & 3 << selectedItem * 2) == 1 << selectedItem * 2) {
                    // Clears the item's two bits and writes 2 into them. For item 2 (bits 4 and
                    // 5), 0x10 becomes 0x20 and the other items' fields are left unchanged.
                    achievementBits = (short) (achievementBits & ~(3 << selectedItem * 2) | 2 << selectedItem * 2);
                }
                loadOrSaveRecord(true);
                state = 46;
                break;
            }
            if (animating && evenTick) {
                animFrame++;
                animFrame %= 12;
                graphics.setColor(palette[animFrame < 6 ? animFrame : 11 - animFrame]);
                graphics.fillRect(10, 142 + selectedItem * 18, 220, 4);
                drawTextBytes(texts[104 + selectedItem], 1, 0, 114, 140 + selectedItem * 18, Graphics.HCENTER | Graphics.TOP);
                if ((achievementBits & 3 << selectedItem * 2) == 1 << selectedItem * 2) {
                    renderer.drawSprite(215, 140 + selectedItem * 18, sprites[0], 5, 10, 0);
                }
                drawSoftKeyBar(7);
            }
            if (needsRedraw) {
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
                graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
                drawScreenHeader();
                graphics.setColor(0xffffff);
                graphics.setClip(55, 50, 131, 86);
                graphics.drawRect(55, 50, 130, 85);
                // Runs only for i = 1 and i = 9, drawing at y 134 and 126.
                for (int i = 1; i < 10; i += 8) {
                    renderer.drawSprite(56, 135 - i, sprites[0], 5, 13, 0);
                    renderer.drawSprite(109, 135 - i, sprites[0], 5, 13, 0);
                }
                renderer.drawSprite(76, 138 + (selectedItem == 2 ? -5 : 0), sprites[3], 11, 3 + selectedItem, 0);
                if ((achievementBits & 3 << selectedItem * 2) == 0 << selectedItem * 2) {
                    renderer.drawSprite(59, 138, sprites[0], 5, 0, 0);
                } else if ((achievementBits & 3 << selectedItem * 2) == 3 << selectedItem * 2) {
                    renderer.drawSprite(31, 82, sprites[0], 5, 1, 0);
                }
                graphics.setClip(0, 0, 240, 298);
                for (int i = 0; i < 5; i++) {
                    if ((achievementBits & 3 << i * 2) == 1 << i * 2) {
                        renderer.drawSprite(215, 140 + i * 18, sprites[0], 5, 10, 0);
                    }
                    drawTextBytes(texts[104 + i], 1, 0, 114, 140 + i * 18, Graphics.HCENTER | Graphics.TOP);
                }
                drawText((new StringBuffer()).append(formatPrice(coinMilestones[selectedItem])).append(" ").append(bytesToString(texts[109])).toString(), 1, 0, 120, 233, Graphics.HCENTER | Graphics.TOP);
                drawText((new StringBuffer()).append(bytesToString(texts[110])).append(formatPrice(coins)).toString(), 1, 0, 120, 248, Graphics.HCENTER | Graphics.TOP);
                setTickerText((achievementBits & 3 << selectedItem * 2) == 0 << selectedItem * 2 ? 116 : 111 + selectedItem, true);
                drawSoftKeyBar(7);
            }
            break;

        case 46:
            if (selectedItem < 0) {
                selectedItem = 2;
                state = 47;
            } else {
                // Bits 8 to 11 of gameMode hold the chosen item. Item 3 gives gameMode & 0xf0ff | 0x300.
                gameMode = gameMode & 0xf0ff | (selectedItem & 15) << 8;
                playerBalls[0] = 5;
                playerCharacters[0] = 0;
                state = 56;
            }
            break;

        case 47:
            // Only four entries exist on this menu, so a leftover index resets to the first.
            if (selectedItem < 0 || selectedItem >= 4) {
                selectedItem = 0;
            }
            state = 48;
            needsRedraw = true;
            // fall through
        case 48:
            if (needsRedraw) {
                handleMenuInput(4, 93, 98, 21, true);
            }
            // Kept so the hint image loads only when the cursor moves onto a locked entry, not on
            // every frame.
            int previousItem = selectedItem;
            // Entry 1 needs flag 0x1000, and entry 2 needs item 0's field to be nonzero.
            if (handleMenuInput(4, 93, 98, 21, false) && (selectedItem != 1 || (achievementBits & 0x1000) != 0)
                    && (selectedItem != 2 || (achievementBits & 3) != 0)) {
                state = 49;
            }
            if ((achievementBits & 3) == 0) {
                drawMenuRowIcon(2, 0);
                if (previousItem != selectedItem && selectedItem == 2) {
                    setTickerText(103, true);
                }
            } else if ((achievementBits & 3) == 1 || (achievementBits & 0xc) == 4 || (achievementBits & 0x30) == 16
                    || (achievementBits & 0xc0) == 64 || (achievementBits & 0x300) == 256) {
                drawMenuRowIcon(2, 10);
            }
            if ((achievementBits & 0x1000) == 0) {
                drawMenuRowIcon(1, 0);
                if (previousItem != selectedItem && selectedItem == 1) {
                    setTickerText(102, true);
                }
            } else if ((achievementBits & 0x2000) != 8192) {
                drawMenuRowIcon(1, 10);
            }
            drawCornerLogo();
            break;

        case 49:
            if (selectedItem < 0) {
                selectedItem = 0;
                skipMenuIntro = true;
                state = 13;
            } else {
                playerIndex = 0;
                // Entry 3 leaves gameMode at -1, while the other entries overwrite it.
                gameMode = -1;
                switch (selectedItem) {
                case 0:
                    state = 50;
                    gameMode = 1;
                    break;

                case 3:
                    state = 19;
                    break;

                case 2:
                    gameMode = 3;
                    state = 44;
                    GloftMNBO.playSound(0, 1, 100, 1);
                    break;

                case 1:
                    gameMode = 2;
                    state = 53;
                    GloftMNBO.playSound(0, 1, 100, 1);
                    // The flag is set and saved only the first time, so later visits do not write
                    // the save again.
                    if ((achievementBits & 0x2000) != 8192) {
                        achievementBits = (short) (achievementBits | 0x2000);
                        loadOrSaveRecord(true);
                    }
                    break;
                }
            }
            break;

        case 50:
            // Without a chosen name and index, the screen falls back to state 35.
            if (careerPlayerName != "UNASSIGNED" && careerCharacter != -1) {
                playerCharacters[0] = careerCharacter;
                playerNames[0] = careerPlayerName;
                playerBalls[0] = 5;
                stateVars[2] = 0;
                stateVars[3] = 0;
                stateVars[4] = 0;
                stateVars[5] = 0;
                stateVars[6] = -1;
                deadline = 0L;
                // Finds the last level in the unbroken run of nonzero entries starting at
                // levelRatings[1]. If [1..3] are nonzero and [4] is 0, the result is 3. The bound 9
                // keeps levelRatings[10] from being read.
                while (stateVars[4] < 9 && levelRatings[stateVars[4] + 1] != 0) {
                    stateVars[4]++;
                }
                // A full run whose level 9 entry is at least 4 opens on the end level 10.
                // Otherwise the view starts one or two levels back, clamped to 0. The speed of 4
                // then scrolls it forward onto the target.
                if (stateVars[4] == 9 && levelRatings[9] >= 4) {
                    stateVars[4]++;
                } else if (stateVars[4] >= 1) {
                    if ((gameMode & 7) != 4 && levelRatings[stateVars[4] - 1] < 4) {
                        stateVars[4] -= 2;
                    } else {
                        stateVars[4] -= 1;
                    }
                    stateVars[4] = Math.max(0, stateVars[4]);
                    stateVars[3] = 4;
                }
                // The scroll offset is 52 pixels per level, so level 3 starts at 156.
                stateVars[2] = stateVars[4] * 52;
                // && binds tighter than ||. The message shows for mode 1 with a running bonus
                // timer, for mode 4, or for a pending bonus, and each case clears both bonus
                // values.
                if ((gameMode & 7) == 1 && frameNumber > 0 || (gameMode & 7) == 4 || forcedWin) {
                    stateVars[6] = 121;
                    deadline = currentTime + 2500L;
                    frameNumber = 0;
                    forcedWin = false;
                }
                renderer.sprite = sprites[5];
                renderer.setAnimation(0);
                renderer.setFrame(0);
                stateVars[0] = renderer.frameWidth;
                stateVars[1] = renderer.frameHeight;
                loadTextTable(1);
                setTickerText(110, false);
                needsRedraw = true;
                state = 51;
            } else {
                state = 35;
                break;
            }
            // fall through
        case 51:
            if (stateVars[6] < 0) {

                if (keyStates[13] < 0) {
                    nextState = 50;
                    state = 29;
                    gameMode = 0;
                    // Returning here skips the needsRedraw reset at the end of the method, so a
                    // pending redraw survives into state 29. Setting nextState to 50 makes the
                    // level screen rebuild from scratch when it is entered again.
                    return;
                }

                if (keyStates[1] > 0) {

                    // Scrolling forward is allowed only into a level whose entry is nonzero. From
                    // level 9 it is allowed only into level 10 when levelRatings[9] is exactly 4.
                    if (stateVars[4] < 9 && levelRatings[stateVars[4] + 1] != 0) {
                        stateVars[3] = 4;

                    } else if (stateVars[4] == 9 && levelRatings[stateVars[4]] == 4) {
                        stateVars[3] = 4;

                    } else {

                        stateVars[3] = 0;

                    }

                } else if (keyStates[2] > 0) {

                    if (stateVars[4] > 0) {
                        stateVars[3] = -4;
                    }

                } else if ((keyStates[5] < 0 || keyStates[14] < 0) && stateVars[3] == 0) {

                    if (stateVars[4] == 0) {
                        levelRatings[stateVars[4]] = 3;
                    } else if (stateVars[4] != 10) {

                        if ((stateVars[4] & 1) == 0) {

                            if (levelRatings[stateVars[4]] > 1) {
                                gameMode = 4;
                                // Bits 8 to 11 of gameMode hold the index of this even level. Level 6
                                // stores (6 - 2) / 2 = 2.
                                gameMode = gameMode & 0xf0ff | ((stateVars[4] - 2) / 2 & 0xF) << 8;
                                state = 52;
                                break;
                            }

                        } else {

                            needsRedraw = true;
                            stateVars[7] = 0;

                            if (stateVars[4] == 5) {

                                // Levels 5 and 7 are also gated by unlockStates. A value of 0
                                // refuses with message 123, 1 can be bought, and 2 is already
                                // owned.
                                if (unlockStates[characterBalls[3]] == 0) {
                                    stateVars[6] = 123;
                                    deadline = currentTime + 2500L;
                                    stateVars[7] = -1;

                                } else if (unlockStates[characterBalls[3]] == 1) {

                                    // The unlock needs enough coins for the unlock price plus this
                                    // level's fee, but only the price is taken here. At level 5,
                                    // characterBalls[3] is 7, so the check is 0x1388 + 0x4E20 =
                                    // 0x61A8.
                                    if (coins >= ballPrices[characterBalls[3]] + levelFees[stateVars[4]]) {
                                        coins -= ballPrices[characterBalls[3]];
                                        unlockStates[characterBalls[3]] = 2;
                                        loadOrSaveRecord(true);
                                        stateVars[6] = 119;
                                        deadline = currentTime + 2500L;
                                        GloftMNBO.playSound(7, 1, 100, 0);
                                    } else {
                                        stateVars[6] = 122;
                                        deadline = currentTime + 2500L;
                                        stateVars[7] = -1;
                                    }
                                }
                            } else if (stateVars[4] == 7) {

                                if (unlockStates[characterBalls[4]] == 0) {
                                    stateVars[6] = 123;
                                    deadline = currentTime + 2500L;
                                    stateVars[7] = -1;

                                } else if (unlockStates[characterBalls[4]] == 1) {

                                    if (coins >= ballPrices[characterBalls[4]] + levelFees[stateVars[4]]) {
                                        coins -= ballPrices[characterBalls[4]];
                                        unlockStates[characterBalls[4]] = 2;
                                        loadOrSaveRecord(true);
                                        stateVars[6] = 120;
                                        deadline = currentTime + 2500L;
                                        GloftMNBO.playSound(7, 1, 100, 0);

                                    } else {
                                        stateVars[6] = 122;
                                        deadline = currentTime + 2500L;
                                        stateVars[7] = -1;
                                    }
                                }
                            }
                            // A successful unlock above sets deadline 2500 ms ahead, so this fee
                            // step cannot run on the same press. Unlocking and paying the level
                            // fee take two separate confirms. stateVars[7] of -1 blocks the step
                            // after a refusal.
                            if (levelRatings[stateVars[4]] == 1 && deadline < currentTime && stateVars[7] >= 0) {

                                // An entry of 1 means the fee is still unpaid. Paying raises it to
                                // 2. The fee is 0 at levels 1, 3 would be 0x3A98, and so on,
                                // indexed by level.
                                if (coins >= levelFees[stateVars[4]]) {
                                    levelRatings[stateVars[4]]++;
                                    coins -= levelFees[stateVars[4]];
                                    loadOrSaveRecord(true);
                                } else {
                                    stateVars[6] = 122;
                                    deadline = currentTime + 2500L;
                                    stateVars[7] = -1;
                                }
                            }
                            if (levelRatings[stateVars[4]] > 1 && deadline < currentTime && stateVars[7] >= 0) {
                                gameMode = 1;
                                // Bits 3 and 4 are set to 01 over mode 1, leaving gameMode at 9.
                                gameMode = gameMode & 0xffe7 | 8;
                                state = 52;
                            }
                        }
                    }

                }
            }

            // scroll between levels, 52 pixels per level
            if (stateVars[3] != 0) {

                stateVars[2] += stateVars[3];

                // Backward scrolling stops at level 1 (offset 52), so level 0 is only shown when
                // the screen first opens. 520 is the offset of level 10.
                if (stateVars[2] < 0) {
                    stateVars[2] = 0;
                    stateVars[3] = 0;

                } else if (stateVars[2] < 52 && stateVars[3] < 0) {
                    stateVars[2] = 52;
                    stateVars[3] = 0;

                } else if (stateVars[2] / 52 >= 10) {
                    stateVars[2] = 520;
                    stateVars[3] = 0;
                }
                needsRedraw = true;
                stateVars[5] = 0;
                // The current level follows the scroll on every frame, so key checks above always
                // see the level under the view.
                stateVars[4] = stateVars[2] / 52;
            }

            if (stateVars[6] >= 0 && currentTime > deadline) {
                stateVars[6] = -1;
                needsRedraw = true;
            }

            if (needsRedraw) {

                graphics.setClip(0, 0, 240, 298);
                graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 13);
                drawText((new StringBuffer()).append(bytesToString(texts[32])).append(formatPrice(coins)).toString(), 1, 1, 120, 1, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 13, 240, 245);

                graphics.setColor(0x330062);
                graphics.fillRect(60, 0, 60, 298);
                graphics.setColor(0xd200be);
                graphics.fillRect(58, 0, 2, 298);

                graphics.setColor(0x792bb7);
                graphics.fillRect(120, 0, 60, 298);
                graphics.setColor(0xd200be);
                graphics.fillRect(180, 0, 2, 298);

                graphics.setColor(0xd200be);
                graphics.fillRect(119, 0, 2, 298);

                // Images are chosen only when the view rests exactly on a level, not while it is
                // between two.
                if (stateVars[2] % 52 == 0) {
                    stateVars[3] = 0;
                    stateVars[4] = stateVars[2] / 52;
                    stateVars[5] = stateVars[4] & 1;

                    int hintId = 0;

                    if (stateVars[4] == 0) {
                        hintId = 110;
                    } else if (stateVars[4] >= 10) {
                        hintId = 112;
                    } else if ((stateVars[4] & 1) == 1) {

                        switch (levelRatings[stateVars[4]]) {
                        case 1:
                            if (stateVars[4] == 5) {
                                hintId = (unlockStates[characterBalls[3]] == 0) ? 115 : (
                                    (unlockStates[characterBalls[3]] == 1) ? 113 : 100);
                            } else if (stateVars[4] == 7) {
                                hintId = (unlockStates[characterBalls[4]] == 0) ? 116 : (
                                    (unlockStates[characterBalls[4]] == 1) ? 114 : 101);
                            } else {
                                hintId = 98 + (stateVars[4] - 1) / 2;
                            }
                            break;

                        case 2:
                        case 3:
                            hintId = (stateVars[4] == 1 && playerCharacters[0] == 1) ? 93 : (
                                (stateVars[4] >= 9) ? 111 : 94 + (stateVars[4] - 1) / 2);
                            break;

                        case 4:
                            hintId = 103;
                            break;
                        }
                    } else {

                        switch (levelRatings[stateVars[4]]) {
                        case 2:
                        case 3:
                            hintId = 107;
                            break;

                        case 4:
                        case 5:
                            hintId = 108;
                            break;

                        case 6:
                            hintId = 109;
                            break;
                        }
                    }

                    setTickerText(hintId, false);
                }

                int i = 0;
                for (i = 0; i <= 10; i++) {
                    // levelOffset is level i's distance from the current scroll. The level at the current
                    // offset draws at levelOffset = 0.
                    int levelOffset = -52 * i + stateVars[2];

                    if (i == 0) {
                        graphics.setColor(0x330062);
                        graphics.fillRect(121, 139 + levelOffset, 59, 20);
                        renderer.drawSprite(134, 139 + levelOffset, sprites[0], 5, 7, 0);
                    } else if (i == 10) {
                        graphics.setColor(0x330062);
                        graphics.fillRect(121, 139 + levelOffset, 59, 20);
                        renderer.drawSprite(131, 139 + levelOffset, sprites[0], 5, 8, 0);

                        if (i == stateVars[4]) {
                            graphics.setColor(0x991199);
                            graphics.fillRect(0, 50 + levelOffset, 240, 15);
                            drawTextBytes(texts[225], 2, 3, 120, 50 + levelOffset, Graphics.HCENTER | Graphics.TOP);
                        }
                    } else if ((i & 1) == 0) {

                        graphics.setColor(0x330062);
                        graphics.fillRect(121, 139 + levelOffset, 59, 20);
                        switch (levelRatings[i]) {
                        case 1:
                            renderer.drawSprite(121, 139 + levelOffset, sprites[0], 5, 3, 0);
                            renderer.drawSprite(121, 155 + levelOffset, sprites[0], 5, 0, 0);
                            break;

                        case 2:
                            renderer.drawSprite(121, 139 + levelOffset, sprites[0], 5, 3, 0);
                            break;

                        case 4:
                            renderer.drawSprite(121, 139 + levelOffset, sprites[0], 5, 6, 0);
                            break;

                        case 5:
                            renderer.drawSprite(121, 139 + levelOffset, sprites[0], 5, 5, 0);
                            break;

                        case 6:
                            renderer.drawSprite(121, 139 + levelOffset, sprites[0], 5, 4, 0);
                            break;
                        }
                    } else {

                        int opponent = i >> 1;

                        if (opponent == 0) {
                            // This picks the same character index as state 52 does. Level 1 maps
                            // to 0 or 1 depending on the chosen index, and a higher odd level maps
                            // to level / 2 + 1, so level 5 gives 3.
                            opponent = (careerCharacter != 0) ? 0 : 1;
                        } else {
                            opponent++;
                        }

                        if (i == stateVars[4] && stateVars[3] == 0) {
                            graphics.setColor(0x97058e);
                            graphics.drawRect(38, 149 - stateVars[1] / 2 - 16, 163, stateVars[1] + 8 + 32 - 1);
                            graphics.setColor(0xd200be);
                            graphics.fillRect(39, (149 - stateVars[1] / 2 - 16) + 1, 162,
                                (stateVars[1] + 8 + 32) - 2);

                            renderer.drawSprite(84, 100, sprites[1], 10, 17, 0);
                            renderer.drawSprite(84, 208, sprites[1], 10, 18, 0);
                            graphics.setColor(0);
                            graphics.drawLine(37, (149 - stateVars[1] / 2 - 16) + 6, 37,
                                (149 - stateVars[1] / 2 - 16 + stateVars[1] + 8 + 32) - 0);
                            graphics.drawLine(38, (149 - stateVars[1] / 2 - 16 + stateVars[1] + 8 + 32) - 0, 196,
                                (149 - stateVars[1] / 2 - 16 + stateVars[1] + 8 + 32) - 0);

                            renderer.drawSprite(120, 149, sprites[0], 5, 12, 0);
                            renderer.drawSprite(180 - stateVars[0], 149 - stateVars[1] / 2 + levelOffset, sprites[5], 14, opponent + 0,
                                0);

                            drawTextBytes(texts[158 + opponent], 1, 0, 180 - stateVars[0] / 2,
                                149 + stateVars[1] / 2 + 3, Graphics.HCENTER | Graphics.TOP);
                        } else {

                            renderer.drawSprite(84, 100, sprites[1], 10, 17, 0);
                            renderer.drawSprite(84, 208, sprites[1], 10, 18, 0);

                            if (levelRatings[i] == 0) {
                                renderer.drawSprite(150 - stateVars[0] / 2, 149 - stateVars[1] / 2 + levelOffset, sprites[0], 5,
                                    11, 0);

                            } else {

                                renderer.drawSprite(150 - stateVars[0] / 2, 149 - stateVars[1] / 2 + levelOffset, sprites[5], 14,
                                    opponent + 0, 0);
                            }

                            if (levelRatings[i] == 4) {

                                renderer.drawSprite(150 - stateVars[0] / 2, 149 - stateVars[1] / 2 + levelOffset, sprites[0], 5, 1,
                                    0);
                            }
                        }

                        drawSoftKeyBar(3);
                    }
                }
                // The ternary covers only the x position: 60 on odd levels, otherwise 90 minus
                // half the sprite width.
                renderer.drawSprite((stateVars[5] != 0) ? 60 : 90 - stateVars[0] / 2, 149 - stateVars[1] / 2,
                    sprites[5], 14, careerCharacter + 0, 0);

                if (stateVars[5] == 1 && stateVars[3] == 0) {
                    drawText(careerPlayerName, 1, 0, 120 + stateVars[0] / 2 - 60,
                        149 + stateVars[1] / 2 + 3, Graphics.HCENTER | Graphics.TOP);
                }

                if (stateVars[6] < 0) {

                    drawTextBytes(texts[3], 0, 0, 235, 275, Graphics.RIGHT | Graphics.TOP);
                    if (stateVars[4] < 10) {
                        drawTextBytes(texts[2], 0, 0, 5, 275, Graphics.LEFT | Graphics.TOP);
                    }
                } else {

                    graphics.setColor(0);
                    graphics.fillRect(0, 109, 240, 80);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(-1, 109, 242, 80);

                    drawTextBytes(wrapText(texts[stateVars[6]], 0, 224, 64), 0, 0, 120, 149, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            // The bottom strip is redrawn on every frame, outside the needsRedraw block, so the
            // slide keeps moving.
            graphics.setClip(0, 254, 240, 44);
            graphics.setColor(0);

            graphics.fillRect(0, 254, 240, 44);
            drawTicker(0, 256, 240, 42, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xfe21e2);
            graphics.drawLine(0, 254, 240, 254);
            drawSoftKeyBar(3);
            break;

        case 52:
            state = 56;
            if ((gameMode & 7) != 4) {
                // Character index for the level, using the same mapping as the drawing code.
                // Levels 5 and 7 also copy it into playerBalls[0].
                playerCharacters[1] = (stateVars[4] - 1) / 2;
                cpuSkill = playerCharacters[1];
                if (playerCharacters[1] == 0) {
                    playerCharacters[1] = playerCharacters[0] == 0 ? 1 : 0;
                } else {
                    playerCharacters[1]++;
                }
                playerBalls[1] = characterBalls[playerCharacters[1]];
                if (stateVars[4] == 5 || stateVars[4] == 7) {
                    playerBalls[0] = playerBalls[1];
                }
            }
            break;

        case 53:
            selectedItem = 0;
            handleMenuInput(4, 85, 89, 94, true);
            state = 54;
            break;

        case 54:
            if (needsRedraw) {
                handleMenuInput(4, 85, 89, 94, true);
            }
            if (handleMenuInput(4, 85, 89, 94, false)) {
                state = 55;
            }
            drawCornerLogo();
            break;

        case 55:
            if (selectedItem < 0) {
                selectedItem = 0;
                state = 47;
            } else {
                playerIndex = 0;
                gameMode = 2;
                // Low bits hold 2, and bits 3 and 4 hold the chosen item masked to 0 to 3.
                gameMode = gameMode & 0xffe7 | (selectedItem & 3) << 3;
                state = 35;
            }
            break;
        }
        // Every state that ends with break clears the redraw request here. A state that wants one
        // on its next frame must fall through or be re-entered.
        needsRedraw = false;
    }

	
	
	
	
	
	
	
	
	
	
	
	
	
	private void updateVenueAndIntroStates() {
        switch (state) {
            case 56:
                frameCount = 1;
                setTickerText(-1, false);
                GloftMNBO.prepareLoading();
                int previousVariant = venueIndex;
                // The low three bits of gameMode select the mode. Mode 0, or mode 2 with a nonzero
                // value in bits 3-4, picks the variant at random; other modes derive it from
                // playerCharacters or from bits 8-11.
                if ((gameMode & 0x7) != 0 && ((gameMode & 0x7) != 2 || ((gameMode & 0x18) >> 3) <= 0)) {
                    switch (gameMode & 0x7) {
                        case 1:
                        case 2:
                            venueIndex = (playerCharacters[1] == 2 || playerCharacters[1] == 5) ? 0 : 1;
                            break;
                        case 3:
                            venueIndex = ((gameMode & 0xf00) >> 8 == 0 || (gameMode & 0xf00) >> 8 == 3 || (gameMode & 0xf00) >> 8 == 1) ? 1 : 0;
                            break;
                        case 4:
                            venueIndex = ((gameMode & 0xf00) >> 8 == 0 || (gameMode & 0xf00) >> 8 == 4) ? 0 : 1;
                            break;
                    }
                } else {
                    venueIndex = GloftMNBO.randomInt(0, 2);
                }
                // Images 12, 7 and 6 belong to one variant, so they are dropped only when the
                // variant changes and are then reloaded in state 58.
                if (venueIndex != previousVariant) {
                    images[12] = null;
                    images[7] = null;
                    images[6] = null;
                }
                state = 58;
                break;
            case 57:
                stateVars[1] = nextState;
                frameCount = -8;
                state = 58;
                setTickerText(-1, false);
                GloftMNBO.prepareReload();
                break;
            case 58:
                // One loading step per frame; negative steps unload, positive steps load
                switch (frameCount) {
                    case -8:
                        images[8] = null;
                        break;
                    case -7:
                        sprites[4] = null;
                        break;
                    case -6:
                        images[12] = null;
                        break;
                    case -5:
                        images[7] = null;
                        break;
                    case -4:
                        images[6] = null;
                        break;
                    case -3:
                        if (GloftMNBO.loadPakImage("/INIT.pak", 4, 1, 0) < 0) {
                            return;
                        }
                        break;
                    case -2:
                    case 8:
                        break;
                    case -1:
                        setLocale(localeCodes[languageIndex]);
                        loadTextTable(0);
                        break;
                    case 1:
                        setLocale(localeCodes[languageIndex]);
                        loadTextTable(1);
                        break;
                    case 2:
                        if (venueIndex == 0) {
                            laneSideColor = 7867907;
                            backdropAnims = venue0BackdropAnims;
                        } else {
                            laneSideColor = 1128764;
                            backdropAnims = venue1BackdropAnims;
                        }
                        if ((gameMode & 0x7) == 4) {
                            introScript = trickIntroScript;
                        } else if ((gameMode & 0x7) == 2 || (gameMode & 0x7) == 1) {
                            introScript = matchIntroScript;
                        } else if ((gameMode & 0x7) == 3) {
                            introScript = challengeIntroScript;
                        } else if (venueIndex == 0) {
                            introScript = venue0IntroScript;
                        } else {
                            introScript = venue1IntroScript;
                        }
                        break;
                    case 3:
                        images[4] = null;
                        break;
                    case 4:
                        // Pack indices step by 3 per variant: each variant owns three consecutive
                        // entries, used by steps 5 to 7.
                        if (GloftMNBO.loadPakImage("/DATA2.pak", 6, 0, 0 + venueIndex) < 0) {
                            return;
                        }
                        break;
                    case 5:
                        if (GloftMNBO.loadPakImage("/DATA2.pak", 7, 1 + venueIndex * 3, 0) < 0) {
                            return;
                        }
                        break;
                    case 6:
                        if (GloftMNBO.loadPakImage("/DATA2.pak", 12, 2 + venueIndex * 3, 0) < 0) {
                            return;
                        }
                        break;
                    case 7:
                        if (sprites[4] != null) {
                            sprites[4] = null;
                        }
                        sprites[4] = new SpriteFrame();
                        if (!sprites[4].load("/DATA2.pak", 3 + venueIndex * 3)) {
                            return;
                        }
                        break;
                    default:
                        state = 59;
                        return;
                }
                if (frameCount > 0) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    graphics.setColor(0xfe21e2);
                    graphics.fillRect(48, 86, 192, 5);
                    // Text entries come in pairs per variant, at 239 and 240 for variant 0 and at
                    // 241 and 242 for variant 1.
                    drawTextBytes(texts[239 + venueIndex * 2], 0, 0, 72, 81, Graphics.LEFT | Graphics.TOP);
                    drawTextBytes(texts[240 + venueIndex * 2], 0, 0, 102, 93, Graphics.LEFT | Graphics.TOP);
                    renderer.drawSprite(41, 85, sprites[0], 5, 9, 0);
                    // Shrinks from 224 at step 1 to 32 at step 7, then to 0 at step 8.
                    drawProgressBar((8 - frameCount) * 256 / 8, true, false);
                } else if (frameCount < 0) {
                    // Runs from 227 at step -8 down to 28 at step -1.
                    drawProgressBar(-frameCount * 256 / 9, true, true);
                }
                // A failed pack or sprite load returns before this increment, so the same step is
                // retried next frame; those early returns also skip clearing needsRedraw.
                frameCount++;
                break;
            case 59:
                // A positive frameCount means the load ran from state 56, so the intro follows.
                // Otherwise the state saved in stateVars[1] by case 57 is restored.
                state = (frameCount > 0) ? 60 : ((byte) stateVars[1]);
                // Runs once after a load or unload sequence so the dropped images and sprites can
                // be reclaimed.
                System.gc();
                break;
            case 60:
                introScriptPos = 0;
                stateVars[1] = 0;
                stateVars[9] = -1;
                configureView(0);
                laneBottomY = 254;
                offsetX = 0;
                scrollY = -10;
                aim = 0;
                altitude = 0;
                excitement = 10;
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 298);
                playerIndex = 0;
                GloftMNBO.playSound(4, 1, 100, 0);
                setTickerText(20, false);
                state = 61;
            // Case 60 has no break, so the one-time setup falls straight into the first frame of
            // state 61.
            case 61:
                // Before leaving for state 87, nextState records 61 so the intro can be resumed.
                if (keyStates[14] < 0 || pauseRequested) {
                    nextState = state;
                    state = 87;
                    return;
                }
                // A negative keyStates[5] skips the rest of the intro and moves on to state 62.
                if (keyStates[5] >= 0) {
                    // Run the intro script: stateVars[1] holds the opcode still in progress, else the next one is read
                    switch (stateVars[1] == 0 ? introScript[introScriptPos++] : stateVars[1]) {
                        // Opcode 1 reads four operands into offsetX, scrollY, aim and altitude, in
                        // that order.
                        case 1:
                            offsetX = introScript[introScriptPos++];
                            scrollY = introScript[introScriptPos++];
                            aim = introScript[introScriptPos++];
                            altitude = introScript[introScriptPos++];
                            stateVars[1] = 0;
                            break;
                        // Opcode 2 reads one duration on first entry, then keeps stateVars[1] at 2
                        // until currentTime passes deadline.
                        case 2:
                            if (stateVars[1] == 0) {
                                stateVars[1] = 2;
                                deadline = currentTime + introScript[introScriptPos++];
                                break;
                            }
                            if (currentTime > deadline) {
                                stateVars[1] = 0;
                            }
                            break;
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                            break;
                        // Opcode 6 reads seven operands on first entry: six path values and a
                        // frame count in stateVars[8]. Each later frame moves the camera along the
                        // path.
                        case 6:
                            if (stateVars[1] == 0) {
                                stateVars[1] = 6;
                                stateVars[2] = introScript[introScriptPos++];
                                stateVars[3] = introScript[introScriptPos++];
                                stateVars[4] = introScript[introScriptPos++];
                                stateVars[5] = introScript[introScriptPos++];
                                stateVars[6] = introScript[introScriptPos++];
                                stateVars[7] = introScript[introScriptPos++];
                                stateVars[8] = introScript[introScriptPos++];
                                stateVars[12] = 0;
                                break;
                            }
                            stateVars[12]++;
                            // The last argument runs from 0 to 64. For example, with stateVars[8] =
                            // 16, frame 4 passes 4 * 64 / 16 = 16.
                            GloftMNBO.interpolatePath(stateVars[2], stateVars[3], stateVars[4], stateVars[5], stateVars[6], stateVars[7], stateVars[12] * 64 / stateVars[8]);
                            if (stateVars[12] >= stateVars[8]) {
                                stateVars[1] = 0;
                            }
                            aim = GloftMNBO.pathX;
                            altitude = GloftMNBO.pathY;
                            break;
                        // Opcode 7 reads a caption id into stateVars[9] plus two further values. A
                        // negative caption id, as set in state 60, draws no caption.
                        case 7:
                            stateVars[1] = 0;
                            stateVars[9] = introScript[introScriptPos++];
                            stateVars[10] = introScript[introScriptPos++];
                            stateVars[11] = introScript[introScriptPos++];
                            break;
                        default:
                            stateVars[1] = 0;
                            state = 62;
                            break;
                    }
                    graphics.setClip(0, 0, 240, 298);
                    drawLane(aim, altitude - 50, 1);
                    drawBackdrop(true);
                    graphics.setColor(0);
                    // Blanks the 44-pixel band from y = 254, the same value given to laneBottomY in
                    // state 60, as the caption area.
                    graphics.fillRect(0, 254, 240, 44);
                    if (stateVars[9] >= 0) {
                        drawTextById(stateVars[9], 0, 6, true);
                    }
                    drawText("MENU", 1, 0, 3, 288, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                state = 62;
                break;
            case 62:
                resetMatch();
                if ((gameMode & 0x7) == 4) {
                    state = 63;
                    break;
                } else if ((gameMode & 0x7) == 3) {
                    state = 64;
                    chooseChallengeRack((gameMode & 0xf00) >> 8, 0);
                    break;
                } else {
                    state = 64;
                }
                break;
            case 63:
                trickLevel = (gameMode & 0xf00) >> 8;
                switch (trickLevel) {
                    case 0:
                        trickData = trickCourses0;
                        break;
                    case 1:
                        trickData = trickCourses1;
                        break;
                    case 2:
                        trickData = trickCourses2;
                        break;
                    case 3:
                        trickData = trickCourses3;
                        break;
                }
                // trickOffset is the start of a randomly chosen block a quarter of the table long.
                // The block's first entry is a count n, and the bound for targetSpot is read just
                // past n pairs, at trickOffset + 2n + 1.
                trickOffset = GloftMNBO.randomInt(0, 4) * (trickData.length / 4);
                targetSpot = GloftMNBO.randomInt(0, trickData[trickOffset + 2 * trickData[trickOffset + 0] + 1]);
                state = 64;
                break;
        }
        needsRedraw = false;
    }


    private void updatePlayerRollStates() {
        switch (state) {
            // set up the pins for a new roll
            case 64:
                stateVars[1] = 0;
                stateVars[2] = 0;
                stateVars[4] = 0;
                stateVars[3] = 0;
                // Later rolls in modes 0, 3 and 4 keep the ball image already in slot 8. In the
                // other modes it is reloaded, because slot 8 is loaded from
                // playerBalls[playerIndex].
                if (rollIndex > 0 && ((gameMode & 7) == 0 || (gameMode & 7) == 4 || (gameMode & 7) == 3)) {
                    stateVars[3] = 1;
                }
                resetObjects();
                configureView(0);
                aim = 0;
                altitude = 0;
                laneBottomY = 254;
                offsetX = 0;
                scrollY = -10;
                chooseNextBowler();
                setTickerText(12, false);
                // A plain break inside this block leaves the whole switch with the state chosen
                // here and skips the shared tail below. A break setup runs that tail, and the tail
                // ends by setting state 65, so any state set before a break setup does not survive
                // it.
                setup: {
                    if ((gameMode & 7) == 4) {
                        // Entities 0..10 are all marked with the 0x800 flag, keeping the low byte,
                        // and bits 0..10 of pinMask are cleared. Only bit 9 is then set again.
                        for (int pin = 0; pin < 11; pin++) {
                            pinMask &= ~(1 << pin);
                            objectStates[pin] = objectStates[pin] & 0xff | 0x800;
                        }
                        pinMask |= 0x200;
                        for (int pinEntry = 0; pinEntry < trickData[trickOffset + 0]; pinEntry++) {
                            int pin = pinEntry + 1;
                            drawOrder[pin] = pin;
                            resetEntity(pin);
                            positions[pin * 3] = trickData[trickOffset + 1 + pinEntry * 2] << 6;
                            positions[pin * 3 + 1] = trickData[trickOffset + 1 + pinEntry * 2 + 1] << 6;
                            // The pin's y sets a depth from 0 to 64 across minDist..maxDist.
                            // That depth is rounded onto the nearDepth..farDepth span and then
                            // mapped into nearLift..farLift. For example, depth 32 with a span
                            // of 10 gives (320 + 32) >> 6 = 5. maxDist must differ from
                            // minDist, and farDepth from nearDepth, or these divisions throw.
                            int depth = (trickData[trickOffset + 1 + pinEntry * 2 + 1] - minDist << 6)
                                    / (maxDist - minDist);
                            int scaled = depth * (farDepth - nearDepth) + 32 >> 6;
                            positions[pin * 3 + 2] = 5 * (nearLift + (farLift - nearLift) * scaled / (farDepth - nearDepth));
                        }
                        // trickData holds a count, then x/y pairs for each pin, then one entry
                        // that is skipped, then x/y pairs of start spots. With 3 pins and
                        // targetSpot 0, the spot's x is at index 8 and its y at index 9.
                        int slot = trickData[trickOffset + 0] * 2 + 1 + targetSpot * 2 + 1;
                        drawOrder[10] = 10;
                        resetEntity(10);
                        positions[30] = trickData[trickOffset + slot] << 6;
                        slot++;
                        positions[31] = trickData[trickOffset + slot] << 6;
                        drawOrder[0] = 0;
                        resetEntity(0);
                        if (rollIndex == 0) {
                            stateVars[4] = 1;
                            stateVars[2] = 1;
                        }
                    } else if ((gameMode & 7) == 3) {
                        for (int pin = 1; pin < 11; pin++) {
                            drawOrder[pin] = pin;
                            resetEntity(pin);
                            positions[pin * 3] = pinPositions[(pin - 1) * 2] << 6;
                            positions[pin * 3 + 1] = pinPositions[(pin - 1) * 2 + 1] << 6;
                            // Pin n uses bit n-1 of pinMask. A pin whose bit is 0 gets the 0x800
                            // flag, keeping the low byte of its flags.
                            if ((pinMask >> pin - 1 & 1) == 0) {
                                objectStates[pin] = objectStates[pin] & 0xff | 0x800;
                            }
                        }
                        drawOrder[0] = 0;
                        resetEntity(0);
                        if ((rollIndex & 1) != 0) {
                            if ((gameMode & 0xf00) >> 8 == 2) {
                                state = 66;
                                break;
                            }
                            outcome = 0;
                            state = 85;
                            break setup;
                        }
                        state = 65;
                        if (rollIndex != 0) {
                            if ((gameMode & 0xf00) >> 8 != 0 && (gameMode & 0xf00) >> 8 != 3) {
                                break setup;
                            }
                            stateVars[2] = 1;
                            break setup;
                        }
                        // Challenge types 0 and 3 get four intro pages with the banner on the last
                        // one. Other types get a single page with the banner.
                        if ((gameMode & 0xf00) >> 8 == 0 || (gameMode & 0xf00) >> 8 == 3) {
                            stateVars[2] = 4;
                            stateVars[4] = stateVars[2] - 1;
                            break setup;
                        }
                        stateVars[2] = 1;
                        stateVars[4] = stateVars[2];
                    } else {
                        for (int pin = 1; pin < 11; pin++) {
                            drawOrder[pin] = pin;
                            resetEntity(pin);
                            positions[pin * 3] = pinPositions[(pin - 1) * 2] << 6;
                            positions[pin * 3 + 1] = pinPositions[(pin - 1) * 2 + 1] << 6;
                            if ((pinMask >> pin - 1 & 1) == 0) {
                                objectStates[pin] = objectStates[pin] & 0xff | 0x800;
                            }
                        }
                        drawOrder[0] = 0;
                        resetEntity(0);
                        // Rolls 0..17 belong to frames 1 to 9, two per frame, with the even roll
                        // first. Roll 18 opens frame 10 with intro pages. Rolls 19..22 go straight
                        // to aiming, and after roll 22 the game ends.
                        if (rollIndex > 22) {
                            // Player 1 wins only on forcedWin or when playerTotals[0] >
                            // playerTotals[1]. A tie goes to player 0.
                            outcome = !forcedWin && playerTotals[0] <= playerTotals[1] ? 0 : 1;
                            state = 85;
                            break;
                        }
                        if (rollIndex / 2 < 9) {
                            if ((rollIndex & 1) != 0) {
                                // In mode 1, and in mode 2 when bits 3-4 are zero, player 1's roll
                                // goes to state 74 instead of aiming in state 66.
                                if (playerIndex == 1 && ((gameMode & 7) == 1
                                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                                    state = 74;
                                    break;
                                }
                                state = 66;
                                break;
                            }
                            state = 65;
                        } else {
                            if (rollIndex != 18) {
                                if (playerIndex == 1 && ((gameMode & 7) == 1
                                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                                    state = 74;
                                    break;
                                }
                                state = 66;
                                break;
                            }
                            state = 65;
                        }
                        // The opening offer is made only on the very first roll of player 0, in
                        // mode 2 with bits 3-4 zero, and needs the cost in betAmounts[0].
                        if (rollIndex == 0 && playerIndex == 0 && (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0
                                && coins >= betAmounts[0]) {
                            if (GloftMNBO.randomInt(0, 100) > -1) {
                                selectedItem = 1;
                                betType = 0;
                                introOffer = true;
                                stateVars[2] = 2;
                                stateVars[4] = stateVars[2];
                                setTickerText(262, false);
                            } else {
                                introOffer = false;
                            }
                        } else if (betState == -1 && playerIndex == 0 && rollIndex != 0 && ((gameMode & 7) == 0
                                || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0 || (gameMode & 7) == 1)) {
                            // Later offers need random(0, 100) above 85 and no offer in progress
                            // (betState -1).
                            if (GloftMNBO.randomInt(0, 100) > 85) {
                                betType = -1;
                                // While the opening offer is still open, the coins must also cover
                                // betAmounts[0] on top of the offer's own cost.
                                if (rollIndex <= 18 && strikeRuns[0] <= 0 && coins >= betAmounts[2]
                                        && (!introOffer || coins >= betAmounts[2] + betAmounts[0])) {
                                    betType = GloftMNBO.randomInt(0, 100) < 75 ? 1 : 2;
                                } else if (coins >= betAmounts[1] && (!introOffer || coins >= betAmounts[1] + betAmounts[0])) {
                                    betType = 1;
                                }
                                if (betType >= 0) {
                                    selectedItem = 1;
                                    betState = 0;
                                    stateVars[2] = 1;
                                }
                            }
                        } else if (betState > 0 && betResult >= 0) {
                            stateVars[2] = 1;
                            stateVars[4] = stateVars[2];
                        }
                        if (playerIndex != 0 || rollIndex != 0 || (gameMode & 7) != 1) {
                            break setup;
                        }
                        // The page count comes from lessonPageCounts for the current lesson. A lesson
                        // index of 0 is clamped so it reads the first entry.
                        stateVars[2] = lessonPageCounts[playerCharacters[0]][Math.max(0, playerCharacters[1] - 1)];
                        stateVars[4] = stateVars[2];
                    }
                }
                // The 0x4000 bit is recorded once, so loadOrSaveRecord(true) is not called again on later
                // frames.
                if ((achievementBits & 0x4000) == 0 && ((gameMode & 7) == 0 || (gameMode & 7) == 1) && frameNumber > 0) {
                    achievementBits |= 0x4000;
                    loadOrSaveRecord(true);
                }
                ballAnimation = -1;
                ballFrame = -1;
                deadline = currentTime + 5000L;
                needsRedraw = true;
                // There is no break after this case, so control falls into case 65 and the first
                // intro page is handled in this same call. Cases 66, 68, 70 and 72 fall into the
                // next case the same way.
                state = 65;
            // frame intro pages
            case 65:
                if (keyStates[14] < 0 || pauseRequested) {
                    nextState = state;
                    state = 87;
                    return;
                }
                // The offer page is either page 1 of a pending offer (betState 0) or page 0 of
                // the first roll while the opening offer is open. Keys 1 and 2 toggle selectedItem.
                // Key 5 confirms, and selectedItem 1 drops the offer.
                if (stateVars[1] == 1 && betState == 0
                        || stateVars[1] == 0 && rollIndex == 0 && playerIndex == 0 && introOffer) {
                    setTickerText(betResult >= 0 ? 12 : 262, false);
                    if (keyStates[1] >= 0 && keyStates[2] >= 0) {
                        if (keyStates[5] < 0) {
                            stateVars[1]++;
                            deadline = 0L;
                            if (selectedItem == 1) {
                                betState = -1;
                                betType = -1;
                                if (rollIndex == 0 && introOffer) {
                                    introOffer = false;
                                }
                            } else {
                                setTickerText(12, false);
                            }
                            needsRedraw = true;
                        }
                    } else {
                        selectedItem = selectedItem == 0 ? 1 : 0;
                        needsRedraw = true;
                    }
                    if (animating & evenTick) {
                        animFrame++;
                        animFrame %= 12;
                        needsRedraw = true;
                    }
                } else if (currentTime > deadline || keyStates[5] < 0 || keyStates[3] < 0 || keyStates[4] < 0) {
                    // Pages run while stateVars[1] < stateVars[2]. They advance on the 5 second
                    // deadline or on key 5, 3 or 4. stateVars[4] is the page that shows the player
                    // banner.
                    if (stateVars[1] >= stateVars[2]) {
                        state = playerIndex == 1
                                && ((gameMode & 7) == 1 || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)
                                ? (byte) 74 : (byte) 66;
                        if (stateVars[3] == 0) {
                            images[8] = null;
                            System.gc();
                            if (GloftMNBO.loadBallImage(ballImageData[0], 8, playerBalls[playerIndex]) < 0) {
                                return;
                            }
                        }
                        if (betResult >= 0) {
                            betState = -127;
                        }
                        break;
                    }
                    stateVars[1]++;
                    deadline = currentTime + 5000L;
                    needsRedraw = true;
                }
                if (needsRedraw) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    drawLane(aim, altitude - 50, 1);
                    drawBackdrop(stateVars[1] == 0);
                    if ((gameMode & 7) == 4) {
                        drawTrickCourse(false);
                    } else {
                        drawBallAndPins(false);
                    }
                    if (stateVars[1] == stateVars[4]) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(10031513);
                        graphics.fillRect(0, 139, 240, 15);
                        renderer.drawSprite(30, 131, sprites[5], 14, playerCharacters[playerIndex], 0);
                        setTickerText(-1, false);
                        if ((gameMode & 7) == 4) {
                            drawText(bytesToString(texts[235]) + " " + (attempts + 1), 0, 0, 80, 145, Graphics.LEFT | Graphics.TOP);
                        } else if ((gameMode & 7) == 3 && (gameMode & 0xf00) >> 8 != 2) {
                            drawText(bytesToString(texts[236]) + " " + (frameNumber + 1), 0, 0, 80, 145, Graphics.LEFT | Graphics.TOP);
                        } else if ((gameMode & 7) == 2) {
                            if (playerNames[playerIndex] != null && playerNames[playerIndex] != "UNASSIGNED") {
                                drawText(playerNames[playerIndex], 0, 0, 80, 145, Graphics.LEFT | Graphics.TOP);
                            } else {
                                drawTextBytes(texts[158 + playerCharacters[playerIndex]], 0, 0, 80, 145, Graphics.LEFT | Graphics.TOP);
                            }
                            setTickerString(bytesToString(texts[234]) + " " + (frameNumber + 1), false);
                        } else {
                            drawText(bytesToString(texts[234]) + " " + (frameNumber + 1), 0, 0, 80, 145, Graphics.LEFT | Graphics.TOP);
                            if ((gameMode & 7) != 3 || (gameMode & 0xf00) >> 8 != 2) {
                                if (9 - frameNumber > 0) {
                                    setTickerString((10 - frameNumber) + " " + bytesToString(texts[178]), false);
                                } else {
                                    setTickerText(179, false);
                                }
                            }
                        }
                    } else if ((gameMode & 7) == 3) {
                        if ((gameMode & 0xf00) >> 8 != 0 && (gameMode & 0xf00) >> 8 != 3) {
                            drawTextById(challengeTextBase[(gameMode & 0xf00) >> 8] + 0, 1, 6, true);
                        } else if (stateVars[1] < stateVars[2] - 1) {
                            drawTextById(challengeTextBase[(gameMode & 0xf00) >> 8] + stateVars[1], 1, 6, true);
                        } else {
                            // Each awardTable record is 6 shorts and field 3 is shown here.
                            // frameNumber must stay within the row of challengeAwardRows, and bits
                            // 12-15 within that entry.
                            drawChallengePanel((gameMode & 0xf00) >> 8,
                                    awardTable[challengeAwardRows[(gameMode & 0xf00) >> 8 == 0 ? 0 : 1][frameNumber][(gameMode & 0xf000) >> 12] * 6 + 3],
                                    0, true);
                        }
                    } else if ((gameMode & 7) == 1 && rollIndex == 0 && playerIndex == 0) {
                        // tutorial page index: pages of the earlier lessons plus the current page
                        int pagesBefore = 0;
                        // For example, with playerCharacters[0] = 0 and lesson 3, the earlier lessons
                        // give 3 + 2 = 5 pages. Page 1 of this lesson is then 6, which shows text
                        // 50 + 6.
                        for (int lesson = 0; lesson < playerCharacters[1] - 1; lesson++) {
                            pagesBefore += lessonPageCounts[playerCharacters[0]][lesson];
                        }
                        int page = pagesBefore + stateVars[1];
                        drawTextById((playerCharacters[0] == 0 ? 50 : 64) + page, 1, playerCharacters[(stateVars[1] & 1) == 1 ? 0 : 1],
                                (stateVars[1] & 1) == 1);
                    } else if ((gameMode & 7) == 4) {
                        drawTextById(243, 1, 6, true);
                    } else if (betState != 0 && (rollIndex != 0 || playerIndex != 0 || !introOffer)) {
                        if (betResult >= 0 && betState > 0) {
                            drawBetResult();
                        }
                    } else {
                        drawBetOffer();
                    }
                    drawGameHud();
                } else if (stateVars[3] == 0) {
                    images[8] = null;
                    System.gc();
                    if (GloftMNBO.loadBallImage(ballImageData[0], 8, playerBalls[playerIndex]) < 0) {
                        return;
                    }
                    stateVars[3] = 1;
                }
                break;
            // set up aiming
            case 66:
                restartTicker();
                stateVars[9] = 0;
                forcedWin = false;
                editPins = false;
                strikeCheat = false;
                renderer.sprite = sprites[2];
                renderer.palette = 8;
                renderer.setAnimation(4);
                // stateVars[7] is the last frame of the swap animation that menu 3 plays.
                // stateVars[8] is its current frame.
                stateVars[7] = renderer.getFrameCount() - 1;
                stateVars[8] = 0;
                if ((gameMode & 7) != 4) {
                    quickSort(0, 10);
                }
                laneBottomY = 254;
                offsetX = 0;
                scrollY = -10;
                stateVars[0] = 0;
                stateVars[3] = 0;
                setTickerText(169, true);
                if (betState > 0) {
                    if (betResult >= 0) {
                        stateVars[3] = 4;
                        setTickerText(12, false);
                    }
                } else if (betState == -1 && (rollIndex & 1) == 1 && coins >= betAmounts[3]
                        && (!introOffer || coins >= betAmounts[3] + betAmounts[0])
                        && ((gameMode & 7) == 0 || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0
                        || (gameMode & 7) == 1) && tryOfferLeaveBet()) {
                    stateVars[3] = 5;
                    selectedItem = 1;
                    setTickerText(12, false);
                }
                // stateVars[5] is the ball selected in the shop and stateVars[6] the ball whose
                // image is in slot 8.
                stateVars[5] = playerBalls[playerIndex];
                stateVars[6] = stateVars[5];
                ballAnimation = -1;
                ballFrame = -1;
                needsRedraw = true;
                state = 67;
            // aiming and the pre-roll menus
            case 67:
                // A pause request is held back while the bonus offer (menu 5) is open. The pause
                // key still pauses.
                if (keyStates[14] >= 0 && (!pauseRequested || stateVars[3] == 5)) {
                    stateVars[2] = 1;
                    // stateVars[3] selects the menu: 0 aim, 1 score list, 2 ball shop, 3 ball swap
                    // animation, 4 bonus result, 5 bonus offer.
                    switch (stateVars[3]) {
                        case 0:
                            handlePointer();
                            needsRedraw = true;
                            if (editPins) {
                                // each key toggles one pin
                                if (keyStates[6] < 0) {
                                    pinMask ^= 0x1;
                                } else if (keyStates[7] < 0) {
                                    pinMask ^= 0x2;
                                } else if (keyStates[1] < 0) {
                                    pinMask ^= 0x4;
                                } else if (keyStates[8] < 0) {
                                    pinMask ^= 0x8;
                                } else if (keyStates[3] < 0) {
                                    pinMask ^= 0x10;
                                } else if (keyStates[5] < 0) {
                                    pinMask ^= 0x20;
                                } else if (keyStates[4] < 0) {
                                    pinMask ^= 0x40;
                                } else if (keyStates[9] < 0) {
                                    pinMask ^= 0x80;
                                } else if (keyStates[2] < 0) {
                                    pinMask ^= 0x100;
                                } else if (keyStates[10] < 0) {
                                    pinMask ^= 0x200;
                                } else if (keyStates[12] < 0) {
                                    pinMask = pinMask != 0 ? 0 : 1023;
                                } else if (keyStates[11] < 0) {
                                    editPins = false;
                                    stateVars[9] = 0;
                                    for (int pin = 1; pin < 11; pin++) {
                                        drawOrder[pin] = pin;
                                        positions[pin * 3] = pinPositions[(pin - 1) * 2] << 6;
                                        positions[pin * 3 + 1] = pinPositions[(pin - 1) * 2 + 1] << 6;
                                        positions[pin * 3 + 2] = 0;
                                        velocities[pin * 3] = 0;
                                        velocities[pin * 3 + 1] = 0;
                                        velocities[pin * 3 + 2] = 0;
                                        objectStates[pin] = 0;
                                        if ((pinMask >> pin - 1 & 1) == 0) {
                                            objectStates[pin] = objectStates[pin] & 0xff | 0x800;
                                        }
                                    }
                                }
                                break;
                            }
                            // stateVars[9] counts the steps of a hidden key sequence
                            if (keyStates[5] < 0) {
                                if (stateVars[9] != 1) {
                                    if (stateVars[9] == 3) {
                                        forcedWin = true;
                                        outcome = 1;
                                        scoreGain = 10;
                                        pinMask = 0;
                                        if ((gameMode & 7) == 3) {
                                            // In mode 3 the forced win also moves frameNumber to
                                            // 5.
                                            frameNumber = 5;
                                        }
                                        state = 85;
                                        return;
                                    }
                                    stateVars[9] = 0;
                                    state = 68;
                                    return;
                                }
                                stateVars[9]++;
                            } else if (keyStates[8] < 0) {
                                if (stateVars[9] != 2) {
                                    stateVars[9] = 0;
                                    if ((gameMode & 7) != 4 && (gameMode & 7) != 3) {
                                        // The score list opens on the current player, scrolled to
                                        // frameNumber - 2.
                                        stateVars[4] = frameNumber - 2;
                                        stateVars[10] = playerIndex;
                                        stateVars[3] = 1;
                                        setTickerText(173, false);
                                    }
                                } else {
                                    stateVars[9]++;
                                }
                            } else if (keyStates[9] < 0) {
                                stateVars[9] = stateVars[9] == 0 ? 1 : 0;
                            } else if (keyStates[7] < 0) {
                                if (stateVars[9] != 3) {
                                    stateVars[9] = 0;
                                    // The ball shop is not offered in mode 2, nor in mode 1
                                    // lessons 3 and 4.
                                    if ((gameMode & 7) != 2
                                            && ((gameMode & 7) != 1 || playerCharacters[1] != 3 && playerCharacters[1] != 4)) {
                                        stateVars[3] = 2;
                                        setTickerText(165, true);
                                        stateVars[5] = playerBalls[playerIndex];
                                        stateVars[6] = stateVars[5];
                                    }
                                } else {
                                    strikeCheat = true;
                                    stateVars[9] = 0;
                                }
                            } else if (keyStates[3] > 0) {
                                stateVars[0] += 2;
                                if (stateVars[0] > 4) {
                                    stateVars[0] = 4;
                                }
                                stateVars[2] = 2;
                                stateVars[9] = 0;
                            } else if (keyStates[4] > 0) {
                                stateVars[0] -= 2;
                                if (stateVars[0] < -4) {
                                    stateVars[0] = -4;
                                }
                                stateVars[2] = 2;
                                stateVars[9] = 0;
                            } else if (keyStates[6] < 0) {
                                if (stateVars[9] == 3) {
                                    editPins = true;
                                } else {
                                    stateVars[9] = 0;
                                }
                            } else if (stateVars[0] != 0) {
                                stateVars[0] = 0;
                            }
                            // The aim moves 2 per frame while a side key is held, up to ±4. It is
                            // clamped to ±65 and copied, negated, to the ball's x in whole units.
                            aim += stateVars[0];
                            if (aim > 65) {
                                aim = 65;
                                stateVars[0] = 0;
                                stateVars[2] = 1;
                            } else if (aim < -65) {
                                aim = -65;
                                stateVars[0] = 0;
                                stateVars[2] = 1;
                            }
                            positions[0] = -aim;
                            positions[1] = 0;
                            break;
                        case 1:
                            // A key value from -9 to -1, or above 10, steps the list. Values from
                            // -10 down, and from 0 to 10, do not.
                            if (keyStates[3] <= 10 && (keyStates[3] >= 0 || keyStates[3] <= -10)) {
                                if (keyStates[4] <= 10 && (keyStates[4] >= 0 || keyStates[4] <= -10)) {
                                    if (keyStates[1] < 0 && stateVars[10] > 0) {
                                        stateVars[10]--;
                                        needsRedraw = true;
                                        break;
                                    }
                                    if (keyStates[2] < 0) {
                                        // Without a limit, the player index can reach the count in
                                        // bits 3-4. In mode 2 with that count at 0, the limit is
                                        // 1.
                                        if (stateVars[10] >= (gameMode & 0x18) >> 3 && ((gameMode & 7) != 2
                                                || (gameMode & 0x18) >> 3 != 0 || stateVars[10] >= 1)) {
                                            break;
                                        }
                                        stateVars[10]++;
                                        needsRedraw = true;
                                        break;
                                    }
                                    if (keyStates[8] >= 0 && keyStates[5] >= 0) {
                                        break;
                                    }
                                    stateVars[3] = 0;
                                    setTickerText(169, true);
                                    restartTicker();
                                    needsRedraw = true;
                                    break;
                                }
                                if (keyStates[4] > 0) {
                                    liveKeyStates[4] = 1;
                                }
                                // The list scroll position stays within 0..5 when moved by key.
                                if (stateVars[4] < 5) {
                                    stateVars[4]++;
                                }
                                needsRedraw = true;
                                break;
                            }
                            if (keyStates[3] > 0) {
                                liveKeyStates[3] = 1;
                            }
                            if (stateVars[4] > 0) {
                                stateVars[4]--;
                            }
                            needsRedraw = true;
                            break;
                        case 2:
                            // ball shop
                            if (keyStates[1] < 0) {
                                stateVars[5]--;
                                if (stateVars[5] >= 0) {
                                    needsRedraw = true;
                                    deadline = currentTime + 0L;
                                } else {
                                    stateVars[5] = 0;
                                }
                            } else if (keyStates[2] < 0) {
                                stateVars[5]++;
                                if (stateVars[5] > 10) {
                                    stateVars[5] = 10;
                                } else {
                                    needsRedraw = true;
                                    deadline = currentTime + 0L;
                                }
                            } else if (keyStates[7] < 0) {
                                stateVars[3] = 3;
                                stateVars[8] = 0;
                                needsRedraw = true;
                                if (playerBalls[playerIndex] != stateVars[5]) {
                                    images[8] = null;
                                    if (GloftMNBO.loadBallImage(ballImageData[0], 8, playerBalls[playerIndex]) < 0) {
                                        return;
                                    }
                                }
                            } else if (keyStates[5] < 0) {
                                // unlockStates is 0 for locked (not selectable), 1 for for sale
                                // and 2 for owned.
                                if (unlockStates[stateVars[5]] == 0) {
                                    break;
                                }
                                if (unlockStates[stateVars[5]] == 1) {
                                    // A purchase needs strictly more coins than the price. A 1000
                                    // price with exactly 1000 coins is refused.
                                    if (ballPrices[stateVars[5]] >= coins) {
                                        break;
                                    }
                                    coins -= ballPrices[stateVars[5]];
                                    unlockStates[stateVars[5]] = 2;
                                    loadOrSaveRecord(true);
                                    GloftMNBO.playSound(7, 1, 100, 0);
                                }
                                System.gc();
                                if (playerBalls[playerIndex] != stateVars[5]) {
                                    playerBalls[playerIndex] = stateVars[5];
                                }
                                stateVars[3] = 3;
                                stateVars[8] = 0;
                            }
                            // With deadline = currentTime, the preview load waits for a later call
                            // in which the time has moved on, so "WAIT" is drawn first.
                            // stateVars[6] is the ball now in slot 8.
                            if (stateVars[6] != stateVars[5] && currentTime > deadline) {
                                images[8] = null;
                                if (GloftMNBO.loadBallImage(ballImageData[0], 8, stateVars[5]) < 0) {
                                    return;
                                }
                                System.gc();
                                restartTicker();
                                stateVars[6] = stateVars[5];
                                needsRedraw = true;
                                switch (unlockStates[stateVars[5]]) {
                                    case 0:
                                        setTickerText(168, true);
                                        break;
                                    case 1:
                                        setTickerText(167, true);
                                        break;
                                    case 2:
                                        setTickerText(165, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 3:
                            if (stateVars[8] < stateVars[7]) {
                                if (animating) {
                                    stateVars[8]++;
                                    needsRedraw = true;
                                }
                                break;
                            }
                            if (animating) {
                                stateVars[3] = 0;
                                needsRedraw = true;
                                setTickerText(169, true);
                            }
                            break;
                        case 4:
                            // A touch anywhere on the screen counts as key 5.
                            if (pressedIn(0, 0, 240, 298)) {
                                keyStates[5] = -1;
                            }
                            if (keyStates[5] < 0) {
                                stateVars[3] = 0;
                                setTickerText(169, true);
                                needsRedraw = true;
                                betState = -127;
                            }
                            break;
                        case 5:
                            if (keyStates[5] < 0) {
                                // Choice 1 declines the offer (betState -1). Choice 0 takes it
                                // (betState 0).
                                betState = selectedItem == 1 ? -1 : 0;
                                stateVars[3] = 0;
                                setTickerText(169, true);
                                needsRedraw = true;
                            } else if (keyStates[1] < 0 || keyStates[2] < 0) {
                                selectedItem = selectedItem == 0 ? 1 : 0;
                                needsRedraw = true;
                            }
                            if (animating & evenTick) {
                                animFrame++;
                                animFrame %= 12;
                                needsRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        drawLane(aim, altitude - 50, stateVars[2]);
                        graphics.setClip(0, 0, 240, 298);
                        drawBackdrop(stateVars[3] == 0);
                        if ((gameMode & 7) == 4) {
                            drawTrickCourse(false);
                        } else {
                            drawBallAndPins(false);
                        }
                        switch (stateVars[3]) {
                            case 0:
                                graphics.setClip(0, 0, 240, 258);
                                projectPoint(positions[0], positions[1], 0);
                                renderer.drawSprite(screenX + (2 * GloftMNBO.cos(5 * frameTick) + 32 >> 6),
                                        screenY + 2 + (2 * GloftMNBO.sin(5 * frameTick) + 32 >> 6), sprites[2], 8, 3, 0);
                                break;
                            case 1:
                                stateVars[4] = drawScoreCard(stateVars[10], 101, stateVars[4], true, true);
                                break;
                            case 2:
                                graphics.setClip(0, 0, 240, 258);
                                drawText(bytesToString(texts[32]) + formatPrice(coins), 1, 1, 120, 282, Graphics.HCENTER | Graphics.BOTTOM);
                                if (stateVars[6] != stateVars[5]) {
                                    drawText("WAIT", 1, 0, 100, 148, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    renderer.drawSprite(100, 148, sprites[2], 8, 5, 0);
                                    switch (unlockStates[stateVars[5]]) {
                                        case 0:
                                            renderer.drawSprite(100, 148, sprites[1], 10, 23, 0);
                                            break;
                                        case 1:
                                            drawText(formatPrice(ballPrices[stateVars[5]]), 1, 1, 100, 150, Graphics.HCENTER | Graphics.TOP);
                                            break;
                                        case 2:
                                            renderer.drawSprite(100, 148, sprites[1], 10, 22, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (stateVars[5] > 0) {
                                    renderer.drawSprite(146, 121, sprites[1], 10, 17, 0);
                                }
                                if (stateVars[5] < 10) {
                                    renderer.drawSprite(146, 178, sprites[1], 10, 18, 0);
                                }
                                // Ball index 0..10 is shown as 6 to 16 LBS.
                                drawText((stateVars[5] + 6) + " LBS", 0, 0, 160, 148, Graphics.RIGHT | Graphics.TOP);
                                break;
                            case 3:
                                graphics.setClip(0, 0, 240, 258);
                                projectPoint(positions[0], positions[1], 0);
                                renderer.drawSprite(screenX, screenY, sprites[2], 8, 4, stateVars[8]);
                                break;
                            case 4:
                                drawBetResult();
                                break;
                            case 5:
                                drawBetOffer();
                                break;
                            default:
                                break;
                        }
                    }
                    if (drawGameHud()) {
                        if (stateVars[3] == 0) {
                            if (tickerTextId != 169) {
                                setTickerText(169, true);
                                break;
                            }
                            if ((gameMode & 7) != 2 && ((gameMode & 7) != 1 || playerCharacters[1] != 3 && playerCharacters[1] != 4)) {
                                if ((gameMode & 7) != 3 && (gameMode & 7) != 4) {
                                    setTickerText(170, true);
                                    break;
                                }
                                setTickerText(172, true);
                                break;
                            }
                            setTickerText(171, true);
                            break;
                        }
                        if (stateVars[3] == 2) {
                            switch (tickerTextId) {
                                case 165:
                                    setTickerText(166, true);
                                    break;
                                case 166:
                                    setTickerText(unlockStates[stateVars[5]] == 0 ? 168 : 165, true);
                                    break;
                                case 168:
                                    setTickerText(166, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                // Pausing saves the current state in nextState before switching to state 87.
                nextState = state;
                state = 87;
                return;
            // set up the power gauge
            case 68:
                stateVars[3] = 0;
                stateVars[0] = 0;
                stateVars[2] = 8;
                renderer.sprite = sprites[1];
                renderer.setAnimation(9);
                renderer.setFrame(0);
                // The gauge height is the sum of the heights of the two gauge frames.
                stateVars[1] = renderer.frameHeight;
                renderer.sprite = sprites[1];
                renderer.setAnimation(10);
                renderer.setFrame(0);
                stateVars[1] += renderer.frameHeight;
                setTickerText(174, true);
                needsRedraw = true;
                state = 69;
            // power gauge
            case 69:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    if (keyStates[5] > 0) {
                        // The gauge level counts as perfect from 119 to 132. The level maps to
                        // power as level*64/132, so 132 gives 64 and 99 gives 48.
                        perfectPower = stateVars[0] <= 132 && stateVars[0] > 118;
                        power = (stateVars[0] << 6) / 132;
                        // A level above 132 is over-power. That path skips the direction arrow and
                        // sends the ball sideways at x = ±128 against y = 64, toward the side of
                        // the ball's current x. Its power value is above 64, for example 67 at
                        // level 140.
                        if (stateVars[0] <= 132) {
                            state = 70;
                            break;
                        }
                        directionX = positions[0] >= 0 ? 128 : -128;
                        directionY = 64;
                        state = 72;
                        setTickerText(-1, false);
                        vibrateIfEnabled(500);
                        startShake(true, true, 5);
                        break;
                    }
                    if (keyStates[13] < 0) {
                        state = 66;
                        break;
                    }
                    if (animating) {
                        stateVars[0] += stateVars[2];
                        // The gauge bounces between 0 and the combined height of the two gauge
                        // frames in steps of 8. Only a gauge taller than 132 can reach over-power.
                        if (stateVars[0] >= stateVars[1]) {
                            stateVars[0] = stateVars[1];
                            stateVars[2] = -8;
                        } else if (stateVars[0] <= 0) {
                            stateVars[0] = 0;
                            stateVars[2] = 8;
                        }
                    }
                    // The ball sinks 16 pixels in steps of 4 as the gauge appears.
                    if (stateVars[3] < 16) {
                        stateVars[3] += 4;
                        needsRedraw = true;
                    }
                    if (needsRedraw) {
                        drawLane(aim, altitude - 50, 1);
                        drawBackdrop(true);
                        if ((gameMode & 7) == 4) {
                            drawTrickCourse(false);
                        } else {
                            drawBallAndPins(false);
                        }
                        projectPoint(positions[0], positions[1], 0);
                        renderer.drawSprite(screenX, screenY + stateVars[3], sprites[2], 8, 3, 0);
                        drawGameHud();
                        drawPowerGauge(stateVars[0], false, false, true);
                    } else {
                        drawPowerGauge(stateVars[0], false, false, false);
                    }
                    if (state < 87) {
                        graphics.setClip(0, 254, 240, 44);
                        graphics.setColor(0);
                        graphics.fillRect(0, 254, 240, 44);
                        drawTicker(0, 256, 240, 42, Graphics.LEFT | Graphics.TOP);
                    }
                    drawTextBytes(texts[3], 0, 0, 224, 288, Graphics.LEFT | Graphics.TOP);
                    drawText("MENU", 1, 0, 3, 288, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                nextState = state;
                state = 87;
                return;
            // set up the direction arrow
            case 70:
                {
                    // The swing speed is 3 + power*2/64, which gives 3 to 5 per frame. For
                    // example, power 32 gives 4.
                    stateVars[3] = 3 + power * 2 / 64;
                    // The start phase is the step size from either end, so the first swing can go
                    // either way.
                    stateVars[2] = GloftMNBO.randomInt(0, 100) > 50 ? 64 - stateVars[3] : stateVars[3];
                    stateVars[5] = 1;
                    stateVars[7] = 0;
                    renderer.sprite = sprites[2];
                    renderer.setAnimation(3);
                    renderer.setFrame(0);
                    // stateVars[8] is the arrow start offset, equal to the ball frame height.
                    // stateVars[10..12] are the segment lengths with a gap of 3, stateVars[9]
                    // their total, and stateVars[17] the widest segment.
                    stateVars[8] = renderer.frameHeight;
                    stateVars[9] = 0;
                    renderer.sprite = sprites[1];
                    for (int segment = 0; segment < 3; segment++) {
                        renderer.setAnimation(6 + segment);
                        renderer.setFrame(0);
                        stateVars[10 + segment] = renderer.frameHeight + 1 + 2;
                        stateVars[9] += stateVars[10 + segment];
                        stateVars[17] = Math.max(stateVars[17], renderer.frameWidth);
                    }
                    stateVars[16] = 120;
                    stateVars[15] = 120;
                    deadline = currentTime + 500L;
                    stateVars[14] = 0;
                    setTickerText(175, true);
                    stateVars[13] = 0;
                    needsRedraw = true;
                    state = 71;
                    // The arrow phase p (0..64) sets the target x to 165*(64-2p)/64. So p = 0 aims
                    // at x 165, p = 32 aims at 0, and p = 64 aims at -165, always at y 1700. The
                    // direction is scaled to length 64. x is first multiplied by directionScale to
                    // keep precision, and later uses divide that scale out again.
                    directionX = (-165 * stateVars[2] + (64 - stateVars[2]) * 165 + 32 >> 6) - positions[0];
                    directionY = 1700 - positions[1];
                    int length = GloftMNBO.sqrt(GloftMNBO.lengthSquared(directionX, directionY));
                    directionX *= directionScale;
                    directionX = (directionX << 6) / length;
                    directionY = (directionY << 6) / length;
                }
            // direction arrow swinging
            case 71:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    // The arrow fires only on a positive key value after a negative one has been
                    // seen since case 70 cleared stateVars[13]. A key still held from the gauge
                    // therefore does not fire at once.
                    if (stateVars[13] == 0 && keyStates[5] < 0) {
                        stateVars[13] = 1;
                    }
                    if (keyStates[5] > 0 && stateVars[13] == 1) {
                        state = 72;
                        return;
                    }
                    if (animating) {
                        stateVars[5] = 1;
                        stateVars[2] += stateVars[3];
                        // The phase reverses only after it passes the bounds, so it can reach 65
                        // or 0 before turning back. With a step of 5 it runs 5..65 and then back
                        // down to 0.
                        if (stateVars[2] > 64 || stateVars[2] <= 0) {
                            stateVars[3] *= -1;
                        }
                    }
                    if (animating || needsRedraw) {
                        directionX = (-165 * stateVars[2] + (64 - stateVars[2]) * 165 + 32 >> 6) - positions[0];
                        directionY = 1700 - positions[1];
                        int length = GloftMNBO.sqrt(GloftMNBO.lengthSquared(directionX, directionY));
                        directionX *= directionScale;
                        directionX = (directionX << 6) / length;
                        directionY = (directionY << 6) / length;
                        if (evenTick) {
                            stateVars[7]++;
                        }
                    }
                    projectPoint(positions[0], positions[1], 0);
                    int ballX = screenX;
                    int ballY = screenY;
                    projectPoint(positions[0] + (1820 * directionX / directionScale + 32 >> 6),
                            positions[1] + (1820 * directionY + 32 >> 6), 0);
                    // These are per-unit screen steps in 1/64 pixels along the projected arrow.
                    // laneScreenRows must not be zero.
                    int stepX = (screenX - ballX << 6) / laneScreenRows;
                    int stepY = (screenY - ballY << 6) / laneScreenRows;
                    int startX = (ballX << 6) + stateVars[8] * stepX;
                    int startY = (ballY << 6) + stateVars[8] * stepY - 0;
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                    } else {
                        // On partial redraws only the strip the arrow covered last time is
                        // cleared. It uses the min and max x in stateVars[15] and [16] and the
                        // widest segment in stateVars[17].
                        graphics.setClip(stateVars[15] - stateVars[17] / 2,
                                (startY + stateVars[9] * stepY + 32 >> 6) + 16 - 2,
                                stateVars[16] + stateVars[17] / 2 - (stateVars[15] - stateVars[17] / 2),
                                stateVars[9] + 2);
                    }
                    drawLane(aim, altitude - 50, stateVars[5]);
                    if (needsRedraw) {
                        drawBackdrop(false);
                        if ((gameMode & 7) == 4) {
                            drawTrickCourse(false);
                        } else {
                            drawBallAndPins(false);
                        }
                    } else if ((gameMode & 7) == 4) {
                        drawTrickCourse(false);
                    }
                    graphics.setClip(0, 0, 240, 298);
                    int offset = 0;
                    for (int segment = 0; segment < 3; segment++) {
                        // The value returned by renderer.drawSprite is stored back as the arrow frame
                        // and passed in again for the next segment and the next frame.
                        stateVars[7] = renderer.drawSprite(startX + offset * stepX + 32 >> 6,
                                (startY + offset * stepY + 32 >> 6) + 16 - 2, sprites[1], 10, 8 - segment, stateVars[7]);
                        offset += stateVars[12 - segment];
                        if (stateVars[15] > startX + offset * stepX + 32 >> 6) {
                            stateVars[15] = startX + offset * stepX + 32 >> 6;
                        }
                        if (stateVars[16] < startX + offset * stepX + 32 >> 6) {
                            stateVars[16] = startX + offset * stepX + 32 >> 6;
                        }
                    }
                    if (needsRedraw) {
                        renderer.drawSprite(ballX, ballY + 16, sprites[2], 8, 3, 0);
                        drawGameHud();
                    }
                    // After the 500 ms deadline, the message jumps to its last line once. The
                    // gauge is drawn flashing until then.
                    if (stateVars[14] == 0 && currentTime > deadline) {
                        stateVars[14] = 1;
                        gaugeLoopFrame = gaugeLoopEnd - 1;
                        needsRedraw = true;
                    }
                    drawPowerGauge(stateVars[0], true, currentTime < deadline, true);
                    break;
                }
                nextState = state;
                state = 87;
                return;
            // set up the roll
            case 72:
                {
                    renderer.sprite = sprites[2];
                    renderer.palette = 8;
                    renderer.setAnimation(2);
                    stateVars[0] = renderer.getFrameCount() - 1;
                    stateVars[1] = 0;
                    renderer.sprite = sprites[2];
                    renderer.setAnimation(0);
                    stateVars[2] = renderer.getFrameCount();
                    renderer.sprite = sprites[1];
                    renderer.setAnimation(0);
                    stateVars[3] = renderer.getFrameCount() - 1;
                    stateVars[6] = 0;
                    stateVars[5] = 0;
                    stateVars[7] = 0;
                    stateVars[4] = 0;
                    // From this point the ball's x and y are kept in 1/64 units, like the pins.
                    // Before the roll they are whole units set from -aim. Every (v + 32) >> 6
                    // below rounds back to whole units.
                    positions[0] = positions[0] << 6;
                    positions[1] = positions[1] << 6;
                    positions[2] = 0;
                    // The speed is 900 + 600*power/64 along a direction of length 64, then
                    // doubled. With power 64 going straight, this is 1500*2 = 3000 per frame in
                    // 1/64 units, so the ball covers the 1624 units in about 35 frames. With power
                    // 0 it moves 1800 per frame and takes about 58 frames.
                    velocities[0] = 2 * ((900 + (600 * power + 32 >> 6)) * directionX / directionScale + 32 >> 6);
                    velocities[1] = 2 * ((900 + (600 * power + 32 >> 6)) * directionY + 32 >> 6);
                    velocities[2] = 0;
                    stateVars[9] = 0;
                    ballInGutter = false;
                    setTickerText(power < 64 ? 176 : -1, false);
                    stateVars[10] = 0;
                    stateVars[11] = 0;
                    state = 73;
                }
            // ball rolling down the lane
            case 73:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    if (stateVars[10] == 0 && keyStates[5] < 0) {
                        stateVars[10] = 1;
                    }
                    // The run-up animation plays first and the ball moves only after it. The sound
                    // plays once, on its last frame.
                    if (stateVars[1] < stateVars[0]) {
                        if (animating) {
                            stateVars[1]++;
                            needsRedraw = true;
                            if (stateVars[1] >= stateVars[0]) {
                                GloftMNBO.playSound(9, 1, 80, 0);
                            }
                        }
                        if (needsRedraw) {
                            drawLane(aim, altitude - 50, 1);
                            drawBackdrop(true);
                            if ((gameMode & 7) == 4) {
                                drawTrickCourse(false);
                            } else {
                                drawBallAndPins(false);
                            }
                            projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, 0);
                            renderer.drawSprite(screenX, screenY + 16, sprites[2], 8, 2, stateVars[1]);
                            drawGameHud();
                        }
                        break;
                    }
                    if (animating) {
                        if (shakeActive) {
                            stepShake();
                        }
                        // hook the ball in the back part of the lane
                        if (positions[1] > 1133 && stateVars[4] != 0) {
                            // Power is floored at 16 because it is also the divisor on the next
                            // line, so a power of 0 would otherwise divide by zero.
                            int hookPower = power < 16 ? 16 : power;
                            // Weaker throws hook harder. With power 64 and spin 12 the hook is
                            // (10+10)*12/64 = 3. With power 16 and spin 12 it is (10+2)*12/16 = 9.
                            int hook = (10 + hookPower * 10 / 64) * stateVars[4] / hookPower;
                            if ((gameMode & 7) != 2) {
                                // Outside mode 2 the ball index scales the hook by (15-ball)/10.
                                // Ball 0 gives 1.5 times the hook and ball 10 gives 0.5 times.
                                hook = (15 - playerBalls[playerIndex]) * hook / 10;
                            }
                            velocities[0] += 2 * hook;
                        }
                        positions[0] += velocities[0];
                        positions[1] += velocities[1];
                        if (positions[1] + 32 >> 6 > 1624) {
                            state = 81;
                        }
                        needsRedraw = true;
                    }
                    if (stateVars[9] == 0) {
                        if (animating && frameTick % 2 == 0) {
                            stateVars[6] += stateVars[4] == 0 ? 1 : 2;
                        }
                        // Only throws of power 64 or less can be steered. Over-powered throws from
                        // the gauge keep whatever spin they had.
                        if (power <= 64) {
                            // Once spin is non-zero, only the key on its own side changes it, so
                            // spin cannot be pushed through zero to the other side. A held key
                            // (positive value) adds 1 per frame. A fresh press (value -1 or -2)
                            // adds 2.
                            if (keyStates[3] > 0 && stateVars[4] <= 0) {
                                stateVars[4]--;
                            } else if (keyStates[4] > 0 && stateVars[4] >= 0) {
                                stateVars[4]++;
                            }
                            if (keyStates[3] < 0 && keyStates[3] > -3 && stateVars[4] <= 0) {
                                stateVars[4] -= 2;
                            } else if (keyStates[4] < 0 && keyStates[4] > -3 && stateVars[4] >= 0) {
                                stateVars[4] += 2;
                            }
                        }
                        // Spin stays within -12..12.
                        if (stateVars[4] > 12) {
                            stateVars[4] = 12;
                        }
                        if (stateVars[4] < -12) {
                            stateVars[4] = -12;
                        }
                        // laneHalfWidth is in whole units, so it is shifted to compare against the
                        // 1/64 unit x.
                        if (Math.abs(positions[0]) > laneHalfWidth << 6) {
                            stateVars[9] = 1;
                            ballInGutter = true;
                            velocities[0] = 0;
                            velocities[2] = 5;
                            vibrateIfEnabled(200);
                            if (power < 64) {
                                startShake(true, true, 3);
                            }
                            GloftMNBO.playSound(11, 1, 80, 0);
                            setTickerText(20, false);
                        }
                    } else {
                        // ball in the gutter: ease it towards the gutter line
                        stateVars[5] += 3;
                        if (stateVars[4] > 1) {
                            stateVars[4]--;
                        } else if (stateVars[4] < -1) {
                            stateVars[4]++;
                        }
                        // The gutter line lies 13 whole units outside laneHalfWidth, on the side
                        // the ball left from.
                        int gutterX = positions[0] < 0 ? -laneHalfWidth - 13 : laneHalfWidth + 13;
                        // Each frame moves x a third of the way toward the gutter line. For
                        // example, with x = 2560 and the line at 4032, the new x is (5120 + 4032)
                        // / 3 = 3050.
                        positions[0] = (2 * positions[0] + (gutterX << 6)) / 3;
                        velocities[0] = 0;
                        if (keyStates[5] < 0) {
                            state = 81;
                            // 105600 is 1650 << 6. This places the ball past the 1624 end line, so
                            // skipping out of the gutter ends the roll at once.
                            positions[1] = 105600;
                        }
                    }
                    if (needsRedraw) {
                        drawLane(aim, altitude - 50, 1);
                        drawBackdrop(true);
                        // Rows are scaled over a lane of 1650 units and capped to the last row.
                        // With 10 rows and y = 825, the row is 5.
                        int depthRow = stateVars[2] * (positions[1] + 32 >> 6) / 1650;
                        if (depthRow >= stateVars[2]) {
                            depthRow = stateVars[2] - 1;
                        }
                        int ballRow = -1;
                        if (stateVars[9] == 0) {
                            ballRow = stateVars[3] * (positions[1] + 32 >> 6) / 1650;
                            // This pushes the ball toward later pin rows near the edges: 0 at x =
                            // 0, 3 at |x| = 32, and 6 at |x| = 65.
                            int edgeShift = 6 - 6 * (65 - Math.abs(positions[0] + 32 >> 6)) / 65;
                            if (edgeShift > 0) {
                                ballRow += edgeShift;
                            }
                            if (ballRow >= stateVars[3]) {
                                ballRow = stateVars[3] - 1;
                            }
                        }
                        if ((gameMode & 7) == 4) {
                            ballAnimation = 0;
                            ballFrame = depthRow;
                            // A true result from drawTrickCourse moves the roll to state 83.
                            if (drawTrickCourse(true)) {
                                state = 83;
                            }
                        } else {
                            ballAnimation = 0;
                            ballFrame = depthRow;
                            drawBallAndPins(false, 0, ballRow);
                        }
                        graphics.setClip(0, 0, 240, 298);
                        // The spin indicator frame advances every second tick, by 1 with no spin
                        // and by 2 with spin.
                        stateVars[6] = renderer.drawSprite(177 + stateVars[5], 120, sprites[1], 10,
                                stateVars[4] < 0 ? 4 : stateVars[4] == 0 ? 3 : 5, stateVars[6]);
                        drawGameHud();
                    }
                    // The band runs only for throws of power 64 or more and grows by 4 per frame.
                    // It starts to draw once the counter passes 20.
                    if (animating && power >= 64) {
                        stateVars[11] += 4;
                    }
                    if (stateVars[11] > 20) {
                        int band = Math.min(17, stateVars[11] - 20);
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 149 - band, 240, 2 * band);
                        // The counter minus 20 takes the values 4, 8, 12 and so on. Only 20 falls
                        // in 17..21, so there is exactly one frame with a solid white band 34
                        // pixels tall. From 24 on, the band has a black inside with text over it.
                        if (stateVars[11] - 20 < 17 || stateVars[11] - 20 > 21) {
                            graphics.setColor(0);
                            band -= 3;
                            graphics.fillRect(0, 149 - band, 240, 2 * band);
                        }
                        if (stateVars[11] - 20 > 21) {
                            drawTextBytes(texts[245], 0, 0, 120, 152, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    break;
                }
                nextState = state;
                state = 87;
                return;
            default:
                break;
        }
        // Returns above skip this, so needsRedraw stays set until a call reaches here.
        needsRedraw = false;
        // State 69 draws its own bottom bar, so the bottom strip is cleared only in the other
        // states.
        if (state != 69) {
            graphics.setClip(0, 285, 240, 13);
            graphics.setColor(0);
            graphics.fillRect(40, 285, 200, 13);
            drawTicker(40, 285, 200, 13, Graphics.LEFT | Graphics.TOP);
        }
    }


    /**
     * Per-frame state machine for the computer's throw. Cases 74, 75, 77 and 79 do one-off setup and then
     * fall through into the per-frame case after them in the same call, so their missing breaks
     * are needed.
     */
    private void updateCpuRollStates() {
        switch (state) {
            // Picks the target value stateVars[1], the strength stateVars[3] and the normalised
            // direction (directionX, directionY) for this throw.
            case 74:
                {
                    cpuTurnSkipped = false;
                    int low = 20 + cpuSkill * 13;
                    // high is never below 89, so strengths up to 89 stay possible however large
                    // cpuSkill gets.
                    int high = Math.max(89, 95 - cpuSkill * 2);
                    stateVars[3] = GloftMNBO.randomInt(low, high);
                    // pinPositions holds ten (x, y) pairs, one per bit of pinMask (1023 sets all
                    // ten). With no bit of 0x324 set, stateVars[1] is never negative. With no bit of
                    // 0xCA set, it is never positive.
                    if ((pinMask & 0x324) == 0) {
                        stateVars[1] = GloftMNBO.randomInt(0, 65 / ((cpuSkill / 2) + 1));
                    } else if ((pinMask & 0xCA) == 0) {
                        stateVars[1] = GloftMNBO.randomInt(-65 / ((cpuSkill / 2) + 1), 0);
                    } else {
                        stateVars[1] = GloftMNBO.randomInt(-65 / ((cpuSkill / 2) + 1), 65 / ((cpuSkill / 2) + 1));
                    }
                    positions[0] = -stateVars[1];
                    positions[1] = 0;
                    int slot = chooseTargetPin();
                    int spread = GloftMNBO.randomInt(-(65 - cpuSkill * 12), 65 - cpuSkill * 12);
                    // An odd rollIndex halves the random spread and, further down, caps the
                    // strength at 89 and turns off the curve in stateVars[2].
                    int offset = spread / ((rollIndex & 1) + 1);
                    if (playerTotals[0] >= playerTotals[1] + 15) {
                        offset /= 2;
                        if (stateVars[3] > 89) {
                            stateVars[3] -= 5;
                        } else if (stateVars[3] < 75) {
                            stateVars[3] += 10;
                        }
                    }
                    if ((rollIndex & 1) == 1) {
                        stateVars[3] = Math.min(89, stateVars[3]);
                    }
                    directionX = pinPositions[slot * 2] - positions[0] + offset;
                    directionY = 1820 - positions[1];
                    if (cpuSkill > 2 && (rollIndex & 1) == 0) {
                        stateVars[2] = GloftMNBO.randomInt(0, 4) * (directionX > 0 ? -1 : 1);
                        directionX += stateVars[2] * -1;
                    } else {
                        stateVars[2] = 0;
                    }
                    // Scales (directionX, directionY) to a length of 64. directionX is multiplied by
                    // directionScale first, and case 79 divides it back out.
                    int length = GloftMNBO.sqrt(GloftMNBO.lengthSquared(directionX, directionY));
                    directionX *= directionScale;
                    directionX = (directionX << 6) / length;
                    directionY = (directionY << 6) / length;
                    // perfectPower is true only for strengths 119 to 132.
                    perfectPower = stateVars[3] <= 132 && stateVars[3] > 118;
                    // Maps strength 0..132 onto 0..64, so 99 gives 48 and 132 gives 64.
                    power = (stateVars[3] << 6) / 132;
                    // Above 132 the direction is forced to a fixed diagonal; case 78 later adds
                    // the vibration and transition for this case.
                    if (stateVars[3] > 132) {
                        if (positions[0] >= 0) {
                            directionX = 128;
                        } else {
                            directionX = -128;
                        }
                        directionY = 64;
                        state = 72;
                    }
                    setTickerText(164, false);
                    state = 75;
                }
            case 75:
                renderer.sprite = sprites[2];
                renderer.palette = 8;
                renderer.setAnimation(2);
                stateVars[8] = renderer.getFrameCount() - 1;
                stateVars[9] = 0;
                laneBottomY = 254;
                offsetX = 0;
                scrollY = -10;
                stateVars[10] = altitude;
                stateVars[5] = 0;
                stateVars[6] = 0;
                ballAnimation = -1;
                ballFrame = -1;
                needsRedraw = true;
                state = 76;
            // A negative keyStates[14] or paused parks the machine in state 87. nextState keeps
            // the current state so play can resume where it left off.
            case 76:
                if (keyStates[14] < 0 || pauseRequested) {
                    nextState = state;
                    state = 87;
                    return;
                }
                if (keyStates[5] >= 0 && !cpuTurnSkipped) {
                    if (animating & evenTick) {
                        // Steers aim toward stateVars[1] with a speed in stateVars[5] clamped to ±15.
                        // Once aim is within 15 of the target, play moves on to state 77.
                        if (aim < stateVars[1] - 15) {
                            stateVars[5]++;
                            if (stateVars[5] > 15) {
                                stateVars[5] = 15;
                            }
                            stateVars[7] = 2;
                            needsRedraw = true;
                        } else {
                            if (aim <= stateVars[1] + 15) {
                                state = 77;
                                break;
                            }
                            stateVars[5]--;
                            if (stateVars[5] < -15) {
                                stateVars[5] = -15;
                            }
                            stateVars[7] = 2;
                            needsRedraw = true;
                        }
                    }
                    aim += stateVars[5];
                    if (aim > 65) {
                        aim = 65;
                        stateVars[5] = 0;
                    } else if (aim < -65) {
                        aim = -65;
                        stateVars[5] = 0;
                    }
                    altitude += stateVars[6];
                    // altitude stays between -50 and laneImageRows, and hitting a bound stops its
                    // motion.
                    if (altitude > this.laneImageRows) {
                        altitude = this.laneImageRows;
                        stateVars[6] = 0;
                    } else if (altitude < -50) {
                        altitude = -50;
                        stateVars[6] = 0;
                    }
                    positions[0] = -aim;
                    positions[1] = 0;
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        drawLane(aim, altitude - 50, stateVars[7]);
                        graphics.setClip(0, 0, 240, 258);
                        projectPoint(positions[0], positions[1], 0);
                        renderer.drawSprite(screenX + (2 * GloftMNBO.cos(5 * frameTick) + 32 >> 6),
                                screenY + 2 + (2 * GloftMNBO.sin(5 * frameTick) + 32 >> 6), sprites[2], 8, 3, 0);
                        graphics.setClip(0, 0, 240, 298);
                        drawBackdrop(true);
                        drawBallAndPins(false);
                    }
                    drawGameHud();
                } else {
                    cpuTurnSkipped = true;
                    positions[0] = -stateVars[1];
                    positions[1] = 0;
                    aim = stateVars[1];
                    stateVars[7] = 1;
                    state = 77;
                }
                break;
            case 77:
                // From here on positions are held in 1/64 units. The expression (v + 32) >> 6
                // rounds back to whole units, so 6400 becomes 100.
                positions[0] = positions[0] << 6;
                positions[1] = positions[1] << 6;
                positions[2] = 0;
                state = 78;
            case 78:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    if (keyStates[5] < 0 || cpuTurnSkipped) {
                        cpuTurnSkipped = true;
                        state = 79;
                        break;
                    }

                    // Plays animation frames 0..stateVars[8]. If the sprite has a single frame,
                    // stateVars[8] is 0, this branch is skipped and the division below never runs.
                    if (stateVars[9] < stateVars[8]) {
                        if (animating) {
                            ++stateVars[9];
                            needsRedraw = true;
                            if (stateVars[9] >= stateVars[8]) {
                                GloftMNBO.playSound(9, 1, 80, 0);
                            }
                            // Linear ease of altitude from its saved value to 0. With a start of
                            // 40 over 10 frames, frame 5 gives 40 + 5 * -40 / 10 = 20.
                            altitude = stateVars[10] + stateVars[9] * (0 - stateVars[10]) / stateVars[8];
                        }
                        if (needsRedraw) {
                            drawLane(aim, altitude - 50, 1);
                            drawBackdrop(true);
                            if ((gameMode & 7) == 4) {
                                drawTrickCourse(false);
                            } else {
                                drawBallAndPins(false);
                            }
                            projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, 0);
                            renderer.drawSprite(screenX, screenY,
                                    sprites[2], 8, 2, stateVars[9]);
                            drawGameHud();
                        }
                        break;
                    }
                    if (stateVars[3] > 132) {
                        vibrateIfEnabled(500);
                        startShake(true, true, 5);
                    }
                    state = 79;
                    break;
                }
                nextState = state;
                state = 87;
                return;
            case 79:
                {
                    stateVars[13] = 0;
                    stateVars[4] = 0;
                    ballInGutter = false;
                    // Speed is 900 plus up to 600 scaled by power, times the 64-length direction,
                    // times 3. For power 64 and directionY 64 this gives velocities[1] = 3 * 1500 =
                    // 4500 per frame in 1/64 units.
                    velocities[0] = 3 * ((900 + (600 * power + 32 >> 6)) * directionX / directionScale + 32 >> 6);
                    velocities[1] = 3 * ((900 + (600 * power + 32 >> 6)) * directionY + 32 >> 6);
                    velocities[2] = 0;
                    renderer.sprite = sprites[2];
                    renderer.setAnimation(0);
                    stateVars[5] = renderer.getFrameCount();
                    renderer.sprite = sprites[1];
                    renderer.setAnimation(0);
                    stateVars[6] = renderer.getFrameCount() - 1;
                    // The floor of 16 keeps the divisor above zero and limits how large the curve
                    // can grow for weak throws.
                    int clampedPower = power < 16 ? 16 : power;
                    // Sideways curve per frame. For power 64 and stateVars[2] = 2 it is (10 + 30) * 2
                    // / 64 = 1 in integer maths.
                    anchorZ = (10 + clampedPower * 30 / 64) * stateVars[2] / clampedPower;
                    if ((gameMode & 7) == 1) {
                        anchorZ = (15 - playerBalls[playerIndex]) * anchorZ / 10;
                    }
                    state = 80;
                }
            case 80:
                if (keyStates[14] >= 0 && !pauseRequested) {
                    if (keyStates[5] >= 0 && !cpuTurnSkipped) {
                        if (animating) {
                            if (shakeActive) {
                                stepShake();
                            }
                            // 1133 is compared against the raw 1/64 value, whereas the end test at
                            // 1650 uses rounded whole units.
                            if (positions[1] > 1133) {
                                velocities[0] += 3 * anchorZ;
                            }
                            positions[0] += velocities[0];
                            positions[1] += velocities[1];
                            if (positions[1] + 32 >> 6 > 1650) {
                                state = 81;
                            }
                            needsRedraw = true;
                        }
                        // stateVars[4] makes the off-side event fire only once. After that, x is
                        // moved a third of the way toward laneHalfWidth + 13 on each frame.
                        if (stateVars[4] == 0) {
                            if (Math.abs(positions[0]) > laneHalfWidth << 6) {
                                stateVars[4] = 1;
                                ballInGutter = true;
                                velocities[0] = 0;
                                velocities[2] = 5;
                                vibrateIfEnabled(200);
                                startShake(true, true, 3);
                                GloftMNBO.playSound(11, 1, 80, 0);
                            }
                        } else {
                            if (positions[0] < 0) {
                                positions[0] = (2 * positions[0] + ((-laneHalfWidth - 13) << 6)) / 3;
                            } else {
                                positions[0] = (2 * positions[0] + ((laneHalfWidth + 13) << 6)) / 3;
                            }
                        }
                        if (needsRedraw) {
                            drawLane(aim, altitude - 50, 1);
                            drawBackdrop(true);
                            // Chooses the animation frame by how far along the 1650-unit run the
                            // position is, clamped to the last frame.
                            int frame = stateVars[5] * (positions[1] + 32 >> 6) / 1650;
                            if (frame >= stateVars[5]) {
                                frame = stateVars[5] - 1;
                            }
                            int secondFrame = -1;
                            if (stateVars[4] == 0) {
                                secondFrame = stateVars[6] *
                                        (positions[1] + 32 >> 6) / 1650;
                                // sway is 0 at the centre and 6 at |x| = 65; it is added only when
                                // positive.
                                int sway = 6 - 6 * (65 - Math.abs(positions[0] + 32 >> 6)) / 65;
                                if (sway > 0) {
                                    secondFrame += sway;
                                }
                                if (secondFrame >= stateVars[6]) {
                                    secondFrame = stateVars[6] - 1;
                                }
                            }
                            ballAnimation = 0;
                            ballFrame = frame;
                            drawBallAndPins(false, 0, secondFrame);
                        }
                        drawGameHud();
                        break;
                    }
                    cpuTurnSkipped = true;
                    // run the remaining motion to its end at once
                    while (positions[1] + 32 >> 6 <= 1650) {
                        if (positions[1] > 1133) {
                            velocities[0] += 3 * anchorZ;
                        }
                        positions[0] += velocities[0];
                        positions[1] += velocities[1];
                    }
                    if (Math.abs(positions[0]) > laneHalfWidth << 6) {
                        stateVars[4] = 1;
                        ballInGutter = true;
                        velocities[0] = 0;
                        velocities[2] = 5;
                        if (positions[0] < 0) {
                            positions[0] = (2 * positions[0] + ((-laneHalfWidth - 13) << 6)) / 3;
                        } else {
                            positions[0] = (2 * positions[0] + ((laneHalfWidth + 13) << 6)) / 3;
                        }
                    }
                    state = 81;
                    break;
                }
                nextState = state;
                state = 87;
                return;
            default:
                break;
        }
        // States that leave through state 87 return before reaching this point, so they keep
        // needsRedraw and skip the bottom strip redraw.
        needsRedraw = false;
        graphics.setClip(0, 285, 240, 13);
        graphics.setColor(0);
        graphics.fillRect(40, 285, 200, 13);
        drawTicker(40, 285, 200, 13, Graphics.LEFT | Graphics.TOP);
    }


   private void updatePinsAndResultStates() {
      update: {
         switch (state) {
            case 81:
               stateVars[3] = 0;
               pinMaskBeforeRoll = pinMask;
               configureView(1);
               offsetX = 0;
               scrollY = 44;
               aim = -aim / 2;
               altitude = -60;
               renderer.sprite = sprites[2];
               renderer.setAnimation(1);
               stateVars[0] = renderer.getFrameCount();
               ballAnimation = 1;
               ballFrame = 0;
               laneBottomY = 298;
               anchorZ = 0;
               velocities[0] *= 2;
               velocities[0] /= 2;
               velocities[1] /= 2;
               // All ten low bits set means no target is cleared yet. Only then is positions[0]
               // given a random offset, scaled by 64 through the shift.
               if ((pinMask & 0x3ff) == 1023) {
                  positions[0] += GloftMNBO.randomInt(-3, 4) << 6;
               }

               endShake();
               needsRedraw = true;

               // slowdownFrames must hold at least 10 entries.
               for (int i = 0; i < 10; i++) {
                  slowdownFrames[i] = 0;
               }

               // This is the 3.5 s time limit that ends the state 82 animation even if the sprites
               // have not finished.
               deadline = currentTime + 3500L;
               state = 82;
               positions[2] = 0;
               break;
            case 82:
               break;
            case 83:
               betResult = -1;
               rollWinnings = 0;
               stateVars[7] = 0;
               stateVars[8] = 0;
               if ((gameMode & 7) == 4) {
                  if (pinMask != 0) {
                     GloftMNBO.playSound(13, 1, 80, 0);
                     outcome = 0;
                     awardCount = 0;
                     scoreGain = 0;
                     awardAnimation = venueIndex == 0 ? 48 : 54;
                     messageId = 221;
                  } else {
                     GloftMNBO.playSound(12, 1, 80, 0);
                     outcome = 1;
                     scoreGain = 10;
                     awardCount = 0;
                     // Ratings for type 4 are stored as 4 plus the level reached (see state 85), so the
                     // loop starts at the first level not yet rewarded. For example, with rating
                     // 0, attempts 0 and trickLevel 0 it pays 500+800+1200 = 2500 and queues
                     // messages 229, 228, 227. A stored rating of 5 starts the loop at level 2.
                     int ratingIndex = ((gameMode & 0xf00) >> 8) * 2 + 2;

                     for (int level = Math.max(0, levelRatings[ratingIndex] - 4 + 1); level <= 2 - attempts; level++) {
                        rollWinnings += trickRewards[trickLevel][level];
                        awardTextIds[awardCount++] = 229 - level;
                     }

                     earnings += rollWinnings;
                     awardAnimation = 18;
                     messageId = 225;
                  }
               } else if ((gameMode & 7) == 3 && (gameMode & 0xf00) >> 8 != 2) {
                  if (pinMask != 0) {
                     GloftMNBO.playSound(13, 1, 80, 0);
                     outcome = 0;
                     awardCount = 0;
                     scoreGain = 0;
                     awardAnimation = venueIndex == 0 ? 48 : 54;
                     messageId = 221;
                  } else {
                     GloftMNBO.playSound(12, 1, 80, 0);
                     outcome = 1;
                     rollWinnings = 0;
                     if ((gameMode & 0xf00) >> 8 != 0 && (gameMode & 0xf00) >> 8 != 3) {
                        awardCount = 0;
                     } else {
                        // Each awardTable record is 6 shorts, and field 3 holds a string index. The
                        // challengeAwardRows half is 0 for variant 0 and 1 otherwise, frameNumber picks the row,
                        // and bits 12-15 pick the column. The column must exist in that row,
                        // because rows hold 2 to 4 entries.
                        awardTextIds[0] = awardTable[challengeAwardRows[(gameMode & 0xf00) >> 8 == 0 ? 0 : 1][frameNumber][(gameMode & 0xf000) >> 12]
                              * 6 + 3];
                        awardCount = 1;
                     }

                     awardAnimation = 18;
                     messageId = 225;
                  }
               } else {
                  recordRoll(playerIndex, rollIndex, pinMaskBeforeRoll, pinMask);
                  if (outcome == 0) {
                     GloftMNBO.playSound(13, 1, 100, 0);
                  } else if (outcome == 2) {
                     GloftMNBO.playSound(12, 1, 100, 0);
                  }

                  if (awardAnimation < 0) {
                     awardAnimation = venueIndex == 0 ? 48 : 54;
                  }

                  messagesShown += awardCount;
                  // Earnings and bets apply only to player 0 in types 0 and 1, or in type 2 with
                  // no extra players.
                  if (playerIndex == 0 && ((gameMode & 7) == 1 || (gameMode & 7) == 0
                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                     earnings += rollWinnings;
                     if (betState >= 0) {
                        betState++;
                        // Bet level 1 is settled by a single round with scoreGain 10. Level 2
                        // needs scoreGain 10 until betState reaches 3 and loses on the first round
                        // without it. Level 3 and above wins only when every target is cleared.
                        // betResult stays -1 until a round settles the bet, and it is reset at the
                        // start of state 83.
                        if (betType == 1) {
                           betResult = scoreGain == 10 ? 1 : 0;
                        } else if (betType == 2) {
                           if (scoreGain == 10) {
                              if (betState == 3) {
                                 betResult = 1;
                              }
                           } else {
                              betResult = 0;
                           }
                        } else if (betType >= 3) {
                           betResult = pinMask == 0 ? 1 : 0;
                        }

                        if (betResult == 1) {
                           // Bet levels above 3 share the last betAmounts entry.
                           earnings += betAmounts[betType < 3 ? betType : 3];
                        } else if (betResult == 0) {
                           earnings -= betAmounts[betType < 3 ? betType : 3];
                        }
                     }
                  }
               }

               // In type 3 variant 2, a miss on an odd progress step retries that step through
               // state 64 instead of ending the run. On an even step the round counts as lost.
               if ((gameMode & 7) == 3 && (gameMode & 0xf00) >> 8 == 2 && pinMask != 0) {
                  if ((nextRollSlots[0] & 1) == 1) {
                     rollIndex = (byte) nextRollSlots[0];
                     frameNumber = rollIndex / 2;
                     state = 64;
                     break update;
                  }

                  outcome = 0;
               }

               stateVars[5] = 0;
               stateVars[8] = 0;
               needsRedraw = true;
               setTickerText(12, false);
               deadline = currentTime + 1000L;
               // Messages stay up for 1 s each, with a minimum of 2 s. Three messages give 3000
               // ms.
               autoAdvanceTime = currentTime + Math.max(2, awardCount) * 1000;
               state = 84;
               // While bit 14 of achievementBits is clear, the first round that produces messages in
               // types 0 and 1 waits 10 s. The same condition draws hint text 183 in state 84.
               if ((achievementBits & 0x4000) == 0 && messagesShown == awardCount && messagesShown > 0
                     && ((gameMode & 7) == 0 || (gameMode & 7) == 1)) {
                  autoAdvanceTime = currentTime + 10000L;
               }
               // falls through
            case 84:
               // pause key or external pause request
               if (keyStates[14] < 0 || pauseRequested) {
                  nextState = state;
                  state = 87;
                  scriptDone = true;
                  return;
               }

               // The state advances on key 5, or automatically once every message has been shown
               // (stateVars[8] == 1), the display time has passed and scriptDone is set.
               if (keyStates[5] < 0 || stateVars[8] == 1 && currentTime > autoAdvanceTime && scriptDone) {
                  // Type 4 allows three attempts. Only misses count toward them, and a hit ends
                  // the run as a win.
                  if ((gameMode & 7) == 4) {
                     if (scoreGain != 0) {
                        state = 85;
                        outcome = 1;
                     } else {
                        attempts++;
                        if (attempts >= 3) {
                           state = 85;
                           outcome = 0;
                        } else {
                           state = 64;
                        }
                     }
                  } else if ((gameMode & 7) == 3) {
                     // After a win below stage 4, the first advance only shows the choice panel
                     // for 3 s (stateVars[7] = 1). The next advance moves on to the next stage.
                     if (stateVars[7] == 0 && outcome > 0 && frameNumber < 4) {
                        stateVars[7] = 1;
                        needsRedraw = true;
                        awardAnimation = venueIndex == 0 ? 48 : 54;
                        autoAdvanceTime = currentTime + 3000L;
                     } else {
                        if (outcome == 0) {
                           state = 85;
                           break update;
                        }

                        // Variant 2 does not step progress here. Each stage is two progress steps,
                        // so frameNumber = nextRollSlots[0] / 2.
                        if ((gameMode & 0xf00) >> 8 != 2) {
                           nextRollSlots[0] += 2;
                        }

                        rollIndex = (byte) nextRollSlots[0];
                        frameNumber = rollIndex / 2;
                        // Reaching stage 5 ends the run. In variant 2 it counts as a win only if
                        // strikeRuns[0] is at least 1.
                        if (frameNumber == 5) {
                           if ((gameMode & 0xf00) >> 8 == 2) {
                              outcome = strikeRuns[0] >= 1 ? 1 : 0;
                           } else {
                              outcome = 1;
                           }

                           state = 85;
                           break update;
                        }

                        chooseChallengeRack((gameMode & 0xf00) >> 8, frameNumber);
                        state = 64;
                     }
                  } else {
                     state = 64;
                  }
               }

               if (needsRedraw) {
                  // While positions[1] is below 105600, type 4 draws the track view instead of
                  // the result panel. The advanceScript call below is held back under the same
                  // condition.
                  if ((gameMode & 7) == 4 && positions[1] < 105600) {
                     graphics.setClip(0, 0, 240, 298);
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 240, 298);
                     drawLane(aim, altitude - 50, 1);
                     drawBackdrop(true);
                     drawTrickCourse(true);
                     drawGameHud();
                     graphics.setClip(0, 0, 240, 298);
                     graphics.setColor(10031513);
                     graphics.fillRect(0, 142, 240, 15);
                     drawTextBytes(texts[221], 2, 3, 120, 149, Graphics.HCENTER | Graphics.TOP);
                  } else {
                     startAnimation(awardAnimation, 42, 30, 2, 1, 2, 2);
                     drawBackground();
                     // The clip starts 11 pixels above the bottom of header image 15, at y = 30 +
                     // its height - 11.
                     graphics.setClip(0, 30 + images[15].getHeight() - 11, 240, 298 - images[15].getHeight() - 30);
                     graphics.setColor(0);
                     graphics.fillRect(0, 30 + images[15].getHeight() - 11, 240, 298 - images[15].getHeight() - 30);
                     drawLane(aim, altitude - 50, 1);
                     drawBallAndPins(true, -1, -1);
                     if (messageId >= 0 && stateVars[7] == 0) {
                        graphics.setColor(10031513);
                        graphics.fillRect(0, 142, 240, 15);
                        // The " +score" suffix is added only for messages other than 221-224 and
                        // 226, outside types 3 and 4, and when scoreGain is not 10.
                        if (messageId != 221 && messageId != 224 && messageId != 223 && messageId != 222 && messageId != 226
                              && (gameMode & 7) != 3 && (gameMode & 7) != 4 && scoreGain != 10) {
                           drawText(bytesToString(texts[messageId]) + " +" + scoreGain, 2, 3, 120, 149, Graphics.HCENTER | Graphics.TOP);
                        } else {
                           drawTextBytes(texts[messageId], 2, 3, 120, 149, Graphics.HCENTER | Graphics.TOP);
                        }
                     } else if (scoreGain > 0 && ((gameMode & 7) != 3 || (rollIndex & 1) != 1)) {
                        graphics.setColor(10031513);
                        graphics.fillRect(0, 142, 240, 15);
                        drawText("+" + scoreGain, 2, 3, 120, 149, Graphics.HCENTER | Graphics.TOP);
                     }

                     if ((gameMode & 7) == 3 && stateVars[7] > 0 && outcome >= 1) {
                        graphics.setClip(0, 0, 240, 298);
                        if ((gameMode & 0xf00) >> 8 != 0 && (gameMode & 0xf00) >> 8 != 3) {
                           int slot;
                           if ((gameMode & 0xf00) >> 8 == 2) {
                              if (frameNumber == 3) {
                                 // Variant 2 chooses the panel slot from frameNumber and strikeRuns[0].
                                 // Other non-item variants pick it at random.
                                 slot = strikeRuns[0] == 0 ? 2 : 3;
                              } else {
                                 slot = strikeRuns[0] > 0 ? 1 : 0;
                              }
                           } else {
                              slot = GloftMNBO.randomInt(0, 2);
                           }

                           drawChallengePanel((gameMode & 0xf00) >> 8, -1, slot, false);
                        } else {
                           int itemOffset = challengeAwardRows[(gameMode & 0xf00) >> 8 == 0 ? 0 : 1][frameNumber][(gameMode & 0xf000) >> 12]
                                 * 6;
                           // Items whose record field 5 equals 4 use slot 0.
                           int slot = awardTable[itemOffset + 5] == 4 ? 0 : 1;
                           drawChallengePanel((gameMode & 0xf00) >> 8, awardTable[itemOffset + 3], slot, false);
                        }
                     } else if ((achievementBits & 0x4000) == 0 && messagesShown == awardCount && messagesShown > 0
                           && ((gameMode & 7) == 0 || (gameMode & 7) == 1)) {
                        drawTextById(183, 1, 6, true);
                     }
                  }
               }

               if (animating & evenTick && ((gameMode & 7) != 4 || positions[1] >= 105600)) {
                  advanceScript();
               }

               // With several messages, one is shown per second. After the last one the index
               // wraps to 0 and stateVars[8] is set to allow auto-advance. A single message, or
               // none (stateVars[8] = 1 below), is marked as done at once.
               if (awardCount != 0) {
                  graphics.setClip(0, 0, 240, 298);
                  graphics.setColor(0);
                  graphics.fillRect(0, 208, 240, 60);
                  // The blink flag flips every 4 frames, following bit 2 of frameTick.
                  int blink = (frameTick & 4) == 0 ? 1 : 0;
                  if (rollWinnings > 0 && playerIndex == 0 && ((gameMode & 7) == 1 || (gameMode & 7) == 4 || (gameMode & 7) == 0
                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                     // The message moves up to y = 236 when the winnings line is drawn at 254, and
                     // otherwise sits at 243.
                     drawTextBytes(texts[awardTextIds[stateVars[5]]], 0, blink, 120, 236, Graphics.HCENTER | Graphics.VCENTER);
                  } else {
                     drawTextBytes(texts[awardTextIds[stateVars[5]]], 0, blink, 120, 243, Graphics.HCENTER | Graphics.VCENTER);
                  }

                  if (awardCount > 1) {
                     if (currentTime > deadline) {
                        stateVars[5]++;
                        if (stateVars[5] >= awardCount) {
                           stateVars[5] = 0;
                           stateVars[8] = 1;
                        }

                        deadline = currentTime + 1000L;
                        drawTextBytes(texts[233], 0, blink, 120, 236, Graphics.HCENTER | Graphics.VCENTER);
                     }
                  } else {
                     stateVars[8] = 1;
                  }

                  if (rollWinnings > 0 && playerIndex == 0 && ((gameMode & 7) == 1 || (gameMode & 7) == 4 || (gameMode & 7) == 0
                        || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
                     renderer.drawSprite(4, 238, sprites[1], 10, 24, 0);
                     renderer.drawSprite(220, 238, sprites[1], 10, 24, 0);
                     drawText(formatPrice(rollWinnings), 0, blink, 120, 254, Graphics.HCENTER | Graphics.VCENTER);
                  }

                  break update;
               }

               stateVars[8] = 1;
               break update;
            case 85:
               stateVars[3] = 5;
               stateVars[4] = 0;
               graphics.setClip(0, 0, 240, 298);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 298);
               configureView(0);
               aim = 0;
               altitude = 0;
               laneBottomY = 254;
               offsetX = 0;
               scrollY = -10;
               if ((gameMode & 7) == 1) {
                  if (outcome == 1) {
                     int character = playerCharacters[1];
                     // Characters 0 and 1 share rating slot 1; character c >= 2 uses 2c - 1, so
                     // character 4 uses slot 7. The prize index is c - 1, clamped at 0, and
                     // prizeMoney has 5 entries.
                     int ratingIndex = character >= 2 ? (character - 1) * 2 + 1 : 1;
                     // The prize is paid only on the first win at this rating. stateVars[8] = 0
                     // makes screen 86 show the prize line.
                     if (levelRatings[ratingIndex] < 4) {
                        earnings += prizeMoney[playerCharacters[1] > 0 ? playerCharacters[1] - 1 : 0];
                        stateVars[8] = 0;
                     } else {
                        stateVars[8] = 1;
                     }

                     levelRatings[ratingIndex] = 4;
                     // These bounds keep ratingIndex + 2 within a 10-entry levelRatings.
                     if (ratingIndex < 9) {
                        if (levelRatings[ratingIndex + 1] < 2) {
                           levelRatings[ratingIndex + 1] = 2;
                        }

                        if (ratingIndex < 8 && levelRatings[ratingIndex + 2] < 2) {
                           levelRatings[ratingIndex + 2] = 1;
                        }
                     }

                     GloftMNBO.playSound(3, 1, 100, 0);
                  } else {
                     GloftMNBO.playSound(2, 1, 100, 0);
                  }
               } else if ((gameMode & 7) == 3) {
                  // Each variant owns two bits of achievementBits, at 2v and 2v+1; variant 2 uses mask
                  // 0x30. This block runs only until both bits are set.
                  if (frameNumber == 5 && outcome == 1
                        && (achievementBits & 3 << ((gameMode & 0xf00) >> 8) * 2) != 3 << ((gameMode & 0xf00) >> 8) * 2) {
                     images[8] = null;
                     // If a pack image fails to load, the method returns with state still 85, so
                     // the whole step runs again on the next frame and needsRedraw is not cleared.
                     if (GloftMNBO.loadBallImage(ballImageData[0], 8, 4 - ((gameMode & 0xf00) >> 8)) < 0) {
                        return;
                     }

                     images[9] = null;
                     if (GloftMNBO.loadBallImage(ballImageData[0], 9, 6 + ((gameMode & 0xf00) >> 8)) < 0) {
                        return;
                     }

                     // Variant 0 unlocks no items. Variant v unlocks entries 4-v and 6+v, the same
                     // numbers used to pick the pack images above.
                     if ((gameMode & 0xf00) >> 8 > 0) {
                        unlockStates[4 - ((gameMode & 0xf00) >> 8)] = 1;
                        unlockStates[6 + ((gameMode & 0xf00) >> 8)] = 1;
                     }

                     // Clearing the mask and then OR-ing it back gives the same value as OR-ing
                     // the mask alone.
                     achievementBits = (short) (achievementBits & ~(3 << ((gameMode & 0xf00) >> 8) * 2)
                           | 3 << ((gameMode & 0xf00) >> 8) * 2);
                     stateVars[8] = 0;
                     System.gc();
                  } else {
                     stateVars[8] = 1;
                  }

                  if (outcome == 1) {
                     GloftMNBO.playSound(6, 1, 100, 0);
                  } else {
                     GloftMNBO.playSound(5, 1, 100, 0);
                  }
               } else if ((gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0) {
                  GloftMNBO.playSound(outcome == 1 ? 3 : 5, 1, 100, 0);
                  stateVars[6] = outcome == 1 ? 0 : 1;
                  // A tie that forcedWin has not settled sets stateVars[7] to 2, which selects
                  // the tie text in state 86.
                  if (playerTotals[0] == playerTotals[1] && !forcedWin) {
                     stateVars[7] = 2;
                  } else {
                     stateVars[7] = 1;
                  }
               } else if ((gameMode & 7) == 4) {
                  int ratingIndex = ((gameMode & 0xf00) >> 8) * 2 + 2;
                  int sound;
                  if (outcome == 1) {
                     // The rating is 6 for a first-attempt win and 4 for a third-attempt win. It
                     // is only ever raised. stateVars[8] = 0 marks a new record for the result
                     // text in state 86.
                     if (4 + (2 - attempts) > levelRatings[ratingIndex]) {
                        levelRatings[ratingIndex] = (byte) (4 + (2 - attempts));
                        stateVars[8] = 0;
                     } else {
                        stateVars[8] = 1;
                     }

                     sound = 6;
                  } else {
                     sound = 5;
                  }

                  GloftMNBO.playSound(sound, 1, 100, 0);
                  loadOrSaveRecord(true);
               } else if ((gameMode & 7) == 2) {
                  GloftMNBO.playSound(2, 1, 100, 0);
                  stateVars[6] = 0;
                  int extraPlayers = (gameMode & 0x18) >> 3;

                  // stateVars[6] becomes the first player with the highest score. stateVars[7]
                  // then counts how many players share that score.
                  for (int player = 1; player <= extraPlayers; player++) {
                     if (playerTotals[player] > playerTotals[stateVars[6]]) {
                        stateVars[6] = player;
                     }
                  }

                  stateVars[7] = 0;

                  for (int player = 0; player <= extraPlayers; player++) {
                     if (playerTotals[player] == playerTotals[stateVars[6]]) {
                        stateVars[7]++;
                     }
                  }
               }

               if (introOffer) {
                  // The head-to-head bet loses when player 0 does not beat player 1, unless
                  // forcedWin is set.
                  if (playerTotals[0] <= playerTotals[1] && !forcedWin) {
                     earnings -= betAmounts[0];
                     betResult = 0;
                  } else {
                     earnings += betAmounts[0];
                     betResult = 1;
                  }

                  betType = 0;
               }

               if ((gameMode & 7) == 0 || (gameMode & 7) == 1 || (gameMode & 7) == 2) {
                  for (int player = 0; player <= (gameMode & 0x18) >> 3; player++) {
                     int rank;
                     // The rank is the first slot whose score is not higher, so an equal new score
                     // goes above the existing one. Slot 9 drops off, and both tables need 10
                     // entries.
                     for (rank = 0; rank < 10 && highScores[rank] > playerTotals[player]; rank++) {
                     }

                     if (rank < 10) {
                        for (int slot = 9; slot > rank; slot--) {
                           highScores[slot] = highScores[slot - 1];
                           highScoreNames[slot] = highScoreNames[slot - 1];
                        }

                        highScores[rank] = playerTotals[player];
                        // A player with no name is recorded under the character's default string.
                        highScoreNames[rank] = playerNames[player] == null
                              ? bytesToString(texts[158 + playerCharacters[player]])
                              : playerNames[player];
                     }
                  }
               }

               // Earnings are added to coins once here, before achievements are counted and
               // the game is saved.
               coins += earnings;
               updateUnlocks();
               loadOrSaveRecord(true);
               stateVars[1] = 0;
               stateVars[5] = 0;
               stateVars[2] = 0;
               selectedItem = 0;
               setTickerText(12, false);
               state = 86;
               needsRedraw = true;
               // falls through
            case 86:
               if (keyStates[14] >= 0 && !pauseRequested) {
                  if (needsRedraw || animating & evenTick) {
                     graphics.setClip(0, 0, 240, 298);
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, 240, 298);
                     drawLane(aim, altitude - 50, 1);
                     drawBackdrop(true);
                  }

                  if ((gameMode & 7) == 3) {
                     if (frameNumber == 5 && outcome == 1) {
                        if (keyStates[5] < 0) {
                           images[9] = null;
                           System.gc();
                           state = 57;
                           nextState = 44;
                           break update;
                        }

                        if (stateVars[8] == 1) {
                           drawTextById(131, 1, 6, true);
                        } else {
                           drawChallengeComplete((gameMode & 0xf00) >> 8, stateVars[1]);
                        }
                     } else {
                        drawTryAgainPrompt(selectedItem, stateVars[1]);
                        if (keyStates[5] < 0) {
                           // Choice 0 restarts the run from stage 0. Choice 1 leaves through state
                           // 57, which returns to 44. Keys 1 and 2 both toggle the choice.
                           if (selectedItem == 0) {
                              playerIndex = 0;
                              chooseChallengeRack((gameMode & 0xf00) >> 8, 0);
                              frameNumber = 0;
                              rollIndex = 0;
                              nextRollSlots[0] = 0;
                              strikeRuns[0] = 0;
                              state = 64;
                              break update;
                           }

                           state = 57;
                           nextState = 44;
                           break update;
                        }

                        if (keyStates[1] < 0) {
                           selectedItem = selectedItem == 0 ? 1 : 0;
                        } else if (keyStates[2] < 0) {
                           selectedItem = selectedItem == 0 ? 1 : 0;
                        }
                     }
                  } else if ((gameMode & 7) == 4) {
                     // A new record shows text 89 + (2 - attempts), so a first-attempt record
                     // shows 91. A win without a new record shows 88, and a loss shows 92.
                     drawTextById(outcome == 1 ? (stateVars[8] == 0 ? 89 + (2 - attempts) : 88) : 92, 1, 6, true);
                     if (keyStates[5] < 0) {
                        nextState = 50;
                        state = 57;
                        break update;
                     }
                  } else if ((gameMode & 7) == 0) {
                     if (stateVars[5] != stateVars[1]) {
                        drawResultPanel(stateVars[1], true);
                        stateVars[5] = stateVars[1];
                     } else {
                        drawResultPanel(stateVars[1], false);
                     }

                     if (keyStates[5] < 0) {
                        // nextResultPause returning -1 ends the results pages and leaves through
                        // state 57 to 13.
                        stateVars[1] = nextResultPause(stateVars[1]);
                        if (stateVars[1] == -1) {
                           nextState = 13;
                           state = 57;
                        }

                        break update;
                     }
                  } else if ((gameMode & 7) == 1) {
                     drawTextById((outcome == 1 ? 76 : 82) + playerCharacters[1], 1, playerCharacters[1], false);
                     if (outcome == 1 && stateVars[8] == 0) {
                        drawText(bytesToString(texts[256]) + " "
                              + formatPrice(prizeMoney[playerCharacters[1] > 0 ? playerCharacters[1] - 1 : 0]), 1, 1, 7, 217, Graphics.LEFT | Graphics.BOTTOM);
                     }

                     graphics.setColor(16654818);
                     graphics.fillRect(0, 216, 240, 13);
                     graphics.setColor(16777215);
                     graphics.drawLine(0, 229, 240, 229);
                     if (playerNames[0] != null && playerNames[0] != "UNASSIGNED") {
                        drawText(playerNames[0], 1, 0, 88, 217, Graphics.RIGHT | Graphics.TOP);
                     } else {
                        drawTextBytes(texts[158 + playerCharacters[0]], 1, 0, 87, 217, Graphics.RIGHT | Graphics.TOP);
                     }

                     // The char scores are cast to short so they print as numbers; concatenating a
                     // char directly would append a character.
                     drawText(" " + (short) playerTotals[0], 1, 1, 89, 217, Graphics.LEFT | Graphics.TOP);
                     drawTextBytes(texts[158 + playerCharacters[1]], 1, 0, 189, 217, Graphics.RIGHT | Graphics.TOP);
                     drawText(" " + (short) playerTotals[1], 1, 1, 191, 217, Graphics.LEFT | Graphics.TOP);
                     if (keyStates[5] < 0) {
                        nextState = 50;
                        state = 57;
                        break update;
                     }
                  } else if ((gameMode & 7) == 2) {
                     if (stateVars[2] == 0) {
                        if (introOffer) {
                           drawBetResult();
                        } else if (stateVars[7] == 1) {
                           if ((gameMode & 0x18) >> 3 == 0 && stateVars[6] == 1) {
                              drawFramedString(bytesToString(texts[158 + playerCharacters[stateVars[6]]]) + " "
                                    + bytesToString(texts[154]), 0, playerCharacters[stateVars[6]], false);
                           } else {
                              drawFramedString(playerNames[stateVars[6]] + " " + bytesToString(texts[154]), 0,
                                    playerCharacters[stateVars[6]], false);
                           }
                        } else if (stateVars[7] == Math.max(1, (gameMode & 0x18) >> 3) + 1) {
                           drawFramedText(texts[157], 0, 6, false);
                        } else {
                           // Partial ties pick their text by count, so 2 players maps to 155.
                           drawFramedText(texts[155 + stateVars[7] - 2], 0, 6, false);
                        }

                        if (keyStates[5] < 0) {
                           stateVars[2]++;
                           break update;
                        }
                     } else {
                        drawScoreCard(stateVars[4], 54, stateVars[3], true, false);
                        drawScoreCard(stateVars[4] + 1, 149, stateVars[3], false, true);
                        graphics.setColor(0);
                        graphics.fillRect(0, 148, 240, 2);
                        if (keyStates[5] < 0) {
                           nextState = 13;
                           state = 57;
                           break update;
                        }

                        // stateVars[3] stays within 0-5, and stateVars[4] + 1 stays below the
                        // number of extra players.
                        if (keyStates[3] > 0) {
                           if (stateVars[3] > 0) {
                              stateVars[3]--;
                           }
                        } else if (keyStates[4] > 0) {
                           if (stateVars[3] < 5) {
                              stateVars[3]++;
                           }
                        } else if (keyStates[1] < 0) {
                           if (stateVars[4] > 0) {
                              stateVars[4]--;
                           }
                        } else if (keyStates[2] < 0 && stateVars[4] + 1 < (gameMode & 0x18) >> 3) {
                           stateVars[4]++;
                        }
                     }
                  }

                  graphics.setClip(0, 0, 240, 298);
                  drawText("MENU", 1, 0, 3, 288, Graphics.LEFT | Graphics.TOP);
                  if (keyStates[5] < 0) {
                     nextState = 13;
                     state = 57;
                  }

                  if (animating & evenTick) {
                     stateVars[1]++;
                  }

                  break update;
               }

               nextState = state;
               state = 87;
               return;
            default:
               break update;
         }

         // only states 81 and 82 reach this point
         if (keyStates[14] < 0 || pauseRequested) {
            nextState = state;
            state = 87;
            return;
         }

         if (needsRedraw) {
            drawBackground();
            startAnimation(venueIndex == 0 ? 48 : 54, 42, 30, 2, 1, 2, 2);
            advanceScript();
         }

         // Computer turns run the whole animation within this frame, until object 0 reaches
         // sub-state 8 and stepPhysics reports finished.
         if (cpuTurnSkipped && playerIndex == 1 && ((gameMode & 7) == 1 || (gameMode & 7) == 2 && (gameMode & 0x18) >> 3 == 0)) {
            boolean settled;
            do {
               animating = true;
               needsRedraw = true;
               settled = stepPhysics(0, true);
            } while ((objectStates[0] >> 8 & 0xff) != 8 || !settled);

            state = 83;

            // Objects 1-10 map to pinMask bits 0-9. Any object with a nonzero state byte clears
            // its bit.
            for (int i = 10; i > 0; i--) {
               if ((objectStates[i] >> 8 & 0xff) != 0) {
                  pinMask &= ~(1 << i - 1);
               }
            }
         } else if (animating) {
            needsRedraw = true;
            // stateVars[3] cycles 0, 1, 2 and is passed to stepPhysics.
            stateVars[3]++;
            if (stateVars[3] > 2) {
               stateVars[3] = 0;
            }

            boolean settled = stepPhysics(stateVars[3], false);
            // The throw ends only once object 0 is in sub-state 8, and then either at the deadline
            // or when the sprites finish.
            if ((objectStates[0] >> 8 & 0xff) == 8 && (currentTime > deadline || settled)) {
               state = 83;

               for (int i = 10; i > 0; i--) {
                  if ((objectStates[i] >> 8 & 0xff) != 0) {
                     pinMask &= ~(1 << i - 1);
                  }
               }
            }
         }

         if (needsRedraw) {
            graphics.setClip(0, images[15].getHeight() + (30 - (images[15].getHeight() - 50 >> 1)), 240, 298);
            // anchorZ 1 (the first pin hit) skips the black clear for exactly one frame.
            if (anchorZ == 1) {
               anchorZ = 2;
            } else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 298);
            }

            drawLane(aim, altitude - 50, 1);
            quickSort(0, 10);
            // The frame index steps by 2 and wraps at the frame count stored in state 81.
            ballFrame += 2;
            if (ballFrame >= stateVars[0]) {
               ballFrame = 0;
            }

            ballAnimation = 1;
            drawBallAndPins(true, -1, -1);
            drawText("MENU", 1, 0, 3, 288, Graphics.LEFT | Graphics.TOP);
         }
      }

      // The early returns (pause and pack load failure) skip this line, so needsRedraw stays set for the
      // next frame.
      needsRedraw = false;
   }













































	private void updatePauseMenuStates() {
		switch (state) {
			case 87:
				stateVars[18] = 149;
				selectedItem = 0;
				if (pausedTickerTextId == -1 || tickerTextId != -1) {
					pausedTickerTextId = tickerTextId;
					pausedTickerLooping = looping;
				}

				GloftMNBO.stopSound();

				setTickerText(-1, false);

				clearKeyStates();

				state = 88;

				needsRedraw = true;

			// State 87 falls through into 88 on purpose, so the menu's first frame is handled in
			// the same call as the setup.
			case 88:
				if (pauseRequested) {
					selectedItem = 0;
				}

				if(keyStates[1] < 0) {
					selectedItem--;
					// Item 4 stays visible only while the low three bits of gameMode are 0,
					// 1 or 2. Going up from 0 wraps to 6. Going up from 5 lands on the hidden 4
					// and moves on to 3.
					if(selectedItem < 0)
						selectedItem = 6;
					// item 4 is skipped while it is locked
					if(selectedItem == 4 && (gameMode & 7) != 0 && (gameMode & 7) != 1 && (gameMode & 7) != 2)
						selectedItem--;

                    needsRedraw = true;
                }
				else if(keyStates[2] < 0) {
					selectedItem++;
					if(selectedItem >= 7)
						selectedItem = 0;
					if(selectedItem == 4 && (gameMode & 7) != 0 && (gameMode & 7) != 1 && (gameMode & 7) != 2)
						selectedItem++;

                    needsRedraw = true;
                }
				else if(keyStates[5] >= 0 && keyStates[14] >= 0) {
					if(keyStates[13] < 0) {
						selectedItem = 0;
						state = 89;
						break;
					}

					if(selectedItem == 1) {
						if(keyStates[3] < 0) {
							// Volume has four steps, 0, 11, 22 and 33, which map to texts 28 to
							// 31. Going below 0 wraps to 33, and going above 33 wraps to 0. Level
							// 0 stops the sound; any other level plays a preview.
							GloftMNBO.volume -= 11;
							if(GloftMNBO.volume < 0)
								GloftMNBO.volume = 33;

                            GloftMNBO.setVolume(GloftMNBO.volume);

							if(GloftMNBO.volume == 0)
								GloftMNBO.stopSound();
							else
								GloftMNBO.playSound(0, 1, 100, 0);

                            needsRedraw = true;
                        } else if(keyStates[4] < 0) {
							GloftMNBO.volume += 11;
							if(GloftMNBO.volume > 33) {
								GloftMNBO.volume = 0;
								GloftMNBO.stopSound();
							} else if(GloftMNBO.volume != 0)
								GloftMNBO.playSound(0, 1, 100, 0);

                            GloftMNBO.setVolume(GloftMNBO.volume);

							needsRedraw = true;
						}
					} else if(selectedItem == 2 && (keyStates[3] < 0 || keyStates[4] < 0)) {
						vibrationOn = !vibrationOn;
						vibrateIfEnabled(200);
                        needsRedraw = true;
                    }
				}
                else
					switch(selectedItem) {
						case 1:
							GloftMNBO.volume += 11;
							if(GloftMNBO.volume > 33) {
								GloftMNBO.volume = 0;
								GloftMNBO.stopSound();
							} else if(GloftMNBO.volume != 0)
								GloftMNBO.playSound(0, 1, 100, 0);

                            GloftMNBO.setVolume(GloftMNBO.volume);

							needsRedraw = true;
							break;

						case 2:
							vibrationOn = !vibrationOn;
							vibrateIfEnabled(200);
                            needsRedraw = true;
                            break;

						case 4:
							state = 89;
							break;

						default:
                            GloftMNBO.playSound(0, 1, 100, 0);
                            state = 89;
                            break;
					}

				// open the black menu area out from the middle row (y 149)
                if(stateVars[18] > 0) {
                    // stateVars[18] goes down 10 per frame, for example 149, 139, ... 9, -1. The
                    // negative value is clamped to 0 below.
                    stateVars[18] -= 10;
                    needsRedraw = true;
                } else if(stateVars[18] < 0) {
                    stateVars[18] = 0;
                    needsRedraw = true;
                }

                // The black area grows as stateVars[18] drops. At 149 the height is (149 - 149) * 2 =
                // 0; at 0 it is 298, the full height used elsewhere.
                graphics.setClip(0, stateVars[18], 240, (149 - stateVars[18]) * 2);
                graphics.setColor(0);
                graphics.fillRect(0, stateVars[18], 240, (149 - stateVars[18]) * 2);

                drawGameHud();

                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x0);
				graphics.fillRect(0, 254, 240, 44);
				drawText(bytesToString(texts[32]) + formatPrice(coins), 1, 1,
                        120, 282, Graphics.HCENTER|Graphics.BOTTOM);

                drawSoftKeyBar(3);

                graphics.setClip(19, 67, 203, 177);
				graphics.setColor(0);
				graphics.fillRect(19, 67, 202, 176);
				graphics.setColor(0xffffff);
				graphics.drawRect(19, 67, 202, 176);
				// animFrame runs from 0 to 11. The palette index goes up from 0 to 5 and then back
				// down from 5 to 0, so palette needs at least 6 entries.
				if(animFrame < 6)
					graphics.setColor(palette[animFrame]);
				else
					graphics.setColor(palette[11 - animFrame]);

                // Rows sit 23 px apart, starting at y 83. When item 4 is hidden, items 5 and 6
                // move up one row; for example, item 5 goes to row 4, y = 83 + 4 * 23 = 175.
                graphics.fillRect(40, 83 + (selectedItem <= 4 || (gameMode & 7) == 0 || (gameMode & 7) == 1 || (gameMode & 7) == 2 ? selectedItem : selectedItem - 1) * 23, 161, 7);
				drawTextBytes(texts[21], 0, 0,
                        120, 85, Graphics.HCENTER|Graphics.TOP);

                drawText(bytesToString(texts[22]) + " " + bytesToString(texts[28 + GloftMNBO.volume / 11]), 0, 0,
                        120, 108, Graphics.HCENTER|Graphics.TOP);
				drawText(bytesToString(texts[23]) + " " + bytesToString(texts[vibrationOn ? 6 : 7]), 0, 0,
                        120, 131, Graphics.HCENTER|Graphics.TOP);

				// When item 4 is hidden, row i shows text 21 + i + 1, so the last row (i = 6)
				// stays empty.
				for(int i = 3; i < 7; i++)
					if(i >= 4 && (gameMode & 7) != 0 && (gameMode & 7) != 1 && (gameMode & 7) != 2) {
						if(i + 1 < 7)
							drawTextBytes(texts[21 + i + 1], 0, 0,
                                    120, 85 + i * 23, Graphics.HCENTER|Graphics.TOP);
					} else
						drawTextBytes(texts[21 + i], 0, 0,
                                120, 85 + i * 23, Graphics.HCENTER|Graphics.TOP);

                // When not animating, only the static menu is drawn. Otherwise the highlight
                // advances one colour, and the selected row's text is drawn again on top of it.
                if(!animating)
					break;
				animFrame++;
				animFrame %= 12;
				if(animFrame < 6)
					graphics.setColor(palette[animFrame]);
				else
					graphics.setColor(palette[11 - animFrame]);

                graphics.fillRect(40, 83 + (selectedItem <= 4 || (gameMode & 7) == 0 || (gameMode & 7) == 1 || (gameMode & 7) == 2 ? selectedItem : selectedItem - 1) * 23, 161, 7);
				if(selectedItem > 2)
					if(selectedItem > 4 && (gameMode & 7) != 0 && (gameMode & 7) != 1 && (gameMode & 7) != 2)
						drawTextBytes(texts[21 + selectedItem], 0, 0,
                                120, 85 + (selectedItem - 1) * 23, Graphics.HCENTER|Graphics.TOP);
					else
						drawTextBytes(texts[21 + selectedItem], 0, 0,
                                120, 85 + selectedItem * 23, Graphics.HCENTER|Graphics.TOP);
                else if(selectedItem == 1)
					drawText(bytesToString(texts[22]) + " " + bytesToString(texts[28 + GloftMNBO.volume / 11]), 0, 0,
                            120, 108, Graphics.HCENTER|Graphics.TOP);
				else if(selectedItem == 2)
					drawText(bytesToString(texts[23]) + " " + bytesToString(texts[vibrationOn ? 6 : 7]), 0, 0,
                            120, 131, Graphics.HCENTER|Graphics.TOP);
				else
					drawTextBytes(texts[21], 0, 0,
                            120, 85, Graphics.HCENTER|Graphics.TOP);

                break;

			case 89:
				switch(selectedItem) {
					case 0:
						state = nextState;
						setTickerText(pausedTickerTextId, pausedTickerLooping);
						pausedTickerTextId = -1;
						// Which selection to restore depends on the state being resumed.
						if(state < 86)
							selectedItem = 1;
						else
							selectedItem = 0;
						break;

					case 3:
						state = 92;
						break;

					case 4:
						state = 90;
						break;

					case 5:
						state = 29;
						break;

					case 6:
						state = 31;
						break;

					default:
						break;
				}

                // Every exit from the menu saves with loadOrSaveRecord(true), whichever item was
                // chosen.
                loadOrSaveRecord(true);

                needsRedraw = true;

                // Returning here skips the needsRedraw reset at the end of the method, so the next
                // state starts with needsRedraw still true and draws its first frame.
                return;

			case 90:
                // stateVars[15] is kept between 0 and 5 by the left and right keys below.
                stateVars[15] = Math.max(frameNumber - 2, 0);

                stateVars[16] = playerIndex;

                setTickerText(12, false);

                needsRedraw = true;

                state = 91;

			// State 90 falls through here after its setup. Leaving goes back to 87, which runs the
			// slide-in again.
			case 91:
                if(keyStates[5] < 0) {
                    setTickerText(-1, false);
                    state = 87;
                    break;
                }

                // A key triggers when its value is above 10, or between -10 and 0 (both
                // exclusive). While the value is positive, the matching liveKeyStates slot is set.
                if(keyStates[3] > 10 || keyStates[3] < 0 && keyStates[3] > -10) {
                    if(keyStates[3] > 0)
                        liveKeyStates[3] = 1;

                    if(stateVars[15] > 0)
                        stateVars[15]--;

                    needsRedraw = true;
                } else if(keyStates[4] > 10 || keyStates[4] < 0 && keyStates[4] > -10) {
                    if(keyStates[4] > 0)
                        liveKeyStates[4] = 1;

                    if(stateVars[15] < 5)
                        stateVars[15]++;

                    needsRedraw = true;
                } else if(keyStates[1] < 0 && stateVars[16] > 0) {
                    stateVars[16]--;
                    needsRedraw = true;
                } else if(keyStates[2] < 0 && (stateVars[16] < (gameMode & 24) >> 3 || (gameMode & 7) == 2 && (gameMode & 24) >> 3 == 0 && stateVars[16] < 1)) {
                    stateVars[16]++;
                    needsRedraw = true;
                }

                if(needsRedraw) {
                    graphics.setClip(0, 0, 240, 298);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 298);
                    drawGameHud();

                    drawScoreCard(stateVars[16], 101, stateVars[15], true, true);

                    graphics.setClip(0, 254, 240, 44);
                    graphics.setColor(0);
                    graphics.fillRect(0, 254, 240, 44);

                    drawTicker(0, 256, 240, 42, Graphics.LEFT | Graphics.TOP);
                }

                break;

            case 92:
                state = 93;
                setTickerText(12, false);
                needsRedraw = true;

            // The screen is redrawn only while needsRedraw is set. Either exit key returns to the
            // menu.
            case 93:
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    if (needsRedraw) {
                        graphics.setClip(0, 0, 240, 298);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 298);

                        drawGameHud();

                        drawTicker(0, 257, 240, 42, Graphics.LEFT | Graphics.TOP);

                        graphics.setClip(0, 0, 240, 298);
                        drawSoftKeyBar(1);

                        final int panelX = 5, panelY = 4, panelW = 230, panelH = 248;

                        graphics.setClip(panelX, panelY, panelW + 1, panelH + 1);
                        graphics.setColor(0);
                        graphics.fillRect(panelX, panelY, panelW, panelH);
                        graphics.setColor(0xffffff);
                        graphics.drawRect(panelX, panelY, panelW, panelH);

                        byte[][] paragraphs = {
                            wrapText(texts[169], 1, 224, 248),
                            wrapText(texts[170], 1, 224, 248),
                            wrapText(texts[174], 1, 224, 248),
                            wrapText(texts[175], 1, 224, 248),
                            wrapText(texts[176], 1, 224, 248),
                        };
                        drawParagraphs(paragraphs, 1, 0, 120, 10, Graphics.HCENTER|Graphics.TOP, 12);
                    }
                    break;
                }

                state = 87;
                setTickerText(-1, false);
                break;

            default:
                break;
        }

        needsRedraw = false;
    }

    private void drawBallAndPins(boolean pinDeckView) {
        drawBallAndPins(pinDeckView, -1, -1);
    }

    private void drawBallAndPins(boolean pinDeckView, int shadowAnim, int shadowFrame) {
		int entity;

        if(pinDeckView) {
			for(int i = 10; i >= 0; i--)
                if(((objectStates[drawOrder[i]] >> 8) & 0xff) != 8) {
					entity = drawOrder[i];

					if(drawOrder[i] == 0) {
						if(positions[2] != 0)
							graphics.setClip(0, 0, 240, laneTopY);
						// Positions have 6 fraction bits. Adding 32 before the shift rounds to the
						// nearest unit, so 95 becomes 1 and 96 becomes 2. The height is passed
						// without the shift.
						projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, positions[2]);

						if(shadowFrame >= 0) {
                            renderer.drawSprite(screenX, screenY, sprites[1], 10, shadowAnim, shadowFrame);
                        }

						renderer.drawSprite(screenX, screenY, sprites[2], 8, ballAnimation, ballFrame);

						// Resets the clip that was narrowed for the airborne player. The area
						// starts below images[15], offset by gridY.
						graphics.setClip(0, gridY + images[15].getHeight(), 240, 298);
					} else {
						// shadow under airborne objects
						if(positions[drawOrder[i] * 3 + 2] > 0 && Math.abs(positions[drawOrder[i] * 3]) < 1636) {
							// The shadow is drawn at height 0 before the entity, so the entity
							// covers it.
							projectPoint(positions[entity * 3] + 32 >> 6, positions[entity * 3 + 1] + 32 >> 6, 0);
							graphics.setColor(0xe38c1b);
							graphics.fillArc(screenX - 7, screenY - 4, 14, 8, 0, 360);
						}

						projectPoint(positions[entity * 3] + 32 >> 6, positions[entity * 3 + 1] + 32 >> 6, positions[entity * 3 + 2]);

						int pinFrame = objectStates[entity] & 0xf;
						int pinAnim = objectStates[entity] >> 4 & 0xf;
						// Frame 0 is used when pinAnim is 0 or pinFrame is 15.
						if(pinAnim == 0)
							pinFrame = 0;
						if(pinFrame == 15)
							pinFrame = 0;

                        renderer.drawSprite(screenX, screenY, sprites[3], 11, pinAnim, pinFrame);
					}
				}

		} else {
			for(int i = 10; i >= 0; i--)
                if(((objectStates[drawOrder[i]] >> 8) & 0xff) != 8) {
					entity = drawOrder[i];
					projectPoint(positions[entity * 3] + 32 >> 6, positions[entity * 3 + 1] + 32 >> 6, positions[entity * 3 + 2]);

					if(drawOrder[i] == 0) {
						if(ballFrame >= 0) {

							if(shadowFrame >= 0) {
                                renderer.drawSprite(screenX, screenY, sprites[1], 10, shadowAnim, shadowFrame);
                            }

							renderer.drawSprite(screenX, screenY, sprites[2], 8, ballAnimation, ballFrame);
						}

					} else {
						// For entities 5, 8 and 9, the extra layer is drawn only while entity 1, 2
						// or 3 (in that order) is hidden.
						if((drawOrder[i] != 5 || (objectStates[1] >> 8 & 0xff) == 8) && (drawOrder[i] != 8 || (objectStates[2] >> 8 & 0xff) == 8) && (drawOrder[i] != 9 || (objectStates[3] >> 8 & 0xff) == 8))
							renderer.drawSprite(screenX, screenY, sprites[1], 10, 2, 0);
                        renderer.drawSprite(screenX, screenY, sprites[1], 10, 1, 0);
					}
				}
		}
	}

	private boolean drawTrickCourse(boolean ballPending) {
        boolean pathHit = false;

        if(pinMask != 0) {
			// Entity 10's marker is drawn at ground level whenever pinMask is non-zero.
			projectPoint(positions[30] + 32 >> 6, positions[31] + 32 >> 6, 0);
            renderer.drawSprite(screenX, screenY, sprites[1], 10, 1, 0);
		}

		for(int column = trickData[trickOffset + 0]; column >= 0; column--) {
			boolean flip = (column & 1) == 1;

			// the ball is drawn once the columns behind it are done
            if(ballPending && (column == 0 || positions[column * 3 + 1] < positions[1])) {
				ballPending = false;
				projectPoint(positions[0] + 32 >> 6, positions[1] + 32 >> 6, 0);

				if(ballFrame >= 0)
                    renderer.drawSprite(screenX, screenY, sprites[2], 8, ballAnimation, ballFrame);
			}

			projectPoint(positions[column * 3] + 32 >> 6, positions[column * 3 + 1] + 32 >> 6, 0);
			int columnHeight = positions[column * 3 + 2];
			// Worked example for a height of 30: width 3, grey 218, and a coloured band 7 px tall
			// that starts 21 px above the base.
			int columnWidth = 1 + columnHeight / 15;
			int bandHeight = columnHeight / 4;
			int greyLevel = 128 + columnHeight * 3;

			// sample the path between the previous and the current ball position
            if(column != 0 && Math.abs(positions[column * 3 + 1] - positions[1]) < 3 * velocities[1]) {
				int sampleX = positions[0] - velocities[0];
				int sampleY = positions[1] - velocities[1];
				// Once pathHit is set it stays true, so every later column also blinks red.
				for(int sample = 0; !pathHit && sample < 8; sample++) {
					if(Math.abs(positions[column * 3 + 1] - sampleY) < 3 * velocities[1] / 8) {
						if(flip) {
							// Odd columns are hit from the right side (x at most column x + 896);
							// even columns are hit from the left side (x at least column x - 896).
							if(sampleX <= positions[column * 3] + 896) {
								pathHit = true;
								break;
							}
                        } else if(sampleX >= positions[column * 3] - 896) {
							pathHit = true;
							break;
						}
					}
					sampleX = (positions[0] - velocities[0]) + velocities[0] / (sample + 1);
					sampleY = (positions[1] - velocities[1]) + velocities[1] / (sample + 1);
				}
            }

			if(flip) {
				if(pathHit && blinkToggle)
					graphics.setColor(greyLevel << 16);
				else
					graphics.setColor(greyLevel << 16 | greyLevel << 8 | greyLevel);
				graphics.fillRect(screenX - columnWidth, screenY - columnHeight, columnWidth, columnHeight);
				graphics.setColor(0x0000ff);
				graphics.fillRect(screenX - columnWidth, screenY - 3 * bandHeight, columnWidth, bandHeight);
			} else {
                if(pathHit && blinkToggle)
					graphics.setColor(greyLevel << 16);
				else
					graphics.setColor(greyLevel << 16 | greyLevel << 8 | greyLevel);
				graphics.fillRect(screenX, screenY - columnHeight, columnWidth, columnHeight);
				graphics.setColor(0x00ff00);
                graphics.fillRect(screenX, screenY - 3 * bandHeight, columnWidth, bandHeight);
			}
		}

		return pathHit;
	}

	/**
	 * The entity's position and velocity triples and its objectStates word are cleared.
	 */
	private void resetObjects() {
		for (int i = 0; i < 11; i++) {
			drawOrder[i] = i;
			resetEntity(i);
		}
	}

	private void resetEntity(int i) {
        positions[i * 3] = 0;
        positions[i * 3 + 1] = 0;
        positions[i * 3 + 2] = 0;
        velocities[i * 3] = 0;
        velocities[i * 3 + 1] = 0;
        velocities[i * 3 + 2] = 0;
        objectStates[i] = 0;
    }

	private boolean resolveCollisions(int unit) {
		boolean moved = false;
		int range = 448;
		int factor = 2;
		if ((objectStates[unit] >> 8 & 0xFF) == 7) { return false; }
		// Counts down so entry 0 is checked last; the range and factor it sets cannot change the
		// checks for entries 10 to 1.
		for ( int other = 10; other >= 0; other-- ) {
			if (!collided[other]) {
				if ((objectStates[other] >> 8 & 0xFF) != 8&& (objectStates[other] >> 8 & 0xFF) != 7 && other != unit ) {
					if (other == 0) {
						// entry 0 only hits a unit that stands still while entry 0 itself moves
						if (velocities[unit * 3 + 0] != 0 || velocities[unit * 3 + 1] != 0 || (velocities[other * 3 + 0] == 0 && velocities[other * 3 + 1] == 0)
								|| (objectStates[0] >> 8 & 0xFF) == 3 || (objectStates[0] >> 8 & 0xFF) == 4) {
							continue;
						}
							
						// Mode 3 (gameMode & 0x7) widens the reach to 896 unless bits 8-11 equal 2;
						// otherwise 832. Example: 448 + 896 = 1344 per axis.
						range = (gameMode & 0x7) == 3 && (!((gameMode & 0x7) == 3) || ((gameMode & 0xF00) >> 8 != 2)) ? 448 * 2: 448 * 2 - 64;
							
						// Mode 2 gives factor 10; otherwise playerBalls[playerIndex] + 10.
						factor = (gameMode & 0x7) == 2 ? 2 * 5 : 5 + playerBalls[playerIndex] - 5 + 10;
						if (Math.abs(positions[(unit * 3) + 1] - positions[(other * 3) + 1]) > 448 + range || Math.abs(positions[(unit * 3)] - positions[(other * 3)]) > 448 + range
								|| positions[(other * 3) + 1] > 126784) {
							continue;
						}
					} else if ((velocities[(unit * 3) + 0] == 0 && velocities[(unit * 3) + 1] == 0) || positions[(other * 3) + 1] > 126016 || velocities[(other * 3) + 0] != 0 || velocities[(other * 3) + 1] != 0
							|| velocities[(other * 3) + 2] != 0 || Math.abs(positions[(unit * 3) + 1] - positions[(other * 3) + 1]) > 448 + range || Math.abs(positions[(unit * 3) + 0] - positions[(other * 3) + 0]) > 448 + range) {
						continue;
					}
					moved |= true;
					if (other != 0) {
						// Entry 0 is never marked, so it stays available to further units.
						collided[other] = true;
					}
					collided[unit] = true;
					final int angle = GloftMNBO.atan2(positions[(other * 3) + 0] - positions[(unit * 3) + 0], positions[(other * 3) + 1] - positions[(unit * 3) + 1]);
					final int cos = GloftMNBO.cos(angle);
					final int sin = GloftMNBO.sin(angle);
					// Closing speed along the contact line, scaled by 2 / (factor + 2); with
					// factor 2 it is halved.
					final int closingSpeed = ((((cos * velocities[(unit * 3) + 0] + sin * velocities[(unit * 3) + 1]) - (cos * velocities[(other * 3) + 0] + sin * velocities[(other * 3) + 1])) * 2)  / (factor + 2)) ;
					velocities[(unit * 3) + 1] *= 5;
					velocities[(unit * 3) + 1] /= 4;
					// Two rounded shifts by 6 divide by 4096 in total.
					velocities[(unit * 3) + 0] -=  ((((cos) * closingSpeed  * factor +32) >> 6) + 32) >> 6;
					velocities[(unit * 3) + 1] -= ((((sin) * closingSpeed * factor + 32) >> 6) + 32) >> 6;
		
						velocities[(unit * 3) + 0] *= 7;
						velocities[(unit * 3) + 0] /= 8;
					velocities[(unit * 3) + 1] *= 7;
					velocities[(unit * 3) + 1] /= 8;
		
					// Vertical velocity is never left negative.
					if (velocities[(unit * 3) + 1] < 0) {
						velocities[(unit * 3) + 1] = 0;
					}
					if (other == 0) {
						// velocities[1] is entry 0's vertical speed, not this unit's.
						if (velocities[1] > 1350) {
		
							// Keeps the low byte, then clears bits 4-7 and sets the low nibble to
							// 0xF.
							objectStates[unit] = objectStates[unit] & 0xff | 0x100;
							objectStates[unit] = objectStates[unit] & 0xff0F | 0x0;
							objectStates[unit] = objectStates[unit] & 0xFFF0 | 0xF;
							velocities[(unit) * 3 + 2] = 4;
							if (Math.abs(positions[0]) < 768) {
								velocities[(unit) * 3 + 1] *= 5;
								velocities[(unit) * 3 + 1] /= 6;
							} else {
								velocities[(unit) * 3 + 1] *= 3;
								velocities[(unit) * 3 + 1] /= 2;
							}
			
						} else {
							objectStates[unit] = objectStates[unit] & 0xff | 0x200;
							velocities[(unit) * 3 + 2] = 2;
							objectStates[unit] = objectStates[unit] & 0xff0F | 0;
							objectStates[unit] = objectStates[unit] & 0xFFF0 | 0xF;
							velocities[(unit) * 3 + 1] *= 2;
							velocities[(unit) * 3 + 1] /= 3;
						}
						
						// Entry 0 takes a quarter of the push, always with factor 2.
						velocities[(other) * 3] += (((((cos) * closingSpeed *  2) +32) >> 6) + 32) >> 6 >> 2;
						velocities[(other) * 3 + 1] += (((((sin) * closingSpeed  *  2) + 32) >> 6) + 32) >> 6 >> 2;
					} else {
						velocities[(other) * 3] += (((((cos) *  2 * closingSpeed) +32) >> 6) + 32) >> 6;
						velocities[(other) * 3 + 1] += (((((sin) * 2 * closingSpeed ) + 32) >> 6) + 32) >> 6;
		
						velocities[(unit) * 3 + 1] *= 3;
						velocities[(unit) * 3 + 1] /= 2;
						velocities[(other) * 3 + 1] *= 3; 
						velocities[(other) * 3 + 1] /= 2;
		
						slowdownFrames[other] = 0;
						switch (objectStates[unit] >> 8 & 0xff) {
						case 1:
							
		
							if (velocities[(unit) * 3 + 2] < 0) {
								objectStates[unit] = objectStates[unit] & 0xFF | 0x300;
							}
							objectStates[other] = objectStates[other] & 0xFF | 0x200;
							velocities[(other) * 3 + 2] = 2;
							break;
						case 2:
							// Also reads entry 0's vertical speed.
							if (velocities[1] < 1060) {
								objectStates[unit] = objectStates[unit] & 0xff | 0x500;
								objectStates[other] = objectStates[other] & 0xff | 0x600;
		
							} else {
								if(velocities[(unit) * 3 + 1] > 100) {
									objectStates[unit] = objectStates[unit] & 0xff | 0x200;
								} else {
									objectStates[unit] = objectStates[unit] & 0xff | 0x300;
								}
								
								objectStates[other] = objectStates[other] & 0xff | 0x300;
							}
							break;
						case 5:
							objectStates[unit] = objectStates[unit] & 0xff | 0x700;
							objectStates[other] = objectStates[other] & 0xff | 0x600;
		
							velocities[(other) * 3 + 0] = 0;
							velocities[(other) * 3 + 1] = 0;
							break;
						case 3:
							objectStates[other] = objectStates[other] & 0xff | 0x500;
							objectStates[unit] = objectStates[unit] & 0xff | 0x500;
		
							break;
						case 6:
							objectStates[other] = objectStates[other] & 0xff | 0x600;
							break;
						case 0:
						case 4:
						case 7:
						case 8:
						default:
							break;
						}
		
						// An entry left in state 0 loses horizontal drift.
						if ((objectStates[other] >> 8 & 0xFF) == 0 && velocities[(other) * 3] != 0) {
							velocities[(other) * 3] = 0;
						}
					}
		
					if (velocities[(unit) * 3 + 1] < 0) {
						velocities[(unit) * 3 + 1] = 0;
					}
					if (velocities[(other) * 3 + 1] < 0) {
						velocities[(other) * 3 + 1] = 0;
					}
				}
			}
		}
		return moved;
	}


	/**
	 * Moves units 1 to 10, then unit 0, by one frame. Returns true only if every unit 1 to 10 ends
	 * in state 0, 7 or 8, or if unit 0 is in state 3 while keyStates[5] is negative.
	 */
	private boolean stepPhysics(int phase, boolean fastForward) {
		boolean allSettled = true;
		for (int u = 0; u <= 10; u++) {
			collided[u] = false;
		}
		for (int u = 10; u > 0; u--) {
			if ((objectStates[u] >> 8 & 0xff) != 8) {
				boolean hit = resolveCollisions(u);
				// Each unit moves half its velocity per frame in two quarter steps, with
				// resolveCollisions called before each one, so a hit in either step counts.
				positions[u * 3] += velocities[u * 3] / 4;
				positions[u * 3 + 1] += velocities[u * 3 + 1] / 4;
				hit |= resolveCollisions(u);
				positions[u * 3] += velocities[u * 3] / 4;
				positions[u * 3 + 1] += velocities[u * 3 + 1] / 4;
				if (!fastForward) {
					// Only the first hit while anchorZ is 0 plays the sound and fills the band.
					// The clip stays set afterwards.
					if (anchorZ == 0 && hit) {
						anchorZ = 1;
						GloftMNBO.playSound(10, 1, 100, 0);
						graphics.setClip(
								0,
								images[15].getHeight() + (30 - (images[15].getHeight() - 50 >> 1)),
								240, 298 - images[15].getHeight());
						graphics.setColor(0xffffff);
						graphics.fillRect(
								0,
								images[15].getHeight() + (30 - (images[15].getHeight() - 50 >> 1)),
								240, 298 - images[15].getHeight());
					}
				}
				if (phase == 0
						&& !((objectStates[u] >> 8 & 0xff) == 8 || (objectStates[u] >> 8 & 0xff) == 0)) {
					if (positions[u * 3 + 1] > 125134) {
						velocities[u * 3] = 0;
						velocities[u * 3 + 1] = 0;
						// Masking with 0xff0f sets the sub mode and keeps state and direction.
						// Masking with 0xff sets the state and keeps the low byte.
						objectStates[u] = objectStates[u] & 0xff0f | 0x20;
						objectStates[u] = objectStates[u] & 0xff | 0x800;
					} else if (velocities[u * 3] == 0 && velocities[u * 3 + 1] == 0
							&& (objectStates[u] >> 8 & 0xff) != 6) {
						objectStates[u] = objectStates[u] & 0xff | 0x700;
						switch (objectStates[u] >> 4 & 0xf) {
						case 0:
							objectStates[u] = objectStates[u] & 0xff0f | 0x10;
							break;
						case 1:
							objectStates[u] = objectStates[u] & 0xff0f | 0x20;
							break;
						}
						positions[u * 3 + 2] += velocities[u * 3 + 2];
						velocities[u * 3 + 2] -= 2;
						if (positions[u * 3 + 2] < 0) {
							velocities[u * 3 + 2] = 0;
							positions[u * 3 + 2] = 0;
						}
					} else if (Math.abs(positions[u * 3]) >= 90 << 6
							|| (objectStates[u] >> 8 & 0xff) == 9) {
						int dir = objectStates[u] & 0xf;
						positions[u * 3 + 2] += velocities[u * 3 + 2];
						velocities[u * 3 + 2] -= 2;
						if (positions[u * 3 + 2] < 0) {
							velocities[u * 3 + 2] = 0;
							positions[u * 3 + 2] = 0;
						}
						// Pulls x back from 5760 (90 << 6) to 5440 (85 << 6) on the same side and
						// keeps 81% of y velocity.
						positions[u * 3] = (85 << 6)
								* (positions[u * 3] >= 0 ? 1 : -1);
						velocities[u * 3] = 0;
						velocities[u * 3 + 1] = velocities[u * 3 + 1] * 81 / 100;
						// Directions 0 and 4 step once toward the unit's side; 1 and 3 become 2; 5
						// and 7 become 6.
						switch (dir) {
						case 0:
						case 4:
							dir = (positions[u * 3] >= 0 ? 1 : -1) + dir & 7;
							break;
						case 1:
						case 3:
							dir = 2;
							break;
						case 5:
						case 7:
							dir = 6;
							break;
						}
						objectStates[u] = objectStates[u] & 0xfff0 | dir & 0xf;
						objectStates[u] = objectStates[u] & 0xff | 0x900;
						switch (objectStates[u] >> 4 & 0xf) {
						case 0:
							objectStates[u] = objectStates[u] & 0xff0f | 0x10;
							break;
						case 1:
							objectStates[u] = objectStates[u] & 0xff0f | 0x20;
							break;
						}
					} else {
						switch (objectStates[u] >> 8 & 0xff) {
						case 1:
							switch (objectStates[u] >> 4 & 0xf) {
							case 0:
								// direction from the velocity angle, in eight steps
								int angleDir = (GloftMNBO.atan2(velocities[u * 3],
										velocities[u * 3 + 1]) + (32 / 2));
								angleDir = angleDir / 32 & 0xff;
								if (angleDir > 7) {
									angleDir = 7;
								}
								objectStates[u] = objectStates[u] & 0xfff0 | angleDir & 0xf;
								objectStates[u] = objectStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								objectStates[u] = objectStates[u] & 0xff0f | 0x20;
								int stepDir = objectStates[u] & 0xf;
								if (velocities[u * 3] < 0) {
									stepDir--;
								} else {
									stepDir++;
								}
								if (stepDir > 7) {
									stepDir = 0;
								}
								if (stepDir < 0) {
									stepDir = 7;
								}
								objectStates[u] = objectStates[u] & 0xfff0 | stepDir & 0xf;
								break;
							case 2:
								int nextDir = objectStates[u] & 0xf;
								if (velocities[u * 3] < 0) {
									nextDir--;
								} else {
									nextDir++;
								}
								if (nextDir > 7) {
									nextDir = 0;
								}
								if (nextDir < 0) {
									nextDir = 7;
								}
								objectStates[u] = objectStates[u] & 0xfff0 | nextDir & 0xf;
								break;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							// Because the test is <= 0, a unit already at zero lands on its first
							// frame in state 1.
							if (positions[u * 3 + 2] <= 0) {
								positions[u * 3 + 2] = 0;
								velocities[u * 3 + 2] = 0;
								objectStates[u] = objectStates[u] & 0xff | 0x300;
								slowdownFrames[u] = 0;
							}
							break;
						case 2:
							slowdownFrames[u]++;
							// Starting from a count of 0, three frames take 1 + 2 + 3 = 6 off both
							// x speed and y velocity.
							velocities[u * 3] -= (velocities[u * 3] >= 0 ? 1 : -1)
									* slowdownFrames[u];
							velocities[u * 3 + 1] -= slowdownFrames[u];
							switch (objectStates[u] >> 4 & 0xf) {
							case 0:
								// Direction 15 lies outside 0 to 7. It is replaced from the angle
								// plus 128 while sub mode stays 0, so sub mode 1 follows on the
								// next frame.
								if ((objectStates[u] & 0xf) == 15) {
									int angleDir = (GloftMNBO.atan2(velocities[u * 3],
											velocities[u * 3 + 1]) + 128 + (32 / 2));
									angleDir = angleDir / 32 & 0xff;
									if (angleDir > 7) {
										angleDir = 7;
									}
									objectStates[u] = objectStates[u] & 0xfff0 | angleDir & 0xf;
								} else {
									objectStates[u] = objectStates[u] & 0xff0f | 0x10;
								}
								break;
							case 1:
								objectStates[u] = objectStates[u] & 0xff0f | 0x20;
								break;
							}
							if (Math.abs(velocities[u * 3])
									+ velocities[u * 3 + 1] < 100) {
								objectStates[u] = objectStates[u] & 0xff | 0x500;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						case 3:
							switch (objectStates[u] >> 4 & 0xf) {
							case 0:
								objectStates[u] = objectStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								objectStates[u] = objectStates[u] & 0xff0f | 0x20;
								break;
							case 2:
								slowdownFrames[u]++;
								// Together these keep about 72.9% of x velocity per frame, e.g.
								// 1000 becomes 810, then 729.
								velocities[u * 3] = velocities[u * 3] * 81 / 100;
								velocities[u * 3] = velocities[u * 3] * 90 / 100;
								velocities[u * 3 + 1] -= slowdownFrames[u];
								break;
							}
							int stepDir = objectStates[u] & 0xf;
							if (velocities[u * 3] < 0) {
								stepDir--;
							} else if (velocities[u * 3] > 0) {
								stepDir++;
							}
							if (stepDir > 7) {
								stepDir = 0;
							}
							if (stepDir < 0) {
								stepDir = 7;
							}
							objectStates[u] = objectStates[u] & 0xfff0 | stepDir & 0xf;
							if (velocities[u * 3 + 1] < 100) {
								objectStates[u] = objectStates[u] & 0xff | 0x500;
								slowdownFrames[u] = 0;
								// The third component advances here only on the frame the unit
								// leaves state 3.
								positions[u * 3 + 2] += velocities[u * 3 + 2];
								velocities[u * 3 + 2] -= 2;
								if (positions[u * 3 + 2] < 0) {
									velocities[u * 3 + 2] = 0;
									positions[u * 3 + 2] = 0;
								}
							}
							break;
						case 5:
							int dir = 0;
							switch (objectStates[u] >> 4 & 0xf) {
							case 0:
								objectStates[u] = objectStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								objectStates[u] = objectStates[u] & 0xff0f | 0x20;
								break;
							case 2:
								slowdownFrames[u]++;
								break;
							}
							velocities[u * 3] = velocities[u * 3] * 81 / 100;
							velocities[u * 3 + 1] = velocities[u * 3 + 1] * 20 / 100;
							dir = objectStates[u] & 0xf;
							if (velocities[u * 3] < -15) {
								dir -= 2;
							} else if (velocities[u * 3] < 0) {
								dir--;
							} else if (velocities[u * 3] > 15) {
								dir += 2;
							} else if (velocities[u * 3] > 0) {
								dir++;
							}
							while (dir > 7) {
								dir -= 8;
							}
							while (dir < 0) {
								dir += 8;
							}
							objectStates[u] = objectStates[u] & 0xfff0 | dir & 0xf;
							// slowdownFrames grows only in sub mode 2, so this stops the unit on its
							// ninth frame there.
							if (slowdownFrames[u] > 8) {
								objectStates[u] = objectStates[u] & 0xff | 0x700;
								velocities[u * 3] = 0;
								velocities[u * 3 + 1] = 0;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						case 6:
							velocities[u * 3] = velocities[u * 3] * 20 / 100;
							velocities[u * 3 + 1] = velocities[u * 3 + 1] * 20 / 100;
							switch (objectStates[u] >> 4 & 0xf) {
							case 0:
								objectStates[u] = objectStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								objectStates[u] = objectStates[u] & 0xff0f | 0x20;
								break;
							case 2:
								slowdownFrames[u]++;
								if (velocities[u * 3 + 1] < 20) {
									objectStates[u] = objectStates[u] & 0xff | 0x700;
								}
								break;
							}
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						case 7:
							switch (objectStates[u] >> 4 & 0xf) {
							case 0:
								objectStates[u] = objectStates[u] & 0xff0f | 0x10;
								break;
							case 1:
								objectStates[u] = objectStates[u] & 0xff0f | 0x20;
								break;
							}
							velocities[u * 3] = velocities[u * 3] * 20 / 100;
							velocities[u * 3 + 1] = velocities[u * 3 + 1] * 20 / 100;
							positions[u * 3 + 2] += velocities[u * 3 + 2];
							velocities[u * 3 + 2] -= 2;
							if (positions[u * 3 + 2] < 0) {
								velocities[u * 3 + 2] = 0;
								positions[u * 3 + 2] = 0;
							}
							break;
						}
					}
				}
				if (allSettled && (objectStates[u] >> 8 & 0xff) != 8
						&& (objectStates[u] >> 8 & 0xff) != 7
						&& (objectStates[u] >> 8 & 0xff) != 0) {
					allSettled = false;
				}
			}
		}
		positions[0] += velocities[0] / 2;
		positions[1] += velocities[1] / 2;
		if (positions[1] >= 126784) {
			// Unary minus binds before the shift, so the second test is x > -((laneHalfWidth + 13) <<
			// 6). With laneHalfWidth 100, both limits have magnitude 7232. Plain | evaluates both
			// sides.
			if (((venueIndex == 0 && positions[0] < (laneHalfWidth + 13) << 6) | (venueIndex == 1 && positions[0] > -(laneHalfWidth + 13) << 6))) {
				positions[2] = -10;
				positions[1] = 126784;
				velocities[0] = venueIndex == 0 ? 16 << 6 : -16 << 6;
				velocities[1] = 0;
				objectStates[0] = objectStates[0] & 0xff | 0x400;
			} else if (positions[2] > -19) {
				positions[2] -= 4;
				objectStates[0] = objectStates[0] & 0xff | 0x300;
				velocities[0] = 0;
				velocities[1] = 0;
			} else {
				objectStates[0] = objectStates[0] & 0xff | 0x800;
			}
		} else {
			// laneHalfWidth
			if (Math.abs(positions[0]) > laneHalfWidth << 6) {
				if (!ballInGutter) {
					GloftMNBO.playSound(11, 1, 80, 0);
					ballInGutter = true;
				}
				if (positions[0] > 0) {
					// Each frame this closes a fifth of the gap to (laneHalfWidth + 19) << 6. With
					// laneHalfWidth 100 the target is 7616, so from 6500 the step is 223.
					positions[0] += ((laneHalfWidth + 19 << 6) - positions[0]) / 5;
				} else {
					positions[0] += ((-laneHalfWidth - 19 << 6) - positions[0]) / 5;
				}
				velocities[0] = 0;
				objectStates[0] = objectStates[0] & 0xff | 0x300;
			}
		}
		if ((objectStates[0] >> 8 & 0xff) == 3 && keyStates[5] < 0) {
			objectStates[0] = objectStates[0] & 0xff | 0x800;
			allSettled = true;
		}
		return allSettled;
	}


    // Sorts the drawOrder entries between first and last by their second coordinate in positions.
    private void quickSort(int first, int last) {
        int left = first;
        int right = last;
        int pivot = drawOrder[left];
        int pivotKey = positions[pivot * 3 + 1];

        boolean checkNext;
        while (left < right) {
            // The pivot's slot is the open hole; elements are moved into it from alternating ends
            // rather than swapped.
            while (positions[drawOrder[right] * 3 + 1] >= pivotKey && left < right) {
                --right;
            }

            if (left != right) {
                drawOrder[left] = drawOrder[right];
                checkNext = false;
            } else {
                checkNext = true;
            }

            while (true) {
                if (checkNext) {
                    if (positions[drawOrder[left] * 3 + 1] <= pivotKey && left < right) {
                        checkNext = false;
                        continue;
                    }
                    if (left != right) {
                        drawOrder[right] = drawOrder[left];
                        --right;
                    }
                    break;
                }

                ++left;
                checkNext = true;
            }
        }

        drawOrder[left] = pivot;
        int middle = left;
        if (first < middle) {
            this.quickSort(first, middle - 1);
        }

        if (last > middle) {
            this.quickSort(middle + 1, last);
        }

    }

    private void resetMatch() {
        for(int player = 0; player < 4; ++player) {
            nextRollSlots[player] = 0;
            // 1023 sets all ten low bits, a full rack for each player's first roll.
            playerPinMasks[player] = 1023;
            playerTotals[player] = 0;

            for(int cell = 0; cell < 28; ++cell) {
                rollPinCounts[player][cell] = 0;
            }

            strikeRuns[player] = 0;
        }

        betState = -1;
        betResult = -1;
        introOffer = false;
        earnings = 0;
        playerIndex = 0;
        rollIndex = 0;
        frameNumber = 0;
        perfectPower = false;
        awardCount = 0;
        messagesShown = 0;
        awardAnimation = -1;
        rollWinnings = 0;
        excitement = 2;
        attempts = 0;
    }

    private void chooseNextBowler() {
        // In these modes only players 0 and 1 are compared. Player 1 goes when its frame
        // (nextRollSlots/2) is behind player 0's, but never while player 0 is on tenth-frame slots 20
        // or 22.
        if ((gameMode & 7) == 2 && (gameMode & 24) >> 3 == 0 || (gameMode & 7) == 1) {
            if (nextRollSlots[0] / 2 > nextRollSlots[1] / 2 && nextRollSlots[0] != 20 && nextRollSlots[0] != 22) {
                playerIndex = 1;
            } else {
                playerIndex = 0;
            }
        } else if ((gameMode & 7) == 2) {
            playerIndex = 0;
            int player = (gameMode & 24) >> 3;

            // Each player is compared with player 0, and the scan runs downward, so the
            // lowest-numbered player behind player 0 ends up selected.
            while(player >= 1) {
                if (nextRollSlots[player] / 2 < nextRollSlots[0] / 2 && nextRollSlots[0] != 20 && nextRollSlots[0] != 22) {
                    playerIndex = player;
                }

                --player;
            }
        } else {
            playerIndex = 0;
        }

        rollIndex = (byte)nextRollSlots[playerIndex];
        // frameNumber is the current frame clamped to 9, since tenth-frame slots 20 and 22 give
        // frames 10 and 11.
        frameNumber = rollIndex / 2;
        if (frameNumber > 9) {
            frameNumber = 9;
        }

        pinMask = playerPinMasks[playerIndex];
    }

    // Running total of a player up to the given frame, with strike and spare bonuses.
    private int computeScore(int player, int frame) {
        int total = 0;
        // Frames past the tenth are clamped to the tenth, which ends the running total.
        if (frame > 9) {
            return this.computeScore(player, frame - 1);
        } else {
            if (frame > 0) {
                total = this.computeScore(player, frame - 1);
            }

            // Tenth-frame rolls sit two slots apart, at 18, 20 and 22, because recordRoll
            // advances by two there. Rolls not yet played are 0 from reset, so pending bonuses
            // count as 0 until rolled.
            if (frame == 9) {
                total += rollPinCounts[player][18];
                total += rollPinCounts[player][20];
                total += rollPinCounts[player][22];
                return total;
            } else {
                total += rollPinCounts[player][frame * 2];
                total += rollPinCounts[player][frame * 2 + 1];
                // Strike bonus is the next two rolls. If the next frame is also a strike, or is
                // the tenth frame, the second bonus roll is slot 2*(f+2): for f = 8 that is slot
                // 20, the tenth frame's second roll. Example: 10, then 3 and 4, gives 10+3+4 = 17
                // for frame 0.
                if (rollPinCounts[player][frame * 2] == 10) {
                    total += rollPinCounts[player][(frame + 1) * 2];
                    if (rollPinCounts[player][(frame + 1) * 2] != 10 && frame + 1 < 9) {
                        total += rollPinCounts[player][(frame + 1) * 2 + 1];
                    } else {
                        total += rollPinCounts[player][(frame + 2) * 2];
                    }
                } else if (rollPinCounts[player][frame * 2] + rollPinCounts[player][frame * 2 + 1] == 10) {
                    total += rollPinCounts[player][(frame + 1) * 2];
                }

                return total;
            }
        }
    }

    private boolean tryOfferLeaveBet() {
        for(int entry = 0; entry < leaveBetRows.length; ++entry) {
            // leaveBetRows are awardTable row numbers; column 1 of each row is matched against the
            // current pin mask. On a match, betType becomes 3 to 7.
            if (awardTable[leaveBetRows[entry] * 6 + 1] == pinMask) {
                if (GloftMNBO.randomInt(0, 100) > -1) {
                    betType = entry + 3;
                    betState = 0;
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    // Draws one frame box and returns its width.
    private int drawCell(int x, int y, int player, int frame) {
        byte firstRoll = -1;
        byte secondRoll = -1;
        byte thirdRoll = -1;
        if (frame < 9) {
            firstRoll = rollPinCounts[player][frame * 2];
            // After a strike the second slot is not read, so secondRoll stays -1 and nothing is
            // drawn there.
            if (firstRoll != 10) {
                secondRoll = rollPinCounts[player][frame * 2 + 1];
            }

            graphics.setColor(16025083);
            graphics.drawRect(x, y + 8, 30, 30);
            graphics.drawRect(x + 15, y + 8, 15, 16);
        } else {
            firstRoll = rollPinCounts[player][18];
            if (nextRollSlots[player] > 20) {
                secondRoll = rollPinCounts[player][20];
            }

            if (nextRollSlots[player] > 22) {
                thirdRoll = rollPinCounts[player][22];
            }

            graphics.setColor(16025083);
            graphics.drawRect(x, y + 8, 45, 30);
            graphics.drawRect(x + 15, y + 8, 15, 16);
            graphics.drawRect(x + 30, y + 8, 15, 16);
        }

        drawText("" + (frame + 1), 1, 0, x + 15 - 2, y - 3, Graphics.LEFT | Graphics.TOP);
        // Frames past the player's current one get only an empty box. Example: nextRollSlots 5 draws
        // scores for frames 0 to 2.
        if (frame >= (nextRollSlots[player] + 1) / 2) {
            return 30;
        } else {
            int total = this.computeScore(player, frame);
            if (firstRoll == 10) {
                renderer.drawSprite(x, y + 8 + 1, sprites[1], 10, 16, 0);
            } else if (firstRoll == 0) {
                renderer.drawSprite(x + 3, y + 8 + 4, sprites[1], 10, 21, 10);
            } else {
                renderer.drawSprite(x + 3, y + 8 + 4, sprites[1], 10, 21, firstRoll);
            }

            if (firstRoll != 10 && firstRoll + secondRoll == 10) {
                renderer.drawSprite(x + 15, y + 8 + 1, sprites[1], 10, 15, 0);
            } else if (frame == 9 && secondRoll == 10) {
                renderer.drawSprite(x + 15, y + 8 + 1, sprites[1], 10, 16, 0);
            } else if (secondRoll == 0) {
                // A second-roll 0 is not drawn while it is the roll still pending. Example:
                // nextRollSlots 5 is frame 2's second slot, so 5/2 = 2 and 5 is odd.
                if (frame != nextRollSlots[player] / 2 || (nextRollSlots[player] & 1) != 1) {
                    renderer.drawSprite(x + 15 + 3, y + 8 + 4, sprites[1], 10, 21, 10);
                }
            } else if (secondRoll > 0) {
                renderer.drawSprite(x + 15 + 3, y + 8 + 4, sprites[1], 10, 21, secondRoll);
            }

            if (frame == 9) {
                if (thirdRoll == 10) {
                    if ((firstRoll == 10 || firstRoll + secondRoll != 10) && secondRoll != 10) {
                        renderer.drawSprite(x + 30, y + 8 + 1, sprites[1], 10, 15, 0);
                    } else {
                        renderer.drawSprite(x + 30, y + 8 + 1, sprites[1], 10, 16, 0);
                    }
                } else if (thirdRoll == 0) {
                    renderer.drawSprite(x + 30 + 3, y + 8 + 4, sprites[1], 10, 21, 10);
                } else if (thirdRoll > 0) {
                    if (firstRoll == 10 && secondRoll + thirdRoll == 10) {
                        renderer.drawSprite(x + 30, y + 8 + 1, sprites[1], 10, 15, 0);
                    } else {
                        renderer.drawSprite(x + 30 + 3, y + 8 + 4, sprites[1], 10, 21, thirdRoll);
                    }
                }
            }

            if (total >= 0) {
                this.drawNumber(total, x + 2, y + 8 + 15 + 4, 21);
            }

            return frame < 9 ? 30 : 45;
        }
    }

    // Draws a player's score panel starting at the given first frame; returns the clamped first frame.
    private int drawScoreCard(int player, int y, int firstFrame, boolean showUpArrow, boolean showDownArrow) {
        graphics.setClip(0, y, 240, 96);
        graphics.setColor(0);
        graphics.fillRect(0, y, 240, 95);
        graphics.setColor(10031513);
        graphics.fillRect(0, y + 8 + 26, 240, 31);
        graphics.setColor(16777215);
        graphics.drawRect(-1, y, 241, 95);
        // The clip is narrowed for the portrait and must be restored before text and frames are
        // drawn.
        graphics.setClip(10, 18 + y, 46, 46);
        renderer.drawSprite(10, 18 + y, sprites[5], 14, 0 + playerCharacters[player], 0);
        graphics.setColor(16777215);
        graphics.drawRect(10, 18 + y, 45, 45);
        graphics.setClip(0, y, 240, 96);
        if (playerNames[player] != null && playerNames[player] != "UNASSIGNED") {
            if (playerNames[player].length() > 7) {
                drawText(playerNames[player], 1, 0, 3, 69 + y, Graphics.LEFT | Graphics.TOP);
            } else {
                drawText(playerNames[player], 1, 0, 10, 69 + y, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            drawTextBytes(texts[158 + playerCharacters[player]], 1, 0, 10, 69 + y, Graphics.LEFT | Graphics.TOP);
        }

        if (player == 0 && (gameMode & 24) >> 3 == 0) {
            drawText(bytesToString(texts[32]) + formatPrice(this.coins), 1, 1, 236, 69 + y, Graphics.RIGHT | Graphics.TOP);
        }

        if (firstFrame < 0) {
            firstFrame = 0;
        }

        // Five frames are shown, so the first is clamped to 0..5 and frame 9 stays the last one
        // visible. Widths add up to 70+4*30+45 = 235 within the 240 panel.
        if (firstFrame > 5) {
            firstFrame = 5;
        }

        int xPos = 70;

        int frame;
        for(frame = firstFrame; frame < firstFrame + 5; ++frame) {
            xPos += this.drawCell(xPos, y + 26, player, frame);
        }

        // Arrows mark frames scrolled out on the left or right.
        if (firstFrame > 0) {
            renderer.drawSprite(67, y + 26 + 8 + 15, sprites[1], 10, 19, 0);
        }

        if (firstFrame < 5) {
            renderer.drawSprite(xPos + 3, y + 26 + 8 + 15, sprites[1], 10, 20, 0);
        }

        if (showUpArrow && player > 0) {
            renderer.drawSprite(120, y + 8, sprites[1], 10, 17, 0);
        }

        if (showDownArrow && (player < (gameMode & 24) >> 3 || (gameMode & 7) == 2 && (gameMode & 24) >> 3 == 0 && player < 1)) {
            renderer.drawSprite(120, y + 95 - 8, sprites[1], 10, 18, 0);
        }

        return firstFrame;
    }

    // Records a roll for a player from the pin masks before and after it, then sets the awards and the next roll.
    private void recordRoll(int player, int rollSlot, int maskBefore, int maskAfter) {
        awardCount = 0;
        int standingBefore = 0;
        int pinsDown = 0;

        int rollKind;
        int i;
        // Only bits 0 to 9 are read. standingBefore counts pins standing before the roll, and
        // pinsDown counts pins whose bit changed.
        for(i = 0; i < 10; ++i) {
            int bitBefore;
            if ((bitBefore = maskBefore >> i & 1) != 0) {
                ++standingBefore;
            }

            if (bitBefore != (maskAfter >> i & 1)) {
                ++pinsDown;
            }
        }

        if (strikeCheat) {
            standingBefore = 0;
            pinsDown = 10;
            maskAfter = 0;
            pinMask = 0;
        }

        // The integer thresholds work out like this: with ten pins standing, 3 or fewer down gives
        // 0 and 7 or more gives 2. With none standing both limits are 0.
        if (pinsDown <= 30 * standingBefore / 100) {
            outcome = 0;
            if (excitement > 0) {
                --excitement;
            }
        } else if (pinsDown >= 70 * standingBefore / 100) {
            outcome = 2;
        } else {
            outcome = 1;
        }

        scoreGain = pinsDown;
        awardAnimation = -1;
        messageId = -1;
        rollWinnings = 0;
        int frame = rollSlot / 2;
        rollKind = rollSlot & 1;
        if (frame == 10 && rollPinCounts[player][18] != 10) {
            rollKind = 1;
        }

        // The last tenth-frame roll counts as a fresh first roll after a spare or a second strike,
        // and as a second roll otherwise. The awardTable match on rollKind depends on this.
        if (frame == 11 && (rollPinCounts[player][18] == 10 || rollPinCounts[player][18] + rollPinCounts[player][20] != 10) && rollPinCounts[player][20] != 10) {
            rollKind = 1;
        }

        // The roll is stored before computeScore runs so the new pins count in the total written
        // to playerTotals.
        rollPinCounts[player][rollSlot] = (byte)pinsDown;
        playerTotals[player] = (char)this.computeScore(player, frame);
        int nextMask = maskAfter;
        // A first roll that clears the rack skips the second slot and gives the next roll a full
        // rack of 1023. This also holds on tenth-frame slots 18 and 20, so a strike there racks
        // again for the extra roll.
        if ((rollSlot & 1) == 0 && pinMask == 0 && frame < 12) {
            rollSlot += 2;
            nextMask = 1023;
        } else if (frame == 9) {
            rollSlot += 2;
            if (rollPinCounts[player][18] == 10) {
                nextMask = 1023;
            }
        } else if (frame == 10) {
            rollSlot += 2;
            if (maskAfter == 0) {
                nextMask = 1023;
            }

            // After two tenth-frame rolls with neither a strike nor a spare, the extra roll is
            // denied by jumping to 24, the slot past the last roll.
            if (rollPinCounts[player][18] != 10 && rollPinCounts[player][18] + rollPinCounts[player][20] != 10) {
                rollSlot = 24;
            }
        } else if (frame == 11) {
            rollSlot = 24;
            if (maskAfter == 0) {
                nextMask = 1023;
            }
        } else {
            ++rollSlot;
            if ((rollSlot & 1) == 0) {
                nextMask = 1023;
            }
        }

        // nextRollSlots keeps the player's next roll slot, and playerPinMasks keeps the pins standing for
        // that roll.
        nextRollSlots[player] = rollSlot;
        playerPinMasks[player] = nextMask;
        // A roll that drops nothing ends the strike run in strikeRuns, unless gameMode bits 0-2 are 3
        // and bits 8-11 are 2. A run of three or more earns an award first.
        if (pinsDown == 0) {
            messageId = 221;
            awardAnimation = -1;
            if ((gameMode & 7) != 3 || (gameMode & 3840) >> 8 != 2) {
                if (strikeRuns[player] >= 3) {
                    if (awardCount < 4) {
                        awardTextIds[awardCount++] = 212;
                    }

                    awardAnimation = 18;
                    rollWinnings += 350;
                }

                strikeRuns[player] = 0;
            }
            return;
        } else {
            if (pinsDown == standingBefore - 1) {
                // awardTextIds holds at most four award ids per roll; further awards still add
                // points but lose their id.
                if (awardCount < 4) {
                    awardTextIds[awardCount++] = 210;
                }

                if ((rollSlot & 1) == 0) {
                    awardAnimation = 1;
                } else {
                    awardAnimation = 3;
                }

                rollWinnings += 650;
            }

            // awardTable rows are six shorts: roll flag or -1, mask before or -1, mask after, award
            // id, points, action. Every matching row adds its points, and the last match sets the
            // action.
            for(i = 0; i < awardTable.length; i += 6) {
                if ((awardTable[i] == -1 || rollKind == awardTable[i]) && (awardTable[i + 1] == -1 || awardTable[i + 1] == maskBefore) && maskAfter == awardTable[i + 2]) {
                    if (awardCount < 4) {
                        awardTextIds[awardCount++] = awardTable[i + 3];
                    }

                    awardAnimation = awardTable[i + 5];
                    rollWinnings += awardTable[i + 4];
                }
            }

            if (perfectPower) {
                if (awardCount < 4) {
                    awardTextIds[awardCount++] = 219;
                }

                rollWinnings += 200;
            }

            if (rollKind == 0) {
                if (pinsDown >= 7 && excitement < 10) {
                    ++excitement;
                }

                // strikeRuns counts consecutive strikes for the player; awards fire at exactly 3, 6
                // and 8.
                if (pinsDown == 10) {
                    ++strikeRuns[player];
                    if (frame == 7) {
                        if (awardCount < 4) {
                            awardTextIds[awardCount++] = 214;
                        }

                        awardAnimation = 2;
                        rollWinnings += 500;
                    }

                    if (frame == 8) {
                        if (awardCount < 4) {
                            awardTextIds[awardCount++] = 215;
                        }

                        awardAnimation = 2;
                        rollWinnings += 500;
                    }

                    if (strikeRuns[player] == 3 && (gameMode & 7) != 3) {
                        if (awardCount < 4) {
                            awardTextIds[awardCount++] = 216;
                        }

                        awardAnimation = 2;
                        rollWinnings += 750;
                    }

                    if (strikeRuns[player] == 6) {
                        if (awardCount < 4) {
                            awardTextIds[awardCount++] = 217;
                        }

                        awardAnimation = 2;
                        rollWinnings += 800;
                    }

                    if (strikeRuns[player] == 8) {
                        if (awardCount < 4) {
                            awardTextIds[awardCount++] = 218;
                        }

                        awardAnimation = 2;
                        rollWinnings += 850;
                    }
                } else {
                    if (strikeRuns[player] >= 3) {
                        if (awardCount < 4) {
                            awardTextIds[awardCount++] = 212;
                        }

                        awardAnimation = 1;
                        rollWinnings += 350;
                    }

                    if ((gameMode & 7) != 3 || (gameMode & 3840) >> 8 != 2) {
                        strikeRuns[player] = 0;
                    }

                    if (pinsDown == 9 && frame > 0 && rollPinCounts[player][(frame - 1) * 2] + rollPinCounts[player][(frame - 1) * 2 + 1] == 10) {
                        if (awardCount < 4) {
                            awardTextIds[awardCount++] = 213;
                        }

                        awardAnimation = 1;
                        rollWinnings += 750;
                    }

                    // splitMasks is read as triples of masks tested on the pins left. None of
                    // the first mask may stand, and at least one pin of each of the other two
                    // must. Only the first matching triple awards.
                    for(i = 0; i < splitMasks.length / 3; ++i) {
                        if ((maskAfter & splitMasks[i * 3]) == 0 && (maskAfter & splitMasks[i * 3 + 1]) != 0 && (maskAfter & splitMasks[i * 3 + 2]) != 0) {
                            if (awardCount < 4) {
                                awardTextIds[awardCount++] = 220;
                            }

                            awardAnimation = 0;
                            rollWinnings += 500;
                            break;
                        }
                    }
                }
            }

            // Turns the award category into an animation action, with a random pick between two
            // where offered.
            switch(awardAnimation) {
                case 0:
                    if ((GloftMNBO.randomInt() & 1) == 0) {
                        awardAnimation = 24;
                    } else {
                        awardAnimation = 30;
                    }

                    messageId = 224;
                    break;
                case 1:
                    awardAnimation = 18;
                    if (messageId != 221) {
                        messageId = -1;
                    }
                    break;
                case 2:
                    if (strikeRuns[playerIndex] == 3 && ((gameMode & 7) != 3 || (gameMode & 3840) >> 8 != 2)) {
                        messageId = 226;
                        awardAnimation = 60;
                    } else {
                        if ((GloftMNBO.randomInt() & 1) == 0) {
                            awardAnimation = 36;
                        } else {
                            awardAnimation = 42;
                        }

                        messageId = 222;
                    }
                    break;
                case 3:
                    awardAnimation = 0;
                    messageId = -1;
                    break;
                case 4:
                    if ((GloftMNBO.randomInt() & 1) == 0) {
                        awardAnimation = 6;
                    } else {
                        awardAnimation = 12;
                    }

                    messageId = 223;
                    if (excitement < 10) {
                        ++excitement;
                    }
                    break;
                default:
                    awardAnimation = -1;
            }
        }

        System.gc();
    }

    private int chooseTargetPin() {
        int bit;
        for(bit = 0; bit < 3; ++bit) {
            if ((pinMask >> bit & 1) != 0) {
                return bit;
            }
        }

        // Picks a standing pin in priority order: bits 0-2 first, then groups 8-9-5 and 6-7-3,
        // then singles. Returns -1 when none of bits 0-9 is set.
        if ((pinMask >> 8 & 1) != 0 && (pinMask >> 9 & 1) != 0 && (pinMask >> 5 & 1) != 0) {
            return 5;
        }

        if ((pinMask >> 6 & 1) != 0 && (pinMask >> 7 & 1) != 0 && (pinMask >> 3 & 1) != 0) {
            return 3;
        }

        for(bit = 3; bit < 6; ++bit) {
            if ((pinMask >> bit & 1) != 0) {
                return bit;
            }
        }

        if ((pinMask >> 6 & 1) != 0 && (pinMask >> 7 & 1) != 0) {
            return 7;
        }

        if ((pinMask >> 8 & 1) != 0 && (pinMask >> 9 & 1) != 0) {
            return 8;
        }

        for(bit = 6; bit < 10; ++bit) {
            if ((pinMask >> bit & 1) != 0) {
                return bit;
            }
        }

        return -1;
    }


    private void resetSavedProgress()
    {
        this.careerPlayerName = "UNASSIGNED";
        this.careerCharacter = -1;
        this.coins = 0;
        this.forcedWin = false;
        for(int i = 0; i < 10; i++)
        {
            this.levelRatings[i] = 0;
            this.unlockStates[i] = 0;
        }

        // unlockStates is written at index 10 here, so it needs at least 11 entries.
        this.levelRatings[1] = 1;
        this.unlockStates[5] = 2;
        this.unlockStates[4] = 2;
        this.unlockStates[6] = 2;
        this.unlockStates[10] = 0;
        for(int i = 0; i < 10; i++)
        {
            // Default table runs 200, 190 and so on down to 110.
            this.highScores[i] = 200 - 10 * i;
            this.highScoreNames[i] = defaultHighScoreNames[i];
        }

        // These counters are static, so every instance shares them.
        achievementBits = 0;
        pendingAchievements = 0;
    }

    private void drawFramedString(String s, int font, int portrait, boolean portraitOnLeft)
    {
        byte text[] = new byte[s.length()];
        // Each char keeps only its low 8 bits.
        for(int i = 0; i < s.length(); i++)
            text[i] = (byte)s.charAt(i);

        drawFramedText(text, font, portrait, portraitOnLeft);
        System.gc();
    }

    private void drawTextById(int id, int font, int portrait, boolean portraitOnLeft)
    {
        drawFramedText(texts[id], font, portrait, portraitOnLeft);
    }

    private void drawFramedText(byte text[], int font, int portrait, boolean portraitOnLeft)
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        int textX = 55;
        int anchor = Graphics.LEFT | Graphics.VCENTER;
        // Left layout puts text at x 55 with the portrait box on the left; otherwise the text is
        // centred at x 97 with the box on the right.
        if(!portraitOnLeft)
        {
            textX = 97;
            anchor = Graphics.HCENTER | Graphics.VCENTER;
        }
        drawTextBytes(wrapText(text, font, 175, 80), font, 0, textX, 166, anchor);
        int boxX = 189;
        int boxY = 104;
        if(portraitOnLeft)
        {
            boxX = 4;
            boxY = 101;
        }
        graphics.setClip(boxX, boxY, 47, 46);
        renderer.drawSprite(1 + boxX, boxY + 1, sprites[5], 14, portrait, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(boxX, boxY, 46, 45);
        // Restores the full-screen clip so later drawing is not confined to the portrait box.
        graphics.setClip(0, 0, 240, 298);
    }

    private void chooseChallengeRack(int challenge, int stage)
    {
        // Only the low 12 bits survive. Categories 2 and 4 leave the pick field at zero, and other
        // categories leave pinMask unchanged.
        this.gameMode = this.gameMode & 0xfff;
        int pick;
        switch(challenge)
        {
        default:
            break;

        case 0:
        case 3:
            // Challenge 0 uses row 0 of challengeAwardRows and challenge 3 uses row 1. stage must be 0 to
            // 4.
            pick = GloftMNBO.randomInt(0, challengeAwardRows[challenge != 0 ? 1 : 0][stage].length);
            // The pick is stored in bits 12 to 15, so only its low 4 bits are kept.
            this.gameMode = this.gameMode & 0xfff | (pick & 0xf) << 12;
            // awardTable holds 6-short records. Field 2 is preferred and field 1 is used when field
            // 2 is zero. For id 46 the read index is 278.
            pinMask = awardTable[6 * challengeAwardRows[challenge == 0 ? 0 : 1][stage][pick] + 2];
            if(pinMask == 0)
                pinMask = awardTable[6 * challengeAwardRows[challenge == 0 ? 0 : 1][stage][pick] + 1];
            break;

        case 1:
            pick = GloftMNBO.randomInt(0, challenge1PinMasks[stage].length);
            this.gameMode = this.gameMode & 0xfff | (pick & 0xf) << 12;
            pinMask = challenge1PinMasks[stage][pick];
            break;

        case 2:
            pinMask = 1023;
            break;

        case 4:
            pinMask = challenge4PinMasks[stage];
            break;
        }
        playerPinMasks[0] = pinMask;
    }

    private void drawChallengePanel(int challenge, int leaveTextId, int resultIndex, boolean intro)
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        if(intro)
        {
            // For other categories only the cleared panel is drawn and the clip stays on the
            // panel.
            if(challenge != 0 && challenge != 3)
                return;
            drawTextBytes(texts[135], 1, 0, 55, 165, Graphics.LEFT | Graphics.BOTTOM);
            drawTextBytes(texts[leaveTextId], 1, 1, 55, 166, Graphics.LEFT | Graphics.TOP);
        } else
        if(challenge == 0 || challenge == 3)
        {
            drawTextBytes(texts[leaveTextId], 1, 1, 55, 165, Graphics.LEFT | Graphics.BOTTOM);
            drawTextBytes(texts[challengePanelTextBase[challenge] + resultIndex], 1, 0, 55, 166, Graphics.LEFT | Graphics.TOP);
        } else
        {
            drawTextById(challengePanelTextBase[challenge] + resultIndex, 1, 6, true);
        }
        graphics.setClip(4, 101, 47, 46);
        renderer.drawSprite(5, 102, sprites[5], 14, 6, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(4, 101, 46, 45);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawTryAgainPrompt(int selected, int tick)
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        drawTextBytes(texts[118], 0, 0, 120, 136, Graphics.HCENTER | Graphics.TOP);
        // Also stored for drawBetOffer. The palette index ping-pongs 0..5 then 5..0, so palette
        // needs at least 6 entries. For example, tick 8 uses palette[3].
        animFrame = tick % 12;
        if(animFrame < 6)
            graphics.setColor(palette[animFrame]);
        else
            graphics.setColor(palette[11 - animFrame]);
        if(selected == 0)
            graphics.fillRect(40, 179, 40, 3);
        else
            graphics.fillRect(160, 179, 40, 3);
        drawTextBytes(texts[0], 1, 0, 60, 175, Graphics.HCENTER | Graphics.TOP);
        drawTextBytes(texts[1], 1, 0, 180, 175, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(4, 101, 47, 46);
        renderer.drawSprite(5, 102, sprites[5], 14, 6, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(4, 101, 46, 45);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawChallengeComplete(int challenge, int tick)
    {
        graphics.setClip(1, 50, 239, 181);
        graphics.setColor(0);
        graphics.fillRect(1, 50, 238, 180);
        graphics.setColor(0xffffff);
        graphics.drawRect(1, 50, 238, 180);
        graphics.setClip(9, 27, 47, 46);
        renderer.drawSprite(10, 28, sprites[5], 14, 0 + playerCharacters[0], 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(9, 27, 46, 45);
        graphics.setClip(0, 0, 240, 298);
        if(playerNames[0] != null && playerNames[0] != "UNASSIGNED")
            drawText(playerNames[0], 0, 0, 59, 52, Graphics.LEFT | Graphics.VCENTER);
        else
            drawTextBytes(texts[158 + playerCharacters[0]], 0, 0, 59, 52, Graphics.LEFT | Graphics.VCENTER);
        drawTextBytes(texts[117], 0, 1, 120, 88, Graphics.HCENTER | Graphics.VCENTER);
        drawTextBytes(texts[124 + challenge], 1, 0, 120, 118, Graphics.HCENTER | Graphics.VCENTER);
        if(challenge == 0)
        {
            drawTextBytes(wrapText(texts[130], 1, 228, 30), 1, 0, 120, 188, Graphics.HCENTER | Graphics.TOP);
            renderer.drawSprite(120, 164, sprites[0], 5, 9, 0);
        } else
        {
            renderer.drawSprite(60, 158, sprites[2], 8, 5, 0);
            renderer.drawSprite(179, 158, sprites[2], 9, 5, 0);
            // For challenge 2 this shows "8 LBS" and "14 LBS".
            drawText(10 - challenge + " LBS", 1, 0, 60, 182, Graphics.HCENTER | Graphics.VCENTER);
            drawText(12 + challenge + " LBS", 1, 0, 179, 182, Graphics.HCENTER | Graphics.VCENTER);
            // The prompt toggles every 4 ticks.
            drawTextBytes(texts[129], 1, (tick & 4) != 0 ? 1 : 0, 120, 213, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void drawUnlockNotice(int unlock)
    {
        graphics.setClip(0, 186, 241, 81);
        graphics.setColor(0);
        graphics.fillRect(0, 186, 240, 80);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 186, 241, 80);
        graphics.setClip(3, 164, 47, 46);
        renderer.drawSprite(3, 164, sprites[5], 14, 6, 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(3, 164, 46, 45);
        graphics.setClip(0, 0, 240, 298);
        renderer.drawSprite(25, 226, sprites[0], 5, 10, 0);
        drawTextBytes(wrapText(texts[117], 1, 180, 60), 1, 0, 55, 225, Graphics.LEFT | Graphics.BOTTOM);
        // An unlock of 255 or above uses the fixed entry 94.
        if(unlock < 255)
        {
            drawTextBytes(wrapText(texts[104 + unlock], 1, 180, 60), 1, 1, 55, 227, Graphics.LEFT | Graphics.TOP);
        } else
        {
            drawTextBytes(wrapText(texts[94], 1, 180, 60), 1, 1, 55, 227, Graphics.LEFT | Graphics.TOP);
        }
    }

    private int updateUnlocks()
    {
        int count = 0;
        // two state bits per coin threshold; flag a threshold the first time it is reached
        for (int threshold = 0; threshold < 5 && coinMilestones[threshold] <= this.coins; threshold++)
        {
            // Each coin threshold owns two bits at position 2*threshold. It fires only while both are
            // still zero, then sets the low bit, so each threshold counts once. For threshold = 2 the
            // mask is 0x30 and the bit set is 0x10.
            if ((achievementBits & 3 << (threshold << 1)) == 0 << (threshold << 1))
            {
                achievementBits = (short)((achievementBits & ~(3 << (threshold << 1))) | 1 << (threshold << 1));
                pendingAchievements |= 1 << threshold;
            }
        }

        // Bit 0x1000 sits above the ten threshold bits and latches flag 64 so it is granted only
        // once.
        if ((achievementBits & 0x1000) == 0 && ((gameMode & 7) == 0 || (gameMode & 7) == 1) && (frameNumber >= 9 || forcedWin))
        {
            pendingAchievements |= 64;
            achievementBits |= 0x1000;
        }
        // Counts flag bits 0 to 6 only.
        for(int j = 0; j < 7; j++)
            count += pendingAchievements >> j & 1;

        return count;
    }

    private void drawBetOffer()
    {
        graphics.setClip(0, 116, 240, 114);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        drawTextBytes(texts[246], 1, 0, 8, 125, Graphics.LEFT | Graphics.TOP);
        // betType is capped at 3 for the text. Values from 3 up also index leaveBetRows[betType - 3],
        // so betType must not exceed 7.
        drawTextBytes(wrapText(texts[betTextIds[Math.min(betType, 3)]], 1, 179, 80), 1, 0, 8, 140, Graphics.LEFT | Graphics.TOP);
        if(betType >= 3)
            drawText("\"" + bytesToString(texts[awardTable[6 * leaveBetRows[betType - 3] + 3]]) + "\"", 1, 1, 97, 170, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0);
        graphics.fillRect(0, 216, 240, 13);
        graphics.setColor(0xffffff);
        graphics.drawLine(0, 229, 240, 229);
        drawText(bytesToString(texts[32]) + formatPrice(coins), 1, 1, 120, 217, Graphics.HCENTER | Graphics.TOP);
        if(animFrame < 6)
            graphics.setColor(palette[animFrame]);
        else
            graphics.setColor(palette[11 - animFrame]);
        if(selectedItem == 0)
            graphics.fillRect(178, 168, 40, 3);
        else
            graphics.fillRect(178, 191, 40, 3);
        drawTextBytes(texts[251], 1, 0, 198, 166, Graphics.HCENTER | Graphics.TOP);
        drawTextBytes(texts[252], 1, 0, 198, 189, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(189, 104, 46, 46);
        renderer.drawSprite(190, 105, sprites[5], 14, betType != 0 ? 6 : playerCharacters[1], 0);
        graphics.setColor(0xffffff);
        graphics.drawRect(189, 104, 45, 45);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawBetResult()
    {
        graphics.setClip(0, 116, 240, 100);
        graphics.setColor(0);
        graphics.fillRect(0, 116, 240, 100);
        graphics.setColor(0xffffff);
        graphics.drawRect(-1, 116, 242, 99);
        if(betResult == 1)
        {
            drawTextBytes(texts[254], 1, 0, 114, 125, Graphics.HCENTER | Graphics.TOP);
            drawTextBytes(texts[betType != 0 ? 260 : 258], 1, 0, 114, 155, Graphics.HCENTER | Graphics.TOP);
            drawTextBytes(texts[256], 1, 0, 139, 175, Graphics.RIGHT | Graphics.TOP);
        } else
        {
            drawTextBytes(texts[255], 1, 0, 114, 125, Graphics.HCENTER | Graphics.TOP);
            drawTextBytes(texts[betType != 0 ? 261 : 259], 1, 0, 114, 155, Graphics.HCENTER | Graphics.TOP);
            drawTextBytes(texts[257], 1, 0, 139, 175, Graphics.RIGHT | Graphics.TOP);
        }
        // Same cap on betType as the bet offer: indexes 0 to 3 only.
        drawText(" " + formatPrice(betAmounts[betType >= 3 ? 3 : betType]), 1, 1, 141, 175, Graphics.LEFT | Graphics.TOP);
        renderer.drawSprite(212, 161, sprites[1], 10, 24, 0);
        graphics.setClip(0, 0, 240, 298);
    }

    private void drawLane(int cameraX, int nearScreenY, int laneW)
    {
        nearScreenY += 50;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        laneImageWidth = images[6].getWidth();
        laneTopRow = trackOffset;
        laneImageRows = images[6].getHeight() - laneTopRow;
        // laneImageRows is the road image height below trackOffset, and laneScreenRows is how many
        // screen rows the road spans. Keeping it at least 1 prevents division by zero here and in
        // projectPoint.
        laneScreenRows = laneImageRows - nearScreenY;
        if(laneScreenRows <= 0)
            laneScreenRows = 1;
        laneCenterX = 120;
        // laneTopY is the screen y where the road starts, counted up from laneBottomY.
        laneTopY = laneBottomY - laneScreenRows;
        // laneSlope is the horizontal drift per image row in 1/64 pixel steps; the +32 then >>6 used
        // with it rounds to the nearest pixel.
        laneSlope = (cameraX - offsetX << 6) / laneImageRows;
        laneCenterX -= (scrollY * laneSlope + 32) >> 6;
        int startRow = 0;
        // When the road is taller than laneBottomY, the rows that would land above it are skipped.
        if(laneBottomY < laneScreenRows)
            startRow = laneScreenRows - laneBottomY;
        int step;
        // When the road spans more rows than the image has, each image row is drawn as a band of
        // step rows.
        if((step = 1 * (laneScreenRows - startRow) / images[6].getHeight()) <= 0)
            step = 1;
        int endRow = laneScreenRows;
        if(laneScreenRows >= clipY + clipH - laneTopY)
            endRow = (clipY + clipH) - laneTopY;
        if(startRow <= clipY - laneTopY)
            startRow = (clipY - laneTopY) - 1;
        // Rounding startRow down to a multiple of step keeps band edges in the same place whatever
        // the clip is.
        startRow = step * (startRow / step);
        graphics.setColor(laneSideColor);
        // draw the road image row by row, skewed by the projection slope, filling the side beside it
        for(int row = startRow; row < endRow; row += step)
        {
            int rowHeight = step;
            // Maps a screen row to an image row in proportion. With laneImageRows 100 and
            // laneScreenRows 200, screen row 50 reads image row 25.
            int srcRow = row * laneImageRows / laneScreenRows;
            int centerX = laneCenterX + ((srcRow * laneSlope + 32) >> 6);
            // Trims the last band so it never reads below the road image.
            if(srcRow + rowHeight > laneImageRows)
                rowHeight = laneImageRows - srcRow;
            graphics.drawRegion(images[6], 0, laneTopRow + srcRow, laneImageWidth, rowHeight, 0, centerX, laneTopY + row, Graphics.HCENTER | Graphics.TOP);
            // Fills the bare side next to the skewed road row with the laneSideColor colour.
            if((centerX - laneImageWidth / 2) + 0 > 0)
                graphics.fillRect(0, laneTopY + row, (centerX - laneImageWidth / 2) + 0, rowHeight);
            else
            if((centerX + laneImageWidth / 2) + 0 < 240)
                graphics.fillRect((centerX + laneImageWidth / 2) + 0, laneTopY + row, (240 - centerX + laneImageWidth / 2) + 0, rowHeight);
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private void configureView(int view)
    {
        // trackOffset rows at the top of the road image are skipped in view 0 and view 1 alike.
        if(view == 0)
        {
            laneHalfWidth = 65;
            minDist = 0;
            maxDist = 1820;
            camDist = 1820;
            minScale = 21;
            maxScale = 102;
            nearLift = 8;
            farLift = 1;
            directionScale = 14;
            nearDepth = 310;
            farDepth = 1509;
            trackOffset = 0;
        } else
        {
            laneHalfWidth = 65;
            minDist = 1650;
            maxDist = 1955;
            camDist = 305;
            minScale = 47;
            maxScale = 102;
            nearLift = 6;
            farLift = 1;
            directionScale = 2;
            nearDepth = 96;
            farDepth = 208;
            trackOffset = 37;
        }
    }

    /**
     * Reads laneScreenRows, laneTopY, laneImageRows, laneSlope and laneCenterX, so drawLane must run first in
     * the same frame. Results go to screenX and screenY.
     */
    private void projectPoint(int worldX, int worldZ, int worldY)
    {
        // ratio runs from 0 to 64 as worldZ goes from minDist to maxDist. Both configureView
        // settings keep every divisor in this method non-zero.
        int ratio = (worldZ - minDist) * 64 / (maxDist - minDist);
        int maxWorldY = (32 + ratio * (farDepth - nearDepth) >> 6) + nearDepth;
        int scale;
        if(maxWorldY != 0)
            scale = (minScale * maxScale * camDist) / ((minScale + maxScale) * maxWorldY);
        else
            scale = maxScale;

        int depthBias = laneScreenRows * (scale - minScale) / (maxScale - minScale);
        screenY = laneTopY + depthBias;
        int offset = laneImageRows * (scale - minScale) / (maxScale - minScale);
        offset = (32 + (worldX * scale << 6) / laneHalfWidth + offset * laneSlope >> 6) + 0;
        screenX = laneCenterX + offset;
        int depth = maxWorldY - nearDepth;
        // Height lift per unit of worldY blends from nearLift at nearDepth to farLift at farDepth.
        screenY -= worldY * (nearLift + ((farLift - nearLift) * depth) / (farDepth - nearDepth));
    }

    private void drawPowerGauge(int level, boolean animated, boolean pressedMode, boolean forceFull)
    {
        // The heights of animations 9 and 10 are read once and cached. Their sum is the full clip
        // height for the bar.
        if(gaugeAnim9Height < 0)
        {
            renderer.sprite = sprites[1];
            renderer.setAnimation(9);
            renderer.setFrame(0);
            gaugeAnim9Height = renderer.frameHeight;
            renderer.setAnimation(10);
            renderer.setFrame(0);
            gaugeAnim10Height = renderer.frameHeight;
        }
        if(animated && perfectPower)
        {
            // The frame count of animation 13 is read once and cached.
            if(gaugeLoopEnd < 0)
            {
                renderer.sprite = sprites[1];
                renderer.setAnimation(13);
                gaugeLoopEnd = renderer.getFrameCount() - 1;
            }
            graphics.setClip(0, 0, 240, 298);
            // The loop frame advances only on even frameTick values, so it runs at half the frame
            // rate.
            if(animating & (frameTick & 1) == 0)
            {
                gaugeLoopFrame++;
                if(gaugeLoopFrame >= gaugeLoopEnd)
                    gaugeLoopFrame = 0;
            }
            renderer.drawSprite(9, 100, sprites[1], 10, 14, gaugeLoopFrame);
            renderer.drawSprite(7, 100, sprites[1], 10, 13, gaugeLoopFrame);
            // The animated variant replaces the static bar drawing entirely.
            return;
        }
        if((pressedMode && evenTick) || forceFull)
            graphics.setClip(7, 100, 240, gaugeAnim9Height + gaugeAnim10Height);
        else
            graphics.setClip(7, 251 - level - 8 - 0, 240, 16);
        if(level < 78 || forceFull)
            renderer.drawSprite(9, 100, sprites[1], 10, 10, 0);
        if((level < 78 && level > 64) || level >= 78 || forceFull)
            renderer.drawSprite(7, 100, sprites[1], 10, 9, 0);
        if(!pressedMode || !evenTick)
        {
            if(animated || forceFull)
                graphics.setClip(7, 100 + gaugeAnim9Height + gaugeAnim10Height - level - 0, 240, level);
            else
                graphics.setClip(7, 251 - level - 0, 240, 8);
            if((level > 78 && level < 92) || level < 78 || forceFull)
                renderer.drawSprite(9, 100, sprites[1], 10, 12, 0);
            if(level >= 78 || forceFull)
                renderer.drawSprite(7, 100, sprites[1], 10, 11, 0);
        }
    }


    /**
     * Draws the backdrop image, the projected guide lines and the active animations.
     */
	private void drawBackdrop(boolean animate) {		
		// The black fill above the backdrop is only needed when the backdrop's top edge sits below
		// the screen top.
		if (laneTopY - images[7].getHeight() > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, laneTopY - images[7].getHeight());
		}
		graphics.drawImage(
				images[7], 
				laneCenterX,
				laneTopY,
				Graphics.HCENTER | Graphics.BOTTOM);

		// Projecting x = -200 and -100 at the near depth 0 and the far depth 1800 gives the start
		// point and the per-line step at each end. The four lines fall at x = -100, 0, 100 and
		// 200.
		projectPoint(-200, 0, 60);
		int nearBaseX = screenX;
		projectPoint(-100, 0, 60);
		int nearX = screenX;
		int nearY = screenY;
		int nearStepX = screenX - nearBaseX;
		projectPoint(-200, 1800, 60);
		int farBaseX = screenX;
		projectPoint(-100, 1800, 60);
		int farX = screenX;
		int farY = screenY;
		int farStepX = screenX - farBaseX;
		graphics.setColor(0);
		for(int i = 4; i-- > 0;){
			graphics.drawLine(nearX, nearY, farX, farY);
			nearX += nearStepX;
			farX += farStepX;
		}
			
			
		// Each animation record is 7 shorts: an excitement range [0, 1), a position (2 to 4), a sprite
		// group (5) and the current frame (6). Any leftover shorts are ignored.
		int recordCount = backdropAnims.length / 7;
		for(int k = 0; k < recordCount; ++k) {
			if(excitement >= backdropAnims[7 * k + 0] && excitement < backdropAnims[7 * k + 1]) {
				// The frame advances only on every fourth tick, and only when animate is set and
				// animating is on.
				if(animate && animating && frameTick % 4 == 0)
					++backdropAnims[7 * k + 6];
				projectPoint(backdropAnims[7 * k + 2], backdropAnims[7 * k + 3], backdropAnims[7 * k + 4]);
				// drawSprite's return value is stored back as the frame, so it can wrap or clamp
				// it.
				backdropAnims[7 * k + 6] = (short)renderer.drawSprite(screenX, screenY, sprites[4], 12, backdropAnims[7 * k + 5], backdropAnims[7 * k + 6]);
			}
		}
	}

    private static void drawProgressBar(int progress, boolean showLabel, boolean clearScreen) {				
		// progress runs 0 to 256 and maps to a bar width of 0 to 240. Example: 128 gives a 120 px bar
		// centered on the screen.
		int barWidth = progress * 240 / 256;

		if(clearScreen) {
			graphics.setColor(0x420074);	
			graphics.fillRect(0, 0, 240, 298);
		}

		graphics.setColor(0xFE21E2);
		graphics.fillRect(240 /2 - barWidth / 2, 285 -2, barWidth, 1);
		
		if(showLabel)
			drawTextBytes(texts[10], 0, 0, 240 /2, 285 + 18 - 20 -1, Graphics.HCENTER | Graphics.VCENTER);
	}

    private boolean drawGameHud() {		
		graphics.setClip(0, 0, 240, 298);	
		if(state == 67  
				&& stateVars[3] != 2 && stateVars[3] != 1
				) {
			graphics.setColor(76, 4, 4);
			// The first call only measures the text width. The box is then filled over it and the
			// text is drawn again on top.
			buttonWidth = drawTextBytes(texts[182], 1, 0, 240 /2 - 3, 100, Graphics.HCENTER | Graphics.TOP);
			buttonWidth += 2 * 3;
			
			graphics.fillRect(240 /2 - buttonWidth / 2 - 3, 96, buttonWidth, 17);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(240 /2 - buttonWidth / 2 - 3, 96, buttonWidth, 17);
			drawTextBytes(texts[182], 1, 0, 240 /2 - 3, 100, Graphics.HCENTER | Graphics.TOP);
		}
				
		renderer.drawSprite(10, 10, sprites[5], 14, 0+ playerCharacters[playerIndex], 0);
		if(playerNames[playerIndex] != null && playerNames[playerIndex] != "UNASSIGNED")				
			drawText(playerNames[playerIndex], 0, 0, 40 + 15, 15, Graphics.LEFT | Graphics.TOP);				
		else
			drawTextBytes(texts[158 + playerCharacters[playerIndex]], 0, 0, 40 + 15, 15, Graphics.LEFT | Graphics.TOP);

		if((gameMode & 7) == 3) {
			drawText((Math.min(5, 1 +frameNumber)) + "/5", 0, 1, 40 + 15, 32, Graphics.LEFT | Graphics.TOP);
		} else if((gameMode & 7) == 4) {
			drawText((Math.min(3, 1 + attempts)) + "/3", 0, 1, 40 + 15, 32, Graphics.LEFT | Graphics.TOP);			
		} else if(languageIndex == 0 || languageIndex == 4) {
			drawText((int) playerTotals[playerIndex] + "", 0, 1, 40 + 15, 32, Graphics.LEFT | Graphics.TOP);
		} else if(languageIndex == 1 
			|| languageIndex == 2
			|| languageIndex == 3
			|| languageIndex == 5) {
			drawText((int) playerTotals[playerIndex] + " PTS", 0, 1, 40 + 15, 32, Graphics.LEFT | Graphics.TOP);
		}		

		if((gameMode & 7) != 4
				&& (state < 87 
					|| nextState >= 65 && nextState <= 85)
				) {
			graphics.drawImage(
					images[13], 
					240,
					0,
					Graphics.RIGHT | Graphics.TOP);
			if(state <= 65 && (gameMode & 7) != 3) {
				if(frameNumber == 0) {
					drawCell(210 - images[13].getWidth() / 2, 13, playerIndex, frameNumber);
					drawCell(210 - images[13].getWidth() / 2 + 40 - 10, 13, playerIndex, frameNumber + 1);
				} else if(frameNumber >= 9){
					drawCell(210 - images[13].getWidth() / 2 + 7, 13, playerIndex, frameNumber);
				} else {
					drawCell(210 - images[13].getWidth() / 2, 13, playerIndex, frameNumber - 1);
					drawCell(210 - images[13].getWidth() / 2 + 40 - 10, 13, playerIndex, frameNumber);
				}
				// Once more than 500 ms have passed, hudTimerMillis jumps 2 s ahead, so this
				// assignment runs at most once every 2.5 s.
				if(currentTime > hudTimerMillis + 1 *500)
					hudTimerMillis = currentTime + 2 *1000;
			} else {
				graphics.setClip(0, 0, 240, 298);
				graphics.setColor(0xE050D7);
				
				int x, y; boolean set;
				for(int k = 0; k < 10; ++k) {
					// pinPositions holds (x, y) pairs in steps of 18 and 35. They map to 7 px
					// columns and 10 px rows going upward. Example: (36, 1770) gives +14 px across
					// and 20 px up.
					x =  240 - images[13].getWidth() / 2 - 4 + pinPositions[2 * k] / 18 * 7;
					y =  images[13].getHeight() - 17 +(pinPositions[2 * k + 1] - 1700) / 35 * -10;
					// Bit k of pinMask marks entry k as set. The default of 1023 sets all ten.
					set = (pinMask >> k & 0x1) != 0;

					drawDot(graphics, x, y,  set);
				}
				if((gameMode & 7) != 4 
					&& (gameMode & 7) != 3
						) {
				renderer.drawSprite(179, 6, sprites[1], 10, 26, 0);
				// Only a tens digit of 1 is drawn, so this display covers values up to 19.
				if(frameNumber + 1  >= 10) {
					renderer.drawSprite(212, 6, sprites[1], 10, 21, 1);
					renderer.drawSprite(217, 6, sprites[1], 10, 21, (frameNumber + 1) %10);
				} else {
					renderer.drawSprite(217, 6, sprites[1], 10, 21, (frameNumber + 1) %10);
				}					
				}
			}
		}
			
		if(state < 87) {	
			graphics.setClip(0, 254, 240, 44);
			graphics.setColor(0);
				graphics.fillRect(0, 254, 240, 44);

			drawText("MENU", 1, 0, 3, 288, Graphics.LEFT | Graphics.TOP);			

			if(state == 67){
				graphics.setColor(76, 4, 4);
				if((gameMode & 7) != 2) 
					graphics.fillRect(21, 254, 93, 24);
				if((gameMode & 7) != 3) 
					graphics.fillRect(126, 254, 91, 24);
				graphics.fillRect(70, 98, 94, 15);

				graphics.setColor(0xFFFFFF);
				if((gameMode & 7) != 2) 
					graphics.drawRect(21, 254, 92, 24);
				if((gameMode & 7) != 3) 
					graphics.drawRect(127, 254, 90, 24);
				graphics.drawRect(70, 98, 94, 15);

				if((gameMode & 7) != 2) {
					drawTextBytes(texts[181], 1, 0, 67, 258, Graphics.HCENTER | Graphics.TOP);						
				}
				if((gameMode & 7) != 3) {
					drawTextBytes(texts[180], 1, 0, 172, 258, Graphics.HCENTER | Graphics.TOP);
				}	
			}			
		}

		return false;
	}

    private void drawNumber(int value, int x, int y, int digitAnim) {
        // Negative values draw nothing.
        if (value < 0) return;
        int divisor = 100;
        int remainder = value;
        
        while (true) {
            int digit = remainder / divisor;
            
            // Leading zeros are skipped, but once value reaches the divisor its zero digits are
            // drawn. Example: 105 draws 1, 0, 5, and 5 draws only 5. The starting divisor of 100
            // limits the layout to three digits.
            if (digit != 0 || value >= divisor || divisor == 1) {
				renderer.drawSprite(x, y, sprites[1], 10, digitAnim, digit);
                renderer.setFrame(0);
                x += renderer.frameWidth + 1;
                remainder -= divisor * digit;
            }
            
            divisor /= 10;
            
            if (divisor < 1) return;
        }
    }

    private void drawBackground() {
		int bgWidth = images[15].getWidth();
		graphics.setClip(0, 0, 240, 298);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 
				240, 
				images[15].getHeight() 
					+ (30 - (images[15].getHeight() - 50 >> 1)));

		// Only whole tiles are drawn. Any width left over from 240 / bgWidth stays black from the
		// fill above.
		int count = 240 / bgWidth;
		for(int i = 0; i < count; ++i) {
			graphics.drawImage(
					images[15], 
					i * bgWidth,
					30 - (images[15].getHeight() - 50 >> 1),
					Graphics.LEFT | Graphics.TOP);
		}

		int x = 39;
		int y = 27;
		int w = 162;
		int h = 58;
		// Palette entries 1 to 3 draw three frames, each 1 px inset from the last. The black
		// interior ends up at (42, 30), 156 x 52.
		for(int i = 1; i < 4; ++i) {
			graphics.setColor(activePalette[i]);
			graphics.fillRect(x, y, w, h);
			++x ; ++y; w -= 2; h -= 2;
		}
		graphics.setColor(0);
		graphics.fillRect(x, y, w, h);
	}

    private void drawResultPanel(int step, boolean firstDraw) {
        // Multiplier texts, row points and row counts
        String[] multiplierTexts = new String[5];
        int[] rowPoints = new int[5];
        int[] rowCounts = new int[5];
        
        // Vertical offset while the panel slides in
        int drawY = step > 14 ? 0 : 298 - step * 20;
        
        // Setup the dialog window region and background
        graphics.setClip(12, 12 + drawY, 150 + 1, 269 + 1);
        
        // Background color: white when closing with firstDraw, black otherwise
        graphics.setColor(step == 50 && firstDraw ? 0xFFFFFF : 0);
        graphics.fillRect(12, 12 + drawY, 150, 269);
        
        // Border color: the inverse of the background
        graphics.setColor(step == 50 && firstDraw ? 0 : 0xFFFFFF);
        graphics.drawRect(12, 12 + drawY, 150, 269);
        
        // Clear the bottom bar area
        graphics.setClip(0, 282, 240, 17);
        graphics.setColor(0);
        graphics.fillRect(0, 282, 240, 16);
        graphics.setClip(0, 0, 240, 298);
        
        // A confirmed step 50 shows only the white panel with a black border, so nothing else is
        // drawn on it.
        if (step == 50 && firstDraw) return;

        // Draw character image
        int imageX = 6;
        int imageY = 6;
        graphics.setClip(imageX, imageY, 45 + 1, 45 + 1);
        graphics.setColor(0);
        graphics.fillRect(imageX, imageY, 45, 45);
        renderer.drawSprite(imageX, imageY, sprites[5], 14, 0 + playerCharacters[playerIndex], 0);
        
        // Draw character border
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(imageX, imageY, 45, 45);
        graphics.setClip(0, 0, 240, 298);
        
        if (step < 14) return;
        
        // Draw character name
        int nameX = 48 + 11;
        int nameY = 33 + 5;
        
        if (playerNames[playerIndex] != null && playerNames[playerIndex] != "UNASSIGNED")
            drawText(playerNames[playerIndex], 0, 0, nameX, nameY, Graphics.LEFT | Graphics.VCENTER);
        else
            drawTextBytes(texts[158 + playerCharacters[playerIndex]], 0, 0, nameX, nameY, Graphics.LEFT | Graphics.VCENTER);
        
        if (step < 19) return;
        
        // Row 0 shows the raw playerTotals value, so its bounty is that value with no multiplier.
        rowPoints[0] = playerTotals[0];
        multiplierTexts[0] = new StringBuffer().append("").append(rowPoints[0]).toString();

        rowCounts[2] = 0;
        rowCounts[1] = 0;
        int firstRollPins = 0, secondRollPins = 0;

        // Count strikes and spares over the first nine frames
        for (int curFrame = 0; curFrame < 9; ++curFrame) {
            // rollPinCounts[0] holds player 0's rolls: frames 0 to 8 use indices 2k and
            // 2k+1, and the last frame uses 18, 20 and 22.
            if (rollPinCounts[0][curFrame * 2] == 10)
                rowCounts[2]++;
            else if (rollPinCounts[0][curFrame * 2] + rollPinCounts[0][curFrame * 2 + 1] == 10)
                rowCounts[1]++;
            
            // firstRollPins adds up the first rolls and secondRollPins adds up the second rolls; both feed the
            // percentage below.
            firstRollPins += rollPinCounts[0][curFrame * 2];
            secondRollPins += rollPinCounts[0][curFrame * 2 + 1];
        }

        // Last frame
        int firstRollTotal = firstRollPins + rollPinCounts[0][18];
        
        if (rollPinCounts[0][18] == 10) {
            rowCounts[2]++;
            firstRollTotal += rollPinCounts[0][20];
            
            if (rollPinCounts[0][20] != 10) {
                secondRollPins += rollPinCounts[0][22];
                if (rollPinCounts[0][20] + rollPinCounts[0][22] == 10)
                    rowCounts[1]++;
            } else {
                firstRollTotal += rollPinCounts[0][22];
                rowCounts[2]++;
                if (rollPinCounts[0][22] == 10)
                    rowCounts[2]++;
            }
        } else {
            secondRollPins += rollPinCounts[0][20];
            if (rollPinCounts[0][18] + rollPinCounts[0][20] == 10) {
                rowCounts[1]++;
                if (rollPinCounts[0][22] == 10)
                    rowCounts[2]++;
            }
        }
        
        // Calculate final score percentage
        int percentage = Math.min(100, (secondRollPins * 5) / 12 + (firstRollTotal * 10) / 12);
        
        // Populate result arrays
        rowPoints[1] = rowCounts[1] * 100;
        multiplierTexts[1] = "*100";
        rowPoints[2] = rowCounts[2] * 250;
        multiplierTexts[2] = "*250";
        // Open frames are whatever remains of messagesShown after strikes and spares, so messagesShown
        // must be at least their sum or this row goes negative.
        rowCounts[3] = messagesShown - rowCounts[2] - rowCounts[1];
        rowPoints[3] = rowCounts[3] * 50;
        multiplierTexts[3] = "*50";
        rowPoints[4] = percentage * 5;
        multiplierTexts[4] = "*5";
        
        // Calculate sum of all bonuses
        int totalBonus = 0;
        for (int row = 0; row < 5; row++)
            totalBonus += rowPoints[row];

        // Draw breakdown table
        for (int labelId = 33, row = 0; labelId < 4 + 33; ++labelId) {

            // Draw bonus labels
            drawTextBytes(texts[labelId], 1, 0, 10 + 7, 60 + 11 + row * 14, Graphics.LEFT | Graphics.TOP);
            
            // Draw counts and values
            if (row == 1 || row == 2 || row == 3) {
                // For bonus categories that have counts
                drawText(new StringBuffer().append("").append(rowCounts[row]).toString(), 1, 1, 82 + 11, 60 + 11 + row * 14, Graphics.RIGHT | Graphics.TOP);
                
                // Draw the multiplier
                drawText(multiplierTexts[row], 1, 0, 89 + 11, 60 + 11 + row * 14, Graphics.LEFT | Graphics.TOP);
            } else {
                drawText(multiplierTexts[row], 1, 0, 89 + 11, 60 + 11 + row * 14, Graphics.LEFT | Graphics.TOP);
            }
            
            // Draw bonus value
            drawText(new StringBuffer().append("").append(rowPoints[row]).toString(), 1, 1, 82 + 75, 60 + 11 + row * 14, Graphics.RIGHT | Graphics.TOP);
            
            ++row;
        }

        if (step < 23) return;

        // Draw score bar and percentage
        drawTextBytes(texts[38], 1, 0, 10 + 7, 130 + 11, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(77 + 11, 137 + 11, 106 + 11, 137 + 11);
        
        // Draw progress bars
        if (percentage > 0) {
            // One bar per 10 percent, and at least one whenever percentage is above 0. A bar only
            // appears once step reaches 23 + bar, so the bars grow one per step.
            for (int bar = 0; bar <= Math.min(9, percentage / 10); ++bar) {
                if ((step - 23) < bar) return;
                
                // Red to green gradient
                if (bar < 5)
                    graphics.setColor(255, bar * 50, 0);
                else
                    graphics.setColor(255 - ((bar - 5) * 50), 255, 0);
                
                graphics.fillRect(bar * 3 + 77 + 11, 137 - bar - 2 + 11, 3, bar + 2);
            }
        }
        
        // Draw percentage
        drawText(new StringBuffer().append("").append(percentage).append("%").toString(), 0, 1, 86 + 71, 130 + 11, Graphics.RIGHT | Graphics.TOP);
        
        if (step < 34) return;

        // Draw percentage bonus row
        drawTextBytes(texts[39], 1, 0, 10 + 7, 144 + 11, Graphics.LEFT | Graphics.TOP);
        drawText(new StringBuffer().append("").append(percentage).toString(), 1, 1, 82 + 11, 144 + 11, Graphics.RIGHT | Graphics.TOP);
        drawText(multiplierTexts[4], 1, 0, 89 + 11, 144 + 11, Graphics.LEFT | Graphics.TOP);
        drawText(new StringBuffer().append("").append(rowPoints[4]).toString(), 1, 1, 82 + 75, 144 + 11, Graphics.RIGHT | Graphics.TOP);
        
        if (step < 42) return;
        
        // Award coins only once
        if (step == 42 && firstDraw) {
            coins += totalBonus;
            loadOrSaveRecord(true);
        }
        
        drawTextBytes(texts[40], 1, 0, 34 + 11, 171 + 11, Graphics.LEFT | Graphics.TOP);
        drawText(formatPrice(totalBonus), 1, 1, 82 + 75, 171 + 11, Graphics.RIGHT | Graphics.TOP);
        
        drawTextBytes(texts[41], 1, 0, 34 + 11, 182 + 11, Graphics.LEFT | Graphics.TOP);
        drawText(formatPrice(earnings), 1, 1, 82 + 75, 182 + 11, Graphics.RIGHT | Graphics.TOP);
        
        // Draw total coins
        drawText(formatPrice(coins), 0, 1, 90 + 11, 208 + 11, Graphics.HCENTER | Graphics.TOP);
        // The frame index cycles through 0 to 15 as step advances.
        renderer.drawSprite(9 + 8, 183 + 11, sprites[1], 10, 25, step & 15);
        
        if (step < 50) return;
        
        if (step == 51 && firstDraw)
            GloftMNBO.playSound(2, 1, 100, 0);
        
        // Draw final message based on score
        int messageIdx = percentage == 100 ? 6 : percentage / 17;
        drawTextBytes(texts[42 + messageIdx], 0, 0, 76 + 11, 235 + 11, Graphics.HCENTER | Graphics.TOP);		
	}

    /**
     * Calculates the threshold for the current stage.
     *
     * @param stage The current stage value
     * @return The threshold value for the current stage, or -1 if not found
     */
    private static int nextResultPause(int step) {
        if (step < 14) {
            return 14;
        } else if (step < 23) {
            return 23;
        } else if (step < 34) {
            return 34;
        } else if (step < 42) {
            return 42;
        } else if (step < 50) {
            return 50;
        } else {
            return -1;
        }
    }

    /**
     * Draws the animated corner logo
     */
    private void drawCornerLogo() {
        if (animating && evenTick) {
            // Every second animation tick advances the logo frame, and drawSprite's return value
            // becomes the new frame.
            logoFrame++;
        }
        
        // Setup clipping region
        graphics.setClip(170, -2, 60, 78);
        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
        
        // Reset clipping
        graphics.setClip(0, 0, 240, 298);
        
        // Draw the animation frame
        logoFrame = renderer.drawSprite(200, 37, sprites[0], 5, 9, logoFrame);
    }

    /**
     * Draws the info panel based on the current state
     */
    private void drawScreenHeader() {
        // Pick the title and extra text ids from the state
        int extraTextId = -1, titleTextId = -1;
        
        if (state == 20) {
            titleTextId = 96;
        } else if (state == 23) {
            titleTextId = 23;
            extraTextId = 122 + selectedItem;
        } else {
            // Title text by game mode (gameMode bits 0-2)
            switch (gameMode & 7) {
                case 0:
                    titleTextId = 20;
                    break;
                case 1:
                    extraTextId = 93;
                    titleTextId = 97;
                    break;
                case 2:
                    extraTextId = 94;
                    // Bits 3 and 4 of gameMode select one of four title texts, 85 to 88.
                    titleTextId = 85 + ((gameMode & 0x18) >> 3);
                    break;
                case 3:
                    titleTextId = 95;
                    break;
            }
        }
        
        // Clear background region
        graphics.setClip(5, 15, 230 + 1, 248 + 1);
        graphics.setColor(0);
        graphics.fillRect(5, 15, 230, 248);
        
        // Draw panel border
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(5, 15, 230, 248);
        
        // Draw the texts
        if (extraTextId >= 0) {
            if (state == 23) {
                graphics.setColor(14700759);
                graphics.fillRect(6, 57, 240 - 12, 20);

				drawTextBytes(texts[extraTextId], 0, 1, 240 /2, 65, Graphics.TOP | Graphics.HCENTER);
                
				renderer.drawSprite(17, 67, sprites[1], 10, 19, 0);
				renderer.drawSprite(240 - 17, 67, sprites[1], 10, 20, 0);
                
                if (titleTextId >= 0) {
                    drawTextBytes(texts[titleTextId], 0, 0, 240 /2, 35, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                drawTextBytes(texts[extraTextId], 1, 0, 240 /2, 17, Graphics.TOP | Graphics.HCENTER);
                
                if (titleTextId >= 0) {
                    drawTextBytes(texts[titleTextId], 0, 0, 240 /2, 35, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (titleTextId >= 0) {
            drawTextBytes(texts[titleTextId], 0, 0, 240 /2, 35, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void setTickerText(int textId, boolean loop) {
        // An unchanged textId skips reloading, except textId 39, which always reloads and so
        // restarts its data.
        if (tickerTextId != textId || textId == 39) {
            tickerTextId = textId;
            setTickerBytes(tickerTextId < 0 ? null : texts[tickerTextId], loop);
        }
    }

    private void setTickerBytes(byte[] text, boolean loop) {
        tickerText = null;
		tickerText = text;
        // Resetting tickerTextWidth to -1 makes new data start from the beginning.
        tickerTextWidth = -1;
		looping = loop;
    }

    private void restartTicker() {
        tickerTextWidth = -1;
    }

    private void setTickerString(String text, boolean loop) {
        setTickerBytes(stringToBytes(text), loop);
    }


  // Draws the text in tickerText clipped to the given box, scrolling it when it does not fit;
  // returns true once the text has been shown long enough or has scrolled past.
  private boolean drawTicker(int x, int y, int width, int height, int anchor)
  {
    boolean done = false;
    if (tickerText == null)
      return true;
    // A negative tickerTextWidth marks the text as not yet measured; the measuring call's return is
    // taken as the text width.
    if(tickerTextWidth < 0)
    {
     tickerTextWidth = drawTextBytes(tickerText, 1, 0, 240, 298, anchor);
     // Looping text enters from the right edge and moves 2 px left per tick.
     if (looping) {
       slideX = width;
       tickerStep = -2;
     } else {
       // Non-looping text starts centred: 250 px in a 180 px box gives slideX -35.
       slideX = (width - tickerTextWidth) / 2;
       if (tickerTextWidth < width) {
         tickerBounces = false;
         tickerStep = 0;
       } else {
         // Text wider than the box bounces; 10 px of slack lets it travel past both edges.
         tickerBounces = true;
         tickerTextWidth += 10;
         tickerStep = 1;
       }
       // Non-looping text reports done 3000 time units after it was measured.
       tickerEndTime = currentTime + 3000;
     }
     if (tickerMeasureOnly) {
       return false;
     }
    }
    if(animating & evenTick)
      slideX += tickerStep;
    if (looping) {
      if (slideX < -tickerTextWidth) {
        slideX = width;
        done = true;
      }
    } else {
      if (tickerBounces) {
        // Bounces between slideX 10 and width - tickerTextWidth, e.g. 10 and -80 for a 260 px width in
        // 180 px.
        if (slideX >= 10) 
          tickerStep = -1;
        else if (slideX <= width - tickerTextWidth) 
          tickerStep = 1;
      }
      if (currentTime > tickerEndTime)
        done = true;
    }
    // The caller's clip is saved and restored so the narrowed ticker clip never leaks into later
    // drawing.
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(x, y - 2, width, height + 2);
    drawTextBytes(tickerText, 1, 0, x + slideX, y, anchor);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);

    return done;
  }

  private void drawSoftKeyBar(int mask)
  {
    // Any non-zero mask also draws the separator line; bit 1 draws the right label, bit 2 the left
    // label, bit 4 the ticker box.
    if(mask != 0) 
    {
      graphics.setColor(16654818);
      graphics.drawLine(0, 283, 240, 283);
    }
    if((mask & 1) == 1)
    {
      drawTextBytes(texts[3], 0, 0, 236, 298, Graphics.RIGHT | Graphics.BOTTOM);
    }
    if((mask & 2) == 2)
    {
      drawTextBytes(texts[2], 0, 0, 4, 298, Graphics.LEFT | Graphics.BOTTOM);
    }
    if((mask & 4) == 4)
    {
      // With tickerInset 30 the clip starts at y 268 and is 14 px tall.
      graphics.setClip(30, 242 + tickerInset - 4, 180, 44 - tickerInset);
      graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
      drawTicker(30, 242 + tickerInset - 2, 180, 42 - tickerInset, Graphics.LEFT | Graphics.TOP);
      graphics.setClip(0, 0, 240, 298);
    }
  }

  private static int estimateTextWidth(int length, int font) {
    // The count is one-based: length 2 with a character width of 5 gives 15.
    return (length + 1) * fontCharWidths[font];
  }

  private void drawMenuItems(int count, int firstItem, int hintBase, int titleId, int selectedRow, boolean forceRedraw, boolean cursorMoved)
  {
    drawMenuList(count, firstItem, hintBase, titleId, selectedRow, forceRedraw, cursorMoved, null, null);
  }

  private void drawMenuList(int count, int firstItem, int hintBase, int titleId, int selectedRow, boolean forceRedraw, boolean cursorMoved, int[] rowTextIds, int[] hintIds)
  {
    // Rows are 27 px apart; the three listed states start the list lower, at y 148.
    int firstRowY = state == 48 || state == 54 || state == 53 ? 148 : 88;
    // Without the extra menu item the last entry of the main menu is hidden.
    if (!GameLauncher.available && rowTextIds != null) 
      count--; 
    if(!forceRedraw && !cursorMoved)
    {
      // Between full redraws only rows marked 127 are redrawn on animation ticks, and only when
      // the highlighted row is not one of them, since that row is redrawn below.
      if(animating && evenTick && rowTextIds != null && rowTextIds[firstItem + selectedRow] != 127) 
      {
        for(int row = 0; row < count; row++)
          if(rowTextIds[firstItem + row] == 127) 
            drawScrollingText(texts[rowTextIds[firstItem + row]], 120, firstRowY + row * 27, false, Graphics.HCENTER | Graphics.TOP);
      }
    } else
    {
      graphics.setClip(0, 0, 240, 298);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 298);
      graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);
      drawCornerLogo();
      if(titleId > 0) 
        drawTextBytes(texts[titleId], 1, 0, 120, firstRowY - 27, Graphics.HCENTER | Graphics.TOP);
      for(int row = 0; row < count; row++)
      {
        if(rowTextIds == null)
        {
          drawTextBytes(texts[firstItem + row], 0, 0, 120, firstRowY + row * 27, Graphics.HCENTER | Graphics.TOP);
          continue;
        }
        if(rowTextIds[firstItem + row] == 127) 
          drawScrollingText(texts[rowTextIds[firstItem + row]], 120, firstRowY + row * 27, false, Graphics.HCENTER | Graphics.TOP);
        else
          drawTextBytes(texts[rowTextIds[firstItem + row]], 0, 0, 120, firstRowY + row * 27, Graphics.HCENTER | Graphics.TOP);
      }
      int frameMask = 2;
      if(titleId > 0)
        frameMask = 3; 
      // Bit 4 is added only when a selection exists; with an index map the preview image is looked
      // up through it.
      if(hintBase >= 0)
      {
        frameMask |= 4;
        if(forceRedraw)
          if(hintIds == null) 
            setTickerText(hintBase + selectedRow, true);
          else
            setTickerText(hintIds[hintBase + selectedRow], true); 
      }
      drawSoftKeyBar(frameMask);
    }
    if(animating && evenTick)
    {
      if(rowTextIds == null)
      {
        // The pulse bar is drawn first so the highlighted text sits on top of it.
        drawTextHighlight(texts[firstItem + selectedRow], firstRowY + selectedRow * 27);
        drawTextBytes(texts[firstItem + selectedRow], 0, 0, 120, firstRowY + selectedRow * 27, Graphics.HCENTER | Graphics.TOP);
      } else if(rowTextIds[firstItem + selectedRow] == 127)
        drawScrollingText(texts[rowTextIds[firstItem + selectedRow]], 120, firstRowY + selectedRow * 27, true, Graphics.HCENTER | Graphics.TOP);
      else
      {
        drawTextHighlight(texts[rowTextIds[firstItem + selectedRow]], firstRowY + selectedRow * 27);
        drawTextBytes(texts[rowTextIds[firstItem + selectedRow]], 0, 0, 120, firstRowY + selectedRow * 27, Graphics.HCENTER | Graphics.TOP);
      }
      if(hintBase >= 0)
        if(titleId > 0)
          drawSoftKeyBar(2 | 4 | 1); 
        else
          drawSoftKeyBar(2 | 4); 
    }
  }

  private boolean handleMenuInput(int count, int firstItem, int hintBase, int titleId, boolean forceRedraw)
  {
    boolean changed = false;
    if(keyStates[1] < 0)
    {
      // Up and down wrap around: with 4 items, up from 0 gives 3.
      selectedItem--;
      if(selectedItem < 0)
        selectedItem = count - 1;
      if(hintBase > 0)
        setTickerText(hintBase + selectedItem, true);
      changed = true;
    } else
    if(keyStates[2] < 0)
    {
      selectedItem++;
      if(selectedItem >= count)
        selectedItem = 0;
      if(hintBase > 0)
        setTickerText(hintBase + selectedItem, true);
      changed = true;
    } else
    if(keyStates[5] < 0 || keyStates[14] < 0)
      return true;
    // Cancel sets selectedItem to -1 so callers can tell it apart from a confirm.
    if(keyStates[13] < 0 && hintBase > 0)
    {
      selectedItem = -1;
      return true;
    }
    drawMenuItems(count, firstItem, hintBase, titleId, selectedItem, forceRedraw, changed);
    return false;
  }

  private void drawMenuRowIcon(int row, int icon)
  {
    int firstRowY = 88;
    if(state == 48 || state == 49) 
      firstRowY = 148;
    renderer.drawSprite(200, (icon == 0 ? 14 : -2) + firstRowY + row * 27, sprites[0], 5, icon, 0);
  }

  private boolean handleYesNoDialog(int questionId, boolean forceRedraw)
  {
    boolean changed = false;
    // This list always toggles between two rows, whatever the question is.
    if(keyStates[1] < 0)
    {
      selectedItem--;
      if(selectedItem < 0) 
        selectedItem = 1;
      changed = true;
    } else
    if(keyStates[2] < 0)
    {
      selectedItem++;
      if(selectedItem > 1)
        selectedItem = 0;
      changed = true;
    } else
    if(keyStates[5] < 0 || keyStates[14] < 0)
      return true;
    else
    if(keyStates[13] < 0)
    {
      selectedItem = -1;
      return true;
    }
    drawMenu(questionId, yesNoTextIds, selectedItem, changed || forceRedraw);
    return false;
  }

  private int drawTextHighlight(byte[] text, int y)
  {
    return drawPulseBar(measureText(text, 0, 0), y);
  }

  // Fills a highlight bar behind a row, cycling its colour through the palette.
  private int drawPulseBar(int width, int y)
  {
    // Frames 0-5 walk up the first six palette entries and 6-11 walk back down, a 12-frame
    // ping-pong.
    if (animFrame < 6)
      graphics.setColor(palette[animFrame]);
    else {
      graphics.setColor(palette[11 - animFrame]);
    }
    // The bar is 3 px wider on each side of the text and is centred in the 240 px screen; the
    // widened width is returned.
    width += 6;
    graphics.fillRect((240 - width) / 2, y - 2, width, 7);

    if ((animating) && (evenTick)) {
      animFrame += 1;
      animFrame %= 12;
    }

    return width;
  }

  // Multi-tap text entry: a new key appends its first letter, repeated presses cycle the last one.
  private String cycleNameChar(int cycleId, String text, char input, char lastChar)
  {
    int length = text.length();
    char digitChar = (char)(48 + cycleId);
    // A different key starts a new character, appended while the name is under 8 characters or
    // else replacing the last one.
    if (stateVars[1] != cycleId)
    {
      text = length < 8 ? new StringBuffer().append(text).append(input).toString() : new StringBuffer().append(new StringBuffer().append(text.substring(0, length - 1)).append(input).toString()).toString();
      stateVars[1] = cycleId;
    } else if (input != lastChar) {
      text = new StringBuffer().append(new StringBuffer().append(text.substring(0, length - 1)).append(text.charAt(length - 1) == lastChar ? digitChar : text.charAt(length - 1) == digitChar ? input : (char)(text.charAt(length - 1) + '\001')).toString()).toString();
    }

    deadline = 30L;
    stateVars[0] = 1;
    return text;
  }

  private void startShake(boolean shakeX, boolean shakeY, int amplitude)
  {
    shakeHorizontal = shakeX;
    shakeVertical = shakeY;
    shakeAmplitude = amplitude;
    shakeStep = 0;
    shakeActive = true;
  }

  private void endShake()
  {
    // Subtracting the current translation returns the origin to 0,0 however many steps were
    // applied.
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    shakeStep = -1;
    shakeActive = false;
  }

  // Shakes the screen for a few frames, then resets the translation.
  private void stepShake()
  {
    // Six steps run before the translation is reset; the amplitude is shakeAmplitude - shakeStep/3,
    // so 3 gives 3, 3, 2, 2, 2, 1.
    if (shakeActive && shakeStep <= 5)
    {
      shakeStep += 1;
      int dx = 0;
      int dy = 0;

      if (shakeHorizontal) {
        dx = shakeAmplitude - shakeStep / 3;
      }

      if (shakeVertical) {
        dy = shakeAmplitude - shakeStep / 3;
      }

      // Odd steps flip x and even steps flip y, so the shake alternates direction.
      if ((shakeStep & 1) == 1)
        dx *= -1;
      else {
        dy *= -1;
      }
      // translate adds to the current offset, so offsets pile up until endShake resets the
      // translation to zero.
      graphics.translate(dx, dy);
      return;
    }
    endShake();
  }

  private static void loadLocaleFromSystem()
  {
    try
    {
      String locale = System.getProperty("microedition.locale");
      // Takes two characters ending three before the end, so "en-US" gives "EN"; a null or short
      // property throws and falls back to English.
      setLocale(locale.substring(locale.length() - 5, locale.length() - 3).toUpperCase());
    } catch (Exception e) {
      setLocale("EN");
    }
  }

  private static void setLocale(String lang)
  {
    languageCode = lang;
    localeBundle = localeBundles[0];

    // Unknown codes keep bundle 0; the six entries are checked in order.
    for (int i = 0; i < 6; i++)
      if (lang.compareTo(localeCodes[i]) == 0)
        localeBundle = localeBundles[i];
  }

  private void loadTextTable(int table)
  {
    GloftMNBO.openPack(localeBundle);
    GloftMNBO.seekPack(table);

    try {
      // The entry count and each entry size are unsigned 16-bit little-endian values read byte by
      // byte.
      short entryCount = (short)(GloftMNBO.readPackByte() & 0xFF | (GloftMNBO.readPackByte() & 0xFF) << 8);

      // The old table is released before the new one is allocated, so both are never held at once.
      if (texts != null) {
        for (int i = 0; i < textCount; i++) {
          texts[i] = null;
        }
        texts = null;
      }

      textCount = entryCount;

      if (texts != null) {
        texts = null;
      }

      texts = new byte[textCount][];

      for (int i = 0; i < textCount; i++) {
        // A size above 32767 turns negative as a short, and the allocation throws; the catch below
        // then leaves the later entries null.
        short size = (short)(GloftMNBO.readPackByte() & 0xFF | (GloftMNBO.readPackByte() & 0xFF) << 8);

        if (texts[i] != null) {
          texts[i] = null;
        }

        texts[i] = new byte[size];
        GloftMNBO.readPackBytes(texts[i], 0, size);
      }
    } catch (Exception e) {
    }
    System.gc();
  }

  // Packs a name into 8 bytes: A-Z as 0-25, digits as 27-36, anything else as 26 (space).
  private static byte[] encodeName(String name)
  {
    byte[] result = new byte[8];
    int length = name.length();

    for (int i = 0; i < 8; i++) {
      char ch = ' ';
      if (i < length) {
        ch = name.charAt(i);
        if ((ch >= 'A') && (ch <= 'Z'))
          result[i] = (byte)(ch - 'A');
        else if (ch == ' ')
          result[i] = 26;
        else if ((ch >= '0') && (ch <= '9'))
          result[i] = (byte)('\033' + ch - '0');
        else {
          result[i] = 26;
        }
      }
      else {
        result[i] = 26;
      }
    }

    return result;
  }

  private static String decodeName(byte[] name) {
    String out = new String();
    int length = name.length;

    for (int i = 0; (i < 8) && (i < length); i++) {
      char ch = ' ';

      if ((name[i] >= 0) && (name[i] <= '%')) { 
        if ((name[i] >= 0) && (name[i] < '\032'))
          ch = (char)(65 + name[i]);
        else if (name[i] == 26)
          ch = ' ';
        else
          ch = (char)(48 + (name[i] - 26 - 1));
      }
      out = new StringBuffer().append(out).append(ch).toString();
    }
    out = out.trim();
    return out;
  }

  // Writes (save == true) or reads the 152-byte settings and high score record.
  private boolean loadOrSaveRecord(boolean save)
  {
    RecordStore store = null;
    RecordEnumeration re = null;
    try {
      store = RecordStore.openRecordStore("Midnight Bowling", true);
      // Names are stored by encodeName: bytes 0-25 map to A-Z, 26 to a space and 27-36 to the
      // digits 0-9; decodeName reads other values as a space and trims, so {0,1,28,26,...} gives "AB1".
      re = store.enumerateRecords(null, null, false);

      if (save) {
        byte[] record = new byte[152];

        record[0] = languageIndex;
        record[1] = ((byte)GloftMNBO.volume);
        record[2] = ((byte)(vibrationOn ? 1 : 0));

        for (int i = 0; i < 10; i++) {
          record[(3 + i * 4)] = ((byte)(highScores[i] >>> 24));
          record[(3 + i * 4 + 1)] = ((byte)(highScores[i] >>> 16));
          record[(3 + i * 4 + 2)] = ((byte)(highScores[i] >>> 8));
          record[(3 + i * 4 + 3)] = ((byte)(highScores[i] & 0xFF));

          byte[] encodedName = encodeName(highScoreNames[i]);
          int length = encodedName.length;

          for (int j = 0; j < 8; j++)
            if (j < length) 
              record[(43 + i * 8 + j)] = encodedName[j];
            else
              record[(43 + i * 8 + j)] = 26;
        }
        for (int i = 0; i < 10; i++)
        {
          record[(123 + i)] = levelRatings[i];
        }
        byte[] statusByte = encodeName(careerPlayerName);
        int statusLength = statusByte.length;

        for (int i = 0; i < 8; i++) {
          if (i < statusLength) {
            record[(133 + i)] = statusByte[i];
          }
          else {
            record[(133 + i)] = -1;
          }
        }
        record[141] = ((byte)careerCharacter);
        int packed = 0;
        for (int i = 0; i < 11; i++) {
          // Eleven 2-bit states take 22 bits, stored little-endian in bytes 146-148; values above
          // 3 lose their high bits.
          packed |= (unlockStates[i] & 0x3) << i * 2;
        }
        record[146] = ((byte)(packed & 0xFF));
        record[147] = ((byte)(packed >> 8 & 0xFF));
        record[148] = ((byte)(packed >> 16 & 0xFF));

        record[149] = ((byte)(achievementBits & 0xFF));
        record[150] = ((byte)(achievementBits >> 8 & 0xFF));
        record[151] = pendingAchievements;

        // Clamped so the stored coin count never exceeds nine decimal digits.
        if (coins > 999999999)
          coins = 999999999;
        record[142] = ((byte)(coins >>> 24));
        record[143] = ((byte)(coins >>> 16));
        record[144] = ((byte)(coins >>> 8));
        record[145] = ((byte)(coins & 0xFF));

        // Only one record is kept: the first existing one is overwritten, otherwise a new one is
        // added.
        if (re.hasNextElement())
          store.setRecord(re.nextRecordId(), record, 0, record.length);
        else
          store.addRecord(record, 0, record.length); 
      }
      else
        try
        {
          // With no records nextRecordId throws InvalidRecordIDException, which reports "no save"
          // by returning false.
          byte[] record = store.getRecord(re.nextRecordId());
          // Shorter records are rejected before any field is touched, so a partial load never
          // happens.
          if (record.length < 152) {
            store.closeRecordStore();
            return false;
          }
          languageIndex = record[0];
          GloftMNBO.volume = (record[1] & 0xFF);
          vibrationOn = record[2] == 1;

          for (int i = 0; i < 10; i++) {
            highScores[i] = ((record[(3 + i * 4)] & 0xFF) << 24);
            highScores[i] |= (record[(3 + i * 4 + 1)] & 0xFF) << 16;
            highScores[i] |= (record[(3 + i * 4 + 2)] & 0xFF) << 8;
            highScores[i] |= record[(3 + i * 4 + 3)] & 0xFF;

            byte[] nameByte = new byte[8];
            for (int j = 0; j < 8; j++)
            {
              nameByte[j] = record[(43 + i * 8 + j)];
            }
            highScoreNames[i] = decodeName(nameByte);
          }

          for (int i = 0; i < 10; i++)
          {
            levelRatings[i] = record[(123 + i)];
          }
          byte[] statusByte = new byte[8];
          for (int i = 0; i < 8; i++) {
            // The status name ends at the first negative byte; later bytes stay zero.
            if (record[(133 + i)] < 0) {
              break;
            }
            statusByte[i] = record[(133 + i)];
          }

          careerPlayerName = decodeName(statusByte);
          careerCharacter = record[141];
          coins = ((record[142] & 0xFF) << 24);
          coins |= (record[143] & 0xFF) << 16;
          coins |= (record[144] & 0xFF) << 8;
          coins |= record[145] & 0xFF;
          int packed = record[146] & 0xFF | (record[147] & 0xFF) << 8 | (record[148] & 0xFF) << 16;

          for (int i = 0; i < 11; i++) {
            unlockStates[i] = ((byte)(packed >> i * 2 & 0x3));
          }

          achievementBits = ((short)(record[149] & 0xFF));
          achievementBits |= (record[150] & 0xFF) << 8;
          pendingAchievements = record[151];

          GloftMNBO.setVolume(GloftMNBO.volume);
          // languageIndex indexes localeCodes directly, so a stored value outside its range throws
          // here.
          setLocale(localeCodes[languageIndex]);
        }
        catch (InvalidRecordIDException invalidRecordIDException) {
          re.reset();
          store.closeRecordStore();
          return false;
        }
    }
    catch (RecordStoreException recordStoreException) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception e) {
      }
      return false;
    }
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    System.gc();

    return true;
  }

  private void setGridLayout(int sectionOffset, int x, int y, int fillW, int fillH, int stepX, int stepY)
  {
    gridX = x;
    gridY = y;
    cellFillW = fillW;
    cellFillH = fillH;
    cellStepX = stepX;
    cellStepY = stepY;

    // The layout fields are stored before the frame header is read.
    readFrameHeader(sectionOffset);
  }





    public GameCanvas() {
        GameLauncher.init(GloftMNBO.instance);
    }

    // main game loop
    public final void run() {
        setFullScreenMode(true);
        GloftMNBO.display.numAlphaLevels();

        // State is set up before initializing is cleared, so paint does not run the game update on
        // an unset state.
        resetResources();
        initializing = false;

        // Any negative state ends the loop, then images are released and the MIDlet is destroyed.
        while (state >= 0) {
            frameStartMillis = System.currentTimeMillis();
            if (!isSuspended) {
                repaint();
                serviceRepaints();
            }

            if (GameLauncher.exitSignal != null) {
                state = -1;
            }

            try {
                // Sleeps in 2 ms steps until the frame interval has passed since the frame start,
                // giving about 20 frames per second at 50 ms.
                while (System.currentTimeMillis() - frameStartMillis < frameIntervalMillis) {
                    Thread.sleep(2L);
                }
            } catch (Exception e) {
            }
        }

        releaseImages();
        GloftMNBO.instance.destroyApp(true);
    }













    private void readFrameHeader(int offset) {
        this.frameCounter = 0;
        this.animFinished = false;  // read the section header of the animation data that builds the frame
        this.animDataPos = offset;
        // Section header is three little-endian 16-bit values: frame count, columns and rows.
        this.frameTotal = this.animData[this.animDataPos++] & 255;
        this.frameTotal |= (this.animData[this.animDataPos++] & 255) << 8;
        this.columns = this.animData[this.animDataPos++] & 255;
        this.columns |= (this.animData[this.animDataPos++] & 255) << 8;
        this.gridRows = this.animData[this.animDataPos++] & 255;
        this.gridRows |= (this.animData[this.animDataPos++] & 255) << 8;
        // Cells are placed every cellStepX/cellStepY pixels, so 40 columns at step 2 give an
        // 80-pixel clip width.
        this.clipW = this.columns * this.cellStepX;
        this.clipH = this.gridRows * this.cellStepY;
    }  // now the frame size is known

    private void runFrame() {
        graphics.setClip(this.gridX, this.gridY, this.clipW, this.clipH);
        if (this.frameCounter >= this.frameTotal) {
            this.animFinished = true;
            --this.frameCounter;
        }
        // The first byte of each frame is a command: 1 fills every cell with one colour, 2 is
        // run-length data, 3 is sparse points; any other value draws nothing.
        switch (this.animData[this.animDataPos++] & 255) {
            case 1:  // command 1: fill with a colour
                graphics.setColor(this.activePalette[this.animData[this.animDataPos++]]);
                for (int row = 0; row < this.gridRows; ++row) {
                    for (int col = 0; col < this.columns; ++col) {
                        graphics.fillRect(this.gridX + col * this.cellStepX, this.gridY + row * this.cellStepY, this.cellFillW, this.cellFillH);
                    }
                }
                break;
            case 2: { // command 2: fill tiles
                // 16-bit little-endian count of run bytes that follow.
                int runCount = this.animData[this.animDataPos++] & 255 | (this.animData[this.animDataPos++] & 255) << 8;
                int col = 0;
                int row = 0;
                while (runCount-- > 0) {
                    this.currentByte = this.animData[this.animDataPos++] & 255;
                    // Each run byte packs a palette index in its top 2 bits (0..3) and a run
                    // length in its low 6 bits (0..63); for example 0xC5 draws 5 cells in palette
                    // colour 3.
                    graphics.setColor(this.activePalette[this.currentByte >> 6]);
                    // A run continues across the row end, wrapping to column 0 of the next row, so
                    // one run can span several rows.
                    for (int length = this.currentByte & 63; length-- > 0; ) {
                        graphics.fillRect(this.gridX + col * this.cellStepX, this.gridY + row * this.cellStepY, this.cellFillW, this.cellFillH);
                        ++col;
                        if (col >= this.columns) {
                            col = 0;
                            ++row;
                        }
                    }
                }
                break;
            }
            case 3: { // command 3: single cells, each given as an offset from the previous one
                int pointCount = this.animData[this.animDataPos++] & 255 | (this.animData[this.animDataPos++] & 255) << 8;
                int col = 0;
                int row = 0;
                while (pointCount-- > 0) {
                    this.currentByte = this.animData[this.animDataPos++] & 255;
                    graphics.setColor(this.activePalette[this.currentByte >> 6]);
                    // The low 6 bits are a column skip from the previous point, not an absolute
                    // column; the first point is measured from column 0.
                    col += this.currentByte & 63;
                    // Wrapping subtracts the row width once, moving down one row per point.
                    if (col >= this.columns) {
                        col -= this.columns;
                        ++row;
                    }
                    graphics.fillRect(this.gridX + col * this.cellStepX, this.gridY + row * this.cellStepY, this.cellFillW, this.cellFillH);
                }
                break;
            }
            default:
                break;
        }
        ++this.frameCounter;
        if (this.frameCounter >= this.frameTotal) {
            this.animFinished = true;
        }
    }

    private void startAnimation(int offset, int x, int y, int cellW, int cellH, int stepX, int stepY) {
        this.scriptOffset = offset;
        this.scriptEntry = 0;
        this.scriptDone = false;
        // The script block starts with a count byte followed by 4-byte little-endian entries;
        // entry n holds an offset into animData read from offset + n*4 + 1.
        this.setGridLayout(this.animScript[this.scriptOffset + this.scriptEntry * 4 + 1] & 255 | (this.animScript[this.scriptOffset + this.scriptEntry * 4 + 2] & 255) << 8 | (this.animScript[this.scriptOffset + this.scriptEntry * 4 + 3] & 255) << 16 | (this.animScript[this.scriptOffset + this.scriptEntry * 4 + 4] & 255) << 24, x, y, cellW, cellH, stepX, stepY);
    }

    private void advanceScript() {
        if (this.scriptDone) {
            return;
        }
        this.runFrame();
        if (!this.animFinished) {
            return;
        }
        ++this.scriptEntry;
        // After the last entry, the byte after the entry table is read as a signed loop target: a
        // negative value ends the script, otherwise playback jumps back to that entry index.
        if (this.scriptEntry >= this.animScript[this.scriptOffset]) {
            this.scriptEntry = this.animScript[this.scriptOffset + this.scriptEntry * 4 + 1];
            if (this.scriptEntry < 0) {
                this.scriptDone = true;
                return;
            }
        }
        this.readFrameHeader(this.animScript[this.scriptOffset + this.scriptEntry * 4 + 1] & 255 | (this.animScript[this.scriptOffset + this.scriptEntry * 4 + 2] & 255) << 8 | (this.animScript[this.scriptOffset + this.scriptEntry * 4 + 3] & 255) << 16 | (this.animScript[this.scriptOffset + this.scriptEntry * 4 + 4] & 255) << 24);
    }

    private int loadAnimation(String path, int offset) {
        try {
            GloftMNBO.openPack(path);
            GloftMNBO.seekPack(offset);
            // The pack header holds two 4-byte little-endian sizes, script first, then data, and
            // the bytes follow in that same order.
            int scriptSize = GloftMNBO.readPackByte() & 255 | (GloftMNBO.readPackByte() & 255) << 8 | (GloftMNBO.readPackByte() & 255) << 16 | (GloftMNBO.readPackByte() & 255) << 24;
            int dataSize = GloftMNBO.readPackByte() & 255 | (GloftMNBO.readPackByte() & 255) << 8 | (GloftMNBO.readPackByte() & 255) << 16 | (GloftMNBO.readPackByte() & 255) << 24;
            if (this.animData != null) {
                this.animData = null;
            }
            this.animData = new byte[dataSize];
            if (this.animScript != null) {
                this.animScript = null;
            }
            this.animScript = new byte[scriptSize];
            // A short read of either block returns -1 and leaves partially filled arrays in the
            // fields.
            if (GloftMNBO.readPackBytes(this.animScript, 0, scriptSize) != scriptSize) {
                return -1;
            }
            if (GloftMNBO.readPackBytes(this.animData, 0, dataSize) != dataSize) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    // reads the character tables and metrics of the three fonts
    private static int loadFonts() {
        if (glyphMaps != null) {
            glyphMaps = null;
        }
        glyphMaps = new short[3][];
        if (glyphMetrics != null) {
            glyphMetrics = null;
        }
        glyphMetrics = new short[3][3];
        String fontPath = "/FONT.pak";
        GloftMNBO.openPack(fontPath);
        GloftMNBO.seekPack(0);
        try {
            for (int font = 0; font < 3; font++) {
                short glyphCount = (short) (GloftMNBO.readPackByte() & 255 | (GloftMNBO.readPackByte() & 255) << 8);
                if (glyphMaps[font] != null) {
                    glyphMaps[font] = null;
                }
                // The map is indexed by character code, so its length is the stored highest code
                // plus one; codes without a glyph stay -1.
                glyphMaps[font] = new short[(GloftMNBO.readPackByte() & 255 | (GloftMNBO.readPackByte() & 255) << 8) + 1];
                for (int k = 0; k < 3; k++) {
                    // Per-font metrics as used here: [0] gap added after each glyph, [1] line
                    // height, [2] width used for spaces and unmapped characters.
                    glyphMetrics[font][k] = (short) (GloftMNBO.readPackByte() & 255 | (GloftMNBO.readPackByte() & 255) << 8);
                }
                for (int k = 0; k < glyphMaps[font].length; k++) {
                    glyphMaps[font][k] = -1;
                }
                for (int k = 0; k < glyphCount; k++) {
                    // Each stored character code maps to its glyph index k, in file order.
                    glyphMaps[font][GloftMNBO.readPackByte() & 255 | (GloftMNBO.readPackByte() & 255) << 8] = (short) k;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        System.gc();
        return 1;
    }

    private static int loadFontSprite(String path, int offset) {
        if (fontSprite != null) {
            fontSprite = null;
        }
        fontSprite = new SpriteFrame();
        if (!fontSprite.load(path, offset)) {
            return -1;
        }
        if (fontRenderer == null) {
            if (fontRenderer != null) {
                fontRenderer = null;
            }
            fontRenderer = new SpriteRenderer();
        }
        fontRenderer.sprite = fontSprite;
        return 1;
    }

    private static byte[] wrapText(byte[] theData, int font, int maxWidth, int maxHeight) {
        short[] glyphs = GameCanvas.glyphMaps[font];
        short[] metrics = GameCanvas.glyphMetrics[font];
        int lineWidth = 0;
        int lineCount = 0;
        fontRenderer.setAnimation(font);
        int maxLines = maxHeight / metrics[1];
        byte[] lineBuffer = new byte[256];
        // Output is sized for the input plus one extra newline per estimated line; for 100 bytes,
        // width 120 and line height 9 that is 100 + 100/15 = 106 bytes.
        byte[] output = new byte[theData.length + theData.length / (maxWidth / (metrics[1] - 1))];
        int outLength = 0;
        int wordWidth = 0;
        int spaceWidth = 0;
        int wordStart = 0;
        int lineLength = 0;
        for (int pos = 0; pos < theData.length; pos++) {
            int i = pos;
            if (pos < theData.length && theData[i] == 32) {
                spaceWidth = 0;
                while (i < theData.length && theData[i] == 32) {
                    spaceWidth += metrics[2];
                    ++i;
                }
            }
            if (i < theData.length && theData[i] != 32 && theData[i] != 10) {
                wordWidth = 0;
                wordStart = i;
                while (i < theData.length && theData[i] != 32 && theData[i] != 10) {
                    if ((theData[i] & 255) < glyphs.length) {
                        fontRenderer.setFrame(glyphs[theData[i] & 255]);
                        wordWidth += fontRenderer.frameWidth + metrics[0];
                    }
                    ++i;
                }
                // A space followed by '!' or '?' is counted as part of the word, so the mark is
                // never wrapped onto a line of its own.
                if (i + 1 < theData.length && theData[i] == 32 && (theData[i + 1] == 33 || theData[i + 1] == 63)) {
                    fontRenderer.setFrame(glyphs[theData[++i] & 255]);
                    wordWidth += metrics[2] + fontRenderer.frameWidth + metrics[0];
                    ++i;
                }
            }
            if (wordWidth + spaceWidth + lineWidth <= maxWidth) {
                lineWidth += wordWidth + spaceWidth;
                wordWidth = 0;
                spaceWidth = 0;
                for (int j = pos; j < i; ++j) {
                    lineBuffer[lineLength++] = theData[j];
                }
                if (i < theData.length) {
                    pos = i - 1;
                }
            }
            if (wordWidth + spaceWidth + lineWidth > maxWidth || i == theData.length || theData[i] == 10) {
                if (lineLength != 0) {
                    int j = 0;
                    // Copying stops at the first zero byte, which is why the line buffer is zeroed
                    // after every line.
                    while (lineBuffer[j] != 0) {
                        output[outLength++] = lineBuffer[j++];
                    }
                    for (j = 0; j < 256; ++j) {
                        lineBuffer[j] = 0;
                    }
                    // When the word did not fit, scanning restarts at that word (the loop's pos++
                    // lands on wordStart) so it opens the next line.
                    pos = wordWidth + spaceWidth + lineWidth > maxWidth ? wordStart - 1 : i;
                    wordWidth = 0;
                    spaceWidth = 0;
                    lineLength = 0;
                } else {
                    pos = i;
                }
                if (pos != theData.length) {
                    output[outLength++] = 10;
                }
                lineWidth = 0;
                // Wrapping stops once the height allows no more lines; the rest of the text is
                // dropped.
                if (++lineCount == maxLines) {
                    break;
                }
            }
        }
        byte[] result = new byte[outLength];
        System.arraycopy(output, 0, result, 0, outLength);
        return result;
    }

    private static int drawText(String theString, int font, int palette, int x, int y, int anchor) {
        byte[] bytes = new byte[theString.length()];
        for (int i = 0; i < theString.length(); ++i) {
            // Only the low 8 bits of each char are kept, so text must use codes 0..255 that match
            // the font maps.
            bytes[i] = (byte) theString.charAt(i);
        }
        return drawTextBytes(bytes, font, palette, x, y, anchor);
    }

    private static int drawTextBytes(byte[] theData, int font, int palette, int x, int y, int anchor) {
        short[] glyphs = GameCanvas.glyphMaps[font];
        short[] metrics = GameCanvas.glyphMetrics[font];
        int lineWidth = 0;
        int startX = x;
        int maxWidth = 0;
        int lineHeight = metrics[1];
        // Font 1 gets 2 extra pixels between lines, the others 3.
        if (font == 1) {
            lineHeight = lineHeight + 2;
        } else {
            lineHeight = lineHeight + 3;
        }
        fontRenderer.palette = palette;
        fontRenderer.setAnimation(font);
        int i = 0;
        int totalHeight = metrics[1];
        // The do-while reads the first byte before checking the length, so the array must not be
        // empty; the same holds for measureRun and textHeight.
        do {
            if ((theData[i] & 255) == 10) {
                totalHeight += lineHeight;
            }
        } while (++i < theData.length);
        // Anchor bits follow the MIDP Graphics constants: 32 bottom, 2 vertical centre, 8 right, 1
        // horizontal centre; anything else draws from the top-left.
        if ((anchor & 32) != 0) {
            y -= totalHeight;
        } else if ((anchor & 2) != 0) {
            y -= totalHeight >> 1;
        }
        int lineIndex = 0;
        while (lineIndex < theData.length) {
            lineWidth = measureRun(theData, lineIndex, glyphs, metrics);
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            x = startX;
            if ((anchor & 8) != 0) {
                // Right-anchored text ends on x itself: a 40-pixel line at x 100 starts at 61.
                x -= lineWidth - 1;
            } else if ((anchor & 1) != 0) {
                x -= lineWidth >> 1;
            }
            int charCode;
            do {
                charCode = theData[lineIndex++] & 255;
                if (charCode < glyphs.length && glyphs[charCode] >= 0) {
                    fontRenderer.setFrame(glyphs[charCode]);
                    fontRenderer.drawGlyph(x, y);
                    x += fontRenderer.frameWidth + metrics[0];
                    continue;
                }
                x += metrics[2];
            } while (charCode != 10 && lineIndex < theData.length);
            y += lineHeight;
        }
        return maxWidth;
    }

    private static int measureText(byte[] theData, int font, int palette) {
        short[] glyphs = GameCanvas.glyphMaps[font];
        short[] metrics = GameCanvas.glyphMetrics[font];
        fontRenderer.palette = palette;
        fontRenderer.setAnimation(font);
        return measureRun(theData, 0, glyphs, metrics);
    }

    private static int measureRun(byte[] theData, int start, short[] glyphs, short[] metrics) {
        int width = 0;
        int pos = start;
        int charCode;
        do {
            charCode = theData[pos] & 255;
            if (charCode < glyphs.length && glyphs[charCode] >= 0) {
                fontRenderer.setFrame(glyphs[charCode]);
                width += fontRenderer.frameWidth + metrics[0];
            } else if (charCode != 10) {
                width += metrics[2];
            }
        } while (charCode != 10 && ++pos < theData.length);
        return width;
    }

    private static int textHeight(byte[] theData, int font) {
        short[] metrics = GameCanvas.glyphMetrics[font];
        int totalHeight = metrics[1];
        int n = 0;
        do {
            int charCode = theData[n] & 255;
            if (charCode == 10) {
                // Counts only the font line height per line, without the extra gap drawTextBytes
                // adds between lines.
                totalHeight += metrics[1];
            }
        } while (++n < theData.length);
        return totalHeight;
    }

    private static int drawParagraphs(byte[][] theData, int font, int palette, int x, int y, int anchor, int spacing) {
        int startY = y;
        for (int p = 0; p < theData.length; ++p) {
            drawTextBytes(theData[p], font, palette, x, y, anchor);
            y += textHeight(theData[p], font) + spacing;
        }
        return y - startY;
    }

    private static void vibrateIfEnabled(int duration) {
        if (vibrationOn) {
            try {
                // Exceptions from vibrate are ignored so devices without vibration keep running.
                Display.getDisplay(GloftMNBO.instance).vibrate(duration);
            } catch (Exception e) {

            }
        }
    }

    public final void setupCanvas() {
        setCommandListener(null);
        setFullScreenMode(true);
    }

    public final void resume() {
        if (isSuspended) {
            isSuspended = false;
            setFullScreenMode(true);
            GloftMNBO.onResume();
        }
        needsRedraw = true;
        pauseRequested = true;
        clearKeyStates();
        repaint();
    }

    public final void pause() {
        // While busy, the run loop skips repainting and paint returns at once; resume clears it.
        isSuspended = true;
        clearKeyStates();
    }

    public final void paint(Graphics g) {
        // If no paint has finished for 1.5 seconds, hide and show notifications are replayed.
        if (System.currentTimeMillis() - lastPaintTime >= 1500) {
            hideNotify();
            showNotify();
        }
        currentTime = System.currentTimeMillis();
        if (initializing || isSuspended) {
            lastPaintTime = System.currentTimeMillis();
            return;
        }
        animating = false;
        // animating is true on at most one paint per 50 ms tick; ticks are counted from
        // animStartTime.
        if (System.currentTimeMillis() - animStartTime >= 50 * (frameTick + 1)) {
            animating = true;
            frameTick++;
            // Every 360 ticks (18 seconds) the tick count and base time restart so 50 * (frameTick
            // + 1) stays small.
            if (frameTick % 360 == 0) {
                frameTick = 0;
                animStartTime = System.currentTimeMillis();
            }
            evenTick = !evenTick;
        }
        blinkToggle = !blinkToggle;
        graphics = g;
        runStateHandler();
        // Collects garbage whenever free heap drops below 150000 bytes.
        if (Runtime.getRuntime().freeMemory() < 150000) {
            System.gc();
        }
        updateKeyStates();
        pauseRequested = false;
        lastPaintTime = System.currentTimeMillis();
    }

    private static void drawDot(Graphics graphics, int x, int y, boolean filled) {
        if (filled) {
            graphics.fillArc(x, y, 7, 7, 0, 360);
        } else {
            graphics.drawArc(x, y, 6, 6, 0, 360);
        }
    }

    public final void pointerPressed(int x, int y) {
        // A/B keep the press point and are cleared on drag, so pressedIn only matches a tap
        // without movement; C/D follow the current finger position.
        pressX = x;
        pressY = y;  // kept to tell later whether the press was a tap or turned into a drag
        dragX = x;
        lastDragX = x;
        dragY = y;
        // In state 67 a press does not reach handlePointer while stateVars[3] is 0.
        if ((67 != state || stateVars[3] != 0)) {
            handlePointer();
        }
        dragging = true;
    }

    public final void pointerReleased(int x, int y) {
        // Releases the side key that a touch on the rolling ball pressed.
        keyReleased(-3);
        keyReleased(-4);
        pressX = -1;
        pressY = -1;
        dragX = -1;
        dragY = -1;
    }

    public final void pointerDragged(int x, int y) {
        pressX = -1;
        pressY = -1;
        dragX = x;
        dragY = y;
    }

    private static boolean pressedIn(int x, int y, int w, int h) {
        // -1 means no touch, so a real coordinate of -1 also counts as none.
        if (pressX == -1 || pressY == -1) {
            return false;
        }
        // Strict comparisons exclude points on the rectangle's edges.
        if (pressX > x && pressX < x + w && pressY > y && pressY < y + h) {
            return true;
        }
        return false;
    }

    private static boolean draggedIn(int x, int y, int w, int h) {
        if (dragX == -1 || dragY == -1) {
            return false;
        }
        if (dragX > x && dragX < x + w && dragY > y && dragY < y + h) {
            return true;
        }
        return false;
    }


	// Maps pointer presses and drags onto menu selections and key states.
	private void handlePointer() {

		// pointer also controls menus
		if ((pressX == -1 || pressY == -1) && (dragX == -1 || dragY == -1)) {
			// A -1 on either axis means that pointer is absent. The method acts only when a press
			// or a drag has both coordinates set.
			return;
		}
		if (pressedIn(0, 275, 30, 25)) {
			keyPressed(-6);
			return;
		}
		if (pressedIn(210, 275, 30, 25)) {
			keyPressed(-7);
			// State 67 checks its own regions too, so a press in this corner also goes on to them.
			if (state != 67) {
				return;
			}
		}
		if (state == 11) {
			// Throughout the menus, the first tap on an entry selects it, and a second tap on the
			// selected entry sets the confirm key state.
			if (pressedIn(75, 188, 95, 13)) {
				if (selectedItem == 1) {
					selectedItem = 0;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(75, 208, 95, 13)) {
				if (selectedItem == 0) {
					selectedItem = 1;
				} else {
					keyStates[5] = -1;
				}
			}
			// The redraw is requested even when the press hit no entry.
			needsRedraw = true;
			return;
		} else if (state == 14) {
			if (pressedIn(63, 82, 117, 14)) {
				if (selectedItem != 0) {
					selectedItem = 0;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 109, 117, 14)) {
				if (selectedItem != 1) {
					selectedItem = 1;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 136, 117, 14)) {
				if (selectedItem != 2) {
					selectedItem = 2;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 163, 117, 14)) {
				if (selectedItem != 3) {
					selectedItem = 3;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 190, 117, 14)) {
				if (selectedItem != 4) {
					selectedItem = 4;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 217, 117, 14)) {
				if (selectedItem != 5) {
					selectedItem = 5;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(63, 244, 117, 14)) {
				// The last entry takes no input until GameLauncher.available is set.
				if (GameLauncher.available) {
					if (selectedItem != 6) {
						selectedItem = 6;
					} else {
						keyStates[5] = -1;
					}
				}
			}
			needsRedraw = true;
			return;
		} else if (state == 23) {
			if (pressedIn(222, 60, 10, 14)) {
				keyStates[4] = -1;
				return;
			} else if (pressedIn(8, 60, 10, 14)) {
				keyStates[3] = -1;
			}
			return;
		} else if (state == 17) {
			if (pressedIn(29, 122, 91, 15)) {
				selectedItem = 0;
			}
			if (pressedIn(125, 125, 10, 15)) {
				// An arrow moves the selection to row 0 first. Only a press made while already on
				// row 0 steps the value.
				if (selectedItem != 0) {
					selectedItem = 0;
				} else {
					keyStates[3] = -1;
				}
			}
			if (pressedIn(167, 125, 10, 15)) {
				if (selectedItem != 0) {
					selectedItem = 0;
				} else {
					keyStates[4] = -1;
				}
			}
			if (pressedIn(39, 189, 138, 20)) {
				if (selectedItem != 2) {
					selectedItem = 2;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(39, 154, 138, 20)) {
				if (selectedItem != 1) {
					selectedItem = 1;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(39, 224, 138, 20)) {
				if (selectedItem != 3) {
					selectedItem = 3;
				} else {
					keyStates[5] = -1;
				}
			}
			// This runs on every pointer event here, so selected must stay within 0..3 to load
			// images 39..42.
			setTickerText(39 + selectedItem, true);
			needsRedraw = true;
			return;
		} else if (state == 33) {
			if (pressedIn(86, 142, 70, 15)) {
				if (selectedItem != 0) {
					selectedItem = 0;
				} else {
					keyStates[5] = -1;
				}
			} else if (pressedIn(86, 162, 70, 15)) {
				if (selectedItem != 1) {
					selectedItem = 1;
				} else {
					keyStates[5] = -1;
				}
			}
			needsRedraw = true;
			return;
		} else if (state == 28) {
			return;
		} else if (state == 36) {
			// The low three bits of gameMode hold a mode and bits 3-4 hold a two-bit count. The test
			// comes down to mode 2 with either a nonzero count or playerIndex 1. The 3x2 grid
			// then applies, and a cell reacts only while its stateVars entry is 1.
			if (((gameMode & 0x07) == 2 && ((gameMode & 0x18) >> 3) > 0)
					|| ((gameMode & 0x07) == 2 && ((gameMode & 0x18) >> 3) == 0 && playerIndex == 1)) {
				if (pressedIn(45, 80, 45, 45) && stateVars[0] == 1) {
					if (playerCharacters[playerIndex] != 0) {
						playerCharacters[playerIndex] = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(98, 80, 45, 45) && stateVars[1] == 1) {
					if (playerCharacters[playerIndex] != 1) {
						playerCharacters[playerIndex] = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(151, 80, 45, 45) && stateVars[2] == 1) {
					if (playerCharacters[playerIndex] != 2) {
						playerCharacters[playerIndex] = 2;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(45, 141, 45, 45) && stateVars[3] == 1) {
					if (playerCharacters[playerIndex] != 3) {
						playerCharacters[playerIndex] = 3;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(98, 141, 45, 45) && stateVars[4] == 1) {
					if (playerCharacters[playerIndex] != 4) {
						playerCharacters[playerIndex] = 4;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(151, 141, 45, 45) && stateVars[5] == 1) {
					if (playerCharacters[playerIndex] != 5) {
						playerCharacters[playerIndex] = 5;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else {
				// A confirm or a miss returns without a redraw.
				if (pressedIn(60, 79, 53, 47)) {
					if (playerCharacters[playerIndex] != 0) {
						playerCharacters[playerIndex] = 0;
					} else {
						keyStates[5] = -1;
						return;
					}
				} else if (pressedIn(127, 79, 53, 47)) {
					if (playerCharacters[playerIndex] != 1) {
						playerCharacters[playerIndex] = 1;
					} else {
						keyStates[5] = -1;
						return;
					}
				} else {
					return;
				}
				needsRedraw = true;
				return;
			}
		} else if (state == 65) {
			// When this holds, the code falls out of the chain to the shared confirm at the end.
			if (betState != 0 && (rollIndex != 0 || playerIndex != 0 || !introOffer)) {
				// confirmed by the key state set below
			} else {
				if (pressedIn(173, 137, 50, 40)) {
					if (selectedItem != 0) {
						selectedItem = 0;
						return;
					}
					keyStates[5] = -1;
					return;
				}
				if (pressedIn(173, 187, 50, 40)) {
					if (selectedItem != 1) {
						selectedItem = 1;
						return;
					}
					keyStates[5] = -1;
					return;
				}
				return;
			}
		} else if (state == 67) {
			if (stateVars[3] == 2) {
				if (pressedIn(130, 92, 30, 54)) {
					keyStates[1] = -1;
				} else if (pressedIn(130, 150, 30, 54)) {
					keyStates[2] = -1;
				} else if (pressedIn(24, 254, 90, 23)
						|| pressedIn(77, 123, 45, 41)) {
					keyStates[5] = -1;
					// The press is cleared so later calls do not confirm it again. With no drag
					// under way, they stop at the first check.
					pressY = -1;
					pressX = -1;
				}
			} else if (stateVars[3] == 1) {
				if (pressedIn(217, 139, 20, 22)) {
					keyStates[4] = -1;
				} else if (pressedIn(53, 139, 20, 22)) {
					keyStates[3] = -1;
				} else if (pressedIn(105, 95, 30, 20)) {
					keyStates[1] = -1;
				} else if (pressedIn(105, 183, 30, 20)) {
					keyStates[2] = -1;
				} else if (pressedIn(126, 254, 90, 23)) {
					keyStates[5] = -1;
					pressY = -1;
					pressX = -1;
				}
			} else {
				stateVars[5] = 0;
				if (pressedIn(24, 254, 90, 23)) {
					keyStates[7] = -1;
				} else if (pressedIn(126, 254, 90, 23)) {
					keyStates[8] = -1;
				} else if (draggedIn(0, 200, 240, 54)) {
					// Drags of one pixel or less are ignored. The nudge runs opposite to the drag
					// and is clamped to -15..15; lastDragX 100 and dragX 110 give stateVars[5] -= 10.
					if (dragX > lastDragX + 1) {
						stateVars[5] -= dragX - lastDragX;
						if (stateVars[5] < -15) {
							stateVars[5] = -15;
						}
					} else if (dragX < lastDragX - 1) {
						stateVars[5] += lastDragX - dragX;
						if (stateVars[5] > 15) {
							stateVars[5] = 15;
						}
					}
					lastDragX = dragX;
					stateVars[7] = 2;
				} else if (pressedIn(50, 98, 134, 15)) {
					keyStates[5] = -1;
				}
				// The nudge is added to aim once and then cleared below, so a held drag does not
				// add it twice. aim stays within -65..65, and stateVars[7] becomes 1 when a limit is
				// hit.
				aim += stateVars[5];
				if (aim > 65) {
					aim = 65;
					stateVars[5] = 0;
					stateVars[7] = 1;
				}
				if (aim < -65) {
					aim = -65;
					stateVars[5] = 0;
					stateVars[7] = 1;
				}
				// positions[0] always mirrors aim with the sign flipped.
				positions[0] = -aim;
				positions[1] = 0;
				stateVars[5] = 0;
				return;
			}
			return;
		} else if (state == 69) {
			// This region covers the whole 240x298 area, so any press counts.
			if (pressedIn(0, 0, 240, 298)) {
				// This is true only when stateVars[0] is in 119..132.
				perfectPower = stateVars[0] > 118 && stateVars[0] <= 132;
				// This scales stateVars[0] to 0..64 over 0..132; 66 gives 4224 / 132 = 32.
				power = (stateVars[0] << 6) / 132;
				// Values up to 132 move to state 70. Larger values start the match, with the
				// camera pushed toward the side positions[0] is on.
				if (stateVars[0] <= 132) {
					state = 70;
					return;
				}
				if (positions[0] >= 0) {
					directionX = 128;
				} else {
					directionX = -128;
				}
				directionY = 64;
				state = 72;
				setTickerText(-1, false);
				vibrateIfEnabled(500);
				startShake(true, true, 5);
				return;
			}
			return;
		} else {
			if (state == 71) {
				state = 72;
				return;
			}
			if (state == 73) {
				if (pressedIn(168, 88, 70, 62)) {
					keyPressed(-4);
				} else if (pressedIn(98, 88, 70, 62)) {
					keyPressed(-3);
				} else if ((((dragX - 125 > ((positions[0] + 32) >> 6)) && (dragging)))) {
					keyPressed(-4);
				} else if ((((dragX - 125 < ((positions[0] + 32) >> 6)) && (dragging)))) {
					keyPressed(-3);
				}
				return;
			}
			if (state == 48) {
				if (pressedIn(63, 142, 114, 14)) {
					if (selectedItem != 0) {
						selectedItem = 0;
					} else {
						keyStates[5] = -1;
					}
				}
				if (pressedIn(63, 169, 114, 14)) {
					if (selectedItem != 1) {
						selectedItem = 1;
					} else {
						// This entry confirms only when bit 0x1000 of achievementBits is set, and
						// the next entry only when one of the low two bits is set.
						if ((achievementBits & 0x1000) != 0) {
							keyStates[5] = -1;
						}
					}
				}
				if (pressedIn(63, 196, 114, 14)) {
					if (selectedItem != 2) {
						selectedItem = 2;
					} else if ((achievementBits & 0x03) != 0) {
						keyStates[5] = -1;
					}
				}
				if (pressedIn(63, 223, 114, 14)) {
					if (selectedItem != 3) {
						selectedItem = 3;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 20) {
				if (pressedIn(0, 0, 240, 298)) {
					keyPressed(-7);
				}
				return;
			} else if (state == 45) {
				if (pressedIn(10, 140, 220, 10)) {
					if (selectedItem != 0) {
						selectedItem = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 158, 220, 10)) {
					if (selectedItem != 1) {
						selectedItem = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 176, 220, 10)) {
					if (selectedItem != 2) {
						selectedItem = 2;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 194, 220, 10)) {
					if (selectedItem != 3) {
						selectedItem = 3;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(10, 212, 220, 10)) {
					if (selectedItem != 4) {
						selectedItem = 4;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 86 && (gameMode & 0x07) != 2) {
				// In mode 3, outside the frameNumber 5 and outcome 1 case, the two halves of the
				// screen are choices. In every other case any pointer input confirms.
				if ((gameMode & 0x07) == 3
						&& (!(frameNumber == 5 && outcome == 1))) {
					if (pressedIn(0, 116, 95, 99)) {
						if (selectedItem != 0) {
							selectedItem = 0;
						} else {
							keyStates[5] = -1;
						}
					} else if (pressedIn(145, 116, 95, 99)) {
						if (selectedItem != 1) {
							selectedItem = 1;
						} else {
							keyStates[5] = -1;
						}
					}
				} else {
					keyStates[5] = -1;
				}
				needsRedraw = true;
				return;
			} else if (state == 54) {
				if (pressedIn(39, 141, 161, 14)) {
					if (selectedItem != 0) {
						selectedItem = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(39, 168, 161, 14)) {
					if (selectedItem != 1) {
						selectedItem = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(39, 195, 161, 14)) {
					if (selectedItem != 2) {
						selectedItem = 2;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(39, 222, 161, 14)) {
					if (selectedItem != 3) {
						selectedItem = 3;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 42) {
				if (pressedIn(57, 160, 124, 24)) {
					if (selectedItem != 0) {
						selectedItem = 0;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(57, 195, 124, 24)) {
					if (selectedItem != 1) {
						selectedItem = 1;
					} else {
						keyStates[5] = -1;
					}
				} else if (pressedIn(57, 230, 124, 24)) {
					if (selectedItem != 2) {
						selectedItem = 2;
					} else {
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 51) {
				if (pressedIn(38, 90, 165, 20)) {
					// Scrolling up needs a nonzero next entry, or levelRatings[9] equal to 4 at
					// index 9. So stateVars[4] must stay within 0..9, and levelRatings must hold at
					// least ten bytes.
					if (stateVars[4] < 9 && levelRatings[stateVars[4] + 1] != 0) {
						stateVars[3] = 4;
					} else if (stateVars[4] == 9 && levelRatings[stateVars[4]] == 4) {
						stateVars[3] = 4;
					} else {
						stateVars[3] = 0;
					}
					return;
				}
				if (pressedIn(38, 195, 165, 20)) {
					if (stateVars[4] > 0) {
						stateVars[3] = -4;
					}
					return;
				}
				// This band lies between the up and down strips, which are tested first.
				if (pressedIn(38, 110, 165, 85)) {
					keyStates[5] = -1;
					return;
				}
				return;
			} else if (state == 88) {
				if (pressedIn(39, 78, 161, 14)) {
					if (selectedItem != 0) {
						selectedItem = 0;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 101, 161, 14)) {
					if (selectedItem != 1) {
						selectedItem = 1;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 124, 161, 14)) {
					if (selectedItem != 2) {
						selectedItem = 2;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 147, 161, 14)) {
					if (selectedItem != 3) {
						selectedItem = 3;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 170, 161, 14)) {
					// In modes 3 and 4 these rows map one index higher, so a pointer never sets
					// index 4 there.
					if (selectedItem != ((gameMode & 0x7) == 4 || (gameMode & 0x7) == 3 ? 5
							: 4)) {
						selectedItem = (gameMode & 0x7) == 4
								|| (gameMode & 0x7) == 3 ? 5 : 4;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 193, 161, 14)) {
					if (selectedItem != ((gameMode & 0x7) == 4 || (gameMode & 0x7) == 3 ? 6
							: 5)) {
						selectedItem = (gameMode & 0x7) == 4
								|| (gameMode & 0x7) == 3 ? 6 : 5;
						return;
					}
					keyStates[5] = -1;
				} else if (pressedIn(39, 216, 161, 14)) {
					if (selectedItem != 6) {
						selectedItem = 6;
						return;
					}
					keyStates[5] = -1;
				}
				return;
			} else if (state == 91) {
				if (pressedIn(217, 139, 20, 22)) {
					keyStates[4] = -1;
				} else if (pressedIn(53, 139, 20, 22)) {
					keyStates[3] = -1;
				} else if (pressedIn(105, 95, 30, 20)) {
					keyStates[1] = -1;
				} else if (pressedIn(105, 183, 30, 20)) {
					keyStates[2] = -1;
				} else {
					keyStates[5] = -1;
				}
				return;
			} else if (state == 86 && (gameMode & 0x07) == 2) {
				if (pressedIn(217, 139, 20, 22)) {
					keyStates[4] = 1;
				} else if (pressedIn(53, 139, 20, 22)) {
					keyStates[3] = 1;
				} else {
					keyStates[5] = -1;
				}
				return;
			} else if (state == 8) {
				if (pressedIn(85, 178, 70, 10)) {
					if (languageIndex != 0) {
						selectedItem = 0;
						// The keys move the highlight too, so a tap confirms only the row that
						// languageIndex highlights and the confirm applies that row's locale.
						languageIndex = 0;
					} else {
						// localeCodes needs at least six entries, one for each row.
						setLocale(localeCodes[languageIndex]);
						loadTextTable(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 194, 70, 10)) {
					if (languageIndex != 1) {
						selectedItem = 1;
						languageIndex = 1;
					} else {
						setLocale(localeCodes[languageIndex]);
						loadTextTable(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 210, 70, 10)) {
					if (languageIndex != 2) {
						selectedItem = 2;
						languageIndex = 2;
					} else {
						setLocale(localeCodes[languageIndex]);
						loadTextTable(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 226, 70, 10)) {
					if (languageIndex != 3) {
						selectedItem = 3;
						languageIndex = 3;
					} else {
						setLocale(localeCodes[languageIndex]);
						loadTextTable(0);
						keyStates[5] = -1;
					}
				}
				if (pressedIn(85, 242, 70, 10)) {
					if (languageIndex != 4) {
						selectedItem = 4;
						languageIndex = 4;
					} else {
						setLocale(localeCodes[languageIndex]);
						loadTextTable(0);
						keyStates[5] = -1;
					}
				} else if (pressedIn(85, 258, 70, 10)) {
					if (languageIndex != 5) {
						selectedItem = 5;
						languageIndex = 5;
					} else {
						setLocale(localeCodes[languageIndex]);
						loadTextTable(0);
						keyStates[5] = -1;
					}
				}
				needsRedraw = true;
				return;
			} else if (state == 39) {
				return;
			} else {
				// In states with no layout of their own, any pointer input confirms.
				keyStates[5] = -1;
				return;
			}
		}

		// Only state 65 reaches this line, through its empty branch.
		keyStates[5] = -1;
	}













    public final void keyPressed(int keyCode)
    {
        byte slot = keyToIndex(keyCode);

        // A key that is still held is ignored, so auto-repeat presses cannot reset its hold
        // counter.
        if (liveKeyStates[slot] > 0)
        	return;

        byte ownState = liveKeyStates[slot];

        // Only one key counts as held: any other held key is flipped negative, as if released.
        for (int i = 0; i < 15; i++)
        {
            if (liveKeyStates[i] > 0)
            {
            	liveKeyStates[i] *= -1;
            }
        }

        liveKeyStates[slot] = ownState;

        // A release not yet consumed by updateKeyStates is dropped, so this press starts again
        // from 1.
        if (liveKeyStates[slot] < 0)
        {
        	liveKeyStates[slot] = 0;
        }

        // The counter stops at 126, which keeps the byte from overflowing.
        if (liveKeyStates[slot] < 126)
        	liveKeyStates[slot] += 1;
    }

    public final void keyRepeated(int keyCode)
    {
    }

    public final void keyReleased(int keyCode)
    {
    	byte slot = keyToIndex(keyCode);

        // The negative value lets updateKeyStates report the release for one frame before clearing
        // it.
        if (liveKeyStates[slot] > 0)
        	liveKeyStates[slot] *= -1;
    }

    /**
     * Unmapped codes return 0. Digits and arrow or fire codes share indices, so '2' and -1 both
     * give 1, and '5' and -5 both give 5.
     */
    private static byte keyToIndex(int key)
    {
        switch (key)
        {
            default:
                return 0;
            case -6: 
                return 14;

            case -7: 
                return 13;

            case Canvas.KEY_NUM0:
                return 6;

            case Canvas.KEY_NUM1:
                return 7;

            case Canvas.KEY_NUM2:
                return 1;

            case Canvas.KEY_NUM3:
                return 8;

            case Canvas.KEY_NUM4:
                return 3;

            case Canvas.KEY_NUM5:
                return 5;

            case Canvas.KEY_NUM6:
                return 4;

            case Canvas.KEY_NUM7:
                return 9;

            case Canvas.KEY_NUM8:
                return 2;

            case Canvas.KEY_NUM9:
                return 10;

            case Canvas.KEY_STAR:
                return 11;

            case Canvas.KEY_POUND:
                return 12;

            case -5:
                return 5;

            case -1:
                return 1;

            case -2:
                return 2;

            case -3:
                return 3;

            case -4:
                return 4;
        }
    }

    /**
     * Copies liveKeyStates into keyStates once per frame. Released keys are cleared on the following
     * frame, and held keys count up to 126.
     */
    private void updateKeyStates()
    {
	    for (int i = 0; i < 15; i++) {
			keyStates[i] = liveKeyStates[i];
			if(liveKeyStates[i] == 0)
				continue;
			if(liveKeyStates[i] < 0) {
			    liveKeyStates [i] = 0;
			    continue;
			}
			if(liveKeyStates[i] >= 126)
			    continue;
			liveKeyStates[i]++;
	
			// soft keys fire only once per press
			if(i < 13) {
			    continue;
			}
			liveKeyStates[i]  = (byte)(liveKeyStates[i] * -1);
	    }
    }

    private void clearKeyStates()
    {
	    for (int i = 0; i < 15; i++) {
			keyStates[i] = 0;
			liveKeyStates[i] = 0;
	    }
    }

    private static String bytesToString(byte[] bytes)
    {
        try {
            // In ISO8859_1 each byte becomes exactly one char. If the encoding is refused, the
            // result is an empty string.
            return new String(bytes, "ISO8859_1");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] stringToBytes(String text)
    {
        try {
            return text.getBytes("ISO8859_1");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static String formatPrice(int amount)
    {
        // Only the "FR" tag puts the sign after the amount: 5 gives "5$", and every other tag
        // gives "$5".
        if (languageCode.equals("FR")) {
            return new StringBuffer().append(amount).append("$").toString();
        }
        return new StringBuffer().append("$").append(amount).toString();
    }

    private static String getMainMenuHint(int item)
    {
        if (GameLauncher.available) {
            return bytesToString(texts[launcherMenuHintIds[item]]);
        }
        return bytesToString(texts[mainMenuHintIds[item]]);
    }

    private void drawMenu(int titleId, int[] itemIds, int selected, boolean redraw)
    {
        // For example, a title with 3 items gives (2 + 3) * 20 = 100 and y = (298 - 100) >> 1 =
        // 99. The subtraction binds before the shift, so the box is centred in the 298-pixel area.
        int height = ((titleId >= 0 ? 2 : 1) + itemIds.length) * 20;
        int y = 298 - height >> 1;
        boolean showSelection = animating && evenTick;

        if (redraw) {
            graphics.setColor(0);
            graphics.fillRect(28, y, 185, height);
            graphics.setColor(16777215);
            graphics.drawRect(28, y, 185, height);
            showSelection = true;
        }

        y += 20;

        if (titleId >= 0) {
            if (redraw) {
                drawTextBytes(texts[titleId], 0, 0, 120, y, Graphics.HCENTER | Graphics.TOP);
            }
            y += 20;
        }

        if (showSelection) {
            drawTextHighlight(texts[itemIds[selected]], y + selected * 20);
        }

        if (redraw) {
            for (int i = 0; i < itemIds.length; i++) {
                drawTextBytes(texts[itemIds[i]], 0, 0, 120, y, Graphics.HCENTER | Graphics.TOP);
                y += 20;
            }
        } else if (showSelection) {
            drawTextBytes(texts[itemIds[selected]], 0, 0, 120, y + 20 * selected, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // Draws a single text line, scrolling it back and forth when it is wider than the box.
    private boolean drawScrollingText(byte[] text, int x, int y, boolean highlighted, int anchor)
    {
        if (text == null) {
            return true;
        }

        int width = measureText(text, 0, 2) + 2;
        int height = textHeight(text, 0) + 2;

        graphics.setClip(0, y - height / 2, 240, height);
        // The background strip is redrawn inside the clip before the box and text are drawn over
        // it.
        graphics.drawImage(images[4], 120, 298, Graphics.HCENTER | Graphics.BOTTOM);

        int boxWidth = highlighted ? drawPulseBar(Math.min(width, 136), y) : Math.min(width, 136);

        graphics.setClip(51, y - height / 2, 138, height);

        if (width > 136) {
            if (animating && evenTick) {
                scrollX += scrollDelta;
            }
            // scrollX bounces between 188 - width and 53. For a width of 200, it moves between -12
            // and 53 in steps of 2.
            if (scrollX < 188 - width) {
                scrollX = 188 - width;
                scrollDelta = 2;
            } else if (scrollX > 53) {
                scrollX = 53;
                scrollDelta = -2;
            }
            drawTextBytes(text, 0, 2, scrollX, y, Graphics.LEFT | Graphics.TOP);
        } else {
            drawTextBytes(text, 0, 2, x, y, anchor);
        }

        int badgeX = (240 + boxWidth) / 2 + 3;
        y -= 5;
        graphics.setClip(badgeX, y, 36, 12);
        drawNewBadge(graphics, badgeX, y);
        // The clip is reset to the full 240x298 area for later drawing.
        graphics.setClip(0, 0, 240, 298);
        // The return value is true only when there is no text to draw.
        return false;
    }

    private static void drawNewBadge(Graphics g, int x, int y)
    {
        drawNewBadge(g, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private static void drawNewBadge(Graphics g, int x, int y, int anchor)
    {
        if (!isNewBadgeShown()) {
            return;
        }

        // The blink flips at most once per blinkInterval, measured in milliseconds.
        if (System.currentTimeMillis() - lastBlinkTime > blinkInterval) {
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }

        if (blinkOn) {
            if (blinkImage == null) {
                try {
                    blinkImage = Image.createImage("/ig_new");
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("Exception loading sprites: ").append(e).toString());
                }
            }
            g.drawImage(blinkImage, x, y, anchor);
        }
    }

    // The badge is shown only on the first run, tracked by a record in the record store.
    private static boolean isNewBadgeShown()
    {
        if (newBadgeState == 2) {
            return false;
        }

        if (newBadgeState == -1) {
            RecordStore store = null;
            try {
                // Opening with create set to true makes the store exist after the first run, and
                // its single record marks that run as seen.
                store = RecordStore.openRecordStore(recordStoreName, true);
                if (store.getNumRecords() > 0) {
                    store.closeRecordStore();
                    newBadgeState = 0;
                    return false;
                }
                newBadgeState = 1;
                byte[] record = new byte[1];
                record[0] = 0;
                store.addRecord(record, 0, 1);
                store.closeRecordStore();
                newBadgeState = 1;
                return true;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Exception in recordstore: ").append(e).toString());
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception closeException) {
                }
                // The state stays -1 after an exception, so the store is tried again on the next
                // call.
                return true;
            }
        }

        if (newBadgeState == 0) {
            return false;
        }
        if (newBadgeState == 1) {
            return true;
        }
        return false;
    }
}
