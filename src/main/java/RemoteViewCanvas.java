/*
 * Shows a remote desktop session on a MIDP canvas and turns keypad, soft-key and stylus input into
 * queued remote mouse and keyboard events. The constructor starts a background thread in run(),
 * which about every 250 ms copies changed parts of RdpConnection.surface into the off-screen
 * screenBuffer, refreshes the pointer image and drains pendingEvents to Config.dispatcher. Paint,
 * key, pointer and command callbacks all pass through the synchronized dispatch, so they do not
 * overlap one another. processKey never moves the view itself: it sets srcX, srcY, zoomLevel and
 * needsUpdate, and the thread redraws and then commits them to viewX, viewY and scale. showScreen
 * swaps between this canvas and helper lists, text boxes and forms, and handleCommand routes their
 * commands by screenState and command priority.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

/**
 * As a Runnable it serves two threads: the render loop started by the constructor and the one-shot
 * disconnect thread started by showScreen(7); the finished flag decides which role run() takes.
 */
public final class RemoteViewCanvas extends MenuCanvas implements Runnable, CommandListener {
	/**
	 * Rotation 0 reads the surface upright; 1 and 2 pick the turned-right and turned-left read
	 * paths in readRegion and swap the remote width and height.
	 */
	public int rotation = 0;
	private int keyMode = 0;
	private boolean sendShortcut = false;
	/**
	 * Index of the screen last shown by showScreen (0 is this canvas, 1 to 8 are helper screens);
	 * handleCommand branches on it. It stays -1 until a screen is shown.
	 */
	private int screenState = -1;
	private int lastGameAction = 0;
	/**
	 * Scale requested by zooming, with the same values as scale; the render thread copies it into
	 * scale only after redrawing the whole view.
	 */
	private int zoomLevel = -1;
	/**
	 * Scale now on screen: 0 shrinks the whole remote desktop into the view, 1 shows it pixel for
	 * pixel, 2 uses the halved reads. It is -1 until the remote size is known, and run() draws
	 * nothing while it is negative.
	 */
	public int scale = -1;
	/**
	 * Band buffer reused by drawRegion; it is allocated on first use and sized from viewWidth at
	 * that moment.
	 */
	private int[] rowBuffer = null;
	/**
	 * Remote-space top-left corner of the part shown, in screen orientation; it changes only when
	 * the render thread commits srcX.
	 */
	private int viewX = 0;
	private int viewY = 0;
	/**
	 * Cursor position in view pixels; in state 2 it is the top-left corner of the zoom box rather
	 * than the pointer.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	/**
	 * Cursor position at the last pointer repaint; -1 forces the next move in pointer mode to
	 * repaint and resend the position.
	 */
	private int lastCursorX = 0;
	private int lastCursorY = 0;
	private int imageW = 0;
	private int imageH = 0;
	private int rowsPerBand = 0;
	private int canvasW = 0;
	private int canvasH = 0;
	private int overlayW = 0;
	private int overlayH = 0;
	/**
	 * Pixels moved per direction key; it doubles on quick repeats of the same direction.
	 */
	private int moveStep = 0;
	private int savedState = 0;
	private int remoteW = 0;
	private int remoteH = 0;
	private int caretPos = 0;
	private int hotX = 0;
	private int hotY = 0;
	/**
	 * Input mode: 0 moves the pointer, 1 scrolls the view, 2 shows the zoom box and 3 types keys
	 * straight to the remote side. Paint and processKey both branch on it.
	 */
	public int state = 0;
	/**
	 * Part of the canvas that shows the remote image, in screen pixels; it is capped to the remote
	 * size once that is known.
	 */
	public int viewWidth = 0;
	public int viewHeight = 0;
	/**
	 * Canvas size in drawing orientation; it is swapped from the canvas size when rotation is not
	 * 0.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;
	/**
	 * Size of the zoom box drawn in state 2, computed when zoom-in picks a factor.
	 */
	private int cursorBoxW = 0;
	private int cursorBoxH = 0;
	private int zoomFactor = 3;
	private long lastKeyTime = (long)0;
	private long lastFrameTime = (long)0;
	private boolean toggleState = false;
	public boolean finished = false;
	/**
	 * Set once the remote size is known; run() does no drawing before that.
	 */
	private boolean frameReady = false;
	private long lastUpdateTime = (long)0;
	/**
	 * FIFO of events shared by the UI callbacks and run(); it is touched only through the
	 * synchronized queueEvent.
	 */
	private Vector pendingEvents = null;
	/**
	 * Pointer image from updateFrame; paint draws it at the cursor less the hotspot in pointer
	 * mode.
	 */
	private Image cachedImage = null;
	/**
	 * Off-screen copy of the visible remote area, filled by drawRegion on the render thread and
	 * drawn whole by paint.
	 */
	private Image screenBuffer = null;
	private Image frameImage = null;
	/**
	 * Until the first pointer image arrives from the surface, queueEvent drops every event.
	 */
	private boolean eventsEnabled = false;
	private Object overlayImage = null;
	private KeySequenceEncoder keyMap = null;
	private Displayable currentScreen = null;
	private GooerController settings = null;
	private Command leftCommand = null;
	private Command sendCommand = null;
	private Command zoomInCommand = null;
	private Command zoomOutCommand = null;
	private String inputText = "";
	/**
	 * Set when a scroll or zoom is pending; processKey ignores keys while it is set and run()
	 * clears it after the full redraw.
	 */
	private boolean needsUpdate = false;
	private boolean repaintPending = false;
	private int srcX = 0;
	private int srcY = 0;
	private int fitW = 0;
	private int fitH = 0;
	private int rightSoftKey = 0;
	private boolean typingDirect = false;
	/**
	 * True while the bar opened with the # key is shown along the bottom edge.
	 */
	public boolean keypadMenuOpen = false;
	public boolean useMenuCommands = false;
	private Font normalFont = null;
	private Font boldFont = null;
	private Font smallFont = null;
	/**
	 * Modifier chain such as "#Ctrl#Alt" that is put in front of the next key sent and then
	 * cleared.
	 */
	private String pendingText = "";
	private int lineHeight2 = 0;
	private Command reopenCommand = null;
	/**
	 * Items of the keypad menu bar; menuOffset is the item at the left edge and menuIndex counts
	 * from it, so the selected item is menuOffset + menuIndex, wrapped.
	 */
	private Vector menuItems = null;
	private int menuOffset = 0;
	public int menuIndex = 0;
	private int menuPage = 0;
	private int menuLastAction = 0;
	private int backKey2 = 0;
	/**
	 * Time of the last key while the menu bar is open; run() closes the bar after 3 s without a
	 * key.
	 */
	private long menuOpenTime = (long)0;
	private int pointerX = 0;
	private int pointerY = 0;
	private boolean extraClick = false;
	private int extraKeyMode = 0;
	/**
	 * Pairs of entries: each even index is a label for the list and the next odd index is the key
	 * sequence sent or inserted.
	 */
	private String[] shortcutNames;
	/**
	 * When 1, the next processKey call skips menu, typing and soft-key handling; it is reset to 0
	 * after that call.
	 */
	private int keyState = 0;
	private int previousState = 0;
	/**
	 * Menu items handled on the phone instead of being sent; processKey uses the position of the
	 * match as the action number.
	 */
	private String[] menuActions = new String[] {"Direct ON", "Direct OFF", "Ctrl", "Alt", "Shift", "F 1-12"};
	/**
	 * Items of the main menu bar page; one of the first two is removed on opening, depending on
	 * whether typing mode is on.
	 */
	private String[] menuLabels = new String[] {"Direct ON", "Direct OFF", "#", "Enter", "Escape", "Tab", "PageUp", "PageDown", "Home", "End", "Delete", "Win", "Ctrl", "Alt", "Shift", "F 1-12"};
	/**
	 * When this drops to 0 in processKey, fetchFrame removes the Send command and run() draws the
	 * overlay image over each update.
	 */
	private int frameDelayMs = 4096;
	/**
	 * showScreen sets this to 0 when GooerController.registered is false, which turns on the
	 * expiry check at the end of processKey.
	 */
	private int trialTimeoutMs = 8192;
	/**
	 * Milliseconds after the first frame before the expiry check in processKey acts; showScreen
	 * rescales it.
	 */
	private int expiryMs = 75304;
	/**
	 * Null until the STYLUS option is set or the first pointer event arrives.
	 */
	private TouchController stylusHandler = null;
	/** The session this view shows; its closing ends the render loop. */
	private RdpConnection session = Config.session;
	private boolean stylusActive = false;
	private int stepDelayMs = 150;
	private int repeatDelayMs = 150;
	/**
	 * True while key code 8 is held; direction keys then map down to right and up to left.
	 */
	private boolean mirrored = false;
	/**
	 * True when leftCommand is the scroll-on command, so updateCommands can tell when it must be
	 * swapped.
	 */
	private boolean leftIsSend = false;
	
	/**
	 * When displayManager is null the constructor stops after storing settings and keys: no key
	 * map, event queue, thread, fonts or commands exist for that instance. The numbers 4, 10, 13,
	 * 15, 20 and 40 given to addMenuCommand are the command priorities that handleCommand
	 * dispatches on.
	 */
	public RemoteViewCanvas(DisplayManager displayManager, GooerController controller, int backKey, int rightSoftKey, int rotation, boolean useMenuCommands) {
		super(backKey, rightSoftKey, rotation, useMenuCommands);
		this.shortcutNames = new String[]{"Undo (Ctrl+Z)", "#Ctrlz", "Copy (Ctrl+C)", "#Ctrlc", "Cut (Ctrl+X)", "#Ctrlx", "Paste (Ctrl+V)", "#Ctrlv", "Select all (Ctrl+A)", "#Ctrla", "Save (Ctrl+S)", "#Ctrls", "Find (Ctrl+F)", "#Ctrlf", "Close (Alt+F4)", "#Alt#F04", "Switch task (Alt+Esc)", "#Alt#Escape", "Start menu (Windows)", "#Win", "Task manager (Ctrl+Shift+Esc)", "#Ctrl#Shift#Escape", "Ctrl+Alt+Del", "#Ctrl+Alt+Del"};
		this.settings = controller;
		this.rightSoftKey = rightSoftKey;
		this.rotation = rotation;
		this.backKey2 = backKey;
		this.useMenuCommands = useMenuCommands;
		if (displayManager == null) {
			return;
		}
		this.keyMap = new KeySequenceEncoder();
		this.pendingEvents = new Vector();
		try {
			// The render thread starts before fonts and commands exist, but it draws nothing until
			// paint has learned the remote size and set frameReady.
			new Thread(this).start();
		}
		catch (Exception ex) {
			ByteUtil.logError("d", ex);
		}
		// All three fonts are the system face in small size; the second is bold and the third
		// italic, so smallFont differs by style, not size.
		this.normalFont = Font.getFont(0, 0, 8);
		this.boldFont = Font.getFont(0, 1, 8);
		this.smallFont = Font.getFont(0, 2, 8);
		this.lineHeight2 = this.normalFont.getHeight();
		this.addMenuCommand(this, GooerController.mouseKey, 8, 4);
		this.sendCommand = this.addMenuCommand(this, GooerController.sendKey, 8, 10);
		this.addMenuCommand(this, "SendSC", 8, 13);
		this.reopenCommand = this.addMenuCommand(this, GooerController.dirInKey, 8, 15);
		this.addMenuCommand(this, GooerController.disconnectKey, 8, 20);
		this.addMenuCommand(this, GooerController.helpKey, 8, 40);
		// A saved STYLUS option creates the touch handler up front, inactive.
		if (controller.options.hasPositiveValue("STYLUS")) {
			this.stylusHandler = new TouchController(controller, this);
			this.stylusHandler.active = false;
		}
		// The option formed from odblKey plus '1' adds an extra press and release pair to the
		// double click on key 2.
		this.extraClick = controller.options.hasPositiveValue(new StringBuffer().append(GooerController.odblKey).append('1').toString());
		this.extraKeyMode = 0;
		this.showScreen(0);
	}
	
