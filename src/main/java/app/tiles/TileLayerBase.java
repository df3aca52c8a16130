package app.tiles;

import com.meldetec.library.extensions.map.MapRenderer;

import items.MapItem;
import quadtree.GeoPoint2;

/**
 * Base of every map layer. The renderer keeps layers in three groups (0 bottom .. 2 top), attaches
 * itself, draws them every frame and asks them for the item under a tap. The renderer's names
 * (getGroup, setTexturesValid, findItem) lead to the ones layers override (getZIndex, reset,
 * createOverlay).
 */
public abstract class TileLayerBase {
    /**
     * Null until attach. Layers copy it to a local once per call, so a concurrent attach cannot
     * switch it mid-frame.
     */
    protected MapRenderer map;
    protected boolean suspended;
    protected boolean disposed;

    public TileLayerBase() {
    }

    public int getZIndex() {
        // Bottom group unless a layer overrides it.
        return 0;
    }

    public void attach(MapRenderer renderer) {
        synchronized (this) {
            map = renderer;
        }
    }

    /**
     * Draws the layer with the renderer's draw mode; false while visible content is still
     * loading.
     */
    public abstract boolean draw(int phase);

    /**
     * Called with false when a new GL context made every texture id invalid.
     */
    public void setTexturesValid(boolean valid) {
        if (!valid) {
            // Passing false tells the layer the textures are already gone, not to be deleted. A
            // true value does nothing.
            reset(false);
        }
    }

    public void reset(boolean loaderDestroyed) {
    }

    public MapItem findItem(GeoPoint2 point, MapRenderer renderer) {
        return null;
    }
}
