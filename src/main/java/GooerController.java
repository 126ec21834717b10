/*
 * Runs the user interface of a MIDP remote desktop client. The constructor loads the stored server
 * credentials and device defaults into record-store preferences, and handleTick picks the first
 * screen. showView builds each screen from currentView, optionIndex and messageKind, and
 * commandAction passes every soft-key command to handleCommand, which acts on the command priority
 * and usually calls showView again. Connecting goes through startConnect and connect, which show a
 * waiting message and start run() on a new thread; run opens the session through RdpConnection and
 * then reports its end by calling commandAction(null, null). Registration replies arrive as
 * handleCommand types 100 and 101 and are queued in screenTitle and screenBody for display one at
 * a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Implements Runnable so that run() can hold the blocking remote session on its own thread.
 * Implements CommandListener so that each screen built by showView sends its commands back here.
 */
public final class GooerController implements Runnable, CommandListener {
	private DisplayManager midlet;
	/**
	 * Set true by every showView call and false at the start of each command. The connect step at
	 * the end of the profile-list branch therefore runs only when no earlier branch in the same
	 * command has already opened another screen.
	 */
	private boolean busy;
	private boolean initialized;
	/**
	 * Holds the view id of the screen on display. It stays -1 until showView first succeeds, and
	 * handleCommand dispatches on it.
	 */
	private int currentView;
	/**
	 * Holds the row read from the List that issued the last command, and keeps its old value when
	 * the source is not a non-empty List. The options code also uses it as the menu row, which is
	 * how a profile chosen before a confirmation form still applies when the Yes command arrives.
	 */
	private int selectedIndex;
	/**
	 * Remembers the options-menu row while a sub-form is open, so the same row is selected again
	 * after Save or Back.
	 */
	private int lastSelectedIndex;
	/**
	 * Traffic counters for one session; run() zeroes them before connecting and afterwards adds
	 * them to the stored totals.
	 */
	public static int sessionBytesIn = 0;
	public static int sessionBytesOut = 0;
	private Displayable currentScreen;
	/**
	 * For most messages these hold a single localized key or text; for messageKind 12 they hold
	 * parallel item lists built with ByteUtil.prepend, and showView takes one item off each per
	 * screen.
	 */
	private String screenTitle;
	private String screenBody;
	/**
	 * Holds the whole stored record of the chosen profile, not its store id; run() reads its
	 * fields with ByteUtil.getField.
	 */
	private String selectedProfileId;
	/**
	 * Left null after a session that ended cleanly or was cancelled; otherwise it holds the error
	 * text that handleCommand shows in an error message.
	 */
	private String lastError;
	/**
	 * Password typed by the user. Together with a bundled resource it is the source of the key in
	 * derivedKey.
	 */
	private String masterKey;
	/**
	 * Text shown by the Details command; for errors it is the part of the message after the first
	 * blank line.
	 */
	private String detailText;
	private String pinDisplay;
	/**
	 * Caches the key that cryptText derives on first use. Once set, the key argument passed to
	 * cryptText is ignored, so switching keys means setting this back to null, as reloadProfiles
	 * does.
	 */
	private byte[] derivedKey;
	public static LocaleStrings strings = null;
	public RecordStorePrefs options;
	private RecordStorePrefs profileStore;
	/**
	 * Store ids of the rows shown in the profile list, filled in parallel with their records. The
	 * language form also reuses it to hold one language code per row; showView(0) and
	 * reloadProfiles rebuild it from the store.
	 */
	private Vector profileIds;
	private DisplayInfo screenInfo;
	/**
	 * Passed as the ChoiceGroup type; 1 is Choice.EXCLUSIVE, so exactly one radio entry is
	 * selected.
	 */
	private int choiceType;

	/**
	 * Server address and credentials read from the GOption store in the constructor; run()
	 * connects to serverHost:serverPort whichever profile is chosen.
	 */
	public static String serverHost = "";
	public static String serverPort = "443";
	public static String userName = "";
	public static String password = "";
	public RecordStorePrefs globalOptions;
	public static String localAddress = "";
	public static String remoteAddress = "";
	private LoginFlow loginFlow;
	private ConnectFlow connectFlow;
	private HttpFetcher regRequest;

	public static int platformType = 0;		   // 1 = Nokia, 2 = Sony Ericsson, 0 = other
	/**
	 * Chooses between a licence-key request (true) and a trial request (false); handleCommand
	 * reads it when it parses a type 101 reply.
	 */
	public static boolean licenseMode = false;
	public static boolean registered = false;
	private static String licenseCode = "";
	private static String licenseHash = "";
	/**
	 * Set by handleTick and cleared by a successful registration reply. While it is true, the
	 * message queue ends at the registration screen and offers a Details command.
	 */
	private static boolean retryPending = false;
	/**
	 * Cleared when the stored timestamp is too old; a successful licence reply then stores the
	 * licence without queuing the success message.
	 */
	private static boolean trialValid = true;

	/**
	 * View ids compared with currentView; the numbering has gaps, and showView(0) is the same as
	 * viewNone, the profile list.
	 */
	private static int viewNone = 0;
	private static int viewConnectionEdit = 1;
	private static int viewMessage = 2;
	private static int viewOptions = 3;
	private static int viewRegistration = 5;
	private static int viewStats = 6;
	private static int viewWaiting = 7;
	private static int viewAbout = 13;

	/**
	 * Holds 255 while the options menu list is shown; any other value is the option whose sub-form
	 * is open.
	 */
	private int optionIndex;
	/**
	 * Selects the variant of the message view: for example 0 is connecting, 1 is error, 9 is
	 * password entry, 12 is the reply queue, 13 is delete confirmation and 21 is info. It is -1
	 * until a message is shown.
	 */
	private int messageKind;
	private int editingExisting;
	/**
	 * Set to 1 when the options menu was opened from the registration screen, so that its Back
	 * command returns there rather than to the profile list.
	 */
	private int optionsFromRegistration;
	/**
	 * The fields from here on are keys passed to LocaleStrings.get for labels, and also used as
	 * record names in the options store. optionsKey also names that store, and startKey names the
	 * profile store.
	 */
	private static String optionsKey = "Options";
	private static String loginGooerLabel = "Login Gooer";
	private static String startKey = "GooerStart";
	private static String loginKey = "Login";
	public static String disconnectKey = "Disconnect";
	private static String exitKey = "Exit";
	public static String backKey = "Back";
	public static String cancelKey = "Cancel";
	private static String saveKey = "Save";
	private static String deskSizeKey = "DeskSize";
	private static String connectToKey = "ConnectTo";
	public static String pleaseWaitKey = "PleaseWait";
	public static String emptyKey = "";
	public static String keyboardKey = "Keyboard";
	public static String sendKey = "Send";
	public static String helpKey = "Help";
	public static String mouseKey = "Mouse";
	public static String keysKey = "Keys";
	public static String insertKeyKey = "InsertKey";
	private static String registrationKey = "Registration";
	private static String customKey = "Custom";
	public static String exceptionKey = "Exception";
	private static String registerKey = "Register";
	private static String aboutKey = "About";
	public static String errorKey = "Error";
	private static String blankKey = "";
	private static String connectionKey = "Connection";
	private static String deviceKey = "Device";
	public static String clearKey = "Clear";
	public static String blankKey2 = "";
	public static String blankKey3 = "";
	public static String zoomInKey = "ZoomIn";
	public static String zoomOutKey = "ZoomOut";
	private static String trafficKey = "Traffic";
	private static String incomingKey = "Incoming";
	private static String outgoingKey = "Outgoing";
	private static String bitCacheKey = "BitCach";
	public static String dirInKey = "DirIn";
	private static String fullDeskKey = "FullDesk";
	private static String enterPassKey = "EnterPass";
	private static String resetSettingsKey = "ResetSett";
	private static String attentionKey = "Attention";
	private static String regKeyLabel = "RegKey";
	private static String trialKey = "Trial";
	private static String infoKey = "Info";
	private static String reconnectKey = "Reconnect";
	public static String yesKey = "Yes";
	private static String emptyKey2 = "";

	private static String sureKey = "Sure";
	private static String detailsKey = "Details";
	private static String closeKey = "Close";
	private static String delAccountKey = "DelAccount";
	public static String odblKey = "ODBL";
	public static String scrollOnKey = "ScrollOn";
	public static String scrollOffKey = "ScrollOff";
	/**
	 * Holds exactly four preset size names. Desk-size index 4 then means the measured device size
	 * and index 5 means the custom size; run() and the desk-size form both rely on this layout.
	 */
	private static String[] desktopSizeNames = {"", "", "", ""};
	/**
	 * getSystemProp puts this prefix and a dot in front of names that have no dot; for example
	 * "profiles" becomes "microedition.profiles".
	 */
	private static String propertyPrefix = "microedition";
	private static String profilesKey = "profiles";
	private static String platformKey = "platform";
	private static String orientationKey = "DeskOr";

	/**
	 * Set to 1 for one sub-variant of platform type 2. It changes the default right soft-key code
	 * and makes mapKeyCode translate two key codes.
	 */
	private static int sonyEricssonP = 0;

