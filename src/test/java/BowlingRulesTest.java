import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/*
 * The rules a quick game rests on: strike, spare and open-frame scoring, the tenth frame's extra
 * balls, the gutter, and the power gauge's over-power path. Rolls that must knock all ten pins
 * down use the aiming screen's key sequence 7, fire, 3, 1; rolls that must knock none go into
 * the gutter. Each test starts a fresh game on its main menu.
 */
public class BowlingRulesTest {

    /**
     * Key code the game treats as fire; the same constant drives aiming, the power gauge and every
     * results page.
     */
    private static final int FIRE = GameHost.FIRE;
    private static GameHost host;
    /** The strike run after the last ball played (strikeRuns of player 0). */
    private static int strikeRun;

    @Before
    public void startGame() throws Exception {
        // Must be set before start(): a tenth-frame test plays four whole games on one host.
        GameHost.timeoutMillis = 20000;
        host = new GameHost().start();
        toMainMenu();
    }

    @Test
    public void strikesSparesAndOpenFramesScoreByTheRules() {
        startQuickGame();
        // 0 and 10 make a spare; three strikes; then 0 and 0 close an open frame
        boolean[] allDown = {false, true, true, true, true, false, false};
        // A strike takes only the first slot of its frame and the next frame starts two slots on:
        // the strikes sit at 2, 4 and 6 and the open frame at 8 and 9.
        int[] slots = {0, 1, 2, 4, 6, 8, 9};
        // The running total counts each ball's pins plus the bonus it earns for earlier strikes or
        // spares as it falls. Slot 2's strike adds its own 10 and 10 as frame 1's spare bonus: 10
        // becomes 30.
        int[] totals = {0, 10, 30, 50, 80, 80, 80};
        for (int i = 0; i < allDown.length; i++) {
            int slot = roll(allDown[i]);
            assertEquals(slots[i], slot);
            assertEquals("pins on the card", allDown[i] ? 10 : 0, card()[slot]);
            assertEquals("total after slot " + slot, totals[i], ((char[]) host.get("playerTotals"))[0]);
            // The message and award are read on the result screen; the fire that follows moves on
            // to the next ball.
            if (i == 4) {
                assertEquals("three strikes in a row", 226, host.getInt("messageId"));
            }
            if (i == 5) {
                assertEquals("a miss", 221, host.getInt("messageId"));
                assertEquals("a miss ends the strike run with its award", 212, ((int[]) host.get("awardTextIds"))[0]);
            }
            key(FIRE);
        }
        // frames: 0/ then X = 20, X X X = 30, X X 0 = 20, X 0 0 = 10, 0 0 = 0
        assertEquals("next slot", 10, ((int[]) host.get("nextRollSlots"))[0]);
        host.assertNoErrors();
    }

    @Test
    public void tenthFrameGivesAThirdBallOnlyAfterAStrikeOrSpare() {
        // X X X: three balls, each on a full rack
        assertEquals(30, playTenthFrame(true, true, true));
        assertEquals("three strikes", 3, strikeRun);
        // 0 0: two balls
        assertEquals(0, playTenthFrame(false, false));
        // 0 / then X: a spare earns the third ball
        assertEquals(20, playTenthFrame(false, true, true));
        // X 0 then all ten: the third ball takes the rack the gutter ball left, a spare
        assertEquals(20, playTenthFrame(true, false, true));
        assertEquals("no strike run", 0, strikeRun);
        host.assertNoErrors();
    }

