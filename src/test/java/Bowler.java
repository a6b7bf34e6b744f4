import java.util.function.IntUnaryOperator;

/**
 * Plays the game in a {@link GameHost} as a player does: keys, the first-run screens, and the
 * three presses of a roll (FIRE on the aim, FIRE held at a gauge level, FIRE again while the
 * direction arrow points where wanted). Shared by the tests of challenges, tricks and saves.
 */
final class Bowler {

    final GameHost host;

    Bowler(GameHost host) {
        this.host = host;
        // This is static, so it applies to every host from here on.
        GameHost.timeoutMillis = 30000;
    }

    /** A key pressed and released, then three frames so the game has seen it. */
    void key(int code) {
        host.press(code);
        host.waitFrames(3);
    }

    int state() {
        return host.getInt("state");
    }

    int stateVar(int i) {
        return ((int[]) host.get("stateVars"))[i];
    }

    void await(String what, int... states) {
        host.waitUntil(what + " (state in " + java.util.Arrays.toString(states) + ")", () -> {
            int s = state();
            for (int x : states) {
                if (s == x) {
                    return true;
                }
            }
            return false;
        });
    }

    void waitFrame() {
        int f = host.frameCount();
        host.waitUntil("a frame", () -> host.frameCount() > f);
    }

    /**
     * First run up to the main menu: the language list (FIRE), the sound prompt (UP for sound
     * on, then FIRE). Coins >= 0 are set while the prompt is up, as earned before.
     */
    Bowler toMainMenu(boolean soundOn, int coins) {
        await("language list", 8);
        key(GameHost.FIRE);
        await("sound prompt", 11);
        if (soundOn) {
            key(GameHost.UP);
        }
        if (coins >= 0) {
            host.set("coins", coins);
        }
        key(GameHost.FIRE);
        await("main menu", 14);
        return this;
    }

    /** Dismisses the achievement pop-ups of the main menu. */
    void dismissPopups() {
        // One FIRE per pop-up until var 3 reaches var 2.
        while (stateVar(3) < stateVar(2)) {
            key(GameHost.FIRE);
        }
    }

    /** Through the pages before a ball (goal, comment, attempt) up to the aim. */
    void toAim() {
        await("pages before the ball", 65, 67);
        while (state() == 65) {
            key(GameHost.FIRE);
        }
        await("aim", 67);
    }

    /** Target x at the pins' depth (y 1700) for an arrow phase 0..65, as the game computes it. */
    static int phaseTarget(int phase) {
        // Linear from 165 at phase 0 to -165 at phase 64, divided by 64 with rounding. Phase 32
        // gives (0 + 32) >> 6 = 0; phase 64 gives -10528 >> 6 = -165.
        return (-165 * phase + (64 - phase) * 165 + 32) >> 6;
    }

    /**
     * Rolls from the aim: power from a low gauge level (so the arrow swings in steps of 3),
     * direction at the arrow phase, among those the swing reaches, whose target x scores best.
     */
    void roll(IntUnaryOperator score) {
        key(GameHost.FIRE);
        await("gauge", 69);
        waitFrame();
        while (!(stateVar(2) > 0 && stateVar(0) >= 32)) {
            waitFrame();
        }
        // Pressed without a release so FIRE stays held across the change into state 71. The
        // release comes only after the arrow is up.
        host.displayAccess().keyPressed(GameHost.FIRE);
        await("arrow", 71);
        host.displayAccess().keyReleased(GameHost.FIRE);
        // The phase and step are read only once the arrow is armed.
        host.waitUntil("arrow armed", () -> stateVar(13) == 1);
        int best = -1, bestScore = Integer.MIN_VALUE;
        // Follows the swing for 80 frames ahead: the phase moves by d each frame and turns once it
        // passes 64 or reaches 0.
        for (int i = 0, q = stateVar(2), d = stateVar(3); i < 80; i++) {
            q += d;
            if (q > 64 || q <= 0) {
                d = -d;
            }
            int sc = score.applyAsInt(phaseTarget(q));
            if (sc > bestScore) {
                bestScore = sc;
                best = q;
            }
        }
        // Waits until phase plus step equals best, so the press lands on the frame that reaches
        // it.
        while (stateVar(2) + stateVar(3) != best) {
            waitFrame();
        }
        host.displayAccess().keyPressed(GameHost.FIRE);
        // FIRE stays held until the game leaves the arrow state, so the press cannot be missed.
        host.waitUntil("ball rolling", () -> state() != 71);
        host.displayAccess().keyReleased(GameHost.FIRE);
    }

