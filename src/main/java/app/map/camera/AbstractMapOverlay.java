/*
 * Gives map overlays a default createView that returns no view, leaving the other callbacks to
 * subclasses.
 */
package app.map.camera;

import com.meldetec.library.extensions.map.JGMapView;
import items.ItemView;
import items.MapItem;

public abstract class AbstractMapOverlay implements MapOverlay {

    @Override
    public ItemView createView(JGMapView mapView, MapItem mapItem) {
        // Returns null for every item unless a subclass overrides this method.
        return null;
    }

}
