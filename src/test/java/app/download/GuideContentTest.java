/*
 * Loads one guide through CardSubscription and checks what its listeners hear and what it answers
 * afterwards. Each test writes the guide's row into the app database (slot 0) and the guide's own
 * database (slot 7), plus a map database (slot 8) when the guide has a map. It then creates the
 * subscription, adds a listener, calls load and waits while the main looper runs the posted
 * callbacks. create hands out one shared instance per guide id and each release counts one holder
 * off, so every test ends with a release.
 */
package app.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.map.camera.TileSource;
import app.model.CardData;
import app.model.CardSubscriptionListenerAdapter;
import app.network.ConnectionManager;
import app.network.ServerManager;
import app.poi2.PoiListAdapter;
import app.text.QueryParams;
import app.tiles.Tile;
import app.tiles.TileGroup;
import model.ComboSource;
import model.Poi;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;
import quadtree.TileBounds;

/**
 * One guide's content read through its subscription: params, POIs with their map labels, links,
 * the map's tile layer and background, shared by its holders until the last one lets it go.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideContentTest {

    /**
     * Records the name of each callback in order and keeps what it was handed, so a test can check
     * both the sequence and the loaded values.
     */
    static class Events extends CardSubscriptionListenerAdapter {
        final List<String> seen = new ArrayList<>();
        QueryParams params;
        TileGroup layer;
        Tile background;
        CardData mapRef;
        boolean readyAtBackground;

        @Override
        public void onUpdate(CardSubscription s, QueryParams p) {
            seen.add("params");
            params = p;
        }

        @Override
        public void onMapRefLoaded(CardSubscription s, CardData data) {
            seen.add("mapRef");
            mapRef = data;
        }

        @Override
        public void onLinksLoaded(CardSubscription s) {
            seen.add("links");
        }

        @Override
        public void onMapLoaded(CardSubscription s, TileGroup group) {
            seen.add("map");
            layer = group;
        }

        @Override
        public void onBackgroundLoaded(CardSubscription s, Tile tile) {
            seen.add("background");
            background = tile;
            // The status is read inside the callback, so it shows readiness at the moment the
            // background arrives, not after the wait.
            readyAtBackground = s.getStatus().isReady();
        }
    }

    private static ServerManager server() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted first because createDatabase gives null for slot 7 when media is
        // removed.
        return ConnectionManager.getInstance().getBestConnection();
    }

    private static void install(DatabaseManager dm, int id, int map, String... guideSql) {
        DatabaseHandle app = dm.getDatabase(0);
        assertTrue(app.open());
        // INSERT OR REPLACE lets a test write over an existing row for the same id. base names the
        // guide file that install creates next in slot 7.
        app.execSql("INSERT OR REPLACE INTO guias (id_guia, base, map) VALUES (" + id + ", 'g" + id + ".db', " + map + ")");
        app.close();
        // The file name is the same one written to guias.base, so the subscription can find the
        // guide by its row.
        DatabaseHandle guide = dm.createDatabase(7, dm.buildPath(7, "g" + id + ".db"));
        assertTrue(guide.open());
        for (String sql : guideSql)
            guide.execSql(sql);
        guide.close();
    }

    private static void await(Events events, int count) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about five seconds, idling the main looper each time so
        // that callbacks posted to it run. It returns without failing on timeout, so the asserts
        // after it catch a short count.
        for (int i = 0; i < 500 && events.seen.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void guideContentLoadsIntoTheMapScreen() throws Exception {
        ServerManager server = server();
        DatabaseManager dm = server.getDatabaseManager();
        // Guide 91 uses map 91, so its tiles come from datosCarto91.db. Its params give zoom range
        // 0..2, a home at zoom 1 and (256, 256), a 512-pixel area, the mapRef card, flag 8192 and
        // combo c1.
        install(dm, 91, 91,
                "CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO params VALUES ('zMin', '0'), ('zMax', '2'), ('zOrig', '1'), ('xOrig', '256'), ('yOrig', '256'),"
                        + " ('area', '<xml><area x=\"0\" y=\"0\" w=\"512\" h=\"512\"/></xml>'), ('mapRef', 'plano'),"
                        + " ('flags', '8192'), ('combo_list', 'c1')",
                "CREATE TABLE fichas (id_ficha INTEGER PRIMARY KEY, name TEXT, tipo INTEGER, audio BLOB)",
                "INSERT INTO fichas VALUES (1, 'huella', 0, NULL), (2, 'mirador', 3, NULL)",
                "CREATE TABLE pois (id_poi INTEGER PRIMARY KEY, id_ficha INTEGER, name TEXT, tipo INTEGER, x REAL, y REAL, icono TEXT, zoom REAL)",
                "INSERT INTO pois VALUES (1, 1, 'Huella', 1, 128, 384, 'ico', NULL), (2, NULL, 'Fuente', 2, 300, 140, NULL, NULL)",
                "CREATE TABLE links (id_link INTEGER PRIMARY KEY, titulo TEXT, name TEXT, orden INTEGER)",
                "INSERT INTO links VALUES (1, 'Mirador', 'mirador', 1)",
                "CREATE TABLE combos (id TEXT, prefix TEXT)",
                "INSERT INTO combos VALUES ('c1', 'tipo_')",
                "CREATE TABLE combo_options (id_combo TEXT, id_option INTEGER, label TEXT, orden INTEGER)",
                "INSERT INTO combo_options VALUES ('c1', 0, 'Todos', 1), ('c1', 2, 'Fuentes', 2)");
        // The map database holds one tile, key 0, a blank 256x256 PNG; the same bytes serve as the
        // POI icon below.
        DatabaseHandle map = dm.createDatabase(8, dm.buildPath(8, "datosCarto91.db"));
        assertTrue(map.open());
        map.execSql("CREATE TABLE tiles (tileKey INTEGER PRIMARY KEY, image BLOB)");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues tile = new ContentValues();
        tile.put("tileKey", 0L);
        tile.put("image", png.toByteArray());
        map.insert("tiles", tile);
        map.close();
        // The guide file is opened again to add the iconos table, since install runs only SQL
        // strings and the icon needs a blob value.
        DatabaseHandle guide = dm.createDatabase(7, dm.buildPath(7, "g91.db"));
        assertTrue(guide.open());
        guide.execSql("CREATE TABLE iconos (id INTEGER PRIMARY KEY, name TEXT, image BLOB)");
        ContentValues icon = new ContentValues();
        icon.put("name", "ico");
        icon.put("image", png.toByteArray());
        guide.insert("iconos", icon);
        guide.close();

        CardSubscription content = CardSubscription.create(91, server);
        // The second create returns the same instance, and as the release trace below shows, it
        // adds a second holder.
        assertSame(content, CardSubscription.create(91, server));
        Events events = new Events();
        content.addListener(events);
        content.load();
        await(events, 5);

        // The listener hears params first, then the mapRef card, links, the tile layer and finally
        // the background.
        assertEquals(List.of("params", "mapRef", "links", "map", "background"), events.seen);
        assertEquals("c1", events.params.getString("combo_list"));
        // mapRef is the card named by the mapRef param, 'plano'.
        assertEquals("plano", events.mapRef.getCardName());
        assertNotNull(events.layer);
        assertTrue(events.readyAtBackground);

        // POIs are found by their id as text. POI 1 points at ficha 1, which gives it the card
        // name 'huella'.
        Poi poi = content.findPoi("1");
        assertEquals("Huella", poi.getTitle());
        assertEquals("huella", poi.getCardName());
        // The map item made for the POI's label refers back to the POI itself.
        assertSame(poi, poi.getMapItem().getData());
        // POI 2 has a null id_ficha, so it has no card.
        assertFalse(content.findPoi("2").hasCard());
        // the POI's icon (pois.icono, its image in iconos) for the map pin and the AR marker
        assertEquals(256, poi.getIcon(0).getBitmap().getWidth());
        // The same icon object comes back for kinds 0 and 7. POI 2 has no icono, so it gets no
        // icon.
        assertSame(poi.getIcon(0), poi.getIcon(7));
        assertNull(content.findPoi("2").getIcon(0));
        // Only POI 2 has tipo 2, and a null predicate keeps both POIs.
        assertEquals(1, content.filterPois(p -> p.getType() == 2).size());
        assertEquals(2, content.filterPois(null).size());
        assertEquals("mirador", content.getLinks().get(0).getCardName());
        // The link's card type 3 is the tipo of ficha 'mirador', the card that the link names.
        assertEquals(3, content.getLinks().get(0).getCardType());
        assertEquals("tipo_", content.getComboSource("c1").getPrefix());
        assertEquals("Fuentes", content.getComboSource("c1").getOptions().get(1).toString());
        // The flags param is 8192, so that bit is set and 131072 is not.
        assertTrue(content.hasFlag(8192));
        assertFalse(content.hasFlag(131072));

        // Positions are pixels at the deepest zoom: (256, 256) at zoom 2 is the world's centre
        // tile corner (1, 1), and the 512 px area covers tiles 0..1 of zoom 2.
        assertEquals(GeoPoint2.fromTile(1, 1, 2), content.getHomeCenter());
        // The home zoom 1.0 is zOrig.
        assertEquals(1.0, content.getHomeZoom(), 0);
        DoubleRect clip = content.getClipBounds();
        // Tile row 0 is the top of the map, so the clip's maxY is the y of row 0. 512 px at zoom 2
        // spans two tiles, so maxX falls at column 2.
        assertEquals(GeoPoint2.fromTile(0, 0, 2).y, clip.maxY, 1e-6);
        assertEquals(GeoPoint2.fromTile(2, 2, 2).x, clip.maxX, 1e-6);
        ArrayList<TileSource> layers = content.getLayerInfo();
        // Tile (1, 1) at zoom 2 lies inside the 0..1 span, while (3, 3) lies outside it.
        assertTrue(layers.get(0).coversBounds(new TileBounds(1, 1, 1, 1, 2)));
        assertFalse(layers.get(0).coversBounds(new TileBounds(3, 3, 3, 3, 2)));
        // The tile source opens the slot 8 file written above.
        assertEquals(map.getFile().getPath(), content.getTileSourceInfo().getFile().getPath());

        // A second listener hears the content once; the first one hears nothing again.
        Events late = new Events();
        content.addListener(late);
        content.load();
        await(late, 5);
        assertEquals(5, late.seen.size());
        assertEquals(5, events.seen.size());

        // The last holder's release closes it: the next create reads the guide anew.
        CardSubscription.release(91);
        assertSame(content, CardSubscription.create(91, server));
        CardSubscription.release(91);
        CardSubscription.release(91);
        assertNotSame(content, CardSubscription.create(91, server));
        CardSubscription.release(91);
    }

    @Test
    public void comboEntryKeepsOnlyItsPois() throws Exception {
        ServerManager server = server();
        // Guide 94 has no map (-1). poi_filters tags each POI with one or more values, and POI 3
        // carries both 'tipo_2' and 'vive'.
        install(server.getDatabaseManager(), 94, -1,
                "CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO params VALUES ('map', '-1'), ('combo_list', 'c1')",
                "CREATE TABLE fichas (id_ficha INTEGER PRIMARY KEY, name TEXT, tipo INTEGER, audio BLOB)",
                "CREATE TABLE pois (id_poi INTEGER PRIMARY KEY, id_ficha INTEGER, name TEXT, tipo INTEGER, x REAL, y REAL, icono TEXT, zoom REAL)",
                "INSERT INTO pois VALUES (1, NULL, 'Huella', 1, 0, 0, NULL, NULL), (2, NULL, 'Fuente', 2, 0, 0, NULL, NULL),"
                        + " (3, NULL, 'Pozo', 2, 0, 0, NULL, NULL)",
                "CREATE TABLE combos (id TEXT, prefix TEXT)",
                "INSERT INTO combos VALUES ('c1', 'tipo_')",
                "CREATE TABLE combo_options (id_combo TEXT, id_option INTEGER, label TEXT, orden INTEGER)",
                "INSERT INTO combo_options VALUES ('c1', 0, 'Todos', 1), ('c1', 2, 'Fuentes', 2)",
                "CREATE TABLE poi_filters (id_poi INTEGER, value TEXT)",
                "INSERT INTO poi_filters VALUES (1, 'tipo_1'), (2, 'tipo_2'), (3, 'tipo_2'), (3, 'vive')");
        CardSubscription content = CardSubscription.create(94, server);
        Events events = new Events();
        content.addListener(events);
        content.load();
        await(events, 5);

        // as the list screen: the guide's POIs, narrowed by the value the combo gives its option
        PoiListAdapter list = new PoiListAdapter(content.filterPois(new Poi.ComboFilter(true)), 0, null);
        ComboSource combo = content.getComboSource(events.params.getString("combo_list"));
        // The prefix 'tipo_' plus the id 2 of option 1 gives the filter value 'tipo_2'.
        list.setComboFilter(combo.getPrefix() + combo.getOptions().get(1).getId());
        // POIs 2 and 3 carry 'tipo_2'; POI 1 carries 'tipo_1' and drops out.
        assertEquals(List.of("2", "3"), Poi.toNavigationList(list.getPois()));
        // Only POI 3 has the 'vive' value.
        assertEquals(List.of("3"), Poi.toNavigationList(content.filterPois(new Poi.ViveFilter(true))));
        CardSubscription.release(94);
    }

    @Test
    public void guideWithoutMapHasNoLayers() throws Exception {
        ServerManager server = server();
        // Guide 92 has only a params table with map -1, so it has no map database, POIs, links or
        // combos.
        install(server.getDatabaseManager(), 92, -1,
                "CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT)",
                "INSERT INTO params VALUES ('map', '-1')");
        CardSubscription content = CardSubscription.create(92, server);
        Events events = new Events();
        content.addListener(events);
        content.load();
        await(events, 5);
        // The test expects the map-related callbacks to leave their fields null, and every lookup
        // to come back null or false.
        assertNull(events.layer);
        assertNull(events.background);
        assertNull(events.mapRef);
        assertNull(content.getTileSourceInfo());
        assertFalse(content.hasLinks());
        assertNull(content.getComboSource("c1"));
        assertNull(content.findPoi("1"));
        CardSubscription.release(92);
    }
}
