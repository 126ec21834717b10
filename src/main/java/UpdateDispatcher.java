// ================================================================
// UpdateDispatcher: Parses incoming data and dispatches signals
// ================================================================

public final class UpdateDispatcher extends PduHandler {

    public UpdateDispatcher(Slots slots) {
        super(slots);
    }

    public final void process(ByteArrayStream stream, boolean isProtocol, boolean encrypted)
            throws ConnectionException, ProtocolException, FormatException {
        if (isProtocol) {
            stream.skip(7);

            int count = stream.getLength()
                    - stream.getPosition();
            byte[] bytes = new byte[count];
            stream.readBytes(bytes, 0, stream.getPosition(), bytes.length);
            Crypto.decrypt(bytes);
        }

        while (stream.getPosition() < stream.getLimit()) {
            int code = stream.readByte();
            int size = stream.readShort();
            int limit = stream.getPosition() + size;

            switch (code) {
                case 0:
                    // Parse orders
                    int actual = stream.readShort();
                    OrderParser.parse(stream, limit, actual);
                    break;
                case 1:
                    stream.skip(2);
                    handleOpcodeOne(stream);
                    break;
                case 2:
                    stream.skip(2);
                    handleOpcodeTwo(stream);
                    break;
                case 5:
                    handleReset();
                    break;
                case 9:
                    handleOpcodeNine(stream);
                    break;
                case 10:
                    handleOpcodeTen(stream);
                    break;
                default:
                    break;
            }

            stream.setPosition(limit);
        }
    }
}
