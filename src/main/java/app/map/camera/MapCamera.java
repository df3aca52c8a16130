package app.map.camera;

import android.graphics.PointF;
import quadtree.Constants;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;

/**
 * Universal class describing a world map view.
 * Allows to collect properties of such view to support your own drawing.
 */

public class MapCamera {

    /**
     * Gates the eager recalculation in markBoundsDirty and markZoomDirty; while false, changes
     * only set dirty flags until refresh or resumeUpdates.
     */
    private boolean ready;
    private GeoPoint2 center = new GeoPoint2(0, 0);
    private float rotation;
    /**
     * Cached from rotation by updateRotation; forced to exactly 1 and 0 when unrotated so the
     * unrotated branches and the cached values agree.
     */
    private double sin, cos;
    private DoubleRect bounds = new DoubleRect();
    /**
     * Filled only while rotated; the unrotated path of updateBounds writes bounds directly and
     * leaves these stale.
     */
    private GeoPoint2[] corners = new GeoPoint2[4];
    private float viewWidth, viewHeight; // Width and height of the view port in pixels
    private double zoom; // Internal zoom
    private double targetZoom;
    private double resolution; // meters per pixel
    private double pixelsPerUnit; // 1/resolution
    private double minZoom;
    private double maxZoom;
    private boolean wrapZoom;
    private boolean smoothZoom;
    /**
     * Meters per pixel at zoom 0 once divided by tile size, e.g. 4.0075e7 / 256 is about 156543 m
     * per pixel.
     */
    private double zoom0Resolution; // Resolution at zoom level 0
    private double worldWidth, worldHeight; // Width and height of the view port in meters
    private boolean zoomDirty, boundsDirty, clamped, rotated;

    /**
     * Default constructor.
     */

    public MapCamera() {
        // The corners are mutated in place by updateBounds and copyFrom, so they must exist before
        // any use.
        for (int i = 0; i < 4; i++) {
            corners[i] = new GeoPoint2(0, 0);
        }
    }

    /**
     * Class constructor.
     *
     * @param center   Coordinates of the view port center
     * @param width    View port width in pixels.
     * @param height   View port height  in pixels.
     * @param zoom     Zoom level.
     * @param tileSize Tile size in pixels.
     * @param rotation Map rotation angle in radians.
     */

    public MapCamera(GeoPoint2 center, float width, float height, double zoom, int tileSize, float rotation) {
        // The chained constructor allocates the corners before updateRotation below writes into
        // them.
        this();
        // Set first so that updateRotation and markBoundsDirty compute bounds immediately rather
        // than only flagging them.
        ready = true;
        this.center.x = center.x;
        this.center.y = center.y;
        // Circumference divided by tile size gives meters per pixel at zoom 0; zoom z halves it z
        // times.
        this.zoom0Resolution = 4.007501668557849E07 / tileSize;
        this.viewWidth = width;
        this.viewHeight = height;
        // Zoom is taken as given here, without clamping to minZoom and maxZoom.
        this.zoom = this.targetZoom = zoom;
        resolution = zoom0Resolution / Math.pow(2, zoom);
        pixelsPerUnit = 1d / resolution;
        this.rotation = rotation;
        rotated = rotation != 0;
        updateRotation();

        minZoom = 0;
        maxZoom = 28;
        wrapZoom = false;
        smoothZoom = false;
        markBoundsDirty();
    }

    /**
     * Class constructor for cloning another instance of this class
     *
     * @param source Source camera
     */


    public MapCamera(MapCamera source) {
        // With the default constructor ready is false, so nothing is recalculated until copyFrom
        // copies the source's ready flag.
        this();
        copyFrom(source);
    }

    private void markBoundsDirty() {
        boundsDirty = true;
        if (ready) updateBounds();
    }

    private void markZoomDirty() {
        zoomDirty = true;
        if (ready) updateZoom();
    }

