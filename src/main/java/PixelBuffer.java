/**
 * The 8-bit screen of the remote desktop: one palette index a pixel, turned
 * into ARGB through the colour map when it is read for the phone's view.
 */
public final class PixelBuffer {
    public int width = 0;
    public int height = 0;
    public byte[] data = null;
    /** One row of scratch space for copies within the buffer. */
    public byte[] rowBuffer = null;
    /** Size of the phone's view, for the fitted readers. */
    public int viewWidth = 0;
    public int viewHeight = 0;
    private ColorMap colorMap = null;

    /**
     * One byte a pixel: data holds w * h palette indices, row after row.
     */
    public PixelBuffer(int w, int h) {
        width = w;
        height = h;
        data = new byte[w * h];
        rowBuffer = new byte[w];
    }

    public final void setColorMap(ColorMap map) {
        colorMap = map;
    }

    /** Copies a w x h block of src (rows of stride bytes, from srcX, srcY) to x, y. */
    public final void drawRegion(int x, int y, int w, int h, byte[] src, int stride, int srcX, int srcY) {
        copyFrom(x, y, w, h, src, stride, srcX, srcY);
    }

    public final void copyFrom(int x, int y, int w, int h, byte[] src, int stride, int srcX, int srcY) {
        // A left or top overhang moves the source start and shrinks the block: x = -3, w = 10
        // copies from srcX + 3 with w = 7. The source is not clipped.
        if (x < 0) {
            srcX -= x;
            w += x;
            x = 0;
        }
        if (y < 0) {
            srcY -= y;
            h += y;
            y = 0;
        }
        if (x + w > width) {
            w = width - x;
        }
        if (y + h > height) {
            h = height - y;
        }
        // A block clipped to nothing copies nothing.
        for (int row = 0; row < h && w > 0; row++) {
            System.arraycopy(src, (srcY + row) * stride + srcX, data, (y + row) * width + x, w);
        }
    }

    public final void fillRect(int x, int y, int w, int h, int color) {
        fill(x, y, w, h, color);
    }

    public final void fill(int x, int y, int w, int h, int value) {
        // No clipping: the rectangle must lie inside the buffer, or it spills into the next row or
        // past the array.
        for (int row = y; row < y + h; row++) {
            for (int i = row * width + x; i < row * width + x + w; i++) {
                data[i] = (byte) value;
            }
        }
    }

    public final void fill(byte[] array, byte value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }

    public final boolean readFull(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 0, 1);
    }

    public final boolean readFitted(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 0, 0);
    }

    public final boolean readHalved(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 0, 2);
    }

    public final boolean readFullTurnedRight(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 1, 1);
    }

    public final boolean readFittedTurnedRight(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 1, 0);
    }

    public final boolean readHalvedTurnedRight(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 1, 2);
    }

    public final boolean readFullTurnedLeft(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 2, 1);
    }

    public final boolean readFittedTurnedLeft(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 2, 0);
    }

    public final boolean readHalvedTurnedLeft(int[] out, int x, int y, int w, int h) {
        return read(out, x, y, w, h, 2, 2);
    }

    /**
     * Fills out (w x h, rows of w) with ARGB pixels of the screen as the view
     * sees it: turned right (rotation 1) or left (rotation 2), and read 1:1
     * (mode 1), every second pixel (mode 2) or fitted to the view (mode 0).
     */
    private boolean read(int[] out, int x, int y, int w, int h, int rotation, int mode) {
        // Before a colour map is set, out is left untouched and false returned.
        if (colorMap == null) {
            return false;
        }
        int[] table = colorMap.table;
        int turnedW = rotation == 0 ? width : height;
        int turnedH = rotation == 0 ? height : width;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int u;
                int v;
                if (mode == 0) {
                    // Scales view coordinates to the turned screen; viewWidth and viewHeight must
                    // be nonzero. Width 800 in a 240-wide view maps x 120 to column 400.
                    u = (x + i) * turnedW / viewWidth;
                    v = (y + j) * turnedH / viewHeight;
                } else {
                    u = x + i * (mode == 2 ? 2 : 1);
                    v = y + j * (mode == 2 ? 2 : 1);
                }
                // Turned right, view (u, v) reads screen (v, height - 1 - u); turned left, (width
                // - 1 - v, u).
                int sx = rotation == 0 ? u : rotation == 1 ? v : width - 1 - v;
                int sy = rotation == 0 ? v : rotation == 1 ? height - 1 - u : u;
                // Points off the screen read as opaque black; & 0xFF keeps the palette index
                // within 0 to 255.
                out[j * w + i] = sx < 0 || sy < 0 || sx >= width || sy >= height ? 0xFF000000 : table[data[sy * width + sx] & 0xFF];
            }
        }
        return true;
    }
}
