import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * The trick course: the even levels of the career ladder, here level 2 (open once level 1 is
 * beaten). Poles and target are laid out from the level's table; odd poles must be passed on
 * their right, even ones on their left, then the target hit; three attempts. A hit by attempt a
 * pays the reward tiers 0..2-a not yet paid; the level's rating is 4 + the tiers paid and only
 * rises; the results text follows the attempt.
 */
public class TrickTest {

    private static final int[] TIERS = {500, 800, 1200};

    /*
     * By keys from the ladder: the first attempt goes straight at the first pole, passed on the
     * wrong side, a miss called at the pole; later attempts do the course and hit the target; the
     * hit pays the tiers of its attempt, rates the level and shows that attempt's record text;
     * FIRE returns to the ladder.
     */
    @Test
    public void trickCourseFromTheLadderToItsResult() throws Exception {
        GameHost host = new GameHost().start();
        Bowler p = new Bowler(host).toMainMenu(false, -1);
        p.toLadderWithTrickOpen(2);
        int coins = host.getInt("coins");

        int hit = p.playUntilHit(true);
        assertEquals("trick mode, level 0", 4, host.getInt("gameMode") & 0xf07);
        assertTrue("not on the first attempt", hit >= 1);
        assertEquals("target down", 0, host.getInt("pinMask"));
        int pay = 0;
        for (int k = 0; k <= 2 - hit; k++) {
            pay += TIERS[k];
        }
        assertEquals(pay, host.getInt("earnings"));
        p.key(GameHost.FIRE);
        p.await("trick result", 86);
        assertEquals(1, host.getInt("outcome"));
        assertEquals("text of the attempt: 91 first, 90 second, 89 third", hit, host.getInt("attempts"));
        assertEquals("new record", 0, p.stateVar(8));
        assertEquals(4 + 2 - hit, p.trickRating());
        assertEquals(coins + pay, host.getInt("coins"));
        p.key(GameHost.FIRE);
        p.await("back to the ladder", 51);
        host.assertNoErrors();
    }

    /*
     * Each tier is paid once: with every tier paid (rating 6) a hit pays nothing and the rating
     * stays; with tier 0 paid (rating 4) a hit pays only the higher tiers its attempt earns.
     */
    @Test
    public void aHitPaysOnlyTheTiersNotYetPaid() throws Exception {
        GameHost host = new GameHost().start();
        Bowler p = new Bowler(host).toMainMenu(false, -1);
        p.toLadderWithTrickOpen(6);
        int coins = host.getInt("coins");

        p.playUntilHit(false);
        assertEquals("all tiers paid before", 0, host.getInt("earnings"));
        p.key(GameHost.FIRE);
        p.await("trick result", 86);
        assertEquals(1, host.getInt("outcome"));
        assertEquals("no new record", 1, p.stateVar(8));
        assertEquals(6, p.trickRating());
        assertEquals(coins, host.getInt("coins"));
        p.key(GameHost.FIRE);
        p.await("ladder", 51);

        ((byte[]) host.get("levelRatings"))[2] = 4;
        int hit = p.playUntilHit(false);
        int pay = 0;
        for (int k = 1; k <= 2 - hit; k++) {
            pay += TIERS[k];
        }
        assertEquals(pay, host.getInt("earnings"));
        p.key(GameHost.FIRE);
        p.await("trick result", 86);
        assertEquals(Math.max(4, 4 + 2 - hit), p.trickRating());
        assertEquals("new record only above rating 4", hit < 2 ? 0 : 1, p.stateVar(8));
        assertEquals(coins + pay, host.getInt("coins"));
        host.assertNoErrors();
    }
}
