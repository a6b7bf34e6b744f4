import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/*
 * Career: profile, level ladder, ball purchase and entry fees, the computer opponent's throws,
 * the end of a match and the bets offered during play. Each test starts the game afresh.
 */
public class CareerTest {

    private static final int SOFT_BACK = GameHost.RIGHT_SOFT;
    private GameHost host;
    private final List<int[]> cpuThrows = new ArrayList<>();

    @Before
    public void startToMainMenu() throws Exception {
        // The budget for each wait. Whole matches are bounded separately in play().
        GameHost.timeoutMillis = 15000;
        host = new GameHost().start();
        waitState(8);                                // language list
        key(GameHost.FIRE);
        waitState(11);                               // sound prompt
        key(GameHost.FIRE);
        waitState(14);                               // main menu
    }

    @After
    public void quitGame() {
        if (host != null && host.midlet() != null) {
            // Without this, the game's loop would keep running into the next test's fresh host.
            host.set("state", -1);                   // the game's exit state: its loop ends, it destroys itself
            host.sleep(300);
        }
    }

    // --- jobs ---

    /* First entry: character choice, name typed on the on-screen keyboard, profile saved, ladder. */
    @Test
    public void profileIsCreatedOnFirstEntryAndLeadsToTheLadder() throws Exception {
        openCareer();
        waitState(36);
        assertEquals("career mode", 1, host.getInt("gameMode"));
        assertEquals(0, ints("playerCharacters")[0]);
        key(GameHost.RIGHT);
        host.waitUntil("second character", () -> ints("playerCharacters")[0] == 1);
        key(GameHost.FIRE);
        waitState(39);
        // The name starts empty even after a character is chosen.
        assertEquals("", playerNames()[0]);
        key(SOFT_BACK);                              // back to the character choice, choice kept
        waitState(36);
        assertEquals(1, ints("playerCharacters")[0]);
        key(GameHost.FIRE);
        waitState(39);

        touch(28, 178);                              // A
        touch(43, 178);                              // B
        touch(147, 223);                             // SPC
        touch(28, 203);                              // N
        // Each touch types into the name at once; SPC adds a space and DEL removes the last
        // character.
        assertEquals("AB N", playerNames()[0]);
        touch(199, 223);                             // DEL
        assertEquals("AB ", playerNames()[0]);
        key(GameHost.FIRE);
        waitState(51);

        // The trailing space left by DEL ("AB ") is not kept in the saved name.
        assertEquals("AB", host.get("careerPlayerName"));
        assertEquals(1, host.getInt("careerCharacter"));
        byte[] rec = savedRecord();
        // copyOfRange excludes its end, so these are the eight bytes 133 to 140 of the saved
        // profile.
        assertArrayEquals(new byte[] {0, 1, 26, 26, 26, 26, 26, 26}, Arrays.copyOfRange(rec, 133, 141));
        assertEquals(1, rec[141]);
        host.assertNoErrors();
    }

    /* Held up/down scroll only through open levels; the level shows both names and the coins;
       back asks before leaving. */
    @Test
    public void ladderScrollsThroughOpenLevelsAndAsksBeforeQuitting() throws Exception {
        openCareer();
        waitState(36);
        key(GameHost.FIRE);
        waitState(39);
        // This is the default the game gives an empty name: text 73 followed by "1".
        String defaultName = text(73) + "1";
        key(GameHost.FIRE);                          // empty name
        waitState(51);
        assertEquals("an empty name takes the default", defaultName, host.get("careerPlayerName"));
        waitLadderIdle();
        assertEquals(1, level());

        key(SOFT_BACK);                              // asks first; no is preselected
        waitState(33);
        key(GameHost.FIRE);
        waitState(51);
        waitLadderIdle();
        key(SOFT_BACK);
        waitState(33);
        key(GameHost.UP);                            // yes
        key(GameHost.FIRE);
        waitState(14);

        // progress a player takes long to reach: opponent 1 beaten, levels 2 and 3 open
        setProgress(0, 4, 2, 1);
        // Written to the live game; opening the career reads coins and ratings as they are now.
        host.set("coins", 12345);
        openCareer();                                // the saved profile goes straight to the ladder
        waitState(51);
        waitLadderIdle();
        assertEquals("opens beside the furthest open level", 2, level());
        host.hold(GameHost.UP, 40);
        waitLadderIdle();
        assertEquals("stops at the last open level", 3, level());

        BufferedImage f = host.frame();
        // The name row moves with stateVars[1]. With stateVars[1] at 0, it is row 149 + 0 + 3 + 2
        // = 154.
        int nameY = 149 + ints("stateVars")[1] / 2 + 3 + 2;
        assertEquals("coins", glyphCount(text(32) + "$12345"), runs(f, 4, 0, 240, 0xffe000));
        assertEquals("player's name", glyphCount(defaultName), runs(f, nameY, 0, 120, 0xffffff));
        assertEquals("opponent's name", glyphCount(text(158 + 2)), runs(f, nameY, 120, 240, 0xffffff));

        host.hold(GameHost.DOWN, 60);
        waitLadderIdle();
        assertEquals("level 0 is not scrolled back to", 1, level());
        host.assertNoErrors();
    }

