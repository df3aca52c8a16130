package app.download;

/**
 * Told when a UrlSource goes on or off line (state 1 is online, 0 offline).
 */
public interface UrlSourceListener {
    /**
     * Called from setLimit only when the state changes.
     */
    void onStateChanged(UrlSource sender, int state);
}
