import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/*
 * Interruptions as the phone delivers them: the MIDlet paused (pauseApp) and started again
 * (startApp), the canvas hidden and shown (another screen current for a while); and the exit row
 * of the pause menu, which saves before it asks.
 */
public class InterruptionTest {

    /** Main menu, first row: a single game up to the aim of its first ball. */
    private static void toAim(Bowler p) {
        p.key(GameHost.FIRE);
        p.await("character", 36);
        p.key(GameHost.FIRE);
        p.await("intro or first ball", 61, 65, 67);
        // Intro and first-ball banners both give way to FIRE, so pressing until state 67 lands on
        // the aim whichever of 61, 65 or 67 was reached first.
        while (p.state() != 67) {
            p.key(GameHost.FIRE);
        }
    }

    /*
     * pauseApp stops the menu music, startApp brings it back. In play no frame runs while
     * paused; on return the pause menu opens over the aim, and its first row resumes it.
     */
    @Test
    public void pausedAndResumedInPlayTheGameOpensThePauseMenu() throws Exception {
        GameHost host = new GameHost().start();
        Bowler p = new Bowler(host).toMainMenu(true, -1);
        Object[] sounds = (Object[]) host.get("GloftMNBO.players");
        assertSame("menu music", sounds[1], host.get("GloftMNBO.current"));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull("music stopped", host.get("GloftMNBO.current"));
        // A clip still playing when paused is kept to come back; one already over is not.
        Object cut = host.get("GloftMNBO.hidden");
        assertTrue("only the music is kept", cut == null || cut == sounds[1]);
        MIDletBridge.getMIDletAccess().startApp();
        // Three frames let the resumed game restart the kept clip before it is compared.
        host.waitFrames(3);
        if (cut != null) {
            assertSame("music back", cut, host.get("GloftMNBO.current"));
        }
        assertEquals(14, p.state());

        toAim(p);

        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue((Boolean) host.get("isSuspended"));
        // The frame count must stay the same over 400 ms of wall time; a single frame drawn while
        // suspended fails the check.
        int frames = host.frameCount();
        host.sleep(400);
        assertEquals("no frame while paused", frames, host.frameCount());
        assertEquals(67, p.state());
        MIDletBridge.getMIDletAccess().startApp();
        p.await("pause menu", 88);
        assertEquals("resumes the aim", 67, host.getInt("nextState"));
        assertEquals(0, host.getInt("selectedItem"));
        p.key(GameHost.FIRE);
        p.await("aim", 67);
        host.assertNoErrors();
    }

    /*
     * The pause menu's last row (exit) saves before it asks (a vibration change made in the menu
     * is in the record); on its yes/no page an interruption (canvas hidden, shown) turns a YES
     * into NO, which returns to the pause menu.
     */
    @Test
    public void exitRowSavesAndAnInterruptedQuestionAnswersNo() throws Exception {
        GameHost host = new GameHost().start();
        Bowler p = new Bowler(host).toMainMenu(false, -1);
        toAim(p);

        p.key(GameHost.LEFT_SOFT);
        p.await("pause menu", 88);
        // Two rows down reach vibration (row 2), and RIGHT turns it off.
        p.key(GameHost.DOWN);
        p.key(GameHost.DOWN);
        p.key(GameHost.RIGHT);
        assertFalse("vibration off", (Boolean) host.get("vibrationOn"));
        assertEquals("not saved yet", 1, Bowler.savedRecord()[2]);
        // Three rows up from row 2 wrap past row 0 to row 6 (2, 1, 0, 6), so the menu has rows 0
        // to 6.
        p.key(GameHost.UP);
        p.key(GameHost.UP);
        p.key(GameHost.UP);
        assertEquals("last row", 6, host.getInt("selectedItem"));
        p.key(GameHost.FIRE);
        p.await("yes/no", 33);
        assertEquals("saved on leaving the menu", 0, Bowler.savedRecord()[2]);
        assertEquals("NO first", 1, host.getInt("selectedItem"));
        // YES is selected first, so that the interruption has an answer to turn back to NO.
        p.key(GameHost.UP);
        assertEquals(0, host.getInt("selectedItem"));

        Display display = Display.getDisplay(host.midlet());
        Displayable canvas = host.current();
        display.setCurrent(new Form("call"));
        host.waitUntil("canvas hidden", () -> host.current() != canvas);
        // Read by reflection on the held canvas, because while the Form is current the canvas is
        // no longer host.current().
        Field answer = canvas.getClass().getDeclaredField("selectedItem");
        answer.setAccessible(true);
        // NO must be set while the canvas is still hidden, not only once it is shown again.
        host.waitUntil("NO after the interruption", () -> {
            try {
                return answer.getInt(canvas) == 1;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        display.setCurrent(canvas);
        host.waitUntil("canvas shown", () -> host.current() == canvas);
        // A few frames for the shown canvas to run before its selection is read.
        host.waitFrames(3);
        assertEquals(1, host.getInt("selectedItem"));
        p.key(GameHost.FIRE);
        p.await("pause menu again", 88);
        assertEquals("still over the aim", 67, host.getInt("nextState"));
        host.assertNoErrors();
    }
}
