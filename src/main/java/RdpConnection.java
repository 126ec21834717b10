/**
 * One RDP session: logs on, then runs the receive loop on its own thread
 * until the server or the user ends it.
 */
public final class RdpConnection implements Runnable {
    /** A connection is wanted or running (set by the controller). */
    public static boolean running = false;
    /** The user cancelled while connecting. */
    public static boolean cancelled = false;
    /** The receive loop runs. */
    public static boolean active = false;
    /** The session got past the capability exchange. */
    public static boolean loggedIn = false;
    /** The server reported a logon. */
    public static boolean sessionInfoReceived = false;
    /** The remote screen. */
    public static Surface surface = null;

    /** Set to stop this session's loop. */
    public boolean closing = false;

    private static UpdateDispatcher handler = null;
    /** Why the session ended, or null when the user ended it. */
    private static String reason = null;
    private static boolean userDisconnect = false;
    private static final Object lock = new Object();

    /**
     * Connects to host:port and logs on with a desktop of size "WxH" (or the
     * size of Config when size is not of that form). Returns null once logged
     * on, or the reason it failed.
     */
    public static String connect(String host, String user, String password, String domain, String size) {
        cancelled = false;
        loggedIn = false;
        sessionInfoReceived = false;
        userDisconnect = false;
        reason = null;
        int separator = size.indexOf('x');
        // Both sides of the 'x' must parse above zero, or Config's size stays; "640x480" gives 640
        // by 480, and "x480" keeps it.
        if (separator > 0 && ByteUtil.parseInt(size.substring(0, separator)) > 0 && ByteUtil.parseInt(size.substring(separator + 1)) > 0) {
            Config.screenWidth = ByteUtil.parseInt(size.substring(0, separator));
            Config.screenHeight = ByteUtil.parseInt(size.substring(separator + 1));
        }
        Config.setColorDepth(8);
        surface = new Surface(Config.screenWidth, Config.screenHeight);
        handler = new UpdateDispatcher(new Slots());
        // Config and the surface get the dispatcher before sendLogin runs.
        Config.dispatcher = handler;
        handler.setSurface(surface);
        try {
            // mouse, no Ctrl+Alt+Del, Unicode, maximized shell; log on at once with a password
            handler.sendLogin(user, host, password.length() > 0 ? 0x3b : 0x33, domain, password, "", "");
        } catch (Throwable e) {
            handler.reset();
            // A cancel during logon returns null, so the caller shows no error for it.
            return cancelled ? null : text(e);
        }
        Config.session = new RdpConnection();
        // Set before the thread starts, so the wait below cannot end before the loop has begun.
        active = true;
        new Thread(Config.session).start();
        synchronized (lock) {
            // A timed wait rechecks loggedIn and cancelled every 100 ms, since run notifies only
            // when the session ends.
            while (active && !loggedIn && !cancelled) {
                try {
                    lock.wait(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        return loggedIn ? null : reason;
    }

    /** Waits for the end of the session; its reason, or null when the user ended it. */
    public static String awaitResult() {
        synchronized (lock) {
            while (active) {
                try {
                    lock.wait(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        return reason;
    }

    /** Cancels a connection that is being made. */
    public static void abort() {
        // Set before disconnect, so connect's catch sees it and returns null instead of the
        // failure text.
        cancelled = true;
        disconnect();
    }

    /** Ends the session. */
    public static void disconnect() {
        userDisconnect = true;
        if (handler != null) {
            handler.reset();
        }
    }

    public final void run() {
        boolean[] deactivated = new boolean[1];
        int[] status = new int[1];
        try {
            handler.processIncoming(deactivated, status);
            // processIncoming returning normally still ends with a reason: error texts 79 and 44
            // joined.
            reason = ErrorMessages.getErrorText(79) + ErrorMessages.getErrorText(44);
        } catch (Throwable e) {
            reason = text(e);
        }
        // A user or closing end clears any reason, so awaitResult reports null for it.
        if (userDisconnect || closing) {
            reason = null;
        }
        // Reset before active is cleared, so waiters resume only after the handler is released.
        handler.reset();
        synchronized (lock) {
            active = false;
            // Wakes connect and awaitResult at once instead of at their next 100 ms check.
            lock.notifyAll();
        }
    }

    private static String text(Throwable e) {
        // getMessage may be null; toString then gives at least the class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
