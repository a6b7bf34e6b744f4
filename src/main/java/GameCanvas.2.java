import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

// region Game state and menu data
    public int[] menuYs = fallbackIndex;
    public boolean dirty;
    public int frameCount;
    public byte textIndex;
    public int[] scores;
    public String[] highScoreNames;
    public byte[] dataBuffer;
    public byte[] unlockStates;
    public String statusText;
    public int offsetX2;
    public int anchorZ;
    public short[] bonusSlots;
    public short[] patternB;
    public short[] glyphIndexes;
    public short[] patternD;
    public short[] patternE;
    public short[] activeSequence;
    public int fadeTimer = 0;
    public int aim;
    public boolean soundEnabled;
    public int timer;
    public int[] positions;
    public int[] inputStates;
    public int[] velocities;
    public int[] boneOrder;
    public boolean[] collided;
    public int[] attackCounts;
    public String[] names;
    public int[] cursorPositions;
    public int[] choiceValues;
    public short[] dataTable;
    public short[] mapLayer1;
    public short[] mapLayer2;
    public short[] mapLayer3;
    public short[] mapLayer4;
    public long deadline;
    public SpriteRenderer renderer;
    public SpriteFrame[] sprites;
    public int[] state2;
    public byte[][] imageData;
    // color palette #1
    public int[] colorPalette = {0, 16580095, 16746029, 16757106};
    // color palette #2
    public int[] colorPalette2 = {11358553, 5243021, 16770448, 16746833};
    public int counter;
    public int frame;
    public boolean exitFlag = false;
    public int selectedInfo;
    public int playingMusic;
    public short[] mapLayer5;
    public short[] mapLayer6;
    public int animFrame = 0;
    public int[] paletteData;
    public int selectedItem;
    public static byte[][] textStrings;
    public static String[] localeCodes;
    public static Image[] images;
    public int[] activePalette;
    public boolean isTitleScreen;
    public static boolean needsRedraw;
    public boolean paused;
    public static boolean animating;
    public static boolean actionPressed;
    // current game state
    public static byte state;
    public static long currentTime;
    // graphics used for drawing
    public static Graphics graphics;
    public static byte[] keyStates;

