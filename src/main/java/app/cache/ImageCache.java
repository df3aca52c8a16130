package app.cache;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide image memory: sizes the image caches as a share of the heap and asks the
 * registered caches to free memory when it runs short.
 */
public class ImageCache {

    /**
     * An image cache that frees memory on request.
     */
    public interface Listener {
        /**
         * Drops the images not in use since the timestamp (uptime ms) and returns the bytes freed.
         */
        long freeUnused(long timestamp);

        void onCacheCleared();
    }

    private static ImageCache instance;

    /**
     * Read once; the heap limit stays the same while the process runs.
     */
    private final long maxMemory = Runtime.getRuntime().maxMemory();
    /**
     * Copy-on-write, so a cache may register or leave while the others are being asked, with no
     * ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public static void initialize() {
        instance = new ImageCache();
    }

    public static ImageCache getInstance() {
        return instance;
    }

    /**
     * The share of the heap, in bytes, capped at maxBytes.
     */
    public int computeCacheSize(float fraction, int maxBytes) {
        // Example: a 256 MB heap with fraction 0.125 gives 32 MB, then the cap applies; the long
        // cast keeps a large share from overflowing int before the cap.
        return (int) Math.min((long) (maxMemory * fraction), maxBytes);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Asks the caches in turn until at least the given bytes are freed.
     */
    public void freeMemory(int bytes) {
        long freed = 0;
        // One timestamp for all caches, so each judges "unused" against the same moment.
        long now = SystemClock.uptimeMillis();
        for (Listener listener : listeners) {
            // Checked before each call, so a request of 0 asks no cache, and the last cache asked
            // may free more than requested.
            if (freed >= bytes) {
                break;
            }
            freed += listener.freeUnused(now);
        }
    }

    /**
     * Asks every cache to drop the images it does not use now.
     */
    public void trimMemory() {
        long now = SystemClock.uptimeMillis();
        for (Listener listener : listeners) {
            listener.freeUnused(now);
        }
    }

    public void clear() {
        for (Listener listener : listeners) {
            listener.onCacheCleared();
        }
    }
}
