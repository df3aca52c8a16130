/*
 * Builds one gallery page in code: a fitted image filling the frame and a title bar stacked over
 * its bottom edge. The page keeps the cached drawable it shows and flags it in use while shown,
 * clearing the flag when another drawable replaces it.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.cache.AppConfig;

/**
 * One full-screen gallery page: the image fitted to the view, with its title along the bottom.
 * The drawable shown is marked in use so its cache keeps it.
 */
public class CardImageView extends FrameLayout {
    private final ImageView imageView;
    private final TextView infoView;
    private AppConfig.CachedDrawable drawable;

    public CardImageView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        infoView = new TextView(context);
        infoView.setTextColor(Color.WHITE);
        infoView.setBackgroundColor(0x99000000);
        // The padding is 8 dp in pixels, rounded; at density 2.0 it is 16 px on each side.
        int pad = Math.round(8 * getResources().getDisplayMetrics().density);
        infoView.setPadding(pad, pad, pad, pad);
        addView(infoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public AppConfig.CachedDrawable getImageDrawable() {
        return drawable;
    }

    public void setImageDrawable(AppConfig.CachedDrawable image) {
        // Setting the same drawable again must not clear its flag, or the cache could drop the
        // image still on screen.
        if (drawable != null && drawable != image) {
            drawable.setInUse(false);
        }
        // Passing null releases the old drawable and leaves the page empty.
        drawable = image;
        if (image != null) {
            image.setInUse(true);
        }
        imageView.setImageDrawable(image);
    }

    public void setImageInfo(CardImage image) {
        String title = image.getTitle();
        infoView.setText(title);
        // A null or empty title hides the bar, so no dark strip is left over the image.
        infoView.setVisibility(TextUtils.isEmpty(title) ? GONE : VISIBLE);
    }
}
