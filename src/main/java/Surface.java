// ================================================================
// Surface: Drawing targets and rasterizing
// ================================================================

public final class Surface {

    // Fields

    private RasterOps rasterizer;

    /**
     * Target of every drawing call; drawMonoBitmap reads its data array as one byte per pixel, row
     * by row, at index y * buffer.width + x.
     */
    public PixelBuffer buffer;

    /**
     * Cursor handed out by takeCursor; replaced, or set to null, by setCursor.
     */
    private ImageFrame pendingPointer;

    /**
     * Set by setCursor and cleared by takeCursor, so a reader can poll it to learn whether
     * setCursor ran since the last takeCursor.
     */
    public boolean pointerChanged;

    /**
     * True from a markDirty call until the next updateDirtyRect(false, ...) call, which clears it
     * even when it returns no rectangle.
     */
    public boolean dirty;

    /**
     * Accumulated dirty area as {left, top, right, bottom} with right and bottom exclusive; the
     * empty state is {width, height, 0, 0}, which a first mark inside the surface replaces on all
     * four sides.
     */
    private int[] dirtyRect;

    public int width;

    public int height;

    /**
     * Supplies cached bitmaps to drawBitmapFromSource and drawCachedBitmap; both dereference it
     * without a null check, so setImageSource has to run first.
     */
    private BitmapCache imageSource;

    /**
     * The four clip edges are inclusive pixel coordinates and start out covering the whole
     * surface, 0..width-1 and 0..height-1.
     */
    private int clipTop;

    private int clipLeft;

    private int clipRight;

    private int clipBottom;

    /**
     * Default cursor frame; while it is non-null setDefaultCursor returns at once.
     */
    private ImageFrame cachedPointer;

    public Surface(int w, int h) {
        rasterizer = null;
        pendingPointer = null;
        pointerChanged = false;
        dirty = false;
        width = 0;
        height = 0;
        imageSource = null;
        clipTop = 0;
        clipLeft = 0;
        clipRight = 0;
        clipBottom = 0;
        cachedPointer = null;

        rasterizer = new RasterOps();

        width = w;
        height = h;
        clipRight = w - 1;
        clipBottom = h - 1;

        dirtyRect = new int[4];
        // Left is set to w on the next line, leaving {w, h, 0, 0}: left is not below right, so
        // nothing counts as dirty yet.
        dirtyRect[0] = dirtyRect[2] = dirtyRect[3] = 0;
        dirtyRect[0] = w;
        dirtyRect[1] = h;

        buffer = new PixelBuffer(w, h);
    }

    public final void markDirty(int xx, int yy, int ww, int hh) {
        updateDirtyRect(true, xx, yy, ww, hh);
    }

    /**
     * With dirtying true the rectangle grows to the union and null is returned; with false the
     * current rectangle is handed out as a copy and reset to empty, or null comes back when
     * nothing was marked. Example on a fresh surface: marking (10, 20, 5, 5) and then (0, 0, 2, 2)
     * gives {0, 0, 15, 25}. Synchronized so that a union never interleaves with a copy-and-reset.
     */
    public final synchronized int[] updateDirtyRect(boolean dirtying, int x, int y, int w, int h) {
        if (dirtying) {
            dirty = true;

            int ax = w + x;
            int ay = h + y;

            if (x < dirtyRect[0]) dirtyRect[0] = x;
            if (y < dirtyRect[1]) dirtyRect[1] = y;
            if (ax > dirtyRect[2]) dirtyRect[2] = ax;
            if (ay > dirtyRect[3]) dirtyRect[3] = ay;

            return null;
        } else {
            dirty = false;

            // Check if something has been drawn to surface and
            // we have to update some areas.
            if (dirtyRect[0] < dirtyRect[2] &&
                dirtyRect[1] < dirtyRect[3]) {

                // A copy is returned because the shared array is reset to the empty state right
                // after.
                int rect[] = new int[4];
                for(int i = 0; i < 4; i++)
                    rect[i] = dirtyRect[i];

                dirtyRect[0] = dirtyRect[2] = dirtyRect[3] = 0;
                dirtyRect[0] = width;
                dirtyRect[1] = height;

                return rect;
            } else return null;
        }
    }

