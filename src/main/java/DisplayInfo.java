import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen. It is shown when made and learns the size of the screen;
 * once it is active and its time is up, or a key is pressed, it hands on
 * to the controller.
 */
public final class DisplayInfo extends Canvas implements Runnable {
    public int width = 0;
    public int height = 0;
    public boolean active = false;
    /** Milliseconds the splash stays. */
    public long timeout = 2000L;
    private boolean keyPressed = false;

    /**
     * The screen is shown and its thread started here, so the thread may run before the caller
     * sets active or timeout.
     */
    public DisplayInfo() {
        width = getWidth();
        height = getHeight();
        DisplayManager.showScreen(this);
        new Thread(this).start();
    }

    protected final void paint(Graphics g) {
        width = getWidth();
        height = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        String name = DisplayManager.midlet.getAppProperty("MIDlet-Name");
        if (name != null) {
            g.drawString(name, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    protected final void keyPressed(int keyCode) {
        keyPressed = true;
    }

    public final void run() {
        long start = System.currentTimeMillis();
        try {
            // Waits until the screen is active and the canvas exists, then until a key press or
            // the timeout. A key pressed earlier is remembered. Polling every 100 ms can make the
            // hand-off up to 100 ms late.
            while (!active || DisplayManager.canvas == null
                    || (!keyPressed && System.currentTimeMillis() - start < timeout)) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
            // An interrupted wait ends without handing on to the canvas.
            return;
        }
        DisplayManager.canvas.handleTick(-1);
    }
}
