/*
 * Drives a real JGMapView with synthetic touch events and checks which label the listener is told
 * about. setUp runs before each test. It lays the view out at 400 x 300 through
 * TestMap.laidOutMapView and installs a listener that records the items given to getItemPriority
 * in selected and the items given to onItemTap in cleared. It then centres the map on (0, 0) at
 * zoom 14 and creates the renderer's surface at that same 400 x 300. Each test adds its layers and
 * draws a frame with onDrawFrame before it taps.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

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
import java.util.ArrayList;

import app.map.camera.AbstractMapOverlay;
import app.map.camera.CameraTracker;
import app.poi.IntervalPoi;
import app.poi.PoiCollection;
import app.tiles.TileGroup;
import gl.Size;
import items.MapItem;
import quadtree.GeoPoint2;

/**
 * A tap on the map selects the topmost label under the finger; a tap on empty map clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTapTest {
    private JGMapView view;
    private MapRenderer renderer;
    /**
     * Filled by getItemPriority, so its size counts the items the view asked a priority for during
     * a tap.
     */
    private final ArrayList<MapItem> selected = new ArrayList<>();
    /**
     * Filled by onItemTap, which in this test receives the label that was selected before a tap on
     * empty map.
     */
    private final ArrayList<MapItem> cleared = new ArrayList<>();

    /**
     * Every label made here spans zoom 0 to 28, so zoom 14 shows it, and all have the same 100 x
     * 40 style values, so only the position differs.
     */
    private static IntervalPoi label(double x, double y) {
        IntervalPoi poi = new IntervalPoi(new GeoPoint2(x, y), 0f, 28f);
        poi.setStyle(new Size(7, 0f, 0f, 1f, 1f, 100f, 40f));
        return poi;
    }

    @Before
    public void setUp() {
        view = TestMap.laidOutMapView();
        view.setListener(new AbstractMapOverlay() {
            @Override
            public void onMapUpdate(JGMapView mapView, CameraTracker camera) {
            }

            @Override
            public void onItemTap(JGMapView mapView, MapItem mapItem) {
                cleared.add(mapItem);
            }

            @Override
            public int getItemPriority(JGMapView mapView, MapItem item) {
                selected.add(item);
                return 2;
            }

            @Override
            public void onCenterMoved(GeoPoint2 position) {
            }
        });
        view.setCenterAndZoom(new GeoPoint2(0, 0), 14, 2);
        renderer = view.getRenderer();
        renderer.onSurfaceCreated(null, null);
        // The surface matches the layout size, so 200, 150 is the centre of both the view and the
        // surface.
        renderer.onSurfaceChanged(null, 400, 300);
    }

    /**
     * A down and an up at the same point, 50 ms apart, form a tap. Idling the main looper for 500
     * ms then runs the messages posted within that time, so the tap handling is done before the
     * test asserts.
     */
    private void tapAt(float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapSelectsTheTopmostLabel() {
        PoiCollection lower = new PoiCollection(1);
        IntervalPoi under = label(0, 0);
        lower.addPoi(under);
        PoiCollection upper = new PoiCollection(2);
        IntervalPoi middle = label(0, 0);
        IntervalPoi top = label(20, 0);
        upper.addPoi(middle);
        upper.addPoi(top);
        view.addLayer(new TileGroup(lower));
        // upper is added after lower, so its labels lie above under. Within upper, top was added
        // last.
        view.addLayer(new TileGroup(upper));
        renderer.onDrawFrame(null);

        tapAt(200, 150);
        assertEquals(1, selected.size());
        // At the centre the three labels overlap, and only top, the last label of the last layer,
        // is passed to getItemPriority.
        assertSame(top, selected.get(0));

        // a hidden label leaves the next one below it to the tap
        top.setHidden(true);
        renderer.onDrawFrame(null);
        // 210 px is still over middle, which lies under the hidden top.
        tapAt(210, 150);
        assertSame(middle, view.getSelectedItem());

        // far from every label: the selection is cleared
        tapAt(20, 20);
        assertNull(view.getSelectedItem());
        // The tap on empty map hands the label that was selected until then to onItemTap.
        assertSame(middle, cleared.get(0));
    }
}