    private void updateRotation() {
        if (rotated) {
            cos = Math.cos(rotation);
            sin = Math.sin(rotation);
        } else {
            cos = 1;
            sin = 0;
        }
        // Any rotation change moves the corners, so bounds are always marked dirty afterwards.
        markBoundsDirty();
    }

    private void updateBounds() {
        if (boundsDirty) {
            worldWidth = viewWidth * resolution;
            worldHeight = viewHeight * resolution;
            // Half extents in meters, e.g. 1080 px at 2 m per pixel gives worldWidth 2160 and
            // halfWidth 1080.
            double halfWidth = worldWidth * .5f;
            double halfHeight = worldHeight * .5f;
            // The four rotated corners are used to take an axis-aligned box around the rotated
            // viewport.
            if (rotated) {
                corners[0].x = center.x - halfWidth * cos - halfHeight * sin;
                corners[0].y = center.y - halfWidth * sin + halfHeight * cos;
                corners[1].x = center.x + halfWidth * cos - halfHeight * sin;
                corners[1].y = center.y + halfWidth * sin + halfHeight * cos;
                corners[3].x = center.x - halfWidth * cos + halfHeight * sin;
                corners[3].y = center.y - halfWidth * sin - halfHeight * cos;
                corners[2].x = center.x + halfWidth * cos + halfHeight * sin;
                corners[2].y = center.y + halfWidth * sin - halfHeight * cos;
                bounds.setFromPoints(corners);
            } else {
                bounds.minX = center.x - halfWidth;
                bounds.maxX = center.x + halfWidth;
                bounds.minY = center.y - halfHeight;
                bounds.maxY = center.y + halfHeight;
            }
            boundsDirty = false;
        }
    }

    private void updateZoom() {
        if (zoomDirty) {
            double newZoom = this.targetZoom;
            this.clamped = false;
            if (newZoom < minZoom) {
                // With wrapZoom the target may pass the limit; otherwise it is clamped hard to the
                // limit.
                clamped = wrapZoom;
                if (!clamped) {
                    newZoom = minZoom;
                } else if (!smoothZoom)
                    newZoom = minZoom - Math.log10(minZoom + 1 - newZoom);
            } else if (newZoom > maxZoom) {
                clamped = wrapZoom;
                if (!clamped) {
                    newZoom = maxZoom;
                } else if (!smoothZoom)
                    newZoom = maxZoom + Math.log10(newZoom + 1 - maxZoom);
            }

            // Exact equality skips recomputing resolution and bounds when the effective zoom did
            // not move.
            if (newZoom != zoom) {
                zoom = newZoom;
                resolution = zoom0Resolution / Math.pow(2, newZoom);
                pixelsPerUnit = 1d / resolution;
                markBoundsDirty();
            }
            zoomDirty = false;
        }
    }

    /**
     * Returns view port width in meters
     *
     * @return  view port width in meters
     */

    public double getWorldWidth() {
        return worldWidth;
    }

    /**
     * Returns the bottom side of the view port bounds.
     *
     * @return Bottom side of the view port bounds.
     */

    public double getBoundsBottom() {
        return bounds.getBottom();
    }

    /**
     * Returns internal zoom level
     *
     * @return  Internal zoom level
     */

    public double getZoom() {
        return zoom;
    }

    /**
     * Calculates internal zoom level for given resolution
     *
     * @param resolution Resolution in meters per pixel
     * @return  Internal zoom level
     */

    public double resolutionToZoom(double resolution) {
        // Inverse of resolutionForZoom: log base 2 of zoom0Resolution over resolution, via the
        // natural log times LOG2_E.
        return Math.log(zoom0Resolution / resolution) * Constants.LOG2_E;
    }

    /**
     * Returns true if the camera is rotated
     *
     * @return  true if the camera is rotated
     */

    public boolean isRotated() {
        return rotated;
    }

