package adapter;

import android.widget.BaseAdapter;

/**
 * Base of the ListView adapters of the catalog screens.
 */
public abstract class BaseListAdapter extends BaseAdapter {
}
