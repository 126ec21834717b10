/*
 * Drives the running MIDlet through its screens by firing commands by priority and waiting for
 * screen titles, covering saved login settings, connecting and cancelling, settings validation,
 * the traffic reset, registration, options, about and exit. All tests share one MIDlet started
 * once, so the name-ordered run matters: each test starts on the main list the one before left,
 * and later tests rely on settings saved earlier, such as the 3389 port the last test logs on
 * with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens of the MIDlet as GooerEntry builds them, worked through their commands. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GooerControllerTest {
    /**
     * Starting happens once per JVM; every test then works the same MIDlet instance.
     */
    @BeforeClass
    public static void start() throws Exception {
        HeadlessMidlet.start();
    }

    private static void login(String port) throws Exception {
        // The four text fields are taken in order as host, port, user name and password, and
        // priority 1 submits the form.
        Form form = (Form) HeadlessMidlet.await("Login Setting");
        ((TextField) form.get(0)).setString("127.0.0.1");
        ((TextField) form.get(1)).setString(port);
        ((TextField) form.get(2)).setString("user");
        ((TextField) form.get(3)).setString("pass");
        HeadlessMidlet.fire(1);
    }

    /** The splash hands on to the main list. */
    private static void awaitSplashThenList() throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, for the splash canvas, so a splash
        // that never appears fails here rather than in await.
        for (int i = 0; i < 100 && !(HeadlessMidlet.current() instanceof DisplayInfo); i++) {
            Thread.sleep(50);
        }
        assertTrue(HeadlessMidlet.current() instanceof DisplayInfo);
        HeadlessMidlet.await("GooerStart");
    }

    private static String text(Form form, int index) {
        return ((StringItem) form.get(index)).getText();
    }

    @Test
    public void a_firstStartAsksForTheLoginAndANewControllerReadsItBack() throws Exception {
        login("3389");
        List list = (List) HeadlessMidlet.await("GooerStart");
        assertEquals("Login Gooer", list.getString(0));
        // Blanking the static fields before constructing a controller shows that the constructor
        // reloads them from storage rather than keeping them in memory.
        GooerController.serverHost = "";
        GooerController.serverPort = "";
        GooerController.userName = "";
        GooerController.password = "";
        new GooerController(null);
        assertEquals("127.0.0.1", GooerController.serverHost);
        assertEquals("3389", GooerController.serverPort);
        assertEquals("user", GooerController.userName);
        assertEquals("pass", GooerController.password);
        awaitSplashThenList();
    }

    @Test
    public void b_loginSettingPortIsUsedCancelReturnsAndAClosedPortShowsTheError() throws Exception {
        // Port 0 lets the system pick a free port; the socket accepts but never answers, holding
        // the MIDlet in the connecting state.
        ServerSocket silent = new ServerSocket(0);
        String port = "" + silent.getLocalPort();
        HeadlessMidlet.fire(4);
        login(port);
        HeadlessMidlet.await("GooerStart");
        HeadlessMidlet.fire(1);
        Form connecting = (Form) HeadlessMidlet.await("Connection");
        assertTrue(text(connecting, 0).indexOf("127.0.0.1:" + port) != -1);
        silent.setSoTimeout(10000);
        // the connection request has come: the MIDlet waits for the server's answer
        new java.io.DataInputStream(silent.accept().getInputStream()).readFully(new byte[19]);
        HeadlessMidlet.fire(6);
        HeadlessMidlet.await("GooerStart");
        assertTrue(RdpConnection.cancelled);

        // With the listener closed the next logon fails, so an Error form with a non-empty message
        // appears.
        silent.close();
        HeadlessMidlet.fire(1);
        Form error = (Form) HeadlessMidlet.await("Error");
        assertTrue(text(error, 0).length() > 0);
        HeadlessMidlet.fire(3);
        // Priority 3 replaces the error screen; waiting until that instance is gone ensures the
        // Error matched next is a new screen, not the old one.
        for (int i = 0; i < 200 && HeadlessMidlet.current() == error; i++) {
            Thread.sleep(50);
        }
        HeadlessMidlet.await("Error");
        HeadlessMidlet.fire(5);
        HeadlessMidlet.await("GooerStart");
    }

    @Test
    public void c_connectionSettingRefusesABadPortAndSavesAGoodOne() throws Exception {
        HeadlessMidlet.fire(4);
        // 70000 lies above the highest TCP port, 65535, so saving the options with it must raise
        // an error alert.
        login("70000");
        HeadlessMidlet.await("GooerStart");
        HeadlessMidlet.fire(2);
        HeadlessMidlet.await("Default Connection Options");
        HeadlessMidlet.fire(1);
        HeadlessMidlet.await("Error");
        assertTrue(HeadlessMidlet.current() instanceof Alert);
        // The alert is dismissed by hand, putting back the screen the display manager records as
        // current.
        HeadlessMidlet.access().setCurrent(DisplayManager.currentScreen);
        HeadlessMidlet.await("Default Connection Options");
        // Priority 2 leaves without saving; the port is then corrected to 3389 and saving succeeds
        // straight back to the list.
        HeadlessMidlet.fire(2);
        HeadlessMidlet.await("GooerStart");
        HeadlessMidlet.fire(4);
        login("3389");
        HeadlessMidlet.await("GooerStart");
        HeadlessMidlet.fire(2);
        HeadlessMidlet.await("Default Connection Options");
        HeadlessMidlet.fire(1);
        assertEquals("Login Gooer", ((List) HeadlessMidlet.await("GooerStart")).getString(0));
    }

    @Test
    public void d_trafficClearResetsTheTotals() throws Exception {
        // Seeding the stored totals lets the form's byte count be checked; priority 6 then clears
        // both to zero.
        DisplayManager.canvas.options.saveInt("Incoming", 5000);
        DisplayManager.canvas.options.saveInt("Outgoing", 700);
        HeadlessMidlet.fire(7);
        Form traffic = (Form) HeadlessMidlet.await("Traffic");
        assertTrue(text(traffic, 0).indexOf("5000 B") != -1);
        HeadlessMidlet.fire(6);
        assertEquals(0, DisplayManager.canvas.options.getInt("Incoming"));
        assertEquals(0, DisplayManager.canvas.options.getInt("Outgoing"));
        // Clearing replaces the form, so the loop waits for a new Traffic screen whose text no
        // longer holds the old total.
        for (int i = 0; i < 100 && HeadlessMidlet.current() == traffic; i++) {
            Thread.sleep(50);
        }
        assertTrue(text((Form) HeadlessMidlet.await("Traffic"), 0).indexOf("5000 B") == -1);
        HeadlessMidlet.fire(10);
        HeadlessMidlet.await("GooerStart");
    }

    @Test
    public void e_registrationRefusesAKeyThatFailsTheCheckAndShowsInfo() throws Exception {
        // no screen offers it: the command that the controller handles on the main list
        DisplayManager.canvas.commandAction(new Command("", Command.SCREEN, 9), HeadlessMidlet.current());
        Form registration = (Form) HeadlessMidlet.await("Reg1");
        // Both a 3-character and a 15-character key must fail the check and raise the same alert,
        // after which the form is put back for the next try.
        String[] keys = {"abc", "abcdefghijklmno"};
        for (int i = 0; i < keys.length; i++) {
            ((TextField) registration.get(2)).setString(keys[i]);
            HeadlessMidlet.fire(3);
            Alert alert = (Alert) HeadlessMidlet.await("Error");
            assertEquals("Reg3", alert.getString());
            HeadlessMidlet.access().setCurrent(registration);
            HeadlessMidlet.await("Reg1");
        }
        HeadlessMidlet.fire(10);
        Form info = (Form) HeadlessMidlet.await("Info");
        assertEquals("GooerMobile_RDP ver. 1.0.3", text(info, 0));
        HeadlessMidlet.fire(6);
        HeadlessMidlet.await("Reg1");
        // back from Info the form offers no Back; the controller's priority 1 goes on to the list
        DisplayManager.canvas.commandAction(new Command("", Command.SCREEN, 1), HeadlessMidlet.current());
        HeadlessMidlet.await("GooerStart");
    }

    @Test
    public void f_optionsAndAboutReturnToTheList() throws Exception {
        HeadlessMidlet.fire(8);
        HeadlessMidlet.await("Options");
        HeadlessMidlet.fire(9);
        HeadlessMidlet.await("GooerStart");
        HeadlessMidlet.fire(13);
        for (int i = 0; i < 100 && !(HeadlessMidlet.current() instanceof DisplayInfo); i++) {
            Thread.sleep(50);
        }
        // Still finding the canvas after 2.5 s shows About stays until a key is pressed.
        Thread.sleep(2500);
        assertTrue("About waits for a key", HeadlessMidlet.current() instanceof DisplayInfo);
        HeadlessMidlet.access().keyPressed(53);
        HeadlessMidlet.await("GooerStart");
    }

    @Test
    public void z_afterASessionExitAsksFirstAndYesEndsTheMidlet() throws Exception {
        // Login, then Disconnect from the desktop: the session's end releases its resources
        HeadlessMidlet.fire(1);
        // Priority 1 on the list logs on with the settings saved earlier; the loop allows about
        // ten seconds for the remote desktop canvas.
        for (int i = 0; i < 200 && !(HeadlessMidlet.current() instanceof RemoteViewCanvas); i++) {
            Thread.sleep(50);
        }
        // the desktop's menu is drawn on the canvas: its Disconnect command given as the menu gives it
        Displayable desktop = HeadlessMidlet.current();
        ((RemoteViewCanvas) desktop).commandAction(new Command("", Command.SCREEN, 20), desktop);
        HeadlessMidlet.await("GooerStart");
        // Exit is tried only after the session reference clears and a short pause, so the exit
        // request meets no live session.
        for (int i = 0; i < 100 && Config.session != null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        // Priority 127 asks to exit: the first answer (3) declines and returns to the list, the
        // second (4) confirms.
        HeadlessMidlet.fire(127);
        HeadlessMidlet.await("Exit");
        HeadlessMidlet.fire(3);
        HeadlessMidlet.await("GooerStart");
        HeadlessMidlet.fire(127);
        HeadlessMidlet.await("Exit");
        // The private static instance is read by reflection; it is set while the MIDlet runs and
        // must become null once confirming exit has ended it.
        Field instance = DisplayManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        assertFalse(instance.get(null) == null);
        HeadlessMidlet.fire(4);
        for (int i = 0; i < 100 && instance.get(null) != null; i++) {
            Thread.sleep(50);
        }
        assertTrue(instance.get(null) == null);
    }
}
