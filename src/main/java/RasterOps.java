/**
 * Raster operations that combine a source region with a rectangular region
 * of a {@link PixelBuffer}, plus a single-pixel variant of the same
 * operations.  Each operation is selected by an id from 0 to 15; id 10 and
 * ids outside that range leave the target unchanged.
 *
 *   target = pixels.data, stride pixels.width
 *   source = an external byte array with its own stride, or pixels.data
 *            itself when no array is given
 */
public final class RasterOps {

    /* ------------------------------------------------------------------
     * Primitive: in-place invert of a rectangular region of pixels.data.
     * pixels is read before it is checked, so the branch for the external
     * array is never taken.
     * ------------------------------------------------------------------ */
    private static void invertRegion(PixelBuffer pixels,
                                     byte[] src, int srcStride,
                                     int x, int y, int w, int h) {
        // Start offset of the region's top-left pixel in the row-major target. For width 10, x 2
        // and y 1 it is 12.
        int b = pixels.width * y + x;
        // Distance from the pixel after a row's last processed one to the next row's first. With
        // width 10 and w 3, b runs through 12, 13 and 14, reaches 15, then adds 7 to land on 22,
        // the same x one row down.
        int row = pixels.width - w;
        byte[] tgt = pixels.data;
        int col;
        if (pixels != null) {
            col = 0;
            while (col < h) {
                for (int i = 0; i < w; i++) {
                    // The complement flips all eight bits, so 0x0F becomes 0xF0. The cast back to
                    // byte keeps only the low byte of the promoted int.
                    tgt[b] = (byte) ~tgt[b];
                    b++;
                }
                b += row;
                col++;
            }
            return;
        }
        b = y * srcStride + x;
        row = srcStride - w;
        col = 0;
        while (col < h) {
            for (int i = 0; i < w; i++) {
                src[b] = (byte) (src[b] ^ 0xFF);
                b++;
            }
            b += row;
            col++;
        }
    }

    /* ------------------------------------------------------------------
     * Primitive: rectangle copy src -> target (ROP 12).  When src is null
     * the source rows are read from the target itself, scanning in the
     * direction given by the y ordering so overlapping regions copy
     * correctly.
     * ------------------------------------------------------------------ */
    private static void copyRegion(PixelBuffer pixels,
                                   int x, int y, int w, int h,
                                   byte[] src, int srcStride, int srcX, int srcY) {
        // An external source goes to PixelBuffer.copyFrom with its own stride and origin. Only the
        // in-buffer copy below has to choose a row order itself.
        if (src != null) {
            pixels.copyFrom(x, y, w, h, src, srcStride, srcX, srcY);
            return;
        }
        /* Intra-buffer copy.  Walk forward if source row index is below target. */
        int rowStep;
        int b;
        int target;
        // When the source rows start at or after the target rows, copying top-down reads each
        // source row before any write reaches it. For srcY 2, y 1 and h 3, row 2 goes to 1, then 3
        // to 2, then 4 to 3, and row 2 has already been read when it is overwritten.
        if (srcY >= y) {
            rowStep = 0;
            b = pixels.width * srcY + srcX;
            target = pixels.width * y + x;
            while (rowStep < h) {
                // Each row is staged through pixels.rowBuffer, which must hold at least w bytes.
                // So a source and target on the same row that overlap horizontally still copy the
                // original values.
                System.arraycopy(pixels.data, b, pixels.rowBuffer, 0, w);
                System.arraycopy(pixels.rowBuffer, 0, pixels.data, target, w);
                b += pixels.width;
                target += pixels.width;
                rowStep++;
            }
        }
        // Exactly one of the two walks runs, since neither changes srcY or y. When the source lies
        // above the target, say srcY 0, y 1 and h 3, the walk copies row 2 to 3, then 1 to 2, then
        // 0 to 1, so no source row is overwritten before it is read.
        if (srcY < y) {
            rowStep = 0;
            // Offsets of the last row of source and target. The loop steps back by pixels.width
            // per row from there.
            b = pixels.width * (srcY + h - 1) + srcX;
            target = pixels.width * (y + h - 1) + x;
            while (rowStep < h) {
                System.arraycopy(pixels.data, b, pixels.rowBuffer, 0, w);
                System.arraycopy(pixels.rowBuffer, 0, pixels.data, target, w);
                b -= pixels.width;
                target -= pixels.width;
                rowStep++;
            }
        }
    }

    /* ------------------------------------------------------------------
     * Primitive: rectangle AND-merge target = target & src (ROP 8).
     * ------------------------------------------------------------------ */
    private static void andRegion(PixelBuffer pixels,
                                  int x, int y, int w, int h,
                                  byte[] src, int srcStride,
                                  int srcX, int srcY) {
        // Target and source are walked with separate strides, so src can be any byte array with
        // srcStride bytes per row. It must not be null here, and the region must fit in both
        // arrays.
        int target = pixels.width * y + x;
        int tStep = pixels.width - w;
        byte[] tgt = pixels.data;
        // Gap to the next source row, the same role tStep plays for the target. With srcStride 8
        // and w 3, the source index adds 5 after each row.
        int sStep = srcStride - w;
        int s = srcY * srcStride + srcX;
        for (int k = 0; k < h; k++) {
            for (int i = 0; i < w; i++) {
                tgt[target] = (byte) (tgt[target] & src[s]);
                target++;
                s++;
            }
            target += tStep;
            s += sStep;
        }
    }