	// With an event: queues it (a newer pointer move replaces pending ones). With null: takes the oldest queued event.
	private synchronized Hotspot queueEvent(final Hotspot hotspot) {
		Hotspot next = null;
		if (hotspot != null) {
			// Events offered before the first pointer image arrives are dropped, not kept for
			// later.
			if (this.eventsEnabled) {
				// Stepping i back after a removal keeps the loop on the element that slid into the
				// freed slot.
				if (hotspot.flags == 2048) {
					for (int i = 0; i < this.pendingEvents.size(); ++i) {
						if (((Hotspot)this.pendingEvents.elementAt(i)).flags == 2048) {
							this.pendingEvents.removeElementAt(i);
							--i;
						}
					}
				}
				this.pendingEvents.addElement(hotspot);
			}
		}
		else if (this.pendingEvents.size() > 0) {
			next = (Hotspot)this.pendingEvents.elementAt(0);
			this.pendingEvents.removeElementAt(0);
		}
		return next;
	}
	
	/**
	 * Single synchronized entry for all UI callbacks: action 0 is a command, 1 a paint, 2 a key
	 * press with the code in x, and 3 to 5 are pointer press, drag and release. Holding the
	 * monitor keeps these from overlapping, and the same lock also guards queueEvent.
	 */
	private synchronized void dispatch(final int action, final Command command, final Displayable displayable, final Graphics graphics, final int x, final int y) {
		if (action == 0) {
			this.handleCommand(command, displayable);
		}
		if (action == 1) {
			final Graphics g = graphics;
			final RemoteViewCanvas remoteViewCanvas = this;
			try {
				// After DisplayManager reports a pause, full-screen mode is applied again and the
				// flag cleared.
				if (DisplayManager.paused) {
					((Canvas)remoteViewCanvas).setFullScreenMode(true);
					DisplayManager.paused = false;
				}
				// viewWidth 0 marks the first paint, when the canvas size is known for the first
				// time; the buffer starts black with the wait message boxed in the middle.
				if (remoteViewCanvas.viewWidth == 0) {
					super.paint(g);
					remoteViewCanvas.displayWidth = ((Displayable)remoteViewCanvas).getWidth();
					remoteViewCanvas.viewWidth = remoteViewCanvas.displayWidth;
					remoteViewCanvas.canvasW = remoteViewCanvas.displayWidth;
					remoteViewCanvas.displayHeight = ((Displayable)remoteViewCanvas).getHeight();
					remoteViewCanvas.viewHeight = remoteViewCanvas.displayHeight;
					remoteViewCanvas.canvasH = remoteViewCanvas.displayHeight;
					remoteViewCanvas.screenBuffer = Image.createImage(remoteViewCanvas.canvasW, remoteViewCanvas.canvasH);
					final Graphics bufferGraphics;
					(bufferGraphics = remoteViewCanvas.screenBuffer.getGraphics()).setColor(0);
					bufferGraphics.fillRect(0, 0, remoteViewCanvas.canvasW, remoteViewCanvas.canvasH);
					try {
						final String message = GooerController.strings.get(GooerController.pleaseWaitKey);
						// The message is split at its first space into two centred lines, so
						// "Please wait" would become "Please" over "wait"; a message without a
						// space leaves the buffer plain black.
						if (message.indexOf(" ") != -1) {
							final String title = message.substring(0, message.indexOf(" "));
							final Font font = Font.getFont(0, 1, 0);
							bufferGraphics.setFont(font);
							final String subtitle = message.substring(title.length() + 1);
							bufferGraphics.setColor(16777215);
							int areaW = remoteViewCanvas.canvasW;
							int areaH = remoteViewCanvas.canvasH;
							// With rotation the text is centred in the swapped area, matching the
							// turned drawing orientation.
							if (remoteViewCanvas.rotation != 0) {
								areaW = remoteViewCanvas.canvasH;
								areaH = remoteViewCanvas.canvasW;
							}
							int textWidth;
							if ((textWidth = font.stringWidth(subtitle)) < font.stringWidth(title)) {
								textWidth = font.stringWidth(title);
							}
							// The white box is the wider of the two lines plus 5 px on each side,
							// and two lines high plus 10 px.
							remoteViewCanvas.fillRect(bufferGraphics, (areaW - textWidth) / 2 - 5, (areaH - font.getHeight()) / 2 - 5, textWidth + 10, (font.getHeight() << 1) + 10);
							bufferGraphics.setColor(0);
							remoteViewCanvas.drawText(bufferGraphics, title, areaW / 2, (areaH - font.getHeight()) / 2);
							remoteViewCanvas.drawText(bufferGraphics, subtitle, areaW / 2, (areaH + font.getHeight()) / 2);
						}
					}
					catch (Exception ex) {}
				}
				// remoteW stays 0 until the surface has pixel data, so each paint tries again; an
				// exception resets it to 0 for the next try.
				if (remoteViewCanvas.remoteW == 0) {
					try {
						if (RdpConnection.surface.buffer.data != null) {
							remoteViewCanvas.remoteW = RdpConnection.surface.buffer.width;
							remoteViewCanvas.remoteH = RdpConnection.surface.buffer.height;
							// With rotation the remote and display sizes are swapped so all later
							// cursor and scroll arithmetic works in screen orientation.
							if (remoteViewCanvas.rotation != 0) {
								remoteViewCanvas.remoteW = remoteViewCanvas.remoteH;
								remoteViewCanvas.remoteH = RdpConnection.surface.buffer.width;
								remoteViewCanvas.displayWidth = remoteViewCanvas.canvasH;
								remoteViewCanvas.displayHeight = remoteViewCanvas.canvasW;
							}
							if (remoteViewCanvas.viewWidth > remoteViewCanvas.remoteW) {
								remoteViewCanvas.viewWidth = remoteViewCanvas.remoteW;
							}
							if (remoteViewCanvas.viewHeight > remoteViewCanvas.remoteH) {
								remoteViewCanvas.viewHeight = remoteViewCanvas.remoteH;
							}
							// A remote desktop larger than the view in either direction starts at
							// scale 0 with a Zoom in command and fitW/fitH equal to the remote
							// size. For example, a 240x320 view on an 800x600 desktop gives scale
							// 0 and fit 800x600; a smaller desktop starts at 1:1.
							if (remoteViewCanvas.viewWidth < remoteViewCanvas.remoteW || remoteViewCanvas.viewHeight < remoteViewCanvas.remoteH) {
								remoteViewCanvas.zoomInCommand = remoteViewCanvas.addMenuCommand(remoteViewCanvas, GooerController.zoomInKey, 8, 8);
								remoteViewCanvas.zoomLevel = 0;
								remoteViewCanvas.scale = 0;
								remoteViewCanvas.updateCommands();
								remoteViewCanvas.fitW = remoteViewCanvas.remoteW;
								remoteViewCanvas.fitH = remoteViewCanvas.remoteH;
							}
							else {
								remoteViewCanvas.zoomLevel = 1;
								remoteViewCanvas.scale = 1;
								remoteViewCanvas.updateCommands();
								remoteViewCanvas.fitW = remoteViewCanvas.viewWidth;
								remoteViewCanvas.fitH = remoteViewCanvas.viewHeight;
							}
							// The cursor starts in the middle of the view, and frameReady lets
							// run() start drawing.
							remoteViewCanvas.cursorX = remoteViewCanvas.viewWidth / 2;
							remoteViewCanvas.cursorY = remoteViewCanvas.viewHeight / 2;
							RdpConnection.surface.buffer.viewWidth = remoteViewCanvas.viewWidth;
							RdpConnection.surface.buffer.viewHeight = remoteViewCanvas.viewHeight;
							remoteViewCanvas.frameReady = true;
						}
					}
					catch (Exception ex2) {
						remoteViewCanvas.remoteW = 0;
					}
				}
				// Paint order sets what ends on top: remote image, typing icon, modifier label,
				// menu bar, pointer image or scroll icon or zoom box, stylus overlay, and
				// MenuCanvas commands last.
				if (remoteViewCanvas.screenBuffer != null) {
					g.drawImage(remoteViewCanvas.screenBuffer, 0, 0, 0);
				}
				if (remoteViewCanvas.state == 3) {
					remoteViewCanvas.drawImage(g, ByteUtil.loadImage(2, remoteViewCanvas.rotation), 20, 5);
				}
				// A chain "#Ctrl#Alt" is shown as "Ctrl+Alt+" in a boxed label at the top centre;
				// the first character is dropped and the other '#' become '+'.
				if (remoteViewCanvas.pendingText.length() > 0) {
					g.setFont(remoteViewCanvas.normalFont);
					String label = remoteViewCanvas.pendingText.substring(1);
					label = label.replace('#', '+');
					label = new StringBuffer().append(label).append('+').toString();
					g.setColor(16777215);
					final int labelWidth = remoteViewCanvas.normalFont.stringWidth(label) + 6;
					remoteViewCanvas.fillRect(g, (remoteViewCanvas.displayWidth - labelWidth) / 2, 0, labelWidth, remoteViewCanvas.lineHeight2 + 4);
					g.setColor(0);
					remoteViewCanvas.drawText(g, label, remoteViewCanvas.displayWidth / 2, 3);
					remoteViewCanvas.drawRect(g, (remoteViewCanvas.displayWidth - labelWidth) / 2, 0, labelWidth, remoteViewCanvas.lineHeight2 + 4);
				}
				if (remoteViewCanvas.keypadMenuOpen) {
					g.setFont(remoteViewCanvas.normalFont);
					// The bar is one normal line plus 4 px high and sits on the bottom edge of the
					// display.
					final int barTop = remoteViewCanvas.displayHeight - remoteViewCanvas.lineHeight2 - 4;
					int usedWidth = 1;
					int itemCount = 0;
					// Scroll the menu bar so that the selected item stays visible
					if (remoteViewCanvas.menuIndex > 0) {
						// An index past the end scrolls the bar one item right, wrapping the
						// offset, and pins the index to the last item.
						if (remoteViewCanvas.menuIndex >= remoteViewCanvas.menuItems.size()) {
							++remoteViewCanvas.menuOffset;
							if (remoteViewCanvas.menuOffset >= remoteViewCanvas.menuItems.size()) {
								remoteViewCanvas.menuOffset = 0;
							}
							remoteViewCanvas.menuIndex = remoteViewCanvas.menuItems.size() - 1;
						}
						int itemIndex = remoteViewCanvas.menuOffset + remoteViewCanvas.menuIndex;
						if (itemIndex >= remoteViewCanvas.menuItems.size()) {
							itemIndex -= remoteViewCanvas.menuItems.size();
						}
						// Walks left from the selected item adding each width plus 6 px padding,
						// until the display width is filled or the walk reaches the left-edge
						// item. Page 0 measures with the same fonts the drawing loop uses.
						do {
							final String item = (String)remoteViewCanvas.menuItems.elementAt(itemIndex);
							if (remoteViewCanvas.menuPage == 0) {
								if (itemIndex == 0) {
									usedWidth += remoteViewCanvas.boldFont.stringWidth(item);
								}
								else if (itemIndex >= remoteViewCanvas.menuItems.size() - 4 && itemIndex < remoteViewCanvas.menuItems.size() - 1) {
									usedWidth += remoteViewCanvas.smallFont.stringWidth(item);
								}
								else {
									usedWidth += remoteViewCanvas.normalFont.stringWidth(item);
								}
							}
							if (remoteViewCanvas.menuPage == 1) {
								usedWidth += remoteViewCanvas.normalFont.stringWidth(item);
							}
							usedWidth += 6;
							++itemCount;
							if (--itemIndex == -1) {
								itemIndex = remoteViewCanvas.menuItems.size() - 1;
							}
						} while (usedWidth < remoteViewCanvas.displayWidth && itemCount - 1 != remoteViewCanvas.menuIndex && itemCount < remoteViewCanvas.menuItems.size());
						// If the items did not fit, offset and index shift by the same amount so
						// offset + index still names the same item. For example, index 5 with a
						// count of 3 after the decrement moves the offset right by 2 and sets the
						// index to 3.
						if (usedWidth >= remoteViewCanvas.displayWidth) {
							itemCount -= 2;
							remoteViewCanvas.menuOffset += remoteViewCanvas.menuIndex - itemCount;
							if (remoteViewCanvas.menuOffset >= remoteViewCanvas.menuItems.size()) {
								remoteViewCanvas.menuOffset -= remoteViewCanvas.menuItems.size();
							}
							remoteViewCanvas.menuIndex -= remoteViewCanvas.menuIndex - itemCount;
						}
					}
					// A negative index scrolls the bar left by that much, wrapping the offset
					// through the item count.
					if (remoteViewCanvas.menuIndex < 0) {
						remoteViewCanvas.menuOffset += remoteViewCanvas.menuIndex;
						if (remoteViewCanvas.menuOffset < 0) {
							remoteViewCanvas.menuOffset += remoteViewCanvas.menuItems.size();
						}
						remoteViewCanvas.menuIndex = 0;
					}
					int drawIndex = remoteViewCanvas.menuOffset;
					int itemX = 1;
					int drawn = 0;
					g.setFont(remoteViewCanvas.normalFont);
					// Stylus hit areas are rebuilt on every paint so they match the items drawn
					// this time.
					if (remoteViewCanvas.stylusHandler != null) {
						remoteViewCanvas.stylusHandler.initItems();
					}
					do {
						if (remoteViewCanvas.menuPage == 0) {
							if (drawIndex == 0) {
								g.setFont(remoteViewCanvas.boldFont);
							}
							else if (drawIndex >= remoteViewCanvas.menuItems.size() - 4 && drawIndex < remoteViewCanvas.menuItems.size() - 1) {
								g.setFont(remoteViewCanvas.smallFont);
							}
						}
						final String text = (String)remoteViewCanvas.menuItems.elementAt(drawIndex);
						final int stringWidth = g.getFont().stringWidth(text);
						// The selected item is drawn inverted, white text on black.
						if (drawn == remoteViewCanvas.menuIndex) {
							g.setColor(0);
						}
						else {
							g.setColor(16777215);
						}
						remoteViewCanvas.fillRect(g, itemX, barTop, stringWidth + 6, remoteViewCanvas.displayHeight - barTop);
						if (remoteViewCanvas.stylusHandler != null) {
							remoteViewCanvas.stylusHandler.addItem(itemX, barTop, stringWidth + 6, remoteViewCanvas.displayHeight - barTop);
						}
						if (drawn == remoteViewCanvas.menuIndex) {
							g.setColor(16777215);
						}
						else {
							g.setColor(0);
						}
						remoteViewCanvas.drawText(g, text, itemX + 2 + stringWidth / 2, barTop + 3);
						g.setColor(0);
						// Fonts return to normal after a bold or italic item so the next item
						// starts plain.
						if (drawIndex == 0) {
							g.setFont(remoteViewCanvas.normalFont);
						}
						if (drawIndex >= remoteViewCanvas.menuItems.size() - 4 && drawIndex < remoteViewCanvas.menuItems.size() - 1) {
							g.setFont(remoteViewCanvas.normalFont);
						}
						remoteViewCanvas.drawLine(g, itemX - 1, barTop, itemX - 1, remoteViewCanvas.displayHeight);
						itemX += stringWidth + 6;
						if (++drawIndex >= remoteViewCanvas.menuItems.size()) {
							drawIndex = 0;
						}
						++drawn;
					} while (itemX < remoteViewCanvas.displayWidth && drawn < remoteViewCanvas.menuItems.size());
					g.setColor(0);
					// Closing right edge plus top and bottom lines frame only the drawn part of
					// the bar.
					remoteViewCanvas.drawLine(g, itemX, barTop, itemX, remoteViewCanvas.displayHeight);
					remoteViewCanvas.drawLine(g, 0, barTop, itemX, barTop);
					remoteViewCanvas.drawLine(g, 0, remoteViewCanvas.displayHeight - 1, itemX, remoteViewCanvas.displayHeight - 1);
				}
				if (remoteViewCanvas.state == 0) {
					// In pointer mode the pointer image is drawn so that its hotspot falls on the
					// cursor.
					remoteViewCanvas.frameImage = remoteViewCanvas.cachedImage;
					if (remoteViewCanvas.frameImage != null) {
						g.drawImage(remoteViewCanvas.frameImage, remoteViewCanvas.cursorX - remoteViewCanvas.hotX, remoteViewCanvas.cursorY - remoteViewCanvas.hotY, 0);
					}
				}
				if (remoteViewCanvas.state == 1) {
					remoteViewCanvas.drawImage(g, ByteUtil.loadImage(0), 20, 5);
				}
				if (remoteViewCanvas.state == 2) {
					// The box is outlined in black with a white inner outline so it shows on any
					// background.
					g.setColor(0);
					g.drawRect(remoteViewCanvas.cursorX, remoteViewCanvas.cursorY, remoteViewCanvas.cursorBoxW, remoteViewCanvas.cursorBoxH);
					g.setColor(16777215);
					g.drawRect(remoteViewCanvas.cursorX + 1, remoteViewCanvas.cursorY + 1, remoteViewCanvas.cursorBoxW - 2, remoteViewCanvas.cursorBoxH - 2);
				}
				// The stylus overlay is drawn in every mode but typing.
				if (remoteViewCanvas.stylusHandler != null && remoteViewCanvas.state != 3) {
					remoteViewCanvas.stylusHandler.draw(g);
				}
				if (remoteViewCanvas.useMenuCommands) {
					super.paint(g);
				}
			}
			catch (Exception ex3) {
				ByteUtil.logError("dp", ex3);
			}
		}
		if (action == 2) {
			this.processKey(x);
		}
		if (action >= 3 && action < 6) {
			// The first pointer event creates the touch handler and saves STYLUS, so later
			// sessions create it in the constructor.
			if (this.stylusHandler == null) {
				this.stylusHandler = new TouchController(this.settings, this);
				this.settings.options.saveBoolean("STYLUS", true);
			}
			// Pointer input is ignored while a selected item waits for run() to activate it.
			if (!this.stylusHandler.itemSelected) {
				this.stylusHandler.handlePointer(action, x, y);
			}
		}
	}
	
