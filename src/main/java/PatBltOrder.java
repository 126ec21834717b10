/**
 * Adds a background colour, a foreground colour and a Brush to the fields of DstBltOrder; the
 * Brush is created once in the constructor and kept for the object's whole life.
 */
public class PatBltOrder extends DstBltOrder  {
    private int  backColor = 0;
    private int  foreColor = 0;
    private Brush brush = null;

    public PatBltOrder() {
          backColor = 0;
          foreColor = 0;
          brush = null;
          brush = new Brush();
      }

    public final int getBackColor() {
        return backColor;
    }

    public final int getForeColor() {
          return foreColor;
      }

    public final Brush getBrush() {
        return brush;
    }

    public final void setBackColor(int i) {
        backColor = i;
    }

    public final void setForeColor(int i) {
        foreColor = i;
    }

    public void reset() {
          super.reset();
          backColor = 0;
          foreColor = 0;
          // Clears the existing Brush in place rather than replacing it, so a reference taken
          // earlier from getBrush still sees the current brush; brush is never null here, since
          // the constructor always sets it.
          brush.reset();
      }
  }
