package app.map.camera;

import quadtree.TileBounds;
import quadtree.TileCoord;

import java.util.ArrayList;

/**
 * One tile layer of a guide map: its priority, the zooms it holds and the tiles it covers
 * (coverage given at maxZoom). Above maxZoom its deepest tiles are stretched.
 */
public class TileSource {
    private final int priority;
    private final int minZoom;
    private final int maxZoom;
    private final TileBounds coverage;

    public TileSource(int priority, int minZoom, int maxZoom, TileBounds coverage) {
        this.priority = priority;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.coverage = coverage;
    }

    public int getPriority() {
        return priority;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public boolean coversBounds(TileBounds rect) {
        return coverage.intersects(rect);
    }

    /**
     * For every slot of rect (row-major) still -1 in slotFlags that this source covers, marks the
     * slot with 1 and appends the tile that fills it (at most once: above maxZoom one tile fills
     * several slots). Returns how many slots it filled.
     */
    public int collectTiles(byte[] slotFlags, TileBounds rect, ArrayList<TileCoord> out) {
        int filled = 0;
        int width = rect.getWidth();
        // Deeper than maxZoom, the tiles come from maxZoom. For example, a rect at zoom 18 with
        // maxZoom 16 asks for zoom-16 tiles, and each one fills up to 4×4 slots.
        int depth = Math.min(rect.zoom, maxZoom);
        // One slot object is reused for every position. Its x, y and zoom are set again before
        // each coverage test.
        TileCoord slot = new TileCoord(0, 0, rect.zoom);
        for (int y = rect.minY; y <= rect.maxY; y++) {
            for (int x = rect.minX; x <= rect.maxX; x++) {
                // Row-major index into slotFlags, which needs at least width × height entries.
                int i = (y - rect.minY) * width + (x - rect.minX);
                slot.tileX = x;
                slot.tileY = y;
                slot.zoom = rect.zoom;
                // A slot that is already set stays with the source that set it first. A slot
                // outside this coverage is left at -1 for another source.
                if (slotFlags[i] != -1 || !coverage.containsTile(slot)) {
                    continue;
                }
                TileCoord tile = new TileCoord(slot, depth);
                // Tiles are compared by key. A stretched tile that already fills a neighbouring
                // slot is not added twice.
                if (!contains(out, tile)) {
                    out.add(tile);
                }
                slotFlags[i] = 1;
                filled++;
            }
        }
        return filled;
    }

    private static boolean contains(ArrayList<TileCoord> tiles, TileCoord tile) {
        long key = tile.toKey();
        for (TileCoord t : tiles) {
            if (t.toKey() == key) {
                return true;
            }
        }
        return false;
    }
}
