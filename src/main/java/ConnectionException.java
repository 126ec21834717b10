/**
 * Checked exception of the connection and protocol code.
 */
public class ConnectionException extends Exception {
    /**
     * Checked, so callers such as KeyDerivation must catch or declare it.
     */
    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }
}
