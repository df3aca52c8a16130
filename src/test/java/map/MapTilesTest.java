package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeSet;

import app.database.DatabaseHandle;
import app.map.camera.TileSource;
import app.tiles.TileMapLayer;
import app.tiles2.DatabaseTileSource;
import cache.memory.CacheEntry;
import cache.memory.EntryCache;
import quadtree.TileBounds;
import quadtree.TileCoord;

/**
 * Tiles of a guide's map database reach the renderer through the tile layer and the tile cache;
 * after a zoom the coarser tiles stand in until the finer ones are loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTilesTest {

    /** tiles(tileKey, image) with zoom 10 tiles 510..513 and zoom 11 tiles 1020..1027. */
    private static File buildMapDatabase() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "map.db");
        // Starts from an empty file, so rows left from an earlier run do not clash with the
        // tileKey primary key.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (tileKey INTEGER PRIMARY KEY, image BLOB)");
        for (int z = 10; z <= 11; z++) {
            // zoom 10 tiles are red, zoom 11 tiles blue
            Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(z == 10 ? Color.RED : Color.BLUE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // All tiles of one zoom share these PNG bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // Zoom 10 gives 510..513. Zoom 11 gives 510 << 1 = 1020 to (514 << 1) - 1 = 1027.
            int min = 510 << (z - 10), max = (514 << (z - 10)) - 1;
            for (int x = min; x <= max; x++) {
                for (int y = min; y <= max; y++) {
                    ContentValues row = new ContentValues();
                    row.put("tileKey", TileCoord.pack(x, y, z));
                    row.put("image", png.toByteArray());
                    db.insert("tiles", null, row);
                }
            }
        }
        db.close();
        return file;
    }

    private static TreeSet<String> names(ArrayList<CacheEntry> tiles) {
        TreeSet<String> names = new TreeSet<>();
        for (CacheEntry t : tiles) {
            // A pin id of 0 means the tile has no uploaded texture.
            assertNotEquals("tile without texture", 0, t.getPinId());
            // The names go into a TreeSet as "depth/x/y", so the comparison ignores draw order.
            names.add(t.getDepth() + "/" + t.getTileX() + "/" + t.getTileY());
        }
        return names;
    }

    private static TileMapLayer layer() throws Exception {
        DatabaseHandle handle = new DatabaseHandle(buildMapDatabase());
        ArrayList<TileSource> sources = new ArrayList<>();
        // The bounds cover every zoom 11 tile in the database, 1020..1027 on both axes.
        sources.add(new TileSource(1, 0, 11, new TileBounds(1020, 1020, 1027, 1027, 11)));
        return new TileMapLayer(new DatabaseTileSource(handle), sources, null,
                new EntryCache(1 << 20, 60));
    }

    @Test
    public void databaseTilesReachTheRendererWithCoarserOnesStandingIn() throws Exception {
        TileMapLayer layer = layer();

        TestMap map = new TestMap(RuntimeEnvironment.getApplication());
        map.addLayer(layer);
        // mode 0 reads and uploads the visible tiles within the frame
        map.setDefaultLayer(0);
        map.show(0, 0, 10);
        // The 256 px view centred on 0, 0 sits on the corner of tiles 511 and 512. At zoom 11
        // these become 511 << 1 = 1022 + 1 = 1023 and 512 << 1 = 1024.
        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "10/511/511", "10/511/512", "10/512/511", "10/512/512")), names(map.tiles));
        // Drains what the first frame posted before the mode changes.
        map.runGlEvents();

        // the app's mode 3 loads in the background: meanwhile the zoom 10 tiles are drawn
        map.setDefaultLayer(3);
        map.show(0, 0, 11);
        // A zoomed frame must not be blank while the finer tiles load.
        assertFalse(map.tiles.isEmpty());
        for (String name : names(map.tiles)) {
            assertEquals("10/", name.substring(0, 3));
        }

        // Runs the uploads the background loads posted; another frame is needed to draw them.
        map.runGlEvents();
        map.show(0, 0, 11);
        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "11/1023/1023", "11/1023/1024", "11/1024/1023", "11/1024/1024")), names(map.tiles));
    }

    /**
     * Native graphics gives the bitmaps real pixels, so the red and blue of each upload can be
     * read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTileLoadedInTheBackgroundGetsItsOwnPicture() throws Exception {
        TestMap map = new TestMap(RuntimeEnvironment.getApplication());
        map.addLayer(layer());
        // mode 3 loads a zoom 11 tile in the background; the user zooms out meanwhile, and
        // mode 0 decodes the zoom 10 tiles within the frame
        map.setDefaultLayer(3);
        map.show(0, 0, 11);
        // Waits until the zoom 11 load has queued its upload but does not run it, so it stays
        // pending while mode 0 gives textures to the zoom 10 tiles.
        map.awaitGlEvent();
        map.setDefaultLayer(0);
        map.show(0, 0, 10);
        // Only now does the delayed zoom 11 upload run, after the zoom 10 textures exist.
        map.runGlEvents();

        map.show(0, 0, 11);
        assertEquals(4, map.tiles.size());
        for (CacheEntry tile : map.tiles) {
            // "uploaded" keeps the last colour put into each id, so blue here means no zoom 11
            // tile shows a zoom 10 picture.
            assertEquals(Color.BLUE, (int) map.uploaded.get(tile.getPinId()));
        }
    }
}
