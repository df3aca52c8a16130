package items;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import quadtree.GeoPoint2;

/**
 * Android view placed over a map item (positions in view pixels).
 */
public interface ItemView {
    void addTo(ViewGroup parent, int index, Runnable onPlaced);

    void removeFrom(ViewGroup parent);

    void place(PointF position);

    RectF boundsAt(PointF position);

    GeoPoint2 getGeoCenter();

    void setAnimated(boolean animated);

    void setOnClickListener(View.OnClickListener listener);
}
