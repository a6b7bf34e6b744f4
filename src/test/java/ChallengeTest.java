import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The challenges of the game modes menu (third row). Each is unlocked by a coin threshold
 * (20000, 50000, 100000, 250000, 500000) and has two bits in achievementBits: 0 locked, 1 new,
 * 2 seen, 3 completed. A challenge plays five stages; a stage is won when every pin of its goal
 * falls; a lost stage offers retry or quit.
 */
public class ChallengeTest {

    private GameHost host;
    private Bowler p;

    /**
     * Two bits per challenge, challenge n at bits 2n and 2n+1; for 0b1001 challenge 0 reads 1
     * (new) and challenge 1 reads 2 (seen).
     */
    private int bits(int challenge) {
        return host.getInt("achievementBits") >> challenge * 2 & 3;
    }

    /**
     * Precondition: the main menu cursor is on row 0. One DOWN reaches game modes, two more reach
     * its third row, the challenges.
     */
    private void openList() {
        p.key(GameHost.DOWN);
        p.key(GameHost.FIRE);
        p.await("game modes", 48);
        p.key(GameHost.DOWN);
        p.key(GameHost.DOWN);
        p.key(GameHost.FIRE);
        p.await("challenge list", 45);
        // the list's first frame, whose drawing loads the hint, has ended
        p.waitFrame();
    }

    /**
     * Only for an unlocked challenge: FIRE does not open a locked one (the list stays at state
     * 45), so the aim is never reached.
     */
    private void pick(int challenge) {
        while (host.getInt("selectedItem") != challenge) {
            p.key(GameHost.DOWN);
        }
        p.key(GameHost.FIRE);
        p.toAim();
    }

    /** Wins the last stage; precondition: the first four won (stage counter at the last). */
    private void winLastStage() {
        // Each try sets the stage counter to 4, the fifth of stages 0 to 4, because a retry
        // restarts the run at stage 0. The assert allows three tries and fails on the fourth.
        for (int tries = 0; ; tries++) {
            assertTrue("the last stage is won within three tries", tries < 3);
            ((int[]) host.get("nextRollSlots"))[0] = 8;
            host.set("rollIndex", 8);
            host.set("frameNumber", 4);
            p.rollAtPins();
            p.await("stage result", 84);
            boolean won = host.getInt("outcome") == 1;
            p.key(GameHost.FIRE);
            p.await("challenge result", 86);
            if (won) {
                return;
            }
            // After a loss the result screen offers retry first, so FIRE retries.
            p.key(GameHost.FIRE);
            p.toAim();
        }
    }

    /*
     * By keys: challenge 1 (unlocked by the coins) picked from the list, its first stage won,
     * the coach's page, the second stage lost with a gutter ball, the retry-or-quit screen, quit
     * back to the list where it now shows as seen.
     */
    @Test
    public void challengePlayedStageByStageToItsResultScreen() throws Exception {
        host = new GameHost().start();
        p = new Bowler(host).toMainMenu(false, 50000);
        // 50000 passes both the 20000 and the 50000 threshold, one pop-up each.
        assertEquals("thresholds 20000 and 50000 reached: two pop-ups", 2, p.stateVar(2));
        // Masked to the ten bits of the five challenges; 0b0101 puts challenges 0 and 1 both at 1
        // (new).
        assertEquals("challenges 0 and 1 new", 0b0101, host.getInt("achievementBits") & 0x3ff);
        p.dismissPopups();
        openList();
        pick(1);
        // Opening a challenge moves it from new to seen.
        assertEquals("challenge 1 seen", 2, bits(1));
        assertEquals("challenge mode, challenge 1", 0x103, host.getInt("gameMode") & 0xfff);

        // first of five stages: two pins to clear with one ball; a miss offers a retry
        for (int tries = 0; ; tries++) {
            assertEquals(0, host.getInt("frameNumber"));
            int goal = host.getInt("pinMask");
            // Both goals have two bits set (10 = 0b1010, 36 = 0b100100); pinMask keeps one bit per
            // standing goal pin.
            assertTrue("first stage goal " + goal, goal == 10 || goal == 36);
            p.rollAtPins();
            p.await("stage result", 84);
            if (host.getInt("outcome") == 1) {
                break;
            }
            // Reached only after a miss; failing once tries is 2 allows misses on tries 0 and 1
            // only.
            assertTrue("the first stage is won within three tries", tries < 2);
            p.key(GameHost.FIRE);
            p.await("retry or quit", 86);
            p.key(GameHost.FIRE);
            p.toAim();
        }
        assertEquals("every goal pin down", 0, host.getInt("pinMask"));
        p.key(GameHost.FIRE);
        assertEquals("the coach's page", 84, p.state());
        assertEquals(1, p.stateVar(7));
        p.key(GameHost.FIRE);
        p.toAim();
        assertEquals("second stage", 1, host.getInt("frameNumber"));
        int goal = host.getInt("pinMask");
        // Each second-stage goal has three bits set: 7 = 0b111, 200 = 0b11001000, 800 =
        // 0b1100100000.
        assertTrue("second stage goal " + goal, goal == 7 || goal == 200 || goal == 800);

        p.rollIntoGutter();
        p.await("stage lost", 84);
        assertEquals(0, host.getInt("outcome"));
        // A gutter ball knocks nothing down, so the goal is unchanged.
        assertEquals(goal, host.getInt("pinMask"));
        p.key(GameHost.FIRE);
        p.await("retry or quit", 86);
        assertEquals("retry first", 0, host.getInt("selectedItem"));
        // Quit is the second row.
        p.key(GameHost.DOWN);
        p.key(GameHost.FIRE);
        p.await("back to the challenge list", 45);
        assertEquals("challenge 1 seen, not completed; challenge 0 still new",
                0b1001, host.getInt("achievementBits") & 0x3ff);
        host.assertNoErrors();
    }

