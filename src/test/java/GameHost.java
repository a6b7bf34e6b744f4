import java.awt.image.BufferedImage;
import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.ExtensionsClassLoader;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Runs the game MIDlet in the MIDP host, in this JVM and without a window, and drives it like
 * the phone window would: keys, taps, the painted frame, and the game's fields by reflection.
 * The host keeps its state in statics, so start one GameHost per test class (one class per JVM).
 *
 * Every WARN/ERROR the host logs, every uncaught exception and every exception thrown out of
 * the canvas's paint() (the host catches those and only prints them to System.err) is recorded
 * in {@link #log()}. Errors (ERROR level, uncaught exceptions, exceptions in paint) recorded
 * since this GameHost was made and not matched by {@link #ignore} fail the next driving call
 * (press, tap, waits) while fail-fast is on, and {@link #assertNoErrors()}.
 *
 * A new GameHost started in the same JVM replaces the running MIDlet with a fresh one: its
 * classes are loaded again (fresh statics) and, with --rms memory, it starts with no saved record.
 */
public final class GameHost {

    public static final int WIDTH = 240, HEIGHT = 320;
    // key codes, as the phone window sends them
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    public static final String MIDLET = "GloftMNBO";
    public static final String CANVAS = "GameCanvas";

    /**
     * Static, so it applies to every GameHost in the JVM.
     */
    public static long timeoutMillis = 10000;

    // --- recording of host log and uncaught exceptions (one set per JVM) ---

    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    private static final List<String> ERRORS = Collections.synchronizedList(new ArrayList<String>());
    private static final List<Integer> VIBRATIONS = Collections.synchronizedList(new ArrayList<Integer>());
    private static boolean capturing;

    /** The frame the host prints for an exception it caught around the canvas's paint(). */
    static final String PAINT_FRAME = "at javax.microedition.lcdui.Display$DisplayAccessor.paint(";

    /**
     * Runs once per JVM. The lists and handlers are static, so a second install would record every
     * event twice; later GameHosts only take new start indexes.
     */
    private static synchronized void capture() {
        if (capturing) {
            return;
        }
        capturing = true;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            String s = "uncaught in " + t.getName() + ": " + trace(e);
            LOG.add(s);
            ERRORS.add(s);
            e.printStackTrace();
        });
        Logger.addAppender(event -> {
            if (event.getLevel() < LoggingEvent.WARN) {
                return;
            }
            String s = (event.getLevel() == LoggingEvent.ERROR ? "ERROR " : "WARN ") + event.getMessage();
            if (event.hasData()) {
                s += " " + event.getFormatedData();
            }
            if (event.getThrowable() != null) {
                s += ": " + trace(event.getThrowable());
            }
            LOG.add(s);
            if (event.getLevel() == LoggingEvent.ERROR) {
                ERRORS.add(s);
            }
        });
        // The host catches any Throwable out of Displayable.paint and only calls printStackTrace()
        // (Display$DisplayAccessor.paint): watch System.err for traces that pass through it.
        System.setErr(new PrintStream(new PaintTraceWatch(System.err), true));
    }

    /** Passes every byte on; records each stack trace printed with the host's paint frame in it. */
    private static final class PaintTraceWatch extends OutputStream {
        private final PrintStream out;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final List<String> trace = new ArrayList<>();
        private boolean recorded;

        PaintTraceWatch(PrintStream out) {
            this.out = out;
        }

        /**
         * Only the single-byte write is overridden. OutputStream's array writes loop through it,
         * so every byte passes here. synchronized keeps the line buffer consistent across threads.
         */
        @Override
        public synchronized void write(int b) {
            out.write(b);
            if (b == '\n') {
                // Strips the carriage return so lines ending in CRLF still compare against
                // PAINT_FRAME. Bytes are decoded with the default charset.
                onLine(new String(line.toByteArray()).replace("\r", ""));
                line.reset();
            } else {
                line.write(b);
            }
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        private void onLine(String s) {
            // Indented lines and "Caused by:" continue the current stack trace. Any other line
            // starts a new one, so the trace buffer and the recorded flag are reset.
            boolean frame = s.startsWith("\t") || s.startsWith(" ") || s.startsWith("Caused by:");
            if (!frame) {
                trace.clear();
                recorded = false;
            }
            trace.add(s);
            // A trace is recorded once, at its first paint frame. The text holds the header and
            // the frames up to that frame. A trace with the paint frame again in a "Caused by:" is
            // still one error.
            if (!recorded && frame && s.trim().startsWith(PAINT_FRAME)) {
                recorded = true;
                String e = "exception in paint: " + String.join("\n", trace);
                LOG.add(e);
                ERRORS.add(e);
            }
        }
    }

    /** The phone the host builds (J2SEDevice), recording each vibrate(duration) call. */
    public static class Phone extends J2SEDevice {
        @Override
        public boolean vibrate(int duration) {
            VIBRATIONS.add(duration);
            return super.vibrate(duration);
        }
    }

    private static String trace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    // --- options, set before start() ---

    private boolean systemClassLoader;
    private String rms = "memory";
    private final List<String> ignored = new ArrayList<>();
    private boolean failFast = true;

    // --- running host ---

    private Common common;
    private final int errorsFrom;
    private final int vibrationsFrom;
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Written on the host thread and read on the test thread.
     */
    private volatile BufferedImage frame;
    /** Run on the host's thread after every painted frame, while the game's state stands still. */
    public volatile Runnable onFrame;

    public GameHost() {
        capture();
        // Start indexes into the shared lists, which only grow. Errors and vibrations from an
        // earlier GameHost in this JVM are not counted here.
        errorsFrom = ERRORS.size();
        vibrationsFrom = VIBRATIONS.size();
    }

    /** Start with --usesystemclassloader: game classes are the test's own, not rewritten. */
    public GameHost useSystemClassLoader() {
        systemClassLoader = true;
        return this;
    }

    /** Record stores in files under ${user.home}/.microemulator (default: in memory). */
    public GameHost fileRms() {
        rms = "file";
        return this;
    }

    /** Errors containing this text are kept in log() but not counted as errors. */
    public GameHost ignore(String text) {
        ignored.add(text);
        return this;
    }

    /** false: driving calls no longer fail on recorded errors. */
    public GameHost failFast(boolean on) {
        failFast = on;
        return this;
    }

    /**
     * Starts the MIDlet and waits until GameCanvas is current and a frame was painted. A game
     * started before in this JVM is paused first (pauseApp), so its loop stops repainting: a
     * repaint of it while the new device is being set up would size the new frames wrongly.
     */
    public GameHost start() throws Exception {
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // The class is matched by name because the previous game was loaded by its own class
        // loader.
        if (previous != null && previous.getClass().getName().equals(MIDLET)) {
            MIDletBridge.getMIDletAccess(previous).pauseApp();
            // Gives the paused game loop time to stop before the new device is built.
            Thread.sleep(200);
        }
        final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the current MIDlet's class, so they load through the game's
                // class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Registered before initMIDlet so that the very first painted frame is seen.
        displayComponent.addDisplayRepaintListener(this::copyFrame);
        common = new Common(context);

        List<String> params = new ArrayList<>(Arrays.asList("--rms", rms));
        if (systemClassLoader) {
            params.add("--usesystemclassloader");
        }
        params.addAll(Arrays.asList("--resizableDevice", "" + WIDTH, "" + HEIGHT,
                "--propertiesjad", writeJad().toString(), MIDLET));
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), Phone.class);
        common.initMIDlet(true);

        // Compared by name, since GameCanvas here belongs to the game loader, not the test's.
        waitUntil("GameCanvas current and painted", () -> {
            Displayable d = current();
            return d != null && d.getClass().getName().equals(CANVAS) && frames.get() > 0;
        });
        // frame is not null here. copyFrame sets it before it increments frames.
        if (frame.getWidth() != WIDTH || frame.getHeight() != HEIGHT) {
            throw new AssertionError("frames are " + frame.getWidth() + "x" + frame.getHeight());
        }
        return this;
    }

    private void copyFrame(MutableImage image) {
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
        int w = src.getWidth(), h = src.getHeight();
        // The pixels are copied into a new image so later paints into the host's image cannot
        // change a frame already handed out. TYPE_INT_RGB drops alpha. A 240x320 frame is 76800
        // ints.
        BufferedImage copy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        copy.setRGB(0, 0, w, h, src.getRGB(0, 0, w, h, null, 0, w), 0, w);
        frame = copy;
        // The volatile field is read once, so a concurrent reset to null between the test and the
        // call cannot throw.
        Runnable probe = onFrame;
        if (probe != null) {
            probe.run();
        }
        // Incremented last, so a waiter that sees the new count also sees this frame and the
        // effects of onFrame.
        frames.incrementAndGet();
    }

    // --- the MIDlet attributes, as the jar manifest carries them (read from pom.xml) ---

    /** target/, found from where the test classes are. */
    public static Path targetDir() {
        try {
            // The code source is the test classes directory inside target/, so its parent is
            // target/.
            return Paths.get(GameHost.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                    .getParent();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path writeJad() throws Exception {
        Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(targetDir().resolveSibling("pom.xml").toFile()).getDocumentElement();
        String version = null;
        // Only direct children of <project> are read, so a <version> nested in <parent> is not
        // taken.
        for (Node n = project.getFirstChild(); n != null; n = n.getNextSibling()) {
            if ("version".equals(n.getNodeName())) {
                version = n.getTextContent().trim();
            }
        }
        StringBuilder jad = new StringBuilder();
        // The first manifestEntries element anywhere in the pom.
        NodeList entries = ((Element) project.getElementsByTagName("manifestEntries").item(0)).getChildNodes();
        for (int i = 0; i < entries.getLength(); i++) {
            Node n = entries.item(i);
            // Skips whitespace text and comments between the entries.
            if (n instanceof Element) {
                // One "Name: value" line per entry, as a JAD expects.
                jad.append(n.getNodeName()).append(": ")
                        .append(n.getTextContent().trim().replace("${project.version}", version)).append('\n');
            }
        }
        // Rewritten on every start, so pom changes are picked up.
        Path file = targetDir().resolve("GloftMNBO-test.jad");
        Files.write(file, jad.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // --- a MIDlet class loader as the host builds one (ASM rewriting on) ---

    /** A fresh loader for the game classes in target/classes, configured as the host does. */
    public static MIDletClassLoader newMidletClassLoader() throws Exception {
        MIDletClassLoader loader = new MIDletClassLoader(
                new ExtensionsClassLoader(new URL[0], Common.class.getClassLoader()));
        loader.configure(new MIDletClassLoaderConfig(), false);
        // Keeps these host classes out of the loader's class rewriting.
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        loader.disableClassPreporcessing(MIDletTimer.class);
        loader.disableClassPreporcessing(MIDletTimerTask.class);
        loader.addURL(targetDir().resolve("classes").toUri().toURL());
        return loader;
    }

    // --- access to the running game ---

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public DisplayAccess displayAccess() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        return a == null ? null : a.getDisplayAccess();
    }

    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** The class loader of the running game classes. */
    public ClassLoader gameLoader() {
        return midlet().getClass().getClassLoader();
    }

    /** A class of the running game, e.g. "GameCanvas". */
    public Class<?> gameClass(String name) {
        try {
            // initialize=false: a lookup alone does not run the class's static initializer.
            return Class.forName(name, false, gameLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A field of the running game: "state" is GameCanvas's (static, or of the current canvas),
     * "GloftMNBO.volume" names another class. Arrays come back live.
     */
    public Object get(String field) {
        try {
            Field f = field(field);
            return f.get(owner(f));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getInt(String field) {
        Object v = get(field);
        // Booleans read as 1 or 0. Any other non-Number value throws ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a field (numbers are narrowed to the field's type). Races the game thread; see sync(). */
    public void set(String field, Object value) {
        try {
            Field f = field(field);
            Class<?> t = f.getType();
            Object o = owner(f);
            // Explicit narrowing, because Field.setInt and the like refuse a narrower field type.
            // For example, 300 set on a byte field stores 44.
            if (value instanceof Number && t.isPrimitive()) {
                Number n = (Number) value;
                if (t == byte.class) f.setByte(o, n.byteValue());
                else if (t == short.class) f.setShort(o, n.shortValue());
                else if (t == int.class) f.setInt(o, n.intValue());
                else if (t == long.class) f.setLong(o, n.longValue());
                else if (t == float.class) f.setFloat(o, n.floatValue());
                else if (t == double.class) f.setDouble(o, n.doubleValue());
                else if (t == char.class) f.setChar(o, (char) n.intValue());
                else f.set(o, value);
            } else {
                // Also handles boolean primitives and non-numbers. Field.set unboxes and only
                // widens.
                f.set(o, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String name) {
        int dot = name.lastIndexOf('.');
        // With no dot, the name is GameCanvas's field. lastIndexOf lets a package-qualified class
        // name come before the field: "a.b.C.f" gives class "a.b.C".
        Class<?> start = gameClass(dot < 0 ? CANVAS : name.substring(0, dot));
        String simple = name.substring(dot + 1);
        // getDeclaredField sees only the class's own fields, so superclasses are searched in turn.
        for (Class<?> c = start; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(simple);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private Object owner(Field f) {
        if (Modifier.isStatic(f.getModifiers())) {
            return null;
        }
        Object d = current();
        // An instance field needs the current displayable to be of its class. isInstance(null) is
        // false, so with no displayable this also throws.
        if (!f.getDeclaringClass().isInstance(d)) {
            throw new IllegalStateException("current displayable is not a " + f.getDeclaringClass().getName());
        }
        return d;
    }

    // --- input ---

    /** Key pressed and released at once, then waits until the host has handled both. */
    public void press(int keyCode) {
        // Errors already recorded fail before any new input is sent.
        check();
        DisplayAccess da = displayAccess();
        // Press and release are both queued before sync(), so the game may never see the key held
        // across a frame.
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        sync();
    }

    /** Key held for the given number of painted frames, then released. */
    public void hold(int keyCode, int frameCount) {
        check();
        displayAccess().keyPressed(keyCode);
        // The press is handled before frames are counted, so the hold lasts the full frameCount.
        sync();
        waitFrames(frameCount);
        displayAccess().keyReleased(keyCode);
        sync();
    }

    /** Pointer pressed and released at (x, y) of the 240x320 canvas. */
    public void tap(int x, int y) {
        check();
        DisplayAccess da = displayAccess();
        da.pointerPressed(x, y);
        da.pointerReleased(x, y);
        sync();
    }

    /** Pointer pressed at (x0, y0), dragged in steps to (x1, y1), released there. */
    public void drag(int x0, int y0, int x1, int y1, int steps) {
        check();
        DisplayAccess da = displayAccess();
        da.pointerPressed(x0, y0);
        for (int i = 1; i <= steps; i++) {
            // Integer steps ending exactly on (x1, y1). For example, from 0 to 100 in 3 steps
            // gives 33, 66, 100. With steps of 0 or less no drag event is sent.
            da.pointerDragged(x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        da.pointerReleased(x1, y1);
        sync();
    }

    /** Waits until every event queued so far (keys, taps, callSerially) has been handled. */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opening means those have
        // been handled.
        Display.getDisplay(midlet()).callSerially(done::countDown);
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            // Short polls let a recorded error fail the wait at once instead of at the timeout.
            while (!done.await(10, TimeUnit.MILLISECONDS)) {
                check();
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("host event thread did not answer in " + timeoutMillis + " ms"
                            + errorText());
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Catches errors raised while the queued events were handled.
        check();
    }

    // --- time and frames ---

    public int frameCount() {
        return frames.get();
    }

    /** Waits until n more frames have been painted. */
    public void waitFrames(int n) {
        // The target is taken before waiting, so n counts only frames painted from now on.
        int target = frames.get() + n;
        waitUntil(n + " frames", () -> frames.get() >= target);
    }

    public void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        check();
    }

    /** Polls cond until true; fails after timeoutMillis, or at once on a recorded error. */
    public void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Checks errors between polls. The final check catches an error recorded together with the
        // condition turning true.
        while (!cond.getAsBoolean()) {
            check();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + errorText());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        check();
    }

    /** A copy of the last painted frame (240x320), or null before the first paint. */
    public BufferedImage frame() {
        return frame;
    }

    /** Saves the last frame as target/frames/NAME.png. */
    public File saveFrame(String name) throws Exception {
        File f = targetDir().resolve("frames").resolve(name + ".png").toFile();
        f.getParentFile().mkdirs();
        // Before the first paint frame is null and ImageIO.write throws.
        ImageIO.write(frame, "png", f);
        return f;
    }

    // --- errors ---

    /** Every WARN/ERROR message of the host and every uncaught exception, in order. */
    public static List<String> log() {
        // A synchronized list must be locked while it is iterated for the copy.
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    /** Durations of the vibrate() calls the game made since this GameHost was made. */
    public List<Integer> vibrations() {
        synchronized (VIBRATIONS) {
            // A copy, since subList is a live view of the shared list.
            return new ArrayList<>(VIBRATIONS.subList(vibrationsFrom, VIBRATIONS.size()));
        }
    }

    /**
     * ERROR messages, uncaught exceptions and exceptions in paint recorded since this GameHost
     * was made, less those matched by ignore().
     */
    public List<String> errors() {
        List<String> out = new ArrayList<>();
        synchronized (ERRORS) {
            for (String e : ERRORS.subList(errorsFrom, ERRORS.size())) {
                boolean skip = false;
                for (String i : ignored) {
                    skip |= e.contains(i);
                }
                if (!skip) {
                    out.add(e);
                }
            }
        }
        return out;
    }

    public void assertNoErrors() {
        List<String> e = errors();
        if (!e.isEmpty()) {
            throw new AssertionError(e.size() + " error(s) in the host:\n" + String.join("\n", e));
        }
    }

    private void check() {
        if (failFast) {
            assertNoErrors();
        }
    }

    private String errorText() {
        List<String> e = errors();
        return e.isEmpty() ? "" : "; errors:\n" + String.join("\n", e);
    }
}