// endregion

    // state machine for start-up, loading and the first menus
    private void initialize() {
        // state is static and is changed only here. Each call does at most one step of the current
        // state.
        switch (state) {
        // clean up and release resources
        case -1:
            // Clear each of the four entries first, then drop the arrays themselves.
            if (names != null) {
                for (int i = 0; i < 4; i++) {
                    if (names[i] != null) {
                        names[i] = null;
                    }
                }
            }
            names = null;
            cursorPositions = null;
            choiceValues = null;
            scores = null;
            highScoreNames = null;
            paletteData = null;
            dataBuffer = null;
            unlockStates = null;
            state2 = null;
            GloftMNBO.freeResources();
            break;
        // allocate buffers
        case 0:
            if (state2 != null) {
                state2 = null;
            }
            // All buffers are allocated again from scratch, so running state 0 again throws away
            // any earlier contents.
            state2 = new int[20];
            textIndex = 0;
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
            if (scores != null) {
                scores = null;
            }
            scores = new int[10];
            if (highScoreNames != null) {
                highScoreNames = null;
            }
            highScoreNames = new String[10];
            if (dataBuffer != null) {
                dataBuffer = null;
            }
            dataBuffer = new byte[10];
            if (unlockStates != null) {
                unlockStates = null;
            }
            unlockStates = new byte[11];
            if (positions != null) {
                positions = null;
            }
            positions = new int[33];
            if (inputStates != null) {
                inputStates = null;
            }
            inputStates = new int[11];
            if (velocities != null) {
                velocities = null;
            }
            velocities = new int[33];
            if (boneOrder != null) {
                boneOrder = null;
            }
            boneOrder = new int[11];
            if (collided != null) {
                collided = null;
            }
            collided = new boolean[11];
            if (attackCounts != null) {
                attackCounts = null;
            }
            attackCounts = new int[11];
            if (imageData != null) {
                imageData = null;
            }
            imageData = new byte[1][];

            GloftMNBO.initResources();
            // Resources are set up before any loading in state 1.
            state = 1;
            break;

        case 1: {
            activePalette = colorPalette;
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
            if (needsRedraw || paused) {
                state = 1;
                return;
            } else if (isTitleScreen && (currentTime > deadline)) {
                state = 3;
            } else if (animating && actionPressed && !isTitleScreen) {
                // The script advances only while the animation is running and the action input is
                // set. Reaching the title screen here starts the wait before state 3.
                advanceScript();
                if (isTitleScreen) {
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
            activePalette = colorPalette2;
            state = 4;
            break;
        case 4:
            {
                GloftMNBO.prepareLoading();
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 298);
                if (names != null) {
                    names = null;
                }
                names = new String[4];
                if (cursorPositions != null) {
                    cursorPositions = null;
                }
                cursorPositions = new int[4];
                if (choiceValues != null) {
                    choiceValues = null;
                }
                choiceValues = new int[4];
                if (paletteData != null) {
                    paletteData = null;
                }
                paletteData = new int[6];
                // These six entries are the colors the highlight bar cycles through.
                paletteData[0] = 4325492;
                paletteData[1] = 8662944;
                paletteData[2] = 12208833;
                paletteData[3] = 14700759;
                paletteData[4] = 16204770;
                paletteData[5] = 16654818;
                // On this early return the buffers above are allocated again on the next call,
                // which drops the previous ones.
                if (needsRedraw) {
                    needsRedraw = false;
                    return;
                }
                this.persistGame(false);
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
                if (this.openFontArchive("/INIT.pak", 2) < 0) {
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
                if (loadFont() < 0) {
                    return;
                }
                break;
            case 4:
            {
                // The locale has to be set before loadImageData, because the text data depends on
                // it.
                loadLocaleFromSystem();
                setLocale(localeCodes[textIndex]);
                this.loadImageData(0);
                break;
            }
            case 5:
                if (!GloftMNBO.loadPakImages("/DATA1.pak", 0, 1, 2, 3)) {
                    return;
                }
                break;
            case 6:
                this.dataTable = GloftMNBO.loadShortArray("/DATA1.pak", 4);
                this.mapLayer5 = GloftMNBO.loadShortArray("/DATA1.pak", 5);
                this.mapLayer6 = GloftMNBO.loadShortArray("/DATA1.pak", 6);
                this.bonusSlots = GloftMNBO.loadShortArray("/DATA1.pak", 7);
                this.patternB = GloftMNBO.loadShortArray("/DATA1.pak", 8);
                this.glyphIndexes = GloftMNBO.loadShortArray("/DATA1.pak", 9);
                this.patternD = GloftMNBO.loadShortArray("/DATA1.pak", 10);
                this.patternE = GloftMNBO.loadShortArray("/DATA1.pak", 11);
                this.mapLayer1 = GloftMNBO.loadShortArray("/DATA1.pak", 12);
                this.mapLayer2 = GloftMNBO.loadShortArray("/DATA1.pak", 13);
                this.mapLayer3 = GloftMNBO.loadShortArray("/DATA1.pak", 14);
                this.mapLayer4 = GloftMNBO.loadShortArray("/DATA1.pak", 15);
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
                imageData[0] = GloftMNBO.loadByteArray("/DATA1.pak", 22);
                if (imageData[0] == null) {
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
                int index = frameCount - 21;
                if (index < 14) {
                    GloftMNBO.loadSound(index, "/SFX.pak");
                } else {
                    state = 6;
                }
                break; }
            }
            // A pause returns before the draw and the increment, so the step that just ran is run
            // again after the pause.
            if (paused) {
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
        // When persistGame(false) returns true, the six-entry list is skipped and the machine goes
        // straight to the two-entry menu.
        case 6:
            if (persistGame(false)) {
                loadImageData(0);
                state = 10;
            } else {
                state = 7;
                resetState2();
                break;
            }
            break;
        // selection list of six entries
        case 7:
            textIndex = 1;
            this.setLocale(localeCodes[textIndex]);
            loadImageData(0);
            needsRedraw = true;
            state = 8;
        // State 7 has no break and falls into this state, so the first list frame is drawn on the
        // same call. textIndex wraps within 0 to 5, matching the six entries textStrings[59..64].
        case 8:
            if (keyStates[0x01] < 0) {
                textIndex--;
                if (textIndex < 0) {
                    textIndex = 5;
                }
                this.setLocale(localeCodes[textIndex]);
                loadImageData(0);
                needsRedraw = true;
            } else if (keyStates[0x02] < 0) {
                textIndex++;
                if (textIndex > 5) {
                    textIndex = 0x00;
                }
                this.setLocale(localeCodes[textIndex]);
                loadImageData(0);
                needsRedraw = true;
            } else if (keyStates[0x05] < 0 || keyStates[0x0E] < 0) {
                state = 9;
                return;
            }
            if (animating && actionPressed) {
                // cycle the highlight color back and forth through the palette
                animFrame++;
                animFrame %= 12;
                graphics.setColor(((animFrame < 6) ? paletteData[animFrame]
                        : paletteData[11 - animFrame]));
                // The bar width comes from the length of the highlighted entry's text.
                int width = scoreMultiplier(textStrings[59 + textIndex].length, 1);
                graphics.fillRect(
                        (240 - width) / 2,
                        178 + textIndex * 16,
                        width, 6);
                drawTextBytes(textStrings[59 + textIndex], 1, 0, 120,
                        178 + textIndex * 16,
                        (Graphics.HCENTER | Graphics.TOP));
                // The highlight is redrawn each animation frame without clearing the rest of the
                // screen.
                drawFrame(6);
            }
            // A full redraw clears the screen and draws every entry, with the highlight bar placed
            // before the text.
            if (needsRedraw) {
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 298);
                graphics.drawImage(images[4], 120, 298,
                        Graphics.HCENTER | Graphics.BOTTOM);
                // textStrings[53 + textIndex] is the heading above the list, shown in the
                // currently selected entry.
                drawTextBytes(textStrings[53 + textIndex], 1, 0, 120, 160,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor((animFrame < 6) ? paletteData[animFrame]
                        : paletteData[11 - animFrame]);
                graphics.fillRect(
                        (240 - scoreMultiplier(textStrings[59 + textIndex].length, 1)) / 2,
                        178 + textIndex * 16,
                        scoreMultiplier(textStrings[59 + textIndex].length, 1),
                        6);
                for (int i = 0; i < 6; i++) {
                    drawTextBytes(textStrings[59 + i], 1,
                            0, 120,
                            178 + i * 16, Graphics.HCENTER | Graphics.TOP);
                }
                drawFrame(6);
            }
            break;
        case 9:
            persistGame(true);
            state = 10;
            break;
        // two-entry menu
        case 10:
            loadImage(18, true);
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
            if (animating && actionPressed) {
                animFrame++;
                animFrame %= 12;
                graphics.setColor(((animFrame < 6) ? paletteData[animFrame]
                        : paletteData[11 - animFrame]));
                int width = scoreMultiplier(((textStrings[(selectedItem == 0) ? 0
                        : 1]).length), 0);
                graphics.fillRect(
                        (240 - width) / 2,
                        193 + (selectedItem == 0 ? 0 : 20), width, 6);
                if (selectedItem == 0) {
                    drawTextBytes(textStrings[0], 0, 0,
                            120, 194,
                            (Graphics.HCENTER | Graphics.TOP));
                } else {
                    drawTextBytes(textStrings[1], 0, 0,
                            120, 214,
                            (Graphics.HCENTER | Graphics.TOP));
                }
                drawFrame(6);
            }
            if (needsRedraw) {
                graphics.setClip(0, 0, 240, 298);
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 298);
                graphics.drawImage(images[4], 120,
                        298, Graphics.HCENTER | Graphics.BOTTOM);
                drawTextBytes(textStrings[17], 0, 0,
                        120, 168,
                        (Graphics.HCENTER | Graphics.TOP));
                graphics.setColor((animFrame < 6) ? paletteData[animFrame]
                        : paletteData[11 - animFrame]);
                int width = scoreMultiplier(((textStrings[(selectedItem == 0) ? 0
                        : 1]).length), 0);
                graphics.fillRect(
                        (240 - width) / 2,
                        193 + (selectedItem == 0 ? 0 : 20),
                        width,
                        6);
                drawTextBytes(textStrings[0], 0, 0,
                        120, 194,
                        (Graphics.HCENTER | Graphics.TOP));
                drawTextBytes(textStrings[1], 0, 0,
                        120, 214,
                        (Graphics.HCENTER | Graphics.TOP));
                drawFrame(6);
            }
            // This runs on every call in this state, whether or not anything changed.
            drawCounter();
            break;
        case 12:
            // For entry 0, startGame(11) is called only while GloftMNBO.progress is 0. Entry 1
            // always calls startGame(0).
            if (selectedItem == 0) {
                if (GloftMNBO.progress == 0) {
                    GloftMNBO.startGame(11);
                }
            } else {
                GloftMNBO.startGame(0);
            }
            selectedItem = 0;
            persistGame(true);
            exitFlag = false;
            state = 13;
            break;
        default:
            break;
        }
        // Only cases that end in break reach this line. Every early return leaves needsRedraw as
        // it was, so a pending redraw survives until some step completes.
        needsRedraw = false;
    }


}
