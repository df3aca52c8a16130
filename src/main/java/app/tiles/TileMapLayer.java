package app.tiles;

import app.map.camera.TileSource;
import app.text.SerialExecutor;
import cache.memory.CacheEntry;
import cache.memory.EntryCache;
import com.meldetec.library.extensions.map.MapRenderer;
import app.tiles2.TileLoader;
import items.MapItem;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;
import quadtree.TileBounds;
import quadtree.TileCoord;
import quadtree.ZoomedPoint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

// Raster tile layer fed by one or more tile sources
public class TileMapLayer extends TileLayerBase {

    private ArrayList<TileSource> sources;
    private int tileCount, tileRows, tilesPerRow;

    private TileBounds currentRect;   // what we're currently showing
    private TileBounds loadedRect;    // area covered by the slot grid
    private TileBounds targetRect;    // what loadedRect should become

    private int pendingCount;
    private final ArrayDeque<CacheEntry> pendingTiles;

    // Everything we got back and ready to draw
    private final ArrayList<CacheEntry> readyTiles;

    private EntryCache tileCache;
    private final ArrayList<CacheEntry> activeTiles;

    // Set when the sources already supplied a tile for every slot of the grid
    private boolean tilesTruncated;

    // True when the visible area is covered by tiles
    private boolean complete;

    // Last decoded bitmap, reused as inBitmap for the next decode
    Bitmap reusableBitmap;

    private Bitmap watermark;

    private int ownedHandle;
    private boolean needsRebuild;
    private boolean redrawPending;
    private int zoom;
    private byte[] tileFlags;

    // Slot tracking — one slot per tile in the current view, drives visibility
    private ArrayList<TileSlot> slots;

    TileLoader tileLoader;

    // Shared executor for off-GL-thread tile loading and bitmap decoding
    private static SerialExecutor loadQueue = new SerialExecutor("TileMapLayerQueue");

    private ArrayList<ArrayList<CacheEntry>> tileGroups;

    // True while a tile is being loaded in the background
    private boolean loading;

    public TileMapLayer(TileLoader loader, ArrayList<TileSource> maps,
                        Bitmap watermark, EntryCache cache) {
        super();
        // tileCache is still null here, so this call only clears ownedHandle and sets
        // needsRebuild.
        reset(false);
        needsRebuild = true;

        this.watermark = watermark;
        tileLoader = loader;
        loading = false;
        zoom = -1;

        if (maps == null || maps.size() <= 0) {
            sources = new ArrayList<>(1);
        } else {
            sources = new ArrayList<>(maps);
            if (sources.size() > 1) {
                Collections.sort(sources, new Comparator<TileSource>() {
                    @Override
                    public int compare(TileSource o1, TileSource o2) {
                        // Sorts sources by descending getPriority(), so the highest-priority
                        // source is asked for tiles first in rebuildSlots.
                        return o2.getPriority() - o1.getPriority();
                    }
                });
            }
        }

        tileCache = cache;
        currentRect = new TileBounds();
        loadedRect = new TileBounds();
        targetRect = new TileBounds();
        pendingTiles = new ArrayDeque<>();
        tileGroups = new ArrayList<>();
        readyTiles = new ArrayList<>();
        // This is the initial capacity, and rebuildSlots grows it when the grid has more than 64
        // slots.
        tileFlags = new byte[64];
        slots = new ArrayList<>();
        activeTiles = new ArrayList<>();

        pendingCount = 0;
    }

    // Reuses the last decoded bitmap as the inBitmap target for the next decodeByteArray, saves reallocation when the tile size matches
    final BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options ret = new BitmapFactory.Options();

        ret.inMutable = true;
        ret.inSampleSize = 1;
        if (reusableBitmap != null) {
            ret.inBitmap = reusableBitmap;
        }

