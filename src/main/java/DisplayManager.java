/*
 * Keeps application-wide display state in static fields: the MIDlet, a lazily created canvas, and
 * the current, previous and return screens. It switches what the device shows through the MIDP
 * Display. Shutdown first asks the connection to disconnect and waits briefly for it to stop. It
 * then clears the session and the cached screens held in Config, and finally tells the MIDlet it
 * is destroyed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 *  Display state holder. Owns the canvas instance and three screen references
 *  (current, previous, return), releases resources on shutdown and shows
 *  screens or error alerts.
 */
public final class DisplayManager
{
    /**
     * The constructor records itself and the MIDlet in static fields, and the static methods rely
     * on midlet being set.
     */
    public DisplayManager(GooerEntry midlet)
    {
        instance = this;
        DisplayManager.midlet = midlet;
    }

    /**
     * The canvas is created at most once, and later calls keep the existing one.
     */
    public final void ensureCanvas()
    {
        if(canvas == null)
            canvas = new GooerController(this);
    }

    public static void releaseResources()
    {
        try {
            RdpConnection.disconnect();
            // Waits up to 20 x 100 ms, two seconds in all, for the connection to report it is no
            // longer active, then continues regardless.
            for(int i = 0; i < 20 && RdpConnection.active; i++)
                Thread.currentThread().sleep(100L);

        } catch (Exception e) { }
        // Each release step has its own try, so a failure in one still lets the others run.
        try {
            if(Config.session != null)
            {
                // The session is flagged as closing before the reference is dropped, so code still
                // holding it can see it is ending.
                Config.session.closing = true;
                Config.session = null;
            }
        } catch (Exception e) { }
        try {
            if(Config.cachedScreen != null)
                Config.cachedScreen = null;
        } catch (Exception e) { }
        try {
            if(Config.cachedPrevious != null)
                Config.cachedPrevious = null;
        } catch (Exception e) { }
        try {
            if(Config.cachedReturn != null)
                Config.cachedReturn = null;
        } catch (Exception e) { }
    }

    public static void releaseAll()
    {
        releaseResources();
    }

    public static void exitGame()
    {
        // Release runs twice around a 500 ms pause, so anything set again during the pause is
        // cleared before the MIDlet is destroyed.
        releaseResources();
        try {
            Thread.currentThread().sleep(500L);
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("Error : ").append(e).toString());
        }
        releaseResources();
        midlet.notifyDestroyed();
        instance = null;
    }

    public static void showScreen(Displayable screen)
    {
        showMessage(screen, null, null);
    }

    public static synchronized void showMessage(Displayable screen, String title, String text)
    {
        // Without a title the screen is simply shown; returnScreen is updated only when a previous
        // screen exists and the new one differs from it.
        if(title == null)
        {
            currentScreen = screen;
            if(previousScreen != null && screen != previousScreen)
                returnScreen = screen;
            Display.getDisplay(midlet).setCurrent(screen);
            return;
        }
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
        alert.setTimeout(-2);
        // With no screen given, dismissing the alert returns to whatever is shown now.
        if(screen == null)
            screen = Display.getDisplay(midlet).getCurrent();
        Display.getDisplay(midlet).setCurrent(alert, screen);
    }

    public static GooerController canvas = null;
    public static boolean paused = false;
    public static Displayable currentScreen = null;
    public static Displayable previousScreen = null;
    public static Displayable returnScreen = null;
    public static GooerEntry midlet = null;
    private static DisplayManager instance = null;
}
