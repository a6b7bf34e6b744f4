import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/*
 * The pause menu in a quick game: the left soft key or the canvas hidden opens it; resume goes
 * back to the same roll; sound steps with a preview, vibration, help and the scorecard; main menu
 * and exit ask first, and yes leaves the game.
 */
public class PauseMenuTest {

    private static final int FIRE = GameHost.FIRE, LEFT = GameHost.LEFT, RIGHT = GameHost.RIGHT;
    private static GameHost host;

    @Test
    public void pauseMenuResumesTheRollQuitsToTheMainMenuAndExits() throws Exception {
        GameHost.timeoutMillis = 20000;
        host = new GameHost().start();
        toMainMenu();
        startQuickGame();
        toAiming();
        int roll = host.getInt("rollIndex");
        // Moves the aim off its start, so that resuming can be checked to keep it.
        host.hold(LEFT, 3);
        host.waitFrames(2);
        int aim = host.getInt("aim");
        assertTrue(aim > 0);

        // left soft key: the menu slides in with resume selected; resume returns to the same aim
        key(GameHost.LEFT_SOFT);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);
        // nextState is where resume returns: the aim.
        assertEquals(67, host.getInt("nextState"));
        assertEquals(0, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("aiming again", () -> host.getInt("state") == 67);
        assertEquals(roll, host.getInt("rollIndex"));
        assertEquals(aim, host.getInt("aim"));

        // the canvas hidden and shown again pauses too
        Display display = Display.getDisplay(host.midlet());
        Displayable canvas = host.current();
        // Another Displayable made current hides the canvas; showing it again opens the pause
        // menu, checked on 732.
        display.setCurrent(new Form("away"));
        host.waitUntil("canvas hidden", () -> host.current() != canvas);
        display.setCurrent(canvas);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);

        // sound: four steps with a preview of sound 0; vibration toggles
        key(GameHost.DOWN);
        assertEquals(1, host.getInt("selectedItem"));
        int volume = host.getInt("GloftMNBO.volume");
        assertNotNull("sound 0 loaded", ((Object[]) host.get("GloftMNBO.players"))[0]);
        int[] steps = new int[4];
        for (int i = 0; i < 4; i++) {
            key(RIGHT);
            steps[i] = host.getInt("GloftMNBO.volume");
            // The preview plays only on a step above 0.
            if (steps[i] > 0) {
                assertSame("preview", ((Object[]) host.get("GloftMNBO.players"))[0], host.get("GloftMNBO.current"));
            }
        }
        for (int i = 0; i < 4; i++) {
            // Each RIGHT adds 11, modulo 44: 0, 11, 22, 33, then 44 % 44 = 0.
            assertEquals("steps 0, 11, 22, 33 and round", ((i == 0 ? volume : steps[i - 1]) + 11) % 44, steps[i]);
        }
        key(GameHost.DOWN);
        // Counted before the toggle, so only the buzzes of this key are compared.
        int vibration = host.getInt("vibrationOn"), buzzes = host.vibrations().size();
        key(LEFT);
        assertEquals(1 - vibration, host.getInt("vibrationOn"));
        // Turning vibration on buzzes once for 200; turning it off does not buzz.
        assertEquals("a buzz when turned on", vibration == 0 ? Arrays.asList(200) : Arrays.asList(),
                host.vibrations().subList(buzzes, host.vibrations().size()));

        // help page, then the scorecard with its columns on left/right
        key(GameHost.DOWN);
        key(FIRE);
        host.waitUntil("help", () -> host.getInt("state") == 93);
        key(FIRE);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);
        // The menu comes back from a sub-page on row 0, so four DOWNs reach the scorecard on row
        // 4.
        key(GameHost.DOWN);
        key(GameHost.DOWN);
        key(GameHost.DOWN);
        key(GameHost.DOWN);
        assertEquals(4, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("scorecard", () -> host.getInt("state") == 91);
        int column = stateVars()[15];
        key(RIGHT);
        assertEquals(column + 1, stateVars()[15]);
        key(LEFT);
        assertEquals(column, stateVars()[15]);
        key(FIRE);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);

        // exit asks first: no returns to the menu
        key(GameHost.UP);
        assertEquals(6, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("exit question", () -> host.getInt("state") == 33);
        assertEquals(14, host.getInt("frameCount"));
        assertEquals("no is selected", 1, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);

        // main menu asks first; yes unloads the lane and returns to the main menu
        key(GameHost.UP);
        key(GameHost.UP);
        assertEquals(5, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("main menu question", () -> host.getInt("state") == 33);
        assertEquals(15, host.getInt("frameCount"));
        key(GameHost.UP);
        assertEquals(0, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("main menu", () -> host.getInt("state") == 14);
        Object[] images = (Object[]) host.get("images");
        assertNull("ball image unloaded", images[8]);
        assertNull("lane images unloaded", images[6]);
        assertNull("lane sprites unloaded", ((Object[]) host.get("sprites"))[4]);

        // exit from a new game: yes ends the game loop, frees the images and destroys the game
        startQuickGame();
        key(GameHost.LEFT_SOFT);
        host.waitUntil("pause menu", () -> host.getInt("state") == 88);
        // UP from row 0 wraps to exit.
        key(GameHost.UP);
        key(FIRE);
        host.waitUntil("exit question", () -> host.getInt("state") == 33);
        key(GameHost.UP);
        // Taken before yes: after it, the old MIDlet is replaced and only these references reach
        // its static fields.
        Object game = host.midlet();
        Field state = host.gameClass("GameCanvas").getDeclaredField("state");
        Field imageSlots = host.gameClass("GameCanvas").getDeclaredField("images");
        state.setAccessible(true);
        imageSlots.setAccessible(true);
        // Only press: key() would then wait for frames of a game loop that this answer ends.
        host.press(FIRE);
        host.waitUntil("game destroyed", () -> host.midlet() != game);
        // The static state field reads -1 once the game is destroyed.
        assertEquals(-1, state.getByte(null));
        assertNull("images freed", imageSlots.get(null));
        host.assertNoErrors();
    }

    /** From the main menu: quick game with the first character, loading, the intro skipped. */
    private static void startQuickGame() {
        assertEquals(0, host.getInt("selectedItem"));
        key(FIRE);
        host.waitUntil("character choice", () -> host.getInt("state") == 36);
        key(FIRE);
        host.waitUntil("fly-over intro", () -> host.getInt("state") == 61);
        key(FIRE);
        // Any state from 64 on counts as in the game, whichever banner shows first.
        host.waitUntil("first frame", () -> host.getInt("state") >= 64);
    }

    /** Plays up to the aiming screen: fire on banners and offers. */
    private static void toAiming() {
        // Aiming counts only with stateVars[3] at 0; state 67 with any other value still gets
        // FIRE.
        while (host.getInt("state") != 67 || stateVars()[3] != 0) {
            int s = host.getInt("state");
            if (s == 65 || s == 67) {
                key(FIRE);
            } else {
                host.waitFrames(1);
            }
        }
    }

    /** Passes the first-run language list and sound prompt. */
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
}
