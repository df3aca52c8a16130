package app.tiles;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;

import com.meldetec.library.extensions.map.MapRenderer;

import app.poi.IntervalPoi;
import app.poi.PoiCollection;
import gl.Size;
import items.MapItem;
import model.Poi;
import quadtree.GeoPoint2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Label layer of a guide map (POIs or an overlay): draws the labels of a PoiCollection that are
 * in their zoom range and on screen, a POI's label as its icon, and answers taps with the topmost
 * label under the point.
 */
public class TileGroup extends TileLayerBase {
    private final PoiCollection pois;
    /**
     * Filled by draw and read by findItem from the tap side; both lock on this list.
     */
    private final ArrayList<IntervalPoi> visible = new ArrayList<>();
    /**
     * Keyed by bitmap, so POIs that share an icon share one texture.
     */
    private final HashMap<Bitmap, Size> iconStyles = new HashMap<>();

    public TileGroup(PoiCollection pois) {
        this.pois = pois;
    }

    @Override
    public int getZIndex() {
        // Top group, above the background layers.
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
            for (IntervalPoi label : visible) {
                setIconStyle(label, map);
            }
            if (visible.size() > 0) {
                map.drawLabels(visible, 1.0f);
            }
        }
        return true;
    }

    /**
     * A POI label is drawn as its POI's map icon (getIcon(0)), one texture per icon made on the
     * GL thread when first drawn; labels of no icon keep their style.
     */
    private void setIconStyle(IntervalPoi label, MapRenderer map) {
        BitmapDrawable icon = (label.getData() instanceof Poi) ? ((Poi) label.getData()).getIcon(0) : null;
        if (icon == null) {
            return;
        }
        Size style = iconStyles.get(icon.getBitmap());
        if (style == null) {
            // The size comes from the first label drawn with this icon; later labels reuse that
            // style at the same size.
            style = new Size(map.createTexture(icon.getBitmap()), 0f, 0f, 1f, 1f, label.getWidth(), label.getHeight());
            iconStyles.put(icon.getBitmap(), style);
        }
        // Only sets the style when it differs.
        if (label.getStyle() != style) {
            label.setStyle(style);
        }
    }

    /**
     * A new GL context dropped the icon textures: they are made again when next drawn.
     */
    @Override
    public void reset(boolean loaderDestroyed) {
        iconStyles.clear();
    }

    @Override
    public MapItem findItem(GeoPoint2 point, MapRenderer renderer) {
        // Labels are tested in screen pixels, so the tap is converted first.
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