	public GooerController(DisplayManager midlet4) {
		regRequest = null;
		// -1 matches no messageKind case, so no message variant is active until one is set.
		messageKind = -1;

		this.midlet = null;
		busy = false;
		initialized = false;
		currentView = -1;
		this.currentScreen = null;
		this.screenTitle = "";
		this.screenBody = "";
		this.lastError = "";
		this.masterKey = "";
		this.detailText = "";
		this.pinDisplay = "";
		this.derivedKey = null;
		this.options = null;
		this.profileStore = null;
		this.screenInfo = null;
		this.choiceType = 1;

		this.midlet = midlet4;

		// load the stored server settings
		globalOptions = new RecordStorePrefs("GOption", 0);
		if (globalOptions.get("GooerServer").length() == 0) {
			globalOptions.save("GooerServer", "");
			globalOptions.save("GooerPort", "443");
		} else {
			serverHost = globalOptions.get("GooerServer");
			serverPort = globalOptions.get("GooerPort");
			userName = globalOptions.get("GooerUser");
			// The password is stored Base64-encoded; its bytes are turned back into a String with
			// the platform default charset.
			byte[] p1 = Base64.decode(globalOptions.get("GooerPass"));
			password = new String(p1, 0, p1.length);
		}

		loginFlow = new LoginFlow();
		connectFlow = new ConnectFlow();

		// only MIDP 2 and later are supported
		if (getSystemProp(profilesKey).indexOf("MIDP-2") == -1 && getSystemProp(profilesKey).indexOf("MIDP-3") == -1) {
			strings = new LocaleStrings("", false);
			this.messageKind = 7;
			this.screenTitle = "";
			this.screenBody = strings.get("OnlyMIDP2");

			this.showView(viewMessage);
			return;
		}

		try {
			// Guards the one-time setup. screenInfo, options, strings and profileStore are all
			// created here, and later code uses them without null checks.
			if (!this.initialized) {
				this.screenInfo = new DisplayInfo();
				this.initialized = true;
				this.options = new RecordStorePrefs(optionsKey, 0);
				strings = new LocaleStrings("", false);
				this.profileStore = new RecordStorePrefs(startKey, 1000);

				try {
					// If the stored integer read here is zero, it saves a value made of the
					// current millisecond remainder (0 to 999) followed by the text of the current
					// seconds minus its first two characters. Any failure is ignored so that
					// startup goes on.
					if (this.options.getInt("") == 0) {
						String systemProp1 = ByteUtil.numberToText((int) (System.currentTimeMillis() / 1000));
						if (systemProp1.length() > 2) {
							systemProp1 = systemProp1.substring(2);
						}

						this.options.save("", (int) (System.currentTimeMillis() % 1000) + systemProp1);
					}
				} catch (Exception exception1) {
				}

				// Platform type 1 or 2 is chosen by a case-insensitive search of the platform
				// property for either of two vendor names. A longer name for the second vendor
				// also sets sonyEricssonP.
				String systemProp = getSystemProp(platformKey);
				if (systemProp != null) {
					if (systemProp.toLowerCase().indexOf("nokia") != -1) {
						platformType = 1;
					}

					if (systemProp.toLowerCase().indexOf("sonyericsson") != -1) {
						platformType = 2;
						if (systemProp.toLowerCase().indexOf("sonyericssonp") != -1) {
							sonyEricssonP = 1;
						}
					}
				}

				if (this.options.get("").length() == 0) {
					this.options.saveInt("", 1);
					this.options.save(customKey, "");
					this.options.save("", Long.toString(System.currentTimeMillis()));
				}

				if (this.options.get("").length() == 0) {
					this.options.saveInt("", 1);
					int i = this.options.getInt(deskSizeKey);

					// A stored desk size of 4 becomes 5 and any other value becomes 0.
					if (i == 4) {
						this.options.saveInt(deskSizeKey, 5);
					} else {
						this.options.saveInt(deskSizeKey, 0);
					}
				}

				if (this.options.get("").length() == 0) {
					this.options.saveInt("", 1);
					int i = 0;
					int j = 0;

					// Picks default soft-key codes: one pair when a vendor-specific file class
					// exists, another pair when the platform property is missing, and a third pair
					// for platform types 1 and 2, where the sub-variant changes the right key to
					// -42.
					if (ByteUtil.classExists("com.siemens.mp.io.File")) {
						i = -4;
						j = -26;
					}

					if (systemProp == null) {
						i = -21;
						j = -22;
					} else if ((platformType == 2) || (platformType == 1)) {
						i = -6;
						j = -5;
						if (sonyEricssonP == 1) {
							j = -42;
						}
					}

					// Stored under Keys-2 and Keys-1; run() passes these two values to
					// RemoteViewCanvas, and option 4 lets the user change them.
					this.options.saveInt(keysKey + "-2", j);
					this.options.saveInt(keysKey + "-1", i);
				}

				if (this.options.get("").length() == 0) {
					this.options.saveInt("", 1);
					// Stores the default locale id that run() copies into Config.lcid before each
					// connection.
					this.options.saveInt("LCID", 1033);
				}

				if (this.options.get("").length() == 0) {
					this.options.saveInt("", 1);
					// A null old key makes reloadProfiles decode only the password field with
					// decodeText and encrypt every field again under the current masterKey, which
					// is still empty at this point.
					reloadProfiles((String) null);
				}

				// Repeats the first vendor check, so a platform string that contains both vendor
				// names ends with platformType 1.
				if (systemProp != null && systemProp.toLowerCase().indexOf("nokia") != -1) {
					platformType = 1;
				}

				// the clock went backwards since the last start
				int j = (int) (System.currentTimeMillis() / 1000);

				// Compares the current seconds with the value saved at the last start; for example
				// a saved 1000 and a current 900 clear the stored value, and the current time is
				// then saved either way.
				if (j < this.options.getInt("")) {
					this.options.save("", "");
				}

				this.options.saveInt("", j);
			}
		} catch (Exception exception3) {
			// Setup errors are logged and not thrown, so the controller is still built and only
			// screenInfo.active depends on what finished.
			ByteUtil.logError("", exception3);
		}

		if (this.screenInfo != null) {
			this.screenInfo.active = true;
		}
	}

	/**
	 * Chooses the first real screen. k = -1 is the first call after start and records the device
	 * size; k <= 0 also counts starts and checks the trial age; any other k goes straight to the
	 * profile list. Missing server credentials send every call to the login flow instead.
	 */
	public final void handleTick(int k) {
		if ((userName.length() == 0) || (password.length() == 0)) {
			loginFlow.start(this.midlet, k);
			return;
		}

		int i = k;
		GooerController gooer = this;

		// Set before anything else, so a registration started from here ends at the registration
		// screen unless its reply clears this.
		retryPending = true;

		if (i == -1) {
			if (gooer.screenInfo != null) {
				if (gooer.options.get("").length() == 0) {
					gooer.options.saveInt("", 1);
					// The device preset (desk size 4) is picked for screens of at least 240x240 or
					// 480x170; for example 240x320 qualifies.
					if (((gooer.screenInfo.width >= 240) && (gooer.screenInfo.height >= 240)) || ((gooer.screenInfo.width >= 480) && (gooer.screenInfo.height >= 170))) {
						gooer.options.saveInt(deskSizeKey, 4);
					}
				}

				// The measured size is saved as the width text followed directly by the height
				// text, so 240 and 320 become "240320".
				gooer.options.save(deviceKey, gooer.screenInfo.width + "" + gooer.screenInfo.height);
				// Dropped after its one use, so any later k = -1 call measures through a
				// SplashCanvas instead.
				gooer.screenInfo = null;
			} else {
				int width = 0;
				int height = 0;

				try {
					Canvas splashcanvas = new SplashCanvas(gooer);
					width = splashcanvas.getWidth();
					height = splashcanvas.getHeight();
				} catch (Exception exception) {
				}

				if (gooer.options.get("").length() == 0) {
					gooer.options.saveInt("", 1);
					// The canvas path uses a stricter test: 240x320 fails it because the width
					// must be over 320, while 480x272 passes the second condition.
					if (((width > 320) && (height > 240)) || ((width >= 480) && (height >= 170))) {
						gooer.options.saveInt(deskSizeKey, 4);
					}
				}

				gooer.options.save(deviceKey, width + "" + height);
			}

			// When a master-password hash is stored, the password prompt (messageKind 9) comes
			// before anything else; its OK command calls handleTick(0) once the password matches.
			if (gooer.options.get(enterPassKey).length() > 0) {
				gooer.messageKind = 9;
				gooer.screenTitle = "";
				gooer.screenBody = enterPassKey;
				gooer.showView(viewMessage);
				return;
			}
		}

		if (i <= 0) {
			int count = gooer.options.getInt("") + 1;

			gooer.options.saveInt("", count);
			// The limit is 16 plus the low three bits of the current seconds, so it lies between
			// 16 and 23; for example, at seconds ending in binary 101 the value is cleared once
			// the count reaches 21.
			if (count >= (16 + ((int) (System.currentTimeMillis() / 1000) & 7))) {
				gooer.options.save("", "");
			}

			String s = gooer.options.get("");

			licenseMode = true;
			if (s.length() != 0) {
				// 600000 seconds is just under seven days. Past that age, trialValid is cleared
				// and the stored key is sent for registration again instead of showing the profile
				// list.
				if ((int) (System.currentTimeMillis() / 1000) - gooer.options.getInt("") > 600000) {
					trialValid = false;
					gooer.startRegistration(gooer.options.get(""));
					return;
				}
				licenseMode = true;
			}
		}
		gooer.showView(0);
		return;
	}

