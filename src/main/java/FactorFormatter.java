/**
 * Formats a factor as text.
 */
final class FactorFormatter
{
    FactorFormatter(Factor p_factor, int p_value)
    {
        // Only the value appears in the text; p_factor is not read.
        text = String.valueOf(p_value);
    }

    public final String toString()
    {
        return text;
    }

    private String text = null;
}
