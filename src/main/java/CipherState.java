public final class CipherState {
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int kind;
    private int count;

    byte[] buffer;

    public CipherState() {
        left = 0; top = 0; right = 0; bottom = 0;
        kind = 0; count = 0;
        buffer = new byte[256];
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    public final int getRight() {
        return right;
    }

    public final int getBottom() {
        return bottom;
    }

    public final int getCount() {
        return count;
    }

    public final int getKind() {
        return kind;
    }

    public final void setLeft(int v) {
        left = v;
    }

    public final void setTop(int v) {
        top = v;
    }

    public final void setRight(int v) {
        right = v;
    }

    public final void setBottom(int v) {
        bottom = v;
    }

    public final void setCount(int v) {
        count = v;
    }

    public final void setKind(int v) {
        kind = v;
    }

    public final void reset() {
        left = 0; top = 0; right = 0; bottom = 0;

        count = 0; kind = 0;
        buffer = new byte[256];
    }
}
