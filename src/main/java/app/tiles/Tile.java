package app.tiles;

import android.graphics.Bitmap;

import com.meldetec.library.extensions.map.MapRenderer;

import cache.memory.CacheEntry;
import quadtree.TileCoord;

import java.util.ArrayList;

/**
 * Background layer of a guide map: one image drawn as a single tile at the given tile address
 * (a coarse zoom makes it cover the whole guide area).
 */
public class Tile extends TileLayerBase {
    private final Bitmap image;
    private final CacheEntry entry;
    /**
     * A one-item list for drawTiles, reused on every frame.
     */
    private final ArrayList<CacheEntry> tiles = new ArrayList<>(1);

    public Tile(TileCoord address, Bitmap image) {
        this.image = image;
        this.entry = new CacheEntry(address);
        tiles.add(entry);
    }

    @Override
    public boolean draw(int phase) {
        MapRenderer map = this.map;
        if (map == null) {
            // With no renderer attached there is nothing to draw, so the layer reports itself
            // done.
            return true;
        }
        // Pin id 0 means no texture yet. It is made lazily on the first draw.
        if (entry.getPinId() == 0) {
            entry.setPinId(map.createTexture(image));
        }
        map.drawTiles(tiles);
        return true;
    }

    @Override
    public void reset(boolean loaderDestroyed) {
        if (loaderDestroyed && map != null) {
            // The texture is deleted only with the loader. After a context loss the id is just
            // forgotten, because the texture went with the context.
            map.deleteTexture(entry.getPinId());
        }
        entry.setPinId(0);
    }
}
