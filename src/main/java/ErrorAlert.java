/*
 * Shows a titled LCDUI alert with an error message and, when any command on it fires, brings back
 * the screen that was current before it appeared.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

// ErrorAlert.java - Simple Java alert for displaying "Gooer Error" messages to the user
public final class ErrorAlert implements CommandListener {
  private Displayable previousDisplayable = null;
  private DisplayManager owner = null;
  public Alert alert = new Alert("Gooer Error");

  public ErrorAlert(String message) {
    alert.setString(message);
    alert.setCommandListener(this);
  }

  public final void show(DisplayManager displayManager) {
    owner = displayManager;
    // The current screen is captured before the switch so commandAction can return to it; if
    // nothing was current it stays null and commandAction changes nothing.
    previousDisplayable = Display.getDisplay(DisplayManager.midlet).getCurrent();

    Display.getDisplay(DisplayManager.midlet).setCurrent(alert);
  }

  public final void commandAction(Command c, Displayable d) {
    if (previousDisplayable != null) {
      Display.getDisplay(DisplayManager.midlet).setCurrent(previousDisplayable);
    }
  }
}
