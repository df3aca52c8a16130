/*
 * Holds an integer tile index at a zoom, which bit shifts move between zooms and which packs into
 * a long key.
 */
package quadtree;

public class TileCoord {
    public int tileX, tileY, zoom;

    public TileCoord(int tX, int tY, int z) {
        tileX = tX;
        tileY = tY;
        zoom = z;
    }
    public TileCoord(TileCoord tc) {
        this(tc.tileX, tc.tileY, tc.zoom);
    }
    public TileCoord(TileCoord tc, int z) {
        this(tc.tileX, tc.tileY, tc.zoom);
        setZoom(z);
    }
    /**
     * Zoom goes in the top byte, tX from bit 28 and tY in the low bits. The three fields stay
     * apart only while tX and tY are non-negative and below 2^28. toKey uses the same layout.
     */
    public static long pack(int tX, int tY, int z) {
        return ((((long)z) << 56) | (((long)tX) << 28) | (tY));
    }
    public void setZoom(int newZoom) {
        if (newZoom == zoom)
            return;
        int q;
        if (zoom > newZoom) {
            q = zoom - newZoom;
            // Zooming out drops low bits, giving the containing tile; zooming in gives the
            // lowest-index sub-tile, so (5,3) at zoom 2 becomes (20,12) at zoom 4.
            tileX = tileX >>> q;
            tileY = tileY >>> q;
        } else {
            q = newZoom - zoom;
            tileX = tileX << q;
            tileY = tileY << q;
        }
        zoom = newZoom;
    }
    public long toKey() {
        return (((long)zoom) << 56) | (((long)tileX) << 28) | tileY;
    }
}
