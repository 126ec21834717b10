/**
 * Decodes a run-length compressed bitmap, one byte per pixel, into a width*height array, while
 * instances only hold a byte buffer with a size and flag word. decompress copies the compressed
 * bytes out of the stream and then loops over commands. Each header byte yields an opcode and run
 * length, a second switch reads any colour or mask operands, and an inner loop emits the run pixel
 * by pixel, starting a new row whenever x reaches width. Rows fill from the end of the array
 * toward offset 0, and several commands derive pixels from the previously decoded row.
 */
public final class ImageDecoder {

    private byte[] data = null;
    public int size = 0;
    public int flags = 0;
    /**
     * Counts decompress calls that return a result; being static, it is shared by every caller.
     */
    private static int decodeCount = 0;

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to buffer show through
     * getData; cbSize is stored as given and not checked against buffer.length.
     */
    public ImageDecoder(byte[] buffer, int cbSize, int cbFlags) {
        data = null;
        size = 0;
        data = buffer;
        size = cbSize;
        flags = cbFlags;
    }

    public final byte[] getData() {
        return data;
    }

    public final int getSize() {
        return size;
    }

    /**
     * Returns width*height bytes for a block of compressedLen bytes starting at the stream's
     * current position. Malformed input ends in ProtocolException: bad dimensions, too many rows,
     * an unknown opcode, or any read or write past either array.
     */
    public static byte[] decompress(int width, int height, int compressedLen, ByteArrayStream ars) throws ProtocolException {
        // The product is taken in long so that, say, 70000x70000 is rejected instead of wrapping
        // to a small or negative int array size.
        if (width < 0 || height < 0 || compressedLen < 0
                || (long) width * (long) height > Integer.MAX_VALUE) {
            throw new ProtocolException("Invalid bitmap dimensions " + width + "x" + height
                    + ", length " + compressedLen);
        }
        byte[] input = new byte[compressedLen];
        // The source offset is passed explicitly, and skip then moves the stream past the
        // compressed block so the caller resumes after it.
        ars.readBytes(input, 0, ars.getPosition(), compressedLen);
        ars.skip(compressedLen);

        // These are offsets of the previous and current row in decompressed; prevline is 0 only
        // until the first row is finished, which is when fills write 0 and mixes write plain
        // fgcolour.
        int prevline = 0, thisline = 0;
        int IN = 0;
        int end = compressedLen;
        // Starting x at width makes the first emitted pixel open a new row.
        int x = width;
        // -1 matches no opcode, so the first fill never sets insertmix.
        int lastopcode = -1;
        int colour1 = 0;
        int colour2 = 0;
        byte maskByte = 0;
        // Starts as 0xff and keeps the last value read by opcode 6 or 7 for all later commands.
        byte fgcolour = -1;
        // insertmix set means the next fill pixel is XORed with fgcolour; bicolour records which
        // of the two colours the two-tone command writes next and survives across commands.
        int insertmix = 0;
        int bicolour = 0;
        byte[] decompressed = new byte[width * height];

        try {
        while (IN < end) {
            // Zero means mask bytes come from the input; 3 or 5 means every mask byte is that
            // constant.
            int fixedMask = 0;
            int code = input[IN++] & 0xff;
            int opcode = code >> 4;
            int runlen;
            int runOffset;

            /* Handle different opcode forms */
            switch (opcode) {
                // Header 0xc5 gives opcode 6 and run 5; the low nibble holds the run, and 0 there
                // means a following byte holds it.
                case 0xc:
                case 0xd:
                case 0xe:
                    opcode -= 6;
                    runlen = code & 0xf;
                    runOffset = 16;
                    break;
                // Headers 0xf0 to 0xf8 are followed by a little-endian 16-bit run, e.g. 0xf4 0x10
                // 0x01 copies 0x110 = 272 bytes; 0xf9 and 0xfa imply 8 pixels, 0xfb to 0xff one
                // pixel.
                case 0xf:
                    opcode = code & 0xf;
                    if (opcode < 9) {
                        runlen = (input[IN++] & 0xff) | (input[IN++] & 0xff) << 8;
                    } else {
                        runlen = opcode < 0xb ? 8 : 1;
                    }
                    runOffset = 0;
                    break;
                // Headers 0x00 to 0xbf map two high nibbles to each opcode: 0x45 gives opcode 2
                // and a 5-bit run of 5.
                default:
                    opcode >>= 1;
                    runlen = code & 0x1f;
                    runOffset = 32;
                    break;
            }

            // runOffset 0 marks the 0xf forms, whose run is already final.
            if (runOffset != 0) {
                // Opcodes 2 and 7 count their run in groups of 8 pixels, so 0x43 gives 3 << 3 =
                // 24, while a zero run reads the next byte plus 1. Others add the offset to an
                // extension byte, so 0x60 0x10 gives 16 + 32 = 48 pixels.
                int mask = (opcode == 2 || opcode == 7) ? 1 : 0;
                if (runlen == 0) {
                    if (mask != 0) {
                        runlen = (input[IN++] & 0xff) + 1;
                    } else {
                        runlen = (input[IN++] & 0xff) + runOffset;
                    }
                } else if (mask != 0) {
                    runlen = runlen << 3;
                }
            }

            /* Handle special opcodes */

            switch (opcode) {
                case 0x0:
                    // Two fills in a row, except at the very start of the image, begin the second
                    // with one pixel XORed with fgcolour.
                    if (lastopcode == opcode && (x != width || prevline != 0)) {
                        insertmix = 1;
                    }
                    break;
                case 0x8:
                    colour1 = input[IN++] & 0xff;
                    // falls through: the second colour follows
                case 0x3:
                    colour2 = input[IN++] & 0xff;
                    break;
                // Opcodes 6 and 7 read a new fgcolour and then act as mix (1) and fill-or-mix (2).
                case 0x6:
                case 0x7:
                    fgcolour = input[IN++];
                    opcode -= 5;
                    break;
                // Opcodes 9 and 10 come only from headers 0xf9 and 0xfa, so they are fill-or-mix
                // runs of 8 with a built-in mask and read no mask bytes.
                case 0x9:
                    maskByte = 3;
                    opcode = 0x2;
                    fixedMask = 3;
                    break;
                case 0xa:
                    maskByte = 5;
                    opcode = 0x2;
                    fixedMask = 5;
                    break;
                default:
                    break;
            }

            // Stored after remapping, so a mix from opcode 6 followed by a fill does not set
            // insertmix.
            lastopcode = opcode;
            // mixmask restarts at 0 for each command, so the first pixel loads a fresh mask byte
            // and leftover bits of the previous mask are dropped.
            byte mixmask = 0;
            int OUT;
            int src;
            int limit;
            int count;
            int stop;

            /* Output body */
            while (runlen > 0) {
                // Needing a row when none is left means the data holds more pixels than
                // width*height.
                if (x >= width) {
                    if (height <= 0) {
                        throw new ProtocolException(ErrorMessages.getErrorText(29) + height);
                    }

                    x = 0;
                    height--;
                    prevline = thisline;
                    // height was just decremented, so rows fill downward in memory; for 4x3 the
                    // first row lands at offset 8, then 4, then 0.
                    thisline = 0 + height * width;
                }

                switch (opcode) {

                    case 0x0: // Fill
                        // The single XOR pixel uses fgcolour alone on the first row, as there is
                        // no previous row.
                        if (insertmix != 0) {
                            if (prevline == 0) {
                                decompressed[thisline + x] = fgcolour;
                            } else {
                                decompressed[thisline + x] =
                                        (byte) (decompressed[prevline + x] ^ fgcolour);
                            }
                            insertmix = 0;
                            runlen--;
                            x++;
                        }

                        if (prevline == 0) {
                            // Unrolled by 8 only while x < width - 8, so all 8 writes stay in the
                            // current row; the tail below finishes the row or the run.
                            for (OUT = thisline + x, limit = width - 8;
                                 x < limit && runlen > 7; x += 8, runlen -= 8) {
                                decompressed[OUT++] = 0;
                                decompressed[OUT++] = 0;
                                decompressed[OUT++] = 0;
                                decompressed[OUT++] = 0;
                                decompressed[OUT++] = 0;
                                decompressed[OUT++] = 0;
                                decompressed[OUT++] = 0;
                                decompressed[OUT++] = 0;
                            }

                            // Fill remainder of line
                            count = width - x;
                            if (count > runlen) {
                                count = runlen;
                            }
                            x += count;
                            runlen -= count;
                            stop = count + OUT;
                            while (OUT < stop) {
                                decompressed[OUT++] = 0;
                            }
                        } else {
                            // With a previous row, fill copies the pixel at the same x from it.
                            for (OUT = thisline + x, src = prevline + x, limit = width - 8;
                                 x < limit && runlen > 7; x += 8, runlen -= 8) {
                                decompressed[OUT++] = decompressed[src++];
                                decompressed[OUT++] = decompressed[src++];
                                decompressed[OUT++] = decompressed[src++];
                                decompressed[OUT++] = decompressed[src++];
                                decompressed[OUT++] = decompressed[src++];
                                decompressed[OUT++] = decompressed[src++];
                                decompressed[OUT++] = decompressed[src++];
                                decompressed[OUT++] = decompressed[src++];
                            }

                            count = width - x;
                            if (count > runlen) {
                                count = runlen;
                            }
                            x += count;
                            runlen -= count;
                            stop = count + OUT;
                            while (OUT < stop) {
                                decompressed[OUT++] = decompressed[src++];
                            }
                        }

                        break;

                    case 0x1: // Mix
                        // Mix writes fgcolour on the first row and otherwise the previous row's
                        // pixel XOR fgcolour.
                        if (prevline == 0) {
                            for (OUT = thisline + x, limit = width - 8;
                                 x < limit && runlen > 7; x += 8, runlen -= 8) {
                                decompressed[OUT++] = fgcolour;
                                decompressed[OUT++] = fgcolour;
                                decompressed[OUT++] = fgcolour;
                                decompressed[OUT++] = fgcolour;
                                decompressed[OUT++] = fgcolour;
                                decompressed[OUT++] = fgcolour;
                                decompressed[OUT++] = fgcolour;
                                decompressed[OUT++] = fgcolour;
                            }

                            count = width - x;
                            if (count > runlen) {
                                count = runlen;
                            }
                            x += count;
                            runlen -= count;
                            stop = count + OUT;
                            while (OUT < stop) {
                                decompressed[OUT++] = fgcolour;
                            }
                        } else {
                            for (OUT = thisline + x, limit = width - 8, src = prevline + x;
                                 x < limit && runlen > 7; x += 8, runlen -= 8) {
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                            }

                            count = width - x;
                            if (count > runlen) {
                                count = runlen;
                            }
                            x += count;
                            runlen -= count;
                            stop = count + OUT;
                            while (OUT < stop) {
                                decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                            }
                        }
                        break;

                    case 0x2: // Fill or Mix

                        if (prevline == 0) {
                            for (OUT = thisline + x, limit = width - 8;
                                 x < limit && runlen > 7;) {
                                for (int i = 0; i < 8; i++) {
                                    // Shifting the byte left turns 0x80 into 0, which loads the
                                    // next mask byte; bits are used from bit 0 upward, so mask
                                    // 0x05 gives fgcolour at pixels 0 and 2 of each 8 and 0
                                    // elsewhere on the first row.
                                    if ((mixmask <<= 1) == 0) {
                                        maskByte = fixedMask != 0 ? (byte) fixedMask : input[IN++];
                                        mixmask = 1;
                                    }
                                    if ((maskByte & mixmask) != 0) {
                                        decompressed[OUT++] = fgcolour;
                                    } else {
                                        decompressed[OUT++] = 0;
                                    }
                                    runlen--;
                                    x++;
                                }
                            }

                            // The tail continues the same mask bit sequence, so one mask byte can
                            // span the unrolled part and the tail.
                            for (; x < width && runlen > 0; runlen--, x++) {
                                if ((mixmask <<= 1) == 0) {
                                    maskByte = fixedMask != 0 ? (byte) fixedMask : input[IN++];
                                    mixmask = 1;
                                }
                                if ((maskByte & mixmask) != 0) {
                                    decompressed[OUT++] = fgcolour;
                                } else {
                                    decompressed[OUT++] = 0;
                                }
                            }
                        } else {
                            // Set mask bits XOR the previous row's pixel with fgcolour; clear bits
                            // copy it unchanged.
                            for (OUT = thisline + x, src = prevline + x, limit = width - 8;
                                 x < limit && runlen > 7;) {
                                for (int i = 0; i < 8; i++) {
                                    if ((mixmask <<= 1) == 0) {
                                        maskByte = fixedMask != 0 ? (byte) fixedMask : input[IN++];
                                        mixmask = 1;
                                    }

                                    if ((maskByte & mixmask) != 0) {
                                        decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                    } else {
                                        decompressed[OUT++] = decompressed[src++];
                                    }
                                    runlen--;
                                    x++;
                                }
                            }

                            for (; x < width && runlen > 0; runlen--, x++) {
                                if ((mixmask <<= 1) == 0) {
                                    maskByte = fixedMask != 0 ? (byte) fixedMask : input[IN++];
                                    mixmask = 1;
                                }
                                if ((maskByte & mixmask) != 0) {
                                    decompressed[OUT++] = (byte) (decompressed[src++] ^ fgcolour);
                                } else {
                                    decompressed[OUT++] = decompressed[src++];
                                }
                            }
                        }

                        break;

                    case 0x3: // Colour

                        // colour2 is the operand last read by opcode 3 or 8 and persists until one
                        // of them runs again.
                        for (OUT = thisline + x, limit = width - 8;
                             x < limit && runlen > 7; x += 8, runlen -= 8) {
                            decompressed[OUT++] = (byte) colour2;
                            decompressed[OUT++] = (byte) colour2;
                            decompressed[OUT++] = (byte) colour2;
                            decompressed[OUT++] = (byte) colour2;
                            decompressed[OUT++] = (byte) colour2;
                            decompressed[OUT++] = (byte) colour2;
                            decompressed[OUT++] = (byte) colour2;
                            decompressed[OUT++] = (byte) colour2;
                        }

                        count = width - x;
                        if (count > runlen) {
                            count = runlen;
                        }
                        x += count;
                        runlen -= count;
                        stop = count + OUT;
                        while (OUT < stop) {
                            decompressed[OUT++] = (byte) colour2;
                        }
                        break;

                    case 0x4: // Copy

                        // Copy takes the run's pixels verbatim from the input, one byte each.
                        for (OUT = thisline + x, limit = width - 8;
                             x < limit && runlen > 7; x += 8, runlen -= 8) {
                            decompressed[OUT++] = input[IN++];
                            decompressed[OUT++] = input[IN++];
                            decompressed[OUT++] = input[IN++];
                            decompressed[OUT++] = input[IN++];
                            decompressed[OUT++] = input[IN++];
                            decompressed[OUT++] = input[IN++];
                            decompressed[OUT++] = input[IN++];
                            decompressed[OUT++] = input[IN++];
                        }

                        count = width - x;
                        if (count > runlen) {
                            count = runlen;
                        }
                        x += count;
                        runlen -= count;
                        stop = count + OUT;
                        while (OUT < stop) {
                            decompressed[OUT++] = input[IN++];
                        }

                        break;

                    case 0x8: // Fill or Colour (Two tone)

                        // The two-tone command writes colour1 and colour2 alternately, and only a
                        // colour2 pixel reduces runlen, so a run of 3 gives 6 pixels.
                        for (OUT = thisline + x, limit = width - 8;
                             x < limit && runlen > 7;) {
                            for (int i = 0; i < 8; i++) {
                                // bicolour persists across rows, so a pair split by the row end
                                // continues on the next row.
                                if (bicolour != 0) {
                                    decompressed[OUT++] = (byte) colour2;
                                    bicolour = 0;
                                } else {
                                    decompressed[OUT++] = (byte) colour1;
                                    bicolour = 1;
                                    // Cancels the decrement below, so colour1 pixels are not
                                    // counted.
                                    runlen++;
                                }
                                runlen--;
                                x++;
                            }
                        }

                        for (; x < width && runlen > 0; runlen--, x++) {
                            if (bicolour != 0) {
                                decompressed[thisline + x] = (byte) colour2;
                                bicolour = 0;
                            } else {
                                decompressed[thisline + x] = (byte) colour1;
                                bicolour = 1;
                                runlen++;
                            }
                        }

                        break;

                    // Opcodes 0xd and 0xe come only from headers 0xfd and 0xfe and write a single
                    // 0xff or 0 pixel.
                    case 0xD: // White
                        for (OUT = thisline + x, limit = width - 8;
                             x < limit && runlen > 7; x += 8, runlen -= 8) {
                            decompressed[OUT++] = (byte) 0xff;
                            decompressed[OUT++] = (byte) 0xff;
                            decompressed[OUT++] = (byte) 0xff;
                            decompressed[OUT++] = (byte) 0xff;
                            decompressed[OUT++] = (byte) 0xff;
                            decompressed[OUT++] = (byte) 0xff;
                            decompressed[OUT++] = (byte) 0xff;
                            decompressed[OUT++] = (byte) 0xff;
                        }

                        count = width - x;
                        if (count > runlen) {
                            count = runlen;
                        }
                        x += count;
                        runlen -= count;
                        stop = count + OUT;
                        while (OUT < stop) {
                            decompressed[OUT++] = (byte) 0xff;
                        }
                        break;
                    case 0xE: // Black
                        for (OUT = thisline + x, limit = width - 8;
                             x < limit && runlen > 7; x += 8, runlen -= 8) {
                            decompressed[OUT++] = 0;
                            decompressed[OUT++] = 0;
                            decompressed[OUT++] = 0;
                            decompressed[OUT++] = 0;
                            decompressed[OUT++] = 0;
                            decompressed[OUT++] = 0;
                            decompressed[OUT++] = 0;
                            decompressed[OUT++] = 0;
                        }

                        count = width - x;
                        if (count > runlen) {
                            count = runlen;
                        }
                        x += count;
                        runlen -= count;
                        stop = count + OUT;
                        while (OUT < stop) {
                            decompressed[OUT++] = 0;
                        }
                        break;

                    // Opcodes 5, 0xb, 0xc and 0xf reach here and end decoding.
                    default:
                        throw new ProtocolException(ErrorMessages.getErrorText(30) + opcode);
                }
            }
        }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Short input and overflowing output both surface as this one ProtocolException.
            throw new ProtocolException("Bitmap data exceeds its bounds");
        }
        decodeCount++;
        return decompressed;
    }
}
