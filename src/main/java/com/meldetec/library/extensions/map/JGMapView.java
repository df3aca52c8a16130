/*
 * Draws the map on an OpenGL ES 2 surface that renders only on request, while this view owns the
 * camera that every input edits: drags, pinches, taps, long presses and the tweened moves of
 * animateTo. The camera works in dp with its own zoom; the public zoom adds log2(density), so
 * callers and layers count pixel tile levels. Each change ends in redraw, which refreshes the
 * camera and, outside a beginUpdate/endUpdate bracket, publishes it to MapCoords and requests a
 * frame. The renderer calls back through onCameraChanged, where a running animation takes its next
 * step, the selected item's view is re-placed and the overlay is told.
 */
package com.meldetec.library.extensions.map;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import app.animation.DoubleTween;
import app.map.camera.CameraTracker;
import app.map.camera.MapCamera;
import app.map.camera.MapCoords;
import app.map.camera.MapLayer;
import app.map.camera.MapOverlay;
import app.text.BitmapCache;
import app.tiles.TileLayerBase;
import items.ItemView;
import items.MapItem;
import items.Overlay;
import map.marker.AnimatedMarker;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;

/**
 * The app's map view: an OpenGL ES 2 surface that owns the MapRenderer, keeps the camera (in dp,
 * zoom given as the renderer's pixel zoom), turns touches into pans, zooms and taps, animates the
 * camera and places the view of the selected item over the map.
 */
public class JGMapView extends GLSurfaceView implements MapLayer {

    /**
     * completed is true when the move reached its target (MOVE_NOW or finished tweens) and false
     * when a newer move or a touch stopped it first.
     */
    public interface MoveListener {
        void onMoveFinished(JGMapView view, boolean completed);
    }

    /** Animation mode that moves the camera at once. */
    public static final int MOVE_NOW = 2;
    /**
     * All three tweens in animateTo share this duration and start time, so the zoom tween
     * finishing marks the end of the whole move.
     */
    private static final long ANIMATION_MS = 400;

    private final MapRenderer renderer;
    private final MapCamera camera;
    private final MapCoords coords;
    /**
     * Pixels per dp; touch coordinates and padding are divided by it before they reach the camera.
     */
    private final float density;
    /** log2(density): the renderer's zoom is the camera zoom plus this. */
    private final double zoomOffset;

    private MapOverlay overlay;
    /**
     * Nesting counter for beginUpdate; endUpdate never lets it go below zero.
     */
    private int updateDepth;
    private boolean doubleTouchEnabled = true;
    private boolean longTapEnabled;
    private boolean fixedCenter;
    /**
     * Set by a panning scroll and cleared on up or cancel, so onCenterMoved is sent once per drag
     * rather than on each scroll step.
     */
    private boolean dragged;
    private DoubleRect clipBounds;
    /**
     * Target of zoomToHome; homeZoom is in renderer zoom, like every zoom passed to animateTo.
     */
    private GeoPoint2 homeCenter = new GeoPoint2(0, 0);
    private double homeZoom;
    private final Rect padding = new Rect();

    private MapItem selectedItem;
    private ItemView itemView;

    /**
     * Camera x, y and zoom are tweened separately; stepAnimation reads all three at the same time.
     */
    private final DoubleTween tweenX = new DoubleTween(new DecelerateInterpolator());
    private final DoubleTween tweenY = new DoubleTween(new DecelerateInterpolator());
    private final DoubleTween tweenZoom = new DoubleTween(new DecelerateInterpolator());
    private boolean animating;
    private MoveListener moveListener;

    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;

    public JGMapView(Context context) {
        this(context, null);
    }

