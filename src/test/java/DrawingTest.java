import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The screen's readers and the drawing orders as the protocol layer hands them to the surface. */
public class DrawingTest {
    /** A buffer whose pixel values are their indexes, and whose colour map gives 0xff000000 | index. */
    private static PixelBuffer numbered(int w, int h) {
        PixelBuffer b = new PixelBuffer(w, h);
        for (int i = 0; i < w * h; i++) {
            b.data[i] = (byte) i;
        }
        byte[] zero = new byte[256];
        byte[] index = new byte[256];
        for (int i = 0; i < 256; i++) {
            index[i] = (byte) i;
        }
        // Red and green stay zero and blue is the index, so each read pixel equals its buffer
        // index.
        b.setColorMap(new ColorMap(8, 256, zero, zero, index));
        return b;
    }

    private static int[] read(PixelBuffer b, String reader, int x, int y, int w, int h) throws Exception {
        int[] out = new int[w * h];
        // Readers are found by name as "read" plus the suffix; a renamed reader fails here with
        // NoSuchMethodException.
        PixelBuffer.class.getMethod("read" + reader, int[].class, int.class, int.class, int.class, int.class)
                .invoke(b, out, x, y, w, h);
        for (int i = 0; i < out.length; i++) {
            // Every pixel must come back opaque; alpha is then masked off for the comparison.
            assertEquals(0xff000000, out[i] & 0xff000000);
            out[i] &= 0xffffff;
        }
        return out;
    }

    @Test
    public void readersTurnScaleAndColourTheScreen() throws Exception {
        // 0 1 2 3
        // 4 5 6 7
        PixelBuffer b = numbered(4, 2);
        assertArrayEquals(new int[] {1, 2, 5, 6}, read(b, "Full", 1, 0, 2, 2));
        // Halved takes every second pixel: 0 and 2 of row 0.
        assertArrayEquals(new int[] {0, 2}, read(b, "Halved", 0, 0, 2, 1));
        b.viewWidth = 8;
        b.viewHeight = 4;
        // An 8x4 view of a 4x2 buffer doubles it: view rows 1 and 2 map to buffer rows 0 and 1,
        // and each pixel appears twice.
        assertArrayEquals(new int[] {0, 0, 1, 1, 4, 4, 5, 5}, read(b, "Fitted", 0, 1, 4, 2));
        // turned right: 4 0 / 5 1 / 6 2 / 7 3
        assertArrayEquals(new int[] {4, 0, 5, 1, 6, 2, 7, 3}, read(b, "FullTurnedRight", 0, 0, 2, 4));
        // Halved keeps turned rows 0 and 2 of column 0: 4 and 6.
        assertArrayEquals(new int[] {4, 6}, read(b, "HalvedTurnedRight", 0, 0, 1, 2));
        b.viewWidth = 1;
        b.viewHeight = 2;
        assertArrayEquals(new int[] {4, 6}, read(b, "FittedTurnedRight", 0, 0, 1, 2));
        // turned left: 3 7 / 2 6 / 1 5 / 0 4
        assertArrayEquals(new int[] {3, 7, 2, 6, 1, 5, 0, 4}, read(b, "FullTurnedLeft", 0, 0, 2, 4));
        // Turned left, rows 0 and 2 start with 3 and 1.
        assertArrayEquals(new int[] {3, 1}, read(b, "HalvedTurnedLeft", 0, 0, 1, 2));
        assertArrayEquals(new int[] {3, 1}, read(b, "FittedTurnedLeft", 0, 0, 1, 2));
        // A fresh buffer with no colour map set makes readFull return false.
        assertFalse(new PixelBuffer(2, 2).readFull(new int[4], 0, 0, 2, 2));
    }

    private static final class Orders extends ByteArrayOutputStream {
        int count = 0;

        Orders bytes(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        /**
         * Low byte first, as the decoder reads shorts.
         */
        Orders shorts(int... values) {
            for (int v : values) {
                write(v);
                write(v >> 8);
            }
            return this;
        }

        /** A primary order of type with its field flags (size bytes). */
        Orders primary(int control, int type, int flags, int size) {
            // count tells decodeRecords how many orders the stream holds.
            count++;
            bytes(control, type);
            for (int i = 0; i < size; i++) {
                // The flag bytes go low byte first; size 3 writes 0x383c3f as 3f 3c 38.
                write(flags >> (8 * i));
            }
            return this;
        }

        /** A secondary order of type whose body has length bytes. */
        Orders secondary(int type, int length) {
            return secondary(type, 0, length);
        }

        Orders secondary(int type, int flags, int length) {
            // A 13-byte body writes 6 in the length field.
            count++;
            bytes(3);
            shorts(length + 6 - 13, flags);
            return bytes(type);
        }
    }