    /** A roll through the standing pins (ball from the middle of the lane). */
    void rollAtPins() {
        int mask = host.getInt("pinMask");
        int[] pins = (int[]) host.get("pinPositions");
        roll(t -> {
            int worst = Integer.MAX_VALUE;
            for (int b = 0; b < 10; b++) {
                if ((mask >> b & 1) != 0) {
                    // The ball line runs from x 0 to t at y 1700. Each standing pin (bit b of the
                    // mask) scores 21 minus its distance from that line at the pin's y, and the
                    // roll scores its worst pin.
                    worst = Math.min(worst, 21 - Math.abs(t * pins[b * 2 + 1] / 1700 - pins[b * 2]));
                }
            }
            return worst;
        });
    }

    /** A roll far to the side: the ball drops into the gutter and touches nothing. */
    void rollIntoGutter() {
        // Favours the largest |t|, an edge of the swing.
        roll(Math::abs);
        // State 81 or above also ends the wait, in case the roll is over before var 9 is seen.
        host.waitUntil("ball in the gutter", () -> stateVar(9) == 1 || state() >= 81);
    }

    // --- the saved record ---

    /** The record store holding the game's one 152-byte record, open. */
    static javax.microedition.rms.RecordStore savedStore() throws Exception {
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();
        for (String n : names == null ? new String[0] : names) {
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(n, false);
            // The store is found by shape: one record of 152 bytes. Non-matching stores are closed
            // here; the caller closes the one returned.
            if (rs.getNumRecords() == 1 && rs.getRecordSize(1) == 152) {
                return rs;
            }
            rs.closeRecordStore();
        }
        throw new AssertionError("no saved record in " + java.util.Arrays.toString(names));
    }