    public final void setImageSource(BitmapCache cache) {
        imageSource = cache;
    }

    /**
     * Copies the bytes straight into the buffer; neither the clip rectangle nor the dirty
     * rectangle is consulted here.
     */
    public final void drawBitmap(byte[] data, int offset, int x, int y, int w, int h) {
        buffer.drawRegion(x, y, w, h, data, offset, 0, 0);
    }

    public final void resetClip() {
        clipTop = 0;
        clipLeft = 0;
        clipRight = width - 1;
        clipBottom = height - 1;
    }

    /**
     * Only the outer edges are clamped: top and left are raised to 0, and right and bottom are
     * lowered to the last column and row.
     */
    public final void setClip(Bounds rect) {
        clipTop = rect.getTop();
        if (clipTop < 0)
            clipTop = 0;

        clipLeft = rect.getLeft();
        if (clipLeft < 0)
            clipLeft = 0;

        clipRight = rect.getRight();
        if (clipRight > width - 1)
            clipRight = width -1;

        clipBottom = rect.getBottom();
        if (clipBottom > height - 1)
            clipBottom = height -1;
    }

    /**
     * Rectangles that start right of or below the clip are dropped first. Example with a
     * horizontal clip of 0..99: left 90 and w 20 give right 109, clamped to 99, so xsize is 10.
     */
    public final void fillBrushRect(int left, int top, int w, int h, int color) {
        if (left > clipRight || top > clipBottom)
            return;
        int right = left + w -1;
        if (right > clipRight) right = clipRight;
        if (left < clipLeft) left = clipLeft;
        int xsize = right - left + 1;
        int bottom = top + h -1;
        if (bottom > clipBottom) bottom = clipBottom;
        if (top < clipTop) top = clipTop;
        int ysize = bottom - top + 1;

        buffer.fillRect(left, top, xsize, ysize, color);
        markDirty(left, top, xsize, ysize);
    }

