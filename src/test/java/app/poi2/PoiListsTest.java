/*
 * Exercises the POI list pieces of a guide under Robolectric. A PoiSearchAdapter over three fixed
 * POIs covers text search, combo filtering, near-me sorting and row taps; the Poi filter classes,
 * the PoiInfoView map label, LinkAdapter and Poi.isValid against guide databases are tested too.
 * Adapter searches go through Filter, which publishes its result on the main looper, so search
 * pumps that looper until the callback fires. All three fixtures lie on latitude 40.42, so their
 * distance order from a point on that latitude follows longitude alone.
 */
package app.poi2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.links.LinkAdapter;
import app.model.LinkItem;
import app.network.ConnectionManager;
import model.Poi;
import quadtree.GeoPoint;
import search.PoiSearchAdapter;

/**
 * The POI lists of a guide: text search, one combo value, nearest first while near me is on, row
 * taps, the guide's list filters, the map label of a POI and the link list.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiListsTest {
    /**
     * An activity that has been created, started and resumed gives the adapters and views a themed
     * context for inflating rows.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds a POI whose card id is "card" plus its id, with the given filter values; the lon/lat
     * position is converted through GeoPoint.toMapPoint.
     */
    private static Poi poi(String id, String title, int type, double lon, double lat, String... values) {
        Poi poi = new Poi(id, title, "card" + id, type, new GeoPoint(lon, lat).toMapPoint());
        for (String value : values) {
            poi.addFilterValue(value);
        }
        return poi;
    }

    /**
     * Two titles contain the accented "Ángel", and ids 1 to 3 let searches match on id; only the
     * chapel carries the "pano" value.
     */
    private final Poi castle = poi("1", "Castillo", 1, -3.70, 40.42, "zona1");
    private final Poi chapel = poi("2", "Ermita de San Ángel", 2, -3.60, 40.42, "zona2", "pano");
    private final Poi fountain = poi("3", "Fuente del Ángel", 1, -3.69, 40.42, "zona2");

    private PoiListAdapter adapter() {
        // A new list each time, since the adapter may reorder or filter it; the 0 is passed as
        // given.
        return new PoiSearchAdapter(new ArrayList<>(Arrays.asList(castle, chapel, fountain)), 0, activity);
    }

    /**
     * filter works off the calling thread and publishes through the main looper. The loop
     * alternates 10 ms sleeps with idling that looper for at most 200 rounds, about 2 s, then
     * fails if the listener never ran.
     */
    private static void search(PoiListAdapter adapter, String text) throws InterruptedException {
        final boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done[0]);
    }

    @Test
    public void textSearchIgnoresAccentsAndCaseAndFindsIds() throws InterruptedException {
        PoiListAdapter adapter = adapter();

        // Uppercase, unaccented "ANGEL" matches both "Ángel" titles, which keep their given order.
        search(adapter, "ANGEL");
        assertEquals(Arrays.asList(chapel, fountain), adapter.getPois());

        // Only the castle matches, by its id "1"; no title contains that digit.
        search(adapter, "1");
        assertEquals(Arrays.asList(castle), adapter.getPois());

        search(adapter, "");
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void comboValueNarrowsTheSearchAndEmptyValueShowsAll() throws InterruptedException {
        PoiListAdapter adapter = adapter();
        search(adapter, "angel");

        // The combo value applies on top of the current "angel" results, and neither match carries
        // zona1.
        adapter.setComboFilter("zona1");
        assertEquals(0, adapter.getCount());

        adapter.setComboFilter("zona2");
        assertEquals(Arrays.asList(chapel, fountain), adapter.getPois());

        // Both the combo value and the text query are cleared before all three POIs come back.
        adapter.setComboFilter("");
        search(adapter, "");
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void nearMeSortsNearestFirstAndOffRestoresTheGuideOrder() {
        PoiListAdapter adapter = adapter();

        // No location yet: near me keeps the given order.
        adapter.setNearMe(true);
        assertEquals(Arrays.asList(castle, chapel, fountain), adapter.getPois());

        // Seen from -3.61, the chapel at -3.60 is nearest, the fountain at -3.69 comes next and
        // the castle at -3.70 is last.
        adapter.setLocation(new GeoPoint(-3.61, 40.42));
        assertEquals(Arrays.asList(chapel, fountain, castle), adapter.getPois());
        FrameLayout parent = new FrameLayout(activity);
        TextView distance = adapter.getView(0, null, parent).findViewById(R.id.distanceLabel);
        // The chapel is 0.01 degrees of longitude away, about 850 m at this latitude, so its label
        // shows metres.
        assertTrue(distance.getText().toString().endsWith("m"));

        // Turning near me off restores the original order and leaves the distance label blank.
        adapter.setNearMe(false);
        assertEquals(Arrays.asList(castle, chapel, fountain), adapter.getPois());
        distance = adapter.getView(0, null, parent).findViewById(R.id.distanceLabel);
        assertEquals("", distance.getText().toString());
    }

    @Test
    public void rowTapReportsThePoiUntilReleased() {
        PoiListAdapter adapter = adapter();
        final List<Poi> selected = new ArrayList<>();
        adapter.setPoiSelectedListener((sender, poi) -> selected.add(poi));
        FrameLayout parent = new FrameLayout(activity);

        // Position 1 is the chapel in the unsorted list.
        adapter.getView(1, null, parent).performClick();
        assertEquals(Arrays.asList(chapel), selected);

        // After release a tap reaches no listener, so the list keeps its single entry.
        adapter.release();
        adapter.getView(1, null, parent).performClick();
        assertEquals(1, selected.size());
    }

    @Test
    public void guideFiltersChooseByTypeListAndFlag() {
        // With the flag true, the "2, 5" list accepts types 2 and 5: the castle has type 1 and the
        // chapel type 2. With false and an empty list, the castle passes.
        Poi.PoiFilter types = new Poi.TypeFilter(true, "2, 5");
        assertFalse(types.accept(castle));
        assertTrue(types.accept(chapel));
        assertTrue(new Poi.TypeFilter(false, "").accept(castle));

        // PanoFilter(true) passes only POIs that carry the "pano" value.
        assertTrue(new Poi.PanoFilter(true).accept(chapel));
        assertFalse(new Poi.PanoFilter(true).accept(castle));
        // An empty "filterParams" makes the custom filter accept every POI.
        assertTrue(new Poi.CustomFilter(false).accept(castle));
        // A POI with an empty title and no filter values is rejected by Options(true).
        assertFalse(new Poi.Options(true).accept(poi("9", "", 1, 0, 0)));
    }

    @Test
    public void mapLabelShowsTheIconAndReportsTaps() {
        PoiInfoView view = new PoiInfoView(activity);
        Bitmap pin = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The label shows the first drawable of this icon array.
        fountain.setIcons(new BitmapDrawable[] {new BitmapDrawable(activity.getResources(), pin)});
        final int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);

        view.setItem(fountain);
        // A tap on the icon button reaches the label's own click listener.
        view.findViewById(R.id.btnIcon).performClick();

        // assertSame shows the label keeps the POI's position object itself as its geo center.
        assertSame(fountain.getPosition(), view.getGeoCenter());
        assertSame(pin, ((BitmapDrawable) ((android.widget.ImageView) view.findViewById(R.id.imgIcon)).getDrawable()).getBitmap());
        assertEquals(1, clicks[0]);
    }

    @Test
    public void mapLabelWithoutSizeWaitsForItsFirstMeasure() {
        FrameLayout map = new FrameLayout(activity);
        activity.setContentView(map);
        PoiInfoView view = new PoiInfoView(activity);
        final int[] placed = {0};

        // The anchor point is set while the view still has no size.
        view.place(new PointF(100, 200));
        view.addTo(map, 0, () -> placed[0]++);
        // While unmeasured, the label has not placed itself, so the callback has not run.
        assertEquals(0, placed[0]);

        view.measure(0, 0);
        // The first measure places it once, centred horizontally on the point: x is 100 minus half
        // the measured width.
        assertEquals(1, placed[0]);
        assertEquals(android.view.View.VISIBLE, view.getVisibility());
        assertEquals(100 - view.getMeasuredWidth() / 2f, view.getX(), 0.01);
    }

    @Test
    public void linkTapReportsTheLink() {
        LinkItem link = new LinkItem("Horarios", "horarios", 3);
        LinkAdapter adapter = new LinkAdapter(Arrays.asList(link), activity);
        final List<LinkItem> clicked = new ArrayList<>();
        adapter.setListener((sender, item) -> clicked.add(item));

        adapter.getView(0, null, new FrameLayout(activity)).performClick();

        assertEquals(Arrays.asList(link), clicked);
    }

    @Test
    public void deepLinkPoiMustExistInItsGuide() {
        // The guide databases live on external storage, so it must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseManager dm = ConnectionManager.getInstance().getBestConnection().getDatabaseManager();
        DatabaseHandle app = dm.getDatabase(0);
        assertTrue(app.open());
        // Registers guide 93 with database file g93.db in the guias table of database 0.
        app.execSql("INSERT OR REPLACE INTO guias (id_guia, base, map) VALUES (93, 'g93.db', -1)");
        app.close();
        // Creates slot 7 at the path built for g93.db, so Poi.isValid can reach the guide's file
        // through its guias row.
        DatabaseHandle guide = dm.createDatabase(7, dm.buildPath(7, "g93.db"));
        assertTrue(guide.open());
        guide.execSql("CREATE TABLE pois (id_poi INTEGER PRIMARY KEY, name TEXT)");
        guide.execSql("INSERT INTO pois VALUES (2, 'Fuente')");
        guide.close();

        // The id is valid only when its guide is listed and that guide's pois table holds it: id 7
        // is not in the table, and guide 94 is not registered.
        assertTrue(Poi.isValid("2", 93, dm));
        assertFalse(Poi.isValid("7", 93, dm));
        assertFalse(Poi.isValid("2", 94, dm));
    }
}
