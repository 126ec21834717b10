import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints nothing.
 */
final class SplashCanvas extends Canvas
{
    // PUBLIC

    /**
     * Constructs the canvas.
     */
    SplashCanvas(GooerController p_controller)
    {

    }

    /**
     * Paints nothing.
     * 
     * @param page
     *            The graphics context to be used for painting
     */
    protected final void paint(Graphics page)
    {
    }

}
