import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** 8-bit bitmap decompression: the rows arrive bottom-up, one opcode family a row. */
public class ImageDecoderTest {
    private static ByteArrayStream stream(int[] codes) {
        ByteArrayStream s = new ByteArrayStream(codes.length);
        for (int i = 0; i < codes.length; i++) {
            s.writeByte(codes[i]);
        }
        // Rewound so the decoder starts at the first code.
        s.setPosition(0);
        return s;
    }

    @Test
    public void decodesEachOpcodeFamily() throws Exception {
        int[] codes = {
            0x84, 1, 2, 3, 4,       // copy four pixels
            0x04,                   // fill: the line above again
            0x24,                   // mix: the line above xor 0xff
            0x62, 9, 0xfd, 0xfe,    // colour run of two, one white, one black
            0xe2, 5, 6,             // bicolour run of two pairs
        };
        byte[] out = ImageDecoder.decompress(4, 5, codes.length, stream(codes));
        // Rows come out top-down, so the first decoded row is last; the mix row is 1..4 xor 0xff.
        byte[] expected = {
            5, 6, 5, 6,
            9, 9, (byte) 0xff, 0,
            (byte) 0xfe, (byte) 0xfd, (byte) 0xfc, (byte) 0xfb,
            1, 2, 3, 4,
            1, 2, 3, 4,
        };
        assertArrayEquals(expected, out);
    }

    @Test(expected = ProtocolException.class)
    public void refusesMoreRowsThanTheBitmapHas() throws Exception {
        int[] codes = {0x84, 1, 2, 3, 4, 0x84, 1, 2, 3, 4};
        // Two four-pixel rows against a height of one must throw.
        ImageDecoder.decompress(4, 1, codes.length, stream(codes));
    }
}