	/**
	 * Body of the session thread started by connect(). It chooses the desktop size, connects,
	 * shows the remote canvas until the session ends, saves the traffic totals and then hands the
	 * result to handleCommand through commandAction(null, null).
	 */
	public final void run() {
		String s;
		int i;

		try {
			detailText = "";
			sessionBytesOut = 0;
			sessionBytesIn = 0;
			i = options.getInt(deskSizeKey);

			// Indexes 0 to 3 take a preset name, index 4 takes the stored device size and any
			// other value takes the custom text.
			if ((i >= 0) && (i < desktopSizeNames.length)) {
				s = desktopSizeNames[i];
			} else if (i == desktopSizeNames.length) {
				s = options.get(deviceKey);
			} else {
				s = options.get(customKey);
			}

			// swap width and height for a rotated desktop
			int j = options.getInt(orientationKey);
			// With a non-zero orientation, "800x600" becomes "600x800". The variable i is reused
			// here for the position of the 'x'.
			if ((j != 0) && ((i = s.indexOf('x')) != -1)) {
				s = s.substring(i + 1) + 'x' + s.substring(0, i);
			}

			Config.lcid = options.getInt("LCID");
			String host = this.cryptText(ByteUtil.getField(0, this.selectedProfileId), this.masterKey, false);
			if (host.indexOf(":") == -1) {
				host = host + ":" + Config.defaultPort;
			}

			// Both options are stored as "disabled" flags, so a missing option means the bitmap
			// cache is on and the full desktop is used.
			Config.bitmapCache = !this.options.hasPositiveValue(bitCacheKey);
			boolean flag = !this.options.hasPositiveValue(fullDeskKey);

			RdpConnection.running = true;

			// The server address comes from the global settings, while user, password and domain
			// are fields 1 to 3 of the chosen record, decrypted with masterKey. A null result
			// means the session opened.
			String s1 = RdpConnection.connect(
					serverHost + ":" + serverPort,
					this.cryptText(ByteUtil.getField(1, this.selectedProfileId), this.masterKey, false),
					this.cryptText(ByteUtil.getField(2, this.selectedProfileId), this.masterKey, false),
					this.cryptText(ByteUtil.getField(3, this.selectedProfileId), this.masterKey, false),
					s);

			// The canvas gets the stored soft-key codes, the orientation and the full-desktop
			// flag. awaitResult then blocks this thread until the session ends and returns its
			// error text, or null.
			if ((s1 == null) && !RdpConnection.cancelled) {
				try {
					Config.canvas = new RemoteViewCanvas(
							this.midlet, this,
							this.options.getInt(keysKey + "-1"),
							this.options.getInt(keysKey + "-2"),
							j,
							flag);
					DisplayManager.showScreen(Config.canvas);
				} catch (Exception exception33) {
					ByteUtil.logError("Desktop", exception33);
				}
				s1 = RdpConnection.awaitResult();
			}

			// A cancelled session counts as a clean end, so the user goes back to the profile list
			// and not to an error.
			if ((s1 != null) && !RdpConnection.cancelled) {
				this.lastError = s1;
			} else {
				this.lastError = null;
			}

			this.options.saveInt(incomingKey, options.getInt(incomingKey) + sessionBytesIn);
			this.options.saveInt(outgoingKey, options.getInt(outgoingKey) + sessionBytesOut);
			RdpConnection.running = false;
			// Null arguments tell handleCommand that the session is over; it then shows either the
			// error or the profile list.
			commandAction((Command) null, (Displayable) null);
		} catch (Exception ex) {
			System.out.println("Exception");
			RdpConnection.running = false;
			this.lastError = ex.toString();
			commandAction((Command) null, (Displayable) null);
		}

		// Runs after both the normal path and the exception path.
		DisplayManager.releaseResources();
	}