    public JGMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        zoomOffset = Math.log(density) / Math.log(2);
        // The camera starts at (0,0); setViewSizeDp later gives it the real size reported by the
        // view or the surface.
        camera = new MapCamera(new GeoPoint2(0, 0), 1, 1, 0, 256, 0);
        coords = new MapCoords(camera);
        renderer = new MapRenderer(context);
        renderer.setGlView(this);
        // The view takes the renderer's MapLayer callbacks: size changes, idle and camera changes.
        renderer.setListener(this);
        // GLSurfaceView needs the client version set before setRenderer, which creates the GL
        // thread.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        // Frames come only from requestRender, so every change to the camera or content must end
        // in redraw or requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        gestures = new GestureDetector(context, gestureListener);
        scaleGestures = new ScaleGestureDetector(context, scaleListener);
    }

    public MapRenderer getRenderer() {
        return renderer;
    }

    // ---- setup

    public void setBitmapLoaderListener(BitmapCache cache) {
        renderer.setBitmapCache(cache);
    }

    /** The GL surface clears to this colour; a View background would hide the map. */
    @Override
    public void setBackgroundColor(int color) {
        renderer.setClearColor(color);
        redraw();
    }

    public void setListener(MapOverlay listener) {
        overlay = listener;
    }

    public void setDoubleTouchEnabled(boolean enabled) {
        doubleTouchEnabled = enabled;
    }

    public void setLongTapEnabled(boolean enabled) {
        longTapEnabled = enabled;
    }

    /** With a fixed centre, drags do not pan and zooms keep the centre. */
    public void setFixedCenter(boolean fixed) {
        fixedCenter = fixed;
    }

    public void setDefaultLayer(int layer) {
        renderer.setDefaultLayer(layer);
    }

    /** Changes between beginUpdate and the matching endUpdate reach the renderer at once. */
    public void beginUpdate() {
        updateDepth++;
    }

    /**
     * Only the outermost endUpdate publishes: begin, begin, end(false), end(true) publishes and
     * renders once, on the last call. An extra endUpdate at depth 0 still publishes.
     */
    public void endUpdate(boolean redraw) {
        if (updateDepth > 0) {
            updateDepth--;
        }
        if (updateDepth == 0) {
            coords.publish(camera);
            if (redraw) {
                requestRender();
            }
        }
    }

    public void setZoomMin(double zoom) {
        // Stored as camera zoom: with density 2, setZoomMin(3) keeps the camera at or above 2.
        camera.setMinZoom(zoom - zoomOffset);
        redraw();
    }

    public void setZoomMax(double zoom) {
        camera.setMaxZoom(zoom - zoomOffset);
        redraw();
    }

    /** The centre is kept inside these bounds (null: anywhere). */
    public void setClipBounds(DoubleRect bounds) {
        clipBounds = bounds;
        // Re-applying the current centre clamps it into the new bounds at once.
        applyCenter(camera.getCenter());
    }

    public void setHomeView(GeoPoint2 center, double zoom) {
        // A copy, so later changes to the caller's point do not move home.
        homeCenter = new GeoPoint2(center.x, center.y);
        homeZoom = zoom;
    }

    /** Padding in pixels: moves put their target in the middle of what the padding leaves. */
    public void setMapPadding(int left, int top, int right, int bottom) {
        padding.set(left, top, right, bottom);
    }

    // ---- content

    public void addLayer(TileLayerBase layer) {
        renderer.addLayer(layer);
        redraw();
    }

    public void insertLayer(TileLayerBase layer, int index) {
        renderer.insertLayer(layer, index);
        redraw();
    }

    public void addMarker(AnimatedMarker marker, String atlas) {
        renderer.addMarker(marker, atlas);
        redraw();
    }

    public void removeMarker(AnimatedMarker marker) {
        renderer.removeMarker(marker);
        redraw();
    }

    public void addOverlay(Overlay overlay) {
        renderer.addOverlay(overlay);
        redraw();
    }

    public void removeOverlay(Overlay overlay) {
        renderer.removeOverlay(overlay);
        redraw();
    }

    public void registerIcons(String alias, Context context, int[] drawables) {
        renderer.registerTexture(alias, context, drawables);
    }

    // ---- camera

    /** Zoom as the renderer and the layers count it (one step per tile level in pixels). */
    public double getZoom() {
        return camera.getZoom() + zoomOffset;
    }

    public GeoPoint2 getCenter() {
        GeoPoint2 c = camera.getCenter();
        // A copy, so callers cannot move the camera by editing the returned point.
        return new GeoPoint2(c.x, c.y);
    }

    public void setCenter(GeoPoint2 center) {
        // Stopping first keeps a running tween from pulling the camera back on the next frame.
        stopAnimation();
        applyCenter(center);
        redraw();
    }

    /** True when the point is less than one dp from the centre. */
    public boolean isCentered(GeoPoint2 point) {
        GeoPoint2 c = camera.getCenter();
        // The distance is compared with camera.getResolution in the camera's world units.
        return Math.hypot(point.x - c.x, point.y - c.y) < camera.getResolution();
    }

    /** Rotation of the map in radians (not the View's rotation). */
    @Override
    public void setRotation(float radians) {
        camera.setRotation(radians);
        redraw();
    }

    public void setCenterAndZoom(GeoPoint2 center, double zoom, int mode) {
        animateTo(center, zoom, mode, null);
    }

    public void zoomToHome(int mode) {
        animateTo(homeCenter, homeZoom, mode, null);
    }

    public void zoomTo(double zoom, int mode) {
        animateTo(null, zoom, mode, null);
    }

    public void moveTo(GeoPoint2 center, int mode) {
        // animateTo expects renderer zoom, which getZoom returns, so the zoom stays as it is.
        animateTo(center, getZoom(), mode, null);
    }

    /** The part of the map left free by the padding, as a camera. */
    public MapCamera getDrawableArea() {
        MapCamera area = new MapCamera(camera);
        // Pixels minus padding, in dp, never below 1: width 1080, right padding 200, density 2
        // gives 440 dp.
        area.setViewSize(Math.max(1, (getWidth() - padding.left - padding.right) / density),
                Math.max(1, (getHeight() - padding.top - padding.bottom) / density));
        // The centre moves by half the padding difference so the area's middle lies in the free
        // part of the view.
        area.setCenter(camera.offsetWorld(camera.getCenter(), paddingShiftX(), paddingShiftY()));
        area.refresh();
        return area;
    }

    // ---- items

    public void centerOnItem(MapItem item) {
        if (item != null) {
            // Mode 0 is not MOVE_NOW, so the centring is animated.
            moveTo(item.getPosition(), 0);
        }
    }

    /**
     * Selects an item: the overlay decides (priority 0 refuses it, 1 also centres the map on it)
     * and may give a view that is placed over the item.
     */
    public void selectItem(MapItem item) {
        // Selecting the item already selected does nothing, so its view is not rebuilt.
        if (item == null || item == selectedItem) {
            return;
        }
        removeItemView();
        // Without an overlay every item is accepted and centred.
        int priority = overlay != null ? overlay.getItemPriority(this, item) : 1;
        if (priority == 0) {
            // On refusal the earlier selection is gone as well, since its view was already
            // removed.
            selectedItem = null;
            return;
        }
        selectedItem = item;
        if (priority == 1) {
            centerOnItem(item);
        }
        itemView = overlay != null ? overlay.createView(this, item) : null;
        if (itemView != null && getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            final ItemView view = itemView;
            // Added just above the map in the parent; the runnable lets addTo place the view again
            // later, and it is also placed once now.
            view.addTo(parent, parent.indexOfChild(this) + 1, new Runnable() {
                @Override
                public void run() {
                    placeItemView(view);
                }
            });
            placeItemView(view);
        }
    }

    /** A tap selects the topmost item under it; a tap elsewhere clears the selection. */
    void tap(float x, float y) {
        // Hit testing works in dp, the unit the renderer's camera uses.
        MapItem item = renderer.hitTest(new PointF(x / density, y / density));
        if (item != null) {
            selectItem(item);
        } else if (selectedItem != null) {
            MapItem old = selectedItem;
            selectedItem = null;
            removeItemView();
            if (overlay != null) {
                overlay.onItemTap(this, old);
            }
        }
    }

    public MapItem getSelectedItem() {
        return selectedItem;
    }

    // ---- MapLayer (called by the renderer)

    /** A layer finished loading: draw again. */
    @Override
    public void onIdle(boolean layerLoaded) {
        if (layerLoaded) {
            requestRender();
        }
    }

    /** The surface size in dp, from the GL thread. */
    @Override
    public void onSizeChanged(final float width, final float height) {
        // Called on the GL thread; the camera is edited on the main thread, so the size is posted
        // there.
        post(new Runnable() {
            @Override
            public void run() {
                setViewSizeDp(width, height);
            }
        });
    }

    /** Runs on the main thread after every frame. */
    @Override
    public void onCameraChanged(CameraTracker trackedCamera) {
        // Each callback advances a running animation one step, and that step's redraw requests the
        // next frame.
        if (animating) {
            stepAnimation();
        }
        if (itemView != null) {
            placeItemView(itemView);
        }
        if (overlay != null) {
            overlay.onMapUpdate(this, trackedCamera);
        }
    }

    @Override
    public MapCoords getCoords() {
        return coords;
    }

    /** Hidden items are not hit by taps. */
    @Override
    public boolean acceptItem(MapItem mapItem) {
        return !mapItem.isHidden();
    }

    // ---- touch

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The camera takes the size in dp.
        setViewSizeDp(w / density, h / density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        // A drag ends on up or cancel; only then is the new centre reported.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragged) {
            dragged = false;
            if (overlay != null) {
                overlay.onCenterMoved(getCenter());
            }
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A finger down stops any animation, whose listener gets completed false.
            stopAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Scrolls during a pinch are ignored so both gestures do not move the camera at once.
            if (!fixedCenter && !scaleGestures.isInProgress()) {
                applyCenter(camera.offsetWorld(camera.getCenter(), dx / density, dy / density));
                dragged = true;
                redraw();
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            tap(e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (doubleTouchEnabled) {
                // Double tap zooms in one level with animation; the zoom uses renderer units like
                // getZoom.
                zoomTo(getZoom() + 1.0, 0);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (longTapEnabled) {
                // The touch is turned into dp relative to the view's middle before viewToWorld
                // maps it onto the map.
                GeoPoint2 point = camera.viewToWorld(e.getX() / density - getWidth() * 0.5f / density,
                        e.getY() / density - getHeight() * 0.5f / density);
                setCenter(point);
                if (overlay != null) {
                    overlay.onCenterMoved(getCenter());
                }
            }
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The pinch factor becomes zoom levels in base 2: doubling the finger spread adds 1,
            // halving it takes 1 away.
            camera.setTargetZoom(camera.getZoom() + Math.log(detector.getScaleFactor()) / Math.log(2));
            redraw();
            return true;
        }
    };

    // ---- internals

    private void setViewSizeDp(float width, float height) {
        camera.setViewSize(width, height);
        redraw();
    }

    /** Publishes the camera to the renderer and asks for a frame, unless inside an update. */
    public void redraw() {
        camera.refresh();
        if (updateDepth == 0) {
            coords.publish(camera);
            requestRender();
        }
    }

    private void applyCenter(GeoPoint2 center) {
        double x = center.x, y = center.y;
        if (clipBounds != null) {
            // Each axis is clamped on its own: bounds 0..10 turn x 12, y -3 into 10, 0.
            x = Math.max(clipBounds.minX, Math.min(clipBounds.maxX, x));
            y = Math.max(clipBounds.minY, Math.min(clipBounds.maxY, y));
        }
        camera.setCenterXY(x, y);
    }

    private float paddingShiftX() {
        // Half the padding difference in dp: left 200, right 0, density 2 gives 50.
        return (padding.left - padding.right) * 0.5f / density;
    }

    private float paddingShiftY() {
        return (padding.top - padding.bottom) * 0.5f / density;
    }

    /**
     * center null keeps the centre; zoom is the renderer's zoom. The target lands in the middle
     * of the padded area.
     */
    public void animateTo(GeoPoint2 center, double zoom, int mode, MoveListener listener) {
        stopAnimation();
        // Callers pass renderer zoom; the camera and its tween use camera zoom.
        double cameraZoom = zoom - zoomOffset;
        GeoPoint2 target = camera.getCenter();
        if (center != null) {
            // The shift is worked out on a copy at the target zoom so the point lands mid-padding
            // at the final scale, not the current one.
            MapCamera atTarget = new MapCamera(camera);
            atTarget.setTargetZoom(cameraZoom);
            atTarget.refresh();
            target = atTarget.offsetWorld(center, -paddingShiftX(), -paddingShiftY());
        }
        // MOVE_NOW applies zoom and centre at once and reports the move as completed straight
        // away.
        if (mode == MOVE_NOW) {
            camera.setTargetZoom(cameraZoom);
            applyCenter(target);
            redraw();
            if (listener != null) {
                listener.onMoveFinished(this, true);
            }
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        // Tweens start from the camera's current values, so a move started mid-pan continues
        // smoothly.
        tweenX.start(camera.getCenter().x, target.x, now, ANIMATION_MS);
        tweenY.start(camera.getCenter().y, target.y, now, ANIMATION_MS);
        tweenZoom.start(camera.getZoom(), cameraZoom, now, ANIMATION_MS);
        moveListener = listener;
        animating = true;
        redraw();
    }

    private void stepAnimation() {
        long now = AnimationUtils.currentAnimationTimeMillis();
        camera.setTargetZoom(tweenZoom.getValue(now));
        applyCenter(new GeoPoint2(tweenX.getValue(now), tweenY.getValue(now)));
        // Only the zoom tween is checked; sharing start and duration, x and y end together with
        // it.
        if (tweenZoom.isFinished(now)) {
            finishAnimation(true);
        }
        redraw();
    }

    private void stopAnimation() {
        if (animating) {
            finishAnimation(false);
        }
    }

    private void finishAnimation(boolean completed) {
        animating = false;
        MoveListener listener = moveListener;
        moveListener = null;
        if (listener != null) {
            listener.onMoveFinished(this, completed);
        }
    }

    private void placeItemView(ItemView view) {
        GeoPoint2 geo = view.getGeoCenter();
        // A view without a position of its own follows the selected item.
        if (geo == null && selectedItem != null) {
            geo = selectedItem.getPosition();
        }
        if (geo != null) {
            // The offset is relative to this view; adding getLeft and getTop gives a place in the
            // parent, where the view was added.
            PointF p = camera.worldToScreenOffset(geo, getWidth() * 0.5f, getHeight() * 0.5f, density);
            view.place(new PointF(getLeft() + p.x, getTop() + p.y));
        }
    }

    private void removeItemView() {
        if (itemView != null && getParent() instanceof ViewGroup) {
            itemView.removeFrom((ViewGroup) getParent());
        }
        // Cleared even when the view has no parent group, so no stale view is re-placed after a
        // frame.
        itemView = null;
    }
}