    @Test
    public void gutterBallsAndTheOverPoweredThrow() {
        startQuickGame();
        // the right soft key on the gauge goes back to aiming
        toAiming();
        // The gauge only starts on fire, so the right soft key is tested while it is running.
        key(FIRE);
        host.waitUntil("power gauge", () -> host.getInt("state") == 69);
        key(GameHost.RIGHT_SOFT);
        host.waitUntil("aiming again", () -> host.getInt("state") == 67);

        // over-power with the ball left of the middle: straight to the roll, sideways to the left
        host.hold(GameHost.LEFT, 3);
        // Lets the held LEFT move the ball off the middle before the gauge starts; that start
        // point is what turns the over-powered throw to the left.
        host.waitFrames(2);
        List<Integer> states = new ArrayList<>();
        lockGaugeAbove132(states);
        // Over-power goes from the gauge straight to the roll (73), never through the
        // direction-arrow states.
        assertFalse("no direction arrow", states.contains(70) || states.contains(71));
        assertTrue("power above 64", host.getInt("power") > 64);
        assertEquals(-128, host.getInt("directionX"));
        assertEquals(64, host.getInt("directionY"));
        host.waitUntil("in the gutter", () -> host.getInt("state") == 73 && stateVars()[9] == 1);
        // Positions are in 1/64 units, so the lane edge is laneHalfWidth << 6.
        assertTrue("left of the lane", ((int[]) host.get("positions"))[0] < -(host.getInt("laneHalfWidth") << 6));
        // fire leaves the gutter at once, past the end of the lane
        key(FIRE);
        assertTrue("roll over", host.getInt("state") > 73);
        // 105600 is 1650 << 6, in the same 1/64 units.
        assertTrue(((int[]) host.get("positions"))[1] >= 105600);
        host.waitUntil("roll result", () -> host.getInt("state") == 84);
        assertEquals("no pins down", 1023, host.getInt("pinMask"));
        assertEquals(0, card()[0]);
        assertEquals("a miss", 221, host.getInt("messageId"));
        // Exactly two buzzes, so nothing else on this path may vibrate.
        assertEquals("buzzes: over-power, then the gutter", Arrays.asList(500, 200), host.vibrations());
        key(FIRE);

        // over-power with the ball in the middle goes right; the ball rolls down the gutter
        toAiming();
        assertEquals("second ball", 1, host.getInt("rollIndex"));
        lockGaugeAbove132(new ArrayList<>());
        assertEquals(128, host.getInt("directionX"));
        host.waitUntil("in the gutter", () -> host.getInt("state") == 73 && stateVars()[9] == 1);
        // + binds tighter than <<: this is (laneHalfWidth + 13) << 6, the gutter line in 1/64
        // units.
        int gutterX = host.getInt("laneHalfWidth") + 13 << 6;
        // The ball eases towards the line rather than jumping to it, so this waits until it is
        // within one unit before checking that it has stopped moving sideways.
        host.waitUntil("eased towards the gutter line", () -> ((int[]) host.get("positions"))[0] > gutterX - 64);
        assertEquals("still rolling", 73, host.getInt("state"));
        assertEquals("no sideways speed in the gutter", 0, ((int[]) host.get("velocities"))[0]);
        assertTrue(((int[]) host.get("positions"))[0] <= gutterX);
        host.waitUntil("end of the lane", () -> host.getInt("state") != 73);
        // Adding 32 before >> 6 rounds the 1/64 position to the nearest whole unit.
        assertTrue(((int[]) host.get("positions"))[1] + 32 >> 6 > 1624);
        host.waitUntil("roll result", () -> host.getInt("state") == 84);
        assertEquals(1023, host.getInt("pinMask"));
        assertEquals("open frame of 0", 0, ((char[]) host.get("playerTotals"))[0]);
        assertEquals("next frame", 2, ((int[]) host.get("nextRollSlots"))[0]);
        key(FIRE);
        host.assertNoErrors();
    }

    // --- playing ---

    /**
     * A new game whose first nine frames are taken as played (all in the gutter), then its tenth
     * frame with these balls; returns the final score after the results lead back to the menu.
     */
    private int playTenthFrame(boolean... allDown) {
        startQuickGame();
        assertEquals(0, roll(false));
        // precondition: frames 1 to 9 played, all gutter balls
        ((int[]) host.get("nextRollSlots"))[0] = 18;
        // The fire after slot 0's result reads the overwritten slot, so play resumes at frame 10.
        // The earlier frames hold only gutter balls, so the final score is the tenth frame alone.
        key(FIRE);
        host.waitUntil("last frame banner", () -> host.getInt("state") == 65 && host.getInt("tickerTextId") == 179);
        for (int i = 0; i < allDown.length; i++) {
            int slot = roll(allDown[i]);
            // Static and overwritten after each ball, so after the call it holds the run as it
            // stood after the last ball.
            strikeRun = ((int[]) host.get("strikeRuns"))[0];
            assertEquals("tenth-frame slot", 18 + 2 * i, slot);
            // Every case here starts each tenth-frame ball on a full rack, including the third
            // ball after X then 0.
            assertEquals("a full rack", 1023, host.getInt("pinMaskBeforeRoll"));
            key(FIRE);
        }
        host.waitUntil("results", () -> host.getInt("state") == 86);
        // 24 is one past slot 22, the last tenth-frame slot.
        assertEquals("no further ball", 24, ((int[]) host.get("nextRollSlots"))[0]);
        int score = ((char[]) host.get("playerTotals"))[0];
        // The results take several pages; fire is pressed until they are all gone.
        while (host.getInt("state") == 86) {
            key(FIRE);
        }
        host.waitUntil("main menu", () -> host.getInt("state") == 14);
        return score;
    }

