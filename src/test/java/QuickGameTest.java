import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/*
 * A quick game from the main menu: character choice, loading and the fly-over intro, ten frames
 * of aiming, power gauge, direction arrow and roll, the scorecard, the results and the top ten;
 * and the same screens by taps. Each test starts a fresh game on its main menu.
 */
public class QuickGameTest {

    private static final int FIRE = GameHost.FIRE, LEFT = GameHost.LEFT, RIGHT = GameHost.RIGHT;
    private static GameHost host;

    @Before
    public void startGame() throws Exception {
        GameHost.timeoutMillis = 20000;
        host = new GameHost().start();
        toMainMenu();
    }

    @Test
    public void quickGamePlaysTenFramesAndScoresByTheRules() {
        int coinsAtStart = host.getInt("coins");
        // Copies of the top ten from before the game; the expected table is built from them at the
        // end.
        int[] topScores = ((int[]) host.get("highScores")).clone();
        String[] topNames = ((String[]) host.get("highScoreNames")).clone();
        int character = startQuickGame(RIGHT);
        assertEquals("right picks the second character", 1, character);

        String defaultName = text(158 + character);
        List<Integer> pins = new ArrayList<>();
        // All ten pins standing: pin p is bit p-1, so 1023 = 0x3ff.
        int left = 1023;
        boolean sawSpin = false, sawHook = false;
        for (int roll = 0; host.getInt("state") != 85 && host.getInt("state") != 86; roll++) {
            // Ten frames take at most 21 balls: nine frames of two, then three in the tenth.
            assertTrue("more rolls than ten frames allow", roll < 21);
            // a full rack gets a straight ball with spin, a leave a ball at the middle of its pins
            boolean full = freshRack(pins);
            // Only roll 0 runs the first-aim checks; full racks alternate spin, right on rolls 0,
            // 4, 8 and left otherwise.
            int[] r = playRoll(roll == 0 ? this::firstAim : null, full ? 32 : phaseTowards(left),
                    full ? (roll % 4 == 0 ? RIGHT : LEFT) : 0);
            int slot = r[0], before = r[1], after = r[2];
            // A frame banner opens each frame's first ball and only those.
            assertEquals("banner before slot " + slot, slot % 2 == 0 && slot <= 18, r[3] == 1);
            // freshRack still sees the pins before this roll, so it gives the same answer as full.
            assertEquals("pins set up for slot " + slot, freshRack(pins) ? 1023 : left, before);
            // Pins standing before and gone after; for example before 1023, after 0b11 gives 8
            // down.
            int down = Integer.bitCount(before & ~after & 0x3ff);
            assertEquals("pins standing after a roll are a subset", 0, after & ~before);
            pins.add(down);
            left = after;
            byte[] card = ((byte[][]) host.get("rollPinCounts"))[0];
            assertEquals("scorecard slot " + slot, down, card[slot]);
            // Mid-game, rolls not yet thrown count 0, so a strike shows 10 until its next balls
            // land.
            assertEquals("running total after slot " + slot, tenPinScore(pins, false),
                    ((char[]) host.get("playerTotals"))[0]);
            sawSpin |= r[4] > 0;
            // The hook is signed towards the spin's side, so a negative value means it curled the
            // wrong way.
            assertTrue("hooks to the spin's side", r[5] >= 0);
            sawHook |= r[5] > 0;
            host.waitUntil("next roll or the end", () -> host.getInt("state") != 84 && host.getInt("state") != 64);
        }
        assertTrue("steering during the roll spins the ball", sawSpin);
        assertTrue("and hooks it", sawHook);
        int score = tenPinScore(pins, true);
        assertEquals(score, ((char[]) host.get("playerTotals"))[0]);

        // Results: earnings are added once, the breakdown pages then credit their bonus.
        host.waitUntil("results", () -> host.getInt("state") == 86);
        int earnings = host.getInt("earnings");
        // Earnings are already in the coins on entering the results, and only once.
        assertEquals(coinsAtStart + earnings, host.getInt("coins"));
        // messagesShown is read before the pages are turned.
        int bonus = resultBonus(pins, host.getInt("messagesShown"));
        for (int page = 0; host.getInt("state") == 86; page++) {
            assertTrue("too many results pages", page < 7);
            key(FIRE);
        }
        host.waitUntil("main menu", () -> host.getInt("state") == 14);
        // The main menu reloads the saved record, so these are the saved values.
        assertEquals("coins credited and saved", coinsAtStart + earnings + bonus, host.getInt("coins"));
        int rank = 0;
        // A score equal to an older one ranks above it: with 200, 150, 150 a new 150 takes rank 1.
        while (rank < 10 && topScores[rank] > score) {
            rank++;
        }
        // Rank 10 means the score misses the table, which stays as it was.
        if (rank < 10) {
            // Shifts entries rank..8 down one place; the old tenth entry drops off.
            System.arraycopy(topScores, rank, topScores, rank + 1, 9 - rank);
            System.arraycopy(topNames, rank, topNames, rank + 1, 9 - rank);
            topScores[rank] = score;
            topNames[rank] = defaultName;
        }
        assertArrayEquals("top ten", topScores, (int[]) host.get("highScores"));
        assertArrayEquals("top ten names", topNames, (String[]) host.get("highScoreNames"));
        host.assertNoErrors();
    }

