package app.base;

import android.widget.Adapter;

/**
 * A link row was picked in a link list (app.guide3.LinkListAdapter).
 */
public interface LinkSelectListener {
    /**
     * Same shape as an item click: the adapter, the picked item and its position.
     */
    void onLinkSelected(Adapter adapter, Object item, int position);
}
