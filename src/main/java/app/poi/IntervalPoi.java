/*
 * Places a map item whose screen box follows the zoom: either its label offset and anchor step
 * through keyframes, or its geographic position moves along waypoints. Constructors parse a
 * ';'-separated description into one of these lists and prime the first segment. updateForMap then
 * redoes the zoom-driven work only when the zoom changes, projects the point, offsets and rotates
 * the box, and asks the renderer whether the box is on screen. The interpolated flag decides which
 * list keyframes holds, and zoomFactor, deltaX and deltaY describe the current segment for both
 * kinds. containsPoint relies on the boxes left by the last updateForMap.
 */
package app.poi;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import gl.Size;
import items.MapItem;
import com.meldetec.library.extensions.map.MapRenderer;
import quadtree.GeoPoint2;

public class IntervalPoi extends MapItem {

    /**
     * Holds Keyframe objects when interpolated is false and Waypoint objects when it is true;
     * every cast below depends on that pairing.
     */
    private Object[] keyframes = null;
    private PointF anchor = new PointF(0.5F, 0.5F);
    private boolean centered = true;
    private RectF bounds = new RectF();
    private RectF rotatedBounds = new RectF();
    private RectF offsetBounds = new RectF();
    private PointF position = new PointF();
    private PointF centerPoint = new PointF();
    private PointF offset;
    private Size style;
    private float rotation = 0.0F;
    private boolean visibleInRange = false;
    /**
     * Starts at -1 so the first updateForMap sees a changed zoom and runs the zoom-driven updates.
     */
    private double currentZoom = -1.0F;
    /**
     * Sentinel bearing: resetting to it makes the next updateForMap recompute the rotation for
     * items that do not turn with the map.
     */
    private float lastBearing = -100.0F;
    private double zoomFactor;
    private double deltaX;
    private double deltaY;
    private boolean hasOffset;
    private boolean interpolated;
    /**
     * Anchor code last passed to setAnchor; its bits pick both the anchor fraction and the offset
     * direction.
     */
    private int anchorIndex;
    private int keyframeIndex;
    private boolean rotatesWithMap;

    public IntervalPoi(GeoPoint2 point, float x, float y) {
        super(point, x, y);
        filterable = true;
        rotatesWithMap = true;
        hasOffset = false;
    }

    public IntervalPoi(String description, GeoPoint2 point, float x, float y) {
        this(point, x, y);
        // Each ';' segment becomes one Keyframe. With several, the segment between keyframes 0 and
        // 1 is set up, which also applies keyframe 0's anchor; with one, its anchor is applied
        // directly. Either way the starting offset uses keyframe 0's shift.
        if (description != null && description.length() > 0) {
            String[] segments = description.split(";");
            offset = new PointF(0, 0);
            hasOffset = true;
            interpolated = false;
            keyframeIndex = 0;
            keyframes = new Keyframe[segments.length];
            for (int i = 0; i < keyframes.length; i++)
                keyframes[i] = new Keyframe(segments[i]);
            if (keyframes.length > 1)
                setInterpolationSegment((Keyframe) keyframes[keyframeIndex + 1],
                        (Keyframe) keyframes[keyframeIndex]);
            else
                setAnchor(((Keyframe) keyframes[keyframeIndex]).anchor);
            setOffsetFromAnchor(anchorIndex, ((Keyframe) keyframes[keyframeIndex]).shift);
        }
    }

    public IntervalPoi(String description, float x, float y) {
        this(new GeoPoint2(0.0, 0.0), x, y);
        if (description != null && description.length() > 0) {
            String[] segments = description.split(";");
            // A single segment is read as a fixed 'x|y' position, and fewer than two parts leave
            // (0, 0). Several segments become waypoints, and the position follows the zoom,
            // starting on the segment between waypoints 0 and 1.
            if (segments.length == 1) {
                String[] points = segments[0].split("\\|");
                if (points.length > 1)
                    geoPoint.set(Double.parseDouble(points[0]), Double.parseDouble(points[1]));
            } else {
                interpolated = true;
                keyframes = new Waypoint[segments.length];
                keyframeIndex = 0;
                for (int i = 0; i < keyframes.length; i++)
                    keyframes[i] = new Waypoint(segments[i]);
                setSegment((Waypoint) keyframes[keyframeIndex + 1],
                        (Waypoint) keyframes[keyframeIndex]);
            }
        } else {
            Log.e("PoiObject", "error loading intervals");
        }
    }

