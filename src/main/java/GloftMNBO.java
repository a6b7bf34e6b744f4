import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet: lifecycle, pak reader, data loaders, sounds, random and fixed-point maths.
 *
 * Data formats (all little-endian):
 * - Pak: u16 N; N+1 u32 offsets, relative to the first byte after this table;
 *   entry n = bytes [off[n], off[n+1]).
 * - Short array: u16 count, count x s16.
 * - Image: u16 w, u16 h, u8 C colours, u8 V variants, V x C x u32 ARGB (variant-major),
 *   then runs (u8 colour, u16 length) until w*h pixels, row-major. Variant >= V uses 0.
 * - DATA1 #0..#3: 11 shorts each, per ball: byte offset in the #22 blob (unsigned), width,
 *   height, colours C. At that offset: C x u32 ARGB, then runs as above.
 * - Sound (SFX.pak entry i): a whole WAV file.
 */
public class GloftMNBO extends MIDlet {

    public static GloftMNBO instance;
    public static Display display;
    private static GameCanvas canvas;

    // sound volume 0/11/22/33 (0 = silent), saved as record byte 1
    public static int volume;

    // --- lifecycle ---

    protected void startApp() {
        // Null only on the first start. startApp runs again after pauseApp, and that second call
        // must resume rather than build a second canvas and game thread.
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            canvas.setupCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.resume();
            onResume();
        }
    }

    protected void pauseApp() {
        if (canvas != null) {
            canvas.pause();
        }
        // This remembers the sound that was playing so that onResume can restart it.
        notifyHidden();
    }

    public void destroyApp(boolean unconditional) {
        stopSound();
        notifyDestroyed();
    }

    // restarts the sound that was cut by notifyHidden
    public static void onResume() {
        Player p = hidden;
        // This is cleared before the restart, so a second onResume does nothing.
        hidden = null;
        // At volume 0 the cut sound is dropped rather than restarted.
        if (p != null && volume > 0) {
            try {
                p.start();
                current = p;
            } catch (Throwable t) {
            }
        }
    }

    public static void notifyHidden() {
        // The playing player is taken before stopSound, because stopSound clears both current and
        // hidden.
        Player p = isPlaying(current) ? current : null;
        stopSound();
        // This is set after stopSound for the same reason.
        hidden = p;
    }

    public static void initResources() {
        if (players == null) {
            players = new Player[14];
        }
    }

    public static void freeResources() {
        stopSound();
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                try {
                    if (players[i] != null) {
                        players[i].close();
                    }
                } catch (Throwable t) {
                }
            }
            // From here loadSound and playSound return at once until initResources runs again.
            players = null;
        }
        closePack();
        ballOffsets = ballWidths = ballHeights = ballColours = null;
    }

    // before a game load
    public static void prepareLoading() {
        System.gc();
    }

    // before unloading a venue
    public static void prepareReload() {
        System.gc();
    }

    // --- pak reader ---

    private static InputStream pack;
    private static String packName;
    private static int[] packOffsets;
    private static int packBase;    // first byte after the offset table
    private static int packPos;     // bytes consumed so far
    private static int entrySize;   // size of the entry last sought

    private static void closePack() {
        try {
            if (pack != null) {
                pack.close();
            }
        } catch (Throwable t) {
        }
        pack = null;
        packName = null;
        packOffsets = null;
    }

    // opens "/X.pak" and reads its offset table; an open pak of that name is kept
    public static void openPack(String name) {
        // The same name keeps the stream and its offset table, so consecutive loads from one pak
        // do not reparse it.
        if (pack != null && name != null && name.equals(packName)) {
            return;
        }
        closePack();
        if (name == null) {
            return;
        }
        try {
            pack = GloftMNBO.class.getResourceAsStream(name);
            if (pack == null) {
                return;
            }
            packName = name;
            packPos = 0;
            // An empty stream gives -1 | -256 = -1, so the table is empty and every later seek
            // fails.
            int n = readPackByte() | readPackByte() << 8;
            int[] offs = new int[n + 1];
            for (int i = 0; i <= n; i++) {
                int b0 = readPackByte(), b1 = readPackByte(), b2 = readPackByte(), b3 = readPackByte();
                // Once the stream ends every later read is -1 too, so the last of the four bytes
                // catches a short table.
                if (b3 < 0) {
                    closePack();
                    return;
                }
                offs[i] = b0 | b1 << 8 | b2 << 16 | b3 << 24;
            }
            packOffsets = offs;
            // Entry offsets are relative to this position.
            packBase = packPos;
        } catch (Throwable t) {
            closePack();
        }
    }

    // moves to entry n's first byte; a bad entry closes the pak, so reads give -1
    public static void seekPack(int n) {
        entrySize = 0;
        // Entry n needs off[n + 1] as well, hence length - 1.
        if (packOffsets == null || n < 0 || n >= packOffsets.length - 1) {
            closePack();
            return;
        }
        int target = packBase + packOffsets[n];
        // The stream only moves forward, so seeking back reopens the resource and rereads its
        // table.
        if (packPos > target) {
            String name = packName;
            closePack();
            openPack(name);
            if (packOffsets == null) {
                return;
            }
        }
        try {
            while (packPos < target) {
                long s = pack.skip(target - packPos);
                // skip may return 0 without being at the end; reading one byte tells the two
                // apart.
                if (s <= 0) {
                    if (pack.read() < 0) {
                        break;
                    }
                    s = 1;
                }
                packPos += (int) s;
            }
        } catch (Throwable t) {
            closePack();
            return;
        }
        // loadByteArray allocates exactly this many bytes.
        entrySize = packOffsets[n + 1] - packOffsets[n];
    }

    // next byte 0..255, -1 at the end or with no pak open
    public static int readPackByte() {
        if (pack == null) {
            return -1;
        }
        try {
            int b = pack.read();
            if (b >= 0) {
                packPos++;
            }
            return b;
        } catch (Throwable t) {
            return -1;
        }
    }

    // reads up to len bytes; returns the count read
    public static int readPackBytes(byte[] buf, int off, int len) {
        int done = 0;
        if (pack == null || buf == null) {
            return 0;
        }
        try {
            while (done < len) {
                int r = pack.read(buf, off + done, len - done);
                if (r <= 0) {
                    break;
                }
                done += r;
            }
        } catch (Throwable t) {
        }
        // Bytes read before an exception are still counted, so packPos keeps matching the stream.
        packPos += done;
        return done;
    }

    // --- decoding from the pak or from a byte blob ---

    private static byte[] src;      // null = read the pak
    private static int srcPos;
    private static boolean srcEnd;  // a read ran past the data

    private static int nextByte() {
        int b;
        if (src != null) {
            // The mask gives 0..255, the same as InputStream.read.
            b = srcPos < src.length ? src[srcPos++] & 0xFF : -1;
        } else {
            b = readPackByte();
        }
        if (b < 0) {
            srcEnd = true;
            // Past the end this yields 0 and sets srcEnd. Decoders check srcEnd once at the end
            // instead of after every read.
            return 0;
        }
        return b;
    }

    private static int readU16() {
        // Java evaluates left to right, so the first byte read is the low one.
        return nextByte() | nextByte() << 8;
    }

    private static int readU32() {
        // A u32 with its top bit set becomes a negative int, which is still a valid ARGB value.
        return readU16() | readU16() << 16;
    }

    // pixel runs into a w*h image; null when the data ends early
    private static Image decodeRuns(int[] pal, int w, int h) {
        int[] argb = new int[w * h];
        int p = 0;
        while (p < argb.length && !srcEnd) {
            int c = nextByte();
            int run = readU16();
            // A colour index past the palette gives 0, a fully transparent pixel.
            int col = c < pal.length ? pal[c] : 0;
            // A run longer than the remaining pixels is cut, so data after the last pixel is
            // ignored.
            if (run > argb.length - p) {
                run = argb.length - p;
            }
            for (; run > 0; run--) {
                argb[p++] = col;
            }
        }
        // Short data gives no image rather than a partly filled one.
        if (srcEnd) {
            return null;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    // --- data loaders ---

    public static short[] loadShortArray(String pak, int entry) {
        try {
            openPack(pak);
            seekPack(entry);
            // Reads from the pak, not from a blob.
            src = null;
            srcEnd = false;
            int n = readU16();
            short[] a = new short[n];
            for (int i = 0; i < n; i++) {
                a[i] = (short) readU16();
            }
            // A short entry gives null, not an array padded with zeros.
            return srcEnd ? null : a;
        } catch (Throwable t) {
            return null;
        }
    }

    // the raw entry; null on failure
    public static byte[] loadByteArray(String pak, int entry) {
        try {
            openPack(pak);
            seekPack(entry);
            // seekPack closes the pak on a bad entry.
            if (pack == null) {
                return null;
            }
            byte[] b = new byte[entrySize];
            return readPackBytes(b, 0, entrySize) == entrySize ? b : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // image entry into GameCanvas.images[slot]; a filled slot is kept (null it to reload)
    public static int loadPakImage(String pak, int slot, int entry, int variant) {
        try {
            // Returns 1 when the slot is already filled, 0 when loaded, -1 on failure.
            if (GameCanvas.images[slot] != null) {
                return 1;
            }
            openPack(pak);
            seekPack(entry);
            src = null;
            srcEnd = false;
            int w = readU16(), h = readU16(), c = nextByte(), v = nextByte();
            if (srcEnd || w == 0 || h == 0) {
                return -1;
            }
            if (variant < 0 || variant >= v) {
                variant = 0;
            }
            int[] pal = new int[c];
            // Every variant is read so that the runs start in the right place; only the chosen one
            // is kept. With C = 4, V = 3 and variant 2, i = 8..11 fill pal[0..3]. With C = 0 the
            // loop never runs, so i / c is never reached.
            for (int i = 0; i < v * c; i++) {
                int col = readU32();
                if (i / c == variant) {
                    pal[i % c] = col;
                }
            }
            Image img = decodeRuns(pal, w, h);
            if (img == null) {
                return -1;
            }
            GameCanvas.images[slot] = img;
            return 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ball tables from DATA1 #0..#3
    private static short[] ballOffsets, ballWidths, ballHeights, ballColours;

    public static boolean loadBallTables(String pak, int a, int b, int c, int d) {
        ballOffsets = loadShortArray(pak, a);
        ballWidths = loadShortArray(pak, b);
        ballHeights = loadShortArray(pak, c);
        ballColours = loadShortArray(pak, d);
        // Each table needs an entry for each of the balls 0..10.
        return ballOffsets != null && ballOffsets.length >= 11 && ballWidths != null && ballWidths.length >= 11
                && ballHeights != null && ballHeights.length >= 11 && ballColours != null && ballColours.length >= 11;
    }

    // ball 0..10 of the DATA1 #22 blob into GameCanvas.images[slot]
    public static int loadBallImage(byte[] blob, int slot, int ball) {
        if (blob == null || ballOffsets == null || ball < 0 || ball >= ballOffsets.length) {
            return -1;
        }
        try {
            src = blob;
            // Offsets are stored as s16, and the mask reads them as 0..65535.
            srcPos = ballOffsets[ball] & 0xFFFF;
            srcEnd = false;
            int c = ballColours[ball] & 0xFFFF;
            int[] pal = new int[c];
            for (int i = 0; i < c; i++) {
                pal[i] = readU32();
            }
            Image img = decodeRuns(pal, ballWidths[ball] & 0xFFFF, ballHeights[ball] & 0xFFFF);
            if (img == null) {
                return -1;
            }
            GameCanvas.images[slot] = img;
            return 0;
        } catch (Throwable t) {
            return -1;
        } finally {
            // Later decoders must not read this blob, so src is reset even on failure.
            src = null;
        }
    }

    // --- sounds ---

    private static Player[] players;
    private static Player current;      // last started
    private static int currentPercent;
    private static int currentPriority;
    private static Player hidden;       // cut by notifyHidden

    private static boolean isPlaying(Player p) {
        try {
            return p != null && p.getState() == Player.STARTED;
        } catch (Throwable t) {
            return false;
        }
    }

    // sound i = entry i of the pak (a WAV file)
    public static void loadSound(int i, String pak) {
        if (players == null || i < 0 || i >= players.length) {
            return;
        }
        try {
            byte[] data = loadByteArray(pak, i);
            if (data == null) {
                return;
            }
            // The player reads from its own byte array, so the pak stream is free for further
            // loads.
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            // Realized and prefetched at load time, so playSound only has to start it.
            p.realize();
            p.prefetch();
            players[i] = p;
        } catch (Throwable t) {
        }
    }

    // plays sound id loops times (<= 0 = endless) at percent of volume; a playing sound of
    // higher priority is not cut, and a sound already playing goes on
    public static void playSound(int id, int loops, int percent, int priority) {
        try {
            if (volume <= 0 || players == null || id < 0 || id >= players.length || players[id] == null) {
                return;
            }
            Player p = players[id];
            // Only a strictly higher priority protects the playing sound; an equal priority cuts
            // it. The same sound already playing is not restarted.
            if (isPlaying(p) || (isPlaying(current) && currentPriority > priority)) {
                return;
            }
            // Only one sound plays at a time.
            stopSound();
            p.setMediaTime(0);
            // In MMAPI a loop count of -1 means endless.
            p.setLoopCount(loops > 0 ? loops : -1);
            current = p;
            currentPercent = percent;
            currentPriority = priority;
            // This reads current and currentPercent, so it must come after they are set.
            applyVolume();
            p.start();
        } catch (Throwable t) {
        }
    }

    public static void stopSound() {
        // Stopping also forgets the sound cut by notifyHidden.
        hidden = null;
        current = null;
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            try {
                if (isPlaying(players[i])) {
                    players[i].stop();
                }
            } catch (Throwable t) {
            }
        }
    }

    public static void setVolume(int v) {
        volume = v;
        if (v <= 0) {
            stopSound();
        } else {
            applyVolume();
        }
    }

    private static void applyVolume() {
        try {
            if (current != null) {
                VolumeControl vc = (VolumeControl) current.getControl("VolumeControl");
                if (vc != null) {
                    // Volume 33 at percent 100 gives 100; volume 11 at percent 60 gives 20; volume
                    // 33 at percent 150 gives 150, capped to 100.
                    int level = volume * currentPercent / 33;
                    vc.setLevel(level > 100 ? 100 : level);
                }
            }
        } catch (Throwable t) {
        }
    }

    // no banner service
    public static boolean isBannerActive() {
        return false;
    }

    // --- random ---

    private static final Random rng = new Random();

    public static int randomInt() {
        return rng.nextInt();
    }

    // uniform in [lo, hi); lo when the range is empty
    public static int randomInt(int lo, int hi) {
        return hi > lo ? lo + rng.nextInt(hi - lo) : lo;
    }

    // --- fixed-point maths: 256 angle units per turn, results x64 ---

    // 64 * sin over a quarter turn
    private static final byte[] SIN = {
        0, 2, 3, 5, 6, 8, 9, 11, 12, 14, 16, 17, 19, 20, 22, 23, 24, 26, 27, 29, 30, 32,
        33, 34, 36, 37, 38, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
        55, 56, 56, 57, 58, 59, 59, 60, 60, 61, 61, 62, 62, 62, 63, 63, 63, 64, 64, 64,
        64, 64, 64
    };

    public static int sin(int a) {
        // Wraps any int into a turn; -1 becomes 255.
        a &= 255;
        // Each branch uses the symmetries of the quarter table; a = 200 reads -SIN[56].
        if (a < 64) return SIN[a];
        if (a < 128) return SIN[128 - a];
        if (a < 192) return -SIN[a - 128];
        return -SIN[256 - a];
    }

    public static int cos(int a) {
        // cos is sin a quarter turn (64 units) ahead.
        return sin(a + 64);
    }

    // angle 0..255 of (dx, dy): cos follows dx, sin follows dy
    public static int atan2(int dx, int dy) {
        // Longs, so -Integer.MIN_VALUE and the products below do not overflow.
        long ax = dx < 0 ? -(long) dx : dx;
        long ay = dy < 0 ? -(long) dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // first angle of the quarter whose tangent reaches ay / ax
        int lo = 0, hi = 64;
        while (lo < hi) {
            int m = (lo + hi) >> 1;
            // tan(m) = SIN[m] / SIN[64 - m] is compared with ay / ax by cross-multiplying, so no
            // division is needed. With ax = 0 the search ends at 64, straight along dy.
            if (ax * SIN[m] < ay * SIN[64 - m]) lo = m + 1;
            else hi = m;
        }
        // the angle just below may be nearer
        if (lo > 0) {
            // over measures how far tan(lo) passes the target, under how far tan(lo - 1) falls
            // short. Both share the scale ax * ay, so they compare directly.
            long over = ax * SIN[lo] - ay * SIN[64 - lo];
            long under = ay * SIN[65 - lo] - ax * SIN[lo - 1];
            if (under < over) lo--;
        }
        int a;
        // Mirrors the first-quarter angle into the quarter of (dx, dy). dx = -3, dy = 0 gives lo =
        // 0 and so 128.
        if (dx >= 0) a = dy >= 0 ? lo : 256 - lo;
        else a = dy >= 0 ? 128 - lo : 128 + lo;
        return a & 255;
    }

    // integer square root; 0 for n <= 0
    public static int sqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        int r = 0;
        int bit = 1 << 30;
        // Starts from the largest power of four not above n.
        while (bit > n) {
            bit >>= 2;
        }
        for (; bit != 0; bit >>= 2) {
            if (n >= r + bit) {
                n -= r + bit;
                // One result bit per step. For n = 10: bit 4 leaves n = 6, r = 4; bit 1 leaves n =
                // 1, r = 3.
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
        }
        return r;
    }

    public static int lengthSquared(int x, int y) {
        // The result fits an int only while x² + y² ≤ 2^31 - 1, for example with both below 32768.
        return x * x + y * y;
    }

    // --- camera path ---

    public static int pathX, pathY;

    // point t (0..64) of the curve from (x0,y0) through (x1,y1) (at t = 32) to (x2,y2)
    public static void interpolatePath(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        if (t < 0) t = 0;
        if (t > 64) t = 64;
        int u = 64 - t;
        // Bezier control point that puts the middle of the curve on (x1,y1)
        long cx = 2L * x1 - (x0 + x2) / 2;
        long cy = 2L * y1 - (y0 + y2) / 2;
        // The weights u², 2ut and t² sum to 64² = 4096, so >> 12 divides and + 2048 rounds. At t =
        // 32 the result is (x0 + 2cx + x2) / 4 = x1.
        pathX = (int) ((u * u * (long) x0 + 2 * u * t * cx + t * t * (long) x2 + 2048) >> 12);
        pathY = (int) ((u * u * (long) y0 + 2 * u * t * cy + t * t * (long) y2 + 2048) >> 12);
    }
}