    /**
     * Returns screen coordinates for given point in world.
     *
     * @param point World coordinates
     * @return      Screen coordinates
     */

    public PointF worldToScreen(GeoPoint2 point) {
        return worldToScreenInto(point, new PointF());
    }

    /**
     * Returns screen coordinates for given offset relative to world point.
     *
     * @param point   World coordinates to which offset is applied
     * @param offsetX Offset to apply in screen pixels.
     * @param offsetY See above
     * @param scale   Scale factor applied to the distance from the center
     * @return        Screen coordinates
     */

    public PointF worldToScreenOffset(GeoPoint2 point, float offsetX, float offsetY, float scale) {
        return worldToScreenOffsetInto(point, offsetX, offsetY, new PointF(), scale);
    }

    /**
     * Returns world coordinates for a point on the map surface.
     *
     * @param screen Screen coordinates
     * @param cx     X coordinate of center point
     * @param cy     Y coordinate of center point
     * @return World coordinates
     */

    public GeoPoint2 screenToWorld(PointF screen, float cx, float cy) {
        return screenToWorldInto(screen, cx, cy, new GeoPoint2(0, 0));
    }

    /**
     * Sets the center coordinates.
     *
     * @param center New center coordinates
     */

    public void setCenter(GeoPoint2 center) {
        this.center.x = center.x;
        this.center.y = center.y;
        markBoundsDirty();
    }

    /**
     * Sets the maximum zoom.
     * std. maximum = 28
     *
     * @param z Maximum zoom level
     */

    public void setMaxZoom(double z) {
        if (maxZoom != z) {
            // A target at or above the old limit is re-applied, so it follows the new maximum, and
            // so is one above a lower new maximum; other targets stay as they are.
            boolean clipped = this.targetZoom >= Math.min(this.maxZoom, z);
            this.maxZoom = z;
            if (clipped) setTargetZoom(this.targetZoom);
        }
    }

    /**
     * Returns screen coordinates for given point in world.
     *
     * @param point World coordinates
     * @param out   Returning value
     * @return Screen coordinates
     */

    public PointF worldToScreenInto(GeoPoint2 point, PointF out) {
        if (rotated) {
            double screenX = (point.x - center.x) * pixelsPerUnit;
            double screenY = (point.y - center.y) * pixelsPerUnit;
            out.set((float) (screenX * cos - screenY * sin),
                    (float) (screenX * sin + screenY * cos));
        } else {
            out.set((float) ((point.x - center.x) * pixelsPerUnit),
                    (float) ((point.y - center.y) * pixelsPerUnit));
        }
        return out;
    }

    /**
     * Returns screen coordinates for given offset relative to world point.
     *
     * @param point   World coordinates to which offset is applied
     * @param offsetX Offset to apply in screen pixels.
     * @param offsetY See above
     * @param out     Result
     * @param scale   Scale factor applied to the distance from the center
     * @return        Screen coordinates
     */

    public PointF worldToScreenOffsetInto(GeoPoint2 point, float offsetX, float offsetY, PointF out, float scale) {
        if (rotated) {
            double screenX = (point.x - center.x) * pixelsPerUnit * scale;
            // Screen y grows downward while world y grows upward, so the y difference is taken as
            // center minus point.
            double screenY = (center.y - point.y) * pixelsPerUnit * scale;
            out.set(offsetX + (float) (screenX * cos + screenY * sin),
                    offsetY + (float) (screenY * cos - screenX * sin));

        } else {
            out.set(offsetX + (float) ((point.x - center.x) * pixelsPerUnit * scale),
                    offsetY + (float) ((center.y - point.y) * pixelsPerUnit * scale));
        }
        return out;
    }

    /**
     * Returns screen coordinates for given point in world without rotation applied.
     *
     * @param point World coordinates
     * @param out Result
     * @return Screen coordinates
     */

