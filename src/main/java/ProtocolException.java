/**
 * Checked exception of the connection and protocol code.
 */
public class ProtocolException extends java.io.IOException {
    /**
     * Extends IOException, so a handler that catches IOException also catches this.
     */
    public ProtocolException() {
        super();
    }

    public ProtocolException(String message) {
        super(message);
    }
}
