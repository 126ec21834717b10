/**
 *  Glyph index order state: font (cache id), flags, mix mode, fore colour (the
 *  text), back colour (the opaque box), clip, box, the text origin and the
 *  glyph data.
 */
public final class GlyphIndexOrder
{
    /**
     * Glyph bytes of the order; public, null until some code stores an array, and set back to null
     * by reset.
     */
    public byte[] data = null;

    private int font = 0;
    private int flags = 0;
    private int mixMode = 0;
    private int textColor = 0;
    private int boxColor = 0;
    private int clipLeft = 0;
    private int clipTop = 0;
    private int clipRight = 0;
    private int clipBottom = 0;
    private int boxLeft = 0;
    private int boxTop = 0;
    private int boxRight = 0;
    private int boxBottom = 0;
    private int x = 0;
    private int y = 0;
    /**
     * Kept apart from data: setLength takes any value and nothing here ties it to data.length, so
     * readers cannot assume the two agree.
     */
    private int length = 0;

    public final void setFont(int i) { font = i; }
    public final int getFont() { return font; }

    public final void setFlags(int i) { flags = i; }
    public final int getFlags() { return flags; }

    public final void setMixMode(int i) { mixMode = i; }
    public final int getMixMode() { return mixMode; }

    /**
     * Colours are stored as raw ints; nothing converts or masks them here.
     */
    public final void setTextColor(int i) { textColor = i; }
    public final int getTextColor() { return textColor; }

    public final void setBoxColor(int i) { boxColor = i; }
    public final int getBoxColor() { return boxColor; }

    /**
     * Clip and box edges are kept exactly as given, with no check that left is at most right or
     * top at most bottom.
     */
    public final void setClipLeft(int i) { clipLeft = i; }
    public final int getClipLeft() { return clipLeft; }

    public final void setClipTop(int i) { clipTop = i; }
    public final int getClipTop() { return clipTop; }

    public final void setClipRight(int i) { clipRight = i; }
    public final int getClipRight() { return clipRight; }

    public final void setClipBottom(int i) { clipBottom = i; }
    public final int getClipBottom() { return clipBottom; }

    public final void setBoxLeft(int i) { boxLeft = i; }
    public final int getBoxLeft() { return boxLeft; }

    public final void setBoxTop(int i) { boxTop = i; }
    public final int getBoxTop() { return boxTop; }

    public final void setBoxRight(int i) { boxRight = i; }
    public final int getBoxRight() { return boxRight; }

    public final void setBoxBottom(int i) { boxBottom = i; }
    public final int getBoxBottom() { return boxBottom; }

    public final void setX(int i) { x = i; }
    public final int getX() { return x; }

    public final void setY(int i) { y = i; }
    public final int getY() { return y; }

    public final void setLength(int i) { length = i; }
    public final int getLength() { return length; }

    /**
     * Clears every field so a reused order starts like a new one; the chained assignments set each
     * group to 0, and data is released rather than zeroed, so an array handed out earlier keeps
     * its bytes.
     */
    public final void reset()
    {
        font = flags = mixMode = textColor = boxColor = 0;
        clipLeft = clipTop = clipRight = clipBottom = 0;
        boxLeft = boxTop = boxRight = boxBottom = 0;
        x = y = length = 0;
        data = null;
    }
}