    private void setSegment(Waypoint next, Waypoint prev) {
        // Example: waypoints at zoom 10 and 12 give zoomFactor 3. The fraction (2^(zoom − 10) − 1)
        // / 3 is then 0 at zoom 10, 1/3 at zoom 11 and 1 at zoom 12, so movement tracks map scale
        // rather than zoom level.
        zoomFactor = (Math.pow(2.0, next.zoom - prev.zoom) - 1.0);
        deltaX = next.x - prev.x;
        deltaY = next.y - prev.y;
    }

    // Axis-aligned box around the bounds rotated by the current cos/sin
    private void rotateBounds(float angle) {
        // Only a zero angle is tested here; otherwise the rotation comes from the inherited
        // sinAngle and cosAngle. With x' = x·cos − y·sin and y' = x·sin + y·cos, each branch
        // picks, for the signs of sin and cos, which edge of the unrotated box yields each
        // extreme.
        if (angle == 0.0F) {
            rotatedBounds.set(bounds);
        } else {
            if (sinAngle < 0.0F) {
                if (cosAngle < 0.0F) {
                    rotatedBounds.left = bounds.right * cosAngle - bounds.top * sinAngle;
                    rotatedBounds.right = bounds.left * cosAngle - bounds.bottom * sinAngle;
                    rotatedBounds.top = bounds.right * sinAngle + bounds.bottom * cosAngle;
                    rotatedBounds.bottom = bounds.left * sinAngle + bounds.top * cosAngle;
                } else {
                    rotatedBounds.left = bounds.left * cosAngle - bounds.top * sinAngle;
                    rotatedBounds.right = bounds.right * cosAngle - bounds.bottom * sinAngle;
                    rotatedBounds.top = bounds.right * sinAngle + bounds.top * cosAngle;
                    rotatedBounds.bottom = bounds.left * sinAngle + bounds.bottom * cosAngle;
                }
            } else if (cosAngle < 0.0F) {
                rotatedBounds.left = bounds.right * cosAngle - bounds.bottom * sinAngle;
                rotatedBounds.right = bounds.left * cosAngle - bounds.top * sinAngle;
                rotatedBounds.top = bounds.left * sinAngle + bounds.bottom * cosAngle;
                rotatedBounds.bottom = bounds.right * sinAngle + bounds.top * cosAngle;
            } else {
                rotatedBounds.left = bounds.left * cosAngle - bounds.bottom * sinAngle;
                rotatedBounds.right = bounds.right * cosAngle - bounds.top * sinAngle;
                rotatedBounds.top = bounds.left * sinAngle + bounds.top * cosAngle;
                rotatedBounds.bottom = bounds.right * sinAngle + bounds.bottom * cosAngle;
            }

        }
    }

    private void applyAnchorBits(PointF point, int anchor) {
        // Bit 0 puts the anchor on the right edge, and a clear bit 1 puts it on the bottom edge.
        // For example, anchor 0 is (0, 1) and anchor 3 is (1, 0). Higher bits do not affect the
        // fraction.
        point.x = (anchor & 1) != 0 ? 1.0F : 0.0F;
        point.y = (anchor & 2) != 0 ? 0.0F : 1.0F;
    }

    // Anchors 0-3 shift horizontally, higher ones vertically; bit 0 picks the sign
    private void setOffsetFromAnchor(int anchor, float x) {
        // Example: shift 5 gives (5, 0) for anchor 0, (−5, 0) for anchor 1, (0, −5) for anchor 4
        // and (0, 5) for anchor 5.
        offset.set(anchor > 3 ? 0.0F : (anchor & 1) != 0 ? -x : x, anchor < 4 ? 0.0F : (anchor & 1) != 0 ? x : -x);
    }

    private void updateBounds() {
        // Items that keep their own bearing are not rotated here; resetting lastBearing instead
        // makes updateForMap redo their rotation with the new box.
        if (rotatesWithMap)
            rotateBounds(angle);
        else
            lastBearing = -100.0F;
    }

    private void layoutBounds() {
        // The size is kept: only the box moves around the anchor.
        final float width = bounds.width(), height = bounds.height();
        if (anchor != null) {
            bounds.left = -anchor.x * bounds.width();
            bounds.top = -anchor.y * bounds.height();
        } else {
            bounds.left = -0.5F * bounds.width();
            bounds.top = -0.5F * bounds.height();
        }
        bounds.right = bounds.left + width;
        bounds.bottom = bounds.top + height;
    }