    /** One roll to its result screen: all ten down, or over-power into the gutter. Returns the slot. */
    private int roll(boolean allDown) {
        toAiming();
        if (allDown) {
            // The aiming-screen sequence 7, fire, 3, 1 arms strikeCheat. The throw still needs the
            // gauge and the arrow below.
            key('7');
            key(FIRE);
            key('3');
            key('1');
            assertEquals("all ten down", 1, host.getInt("strikeCheat"));
            key(FIRE);
            host.waitUntil("power gauge", () -> host.getInt("state") == 69);
            // The gauge is caught while rising and between 100 and 116, well below the over-power
            // level lockGaugeAbove132 aims for, so the throw goes through the arrow.
            host.waitUntil("gauge level", () -> stateVars()[2] > 0 && stateVars()[0] >= 100 && stateVars()[0] <= 116);
            host.hold(FIRE, 2);
            host.waitUntil("direction arrow", () -> host.getInt("state") == 71);
            // The arrow is locked within 8 of phase 32.
            host.waitUntil("arrow phase", () -> Math.abs(stateVars()[2] - 32) <= 8);
            host.hold(FIRE, 2);
        } else {
            lockGaugeAbove132(new ArrayList<>());
        }
        while (host.getInt("state") != 84) {
            // A gutter ball would roll to the end of the lane; fire ends it at once.
            if (host.getInt("state") == 73 && stateVars()[9] == 1) {
                key(FIRE);
            }
            host.waitFrames(1);
        }
        // Read on the result screen, this is the slot of the ball just played.
        return host.getInt("rollIndex");
    }

    /** From aiming: fire, then the gauge locked above 132; the states seen until the roll. */
    private void lockGaugeAbove132(List<Integer> states) {
        key(FIRE);
        host.waitUntil("power gauge", () -> host.getInt("state") == 69);
        // Checked while the gauge is rising and already at 128 or more; the one-frame hold lands
        // the lock past 132.
        host.waitUntil("gauge near the top", () -> stateVars()[2] > 0 && stateVars()[0] >= 128);
        host.hold(FIRE, 1);
        host.waitUntil("roll", () -> {
            // Every state passed through is kept so callers can check that the arrow states were
            // skipped.
            states.add(host.getInt("state"));
            return host.getInt("state") == 73;
        });
    }

    private void toAiming() {
        // Aiming counts as ready only at state 67 with stateVars[3] at 0. At 67 with any other
        // sub-step, fire is pressed to step through it.
        while (host.getInt("state") != 67 || stateVars()[3] != 0) {
            int s = host.getInt("state");
            if (s == 65 || s == 84 || s == 67) {
                key(FIRE);
            } else {
                host.waitFrames(1);
            }
        }
    }

    /** From the main menu, past any award pop-ups: quick game, first character, intro skipped. */
    private static void startQuickGame() {
        // Fire is pressed until stateVars[3] reaches stateVars[2]. With stateVars[2] at 0, nothing
        // is pressed.
        while (stateVars()[2] > 0 && stateVars()[3] < stateVars()[2]) {
            key(FIRE);
        }
        key(FIRE);
        host.waitUntil("character choice", () -> host.getInt("state") == 36);
        key(FIRE);
        host.waitUntil("fly-over intro", () -> host.getInt("state") == 61);
        key(FIRE);
        host.waitUntil("first frame", () -> host.getInt("state") >= 64);
    }

    /** A fresh game's first run: language list, sound prompt, main menu. */
    private static void toMainMenu() {
        host.waitUntil("language list", () -> host.getInt("state") == 8);
        key(FIRE);
        host.waitUntil("sound prompt", () -> host.getInt("state") == 11);
        key(FIRE);
        host.waitUntil("main menu", () -> host.getInt("state") == 14);
    }

    private static byte[] card() {
        return ((byte[][]) host.get("rollPinCounts"))[0];
    }

    /** A key pressed and released, then two frames for the game to see it. */
    private static void key(int code) {
        host.press(code);
        // Two frames so that both the press and the release reach the game before the next check.
        host.waitFrames(2);
    }

    private static int[] stateVars() {
        return (int[]) host.get("stateVars");
    }
}
