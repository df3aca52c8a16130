package app.filtered;

import app.download.Download;
import app.poi2.PoiListFragment;
import model.ComboSource;

import java.util.ArrayList;

/**
 * The POI list card for the filtered (route) POIs of a guide map.
 */
public class FilteredPoiListFragment extends PoiListFragment {
    /**
     * Use this rather than the constructor: it binds the adapter, sources and loaded package to
     * the new fragment.
     */
    public static FilteredPoiListFragment create(FilteredPoiListAdapter adapter, ArrayList<ComboSource> sources, Download loadedPackage) {
        FilteredPoiListFragment instance = new FilteredPoiListFragment();

        instance.bindAdapter(adapter, sources, loadedPackage);

        return instance;
    }

    @Override
    protected String getFragmentName() {
        return "FilteredPOIListFragment";
    }
}
