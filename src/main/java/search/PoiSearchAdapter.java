package search;

import android.app.Activity;

import app.poi2.PoiListAdapter;
import model.Poi;

import java.util.List;

/**
 * Search-list variant used by the guide list screen.
 */
public class PoiSearchAdapter extends PoiListAdapter {
    /**
     * Hands all arguments to PoiListAdapter; this class adds no behaviour.
     */
    public PoiSearchAdapter(List<Poi> pois, int listType, Activity activity) {
        super(pois, listType, activity);
    }
}