        return ret;
    }

    private void resetSlots() {
        tileGroups.clear();
        // resetLoad keeps each slot's visible flag and clears only its group and its loaded state.
        for (int i = 0; i < tileCount; i++) {
            slots.get(i).resetLoad();
        }
    }

    // Adds a tile to the group of the slot at row/col (relative to loadedRect); false if the slot is already covered
    private boolean tryAddTile(CacheEntry tile, int row, int col) {
        TileSlot slot = slots.get(row * tilesPerRow + col);
        ArrayList<CacheEntry> cell;

        // A slot already covered by a tile at the right place never takes more fallback tiles.
        if (slot.loaded) {
            return false;
        }

        // If no cell exists yet for this screen position, create one
        if (slot.cacheIndex == -1) {
            // cacheIndex is the index into tileGroups, and -1 means the slot has no group yet.
            slot.cacheIndex = tileGroups.size();
            cell = new ArrayList<>(1);
            tileGroups.add(cell);
        } else {
            cell = tileGroups.get(slot.cacheIndex);
            // reject when the last tile of the group is shallower than the view zoom
            if (cell.get(cell.size() - 1).getDepth() < zoom) {
                return false;
            }
        }

        // The cost counts how many slot groups reference the tile. releaseSlot decrements it and
        // drops the tile from readyTiles once it reaches 0.
        tile.setCost(tile.getCost() + 1);
        cell.add(tile);
        return true;
    }

    private void loadNextTile() {
        CacheEntry tile;

        while (pendingTiles.size() > 0) {
            tile = pendingTiles.pop();
            // Entries that reached state 4 meanwhile are dropped from the queue without loading.
            if (tile.getState() < CacheEntry.STATE_ENCODED) {
                // A redraw is signalled only when the next tile to load is hidden, or when the
                // queue is empty, so visible tiles loading in a row don't trigger a redraw each.
                notifyIfRedrawNeeded(!tile.isLocked());
                submitLoad(tile);
                return;
            }
        }

        notifyIfRedrawNeeded(true);
        // Cleared only once the queue is drained, so kickQueue starts no second load chain while
        // one is running.
        loading = false;
    }

    private void markCoveredSlots(TileCoord tile) {
        TileCoord corner;
        int elems, i, j;

        if (zoom == tile.zoom) {
            if (currentRect.containsTile(tile)) {
                // Slots are row-major and relative to loadedRect.minX/minY, with tilesPerRow
                // columns.
                i = (tile.tileX - loadedRect.minX) + ((tile.tileY - loadedRect.minY) * tilesPerRow);
                markSlotLoaded(i);
            }
        } else if (zoom > tile.zoom) {
            // this tile can cover up to zoom_size^2 tiles
            elems = 1 << (zoom - tile.zoom);
            corner = new TileCoord(tile, zoom);

            TileCoord covered = new TileCoord(corner);
            for (j = 0; j < elems; j++) {
                covered.tileY = corner.tileY + j;
                for (i = 0; i < elems; i++) {
                    covered.tileX = corner.tileX + i;
                    if (currentRect.containsTile(covered)) {
                        markSlotLoaded((covered.tileX - loadedRect.minX) + ((covered.tileY - loadedRect.minY) * tilesPerRow));
                    }
                }
            }
        }
    }

    private void kickQueue() {
        if (!loading && pendingTiles.size() > 0) {
            loadNextTile();
        }
    }

    private void clearPendingTiles() {
        pendingTiles.clear();
    }

    // Walks the loaded tile grid and sets each slot's visible flag depending on whether it lies inside currentRect (the on-screen area).
    // Returns true if any flag changed.
    private boolean updateVisibility() {
        TileCoord t;
        boolean visible;
        boolean needsRedraw = false;

        t = new TileCoord(loadedRect.minX, loadedRect.minY, loadedRect.zoom);
        for (int y = 0; y < tileRows; y++) {
            t.tileX = loadedRect.minX;
            for (int x = 0; x < tilesPerRow; x++) {
                visible = (t.tileX >= currentRect.minX &&
                        t.tileX <= currentRect.maxX &&
                        t.tileY >= currentRect.minY &&
                        t.tileY <= currentRect.maxY);
                if (slots.get(y * tilesPerRow + x).visible!= visible) {
                    slots.get(y * tilesPerRow + x).visible= visible;
                    needsRedraw = true;
                }
                t.tileX++;
            }
            t.tileY++;
        }

        return needsRedraw;
    }

    // Uploads the already decoded reusableBitmap for the tile and stores the result on the entry
    private void uploadReusableBitmap(EntryCache.LinkedEntry tile) {
        byte[] data = tile.getData();
        int texture = 0;

        if (data != null && tile.isInCold()) {
            if (reusableBitmap != null && !suspended) {
                texture = map.updateTexture(reusableBitmap, tileCache.allocateId());
            }
        }

        // setPinId gets 0 when nothing was uploaded, for example when the layer is suspended or
        // decoding failed.
        tile.setPinId(texture);
    }

    private void decodeTileBytes(EntryCache.LinkedEntry tile) {
        final byte[] data = tile.getData();
        int texture = 0;

        if (data != null && tile.isInCold()) {
            // The result replaces reusableBitmap, so the next decode can reuse its memory through
            // inBitmap.
            reusableBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions());
            if (reusableBitmap != null && !suspended) {
                texture = map.updateTexture(reusableBitmap, tileCache.allocateId());
            }
        }

        tile.setPinId(texture);
    }

    private void markSlotLoaded(int idx) {
        TileSlot slot;
        slot = slots.get(idx);
        // Marking a slot loaded drops its fallback group and lowers the cost of each tile in it.
        slot.loaded = true;

        if (slot.cacheIndex != -1) {
            releaseSlot(idx);
        }
    }

    // Computes which tiles belong to the current view bounds; expands by one tile on a side when the view comes close to its edge
    private void computeTargetRect(ZoomedPoint topLeft, ZoomedPoint bottomRight) {
        // Each edge grows by one tile when the view comes within half a tile of it. For example,
        // with currentRect.minX = 10 and topLeft.x = 10.3, the gap 0.3 is <= 0.5, so
        // targetRect.minX becomes 9. With maxX = 14 and bottomRight.x = 14.7, the gap 0.7 is not <
        // 0.5, so maxX becomes 15.
        targetRect.minX = currentRect.minX + ((topLeft.x - currentRect.minX) <= 0.5 ? -1 : 0);
        targetRect.minY = currentRect.minY + ((topLeft.y - currentRect.minY) <= 0.5 ? -1 : 0);
        targetRect.maxX = currentRect.maxX + ((bottomRight.x - currentRect.maxX) < 0.5 ? 0 : 1);
        targetRect.maxY = currentRect.maxY + ((bottomRight.y - currentRect.maxY) < 0.5 ? 0 : 1);
        targetRect.zoom = currentRect.zoom;
    }

    private boolean isFullyLoaded() {
        final int offsetX = currentRect.minX - loadedRect.minX, offsetY = currentRect.minY - loadedRect.minY;
        final int w = currentRect.getWidth(), h = currentRect.getHeight();
        int x, y, i;
        for (y = 0; y < h; y++) {
            for (x = 0; x < w; x++) {
                i = (y + offsetY) * tilesPerRow + x + offsetX;
                // An index outside the grid falls back to slot 0.
                if (i < 0 || i >= tileCount) i = 0;
                if (slots.get(i).visible && tileFlags[i] == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    // Tells the map this layer changed, once, when a redraw is pending and allowed
    private void notifyIfRedrawNeeded(boolean allowed) {
        if (redrawPending && allowed) {
            redrawPending = false;
            // The lock makes the null check and the call see the same map.
            synchronized (this) {
                if (map != null) {
                    map.layerLoaded(this);
                }
            }
        }
    }

    // Inserts newly arrived tiles into readyTiles, respects the depth-ordering invariant (deep tiles on top, shallow tiles at bottom) so drawing order is correct
    // Called from scheduleTiles
    private void addReadyTiles(ArrayList<CacheEntry> prevReady) {
        if (prevReady == null || prevReady.size() == 0) {
            return;
        }

        final int targetZoom = zoom;
        TileCoord loadedTile;
        boolean updated;
        ArrayDeque<CacheEntry> newReady;

        newReady = new ArrayDeque<>(prevReady.size());
        for (ListIterator<CacheEntry> it = prevReady.listIterator(prevReady.size());
             it.hasPrevious();) {
            CacheEntry tile = it.previous();

            if (!tile.isReady()) {
                continue;
            }
            tile.setReady(false);
            updated = false;

            if (tile.getState() == CacheEntry.STATE_ENCODED &&
                    tile.getDepth() != targetZoom) {
                tile.setCost(0);
                if (targetZoom <= tile.getDepth()) {
                    loadedTile = new TileCoord(tile.getSource(), targetZoom);
                    if (currentRect.containsTile(loadedTile)) {
                        updated = tryAddTile(tile, loadedTile.tileY - loadedRect.minY,
                                loadedTile.tileX - loadedRect.minX);
                    }
                } else {
                    TileBounds depthRect, intersection;
                    // The number of extra view-zoom tiles per side of this shallower tile. For
                    // example, a depth 3 levels below the view gives 7, so the tile spans an 8x8
                    // block.
                    final int maxRelTile = (1 << (targetZoom - tile.getDepth())) - 1;
                    int x, y, startX, endX, startY, endY;

                    loadedTile = new TileCoord(tile.getSource(), targetZoom);
                    depthRect = new TileBounds(loadedTile.tileX, loadedTile.tileY,
                            loadedTile.tileX + maxRelTile, loadedTile.tileY + maxRelTile,
                            targetZoom);
                    if (depthRect.intersects(currentRect)) {
                        intersection = depthRect.intersectWith(currentRect);
                        startX = intersection.minX - loadedRect.minX;
                        endX = intersection.maxX - loadedRect.minX;
                        startY = intersection.minY - loadedRect.minY;
                        endY = intersection.maxY - loadedRect.minY;
                        for (y = startY; y <= endY; y++) {
                            for (x = startX; x <= endX; x++) {
                                // The break leaves only the inner loop, so each row of the
                                // intersection still adds the tile to at most one more slot.
                                if (tryAddTile(tile, y, x)) {
                                    updated = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (updated) {
                    // push() while walking prevReady backwards leaves newReady in prevReady's
                    // forward order.
                    newReady.push(tile);
                }
            }
        }

        if (newReady.size() > 0) {
            final ArrayList<CacheEntry> readyTilesOld = new ArrayList<>(readyTiles);

            readyTiles.ensureCapacity(readyTilesOld.size() + newReady.size());
            readyTiles.clear();
            for (CacheEntry tile : readyTilesOld) {
                // This merge keeps readyTiles in ascending depth, so shallow tiles are drawn first
                // and deeper ones on top. It relies on both readyTilesOld and newReady already
                // being in that order.
                while (newReady.size() > 0 && tile.getDepth() > newReady.getFirst().getDepth()) {
                    readyTiles.add(newReady.poll());
                }
                readyTiles.add(tile);
            }
            if (newReady.size() > 0) {
                readyTiles.addAll(newReady);
            }
        }
    }

    // Rebuilds the slot grid for loadedRect and collects the cache entries of the tiles the sources provide for it.
    // Returns the number of those tiles that are not ready yet.
    private int rebuildSlots() {
        ArrayList<TileCoord> tiles;
        EntryCache.LinkedEntry cacheEntry;
        int i;
        int filesLoaded;

        tilesPerRow = loadedRect.getWidth();
        tileRows = loadedRect.getHeight();
        tileCount = loadedRect.getArea();

        // Grow tileFlags if needed
        if (tileCount > tileFlags.length) {
            // A fresh array is enough here because the first tileCount bytes are refilled with -1
            // below.
            tileFlags = new byte[tileCount];
        }

        // Grow slots if needed
        ensureSlots(tileCount);

        // Initialize tile flags
        Arrays.fill(tileFlags, 0, tileCount, (byte)-1);

        // Initialize tile slots
        for (i = 0; i < tileCount; i++) {
            slots.get(i).reset();
        }

        // 1st pass: get data to allocate new tiles
        tiles = new ArrayList<>(tileCount);
        tilesTruncated = false;
        filesLoaded = 0;
        for (TileSource source : sources) {
            // check if we need to get tiles - see if we fill the whole screen within the zoomLevel of the source
            if (zoom >= source.getMinZoom() && source.coversBounds(loadedRect)) {
                i = source.collectTiles(tileFlags, loadedRect, tiles);
                filesLoaded += i;
                // Lower-priority sources are not asked once the collected tiles reach the slot
                // count, and tilesTruncated then counts the view as complete.
                if (filesLoaded >= tileCount) {
                    tilesTruncated = true;
                    break;
                }
            }
        }

        // Reset cache generation
        tileCache.nextGeneration();
        // Previously active entries are unlocked before the list is replaced, and scheduleTiles
        // locks again only those that are visible.
        for (CacheEntry entry : activeTiles) {
            entry.setLocked(false);
        }
        activeTiles.clear();

        // Get a cache entry for each tile we're going to use for rendering, creating the missing ones
        filesLoaded = 0;
        for (TileCoord tile : tiles) {
            cacheEntry = tileCache.getEntry(tile.toKey());
            if (cacheEntry == null) {
                cacheEntry = tileCache.createEntry(tile);
                tileCache.put(cacheEntry);
                // The return value counts new entries plus those not yet at state 4, and draw
                // passes it to reservePinned.
                filesLoaded++;
            } else if (cacheEntry.getState() < CacheEntry.STATE_ENCODED) {
                filesLoaded++;
            }
            // decodeTileBytes and uploadReusableBitmap act only on entries flagged in cold.
            cacheEntry.setInCold(true);

            activeTiles.add(cacheEntry);
        }

        return filesLoaded;
    }

    // Called on the GL thread once a background load finishes: uploads the tile and, if it is visible,
    // inserts it into readyTiles at its depth-sorted position and marks the slots it covers
    final void onTileLoaded(CacheEntry tile) {
        if (tile != null && tile.getState() < CacheEntry.STATE_ENCODED) {
            // The tile's bitmap was decoded on loadQueue by submitLoad and put into reusableBitmap
            // on this thread just before, and here it is uploaded as a texture.
            uploadReusableBitmap((EntryCache.LinkedEntry) tile);
            if (tile.isLocked()) {
                // insert tile in depth-ordered position
                int idx;
                // The tile goes after the existing tiles of equal depth and before the first
                // deeper one, keeping the ascending-depth order.
                idx = readyTiles.size();
                for (int i = 0; i < readyTiles.size(); i++) {
                    if (readyTiles.get(i).getDepth() > tile.getDepth()) {
                        idx = i;
                        break;
                    }
                }

                // Only locked (visible) tiles were counted in pendingCount by scheduleTiles, so
                // only they decrement it here.
                pendingCount--;
                readyTiles.add(idx, tile);
                markCoveredSlots(tile.getSource());
            }
        }

        loadNextTile();
    }

    private void releaseSlot(int idx) {
        ArrayList<CacheEntry> slot;
        TileSlot tile;

        if (idx < 0 || idx >= tileCount) {
            return;
        }

        tile = slots.get(idx);
        if (tile.cacheIndex == -1) {
            return;
        }
        // Tiles whose cost reaches 0 are no longer referenced by any slot group and leave
        // readyTiles.
        slot = tileGroups.get(tile.cacheIndex);
        for (CacheEntry t : slot) {
            t.setCost(t.getCost() - 1);
            if (t.getCost() == 0) {
                // not referenced by anyone, remove from the ready tiles
                readyTiles.remove(t);
            }
        }
        tile.cacheIndex = -1;
        slot.clear();
    }

    // True if the tile overlaps a visible slot, mapping the tile to the view zoom when its depth differs
    private boolean isTileVisible(CacheEntry entry) {
        TileCoord t;
        TileCoord tt;
        int closingCell;
        int z = entry.getDepth();
        if (zoom == z) {
            // Matching zoom
            closingCell = (entry.getTileY() - loadedRect.minY) * tilesPerRow +
                    (entry.getTileX() - loadedRect.minX);
            // The row comes from getTileY() and the column from getTileX() as stored on the
            // entry. A negative index counts as hidden.
            return (closingCell >= 0 ? slots.get(closingCell).visible : false);
        } else {
            // Different zoom
            if (zoom < entry.getDepth()) {
                // The tile is deeper than the view: check the slot of its ancestor at the view zoom
                t = new TileCoord(entry.getSource(), zoom);
                closingCell = (t.tileY - loadedRect.minY) * tilesPerRow + (t.tileX - loadedRect.minX);
                return slots.get(closingCell).visible;
            } else {
                // The requested zoom level is below - ie. more than 1 tile will use this as a base.
                int elems = 1 << (zoom - entry.getDepth());
                t = new TileCoord(entry.getSource(), zoom);
                tt = new TileCoord(t);
                for (int j = 0; j < elems; j++) {
                    tt.tileY = t.tileY + j;
                    for (int i = 0; i < elems; i++) {
                        tt.tileX = t.tileX + i;

                        if (currentRect.containsTile(tt)) {
                            closingCell = (tt.tileY - loadedRect.minY) * tilesPerRow + (tt.tileX - loadedRect.minX);
                            if (slots.get(closingCell).visible) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
    }

    // Sorts the active tiles into readyTiles and four load queues: visible tiles before hidden ones and, within each,
    // tiles already past the loading stage before the rest.
    private void scheduleTiles(final int phase) {
        ArrayList<CacheEntry> higherPriorityUnavailableBackTiles = new ArrayList<>();
        ArrayDeque<CacheEntry> lowerPriorityUnavailableBackTiles = new ArrayDeque<>();
        ArrayList<CacheEntry> higherPriorityUnavailableFrontTiles = new ArrayList<>();
        ArrayDeque<CacheEntry> lowerPriorityUnavailableFrontTiles = new ArrayDeque<>();

        ListIterator<CacheEntry> it;
        CacheEntry tile;
        boolean selected;
        int flags;
        int oldCount;
        boolean batchOpen = false;

        // The loader gets flag 0 in phase 0 and flag 1 in every other phase.
        flags = (phase == 0) ? 0 : 1;

        pendingCount = 0;

        final ArrayList<CacheEntry> prevReady;
        // Previous ready tiles are kept as fallbacks only for phases above 2.
        prevReady = (phase > 2 ? new ArrayList<>(readyTiles) : null);
        oldCount = 0;
        if (prevReady != null) {
            oldCount = prevReady.size();
            for (CacheEntry entry : prevReady) {
                // The ready flag marks the old tiles. Those re-added below are cleared, so
                // addReadyTiles sees only the leftovers.
                entry.setReady(true);
            }
        }

        readyTiles.clear();
        // Walk activeTiles in reverse and decide each one's fate:
        // - Visible and not ready → start loading it, decode it or queue it.
        // - Visible and ready → add to readyTiles for drawing.
        // - Hidden and not ready → queue it behind the visible ones.
        // - batchOpen is true once the tile loader batch has been started, it is closed after the walk
        for (it = activeTiles.listIterator(activeTiles.size()); it.hasPrevious();) {
            tile = it.previous();

            // Determine whether the entry will appear over the screen
            selected = isTileVisible(tile);
            tile.setLocked(selected);

            if (tile.getState() < CacheEntry.STATE_ENCODED) {
                // The tile not ready, check out the reason and add this to the queue
                if (tile.isLocked()) {
                    // Visible on the screen, check out why is not ready
                    boolean pending = true;
                    // New loads start only in phases 0 and 1, and only for tiles still before
                    // state 2.
                    if (phase <= 1 && tile.getState() < CacheEntry.STATE_COMPRESSED) {
                        if (!batchOpen) {
                            tileLoader.open();
                            batchOpen = true;
                        }
                        tileLoader.readTile(tile, flags);
                    }

                    if (tile.getState() >= CacheEntry.STATE_COMPRESSED) {
                        // Data arrived, decode it when the phase allows it
                        if (phase <= 2 && tile.getState() <= CacheEntry.STATE_ENCODED) {
                            decodeTileBytes((EntryCache.LinkedEntry) tile);
                        }
                        if (tile.getState() == CacheEntry.STATE_ENCODED) {
                            // If not ready, the code below will store it as pending to get it queued
                            pending = false;
                            readyTiles.add(tile);
                        }
                    }

                    if (pending) {
                        if (tile.getState() < CacheEntry.STATE_COMPRESSED) {
                            // Early
                            if (tileLoader.getWeight(tile) == 0) {
                                lowerPriorityUnavailableFrontTiles.add(tile);
                            } else {
                                lowerPriorityUnavailableFrontTiles.push(tile);
                            }
                        } else {
                            // Late
                            higherPriorityUnavailableFrontTiles.add(tile);
                        }
                        pendingCount++;
                    } else {
                        // Already loaded, but needs to get in its place
                        markCoveredSlots(tile.getSource());
                    }
                } else {
                    // Not visible, queued behind the visible tiles
                    if (tile.getState() < CacheEntry.STATE_COMPRESSED) {
                        // Early
                        if (tileLoader.getWeight(tile) == 0) {
                            lowerPriorityUnavailableBackTiles.add(tile);
                        } else {
                            lowerPriorityUnavailableBackTiles.push(tile);
                        }
                    } else {
                        // Late
                        higherPriorityUnavailableBackTiles.add(tile);
                    }
                }
            } else if (tile.isLocked()) {
                readyTiles.add(tile);
                if (tile.isReady()) {
                    // The tile has been already stored as ready, ensure it is not over the ready count
                    tile.setReady(false);
                    // oldCount ends as the number of previous ready tiles not shown again, and
                    // addReadyTiles runs only if some are left.
                    oldCount--;
                }
            }
        }

        if (batchOpen == true) {
            tileLoader.close();
        }

        // Queue order is visible tiles with data, then visible tiles without data, then hidden
        // tiles in the same two groups.
        pendingTiles.addAll(higherPriorityUnavailableFrontTiles);
        pendingTiles.addAll(lowerPriorityUnavailableFrontTiles);
        pendingTiles.addAll(higherPriorityUnavailableBackTiles);
        pendingTiles.addAll(lowerPriorityUnavailableBackTiles);

        // The view counts as complete when sources filled every slot or no visible slot is still
        // unfilled.
        complete = (tilesTruncated || isFullyLoaded());
        // Old tiles are kept as fallbacks only while some visible tile is still missing.
        if (pendingCount > 0 && oldCount > 0) {
            // Keep showing the previous tiles where the new ones are still missing
            addReadyTiles(prevReady);
        }

        // Queue is updated - if there is something pending then process it
        if (pendingTiles.size() > 0) {
            // A redraw is wanted once the loads finish only if a visible tile was waiting.
            redrawPending = (pendingCount > 0);
            kickQueue();
        }
    }

    // Loads and decodes the tile on the shared loadQueue, then finishes it on the GL thread
    private void submitLoad(final CacheEntry tile) {
        loading = true;
        loadQueue.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap[] decoded = new Bitmap[1];
                if (tile != null) {
                    if (tile.getState() < CacheEntry.STATE_COMPRESSED) {
                        tileLoader.readTile(tile, 0);
                    }
                    if (tile.getData() != null) {
                        // This decode runs on the loadQueue thread into a bitmap of its own, as
                        // the GL thread decodes into reusableBitmap; onTileLoaded gets it there.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        decoded[0] = BitmapFactory.decodeByteArray(tile.getData(), 0,
                                tile.getData().length, options);
                    }
                }
                // the layer may have been detached from the map meanwhile
                synchronized (TileMapLayer.this) {
                    if (map != null) {
                        map.getGlView().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                reusableBitmap = decoded[0];
                                onTileLoaded(tile);
                            }
                        });
                    }
                }
            }
        });
    }

    // Extends the slot list to at least `required` entries.
    private void ensureSlots(int required) {
        TileSlot slot;
        int missing = required - slots.size();

        if (missing > 0) {
            // Extend slots array
            slots.ensureCapacity(required);
            for (int i = 0; i < missing; i++) {
                slot = new TileSlot();
                slots.add(slot);
            }
        }
    }

    @Override
    public MapItem findItem(GeoPoint2 point, MapRenderer map) {
        return null;
    }

    private void placeholderHook() {
    }

    // Core scheduling function, runs on each draw, only recomputes the load plan when the view bounds, zoom, or visibility state has changed.
    // Returns true if no visible tile is pending.
    @Override
    public synchronized boolean draw(int phase) {
        if (disposed) {
            return true;
        }

        MapRenderer map = this.map;
        if (map == null) {
            return true;
        }

        if (suspended) {
            suspended = false;
        }

        if (ownedHandle == 0 && watermark != null) {
            placeholderHook();
        }

        boolean change;
        ZoomedPoint top, bottom;
        int tilesToLoad;
        double newZoom;

        // what zoom is this context using?
        change = false;
        if (zoom < 0 || map.isZoomChanged()) {
            // New zoom level
            newZoom = map.getZoom() - 0.2;
            int i = (int) Math.ceil(newZoom);
            if (zoom != i) {
                zoom = i;
                change = true;
            }
        }

        // Get boundaries
        DoubleRect r = map.getVisibleBounds();
        top = ZoomedPoint.fromMercator(r.minX, r.maxY, zoom);
        bottom = ZoomedPoint.fromMercator(r.maxX, r.minY, zoom);
        currentRect.setBounds(top.x, top.y, bottom.x, bottom.y, zoom);

        // Work out the grid that should be loaded for this view
        computeTargetRect(top, bottom);

        change = change || !loadedRect.equals(targetRect);
        if (!needsRebuild && !change) {
            // See if something moved on the map, for updating tile map
            if (!updateVisibility()) {
                // No movement and no position change, nothing to recompute
            } else {
                // A visibility change without a grid change goes through resetSlots rather than
                // rebuildSlots.
                needsRebuild = true;
            }
        }
        if (needsRebuild || change) {
            // We need to recompute the loading plan

            // Get layer frame, update current status
            loadedRect.copyFrom(targetRect);

            clearPendingTiles();

            if (change) {
                // updateVisibility must run after rebuildSlots because the slots were just reset
                // to hidden.
                tilesToLoad = rebuildSlots();
                updateVisibility();
                // Groups are rebuilt from scratch by addReadyTiles in scheduleTiles.
                tileGroups.clear();
            } else {
                tilesToLoad = 0;

                // Just cross out the loaded bitmaps using the new situation
                resetSlots();
            }

            // Try to load everything filling out the tile cache
            scheduleTiles(phase);

            needsRebuild = false;
        } else {
            tilesToLoad = 0;
        }

        // Every ready tile is touched on each draw, so the cache keeps the tiles currently on
        // screen.
        tileCache.nextGeneration();
        for (CacheEntry entry : readyTiles) {
            tileCache.touchEntry((EntryCache.LinkedEntry) entry);
        }

        if (change) {
            // Zoom or grid change happened - make sure the cache has space for the new tiles
            tileCache.reservePinned(tilesToLoad);
        }

        map.drawTiles(readyTiles);

        // true means no visible tile is waiting to load.
        return (pendingCount == 0);
    }

    @Override
    public int getZIndex() {
        return 0;
    }

    @Override
    public void reset(boolean loaderDestroyed) {
        if (tileCache != null) {
            // Release the bitmaps
            ArrayList<Integer> ids;
            ids = tileCache.releaseAll();

            // Texture ids are handed back to the map only when the loader was destroyed. Otherwise
            // the cache entries are just released.
            if (loaderDestroyed && ids.size() > 0) {
                map.deleteTextures(ids);
            }
        }

        if (loaderDestroyed && ownedHandle != 0) {
            map.deleteTexture(ownedHandle);
        }

        ownedHandle = 0;
        needsRebuild = true;
    }

    // State of one logical tile slot covering the current view, `cacheIndex` points into tileGroups for the layers that cover this spot
    private class TileSlot {
        public boolean visible;
        public boolean loaded;
        public int cacheIndex;

        public TileSlot() {
            reset();
        }

        public void reset() {
            cacheIndex = -1;
            visible = false;
            loaded = false;
        }

        /**
         * Unlike reset(), this keeps the visible flag computed by updateVisibility.
         */
        public void resetLoad() {
            cacheIndex = -1;
            loaded = false;
        }
    }
}
