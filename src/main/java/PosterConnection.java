/*
 * Runs a client link over a socket stream connection. connect sends a connection request carrying
 * an optional identity line and requires a reply frame of type 208. send and receive then exchange
 * packets behind a 7-byte header, and close sends a disconnect request before releasing the
 * streams. readFrame reads every incoming frame, passing some to Config.dispatcher and returning
 * the first other one.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class PosterConnection {
    private StreamConnection connection = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    /**
     * Above 0, connect collects outgoing bytes in batchBuffer; at 2 it writes the whole batch and
     * resets the state to 0.
     */
    public static int batchState = 0;
    private byte[] batchBuffer = null;
    private int batchLength = 0;
    private boolean closed = false;

    public PosterConnection() {
        connection = null;
        input = null;
        output = null;
        batchBuffer = null;
        closed = false;
    }

    /**
     * Reserves the 7 bytes that send later overwrites with its header, and marks the body start
     * after them.
     */
    public static ByteArrayStream newPacket(int size) {
        ByteArrayStream ars = new ByteArrayStream(size + 7);
        ars.skip(7);
        ars.setStart(ars.getPosition());
        return ars;
    }

    /** Writes value as a little-endian int at the start of data. */
    public static void writeHeader(byte[] data, int value) {
        // For value 0x01020304 the bytes are 04 03 02 01.
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (value >> (i << 3));
        }
    }

    public final void connect(String host) {
        try {
            int[] local = new int[1];
            connection = (StreamConnection) Connector.open("socket://" + host, Connector.READ_WRITE);
            System.out.println("socket connector" + host);
            input = new DataInputStream(connection.openInputStream());
            output = new DataOutputStream(connection.openOutputStream());

            String s = Config.identity;
            if (s.length() > 9)
                s = s.substring(0, 9);

            // 11 header bytes, plus the protocol text, the identity cut to 9 characters and CR LF
            // when an identity is set, plus 8; with no identity dataLen is 19.
            int dataLen = 11 + (Config.identity.length() > 0
                    ? ErrorMessages.getProtocolText(0).length() + s.length() + 2 : 0) + 8;
            ByteArrayStream ars = new ByteArrayStream(dataLen);
            byte[] data = new byte[dataLen];
            // connection request header
            ars.writeByte(3);
            ars.writeByte(0);
            ars.writeShortBE(dataLen);
            // Counts the bytes after this one: 19 - 5 = 14 with no identity.
            ars.writeByte(dataLen - 5);
            ars.writeByte(224);
            ars.writeShortBE(0);
            ars.writeShortBE(0);
            ars.writeByte(0);
            if (Config.identity.length() > 0) {
                ars.writeString(ErrorMessages.getProtocolText(0), ErrorMessages
                        .getProtocolText(0)
                        .length());
                ars.writeString(s, s.length());
                ars.writeByte(13);
                ars.writeByte(10);
            }

            ars.readBytes(data, 0, 0, data.length);

            if (output != null) {
                if (batchState > 0) {
                    if (batchBuffer == null) {
                        batchBuffer = new byte[data.length * 10];
                        batchLength = 0;
                    }

                    System.arraycopy(data, 0, batchBuffer, batchLength, data.length);
                    batchLength += data.length;
                    if (batchState == 2) {
                        output.write(batchBuffer, 0, batchLength);
                        output.flush();
                        GooerController.sessionBytesOut += data.length;
                        batchState = 0;
                        batchLength = 0;
                    }
                } else {
                    output.write(data, 0, data.length);
                    output.flush();
                    GooerController.sessionBytesOut += data.length;
                }
            }

            // The reply must be a frame of type 208, otherwise connect fails with its type in hex.
            readFrame(local);
            if (local[0] != 208)
                throw new ProtocolException(ErrorMessages.getErrorText(40) + Integer.toHexString(local[0]).toUpperCase());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Does nothing when not connected. The mark gives the total packet length, header included,
     * and the first 7 bytes are overwritten with the frame header.
     */
    public final void send(ByteArrayStream ars)
            throws ProtocolException, IOException {
        if (connection == null || output == null)
            return;
        if (ars.getMark() < 0)
            throw new ProtocolException(ErrorMessages.getErrorText(41));
        int len = ars.getMark();
        byte[] data = new byte[len];
        ars.setPosition(0);
        ars.writeByte(3);
        ars.writeByte(0);
        ars.writeShortBE(len);
        ars.writeByte(2);
        ars.writeByte(240);
        ars.writeByte(128);
        ars.readBytes(data, 0, 0, ars.getMark());
        output.write(data, 0, data.length);
        output.flush();
        GooerController.sessionBytesOut += data.length;
    }

    public final ByteArrayStream receive() throws ConnectionException, ProtocolException, FormatException, IOException {
        int[] type = new int[1];
        ByteArrayStream ars = readFrame(type);
        if (ars == null) {
            return null;
        }
        else {
            if (type[0] != 240)
                throw new ProtocolException(ErrorMessages.getErrorText(42) + type[0]);
           else
            return ars;
        }
    }

    /**
     * Blocks until exactly len bytes arrive. Given a stream, it returns a new one holding the old
     * bytes followed by the new, at the old read position, so reading continues after the header.
     */
    private ByteArrayStream readBody(ByteArrayStream ars, int len)
            throws IOException {
        byte[] data = new byte[len];
        if (input != null) {
            input.readFully(data, 0, len);
            GooerController.sessionBytesIn += len;
        }

        if (ars == null) {
            ars = new ByteArrayStream(len);
            ars.writeBytes(data, 0, 0, data.length);
            ars.setLimit(len);
            ars.setStart(ars.getPosition());
        } else {
            int l = ars.getLimit() - ars.getStart();
            ByteArrayStream buf = new ByteArrayStream(l + len);
            buf.copyFrom(ars, ars.getStart(), 0, ars.getLimit());
            buf.writeBytes(data, 0, ars.getLimit(), data.length);
            buf.setLimit(ars.getLength() + data.length);
            buf.setPosition(ars.getPosition());
            buf.setStart(0);
            ars = buf;
        }
        return ars;
    }

    private ByteArrayStream readFrame(int[] ptype) throws ConnectionException, ProtocolException, FormatException, IOException {
        ByteArrayStream ars;
        do
        {
            // Always reads 4 bytes first; length counts them too, hence length - 4 below.
            ByteArrayStream header = readBody(null, 4);
            int type = header.readByte();
            int length;
            if(type == 3)
            {
                header.skip(1);
                length = header.readShortBE();
            } else
            {
                // Other frames keep their length in the second byte, extended to 15 bits when bit
                // 7 is set: 0x81 0x20 gives (1 << 8) + 0x20 = 288.
                length = header.readByte();
                if((length & 128) != 0)
                {
                    length = ((length & ~128) << 8) + header.readByte();
                }
            }
            ars = readBody(header, length - 4);
            // A type with either low bit set is returned; any other frame goes to the dispatcher
            // with bit 7 as its flag.
            if((type & 3) != 0)
                break;
            // not a framed packet: hand it to the update dispatcher
            UpdateDispatcher ud = Config.dispatcher;
            boolean flag = (type & 128) != 0;
            ud.process(ars, flag, false);
        } while(true);
        // Reads the frame type after one byte, then skips the rest of the fixed header: 1 byte for
        // type 240, 5 otherwise.
        ars.readByte();
        ptype[0] = ars.readByte();
        if(ptype[0] == 240)
        {
            ars.skip(1);
            return ars;
        }
        ars.skip(5);
        return ars;
    }


    public final void close() {
        try {
            // Sent once; closed is set only after the write succeeds, and any failure, such as no
            // open output, is ignored.
            if(!closed) {
                // disconnect request
                ByteArrayStream ars = new ByteArrayStream(11);
                byte[] data = new byte[11];
                ars.writeByte(3);
                ars.writeByte(0);
                ars.writeShortBE(11);
                ars.writeByte(6);
                ars.writeByte(128);
                ars.writeShortBE(0);
                ars.writeShortBE(0);
                ars.writeByte(0);
                ars.readBytes(data, 0, 0, data.length);
                output.write(data, 0, data.length);
                output.flush();
                GooerController.sessionBytesOut += data.length;
                closed = true;
            }
        } catch (Exception ignored) {
        }

        // Each resource closes in its own try, so one failure leaves no other open; the nulled
        // fields make send return early afterwards.
        try {
            if (input != null)
                input.close();
        } catch (Exception ignored) {
        }
        try {
            if (output != null)
                output.close();
        } catch (Exception ignored) {
        }
        try {
            if (connection != null)
                connection.close();
        } catch (Exception ignored) {
        }
        input = null;
        output = null;
        connection = null;
        System.out.println("Poster ::closeConnection OK");
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so checked
        // exceptions pass through unchanged.
        throw (T) thrown;
    }

}
