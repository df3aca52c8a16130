package app.base;

import androidx.recyclerview.widget.RecyclerView;

import app.model.PackageValidator;

/**
 * A package was picked in the package selector (app.guide3.PackageListAdapter).
 */
public interface PackageSelectListener {
    /**
     * Takes a RecyclerView adapter, where LinkSelectListener takes a ListView-style Adapter.
     */
    void onPackageSelected(RecyclerView.Adapter<?> adapter, PackageValidator item, int position);
}
