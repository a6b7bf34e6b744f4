import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/*
 * Progress saved in one run is there on the next start (record stores in files). The first run
 * goes in a JVM of its own (main below; the host keeps its state in statics): French from the
 * language list, sound on, progress a player would have made (coins over the first challenge
 * threshold, a record score, a profile, career steps, a ball), vibration turned off in the
 * options, which save on the way out, then the main menu's exit row, answered YES. The second
 * start, here, skips the language list and shows all of it again.
 */
public class SavedProgressTest {

    /**
     * Two DOWNs from the list's starting row land on this index.
     */
    private static final int FR = 3;

    /** The first run; exit code 0 once the MIDlet has ended cleanly. */
    public static void main(String[] args) throws Exception {
        GameHost h = new GameHost().fileRms().start();
        Bowler p = new Bowler(h);
        p.await("language list", 8);
        p.key(GameHost.DOWN);
        p.key(GameHost.DOWN);
        assertEquals(FR, h.getInt("languageIndex"));
        p.key(GameHost.FIRE);
        p.await("sound prompt", 11);
        // UP answers the sound prompt with sound on; the second start expects volume 11.
        p.key(GameHost.UP);
        // Set before the main menu is entered, so the achievement is counted there.
        h.set("coins", 20000);
        p.key(GameHost.FIRE);
        p.await("main menu", 14);
        assertEquals("one pop-up", 1, p.stateVar(2));
        // Dismissed so no pop-up is still to show when the record is saved.
        p.dismissPopups();
        ((int[]) h.get("highScores"))[0] = 777;
        ((String[]) h.get("highScoreNames"))[0] = "ACE 7";
        h.set("careerPlayerName", "BOB 2");
        h.set("careerCharacter", 1);
        byte[] career = (byte[]) h.get("levelRatings");
        career[1] = 4;
        career[2] = 5;
        career[3] = 2;
        ((byte[]) h.get("unlockStates"))[8] = 2;
        p.key(GameHost.DOWN);
        p.key(GameHost.DOWN);
        p.key(GameHost.FIRE);
        p.await("options", 17);
        p.key(GameHost.DOWN);
        p.key(GameHost.DOWN);
        // RIGHT on the third options row turns vibration off.
        p.key(GameHost.RIGHT);
        assertFalse("vibration off", (Boolean) h.get("vibrationOn"));
        p.key(GameHost.RIGHT_SOFT);
        p.await("main menu", 14);

        Class<?> canvas = h.gameClass("GameCanvas");
        MIDlet midlet = h.midlet();
        // The exit row is six rows down the main menu.
        for (int i = 0; i < 5; i++) {
            p.key(GameHost.DOWN);
        }
        p.key(GameHost.FIRE);
        p.await("exit page", 33);
        p.key(GameHost.UP);
        // press only: the MIDlet may end before any frames pass.
        h.press(GameHost.FIRE);
        // The MIDlet's own end flag, reached by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        h.waitUntil("MIDlet destroyed", () -> {
            try {
                return destroyed.getBoolean(midlet);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        Field state = canvas.getDeclaredField("state");
        state.setAccessible(true);
        assertEquals(-1, state.getByte(null));
        h.assertNoErrors();
        System.out.println("FIRST RUN DONE");
        // The parent checks this exit code and the line above.
        System.exit(0);
    }

    @Test
    public void progressSavedInOneRunIsThereOnTheNext() throws Exception {
        // A fresh home directory: the record store files go under it, so no earlier run leaks in.
        File home = Files.createTempDirectory("bowling-home").toFile();
        System.setProperty("user.home", home.getPath());
        // Under Surefire the test classpath is in this property; otherwise the JVM's own is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File log = GameHost.targetDir().resolve("first-run.log").toFile();
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-cp", cp, SavedProgressTest.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        assertTrue("first run ended", first.waitFor(120, TimeUnit.SECONDS));
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertEquals("first run:\n" + out, 0, first.exitValue());
        assertTrue(out, out.contains("FIRST RUN DONE"));
        // The first run left .rs record files under .microemulator.
        assertTrue("record files", Files.walk(Paths.get(home.getPath(), ".microemulator"))
                .anyMatch(f -> f.toString().endsWith(".rs")));

        GameHost host = new GameHost().fileRms().start();
        Bowler p = new Bowler(host);
        Set<Integer> seen = new TreeSet<>();
        // Every state seen before the sound prompt, to show the language list (7, 8) never came
        // up.
        host.waitUntil("sound prompt", () -> {
            int s = p.state();
            seen.add(s);
            return s == 11;
        });
        assertFalse("no language list: " + seen, seen.contains(7) || seen.contains(8));
        assertEquals(FR, host.getInt("languageIndex"));
        assertEquals("FR", host.get("languageCode"));
        assertEquals(11, host.getInt("GloftMNBO.volume"));
        assertFalse("vibration off", (Boolean) host.get("vibrationOn"));
        p.key(GameHost.UP);
        p.key(GameHost.FIRE);
        p.await("main menu", 14);
        assertEquals("no pop-up again", 0, p.stateVar(2));
        assertEquals(20000, host.getInt("coins"));
        assertEquals("challenge 0 unlocked", 1, host.getInt("achievementBits"));
        assertEquals(777, ((int[]) host.get("highScores"))[0]);
        assertEquals("ACE 7", ((String[]) host.get("highScoreNames"))[0]);
        assertEquals(190, ((int[]) host.get("highScores"))[1]);
        assertEquals("BOB 2", host.get("careerPlayerName"));
        assertEquals(1, host.getInt("careerCharacter"));
        assertArrayEquals(new byte[] {0, 4, 5, 2, 0, 0, 0, 0, 0, 0}, (byte[]) host.get("levelRatings"));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 2, 2, 2, 0, 2, 0, 0}, (byte[]) host.get("unlockStates"));
        host.assertNoErrors();
    }
}
