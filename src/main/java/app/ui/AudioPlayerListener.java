/*
 * Callbacks for clicks, long clicks, moves, dismissal and range changes on Playable items.
 */
package app.ui;

public interface AudioPlayerListener {
    void onItemClicked(Playable item);

    void onItemLongClicked(Playable item);

    void onItemMoved(Playable item, int target);

    void onItemDismissed(Playable item);

    void onItemRangeChanged(Playable item, int direction, int headerCount);
}
