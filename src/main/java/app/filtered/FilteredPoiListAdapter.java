package app.filtered;

import android.app.Activity;

import app.poi2.PoiListAdapter;
import model.Poi;

import java.util.List;

/**
 * The filtered (route) POI list of a guide map.
 */
public class FilteredPoiListAdapter extends PoiListAdapter {
    /**
     * Passes everything to PoiListAdapter unchanged.
     */
    public FilteredPoiListAdapter(List<Poi> pois, int listType, Activity activity) {
        super(pois, listType, activity);
    }
}