    /* Level 5 needs a ball: sold when the coins cover the ball and the entry fee, refused
       otherwise; then the fee is paid and the match starts against that level's opponent. */
    @Test
    public void levelSellsItsBallWhenCoinsAllowThenTakesTheFeeAndStarts() throws Exception {
        createDefaultProfile();
        waitLadderIdle();
        setProgress(0, 4, 2, 4, 2, 1);               // levels up to 5 open, 5 not paid
        // The sale needs the ball plus the fee, 5000 + 20000 = 25000, so 24999 is one coin short.
        unlockStates()[7] = 1;                       // its ball is for sale (5000), fee 20000
        host.set("coins", 24999);
        host.hold(GameHost.UP, 70);
        waitLadderIdle();
        assertEquals(5, level());

        key(GameHost.FIRE);
        // stateVars[6] holds the page's message; it is refused without touching coins, ball or
        // rating.
        assertEquals("not enough money", 122, ints("stateVars")[6]);
        assertEquals(24999, host.getInt("coins"));
        assertEquals(1, unlockStates()[7]);
        waitLadderIdle();

        host.set("coins", 25000);
        key(GameHost.FIRE);
        assertEquals("ball bought", 119, ints("stateVars")[6]);
        // 25000 - 5000 leaves exactly the 20000 fee.
        assertEquals(20000, host.getInt("coins"));
        assertEquals(2, unlockStates()[7]);
        // Ratings as used here: 0 shut, 1 open but unpaid, 2 paid, 4 beaten.
        assertEquals("fee not yet paid", 1, levelRatings()[5]);
        // The purchase is saved before the fee is paid.
        byte[] rec = savedRecord();
        assertEquals(20000, coinsIn(rec));
        assertEquals("ball owned in the save", 2, unlockIn(rec, 7));
        waitLadderIdle();

        key(GameHost.FIRE);
        host.waitUntil("match loading", () -> state() >= 56);
        assertEquals(0, host.getInt("coins"));
        assertEquals("fee paid", 2, levelRatings()[5]);
        assertEquals("career match", 9, host.getInt("gameMode"));
        assertEquals("level 5 opponent", 3, ints("playerCharacters")[1]);
        assertEquals("opponent skill", 2, host.getInt("cpuSkill"));
        assertEquals("player bowls with the bought ball", 7, ints("playerBalls")[0]);
        rec = savedRecord();
        assertEquals(0, coinsIn(rec));
        // The save keeps the level ratings from byte 123, indexed by level.
        assertEquals(2, rec[123 + 5]);
        host.waitUntil("first throw", () -> state() == 65 || state() == 66 || state() == 67);
        host.assertNoErrors();
    }

    /* Entry fee: refused below it, taken when the coins reach it exactly. */
    @Test
    public void entryFeeIsRefusedBelowItAndTakenAtIt() throws Exception {
        createDefaultProfile();
        waitLadderIdle();
        // Ratings are indexed by level: level 0 stays 0, the ladder's level 1 is paid, 2 is open,
        // 3 is open with its fee unpaid.
        setProgress(0, 4, 2, 1);                     // level 3 open, fee 15000 not paid
        host.set("coins", 14999);
        host.hold(GameHost.UP, 40);
        waitLadderIdle();
        assertEquals(3, level());

        key(GameHost.FIRE);
        assertEquals("not enough money", 122, ints("stateVars")[6]);
        assertEquals(14999, host.getInt("coins"));
        assertEquals(1, levelRatings()[3]);
        waitLadderIdle();
        // Still on the ladder (51): a refused fee must not start the match.
        assertEquals("no match without the fee", 51, state());

        host.set("coins", 15000);
        key(GameHost.FIRE);
        host.waitUntil("match loading", () -> state() >= 56);
        assertEquals(0, host.getInt("coins"));
        assertEquals(2, levelRatings()[3]);
        assertEquals(0, coinsIn(savedRecord()));
        assertEquals("level 3 opponent", 2, ints("playerCharacters")[1]);
        assertEquals("opponent skill", 1, host.getInt("cpuSkill"));
        host.assertNoErrors();
    }

