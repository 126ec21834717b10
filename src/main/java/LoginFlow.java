/*
 * Builds a login form with four text fields filled from GooerController's static server host,
 * port, user and password, and shows it. When any command arrives, the trimmed field texts are
 * copied back into those statics and saved in the canvas's global options, and control returns
 * through handleTick with the tick that start was given. start must run before commandAction,
 * since it creates the form that field reads.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for the Gooer server login: host, port, user and password. Save keeps
 * them in the global options and hands on to the controller.
 */
public final class LoginFlow implements CommandListener {
    private Form form = null;
    /**
     * Passed in by start and handed back unchanged to handleTick once the settings are saved.
     */
    private int tick = 0;

    public final void start(DisplayManager manager, int tick) {
        this.tick = tick;
        form = new Form(GooerController.strings.get("Login Setting"));
        form.append(new TextField(GooerController.strings.get("Gooer Server") + ":", GooerController.serverHost, 255, TextField.ANY));
        form.append(new TextField(GooerController.strings.get("Port") + ":", GooerController.serverPort, 5, TextField.NUMERIC));
        form.append(new TextField(GooerController.strings.get("User") + ":", GooerController.userName, 255, TextField.ANY));
        form.append(new TextField(GooerController.strings.get("Password") + ":", GooerController.password, 255, TextField.PASSWORD));
        ByteUtil.addCommand(form, "Save", Command.OK, 1);
        form.setCommandListener(this);
        DisplayManager.showScreen(form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Any command on the form lands here, not only Save; indices 0 to 3 follow the order in
        // which start appended the fields.
        GooerController.serverHost = field(0);
        GooerController.serverPort = field(1);
        GooerController.userName = field(2);
        GooerController.password = field(3);
        RecordStorePrefs globalOptions = DisplayManager.canvas.globalOptions;
        globalOptions.save("GooerServer", GooerController.serverHost);
        globalOptions.save("GooerPort", GooerController.serverPort);
        globalOptions.save("GooerUser", GooerController.userName);
        // The password is stored as Base64 of its UTF-8 bytes rather than as plain text.
        globalOptions.save("GooerPass", Base64.encode(ByteUtil.toBytes(GooerController.password)));
        DisplayManager.canvas.handleTick(tick);
    }

    private String field(int index) {
        // The cast assumes item index is one of the TextFields from start; trim also drops leading
        // and trailing spaces of a password.
        return ((TextField) form.get(index)).getString().trim();
    }
}
