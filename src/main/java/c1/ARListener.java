package c1;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.JGARView;

import java.util.ArrayList;

import quadtree.GeoPoint2;

/**
 * Events of a {@link JGARView}: panorama loaded, user location and heading, taps on items and the
 * items currently on screen.
 */
public interface ARListener {

    void onPanoramaLoaded(JGARView view);

    void onLocationChanged(JGARView view, GeoPoint2 location);

    /** The items under a tap, nearest first; empty when the tap hit no item. */
    void onItemsClicked(JGARView view, ArrayList<ARItem> items);

    /**
     * Asked per item, letting the listener keep some items from being selected.
     */
    boolean isSelectable(JGARView view, ARItem item);

    void onOrientationChanged(JGARView view, float zAngle, float middleHeight);

    void onVisibleItemsChanged(JGARView view, ArrayList<ARItem> items);
}
