import javax.microedition.lcdui.Displayable;

/**
 * Settings of the RDP session, shared by the protocol and drawing code.
 */
public final class Config {
    /** User name sent in the connection request cookie; blank sends none. */
    public static String identity = "";
    /** Client name sent to the server and in the licence requests. */
    public static String clientId = "gooer";
    public static int defaultPort = 3389;
    /** Desktop size used when the size setting is not "WxH". */
    public static int screenWidth = 640;
    public static int screenHeight = 480;
    public static int colorDepth = 8;
    public static int bytesPerPixel = 1;
    /** Extended client info and fast-path output. */
    public static boolean extendedMode = true;
    public static int sessionMode = 0;
    /** Performance flags of the extended client info. */
    public static int extraFlags = 0;
    public static int lcid = 1033;
    public static boolean compression = true;
    public static boolean bitmapCache = true;
    /** MemBlt orders supported. */
    public static boolean memBltOrders = true;
    /** Confirm Active sent encrypted. */
    public static boolean encryptConfirmActive = true;
    public static boolean legacyFormat = false;
    /**
     * Used by BitmapCache.putBitmap. Zero or more is the estimated bytes cached since the last
     * check; a negative value counts puts while caching is paused.
     */
    public static long memoryCredit = 0L;
    /**
     * Zero means free memory has not been measured yet.
     */
    public static long baselineMemory = 0L;
    public static UpdateDispatcher dispatcher = null;
    public static PacketChannel channel = null;
    public static RemoteViewCanvas canvas = null;
    public static RdpConnection session = null;
    /** Screens kept for a session; released with it. */
    public static Displayable cachedScreen = null;
    public static Displayable cachedPrevious = null;
    public static Displayable cachedReturn = null;

    public static void setColorDepth(int bpp) {
        colorDepth = bpp;
        // Rounded up to whole bytes: 8 gives 1, 15 and 16 give 2, 24 gives 3.
        bytesPerPixel = (bpp + 7) / 8;
    }
}
