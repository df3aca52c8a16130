package app.vive;

import android.app.Activity;

import app.poi2.PoiListAdapter;
import model.Poi;

import java.util.List;

/**
 * The vive POI list of a guide map.
 */
public class ViveListAdapter extends PoiListAdapter {
    public ViveListAdapter(List<Poi> pois, int listType, Activity activity) {
        // Behaves exactly as PoiListAdapter; only the type differs.
        super(pois, listType, activity);
    }
}
