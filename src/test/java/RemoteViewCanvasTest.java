/*
 * Tests for the remote desktop view, run without a device screen. The midlet is started once for
 * the whole class, and each test builds a fresh canvas over a 640x480 surface and paints it once.
 * Private fields are read and written through reflection so the tests can check where the cursor
 * lands on the desktop and steer the menus directly. Key codes are passed straight to processKey
 * or handleKey. Scale changes take effect asynchronously, so tests poll for them before checking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop view: its cursor on the remote screen at each scale and turned, its menus and the keys it sends. */
public class RemoteViewCanvasTest {
    @BeforeClass
    public static void start() throws Exception {
        HeadlessMidlet.start();
        // The dispatcher is a static shared by every canvas the tests build, so it is installed
        // once here.
        Config.dispatcher = new UpdateDispatcher(new Slots());
    }

    private static Field declared(String name) throws Exception {
        // Throws NoSuchFieldException if a field is renamed, which fails the test instead of
        // silently skipping the check.
        Field f = RemoteViewCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int get(RemoteViewCanvas canvas, String name) throws Exception {
        return declared(name).getInt(canvas);
    }

    private static Object field(RemoteViewCanvas canvas, String name) throws Exception {
        return declared(name).get(canvas);
    }

    private static void set(RemoteViewCanvas canvas, String name, Object value) throws Exception {
        declared(name).set(canvas, value);
    }

    private static void paint(RemoteViewCanvas canvas) throws Exception {
        Method paint = RemoteViewCanvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        // The offscreen image has the canvas's own size, so painting sees the same dimensions as
        // the real display.
        paint.invoke(canvas, Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    /** A view of a 640x480 desktop, painted once as the display would. */
    private static RemoteViewCanvas view(int rotation) throws Exception {
        // The surface is static and must be set before the constructor, which reads the desktop
        // size from it.
        RdpConnection.surface = new Surface(640, 480);
        RemoteViewCanvas canvas = new RemoteViewCanvas(new DisplayManager(DisplayManager.midlet), DisplayManager.canvas, 0, 0, rotation, true);
        paint(canvas);
        return canvas;
    }

    private static void awaitScale(RemoteViewCanvas canvas, int scale) throws Exception {
        // Polls for at most 100 × 50 ms, about five seconds, and then lets the assertion report
        // the last scale seen.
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
        // At scale 0 the whole desktop fits the view: with a view 240 pixels wide, x = 120 maps to
        // 120 * 640 / 240 = 320.
        canvas.moveCursor(-1, w / 2, h / 4);
        assertEquals(w / 2 * 640 / w, get(canvas, "pointerX"));
        assertEquals(h / 4 * 480 / h, get(canvas, "pointerY"));

        // Key 56 is expected to step the scale from 0 to 2 and then to 1.
        canvas.processKey(56);
        awaitScale(canvas, 2);
        canvas.moveCursor(-1, 10, 20);
        // At scale 2 each view pixel covers two desktop pixels, offset by the scrolled origin.
        assertEquals(get(canvas, "viewX") + 20, get(canvas, "pointerX"));
        assertEquals(get(canvas, "viewY") + 40, get(canvas, "pointerY"));

        canvas.processKey(56);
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
        // The view's top-left corner lands on the desktop's bottom row, 479, because the view's x
        // axis runs up the desktop's rows.
        assertEquals(479, get(canvas, "pointerY"));
        canvas.moveCursor(-1, w / 2, h / 4);
        assertEquals(h / 4 * 640 / h, get(canvas, "pointerX"));
        assertEquals(479 - w / 2 * 480 / w, get(canvas, "pointerY"));
    }

    @Test
    public void anUnregisteredCopyIsCoveredOnceTheTrialTimeIsOver() throws Exception {
        RemoteViewCanvas canvas = view(0);
        set(canvas, "lastFrameTime", Long.valueOf(1L));
        canvas.processKey(56);
        awaitScale(canvas, 2);
        Thread.sleep(300);
        int[] centre = new int[1];
        ((Image) field(canvas, "screenBuffer")).getRGB(centre, 0, 1, canvas.displayWidth / 2, canvas.displayHeight / 2, 1, 1);
        int[] overlay = new int[1];
        // The centre of the painted buffer is expected to match the first pixel of this overlay
        // image.
        ByteUtil.loadImage(1, 0).getRGB(overlay, 0, 1, 0, 0, 1, 1);
        assertEquals(overlay[0], centre[0]);
    }

    @Test
    public void theMouseMenuEndsWithItsBackCommand() throws Exception {
        RemoteViewCanvas canvas = view(0);
        // the desktop menu's Mouse command: the mouse menu opens in its place
        canvas.commandAction(new Command("", Command.SCREEN, 4), canvas);
        paint(canvas);
        // In the mouse menu, key 2 maps to no command, while key 4 maps to the back command,
        // priority 104.
        assertEquals(null, canvas.handleKey(Canvas.KEY_NUM2));
        assertEquals(104, canvas.handleKey(Canvas.KEY_NUM4).getPriority());
    }

    @Test
    public void aModifierFromTheKeypadMenuWaitsForTheNextKey() throws Exception {
        RemoteViewCanvas canvas = view(0);
        set(canvas, "eventsEnabled", Boolean.TRUE);
        Vector events = (Vector) field(canvas, "pendingEvents");
        canvas.processKey(35);
        set(canvas, "menuIndex", Integer.valueOf(11));
        assertEquals("Ctrl", ((Vector) field(canvas, "menuItems")).elementAt(11));
        // Picking Ctrl queues no event. The modifier stays in pendingText until a non-modifier
        // item is chosen.
        canvas.processKey(53);
        assertEquals(0, events.size());
        assertEquals("#Ctrl", field(canvas, "pendingText"));
        canvas.processKey(35);
        set(canvas, "menuIndex", Integer.valueOf(2));
        canvas.processKey(53);
        assertTrue(events.size() > 0);
        // Choosing the item at index 2 sends the held modifier together with that key and clears
        // the pending text.
        assertEquals("", field(canvas, "pendingText"));
    }

    @Test
    public void keysInsertedFromTheSendBoxFollowEachOther() throws Exception {
        RemoteViewCanvas canvas = view(0);
        canvas.processKey(48);
        TextBox box = (TextBox) HeadlessMidlet.await(GooerController.strings.get(GooerController.sendKey));
        box.setString("ab");
        // Priority 20 on the send box opens the Keys list, and priority 1 on the list inserts the
        // selected key.
        canvas.commandAction(new Command("", Command.SCREEN, 20), box);
        List keys = (List) HeadlessMidlet.await("Keys");
        // Escape, then Enter
        keys.setSelectedIndex(4, true);
        canvas.commandAction(new Command("", Command.SCREEN, 1), keys);
        keys.setSelectedIndex(6, true);
        canvas.commandAction(new Command("", Command.SCREEN, 1), keys);
        // Each inserted key name is appended after the typed text with a # separator, in the order
        // chosen.
        assertEquals("ab#Escape#Enter", field(canvas, "inputText"));
    }
}