    public PointF worldToScreenUnrotatedInto(GeoPoint2 point, PointF out) {
        out.set((float) ((point.x - center.x) * pixelsPerUnit),
                (float) ((point.y - center.y) * pixelsPerUnit));
        return out;
    }

    /**
     * Sets the minimum zoom.
     * std. minimum = 0
     *
     * @param z Minimum zoom level
     */

    public void setMinZoom(double z) {
        if (minZoom != z) {
            minZoom = z;
            // Re-applies the target only when it now falls below the new minimum.
            if (targetZoom < minZoom) setTargetZoom(targetZoom);
        }
    }

    /**
     * Sets the rotation angle in radians.
     *
     * @param r Rotation angle in radians.
     */

    public void setRotation(float r) {
        if (this.rotation != r) {
            rotation = r;
            rotated = rotation != 0;
            updateRotation();
        }
    }

    /**
     * Sets the size of the viewport.
     *
     * @param width  New width of the viewport in pixels
     * @param height New height of the viewport in pixels
     */

    public void setViewSize(float width, float height) {
        if (viewHeight != height || viewWidth != width) {
            viewHeight = height;
            viewWidth = width;
            markBoundsDirty();
        }
    }

    /**
     * Returns world coordinates for a point on the map surface.
     *
     * @param screen Screen coordinates
     * @param cx     X coordinate of center point
     * @param cy     Y coordinate of center point
     * @param out    Result
     * @return World coordinates
     */

    public GeoPoint2 screenToWorldInto(PointF screen, float cx, float cy, GeoPoint2 out) {
        if (rotated) {
            // The screen offset from (cx, cy) is scaled to meters, y is flipped, then rotated back
            // into world axes.
            out.set(center.x + (screen.x - cx) * resolution * cos + (cy - screen.y) * resolution * sin,
                    center.y - (screen.x - cx) * resolution * sin + (cy - screen.y) * resolution * cos);
        } else {
            out.set(center.x + (screen.x - cx) * resolution,
                    center.y + (cy - screen.y) * resolution);
        }
        return out;
    }

    /**
     * Sets the target zoom and updates the zoom level within the allowed range.
     *
     * @param z Target zoom level
     */

    public void setTargetZoom(double z) {
        targetZoom = z;
        markZoomDirty();
    }

    /**
     * Converts rotated bounds to DoubleRect using rotated corners
     *
     * @param out Instance of the out DoubleRect
     * @return Resulting instance of the out DoubleRect
     */

    public DoubleRect fillRotatedCorners(DoubleRect out) {
        // New points are allocated on every call, so the stored corners are left unchanged.
        GeoPoint2[] rotatedCorners = new GeoPoint2[4];
        for (int i = 0; i < 4; i++) {
            GeoPoint2 corner = corners[i];
            rotatedCorners[i] = new GeoPoint2(corner.x * cos - corner.y * sin, corner.x * sin + corner.y * cos);
        }
        out.setFromPoints(rotatedCorners);
        return out;
    }

    /**
     * Returns world coordinates for a point offset from given world point.
     *
     * @param point World coordinates of the base point.
     * @param dx    Offset to apply in screen pixels.
     * @param dy    See above
     * @param out   Result
     * @return World coordinates
     */

    public GeoPoint2 offsetWorldInto(GeoPoint2 point, float dx, float dy, GeoPoint2 out) {
        if (rotated) {
            out.set(point.x + dx * resolution * cos - dy * resolution * sin,
                    point.y - dx * resolution * sin - dy * resolution * cos);
        } else {
            out.set(point.x + dx * resolution,
                    point.y - dy * resolution);
        }
        return out;
    }

    /**
     * Sets the center coordinates to new value of X and Y.
     *
     * @param x X value
     * @param y Y value
     */

    public void setCenterXY(double x, double y) {
        center.set(x, y);
        markBoundsDirty();
    }

    /**
     * Multiplies current resolution by provided factor.
     * A factor below 1E-7 resets the zoom to the maximum zoom level.
     *
     * @param factor Multiplier
     */

