// Bounds.java - Rectangle bounds (left, top, right, bottom) with a fill colour
public final class Bounds {
  /**
   * Edges are stored independently, and no setter checks that left stays at most right or top at
   * most bottom.
   */
  private int left = 0;
  private int top = 0;
  private int right = 0;
  private int bottom = 0;
  public int color = 0;
  public Bounds() {
    this.left = 0;
    this.top = 0;
    this.right = 0;
    this.bottom = 0;
    this.color = 0;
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

  public final void setLeft(int left) {
    this.left = left;
  }

  public final void setTop(int top) {
    this.top = top;
  }

  public final void setRight(int right) {
    this.right = right;
  }

  public final void setBottom(int bottom) {
    this.bottom = bottom;
  }

  /**
   * Zeroes all four edges and the public colour, which is the state the constructor leaves, so one
   * instance can be reused.
   */
  public final void reset() {
    this.left = 0;
    this.top = 0;
    this.right = 0;
    this.bottom = 0;
    this.color = 0;
  }
}