    /**
     * Moves keyframeIndex to the last keyframe whose zoom is below the current zoom, or to 0. It
     * walks down or up from where it was, so small zoom changes take few steps.
     */
    private void stepKeyframes() {
        if ((keyframeIndex > 0) && (((Keyframe) keyframes[keyframeIndex]).zoom >= currentZoom)) {
            do
                keyframeIndex -= 1;
            while ((keyframeIndex > 0) && (((Keyframe) keyframes[keyframeIndex]).zoom >= currentZoom));
        } else if ((keyframeIndex < keyframes.length - 1) && (((Keyframe) keyframes[(keyframeIndex + 1)]).zoom < currentZoom)) {
            do
                keyframeIndex += 1;
            while ((keyframeIndex < keyframes.length - 1) && (((Keyframe) keyframes[(keyframeIndex + 1)]).zoom < currentZoom));
        }
        // At keyframe 0 with the zoom at or below its level, and at the last keyframe, the shift
        // is used as it is; between keyframes it is interpolated. Example: shifts 0 at zoom 10 and
        // 6 at zoom 12 give zoomFactor 3 and deltaX 6, so at zoom 11 the shift is 0 + 6·1/3 = 2.
        boolean fixedOffset = true;
        Keyframe next;
        if (keyframeIndex < keyframes.length - 1) {
            next = (Keyframe) keyframes[keyframeIndex];
            setInterpolationSegment((Keyframe) keyframes[(keyframeIndex + 1)], next);
            if ((keyframeIndex != 0) || !(next.zoom >= currentZoom)) fixedOffset = false;
        } else {
            next = (Keyframe) keyframes[(keyframes.length - 1)];
            setAnchor(next.anchor);
        }
        if (fixedOffset)
            setOffsetFromAnchor(anchorIndex, next.shift);
        else
            setOffsetFromAnchor(anchorIndex, (float) (next.shift + deltaX * (Math.pow(2.0D, currentZoom - next.zoom) - 1.0D) / zoomFactor));
    }

    /**
     * Uses the same index walk as stepKeyframes, but the segment is rebuilt only when the index
     * moves; the constructor primed segment 0-1 for the starting index.
     */
    private void interpolatePosition() {
        Waypoint next = (Waypoint) keyframes[keyframeIndex];
        if ((keyframeIndex > 0) && (next.zoom >= currentZoom)) {
            do
                keyframeIndex -= 1;
            while ((keyframeIndex > 0) && (((Waypoint) keyframes[keyframeIndex]).zoom >= currentZoom));
            next = (Waypoint) keyframes[keyframeIndex];
            setSegment((Waypoint) keyframes[(keyframeIndex + 1)], next);
        } else if ((keyframeIndex < keyframes.length - 1) && (((Waypoint) keyframes[(keyframeIndex + 1)]).zoom < currentZoom)) {
            do
                keyframeIndex += 1;
            while ((keyframeIndex < keyframes.length - 1) && (((Waypoint) keyframes[(keyframeIndex + 1)]).zoom < currentZoom));
            next = (Waypoint) keyframes[keyframeIndex];
            if (keyframeIndex < keyframes.length - 1)
                setSegment((Waypoint) keyframes[(keyframeIndex + 1)], next);
        }
        // At or below the first waypoint's zoom, and from the last waypoint on, the position is
        // clamped to that waypoint. Otherwise it moves along the segment by the scale-based
        // fraction.
        if ((keyframeIndex != keyframes.length - 1) && ((keyframeIndex != 0) || (next.zoom < currentZoom))) {
            double n = (Math.pow(2.0D, currentZoom - next.zoom) - 1.0D) / zoomFactor;
            geoPoint.set(next.x + deltaX * n, next.y + deltaY * n);
        } else {
            geoPoint.set(next.x, next.y);
        }
    }

    private void setInterpolationSegment(Keyframe next, Keyframe prev) {
        // Besides setting the segment numbers, this applies the lower keyframe's anchor, which
        // re-lays out and re-rotates the box.
        zoomFactor = Math.pow(2.0D, next.zoom - prev.zoom) - 1.0D;
        deltaX = (next.shift - prev.shift);
        setAnchor(prev.anchor);
    }

    public float getCenterX() {
        return centerPoint.x;
    }

    public float getCenterY() {
        return centerPoint.y;
    }

    public float getHeight() {
        return bounds.height();
    }

    public float getWidth() {
        return bounds.width();
    }

    public Size getStyle() {
        return style;
    }

