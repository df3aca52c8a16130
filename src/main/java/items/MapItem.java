package items;

import app.map.camera.CameraTracker;
import map.item.MapItemUpdater;
import quadtree.GeoPoint2;

/**
 * Geo-anchored item on the map (marker, label, POI pin). The two subclasses name the same state
 * differently (filterEnabled/filterable, filteredOut/filtered, onScreen/visible); location and
 * geoPoint are one and the same point.
 */
public class MapItem {
    protected boolean hidden;
    protected boolean filterEnabled, filterable;
    protected boolean filteredOut, filtered;
    protected boolean onScreen, visible;
    protected boolean dirty = true;
    protected boolean enabled = true;
    protected GeoPoint2 location;
    protected GeoPoint2 geoPoint;
    /** Rotation in radians, with its cached cosine and sine. */
    protected float angle, sinAngle, cosAngle = 1f;
    protected float minZoom, maxZoom;
    private Object data;
    private MapItemUpdater updater;

    public MapItem() {
        // The default zoom range is 0 to 28.
        this(new GeoPoint2(0, 0), 0f, 28f);
    }

    public MapItem(float minZoom, float maxZoom) {
        this(new GeoPoint2(0, 0), minZoom, maxZoom);
    }

    public MapItem(GeoPoint2 point, float minZoom, float maxZoom) {
        // Both fields hold the same object, the caller's point, not a copy. setPosition writes
        // into it, so both fields and the caller see each move.
        location = geoPoint = point;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public void setRotation(float rotation) {
        angle = rotation;
        cosAngle = (float) Math.cos(rotation);
        sinAngle = (float) Math.sin(rotation);
        dirty = true;
    }

    public boolean isRotated() {
        // An exact comparison: any non-zero angle counts, even a full turn.
        return angle != 0f;
    }

    public float getRotationCos() {
        return cosAngle;
    }

    public float getRotationSin() {
        return sinAngle;
    }

    public void setHeading(float heading) {
        // An unchanged heading skips recomputing the sine and cosine and marking the item dirty.
        if (heading != angle) {
            setRotation(heading);
        }
    }

    public float getHeading() {
        return angle;
    }

    /**
     * True when the item changed since it was last placed and is not hidden.
     */
    public boolean needsRedraw() {
        // A hidden item never asks for a redraw. setHidden(false) marks it dirty, so it is redrawn
        // when shown again.
        return dirty && !hidden;
    }

    /**
     * Called by the renderer once a frame: the updater (if any) moves the item, then the item
     * follows the camera centre.
     */
    public void update(CameraTracker tracker) {
        if (updater != null) {
            updater.updateItem(this, tracker);
        }
        // The updater runs first, so the per-frame hook sees the item's new position.
        update(tracker.getCamera().getCenter());
    }

    /**
     * Per-frame hook with the camera centre; items that animate override it.
     */
    public void update(GeoPoint2 center) {
    }

    public void setUpdater(MapItemUpdater updater) {
        this.updater = updater;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setHidden(boolean hidden) {
        if (this.hidden != hidden) {
            this.hidden = hidden;
            dirty = true;
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setPosition(GeoPoint2 position) {
        // Null or an equal position is ignored, so dirty is set only on real moves. The new
        // position is copied into the existing point.
        if (position != null && !position.equals(location)) {
            location.set(position.x, position.y);
            dirty = true;
        }
    }

    public GeoPoint2 getPosition() {
        return location;
    }
}
