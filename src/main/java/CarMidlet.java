import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it makes one GameScreen and shows it.
 */
public final class CarMidlet extends MIDlet {

    private GameScreen screen = null;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the MIDlet; called by the exit dialogs. */
    public void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }
}
