/*
 * Exercises the counted loading of a catalog Language against database 1 of a DatabaseManager,
 * which holds Languages_v2 and iconos. The row level is tested by changing the stored description
 * between loads. The icon level is tested by inserting a PNG into iconos and pointing both icon
 * columns at it. setUp opens the catalog and tearDown closes it, so each test queries an open
 * handle.
 */
package app.language2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Looper;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A catalog language loads in two counted levels: its row (read again from Languages_v2 by its
 * id) and its flag icons (read in the background, then shown through the data listeners).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LanguageTest {
  private DatabaseManager manager;
  private DatabaseHandle catalog;

  @Before
  public void setUp() {
    manager = new DatabaseManager(RuntimeEnvironment.getApplication(), "srv");
    catalog = manager.getDatabase(1);
    assertTrue(catalog.open());
  }

  @After
  public void tearDown() {
    catalog.close();
  }

  /**
   * Builds Spanish with the given load flags from its catalog row. The cursor is closed right
   * after the constructor, so every value read later comes from what the Language kept.
   */
  private Language readSpanish(int flags) {
    CursorReader rs = catalog.query("SELECT * FROM Languages_v2 WHERE code = 'es'");
    assertTrue(rs.moveToNext());
    Language language = new Language(rs, flags, manager, 0, 0);
    rs.close();
    return language;
  }

  @Test
  public void rowLevelIsReadAgainAfterItsLastRelease() {
    Language spanish = readSpanish(1);
    // The stored code es is reported as es-ES, with country ES.
    assertEquals("es-ES", spanish.getCode());
    assertEquals("ES", spanish.getCountryCode());

    catalog.execSql("UPDATE Languages_v2 SET descrip = 'Castellano' WHERE code = 'es'");
    List<Integer> levels = new ArrayList<>();
    // still held: no new read, but the listener hears the level is there
    spanish.load(1, (owner, level) -> levels.add(level));
    assertEquals("Español", spanish.getDescription());
    // Two releases are needed: one for the count taken by the constructor with flag 1, and one for
    // the load above. Only after the last one does the next load read the row again and pick up
    // Castellano.
    spanish.release();
    spanish.release();
    spanish.load(1, (owner, level) -> levels.add(level));
    assertEquals("Castellano", spanish.getDescription());
    // Flag 1 is reported as level 0 both times, whether the level was already held or freshly
    // read.
    assertEquals("[0, 0]", levels.toString());
  }

  @Test
  public void iconsLoadInTheBackgroundAndReachTheViews() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    ContentValues icon = new ContentValues();
    icon.put("id", 7);
    icon.put("image", png.toByteArray());
    catalog.insert("iconos", icon);
    catalog.execSql("UPDATE Languages_v2 SET iconOn_res = 7, iconOff_res = 7 WHERE code = 'es'");

    Language spanish = readSpanish(1);
    // The constructor asked only for flag 1, so no icon is held yet.
    assertNull(spanish.getIcon());
    List<Integer> changes = new ArrayList<>();
    spanish.addDataListener(2, (owner, flags) -> changes.add(flags));
    List<Integer> levels = new ArrayList<>();
    spanish.load(2, (owner, level) -> levels.add(level));

    // Polls up to 100 times at 20 ms, about 2 s, idling the main looper each round so the
    // background read's result is posted. It stops as soon as the load listener fires.
    for (int i = 0; (i < 100) && levels.isEmpty(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Flag 2 reaches the load listener as level 1, while the data listener registered for flag 2
    // receives the flag value itself.
    assertEquals("[1]", levels.toString());
    assertEquals("[2]", changes.toString());
    assertNotNull(spanish.getIcon());

    // Releasing flag 2 drops the bitmap again.
    spanish.release(2, null);
    assertNull(spanish.getIcon());
  }
}