	/**
	 * Builds and shows the screen for view id i; inside the message view, messageKind picks the
	 * content. The last argument of each ByteUtil.addCommand is the code that handleCommand
	 * compares with getPriority(). If building fails, the error is logged and the old screen
	 * stays.
	 */
	private void showView(int i) {
		this.busy = true;
		String s = "";

		try {
			if (i == 0) {
				// List type 3 is IMPLICIT, so selecting a row fires the select command that is set
				// below.
				List list = new List(strings.get(startKey), 3);
				this.currentScreen = list;
				Vector vector = new Vector();

				profileIds = new Vector();
				// Fills the store ids and record strings in parallel, so index j in one Vector
				// belongs to index j in the other.
				profileStore.listValues(profileIds, vector);
				String s1 = serverHost + ":" + serverPort;

				// keep exactly one profile that points at the configured server
				if (vector.size() == 0) {
					// A new record reads back through getField as host (0), "administrator" as
					// user (1), empty password (2) and domain (3), and the label (4).
					s = ByteUtil.prepend(loginGooerLabel, ByteUtil.prepend(cryptText("", this.masterKey, true), ByteUtil
							.prepend(cryptText("", this.masterKey, true), ByteUtil.prepend(cryptText("administrator", this.masterKey, true), ByteUtil
									.prepend(cryptText(s1, this.masterKey, true), "")))));
					profileStore.save(null, s);
					profileStore.listValues(profileIds, vector);
				} else if (vector.size() == 1) {
					s = (String) vector.elementAt(0);

					// A single record is kept only if its decrypted host equals the configured
					// server:port text; otherwise it is replaced with a fresh default record.
					if (cryptText(ByteUtil.getField(0, s), this.masterKey, false).compareTo(s1) != 0) {
						profileStore.remove((String) profileIds.elementAt(0));
						profileIds.removeAllElements();
						vector.removeAllElements();
						s = ByteUtil.prepend(loginGooerLabel, ByteUtil.prepend(cryptText("", this.masterKey, true), ByteUtil.prepend(cryptText("", this.masterKey,
								true), ByteUtil.prepend(cryptText("administrator", this.masterKey, true), ByteUtil.prepend(cryptText(s1, this.masterKey, true),
								"")))));

						profileStore.save(null, s);
						profileStore.listValues(profileIds, vector);
					}
				} else {
					// More than one record is removed from the highest index down, and one default
					// record is saved in its place.
					for (int j = vector.size() - 1; j >= 0; j--) {
						profileStore.remove((String) profileIds.elementAt(j));
					}

					profileIds.removeAllElements();
					vector.removeAllElements();
					s = ByteUtil.prepend(loginGooerLabel, ByteUtil.prepend(cryptText("", this.masterKey, true), ByteUtil.prepend(cryptText("", this.masterKey,
							true), ByteUtil.prepend(cryptText("administrator", this.masterKey, true), ByteUtil.prepend(cryptText(s1, this.masterKey, true),
							"")))));
					profileStore.save(null, s);
					profileStore.listValues(profileIds, vector);
				}

				for (int j = 0; j < vector.size(); j++) {
					String s4 = (String) vector.elementAt(j);
					// Rows show the label when there is one; otherwise they show the decrypted
					// host and user.
					if (ByteUtil.getField(4, s4).length() > 0) {
						list.append(ByteUtil.getField(4, s4), null);
					} else {
						list.append(cryptText(ByteUtil.getField(0, s4), this.masterKey, false) + " " + cryptText(ByteUtil.getField(1, s4),
								this.masterKey, false), null);
					}
				}

				// Login and Connection Setting are offered only when the store holds at least one
				// record, because both need a selected profile.
				if (this.profileStore.recordIds.size() > 0) {
					list.setSelectCommand(ByteUtil.addCommand(this.currentScreen, loginKey, 8, 1));
					ByteUtil.addCommand(this.currentScreen, "Connection Setting", 8, 2);
				}

				ByteUtil.addCommand(this.currentScreen, trafficKey, 8, 7);
				ByteUtil.addCommand(this.currentScreen, optionsKey, 8, 8);
				ByteUtil.addCommand(this.currentScreen, "Login Setting", 8, 4);
				ByteUtil.addCommand(this.currentScreen, aboutKey, 8, 13);
			}

			// Form item order matters: the save handler reads user, password and domain back as
			// items 0, 1 and 2. Constraint 65536 is TextField.PASSWORD, which masks the input.
			if (i == viewConnectionEdit) {
				if (this.editingExisting == 1) {
					// selectedIndex must still point at the profile row that was chosen with the
					// edit command.
					String s5 = (String) this.profileIds.elementAt(selectedIndex);
					s = this.profileStore.get(s5);
				}

				Form form = new Form("Default Connection Options");

				form.append(new TextField(strings.get("Default Username") + ":", this.editingExisting == 1 ? this
						.cryptText(ByteUtil.getField(1, s), this.masterKey, false) : "", 255, 0));
				form.append(new TextField(strings.get("Default Password") + ":", this.editingExisting == 1 ? this.cryptText(ByteUtil.getField(2, s), this.masterKey, false)
						: "", 255, 65536));
				form.append(new TextField(strings.get("Default Domain") + ":", editingExisting == 1 ? this.cryptText(ByteUtil.getField(3, s),
						this.masterKey, false) : "", 255, 0));

				this.currentScreen = form;
				ByteUtil.addCommand(this.currentScreen, saveKey, 8, 1);

				if (this.editingExisting == 1) {
					ByteUtil.addCommand(this.currentScreen, backKey, 2, 2);
				} else {
					ByteUtil.addCommand(this.currentScreen, cancelKey, 3, 2);
				}
			}

			if (i == viewOptions) {
				if (this.optionIndex == 255) {
					List list2 = new List(strings.get(optionsKey), 3);
					int j = 0;
					String s3;

					// Menu rows come from the localized keys "0" to "6", and a row is added only
					// when its text is longer than two characters.
					while (j < 7) {
						if ((s3 = strings.get(new StringBuffer().append("").append(j++).toString())) != null
								&& s3.length() > 2) {
							list2.append(s3, null);
						}
					}

					this.currentScreen = list2;
					ByteUtil.addCommand(this.currentScreen, backKey, 2, 9);

					// Row 0 is the List default, so only a later row needs to be set again.
					if ((this.selectedIndex > 0) && (this.selectedIndex < list2.size())) {
						list2.setSelectedIndex(this.selectedIndex, true);
					}
				} else {
					// Sub-forms get Save (6) and Back (9); only Save writes anything, and both
					// return to the menu.
					Form form2 = new Form(strings.get(this.screenTitle));

					this.currentScreen = form2;
					ByteUtil.addCommand(this.currentScreen, saveKey, 4, 6);
					ByteUtil.addCommand(this.currentScreen, backKey, 2, 9);

					if (this.optionIndex == 0) {
						ChoiceGroup choice1 = new ChoiceGroup(strings.get(deskSizeKey), this.choiceType);

						for (int i1 = 0; i1 < desktopSizeNames.length; i1++) {
							choice1.append(desktopSizeNames[i1], null);
						}

						// Appending the device and custom entries after the four presets puts them
						// at indexes 4 and 5, the indexes run() maps to the device and custom
						// sizes.
						choice1.append(strings.get(deviceKey) + " " + this.options.get(deviceKey), null);
						choice1.append(strings.get(customKey), null);

						int j;
						if (((j = this.options.getInt(deskSizeKey)) >= 0) && (j <= desktopSizeNames.length + 1)) {
							choice1.setSelectedIndex(j, true);
						}

						form2.append(choice1);
						form2.append(new TextField(strings.get(customKey), this.options.get(customKey), 255, 0));
					}

					if (this.optionIndex == 1) {
						ChoiceGroup choice1 = new ChoiceGroup("", 2);
						choice1.append(strings.get(bitCacheKey), null);
						// Checkboxes (type 2, MULTIPLE) show the inverse of the stored disable
						// flag, so a checked box means the feature is on.
						choice1.setSelectedIndex(0, !this.options.hasPositiveValue(bitCacheKey));
						form2.append(choice1);

						ChoiceGroup choice2;
						(choice2 = new ChoiceGroup("", 2)).append(strings.get(new StringBuffer().append(odblKey).append('1').toString()), null);

						if (this.options.getInt(new StringBuffer().append(odblKey).append('1').toString()) != 0) {
							choice2.setSelectedIndex(0, true);
						}

						form2.append(choice2);
					}

					if (this.optionIndex == 2) {
						// Language
						ChoiceGroup langs = new ChoiceGroup("", 1);
						byte[] abyte2;
						// Each resource line has a code, a space and a name; for example "42
						// Sample\n" adds the row "Sample" and stores the code "42" at the same
						// index in profileIds.
						if ((abyte2 = ByteUtil.loadResource("", 5000)) != null) {
							String s7 = new String(abyte2);
							int k1 = 0;
							int l1 = this.options.getInt("LCID");
							int lineEnd;

							// each line: "<lcid> <name>"
							for (this.profileIds = new Vector(); (lineEnd = s7.indexOf(10, k1)) != -1; k1 = lineEnd + 1) {
								int space;
								if ((space = s7.indexOf(32, k1)) != -1) {
									langs.append(s7.substring(space, lineEnd).trim(), null);
									String lcid = s7.substring(k1, space).trim();

									// The row whose code equals the stored LCID is preselected.
									if (ByteUtil.parseInt(lcid) == l1) {
										langs.setSelectedIndex(langs.size() - 1, true);
									}
									this.profileIds.addElement(lcid);
								}
							}
						}
						form2.append(langs);
					}

					if (this.optionIndex == 3) {
						form2.append(new TextField(strings.get(enterPassKey) + ":", "", 255, 65536));
						form2.append(new TextField(strings.get("RePass") + ":", "", 255, 65536));
					}

					if (this.optionIndex == 4) {
						// The key list replaces the form, and with it the form's Save and Back
						// commands. Row r shows option Keys(r-2), starting with key "-2", until a
						// localized label is missing or too short; for example row 0 is Keys-2 and
						// row 1 is Keys-1.
						List list3 = new List(strings.get(this.screenTitle), 3);

						this.currentScreen = list3;
						int j = -2;
						String s9;

						while ((s9 = strings.get(new StringBuffer()
								.append("").append(j).toString())) != null
								&& s9.length() > 2) {
							int i2 = this.options.getInt(new StringBuffer().append(keysKey).append(j++).toString());

							// A key with a stored code shows it in brackets; a zero code shows the
							// empty label.
							list3.append(new StringBuffer().append(s9).append(" - ").append(i2 == 0 ? strings.get(blankKey3) :
									new StringBuffer().append(strings.get(blankKey2)).append(" [").append(i2).append("]").toString())
									.toString(), null);
						}

						if (this.selectedIndex > 0 && this.selectedIndex < list3.size()) {
							list3.setSelectedIndex(this.selectedIndex, true);
						}

						ByteUtil.addCommand(this.currentScreen, clearKey, 8, 4);
						ByteUtil.addCommand(this.currentScreen, backKey, 2, 9);
					}

					if (optionIndex == 5) {
						ChoiceGroup choice1 = new ChoiceGroup(strings.get(this.screenTitle), this.choiceType);
						int k = 0;
						choice1.append(strings.get("Default"), ByteUtil.loadImage(2));
						choice1.append(strings.get("Right"), ByteUtil.loadImage(2, 1));
						choice1.append(strings.get("Left"), ByteUtil.loadImage(2, 2));
						// The stored orientation must be 0, 1 or 2, the three entries added above.
						choice1.setSelectedIndex(options.getInt(orientationKey), true);
						form2.append(choice1);
					}

					if (optionIndex == 6) {
						ChoiceGroup choice1 = new ChoiceGroup("", 2);
						choice1.append(strings.get(fullDeskKey), null);
						choice1.setSelectedIndex(0, !options.hasPositiveValue(fullDeskKey));
						form2.append(choice1);
					}

					// Reached from menu row 7, which handleCommand maps to option 8. Constraint 2
					// is NUMERIC, so the delay field takes digits only.
					if (this.optionIndex == 8) {
						form2.setTitle(strings.get(odblKey));
						ChoiceGroup choice1 = new ChoiceGroup("", 2);
						choice1.append(strings.get(new StringBuffer().append(odblKey).append('1').toString()), null);

						if (options.getInt(new StringBuffer().append(odblKey).append('1').toString()) != 0) {
							choice1.setSelectedIndex(0, true);
						}

						form2.append(choice1);
						form2.append(new TextField(strings.get(new StringBuffer().append(odblKey).append('2').toString()),
								new StringBuffer().append("").append(options.getInt(new StringBuffer().append(odblKey).append('2').toString())).toString(), 255, 2));
						this.currentScreen = form2;
					}
				}
			}

			if (i == viewMessage) {
				Form form3 = new Form(strings.get(this.screenTitle));
				this.currentScreen = form3;

				if (this.messageKind == 0) {
					form3.append(new StringItem("", this.screenBody));
					// The connecting message has only Cancel (6), which aborts the session.
					ByteUtil.addCommand(this.currentScreen, cancelKey, 3, 6);
				}

				if (this.messageKind == 1) {
					ByteUtil.addCommand(this.currentScreen, reconnectKey, 4, 3);
					ByteUtil.addCommand(this.currentScreen, closeKey, 3, 5);

					// text after an empty line is shown as details
					int j = this.screenBody.indexOf("\n\n");
					this.detailText = "";
					if (j != -1) {
						this.detailText = this.screenBody.substring(j + 2);
						this.screenBody = this.screenBody.substring(0, j);
					} else {
						this.detailText = strings.get("NoDetail");
					}

					ByteUtil.addCommand(this.currentScreen, detailsKey, 8, 10);
					form3.append(new StringItem("", this.screenBody));
				}

				if (this.messageKind == 5) {
					form3.append(new StringItem("", strings.get("")));
					ByteUtil.addCommand(this.currentScreen, emptyKey, 4, 3);
				}

				if (this.messageKind == 6) {
					// Puts pinDisplay in place of "<>" in the localized text.
					String s4 = ByteUtil.replace(strings.get(blankKey), "<>", this.pinDisplay);
					form3.append(new StringItem("", strings.get(s4)));
					ByteUtil.addCommand(this.currentScreen, emptyKey, 4, 3);
				}

				if (this.messageKind == 7) {
					form3.append(new StringItem("", this.screenBody));
					ByteUtil.addCommand(this.currentScreen, emptyKey, 4, 3);
				}

				if (this.messageKind == 8) {
					form3.append(new StringItem("", this.screenBody));
					ByteUtil.addCommand(this.currentScreen, emptyKey, 4, 3);
				}

				if (this.messageKind == 9) {
					// The password prompt puts its text field at item 1, which the OK handler
					// reads. It offers OK (3) and Reset (5), and the tail of this method adds
					// Exit.
					form3.append(new StringItem(strings.get(this.screenBody) + ":", ""));
					form3.append(new TextField("", "", 255, 65536));
					ByteUtil.addCommand(this.currentScreen, emptyKey, 4, 3);
					ByteUtil.addCommand(this.currentScreen, resetSettingsKey, 8, 5);
				}

				// Kinds 10 and 11 are the two steps of the settings-wipe confirmation: Cancel (3)
				// returns to the password prompt, and Yes (6) moves on.
				if (this.messageKind == 10 || this.messageKind == 11) {
					ByteUtil.addCommand(this.currentScreen, cancelKey, 3, 3);
					ByteUtil.addCommand(this.currentScreen, yesKey, 4, 6);
					form3.append(new StringItem("", strings.get(this.screenBody)));
				}

				if (this.messageKind == 12) {
					// show the queued messages one after another
					String title = ByteUtil.firstItem(this.screenTitle);
					// When the queue is empty, the registration screen follows if retryPending is
					// still set; otherwise handleTick(1) opens the profile list. Either call shows
					// its own screen, so this one returns.
					if (title.length() <= 0) {
						if (retryPending) {
							showView(viewRegistration);
							return;
						}
						handleTick(1);
						return;
					}

					// Takes one title and one body item off the queues, so each OK (6) shows the
					// next pair.
					this.screenTitle = ByteUtil.removeFirstItem(this.screenTitle);
					form3.setTitle(strings.get(title));
					String body = ByteUtil.firstItem(this.screenBody);
					this.screenBody = ByteUtil.removeFirstItem(this.screenBody);
					ByteUtil.addCommand(this.currentScreen, emptyKey, 4, 6);

					if (this.detailText.length() == 0) {
						this.detailText = strings.get("NoDetail");
					}

					if (retryPending) {
						ByteUtil.addCommand(this.currentScreen, detailsKey, 8, 10);
					}

					form3.append(new StringItem("", strings.get(body)));
				}

				if (this.messageKind == 13) {
					form3.append(new StringItem("", this.screenBody));
					ByteUtil.addCommand(this.currentScreen, cancelKey, 3, 3);
					ByteUtil.addCommand(this.currentScreen, yesKey, 4, 6);
				}

				if (this.messageKind == 21) {
					form3.append(new StringItem("", "GooerMobile_RDP ver. 1.0.3"));
					form3.append(new StringItem("", new StringBuffer().append(strings.get("deviceID")).append(" ").append(DeviceId.getImei()).toString()));
					form3.append(new StringItem("", strings.get("SupportWEB")));
					ByteUtil.addCommand(this.currentScreen, emptyKey, 4, 6);
				}
			}
		} catch (Exception exception4) {
			// The log tag joins the view id and the selected row, for example "3:2".
			ByteUtil.logError("" + i + ":" + this.selectedIndex, exception4);
			return;
		}

		// Shows stored lifetime totals and the last session's counters, all formatted by
		// ByteUtil.formatBytes.
		if (i == viewStats) {
			Form form4 = new Form(strings.get(trafficKey));
			form4.append(new StringItem("", strings.get("Total") + ":\n" +
						 strings.get(incomingKey) + " - " +
									  ByteUtil.formatBytes(options.getInt(incomingKey)) + "\n" +
						 strings.get(outgoingKey) + " - " +
									  ByteUtil.formatBytes(options.getInt(outgoingKey)) + "\n\n" +
									  strings.get("LastSess") + ":\n" +
						 strings.get(incomingKey) + " - " +
									  ByteUtil.formatBytes(sessionBytesIn) + "\n" +
									  strings.get(outgoingKey) + " - " +
						 ByteUtil.formatBytes(sessionBytesOut)));
			this.currentScreen = form4;
			ByteUtil.addCommand(this.currentScreen, clearKey, 8, 6);
			ByteUtil.addCommand(this.currentScreen, backKey, 2, 10);
		}

		if (i == viewRegistration) {
			Form form5 = new Form(strings.get("Reg1"));
			form5.append(new StringItem("", strings.get("Reg2")));
			form5.append(new StringItem(strings.get(regKeyLabel) + ":", ""));
			// The key text field is item 2; the Register handler reads it from there.
			form5.append(new TextField("", options.get(""), 255, 0));
			this.currentScreen = form5;
			ByteUtil.addCommand(this.currentScreen, registerKey, 8, 3);
			// Coming from the profile list (view 0), the screen offers Back; otherwise it is the
			// forced registration step and offers Trial and Options instead.
			if (this.currentView == 0) {
				ByteUtil.addCommand(this.currentScreen, backKey, 2, 13);
			} else {
				ByteUtil.addCommand(this.currentScreen, trialKey, 8, 5);
				ByteUtil.addCommand(this.currentScreen, optionsKey, 8, 7);
			}
			ByteUtil.addCommand(this.currentScreen, infoKey, 8, 10);
		}

		if (i == viewWaiting) {
			Form form6 = new Form(strings.get("Reg1"));
			form6.append(new StringItem("", strings.get(this.screenTitle) + "\n" + strings.get(pleaseWaitKey)));
			this.currentScreen = form6;
			// Cancel uses priority 13, which handleCommand uses to stop regRequest and return to
			// the registration form.
			ByteUtil.addCommand(this.currentScreen, cancelKey, 8, 13);
		}

		if (this.currentScreen != null) {
			// Exit gets priority 127, which handleExitKey catches before any view-specific
			// handling.
			if ((i == 0) || (i == viewRegistration) || (i == viewMessage && this.messageKind == 9)) {
				ByteUtil.addCommand(this.currentScreen, exitKey, 7, 127);
			}

			this.currentView = i;
			DisplayManager.showScreen(this.currentScreen);
			// The listener is attached after the screen is shown, so every screen built here
			// reports to this controller.
			this.currentScreen.setCommandListener(this);
		}
	}

