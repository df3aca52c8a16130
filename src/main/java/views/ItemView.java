/*
 * A horizontal list row built in code: a square icon and, next to it, a column with a title and a
 * subtitle, each on one line and cut with an ellipsis when too long. All spacing derives from one
 * 8 dp padding. setItem fills or clears the three views from an ARItem and keeps that item for
 * getItem.
 */
package views;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.ar.ARItem;

/**
 * A row of the panorama's POI list: the item's icon, title and subtitle.
 */
public class ItemView extends LinearLayout {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    private ARItem item;

    public ItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp converted for this display; at density 2.0 it is 16 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        // The icon side is five paddings, 40 dp, so 80 px at density 2.0.
        int size = padding * 5;
        addView(iconView, new LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Left padding only, to keep the texts apart from the icon.
        texts.setPadding(padding, 0, 0, 0);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(titleView);
        texts.addView(subtitleView);
        // Width 0 with weight 1 gives the text column all the width left after the icon, so long
        // texts are ellipsized rather than pushing the row wider.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /** Shows the item, or clears the row for null. */
    public void setItem(ARItem item) {
        this.item = item;
        iconView.setImageBitmap(item != null ? item.getIcon() : null);
        titleView.setText(item != null ? item.getTitle() : null);
        String subtitle = item != null ? item.getSubtitle() : null;
        subtitleView.setText(subtitle);
        // A null or empty subtitle is GONE and takes no space, leaving the title alone in the
        // column.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    public ARItem getItem() {
        return item;
    }
}
