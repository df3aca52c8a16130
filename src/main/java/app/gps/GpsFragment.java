package app.gps;

import java.util.ArrayList;

/**
 * The GPS screen opened from the map's GPS button.
 */
public class GpsFragment extends GpsFragmentBase {

    /**
     * The list is kept, not copied: choosing changes its options' selected flags.
     */
    public static GpsFragment newInstance(ArrayList<GpsOption> options) {
        GpsFragment fragment = new GpsFragment();
        fragment.setOptions(options);
        return fragment;
    }
}