    /**
     * Axis-aligned lines clamp their ends to the clip once and test only their row or column;
     * other lines test the clip for each pixel.
     */
    public final void drawLine(int startX, int startY, int endX, int endY, int color, int rop) {
        // Vertical and horizontal lines are drawn directly, all others
        // with the Bresenham algorithm.
        if (startX == endX || startY == endY) {
            // Horizontal case: the whole line is dropped unless its row lies within the clip.
            if (startY == endY) {
                if ((startY >= clipTop) && (startY <= clipBottom)) {
                    // The loop paints from startX up to endX - 1, while the dirty mark covers
                    // through endX.
                    if (startX < endX) {
                        if (startX < clipLeft) startX = clipLeft;
                        if (endX > clipRight) endX = clipRight;

                        // Draw line
                        for(int i = 0; i < endX - startX; i++)
                            RasterOps.applyPixelOp(rop, buffer, startX + i, startY, color);

                        markDirty(startX, startY, endX - startX + 1, 1);
                    } else {
                        // Right-to-left lines are painted from endX upward, so the two ends are
                        // clamped in swapped roles.
                        if (endX < clipLeft) endX = clipLeft;
                        if (startX > clipRight) startX = clipRight;

                        // Draw line
                        for(int i = 0; i < startX - endX; i++)
                            RasterOps.applyPixelOp(rop, buffer, endX + i, startY, color);

                        markDirty(endX, startY, startX - endX + 1, 1);
                    }
                }
            }
            else {
                // Vertical case, mirroring the horizontal one with rows and columns exchanged.
                if ((startX >= clipLeft) && (startX <= clipRight)) {
                    if (startY < endY) {
                        if (startY < clipTop) startY = clipTop;
                        if (endY > clipBottom) endY = clipBottom;

                        // Draw line
                        for(int i = 0; i < endY - startY; i++)
                            RasterOps.applyPixelOp(rop, buffer, startX, startY + i, color);

                        markDirty(startX, startY, 1, endY - startY + 1);
                    } else {
                        if (endY < clipTop) endY = clipTop;
                        if (startY > clipBottom) startY = clipBottom;

                        // Draw line
                        for(int i = 0; i < startY - endY; i++)
                            RasterOps.applyPixelOp(rop, buffer, startX, endY + i, color);

                        markDirty(startX, endY, 1, startY - endY + 1);
                    }
                }
            }
        } else {
            int dx = Math.abs(endX - startX);
            int dy = Math.abs(endY - startY);
            int x = startX;
            int y = startY;
            int incX1, incX2, incY1, incY2;

            // Initialize
            if (endX >= startX) {
                incX1 = 1;
                incX2 = 1;
            } else {
                incX1 = -1;
                incX2 = -1;
            }

            if (endY >= startY) {
                incY1 = 1;
                incY2 = 1;
            } else {
                incY1 = -1;
                incY2 = -1;
            }

            // Determine slope
            int den, num, numAdd, numPixels;
            // When dx >= dy the line is x-major: incX2 moves x on every pixel and incY1 moves y
            // only when the accumulator num reaches den; the other branch swaps those roles. Trace
            // (0,0) to (4,2): den 4, num starts at 2, numAdd 2, and the loop plots (0,0), (1,1),
            // (2,1), (3,2), (4,2), both ends included.
            if (dx >= dy) {
                incX1 = 0;
                incY2 = 0;
                den = dx;
                num = dx / 2;
                numAdd = dy;
                numPixels = dx;
            } else {
                incX2 = 0;
                incY1 = 0;
                den = dy;
                num = dy / 2;
                numAdd = dx;
                numPixels = dy;
            }

            // Track each pixel along path
            for (int i = 0; i <= numPixels; i++) {
                // Pixels outside the clip are skipped one by one, but the walk goes on, so the
                // visible part keeps the line's slope.
                if (x >= clipLeft && x <= clipRight && y >= clipTop && y <= clipBottom)
                    RasterOps.applyPixelOp(rop, buffer, x, y, color);

                num += numAdd;
                if (num >= den) {
                    num -= den;
                    x += incX1;
                    y += incY1;
                }
                x += incX2;
                y += incY2;
            }

            // Mark the bounding rectangle dirty
            int minX = startX < endX ? startX : endX;
            int maxX = startX > endX ? startX : endX;
            int minY = startY < endY ? startY : endY;
            int maxY = startY > endY ? startY : endY;
            // The dirty mark is the unclipped bounding box of the two end points.
            markDirty(minX, minY, maxX - minX + 1, maxY - minY + 1);
        }
    }

    /**
     * Destination-only operation: drawRop gets no source array and a source stride of 0, after the
     * same edge clipping as fillBrushRect.
     */
    public final void copyBitmap(DstBltOrder order) {
        int left = order.getX();
        int top = order.getY();
        int w = order.getWidth();
        int h = order.getHeight();

        if (left > clipRight || top > clipBottom)
            return;
        int right = left + w - 1;
        if (right > clipRight) right = clipRight;
        if (left < clipLeft) left = clipLeft;
        int xsize = right - left + 1;
        int bottom = top + h - 1;
        if (bottom > clipBottom) bottom = clipBottom;
        if (top < clipTop) top = clipTop;
        int ysize = bottom - top + 1;

        rasterizer.drawRop(order.getRop(), buffer, width, left, top, xsize,
                ysize, null, 0, 0, 0);
        markDirty(left, top, xsize, ysize);
    }