	/**
	 * Synchronized so that UI commands (type 0) and registration replies (types 100 and 101)
	 * cannot update the shared screen fields at the same time.
	 */
	public final synchronized void handleCommand(int type, Command command, Displayable form, String response) {
		if (type == 0) {
			Displayable displayable = form;
			Command command1 = command;
			GooerController gooer = this;
			int currentViewType = gooer.currentView;

			// called from run() when the session has ended
			if ((command1 == null) && (displayable == null)) {
				// An error is shown only while the connecting message (kind 0) is still on screen.
				// Without an error, the profile list is shown.
				if (gooer.lastError != null) {
					if (gooer.currentView == viewMessage && gooer.messageKind == 0) {
						gooer.screenTitle = errorKey;
						gooer.screenBody = gooer.lastError;
						gooer.messageKind = 1;
						gooer.showView(viewMessage);
					}
				} else {
					gooer.showView(0);
				}
				return;
			}

			// Cleared here so that the connect check at the end of the profile-list branch can
			// tell whether an earlier branch already opened a screen.
			gooer.busy = false;
			if (displayable instanceof List && ((List) displayable).size() > 0) {
				gooer.selectedIndex = ((List) displayable).getSelectedIndex();
			}

			int priority = command1.getPriority();
			// While an exit confirmation is pending, every command is used up by handleExitKey.
			if (!gooer.handleExitKey(priority, gooer)) {
				if (currentViewType == viewNone) {
					if (priority == 2 && gooer.selectedIndex >= 0 && gooer.selectedIndex < gooer.profileIds.size()) {
						gooer.editingExisting = 1;
						gooer.showView(viewConnectionEdit);
						return;
					}

					if (priority == 4) {
						gooer.loginFlow.start(gooer.midlet, 1);
						return;
					}

					// This branch does not return: the showView call sets busy, which keeps the
					// connect step below from running in the same command.
					if ((priority == 5) && (gooer.selectedIndex >= 0)
							&& (gooer.selectedIndex < gooer.profileIds.size())) {
						gooer.messageKind = 13;  // Del Account
						gooer.screenTitle = "";
						gooer.screenBody = strings.get(delAccountKey) + " " + ((List) displayable).getString(gooer.selectedIndex)
							+ " \n" + strings.get(sureKey);
						gooer.showView(viewMessage);
					}

					if (priority == 7) {
						gooer.showView(viewStats);
					}

					if (priority == 8) {
						gooer.optionIndex = 255;
						gooer.selectedIndex = 0;
						gooer.optionsFromRegistration = 0;
						gooer.showView(viewOptions);
					}

					if (priority == 9) {
						gooer.showView(viewRegistration);
					}

					if (priority == 12) {
						DeviceId.openUrl("http://wap.vendor.example/updates.php");
						return;
					}

					// About creates a DisplayInfo with a long timeout, marks it active and stops
					// here.
					if (priority == 13) {
						DisplayInfo di = new DisplayInfo();
						di.timeout = 1000000L;
						di.active = true;
						return;
					}

					// Reached by the Login select command (priority 1) when no other branch opened
					// a screen; it stores the chosen record and starts the login or connect flow.
					if (!gooer.busy && gooer.selectedIndex >= 0 && gooer.selectedIndex < gooer.profileIds.size()) {
						gooer.selectedProfileId = gooer.profileStore.get((String) gooer.profileIds.elementAt(gooer.selectedIndex));
						gooer.startConnect();
					}
				}

				if (currentViewType == viewConnectionEdit) {
					if (priority == 1) {
						// The host checked and saved is the global server:port, not a form field.
						// A port outside 1 to 65535 is rejected; for example "host:0" fails and
						// "host:443" passes.
						String address = serverHost + ":" + serverPort;
						String host = address.trim();
						if (host.length() == 0) {
							DisplayManager.showMessage(null, strings.get(errorKey), strings.get("CannotSave"));
							return;
						}

						int colon;
						int port;
						if ((colon = host.indexOf(":")) != -1
								&& ((port = ByteUtil.parseInt(host.substring(colon + 1))) <= 0 || port > 65535)) {
							DisplayManager.showMessage(null, strings.get(errorKey), (new StringBuffer()).append(host).append(" ").append(strings.get("")).toString());
							return;
						}

						// record fields: host, user, password, domain, label
						String record = ByteUtil.prepend(loginGooerLabel, ByteUtil.prepend(gooer.cryptText(((TextField) ((Form) displayable).get(2)).getString(), gooer.masterKey, true), ByteUtil
								.prepend(gooer.cryptText(((TextField) ((Form) displayable).get(1)).getString(), gooer.masterKey, true), ByteUtil.prepend(gooer
										.cryptText(((TextField) ((Form) displayable).get(0)).getString(), gooer.masterKey, true),
										ByteUtil.prepend(gooer.cryptText(host, gooer.masterKey, true), "")))));

						if (gooer.editingExisting == 1) {
							gooer.profileStore.save((String) gooer.profileIds.elementAt(gooer.selectedIndex), record);
							gooer.profileStore.save((String) gooer.profileIds.elementAt(gooer.selectedIndex), null);
						} else {
							gooer.profileStore.save(null, record);
						}
					}

					// Every command in the edit view, including Back and Cancel, ends on the
					// profile list.
					gooer.showView(0);
				}

				if (currentViewType == viewOptions) {
					if (gooer.optionIndex == 255) {
						if (priority == 9) {
							if (gooer.optionsFromRegistration == 0) {
								gooer.showView(0);
							} else {
								gooer.showView(viewRegistration);
							}
						} else if (gooer.selectedIndex != -1) {
							// Option 7 has no sub-form, so menu row 7 opens option 8, whose title
							// then comes from key "8".
							if (gooer.selectedIndex == 7) {
								gooer.selectedIndex = 8;
							}

							gooer.screenTitle = strings.get(new StringBuffer().append("").append(gooer.selectedIndex).toString());
							gooer.optionIndex = gooer.selectedIndex;
							gooer.lastSelectedIndex = gooer.selectedIndex;
							gooer.selectedIndex = 0;
							gooer.showView(viewOptions);
						}
					} else {
						if (priority == 6 || priority == 9) {
							if (priority == 6) {
								if (gooer.optionIndex == 0) {
									int sizeIndex;
									// Index 5 (length + 1) is the custom entry; its text is
									// checked before it is saved.
									if ((sizeIndex = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex()) == desktopSizeNames.length + 1) {
										String custom;
										int separator;
										if ((separator = (custom = ((TextField) ((Form) displayable).get(1)).getString().toLowerCase()).indexOf("", 0)) == -1) {
											DisplayManager.showMessage(null, strings.get(errorKey), strings.get(""));
											return;
										}

										// The width must lie in 320 to 1280 and the height in 240
										// to 1024; otherwise an error shows and the form stays
										// open.
										if (ByteUtil.parseInt(custom.substring(0, separator)) < 320 || ByteUtil.parseInt(custom.substring(separator + 1)) < 240) {
											DisplayManager.showMessage(null, strings.get(errorKey), strings.get(""));
											return;
										}

										if (ByteUtil.parseInt(custom.substring(0, separator)) > 1280 || ByteUtil.parseInt(custom.substring(separator + 1)) > 1024) {
											DisplayManager.showMessage(null, strings.get(errorKey), strings.get(""));
											return;
										}
										gooer.options.save(customKey, custom);
									}

									if (sizeIndex >= 0 && sizeIndex <= desktopSizeNames.length + 1) {
										gooer.options.saveInt(deskSizeKey, sizeIndex);
									}
								}

								if (gooer.optionIndex == 1) {
									// Stored inverted: a checked box saves false for the
									// "disabled" flag that run() tests.
									gooer.options.saveBoolean(bitCacheKey, !((ChoiceGroup) ((Form) displayable).get(0)).isSelected(0));
									gooer.options.saveBoolean(odblKey + '1', ((ChoiceGroup) ((Form) displayable).get(1)).isSelected(0));
								}

								int langIndex;
								if (gooer.optionIndex == 2 && (langIndex = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex()) >= 0
										&& langIndex < gooer.profileIds.size()) {
									// Saves the code stored for that row by the language form, not
									// the row index.
									gooer.options.save("LCID", (String) gooer.profileIds.elementAt(langIndex));
								}

								if (gooer.optionIndex == 3) {
									String newPass;
									// Both entries must be equal. When the password changes, a
									// non-empty password is stored as the Base64 of its derived
									// key (input length passed as at most 63 bytes); an empty one
									// stores an empty value, which turns the start-up prompt off.
									if (!(newPass = ((TextField) ((Form) displayable).get(0)).getString()).equals(((TextField) ((Form) displayable).get(1)).getString())) {
										DisplayManager.showMessage(null, strings.get(errorKey), strings.get("NotMatch"));
										return;
									}
									String oldPass = gooer.masterKey;
									gooer.masterKey = newPass;
									if (!gooer.masterKey.equals(oldPass)) {
										if (newPass.length() > 0) {
											byte[] abyte1 = ByteUtil.toBytes(newPass);
											KeyDerivation keyderivation = new KeyDerivation();
											byte[] abyte2 = keyderivation.derive(abyte1, abyte1.length > 63 ? 63 : abyte1.length);
											newPass = Base64.encode(abyte2);
										}
										gooer.options.save(enterPassKey, newPass);
										// Re-encrypts every profile from the old password to the
										// new masterKey.
										gooer.reloadProfiles(oldPass);
									}
								}

								if (gooer.optionIndex == 5) {
									int orientation = ((ChoiceGroup) ((Form) displayable).get(0)).getSelectedIndex();
									gooer.options.saveInt(orientationKey, orientation);
									// A rotated desktop forces the full desktop on, and turning
									// the full desktop off resets the orientation below, so the
									// two options stay consistent.
									if (orientation != 0) {
										gooer.options.saveBoolean(fullDeskKey, false);
									}
								}

								if (gooer.optionIndex == 6) {
									gooer.options.saveBoolean(fullDeskKey, !((ChoiceGroup) ((Form) displayable).get(0)).isSelected(0));

									if (!((ChoiceGroup) ((Form) displayable).get(0)).isSelected(0)) {
										gooer.options.saveInt(orientationKey, 0);
									}
								}

								if (gooer.optionIndex == 8) {
									gooer.options.saveBoolean(odblKey + '1', ((ChoiceGroup) ((Form) displayable).get(0))
													.isSelected(0));

									int delay;
									// The delay is clamped to 0 to 3000; for example "-5" saves 0
									// and "5000" saves 3000.
									if ((delay = ByteUtil.parseInt(((TextField) ((Form) displayable).get(1)).getString())) < 0) {
										delay = 0;
									}

									if (delay > 3000) {
										delay = 3000;
									}

									gooer.options.saveInt(odblKey + '2', delay);
								}
							}

							// Back on the menu, option 8 is shown again on its own row, 7.
							gooer.optionIndex = 255;
							gooer.selectedIndex = gooer.lastSelectedIndex;

							if (gooer.selectedIndex == 8) {
								gooer.selectedIndex = 7;
							}

							gooer.showView(viewOptions);
						}

						// Because Save and Back set optionIndex to 255 first, the key-list code
						// below runs only for commands issued from the key list itself. Row r maps
						// to key r-2.
						int keyIndex = gooer.selectedIndex - 2;

						if (gooer.optionIndex == 4) {
							// Clear (4) resets the row text and removes the stored code. Any other
							// command on a row opens a KeyPrompt for that key.
							if (priority == 4) {
								((List) displayable).set(gooer.selectedIndex,
										new StringBuffer()
												.append(strings.get(new StringBuffer().append("").append(keyIndex).toString()))
												.append(" - ")
												.append(strings.get(blankKey3))
												.toString(), null);
								gooer.options.remove(new StringBuffer().append(keysKey).append(keyIndex).toString());
							} else {
								try {
									new KeyPrompt(keyIndex, gooer.selectedIndex, (List) displayable);
								} catch (Exception exception) {
									ByteUtil.logError("" + currentViewType + ":"
											+ priority + ":" + gooer.selectedIndex,
											exception);
								}
							}
						}
					}
				} else {
					if (currentViewType == viewMessage) {
						if (gooer.messageKind == 21) {
							gooer.showView(viewRegistration);
							return;
						}

						// The message form is not a List, so selectedIndex still names the profile
						// row chosen before the confirmation.
						if (gooer.messageKind == 13) {
							if (priority == 6) {      // Remove Account
								gooer.profileStore.remove((String) gooer.profileIds.elementAt(gooer.selectedIndex));
							}
							gooer.showView(viewNone);
							return;
						}

						if (gooer.messageKind == 12) {
							if (priority == 10) {
								DisplayManager.showMessage(null, strings.get(detailsKey), gooer.detailText);
								return;
							}

							if (priority == 6) {
								gooer.detailText = "";
								// Clears the details and shows the next queued item.
								gooer.showView(viewMessage);
								return;
							}
						}

						if (gooer.messageKind == 0) {  // User Abort
							// After the abort, run() ends with RdpConnection.cancelled set, so the
							// profile list follows rather than an error.
							RdpConnection.abort();
						}

						if (gooer.messageKind == 1) {  // Error
							if (priority == 10) {
								DisplayManager.showMessage(null, strings.get(detailsKey), gooer.detailText);
								return;
							}

							if (priority == 5) {  // Close
								gooer.showView(viewNone);
							}

							if (priority == 3) {   // Reconnect
								gooer.startConnect();
							}
						}

						if (gooer.messageKind == 3 || gooer.messageKind == 4
								|| gooer.messageKind == 5) {
							gooer.showView(0);
						}

						if (gooer.messageKind == 6) {
							gooer.startConnect();
						}

						if (gooer.messageKind == 7) {  // Exit
							DisplayManager.exitGame();
						}

						if (gooer.messageKind == 8) {
							gooer.showView(viewRegistration);
						}

						if (gooer.messageKind == 9) {
							if (priority == 7) {  // Exit
								DisplayManager.exitGame();
								return;
							}

							if (priority == 5) {  // Reset settings
								gooer.messageKind = 10;
								gooer.screenTitle = attentionKey;
								gooer.screenBody = "";
								gooer.showView(viewMessage);
							}

							if (priority == 3) {
								// The text field sits at item 1 of the prompt form. Its
								// derived-key Base64 must equal the stored hash; on a match
								// handleTick(0) goes on with the start-up checks.
								gooer.masterKey = ((TextField) ((Form) displayable).get(1)).getString();
								byte[] abyte0 = ByteUtil.toBytes(gooer.masterKey);
								KeyDerivation keyderivation = new KeyDerivation();
								byte[] abyte3 = keyderivation.derive(abyte0,
										abyte0.length > 63 ? 63 : abyte0.length);

								if (gooer.options.get(enterPassKey).equals(Base64.encode(abyte3))) {
									gooer.handleTick(0);
								} else {
									DisplayManager.showMessage(null,
											strings.get(errorKey), strings.get(""));
								}
							}
							return;
						}

						if (gooer.messageKind == 10 || gooer.messageKind == 11) {
							if (priority == 3) {
								gooer.messageKind = 9;
								gooer.screenTitle = "";
								gooer.screenBody = enterPassKey;
								gooer.showView(viewMessage);
							}

							if (priority == 6) {
								// The first Yes moves to the second confirmation; the second Yes
								// wipes both stores, restores one saved value and exits.
								if (gooer.messageKind == 10) {
									gooer.messageKind++;
									gooer.screenBody = "";
									gooer.showView(viewMessage);
								} else {
									// wipe all settings but keep one value
									String kept = gooer.options.get("");
									gooer.profileStore.clear();
									gooer.options.clear();
									gooer.options.save("", kept);
									DisplayManager.exitGame();
								}
							}
							return;
						}
					}

					if (currentViewType == viewStats) {
						// Clear (6) zeroes the session counters and the stored totals and shows
						// the cleared screen again.
						if (priority == 6) {
							sessionBytesIn = sessionBytesOut = 0;
							gooer.options.saveInt(incomingKey, 0);
							gooer.options.saveInt(outgoingKey, 0);
							gooer.showView(viewStats);
						} else {
							gooer.showView(0);
						}
					} else {
						if (currentViewType == viewRegistration) {
							if (priority == 1) {
								gooer.handleTick(1);
							}

							if (priority == 3) {
								String key;
								// A key is accepted only if it has 15 characters after
								// lower-casing and passes DeviceId.checkChecksum; it is saved
								// before the request is sent.
								if ((key = ((TextField) ((Form) displayable).get(2)).getString().toLowerCase()).length()
										!= 15 || !DeviceId.checkChecksum(key)) {
									DisplayManager.showMessage(displayable, strings.get(errorKey), strings.get("Reg3"));
								} else {
									gooer.options.save("", key);
									gooer.startRegistration(key);
								}
							}

							if (priority == 5) {  // Trial
								gooer.startRegistration(null);
							}

							if (priority == 7) {  // Options
								gooer.optionIndex = 255;
								gooer.selectedIndex = 0;
								gooer.optionsFromRegistration = 1;
								gooer.showView(viewOptions);
							}

							if (priority == 10) {  // Info
								gooer.screenTitle = infoKey;
								gooer.messageKind = 21;
								gooer.showView(viewMessage);
							}

							if (priority == 11) {
								DisplayManager.exitGame();
								return;
							}
							if (priority == 13) {  // Back
								gooer.showView(0);
							}
						}

						if (currentViewType == viewWaiting
								&& priority == 13) {
							if (gooer.regRequest != null) {
								// Stops the pending request and drops it, so a reply that arrives
								// later has no fetcher to come from.
								gooer.regRequest.startAsync(true);
								gooer.regRequest = null;
							}

							gooer.showView(viewRegistration);
						}
					}
				}
			}
		}

		// replies of the registration server
		if (type == 100 || type == 101) {
			// Both reply types start new title and body queues and end by showing them as
			// messageKind 12.
			screenTitle = "";
			screenBody = "";

			try {
				if (response == null) {
					response = "";
				}

				// Type 100 either queues an error entry with the reply text as details, or
				// increments the stored counter, which is cleared past the same 16 to 23 limit
				// used by handleTick, and clears retryPending.
				if (type == 100) {
					if (options.get("").length() == 0) {
						screenTitle = ByteUtil.prepend(errorKey, "");
						if (response.equals("")) {
							screenBody = ByteUtil.prepend(strings.get(""), "");
							response = "";
						} else {
							screenBody = ByteUtil.prepend(strings.get(""), "");
						}

						detailText = response;
					} else {
						int count = options.getInt("") + 1;
						options.saveInt("", count);
						if (count > (16 + ((int) (System.currentTimeMillis() / 1000) & 7))) {
							options.save("", "");
						}
						retryPending = false;
					}
				}

				if (type == 101) {
					String text = response;
					int start = response.indexOf("");
					int end = text.indexOf("");

					if (start != -1 && end != -1) {
						String data = text.substring(start + 7, end - 2);
						if (!licenseMode) {
							data = DeviceId.scramble(data);
						}

						String status;
						// A non-zero status queues an error built by
						// ErrorMessages.buildSupportMessage. Code 4 on a trial request becomes
						// 4000, so it gets a different message.
						if (!(status = DeviceId.getLineValue(data, ErrorMessages.getLicenseText(2))).equals("0")) {
							screenTitle = ByteUtil.prepend(errorKey, screenTitle);
							int code = ByteUtil.parseInt(status);

							if (!licenseMode && code == 4) {
								code = 4000;
							}

							options.save("", "");
							screenBody = ByteUtil.prepend(ErrorMessages.buildSupportMessage(code), screenBody);
						} else if (licenseMode) {
							// A licence is accepted only when the returned value equals
							// DeviceId.hashPrefix of the hashed device id. It then stores the
							// licence code, the hash and the time, and resets two counters.
							if (DeviceId.hashPrefix(DeviceId.getHashedImei()).equals(
										licenseHash = DeviceId.getLineValue(data, ErrorMessages.getLicenseText(0)))) {
								options.save(new StringBuffer().append("").append(1).toString(), licenseCode);
								options.save(new StringBuffer().append("").append(2).toString(), licenseHash);
								options.saveInt(new StringBuffer().append("").append(3).toString(), (int) (System.currentTimeMillis() / 1000));
								options.saveInt(new StringBuffer().append("").append(4).toString(), 0);
								options.saveInt(new StringBuffer().append("").append(5).toString(), 0);
								retryPending = false;

								if (trialValid) {
									screenTitle = ByteUtil.prepend(registrationKey, screenTitle);
									screenBody = ByteUtil.prepend(ErrorMessages.buildSupportMessage(0), screenBody);
								}
							} else {
								options.save("", "");
								screenTitle = ByteUtil.prepend(errorKey, screenTitle);
								screenBody = ByteUtil.prepend(ErrorMessages.buildSupportMessage(1001), screenBody);
							}
						} else {
							// A trial reply always clears retryPending, so the queue ends on the
							// profile list.
							retryPending = false;
							String value;
							if (!(value = DeviceId.getLineValue(data, ErrorMessages.getLicenseText(1))).equals("0") && value.length() == 10) {
								String labels = "";
								int offset;

								// The offset is (n - 1) * 3 for the two digits n at positions 3
								// and 4, raised to 0 when negative.
								if ((offset = (ByteUtil.parseInt(value.substring(3, 5)) - 1) * 3) < 0) {
									offset = 0;
								}

								pinDisplay = value.substring(0, 2) + " "
										+ labels.substring(offset, offset + 3) + " "
										+ value.substring(6);
							}
						}

						// Every item of the two named lists is queued with the list name as its
						// title.
						Vector vector = DeviceId.parseList(data, ErrorMessages.getLicenseText(3));

						for (int j1 = 0; j1 < vector.size(); j1++) {
							screenTitle = ByteUtil.prepend(ErrorMessages.getLicenseText(3), screenTitle);
							screenBody = ByteUtil.prepend((String) vector.elementAt(j1), screenBody);
						}

						Vector vector1 = DeviceId.parseList(data, ErrorMessages.getLicenseText(4));

						for (int j1 = 0; j1 < vector1.size(); j1++) {
							screenTitle = ByteUtil.prepend(ErrorMessages.getLicenseText(4), screenTitle);
							screenBody = ByteUtil.prepend((String) vector1.elementAt(j1), screenBody);
						}
					} else {
						screenTitle = ByteUtil.prepend(errorKey, "");
						screenBody = ByteUtil.prepend(ErrorMessages.getLicenseText(5), "");
					}
				}

				messageKind = 12;
				showView(viewMessage);
			} catch (Exception exception1) {
				ByteUtil.logError("", exception1);
			}
			return;
		}
	}