    public boolean updateForMap(MapRenderer mapView) {
        // Hidden items, and filtered ones that allow filtering, are dropped before any zoom or
        // position work.
        if ((hidden) || (filtered && filterable)) {
            visible = false;
            return false;
        }
        // Zoom-driven updates run only on a zoom change. currentZoom is stored even when out of
        // range, so coming back into range is itself a change that triggers them. The range
        // includes minZoom and excludes maxZoom.
        if (currentZoom != mapView.getZoom()) {
            currentZoom = mapView.getZoom();
            visibleInRange = ((currentZoom >= minZoom) && (currentZoom < maxZoom));
            if ((keyframes != null) && (visibleInRange)) {
                if (interpolated)
                    interpolatePosition();
                else if (keyframes.length > 1)
                    stepKeyframes();
            }
        }
        if (!visibleInRange) {
            visible = false;
            return false;
        }
        // Only items that do not turn with the map get a bearing here: the map rotation plus their
        // own, redone only when that sum changes.
        if (!rotatesWithMap) {
            float bearing = mapView.getRotation() + rotation;
            if (bearing != lastBearing) {
                lastBearing = bearing;
                super.setRotation(bearing);
                rotateBounds(bearing);
            }
        }
        // The screen box is the rotated box moved to the projected point, plus the label offset
        // when keyframes are used. The renderer's clipToView result becomes the visibility.
        mapView.geoToPixelOffset(geoPoint, position);
        offsetBounds.set(rotatedBounds);
        if (hasOffset)
            offsetBounds.offset(position.x + offset.x, position.y + offset.y);
        else
            offsetBounds.offset(position.x, position.y);
        if (centered)
            centerPoint.set(position);
        else
            centerPoint.set(offsetBounds.centerX(), offsetBounds.centerY());
        visible = mapView.clipToView(offsetBounds);
        return visible;
    }

    public boolean containsPoint(PointF point) {
        // The axis-aligned box is a quick reject. For a rotated item, the point is then turned
        // back by the inverse rotation around the projected position and tested against the
        // unrotated box.
        if (offsetBounds.contains(point.x, point.y)) {
            if (isRotated()) {
                if (!bounds.contains((point.x - position.x) * cosAngle + (point.y - position.y) * sinAngle, (point.y - position.y) * cosAngle - (point.x - position.x) * sinAngle)) {
                    return false;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    public void setAnchor(int anchor) {
        // Stores the code and converts it to an anchor fraction, then moves the box around the new
        // anchor and rotates it again.
        anchorIndex = anchor;
        applyAnchorBits(this.anchor, anchor);
        layoutBounds();
        updateBounds();
    }

    public void setStyle(Size style) {
        this.style = style;
        // A null style keeps the current size.
        if (style != null)
            setSize(this.style.getWidth(), this.style.getHeight());
    }

    public void setSize(float width, float height) {
        // Example: the default anchor (0.5, 0.5) with size 20×10 gives left −10, top −5, right 10
        // and bottom 5.
        bounds.left = (-anchor.x * width);
        bounds.top = (-anchor.y * height);
        bounds.right = (bounds.left + width);
        bounds.bottom = (bounds.top + height);
        updateBounds();
    }

    @Override
    public void setRotation(float newRotation) {
        super.setRotation(newRotation);
        // updateForMap adds the stored rotation to the map rotation for items that do not turn
        // with the map.
        rotation = newRotation;
        updateBounds();
    }

    private static class Keyframe {
        public float shift;
        public int anchor;
        public float zoom;

        // "shift|anchor|zoom": the label offset, its anchor (0-7) and the zoom where they apply
        public Keyframe(String description) {
            String[] fields = description.split("\\|");
            // Fewer than three fields leave shift, anchor and zoom at 0.
            if (fields.length > 2) {
                this.shift = Float.parseFloat(fields[0]);
                this.anchor = Integer.parseInt(fields[1]);
                this.zoom = Float.parseFloat(fields[2]);
            }
        }
    }

    private static class Waypoint {
        public double x;
        public double y;
        public float zoom;

        /**
         * The format is 'x|y|zoom'; fewer than three fields leave all values at 0.
         */
        public Waypoint(String position) {
            String[] coords = position.split("\\|");
            if (coords.length > 2) {
                this.x = Double.parseDouble(coords[0]);
                this.y = Double.parseDouble(coords[1]);
                this.zoom = Float.parseFloat(coords[2]);
            }
        }
    }
}
