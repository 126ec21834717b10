import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Runs GooerEntry once per test JVM in MicroEmulator's headless host, and works its screens. */
final class HeadlessMidlet {
    /**
     * Set before launching, so a launch that throws is not retried in this JVM.
     */
    private static boolean started = false;

    /**
     * Synchronized so the MIDlet launches once per JVM, whichever test class calls first.
     */
    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            // the device's properties, which the emulator's own class loader would answer
            System.setProperty("microedition.profiles", "MIDP-2.0");
            // The system class loader lets the tests read the MIDlet's static fields, such as
            // DisplayManager.canvas.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GooerEntry"});
            // Waits at most 100 × 50 ms, then returns even if the canvas never appeared.
            for (int i = 0; i < 100 && DisplayManager.canvas == null; i++) {
                Thread.sleep(50);
            }
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(DisplayManager.midlet).getDisplayAccess();
    }

    static Displayable current() {
        return Display.getDisplay(DisplayManager.midlet).getCurrent();
    }

    /** Waits until the current screen has the title, and returns it. */
    static Displayable await(String title) throws Exception {
        // Polls for up to 200 × 50 ms, 10 seconds.
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle())) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no screen " + title + ", but " + (current() == null ? null : current().getTitle()));
    }

    /** Gives the command of the current screen with that priority to its listener. */
    static void fire(int priority) throws Exception {
        Displayable d = current();
        // getCommands is not public, hence reflection; the first command with the priority is
        // fired.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(d);
        for (int i = 0; i < list.size(); i++) {
            Command c = (Command) list.elementAt(i);
            if (c.getPriority() == priority) {
                access().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + priority + " on " + d.getTitle());
    }
}
