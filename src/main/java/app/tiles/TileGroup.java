package app.tiles;

import android.graphics.PointF;

import com.meldetec.library.extensions.map.MapRenderer;

import app.poi.IntervalPoi;
import app.poi.PoiCollection;
import items.MapItem;
import quadtree.GeoPoint2;

import java.util.ArrayList;

/**
 * Label layer of a guide map (POIs or an overlay): draws the labels of a PoiCollection that are
 * in their zoom range and on screen, and answers taps with the topmost label under the point.
 */
public class TileGroup extends TileLayerBase {
    private final PoiCollection pois;
    private final ArrayList<IntervalPoi> visible = new ArrayList<>();

    public TileGroup(PoiCollection pois) {
        this.pois = pois;
    }

    @Override
    public int getZIndex() {
        return 2;
    }

    @Override
    public boolean draw(int phase) {
        MapRenderer map = this.map;
        if (map == null) {
            return true;
        }
        synchronized (visible) {
            visible.clear();
            pois.collectVisible(map, visible);
            if (visible.size() > 0) {
                map.drawLabels(visible, 1.0f);
            }
        }
        return true;
    }

    @Override
    public MapItem createOverlay(GeoPoint2 point, MapRenderer renderer) {
        PointF screen = renderer.geoToPixelOffset(point, new PointF());
        synchronized (visible) {
            // Labels are drawn in list order, so the last one under the point is on top.
            for (int i = visible.size() - 1; i >= 0; i--) {
                if (visible.get(i).containsPoint(screen)) {
                    return visible.get(i);
                }
            }
        }
        return null;
    }
}
