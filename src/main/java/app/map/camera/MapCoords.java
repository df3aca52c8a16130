package app.map.camera;

/**
 * Camera handed from the map view (UI thread) to the renderer (GL thread). Every publish stores a
 * fresh copy, so the renderer never sees a camera being changed; the renderer takes the current
 * one for its frame and then moves on to the newest.
 */
public class MapCoords {
    private MapCamera current;
    private MapCamera next;

    public MapCoords(MapCamera camera) {
        publish(camera);
    }

    public synchronized void publish(MapCamera camera) {
        // A copy is stored, so later changes to the caller's camera never reach the renderer.
        next = new MapCamera(camera);
        current = next;
    }

    public synchronized MapCamera getCamera() {
        return current;
    }

    public synchronized MapCamera getNext() {
        return next;
    }

    /**
     * The renderer stores the camera it took from getNext. The next publish replaces both current
     * and next.
     */
    public synchronized void setCurrent(MapCamera camera) {
        current = camera;
    }
}