    /** The bytes written so far, as the stream the protocol layer reads. */
    private static ByteArrayStream stream(Orders o) {
        byte[] data = o.toByteArray();
        ByteArrayStream stream = new ByteArrayStream(data.length);
        stream.writeBytes(data, 0, 0, data.length);
        // The limit is the bytes written, so decoding stops at the last order.
        stream.setLimit(data.length);
        return stream;
    }

    /** The orders drawn on a 16x8 surface, which the test gets back. */
    private static Surface draw(Orders o) throws Exception {
        ByteArrayStream stream = stream(o);
        // A fresh cache each draw, so bitmaps and glyphs cached by one test are not seen by the
        // next.
        OpcodeDecoder.setSink(new BitmapCache());
        OpcodeDecoder decoder = new OpcodeDecoder();
        Surface surface = new Surface(16, 8);
        decoder.setTarget(surface);
        decoder.reset();
        decoder.decodeRecords(stream, stream.getLimit(), o.count);
        return surface;
    }

    /** Each pixel's low four bits as a hex digit, 0 as a dot. */
    private static void assertScreen(String[] expected, Surface surface) {
        StringBuffer screen = new StringBuffer();
        StringBuffer wanted = new StringBuffer();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                // Row-major, 16 pixels a row; only the low four bits are compared.
                int v = surface.buffer.data[y * 16 + x] & 0xf;
                screen.append(v == 0 ? '.' : Character.toUpperCase(Character.forDigit(v, 16)));
            }
            screen.append('\n');
            wanted.append(expected[y]).append('\n');
        }
        // Whole screens are compared, so a failure shows every row.
        assertEquals(wanted.toString(), screen.toString());
    }

    @Test
    public void ordersDrawThroughTheirStateIntoTheSurface() throws Exception {
        Orders o = new Orders();
        // opaque rect (1,1) 4x3 in colour 5
        o.primary(0x09, 10, 0x1f, 1).shorts(1, 1, 4, 3).bytes(5);
        // screen blit of that rect to (8,1)
        o.primary(0x09, 2, 0x7f, 1).shorts(8, 1, 4, 3).bytes(0xcc).shorts(1, 1);
        // line (0,0)-(15,0), copy pen, colour 9
        o.primary(0x09, 9, 0x25e, 2).shorts(0, 0, 15, 0).bytes(13, 9, 0, 0);
        // 2x2 bitmap into cache 0 index 0 (rows bottom-up), then a memory blit of it to (12,5)
        o.secondary(0, 13).bytes(0, 0, 2, 2, 8).shorts(4, 0).bytes(1, 2, 3, 4);
        // The bitmap's rows are stored bottom-up, so 3 4 lands on row 5 and 1 2 on row 6.
        o.primary(0x09, 13, 0x1ff, 2).bytes(0, 0).shorts(12, 5, 2, 2).bytes(0xcc).shorts(0, 0, 0);
        // a 3x2 glyph 101/010 into font 0, then drawn at (1,5) over an opaque box (0,4)-(5,7)
        o.secondary(3, 16).bytes(0, 1).shorts(0, 0, 0, 3, 2).bytes(0xa0, 0x40, 0, 0);
        // The expected screen fills the box's x 0 to 4 and y 4 to 6, short of its right and bottom
        // values.
        o.primary(0x09, 27, 0x383c3f, 3).bytes(0, 0, 0, 1, 11, 0, 0, 12, 0, 0).shorts(0, 4, 5, 7, 1, 5).bytes(2, 0, 0);
        // opaque rect over the whole screen in colour 7, clipped to (2,2)-(3,2)
        o.primary(0x0d, 10, 0x1f, 1).bytes(0x0f).shorts(2, 2, 3, 2).shorts(0, 0, 16, 8).bytes(7);
        // a rect in colour 9 clipped at the screen's right edge
        o.primary(0x0d, 10, 0x1f, 1).bytes(0x0f).shorts(14, 6, 16, 6).shorts(14, 6, 4, 1).bytes(9);
        Surface surface = draw(o);

        // The line stops short of its end point: x 0 to 14 only. The screen blit ran before the
        // colour 7 rect, so its copy has no 7s, and the clip keeps both ends, x 2 and 3.
        String[] expected = {
            "999999999999999.",
            ".5555...5555....",
            ".5775...5555....",
            ".5555...5555....",
            "CCCCC...........",
            "CBCBC.......34..",
            "CCBCC.......1299",
            "................",
        };
        assertScreen(expected, surface);
        assertEquals("", ByteUtil.readText("d"));
    }

    @Test
    public void cachedPenAndClippedOrdersDrawTheirOwnPixels() throws Exception {
        Orders o = new Orders();
        // a 4x2 bitmap with a persistent key into cache 0 index 1 (rows bottom-up), blitted to (0,0)
        o.secondary(4, 0x100, 21).bytes(1, 2, 3, 4, 5, 6, 7, 8, 4, 2, 0, 8, 1, 5, 6, 7, 8, 1, 2, 3, 4);
        // The stored rows come back as 1 2 3 4 on row 0 and 5 6 7 8 on row 1.
        o.primary(0x09, 13, 0x1ff, 2).bytes(0, 0).shorts(0, 0, 4, 2).bytes(0xcc).shorts(0, 0, 1);
        // pen and not target over row 0, not (pen and target) over row 1
        o.primary(0x09, 9, 0x25e, 2).shorts(0, 0, 3, 0).bytes(5, 0x0f, 0, 0);
        // Each line stops before x 3, so its column keeps 4 and 8; 5 & 0xfc is 4, inverted low
        // bits 0xB.
        o.primary(0x09, 9, 0x25e, 2).shorts(0, 1, 3, 1).bytes(8, 0xfc, 0, 0);
        // row 0 inverted into row 2
        o.primary(0x09, 2, 0x7f, 1).shorts(0, 2, 4, 1).bytes(0x33).shorts(0, 0);
        // the bitmap with a brush at (10,3), clipped to x >= 11
        o.primary(0x0d, 14, 0x80ff, 3).bytes(0x0f).shorts(11, 0, 15, 7).bytes(0, 0).shorts(10, 3, 4, 2).bytes(0xcc).shorts(0, 0, 1);
        // a 10x2 glyph 1111111111/1000000001 drawn at (5,5), clipped to x <= 6
        o.secondary(3, 16).bytes(0, 1).shorts(0, 0, 0, 10, 2).bytes(0xff, 0xc0, 0x80, 0x40);
        o.primary(0x0d, 27, 0x383c3f, 3).bytes(0x0f).shorts(5, 5, 6, 6).bytes(0, 0, 0, 1, 11, 0, 0, 12, 0, 0).shorts(5, 5, 6, 6, 5, 5).bytes(2, 0, 0);
        Surface surface = draw(o);

        // At x 6 the glyph's second row has a clear bit, so there the background colour 12 shows.
        String[] expected = {
            "EDC4............",
            "BBB8............",
            "123B............",
            "...........234..",
            "...........678..",
            ".....BB.........",
            ".....BC.........",
            "................",
        };
        assertScreen(expected, surface);
        assertEquals(14, surface.updateDirtyRect(false, 0, 0, 0, 0)[2]);
        assertEquals("", ByteUtil.readText("d"));
    }

    @Test
    public void aBitmapUpdateSkipsABitmapItCannotDraw() throws Exception {
        Orders o = new Orders();
        // two bitmaps: 2x1 compressed at 16 bpp, then 2x1 plain at 8 bpp
        o.shorts(2, 0, 0, 1, 0, 2, 1, 16, 1, 12, 0, 4, 0, 0).bytes(0xff, 0xff, 0xff, 0xff);
        o.shorts(0, 0, 1, 0, 2, 1, 8, 0, 2).bytes(7, 9);
        UpdateDispatcher handler = new UpdateDispatcher(new Slots());
        Surface surface = new Surface(2, 1);
        handler.setSurface(surface);
        handler.drawBitmaps(stream(o));
        // Both pixels come from the second bitmap, so the first one's bytes were stepped over, not
        // drawn as pixels.
        assertEquals(7, surface.buffer.data[0]);
        assertEquals(9, surface.buffer.data[1]);
    }
}
