/**
 * The UI texts of one language. Their table is a resource of its own that is
 * not shipped, so every key stands for its text.
 */
public final class LocaleStrings {
    /**
     * Neither argument is kept; get returns the key for every name.
     */
    public LocaleStrings(String name, boolean flag) {
    }

    /** The text of key, or the key itself where there is none. */
    public final String get(String key) {
        return key;
    }
}
