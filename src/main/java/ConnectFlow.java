/**
 * Starts a connection from the main list.
 */
public final class ConnectFlow {
    public final void start(DisplayManager manager) {
        // Connects through the canvas kept in DisplayManager, not through the manager passed in.
        DisplayManager.canvas.connect();
    }
}
