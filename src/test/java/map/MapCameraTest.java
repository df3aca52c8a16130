/*
 * Builds a laid-out JGMapView from TestMap, attaches an overlay that records the last
 * CameraTracker and the last centre from onCenterMoved, and drives its MapRenderer by hand on a
 * 400x300 surface. frame() draws one frame and runs the main looper. Each test changes the view,
 * calls frame() and reads the renderer. The tests cover zoom limits, limits set on the drawable
 * area copy, round trips between geo and pixel positions under rotation, visible bounds, dragging
 * and animated moves, and the refining of TileBounds.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.map.camera.AbstractMapOverlay;
import app.map.camera.CameraTracker;
import app.map.camera.MapCamera;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;
import quadtree.TileBounds;

/**
 * The map view's camera as the renderer sees it after a frame: zoom limits, screen/geo
 * conversions and the visible bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class MapCameraTest {
    private JGMapView view;
    private MapRenderer renderer;
    private CameraTracker lastTracker;
    private GeoPoint2 movedTo;

    @Before
    public void setUp() {
        view = TestMap.laidOutMapView();
        view.setListener(new AbstractMapOverlay() {
            @Override
            public void onMapUpdate(JGMapView mapView, CameraTracker camera) {
                lastTracker = camera;
            }

            @Override
            public void onItemTap(JGMapView mapView, items.MapItem mapItem) {
            }

            @Override
            public int getItemPriority(JGMapView mapView, items.MapItem item) {
                return 2;
            }

            @Override
            public void onCenterMoved(GeoPoint2 position) {
                movedTo = position;
            }
        });
        renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        // A 400x300 surface puts the view's middle at (200, 150), which the conversion and bounds
        // tests rely on.
        renderer.onSurfaceChanged(null, 400, 300);
    }

    private void frame() {
        renderer.onDrawFrame(null);
        // The idle lets anything posted to the main looper during the frame, such as overlay
        // callbacks, run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void zoomIsClampedToTheGuideLimits() {
        view.setZoomMin(3);
        view.setZoomMax(10);
        // Asked for 15 above a maximum of 10, both the view and the renderer settle at 10, and the
        // tracker reports zooming in as impossible and zooming out as possible.
        view.zoomTo(15, 2);
        frame();
        assertEquals(10, view.getZoom(), 1e-9);
        assertEquals(10, renderer.getZoom(), 1e-9);
        assertFalse(lastTracker.canZoomIn());
        assertTrue(lastTracker.canZoomOut());

        view.zoomTo(1, 2);
        frame();
        // The same happens at the other end: 1 below a minimum of 3 gives 3.
        assertEquals(3, renderer.getZoom(), 1e-9);
        assertTrue(lastTracker.canZoomIn());
        assertFalse(lastTracker.canZoomOut());
    }

    @Test
    public void zoomLimitsAndZoomStepsKeepTheZoomShown() {
        view.zoomTo(9, 2);
        frame();
        // a maximum lowered under the zoom shown brings the zoom down to it
        view.setZoomMax(6);
        frame();
        // Zoom 9 above a new maximum of 6 is pulled down to 6 by the next frame.
        assertEquals(6, renderer.getZoom(), 1e-9);

        // the drawable area, a copy of the camera, keeps its zoom under a new minimum
        MapCamera area = view.getDrawableArea();
        double zoom = area.getZoom();
        area.setMinZoom(1);
        assertEquals(zoom, area.getZoom(), 1e-9);

        // a step out doubles the bounds, and a maximum above the new zoom leaves it
        double width = area.getBounds().getWidth();
        area.zoomBy(2);
        // Doubling the bounds' width is one zoom level out: from zoom 6 the area goes to 5.
        assertEquals(2 * width, area.getBounds().getWidth(), 1e-6);
        area.setMaxZoom(zoom + 1);
        // With the zoom at 5, a maximum of 7 is above it, so the zoom stays at 5.
        assertEquals(zoom - 1, area.getZoom(), 1e-9);
    }

    @Test
    public void screenAndGeoConvertBothWaysOnARotatedMap() {
        view.setCenterAndZoom(new GeoPoint2(-400000, 4900000), 12, 2);
        view.setRotation(0.7f);
        frame();
        GeoPoint2 geo = new GeoPoint2(-400000 + 1500, 4900000 - 900);
        PointF px = renderer.geoToPixelDp(geo);
        // Converting to pixels and back must return the same point within 1e-3 map units, even at
        // a rotation of 0.7.
        GeoPoint2 back = renderer.pixelToGeoDp(px);
        assertEquals(geo.x, back.x, 1e-3);
        assertEquals(geo.y, back.y, 1e-3);
        // the centre of the map is the middle of the view
        PointF middle = renderer.geoToPixelDp(new GeoPoint2(-400000, 4900000));
        assertEquals(200, middle.x, 1e-3);
        assertEquals(150, middle.y, 1e-3);
    }

    @Test
    public void visibleBoundsHoldTheWholeView() {
        view.setCenterAndZoom(new GeoPoint2(1000, 2000), 10, 2);
        frame();
        // The base resolution is map units per dp, so the bounds are the centre plus or minus half
        // the view: 200 across and 150 down. At a resolution of 10, x runs from -1000 to 3000.
        double res = renderer.getBaseResolution();
        DoubleRect b = renderer.getVisibleBounds();
        assertEquals(1000 - 200 * res, b.minX, 1e-6);
        assertEquals(1000 + 200 * res, b.maxX, 1e-6);
        assertEquals(2000 - 150 * res, b.minY, 1e-6);
        assertEquals(2000 + 150 * res, b.maxY, 1e-6);

        // a quarter turn swaps the extents
        view.setRotation((float) (Math.PI / 2));
        frame();
        b = renderer.getVisibleBounds();
        // The extents only match within 0.01 because the float pi/2 is not an exact quarter turn.
        assertEquals(300 * res, b.getWidth(), 0.01);
        assertEquals(400 * res, b.getHeight(), 0.01);
    }

    @Test
    public void dragPansTheMapAndAnimatedMovesFinish() {
        view.setCenterAndZoom(new GeoPoint2(0, 0), 12, 2);
        frame();
        double res = renderer.getBaseResolution();
        long t = SystemClock.uptimeMillis();
        // Touch events go straight to onTouchEvent with no frame drawn in between; onCenterMoved
        // has fired by the time ACTION_UP is handled.
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 150, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 150, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 150, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 150, 0));
        // the content follows the finger 100 dp to the left: the centre is now 100 dp east
        assertEquals(100 * res, movedTo.x, 1e-6);
        assertEquals(0, movedTo.y, 1e-6);

        final boolean[] finished = new boolean[1];
        view.animateTo(new GeoPoint2(5000, 5000), 14, 0, new JGMapView.MoveListener() {
            @Override
            public void onMoveFinished(JGMapView v, boolean completed) {
                finished[0] = completed;
            }
        });
        // Up to ten 100 ms steps, each with a frame, stopping as soon as the move reports it
        // completed; one more frame follows before the zoom is read.
        for (int i = 0; i < 10 && !finished[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame();
        }
        assertTrue(finished[0]);
        frame();
        assertEquals(14, renderer.getZoom(), 1e-9);
        assertEquals(5000, view.getCenter().x, 1e-6);
    }

    @Test
    public void finerTileBoundsCoverTheSameArea() {
        TileBounds finer = new TileBounds(new TileBounds(2, 2, 3, 3, 1), 2);
        // Each min doubles (2 to 4) and each max becomes 2*max+1 (3 to 7), so every finer tile
        // inside the coarse tiles is included.
        assertEquals(4, finer.minX);
        assertEquals(7, finer.maxX);
        assertEquals(7, finer.maxY);
    }
}