    /* ------------------------------------------------------------------
     * Primitive: rectangle OR-merge target = target | src.
     * ------------------------------------------------------------------ */
    private static void orRegion(PixelBuffer pixels,
                                 int x, int y, int w, int h,
                                 byte[] src, int srcStride,
                                 int srcX, int srcY) {
        // Same double walk as andRegion, combined with OR, so a bit set in either byte stays set.
        int s = srcY * srcStride + srcX;
        int target = pixels.width * y + x;
        int tStep = pixels.width - w;
        byte[] tgt = pixels.data;
        int sStep = srcStride - w;
        for (int k = 0; k < h; k++) {
            for (int i = 0; i < w; i++) {
                tgt[target] = (byte) (tgt[target] | src[s]);
                target++;
                s++;
            }
            target += tStep;
            s += sStep;
        }
    }

    /* ------------------------------------------------------------------
     * Dispatch wrapper: applies raster operation ropId to the region
     * (x, y, w, h) of pixels, reading the source at (srcX, srcY) of src.
     * ------------------------------------------------------------------ */
    public final void drawRop(int ropId, PixelBuffer pixels,
                              int stride, int x, int y, int w, int h,
                              byte[] src, int srcStride, int srcX, int srcY) {
        // Ids 0, 5 and 15 never read src. Ids 3 and 12 reach copyRegion, which takes a null src by
        // copying within pixels.data. Every other id indexes src directly and needs a non-null
        // array.
        switch (ropId) {

            /* ROP 0   target = 0                              */
            case 0:
                // Constant operations go through PixelBuffer.fill and read neither src nor the old
                // target.
                pixels.fill(x, y, w, h, 0);
                return;

            /* ROP 1   target = invert(target | src)           */
            case 1: {
                int s = srcY * srcStride + srcX;
                int b = pixels.width * y + x;
                int sStep = srcStride - w;
                int tStep = pixels.width - w;
                byte[] tgt = pixels.data;
                for (int k = 0; k < h; k++) {
                    for (int i = 0; i < w; i++) {
                        // The bytes are ORed, then complemented: target 0x0C and source 0x03 give
                        // 0x0F, which is stored as 0xF0.
                        tgt[b] = (byte) ~(tgt[b] | src[s]);
                        b++;
                        s++;
                    }
                    b += tStep;
                    s += sStep;
                }
                return;
            }

            /* ROP 2   target = target & invert(src)           */
            case 2: {
                int s = srcY * srcStride + srcX;
                int b = pixels.width * y + x;
                int sStep = srcStride - w;
                int tStep = pixels.width - w;
                byte[] tgt = pixels.data;
                for (int k = 0; k < h; k++) {
                    for (int i = 0; i < w; i++) {
                        // ~src is computed on the sign-extended int, but the AND with the target
                        // and the cast keep only the low 8 bits. Target 0xFF and source 0x0F give
                        // 0xF0.
                        tgt[b] = (byte) (tgt[b] & ~src[s]);
                        b++;
                        s++;
                    }
                    b += tStep;
                    s += sStep;
                }
                return;
            }

            /* ROP 3   target = invert(src)                    */
            case 3:
                // The copy comes first, then the copied region is inverted in place. The result is
                // the complement of the source bytes, and src itself is left as it was.
                copyRegion(pixels, x, y, w, h, src, srcStride, srcX, srcY);
                invertRegion(pixels, null, stride, x, y, w, h);
                return;

            /* ROP 4   target = invert(target) & src           */
            case 4:
                // Order matters: the target is complemented in place before the AND. Target 0xF0
                // and source 0x3C end as 0x0F & 0x3C = 0x0C.
                invertRegion(pixels, null, stride, x, y, w, h);
                andRegion(pixels, x, y, w, h, src, srcStride, srcX, srcY);
                return;

            /* ROP 5   target = invert(target)                 */
            case 5:
                invertRegion(pixels, null, stride, x, y, w, h);
                return;

            /* ROP 6   target = target ^ src                   */
            case 6: {
                int s = srcY * srcStride + srcX;
                int b = pixels.width * y + x;
                int sStep = srcStride - w;
                int tStep = pixels.width - w;
                byte[] tgt = pixels.data;
                for (int k = 0; k < h; k++) {
                    for (int i = 0; i < w; i++) {
                        tgt[b] = (byte) (tgt[b] ^ src[s]);
                        b++;
                        s++;
                    }
                    b += tStep;
                    s += sStep;
                }
                return;
            }

            /* ROP 7   target = invert(target & src)           */
            case 7: {
                int s = srcY * srcStride + srcX;
                int b = pixels.width * y + x;
                int sStep = srcStride - w;
                int tStep = pixels.width - w;
                byte[] tgt = pixels.data;
                for (int k = 0; k < h; k++) {
                    for (int i = 0; i < w; i++) {
                        // Java gives & a higher precedence than ^, so this is (target & source) ^
                        // 0xFF. Target 0xF0 and source 0x3C give 0x30, which is stored as 0xCF.
                        tgt[b] = (byte) (tgt[b] & src[s] ^ 0xFF);
                        b++;
                        s++;
                    }
                    b += tStep;
                    s += sStep;
                }
                return;
            }

            /* ROP 8   target = target & src                   */
            case 8:
                andRegion(pixels, x, y, w, h, src, srcStride, srcX, srcY);
                return;

            /* ROP 9   target = target ^ invert(src)           */
            case 9: {
                int s = srcY * srcStride + srcX;
                int b = pixels.width * y + x;
                int sStep = srcStride - w;
                int tStep = pixels.width - w;
                byte[] tgt = pixels.data;
                for (int k = 0; k < h; k++) {
                    for (int i = 0; i < w; i++) {
                        // XOR with the complemented source equals the complement of target XOR
                        // source. Target 0x0F and source 0x0F give 0xFF.
                        tgt[b] = (byte) (tgt[b] ^ (src[s] ^ 0xFF));
                        b++;
                        s++;
                    }
                    b += tStep;
                    s += sStep;
                }
                return;
            }

            /* ROP 11  target = target | invert(src)            */
            case 11: {
                int s = srcY * srcStride + srcX;
                int b = pixels.width * y + x;
                int sStep = srcStride - w;
                int tStep = pixels.width - w;
                byte[] tgt = pixels.data;
                for (int k = 0; k < h; k++) {
                    for (int i = 0; i < w; i++) {
                        // Every bit that is clear in the source gets set: target 0x00 and source
                        // 0xF0 give 0x0F.
                        tgt[b] = (byte) (tgt[b] | (src[s] ^ 0xFF));
                        b++;
                        s++;
                    }
                    b += tStep;
                    s += sStep;
                }
                return;
            }

            /* ROP 12  target = src  (copy)                     */
            case 12:
                copyRegion(pixels, x, y, w, h, src, srcStride, srcX, srcY);
                return;

            /* ROP 13  target = invert(target) | src           */
            case 13:
                // The complement comes first, then the OR, the two-pass counterpart of ROP 4.
                invertRegion(pixels, null, stride, x, y, w, h);
                orRegion(pixels, x, y, w, h, src, srcStride, srcX, srcY);
                return;

            /* ROP 14  target = target | src                   */
            case 14:
                orRegion(pixels, x, y, w, h, src, srcStride, srcX, srcY);
                return;

            /* ROP 15  target = 0xFF                           */
            case 15:
                pixels.fill(x, y, w, h, 255);
                return;

            default:
                return;
        }
    }