    /* A whole match against the first opponent: the computer aims, picks power and hook within
       its skill, fire skips its roll, its pins count like the player's; the results show both
       names and totals; back to the ladder. */
    @Test
    public void fullMatchAgainstFirstOpponentEndsInItsResults() throws Exception {
        createDefaultProfile();
        waitLadderIdle();
        key(GameHost.FIRE);
        host.waitUntil("match", () -> state() >= 64);
        assertEquals(9, host.getInt("gameMode"));
        assertEquals("first opponent", 1, ints("playerCharacters")[1]);
        assertEquals("skill", 0, host.getInt("cpuSkill"));

        play(() -> state() == 86);

        assertTrue("the computer threw every frame", cpuThrows.size() >= 10);
        for (int[] t : cpuThrows) {
            String at = "computer roll " + t[0] + ": ";
            assertTrue(at + "strength " + t[1], t[1] >= 20 && t[1] < 95);
            assertTrue(at + "aim " + t[2], t[2] >= -65 && t[2] < 65);
            assertEquals(at + "no hook at skill 0", 0, t[3]);
            // Integer division: strength 94 gives 94 * 64 / 132 = 45.
            assertEquals(at + "power from strength", t[1] * 64 / 132, t[4]);
            assertTrue(at + "fire skipped the roll, took " + t[5] + " frames", t[5] < 20);
        }
        char[] totals = (char[]) host.get("playerTotals");
        byte[][] pins = (byte[][]) host.get("rollPinCounts");
        assertEquals("player's total", bowlingScore(pins[0]), totals[0]);
        assertEquals("computer's total", bowlingScore(pins[1]), totals[1]);
        assertTrue("the computer's pins were counted", totals[1] > 0);
        // Equal only because a default profile starts with no coins.
        assertEquals("coins take the match earnings", host.getInt("earnings"), host.getInt("coins"));
        // Which side wins depends on play, so the ladder is only checked after a loss.
        if (totals[0] <= totals[1]) {
            assertEquals("lost: opponent not beaten", 2, levelRatings()[1]);
            assertEquals("lost: next level still shut", 0, levelRatings()[3]);
        }

        host.waitFrames(3);
        BufferedImage f = host.frame();
        String opponent = text(158 + 1);
        // Row 220 is split into four columns: name, total, opponent's name, opponent's total. Each
        // glyph block or digit is one run of its colour.
        assertEquals("player's name", glyphCount(playerNames()[0]), runs(f, 220, 0, 89, 0xffffff));
        assertEquals("player's total", String.valueOf((int) totals[0]).length(), runs(f, 220, 89, 140, 0xffe000));
        assertEquals("opponent's name", glyphCount(opponent), runs(f, 220, 140, 190, 0xffffff));
        assertEquals("opponent's total", String.valueOf((int) totals[1]).length(), runs(f, 220, 190, 240, 0xffe000));

        key(GameHost.FIRE);
        waitState(51);
        host.assertNoErrors();
    }

