/*
 * Shows one point of interest as an inflated icon marker that a map layer adds, places, hit-tests
 * and removes through ItemView. Every position it is given is an anchor point: the view is moved
 * left by half its width and up by 0.9324324 of its height, so the anchor sits near its bottom
 * edge. Adding stores a pending action that runs once the view has a size, either at once or later
 * from onMeasure, which also reveals a view that was hidden while unsized. Taps on the icon button
 * reach the listener set through setOnClickListener, with this view as the source.
 */
package app.poi2;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.meldetec.rutando.tierraDinosaurios.R;

import items.ItemView;
import model.Poi;

public class PoiInfoView extends RelativeLayout implements ItemView {
    /**
     * Runs at most once, only after the size is known, and is then cleared so a later measure pass
     * cannot repeat it.
     */
    private Runnable pendingAction;

    /**
     * A single rectangle that is reused: setBounds gives it the measured size and boundsAt moves
     * it. It stays zero-sized until the view is measured.
     */
    private RectF bounds;

    private ImageView icon;

    private Poi item;

    private View.OnClickListener clickListener;

    private boolean animated;

    public PoiInfoView(Context context) {
        super(context);

        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.jgview_04_poi_infoview, this);

        this.pendingAction = null;
        this.bounds = new RectF();

        icon = (ImageView)findViewById(R.id.imgIcon);

        // The click is forwarded with PoiInfoView.this rather than the inner button, so the
        // receiver can call getItem on it.
        app.text.ViewUtils.setClickListener(
            findViewById(R.id.btnIcon),
            new View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    if (clickListener != null) {
                        clickListener.onClick(PoiInfoView.this);
                    }
                }
            }
        );
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void setBounds(int newWidth, int newHeight) {
        bounds.set(0, 0, newWidth, newHeight);
    }

    @Override
    public void removeFrom(android.view.ViewGroup viewGroup) {
        viewGroup.removeView(this);
    }

    @Override
    public void place(android.graphics.PointF position) {
        // the anchor point sits near the bottom of the view
        setX(position.x - (0.5f * getWidth()));
        // Example: width 40, height 100 and anchor (200, 300) give X = 180 and Y = 300 - 93.24 =
        // 206.76.
        setY(position.y - (0.9324324f * getHeight()));

        app.base.AppPreferences.refreshView(this);
    }

    @Override
    public void addTo(android.view.ViewGroup viewGroup, int ordinal, Runnable pendingAction) {
        this.pendingAction = pendingAction;

        viewGroup.addView(this, ordinal, new android.widget.RelativeLayout.LayoutParams(
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
            android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT
        ));

        // A width of zero means no layout pass has happened yet. Running the action now would see
        // no real size.
        if (getWidth() == 0) {
            // no size yet: stay hidden until onMeasure positions the view.
            setVisibility(View.INVISIBLE);
        } else {
            setBounds(getWidth(), getHeight());

            runPendingAction();
        }
    }

    @Override
    public RectF boundsAt(android.graphics.PointF where) {
        // Returns the shared rectangle, so a caller that keeps it must copy it, because the next
        // call moves it. Before measuring, the rectangle has no size and collapses to the anchor
        // point.
        bounds.offsetTo(
            where.x - (bounds.width() * 0.5f),
            where.y - (bounds.height() * 0.9324324f)
        );
        return bounds;
    }

    @Override
    public quadtree.GeoPoint2 getGeoCenter() {
        return item != null ? item.getPosition() : null;
    }

    public Poi getItem() {
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // If the view was placed while its width was still zero, place left X and Y on the anchor
        // itself. This applies the same offset once a real size exists. The INVISIBLE check makes
        // it happen only once per add.
        if (getVisibility() == View.INVISIBLE && getMeasuredWidth() > 0) {
            setX(getX() - (getMeasuredWidth() * 0.5f));
            setY(getY() - (getMeasuredHeight() * 0.9324324f));
            setVisibility(View.VISIBLE);
            setBounds(getMeasuredWidth(), getMeasuredHeight());
            runPendingAction();
        }
    }

    @Override
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public void setItem(Poi newItem) {
        item = newItem;

        // Takes icon 0 of the item. A null item or a null drawable leaves the previous image
        // showing.
        android.graphics.drawable.BitmapDrawable drawable = (newItem != null && icon != null) ? newItem.getIcon(0) : null;

        if (drawable != null) {
            icon.setImageBitmap(drawable.getBitmap());
        }
    }

    @Override
    public void setOnClickListener(android.view.View.OnClickListener newClickListener) {
        // This overrides View's own method, so the layout itself gets no listener. Only the icon
        // button's taps reach it.
        clickListener = newClickListener;
    }

}