    @Test
    public void tapsPlayARollAndWorkThePauseMenu() {
        // main menu: a tap selects a row, a second tap on it opens it
        host.tap(120, 115);
        host.waitFrames(2);
        assertEquals(1, host.getInt("selectedItem"));
        host.tap(120, 88);
        host.waitFrames(2);
        // The first tap on a row only selects it, so the main menu is still showing.
        assertEquals(14, host.getInt("state"));
        host.tap(120, 88);
        host.waitUntil("character choice", () -> host.getInt("state") == 36);
        // A tap on the right of the character screen picks the next character; a second tap
        // confirms.
        host.tap(150, 100);
        host.waitFrames(2);
        assertEquals(1, ((int[]) host.get("playerCharacters"))[0]);
        host.tap(150, 100);
        host.waitUntil("fly-over intro", () -> host.getInt("state") == 61);
        host.waitFrames(3);
        host.tap(120, 150);
        host.waitUntil("frame banner", () -> host.getInt("state") == 65);
        host.tap(120, 150);
        host.waitUntil("aiming", () -> host.getInt("state") == 67);

        // aiming: the bottom bar opens the ball shop and the score list
        touch(60, 265);
        // Panel in stateVars[3]: 0 none, 1 score list, 2 ball shop.
        assertEquals("ball shop", 2, stateVars()[3]);
        assertEquals(165, host.getInt("tickerTextId"));
        // Lower arrow of the shop moves to the next ball (6), the upper one back (5).
        host.tap(145, 170);
        host.waitFrames(2);
        assertEquals("next ball", 6, stateVars()[5]);
        host.tap(145, 120);
        host.waitFrames(2);
        assertEquals(5, stateVars()[5]);
        // The shown ball, stateVars[6], catches up with the chosen one a few frames later.
        host.waitUntil("ball shown", () -> stateVars()[6] == 5);
        host.tap(60, 265);
        host.waitUntil("back to aiming", () -> stateVars()[3] == 0);
        touch(170, 265);
        assertEquals("score list", 1, stateVars()[3]);
        int column = stateVars()[4];
        // A tap at the right edge moves the score list one column on.
        host.tap(227, 150);
        host.waitFrames(2);
        assertEquals(column + 1, stateVars()[4]);
        host.tap(170, 265);
        host.waitUntil("back to aiming", () -> stateVars()[3] == 0);

        // a tap on the ball throws; any tap locks the gauge and the arrow; the right half spins
        touch(120, 105);
        host.waitUntil("power gauge", () -> host.getInt("state") == 69);
        host.waitUntil("gauge level", () -> stateVars()[0] >= 96 && stateVars()[0] <= 120);
        host.tap(120, 150);
        // Power is level * 64 / 132; a locked level of 110 gives 53.
        assertEquals("power from the level", stateVars()[0] * 64 / 132, host.getInt("power"));
        host.waitUntil("direction arrow", () -> host.getInt("state") == 71);
        host.tap(120, 150);
        host.waitUntil("roll", () -> host.getInt("state") == 73);
        host.waitUntil("ball moving", () -> stateVars()[1] >= stateVars()[0]);
        // x 200 is right of the middle at 120, so the spin goes right.
        host.tap(200, 110);
        host.waitFrames(3);
        assertTrue("spin to the right", stateVars()[4] > 0);
        host.waitUntil("roll result", () -> host.getInt("state") == 84);
        host.tap(120, 150);
        // Taps through banners and offers until aiming comes back.
        while (host.getInt("state") != 67) {
            if (host.getInt("state") == 65) {
                // a banner page, or an offer: its lower button declines
                host.tap(198, 207);
            }
            host.waitFrames(1);
        }
        int aim = host.getInt("aim");
        host.waitFrames(3);
        // The ball does not drift once the finger lifts, so no side key is left held.
        assertEquals("the spin tap holds no side key after the finger lifts", aim, host.getInt("aim"));

        // the left soft key corner pauses; rows take a tap to select and one to act
        touch(10, 290);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);
        int volume = host.getInt("GloftMNBO.volume");
        host.tap(120, 108);
        host.waitFrames(2);
        assertEquals(1, host.getInt("selectedItem"));
        host.tap(120, 108);
        host.waitFrames(2);
        // Each press adds 11 and wraps at 44: 0, 11, 22, 33, then 0.
        assertEquals((volume + 11) % 44, host.getInt("GloftMNBO.volume"));
        // One tap selects the scorecard row, the next opens it.
        host.tap(120, 175);
        host.tap(120, 175);
        host.waitUntil("scorecard", () -> host.getInt("state") == 91);
        int frames = stateVars()[15];
        host.tap(227, 150);
        host.waitFrames(2);
        assertEquals(frames + 1, stateVars()[15]);
        host.tap(120, 230);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);
        host.tap(120, 220);
        host.tap(120, 220);
        host.waitUntil("exit question", () -> host.getInt("state") == 33);
        // The second answer goes back to the pause menu without exiting.
        host.tap(120, 168);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);
        host.tap(120, 198);
        host.tap(120, 198);
        host.waitUntil("main menu question", () -> host.getInt("state") == 33);
        host.tap(120, 148);
        host.waitFrames(2);
        // The first tap only selects YES; the second acts on it.
        assertEquals("yes", 0, host.getInt("selectedItem"));
        host.tap(120, 148);
        host.waitUntil("main menu", () -> host.getInt("state") == 14);
        host.assertNoErrors();
    }

    /** A touch held for two frames: the aiming screen reads the pointer on each frame. */
    private static void touch(int x, int y) {
        host.displayAccess().pointerPressed(x, y);
        host.waitFrames(2);
        host.displayAccess().pointerReleased(x, y);
        host.waitFrames(1);
    }

    // --- playing ---

    /** From the main menu: quick game, a character by key (0 = keep), loading and the intro. */
    private int startQuickGame(int characterKey) {
        // Quick game must be the selected row, or FIRE opens another mode.
        assertEquals(0, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("character choice", () -> host.getInt("state") == 36);
        assertEquals("quick game", 0, host.getInt("gameMode"));
        if (characterKey != 0) {
            key(characterKey);
        }
        int character = ((int[]) host.get("playerCharacters"))[0];
        key(FIRE);
        host.waitUntil("fly-over intro", () -> host.getInt("state") == 61);
        // The lane graphics are loaded by the time the intro runs.
        Object[] images = (Object[]) host.get("images");
        assertNotNull("lane image", images[6]);
        assertNotNull("lane image", images[7]);
        assertNotNull("lane image", images[12]);
        assertNotNull("lane sprites", ((Object[]) host.get("sprites"))[4]);
        int step = host.getInt("introScriptPos");
        // FIRE is sent only after the script has moved, so it skips a running intro.
        host.waitUntil("intro runs its script", () -> host.getInt("introScriptPos") > step);
        key(FIRE);
        host.waitUntil("first frame", () -> host.getInt("state") >= 64);
        return character;
    }

    /** One step towards aiming: fire on banners, results and offers, else a frame. */
    private void step(int s) {
        // FIRE on a banner (65), a roll result (84) or aiming with a panel open; other states just
        // get a frame.
        if (s == 65 || s == 84 || (s == 67 && stateVars()[3] != 0)) {
            key(FIRE);
        } else {
            host.waitFrames(1);
        }
    }

    /**
     * Plays one roll: atAim on the aiming screen, the gauge locked between 112 and 128, the arrow
     * at phase (0..64, 32 straight), spinKey held during the roll. Returns {slot, pins standing
     * before, pins standing after, banner shown, spin, hook}; leaves the result screen.
     */
    private int[] playRoll(Runnable atAim, int phase, int spinKey) {
        boolean banner = false;
        int spin = 0, hook = 0;
        // Leaves with aiming showing and no panel open.
        while (host.getInt("state") != 67 || stateVars()[3] != 0) {
            banner |= host.getInt("state") == 65;
            step(host.getInt("state"));
        }
        // the pins of this roll stand on their spots, the others are gone
        int rack = host.getInt("pinMask");
        // pinPositions holds x, y per pin; positions holds three values per object, with the ball
        // at 0 and pins 1-10 after it.
        int[] spots = (int[]) host.get("pinPositions"), at = (int[]) host.get("positions");
        for (int pin = 1; pin <= 10; pin++) {
            // The minus binds first: (rack >> (pin - 1)) & 1.
            boolean standing = (rack >> pin - 1 & 1) == 1;
            // A pin is hidden when bits 8-15 of its object state are 8.
            assertEquals("pin " + pin + " shown", standing, (((int[]) host.get("objectStates"))[pin] >> 8 & 0xff) != 8);
            if (standing) {
                // Spots are scaled by 64 (<< 6) in positions: a spot x of 20 sits at 1280.
                assertEquals(spots[(pin - 1) * 2] << 6, at[pin * 3]);
                assertEquals(spots[(pin - 1) * 2 + 1] << 6, at[pin * 3 + 1]);
            }
        }
        if (atAim != null) {
            atAim.run();
        }
        key(FIRE);
        host.waitUntil("power gauge", () -> host.getInt("state") == 69);
        // the gauge rises 8 a tick; the lock lands a tick or two after the key goes down
        host.waitUntil("gauge level", () -> stateVars()[2] > 0 && stateVars()[0] >= 104 && stateVars()[0] <= 116);
        // Held two frames so the gauge sees the key on a tick.
        host.hold(FIRE, 2);
        host.waitUntil("direction arrow", () -> host.getInt("state") == 71);
        // the arrow steps 4 a tick, so its lock lands on the next step
        host.waitUntil("arrow phase", () -> Math.abs(stateVars()[2] + stateVars()[3] - phase) <= 1);
        host.hold(FIRE, 2);
        host.waitUntil("roll", () -> host.getInt("state") == 73);
        if (spinKey != 0) {
            // Also stops waiting if the roll has already ended.
            host.waitUntil("ball moving", () -> host.getInt("state") != 73 || stateVars()[1] >= stateVars()[0]);
            host.hold(spinKey, 4);
            // The LEFT key negates, so a positive spin always means the ball spun to the key's
            // side.
            spin = stateVars()[4] * (spinKey == LEFT ? -1 : 1);
            // the spin hooks the ball: its sideways speed grows towards the spin's side
            host.waitFrames(1);
            int speed = ((int[]) host.get("velocities"))[0];
            host.waitFrames(3);
            // Measured only while the roll lasts and stateVars[9] is 0; otherwise hook stays 0.
            if (host.getInt("state") == 73 && stateVars()[9] == 0) {
                hook = (((int[]) host.get("velocities"))[0] - speed) * Integer.signum(stateVars()[4]);
            }
        }
        host.waitUntil("roll result", () -> host.getInt("state") == 84);
        // Read on the result screen, before FIRE leaves it.
        int[] r = {host.getInt("rollIndex"), host.getInt("pinMaskBeforeRoll"), host.getInt("pinMask"),
                banner ? 1 : 0, spin, hook};
        key(FIRE);
        host.waitUntil("result left", () -> host.getInt("state") != 84);
        return r;
    }

    /**
     * Key 1 opens the ball shop and closes it; key 3 opens the score list and fire closes it;
     * left/right move the ball, then a drag along the lane brings it back to the middle.
     */
    private void firstAim() {
        key('1');
        assertEquals("ball shop", 2, stateVars()[3]);
        assertEquals(165, host.getInt("tickerTextId"));
        key('1');
        host.waitUntil("aiming", () -> stateVars()[3] == 0);
        // The panel colour is absent without the score list, so the check below means something.
        assertNotEquals(0x991199, host.frame().getRGB(5, 150) & 0xffffff);
        key('3');
        assertEquals("score list", 1, stateVars()[3]);
        assertEquals(173, host.getInt("tickerTextId"));
        assertEquals("its panel", 0x991199, host.frame().getRGB(5, 150) & 0xffffff);
        key(FIRE);
        host.waitUntil("aiming", () -> stateVars()[3] == 0);
        host.hold(LEFT, 3);
        host.waitFrames(2);
        int aim = host.getInt("aim");
        assertTrue("left moves the ball left", aim > 0);
        // The ball's x is the aim negated.
        assertEquals(-aim, ((int[]) host.get("positions"))[0]);
        host.displayAccess().pointerPressed(100, 220);
        host.waitFrames(2);
        // Dragging right by exactly aim pixels brings the ball back to the middle.
        host.displayAccess().pointerDragged(100 + aim, 220);
        host.waitFrames(2);
        host.displayAccess().pointerReleased(100 + aim, 220);
        host.waitFrames(1);
        assertEquals("a drag moves the ball back", 0, host.getInt("aim"));
        assertEquals(0, ((int[]) host.get("positions"))[0]);
    }

    /** The arrow phase (a multiple of 4) aiming at the mean x of the standing pins. */
    private static int phaseTowards(int mask) {
        int[] spots = (int[]) host.get("pinPositions");
        int sum = 0, n = 0;
        for (int pin = 1; pin <= 10; pin++) {
            if ((mask >> pin - 1 & 1) == 1) {
                sum += spots[(pin - 1) * 2];
                n++;
            }
        }
        // the arrow at phase p points at x = 165 * (64 - 2p) / 64
        return Math.round((32 - sum * 64f / (n * 330)) / 4) * 4;
    }

    // --- the rules, computed here from the pins knocked down per roll ---

    /** Ten-pin score; unless complete, missing rolls count 0 and only started frames count. */
    private static int tenPinScore(List<Integer> pins, boolean complete) {
        int total = 0, i = 0;
        for (int frame = 0; frame < 10 && i < pins.size(); frame++) {
            int first = pins.get(i);
            // The tenth frame is just the sum of its balls; it earns no bonus from later rolls.
            if (frame == 9) {
                for (; i < pins.size(); i++) {
                    total += pins.get(i);
                }
                break;
            }
            if (first == 10) {
                // A strike scores 10 plus the next two balls; [10, 3] mid-game gives 13 for it and
                // 3 for the next frame.
                total += 10 + roll(pins, i + 1) + roll(pins, i + 2);
                i++;
            } else {
                int second = roll(pins, i + 1);
                total += first + second + (first + second == 10 ? roll(pins, i + 2) : 0);
                i += 2;
            }
        }
        if (complete) {
            assertEquals("rolls used by ten frames", rollsInGame(pins), pins.size());
        }
        return total;
    }

    private static int roll(List<Integer> pins, int i) {
        return i < pins.size() ? pins.get(i) : 0;
    }

    private static int rollsInGame(List<Integer> pins) {
        int i = 0;
        for (int frame = 0; frame < 9; frame++) {
            // Needs at least ten frames in pins; for twelve strikes this reaches 9 and returns 12.
            i += pins.get(i) == 10 ? 1 : 2;
        }
        // A strike or spare in the tenth earns a third ball.
        boolean extra = pins.get(i) == 10 || pins.get(i) + pins.get(i + 1) == 10;
        return i + (extra ? 3 : 2);
    }

    /** Whether the next roll gets a full rack: not for a frame's second ball nor a tenth-frame leave. */
    private static boolean freshRack(List<Integer> pins) {
        int i = 0;
        for (int frame = 0; frame < 9; frame++) {
            if (i >= pins.size()) {
                return true;
            }
            if (pins.get(i) == 10) {
                i++;
            } else if (i + 1 >= pins.size()) {
                // A non-strike frame with only its first ball played: the next ball faces the
                // leave.
                return false;
            } else {
                i += 2;
            }
        }
        int standing = 10;
        for (; i < pins.size(); i++) {
            standing -= pins.get(i);
            // In the tenth, a cleared rack is set up again: 7 then 3 gives a fresh rack, 10 then 4
            // does not.
            if (standing == 0) {
                standing = 10;
            }
        }
        return standing == 10;
    }

    /** The bonus the results pages credit: score, spares, strikes, the rest of the awards, accuracy. */
    private static int resultBonus(List<Integer> pins, int awards) {
        // Same slots as the scorecard: frame f in 2f and 2f+1, the tenth's balls in 18, 20 and 22.
        int[] slot = new int[24];
        int i = 0;
        for (int frame = 0; frame < 9; frame++) {
            slot[frame * 2] = pins.get(i++);
            if (slot[frame * 2] < 10) {
                slot[frame * 2 + 1] = pins.get(i++);
            }
        }
        for (int s = 18; i < pins.size(); s += 2) {
            slot[s] = pins.get(i++);
        }
        int strikes = 0, spares = 0, firsts = 0, seconds = 0;
        for (int f = 0; f < 9; f++) {
            if (slot[f * 2] == 10) {
                strikes++;
            } else if (slot[f * 2] + slot[f * 2 + 1] == 10) {
                spares++;
            }
            firsts += slot[f * 2];
            seconds += slot[f * 2 + 1];
        }
        firsts += slot[18];
        if (slot[18] == 10) {
            strikes++;
            // After a tenth-frame strike the next ball is a first ball on a fresh rack.
            firsts += slot[20];
            if (slot[20] != 10) {
                seconds += slot[22];
                spares += slot[20] + slot[22] == 10 ? 1 : 0;
            } else {
                firsts += slot[22];
                // X, X, X counts three strikes in the tenth; X, X, n counts two.
                strikes += slot[22] == 10 ? 2 : 1;
            }
        } else {
            seconds += slot[20];
            if (slot[18] + slot[20] == 10) {
                spares++;
                // A strike on the bonus ball after a tenth-frame spare also counts.
                strikes += slot[22] == 10 ? 1 : 0;
            }
        }
        // Integer division: 30 on second balls gives 12, 80 on first balls gives 66; capped at
        // 100.
        int accuracy = Math.min(100, seconds * 5 / 12 + firsts * 10 / 12);
        // Awards other than strikes and spares pay 50 each.
        return tenPinScore(pins, true) + spares * 100 + strikes * 250 + (awards - strikes - spares) * 50
                + accuracy * 5;
    }

    // --- screens ---

    /** A fresh game's first run: language list, sound prompt, main menu. */
    private static void toMainMenu() {
        host.waitUntil("language list", () -> host.getInt("state") == 8);
        key(FIRE);
        host.waitUntil("sound prompt", () -> host.getInt("state") == 11);
        key(FIRE);
        host.waitUntil("main menu", () -> host.getInt("state") == 14);
    }

    /** A key pressed and released, then two frames for the game to see it. */
    private static void key(int code) {
        host.press(code);
        host.waitFrames(2);
    }

    private static int[] stateVars() {
        return (int[]) host.get("stateVars");
    }

    private static String text(int id) {
        // One byte per character in ISO-8859-1.
        return new String(((byte[][]) host.get("texts"))[id], StandardCharsets.ISO_8859_1);
    }
}