    /*
     * One coin short of a threshold leaves the challenge locked; reaching it unlocks it (new).
     * Winning the last stage completes a challenge: the first time it unlocks its two balls and
     * shows them, not again. The full-rack challenge 2 counts a run's strikes, afresh on a retry,
     * and gives a spare ball before a stage is lost.
     */
    @Test
    public void unlockThresholdsSpareBallAndFirstCompletion() throws Exception {
        host = new GameHost().start();
        // 19999 is one coin below the first threshold of 20000.
        p = new Bowler(host).toMainMenu(false, 19999);

        // one coin short: nothing unlocked
        assertEquals("no pop-up", 0, p.stateVar(2));
        assertEquals(0, host.getInt("achievementBits") & 0x3ff);

        // 20000: challenge 0 only, announced on the main menu
        host.set("coins", 20000);
        // Coins set directly are checked only when the main menu is entered again, hence the round
        // trip through game modes.
        p.key(GameHost.DOWN);
        p.key(GameHost.FIRE);
        p.await("game modes", 48);
        p.key(GameHost.RIGHT_SOFT);
        p.await("main menu", 14);
        assertEquals(1, p.stateVar(2));
        assertEquals("challenge 0 new, 1 locked", 0b0001, host.getInt("achievementBits") & 0x3ff);
        p.dismissPopups();
        openList();
        assertEquals("hint of an unlocked challenge", 111, host.getInt("tickerTextId"));
        // DOWN moves to challenge 1, still locked at 20000 coins.
        p.key(GameHost.DOWN);
        assertEquals("hint of a locked challenge", 116, host.getInt("tickerTextId"));
        p.key(GameHost.FIRE);
        assertEquals("a locked challenge cannot be picked", 45, p.state());

        // 100000: challenges 1 and 2 as well
        host.set("coins", 100000);
        // 100000 passes 50000 and 100000, so two more pop-ups and challenges 1 and 2 become new.
        p.key(GameHost.RIGHT_SOFT);
        p.await("game modes", 48);
        p.key(GameHost.RIGHT_SOFT);
        p.await("main menu", 14);
        assertEquals(2, p.stateVar(2));
        assertEquals(0b010101, host.getInt("achievementBits") & 0x3ff);
        p.dismissPopups();
        openList();

        // challenge 1 completed: marked, balls 3 and 7 for sale and shown; nothing more next time
        pick(1);
        winLastStage();
        assertEquals("completed", 3, bits(1));
        // stateVar(8) is 0 while the unlock page shows; a repeat completion leaves it at 1.
        assertEquals("unlock page", 0, p.stateVar(8));
        byte[] balls = (byte[]) host.get("unlockStates");
        assertEquals(1, balls[3]);
        assertEquals(1, balls[7]);
        Object[] images = (Object[]) host.get("images");
        assertNotNull("ball 3 shown", images[8]);
        assertNotNull("ball 7 shown", images[9]);
        p.key(GameHost.FIRE);
        p.await("challenge list", 45);

        // Marks ball 3 as bought (2) so the second completion can be checked not to set it back to
        // 1.
        balls[3] = 2;
        pick(1);
        winLastStage();
        assertEquals(3, bits(1));
        assertEquals("no unlock page the second time", 1, p.stateVar(8));
        assertEquals("a bought ball stays bought", 2, balls[3]);
        p.key(GameHost.FIRE);
        p.await("challenge list", 45);

        // challenge 2 counts the run's strikes: one wins its first stage (aiming keys 7, fire, 3,
        // 1 knock all ten down)
        pick(2);
        // Character codes stand for the number keys.
        for (int code : new int[] {'7', GameHost.FIRE, '3', '1'}) {
            p.key(code);
        }
        p.rollAtPins();
        p.await("stage won", 84);
        assertTrue(host.getInt("outcome") > 0);
        assertEquals("one strike", 1, ((int[]) host.get("strikeRuns"))[0]);
        // The first FIRE leaves the stage result, the second the screen after it, before the next
        // stage's aim.
        p.key(GameHost.FIRE);
        p.key(GameHost.FIRE);
        p.toAim();
        assertEquals(1, host.getInt("frameNumber"));

        // full rack: a first ball that leaves pins gets a spare ball
        assertEquals(1023, host.getInt("pinMask"));
        // 1023 has all ten bits set: the full rack.
        p.rollIntoGutter();
        // State 67 with rollIndex 3 is the spare ball; stage and rack stay as they were.
        host.waitUntil("spare ball", () -> p.state() == 67 && host.getInt("rollIndex") == 3);
        assertEquals("same stage", 1, host.getInt("frameNumber"));
        assertEquals(1023, host.getInt("pinMask"));
        p.rollIntoGutter();
        p.await("stage lost after the spare ball", 84);
        assertEquals(0, host.getInt("outcome"));

        // a retry starts the run, and its strike count, again
        p.key(GameHost.FIRE);
        p.await("retry or quit", 86);
        p.key(GameHost.FIRE);
        p.toAim();
        // A retry goes back to stage 0, not to the lost stage.
        assertEquals("first stage again", 0, host.getInt("frameNumber"));
        assertEquals("no strike in the new run", 0, ((int[]) host.get("strikeRuns"))[0]);
        host.assertNoErrors();
    }
}
