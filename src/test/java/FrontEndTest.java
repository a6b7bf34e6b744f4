/*
 * Plays the front end through GameHost as a player would, by key presses and by taps at fixed
 * screen coordinates, then checks the result through named game fields, pixels of the drawn frame
 * and the saved record. Each test starts its own host, and every action is followed by a few
 * frames so that the game reads the input and redraws before anything is checked. record and
 * writeRecord reach the one game store that gameStore finds, and the REC_ offsets index its bytes.
 * State numbers name screens: 8 language list, 11 sound prompt, 14 main menu, 17 options, 33
 * confirmation, 48 game modes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/*
 * The front end as played: first-run language list and sound prompt, main menu, game modes, options,
 * help, credits, records and exit, by keys and by taps. Each test starts a fresh game (no saved record).
 */
public class FrontEndTest {

    /**
     * SELECT is the left soft key and BACK the right one; the taps at the bottom corners stand for
     * these keys.
     */
    private static final int UP = GameHost.UP, DOWN = GameHost.DOWN, LEFT = GameHost.LEFT,
            RIGHT = GameHost.RIGHT, FIRE = GameHost.FIRE, SELECT = GameHost.LEFT_SOFT, BACK = GameHost.RIGHT_SOFT;

    // saved record layout (loadOrSaveRecord): language, volume, vibration, scores, names, coins
    private static final int REC_LANGUAGE = 0, REC_VOLUME = 1, REC_VIBRATION = 2, REC_SCORES = 3, REC_NAMES = 43,
            REC_COINS = 142, REC_ACHIEVEMENTS = 151;

    /**
     * This field is replaced by every start, and a test that starts twice afterwards reads only
     * the newest game.
     */
    private GameHost host;

    @BeforeClass
    public static void longerWaits() {
        // Set once for the class because the first screens of every fresh start take many frames.
        GameHost.timeoutMillis = 30000;
    }

    // --- first run ---

    @Test
    public void languageListMovesReloadsTextsAndSavesTheChoice() throws Exception {
        // The list opens on index 1, which the tap test reports as English.
        startAtLanguageList();
        assertEquals(1, host.getInt("languageIndex"));

        // The old reference is kept so that assertNotSame proves a new texts array was loaded
        // rather than the same one reused.
        Object texts = host.get("texts");
        key(DOWN);
        assertEquals(2, host.getInt("languageIndex"));
        // Index 2 selects the ES bundle, 0 selects DE and 3 selects FR.
        assertEquals("/TEXT_ES.pak", host.get("localeBundle"));
        assertNotSame("texts reloaded", texts, host.get("texts"));

        texts = host.get("texts");
        key(UP);
        key(UP);
        assertEquals(0, host.getInt("languageIndex"));
        assertEquals("/TEXT_DE.pak", host.get("localeBundle"));
        assertNotSame(texts, host.get("texts"));

        // Confirming saves the index into record byte 0 before the sound prompt appears.
        key(SELECT);
        waitState(11);
        assertEquals(0, record()[REC_LANGUAGE]);
        host.assertNoErrors();
    }

    @Test
    public void soundPromptYesSetsVolume11AndNoSetsZeroBothSaved() throws Exception {
        // A file-backed store is used so that the record outlives this host. Old .rs files are
        // removed first because, with a record present, the language list is skipped.
        deleteFileRecordStores();
        host = new GameHost().fileRms().start();
        waitState(8);
        key(FIRE);
        waitState(11);
        // UP moves the cursor from no (1) to yes (0).
        assertEquals("the cursor starts on no", 1, host.getInt("selectedItem"));
        key(UP);
        key(FIRE);
        waitState(14);
        assertEquals(11, host.getInt("GloftMNBO.volume"));
        assertEquals(11, record()[REC_VOLUME]);

        // the next start finds the record: no language list, the sound prompt again
        host = new GameHost().fileRms().start();
        // The second host finds the record, so it opens straight on the sound prompt with the
        // saved volume 11. FIRE on no then sets 0 and saves it.
        waitState(11);
        assertEquals(11, host.getInt("GloftMNBO.volume"));
        key(FIRE);
        waitState(14);
        assertEquals(0, host.getInt("GloftMNBO.volume"));
        assertEquals(0, record()[REC_VOLUME]);
        host.assertNoErrors();
    }

    // --- main menu ---

