/**
 * Converts three parallel byte arrays into a lookup table of packed ints, each with 255 in the top
 * byte and low, mid and high in the three bytes below it, and also keeps unsigned short copies of
 * the inputs. A size below 1 makes the constructor throw.
 */
public final class ColorMap {
    public int[] table = null;
    private int shift = 0;
    private int ready = 0;
    private int lastIndex = 0;

    short[] lowBytes = null;
    short[] midBytes = null;
    short[] highBytes = null;

    public ColorMap(int index, int size, byte[] low, byte[] mid, byte[] high) {
        table = null;
        lastIndex = -1;
        shift = 8;

        lowBytes = new short[size];
        midBytes = new short[size];
        highBytes = new short[size];
        for(int i = 0; i < size; i++) {
            lowBytes[i] = (short)(low[i] & 0xff);
            midBytes[i] = (short)(mid[i] & 0xff);
            highBytes[i] = (short)(high[i] & 0xff);
        }

        buildTable(size, low, mid, high, null);
    }

    private void buildTable(int i, byte[] low, byte[] mid, byte[] high, byte[] dummy) {
        if(i < 1) {
            throw new IllegalArgumentException("Map size (" + i + ") must be >= 1");
        } else {
            // shift is 8 here, so the table has max(256, size) slots; for size 10, slots 10 to 255
            // stay 0.
            int max = Math.max(1 << shift, i);
            table = new int[Math.max(max, 256)];

            for(int i1 = 0; i1 < i; i1++) {
                int ti = low[i1] & 0xFF;
                int tm = mid[i1] & 0xFF;
                int th = high[i1] & 0xFF;
                table[i1] =
                        255/*full opaque*/ << 24
                          | ti << 16
                                | tm << 8
                                | th;
            }

            ready = 1;
        }
    }
}
