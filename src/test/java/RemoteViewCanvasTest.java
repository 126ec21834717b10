import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop view's mapping of its cursor to the remote screen, at each scale and turned. */
public class RemoteViewCanvasTest {
    @BeforeClass
    public static void start() throws Exception {
        HeadlessMidlet.start();
        Config.dispatcher = new UpdateDispatcher(new Slots());
    }

    private static int get(RemoteViewCanvas canvas, String name) throws Exception {
        Field f = RemoteViewCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(canvas);
    }

    /** A view of a 640x480 desktop, painted once as the display would. */
    private static RemoteViewCanvas view(int rotation) throws Exception {
        RdpConnection.surface = new Surface(640, 480);
        RemoteViewCanvas canvas = new RemoteViewCanvas(new DisplayManager(DisplayManager.midlet), DisplayManager.canvas, 0, 0, rotation, true);
        Method paint = RemoteViewCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        return canvas;
    }

    private static void awaitScale(RemoteViewCanvas canvas, int scale) throws Exception {
        for (int i = 0; i < 100 && canvas.scale != scale; i++) {
            Thread.sleep(50);
        }
        assertEquals(scale, canvas.scale);
    }

    @Test
    public void cursorMapsToTheDesktopAtEachScale() throws Exception {
        RemoteViewCanvas canvas = view(0);
        int w = canvas.viewWidth;
        int h = canvas.viewHeight;
        assertEquals(0, canvas.scale);
        canvas.moveCursor(-1, w / 2, h / 4);
        assertEquals(w / 2 * 640 / w, get(canvas, "pointerX"));
        assertEquals(h / 4 * 480 / h, get(canvas, "pointerY"));

        canvas.handleKey2(56);
        awaitScale(canvas, 2);
        canvas.moveCursor(-1, 10, 20);
        assertEquals(get(canvas, "viewX") + 20, get(canvas, "pointerX"));
        assertEquals(get(canvas, "viewY") + 40, get(canvas, "pointerY"));

        canvas.handleKey2(56);
        awaitScale(canvas, 1);
        canvas.moveCursor(-1, 10, 20);
        assertEquals(get(canvas, "viewX") + 10, get(canvas, "pointerX"));
        assertEquals(get(canvas, "viewY") + 20, get(canvas, "pointerY"));
    }

    @Test
    public void aTurnedViewSwapsTheAxes() throws Exception {
        RemoteViewCanvas canvas = view(1);
        int w = canvas.viewWidth;
        int h = canvas.viewHeight;
        // turned right, the view's width runs down the desktop's 480 rows, its height along the 640 columns
        canvas.moveCursor(-1, 0, 0);
        assertEquals(0, get(canvas, "pointerX"));
        assertEquals(479, get(canvas, "pointerY"));
        canvas.moveCursor(-1, w / 2, h / 4);
        assertEquals(h / 4 * 640 / h, get(canvas, "pointerX"));
        assertEquals(479 - w / 2 * 480 / w, get(canvas, "pointerY"));
    }

    @Test
    public void anUnregisteredCopyIsCoveredOnceTheTrialTimeIsOver() throws Exception {
        RemoteViewCanvas canvas = view(0);
        Field firstFrame = RemoteViewCanvas.class.getDeclaredField("lastFrameTime");
        firstFrame.setAccessible(true);
        firstFrame.setLong(canvas, 1L);
        canvas.handleKey2(56);
        awaitScale(canvas, 2);
        Thread.sleep(300);
        Field buffer = RemoteViewCanvas.class.getDeclaredField("screenBuffer");
        buffer.setAccessible(true);
        int[] centre = new int[1];
        ((Image) buffer.get(canvas)).getRGB(centre, 0, 1, canvas.displayWidth / 2, canvas.displayHeight / 2, 1, 1);
        int[] overlay = new int[1];
        ByteUtil.loadImage(1, 0).getRGB(overlay, 0, 1, 0, 0, 1, 1);
        assertEquals(overlay[0], centre[0]);
    }
}
