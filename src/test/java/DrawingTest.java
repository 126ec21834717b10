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
        b.setColorMap(new ColorMap(8, 256, zero, zero, index));
        return b;
    }

    private static int[] read(PixelBuffer b, String reader, int x, int y, int w, int h) throws Exception {
        int[] out = new int[w * h];
        PixelBuffer.class.getMethod("readRegion" + reader, int[].class, int.class, int.class, int.class, int.class)
                .invoke(b, out, x, y, w, h);
        for (int i = 0; i < out.length; i++) {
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
        assertArrayEquals(new int[] {1, 2, 5, 6}, read(b, "0A", 1, 0, 2, 2));
        assertArrayEquals(new int[] {0, 2}, read(b, "0C", 0, 0, 2, 1));
        b.viewWidth = 8;
        b.viewHeight = 4;
        assertArrayEquals(new int[] {0, 0, 1, 1, 4, 4, 5, 5}, read(b, "0B", 0, 1, 4, 2));
        // turned right: 4 0 / 5 1 / 6 2 / 7 3
        assertArrayEquals(new int[] {4, 0, 5, 1, 6, 2, 7, 3}, read(b, "1A", 0, 0, 2, 4));
        assertArrayEquals(new int[] {4, 6}, read(b, "1C", 0, 0, 1, 2));
        b.viewWidth = 1;
        b.viewHeight = 2;
        assertArrayEquals(new int[] {4, 6}, read(b, "1B", 0, 0, 1, 2));
        // turned left: 3 7 / 2 6 / 1 5 / 0 4
        assertArrayEquals(new int[] {3, 7, 2, 6, 1, 5, 0, 4}, read(b, "2A", 0, 0, 2, 4));
        assertArrayEquals(new int[] {3, 1}, read(b, "2C", 0, 0, 1, 2));
        assertArrayEquals(new int[] {3, 1}, read(b, "2B", 0, 0, 1, 2));
        assertFalse(new PixelBuffer(2, 2).readRegion0A(new int[4], 0, 0, 2, 2));
    }

    private static final class Orders extends ByteArrayOutputStream {
        int count = 0;

        Orders bytes(int... values) {
            for (int v : values) {
                write(v);
            }
            return this;
        }

        Orders shorts(int... values) {
            for (int v : values) {
                write(v);
                write(v >> 8);
            }
            return this;
        }

        /** A primary order of type with its field flags (size bytes). */
        Orders primary(int control, int type, int flags, int size) {
            count++;
            bytes(control, type);
            for (int i = 0; i < size; i++) {
                write(flags >> (8 * i));
            }
            return this;
        }

        /** A secondary order of type whose body has length bytes. */
        Orders secondary(int type, int length) {
            count++;
            bytes(3);
            shorts(length + 6 - 13, 0);
            return bytes(type);
        }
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
        o.primary(0x09, 13, 0x1ff, 2).bytes(0, 0).shorts(12, 5, 2, 2).bytes(0xcc).shorts(0, 0, 0);
        // a 3x2 glyph 101/010 into font 0, then drawn at (1,5) over an opaque box (0,4)-(5,7)
        o.secondary(3, 16).bytes(0, 1).shorts(0, 0, 0, 3, 2).bytes(0xa0, 0x40, 0, 0);
        o.primary(0x09, 27, 0x383c3f, 3).bytes(0, 0, 0, 1, 11, 0, 0, 12, 0, 0).shorts(0, 4, 5, 7, 1, 5).bytes(2, 0, 0);
        // opaque rect over the whole screen in colour 7, clipped to (2,2)-(3,2)
        o.primary(0x0d, 10, 0x1f, 1).bytes(0x0f).shorts(2, 2, 3, 2).shorts(0, 0, 16, 8).bytes(7);
        byte[] data = o.toByteArray();

        ByteArrayStream stream = new ByteArrayStream(data.length);
        stream.writeBytes(data, 0, 0, data.length);
        stream.setLimit(data.length);
        OpcodeDecoder.setSink(new TileMap());
        OpcodeDecoder decoder = new OpcodeDecoder();
        Surface surface = new Surface(16, 8);
        decoder.setTarget(surface);
        decoder.reset();
        decoder.decodeRecords(stream, data.length, o.count);

        String[] expected = {
            "999999999999999.",
            ".5555...5555....",
            ".5775...5555....",
            ".5555...5555....",
            "CCCCC...........",
            "CBCBC.......34..",
            "CCBCC.......12..",
            "................",
        };
        StringBuffer screen = new StringBuffer();
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                int v = surface.buffer.data[y * 16 + x];
                screen.append(v == 0 ? '.' : Character.toUpperCase(Character.forDigit(v, 16)));
            }
            screen.append('\n');
        }
        StringBuffer wanted = new StringBuffer();
        for (int y = 0; y < 8; y++) {
            wanted.append(expected[y]).append('\n');
        }
        assertEquals(wanted.toString(), screen.toString());
        assertEquals("", ByteUtil.readText("d"));
    }
}