    public void zoomBy(double factor) {
        // Factors below 1E-7 set zoom straight to maxZoom instead of shrinking resolution toward
        // zero.
        if (factor < 1E-7) {
            zoom = maxZoom;
            resolution = zoom0Resolution / Math.pow(2, zoom);
            pixelsPerUnit = 1d / resolution;
        } else {
            // Zoom, resolution and pixelsPerUnit are written directly here, bypassing min and max
            // clamping; targetZoom and the bounds follow below.
            resolution *= factor;
            pixelsPerUnit = 1d / resolution;
            zoom = Math.log(zoom0Resolution / resolution) * Constants.LOG2_E;
        }
        targetZoom = zoom;
        markBoundsDirty();
    }

    /**
     * Suspends refreshing parameters after manual setup
     */

    public void suspendUpdates() {
        ready = false;
    }

    /**
     * Returns true if zoom may go beyond its limits
     *
     * @return true if zoom may go beyond its limits
     */

    public boolean isWrapZoom() {
        return wrapZoom;
    }

    /**
     * Copies values from provided instance.
     *
     * @param from MapCamera instance to copy values from
     */

    public void copyFrom(MapCamera from) {
        // wrapZoom, smoothZoom, zoomDirty and clamped are not copied and keep this instance's
        // values.
        ready = from.ready;
        center.x = from.center.x;
        center.y = from.center.y;
        rotation = from.rotation;
        cos = from.cos;
        sin = from.sin;
        bounds.set(from.bounds);
        viewWidth = from.viewWidth;
        viewHeight = from.viewHeight;
        zoom = from.zoom;
        targetZoom = from.targetZoom;
        resolution = from.resolution;
        pixelsPerUnit = from.pixelsPerUnit;
        minZoom = from.minZoom;
        maxZoom = from.maxZoom;
        zoom0Resolution = from.zoom0Resolution;
        worldWidth = from.worldWidth;
        worldHeight = from.worldHeight;
        boundsDirty = from.boundsDirty;
        rotated = from.rotated;
        // Corners are copied only when the source is rotated, since they are only kept current in
        // that case.
        if (rotated) {
            for (int i = 0; i < 4; i++) {
                GeoPoint2 gp = corners[i];
                GeoPoint2 gp2 = from.corners[i];
                gp.x = gp2.x;
                gp.y = gp2.y;
            }
        }
    }

    /**
     * Resumes refreshing parameters after manual setup
     */

    public void resumeUpdates() {
        ready = true;
        // Applies any changes made while updates were suspended; zoom is resolved first because it
        // changes resolution, which the bounds depend on.
        refresh();
    }

    /**
     * Returns true if this instance's bounds are equal to bounds of provided object.
     *
     * @param old Previous bounds
     * @return true only if provided bounds are equal to bounds of this instance
     */

    public boolean sameBoundsAs(MapCamera old) {
        // The width and height comparison stands in for a zoom or view-size change; rotation is
        // not compared.
        return worldWidth == old.worldWidth
                && worldHeight == old.worldHeight
                && center.equals(old.center);
    }

    /**
     * Returns true if rotation angle of this instance is
     * equal to rotation angle of the provided instance.
     *
     * @param old Instance to compare with
     * @return true if rotation angle of this instance is
     * equal to rotation angle of the provided instance.
     */

    public boolean sameRotationAs(MapCamera old) {
        return rotation == old.rotation;
    }

    /**
     * Returns true if zoom level of this instance is
     * equal to zoom level of the provided instance.
     *
     * @param old Instance to compare with
     * @return true if zoom level of this instance is
     * equal to zoom level of the provided instance.
     */

    public boolean sameZoomAs(MapCamera old) {
        return zoom == old.zoom;
    }

    /**
     * Makes sure that bounds and zoom level of this instance are updated.
     */