    /* ------------------------------------------------------------------
     * Single-pixel variant: applies raster operation ropId to the pixel
     * at (x, y) with the low byte of sampledColour as source.
     * ------------------------------------------------------------------ */
    public static void applyPixelOp(int ropId, PixelBuffer pixels,
                                    int x, int y, int sampledColour) {
        if (pixels == null) {
            return;
        }
        // Only the low byte of sampledColour is used, so 0x1A3 becomes 0xA3.
        byte src = (byte) sampledColour;
        byte[] tgt;
        // Same row-major offset as the region operations. x and y must lie inside the buffer for
        // the index to be valid.
        int b = y * pixels.width + x;
        // The old value is read once before the switch, so each case combines the source with the
        // pixel as it was.
        byte current = (tgt = pixels.data)[b];
        switch (ropId) {
            case 0:
                tgt[b] = 0;
                return;
            case 1:
                tgt[b] = (byte) ~(current | src);
                return;
            case 2:
                tgt[b] = (byte) (current & ~src);
                return;
            case 3:
                // The current value is ignored here, as in case 12 and the constant cases 0 and
                // 15.
                tgt[b] = (byte) ~src;
                return;
            case 4:
                tgt[b] = (byte) (~current & src);
                return;
            case 5:
                tgt[b] = (byte) (current ^ 0xFF);
                return;
            case 6:
                tgt[b] = (byte) (current ^ src);
                return;
            case 7:
                tgt[b] = (byte) ~(current & src);
                return;
            case 8:
                tgt[b] = (byte) (current & src);
                return;
            case 9:
                tgt[b] = (byte) (current ^ (src ^ 0xFF));
                return;
            case 11:
                tgt[b] = (byte) (current | (src ^ 0xFF));
                return;
            case 12:
                tgt[b] = src;
                return;
            case 13:
                // Same result as the region form of ROP 13: current 0xF0 and src 0x01 give 0x0F |
                // 0x01 = 0x0F.
                tgt[b] = (byte) ((current ^ 0xFF) | src);
                return;
            case 14:
                tgt[b] = (byte) (current | src);
                return;
            case 15:
                tgt[b] = (byte) 255;
                return;
            default:
                return;
        }
    }
}
