package app.guide3;

import app.ui.download.SwipeDownloadHolder;

/**
 * Row events from SwipeDownloadHolder, which GuideListAdapter uses to track the open row.
 */
public interface SwipeListener {

    void onRowCheckedChanged(SwipeDownloadHolder holder, boolean isChecked);

    void onRowClicked(SwipeDownloadHolder holder, int userParam);

    void onRowDeselected(SwipeDownloadHolder holder);

    // The names SwipeDownloadHolder calls: a swipe starting on a row, its button, its open state.
    default void onSwipeStarted(SwipeDownloadHolder holder) {
        onRowDeselected(holder);
    }

    default void onButtonClicked(SwipeDownloadHolder holder, int userParam) {
        onRowClicked(holder, userParam);
    }

    default void onOpenChanged(SwipeDownloadHolder holder, boolean isChecked) {
        onRowCheckedChanged(holder, isChecked);
    }

}
