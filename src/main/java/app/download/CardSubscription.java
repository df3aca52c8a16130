package app.download;

import android.util.SparseArray;

import app.database.DatabaseHandle;
import app.database.DatabaseManager;

/**
 * The cards of one guide as the screens use them, one per guide while open, with the scales the
 * app sets at start for drawing them on the map.
 */
public class CardSubscription {

    public static float mapScale;
    public static float configValue;

    /** The subscriptions open now, by guide id. */
    private static final SparseArray<CardSubscription> open = new SparseArray<>();

    /**
     * The guide's cards and icons were installed anew: a subscription of that guide opened before
     * no longer matches its data, so it is dropped and the next one reads the new data.
     */
    public static void applyCard(DatabaseHandle guideDb, int guideId, DatabaseManager manager) {
        synchronized (open) {
            open.remove(guideId);
        }
    }
}
