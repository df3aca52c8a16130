/*
 * Callbacks from GuideListAdapter for a tapped download, a tapped link with its adapter position,
 * and a selection change.
 */
package app.guide3;

import guide.GuideItem;
import app.download.Download;

public interface GuideListListener {
    void onGuideClicked(GuideListAdapter adapter, Download guide, int userParam);

    void onLinkClicked(GuideListAdapter adapter, GuideItem card, int position);

    void onItemSelectionChanged(GuideListAdapter adapter, int position, boolean selected);
}
