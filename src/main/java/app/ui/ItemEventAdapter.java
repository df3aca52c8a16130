/*
 * Implements every AudioPlayerListener callback as an empty method, so a subclass overrides only
 * the events it needs.
 */
package app.ui;

public class ItemEventAdapter implements AudioPlayerListener {

    @Override
    public void onItemClicked(Playable audioItem) { }

    @Override
    public void onItemLongClicked(Playable item) { }

    @Override
    public void onItemMoved(Playable item, int target) { }

    @Override
    public void onItemDismissed(Playable item) { }

    @Override
    public void onItemRangeChanged(Playable item, int direction, int headerCount) { }
}