    /* Strike bet: offered at the start of a frame when the draw says so, declined once, then
       accepted; the roll settles it into the match earnings, its page shows, and the earnings
       reach the coins when the match ends. */
    @Test
    public void strikeBetIsOfferedDeclinedAcceptedAndSettled() throws Exception {
        createDefaultProfile();
        waitLadderIdle();
        // The stake is 2500, and the total is kept high enough that the bet offer is not ruled out
        // by coins.
        host.set("coins", 10000);                    // enough for any bet
        key(GameHost.FIRE);
        host.waitUntil("match", () -> state() >= 64);

        playToFrameStartWithOffer(2);
        assertEquals("strike bet", 1, host.getInt("betType"));
        assertEquals("no is preselected", 1, host.getInt("selectedItem"));
        key(GameHost.FIRE);                          // decline
        assertEquals(-1, host.getInt("betState"));
        assertEquals(-1, host.getInt("betType"));
        int earnings = host.getInt("earnings");
        play(() -> state() == 84 && host.getInt("playerIndex") == 0);
        // Even after a decline, the roll's own winnings still reach the earnings.
        assertEquals("a declined bet is not settled", earnings + host.getInt("rollWinnings"), host.getInt("earnings"));
        assertEquals(-1, host.getInt("betResult"));

        playToFrameStartWithOffer(4);
        key(GameHost.UP);
        assertEquals(0, host.getInt("selectedItem"));
        key(GameHost.FIRE);                          // accept
        assertEquals(0, host.getInt("betState"));
        earnings = host.getInt("earnings");
        play(() -> state() == 84 && host.getInt("playerIndex") == 0);
        int result = host.getInt("betResult");
        // A strike is the only win: scoreGain of 10 on this ball.
        assertEquals("won only on a strike", host.getInt("scoreGain") == 10 ? 1 : 0, result);
        assertEquals("bet of 2500 settled", earnings + host.getInt("rollWinnings") + (result == 1 ? 2500 : -2500),
                host.getInt("earnings"));
        earnings = host.getInt("earnings");

        // its page comes before the next throw of either side
        play(() -> state() == 67 && ints("stateVars")[3] == 4 || state() == 65 && ints("stateVars")[1] == 0
                && host.getInt("playerIndex") == 1);
        // Waits for the page to finish drawing before pixels are read.
        host.waitFrames(3);
        assertEquals("the page shows the stake", glyphCount("$2500"), runs(host.frame(), 178, 141, 240, 0xffe000));
        key(GameHost.FIRE);
        play(() -> host.getInt("betState") == -127);

        play(() -> state() == 67 && ints("stateVars")[3] == 0 && host.getInt("playerIndex") == 0);
        winAtOnce();
        assertEquals("earnings with the bet reach the coins", 10000 + host.getInt("earnings"), host.getInt("coins"));
        // The 8000 first-win prize is added on top of the settled bet.
        assertEquals(earnings + 8000, host.getInt("earnings"));   // plus the first-win prize
        host.assertNoErrors();
    }

    /* The computer's strength, aim and hook stay within its skill: skill 4 at level 9. */
    @Test
    public void computerThrowsStayWithinItsSkill() throws Exception {
        createDefaultProfile();
        waitLadderIdle();
        setProgress(0, 4, 2, 4, 2, 4, 2, 4, 2, 1);   // all opponents open up to level 9
        // Exactly level 9's entry fee, so the match starts with no coins left.
        host.set("coins", 50000);                    // its entry fee
        host.hold(GameHost.UP, 130);
        waitLadderIdle();
        assertEquals(9, level());
        key(GameHost.FIRE);
        host.waitUntil("match", () -> state() >= 64);
        assertEquals("last opponent", 5, ints("playerCharacters")[1]);
        assertEquals("skill", 4, host.getInt("cpuSkill"));

        play(() -> cpuThrows.size() >= 4);
        for (int[] t : cpuThrows) {
            String at = "computer roll " + t[0] + ": ";
            assertTrue(at + "strength " + t[1], t[1] >= 72 && t[1] < 89);
            assertTrue(at + "aim " + t[2], t[2] >= -21 && t[2] < 21);
            // A nonzero hook appears only on even roll slots.
            assertTrue(at + "hook " + t[3], Math.abs(t[3]) <= 3 && (t[0] % 2 == 0 || t[3] == 0));
            assertEquals(at + "power from strength", t[1] * 64 / 132, t[4]);
        }
        host.assertNoErrors();
    }