	/**
	 * Every screen built by showView sends its commands here as type 0; run() calls it with nulls
	 * to report the end of a session.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		handleCommand(0, command, displayable, null);
	}

	/**
	 * A connection needs the global user and password; without them the login flow starts with
	 * argument 1.
	 */
	private void startConnect() {
		if ((userName.length() == 0) || (password.length() == 0)) {
			loginFlow.start(this.midlet, 1);
			return;
		}

		connectFlow.start(this.midlet);
	}

	public final void connect() {
		this.cryptText(ByteUtil.getField(0, this.selectedProfileId), this.masterKey, false);

		String s = serverHost + ":" + serverPort;
		if (s.indexOf(':') == -1) {
			s = s + ":" + Config.defaultPort;
		}

		// Shows the cancellable connecting message before the thread starts, so Cancel can reach
		// RdpConnection.abort while connect is still blocking. A failure to start the thread
		// leaves that message on screen.
		this.screenTitle = connectionKey;
		this.screenBody = strings.get(connectToKey) + " " + s + "\n" + strings.get(pleaseWaitKey);
		this.messageKind = 0;
		this.showView(viewMessage);

		try {
			Thread thread = new Thread(this);
			thread.start();
		} catch (Exception exception) {
			return;
		}
	}

	/**
	 * Priority 127 opens a confirmation form and remembers the screen to return to. While that
	 * form is pending, any other command is used up here: Yes (4) exits, and anything else
	 * restores the remembered screen with the given listener. Returns false when no confirmation
	 * is pending.
	 */
	public final boolean handleExitKey(int type, CommandListener commandlistener) {
		try {
			if (type == 127) {
				Form form = new Form(strings.get(exitKey));
				form.append(new StringItem("", strings.get(sureKey)));
				ByteUtil.addCommand(form, emptyKey2, 7, 3);
				ByteUtil.addCommand(form, yesKey, 4, 4);

				DisplayManager.returnScreen = DisplayManager.currentScreen;
				DisplayManager.previousScreen = form;
				DisplayManager.showScreen(form);

				form.setCommandListener(commandlistener);
				return true;
			}

			if (DisplayManager.returnScreen == null) {
				return false;
			}

			if ((type != 4) && (DisplayManager.returnScreen != null)) {
				DisplayManager.showScreen(DisplayManager.returnScreen);
				DisplayManager.returnScreen.setCommandListener(commandlistener);
			} else {
				DisplayManager.exitGame();
			}

			DisplayManager.previousScreen = null;
			DisplayManager.returnScreen = null;
			return true;
		} catch (Exception exception) {
			ByteUtil.logError("", exception);
			return false;
		}
	}

