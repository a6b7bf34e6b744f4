import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/*
 * Match mode: main menu, game modes, second row (opened by bit 0x1000 of the saved progress,
 * which a player earns by playing a quick or career game to its tenth frame). Against the CPU, or two to four
 * players on one phone, ten frames, then the winner (or tie) page and the scorecards.
 * One game runs per class: every test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchModeTest {

    /**
     * BACK is the right soft key, which leaves the menu pages.
     */
    private static final int UP = GameHost.UP, DOWN = GameHost.DOWN, LEFT = GameHost.LEFT,
            RIGHT = GameHost.RIGHT, FIRE = GameHost.FIRE, BACK = GameHost.RIGHT_SOFT;

    private static GameHost host;

    @BeforeClass
    public static void toMainMenu() {
        // Shared by all waits of the class; one game plays many frames per test.
        GameHost.timeoutMillis = 20000;
        try {
            host = new GameHost().start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        host.waitUntil("language list", () -> state() == 8);
        key(FIRE);
        host.waitUntil("sound prompt", () -> state() == 11);
        key(FIRE);
        host.waitUntil("main menu", () -> state() == 14);
        // saved progress: the match row of the game modes menu is open
        host.set("achievementBits", (short) 0x1000);
    }

    /** A test that stopped halfway leaves the next one on the main menu: results, pause menu, quit. */
    @Before
    public void backToMainMenu() {
        // Bounded at 30 seconds, so that a stuck screen ends in the failure of mainMenu() and not
        // in a hang.
        long end = System.currentTimeMillis() + 30000;
        while (state() != 14 && System.currentTimeMillis() < end) {
            int s = state();
            // Results (86) and 34 go on with FIRE; pause menu (88) moves to row 5 and quits; the
            // yes/no page (33) moves to yes and confirms; play (56 to 85) opens the pause menu;
            // menu pages (35 to 55) go back.
            if (s == 86 || s == 34) {
                key(FIRE);
            } else if (s == 88) {
                key(host.getInt("selectedItem") == 5 ? FIRE : DOWN);   // row 5 quits
            } else if (s == 33) {
                key(host.getInt("selectedItem") == 0 ? FIRE : UP);     // yes
            } else if (s >= 56 && s < 86) {
                key(GameHost.LEFT_SOFT);
            } else if (s >= 35 && s <= 55) {
                key(BACK);
            } else {
                host.waitFrames(1);
            }
        }
        // Also closes any achievement pop-ups, even when the loop found the main menu at once.
        mainMenu();
    }

    // --- one game against the CPU, by keys ---

    @Test
    public void a_gameAgainstCpuReachesResultsWithWinner() {
        Object[] topTen = openMatchMenu(0);
        assertEquals("against the CPU: mode 2, no extra players", 2, host.getInt("gameMode"));

        // the player picks from the two portraits
        assertEquals(36, state());
        key(RIGHT);
        assertEquals(1, character(0));
        key(FIRE);
        host.waitUntil("name entry", () -> state() == 39);
        // Keyboard cell of letter k: x = 28 + 15 * (k % 13), y = 178 + 25 * (k / 13). E (k 4) is
        // at (88, 178) and Q (k 16) at (73, 203).
        touch(28 + 15 * 4, 178);   // E
        touch(28 + 15 * 3, 203);   // Q
        key(FIRE);

        // the opponent, from the grid: starts next to the player's pick, the taken one is skipped
        host.waitUntil("opponent choice", () -> state() == 36 && host.getInt("playerIndex") == 1);
        assertEquals("EQ", playerNames()[0]);
        // The player took portrait 1, so the opponent starts on 2; LEFT then skips 1 and lands on
        // 0.
        assertEquals(2, character(1));
        key(LEFT);
        assertEquals("portrait 1 is taken", 0, character(1));
        key(DOWN);
        assertEquals(3, character(1));
        key(FIRE);

        // CPU difficulty: three rows, wrapping; back returns to the opponent choice
        host.waitUntil("difficulty", () -> state() == 42);
        // Middle row first; two UPs go 1, 0, then wrap to 2.
        assertEquals(1, host.getInt("selectedItem"));
        key(BACK);
        host.waitUntil("opponent choice again", () -> state() == 36 && host.getInt("playerIndex") == 1);
        key(FIRE);
        host.waitUntil("difficulty", () -> state() == 42);
        key(UP);
        key(UP);
        assertEquals("up from the first row wraps to the last", 2, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("game", () -> state() >= 56);
        // Difficulty row 2 gives skill 4, and row 1 (test c) gives 2.
        assertEquals("hard", 4, host.getInt("cpuSkill"));

        // FIRE skips the pan of the CPU's aim: its ball is set down where the aim ends
        int[] setDown = new int[2];
        // Counts every frame in state 77, and separately the frames where a skipped CPU ball is
        // not at the negated aim.
        host.onFrame = () -> {
            if (state() == 77) {
                setDown[0]++;
                boolean skipped = (Boolean) host.get("cpuTurnSkipped");
                // The aim is counted where a skipped CPU ball should be set down, with
                // positions[0] the negative of it; any other position counts as a miss.
                setDown[1] += skipped && ((int[]) host.get("positions"))[0] != -host.getInt("aim") ? 1 : 0;
            }
        };
        List<int[]> rolls = playToResults(-1);
        host.onFrame = null;
        assertTrue(setDown[0] >= 10);
        assertEquals("skipped CPU balls set down away from the aim", 0, setDown[1]);
        int cpuRolls = 0;
        for (int[] r : rolls) {
            if (r[0] == 1) {
                cpuRolls++;
                // hard CPU: strength 72..88 of 132, power (s << 6) / 132
                assertTrue("CPU power " + r[2], r[2] >= (72 << 6) / 132 && r[2] <= (88 << 6) / 132);
            }
        }
        assertTrue("the CPU threw " + cpuRolls + " times", cpuRolls >= 10);
        assertFrames(rolls, 2);

        int[] score = scores(2);
        // stateVar(6) is the winner's index. A tie goes to the CPU (1), and stateVar(7) counts the
        // players on the best score.
        assertEquals("player wins only with the higher score", score[0] > score[1] ? 0 : 1, stateVar(6));
        assertEquals(score[0] == score[1] ? 2 : 1, stateVar(7));
        scorecardsAndBack(2);
        // only the player's score goes to the top ten, not the CPU's
        assertTopTen(topTen, new int[] {score[0]}, new String[] {"EQ"});
        host.assertNoErrors();
    }

    // --- a three-player game, by keys ---

    @Test
    public void b_threePlayerGameTakesTurnsAndReachesResults() {
        Object[] topTen = openMatchMenu(2);
        // Bits from 3 hold the count of extra players: 2 | 2 << 3 = 18. Four players in test d
        // give 2 | 3 << 3 = 26.
        assertEquals("three players: two extra", 2 | 2 << 3, host.getInt("gameMode"));

        // player 1 (index 0): grid, portrait 1, name A
        assertEquals(0, character(0));
        key(RIGHT);
        key(FIRE);
        nameEntry("A");
        // player 2: the lowest free portrait first, the taken one skipped
        host.waitUntil("player 2 grid", () -> state() == 36 && host.getInt("playerIndex") == 1);
        // Player 1 holds portrait 1, so player 2 starts on the lowest free one, 0, and RIGHT skips
        // over 1 to 2.
        assertEquals(0, character(1));
        key(RIGHT);
        assertEquals(2, character(1));
        // back returns to player 1, whose name is cleared
        key(BACK);
        host.waitUntil("player 1 again", () -> state() == 36 && host.getInt("playerIndex") == 0);
        // Going back clears the name but keeps the portrait, so FIRE on 292 confirms portrait 1
        // again.
        assertNull(playerNames()[0]);
        assertEquals(1, character(0));
        key(FIRE);
        nameEntry("B");
        host.waitUntil("player 2 grid", () -> state() == 36 && host.getInt("playerIndex") == 1);
        key(RIGHT);
        assertEquals(2, character(1));
        key(FIRE);
        nameEntry("C");
        host.waitUntil("player 3 grid", () -> state() == 36 && host.getInt("playerIndex") == 2);
        key(RIGHT);
        assertEquals("portraits 1 and 2 are taken", 3, character(2));
        key(FIRE);
        nameEntry("D");
        host.waitUntil("game", () -> state() >= 56);
        // Slot 3 stays null in a three-player game.
        assertArrayEquals(new String[] {"B", "C", "D", null}, playerNames());

        // player 2 aims its first ball, every other ball goes to the gutter
        List<int[]> rolls = playToResults(1);
        assertFrames(rolls, 3);

        int[] score = scores(3);
        // Strict > keeps the lowest index among equal best scores, the same rule test d checks for
        // the winner.
        int best = 0, tied = 0;
        for (int p = 1; p < 3; p++) {
            best = score[p] > score[best] ? p : best;
        }
        for (int p = 0; p < 3; p++) {
            tied += score[p] == score[best] ? 1 : 0;
        }
        assertEquals("winner for scores " + Arrays.toString(score), best, stateVar(6));
        assertEquals(tied, stateVar(7));
        scorecardsAndBack(3);
        assertTopTen(topTen, score, new String[] {"B", "C", "D"});
        host.assertNoErrors();
    }

    // --- taps ---

    @Test
    public void c_tapsOnMatchScreens() {
        // main menu row 2, then game modes row 2: first tap selects, second confirms
        tap(120, 116);
        // The first tap only selects row 1; the state stays on the main menu.
        assertEquals(14, state());
        assertEquals(1, host.getInt("selectedItem"));
        tap(120, 116);
        host.waitUntil("game modes", () -> state() == 48);
        tap(120, 176);
        tap(120, 176);
        host.waitUntil("match menu", () -> state() == 54);
        // Match rows are 27 px apart: y 148 is row 0 (against the CPU), y 175 row 1.
        tap(120, 175);
        assertEquals(1, host.getInt("selectedItem"));
        tap(120, 148);
        tap(120, 148);
        host.waitUntil("two portraits", () -> state() == 36);
        assertEquals(2, host.getInt("gameMode"));

        tap(150, 100);
        assertEquals(1, character(0));
        tap(150, 100);
        host.waitUntil("name entry", () -> state() == 39);
        // on-screen keyboard: letters, SPC, DEL; the left soft corner confirms
        touch(28, 178);            // A
        // SPC and DEL sit on the row below the letters. Z (k 25) is at (208, 203) and O (k 14) at
        // (43, 203).
        touch(140, 223);           // SPC
        touch(28 + 15 * 12, 203);  // Z
        assertEquals("A Z", playerNames()[0]);
        // DEL removes only the last character: "A Z" becomes "A ".
        touch(195, 223);           // DEL
        assertEquals("A ", playerNames()[0]);
        touch(28 + 15, 203);       // O
        assertEquals("A O", playerNames()[0]);
        // The left soft corner confirms the name.
        tap(10, 285);

        // opponent grid: a taken cell ignores taps, a free one is selected then confirmed
        host.waitUntil("opponent grid", () -> state() == 36 && host.getInt("playerIndex") == 1);
        // Cell 1 is the player's portrait, so this tap leaves the selection on 2.
        tap(120, 100);
        assertEquals("cell 1 is the player's", 2, character(1));
        tap(120, 160);
        assertEquals(4, character(1));
        tap(120, 160);
        host.waitUntil("difficulty", () -> state() == 42);
        // Difficulty rows are 35 px apart: y 205 is row 1 and y 240 row 2.
        tap(120, 240);
        assertEquals(2, host.getInt("selectedItem"));
        tap(120, 205);
        assertEquals(1, host.getInt("selectedItem"));
        tap(120, 205);
        host.waitUntil("game", () -> state() >= 56);
        assertEquals("medium", 2, host.getInt("cpuSkill"));

        // one ball, then (precondition) both players have played their ten frames with equal scores
        roll(-1, new ArrayList<>(), false);
        // Equal totals, 57 each: the tie gives the player no win.
        finishGame(new int[] {24, 24}, new char[] {57, 57});
        assertEquals("a tie is no win for the player", 1, stateVar(6));
        assertEquals(2, stateVar(7));

        // results: any tap turns the page; the arrows scroll the columns; then back to the menu
        tap(120, 240);
        assertEquals(1, stateVar(2));
        int first = stateVar(3);
        tap(63, 150);
        assertEquals("left arrow", first - 1, stateVar(3));
        // Scrolls the columns down to 3, so that one tap on the right arrow lands on 4.
        while (stateVar(3) > 3) {
            tap(63, 150);
        }
        tap(227, 150);
        assertEquals("right arrow", 4, stateVar(3));
        tap(120, 240);
        host.waitUntil("main menu", () -> state() == 14);
        host.assertNoErrors();
    }

    // --- rules: turn order of the tenth frame, the end of the game, tie detection ---

    @Test
    public void d_tenthFrameTurnsAndPartialTie() {
        openMatchMenu(3);
        assertEquals(2 | 3 << 3, host.getInt("gameMode"));
        // Each player is offered the lowest free portrait, which is the player's own index while
        // all confirm at once.
        for (int p = 0; p < 4; p++) {
            final int player = p;
            host.waitUntil("grid " + p, () -> state() == 36 && host.getInt("playerIndex") == player);
            assertEquals("lowest free portrait", p, character(p));
            key(FIRE);
            host.waitUntil("name " + p, () -> state() == 39);
            // FIRE on an empty name keeps the default name.
            key(FIRE);
        }
        host.waitUntil("game", () -> state() >= 56);
        // Default name of the fourth player: text 73 followed by its number, 4.
        assertEquals("a blank name is the default text and the player number",
                text(73) + 4, playerNames()[3]);

        List<int[]> rolls = new ArrayList<>();
        roll(-1, rolls, false);
        // precondition: every player has played nine frames
        System.arraycopy(new int[] {18, 18, 18, 18}, 0, (int[]) host.get("nextRollSlots"), 0, 4);
        key(FIRE);
        rolls.clear();
        for (int i = 0; i < 8; i++) {
            // The eighth ball is not left, so the game waits at its result for finishGame.
            roll(-1, rolls, i < 7);
        }
        // open tenth frames: each player rolls both balls before the next one starts
        int[][] expected = {{0, 18}, {0, 20}, {1, 18}, {1, 20}, {2, 18}, {2, 20}, {3, 18}, {3, 20}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("roll " + i + " player", expected[i][0], rolls.get(i)[0]);
            assertEquals("roll " + i + " slot", expected[i][1], rolls.get(i)[1]);
        }

        // precondition: the totals; two players share the best score
        Object[] topTen = topTen();
        // 120 is the best score twice; the first of them, player 1, is the winner.
        finishGame(null, new char[] {70, 120, 90, 120});
        assertEquals("the first of the tied players", 1, stateVar(6));
        assertEquals(2, stateVar(7));
        key(FIRE);
        host.waitUntil("scorecards", () -> stateVar(2) == 1);
        for (int pair = 1; pair <= 3; pair++) {
            key(DOWN);
            // Four players give three pairs, so the index stops at 2: three DOWNs read 1, 2, 2.
            assertEquals("four players: pairs 0-1, 1-2, 2-3", Math.min(pair, 2), stateVar(4));
        }
        key(FIRE);
        host.waitUntil("main menu", () -> state() == 14);
        assertTopTen(topTen, new int[] {70, 120, 90, 120}, playerNames());
        host.assertNoErrors();
    }

    // --- driving ---

    /** From the main menu to the match menu row (0: CPU, 1-3: two to four players), confirmed. */
    private static Object[] openMatchMenu(int row) {
        Object[] topTen = topTen();
        // Moves toward row 1 from either side, so this works from any row of the main menu.
        while (host.getInt("selectedItem") != 1) {
            key(host.getInt("selectedItem") > 1 ? UP : DOWN);
        }
        key(FIRE);
        host.waitUntil("game modes", () -> state() == 48);
        // The match row, open only with bit 0x1000 set in toMainMenu.
        key(DOWN);
        key(FIRE);
        host.waitUntil("match menu", () -> state() == 54);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        host.waitUntil("first portrait choice", () -> state() == 36);
        return topTen;
    }

    private static void nameEntry(String letter) {
        host.waitUntil("name entry", () -> state() == 39);
        // Same grid as the keyboard: 13 letters per row, 15 px across and 25 px down. C (k 2) is
        // at (58, 178).
        int k = letter.charAt(0) - 'A';
        touch(28 + 15 * (k % 13), 178 + 25 * (k / 13));
        key(FIRE);
    }

    /** Waits for the main menu and closes its pop-ups (achievements after a game). */
    private static void mainMenu() {
        host.waitUntil("main menu", () -> state() == 14);
        // FIRE as long as pop-up pages remain by these two counters; with none, nothing is
        // pressed.
        while (stateVar(2) > 0 && stateVar(3) < stateVar(2)) {
            key(FIRE);
        }
    }

    /** Plays until the results; aimedPlayer throws its first ball at the pins. */
    private static List<int[]> playToResults(int aimedPlayer) {
        List<int[]> rolls = new ArrayList<>();
        while (state() != 86) {
            roll(aimedPlayer, rolls, true);
        }
        return rolls;
    }

    /**
     * One ball. The player's: FIRE through the page and the aim, then the gauge past its top
     * (the ball runs into the gutter, FIRE ends it) or, when aimed, two thirds power and a
     * straight arrow. The CPU's: FIRE skips its animation. Records {player, slot, power} at the
     * result and, when leave is set, goes on with FIRE.
     */
    private static void roll(int aimedPlayer, List<int[]> rolls, boolean leave) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            int s = state();
            boolean aimed = host.getInt("playerIndex") == aimedPlayer && host.getInt("rollIndex") == 0;
            // Banners, aim, offers and the pause menu all move on with FIRE.
            if (s == 61 || s == 65 || s == 67 || s == 76 || s == 78 || s == 80 || s == 88) {
                fireUntilLeft(s);
            } else if (s == 69) {
                host.waitUntil("gauge", () -> state() != 69
                        || stateVar(2) > 0 && stateVar(0) >= (aimed ? 80 : 128));
                host.hold(FIRE, 1);
                host.waitUntil("thrown", () -> state() != 69);
            } else if (s == 71) {
                // Released only while stateVar(2) is between 26 and 36, which the method comment
                // calls a straight arrow.
                host.waitUntil("arrow", () -> state() != 71 || stateVar(13) == 1 && stateVar(2) >= 26 && stateVar(2) <= 36);
                host.hold(FIRE, 1);
                host.waitUntil("thrown", () -> state() != 71);
            } else if (s == 73 && stateVar(9) == 1 || s == 82 && (((int[]) host.get("objectStates"))[0] >> 8 & 0xff) == 3) {
                fireUntilLeft(s);
            } else if (s == 84) {
                rolls.add(new int[] {host.getInt("playerIndex"), host.getInt("rollIndex"), host.getInt("power")});
                if (!leave) {
                    return;
                }
                host.press(FIRE);
                host.waitUntil("next roll", () -> state() != 84);
                return;
            } else if (s == 85 || s == 86) {
                host.waitUntil("results", () -> state() == 86);
                return;
            } else {
                host.waitFrames(1);
            }
        }
        throw new AssertionError("roll did not end, state " + state());
    }

    /** FIRE, then up to six frames for the game to leave state s. */
    private static void fireUntilLeft(int s) {
        host.press(FIRE);
        // Six frames at most, so that a FIRE the game ignores does not stall the caller's loop,
        // which sees the same state again and retries.
        int end = host.frameCount() + 6;
        while (state() == s && host.frameCount() < end) {
            host.waitFrames(1);
        }
    }

    /** At a roll's result: sets the players' rolls done and their totals, then on to the results. */
    private static void finishGame(int[] handSizes, char[] totals) {
        if (handSizes != null) {
            int[] h = (int[]) host.get("nextRollSlots");
            System.arraycopy(handSizes, 0, h, 0, handSizes.length);
        }
        // Totals are kept as chars; the char[] values go straight into the game's array.
        System.arraycopy(totals, 0, (char[]) host.get("playerTotals"), 0, totals.length);
        key(FIRE);
        host.waitUntil("results", () -> state() == 86);
        // Two frames for the results page to settle before its page index is read.
        host.waitFrames(2);
        assertEquals("winner page first", 0, stateVar(2));
    }

    /** Each player's balls in frame order, players taking frames in turn. */
    private static void assertFrames(List<int[]> rolls, int players) {
        List<Integer> turns = new ArrayList<>();
        for (int[] r : rolls) {
            // Consecutive balls of one player form one turn, so a tenth frame with bonus balls is
            // still one turn.
            if (turns.isEmpty() || turns.get(turns.size() - 1) != r[0]) {
                turns.add(r[0]);
            }
        }
        assertEquals("ten turns each", 10 * players, turns.size());
        int turn = 0, last = -1;
        for (int[] r : rolls) {
            turn += last >= 0 && last != r[0] ? 1 : 0;
            last = r[0];
            assertEquals("player of turn " + turn, turn % players, r[0]);
            // Frame is slot / 2, capped at 9, so every slot of the tenth frame counts as frame ten
            // (slot 20 gives 10, capped to 9).
            assertEquals("frame of turn " + turn, turn / players, Math.min(9, r[1] / 2));
        }
    }

    /** Winner page, then the scorecards: columns by left/right, pairs by up/down; FIRE ends. */
    private static void scorecardsAndBack(int players) {
        key(FIRE);
        host.waitUntil("scorecards", () -> stateVar(2) == 1);
        // The scorecards open on the last frames; fourteen steps left reach column 0 from there.
        assertTrue("the last frames first", stateVar(3) >= 5);
        host.hold(LEFT, 14);
        assertEquals(0, stateVar(3));
        host.hold(RIGHT, 2);
        assertTrue(stateVar(3) > 0 && stateVar(3) < 5);
        host.hold(RIGHT, 12);
        // Columns run from 0 to 5 and stop there; further RIGHT steps have no effect.
        assertEquals("columns stop at frame 6", 5, stateVar(3));
        key(DOWN);
        // Two players have only pair 0. Three have pairs 0 and 1, and DOWN stops at 1.
        assertEquals(players > 2 ? 1 : 0, stateVar(4));
        key(DOWN);
        assertEquals(players > 2 ? 1 : 0, stateVar(4));
        key(UP);
        assertEquals(0, stateVar(4));
        key(FIRE);
        host.waitUntil("main menu", () -> state() == 14);
    }

    /** The top ten after the game: each score, in player order, goes above any equal one. */
    private static void assertTopTen(Object[] before, int[] score, String[] name) {
        List<Integer> scores = new ArrayList<>();
        List<String> names = new ArrayList<>(Arrays.asList((String[]) before[1]));
        for (int v : (int[]) before[0]) {
            scores.add(v);
        }
        for (int p = 0; p < score.length; p++) {
            int rank = 0;
            // Inserts before the first entry that is not higher, so a score goes above equal ones,
            // later players above earlier ones. rank stops at 10, since only the first ten are
            // compared.
            while (rank < 10 && scores.get(rank) > score[p]) {
                rank++;
            }
            scores.add(rank, score[p]);
            names.add(rank, name[p]);
        }
        int[] expected = new int[10];
        for (int i = 0; i < 10; i++) {
            expected[i] = scores.get(i);
        }
        assertArrayEquals(expected, (int[]) host.get("highScores"));
        assertArrayEquals(names.subList(0, 10).toArray(), (String[]) host.get("highScoreNames"));
    }

    private static Object[] topTen() {
        // Cloned, so that the game's later writes do not change the snapshot.
        return new Object[] {((int[]) host.get("highScores")).clone(), ((String[]) host.get("highScoreNames")).clone()};
    }

    // --- reading the game ---

    private static int state() {
        return host.getInt("state");
    }

    private static int stateVar(int i) {
        return ((int[]) host.get("stateVars"))[i];
    }

    private static int character(int player) {
        return ((int[]) host.get("playerCharacters"))[player];
    }

    private static String[] playerNames() {
        // A copy, so assertions compare against the names as they were at that moment.
        return ((String[]) host.get("playerNames")).clone();
    }

    private static int[] scores(int players) {
        // Totals are stored as chars and widened here to ints.
        char[] c = (char[]) host.get("playerTotals");
        int[] s = new int[players];
        for (int p = 0; p < players; p++) {
            s[p] = c[p];
        }
        return s;
    }

    private static String text(int id) {
        // ISO-8859-1 maps each byte to exactly one char.
        return new String(((byte[][]) host.get("texts"))[id], StandardCharsets.ISO_8859_1);
    }

    private static void key(int code) {
        host.press(code);
        host.waitFrames(2);
    }

    private static void tap(int x, int y) {
        host.tap(x, y);
        host.waitFrames(2);
    }

    /** A finger on the screen for two frames: screens that test the press while painting see it. */
    private static void touch(int x, int y) {
        // Two frames held down, so that screens reading the press while they paint see it; sync
        // lets each event reach the game before frames are counted.
        host.displayAccess().pointerPressed(x, y);
        host.sync();
        host.waitFrames(2);
        host.displayAccess().pointerReleased(x, y);
        host.sync();
        host.waitFrames(1);
    }
}