    /** The game's saved record. */
    static byte[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore rs = savedStore();
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    // --- the trick course (even levels of the career ladder) ---

    /**
     * From the main menu to the career ladder with a profile and level 1 beaten, so the trick
     * level 2 is open with the given rating (2 open, 4-6 done with 1-3 reward tiers paid).
     */
    void toLadderWithTrickOpen(int rating) {
        host.set("careerPlayerName", "ACE");
        host.set("careerCharacter", 0);
        byte[] career = (byte[]) host.get("levelRatings");
        // Ratings are written into the game's array: level 1 at 4, level 2 at the given rating,
        // level 3 at 1.
        career[1] = 4;
        career[2] = (byte) rating;
        career[3] = 1;
        key(GameHost.DOWN);
        key(GameHost.FIRE);
        await("game modes", 48);
        key(GameHost.FIRE);
        await("career ladder", 51);
    }

    int trickRating() {
        return ((byte[]) host.get("levelRatings"))[2];
    }

    /** On the ladder: brings the view to level 2 and starts its trick course. */
    void enterTrickLevel() {
        while (true) {
            // Var 4 is read as the ladder level only once the ladder is at rest.
            host.waitUntil("ladder at rest", () -> state() == 51 && stateVar(3) == 0 && stateVar(2) % 52 == 0 && stateVar(6) < 0);
            if (stateVar(4) == 2) {
                break;
            }
            host.hold(stateVar(4) > 2 ? GameHost.DOWN : GameHost.UP, 2);
        }
        key(GameHost.FIRE);
        await("attempt page", 65);
    }

    /** The course as laid out: {x, y} of poles 1..n, then the target. */
    int[][] course() {
        int[] pos = (int[]) host.get("positions");
        short[] table = (short[]) host.get("trickData");
        int n = table[host.getInt("trickOffset")];
        int[][] c = new int[n + 1][];
        for (int k = 1; k <= n; k++) {
            // Positions hold three ints per object, scaled by 64; the target is the object at
            // index 10.
            c[k - 1] = new int[] {pos[k * 3] >> 6, pos[k * 3 + 1] >> 6};
        }
        c[n] = new int[] {pos[30] >> 6, pos[31] >> 6};
        return c;
    }

    /** How well a straight ball from x0 towards target x t (at y 1700) does the course. */
    static int margin(int[][] c, int x0, int t) {
        int worst = Integer.MAX_VALUE;
        for (int k = 0; k < c.length; k++) {
            // x of a straight line from (x0, 0) to (t, 1700), taken at the depth of pole or target
            // k.
            int x = x0 + (t - x0) * c[k][1] / 1700;
            int m;
            if (k == c.length - 1) {
                m = 20 - Math.abs(x - c[k][0]);     // target
            } else if ((k & 1) == 0) {
                m = x - (c[k][0] + 14);             // pole 1, 3, ...: pass on its right
            } else {
                m = (c[k][0] - 14) - x;             // pole 2, 4, ...: pass on its left
            }
            worst = Math.min(worst, m);
        }
        return worst;
    }

    /** An attempt that does the course (by the straight line with the widest margins). */
    void rollThroughCourse() {
        int[][] c = course();
        int bestX0 = 0, best = Integer.MIN_VALUE;
        // The three start spots: the left edge, the middle and the right edge.
        for (int x0 = -65; x0 <= 65; x0 += 65) {
            for (int t = -165; t <= 165; t++) {
                int m = margin(c, x0, t);
                // Only a strictly better margin replaces the best, so ties keep the lower x0. t is
                // not kept, because roll chooses again among the phases the swing reaches.
                if (m > best) {
                    best = m;
                    bestX0 = x0;
                }
            }
        }
        int x0 = bestX0;
        // x0 = 0 is where the ball already starts, so no key is held.
        if (x0 != 0) {
            // the ball's start x follows the held key up to the lane edge
            int code = x0 < 0 ? GameHost.LEFT : GameHost.RIGHT;
            host.displayAccess().keyPressed(code);
            host.waitUntil("ball at the lane edge", () -> ((int[]) host.get("positions"))[0] == x0);
            host.displayAccess().keyReleased(code);
            host.waitFrames(3);
        }
        roll(t -> margin(c, x0, t));
    }

    /** Poles and target stand where the chosen quarter of the level's table puts them. */
    void checkLayout() {
        short[] table = (short[]) host.get("trickData");
        int at = host.getInt("trickOffset");
        int[][] c = course();
        int n = table[at];
        // The chosen course must begin on a quarter boundary of the table.
        boolean ok = at % (table.length / 4) == 0 && c.length == n + 1;
        for (int k = 0; k < n; k++) {
            ok &= table[at + 1 + k * 2] == c[k][0] && table[at + 2 + k * 2] == c[k][1];
        }
        // Skips n, the n pole pairs and one more value, then targetSpot pairs.
        int spot = at + 1 + n * 2 + 1 + host.getInt("targetSpot") * 2;
        ok &= table[spot] == c[n][0] && table[spot + 1] == c[n][1];
        if (!ok) {
            throw new AssertionError("course not laid out from its table");
        }
    }

    /** An attempt straight at the first pole, which it passes on the wrong side. */
    void rollAtFirstPole() {
        int[][] c = course();
        // Scores closeness to the first pole's x at its depth, so the ball heads straight at it.
        roll(t -> -Math.abs(t * c[0][1] / 1700 - c[0][0]));
    }

    /** Whether a straight ball from one of the start spots can do this course. */
    boolean courseCanBeDone() {
        int[][] c = course();
        for (int x0 = -65; x0 <= 65; x0 += 65) {
            for (int t = -165; t <= 165; t++) {
                // A margin of 4 or more counts as passable.
                if (margin(c, x0, t) >= 4) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Attempts until the target is hit on the course a visit lays out (a random quarter of the
     * level's table, each of which a straight ball can pass). With firstAtPole the first attempt
     * goes at the first pole (a miss). Returns the attempt index of the hit, its result on screen
     * (state 84).
     */
    int playUntilHit(boolean firstAtPole) {
        enterTrickLevel();
        checkLayout();
        int attempt = 0;
        if (firstAtPole) {
            toAim();
            rollAtFirstPole();
            await("attempt result", 84);
            // The expected miss: outcome 0, pin mask 0x200, and the ball stopped before y 1624.
            if (host.getInt("outcome") != 0 || host.getInt("pinMask") != 0x200
                    || ((int[]) host.get("positions"))[1] >> 6 >= 1624) {
                throw new AssertionError("a pole passed on the wrong side is a miss called at the pole");
            }
            key(GameHost.FIRE);
            attempt = 1;
        }
        if (!courseCanBeDone()) {
            throw new AssertionError("a course that no straight ball can pass");
        }
        for (; attempt < 3; attempt++) {
            toAim();
            // The attempt index the game reports must match the count kept here.
            if (attempt != host.getInt("attempts")) {
                throw new AssertionError("attempt " + attempt + " shows as " + host.getInt("attempts"));
            }
            rollThroughCourse();
            await("attempt result", 84);
            if (host.getInt("outcome") == 1) {
                return attempt;
            }
            key(GameHost.FIRE);
        }
        throw new AssertionError("three attempts on a course that can be done, no hit");
    }
}
