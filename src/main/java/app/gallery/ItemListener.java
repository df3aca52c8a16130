package app.gallery;

/**
 * Told when a news item's link or link images are there to show.
 */
public interface ItemListener {
    /**
     * Item calls this once, from setListener, with itself.
     */
    void onItemChanged(Item item);
}
