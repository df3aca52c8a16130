/*
 * Checks which interval POIs the renderer draws as labels and how it styles and places them. Each
 * test fills a PoiCollection, wraps it in a TileGroup layer on a TestMap, then calls show, which
 * sets the camera centre and zoom and draws one frame. The test then reads map.labels, the copy
 * TestMap keeps of the last list passed to drawLabels, or reads the labels' own style and size.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.poi.IntervalPoi;
import app.poi.PoiCollection;
import app.tiles.TileGroup;
import gl.Size;
import model.Poi;
import quadtree.GeoPoint2;

/**
 * POI labels on the map: drawn only inside their zoom range, as their POI's icon, placed by their
 * keyframes.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLabelsTest {

    @Test
    public void labelsShowOnlyInTheirZoomRange() {
        TestMap map = new TestMap(RuntimeEnvironment.getApplication());
        PoiCollection pois = new PoiCollection(2);
        IntervalPoi always = new IntervalPoi(new GeoPoint2(0, 0), 0f, 28f);
        IntervalPoi close = new IntervalPoi(new GeoPoint2(0, 0), 14f, 17f);
        always.setStyle(new Size(3, 0f, 0f, 1f, 1f, 60f, 20f));
        close.setStyle(new Size(3, 0f, 0f, 1f, 1f, 60f, 20f));
        pois.addPoi(always);
        pois.addPoi(close);
        map.addLayer(new TileGroup(pois));

        // always spans zoom 0 to 28 and close spans 14 to 17, so zoom 12 shows only always, zoom
        // 15 shows both, and zoom 17 drops close again.
        map.show(0, 0, 12);
        assertEquals(1, map.labels.size());
        map.show(0, 0, 15);
        assertEquals(2, map.labels.size());
        // the upper limit is exclusive
        map.show(0, 0, 17);
        assertEquals(1, map.labels.size());
    }

    @Test
    public void poiLabelsAreDrawnAsTheirIcon() {
        TestMap map = new TestMap(RuntimeEnvironment.getApplication());
        BitmapDrawable icon = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        PoiCollection pois = new PoiCollection(2);
        IntervalPoi[] labels = new IntervalPoi[2];
        for (int i = 0; i < 2; i++) {
            Poi poi = new Poi("" + i, "Huella " + i, null, 1, new GeoPoint2(0, 0));
            poi.setIcons(new BitmapDrawable[] {icon});
            // Each label sits at its POI's position over zoom 0 to 28 and is sized to the 48 x 48
            // icon. The POI is attached as the label's data, and the renderer takes the style from
            // it.
            labels[i] = new IntervalPoi(poi.getPosition(), 0f, 28f);
            labels[i].setSize(48f, 48f);
            labels[i].setData(poi);
            pois.addPoi(labels[i]);
        }
        map.addLayer(new TileGroup(pois));

        map.show(0, 0, 12);
        assertEquals(2, map.labels.size());
        // one texture for the icon both POIs show
        assertNotEquals(0, labels[0].getStyle().getTexture());
        assertSame(labels[0].getStyle(), labels[1].getStyle());
        // a new GL context makes the texture again
        int texture = labels[0].getStyle().getTexture();
        // Creating the surface again stands for a new GL context. The style is shared, so reading
        // it through labels[1] also covers labels[0].
        map.onSurfaceCreated(null, null);
        map.show(0, 0, 12);
        assertNotEquals(texture, labels[1].getStyle().getTexture());
    }

    @Test
    public void keyframedLabelKeepsItsSizeWhenItsAnchorMoves() {
        TestMap map = new TestMap(RuntimeEnvironment.getApplication());
        // "offset|anchor|zoom": right of the point up to zoom 12, above it from zoom 15
        IntervalPoi poi = new IntervalPoi("10|1|12;20|6|15", new GeoPoint2(0, 0), 0f, 28f);
        poi.setStyle(new Size(3, 0f, 0f, 1f, 1f, 100f, 40f));
        PoiCollection pois = new PoiCollection(1);
        pois.addPoi(poi);
        map.addLayer(new TileGroup(pois));

        // Zoom 16 lies past the last keyframe and zoom 10 lies before the first, so both ends are
        // checked against the style's 100 x 40.
        map.show(0, 0, 16);
        assertTrue(map.labels.contains(poi));
        assertEquals(100f, poi.getWidth(), 1e-4);
        assertEquals(40f, poi.getHeight(), 1e-4);
        map.show(0, 0, 10);
        assertEquals(100f, poi.getWidth(), 1e-4);
        assertEquals(40f, poi.getHeight(), 1e-4);

        // at zoom 14 the offset is 10 + 10 * (2^2 - 1) / (2^3 - 1), left of the point
        map.show(0, 0, 14);
        // The formula in the comment above gives 10 + 30/7, about 14.3. The probe is 114 px left
        // of the point, scaled into map units by the base resolution. A 100 px label that ends
        // 14.3 px left of the point reaches 114.3 px, so the probe falls inside it only when the
        // label is placed on that side.
        double res = map.getBaseResolution();
        assertSame(poi, map.findFeatureAt(new GeoPoint2(-114 * res, -1 * res)));
    }
}
