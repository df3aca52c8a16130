/*
 * Binds a GuideItem to a list row by showing its title and thumbnail, and keeps the thumbnail
 * current through a data listener registered on the item under key 2. setItem is the entry point:
 * it ignores the item already bound, and otherwise calls unbind to remove the listener from the
 * previous item before binding the new one. This way a recycled row follows only one item at a
 * time.
 */
package app.ui.download;

import app.text.TextManager;
import app.text.ViewUtils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import guide.GuideItem;
import app.data.DataChangeListener;
import app.ui.BaseHolder;

public class GuideItemHolder extends BaseHolder {

    private GuideItem item;
    private TextView titleLabel;
    private TextView subtitleLabel;
    private ImageView thumbImage;
    private DataChangeListener imageListener;

    public GuideItemHolder(View itemView) {
        super(itemView);

        thumbImage = itemView.findViewById(R.id.image);
        subtitleLabel = null;
        titleLabel = itemView.findViewById(R.id.titleLabel);

        if (thumbImage != null) {
            // The listener exists only when the layout has an image view. It reads the item field
            // when the callback fires, so it redraws with whichever item is bound at that moment.
            imageListener = new DataChangeListener() {
                @Override
                public void onDataChanged(Object object, int flags) {
                    if (item != null) thumbImage.setImageDrawable(item.getThumbnail());
                }
            };
        }
    }

    private void registerImageListener() {
        item.addDataListener(2, imageListener);
    }

    private void bindItem(GuideItem item) {
        if (item != null) {
            setTitle(item.getTitle());
            if (thumbImage != null) thumbImage.setImageDrawable(item.getThumbnail());

            registerImageListener();
        }
    }

    private void setTitle(String value) {
        if (subtitleLabel != null) {
            String[] lines = value.split("\n");
            setTitleLines(lines);

        } else {
            // With no subtitle view, the whole title goes into one label after its whitespace is
            // normalized.
            ViewUtils.setTextSafe(titleLabel, TextManager.normalizeWhitespace(value));
        }
    }

    /**
     * The first line goes to the title and the second to the subtitle, and any missing line
     * becomes empty text; for example "A\nB\nC" shows "A" and "B".
     */
    private void setTitleLines(String[] lines) {
        if (lines.length > 1) {
            ViewUtils.setTextSafe(subtitleLabel, lines[1]);

        } else {
            ViewUtils.setTextSafe(subtitleLabel, "");
        }

        if (lines.length > 0) {
            ViewUtils.setTextSafe(titleLabel, lines[0]);

        } else {
            ViewUtils.setTextSafe(titleLabel, "");
        }
    }

    @Override
    public void unbind() {
        if (item != null) {
            // Removing with the same key and listener object used in registerImageListener stops
            // updates from the released item.
            item.removeDataListener(2, imageListener);
            item = null;
        }
    }

    public void setItem(GuideItem value) {
        // The early return avoids removing and re-adding the listener when the same item is set
        // again.
        if (value == item) return;

        unbind();
        item = value;
        bindItem(item);
    }
}
