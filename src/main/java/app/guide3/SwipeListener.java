/*
 * Callbacks that GuideListAdapter registers on each SwipeDownloadHolder, for check changes, clicks
 * and deselection.
 */
package app.guide3;

import app.ui.download.SwipeDownloadHolder;

public interface SwipeListener {

    void onRowCheckedChanged(SwipeDownloadHolder holder, boolean isChecked);

    void onRowClicked(SwipeDownloadHolder holder, int userParam);

    void onRowDeselected(SwipeDownloadHolder holder);

}
