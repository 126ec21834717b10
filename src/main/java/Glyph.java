/**
 * A glyph of the glyph cache: its cache (row) and index (column), the offset
 * of its origin, its size and its 1-bit data.
 */
public final class Glyph {
    private int row = 0;
    private int column = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int width = 0;
    private int height = 0;
    private byte[] data = null;

    /**
     * The data array is kept as given. Row and column place the glyph in BitmapCache, whose
     * setGlyph needs a row below 12 and a column below 256.
     */
    public Glyph(int row, int column, int offsetX, int offsetY, int width, int height, byte[] data) {
        this.row = row;
        this.column = column;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public final int getRow() {
        return row;
    }

    public final int getColumn() {
        return column;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final byte[] getData() {
        return data;
    }
}
