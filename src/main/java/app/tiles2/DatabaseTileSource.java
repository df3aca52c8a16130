/*
 * Loads map tile images from a database through a reference-counted connection. open raises a
 * count and opens the database only on the first call. close lowers the count and closes the
 * database when it reaches zero; both run under the handle's lock. queryTileImage wraps its query
 * in its own open and close, so readTile works whether or not a caller has opened the source.
 */
package app.tiles2;

import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import cache.memory.CacheEntry;

public class DatabaseTileSource extends TileLoader {
    private final DatabaseHandle database;
    /**
     * The number of open calls not yet matched by close; zero means the database is closed.
     */
    private int openCount;

    public DatabaseTileSource(DatabaseHandle database) {
        this.database = database;
        openCount = 0;
    }

    @Override
    public void close() {
        // The handle's lock, as in queryTileImage: one lock order on every path.
        synchronized (database.getLock()) {
            if (openCount == 0) {
                Log.e("MapSourceDB", "Try to close an closed connection");
            } else {
                openCount--;

                if (openCount ==0) {
                    database.close();
                }
            }
        }
    }

    @Override
    public int getWeight(CacheEntry entry) {
        // Every tile counts as 1, whatever its data size.
        return 1;
    }

    @Override
    public boolean readTile(CacheEntry entry, int mapLevel) {
        byte[] image = queryTileImage(entry.getKey(), mapLevel);
        // The data is set even when it is null; the return value tells whether a tile was found.
        entry.setData(image);
        return image != null;
    }

    @Override
    public boolean open() {
        synchronized (database.getLock()) {
            // If database.open fails, the count stays 0 and open returns false.
            if (openCount <= 0 && database != null && database.open()) {
                openCount++;
            } else if (openCount > 0) {
                openCount++;
            }
        }
        return openCount > 0;
    }

    public byte[] queryTileImage(long key, int mapLevel) {
        synchronized(database.getLock()) {
            // Java locks are reentrant, so the open and close calls that take the same lock inside
            // this block do not block.
            if (!open()) {
                Log.e("MapSourceDB", "can getData because connection is closed");
                return null;
            }
            byte[] data = null;
            // Only map levels below 2 are queried; any other level returns null after the
            // balancing close.
            if (mapLevel<2) {
                CursorReader cursor = database.rawQuery("SELECT image FROM tiles WHERE tileKey =" + key);

                if (cursor.moveToNext()) {
                    data = cursor.getBlob(0);
                }

                cursor.close();
            }
            close();
            return data;
        }
    }
}
