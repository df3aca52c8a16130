package app.map.camera;

import com.meldetec.library.extensions.map.JGMapView;
import items.ItemView;
import items.MapItem;
import quadtree.GeoPoint2;

/**
 * Interface to be implemented by any map overlay that one wants to use with {@link JGMapView}.
 */


public interface MapOverlay {

    /**
     * May return null; AbstractMapOverlay does so by default.
     */
    ItemView createView(JGMapView mapView, MapItem mapItem);

    /**
     * Called with the tracker so that overlays can read what changed since the last camera state.
     */
    void onMapUpdate(JGMapView mapView, CameraTracker camera);

    void onItemTap(JGMapView mapView, MapItem mapItem);

    int getItemPriority(JGMapView mapView, MapItem item);

    void onCenterMoved(GeoPoint2 position);
}