    public void refresh() {
        updateZoom();
        updateBounds();
    }

    /**
     * Returns the bounds of the view port taking into account
     * rotation angle if required.
     *
     * @return Bounds. Note that this instance will be reused, so make a copy if required.
     */

    public DoubleRect getBounds() {
        return bounds;
    }

    /**
     * Returns coordinates of the view port center.
     *
     * @return Center coordinates. Note that this instance will be reused, so make a copy if required.
     */

    public GeoPoint2 getCenter() {
        return center;
    }

    /**
     * Returns world coordinates corresponding to given point
     * in the view port coordinates system.
     *
     * @param screenX Point X coordinate in the view port coordinates system
     * @param screenY Point Y coordinate in the view port coordinates system
     * @return        Coordinates of given point in the world coordinates system.
     */

    public GeoPoint2 viewToWorld(float screenX, float screenY) {
        return viewToWorldInto(new GeoPoint2(0, 0), screenX, screenY);
    }

    /**
     * Returns world coordinates corresponding to given point
     * in the view port coordinates system. Returned point will be put into provided
     * instance of  {@link GeoPoint2}
     *
     * @param out     GeoPoint2 to store results in
     * @param screenX Point X coordinate in the view port coordinates system
     * @param screenY Point Y coordinate in the view port coordinates system
     * @return        Provided out parameter filled up to provide a returning value.
     */

    public GeoPoint2 viewToWorldInto(GeoPoint2 out, float screenX, float screenY) {
        if (rotated) {
            // Screen offsets are taken relative to the view center, with y pointing down, then
            // rotated into world axes.
            out.set(center.x + screenX * resolution * cos - screenY * resolution * sin,
                    center.y - screenY * resolution * cos - screenX * resolution * sin);
        } else {
            out.set(center.x + screenX * resolution,
                    center.y - screenY * resolution);
        }
        return out;
    }

    /**
     * Returns cosine of this camera's rotation angle
     *
     * @return Cosine of this camera's rotation angle
     */

    public double getCos() {
        return cos;
    }

    /**
     * Returns height of the view port in world coordinate system
     *
     * @return Height of the view port in world coordinate system
     */

    public double getWorldHeight() {
        return worldHeight;
    }

    /**
     * Returns upper side of the view port bounds.
     *
     * @return Upper side of the view port
     */

    public double getBoundsTop() {
        return bounds.getTop();
    }

    /**
     * Returns maximum zoom level
     *
     * @return Maximum zoom level
     */

    public double getMaxZoom() {
        return maxZoom;
    }

    /**
     * Returns minimum zoom level
     *
     * @return Minimum zoom level
     */

    public double getMinZoom() {
        return minZoom;
    }

    /**
     * Returns rotation angle in radians
     *
     * @return Rotation angle in radians
     */

    public float getRotation() {
        return rotation;
    }

    /**
     * Returns camera's resolution. It means how many meters of world
     * coordinate system takes a single pixel on the screen.
     *
     * @return Resolution
     */

    public double getResolution() {
        return resolution;
    }

    /**
     * Returns resolution for provided internal zoom level.
     *
     * @param zoom Zoom level for which calculation is done
     * @return Resolution
     */

    public double resolutionForZoom(double zoom) {
        return zoom0Resolution / Math.pow(2, zoom);
    }

    /**
     * Returns sine of the camera's rotation angle
     *
     * @return Sine of the camera's rotation angle
     */

    public double getSin() {
        return sin;
    }

    /**
     * Returns world coordinates for a point offset from given world point.
     *
     * @param point Coordinates in the world coordinates system
     * @param dx    Offset to apply in screen pixels.
     * @param dy    See above
     * @return      Coordinates of the offset point in the world coordinates system.
     */

    public GeoPoint2 offsetWorld(GeoPoint2 point, float dx, float dy) {
        return offsetWorldInto(point, dx, dy, new GeoPoint2(0, 0));
    }

}
