/*
 * MIDlet lifecycle hooks: construction creates the DisplayManager, each start ensures its canvas,
 * and destroying releases everything.
 */
import javax.microedition.midlet.MIDlet;

public class GooerEntry extends MIDlet {
    private static DisplayManager controller;

    public GooerEntry() {
        controller = new DisplayManager(this);
    }

    protected void destroyApp(boolean unconditional) {
        DisplayManager.releaseAll();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        controller.ensureCanvas();
    }

}
