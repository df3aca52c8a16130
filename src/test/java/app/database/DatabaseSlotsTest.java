/*
 * Covers the two kinds of slot in DatabaseManager. Fixed slots are reached through getDatabase.
 * Counted slots (7, 8) are opened only by acquire and counted down by each release. Fixed slot
 * files sit under the app's data directory in the server folder, and the map slot sits under the
 * external files directory, which needs mounted media. setUp mounts storage for every test, and a
 * test may change it afterwards.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * DatabaseManager's fixed slots (0-6, the first ones seeded from the shipped assets) and its
 * counted guide/map databases (7, 8).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseSlotsTest {
  private Context context;
  private DatabaseManager manager;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // "srv" is the server folder that prefixes each path, as in srv/data/datosAplicacion.db.
    manager = new DatabaseManager(context, "srv");
  }

  @Test
  public void fixedSlotsComeFromTheAssetsUnderTheServerFolder() {
    DatabaseHandle app = manager.getDatabase(0);
    assertTrue(app.exists());
    assertEquals(new File(context.getApplicationInfo().dataDir, "srv/data/datosAplicacion.db"), app.getFile());
    assertTrue(app.open());
    assertTrue(app.hasTable("guias"));
    assertTrue(app.hasTable("favorites"));
    // a fresh install: no params yet, so ServerManager counts it as schema version 1
    assertEquals(0, app.getParams().size());
    app.close();

    DatabaseHandle catalog = manager.getDatabase(1);
    assertTrue(catalog.open());
    // Unlike slot 0, the catalog already has params; its timestamp reads 1.
    assertEquals(1, catalog.getParams().getInt("timestamp", 0));
    CursorReader rows = catalog.query("SELECT id_senda FROM Senda");
    assertTrue(rows.moveToNext());
    rows.close();
    catalog.close();

    assertTrue(manager.getDatabase(4).exists());
    // no staged catalog update, and nothing creates it by asking
    assertFalse(manager.getDatabase(2).exists());
    assertEquals(0, manager.getDatabase(2).getParams().size());
    // Checking exists again after getParams shows that the lookup did not create the file.
    assertFalse(manager.getDatabase(2).exists());

    // Counted slots are not reachable through getDatabase, and a negative slot gives null as well.
    assertNull(manager.getDatabase(7));
    assertNull(manager.getDatabase(-1));
    // getDatabase and peekDatabase return the same handle object for slot 5.
    assertSame(manager.getDatabase(5), manager.peekDatabase(5, 0));
  }

  @Test
  public void guideAndMapDatabasesAreSharedUntilTheLastRelease() {
    DatabaseHandle map = manager.acquire(8, 3, null);
    // The second acquire of slot 8, id 3, raises the count to 2 and returns the first handle; the
    // path passed here is not used.
    assertSame(map, manager.acquire(8, 3, "/ignored.db"));
    assertEquals(new File(context.getExternalFilesDir(null), "srv/.map/datosCarto3.db"), map.getFile());
    // Slot 9 is not a counted slot, so acquire gives null.
    assertNull(manager.acquire(9, 3, null));

    manager.release(8, 3);
    assertSame(map, manager.peekDatabase(8, 3));
    manager.release(8, 3);
    assertNull(manager.peekDatabase(8, 3));
    // an extra release is ignored, and the next acquire opens a new handle
    manager.release(8, 3);
    assertNotSame(map, manager.acquire(8, 3, null));

    // With id 0 the name carries no number, while id 3 gave datosCarto3.db.
    assertEquals("/.map/datosCarto.db", manager.buildDatabaseName(8, 0));
  }

  @Test
  public void externalDirectoriesNeedMountedMedia() {
    File guides = manager.ensureDirectory(7, 0);
    assertNotNull(guides);
    assertTrue(guides.isDirectory());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    assertNull(manager.ensureDirectory(8, 0));
    assertNull(manager.createDatabase(7, "/.guide/1.db"));
    assertFalse(manager.isAvailable(5));
    // Slot 3 can still create its database with media removed, unlike slot 7.
    assertNotNull(manager.createDatabase(3, "/data/x.db"));
  }
}
