import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Asks for a key: the code of the next key pressed is kept as key keyIndex
 * of the options, and the row of the key list shows it.
 */
public final class KeyPrompt extends Canvas {
    private int keyIndex = 0;
    private int row = 0;
    private List list = null;

    public KeyPrompt(int keyIndex, int row, List list) {
        this.keyIndex = keyIndex;
        this.row = row;
        this.list = list;
        // The prompt shows itself as soon as it is made.
        DisplayManager.showScreen(this);
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString(GooerController.strings.get("" + keyIndex), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Any key is stored, soft keys too, under keysKey followed by the index. The list row then
     * shows the code and the list comes back, so one press ends the prompt.
     */
    protected final void keyPressed(int keyCode) {
        DisplayManager.canvas.options.saveInt(GooerController.keysKey + keyIndex, keyCode);
        list.set(row, GooerController.strings.get("" + keyIndex) + " - " + GooerController.strings.get(GooerController.blankKey2) + " [" + keyCode + "]", null);
        DisplayManager.showScreen(list);
    }
}