    /* The prize is paid on the first win over an opponent only; the win opens the next levels. */
    @Test
    public void prizeIsPaidOnlyOnTheFirstWin() throws Exception {
        createDefaultProfile();
        waitLadderIdle();
        key(GameHost.FIRE);
        play(() -> state() == 67 && ints("stateVars")[3] == 0);
        winAtOnce();
        assertEquals("first prize", 8000, host.getInt("coins"));
        // stateVars[8] is 0 when the prize line is shown and 1 when it is not, as on the second
        // win.
        assertEquals(0, ints("stateVars")[8]);          // the prize line is shown
        assertEquals("opponent beaten", 4, levelRatings()[1]);
        assertEquals("next challenge open", 2, levelRatings()[2]);
        assertEquals("next opponent open", 1, levelRatings()[3]);
        byte[] rec = savedRecord();
        assertEquals(8000, coinsIn(rec));
        assertEquals(4, rec[123 + 1]);
        assertEquals(1, rec[123 + 3]);

        key(GameHost.FIRE);
        waitState(51);
        waitLadderIdle();
        // Held down long enough to reach level 1; the ladder does not scroll to level 0.
        host.hold(GameHost.DOWN, 40);
        waitLadderIdle();
        assertEquals(1, level());
        key(GameHost.FIRE);
        play(() -> state() == 67 && ints("stateVars")[3] == 0);
        winAtOnce();
        assertEquals("no second prize", 8000, host.getInt("coins"));
        assertEquals(1, ints("stateVars")[8]);
        assertEquals(4, levelRatings()[1]);
        host.assertNoErrors();
    }

    /* Taps: character boxes, the ladder's up and down strips and middle band, the back corner and
       the confirmation rows, as handlePointer maps them. */
    @Test
    public void tapsOnCareerScreensActAsMapped() throws Exception {
        openCareer();
        waitState(36);
        // The first tap on a box only selects it; a second tap on the same box confirms.
        touch(150, 100);                             // second box: selects it
        assertEquals(1, ints("playerCharacters")[0]);
        assertEquals(36, state());
        touch(150, 100);                             // again: confirms
        waitState(39);
        key(GameHost.FIRE);
        waitState(51);
        waitLadderIdle();
        setProgress(0, 4, 2, 1);

        touch(120, 100);                             // up strip
        waitLadderIdle();
        assertEquals(2, level());
        touch(120, 100);
        waitLadderIdle();
        assertEquals(3, level());
        // A tap past the last open level leaves the ladder where it is.
        touch(120, 100);                             // level 4 is shut
        waitLadderIdle();
        assertEquals(3, level());
        touch(120, 205);                             // down strip
        waitLadderIdle();
        touch(120, 205);
        waitLadderIdle();
        assertEquals(1, level());

        touch(225, 290);                             // back corner
        waitState(33);
        assertEquals("no preselected", 1, host.getInt("selectedItem"));
        touch(120, 149);                             // yes row: selects it
        assertEquals(0, host.getInt("selectedItem"));
        touch(120, 169);                             // no row: selects it
        assertEquals(1, host.getInt("selectedItem"));
        touch(120, 169);                             // again: confirms no
        waitState(51);
        waitLadderIdle();
        // Coming back from the confirmation rebuilds the ladder beside the furthest open level,
        // not where it was left.
        assertEquals("the ladder is rebuilt beside the furthest level", 2, level());
        touch(120, 205);
        waitLadderIdle();
        assertEquals(1, level());

        touch(120, 150);                             // middle band: plays the level
        host.waitUntil("match", () -> state() >= 56);
        assertEquals(9, host.getInt("gameMode"));
        // The level 1 opponent depends on the player's character: 0 here, 1 with the default
        // character.
        assertEquals("opponent of a player with the second character", 0, ints("playerCharacters")[1]);
        host.assertNoErrors();
    }

    // --- helpers ---

    /* A key pressed and released, then two frames for the game to see it. */
    private void key(int code) {
        host.press(code);
        host.waitFrames(2);
    }