    @Test
    public void mainMenuMovesWithHintsAndOpensEachRow() throws Exception {
        startAtMenu();
        key(DOWN);
        assertEquals(1, host.getInt("selectedItem"));
        // The ticker must hold the texts entry whose id mainMenuHintIds gives for the row.
        assertArrayEquals("hint of row 1 in the ticker", text(textId(1)), (byte[]) host.get("tickerText"));
        key(UP);
        assertEquals(0, host.getInt("selectedItem"));
        assertArrayEquals(text(textId(0)), (byte[]) host.get("tickerText"));

        // quick game (character choice), game modes, options, help, credits, exit confirmation
        int[] opens = {36, 48, 17, 23, 26, 33};
        // Every pass starts from row 0, so the check after the DOWN presses also proves that BACK
        // returns to the menu with the cursor reset to row 0.
        for (int row = 0; row < 6; row++) {
            for (int i = 0; i < row; i++) {
                key(DOWN);
            }
            assertEquals(row, host.getInt("selectedItem"));
            // Even rows are opened with FIRE and odd rows with the left soft key, so both keys are
            // checked.
            key(row % 2 == 0 ? FIRE : SELECT);
            waitState(opens[row]);
            key(BACK);
            waitState(14);
        }
        host.assertNoErrors();
    }

    @Test
    public void pendingAchievementsShowTheirPopUpsBeforeTheMenu() throws Exception {
        startAtLanguageList();
        key(FIRE);
        waitState(11);
        // Set while the sound prompt is showing, so the menu counts the thresholds passed on
        // arrival; 60000 passes two of them.
        host.set("coins", 60000); // money of many games: two thresholds reached
        key(FIRE);
        waitState(14);
        // The same array stays referenced: index 2 holds the count of pending pop-ups and index 3
        // the count dismissed, and both are read again after each key.
        int[] menu = (int[]) host.get("stateVars");
        assertEquals("two pop-ups pending", 2, menu[2]);
        assertEquals(0, menu[3]);

        key(DOWN);
        // While pop-ups remain, DOWN is ignored and each FIRE dismisses one pop-up without leaving
        // the menu.
        assertEquals("menu keys wait for the pop-ups", 0, host.getInt("selectedItem"));
        key(FIRE);
        assertEquals(1, menu[3]);
        assertEquals(14, host.getInt("state"));
        key(FIRE);
        assertEquals(2, menu[3]);
        // Once the last pop-up is gone, pendingAchievements and record byte 151 are both zero.
        assertEquals(0, host.getInt("pendingAchievements"));
        assertEquals(0, record()[REC_ACHIEVEMENTS]);
        assertEquals(14, host.getInt("state"));

        key(DOWN);
        assertEquals(1, host.getInt("selectedItem"));
        host.assertNoErrors();
    }

    // --- game modes ---

    @Test
    public void gameModesOpenCareerMatchChallengesAndRecordsOnceUnlocked() throws Exception {
        startAtMenu();
        openMenuRow(1, 48);
        // Before any game is played, rows 1 and 2 carry the lock icon that lockShown samples.
        assertTrue("match row locked", lockShown(1));
        assertTrue("challenges row locked", lockShown(2));

        key(DOWN);
        // Locked rows show their own hints, 102 and 103, and FIRE on them keeps the screen at
        // state 48.
        assertArrayEquals("locked hint", text(102), (byte[]) host.get("tickerText"));
        key(FIRE);
        key(DOWN);
        assertArrayEquals(text(103), (byte[]) host.get("tickerText"));
        key(FIRE);
        assertEquals("locked rows do not open", 48, host.getInt("state"));

        key(UP);
        key(UP);
        key(FIRE);
        waitState(36); // career starts with the character choice
        // The low three bits of gameMode are 1 for career.
        assertEquals(1, host.getInt("gameMode") & 7);
        key(BACK);
        waitState(48);

        // UP from row 0 wraps to row 3, the records screen.
        key(UP);
        key(FIRE);
        waitState(20); // records
        // meanwhile a finished game and the first money threshold unlock the next two rows
        host.set("achievementBits", 0x1001);
        key(BACK);
        waitState(48);
        assertFalse(lockShown(1));
        assertFalse(lockShown(2));

        key(DOWN);
        key(DOWN);
        key(FIRE);
        // Each pair of DOWN presses depends on where the cursor sits after BACK; the awaited state
        // shows which row opened.
        waitState(54); // match: number of players
        key(BACK);
        waitState(48);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitState(45); // challenges list
        key(BACK);
        waitState(48);
        key(BACK);
        waitState(14);
        host.assertNoErrors();
    }

