import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/*
 * The saved record: one record of 152 bytes. 0 language, 1 volume, 2 vibration, 3-42 ten scores
 * (int32 big-endian), 43-122 ten names of 8 bytes, 123-132 career, 133-140 profile name,
 * 141 character, 142-145 coins (int32 big-endian), 146-148 eleven 2-bit ball states
 * (little-endian), 149-150 achievement bits, 151 achievement pop-ups still to show. Names: A-Z
 * are 0-25, a space 26, digits 27-36, any other character is stored as a space; trailing spaces
 * are dropped when read. A record shorter than 152 bytes is not read.
 */
public class SaveRecordTest {

    private static final int SIZE = 152;

    private static byte[] slice(byte[] r, int at, int n) {
        return Arrays.copyOfRange(r, at, at + n);
    }

    private static int int32(byte[] r, int at) {
        // & 0xff keeps each byte from sign-extending before the shift.
        return (r[at] & 0xff) << 24 | (r[at + 1] & 0xff) << 16 | (r[at + 2] & 0xff) << 8 | r[at + 3] & 0xff;
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /** Main menu -> options -> back to a fresh main menu. */
    private static void throughOptions(Bowler p) {
        p.key(GameHost.DOWN);
        p.key(GameHost.DOWN);
        // Options is the third row of the main menu.
        p.key(GameHost.FIRE);
        p.await("options", 17);
        p.key(GameHost.RIGHT_SOFT);
        p.await("main menu", 14);
    }

    /* The record as written, byte by byte; a record written into the store read back; a short one ignored. */
    @Test
    public void recordLayoutReadBackAndNameCoding() throws Exception {
        GameHost host = new GameHost().start();
        Bowler p = new Bowler(host).toMainMenu(false, -1);

        // written: the options screen saves on its way back to the main menu
        int[] scores = (int[]) host.get("highScores");
        String[] names = (String[]) host.get("highScoreNames");
        // Four distinct bytes, so a wrong byte order shows.
        scores[0] = 0x01020304;
        names[0] = "AZ 09";
        // Lower case counts as "other", so this name is stored as all spaces.
        names[1] = "ab-?x";
        // Nine letters; only the first eight (LONGNAME) are stored.
        names[2] = "LONGNAMES";
        host.set("careerPlayerName", "Z9");
        host.set("careerCharacter", 4);
        host.set("coins", 0x3456);
        byte[] career = (byte[]) host.get("levelRatings");
        career[9] = 6;
        byte[] balls = (byte[]) host.get("unlockStates");
        balls[0] = 1;
        balls[10] = 3;
        throughOptions(p);

        byte[] r = Bowler.savedRecord();
        assertEquals("language EN", 1, r[0]);
        assertEquals("sound off", 0, r[1]);
        assertEquals("vibration on", 1, r[2]);
        assertEquals(0x01020304, int32(r, 3));
        assertEquals(110, int32(r, 3 + 9 * 4));
        assertArrayEquals("letters, space, digits", bytes(0, 25, 26, 27, 36, 26, 26, 26), slice(r, 43, 8));
        assertArrayEquals("other characters as spaces", bytes(26, 26, 26, 26, 26, 26, 26, 26), slice(r, 51, 8));
        assertArrayEquals("eight characters kept", bytes(11, 14, 13, 6, 13, 0, 12, 4), slice(r, 59, 8));
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 0, 0, 0, 0, 6), slice(r, 123, 10));
        assertArrayEquals(bytes(25, 36, 26, 26, 26, 26, 26, 26), slice(r, 133, 8));
        assertEquals(4, r[141]);
        assertEquals(0x3456, int32(r, 142));
        // Ball i takes bits 2i and 2i+1 across bytes 146-148, low byte first.
        assertEquals("ball 0: 1, balls 4-6: 2, ball 10: 3", 1 | 2 << 8 | 2 << 10 | 2 << 12 | 3 << 20,
                (r[146] & 0xff) | (r[147] & 0xff) << 8 | (r[148] & 0xff) << 16);
        assertArrayEquals("no achievement", bytes(0, 0, 0), slice(r, 149, 3));