    /*
     * Plays on by keys until stop holds: the player's throws by fire (gauge and arrow take the key
     * held; the gauge is let run past full, which throws the ball wide into the gutter, the quickest
     * throw; fire then skips the rest of it), pages and results by fire, the computer's throws
     * skipped by fire. Each computer throw is kept as {roll, strength, aim target, hook, power,
     * frames from fire to settled}.
     */
    private void play(BooleanSupplier stop) {
        // The wall-clock limit covers the whole loop; each step's waits use their own timeout.
        long end = System.currentTimeMillis() + 150000;
        while (!stop.getAsBoolean()) {
            assertTrue("match went on too long", System.currentTimeMillis() < end);
            int s = state();
            int[] v = ints("stateVars");
            // Frame intro, idle aiming and result pages all advance on fire.
            if (s == 65 || s == 67 && v[3] == 0 || s == 84) {
                key(GameHost.FIRE);
            } else if (s == 69 && v[0] >= 136 || s == 71) {
                // The gauge is let run to 136 or more before locking, which throws wide into the
                // gutter. Any arrow state is locked at once.
                host.hold(GameHost.FIRE, 2);
                host.waitFrames(1);
            } else if (s == 73 && v[9] == 1 || s == 82) {
                key(GameHost.FIRE);                  // out of the gutter, past the ball's drop
            } else if (s >= 75 && s <= 78 && (cpuThrows.isEmpty()
                    || cpuThrows.get(cpuThrows.size() - 1)[0] != host.getInt("rollIndex"))) {
                // States 75 to 78 last several loop turns; the check on the last roll recorded
                // keeps one entry per computer roll.
                int[] t = {host.getInt("rollIndex"), v[3], v[1], v[2], host.getInt("power"), 0};
                int start = host.frameCount();
                host.press(GameHost.FIRE);
                // Settled means it has reached the result states (83 and up) or left for states
                // below 74.
                host.waitUntil("computer roll settled", () -> state() >= 83 || state() < 74);
                t[5] = host.frameCount() - start;
                cpuThrows.add(t);
            } else {
                host.waitFrames(1);
            }
        }
    }

    /*
     * Plays to the start of the player's frame whose first roll is the given slot, with the draw
     * set to offer the strike bet there (a player meets it by playing on); stops on its page.
     */
    private void playToFrameStartWithOffer(int roll) throws Exception {
        // Both players' next slot equals roll, so frame roll/2 is about to start for the player
        // while the computer's result page is up.
        play(() -> state() == 84 && host.getInt("playerIndex") == 1
                && ints("nextRollSlots")[1] == roll && ints("nextRollSlots")[0] == roll);
        // Searches for the first seed whose first draw is above 85 and whose second is below 75.
        // Because of ||, the second draw is taken only when the first is above 85.
        long seed = 0;
        for (Random r = new Random(seed); r.nextInt(100) <= 85 || r.nextInt(100) >= 75;
                r = new Random(++seed)) {
            // a draw above 85 makes the offer, then one below 75 makes it the strike bet
        }
        ((Random) host.get("GloftMNBO.rng")).setSeed(seed);
        // The seed works only if the offer's two draws are the next ones from that generator after
        // setSeed; this fire starts the frame that makes them.
        key(GameHost.FIRE);
        host.waitUntil("frame intro", () -> state() == 65);
        assertEquals(roll, host.getInt("rollIndex"));
        assertEquals("offer made", 0, host.getInt("betState"));
        key(GameHost.FIRE);                          // past the player's banner
        // stateVars[1] of 1 is the offer page, after the player's banner.
        host.waitUntil("offer page", () -> ints("stateVars")[1] == 1);
    }

    /* The hidden key sequence 7, 5, 3, 5 while aiming wins the match at once. */
    private void winAtOnce() {
        // The keys are 7, fire, 3, fire while aiming.
        key('7');
        key(GameHost.FIRE);
        key('3');
        key(GameHost.FIRE);
        waitState(86);
    }

    /* Ten-pin total from the roll slots: two per frame, the tenth frame at 18, 20 and 22. */
    private static int bowlingScore(byte[] slots) {
        List<Integer> rolls = new ArrayList<>();
        int[] frameStart = new int[10];
        // In frames 1 to 9, a strike uses only slot 2f; otherwise slot 2f + 1 is the second ball.
        for (int f = 0; f < 9; f++) {
            frameStart[f] = rolls.size();
            rolls.add((int) slots[2 * f]);
            if (slots[2 * f] != 10) {
                rolls.add((int) slots[2 * f + 1]);
            }
        }
        frameStart[9] = rolls.size();
        // All three tenth-frame slots are added, so a ball not thrown must read 0.
        rolls.add((int) slots[18]);
        rolls.add((int) slots[20]);
        rolls.add((int) slots[22]);
        int total = 0;
        // Bonuses for frames 8 and 9 come from the next rolls, which may be tenth-frame balls. A
        // strike in frame 9 followed by 10 and 10 scores 30.
        for (int f = 0; f < 9; f++) {
            int i = frameStart[f];
            if (rolls.get(i) == 10) {
                total += 10 + rolls.get(i + 1) + rolls.get(i + 2);
            } else if (rolls.get(i) + rolls.get(i + 1) == 10) {
                total += 10 + rolls.get(i + 2);
            } else {
                total += rolls.get(i) + rolls.get(i + 1);
            }
        }
        // The tenth frame has no bonus, only its pins. X X X there adds 30.
        return total + slots[18] + slots[20] + slots[22];
    }

