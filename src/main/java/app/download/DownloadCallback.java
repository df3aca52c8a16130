package app.download;

/**
 * Download events of one guide for the screens: the step of its job (status), its state (1 waiting
 * for the user's answer, 3 waiting for wifi), its progress and its place in the queue. Every method
 * has an empty default; onItemStatusChanged is the name some screens use for onStatusChanged.
 */
public interface DownloadCallback {

    /**
     * Forwards to onItemStatusChanged, so a screen that overrides only that name still hears every
     * status change.
     */
    default void onStatusChanged(Download download, DownloadItem item, int status) {
        onItemStatusChanged(download, item, status);
    }

    default void onItemStatusChanged(Download download, DownloadItem item, int status) {
    }

    default void onStateChanged(Download download, int state, int extra) {
    }

    default void onProgress(Download download, DownloadItem item, int done, int total) {
    }

    default void onQueuePositionChanged(Download download, DownloadItem item, int position) {
    }
}
