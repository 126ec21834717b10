// ByteChunk.java - Generic data chunk with type identifier
public final class ByteChunk {
  private byte[] data = null;
  private int type = 0;

  /**
   * Keeps the given array reference itself, so getData returns that same array and writes through
   * either side are shared.
   */
  public ByteChunk(int type, byte[] data) {
    this.data = null;
    this.type = 0;
    this.type = type;
    this.data = data;
  }
  public final int getType() {
    return type;
  }

  public final byte[] getData() {
    return data;
  }
}
