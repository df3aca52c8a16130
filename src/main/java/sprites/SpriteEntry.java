package sprites;

import android.graphics.Rect;

import quadtree.GeoPoint2;

/**
 * One sprite of a SpriteAtlas: where it sits on the map and which cell of the atlas it shows.
 */
public class SpriteEntry {
    private final GeoPoint2 position;
    private final Rect rect;
    /**
     * Entries start visible; only this flag changes after construction, the position and rect
     * references are final.
     */
    private boolean visible = true;

    public SpriteEntry(GeoPoint2 position, Rect rect) {
        this.position = position;
        this.rect = rect;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public GeoPoint2 getPosition() {
        return position;
    }

    public Rect getRect() {
        return rect;
    }
}
