/**
 * Slot Array Class.
 */

public final class Slots
{
    // PUBLIC

    /**
     * Constructs an empty slots array.
     * 
     */
    public Slots()
    {
        // The array starts with room for four slots and a count of zero, with no data buffer yet.
        m_slots = new Slot[4];
        m_buffer = null;
        m_slots = new Slot[4];
    }

    // PRIVATE

    /** Slot array. */
    private Slot[] m_slots = null;

    /** Slot count. */
    private int m_cb = 0;

    /** Data Buffer. */
    private byte[] m_buffer = null;
}
