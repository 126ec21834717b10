/*
 * Draws a popup command menu on a full-screen canvas and drives it from keys and touches,
 * optionally rotated a quarter turn. Commands sit in one Vector sorted by priority and ending with
 * a separator entry; adding, removing or restoring entries sets maxLabelWidth to -1, and paint
 * then measures and lays out again. handleKey toggles the menu, moves the selection and returns
 * the chosen Command, and selectAt turns a touch into a row choice or a synthetic key. Without the
 * custom menu the list stays null, commands become ordinary canvas commands and handleKey returns
 * null at once.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// MenuCanvas.java - Popup menu canvas for touch/keyboard navigation
public class MenuCanvas extends Canvas {
  /**
   * Public; paint draws the menu only while this is true and resets the selection and scroll
   * whenever it is false.
   */
  public boolean open = false;
  private boolean customMenu = false;
  /**
   * Cleared by clearCommands and set by every toggle, so the second toggle after a clear is the
   * one that restores the saved list.
   */
  private boolean toggled = false;

  private Vector commands = null;
  /**
   * The list replaced by clearCommands, kept until a selection or the second toggle puts it back;
   * null when nothing is saved.
   */
  private Vector savedCommands = null;
  /**
   * -1 marks the layout dirty; paint recomputes the widest label and the row count only in that
   * state.
   */
  private int maxLabelWidth = 0;
  private int lineHeight = 0;
  /**
   * Size of the menu's drawing space, with width and height swapped from the canvas in rotated
   * modes; 0 means not yet measured, and paint fills both in.
   */
  private int logicalWidth = 0;
  private int logicalHeight = 0;
  /**
   * A row within the visible window, not a list index; the entry it shows is (scrollOffset +
   * selectedIndex) wrapped by the list size.
   */
  private int selectedIndex = 0;
  private int visibleRows = 0;
  /**
   * Index of the entry in the top row; the list is drawn circularly, continuing from 0 after the
   * last entry.
   */
  private int scrollOffset = 0;
  private int padding = 0;
  private int menuX = 0;
  private int menuY = 0;
  private int menuWidth = 0;
  private int menuHeight = 0;
  private Font font = null;
  /**
   * Extra key codes for toggling and selecting; 0 means none is configured.
   */
  private int backKey = 0;
  private int fireKey = 0;
  // 0: unrotated, 1 and 2: rotated a quarter turn either way
  private int orientation = 0;
  /**
   * Rotated label images, built once per text and colour and reused on later repaints.
   */
  private Hashtable textImageCache = null;

  /**
   * Without the custom menu it returns with the list still null; the customMenu checks in
   * addMenuCommand, removeMenuCommand and handleKey keep them from touching it.
   */
  public MenuCanvas(int backKey, int fireKey, int orientation, boolean customMenu) {
      open = false;
      this.customMenu = false;
      toggled = false;
      savedCommands = null;
      logicalWidth = 0;
      padding = 10;
      this.backKey = 0;
      this.fireKey = 0;
      textImageCache = new Hashtable();
      if (!customMenu)
          return;
      this.customMenu = true;
      this.backKey = backKey;
      this.fireKey = fireKey;
      this.orientation = orientation;
      // -1 so the first paint measures the labels.
      maxLabelWidth = -1;
      // On Sony Ericsson devices full-screen mode is not switched on here; the shared
      // DisplayManager.paused flag makes the next paint do it instead.
      if (DeviceId.isSonyEricsson())
          DisplayManager.paused = true;
      else
          setFullScreenMode(true);
      commands = new Vector();
      // separator entry, sorted last and drawn as a line
      addMenuCommand(null, "-", Command.ITEM, 0x10000);
      // System face, bold style, medium size; each row is one pixel taller than the font.
      font = Font.getFont(0, 1, 0);
      lineHeight = font.getHeight() + 1;
  }

  /**
   * Swaps in an empty list and keeps the old one in savedCommands so handleKey can put it back
   * after a pick or after the second toggle.
   */
  public final void clearCommands() {
      savedCommands = commands;
      commands = new Vector();
      toggled = false;
      maxLabelWidth = -1;
      // The separator is re-added only for the custom menu, the only one that draws it.
      if (customMenu)
          addMenuCommand(null, "-", Command.ITEM, 0x10000);
  }

  /**
   * Maps a rectangle from logical menu coordinates to canvas coordinates. In orientation 1 logical
   * y runs right to left along canvas x and logical x down canvas y: with logicalHeight 240, the
   * rectangle (10, 20, 100, 15) becomes (205, 10, 15, 100). Orientation 2 sends logical y to
   * canvas x and mirrors logical x along canvas y.
   */
  final public void fillRect(Graphics g, int x, int y, int w, int h) {
      if (orientation == 0) {
          g.fillRect(x, y, w, h);
      } else if (orientation == 1) {
          g.fillRect(logicalHeight - y - h, x, h, w);
      } else {
          g.fillRect(y, logicalWidth - x - w, h, w);
      }
  }

  final public void drawRect(Graphics g, int x, int y, int w, int h) {
      if (orientation == 0) {
          g.drawRect(x, 0, w, h);
      } else if (orientation == 1) {
          g.drawRect(logicalHeight - h, x, h, w);
      } else {
          g.drawRect(0, logicalWidth - x - w, h, w);
      }
  }

  /**
   * Places an image with the rectangle mapping but does not turn it; drawText supplies images
   * already rotated.
   */
  final public void drawImage(Graphics g, Image img, int x, int y) {
      if (orientation == 0) {
          g.drawImage(img, x, y, 0);
      } else if (orientation == 1) {
          g.drawImage(img, logicalHeight - y - img.getWidth(), x, 0);
      } else {
          g.drawImage(img, y, logicalWidth - x - img.getHeight(), 0);
      }
  }

  /**
   * Uses the fillRect mapping for single pixels, hence the -1: a pixel's far edge is its position
   * plus one, as a rectangle's is its position plus its size.
   */
  final public void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      if (orientation == 0) {
          g.drawLine(x1, y1, x2, y2);
      } else if (orientation == 1) {
          g.drawLine(logicalHeight - y1 - 1, x1, logicalHeight - y2 - 1, x2);
      } else {
          g.drawLine(y1, logicalWidth - x1 - 1, y2, logicalWidth - x2 - 1);
      }
  }

  /**
   * Unrotated, x is the horizontal centre and y the top of the text. Graphics.drawString cannot
   * rotate, so in the other orientations the label is drawn into an off-screen image, turned with
   * a Sprite transform and cached.
   */
  final public void drawText(Graphics g, String text, int x, int y) {
      if (orientation == 0) {
          g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
      } else {
          // The key is the label followed by the colour in decimal, so each label gets one image
          // for normal and one for highlighted text.
          Image textImage = (Image)textImageCache.get(new StringBuffer().append(text).append(g.getColor()).toString());
          if (textImage == null) {
              // Replaces the field with the graphics font; paint set the graphics font from the
              // field, so the two normally agree.
              font = g.getFont();
              int textWidth = font.stringWidth(text);
              int textHeight = font.getHeight();
              Image buffer = Image.createImage(textWidth, textHeight);
              Graphics bufferGraphics = buffer.getGraphics();
              // Mutable images are opaque, so the background is filled first in the opposite
              // colour: white behind black text and black behind white, matching the menu body and
              // the highlight bar drawn under them.
              if (g.getColor() == 0x000000)
                  bufferGraphics.setColor(0xffffff);
              else
                  bufferGraphics.setColor(0x000000);
              bufferGraphics.fillRect(0, 0, textWidth, textHeight);
              bufferGraphics.setColor(g.getColor());
              bufferGraphics.setFont(font);
              bufferGraphics.drawString(text, 0, 0, 0);
              if (orientation == 1) {
                  textImage = Image.createImage(buffer, 0, 0, textWidth, textHeight, Sprite.TRANS_ROT90);
              } else {
                  textImage = Image.createImage(buffer, 0, 0, textWidth, textHeight, Sprite.TRANS_ROT270);
              }
              textImageCache.put(new StringBuffer().append(text).append(g.getColor()).toString(), textImage);
          }
          // A quarter turn makes the image's height equal the text width, so subtracting half of
          // it centres the label on x as HCENTER does unrotated.
          if (orientation == 1) {
              g.drawImage(textImage, logicalHeight - y - textImage.getWidth(), x - textImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
          } else {
              g.drawImage(textImage, y, logicalWidth - x - textImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
          }
      }
  }

  protected void paint(Graphics g) {
      try {
          // Completes the full-screen switch the constructor deferred on Sony Ericsson devices and
          // clears the shared flag.
          if (DisplayManager.paused) {
              setFullScreenMode(true);
              DisplayManager.paused = false;
          }
          // Measured on first paint and again after handleKey zeroes logicalWidth when it restores
          // a saved list; rotated modes swap the canvas width and height.
          if (logicalWidth == 0) {
              if (orientation == 0) {
                  logicalWidth = getWidth();
                  logicalHeight = getHeight();
              } else {
                  logicalWidth = getHeight();
                  logicalHeight = getWidth();
              }
          }
          if (!open) {
              selectedIndex = 0;
              scrollOffset = 0;
          }
          if (open) {
              g.setFont(font);
              // Relayout after any change to the list: the selection returns to the top, the
              // widest label (separator included) sets the width, and the row count is what fits
              // between the paddings, capped one below the list size. For example logicalHeight
              // 320, padding 10 and lineHeight 17 give 300 / 17 = 17 rows, cut to 5 for a list of
              // six entries.
              if (maxLabelWidth == -1) {
                  selectedIndex = 0;
                  scrollOffset = 0;
                  for (int i = 0; i < commands.size(); i++) {
                      int labelWidth = font.stringWidth(((Command)commands.elementAt(i)).getLabel());
                      if (labelWidth > maxLabelWidth)
                          maxLabelWidth = labelWidth;
                  }
                  visibleRows = (logicalHeight - (padding << 1)) / lineHeight;
                  if (visibleRows > commands.size() - 1)
                      visibleRows = commands.size() - 1;
              }
              // Height and width add twice and four times the padding around the rows and the
              // widest label, then are clamped to the drawing space; a clamped width gets a
              // full-width highlight and no side borders.
              menuHeight = visibleRows * lineHeight + (padding << 1);
              if (menuHeight > logicalHeight)
                  menuHeight = logicalHeight;
              menuWidth = maxLabelWidth + (padding << 2);
              boolean fullWidth = false;
              if (menuWidth > logicalWidth) {
                  menuWidth = logicalWidth;
                  fullWidth = true;
              }
              // Centred in the logical space.
              menuX = (logicalWidth - menuWidth) / 2;
              menuY = (logicalHeight - menuHeight) / 2;
              g.setColor(0xffffff);
              fillRect(g, menuX, menuY, menuWidth, menuHeight);
              g.setColor(0x000000);
              // Text starts one pixel below the top padding, and the highlight starts one pixel
              // above the text and is one pixel taller than a row.
              int itemY = menuY + padding + 1;
              int itemIndex = scrollOffset;
              // Rows walk the list circularly from scrollOffset, so the window continues from
              // index 0 after the last entry.
              for (int row = 0; row < visibleRows; row++) {
                  if (row == selectedIndex) {
                      g.setColor(0x000000);
                      if (!fullWidth)
                          fillRect(g, menuX + padding, itemY - 1, menuWidth - (padding << 1), lineHeight + 1);
                      else
                          fillRect(g, 0, itemY - 1, menuWidth, lineHeight + 1);
                      g.setColor(0xffffff);
                  }
                  // The last entry is always treated as the separator and drawn as three stacked
                  // lines across the row's middle, the outer two a pixel shorter at each end.
                  if (itemIndex != commands.size() - 1) {
                      drawText(g, ((Command)commands.elementAt(itemIndex)).getLabel(), logicalWidth / 2, itemY);
                  } else {
                      drawLine(g, menuX + (padding << 1) + 1, itemY + lineHeight / 2 - 1, menuX + menuWidth - (padding << 1) - 1, itemY + lineHeight / 2 - 1);
                      drawLine(g, menuX + (padding << 1), itemY + lineHeight / 2, menuX + menuWidth - (padding << 1), itemY + lineHeight / 2);
                      drawLine(g, menuX + (padding << 1) + 1, itemY + lineHeight / 2 + 1, menuX + menuWidth - (padding << 1) - 1, itemY + lineHeight / 2 + 1);
                  }
                  // Restores black so later rows and the borders are not drawn white.
                  if (row == selectedIndex) {
                      g.setColor(0x000000);
                  }
                  itemY += lineHeight;
                  itemIndex++;
                  if (itemIndex >= commands.size())
                      itemIndex = 0;
              }
              // Double frame: outer lines on the menu edge and inner lines inset three pixels,
              // with the side lines only when the menu does not fill the width.
              drawLine(g, menuX, menuY, menuX + menuWidth, menuY);
              drawLine(g, menuX, menuY + menuHeight, menuX + menuWidth, menuY + menuHeight);
              drawLine(g, menuX + 3, menuY + 3, menuX + menuWidth - 3, menuY + 3);
              drawLine(g, menuX + 3, menuY + menuHeight - 3, menuX + menuWidth - 3, menuY + menuHeight - 3);
              if (!fullWidth) {
                  drawLine(g, menuX, menuY, menuX, menuY + menuHeight);
                  drawLine(g, menuX + menuWidth, menuY, menuX + menuWidth, menuY + menuHeight);
                  drawLine(g, menuX + 3, menuY + 3, menuX + 3, menuY + menuHeight - 3);
                  drawLine(g, menuX + menuWidth - 3, menuY + 3, menuX + menuWidth - 3, menuY + menuHeight - 3);
              }
              // Scroll marks appear when the list has more entries than rows, or when it is
              // scrolled at all; each is four lines growing one pixel wider per step, a triangle
              // pointing up at the top and down at the bottom.
              if (visibleRows < commands.size() - 1 || visibleRows == commands.size() - 1 && scrollOffset != 0) {
                  for (int i = 0; i < 4; i++) {
                      drawLine(g, logicalWidth / 2 - i, menuY + 5 + i, logicalWidth / 2 + i, menuY + 5 + i);
                  }
                  for (int i = 0; i < 4; i++) {
                      drawLine(g, logicalWidth / 2 - i, menuY + menuHeight - 5 - i, logicalWidth / 2 + i, menuY + menuHeight - 5 - i);
                  }
              }
          }
      } catch (Exception ex) {
          // Painting errors are logged rather than propagated out of paint.
          ByteUtil.logError("mp", ex);
      }
  }

  final public Command addMenuCommand(Displayable displayable, String label, int type, int priority) {
      if (customMenu) {
          // For the custom menu ByteUtil.addCommand receives null instead of the displayable, and
          // the command is kept in the local list.
          displayable = null;
      }
      Command cmd = ByteUtil.addCommand(displayable, label, type, priority);
      if (customMenu) {
          // Keeps ascending priority by inserting before the first entry with an equal or higher
          // priority, so the newest of equal priorities comes first: adding 3 to priorities 1, 3,
          // 0x10000 inserts at index 1. Priorities must stay at or below 0x10000 for the separator
          // to remain the last entry, which paint and handleKey rely on.
          int insertPos = 0;
          while (insertPos < commands.size() && ((Command)commands.elementAt(insertPos)).getPriority() < priority)
              insertPos++;
          commands.insertElementAt(cmd, insertPos);
          maxLabelWidth = -1;
      }
      return cmd;
  }

  /**
   * Null is ignored; the custom menu drops the first equal entry and marks the layout dirty,
   * otherwise the command is removed from the canvas.
   */
  final public void removeMenuCommand(Command command) {
      if (command != null) {
          if (customMenu) {
              commands.removeElement(command);
              maxLabelWidth = -1;
          } else {
              removeCommand(command);
          }
      }
  }

  /**
   * Returns the Command the user picked, or null when the key only toggled, moved or was ignored.
   * Key code 27, KEY_NUM5 and the configured back key toggle the menu; other keys matter only
   * while it is open.
   */
  final public Command handleKey(int keyCode) {
      if (!customMenu)
          return null;
      if (27 != keyCode && Canvas.KEY_NUM5 != keyCode &&
              (backKey == 0 || backKey != keyCode)) {
          if (!open)
              return null;
          boolean selectMode = false;
          // The configured fire key selects whatever game action it maps to.
          if (fireKey != 0 && fireKey == keyCode)
              selectMode = true;
          int action;
          // getGameAction throws on key codes it does not know; such keys are ignored.
          try {
              action = mapKeyAction(keyCode);
          } catch (Exception ex) {
              return null;
          }
          // Digit keys 2, 4, 6 and 8 always mean up, left, right and down in menu terms,
          // overriding the rotation applied by mapKeyAction.
          switch (keyCode) {
              case Canvas.KEY_NUM2:
                  action = Canvas.UP;
                  break;
              case Canvas.KEY_NUM4:
                  action = Canvas.LEFT;
                  break;
              case Canvas.KEY_NUM6:
                  action = Canvas.RIGHT;
                  break;
              case Canvas.KEY_NUM8:
                  action = Canvas.DOWN;
                  break;
          }
          // LEFT and RIGHT both pick the highlighted entry; other actions only lead to a repaint.
          switch (action) {
              case Canvas.LEFT:
                  selectMode = true;
                  break;
              case Canvas.UP:
              case Canvas.DOWN: {
                  // step past the separator entry
                  boolean step = true;
                  while (step) {
                      // Moving up past the top row scrolls the window; from offset 0 it wraps to
                      // size - 2, the entry just before the separator. With six entries and five
                      // rows, UP at the top gives offset 4 and selects entry 4.
                      if (action == Canvas.UP) {
                          selectedIndex--;
                          if (selectedIndex < 0) {
                              selectedIndex = 0;
                              if (scrollOffset != 0)
                                  scrollOffset--;
                              else
                                  scrollOffset = commands.size() - 2;
                          }
                      } else {
                          // Moving down past the last row scrolls instead, and an offset reaching
                          // the list size wraps to 0.
                          selectedIndex++;
                          if (selectedIndex >= visibleRows) {
                              selectedIndex = visibleRows - 1;
                              scrollOffset++;
                          }
                          if (scrollOffset >= commands.size())
                              scrollOffset = 0;
                      }
                      // Landing on the separator repeats the step in the same direction; a list
                      // holding only the separator stops after one step so the loop ends.
                      step = false;
                      int index = scrollOffset + selectedIndex;
                      if (index >= commands.size())
                          index -= commands.size();
                      if (index == commands.size() - 1 && commands.size() > 1)
                          step = true;
                  }
                  break;
              }
              case Canvas.RIGHT:
                  selectMode = true;
                  break;
          }
          repaint();
          if (selectMode) {
              // Turns the window row back into a list index with wrap-around: offset 4 and row 3
              // in a six-entry list give 7 - 6 = 1.
              int index = scrollOffset + selectedIndex;
              if (index >= commands.size())
                  index -= commands.size();
              open = false;
              Command sel = (Command)commands.elementAt(index);
              // A list saved by clearCommands comes back after a pick; logicalWidth 0 and
              // maxLabelWidth -1 make the next paint measure and lay out again.
              if (savedCommands != null) {
                  commands = savedCommands;
                  logicalWidth = 0;
                  maxLabelWidth = -1;
                  savedCommands = null;
              }
              return sel;
          }
          return null;
      } else {
          // drawText may have replaced the font field, so it is reset before the menu opens or
          // closes.
          font = Font.getFont(0, 1, 0);
          open = !open;
          repaint();
          // After clearCommands the first toggle only opens the new list; the second, with toggled
          // now true, restores the saved one.
          if (savedCommands != null && toggled) {
              commands = savedCommands;
              logicalWidth = 0;
              maxLabelWidth = -1;
              savedCommands = null;
          }
          toggled = true;
          return null;
      }
  }

  /**
   * GooerController.mapKeyCode is tried first, and 0 means it has no mapping, so the canvas game
   * action is used. Rotated orientations then turn the four directions: orientation 1 sends UP to
   * LEFT, LEFT to DOWN, DOWN to RIGHT and RIGHT to UP, orientation 2 the reverse; other actions
   * pass through.
   */
  public final int mapKeyAction(int keyCode) {
      int action = GooerController.mapKeyCode(keyCode);
      if (action == 0) {
          action = getGameAction(keyCode);
      }
      if (orientation == 1) {
          switch (action) {
              case Canvas.DOWN:
                  action = Canvas.RIGHT;
                  break;
              case Canvas.LEFT:
                  action = Canvas.DOWN;
                  break;
              case Canvas.RIGHT:
                  action = Canvas.UP;
                  break;
              case Canvas.UP:
                  action = Canvas.LEFT;
                  break;
          }
      }
      if (orientation == 2) {
          switch (action) {
              case Canvas.DOWN:
                  action = Canvas.LEFT;
                  break;
              case Canvas.LEFT:
                  action = Canvas.UP;
                  break;
              case Canvas.RIGHT:
                  action = Canvas.DOWN;
                  break;
              case Canvas.UP:
                  action = Canvas.RIGHT;
                  break;
          }
      }
      return action;
  }

  /**
   * Returns true only when the touch falls on a visible row, leaving that row selected for the
   * caller to confirm. A touch in the band just above the first row acts as key 2 (up), in the
   * band just below the last row as key 8 (down), and anywhere else as key 5, which toggles the
   * menu.
   */
  public final boolean selectAt(int x, int y) {
      int touchX = x;
      int touchY = y;
      if (orientation != 0) {
          if (orientation == 1) {
              touchX = y;
              touchY = logicalHeight - x;
          } else {
              touchX = y;
              touchY = x;
          }
      }
      // Starts one row above the first row so the first test checks the up band; the loop adds
      // lineHeight before each row test. With menuY 100, padding 10 and lineHeight 17 the up band
      // is y 93 to below 111, row 0 y 110 to below 128 and row 1 y 127 to below 145, so y 130
      // selects row 1; at an overlap the earlier test wins.
      int rowTop = menuY + padding + 1 - lineHeight;
      int matched = 0;
      if (menuX + padding > touchX || rowTop - 1 > touchY ||
              menuX + menuWidth - padding <= touchX || rowTop + lineHeight <= touchY) {
          for (matched = 0; ; matched++) {
              rowTop = rowTop + lineHeight;
              if (matched >= visibleRows || menuX + padding <= touchX && rowTop - 1 <= touchY &&
                      menuX + menuWidth - padding > touchX && rowTop + lineHeight > touchY)
                  break;
          }
          // Having run past every row, rowTop now marks the band below the last one.
          if (matched == visibleRows) {
              if (menuX + padding <= touchX && rowTop - 1 <= touchY &&
                      menuX + menuWidth - padding > touchX && rowTop + lineHeight > touchY) {
                  handleKey(Canvas.KEY_NUM8);
              } else {
                  handleKey(Canvas.KEY_NUM5);
              }
              return false;
          }
          selectedIndex = matched;
          return true;
      } else {
          handleKey(Canvas.KEY_NUM2);
          return false;
      }
  }

}