    /**
     * Screen-to-screen copy: the destination is clipped and the source origin is shifted by the
     * same amounts.
     */
    public final void drawOffsetBitmap(ScrBltOrder order) {
        int dstx = order.getX();
        int dsty = order.getY();

        if (dstx > clipRight || dsty > clipBottom)
            return;
        int dstw = order.getWidth();
        int dsth = order.getHeight();
        int srcx = order.getSourceX();
        int srcy = order.getSourceY();
        int edgeX = dstx + dstw - 1;
        if (edgeX > clipRight) edgeX = clipRight;
        if (dstx < clipLeft) dstx = clipLeft;
        dstw = edgeX - dstx + 1;
        int edgeY = dsty + dsth - 1;
        if (edgeY > clipBottom) edgeY = clipBottom;
        if (dsty < clipTop) dsty = clipTop;
        dsth = edgeY - dsty + 1;
        // Example: an order at x 5 with source x 100 and clipLeft 10 draws from x 10, so the
        // source moves to 105 and the copied pixels stay aligned.
        srcx += (dstx - order.getX());
        srcy += (dsty - order.getY());

        // No source array is passed; the surface width is given as the source stride.
        rasterizer.drawRop(order.getRop(), buffer, width, dstx, dsty, dstw,
                dsth, null, width, srcx, srcy);
        markDirty(dstx, dsty, dstw, dsth);
    }

    /**
     * Draws a bitmap fetched from imageSource by cache id and index, clipped and offset like
     * drawOffsetBitmap.
     */
    public final void drawBitmapFromSource(MemBltOrder order) {
        int dstX = order.getX();
        int dstY = order.getY();

        if (dstX > clipRight || dstY > clipBottom)
            return;

        int dstW = order.getWidth();
        int dstH = order.getHeight();
        int srcX = order.getSourceX();
        int srcY = order.getSourceY();

        int edgeX = dstX + dstW - 1;
        if (edgeX > clipRight) edgeX = clipRight;
        if (dstX < clipLeft) dstX = clipLeft;
        dstW = edgeX - dstX + 1;
        int edgeY = dstY + dstH - 1;
        if (edgeY > clipBottom) edgeY = clipBottom;
        if (dstY < clipTop) dstY = clipTop;
        dstH = edgeY - dstY + 1;

        srcX += (dstX - order.getX());
        srcY += (dstY - order.getY());

        try {
            // The requested size is the clipped extent plus the source offset, which is the area
            // the raster step reads.
            ImageDecoder image = imageSource.getBitmap(order.getCacheId(),
                    order.getCacheIndex(), dstW + srcX, dstH + srcY);

            // When no bitmap comes back the raster step is skipped, but the area is still marked
            // dirty.
            if (image != null)
                rasterizer.drawRop(order.getRop(), buffer, width, dstX, dstY, dstW,
                    dstH, image.getData(), image.getSize(), srcX, srcY);

            // Update area in display
            markDirty(dstX, dstY, dstW, dstH);
        } catch (ProtocolException e) {
            // Pretend that drawing was successful, even though it even wasn't
        }
    }

