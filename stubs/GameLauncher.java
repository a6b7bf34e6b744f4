/*
 * Stand-in for the in-game promotion ("more games"), an ad service that is not part of this project.
 * It reports itself unavailable: no extra menu row, no pop-up, no exit request.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameLauncher {

    // non-null asks the game to exit
    public static Object exitSignal = null;

    // false: the promotion row and its pop-up are left out
    public static boolean available = false;

    public static void init(MIDlet midlet) {
    }

    public static void launch(String url, int language) {
    }

    public static void setGraphics(Graphics g) {
    }

    // true = the pop-up is closed
    public static boolean handleInput(int action) {
        return true;
    }
}
