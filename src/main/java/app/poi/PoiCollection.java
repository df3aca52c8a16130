/*
 * Holds items in insertion order. collectVisible updates each item against the map and appends
 * those reporting visible to the caller's list, which it does not clear.
 */
package app.poi;

import com.meldetec.library.extensions.map.MapRenderer;

import java.util.ArrayList;

public class PoiCollection {

    private ArrayList<IntervalPoi> items = new ArrayList<>();

    public PoiCollection(int itemCount) {
    }

    public void collectVisible(MapRenderer mapView, ArrayList<IntervalPoi> visible) {
        for (IntervalPoi poi : items) {
            if (poi.updateForMap(mapView))
                visible.add(poi);
        }
    }

    public void addPoi(IntervalPoi poi) {
        items.add(poi);
    }
}
