/**
 * Holds one polyline order's start x and y, color, points, rop and length, plus a deltas buffer;
 * reset returns every field to its starting state so one object can be reused.
 */
public final class PolylineOrder {
    private int x;
    private int y;
    private int color;
    private int points;
    private int rop;
    private int length;

    /**
     * Has no getter or setter, so code in the same package reads and writes it directly; it always
     * starts as 256 bytes.
     */
    byte[] deltas;

    public PolylineOrder() {
        x = 0; y = 0; color = 0; points = 0;
        rop = 0; length = 0;
        deltas = new byte[256];
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final int getColor() {
        return color;
    }

    public final int getPoints() {
        return points;
    }

    public final int getLength() {
        return length;
    }

    public final int getRop() {
        return rop;
    }

    public final void setX(int v) {
        x = v;
    }

    public final void setY(int v) {
        y = v;
    }

    public final void setColor(int v) {
        color = v;
    }

    public final void setPoints(int v) {
        points = v;
    }

    public final void setLength(int v) {
        length = v;
    }

    public final void setRop(int v) {
        rop = v;
    }

    public final void reset() {
        x = 0; y = 0; color = 0; points = 0;

        length = 0; rop = 0;
        // Allocates a fresh 256-byte array instead of zeroing the old one, so anyone still holding
        // the previous deltas array keeps its old contents.
        deltas = new byte[256];
    }
}
