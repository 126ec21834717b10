final class StateBundle
{
    // PUBLIC

    public StateBundle()
    {
        m_state = 0;
        m_bounds2 = null;
        m_counterSet = null;
        m_pageState = null;
        m_curve = null;
        m_orderParser = null;
        m_bounds = null;
        m_arc = null;
        m_statistics = null;
        m_cipherState = null;
        m_glyphs = null;
        m_bounds2 = new Bounds();
        m_counterSet = new CounterSet();
        m_pageState = new PageState();
        m_curve = new Curve();
        m_orderParser = new OrderParser();
        m_bounds = new Bounds();
        m_arc = new Arc();
        m_statistics = new Statistics();
        m_cipherState = new CipherState();
        m_glyphs = new Glyphs();
    }

    public final int getState()
    {
        return m_state;
    }

    public final Bounds getBounds2()
    {
        return m_bounds2;
    }

    public final CounterSet getCounterSet()
    {
        return m_counterSet;
    }

    public final PageState getPageState()
    {
        return m_pageState;
    }

    public final Curve getCurve()
    {
        return m_curve;
    }

    public final OrderParser getOrderParser()
    {
        return m_orderParser;
    }

    public final Bounds getBounds()
    {
        return m_bounds;
    }

    public final Arc getArc()
    {
        return m_arc;
    }

    public final Statistics getStatistics()
    {
        return m_statistics;
    }

    public final CipherState getCipherState()
    {
        return m_cipherState;
    }

    public final Glyphs getGlyphs()
    {
        return m_glyphs;
    }

    public final void setState(int p_state)
    {
        m_state = p_state;
    }

    public final void resetAll()
    {
        m_bounds2.reset();
        m_counterSet.reset();
        m_pageState.reset();
        m_curve.reset();
        m_orderParser.reset();
        m_bounds.reset();
        m_arc.reset();
        m_statistics.reset();
        m_cipherState.reset();
        m_glyphs.reset();
    }

    // PRIVATE

    /** Current state. */
    private int m_state;

    /** Bounds Section. */
    private Bounds m_bounds2;

    /** Counter Set Section. */
    private CounterSet m_counterSet;

    /** Page State Section. */
    private PageState m_pageState;

    /** Curve Section. */
    private Curve m_curve;

    /** Order Section. */
    private OrderParser m_orderParser;

    /** Bounds Section. */
    private Bounds m_bounds;

    /** Arc Section. */
    private Arc m_arc;

    /** Statistics Section. */
    private Statistics m_statistics;

    /** Cipher State Section. */
    private CipherState m_cipherState;

    /** Glyphs Section. */
    private Glyphs m_glyphs;
}
