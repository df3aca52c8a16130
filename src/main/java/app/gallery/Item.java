package app.gallery;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.deeplink.PositionedDeepLink;

/**
 * One news item of the intro's background gallery: a row of the news table (title, text, picture
 * and an optional link). The picture is decoded when first shown and dropped again by
 * {@link #release()}.
 */
public class Item {
    private final String name;
    private final String description;
    private final byte[] imageData;
    private final PositionedDeepLink link;
    private Drawable image;

    public Item(String name, String description, byte[] imageData, String link) {
        this.name = name;
        this.description = description;
        this.imageData = imageData;
        // A null or empty link gives no link. Otherwise the item's name becomes the link's title.
        this.link = (link != null && link.length() > 0) ? new PositionedDeepLink(link, name, "", 0) : null;
    }

    /**
     * The listener hears of the item's link at once, as the item holds it already.
     */
    public void setListener(ItemListener listener) {
        if (listener != null) {
            // Called at once and the listener is not kept, so later changes are never reported to
            // it.
            listener.onItemChanged(this);
        }
    }

    public PositionedDeepLink getLink() {
        return link;
    }

    /**
     * News links have no images of their own: the link view keeps its theme.
     */
    public Drawable getUpDrawable() {
        return null;
    }

    public Drawable getDownDrawable() {
        return null;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getDescription() {
        return description;
    }

    /**
     * News have no icon of their own: the screen shows its default one.
     */
    public Drawable getIcon(Context context) {
        return null;
    }

    /**
     * The item's picture, shown full size by the gallery.
     */
    public synchronized Drawable getImage(Context context) {
        // Decoded once and reused until release(). The lock keeps two callers from decoding at the
        // same time.
        if (image == null && imageData != null) {
            // If the data cannot be decoded, the drawable wraps a null bitmap. It is not decoded
            // again before release().
            image = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
        }
        return image;
    }

    public synchronized void release() {
        // The next getImage decodes the data again.
        image = null;
    }
}
