/*
 * Checks that constructing a ServerManager upgrades the server's app database in slot 0 from the
 * shipped schema. The upgrade adds tables and columns and fills data such as the download rows'
 * connection flag. The settings give the id and folder "mig", so the ServerManager and the test's
 * own DatabaseManager work on the same files.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import app.network.ConnectionManager;
import app.network.ServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import r1.ResourceLoader;
import r1.SchemaEntry;

/**
 * A server's app database (slot 0) starts from the shipped schema version 1 and is brought up to
 * the app data's dataVersion once, when the server loads its local state.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemaMigrationTest {

  private static ServerManager startServer(Context context) {
    HashMap<String, SchemaEntry> values = new HashMap<>();
    values.put("id", new SchemaEntry("mig"));
    values.put("folder", new SchemaEntry("mig"));
    values.put("host", new SchemaEntry("127.0.0.1"));
    values.put("port", new SchemaEntry("9"));
    return new ServerManager(new ResourceLoader(values), ConnectionManager.getInstance(), context);
  }

  /**
   * Reads the connection column of the first download row, then closes the handle again, leaving
   * it as it was before startServer ran.
   */
  private static int connectionOf(DatabaseHandle db) {
    assertTrue(db.open());
    CursorReader rs = db.query("SELECT connection FROM download");
    assertTrue(rs.moveToNext());
    int connection = rs.getIntAt(0);
    rs.close();
    db.close();
    return connection;
  }

  private static List<String> columnsOf(DatabaseHandle db, String table) {
    List<String> names = new ArrayList<>();
    CursorReader rs = db.query("PRAGMA table_info(" + table + ")");
    while (rs.moveToNext()) {
      names.add(rs.getString("name"));
    }
    rs.close();
    return names;
  }

  @Test
  public void theShippedSchemaIsMigratedOnce() {
    Context context = RuntimeEnvironment.getApplication();
    DatabaseHandle app = new DatabaseManager(context, "mig").getDatabase(0);
    assertTrue(app.open());
    ContentValues download = new ContentValues();
    download.put("id_guia", 4);
    app.insert("download", download);
    app.close();

    // Building the ServerManager is what runs the migration; its return value is not needed.
    startServer(context);
    // After the upgrade the version param reads "9", whereas the fresh copy had no params at all.
    assertEquals("9", app.getParams().getString("version"));
    // a download row from before version 2 is marked as made on a connection
    assertEquals(1, connectionOf(app));
    assertTrue(app.open());
    assertTrue(app.hasTable("packages"));
    assertTrue(columnsOf(app, "guias").containsAll(Arrays.asList("removed", "card", "openType", "cardType", "deferred", "cardScreen", "overlayMap", "overlayArea")));
    assertTrue(columnsOf(app, "download").containsAll(Arrays.asList("programId", "connection", "extraSize", "purchases", "action")));
    assertTrue(columnsOf(app, "users").contains("purchases"));

    // started again, the database is at its version: nothing runs twice
    app.execSql("UPDATE download SET connection = 0");
    app.close();
    startServer(context);
    assertEquals(0, connectionOf(app));
  }
}