    /**
     * Builds an xsize by ysize array of color bytes for the clipped area and blends it in with
     * drawRop. Unlike the public drawing calls it does not drop rectangles that start right of or
     * below the clip, so its callers check that first. Only styles 0 and 3 mark the area dirty.
     */
    private void drawBrushPattern(int rop, int x, int y, int w, int h, int backColor, int foreColor, Brush rawPattern) {
        int right = x + w - 1;
        if (right > clipRight) right = clipRight;
        if (x < clipLeft) x = clipLeft;
        int xsize = right - x + 1;

        int bottom = y + h - 1;
        if (bottom > clipBottom) bottom = clipBottom;
        if (y < clipTop) y = clipTop;
        int ysize = bottom - y + 1;

        switch (rawPattern.getStyle()) {
            // Style 0: every pattern byte gets backColor.
            case 0:
                byte pattern0[] = new byte[xsize * ysize];
                buffer.fill(pattern0, (byte)backColor);
                rasterizer.drawRop(
                        rop,
                        buffer,
                        width, x, y, xsize,
                        ysize, pattern0,
                        xsize, 0, 0);
                markDirty(x, y, xsize, ysize);
                return;
            // Style 3: an 8 by 8 monochrome pattern, one byte per row, where bit (column + offX) %
            // 8 picks foreColor when set and backColor when clear. With offX 0 and row byte 0x01,
            // columns 0 and 8 take foreColor and columns 1 to 7 take backColor.
            case 3:
                byte pattern1[] = new byte[xsize * ysize];
                byte pattern2[] = rawPattern.getData();
                int offX = rawPattern.getOrigin();
                int offY = 0;


                byte bits = 0;
                // A uniform brush uses only its first byte, for every row.
                if (rawPattern.uniform) {
                    // The bytes 0 and 0xFF need no bit tests: the whole pattern becomes backColor
                    // or foreColor.
                    if (pattern2[0] == 0 || pattern2[0] == (byte)255) {
                        byte color = (byte)foreColor;
                        if (pattern2[0] == 0) color = (byte)backColor;
                        buffer.fill(pattern1, color);
                    } else {
                        // Use a temporary row for data.
                        byte temp[] = new byte[xsize];
                        // One row is built and then copied into each of the ysize rows.
                        int row_offset = 0;
                        for (int i = 0; i < xsize; i++) {
                            bits = pattern2[0];
                            if ((bits & (1 << ((i + offX) % 8))) == 0)
                                temp[i] = (byte)backColor;
                            else
                                temp[i] = (byte)foreColor;
                        }
                        for (int j = 0; j < ysize; j++) {
                            System.arraycopy(temp, 0, pattern1, row_offset, xsize);
                            row_offset += xsize;
                        }
                    }
                } else {
                    int offset = 0;
                    for (int i = 0; i < ysize; i++) {
                        // Rows from 8 on copy the finished row (i + offY) % 8, so row 10 repeats
                        // row 2; the first eight rows are always built before any copy reads them.
                        if (i >= 8) {
                            int row = ((i + offY) % 8) * xsize;
                            System.arraycopy(pattern1, row, pattern1, offset, xsize);
                            offset += xsize;
                        }
                        else {
                            bits = pattern2[(i + offY) % 8];

                            for (int j = 0; j < xsize; j++) {
                                byte bitmask = (byte)(1 << ((j + offX) % 8));
                                if ((bits & bitmask) == 0)
                                    pattern1[offset] = (byte)backColor;
                                else
                                    pattern1[offset] = (byte)foreColor;
                                offset++;
                            }
                        }
                    }
                }

                rasterizer.drawRop(rop, buffer, width, x, y, xsize, ysize,
                        pattern1, xsize, 0, 0);
                markDirty(x, y, xsize, ysize);
                return;
            default: // No brush, do nothing but quit here
                return;
        }
    }

    /**
     * Rejects orders that start right of or below the clip, since drawBrushPattern does not.
     */
    public final void drawBrush(PatBltOrder order) {
        Brush pattern = order.getBrush();
        int x = order.getX();
        int y = order.getY();

        // Do not draw outside screen
        if (x > clipRight || y > clipBottom)
            return;

        int xsize = order.getWidth();
        int ysize = order.getHeight();
        int color = order.getForeColor();
        int backColor = order.getBackColor();

        // The order's fore color goes into the backColor parameter and its back color into
        // foreColor, so style 0 fills with the order's fore color and style 3 uses it for clear
        // bits.
        drawBrushPattern(order.getRop(), x, y, xsize, ysize, color, backColor, pattern);
    }

