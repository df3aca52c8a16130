package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;

import app.cache.AppConfig;
import app.gallery.CardImageLoader;
import app.gallery.GalleryAdapter;
import cards.CardItem;

import java.util.ArrayList;

/**
 * The gallery of a card's images: one picture per item, sized to the gallery, read in the
 * background from the guide's database; a tap on a picture is reported when the items are
 * clickable.
 */
public class CardAdapter extends GalleryAdapter {

    /** A tap on an item: the adapter, the item's view and its position. */
    public interface OnItemClickListener {
        void onItemClick(Adapter parent, Object view, int position);
    }

    private final ArrayList<CardItem> cards;
    private final boolean clickable;
    private OnItemClickListener itemClickListener;
    /**
     * MATCH_PARENT until setItemSize is called; a new size reaches only the views made or rebound
     * after the call.
     */
    private int itemWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int itemHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    public CardAdapter(Context context, ArrayList<CardItem> cards, boolean clickable) {
        super(cards, context);
        this.cards = cards;
        this.clickable = clickable;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemSize(int width, int height) {
        itemWidth = width;
        itemHeight = height;
    }

    /**
     * Null for a position outside the list (findPosition gives -1 for a name it does not know).
     */
    @Override
    public Object getItem(int position) {
        return (position >= 0 && position < cards.size()) ? cards.get(position) : null;
    }

    /**
     * The position of the image of that name, ignoring case; -1 when there is none.
     */
    public int findPosition(String name) {
        for (int i = 0; i < cards.size(); i++) {
            // The first match wins, so a later item with the same name, in any case, is never
            // found.
            if (cards.get(i).getName().equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    protected ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.CENTER_CROP;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; any other view is replaced.
        final ImageView view = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
        view.setScaleType(getScaleType());
        // Cleared first so a recycled view does not show the previous item's picture while the new
        // one loads.
        view.setImageDrawable(null);
        final CardItem item = cards.get(position);
        // The tag is how the loader callback knows whether the view still shows this item.
        view.setTag(item);
        new CardImageLoader(item.getSource(), (loader, drawable) -> {
            // The view may have been reused for another item meanwhile.
            if (view.getTag() == item)
                view.setImageDrawable(drawable);
        }).execute(item.getImage());
        if (clickable) {
            // The listener is read at tap time, so one set after the view was made still gets the
            // tap.
            view.setOnClickListener(v -> {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(CardAdapter.this, v, position);
            });
        }
        return view;
    }
}
