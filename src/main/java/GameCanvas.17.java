import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Основной класс игры, наследуемый от Canvas
public final class GameCanvas extends Canvas implements Runnable {

    public int[] menuXs = frameMapA;
    public int[] menuYs = fallbackIndex;
    private long lastPaintTime = System.currentTimeMillis();
    public static boolean needsRedraw;
    public boolean redrawPending;
    public static boolean animating;
    public long animStartTime = System.currentTimeMillis();
    private boolean initializing = true;
    public static long currentTime;
    public static Graphics graphics;
    public static boolean isBusy;
    public static byte state; // текущее состояние игры
    public static boolean blinkToggle;
    public static boolean actionPressed;
    public long frameStartMillis;
    public long frameIntervalMillis = 50L;
    private static boolean isFirstFrame;

    public static int cachedIndexA, cachedIndexB, cachedIndexC, cachedIndexD;
    private static boolean dragging;
    public static int frameTick;

    public static SpriteData fontSprite;
    public static FontRenderer activeHandler;
    public static short[][] glyphMaps;
    public static short[][] glyphMetrics;

    public GameCanvas() {
        GameLauncher.init(GloftMNBO.instance);
    }

    // основной игровой цикл
    public final void run() {
        setFullScreenMode(true);
        GloftMNBO.display.numAlphaLevels();

        // State is set up before initializing is cleared, so paint does not run the game update on
        // an unset state.
        resetState();
        initializing = false;

        // Any negative state ends the loop, then images are released and the MIDlet is destroyed.
        while (state >= 0) {
            frameStartMillis = System.currentTimeMillis();
            if (!isBusy) {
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

    public int frameCount;
    public int[] scores;
    public int timer;

    public int selectedIndex;

    public short[] glyphIndexes;
    public short[] activeSequence;
    public int counter;

    public int frame;
    /**
     * Ten (x offset, y) pairs in rows of 1, 2, 3 and 4 positions, each row 35 lower and spaced 36
     * apart.
     */
    public int[] offsetTable = {
            0, 1700, -18, 1735, 18, 1735, -36, 1770, 0, 1770, 36, 1770, -54, 1805, -18, 1805, 18, 1805, 54, 1805
    };
    public String[] names;
    public byte cursorState;

    public short[][] damageTable = {
            {500, 800, 1200},
            {750, 1250, 1500},
            {1000, 1500, 2000},
            {1250, 1750, 2500}
    };

    public int[][][] buttonBounds = {
            {{46, 42, 43}, {17, 18, 19}, {72, 73}, {2, 3, 4, 5}, {22, 23, 24}},
            {{0, 1}, {74, 75}, {11, 13}, {2, 3}, {47, 48}}
    };
    public int[] state2;
    public int bonusValue;

    public int[] activePalette;
    public int action;
    public int counterC;
    public int counterD;

    public int animStep;
    public byte[] animData;

    public int columns;
    public int bestScore;
    public int frameTotal;

    public boolean animFinished = false;
    public int frameCounter = 0; // счетчик обработанных кадров

    public int comboTimer = 0; // текущая позиция чтения в animData

    public int currentByte; // промежуточный байт при распаковке
    public int menuLeft = 0;
    public int colScroll = 0; // y координата
    public int cellFillW = 1;
    public int cellFillH = 1;
    public int cellStepX = 2;
    public int cellStepY = 2;
    public int bossHp; // ширина кадра
    public int clipH; // высота кадра
    public byte[] packedLevels;
    public int pickupCountA;
    public int pickupCountB;
    public boolean isTitleScreen;

    private void readFrameHeader(int offset) {
        this.frameCounter = 0;
        this.animFinished = false;  // считываем заголовок секции из данных анимации для сборки кадра
        this.comboTimer = offset;
        // Section header is three little-endian 16-bit values: frame count, columns and rows.
        this.frameTotal = this.animData[this.comboTimer++] & 255;
        this.frameTotal |= (this.animData[this.comboTimer++] & 255) << 8;
        this.columns = this.animData[this.comboTimer++] & 255;
        this.columns |= (this.animData[this.comboTimer++] & 255) << 8;
        this.bestScore = this.animData[this.comboTimer++] & 255;
        this.bestScore |= (this.animData[this.comboTimer++] & 255) << 8;
        // Cells are placed every cellStepX/cellStepY pixels, so 40 columns at step 2 give an
        // 80-pixel clip width.
        this.bossHp = this.columns * this.cellStepX;
        this.clipH = this.bestScore * this.cellStepY;
    }  // теперь мы знаем размеры кадра

    private void runFrame() {
        graphics.setClip(this.menuLeft, this.colScroll, this.bossHp, this.clipH);
        if (this.frameCounter >= this.frameTotal) {
            this.animFinished = true;
            --this.frameCounter;
        }
        // The first byte of each frame is a command: 1 fills every cell with one colour, 2 is
        // run-length data, 3 is sparse points; any other value draws nothing.
        switch (this.animData[this.comboTimer++] & 255) {
            case 1:  // команда 1 - заливка цветом
                graphics.setColor(this.activePalette[this.animData[this.comboTimer++]]);
                for (int row = 0; row < this.bestScore; ++row) {
                    for (int col = 0; col < this.columns; ++col) {
                        graphics.fillRect(this.menuLeft + col * this.cellStepX, this.colScroll + row * this.cellStepY, this.cellFillW, this.cellFillH);
                    }
                }
                break;
            case 2: { //команда 2 - заливка плиток 
                // 16-bit little-endian count of run bytes that follow.
                int runCount = this.animData[this.comboTimer++] & 255 | (this.animData[this.comboTimer++] & 255) << 8;
                int col = 0;
                int row = 0;
                while (runCount-- > 0) {
                    this.currentByte = this.animData[this.comboTimer++] & 255;
                    // Each run byte packs a palette index in its top 2 bits (0..3) and a run
                    // length in its low 6 bits (0..63); for example 0xC5 draws 5 cells in palette
                    // colour 3.
                    graphics.setColor(this.activePalette[this.currentByte >> 6]);
                    // A run continues across the row end, wrapping to column 0 of the next row, so
                    // one run can span several rows.
                    for (int length = this.currentByte & 63; length-- > 0; ) {
                        graphics.fillRect(this.menuLeft + col * this.cellStepX, this.colScroll + row * this.cellStepY, this.cellFillW, this.cellFillH);
                        ++col;
                        if (col >= this.columns) {
                            col = 0;
                            ++row;
                        }
                    }
                }
                break;
            }
            case 3: { // команда 3 - отдельные клетки, заданные смещением от предыдущей
                int pointCount = this.animData[this.comboTimer++] & 255 | (this.animData[this.comboTimer++] & 255) << 8;
                int col = 0;
                int row = 0;
                while (pointCount-- > 0) {
                    this.currentByte = this.animData[this.comboTimer++] & 255;
                    graphics.setColor(this.activePalette[this.currentByte >> 6]);
                    // The low 6 bits are a column skip from the previous point, not an absolute
                    // column; the first point is measured from column 0.
                    col += this.currentByte & 63;
                    // Wrapping subtracts the row width once, moving down one row per point.
                    if (col >= this.columns) {
                        col -= this.columns;
                        ++row;
                    }
                    graphics.fillRect(this.menuLeft + col * this.cellStepX, this.colScroll + row * this.cellStepY, this.cellFillW, this.cellFillH);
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
        this.pickupCountA = offset;
        this.pickupCountB = 0;
        this.isTitleScreen = false;
        // The script block starts with a count byte followed by 4-byte little-endian entries;
        // entry n holds an offset into animData read from offset + n*4 + 1.
        this.setMenuLayout(this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 1] & 255 | (this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 2] & 255) << 8 | (this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 3] & 255) << 16 | (this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 4] & 255) << 24, x, y, cellW, cellH, stepX, stepY);
    }

    private void advanceScript() {
        if (this.isTitleScreen) {
            return;
        }
        this.runFrame();
        if (!this.animFinished) {
            return;
        }
        ++this.pickupCountB;
        // After the last entry, the byte after the entry table is read as a signed loop target: a
        // negative value ends the script, otherwise playback jumps back to that entry index.
        if (this.pickupCountB >= this.packedLevels[this.pickupCountA]) {
            this.pickupCountB = this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 1];
            if (this.pickupCountB < 0) {
                this.isTitleScreen = true;
                return;
            }
        }
        this.readFrameHeader(this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 1] & 255 | (this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 2] & 255) << 8 | (this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 3] & 255) << 16 | (this.packedLevels[this.pickupCountA + this.pickupCountB * 4 + 4] & 255) << 24);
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
            if (this.packedLevels != null) {
                this.packedLevels = null;
            }
            this.packedLevels = new byte[scriptSize];
            // A short read of either block returns -1 and leaves partially filled arrays in the
            // fields.
            if (GloftMNBO.readPackBytes(this.packedLevels, 0, scriptSize) != scriptSize) {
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

    // читает таблицы символов и метрики трех шрифтов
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
        fontSprite = new SpriteData();
        if (!fontSprite.load(path, offset)) {
            return -1;
        }
        if (activeHandler == null) {
            if (activeHandler != null) {
                activeHandler = null;
            }
            activeHandler = new FontRenderer();
        }
        activeHandler.sprite = fontSprite;
        return 1;
    }

    private static byte[] wrapText(byte[] theData, int font, int maxWidth, int maxHeight) {
        short[] glyphs = GameCanvas.glyphMaps[font];
        short[] metrics = GameCanvas.glyphMetrics[font];
        int lineWidth = 0;
        int lineCount = 0;
        activeHandler.selectFont(font);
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
                        activeHandler.selectGlyph(glyphs[theData[i] & 255]);
                        wordWidth += activeHandler.charWidth + metrics[0];
                    }
                    ++i;
                }
                // A space followed by '!' or '?' is counted as part of the word, so the mark is
                // never wrapped onto a line of its own.
                if (i + 1 < theData.length && theData[i] == 32 && (theData[i + 1] == 33 || theData[i + 1] == 63)) {
                    activeHandler.selectGlyph(glyphs[theData[++i] & 255]);
                    wordWidth += metrics[2] + activeHandler.charWidth + metrics[0];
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
        activeHandler.palette = palette;
        activeHandler.selectFont(font);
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
                    activeHandler.selectGlyph(glyphs[charCode]);
                    activeHandler.drawGlyph(x, y);
                    x += activeHandler.charWidth + metrics[0];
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
        activeHandler.palette = palette;
        activeHandler.selectFont(font);
        return measureRun(theData, 0, glyphs, metrics);
    }

    private static int measureRun(byte[] theData, int start, short[] glyphs, short[] metrics) {
        int width = 0;
        int pos = start;
        int charCode;
        do {
            charCode = theData[pos] & 255;
            if (charCode < glyphs.length && glyphs[charCode] >= 0) {
                activeHandler.selectGlyph(glyphs[charCode]);
                width += activeHandler.charWidth + metrics[0];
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

    private static void vibrate2(int duration) {
        if (isFirstFrame) {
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
        if (isBusy) {
            isBusy = false;
            setFullScreenMode(true);
            GloftMNBO.onResume();
        }
        needsRedraw = true;
        redrawPending = true;
        clearKeyStates();
        repaint();
    }

    public final void pause() {
        // While busy, the run loop skips repainting and paint returns at once; resume clears it.
        isBusy = true;
        clearKeyStates();
    }

    public final void paint(Graphics g) {
        // If no paint has finished for 1.5 seconds, hide and show notifications are replayed.
        if (System.currentTimeMillis() - lastPaintTime >= 1500) {
            hideNotify();
            showNotify();
        }
        currentTime = System.currentTimeMillis();
        if (initializing || isBusy) {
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
            actionPressed = !actionPressed;
        }
        blinkToggle = !blinkToggle;
        graphics = g;
        updateState();
        // Collects garbage whenever free heap drops below 150000 bytes.
        if (Runtime.getRuntime().freeMemory() < 150000) {
            System.gc();
        }
        updateKeyStates();
        redrawPending = false;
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
        cachedIndexA = x;
        cachedIndexB = y;  // чтобы потом проверить, дернули  нажатие или оно попало в таскание
        cachedIndexC = x;
        cachedIndexD = y;
        // In state 67 a press does not reach handleInput while state2[3] is 0.
        if ((67 != state || state2[3] != 0)) {
            handleInput();
        }
        dragging = true;
    }

    public final void pointerReleased(int x, int y) {
        cachedIndexA = -1;
        cachedIndexB = -1;
        cachedIndexC = -1;
        cachedIndexD = -1;
    }

    public final void pointerDragged(int x, int y) {
        cachedIndexA = -1;
        cachedIndexB = -1;
        cachedIndexC = x;
        cachedIndexD = y;
    }

    private static boolean pressedIn(int x, int y, int w, int h) {
        // -1 means no touch, so a real coordinate of -1 also counts as none.
        if (cachedIndexA == -1 || cachedIndexB == -1) {
            return false;
        }
        // Strict comparisons exclude points on the rectangle's edges.
        if (cachedIndexA > x && cachedIndexA < x + w && cachedIndexB > y && cachedIndexB < y + h) {
            return true;
        }
        return false;
    }

    private static boolean draggedIn(int x, int y, int w, int h) {
        if (cachedIndexC == -1 || cachedIndexD == -1) {
            return false;
        }
        if (cachedIndexC > x && cachedIndexC < x + w && cachedIndexD > y && cachedIndexD < y + h) {
            return true;
        }
        return false;
    }
}