    @Test
    public void recordsShowTheSavedTopTenAndCoins() throws Exception {
        startAtMenu();
        String[] names = {"A", "BB", "CCC", "DDDD", "EEEEE", "FFFFFF", "GGGGGGG", "HHHHHHHH", "I2", "J"};
        int[] scores = {9, 250, 1000, 80, 7, 300, 12, 5, 100, 0};
        // Scores are 4-byte big-endian values from byte 3, ten of them. Names are 8 bytes each
        // from byte 43, with letters coded 0 to 25, space as 26 and digits from 27. For example,
        // "I2" becomes 8, 29 and then six 26s.
        byte[] rec = record();
        for (int i = 0; i < 10; i++) {
            for (int b = 0; b < 4; b++) {
                rec[REC_SCORES + i * 4 + b] = (byte) (scores[i] >>> (24 - 8 * b));
            }
            for (int j = 0; j < 8; j++) {
                char c = j < names[i].length() ? names[i].charAt(j) : ' ';
                rec[REC_NAMES + i * 8 + j] = (byte) (c == ' ' ? 26 : c >= 'A' ? c - 'A' : 27 + c - '0');
            }
        }
        int coins = 4321;
        for (int b = 0; b < 4; b++) {
            // 4321 is 0x10E1, so the coin bytes from 142 are 0, 0, 0x10 and 0xE1.
            rec[REC_COINS + b] = (byte) (coins >>> (24 - 8 * b));
        }
        writeRecord(rec);

        // The game reads the record only when it goes back to the menu, so game modes is opened
        // and left once before records is opened.
        openMenuRow(1, 48); // going back to the menu reads the record again
        key(BACK);
        waitState(14);
        openMenuRow(1, 48);
        for (int i = 0; i < 3; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitState(20);
        // Two more frames let the table be drawn before the frame is sampled.
        host.waitFrames(2);

        BufferedImage f = host.frame();
        for (int i = 0; i < 10; i++) {
            // Rows are 15 pixels apart from y 90, and each row is sampled 5 pixels down, through
            // its glyphs.
            int y = 90 + i * 15 + 5;
            // An empty slot (score 0) is expected as "---" and "--", which is 3 and 2 runs.
            // Otherwise there is one run per character, so 1000 gives 4 runs.
            int nameChars = scores[i] > 0 ? names[i].length() : 3; // "---"
            int scoreChars = scores[i] > 0 ? String.valueOf(scores[i]).length() : 2; // "--"
            assertEquals("name of row " + i, nameChars, runs(f, 51, 140, y));
            assertEquals("score of row " + i, scoreChars, runs(f, 141, 210, y));
        }
        // ISO-8859-1 maps each byte to one char. Spaces draw nothing, so they are removed before
        // the lengths are compared with the runs on line y 68.
        String money = new String(text(110), "ISO-8859-1") + "$" + coins;
        assertEquals("coins line", money.replace(" ", "").length(), runs(f, 6, 235, 68));

        key(BACK);
        waitState(48);
        host.assertNoErrors();
    }

    // --- options ---

    @Test
    public void optionsChangeLanguageVolumeAndVibrationAndSaveOnBack() throws Exception {
        startAtMenu();
        openMenuRow(2, 17);
        // Row 0 is the language setting. RIGHT steps it from 1 to 2 and reloads the texts, then
        // two LEFT presses reach 0.
        assertArrayEquals(text(39), (byte[]) host.get("tickerText"));

        Object texts = host.get("texts");
        key(RIGHT);
        assertEquals(2, host.getInt("languageIndex"));
        assertEquals("/TEXT_ES.pak", host.get("localeBundle"));
        assertNotSame("texts reloaded", texts, host.get("texts"));
        key(LEFT);
        key(LEFT);
        assertEquals(0, host.getInt("languageIndex"));
        assertEquals("/TEXT_DE.pak", host.get("localeBundle"));

        key(DOWN);
        assertArrayEquals(text(40), (byte[]) host.get("tickerText"));
        key(RIGHT);
        assertEquals(11, host.getInt("GloftMNBO.volume"));
        assertNotNull(host.get("GloftMNBO.current"));
        // A nonzero volume starts the preview, so the current player must be the first of
        // GloftMNBO.players.
        assertSame("preview sound", ((Object[]) host.get("GloftMNBO.players"))[0], host.get("GloftMNBO.current"));

        key(DOWN);
        assertEquals(1, host.getInt("vibrationOn"));
        key(RIGHT);
        assertEquals("vibration off", 0, host.getInt("vibrationOn"));
        // Turning vibration off must not vibrate. Turning it back on vibrates once, with the value
        // 200.
        assertEquals("no vibration when turned off", Arrays.asList(), host.vibrations());
        key(LEFT);
        assertEquals("vibration on", 1, host.getInt("vibrationOn"));
        assertEquals("vibrates when turned on", Arrays.asList(200), host.vibrations());

        // BACK saves all three settings; language 0 is kept from the steps above.
        key(BACK);
        waitState(14);
        byte[] rec = record();
        assertEquals(0, rec[REC_LANGUAGE]);
        assertEquals(11, rec[REC_VOLUME]);
        assertEquals(1, rec[REC_VIBRATION]);
        host.assertNoErrors();
    }

    // --- help, credits, exit ---

    @Test
    public void helpTurnsFourPagesAndGoesBack() throws Exception {
        startAtMenu();
        openMenuRow(3, 23);
        // selectedItem holds the help page index, from 0 to 3.
        assertEquals(0, host.getInt("selectedItem"));
        long page0 = pageHash(240, 260);
        host.waitFrames(5);
        // Equal hashes five frames apart show the page is static, so the changed hash after RIGHT
        // comes from the new page.
        assertEquals("a page stays still", page0, pageHash(240, 260));
        key(RIGHT);
        assertEquals(1, host.getInt("selectedItem"));
        assertNotEquals("page 1 drawn", page0, pageHash(240, 260));
        key(RIGHT);
        key(RIGHT);
        assertEquals(3, host.getInt("selectedItem"));
        key(LEFT);
        assertEquals(2, host.getInt("selectedItem"));
        key(BACK);
        waitState(14);
        host.assertNoErrors();
    }

    @Test
    public void creditsScrollShowTheVersionAndGoBack() throws Exception {
        startAtMenu();
        // Copied before credits, because credits replaces texts[2] with "VER. " and the
        // MIDlet-Version property, and BACK must restore it.
        byte[] menuText2 = text(2);
        openMenuRow(4, 26);
        String version = host.midlet().getAppProperty("MIDlet-Version");
        assertEquals("VER. " + version, new String(text(2), "ISO-8859-1"));

        // stateVars[3] is the credits scroll offset, which must grow over ten frames while the
        // drawn area changes.
        int scroll = ((int[]) host.get("stateVars"))[3];
        long before = pageHash(160, 282);
        host.waitFrames(10);
        assertTrue("credits scroll", ((int[]) host.get("stateVars"))[3] > scroll);
        assertNotEquals(before, pageHash(160, 282));

        key(BACK);
        waitState(14);
        assertArrayEquals("menu texts back", menuText2, text(2));
        host.assertNoErrors();
    }

    @Test
    public void exitAsksFirstNoReturnsYesEndsTheMidlet() throws Exception {
        startAtMenu();
        openMenuRow(5, 33);
        // The confirmation opens on no, and FIRE there returns to the menu.
        assertEquals("the cursor starts on no", 1, host.getInt("selectedItem"));
        key(FIRE);
        waitState(14);

        openMenuRow(5, 33);
        key(UP);
        // host.press is used rather than key because key waits for frames, and none come once the
        // MIDlet has ended.
        host.press(FIRE); // the MIDlet ends: no frames after this
        // The wait ends once host.midlet() no longer returns an object of class GloftMNBO.
        host.waitUntil("the MIDlet destroyed", () -> !"GloftMNBO".equals(host.midlet().getClass().getName()));
        host.assertNoErrors();
    }

    // --- taps ---

    @Test
    public void tapsOnFirstRunScreensSelectThenConfirm() throws Exception {
        startAtLanguageList();
        assertEquals("English highlighted", 1, host.getInt("languageIndex"));
        // Language rows start at y 178 and are 16 pixels apart; 5 pixels down falls inside a row.
        // A tap on a row that is not highlighted only selects it, and a second tap confirms it.
        tap(120, 178 + 5); // row 0, not the highlighted one: selects it
        assertEquals(0, host.getInt("languageIndex"));
        assertEquals(8, host.getInt("state"));
        tap(120, 178 + 3 * 16 + 5); // row 3: selects it
        assertEquals(3, host.getInt("languageIndex"));
        assertEquals(8, host.getInt("state"));
        tap(120, 178 + 3 * 16 + 5); // again: confirms it
        waitState(11);
        assertEquals("/TEXT_FR.pak", host.get("localeBundle"));
        assertEquals(3, record()[REC_LANGUAGE]);

        // The yes row of the sound prompt is at y 194, and the same select-then-confirm rule
        // holds.
        tap(120, 194); // yes: selects it
        assertEquals(0, host.getInt("selectedItem"));
        tap(120, 194); // again: confirms it
        waitState(14);
        assertEquals(11, host.getInt("GloftMNBO.volume"));
        host.assertNoErrors();
    }

    @Test
    public void tapsOnMenusSelectRowsStepArrowsAnswerAndUseSoftKeyCorners() throws Exception {
        startAtMenu();
        // Main menu rows start at y 82 and are 27 pixels apart; 7 pixels down falls inside a row.
        tap(120, 82 + 2 * 27 + 7); // options row: selects it
        assertEquals(2, host.getInt("selectedItem"));
        assertEquals(14, host.getInt("state"));
        tap(120, 82 + 2 * 27 + 7); // again: opens it
        waitState(17);

        // The language row arrows lie at x 130 (left) and x 172 (right), on y 132. Each tap steps
        // the index once.
        tap(172, 132); // right arrow of the language row
        assertEquals(2, host.getInt("languageIndex"));
        tap(130, 132); // left arrow
        assertEquals(1, host.getInt("languageIndex"));
        tap(100, 164); // volume row: selects it
        assertEquals(1, host.getInt("selectedItem"));
        tap(100, 164); // again: steps it
        assertEquals(11, host.getInt("GloftMNBO.volume"));

        // The reset row needs two taps, as other rows do. The confirmation then opens on no, so
        // one tap at y 169 answers it.
        tap(100, 234); // reset row: selects it
        tap(100, 234); // again: asks
        waitState(33);
        tap(120, 169); // no (already on it): answers
        waitState(17);

        tap(225, 287); // right soft-key corner: back
        waitState(14);
        tap(120, 82 + 3 * 27 + 7);
        // The left soft-key corner acts as the left soft key: it opens the row selected by the tap
        // before, which is help.
        tap(15, 287); // left soft-key corner opens the selected row: help
        waitState(23);
        // The help page arrows are at the top corners, on y 67.
        tap(227, 67); // next page arrow
        assertEquals(1, host.getInt("selectedItem"));
        tap(13, 67); // previous page arrow
        assertEquals(0, host.getInt("selectedItem"));
        tap(225, 287);
        waitState(14);
        host.assertNoErrors();
    }

    // --- rules ---

    @Test
    public void cursorsWrapInListsButStopAtTheMainMenuEnds() throws Exception {
        startAtLanguageList();
        key(UP);
        key(UP);
        // From index 1, two UP presses pass 0 and wrap to 5, so there are six languages.
        assertEquals("language list wraps up", 5, host.getInt("languageIndex"));
        key(DOWN);
        assertEquals("and down", 0, host.getInt("languageIndex"));
        key(DOWN);
        key(FIRE);
        waitState(11);
        key(DOWN);
        key(DOWN);
        // The sound prompt has two rows: starting on no, DOWN goes to yes and then back to no.
        assertEquals("sound prompt toggles", 1, host.getInt("selectedItem"));
        key(FIRE);
        waitState(14);

        key(UP);
        assertEquals("main menu stops at the top", 0, host.getInt("selectedItem"));
        // Seven DOWN presses stop at row 5, so the main menu clamps instead of wrapping.
        for (int i = 0; i < 7; i++) {
            key(DOWN);
        }
        assertEquals("and at the bottom (six rows)", 5, host.getInt("selectedItem"));

        key(BACK); // nothing to go back to
        assertEquals(14, host.getInt("state"));
        // From row 5, four UP presses reach row 1, game modes.
        for (int i = 0; i < 4; i++) {
            key(UP);
        }
        key(FIRE);
        waitState(48);
        key(UP);
        assertEquals("game modes wrap up", 3, host.getInt("selectedItem"));
        key(DOWN);
        assertEquals("and down", 0, host.getInt("selectedItem"));
        key(BACK);
        waitState(14);

        openMenuRow(2, 17);
        key(UP);
        assertEquals("options wrap up", 3, host.getInt("selectedItem"));
        key(DOWN);
        assertEquals("and down", 0, host.getInt("selectedItem"));
        // The language setting stands at 1 from the list, so two LEFT presses wrap through 0 to 5.
        key(LEFT);
        key(LEFT);
        assertEquals("language setting wraps", 5, host.getInt("languageIndex"));
        key(RIGHT);
        assertEquals(0, host.getInt("languageIndex"));
        host.assertNoErrors();
    }

    @Test
    public void volumeStepsBy11Through0To33AndWraps() throws Exception {
        startAtMenu();
        openMenuRow(2, 17);
        key(DOWN);
        assertNotNull("preview sound loaded", ((Object[]) host.get("GloftMNBO.players"))[0]);
        // RIGHT and FIRE step the volume up by 11 from 0 to 33 and wrap back to 0, and LEFT steps
        // the same cycle downward. The preview plays at every nonzero step, and at 0 there is no
        // current player.
        int[] right = {11, 22, 33, 0};
        for (int v : right) {
            key(RIGHT);
            assertEquals(v, host.getInt("GloftMNBO.volume"));
            if (v != 0) {
                assertSame("preview at " + v, ((Object[]) host.get("GloftMNBO.players"))[0],
                        host.get("GloftMNBO.current"));
            }
        }
        assertNull("silent at 0", host.get("GloftMNBO.current"));
        int[] left = {33, 22, 11, 0};
        for (int v : left) {
            key(LEFT);
            assertEquals(v, host.getInt("GloftMNBO.volume"));
        }
        int[] fire = {11, 22, 33, 0};
        for (int v : fire) {
            key(FIRE);
            assertEquals(v, host.getInt("GloftMNBO.volume"));
        }
        assertNull(host.get("GloftMNBO.current"));
        // FIRE on the volume row steps the value and does not leave options.
        assertEquals(17, host.getInt("state"));
        host.assertNoErrors();
    }

    @Test
    public void resetConfirmationNoKeepsTheDataYesRestoresDefaultsAndSaves() throws Exception {
        startAtMenu();
        // Set only in memory; BACK from options then writes them to the record.
        host.set("coins", 1234); // money and a score of earlier games
        ((int[]) host.get("highScores"))[0] = 275;
        openMenuRow(2, 17);
        key(BACK); // saves them
        waitState(14);
        // Only the low two coin bytes are joined, which is enough because 1234 is below 65536.
        assertEquals(1234, ((record()[REC_COINS + 2] & 0xFF) << 8) | (record()[REC_COINS + 3] & 0xFF));

        openMenuRow(2, 17);
        // UP from row 0 wraps to row 3, reset, whose hint is text 42.
        key(UP);
        assertArrayEquals(text(42), (byte[]) host.get("tickerText"));
        key(FIRE);
        waitState(33);
        assertEquals("the cursor starts on no", 1, host.getInt("selectedItem"));
        key(FIRE);
        waitState(17);
        assertEquals(1234, host.getInt("coins"));

        key(UP);
        key(FIRE);
        waitState(33);
        // BACK on the confirmation answers no, like FIRE on no, and the coins stay.
        key(BACK); // back answers no too
        waitState(17);
        assertEquals(1234, host.getInt("coins"));

        key(UP);
        key(FIRE);
        waitState(33);
        key(UP);
        key(FIRE);
        // Yes goes to the main menu, clears the coins and puts the top score back to 200, and the
        // record saves both.
        waitState(14);
        assertEquals(0, host.getInt("coins"));
        assertEquals(200, ((int[]) host.get("highScores"))[0]);
        byte[] rec = record();
        assertEquals(0, rec[REC_COINS] | rec[REC_COINS + 1] | rec[REC_COINS + 2] | rec[REC_COINS + 3]);
        assertEquals(200, (rec[REC_SCORES + 2] & 0xFF) << 8 | rec[REC_SCORES + 3] & 0xFF);
        host.assertNoErrors();
    }

    // --- helpers ---

    private void startAtLanguageList() throws Exception {
        // The default host store is used, and each new GameHost starts without a record.
        host = new GameHost().start();
        waitState(8);
    }

    private void startAtMenu() throws Exception {
        // FIRE confirms English (index 1), and FIRE on the prompt's default no leaves the volume
        // at 0.
        startAtLanguageList();
        key(FIRE);
        waitState(11);
        key(FIRE);
        waitState(14);
    }

    /** From the main menu with the cursor on row 0: moves to the row and opens it. */
    private void openMenuRow(int row, int state) {
        // Precondition: the cursor is on row 0, because the row is reached by counting DOWN
        // presses from there.
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitState(state);
    }

    /** A key press, then frames enough for the game to see it and draw. */
    private void key(int code) {
        host.press(code);
        // Three frames let the game poll the key and draw its answer before the caller reads
        // fields.
        host.waitFrames(3);
    }

    private void tap(int x, int y) {
        host.tap(x, y);
        host.waitFrames(3);
    }

    private void waitState(int state) {
        // The state alone can change before the new screen is drawn, so two frames follow.
        host.waitUntil("state " + state, () -> host.getInt("state") == state);
        host.waitFrames(2);
    }

    private byte[] text(int id) {
        // texts is replaced on every language change, so it is fetched anew on each call.
        return ((byte[][]) host.get("texts"))[id];
    }

    /** Text id of the main menu row's hint. */
    private int textId(int row) {
        return ((int[]) host.get("mainMenuHintIds"))[row];
    }

    /** The game's saved record, read from its record store. */
    private byte[] record() throws Exception {
        // Opening with false throws if the store is missing. The enumeration is unordered, so the
        // first id it gives is taken, which relies on the store holding one record.
        RecordStore store = RecordStore.openRecordStore(gameStore(), false);
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            return store.getRecord(e.nextRecordId());
        } finally {
            store.closeRecordStore();
        }
    }

