package app.content;

/**
 * Content of one guide that the main screen keeps subscribed, with the count of screens that hold
 * it. The screens are counted so the content is known to be in use until the last one lets go.
 */
public class ContentCache<T> {
    private final T content;
    private int references;

    public ContentCache(T content) {
        this.content = content;
    }

    public void acquire() {
        references++;
    }

    /**
     * @return {@code true} when no screen holds the content any longer.
     */
    public boolean release() {
        // Example: acquire twice, then release gives false and a second release true; a release
        // with no acquire also gives true.
        return --references <= 0;
    }
}
