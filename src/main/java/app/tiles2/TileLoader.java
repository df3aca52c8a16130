/*
 * Abstract tile source whose subclasses open, close, fill a CacheEntry per map level, and weigh
 * entries.
 */
package app.tiles2;

import cache.memory.CacheEntry;

public abstract class TileLoader {

    public abstract int getWeight(CacheEntry entry);

    public abstract boolean readTile(CacheEntry entry, int mapLevel);

    public abstract boolean open();

    public abstract void close();
}
