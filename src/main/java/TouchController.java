/*
 * Turns pointer events on the remote view into scrolling, cursor moves and menu actions, and draws
 * a movable control icon. The icon holds a grid of hit areas: its centre toggles the menu and,
 * while the view is scaled, the four strips around it scroll, while a press elsewhere starts a
 * drag sent as cursor events or, in state 1, scrolls the view. draw places the icon on first use
 * and whenever the view's scale switches between zero and non-zero. Taps go first to the keypad
 * menu hotspots or the popup menu when either is open.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// TouchController.java - Touch screen handler with drag support and toolbar hit areas
public final class TouchController {
  /**
   * Keypad menu hotspots; null until initItems runs, which must happen before any tap while
   * screen.keypadMenuOpen is set.
   */
  private Vector items = null;
  private RemoteViewCanvas screen = null;
  private Image icon = null;
  private Image iconNormal = null;
  private Image iconActive = null;
  /**
   * -1 until draw first places the icon; afterwards clamped to stay inside the view.
   */
  private int iconX = 0;
  private int iconY = 0;
  private int iconHeight = 0;
  private int iconWidth = 0;
  /**
   * Last pointer position, the base for drag deltas and icon moves.
   */
  private int lastX = 0;
  private int lastY = 0;
  /**
   * Anchor of the last cursor event, reused for nearby repeats; starts far outside the screen.
   */
  private int dragStartX = 0;
  private int dragStartY = 0;
  private long lastTime = 0;
  /**
   * 0 or 1 from screen.scale; starts at -2 so the first draw always picks an icon and a position.
   */
  private int mode = 0;
  /**
   * Hit area of the current press: 0 to 4 index hitAreas, 5 means none was found and -1 that an
   * icon move cancelled the tap.
   */
  public int hitArea = 0;
  public long pressTime = 0;
  public long releaseTime = 0;
  /**
   * While true every pointer event is dropped until a type-5 event clears it; the constructor sets
   * it, so events up to the first type-5 one are swallowed.
   */
  public boolean active = false;
  private boolean dragging = false;
  public boolean itemSelected = false;

  /**
   * Rectangles as x, y, width and height from the icon's top-left: entry 0 is the centre square
   * and entries 1 to 4 the strips above, below, left and right of it.
   */
  private final int[][] hitAreas = {{19, 19, 24, 24}, {19, 0, 24, 19},
                                     {19, 43, 24, 19}, {0, 19, 19, 24}, {43, 19, 19, 24}};

  public TouchController(GooerController parent, RemoteViewCanvas display) {
    this.items = null;
    this.screen = null;
    this.icon = null;
    this.iconNormal = null;
    this.iconActive = null;
    this.iconX = 0;
    this.iconY = 0;
    this.iconHeight = 0;
    this.iconWidth = 0;
    this.lastX = 0;
    this.lastY = 0;
    this.dragStartX = 0;
    this.dragStartY = 0;
    this.lastTime = 0;
    this.mode = 0;
    this.hitArea = 0;
    this.pressTime = 0;
    this.releaseTime = 0;
    this.active = false;
    this.dragging = false;
    this.itemSelected = false;
    this.iconX = -1;
    this.dragStartX = -1000;
    this.dragStartY = -1000;
    this.lastTime = 0;
    this.mode = -2;
    this.hitArea = 0;
    this.pressTime = 0;
    this.active = true;
    this.dragging = false;
    this.itemSelected = false;
    this.screen = display;
    // The normal icon exists only with menu commands, and the scaled icon also depends on that
    // flag; a load failure leaves both null and draw shows nothing.
    try {
      if (display.useMenuCommands) {
        iconNormal = ByteUtil.loadImage(10, display.rotation);
      } else {
        iconNormal = null;
      }
      iconActive = ByteUtil.loadImage(display.useMenuCommands ? 11 : 12, display.rotation);
    } catch (Exception exc) {
      return;
    }
  }

  public final void draw(Graphics g) {
    try {
      // Hidden in state 3 and while the keypad menu is open.
      if (screen.state != 3 && !screen.keypadMenuOpen) {
        int currentMode = screen.scale != 0 ? 1 : 0;
        // Icon choice and clamping run only when the scale switches between zero and non-zero, not
        // on every frame.
        if (mode != currentMode) {
          screen.repaint();
          mode = currentMode;
          if (mode != 0) {
            icon = iconActive;
          } else {
            icon = iconNormal;
          }
          // First placement is the bottom-right corner with a 10-pixel margin in display
          // coordinates, then carried into the rotated view: a 320 by 240 display and a 62-pixel
          // icon give (248, 168), and rotation 1 with viewWidth 240 turns that into (10, 248).
          if (iconX == -1) {

            iconX = screen.displayWidth - icon.getWidth() - 10;
            iconY = screen.displayHeight - icon.getHeight() - 10;
            if (screen.rotation != 0) {
              int tmp = iconX;
              if (screen.rotation == 1) {

                iconX = screen.viewWidth - iconY - icon.getHeight();
                iconY = tmp;
              } else {
                iconX = iconY;
                iconY = screen.viewHeight - tmp - icon.getHeight();
              }
            }
          }
          // Clamped so the whole icon stays inside the view, also after swapping to an icon of
          // another size.
          if (iconX < 0) {
            iconX = 0;
          }
          if (iconY < 0) {
            iconY = 0;
          }
          iconHeight = icon.getHeight();
          iconWidth = icon.getWidth();
          if (iconX + iconWidth > screen.viewWidth) {
            iconX = screen.viewWidth - iconWidth;
          }
          if (iconY + iconHeight > screen.viewHeight) {
            iconY = screen.viewHeight - iconHeight;
          }
        }
        if (icon != null) {
          g.drawImage(icon, iconX, iconY, 0);
        }
      }
    } catch (Exception ex) {
      // Swallow rendering errors
    }
  }

  /**
   * Synchronized, so two pointer calls never interleave their updates to the drag fields. Checks
   * run in order and each branch returns: swallowed events, type-6 repeats, the state-3 tap, the
   * keypad menu, the popup menu, then the start of a gesture and its follow-up events.
   */
  public final synchronized void handlePointer(int eventType, int x, int y) {
    if (active) {
      if (eventType == 5) {
        active = false;
        screen.repaint();
      }
      return;
    }
    // Type 6 repeats the scroll of a held direction strip and refreshes pressTime.
    if (eventType == 6) {
      if (hitArea > 0) {
        screen.scrollView(hitArea, 0, 0);
      }
      pressTime = System.currentTimeMillis();
      return;
    }
    // In state 3 a type-5 event is sent as key 35, the value of Canvas.KEY_POUND.
    if (screen.state == 3 && eventType == 5 && !screen.keypadMenuOpen) {
      screen.processKey(35);
      return;
    }
    if (screen.keypadMenuOpen) {
      if (eventType != 5) {
        return;
      }
      // The tap is turned back into display coordinates before matching hotspots.
      int newX = x;
      int newY = y;
      if (screen.rotation != 0) {
        if (screen.rotation == 1) {
          newX = y;
          newY = screen.displayHeight - x;
        } else {
          newX = screen.displayWidth - y;
          newY = x;
        }
      }
      // The first hotspot strictly containing the point wins; its list index becomes
      // screen.menuIndex, and itemSelected and releaseTime record the choice.
      for (int i = 0; i < items.size(); i++) {
        Hotspot item = (Hotspot) items.elementAt(i);
        if (item.x >= newX || newX >= item.x + item.width
            || item.y >= newY || newY >= item.y + item.height) {
          continue;
        }
        screen.menuIndex = i;
        screen.repaint();
        releaseTime = System.currentTimeMillis();
        itemSelected = true;
        return;
      }
      // A tap on no hotspot sends key 54 (KEY_NUM6) on the right half and 52 (KEY_NUM4) on the
      // left, swapped under rotation 1.
      if (newX > screen.displayWidth / 2) {
        if (screen.rotation != 1) {
          screen.processKey(54);
        } else {
          screen.processKey(52);
        }
      } else if (screen.rotation != 1) {
        screen.processKey(52);
      } else {
        screen.processKey(54);
      }
      return;
    }
    // The screen is used as a MenuCanvas; while its popup is open only a type-5 event on a row
    // does anything, confirmed with key 54.
    if (((MenuCanvas) screen).open) {
      lastX = x;
      lastY = y;
      if (eventType == 5) {
        if (screen.selectAt(x, y)) {
          screen.processKey(54);
        }
      }
      return;
    }
    // Type 3 starts a gesture, and dragging stays true unless the point hits an icon area.
    if (eventType == 3) {
      lastX = x;
      lastY = y;
      dragging = true;
      hitArea = 0;
      // Unscaled, only the centre area is tested and only with menu commands; hitArea stays 0
      // either way.
      if (mode == 0) {
        if (screen.useMenuCommands) {
          int tmpX = x - iconX;
          int tmpY = y - iconY;
          if (hitAreas[hitArea][0] <= tmpX && hitAreas[hitArea][1] <= tmpY
              && hitAreas[hitArea][0] + hitAreas[hitArea][2] > tmpX
              && hitAreas[hitArea][1] + hitAreas[hitArea][3] > tmpY) {
            dragging = false;
          }
        }
      } else {
        int tmpX = x - iconX;
        int tmpY = y - iconY;
        // Without menu commands the centre is skipped, so the search starts at strip 1; ending at
        // 5 means nothing was hit.
        if (!screen.useMenuCommands) {
          hitArea = 1;
        }
        while (hitArea < 5) {
          if (hitAreas[hitArea][0] <= tmpX && hitAreas[hitArea][1] <= tmpY
              && hitAreas[hitArea][0] + hitAreas[hitArea][2] > tmpX
              && hitAreas[hitArea][1] + hitAreas[hitArea][3] > tmpY) {
            break;
          }
          hitArea++;
        }
        if (hitArea < 5) {
          dragging = false;
        }
        pressTime = System.currentTimeMillis();
      }
      // A drag opens with a cursor event at the start point and flag 0x9000, except in state 1,
      // where later events scroll the view instead.
      if (dragging && screen.state != 1) {
        sendTouchEvent(eventType, 0x9000, lastX, lastY);
      }
      return;
    }
    try {
      if (dragging) {
        // In state 1 the view scrolls by five times the finger movement with the sign reversed:
        // moving from x 100 to 90 passes 50.
        if (screen.state == 1) {
          screen.scrollView(-1, (lastX - x) * 5, (lastY - y) * 5);
          lastX = x;
          lastY = y;
          return;
        }
        // Other states forward type 5 with flag 0x1000 and type 4 with flag 0x800.
        if (eventType == 5) {
          sendTouchEvent(eventType, 0x1000, x, y);
        }
        if (eventType == 4) {
          sendTouchEvent(eventType, 0x800, x, y);
          return;
        }
      } else {
        // A press on the icon becomes a move once the point has travelled more than 20 pixels on
        // either axis from the last recorded point; the icon then shifts by the same amount and
        // hitArea -1 cancels the tap. From 100, moving to 115 does nothing and moving to 125
        // shifts the icon 25 pixels.
        if (lastX - x > 20 || lastY - y > 20 || lastX - x < -20 || lastY - y < -20) {
          iconX = x - (lastX - iconX);
          iconY = y - (lastY - iconY);
          lastY = y;
          lastX = x;
          if (iconX < 0) {
            iconX = 0;
          }
          if (iconY < 0) {
            iconY = 0;
          }
          if (iconX + iconWidth > screen.viewWidth) {
            iconX = screen.viewWidth - iconWidth;
          }
          if (iconY + iconHeight > screen.viewHeight) {
            iconY = screen.viewHeight - iconHeight;
          }
          screen.repaint();
          hitArea = -1;
          return;
        }
        // A tap still on an area acts here: the centre toggles the menu with KEY_NUM5, a strip
        // scrolls once, and hitArea returns to 0.
        if (eventType == 5 && hitArea >= 0) {
          if (hitArea == 0) {
            ((MenuCanvas) screen).handleKey(Canvas.KEY_NUM5);
          } else {
            screen.scrollView(hitArea, 0, 0);
          }
          hitArea = 0;
        }
      }
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Type-4 moves are always sent where they occur. Any other event within one second of the last
   * one sent and within a twentieth of the display size of the anchor reuses the anchor, so a
   * 240-pixel-wide display tolerates up to 11 pixels sideways; otherwise the new point becomes the
   * anchor. lastTime is updated for every event.
   */
  private void sendTouchEvent(int eventType, int flags, int x, int y) {
    if (eventType == 4) {
      screen.moveCursor(flags, x, y);
    } else if (lastTime + 1000 > System.currentTimeMillis()
        && dragStartX - x < screen.displayWidth / 20 && dragStartY - y < screen.displayHeight / 20
        && dragStartX - x > -(screen.displayWidth / 20) && dragStartY - y > -(screen.displayHeight / 20)) {
      // repeated tap close to the previous one: reuse its position
      screen.moveCursor(flags, dragStartX, dragStartY);
    } else {
      screen.moveCursor(flags, x, y);
      dragStartX = x;
      dragStartY = y;
    }
    lastTime = System.currentTimeMillis();
  }

  /**
   * Starts an empty hotspot list, dropping any earlier one; call it before addItem.
   */
  public final void initItems() {
    items = new Vector();
  }

  /**
   * Hotspots are appended in order, so earlier ones win overlapping taps and the list position is
   * the index handlePointer stores in screen.menuIndex.
   */
  public final void addItem(int x, int y, int w, int h) {
    Hotspot newItem = new Hotspot(0, x, y, w, h, false);
    items.addElement(newItem);
  }
}