    private void writeRecord(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(gameStore(), false);
        try {
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            // The record is overwritten in place with the same id, so the game finds it as before.
            store.setRecord(e.nextRecordId(), data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The store loadOrSaveRecord writes (the only one besides the launcher's). */
    private String gameStore() {
        // Every store except the one named by recordStoreName is kept, and exactly one must
        // remain.
        List<String> names = Arrays.stream(RecordStore.listRecordStores())
                .filter(n -> !n.equals(host.get("recordStoreName"))).collect(Collectors.toList());
        assertEquals(names.toString(), 1, names.size());
        return names.get(0);
    }

    /** Removes the stores a --rms file start left under the test user.home (target/home). */
    private static void deleteFileRecordStores() throws Exception {
        Path dir = Paths.get(System.getProperty("user.home"), ".microemulator");
        // Deletion is refused unless the directory lies under targetDir, and only .rs files are
        // removed.
        assertTrue("user.home must lie under target/: " + dir, dir.toAbsolutePath().startsWith(GameHost.targetDir()));
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".rs")).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** The lock icon drawn at the right end of a game modes row. */
    private boolean lockShown(int row) {
        BufferedImage f = host.frame();
        // One pixel in the row's right end is sampled, and anything but the background colour
        // 0x201040 counts as the lock. For row 1 the pixel is y = 148 + 14 + 27 + 7 = 196.
        return (f.getRGB(207, 148 + 14 + row * 27 + 7) & 0xFFFFFF) != 0x201040;
    }

    /** Glyph blocks on one pixel line: runs of non-black pixels. */
    private static int runs(BufferedImage f, int x0, int x1, int y) {
        int n = 0;
        boolean in = false;
        for (int x = x0; x < x1; x++) {
            // A run starts at each step from black to non-black, so off, on, on, off, on counts as
            // 2. A pixel already lit at x0 also starts one.
            boolean on = (f.getRGB(x, y) & 0xFFFFFF) != 0;
            if (on && !in) {
                n++;
            }
            in = on;
        }
        return n;
    }

    /** The screen from (0, 0) to (width, height). */
    private long pageHash(int width, int height) {
        BufferedImage f = host.frame();
        // The ARGB pixels of the area are hashed; tests treat equal hashes as the same image.
        return Arrays.hashCode(f.getRGB(0, 0, width, height, null, 0, width));
    }
}
