package app.download;

/**
 * Events of a map archive download: its state (1 running, anything else failed), its progress
 * (0 to 1) and its end.
 */
public interface ArchiveListener {
    void onReady(MapArchive archive);
    /**
     * Progress is a fraction from 0 to 1, not a percentage.
     */
    void onProgress(MapArchive archive, float progress);
    void onStatus(MapArchive archive, int state);
}
