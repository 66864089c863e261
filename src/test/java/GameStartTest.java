import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the headless MicroEmulator, as the emulator window would, and drives it with
 * key presses.
 */
public class GameStartTest {

    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "CarMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (screen == null && System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof CarMidlet && Display.getDisplay(midlet).getCurrent() instanceof GameScreen) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
            Thread.sleep(100);
        }
        assertTrue("the MIDlet shows the game screen", screen != null);
    }

    static int field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(screen)).intValue();
    }

    static void press(int key) throws InterruptedException {
        screen.keyPressed(key);
        Thread.sleep(150);
        screen.keyReleased(key);
        Thread.sleep(150);
    }

    /** Presses key until the current screen is the given one, or fails after the time given. */
    static void reach(int target, int key, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (field("frameCounter") != target) {
            assertTrue("reached screen " + target + ", at " + field("frameCounter"), System.currentTimeMillis() < end);
            if (key != 0) {
                press(key);
            } else {
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void startsThroughTheLogosPromptAndDemoToTheMainMenu() throws Exception {
        reach(GameData.SCREEN_START, 0, 20000);
        press(-6);
        reach(GameData.SCREEN_INFO, 0, 20000);
        reach(GameData.SCREEN_MENU, -5, 40000);
        // the menu slides in before it takes keys
        Thread.sleep(3000);
        int row = field("carSlot");
        press(-2);
        Thread.sleep(500);
        assertEquals(row + 1, field("carSlot"));
    }
}
