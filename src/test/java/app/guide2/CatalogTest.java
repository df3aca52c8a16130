/*
 * Tests Catalog over a DatabaseManager named "srv". The cases cover loading the shipped catalog,
 * importing a catalog file built by catalogFile, and staging an update that reloadAll later
 * applies as a full replacement or as a delta merge. Guides come back as Download objects whose
 * state mixes catalog rows with the "guias" rows of slot 0. Areas are reached through
 * PackageValidator.findById. setUp initialises text, image cache and AppPreferences before
 * constructing the manager and the catalog. One test checks that reloads serialise on the
 * catalog's monitor.
 */
package app.guide2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.base.AppPreferences;
import app.cache.ImageCache;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.download.Download;
import app.language2.Language;
import app.model.PackageValidator;
import app.session.ProjectInfo;
import app.text.TextManager;

import com.meldetec.rutando.tierraDinosaurios.R;

import guide.GuideItem;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The catalog of a server (slot 1): guides, areas, programs, languages and links, their install
 * status against slot 0, and catalog updates (first install, staged update migrated on reload).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogTest {
  /**
   * Tables of a catalog file. The column defaults let each test's INSERT list only the columns it
   * cares about.
   */
  private static final String[] SCHEMA = {
      "CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT)",
      "CREATE TABLE Languages_v2 (id_lang TEXT PRIMARY KEY, code TEXT, descrip TEXT, orden INTEGER, onlyUI BOOL DEFAULT 1, offsetGuia INTEGER DEFAULT 0, defaultArea INTEGER DEFAULT 0, defaultProgram INTEGER DEFAULT 0, iconOn_res INTEGER DEFAULT 0, iconOff_res INTEGER DEFAULT 0)",
      "CREATE TABLE Senda (id_senda INTEGER PRIMARY KEY, id_header INTEGER DEFAULT 0, nombre TEXT, tipo INTEGER DEFAULT 0, id_program INTEGER DEFAULT 0, card TEXT DEFAULT '', openType INTEGER DEFAULT 0, defaultAction TEXT DEFAULT '', paqueteId TEXT DEFAULT '', icon_res INTEGER DEFAULT 0, badge1 INTEGER DEFAULT 0, badge2 INTEGER DEFAULT 0, badge3 INTEGER DEFAULT 0, dataVersion INTEGER DEFAULT 0, hasPreview BOOL DEFAULT 0, status INTEGER DEFAULT 0, orden INTEGER DEFAULT 0)",
      "CREATE TABLE Area (id_area INTEGER PRIMARY KEY, codArea TEXT, nombre TEXT, orden INTEGER)",
      "CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER, PRIMARY KEY (id_area, id_senda))",
      "CREATE TABLE Program (id_program INTEGER PRIMARY KEY, nombre TEXT, orden INTEGER, icon_res INTEGER DEFAULT 0)",
      "CREATE TABLE program_area (id_program INTEGER, id_area INTEGER, orden INTEGER, PRIMARY KEY (id_program, id_area))",
      "CREATE TABLE paquetes (paqueteId TEXT PRIMARY KEY, nombre TEXT)",
      "CREATE TABLE links (id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, titulo TEXT, link TEXT DEFAULT '', icon_res INTEGER DEFAULT 0)",
  };

  private Context context;
  private DatabaseManager manager;
  private Catalog catalog;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Text setup with the language list "es-ES;en"; the catalog language tests below run against
    // this setup.
    TextManager.init(context, R.string.class, "es-ES;en");
    ImageCache.initialize();
    AppPreferences.init(1, context);
    manager = new DatabaseManager(context, "srv");
    catalog = new Catalog(manager);
  }

  /**
   * Builds a catalog database in the cache directory: the schema, then a params row whose
   * timestamp becomes the catalog's data version (7 gives getDataVersion() 7), then the given SQL
   * rows in order.
   */
  private File catalogFile(String name, int timestamp, String... rows) {
    File file = new File(context.getCacheDir(), name);
    // Removes a file left by an earlier run, since the CREATE TABLE statements would fail on
    // existing tables.
    file.delete();
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
    for (String sql : SCHEMA) {
      db.execSQL(sql);
    }
    db.execSQL("INSERT INTO params VALUES ('timestamp', '" + timestamp + "')");
    for (String sql : rows) {
      db.execSQL(sql);
    }
    // Closed before returning, so the catalog gets a finished file it can import and remove.
    db.close();
    return file;
  }

  @Test
  public void loadsTheShippedCatalog() {
    // A new Catalog reports not ready until a first load; reloadIfNeeded(false) returns true when
    // it loads.
    assertFalse(catalog.isReady());
    assertTrue(catalog.reloadIfNeeded(false));
    assertTrue(catalog.isReady());
    assertEquals(1, catalog.getDataVersion());

    assertEquals(1, catalog.getSendaCount());
    Download guide = catalog.getSenda(0);
    assertEquals("Ruta 1", guide.toString());
    // 3 is also the state the unbought guide reaches in the next test once its package is granted.
    assertEquals(3, guide.getState());
    assertEquals("Rutas", guide.getPackageName());
    // Lookup by id returns the same instance as lookup by index, not a copy.
    assertSame(guide, catalog.getSendaById(1));

    // A short code finds the full one: "es" finds "es-ES", and later "mx" finds "es-MX".
    assertEquals("es-ES", catalog.findLanguage("es").getCode());
    assertEquals(1, catalog.getProgramCount());
    assertEquals(Integer.valueOf(1), catalog.getMainProgram().getId());
    assertEquals("Ruta 1", catalog.getLinks("INTRO").get(0).getTitle());

    // the favourites area ('ad-fav') takes the guides the user marks
    catalog.addFavorite(1);
    // Area 2 of the shipped catalog is the favourites area, so adding guide 1 puts that same
    // Download in it and removing it empties the area.
    assertSame(guide, PackageValidator.findById(2).getDownloads().iterator().next());
    catalog.removeFavorite(1);
    assertFalse(PackageValidator.findById(2).getDownloads().iterator().hasNext());
  }

  @Test
  public void loadsEveryPartInItsOrderAndStatus() {
    // The rows are inserted out of their orden values on purpose. The codes and package ids differ
    // in case ('es-mx', 'AD-FAV', 'pack1' against 'PACK1'), and guide 11's name holds a newline,
    // so the asserts below exercise ordering, code normalisation and title handling.
    File file = catalogFile("first.db", 7,
        "INSERT INTO Languages_v2 (id_lang, code, descrip, orden) VALUES ('a', 'es-mx', 'México', 2), ('b', 'es', 'España', 1), ('c', 'fr', 'Français', 3)",
        "INSERT INTO Senda (id_senda, nombre, dataVersion, paqueteId) VALUES (10, 'Norte', 3, ''), (11, 'Sur\nCosta', 3, ''), (12, 'Este', 1, 'pack1')",
        "INSERT INTO paquetes VALUES ('PACK1', 'Paquete')",
        "INSERT INTO Area VALUES (1, 'rutas', 'Rutas', 1), (2, 'AD-FAV', 'Favoritos', 2)",
        "INSERT INTO Area_Senda VALUES (1, 11, 1), (1, 10, 2), (1, 12, 3)",
        "INSERT INTO Program (id_program, nombre, orden) VALUES (5, 'Último', 9), (4, 'Primero', 1), (6, 'Medio', 5)",
        "INSERT INTO program_area VALUES (4, 1, 1), (4, 2, 2)",
        "INSERT INTO links (id_link, groupId, orden, titulo) VALUES (1, 'b', 2, 'B2'), (2, 'a', 1, 'A1'), (3, 'b', 1, 'B1')");
    // slot 0: guide 10 installed at its version, guide 11 at an older one
    DatabaseHandle app = manager.getDatabase(0);
    // Slot 0 holds the installed guides, keyed by id_guia with the installed file name and data
    // version.
    assertTrue(app.open());
    ContentValues values = new ContentValues();
    values.put("id_guia", 10);
    values.put("base", "5.db");
    values.put("dataVersion", 3);
    // The same ContentValues is reused; each put replaces its key, so the second insert is a full
    // row for guide 11.
    app.insert("guias", values);
    values.put("id_guia", 11);
    values.put("base", "6.db");
    values.put("dataVersion", 2);
    app.insert("guias", values);
    app.close();

    // Importing consumes the file, and the reload that follows picks up timestamp 7.
    assertTrue(catalog.importDatabase(file));
    assertFalse(file.exists());
    assertTrue(catalog.reloadIfNeeded(false));
    assertEquals(7, catalog.getDataVersion());

    // languages in order, the unsupported one left out
    List<String> codes = new ArrayList<>();
    for (Language language : catalog.getLanguages()) {
      codes.add(language.getCode());
    }
    // 'es' (orden 1) comes before 'es-mx' (orden 2), each normalised to a region form, while 'fr'
    // is dropped.
    assertEquals("[es-ES, es-MX]", codes.toString());
    assertEquals("México", catalog.findLanguage("mx").getDescription());

    Download norte = catalog.getSendaById(10);
    Download sur = catalog.getSendaById(11);
    // installed, update available, and a guide of a package not bought (until it is)
    assertEquals(4, norte.getState());
    // For an installed guide getCode returns the file name recorded in slot 0.
    assertEquals("5.db", norte.getCode());
    // Guide 11 is installed at version 2 while the catalog has 3, hence state 5 and hasUpdate().
    assertEquals(5, sur.getState());
    assertTrue(sur.hasUpdate());
    // toString turns the newline into a space, while getTitle keeps the raw name.
    assertEquals("Sur Costa", sur.toString());
    assertEquals("Sur\nCosta", sur.getTitle());
    Download este = catalog.getSendaById(12);
    assertEquals(0, este.getState());
    // Granting "pack1" moves guide 12 from 0 to 3.
    catalog.applyInfo(new ProjectInfo(Collections.singleton("pack1")));
    assertEquals(3, este.getState());
    assertNull(catalog.getSendaById(99));
    assertEquals(2, Download.statusOf(10));
    assertEquals(1, Download.statusOf(12));

    // guides of an area follow Area_Senda's order
    List<Integer> ids = new ArrayList<>();
    for (Download download : PackageValidator.findById(1).getDownloads()) {
      ids.add(download.getId());
    }
    // Guide 11 has Area_Senda orden 1 and comes first, although its id is higher than guide 10's.
    assertEquals("[11, 10, 12]", ids.toString());

    // main and secondary programs are the first and last by order
    assertEquals(3, catalog.getProgramCount());
    // Program 4 has orden 1, so it is main; program 5 has orden 9, so it is secondary; program 6
    // (orden 5) is neither.
    assertEquals(Integer.valueOf(4), catalog.getProgramAt(0).getId());
    assertEquals("Primero", catalog.getMainProgram().getName());
    assertEquals("Último", catalog.getSecondaryProgram().getName());
    // Program 4 has two program_area rows, which gives two packages and makes it multi-package.
    assertTrue(catalog.getProgram(4).isMultiPackage());
    assertEquals(2, catalog.getProgram(4).getPackages().size());

    // links grouped by groupId, each in order
    List<GuideItem> b = catalog.getLinks("b");
    // Within group "b", B1 (orden 1) comes before B2 (orden 2), although it was inserted after it.
    assertEquals("B1", b.get(0).getTitle());
    assertEquals("B2", b.get(1).getTitle());
    assertEquals(1, catalog.getLinks("a").size());
  }

  @Test
  public void aStagedUpdateReplacesTheCatalogOnReload() {
    assertTrue(catalog.reloadIfNeeded(false));
    File update = catalogFile("update.db", 9,
        "INSERT INTO Languages_v2 (id_lang, code, descrip, orden) VALUES ('1', 'es', 'Español', 1)",
        "INSERT INTO Senda (id_senda, nombre) VALUES (20, 'Nueva'), (21, 'Otra')",
        "INSERT INTO Area VALUES (1, 'rutas', 'Rutas', 1)",
        "INSERT INTO Program (id_program, nombre, orden) VALUES (1, 'Programa', 1)");

    // Staging moves the file aside for the next reload; the update state becomes 2, and the loaded
    // catalog still has its one shipped guide.
    assertTrue(catalog.prepareImport(update));
    assertEquals(2, catalog.getUpdateState());
    assertTrue(catalog.hasImportDatabase());
    // a second file is refused while one is staged
    assertFalse(catalog.prepareImport(update));
    assertEquals(1, catalog.getSendaCount());

    // The reload migrates the staged file as a whole: version 9, the two new guides, and shipped
    // guide 1 gone.
    catalog.reloadAll();
    assertFalse(catalog.hasImportDatabase());
    assertEquals(9, catalog.getDataVersion());
    assertEquals(2, catalog.getSendaCount());
    assertEquals("Nueva", catalog.getSenda(0).toString());
    assertNull(catalog.getSendaById(1));

    // reloading again keeps one entry per guide
    catalog.reloadAll();
    assertEquals(2, catalog.getSendaCount());
  }

  @Test
  public void aReloadWaitsForTheOneRunning() throws Exception {
    // The test holds the catalog's monitor while reloadAll starts on another thread. It polls the
    // thread's info until that thread reports being blocked on a lock this thread owns, or until
    // the info is null because the thread has ended. A still-alive thread therefore shows
    // reloadAll synchronises on the catalog and waits.
    assertTrue(catalog.reloadIfNeeded(false));
    Thread reload = new Thread(catalog::reloadAll);
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    synchronized (catalog) { // as a reload running on another thread
      reload.start();
      ThreadInfo info;
      while (((info = threads.getThreadInfo(reload.getId())) != null) && (info.getLockOwnerId() != Thread.currentThread().getId())) {
        Thread.sleep(5);
      }
      assertTrue(reload.isAlive());
    }
    reload.join();
    // After the lock is released the reload finishes and leaves the guide count unchanged.
    assertEquals(1, catalog.getSendaCount());
  }

  @Test
  public void aStagedDeltaIsMergedIntoTheCatalog() {
    assertTrue(catalog.reloadIfNeeded(false));
    // updateFullVersion set to false makes the next staged file a delta merged into the catalog
    // rather than a replacement; apply() updates the in-memory preferences at once.
    AppPreferences.getPreferences().edit().putBoolean("updateFullVersion", false).apply();
    File delta = catalogFile("delta.db", 8,
        "INSERT INTO Senda (id_senda, nombre) VALUES (1, 'Ruta 1 nueva'), (2, 'Ruta 2')");

    assertTrue(catalog.prepareImport(delta));
    catalog.reloadAll();
    assertEquals(8, catalog.getDataVersion());
    assertEquals(2, catalog.getSendaCount());
    // Guide 1 is renamed from the delta and guide 2 is added beside it.
    assertEquals("Ruta 1 nueva", catalog.getSendaById(1).toString());
    // the rest of the catalog stays
    assertEquals("es-ES", catalog.findLanguage("ES").getCode());
    assertNotNull(catalog.getLinks("intro"));
    // The merge removes the flag, so a later staged file defaults to a full replacement.
    assertFalse(AppPreferences.getPreferences().contains("updateFullVersion"));
  }
}
