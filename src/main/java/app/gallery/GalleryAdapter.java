package app.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a JGGalleryView. Besides the Adapter methods it gives each item's slideshow interval
 * and gets back the views the gallery no longer shows.
 * <p>
 * This concrete form shows one list of items as full-size images (the intro news gallery); a
 * subclass such as the card adapter supplies its own views.
 */
public class GalleryAdapter extends BaseAdapter {
    protected final Context context;
    private final List<?> items;

    protected GalleryAdapter(Context context) {
        this(new ArrayList<Object>(), context);
    }

    public GalleryAdapter(List<?> items, Context context) {
        // A null list becomes an empty one, so getCount returns 0.
        this.items = (items != null) ? items : new ArrayList<Object>();
        this.context = context;
    }

    /**
     * Shows the items again, e.g. after their images changed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * @return how long the item stays on screen in the slideshow (ms), 0 for the gallery default.
     */
    public long getItemInterval(int position) {
        // Subclasses override this to give per-item intervals.
        return 0;
    }

    /**
     * The gallery no longer shows this view: drop what it holds.
     */
    public void recycleView(View view, int viewType) {
        // This only detaches the drawable. An Item keeps its decoded picture until its release().
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }

    /**
     * The gallery takes its views back after {@link #onDetached()}.
     */
    public void onAttached() {
    }

    /**
     * The gallery let its side views go (e.g. while its screen is paused).
     */
    public void onDetached() {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only an ImageView convertView is reused; any other kind is replaced.
        ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Object item = getItem(position);
        // Items that are not Item show no image.
        view.setImageDrawable((item instanceof Item) ? ((Item) item).getImage(context) : null);
        return view;
    }
}