    /**
     * Combines a cached bitmap with the order's brush; the order's rop picks a fixed sequence of
     * drawRop and drawBrushPattern steps.
     */
    public final void drawCachedBitmap(Mem3BltOrder order) {
        int x = order.getX();
        int y = order.getY();

        if (x > clipRight || y > clipBottom)
            return;

        int w = order.getWidth();
        int h = order.getHeight();
        int offsetX = order.getSourceX();
        int offsetY = order.getSourceY();
        int foreColor = order.getForeColor();
        int backColor = order.getBackColor();
        Brush pattern = order.getBrush();

        // Make sure nothing is drawn outside clip rectangle
        int right = x + w - 1;
        if (right > clipRight) right = clipRight;
        if (x < clipLeft) x = clipLeft;
        int xsize = right - x + 1;
        int bottom = y + h - 1;
        if (bottom > clipBottom) bottom = clipBottom;
        if (y < clipTop) y = clipTop;
        int ysize = bottom - y + 1;
        // Source offsets shift by the amount the destination was clipped, as in drawOffsetBitmap.
        offsetX += x - order.getX();
        offsetY += y - order.getY();

        try {
            ImageDecoder cachedImage = imageSource.getBitmap(order.getCacheId(), order
                    .getCacheIndex(), xsize + offsetX, ysize + offsetY);
            // Without a bitmap nothing is drawn and nothing is marked dirty.
            if (cachedImage == null) return;
            // Only the default case calls markDirty itself; the other three rely on
            // drawBrushPattern, which marks the area only for brush styles 0 and 3. The 0xb8
            // sequence applies the brush, then the bitmap, then the same brush again.
            switch (order.getRop()) {
                case 0xb8:
                    drawBrushPattern(6, x, y, xsize, ysize, foreColor, backColor, pattern);
                    rasterizer.drawRop(8, buffer, width, x, y, xsize,
                            ysize, cachedImage.getData(), cachedImage.getSize(), offsetX, offsetY);
                    drawBrushPattern(6, x, y, xsize, ysize, foreColor, backColor, pattern);
                    break;
                case 0xc0: // source and pat
                    rasterizer.drawRop(12, buffer, width, x, y, xsize,
                            ysize, cachedImage.getData(), cachedImage.getSize(), offsetX, offsetY);
                    drawBrushPattern(8, x, y, xsize, ysize, foreColor, backColor, pattern);
                    return;
                case 105:
                    rasterizer.drawRop(6, buffer, width, x, y, xsize,
                            ysize, cachedImage.getData(), cachedImage.getSize(), offsetX, offsetY);
                    drawBrushPattern(9, x, y, xsize, ysize, foreColor, backColor, pattern);
                    break;
                default:
                    rasterizer.drawRop(12, buffer, width, x, y, xsize,
                            ysize, cachedImage.getData(), cachedImage.getSize(), offsetX, offsetY);
                    markDirty(x, y, xsize, ysize);
                    return;
            }
        } catch (ProtocolException e) {
            // Pretend that drawing was successful, even though it even wasn't
        }
    }

    /**
     * Reads a signed value of one or two bytes through offset[0], a one-element cursor that is
     * advanced past the bytes read. Bit 7 of the first byte says a second byte follows, bit 6 is
     * the sign, and the low six bits form the top of the value. Examples: 0x7F reads as -1, 0x85
     * 0x10 as 0x510 (1296), and 0xC0 0x00 as -16384.
     */
    static int readCompactInt(byte[] data, int[] offset) {
        int base = (data[offset[0]++] & 0xff);
        int msb = base & 0x80;
        if ((base & 0x40) != 0)
            base |= 0xffffffc0;
        else
            base &= 0x3f;

        if (msb != 0)
            base = (base << 8) | (data[offset[0]++] & 0xff);

        return base;
    }

