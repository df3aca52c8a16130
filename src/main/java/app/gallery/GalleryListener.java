package app.gallery;

/**
 * Events of a JGGalleryView: the item that became current, the slideshow status and the scroll
 * offset. Every method does nothing here; callers override the ones they need.
 */
public class GalleryListener {
    /**
     * @param position adapter position of the current item, -1 for none.
     * @param item     the adapter's item at that position.
     */
    public void onItemSelected(int position, Object item) {
    }

    /**
     * @param status 0 = no slideshow, 1 = paused, 2 = playing.
     */
    public void onStatusChanged(int status) {
    }

    /**
     * @param offset  scroll offset as a fraction of the item width (negative towards the left item).
     * @param left    item of the left slot, or null.
     * @param current item of the current slot, or null.
     * @param right   item of the right slot, or null.
     */
    public void onScroll(float offset, Object left, Object current, Object right) {
    }
}