	public static String getSystemProp(String s) {
		String s1 = null;

		try {
			// A name without a dot gets the prefix; for example "locale" reads
			// "microedition.locale". Any exception leaves null.
			s1 = System.getProperty(((s.indexOf('.') == -1) ? new StringBuffer()
					.append(propertyPrefix).append('.')
					.toString() : "")
					+ s);
		} catch (Exception exception) {
		}

		return s1;
	}

	/**
	 * Decodes older profile fields. Text shorter than three characters, or without the expected
	 * three-character marker, is returned as it is; the marker alone gives an empty string;
	 * otherwise the Base64 after the marker is run through RC4 keyed with the bundled resource.
	 */
	private static String decodeText(String s, boolean flag) {
		String prefix = "";

		try {
			if (Rc4Cipher.buffer == null) {
				Rc4Cipher.buffer = ByteUtil.loadResource("", 1000);
			}

			Rc4Cipher rc4cipher = new Rc4Cipher();
			rc4cipher.setKey(Rc4Cipher.buffer);

			if ((s.length() < 3) || !s.substring(0, 3).equals(prefix)) {
				return s;
			}

			if (s.length() == 3) {
				return "";
			}

			return ByteUtil.fromBytes(rc4cipher.encrypt(Base64.decode(s.substring(3))));
		} catch (ConnectionException connectionexception) {
			return s;
		}
	}