	/**
	 * Copies a region of the remote surface into screenBuffer in bands of rowsPerBand rows.
	 * sourceX/sourceY give the view origin and mode is the scale; in mode 2 the target position is
	 * halved and each band row takes two source rows.
	 */
	private void drawRegion(final int x, final int y, final int width, final int height, final int sourceX, final int sourceY, final int mode) {
		try {
			if (this.screenBuffer != null && this.remoteW != 0) {
				if (this.rowBuffer == null) {
					int size = this.viewWidth;
					// The buffer grows by viewWidth + 1 until it holds 2500 ints, and rowsPerBand
					// is how many whole rows fit. For viewWidth 240 that gives 2650 ints and 11
					// rows per band.
					while (size < 2500) {
						size += this.viewWidth + 1;
					}
					this.rowsPerBand = size / this.viewWidth;
					this.rowBuffer = new int[size];
				}
				// The width and height are capped to the remote size so a view larger than the
				// desktop never reads past it.
				int clippedWidth = width;
				if (clippedWidth > this.remoteW) {
					clippedWidth = this.remoteW;
				}
				int clippedHeight = height;
				if (clippedHeight > this.remoteH) {
					clippedHeight = this.remoteH;
				}
				final Graphics graphics = this.screenBuffer.getGraphics();
				int row = 0;
				while (row < clippedHeight) {
					// The last band gets only the rows that remain, so clippedHeight need not be a
					// multiple of rowsPerBand.
					this.readRegion(this.rowBuffer, sourceX + x, sourceY + y + row * ((mode == 2) ? 2 : 1), clippedWidth, (row + this.rowsPerBand <= clippedHeight) ? this.rowsPerBand : (clippedHeight - row), mode);
					graphics.drawRGB(this.rowBuffer, 0, clippedWidth, x / ((mode == 2) ? 2 : 1), y / ((mode == 2) ? 2 : 1) + row, clippedWidth, (row + this.rowsPerBand <= clippedHeight) ? this.rowsPerBand : (clippedHeight - row), false);
					row += this.rowsPerBand;
				}
			}
		}
		catch (Exception ex) {
			ByteUtil.logError("dj", ex);
		}
	}
	
	/**
	 * Painting goes through dispatch so it never overlaps key or command handling.
	 */
	protected final void paint(final Graphics graphics) {
		this.dispatch(1, null, null, graphics, 0, 0);
	}
	
	/**
	 * Builds and shows the screen for a state: 0 this canvas, 1 text box to send, 2 help text, 3
	 * mouse menu, 4 key list, 5 F1 to F12, 6 disconnect confirmation, 7 wait screen while
	 * disconnecting, 8 shortcut list. The command priorities it adds are the values handleCommand
	 * matches.
	 */
	private void showScreen(final int screenState) {
		try {
			if (screenState == 0) {
				this.currentScreen = this;
				((Canvas)this).repaint();
			}
			if (screenState == 1) {
				// The text box holds up to 1024 characters with no input constraint and starts
				// with the last text sent.
				this.currentScreen = new TextBox(GooerController.strings.get(GooerController.sendKey), this.inputText, 1024, 0);
				ByteUtil.addCommand(this.currentScreen, GooerController.emptyKey, 8, 2);
				ByteUtil.addCommand(this.currentScreen, GooerController.backKey, 2, 10);
				ByteUtil.addCommand(this.currentScreen, GooerController.insertKeyKey, 8, 20);
				ByteUtil.addCommand(this.currentScreen, "InsertSC", 8, 30);
				ByteUtil.addCommand(this.currentScreen, GooerController.clearKey, 8, 40);
			}
			if (screenState == 2) {
				final Form form = new Form(GooerController.strings.get(GooerController.helpKey));
				final String logName = "d";
				String logText;
				// The form shows the text stored under "d" with carriage returns removed; when
				// that is empty the form is blank.
				if ((logText = ByteUtil.readText("d")).length() > 0) {
					logText = ByteUtil.replace(logText, "\r", "");
					form.append(new StringItem("", logText));
				}
				this.currentScreen = form;
				ByteUtil.addCommand(this.currentScreen, GooerController.backKey, 2, 10);
			}
			if (screenState == 3) {
				// In menu-command mode the canvas commands are replaced by mouse entries with
				// priorities 100 to 103 and Back at 104. It returns before screenState is set, so
				// these commands still reach the screen 0 branch of handleCommand.
				if (this.useMenuCommands) {
					this.processKey(53);
					this.clearCommands();
					for (int i = 0; i < 4; ++i) {
						this.addMenuCommand(this, GooerController.strings.get(new StringBuffer().append("M").append(i).toString()), 8, 100 + i);
					}
					this.addMenuCommand(this, GooerController.backKey, 4, 104);
					return;
				}
				else {
					final List mouseMenu = new List(GooerController.strings.get(GooerController.mouseKey), 3);
					for (int j = 0; j < 4; ++j) {
						mouseMenu.append(GooerController.strings.get(new StringBuffer().append("M").append(j).toString()), (Image)null);
					}
					this.currentScreen = mouseMenu;
					ByteUtil.addCommand(this.currentScreen, GooerController.cancelKey, 3, 10);
				}
			}
			if (screenState == 4) {
				final List keyList = new List(GooerController.strings.get(GooerController.keysKey), 3);
				// Entry 0 of keyNames is left out of the list, which is why handleCommand adds one
				// to the index.
				for (int k = 1; k < this.keyMap.keyNames.length; ++k) {
					keyList.append(this.keyMap.keyNames[k], (Image)null);
				}
				this.currentScreen = keyList;
				ByteUtil.addCommand(this.currentScreen, GooerController.cancelKey, 3, 10);
			}
			if (screenState == 5) {
				final List functionKeyList = new List(GooerController.strings.get(GooerController.keysKey), 3);
				for (int l = 1; l < 13; ++l) {
					functionKeyList.append(new StringBuffer().append("F ").append(l).toString(), (Image)null);
				}
				this.currentScreen = functionKeyList;
				ByteUtil.addCommand(this.currentScreen, GooerController.cancelKey, 3, 10);
			}
			if (screenState == 6) {
				final Form confirmForm;
				(confirmForm = new Form(GooerController.strings.get("SessNotClose"))).append(new StringItem("", GooerController.strings.get("DisWinSes")));
				this.currentScreen = confirmForm;
				ByteUtil.addCommand(this.currentScreen, GooerController.yesKey, 4, 6);
				ByteUtil.addCommand(this.currentScreen, GooerController.cancelKey, 3, 10);
			}
			if (screenState == 7) {
				final Form waitForm;
				(waitForm = new Form(GooerController.strings.get(GooerController.disconnectKey))).append(new StringItem("", GooerController.strings.get(GooerController.pleaseWaitKey)));
				this.currentScreen = waitForm;
				// Setting finished stops the render loop and makes handleCommand ignore commands;
				// the new thread sees the flag in run() and disconnects.
				this.finished = true;
				try {
					new Thread(this).start();
				}
				catch (Exception ex) {}
			}
			if (screenState == 8) {
				final List shortcutList = new List(GooerController.strings.get("SendSC"), 3);
				this.currentScreen = shortcutList;
				// Only the even entries, the labels, are listed; list index i matches sequence 2i
				// + 1.
				for (int i = 0; i < this.shortcutNames.length; i += 2) {
					shortcutList.append(this.shortcutNames[i], (Image)null);
				}
				ByteUtil.addCommand(this.currentScreen, GooerController.backKey, 2, 9);
			}
			// On showing the canvas while trialTimeoutMs is above 255, an unregistered state sets
			// it to 0, and expiryMs becomes (seconds × 3 + 4 × the low four bits of the clock) in
			// milliseconds. For example, 75304 gives 225 s plus 0 to 60 s.
			if (screenState == 0 && this.trialTimeoutMs > 255) {
				final byte[] array = {114};
				new String(array);
				if (!GooerController.registered) {
					this.trialTimeoutMs = 0;
				}
				this.expiryMs = (this.expiryMs / 1000 * 3 + (((byte)(int)System.currentTimeMillis() & 0xF) << 2)) * 1000;
			}
			// screenState changes only when a screen was built, and the listener is set after
			// showing it so its commands come here.
			if (this.currentScreen != null) {
				this.screenState = screenState;
				DisplayManager.showScreen(this.currentScreen);
				this.currentScreen.setCommandListener(this);
			}
		}
		catch (Exception ex2) {
			ByteUtil.logError(new StringBuffer().append("db").append(screenState).toString(), ex2);
		}
	}
	
