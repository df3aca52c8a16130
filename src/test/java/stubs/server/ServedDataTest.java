package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The files the content server stand-in serves open in Android's SQLite and answer the queries
 * the app's own code runs on them (Catalog, DatabaseTileSource).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServedDataTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        File work = java.nio.file.Files.createTempDirectory("served-data").toFile();
        server = ContentServer.start(0, new File("stubs/server/data"), work);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static SQLiteDatabase open(File file) {
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @Test
    public void catalogAnswersTheCatalogQueries() {
        SQLiteDatabase db = open(server.getCatalogFile());
        // Catalog.loadSendas (with HeaderSenda) and Catalog.loadAreas, as written there
        Cursor sendas = db.rawQuery("SELECT Senda.*, (SELECT group_concat(id_area, ';') from area_senda where id_senda = Senda.id_senda ) AS areas, (SELECT orden from HeaderSenda where id_header = Senda.id_header ) AS headerOrder FROM senda", null);
        assertEquals(2, sendas.getCount());
        sendas.moveToFirst();
        assertEquals("1", sendas.getString(sendas.getColumnIndex("areas")));
        sendas.close();
        Cursor fav = db.rawQuery("SELECT id_area FROM [Area] WHERE lower(codArea) = 'ad-fav'", null);
        assertTrue(fav.moveToNext());
        fav.close();
        Cursor areas = db.rawQuery("SELECT *, (SELECT group_concat(id_senda, ';') FROM (SELECT id_senda FROM Area_Senda WHERE Area_Senda.id_area = Area.id_area ORDER BY orden) ) AS guides FROM [Area] WHERE id_area = 1", null);
        areas.moveToFirst();
        assertEquals("1;2", areas.getString(areas.getColumnIndex("guides")));
        areas.close();
        db.close();
    }

    @Test
    public void mapTilesAnswerTheTileQuery() {
        SQLiteDatabase db = open(server.getMapFile(1));
        // DatabaseTileSource.queryTileImage, key = zoom << 56 | x << 28 | y
        long key = (2L << 56) | (3L << 28) | 1L;
        Cursor cursor = db.rawQuery("SELECT image FROM tiles WHERE tileKey =" + key, null);
        assertTrue(cursor.moveToNext());
        byte[] image = cursor.getBlob(0);
        cursor.close();
        db.close();
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertNotNull(bitmap);
        assertEquals(256, bitmap.getWidth());
    }
}
