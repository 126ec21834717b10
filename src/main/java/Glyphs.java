/**
 *  Glyph index order state. The decoder sets each field under one name and
 *  the renderer reads it under another; each pair below stands for one field
 *  of the order: font (cache id), flags, mix mode, fore colour (the text),
 *  back colour (the opaque box), clip, box, the text origin and the glyph data.
 */
public final class Glyphs
{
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
    private int length = 0;

    public final void setHeaderFlags(int i) { font = i; }
    public final int getLayer() { return font; }

    public final void setSrcBottom(int i) { flags = i; }
    public final int getFlags() { return flags; }

    public final void setSrcTop(int i) { mixMode = i; }
    public final int getColor() { return mixMode; }

    public final void setDstLeft(int i) { textColor = i; }
    public final int getAlpha() { return textColor; }

    public final void setDstRight(int i) { boxColor = i; }
    public final int getMode() { return boxColor; }

    public final void setDstTop(int i) { clipLeft = i; }
    public final int getSrcLeft() { return clipLeft; }

    public final void setPenX(int i) { clipTop = i; }
    public final int getSrcTop() { return clipTop; }

    public final void setDstBottom(int i) { clipRight = i; }
    public final int getSrcRight() { return clipRight; }

    public final void setPenY(int i) { clipBottom = i; }
    public final int getSrcBottom() { return clipBottom; }

    public final void setFlags(int i) { boxLeft = i; }
    public final int getDstLeft() { return boxLeft; }

    public final void setAlpha(int i) { boxTop = i; }
    public final int getDstTop() { return boxTop; }

    public final void setColor(int i) { boxRight = i; }
    public final int getDstRight() { return boxRight; }

    public final void setMode(int i) { boxBottom = i; }
    public final int getDstBottom() { return boxBottom; }

    public final void setSrcLeft(int i) { x = i; }
    public final int getPenX() { return x; }

    public final void setSrcRight(int i) { y = i; }
    public final int getPenY() { return y; }

    public final void setLength(int i) { length = i; }
    public final int getLength() { return length; }

    public final void reset()
    {
        font = flags = mixMode = textColor = boxColor = 0;
        clipLeft = clipTop = clipRight = clipBottom = 0;
        boxLeft = boxTop = boxRight = boxBottom = 0;
        x = y = length = 0;
        data = null;
    }
}
