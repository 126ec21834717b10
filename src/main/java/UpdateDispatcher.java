// ================================================================
// UpdateDispatcher: Parses incoming data and dispatches signals
// ================================================================

public final class UpdateDispatcher extends PduHandler {

    public UpdateDispatcher(Slots slots) {
        super(slots);
    }

    /**
     * Each record is a code byte, a short length and a body; after its handler runs the position
     * is forced to the body's end, so a handler that reads too little or too much does not shift
     * the next record, and unknown codes are skipped.
     */
    public final void process(ByteArrayStream stream, boolean isProtocol, boolean encrypted)
            throws ConnectionException, ProtocolException, FormatException {
        if (isProtocol) {
            // Seven header bytes are skipped and the rest is decrypted in place through
            // Config.channel before parsing.
            stream.skip(7);

            int count = stream.getLength()
                    - stream.getPosition();
            byte[] bytes = new byte[count];
            stream.readBytes(bytes, 0, stream.getPosition(), bytes.length);
            Config.channel.decrypt(bytes);
            stream.writeBytes(bytes, 0, stream.getPosition(), bytes.length);
        }

        while (stream.getPosition() < stream.getLimit()) {
            int code = stream.readByte();
            int size = stream.readShort();
            int limit = stream.getPosition() + size;

            switch (code) {
                case 0:
                    // Parse orders
                    int actual = stream.readShort();
                    // Code 0 carries a short read as the order count, followed by the orders up to
                    // limit.
                    inputHandler.decodeRecords(stream, limit, actual);
                    break;
                case 1:
                    // Codes 1 and 2 skip a two-byte field before their body.
                    stream.skip(2);
                    drawBitmaps(stream);
                    break;
                case 2:
                    stream.skip(2);
                    applyPalette(stream);
                    break;
                case 5:
                    refreshSurface();
                    break;
                case 9:
                    decodeBitmap(stream);
                    break;
                case 10:
                    selectCachedBitmap(stream);
                    break;
                default:
                    break;
            }

            stream.setPosition(limit);
        }
    }
}
