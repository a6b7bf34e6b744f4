/*
 * Starts the game with no saved record and drives it by key presses alone, from the splash and
 * loading screens through the language list (state 8) and the sound prompt (state 11) to the main
 * menu (state 14). Along the way it records the states it sees and checks the count of loading
 * steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

/* A first run (no saved record): splash, loading, language choice and sound prompt, then the main menu. */
public class FirstRunTest {

    @Test
    public void firstRunReachesTheMainMenuByKeysAlone() throws Exception {
        // timeoutMillis is static, so this longer wait also holds for tests that run later in the
        // same JVM.
        GameHost.timeoutMillis = 30000;
        GameHost host = new GameHost().start();
        Set<Integer> seen = new LinkedHashSet<>();
        // Each poll adds the current state, so seen keeps, in order of first sight, the states
        // caught before the list.
        host.waitUntil("the language list", () -> {
            seen.add(host.getInt("state"));
            return host.getInt("state") == 8;
        });
        assertTrue("splash and loading screens seen: " + seen, seen.contains(2) && seen.contains(5));
        assertEquals("all 36 loading steps ran", 36, host.getInt("frameCount"));

        host.press(GameHost.FIRE);
        host.waitUntil("the sound prompt", () -> host.getInt("state") == 11);
        host.press(GameHost.FIRE);
        host.waitUntil("the main menu", () -> host.getInt("state") == 14);
        // Ten more frames show that the menu stays in state 14 with the cursor on row 0.
        host.waitFrames(10);

        assertEquals(14, host.getInt("state"));
        assertEquals(0, host.getInt("selectedItem"));
        host.assertNoErrors();
    }
}