	public final void commandAction(final Command command, final Displayable displayable) {
		this.dispatch(0, command, displayable, null, 0, 0);
	}
	
	/**
	 * screenState is read once on entry because handlers call showScreen, which changes the field;
	 * every later test uses the local copy so only the branch for the screen that raised the
	 * command runs. selected is the list index, or -1 for other screens or an empty list.
	 */
	private void handleCommand(final Command command, final Displayable displayable) {
		final int screenState = this.screenState;
		if (this.finished) {
			return;
		}
		int selected = -1;
		if (displayable instanceof List && ((List)displayable).size() > 0) {
			selected = ((List)displayable).getSelectedIndex();
		}
		final int priority = command.getPriority();
		// The controller may consume the command as an exit first.
		if (this.settings.handleExitKey(priority, this)) {
			return;
		}
		try {
			if (screenState == 0) {
				// In typing mode any command leaves typing; priority 4 also sets state -2.
				if (this.state == 3) {
					this.closeTextInput();
					if (priority == 4) {
						this.state = -2;
					}
					this.updateCommands();
					return;
				}
				// Outside pointer mode, priority 4 sends key 1, which in processKey only switches
				// back to pointer mode.
				if (priority == 4) {
					if (this.state != 0) {
						this.sendKey(49);
					}
					else {
						this.showScreen(3);
					}
				}
				// Priorities 8, 9, 10, 13 and 14 are forwarded as keys 8, 9, 0, 4 and * so
				// commands and keypad behave alike.
				if (priority == 8) {
					this.sendKey(56);
				}
				if (priority == 9) {
					this.sendKey(57);
				}
				if (priority == 10) {
					this.sendKey(48);
				}
				if (priority == 13) {
					this.sendKey(52);
				}
				if (priority == 14) {
					this.sendKey(42);
				}
				// Typing mode keeps the state it interrupted so closeTextInput can restore it.
				if (priority == 15) {
					this.previousState = this.state;
					this.state = 3;
					this.updateCommands();
					((Canvas)this).repaint();
					return;
				}
				// Once RdpConnection.sessionInfoReceived is set, disconnecting asks for
				// confirmation first; before that it starts at once.
				if (priority == 20) {
					if (RdpConnection.sessionInfoReceived) {
						this.showScreen(6);
					}
					else {
						this.showScreen(7);
					}
				}
				if (priority == 40) {
					this.showScreen(2);
				}
				// Mouse entries from menu-command mode map to keys 1, 2, 3 and 6; Back (104) goes
				// through processKey as key 5.
				if (priority == 100) {
					this.sendKey(49);
				}
				if (priority == 101) {
					this.sendKey(50);
				}
				if (priority == 102) {
					this.sendKey(51);
				}
				if (priority == 103) {
					this.sendKey(54);
				}
				if (priority == 104) {
					this.processKey(53);
				}
			}
			if (screenState == 1) {
				// Priority 2 sends the text as typed and returns to the canvas, even when the text
				// is empty.
				if (priority == 2) {
					this.inputText = ((TextBox)displayable).getString();
					if (this.inputText.length() > 0) {
						this.sendText(this.inputText, true);
					}
					this.showScreen(0);
				}
				if (priority == 10) {
					this.showScreen(0);
				}
				if (priority == 20) {
					this.inputText = ((TextBox)displayable).getString();
					// A caret at 0 or below counts as the end of the text, and later insertions go
					// there.
					this.caretPos = ((TextBox)displayable).getCaretPosition();
					if (this.caretPos <= 0) {
						this.caretPos = this.inputText.length();
					}
					// keyMode 1 makes the key list insert tokens into the text instead of sending
					// keys.
					this.keyMode = 1;
					this.showScreen(4);
				}
				if (priority == 30) {
					this.inputText = ((TextBox)displayable).getString();
					this.caretPos = ((TextBox)displayable).getCaretPosition();
					if (this.caretPos <= 0) {
						this.caretPos = this.inputText.length();
					}
					this.sendShortcut = true;
					this.showScreen(8);
				}
				if (priority == 40) {
					((TextBox)displayable).setString("");
					this.inputText = "";
					this.caretPos = 0;
				}
			}
			if (screenState == 2) {
				this.showScreen(0);
			}
			// Entries 0 to 3 send keys 1, 2, 3 and 6; Cancel (priority 10) sends nothing, and both
			// return to the canvas.
			if (screenState == 3) {
				if (this.useMenuCommands) {
					selected = priority - 1;
				}
				if (priority != 10) {
					if (selected == 0) {
						this.sendKey(49);
					}
					if (selected == 1) {
						this.sendKey(50);
					}
					if (selected == 2) {
						this.sendKey(51);
					}
					if (selected == 3) {
						this.sendKey(54);
					}
				}
				this.showScreen(0);
			}
			if (screenState == 4) {
				// The list omits keyMap entry 0, so the index is advanced by one before it is used
				// with keyCodes and keyNames. Code -1 opens the F-key list, -2 sends keyMap.nullChars, and
				// -3 sends the Windows key.
				if (priority != 10 && ++selected >= 0 && selected < this.keyMap.keyCodes.length) {
					short code;
					if ((code = this.keyMap.keyCodes[selected]) == -1) {
						this.showScreen(5);
						return;
					}
					// While the list stays shown, keyMode 0 sends the key at once and keyMode 1
					// inserts "#Name" at the caret and moves the caret past it, so several keys
					// can be added before Cancel.
					if (this.keyMode == 0) {
						String s;
						if (code == -2) {
							s = new String(this.keyMap.nullChars);
						}
						else if (code == -3) {
							s = "#Win";
						}
						else {
							final char[] array;
							(array = new char[1])[0] = (char)this.keyMap.keyCodes[selected];
							s = new String(array);
						}
						this.sendText(s, false);
					}
					else {
						final String token = new StringBuffer().append("#").append(this.keyMap.keyNames[selected]).toString();
						if (this.caretPos >= 0 && this.caretPos < this.inputText.length()) {
							this.inputText = new StringBuffer().append(this.inputText.substring(0, this.caretPos)).append(token).append(this.inputText.substring(this.caretPos)).toString();
						}
						else {
							this.inputText = new StringBuffer().append(this.inputText).append(token).toString();
						}
						this.caretPos += token.length();
					}
				}
				else if (this.keyMode == 0) {
					this.showScreen(0);
				}
				else {
					this.showScreen(1);
				}
			}
			if (screenState == 5) {
				// F-keys are sent as characters 202 to 213 in keyMode 0, or inserted as
				// zero-padded tokens; choice 8 gives "#F09". Either way the list closes.
				if (priority != 10 && selected >= 0 && selected < 12) {
					if (this.keyMode == 0) {
						this.sendText(new String(new char[] {(char)(selected + 202)}), false);
					}
					else {
						final String keyName = new StringBuffer().append("F").append((selected + 1 < 10) ? "0" : "").append(selected + 1).toString();
						final String token = new StringBuffer().append("#").append(keyName).toString();
						if (this.caretPos >= 0 && this.caretPos < this.inputText.length()) {
							this.inputText = new StringBuffer().append(this.inputText.substring(0, this.caretPos)).append(token).append(this.inputText.substring(this.caretPos)).toString();
						}
						else {
							this.inputText = new StringBuffer().append(this.inputText).append(token).toString();
						}
					}
				}
				if (this.keyMode == 0) {
					this.showScreen(0);
				}
				else {
					this.showScreen(1);
				}
			}
			if (screenState == 6) {
				// Priority 6 (Yes) disconnects, and 10 returns to the canvas.
				if (priority == 6) {
					this.showScreen(7);
				}
				if (priority == 10) {
					this.showScreen(0);
				}
			}
			if (screenState != 8) {
				return;
			}
			// Priority 9 is Back; other commands pick the sequence after the selected label,
			// inserted at the caret or sent.
			if (priority != 9 && selected >= 0) {
				final String sequence = this.shortcutNames[(selected << 1) + 1];
				if (this.sendShortcut) {
					if (this.caretPos >= 0 && this.caretPos < this.inputText.length()) {
						this.inputText = new StringBuffer().append(this.inputText.substring(0, this.caretPos)).append(sequence).append(this.inputText.substring(this.caretPos)).toString();
					}
					else {
						this.inputText = new StringBuffer().append(this.inputText).append(sequence).toString();
					}
				}
				else {
					this.sendText(sequence, false);
				}
			}
			if (!this.sendShortcut) {
				this.showScreen(0);
			}
			else {
				this.showScreen(1);
			}
		}
		catch (Exception ex) {
			ByteUtil.logError(new StringBuffer().append("dc").append(screenState).append(":").append(priority).toString(), ex);
		}
	}
	