    /**
     * Draws a bitmap of one bit per pixel, most significant bit first, with col2 for set bits;
     * clear bits become col1 unless rop is 0. Each row takes a whole number of bytes, so w 10
     * gives a rowwidth of 2.
     */
    public final void drawMonoBitmap(int rop, int left, int top, int w, int h, byte[] bits, int col1, int col2) {
        int mask = 128;
        int rowwidth = ((w - 1) / 8 + 1);

        // Make sure nothing is drawn outside clip rectangle
        if (left > clipRight || top > clipBottom)
            return;

        if (bits.length == 0)
            return;

        int right = left + w -1;
        if (right > clipRight) right = clipRight;
        int drawX;
        // Left clipping keeps the row start at left: xsize and currentPixel are measured from
        // left, and columns before drawX are stepped over without writing.
        if (left < clipLeft) drawX = clipLeft;
        else drawX = left;
        int xsize = right - left + 1;
        int bottom = top + h -1;
        if (bottom > clipBottom) bottom = clipBottom;
        int drawY;
        if (top < clipTop) drawY = clipTop;
        else drawY = top;
        int ysize = bottom - drawY + 1;

        // Skip the bitmap rows above the clip rectangle
        int byteIndex = (rowwidth * (drawY - top)) % bits.length;
        byte foreground = (byte)col2;
        byte background = (byte)col1;
        byte output[] = buffer.data;
        int currentPixel = drawY * buffer.width + left;
        // No byte is written at or past index width * height.
        int terminate = buffer.width * buffer.height;
        // Added after each row to move currentPixel from the end of one drawn row to the start of
        // the next.
        int remainder = buffer.width - xsize;
        // Row counter; a row is painted only while it is not negative.
        int dit = drawY;

        // With rop 0 only the set bits are drawn, otherwise clear bits get col1.

        if (rop == 0) {
            for(int i = 0; i < ysize; i++) {
                for(int c = 0; c < xsize; c++) {
                    if (mask == 0) {
                        // After eight pixels the next byte is taken, wrapping to 0 at the end of
                        // bits, so a short array repeats.
                        if (++byteIndex == bits.length)
                            byteIndex = 0;
                        mask = 128;
                    }

                    if ((bits[byteIndex] & mask) != 0) {
                        if ((left + c) >= drawX && dit >= 0) {
                            if (currentPixel < terminate)
                                output[currentPixel++] = foreground;
                        } else currentPixel++;
                    } else {
                        currentPixel++;
                    }
                    mask >>= 1;
                }

                dit++;
                currentPixel += remainder;
                // Moves byteIndex to the first byte of the next row, since inside the row it
                // already advanced (xsize - 1) / 8 times. With w and xsize both 10 and rowwidth 2,
                // it advanced once and this step adds one more.
                byteIndex += rowwidth - (xsize - 1) / 8;
                mask = 128;
                if (byteIndex == bits.length)
                    byteIndex = 0;
            }
        } else {
            for(int i = 0; i < ysize; i++) {
                for(int c = 0; c < xsize; c++) {
                    if (mask == 0) {
                        if (++byteIndex == bits.length)
                            byteIndex = 0;
                        mask = 128;
                    }

                    if ((left + c) >= drawX && dit >= 0) {
                        if ((bits[byteIndex] & mask) != 0) {
                            if (currentPixel < terminate)
                                output[currentPixel++] = foreground;
                        } else if (currentPixel < terminate) {
                            output[currentPixel++] = background;
                        }
                    } else currentPixel++;

                    mask >>= 1;
                }
                dit++;
                currentPixel += remainder;
                byteIndex += rowwidth - (xsize - 1) / 8;
                mask = 128;
                if (byteIndex == bits.length)
                    byteIndex = 0;
            }
        }

        markDirty(drawX, drawY, xsize, ysize);
    }

    // Cursor handling
    // ---------------------------------------------------------------

    public final void setDefaultCursor() {
        // After any other setCursor call cachedPointer is null again, so the next call here
        // rebuilds and queues the default frame.
        if (cachedPointer != null) return;

        cachedPointer = new ImageFrame(10, 10, 32, 32, null);
        cachedPointer.image = ByteUtil.loadImage(7);
        ImageFrame pointer = cachedPointer;
        setCursor(cachedPointer);

        // setCursor clears the cached pointer; keep it so that the
        // default cursor is only created once
        cachedPointer = pointer;
    }

    /**
     * Always raises pointerChanged, even for the same frame; null leaves no pending cursor.
     */
    public final void setCursor(ImageFrame img) {
        pointerChanged = true;
        if (img != null)
            pendingPointer = img;
        else
            pendingPointer = null;

        // Discard cached cursor so that setDefaultCursor can be called more
        // than once
        cachedPointer = null;
    }

    /**
     * The pending frame is not cleared, so repeated calls return the same frame until setCursor
     * changes it.
     */
    public final ImageFrame takeCursor() {
        pointerChanged = false;
        return pendingPointer;
    }
}