	// encrypts (flag true) or decrypts a profile field with a key derived from the master password
	private String cryptText(String s, String s1, boolean flag) {
		// Decrypt: Base64 in, RC4, text out. Encrypt: text in, RC4, Base64 out. A new cipher is
		// made for each call, so every field starts at the beginning of the keystream. Any failure
		// returns an empty string.
		String result = "";

		try {
			if (derivedKey == null) {
				if (Rc4Cipher.buffer == null) {
					Rc4Cipher.buffer = ByteUtil.loadResource("", 1000);
				}

				// The key is derived from the password bytes followed by the resource bytes, with
				// the length passed to derive capped at 63.
				byte abyte0[] = ByteUtil.toBytes(s1);
				byte abyte1[] = new byte[abyte0.length + Rc4Cipher.buffer.length];
				System.arraycopy(abyte0, 0, abyte1, 0, abyte0.length);
				System.arraycopy(Rc4Cipher.buffer, 0, abyte1, abyte0.length, Rc4Cipher.buffer.length);
				derivedKey = new KeyDerivation().derive(abyte1, abyte1.length > 63 ? 63
						: abyte1.length);
			}

			byte abyte2[];

			if (flag) {
				abyte2 = ByteUtil.toBytes(s);
			} else {
				abyte2 = Base64.decode(s);
			}

			Rc4Cipher rc4cipher = new Rc4Cipher();
			rc4cipher.setKey(derivedKey);
			byte abyte3[] = rc4cipher.encrypt(abyte2);
			if (flag) {
				result = Base64.encode(abyte3);
			} else {
				result = ByteUtil.fromBytes(abyte3);
			}
		} catch (Exception exception) {
		}

		return result;
	}

	// re-encrypts all profiles with the current master password
	private void reloadProfiles(String s) {
		// A null old key treats fields 0, 1 and 3 as plain text and decodes field 2 with
		// decodeText. Otherwise each field is decrypted with the old key, and derivedKey is
		// cleared before and after so that the new encryption uses masterKey. The label is copied
		// unchanged. An exception stops the loop silently, leaving later records as they were.
		try {
			Vector vector = new Vector();
			profileIds = new Vector();
			profileStore.listValues(profileIds, vector);

			for (int i = 0; i < vector.size(); i++) {
				String s2 = (String) vector.elementAt(i);
				String s3 = ByteUtil.getField(0, s2);
				String s4 = ByteUtil.getField(1, s2);
				String s5 = ByteUtil.getField(2, s2);
				String s6 = ByteUtil.getField(3, s2);
				String s8;

				if (s == null) {
					s8 = decodeText(s5, false);
				} else {
					derivedKey = null;
					s3 = cryptText(s3, s, false);
					s4 = cryptText(s4, s, false);
					s8 = cryptText(s5, s, false);
					s6 = cryptText(s6, s, false);
					derivedKey = null;
				}

				String s1 = ByteUtil.prepend(ByteUtil.getField(4, s2), ByteUtil.prepend(cryptText(s6, masterKey, true),
								ByteUtil.prepend(cryptText(s8, masterKey, true),
										ByteUtil.prepend(cryptText(s4, masterKey,
												true), ByteUtil.prepend(cryptText(
												s3, masterKey, true), "")))));
				profileStore.save((String) profileIds.elementAt(i), s1);
			}
		} catch (Exception exception1) {
		}
	}

	// a null key requests a trial, otherwise the key is registered
	private void startRegistration(String s) {
		detailText = "";
		String s2 = "";

		// The request carries the hashed and plain device ids and the encoded platform name.
		String base = "http://im.vendor.example:8080/regServer/registration?instCode=" + DeviceId.getHashedImei() + "&imei=" + DeviceId.getImei() + "&product=" +
				"" + "&version=1&device=" + ByteUtil.encodeParam(DeviceId.getPlatform(), s2);
		screenTitle = "Reg";
		String url;

		// A trial request sets the title key to "Reg53" and sends up to three characters of the
		// encoded device locale; a key request sets "Reg52" and keeps the key in licenseCode for
		// storing after a successful reply.
		if (s == null) {
			licenseMode = false;
			screenTitle = screenTitle + 53;
			screenBody = getSystemProp("locale");

			if (screenBody == null || screenBody.length() == 0) {
				screenBody = "";
			}

			screenBody = ByteUtil.encodeParam(screenBody, s2);
			if (screenBody.length() > 3) {
				screenBody = screenBody.substring(0, 3);
			}

			url = base + "&checksum=" + DeviceId.buildKey(DeviceId.getHashedImei()) + "&key=" + "" + "&lang=" + screenBody;
		} else {
			licenseMode = true;
			screenTitle = screenTitle + 52;
			url = base + "&licenceCode=" + s;
			licenseCode = s;
		}

		// The waiting screen is shown before the fetcher exists, and the fetcher gets this
		// controller, whose handleCommand takes the reply types 100 and 101.
		showView(viewWaiting);
		String z = ByteUtil.prepareUrl(url);
		regRequest = new HttpFetcher(z, this);
	}

	/**
	 * Only for the platform-2 sub-variant, -38 becomes Canvas.UP and -39 becomes Canvas.DOWN;
	 * every other code, and every other platform, gives 0.
	 */
	public static int mapKeyCode(int kc) {
		if (platformType == 2) {
			if (sonyEricssonP == 1) {
				if (kc == -38)
					return Canvas.UP;
				if (kc == -39)
					return Canvas.DOWN;
			}
		}
		return 0;
	}
}