	/**
	 * Returns the rectangle that updateDirtyRect reports, used by run() as left, top, right,
	 * bottom; it returns null when there is no surface or the call fails. Once frameDelayMs is 0
	 * it also removes the Send command.
	 */
	private int[] fetchFrame() {
		try {
			if (RdpConnection.surface == null) {
				return null;
			}
			if (this.frameDelayMs == 0 && this.sendCommand != null) {
				this.removeMenuCommand(this.sendCommand);
				this.sendCommand = null;
			}
			return RdpConnection.surface.updateDirtyRect(false, 0, 0, 0, 0);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Picks the surface read for the rotation and mode: mode 1 full size, 0 fitted to the view,
	 * any other value halved. It returns false when there is no surface or buffer, or the read
	 * throws.
	 */
	private boolean readRegion(final int[] array, final int x, final int y, final int width, final int height, final int mode) {
		if (RdpConnection.surface == null || RdpConnection.surface.buffer == null) {
			return false;
		}
		try {
			if (this.rotation == 0) {
				if (mode == 1) {
					return RdpConnection.surface.buffer.readFull(array, x, y, width, height);
				}
				if (mode == 0) {
					return RdpConnection.surface.buffer.readFitted(array, x, y, width, height);
				}
				return RdpConnection.surface.buffer.readHalved(array, x, y, width, height);
			}
			else if (this.rotation == 1) {
				if (mode == 1) {
					return RdpConnection.surface.buffer.readFullTurnedRight(array, x, y, width, height);
				}
				if (mode == 0) {
					return RdpConnection.surface.buffer.readFittedTurnedRight(array, x, y, width, height);
				}
				return RdpConnection.surface.buffer.readHalvedTurnedRight(array, x, y, width, height);
			}
			else {
				if (mode == 1) {
					return RdpConnection.surface.buffer.readFullTurnedLeft(array, x, y, width, height);
				}
				if (mode == 0) {
					return RdpConnection.surface.buffer.readFittedTurnedLeft(array, x, y, width, height);
				}
				return RdpConnection.surface.buffer.readHalvedTurnedLeft(array, x, y, width, height);
			}
		}
		catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Returns the pointer image: the cached one when the surface reports no change, otherwise a
	 * rotated copy of the new one with its hotspot moved to match. A null image from the surface
	 * yields null, and paint then draws no pointer.
	 */
	private Image updateFrame() {
		if (RdpConnection.surface == null) {
			return null;
		}
		if (!RdpConnection.surface.pointerChanged) {
			return this.cachedImage;
		}
		try {
			final ImageFrame imageData = RdpConnection.surface.takeCursor();
			// The first pointer image enables event queuing.
			this.eventsEnabled = true;
			if (imageData == null || imageData.image == null) {
				return null;
			}
			Image image = imageData.image;
			this.hotX = imageData.offsetX;
			this.hotY = imageData.offsetY;
			// For rotation 1 the hotspot becomes (width − old y, old x); a 32-px-wide image with
			// hotspot (3, 5) gives (27, 3).
			if (this.rotation == 1) {
				image = Image.createImage(imageData.image, 0, 0, imageData.image.getWidth(), imageData.image.getHeight(), 5);
				final int oldHotY = this.hotY;
				this.hotY = this.hotX;
				this.hotX = imageData.image.getWidth() - oldHotY;
			}
			if (this.rotation == 2) {
				image = Image.createImage(imageData.image, 0, 0, imageData.image.getWidth(), imageData.image.getHeight(), 6);
				final int oldHotX = this.hotX;
				this.hotX = this.hotY;
				this.hotY = imageData.image.getHeight() - oldHotX;
			}
			this.imageW = imageData.image.getWidth();
			this.imageH = imageData.image.getHeight();
			// In pointer mode the current position is sent again as a move.
			if (this.state == 0) {
				this.updatePointer(-1);
				this.queueEvent(new Hotspot(32769, 2048, this.pointerX, this.pointerY));
			}
			((Canvas)this).repaint();
			return image;
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	protected final void keyPressed(final int keyCode) {
		this.dispatch(2, null, null, null, keyCode, 0);
	}
	
	/**
	 * keyMap.encode turns the text into pairs of modifier flag and key code; a null result sends
	 * nothing. typed is passed to encode as is.
	 */
	private void sendText(final String text, final boolean typed) {
		final short[] codes;
		if ((codes = this.keyMap.encode(text, typed)) == null) {
			return;
		}
		// Pairs of (modifier flag, key code)
		for (int i = 0; i < codes.length - 1; i += 2) {
			// Each pair becomes one type-4 event, with flags 49152 when the first value is
			// positive and 0 otherwise; a trailing unpaired value is skipped.
			this.queueEvent(new Hotspot(4, codes[i] > 0 ? 49152 : 0, codes[i + 1], 0));
		}
	}
	
	private void sendKey(final int keyCode) {
		// keyState 1 skips the menu and typing handling in processKey, so the code acts as a raw
		// mouse or zoom key.
		this.keyState = 1;
		this.processKey(keyCode);
	}
	
	/**
	 * Releasing key code 8 ends the mirrored direction mapping.
	 */
	protected final void keyReleased(final int keyCode) {
		if (keyCode == 8) {
			this.mirrored = false;
		}
	}
	
	/**
	 * Main key handler. In order it handles key 8, drops keys while a redraw is pending, maps
	 * platform keys, then handles the # menu bar, typing mode, MenuCanvas commands and the soft
	 * key. After that come click, zoom and mode keys, direction moves with speed-up, the pointer
	 * repaint, and the expiry check.
	 */
	protected final void processKey(int key) {
		if (key == 8) {
			this.mirrored = true;
			return;
		}
		// Keys are dropped until run() has applied the last scroll or zoom, so srcX and srcY are
		// not overwritten before they are committed.
		if (this.needsUpdate) {
			return;
		}
		// With platformType 1, -8 and -50 are sent as Backspace and Enter unless they are also the
		// soft or back key.
		if (GooerController.platformType == 1 && key != this.rightSoftKey && key != this.backKey2) {
			if (key == -8) {
				this.sendText("#Backspace", false);
				return;
			}
			if (key == -50) {
				this.sendText("#Enter", false);
				return;
			}
		}
		if (this.keyState == 0) {
			// # opens or closes the menu bar unless the MenuCanvas menu is open. Opening drops
			// "Direct OFF" outside typing and "Direct ON" in typing, so the first item always
			// switches typing mode.
			if (key == 35 && !super.open) {
				if (!this.keypadMenuOpen) {
					this.menuItems = new Vector();
					for (int i = 0; i < this.menuLabels.length; ++i) {
						this.menuItems.addElement(this.menuLabels[i]);
					}
					if (this.state == 3) {
						this.menuItems.removeElementAt(0);
					}
					else {
						this.menuItems.removeElementAt(1);
					}
					this.menuIndex = 0;
					this.menuOffset = 0;
					this.menuLastAction = 0;
					this.menuPage = 0;
					this.keypadMenuOpen = true;
					this.menuOpenTime = System.currentTimeMillis();
				}
				else {
					this.pendingText = "";
					this.menuPage = 0;
					this.menuLastAction = 0;
					this.keypadMenuOpen = false;
					this.pendingText = "";
					this.menuItems = null;
				}
				((Canvas)this).repaint();
				return;
			}
			if (this.keypadMenuOpen) {
				this.menuOpenTime = System.currentTimeMillis();
				// Back closes the bar by acting as a second # press.
				if (key == this.backKey2) {
					this.processKey(35);
					return;
				}
				// Key 5, 10 or the right soft key picks the selected item, wrapping offset +
				// index.
				if (key == 53 || key == 10 || key == this.rightSoftKey) {
					int index = this.menuOffset + this.menuIndex;
					if (index >= this.menuItems.size()) {
						index -= this.menuItems.size();
					}
					final String item = (String)this.menuItems.elementAt(index);
					if (this.menuPage == 0) {
						int actionIndex = 0;
						// Items are matched by reference: page-0 items are the String objects from
						// menuLabels, and equal literals in menuActions are the same interned
						// objects.
						while (actionIndex < this.menuActions.length && this.menuActions[actionIndex] != item) {
							++actionIndex;
						}
						if (actionIndex < this.menuActions.length) {
							switch (actionIndex) {
								case 0: {
									this.previousState = this.state;
									this.state = 3;
									this.updateCommands();
									((Canvas)this).repaint();
									break;
								}
								case 1: {
									this.closeTextInput();
									((Canvas)this).repaint();
									break;
								}
								// The F-key page replaces the items and keeps the bar open.
								case 5: {
									this.menuItems = new Vector();
									for (int i = 0; i < 12; ++i) {
										this.menuItems.addElement(new StringBuffer().append("F ").append(i + 1).toString());
									}
									this.menuIndex = 0;
									this.menuOffset = 0;
									this.menuPage = 1;
									((Canvas)this).repaint();
									return;
								}
								default: {
									// Ctrl, Alt and Shift accumulate in pendingText, each at most
									// once. The next key item then goes out as the modifier chain
									// followed by that item.
									if (this.pendingText.indexOf(new StringBuffer().append("#").append(item).toString()) == -1) {
										this.pendingText = new StringBuffer().append(this.pendingText).append("#").append(item).toString();
										break;
									}
									break;
								}
							}
						}
						else {
							// A plain key item is sent after the modifier chain, so "#Ctrl" with
							// Delete sends "#Ctrl#Delete". Afterwards the bar closes.
							this.sendText(new StringBuffer().append(this.pendingText).append("#").append(item).toString(), false);
							this.pendingText = "";
						}
					}
					if (this.menuPage == 1) {
						// Page 1 numbers F-keys from 1 with zero padding, so the fifth item sends
						// "#F05".
						++index;
						this.sendText(new StringBuffer().append(this.pendingText).append("#F").append((index < 10) ? new StringBuffer().append("0").append(Integer.toString(index)).toString() : Integer.toString(index)).toString(), false);
						this.pendingText = "";
					}
					this.menuPage = 0;
					this.menuLastAction = 0;
					this.keypadMenuOpen = false;
					this.menuItems = null;
					((Canvas)this).repaint();
					return;
				}
				// Other keys move the selection; paint then wraps and scrolls the bar to keep it
				// visible.
				int gameAction;
				try {
					gameAction = this.mapKeyAction(key);
				}
				catch (Exception ex) {
					return;
				}
				try {
					switch (gameAction) {
						case 1: {
							--this.menuIndex;
							break;
						}
						case 2: {
							--this.menuIndex;
							break;
						}
						case 5: {
							++this.menuIndex;
							break;
						}
						case 6: {
							++this.menuIndex;
							break;
						}
					}
					((Canvas)this).repaint();
					return;
				}
				catch (Exception ex2) {
					ByteUtil.logError(new StringBuffer().append("dk").append(key).toString(), ex2);
					return;
				}
			}
			// In typing mode the keys go straight to the remote side with the modifier chain in
			// front, and the chain is then cleared.
			if (this.state == 3) {
				if (this.pendingText.length() > 0) {
					((Canvas)this).repaint();
				}
				if (key == this.backKey2) {
					this.closeTextInput();
					return;
				}
				if (key == this.rightSoftKey) {
					// The right soft key sends byte 10 as Enter.
					this.sendText(new StringBuffer().append(this.pendingText).append(new String(new byte[] {(byte)10})).toString(), false);
					this.pendingText = "";
					return;
				}
				// Character key codes from 9 to 255 are sent as that character; 8 is consumed
				// earlier.
				if (key > 7 && key < 256) {
					final String typed = new String(new byte[] {(byte)key});
					this.typingDirect = false;
					this.sendText(new StringBuffer().append(this.pendingText).append(typed).toString(), false);
					this.pendingText = "";
					return;
				}
				// Codes that GooerController.mapKeyCode does not map fall back to mapKeyAction,
				// and only the four directions are sent.
				int direction = GooerController.mapKeyCode(key);
				try {
					if (direction == 0) {
						direction = this.mapKeyAction(key);
					}
				}
				catch (Exception ex3) {
					return;
				}
				String keyName = "#";
				switch (direction) {
					case 1: {
						keyName = new StringBuffer().append(keyName).append("Up").toString();
						break;
					}
					case 2: {
						keyName = new StringBuffer().append(keyName).append("Left").toString();
						break;
					}
					case 5: {
						keyName = new StringBuffer().append(keyName).append("Right").toString();
						break;
					}
					case 6: {
						keyName = new StringBuffer().append(keyName).append("Down").toString();
						break;
					}
				}
				if (keyName.length() > 1) {
					this.sendText(new StringBuffer().append(this.pendingText).append(keyName).toString(), false);
				}
				return;
			}
			else {
				if (this.useMenuCommands) {
					final Command menuCommand;
					// A command picked through the MenuCanvas menu is handled as if chosen
					// normally; while that menu is open, keys go no further.
					if ((menuCommand = super.handleKey(key)) != null) {
						this.handleCommand(menuCommand, this);
						return;
					}
					if (super.open) {
						return;
					}
				}
				// The soft key or code 10 becomes key 1 (click) in pointer mode. In scroll or
				// zoom-box mode it becomes zoom in while that command exists and zoom out
				// otherwise.
				if (this.rightSoftKey != 0 && (this.rightSoftKey == key || key == 10)) {
					if (this.state == 0) {
						key = 49;
					}
					if (this.state == 1 || this.state == 2) {
						if (this.zoomInCommand != null) {
							key = 56;
						}
						else {
							key = 57;
						}
					}
				}
			}
		}
		this.keyState = 0;
		// Outside pointer mode, click keys only switch back to pointer mode with the cursor
		// centred; lastCursorX -1 makes the next move repaint the pointer.
		if (this.state != 0 && (key == 49 || key == 50 || key == 51 || key == 54)) {
			this.lastCursorX = -1;
			this.state = 0;
			this.updateCommands();
			this.cursorX = this.viewWidth / 2;
			this.cursorY = this.viewHeight / 2;
			((Canvas)this).repaint();
			this.updatePointer(-1);
			this.queueEvent(new Hotspot(32769, 2048, this.pointerX, this.pointerY));
			return;
		}
		// The remote position is refreshed so the click events below use the current cursor.
		this.updatePointer(-1);
		int savedCursorX = -1;
		int savedCursorY = -1;
		switch (key) {
			// Zoom in does nothing at 1:1. Otherwise it tries factor 2 (the halved view) when
			// twice the view fits inside fitW and fitH, else factor 1 when the view is smaller
			// than the fit area. The zoom applies at once from a box placed around the cursor, or
			// centred outside pointer mode.
			case 56: {
				this.savedState = this.state;
				if (this.scale == 1) {
					return;
				}
				if (this.state != 2) {
					this.zoomFactor = 3;
					do {
						--this.zoomFactor;
						if ((this.zoomFactor == 2 && this.viewWidth * this.zoomFactor < this.fitW && this.viewHeight * this.zoomFactor < this.fitH) || (this.zoomFactor == 1 && (this.viewWidth * this.zoomFactor < this.fitW || this.viewHeight * this.zoomFactor < this.fitH))) {
							if (this.scale == 0) {
								// At fit level the box covers view × factor remote pixels in
								// shrunk screen pixels. A 240x320 view of 800x600 at factor 1
								// gives 240·240/800 = 72 by 320·320/600 = 170.
								this.cursorBoxW = this.viewWidth * this.viewWidth * this.zoomFactor / this.remoteW;
								this.cursorBoxH = this.viewHeight * this.viewHeight * this.zoomFactor / this.remoteH;
							}
							else {
								this.cursorBoxW = this.viewWidth / 2;
								this.cursorBoxH = this.viewHeight / 2;
							}
							if (this.state != 0) {
								this.cursorX = (this.viewWidth - this.cursorBoxW) / 2;
								this.cursorY = (this.viewHeight - this.cursorBoxH) / 2;
							}
							else {
								savedCursorX = this.cursorX;
								savedCursorY = this.cursorY;
								this.cursorX -= this.cursorBoxW / 2;
								if (this.cursorX < 0) {
									this.cursorX = 0;
								}
								this.cursorY -= this.cursorBoxH / 2;
								if (this.cursorY < 0) {
									this.cursorY = 0;
								}
							}
							this.state = 2;
							this.updateCommands();
						}
					} while (this.zoomFactor > 1 && this.state != 2);
				}
				// The box corner becomes the new remote origin, clamped so view × factor fits.
				// With the cursor at (120, 160) the box corner is (84, 75), giving srcX 84·800/240
				// = 280 and srcY 75·600/320 = 140.
				if (this.state == 2) {
					if (this.scale == 0) {
						this.srcX = this.cursorX * this.remoteW / this.viewWidth;
						this.srcY = this.cursorY * this.remoteH / this.viewHeight;
					}
					else {
						this.srcX = this.viewX + this.cursorX * this.scale;
						this.srcY = this.viewY + this.cursorY * this.scale;
					}
					if (this.srcX + this.viewWidth * this.zoomFactor > this.remoteW) {
						this.srcX = this.remoteW - this.viewWidth * this.zoomFactor;
					}
					if (this.srcY + this.viewHeight * this.zoomFactor > this.remoteH) {
						this.srcY = this.remoteH - this.viewHeight * this.zoomFactor;
					}
					final int newZoom = this.zoomFactor++;
					this.zoomLevel = newZoom;
					if (savedCursorX == -1) {
						this.cursorX = this.viewWidth / 2;
						this.cursorY = this.viewHeight / 2;
					}
					else {
						this.cursorX = savedCursorX;
						this.cursorY = savedCursorY;
					}
					this.state = this.savedState;
					this.zoomFactor = 3;
					// needsUpdate hands the new origin and zoomLevel to run(), which redraws and
					// commits them.
					this.needsUpdate = true;
					((Canvas)this).repaint();
					// At 1:1 there is no further zoom in, and zoom out becomes available.
					if (this.zoomLevel == 1 && this.zoomInCommand != null) {
						this.removeMenuCommand(this.zoomInCommand);
						this.zoomInCommand = null;
					}
					if (this.zoomOutCommand == null) {
						this.zoomOutCommand = this.addMenuCommand(this, GooerController.zoomOutKey, 8, 9);
					}
					this.updateCommands();
					break;
				}
				break;
			}
			case 57: {
				this.savedState = this.state;
				this.zoomLevel = this.scale;
				// From 1:1, when the desktop is at least twice the view, zoom out goes to level 2
				// centred on the old view centre: the new left edge is viewX − viewWidth/2,
				// clamped.
				if (this.scale == 1 && this.viewWidth << 1 < this.remoteW && this.viewHeight << 1 < this.remoteH) {
					this.srcX = this.viewX - this.viewWidth / 2;
					this.srcY = this.viewY - this.viewHeight / 2;
					this.zoomLevel = 2;
					if (this.srcX + (this.viewWidth << 1) > this.remoteW) {
						this.srcX = this.remoteW - (this.viewWidth << 1);
					}
					if (this.srcY + (this.viewHeight << 1) > this.remoteH) {
						this.srcY = this.remoteH - (this.viewHeight << 1);
					}
				}
				// Otherwise zoom out goes to the whole desktop at level 0 with origin 0,0; when
				// the desktop fits the view, nothing changes.
				if (this.zoomLevel == this.scale && (this.viewWidth < this.remoteW || this.viewHeight < this.remoteH)) {
					this.srcY = (this.srcX = 0);
					this.zoomLevel = 0;
				}
				if (this.zoomLevel != this.scale) {
					if (this.srcX < 0) {
						this.srcX = 0;
					}
					if (this.srcY < 0) {
						this.srcY = 0;
					}
					if (this.state != 0) {
						this.cursorX = this.viewWidth / 2;
						this.cursorY = this.viewHeight / 2;
					}
					this.state = this.savedState;
					this.updateCommands();
					this.needsUpdate = true;
					((Canvas)this).repaint();
					// At fit level scroll mode is left and Zoom out removed; Zoom in is added back
					// if missing.
					if (this.zoomLevel == 0) {
						if (this.state == 1) {
							this.state = 0;
						}
						this.updateCommands();
						if (this.zoomOutCommand != null) {
							this.removeMenuCommand(this.zoomOutCommand);
							this.zoomOutCommand = null;
						}
						this.updateCommands();
					}
					if (this.zoomInCommand == null) {
						this.zoomInCommand = this.addMenuCommand(this, GooerController.zoomInKey, 8, 8);
						break;
					}
					break;
				}
				break;
			}
			case 42: {
				// * toggles scroll mode, except at fit level or when there is no left command.
				if (this.scale == 0 || this.leftCommand == null) {
					return;
				}
				if (this.state == 0) {
					this.state = 1;
					this.updateCommands();
				}
				else {
					this.state = 0;
				}
				this.updateCommands();
				((Canvas)this).repaint();
				break;
			}
			case 48: {
				if (this.sendCommand != null) {
					this.showScreen(1);
					break;
				}
				break;
			}
			case 49: {
				this.toggleState = false;
				// Key 1 sends a 36864 then 4096 click at the pointer and clears the hold started
				// by key 6.
				this.queueEvent(new Hotspot(32769, 36864, this.pointerX, this.pointerY));
				this.queueEvent(new Hotspot(32769, 4096, this.pointerX, this.pointerY));
				break;
			}
			case 50: {
				this.toggleState = false;
				// Key 2 sends a double click wrapped in 1001 and 1002 markers, which run() turns
				// into PosterConnection.batchState values; the 1002 marker comes just before the
				// final release.
				this.queueEvent(new Hotspot(1001, 0, 0, 0));
				this.queueEvent(new Hotspot(32769, 36864, this.pointerX, this.pointerY));
				this.queueEvent(new Hotspot(32769, 4096, this.pointerX, this.pointerY));
				if (this.extraClick) {
					this.queueEvent(new Hotspot(32769, 36864, this.pointerX, this.pointerY));
					this.queueEvent(new Hotspot(32769, 4096, this.pointerX, this.pointerY));
				}
				this.queueEvent(new Hotspot(32769, 36864, this.pointerX, this.pointerY));
				this.queueEvent(new Hotspot(1002, 0, 0, 0));
				this.queueEvent(new Hotspot(32769, 4096, this.pointerX, this.pointerY));
				break;
			}
			case 51: {
				this.toggleState = false;
				// Key 3 sends the 40960 and 8192 pair instead.
				this.queueEvent(new Hotspot(32769, 40960, this.pointerX, this.pointerY));
				this.queueEvent(new Hotspot(32769, 8192, this.pointerX, this.pointerY));
				break;
			}
			case 54: {
				// Key 6 sends 36864 and 4096 on alternate presses, so the pointer can be moved
				// between them.
				if (this.toggleState) {
					this.queueEvent(new Hotspot(32769, 4096, this.pointerX, this.pointerY));
				}
				else {
					this.queueEvent(new Hotspot(32769, 36864, this.pointerX, this.pointerY));
				}
				this.toggleState = !this.toggleState;
				break;
			}
			case 52: {
				// Key 4 opens the shortcut list in send mode, not insertion.
				this.sendShortcut = false;
				this.showScreen(8);
				return;
			}
		}
		// Every key reaches the direction handling; only the four directions change anything.
		int action = GooerController.mapKeyCode(key);
		try {
			if (action == 0) {
				action = ((Canvas)this).getGameAction(key);
			}
		}
		catch (Exception ex4) {
			return;
		}
		if (this.mirrored) {
			switch (action) {
				case 6: {
					action = 5;
					break;
				}
				case 1: {
					action = 2;
					break;
				}
			}
		}
		final long currentTimeMillis = System.currentTimeMillis();
		// Repeated presses of the same direction speed up the cursor
		if (this.lastKeyTime + 500L > currentTimeMillis && this.lastGameAction == action) {
			if (this.moveStep < 33) {
				this.moveStep <<= 1;
			}
		}
		else {
			this.moveStep = 1;
		}
		this.lastKeyTime = currentTimeMillis;
		this.lastGameAction = action;
		// The move starts from the committed origin; a changed srcX or srcY sets needsUpdate
		// below.
		this.srcX = this.viewX;
		this.srcY = this.viewY;
		switch (action) {
			case 1: {
				// In zoom-box mode the box is clamped to the view, and at scale 2 pushing an edge
				// also scrolls.
				if (this.state == 2) {
					this.cursorY -= this.moveStep;
					if (this.cursorY < 0) {
						this.cursorY = 0;
						if (this.scale == 2) {
							this.srcY -= this.viewHeight / 4 * this.scale;
							if (this.srcY < 0) {
								this.srcY = 0;
							}
						}
					}
					((Canvas)this).repaint();
				}
				// In pointer mode, going past the top at fit level clamps. At other scales it
				// scrolls up a quarter view (viewHeight/4 × scale remote px) and puts the cursor
				// on the old top edge: view 320 at scale 1 from viewY 400 gives srcY 320 and
				// cursorY 80.
				if (this.state == 0) {
					this.cursorY -= this.moveStep;
					if (this.cursorY < 0) {
						if (this.scale == 0) {
							this.cursorY = 0;
						}
						else {
							this.srcY -= this.viewHeight / 4 * this.scale;
							if (this.srcY < 0) {
								this.srcY = 0;
							}
							this.cursorY = (this.viewY - this.srcY) / this.scale;
						}
					}
				}
				// In scroll mode the key only scrolls the view.
				if (this.state == 1) {
					this.srcY -= this.viewHeight / 4 * this.scale;
					if (this.srcY < 0) {
						this.srcY = 0;
						break;
					}
					break;
				}
				else {
					break;
				}
			}
			case 2: {
				if (this.state == 2) {
					this.cursorX -= this.moveStep;
					if (this.cursorX < 0) {
						this.cursorX = 0;
						if (this.scale == 2) {
							this.srcX -= this.viewWidth / 4 * this.scale;
							if (this.srcX < 0) {
								this.srcX = 0;
							}
						}
					}
					((Canvas)this).repaint();
				}
				if (this.state == 0) {
					this.cursorX -= this.moveStep;
					if (this.cursorX < 0) {
						if (this.scale == 0) {
							this.cursorX = 0;
						}
						else {
							this.srcX -= this.viewWidth / 4 * this.scale;
							if (this.srcX < 0) {
								this.srcX = 0;
							}
							this.cursorX = (this.viewX - this.srcX) / this.scale;
						}
					}
				}
				if (this.state == 1) {
					this.srcX -= this.viewWidth / 4 * this.scale;
					if (this.srcX < 0) {
						this.srcX = 0;
						break;
					}
					break;
				}
				else {
					break;
				}
			}
			case 5: {
				if (this.state == 2) {
					this.cursorX += this.moveStep;
					if (this.cursorX + this.cursorBoxW >= this.viewWidth) {
						this.cursorX = this.viewWidth - this.cursorBoxW;
						if (this.scale == 2) {
							this.srcX += this.viewWidth / 4 * this.scale;
							if (this.srcX + this.viewWidth * this.scale > this.remoteW) {
								this.srcX = this.remoteW - this.viewWidth * this.scale;
							}
						}
					}
					((Canvas)this).repaint();
				}
				// Past the right edge the view scrolls a quarter width and the cursor moves back
				// by the same amount: viewWidth 240 at scale 1 from viewX 0 gives srcX 60 and
				// cursorX 180, the old right edge.
				if (this.state == 0) {
					this.cursorX += this.moveStep;
					if (this.cursorX >= this.viewWidth) {
						if (this.scale == 0) {
							this.cursorX = this.viewWidth - 1;
						}
						else {
							this.cursorX = this.viewWidth;
							this.srcX += this.viewWidth / 4 * this.scale;
							if (this.srcX + this.viewWidth * this.scale > this.remoteW) {
								this.srcX = this.remoteW - this.viewWidth * this.scale;
							}
							this.cursorX -= (this.srcX - this.viewX) / this.scale;
						}
					}
				}
				if (this.state == 1) {
					this.srcX += this.viewWidth / 4 * this.scale;
					if (this.srcX + this.viewWidth * this.scale > this.remoteW) {
						this.srcX = this.remoteW - this.viewWidth * this.scale;
						break;
					}
					break;
				}
				else {
					break;
				}
			}
			case 6: {
				if (this.state == 2) {
					this.cursorY += this.moveStep;
					if (this.cursorY + this.cursorBoxH >= this.viewHeight) {
						this.cursorY = this.viewHeight - this.cursorBoxH;
						if (this.scale == 2) {
							this.srcY += this.viewHeight / 4 * this.scale;
							if (this.srcY + this.viewHeight * this.scale > this.remoteH) {
								this.srcY = this.remoteH - this.viewHeight * this.scale;
							}
						}
					}
					((Canvas)this).repaint();
				}
				if (this.state == 0) {
					this.cursorY += this.moveStep;
					if (this.cursorY >= this.viewHeight) {
						if (this.scale == 0) {
							this.cursorY = this.viewHeight - 1;
						}
						else {
							this.cursorY = this.viewHeight;
							this.srcY += this.viewHeight / 4 * this.scale;
							if (this.srcY + this.viewHeight * this.scale > this.remoteH) {
								this.srcY = this.remoteH - this.viewHeight * this.scale;
							}
							this.cursorY -= (this.srcY - this.viewY) / this.scale;
						}
					}
				}
				if (this.state == 1) {
					this.srcY += this.viewHeight / 4 * this.scale;
					if (this.srcY + this.viewHeight * this.scale > this.remoteH) {
						this.srcY = this.remoteH - this.viewHeight * this.scale;
						break;
					}
					break;
				}
				else {
					break;
				}
			}
		}
		if (this.viewX != this.srcX || this.viewY != this.srcY) {
			this.needsUpdate = true;
		}
		// In pointer mode only a moved cursor triggers a repaint and a new remote position.
		if (this.state == 0 && (this.lastCursorX != this.cursorX || this.lastCursorY != this.cursorY)) {
			// Repaint the area under the old and the new cursor image
			int oldX = this.lastCursorX - this.hotX;
			int oldY = this.lastCursorY - this.hotY;
			int oldW;
			// Both rectangles are clipped to the canvas so only the pointer area is repainted.
			if ((oldW = this.imageW) + oldX > this.canvasW) {
				oldW = this.canvasW - oldX;
			}
			int oldH;
			if ((oldH = this.imageH) + oldY > this.canvasH) {
				oldH = this.canvasH - oldY;
			}
			if (oldX < 0) {
				oldW += oldX;
				oldX = 0;
			}
			if (oldY < 0) {
				oldH += oldY;
				oldY = 0;
			}
			((Canvas)this).repaint(oldX, oldY, oldW, oldH);
			final int newX = this.cursorX - this.hotX;
			final int newY = this.cursorY - this.hotY;
			int newW;
			if ((newW = this.imageW) + newX > this.canvasW) {
				newW = this.canvasW - newX;
			}
			int newH;
			if ((newH = this.imageH) + newY > this.canvasH) {
				newH = this.canvasH - newY;
			}
			int newLeft = 0;
			int newTop = 0;
			if (newX < 0) {
				newW += newX;
			}
			else {
				newLeft = newX;
			}
			if (newY < 0) {
				newH += newY;
			}
			else {
				newTop = newY;
			}
			((Canvas)this).repaint(newLeft, newTop, newW, newH);
			this.updatePointer(-1);
			this.queueEvent(new Hotspot(32769, 2048, this.pointerX, this.pointerY));
			// The drawn position is kept so the next move knows which area to clear.
			this.lastCursorX = this.cursorX;
			this.lastCursorY = this.cursorY;
		}
		// Once expiryMs has passed since the first frame with trialTimeoutMs at 0, frameDelayMs
		// becomes 0. The overlay image is loaded, with its size swapped when rotated, for run() to
		// draw over the view; if it fails to load, finished is set and the render loop stops.
		if (this.lastFrameTime + this.expiryMs < currentTimeMillis && this.frameDelayMs != 0 && this.trialTimeoutMs == 0) {
			this.frameDelayMs = 0;
			if ((this.overlayImage = ByteUtil.loadImage(1, this.rotation)) != null) {
				this.overlayW = ((Image)this.overlayImage).getWidth();
				this.overlayH = ((Image)this.overlayImage).getHeight();
				if (this.rotation != 0) {
					final int swap = this.overlayH;
					this.overlayH = this.overlayW;
					this.overlayW = swap;
				}
			}
			else {
				this.finished = true;
			}
			((Canvas)this).repaint();
		}
	}
	
	/**
	 * Held keys repeat as presses, so they get the direction speed-up.
	 */
	protected final void keyRepeated(final int keyCode) {
		this.keyPressed(keyCode);
	}
	
	/**
	 * Started with finished already set, from showScreen(7), it only disconnects. Otherwise it
	 * loops every 250 ms until finished is set or the session is closing: it redraws, refreshes
	 * the pointer image, sends queued events, closes an idle menu bar and drives stylus timing.
	 */
	public final void run() {
		if (this.finished) {
			RdpConnection.disconnect();
			return;
		}
		int sequence = 0;
		try {
			while (!this.finished && (this.session == null || !this.session.closing)) {
				try {
					// Redraws happen at most once a second unless a scroll or zoom is pending, and
					// only when the surface is dirty or one is pending.
					if (this.frameReady && (this.lastUpdateTime + 1000L < System.currentTimeMillis() || this.needsUpdate)) {
						if (RdpConnection.surface.dirty || this.needsUpdate) {
							final RemoteViewCanvas remoteViewCanvas = this;
							if (remoteViewCanvas.scale >= 0) {
								try {
									// On a full redraw the returned rectangle is not used, since
									// the whole view is drawn.
									final int[] dirtyRect = remoteViewCanvas.fetchFrame();
									if (remoteViewCanvas.needsUpdate) {
										// At levels 1 and 2 the origin is rounded down to even,
										// 281 to 280, so it matches the even left and top used for
										// scale-2 partial updates.
										if (remoteViewCanvas.zoomLevel != 0) {
											remoteViewCanvas.srcX /= 2;
											remoteViewCanvas.srcX <<= 1;
											remoteViewCanvas.srcY /= 2;
											remoteViewCanvas.srcY <<= 1;
										}
										remoteViewCanvas.drawRegion(0, 0, remoteViewCanvas.viewWidth, remoteViewCanvas.viewHeight, remoteViewCanvas.srcX, remoteViewCanvas.srcY, remoteViewCanvas.zoomLevel);
										// The origin and scale are committed only after drawing,
										// while processKey is still blocked by needsUpdate.
										remoteViewCanvas.viewX = remoteViewCanvas.srcX;
										remoteViewCanvas.viewY = remoteViewCanvas.srcY;
										remoteViewCanvas.scale = remoteViewCanvas.zoomLevel;
										remoteViewCanvas.updateCommands();
										// fitW and fitH become the remote area covered at the new
										// scale, which zoom-in uses to choose the next factor.
										if (remoteViewCanvas.scale == 0) {
											remoteViewCanvas.fitW = remoteViewCanvas.remoteW;
											remoteViewCanvas.fitH = remoteViewCanvas.remoteH;
										}
										else {
											remoteViewCanvas.fitW = remoteViewCanvas.viewWidth * remoteViewCanvas.scale;
											remoteViewCanvas.fitH = remoteViewCanvas.viewHeight * remoteViewCanvas.scale;
										}
										remoteViewCanvas.needsUpdate = false;
										((Canvas)remoteViewCanvas).repaint();
									}
									else if (dirtyRect != null && remoteViewCanvas.viewWidth != 0) {
										// Rotate the dirty rectangle into screen orientation
										if (remoteViewCanvas.rotation == 1) {
											// For rotation 1, (l, t, r, b) becomes (remoteW − b,
											// l, remoteW − t, r); with remoteW 600, (10, 20, 110,
											// 70) becomes (530, 10, 580, 110).
											final int bottom = dirtyRect[3];
											dirtyRect[3] = dirtyRect[2];
											dirtyRect[2] = remoteViewCanvas.remoteW - dirtyRect[1];
											dirtyRect[1] = dirtyRect[0];
											dirtyRect[0] = remoteViewCanvas.remoteW - bottom;
										}
										if (remoteViewCanvas.rotation == 2) {
											final int left = dirtyRect[0];
											dirtyRect[0] = dirtyRect[1];
											dirtyRect[1] = remoteViewCanvas.remoteH - dirtyRect[2];
											dirtyRect[2] = dirtyRect[3];
											dirtyRect[3] = remoteViewCanvas.remoteH - left;
										}
										int left = dirtyRect[0] - remoteViewCanvas.viewX;
										int top = dirtyRect[1] - remoteViewCanvas.viewY;
										int width = dirtyRect[2] - dirtyRect[0];
										int height = dirtyRect[3] - dirtyRect[1];
										// At fit level the rectangle shrinks by view/remote, with
										// 1 px added on the left and top and 3 px on the size.
										// With remote 800 and view 240, left 400 becomes 119 and
										// width 100 becomes 33, clipped to the view.
										if (remoteViewCanvas.scale == 0) {
											left = left * remoteViewCanvas.viewWidth / remoteViewCanvas.remoteW - 1;
											top = top * remoteViewCanvas.viewHeight / remoteViewCanvas.remoteH - 1;
											if (left < 0) {
												left = 0;
											}
											if (top < 0) {
												top = 0;
											}
											width = width * remoteViewCanvas.viewWidth / remoteViewCanvas.remoteW + 3;
											height = height * remoteViewCanvas.viewHeight / remoteViewCanvas.remoteH + 3;
											if (left + width > remoteViewCanvas.viewWidth) {
												width = remoteViewCanvas.viewWidth - left;
											}
											if (top + height > remoteViewCanvas.viewHeight) {
												height = remoteViewCanvas.viewHeight - top;
											}
										}
										else {
											// At scales 1 and 2 the rectangle is clipped to the
											// remote span of the view. At scale 2 left and top are
											// rounded to even, and width and height are halved
											// into screen pixels with a 2 px margin.
											if (remoteViewCanvas.scale == 2) {
												left = left / 2 << 1;
												top = top / 2 << 1;
											}
											if (left < 0) {
												width += left;
												left = 0;
											}
											if (left + width > remoteViewCanvas.viewWidth * remoteViewCanvas.scale) {
												width = remoteViewCanvas.viewWidth * remoteViewCanvas.scale - left;
											}
											if (top < 0) {
												height += top;
												top = 0;
											}
											if (top + height > remoteViewCanvas.viewHeight * remoteViewCanvas.scale) {
												height = remoteViewCanvas.viewHeight * remoteViewCanvas.scale - top;
											}
											if (remoteViewCanvas.scale == 2) {
												width = width / 2 + 2;
												height = height / 2 + 2;
												if (left + width * remoteViewCanvas.scale > remoteViewCanvas.viewWidth * remoteViewCanvas.scale) {
													width = (remoteViewCanvas.viewWidth * remoteViewCanvas.scale - left) / 2;
												}
												if (top + height * remoteViewCanvas.scale > remoteViewCanvas.viewHeight * remoteViewCanvas.scale) {
													height = (remoteViewCanvas.viewHeight * remoteViewCanvas.scale - top) / 2;
												}
											}
										}
										// A rectangle clipped to nothing draws nothing.
										if (width > 0 && height > 0) {
											remoteViewCanvas.drawRegion(left, top, width, height, remoteViewCanvas.viewX, remoteViewCanvas.viewY, remoteViewCanvas.scale);
											((Canvas)remoteViewCanvas).repaint();
										}
									}
									// The overlay is drawn over the buffer again after every
									// update while it is set.
									if (remoteViewCanvas.overlayImage != null) {
										remoteViewCanvas.drawImage(remoteViewCanvas.screenBuffer.getGraphics(), (Image)remoteViewCanvas.overlayImage, (remoteViewCanvas.displayWidth - remoteViewCanvas.overlayW) / 2, (remoteViewCanvas.displayHeight - remoteViewCanvas.overlayH) / 2);
									}
								}
								catch (Exception ex) {
									ByteUtil.logError("ds", ex);
								}
							}
						}
						this.lastUpdateTime = System.currentTimeMillis();
						// The first timed pass sets the start time that the expiry check in
						// processKey measures from.
						if (this.lastFrameTime == 0L) {
							this.lastFrameTime = System.currentTimeMillis();
						}
						// The pointer image is refreshed on each timed pass.
						this.cachedImage = this.updateFrame();
					}
				}
				catch (Exception ex3) {}
				Hotspot hotspot;
				// Drains the whole queue each pass. Markers 1001 and 1002 set PosterConnection.batchState, and
				// type 0 only yields.
				while ((hotspot = this.queueEvent(null)) != null) {
					if (hotspot.type == 1001) {
						PosterConnection.batchState = 1;
					}
					else if (hotspot.type == 1002) {
						PosterConnection.batchState = 2;
					}
					else if (hotspot.type == 0) {
						Thread.sleep((long)0);
					}
					else {
						// Each sent event gets the next sequence number, which wraps to 1 before
						// reaching Integer.MAX_VALUE.
						Config.dispatcher.sendRectangle(sequence, hotspot.type, hotspot.flags, hotspot.x, hotspot.y);
						if (++sequence == Integer.MAX_VALUE) {
							sequence = 1;
						}
					}
				}
				System.currentTimeMillis();
				// The menu bar closes after 3 s without a key, since each key refreshes
				// menuOpenTime.
				if (this.keypadMenuOpen && this.menuOpenTime + 3000L < System.currentTimeMillis()) {
					this.keypadMenuOpen = false;
					((Canvas)this).repaint();
				}
				try {
					if (this.stylusHandler != null) {
						// Within 500 ms of a press on a hit area, the handler gets action 6 on
						// each pass.
						if (this.stylusHandler.hitArea > 0 && this.stylusHandler.pressTime + 500L > System.currentTimeMillis()) {
							this.stylusHandler.handlePointer(6, 0, 0);
						}
						// 250 ms after a release on a menu item, the item is activated as key 5,
						// and the flag is cleared so dispatch passes pointer events again.
						if (this.stylusHandler.itemSelected && this.stylusHandler.releaseTime + 250L < System.currentTimeMillis()) {
							this.processKey(53);
							this.stylusHandler.itemSelected = false;
						}
					}
				}
				catch (Exception ex2) {}
				Thread.sleep(250L);
			}
		}
		catch (Exception ex4) {
			ByteUtil.logError("dr", ex4);
		}
	}
	
	/**
	 * Acts only in typing mode: it restores the state from before typing, clears the modifier
	 * chain and menu bar, and adds the direct-input command again when reopenCommand is null.
	 */
	private void closeTextInput() {
		if (this.state == 3) {
			this.pendingText = "";
			this.keypadMenuOpen = false;
			this.typingDirect = false;
			this.menuItems = null;
			this.menuLastAction = 0;
			this.state = this.previousState;
			this.updateCommands();
			if (this.reopenCommand == null) {
				this.reopenCommand = this.addMenuCommand(this, GooerController.dirInKey, 8, 15);
			}
			((Canvas)this).repaint();
		}
	}
	
	// Maps the on-screen cursor to remote coordinates; queues a mouse event unless button is -1
	private void updatePointer(final int button) {
		// At scale 1 the remote position is origin plus cursor; at fit level it is scaled by
		// remote/view, so cursor 120 with view 240 and remote 800 gives 400; at scale 2 the cursor
		// counts double.
		this.pointerX = this.viewX + this.cursorX;
		this.pointerY = this.viewY + this.cursorY;
		if (this.scale == 0) {
			this.pointerX = this.pointerX * this.remoteW / this.viewWidth;
			this.pointerY = this.pointerY * this.remoteH / this.viewHeight;
		}
		if (this.scale == 2) {
			this.pointerX = this.viewX + (this.cursorX << 1);
			this.pointerY = this.viewY + (this.cursorY << 1);
		}
		// With rotation the axes are swapped back to remote orientation and one axis mirrored
		// against the screen-orientation size.
		if (this.rotation != 0) {
			final int swap = this.pointerX;
			this.pointerX = this.pointerY;
			this.pointerY = swap;
			if (this.rotation == 1) {
				this.pointerY = this.remoteW - this.pointerY - 1;
			}
			else {
				this.pointerX = this.remoteH - this.pointerX - 1;
			}
		}
		if (button != -1) {
			this.queueEvent(new Hotspot(32769, button, this.pointerX, this.pointerY));
		}
	}
	
	protected final void pointerPressed(final int x, final int y) {
		this.dispatch(3, null, null, null, x, y);
	}
	
	protected final void pointerDragged(final int x, final int y) {
		this.dispatch(4, null, null, null, x, y);
	}
	
	protected final void pointerReleased(final int x, final int y) {
		this.dispatch(5, null, null, null, x, y);
	}
	
	/**
	 * Clamps the requested position into the view, moves the cursor there and sends it, with the
	 * given button flags unless they are -1.
	 */
	public final void moveCursor(final int button, int cursorX, int cursorY) {
		if (cursorX >= this.viewWidth) {
			cursorX = this.viewWidth - 1;
		}
		if (cursorX < 0) {
			cursorX = 0;
		}
		if (cursorY >= this.viewHeight) {
			cursorY = this.viewHeight - 1;
		}
		if (cursorY < 0) {
			cursorY = 0;
		}
		this.cursorX = cursorX;
		this.cursorY = cursorY;
		this.updatePointer(button);
		((Canvas)this).repaint();
	}
	
	/**
	 * Direction -1 moves the origin by dx, dy remote pixels, clamped, and always requests a
	 * redraw. Directions 1 to 4 scroll up, down, left or right a quarter view; they request a
	 * redraw and send a pointer move only when the origin changes.
	 */
	public final void scrollView(final int direction, final int dx, final int dy) {
		this.srcX = this.viewX;
		this.srcY = this.viewY;
		switch (direction) {
			case -1: {
				this.srcX += dx;
				this.srcY += dy;
				if (this.srcX < 0) {
					this.srcX = 0;
				}
				if (this.srcX + this.viewWidth * this.scale > this.remoteW) {
					this.srcX = this.remoteW - this.viewWidth * this.scale;
				}
				if (this.srcY < 0) {
					this.srcY = 0;
				}
				if (this.srcY + this.viewHeight * this.scale > this.remoteH) {
					this.srcY = this.remoteH - this.viewHeight * this.scale;
				}
				this.needsUpdate = true;
				break;
			}
			case 1: {
				this.srcY -= this.viewHeight / 4 * this.scale;
				if (this.srcY < 0) {
					this.srcY = 0;
				}
				break;
			}
			case 2: {
				this.srcY += this.viewHeight / 4 * this.scale;
				if (this.srcY + this.viewHeight * this.scale > this.remoteH) {
					this.srcY = this.remoteH - this.viewHeight * this.scale;
				}
				break;
			}
			case 3: {
				this.srcX -= this.viewWidth / 4 * this.scale;
				if (this.srcX < 0) {
					this.srcX = 0;
				}
				break;
			}
			case 4: {
				this.srcX += this.viewWidth / 4 * this.scale;
				if (this.srcX + this.viewWidth * this.scale > this.remoteW) {
					this.srcX = this.remoteW - this.viewWidth * this.scale;
				}
				break;
			}
		}
		if (direction != -1 && (this.viewX != this.srcX || this.viewY != this.srcY)) {
			this.needsUpdate = true;
			this.updatePointer(2048);
		}
	}
	
	/**
	 * Keeps the scroll toggle (priority 14) in step with the mode: none at fit level, scroll-off
	 * in scroll mode, scroll-on otherwise. The command is replaced only when it no longer matches
	 * the mode.
	 */
	private void updateCommands() {
		if (this.scale == 0) {
			if (this.leftCommand != null) {
				this.removeMenuCommand(this.leftCommand);
			}
			this.leftCommand = null;
		}
		else {
			if (this.leftCommand != null && ((this.state == 1 && this.leftIsSend) || (this.state != 1 && !this.leftIsSend))) {
				this.removeMenuCommand(this.leftCommand);
				this.leftCommand = null;
			}
			if (this.leftCommand == null) {
				if (this.state == 1) {
					this.leftCommand = this.addMenuCommand(this, GooerController.scrollOffKey, 8, 14);
					this.leftIsSend = false;
				}
				else {
					this.leftCommand = this.addMenuCommand(this, GooerController.scrollOnKey, 8, 14);
					this.leftIsSend = true;
				}
			}
		}
	}
}
