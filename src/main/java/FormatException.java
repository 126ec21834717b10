/**
 * Checked exception of the connection and protocol code.
 */
public class FormatException extends Exception {
    /**
     * Checked, so callers must catch or declare it.
     */
    public FormatException() {
        super();
    }

    public FormatException(String message) {
        super(message);
    }
}
