/**
 * An input event for the server (type, flags, x, y) or a touch hit area
 * (x, y, width, height).
 */
public final class Hotspot {
    public int type = 0;
    public int flags = 0;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Hotspot(int type, int flags, int x, int y) {
        this.type = type;
        this.flags = flags;
        this.x = x;
        this.y = y;
    }

    /**
     * The boolean becomes flags 1 or 0. The event constructor leaves width and height at 0, since
     * both uses share the same fields.
     */
    public Hotspot(int type, int x, int y, int width, int height, boolean flag) {
        this.type = type;
        this.flags = flag ? 1 : 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
