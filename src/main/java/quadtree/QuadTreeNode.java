/*
 * Stores items at map points in a quadtree whose nodes are tiles. insert starts at a node,
 * rescales the point to each node's zoom and descends into one of four child tiles one zoom
 * deeper, stopping at the requested zoom or when the point lies within about 1e-7 of the node's
 * centre line. query walks the same tree, tests the stored points of each visited node against the
 * rectangle, visits only children whose half of the tile the rectangle reaches, and appends
 * matches to a list the caller supplies. clear empties the item lists but keeps the nodes; a later
 * prune drops child subtrees that size reports as empty.
 */
package quadtree;

import java.util.ArrayList;

public class QuadTreeNode<T> {
    private TileCoord coord;

    /**
     * Parallel to itemBounds: index i in each list describes the same item. Both lists are created
     * together on the first addItem and stay null until then.
     */
    private ArrayList<T> items;
    private ArrayList<ZoomedPoint> itemBounds;

    /**
     * The four children cover the quarters of this tile at zoom + 1. The first word names the x
     * half (Low means the smaller tileX) and the second the y half, so childLowHigh holds points
     * with small x and large y. Each child is null until a point is routed to it.
     */
    private QuadTreeNode<T> childLowHigh;
    private QuadTreeNode<T> childHighHigh;
    private QuadTreeNode<T> childLowLow;
    private QuadTreeNode<T> childHighLow;

    public QuadTreeNode(TileCoord tileCoord) {
        coord = tileCoord;
        items = null;
        itemBounds = null;
        childLowHigh = childHighHigh = childLowLow = childHighLow = null;
    }
    /**
     * Returns null when the subtree holds no items, so the caller drops it; otherwise it prunes
     * inside the subtree and keeps it. size walks the whole subtree, so each level of pruning
     * recounts its descendants.
     */
    private QuadTreeNode<T> pruneIfEmpty(QuadTreeNode<T> node) {
        if (node == null)
            return null;
        if (node.size() <= 0)
            return null;
        node.prune();
        return node;
    }
    /**
     * The child's indices are this tile's indices doubled plus the offset: tile (2,5) at zoom 3
     * with dx=1, dy=0 gives (5,10) at zoom 4.
     */
    private TileCoord childCoord(int dx, int dy) {
        TileCoord tc = new TileCoord(coord, coord.zoom+1);
        tc.tileX += dx;
        tc.tileY += dy;
        return tc;
    }
    private void addItem(T item, ZoomedPoint bounds) {
        if (items == null) {
            items = new ArrayList<>();
            itemBounds = new ArrayList<>();
        }
        items.add(item);
        itemBounds.add(bounds);
    }
    public void insert(T item, ZoomedPoint point, int zoom) {
        // The point is rescaled to this node's zoom, so a point inside this tile has offsets from
        // tileX/tileY in [0,1). Example: at node (2,5) zoom 3, point (2.3,5.7) has offsets 0.3 and
        // 0.7 and goes to childLowHigh at (4,11) zoom 4. There it becomes (4.6,11.4), with offsets
        // 0.6 and 0.4, and goes to childHighLow.
        point = new ZoomedPoint(point, coord.zoom);
        // Descent stops once this node's zoom equals the target zoom.
        if (zoom != coord.zoom) {
            QuadTreeNode<T> c;

            // An offset within 1e-7 of 0.5 on either axis straddles a split line, so the item
            // stays in this node instead of going to a child.
            if (point.x - coord.tileX < .4999999) {
                // left.
                if (point.y - coord.tileY < .4999999) {
                    // low
                    if (childLowLow == null)
                        childLowLow = new QuadTreeNode<T>(new TileCoord(coord, coord.zoom + 1));
                    c = childLowLow;
                } else if (point.y - coord.tileY > .5000001) {
                    // high
                    if (childLowHigh == null)
                        childLowHigh = new QuadTreeNode<T>(new TileCoord(childCoord(0, 1)));
                    c = childLowHigh;
                } else {
                    // this node.
                    addItem(item, point);
                    return;
                }
            } else if (point.x - coord.tileX > .5000001) {
                // right.
                if (point.y - coord.tileY < .4999999) {
                    // low
                    if (childHighLow == null)
                        childHighLow = new QuadTreeNode<T>(new TileCoord(childCoord(1, 0)));
                    c = childHighLow;
                } else if (point.y - coord.tileY > .5000001) {
                    // high
                    if (childHighHigh == null)
                        childHighHigh = new QuadTreeNode<T>(new TileCoord(childCoord(1, 1)));
                    c = childHighHigh;
                } else {
                    // this node.
                    addItem(item, point);
                    return;
                }
            } else {
                // this node.
                addItem(item, point);
                return;
            }
            // The already converted point is passed down; the child rescales it again to its own
            // zoom.
            c.insert(item, point, zoom);
        } else {
            // this node.
            addItem(item, point);
        }
    }

    public ArrayList<T> query(ZoomedRect rect, ArrayList<T> results) {
        // The rectangle is converted once to this node's zoom, which is the zoom the stored points
        // were saved at, so contains has no per-point conversion to do.
        rect = new ZoomedRect(rect, coord.zoom);
        if (items != null)
        {
            for (int i = 0;i < items.size();i++) {
                ZoomedPoint item = itemBounds.get(i);
                if (rect.contains(item)) {
                    results.add(items.get(i));
                }
            }
        }
        // A child is visited when the rectangle reaches its half of the tile. The tolerance leans
        // the opposite way to insert's, so a rectangle ending exactly on the centre line still
        // visits both sides. Children that were never created are skipped.
        if (rect.minX - coord.tileX < .5000001) {
            // left.
            if ((childLowLow != null) && (rect.minY - coord.tileY < .5000001)) {
                // low.
                childLowLow.query(rect, results);
            }
            if ((childLowHigh != null) && (rect.maxY - coord.tileY > .4999999)) {
                // high.
                childLowHigh.query(rect, results);
            }
        }
        if (rect.maxX - coord.tileX > .4999999) {
            // right.
            if ((childHighLow != null) && (rect.minY - coord.tileY < .5000001)) {
                // low.
                childHighLow.query(rect, results);
            }
            if ((childHighHigh != null) && (rect.maxY - coord.tileY > .4999999)) {
                // high.
                childHighHigh.query(rect, results);
            }
        }
        // Returns the same list it was given, so one list can collect results from several
        // queries.
        return results;
    }

    public void prune() {
        // Only the direct children are tested here; pruneIfEmpty recurses into the ones it keeps.
        childLowLow = pruneIfEmpty(childLowLow);
        childHighLow = pruneIfEmpty(childHighLow);
        childLowHigh = pruneIfEmpty(childLowHigh);
        childHighHigh = pruneIfEmpty(childHighHigh);
    }
    /**
     * Leaves every node and list object in place, so size drops to 0 while the tree's shape
     * remains until prune is called.
     */
    public void clear() {
        if (items != null) {
            items.clear();
            itemBounds.clear();
        }
        if (childLowLow != null)
            childLowLow.clear();
        if (childHighLow != null)
            childHighLow.clear();
        if (childLowHigh != null)
            childLowHigh.clear();
        if (childHighHigh != null)
            childHighHigh.clear();
    }

    /**
     * Counts the items in this node and in every descendant by full recursion.
     */
    public int size() {
        return ((items != null) ? items.size() : 0) +
                ((childLowLow != null) ? childLowLow.size() : 0) +
                ((childHighLow != null) ? childHighLow.size() : 0) +
                ((childLowHigh != null) ? childLowHigh.size() : 0) +
                ((childHighHigh != null) ? childHighHigh.size() : 0);
    }
}