    private int state() {
        return host.getInt("state");
    }

    private void waitState(int s) {
        host.waitUntil("state " + s, () -> state() == s);
    }

    private int[] ints(String field) {
        return (int[]) host.get(field);
    }

    private String[] playerNames() {
        return (String[]) host.get("playerNames");
    }

    /* Main menu -> game modes -> first row. */
    private void openCareer() {
        key(GameHost.DOWN);
        host.waitUntil("game modes row", () -> host.getInt("selectedItem") == 1);
        key(GameHost.FIRE);
        waitState(48);
        key(GameHost.FIRE);
    }

    /* A touch that stays down for a few frames, as a finger does. */
    private void touch(int x, int y) {
        host.displayAccess().pointerPressed(x, y);
        host.sync();
        host.waitFrames(3);
        host.displayAccess().pointerReleased(x, y);
        host.sync();
        host.waitFrames(2);
    }

    private int level() {
        return ints("stateVars")[4];
    }

    private void waitLadderIdle() {
        host.waitUntil("ladder at rest", () -> {
            int[] v = ints("stateVars");
            // At rest means no step running, the scroll offset on a multiple of 52, and no message
            // (stateVars[6] negative).
            return state() == 51 && v[3] == 0 && v[2] % 52 == 0 && v[6] < 0;
        });
        host.waitFrames(2);
    }

    private void createDefaultProfile() {
        openCareer();
        waitState(36);
        key(GameHost.FIRE);
        waitState(39);
        key(GameHost.FIRE);
        waitState(51);
    }

    private void setProgress(int... levels) {
        byte[] b = levelRatings();
        // All other levels are cleared first, so only the levels given are open.
        Arrays.fill(b, (byte) 0);
        for (int i = 0; i < levels.length; i++) {
            b[i] = (byte) levels[i];
        }
    }

    private String text(int id) {
        return new String(((byte[][]) host.get("texts"))[id], StandardCharsets.ISO_8859_1);
    }

    /* Characters drawn for a text: the placeholder font draws each one as a block, spaces as gaps. */
    private static int glyphCount(String text) {
        // Spaces draw nothing, so they do not count.
        return text.replace(" ", "").length();
    }

    /* Runs of one colour along a pixel row. */
    private static int runs(BufferedImage f, int y, int x0, int x1, int rgb) {
        int n = 0;
        boolean in = false;
        for (int x = x0; x < x1; x++) {
            // Only the low 24 bits are compared; alpha is ignored.
            boolean on = (f.getRGB(x, y) & 0xffffff) == rgb;
            if (on && !in) {
                n++;
            }
            in = on;
        }
        return n;
    }

    private byte[] levelRatings() {
        return (byte[]) host.get("levelRatings");
    }

    private byte[] unlockStates() {
        return (byte[]) host.get("unlockStates");
    }

    private static int coinsIn(byte[] rec) {
        // Big-endian in bytes 142 to 145. 20000 is stored as 0, 0, 78, 32.
        return (rec[142] & 0xff) << 24 | (rec[143] & 0xff) << 16 | (rec[144] & 0xff) << 8 | rec[145] & 0xff;
    }

    private static int unlockIn(byte[] rec, int i) {
        // Little-endian 24 bits in bytes 146 to 148, two bits per item.
        int packed = rec[146] & 0xff | (rec[147] & 0xff) << 8 | (rec[148] & 0xff) << 16;
        // Item 7 is bits 14 and 15, so a value of 2 there means bit 15 is set.
        return packed >> i * 2 & 3;
    }

    private static byte[] savedRecord() throws Exception {
        // false: the store is not created, so the game must already have saved.
        RecordStore rs = RecordStore.openRecordStore("Midnight Bowling", false);
        try {
            // Only the first record the enumeration returns is read.
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            return rs.getRecord(e.nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }
}
