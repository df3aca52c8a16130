package map.item;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.meldetec.library.extensions.map.MapRenderer;

import app.text.BitmapCache;
import items.MapItem;
import items.Overlay;
import quadtree.Constants;
import quadtree.GeoPoint2;

/**
 * A straight line with a shadow between two map items (the GPS position and the map centre or the
 * selected POI), and its length on the ground.
 */
public class RouteOverlay extends Overlay {
    private final int lineColor;
    private final int shadowColor;
    private final float lineWidth;
    private MapItem start;
    private MapItem end;
    private final PointF from = new PointF();
    private final PointF to = new PointF();

    public RouteOverlay(int lineColor, int shadowColor, float lineWidth) {
        this.lineColor = lineColor;
        this.shadowColor = shadowColor;
        this.lineWidth = lineWidth;
    }

    public void setStart(MapItem start) {
        this.start = start;
    }

    public void setEnd(MapItem end) {
        this.end = end;
    }

    /**
     * Ground distance in metres between the two ends; 0 while one is missing.
     */
    public float getDistance() {
        if (start == null || end == null || start.getPosition() == null || end.getPosition() == null) {
            return 0f;
        }
        // Both ends are converted to GeoPoints, so the distance is on the ground, not on the map.
        return (float) start.getPosition().toGeoPoint().distanceTo(end.getPosition().toGeoPoint());
    }

    /**
     * The texture is a column of the line colour between two rows of shadow, stretched along the
     * line.
     */
    @Override
    public void load(BitmapCache cache, MapRenderer renderer) {
        // 1 x 4 pixels: shadow, line, line, shadow; stretched to height lineWidth * 2, the line
        // covers the middle lineWidth.
        Bitmap bitmap = Bitmap.createBitmap(1, 4, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, shadowColor);
        bitmap.setPixel(0, 1, lineColor);
        bitmap.setPixel(0, 2, lineColor);
        bitmap.setPixel(0, 3, shadowColor);
        texture = renderer.createTexture(bitmap);
        bitmap.recycle();
    }

    @Override
    public void draw(MapRenderer renderer) {
        View view = renderer.getGlView();
        // Nothing is drawn while either end is hidden or missing; the geometry of the last drawn
        // frame is kept.
        if (hidden || view == null || start == null || end == null || start.isHidden() || end.isHidden()) {
            return;
        }
        GeoPoint2 a = start.getPosition();
        GeoPoint2 b = end.getPosition();
        if (a == null || b == null) {
            return;
        }
        float density = renderer.getDensity();
        renderer.geoToPixelOffset(a, from);
        renderer.geoToPixelOffset(b, to);
        // Pixels to dp; dy is taken upside down because screen y grows downward and the quad's y
        // grows upward.
        float dx = (to.x - from.x) / density;
        float dy = (from.y - to.y) / density;
        // The midpoint relative to the view centre, in dp: ends at x 300 and 500 px in a 400 px
        // view at density 2 give 100.
        x = ((from.x + to.x) / 2 - view.getWidth() / 2f) / density;
        y = (view.getHeight() / 2f - (from.y + to.y) / 2) / density;
        // The quad's length is the line's length in dp.
        width = (float) Math.hypot(dx, dy);
        height = lineWidth * 2;
        // The renderer turns the quad by BASE_ANGLE - rotation + the map's rotation; the line's
        // screen angle already holds the map's rotation.
        rotation = (float) (Constants.BASE_ANGLE + renderer.getRotation() - Math.atan2(dy, dx));
        super.draw(renderer);
    }
}
