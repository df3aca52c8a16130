package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapRenderer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import app.map.camera.CameraTracker;
import app.map.camera.MapCamera;
import app.map.camera.MapCoords;
import app.map.camera.MapLayer;
import app.poi.IntervalPoi;
import cache.memory.CacheEntry;
import items.MapItem;
import map.marker.AnimatedMarker;
import quadtree.GeoPoint2;

/**
 * A renderer that records what it is asked to draw, with the camera holder and the GL event
 * queue a map view would give it (events run when the test says so, on the test thread).
 */
class TestMap extends MapRenderer implements MapLayer {
    final MapCamera camera = new MapCamera(new GeoPoint2(0, 0), 256, 256, 0, 256, 0);
    final MapCoords coords = new MapCoords(camera);
    final ArrayDeque<Runnable> glEvents = new ArrayDeque<>();
    ArrayList<CacheEntry> tiles = new ArrayList<>();
    ArrayList<IntervalPoi> labels = new ArrayList<>();
    final ArrayList<AnimatedMarker> markers = new ArrayList<>();
    /** Texture id to the colour of the first pixel uploaded into it. */
    final HashMap<Integer, Integer> uploaded = new HashMap<>();

    TestMap(Context context) {
        super(context);
        // The renderer reports to this same object as its map layer.
        setListener(this);
        // Events posted to the GL view are held in glEvents and run only when the test calls
        // runGlEvents, on the test thread.
        setGlView(new GLSurfaceView(context) {
            @Override
            public void queueEvent(Runnable r) {
                synchronized (glEvents) {
                    glEvents.add(r);
                    // Wakes a runGlEvents or awaitGlEvent that is waiting on this monitor.
                    glEvents.notifyAll();
                }
            }
        });
        // Creates the surface at 256 x 256 so that show can draw a frame at once.
        onSurfaceCreated(null, null);
        onSurfaceChanged(null, 256, 256);
    }

    void show(double x, double y, double zoom) {
        camera.setCenter(new GeoPoint2(x, y));
        camera.setTargetZoom(zoom);
        // The renderer reads the camera through the published coords, so the new centre and zoom
        // count from this frame on.
        coords.publish(camera);
        onDrawFrame(null);
    }

    /** Runs the GL events the background loads post, until none comes for two seconds. */
    void runGlEvents() throws InterruptedException {
        while (true) {
            Runnable r;
            synchronized (glEvents) {
                if (glEvents.isEmpty()) {
                    // If nothing arrives within 2 s, poll gives null and the loop ends.
                    glEvents.wait(2000);
                }
                r = glEvents.poll();
            }
            if (r == null) {
                return;
            }
            // Runs outside the lock, so background loads can keep queueing meanwhile.
            r.run();
        }
    }

    /** Waits for the GL event of a background load. */
    void awaitGlEvent() throws InterruptedException {
        // Leaves the event in the queue for runGlEvents, and returns after 5 s even if none came.
        synchronized (glEvents) {
            if (glEvents.isEmpty()) {
                glEvents.wait(5000);
            }
        }
    }

    @Override
    public int updateTexture(Bitmap bmp, int texture) {
        int id = super.updateTexture(bmp, texture);
        // A reused texture id gets its colour replaced by the newest upload.
        uploaded.put(id, bmp.getPixel(0, 0));
        return id;
    }

    @Override
    public void drawTiles(ArrayList<CacheEntry> list) {
        // Keeps a copy, replaced every frame, so the test reads this frame's tiles whatever the
        // renderer later does with its own list.
        tiles = new ArrayList<>(list);
        super.drawTiles(list);
    }

    @Override
    public void drawLabels(ArrayList<IntervalPoi> list, float zoom) {
        // Labels are replaced each frame as well; markers instead accumulate across frames.
        labels = new ArrayList<>(list);
        super.drawLabels(list, zoom);
    }

    @Override
    public void drawMarker(AnimatedMarker marker) {
        markers.add(marker);
        super.drawMarker(marker);
    }

    @Override
    public void onIdle(boolean layerLoaded) {
    }

    @Override
    public void onSizeChanged(float width, float height) {
        // Keeps the camera's view size equal to the surface and republishes it.
        camera.setViewSize(width, height);
        coords.publish(camera);
    }

    @Override
    public void onCameraChanged(CameraTracker trackedCamera) {
    }

    @Override
    public MapCoords getCoords() {
        return coords;
    }

    @Override
    public boolean acceptItem(MapItem mapItem) {
        return true;
    }

    /** A map view laid out at 400 x 300 px in a parent, as the screens hold it. */
    static JGMapView laidOutMapView() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        JGMapView view = new JGMapView(RuntimeEnvironment.getApplication());
        parent.addView(view);
        // Measuring EXACTLY and laying out the parent gives the view its 400 x 300 size without an
        // activity.
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 300);
        return view;
    }
}
