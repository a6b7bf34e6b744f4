import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.awt.image.BufferedImage;

import org.junit.Test;

/* The game starts in the host (its own MIDlet class loader), shows GameCanvas and paints. */
public class StartTest {

    @Test
    public void gameStartsPaintsAndLeavesStateZero() throws Exception {
        GameHost host = new GameHost().start();

        assertEquals("GameCanvas", host.current().getClass().getName());
        assertNotSame("game classes should come from the host's loader, not the test's",
                GameCanvas.class, host.current().getClass());

        BufferedImage frame = host.frame();
        assertNotNull(frame);
        assertEquals(GameHost.WIDTH, frame.getWidth());
        assertEquals(GameHost.HEIGHT, frame.getHeight());

        host.waitUntil("state > 0", () -> host.getInt("state") > 0);
        host.waitFrames(5);
        host.assertNoErrors();
    }
}