        // read: a record of other values, read on the next entry of the main menu
        byte[] w = r.clone();
        w[0] = 4;
        w[2] = 0;
        // The low byte of score 4, stored big-endian.
        w[3 + 4 * 4 + 3] = 99;
        System.arraycopy(bytes(7, 4, 11, 11, 14, 26, 27, 36), 0, w, 43 + 3 * 8, 8);
        System.arraycopy(bytes(1, 14, 1, 26, 28, 26, 26, 26), 0, w, 133, 8);
        w[141] = 2;
        // The second coin byte: 0x3456 becomes 0x00013456.
        w[143] = 1;
        w[123 + 5] = 3;
        // Clears ball 10's bits 20-21 (0x30 in byte 148) and sets state 2.
        w[148] = (byte) (w[148] & ~0x30 | 0x20);
        w[149] = 0x07;
        // Byte 149 is the low byte: together 0x1007.
        w[150] = 0x10;
        RecordStore rs = Bowler.savedStore();
        // Closed so the game opens the store again and reads this record.
        rs.setRecord(1, w, 0, SIZE);
        rs.closeRecordStore();
        // Out to game modes and back re-enters the main menu, which reads the record.
        p.key(GameHost.DOWN);
        p.key(GameHost.FIRE);
        p.await("game modes", 48);
        p.key(GameHost.RIGHT_SOFT);
        p.await("main menu", 14);
        assertEquals(4, host.getInt("languageIndex"));
        assertEquals("IT", host.get("languageCode"));
        assertFalse((Boolean) host.get("vibrationOn"));
        assertEquals(99, scores[4]);
        assertEquals("HELLO 09", names[3]);
        assertEquals("AZ 09", names[0]);
        // Eight stored spaces read back empty, since trailing spaces are dropped.
        assertEquals("", names[1]);
        assertEquals("BOB 1", host.get("careerPlayerName"));
        assertEquals(2, host.getInt("careerCharacter"));
        assertEquals(0x00013456, host.getInt("coins"));
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 3, 0, 0, 0, 6), career);
        assertArrayEquals(bytes(1, 0, 0, 0, 2, 2, 2, 0, 0, 0, 2), balls);
        assertEquals(0x1007, host.getInt("achievementBits") & 0xffff);

        // a record too short for the layout is not read
        host.set("coins", 5);
        rs = Bowler.savedStore();
        rs.setRecord(1, new byte[100], 0, 100);
        rs.closeRecordStore();
        p.key(GameHost.DOWN);
        p.key(GameHost.FIRE);
        p.await("game modes", 48);
        p.key(GameHost.RIGHT_SOFT);
        p.await("main menu", 14);
        assertEquals(5, host.getInt("coins"));
        assertEquals("HELLO 09", names[3]);
        assertEquals(4, host.getInt("languageIndex"));
        host.assertNoErrors();
    }

    /*
     * An achievement (a coin threshold reached) is counted on entry to the main menu: earned
     * once, saved, shown as a pop-up until dismissed, then neither shown nor earned again.
     */
    @Test
    public void anAchievementIsEarnedSavedAndShownOnce() throws Exception {
        GameHost host = new GameHost().start();
        Bowler p = new Bowler(host).toMainMenu(false, -1);
        assertEquals("nothing earned", 0, p.stateVar(2));

        // Over the first coin threshold; it is counted on the next entry to the main menu.
        host.set("coins", 20000);
        throughOptions(p);
        assertEquals("one pop-up", 1, p.stateVar(2));
        assertEquals("for achievement 0", 0, p.stateVar(1));
        assertEquals(1, host.getInt("achievementBits"));
        assertEquals(1, host.getInt("pendingAchievements"));
        byte[] r = Bowler.savedRecord();
        assertEquals("earned and saved", 1, r[149]);
        assertEquals("pop-up still to show, saved", 1, r[151]);
        p.key(GameHost.FIRE);
        assertEquals("pop-up dismissed", 1, p.stateVar(3));
        assertEquals(0, host.getInt("pendingAchievements"));
        assertEquals("shown, saved", 0, Bowler.savedRecord()[151]);

        // Still past the threshold, but the achievement bit is already set.
        host.set("coins", 25000);
        throughOptions(p);
        assertEquals("not shown again", 0, p.stateVar(2));
        assertEquals("not earned again", 1, host.getInt("achievementBits"));
        assertEquals(0, host.getInt("pendingAchievements"));
        host.assertNoErrors();
    }
}
