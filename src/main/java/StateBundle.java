/**
 * Holds one reusable object for each order section plus an integer state. The constructor
 * allocates each section once, and the getters always hand back those same instances, so callers
 * change them in place. resetAll resets all ten sections in one call but leaves the state value as
 * it is. The bounds and the opaque rectangle are two separate Bounds objects.
 */
final class StateBundle
{
    // PUBLIC

    public StateBundle()
    {
        m_state = 0;
        m_bounds = null;
        m_dstBlt = null;
        m_patBlt = null;
        m_scrBlt = null;
        m_lineTo = null;
        m_opaqueRect = null;
        m_memBlt = null;
        m_mem3Blt = null;
        m_polyline = null;
        m_glyphIndex = null;
        // Getters never allocate, so these objects are shared by every caller for the bundle's
        // whole lifetime.
        m_bounds = new Bounds();
        m_dstBlt = new DstBltOrder();
        m_patBlt = new PatBltOrder();
        m_scrBlt = new ScrBltOrder();
        m_lineTo = new LineToOrder();
        // A separate Bounds instance is used here, so changing or resetting the order bounds does
        // not affect the opaque rectangle.
        m_opaqueRect = new Bounds();
        m_memBlt = new MemBltOrder();
        m_mem3Blt = new Mem3BltOrder();
        m_polyline = new PolylineOrder();
        m_glyphIndex = new GlyphIndexOrder();
    }

    public final int getState()
    {
        return m_state;
    }

    /**
     * The live object is returned, not a copy, so changes made through it are visible to every
     * other holder.
     */
    public final Bounds getBounds()
    {
        return m_bounds;
    }

    public final DstBltOrder getDstBlt()
    {
        return m_dstBlt;
    }

    public final PatBltOrder getPatBlt()
    {
        return m_patBlt;
    }

    public final ScrBltOrder getScrBlt()
    {
        return m_scrBlt;
    }

    public final LineToOrder getLineTo()
    {
        return m_lineTo;
    }

    public final Bounds getOpaqueRect()
    {
        return m_opaqueRect;
    }

    public final MemBltOrder getMemBlt()
    {
        return m_memBlt;
    }

    public final Mem3BltOrder getMem3Blt()
    {
        return m_mem3Blt;
    }

    public final PolylineOrder getPolyline()
    {
        return m_polyline;
    }

    public final GlyphIndexOrder getGlyphIndex()
    {
        return m_glyphIndex;
    }

    /**
     * Any int is accepted without a range check, and resetAll does not clear it.
     */
    public final void setState(int p_state)
    {
        m_state = p_state;
    }

    /**
     * Each section is reset in declaration order; m_state is not touched.
     */
    public final void resetAll()
    {
        m_bounds.reset();
        m_dstBlt.reset();
        m_patBlt.reset();
        m_scrBlt.reset();
        m_lineTo.reset();
        m_opaqueRect.reset();
        m_memBlt.reset();
        m_mem3Blt.reset();
        m_polyline.reset();
        m_glyphIndex.reset();
    }

    // PRIVATE

    /** Current state. */
    private int m_state;

    /** Order Bounds Section. */
    private Bounds m_bounds;

    /** Destination Blit Section. */
    private DstBltOrder m_dstBlt;

    /** Pattern Blit Section. */
    private PatBltOrder m_patBlt;

    /** Screen Blit Section. */
    private ScrBltOrder m_scrBlt;

    /** Line Section. */
    private LineToOrder m_lineTo;

    /** Opaque Rect Section. */
    private Bounds m_opaqueRect;

    /** Memory Blit Section. */
    private MemBltOrder m_memBlt;

    /** Memory Blit With Brush Section. */
    private Mem3BltOrder m_mem3Blt;

    /** Polyline Section. */
    private PolylineOrder m_polyline;

    /** Glyph Index Section. */
    private GlyphIndexOrder m_glyphIndex;
}
