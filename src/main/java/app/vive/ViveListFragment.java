package app.vive;

import app.download.Download;
import app.poi2.PoiListFragment;
import model.ComboSource;

import java.util.ArrayList;

/**
 * The POI list card for the vive POIs of a guide map.
 */
public class ViveListFragment extends PoiListFragment {
    public static ViveListFragment create(ViveListAdapter adapter, ArrayList<ComboSource> sources, Download loadedPackage) {
        ViveListFragment instance = new ViveListFragment();

        // The list data is bound straight onto the new instance, not passed as Bundle arguments.
        instance.bindAdapter(adapter, sources, loadedPackage);

        return instance;
    }

    @Override
    protected String getFragmentName() {
        return "ViveListFragment";
    }
}
