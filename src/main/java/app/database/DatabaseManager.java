package app.database;

import app.text.TextManager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;

/**
 * Gestión de ficheros de bases de datos.
 */
public class DatabaseManager {
  /**
   * Fixed databases for types 0 to 6, built once in the constructor.
   */
  private final DatabaseHandle[] databases;

  /**
   * Shared per-project databases: entry 0 holds type 7 and entry 1 holds type 8, keyed by project
   * id.
   */
  private final SparseArray<DatabaseHandle> openDatabases[];
  private final SparseIntArray refCounts[];

  private final File internalDir;
  private final File externalDir;

  public DatabaseManager(Context context, String baseDir) {
    String subDir;

    if (TextManager.isEmpty(baseDir)) {
      this.internalDir = new File(context.getApplicationInfo().dataDir);

      subDir = "";
      externalDir = context.getExternalFilesDir(null);
    }
    else {
      subDir = baseDir + "/";
      this.internalDir = new File(context.getApplicationInfo().dataDir, baseDir);

      externalDir = new File(context.getExternalFilesDir(null), baseDir);
    }

    // The array size fixes the valid range of getDatabase at 0 to 6.
    databases = new DatabaseHandle[7];

    // tipos 7 (guía) y 8 (mapa)
    openDatabases = new SparseArray[2];
    for (int i = 0; i < openDatabases.length; i++) {
      openDatabases[i] = new SparseArray<>();
    }

    refCounts = new SparseIntArray[2];
    for (int i = 0; i < refCounts.length; i++) {
      refCounts[i] = new SparseIntArray();
    }

    // datos de la aplicación
    databases[0] = new DatabaseHandle(context, subDir + "/data/datosAplicacion.db",  false, "datosAplicacion.db", false);
    // datos de proyectos
    databases[1] = new DatabaseHandle(context, subDir + "/data/datosProyectos.db", false, "datosProyectos.db", false);
    // actualización de datos de proyectos
    databases[2] = new DatabaseHandle("/data/updateDatosProyectos.db", internalDir, false);

    // log de la aplicación
    databases[3] = new DatabaseHandle("/data/datosLog.db", internalDir, false);

    // Actualidad, inicializada desde initDatosActualidad.db
    databases[4] = new DatabaseHandle(context, subDir + "/data/datosActualidad.db",  false, "initDatosActualidad.db", true);

    // Actualidad en almacenamiento externo
    databases[5] = new DatabaseHandle("/data/datosActualidad.db", externalDir, true);
   // actualización de actualidad
    databases[6] = new DatabaseHandle("/data/updateDatosActualidad.db", externalDir, true);
  }

  /**
   * Obtiene un DatabaseHandle a la base de datos de guia con identificador del proyecto.
   *
   * @param type 7 para bases de datos del módulo de guía y 8 para bases de datos de mapa
   * @param projectId Identificador del proyecto que es propietario de la base de datos
   * @param path Ruta de la base de datos
   */
  public DatabaseHandle acquire(int type, int projectId, String path) {
    // Only types 7 and 8 are reference counted; pos maps them to 0 and 1.
    if (type >= 9 || type < 7) {
      Log.e(getClass().getSimpleName(), "Try to add new database to collection with invalid type: " + type);
      return null;
    }

    int pos = type - 7;

    // Counts and open handles change together under one lock so acquire and release cannot
    // interleave.
    synchronized (openDatabases) {
      int refCount = refCounts[pos].get(projectId, 0);
      refCounts[pos].append(projectId, refCount + 1);

      // Later callers share the first handle; the path argument is ignored once a handle exists.
      if (refCount > 0) {
        return openDatabases[pos].get(projectId);
      }

      // Without a path the name comes from buildDatabaseName, for example type 8 and project 3
      // give "/.map/datosCarto3.db".
      String databaseName = (path == null) ? buildDatabaseName(type, projectId) : path;

      DatabaseHandle database = new DatabaseHandle(databaseName, externalDir, true);
      openDatabases[pos].append(projectId, database);

      return database;
    }
  }

  /**
   * Devuelve un valor que indica si la base de datos de almacenamiento está disponible.
   *
   * @param databaseType Tipo de base de datos.
   * @return <c>true</c> si la base de datos está disponible.
   */
  public boolean isAvailable(int databaseType) {
    // los tipos menores que 5 están en almacenamiento interno
    return databaseType < 5 || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Obtiene el descriptor de la base de datos indicada.
   *
   * @param type Tipo de base de datos
   */
  public DatabaseHandle getDatabase(int type) {
    if (type >= 7 || type < 0) {
      Log.e(getClass().getSimpleName(), "Try to get a database with invalid type: " + type);
      return null;
    }

    return databases[type];
  }

  /**
   * Busca una base de datos abierta previamente.
   *
   * @param type      Tipo de bases de datos.
   * @param projectId Identificador del proyecto
   * @return Base de datos abierta o null si no está abierta.
   */
  public DatabaseHandle peekDatabase(int type, int projectId) {
    // Types outside 7 and 8 fall back to the fixed databases, so 0 to 6 return their handle and
    // others null.
    if (type >= 9 || type < 7) {
      return getDatabase(type);
    }

    synchronized (openDatabases) {
      return openDatabases[type - 7].get(projectId);
    }
  }

  /**
   * Gets project database name from projectId.
   */
  public String buildDatabaseName(int type, int projectId) {
    switch (type) {
      case 7:
        return "/.guide/" + projectId;

      case 8:
        // Project 0 maps to "/.map/datosCarto.db" without a number.
        return "/.map/datosCarto" + ((projectId == 0) ? "" : projectId) + ".db";

      default:
        return "/.guide/" + projectId;
    }
  }

  /**
   * Creates the directory for the given database type to store data.
   * If directory could not be created, media is not mounted or there is not enough free space returns null.
   */
  public File ensureDirectory(int type, int requiredSpace) {
    if (type < 0 || type >= 9) {
      return null;
    }

    final File directory;
    // Types below 5 live in internal storage and skip the media check; types 5 and 6 use
    // externalDir/data.
    if (type < 5) {
      directory = new File(internalDir, "/data");
    }
    else {
      switch (type) {
        case 7:
          directory = new File(externalDir, "/.guide");
          break;

        case 8:
          directory = new File(externalDir, "/.map");
          break;

        default:
          directory = new File(externalDir, "/data");
          break;
      }

      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
        Log.e("JGDatabaseManager", "error media is not mounted " + directory.getAbsolutePath());
        return null;
      }
    }

    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        Log.e("JGDatabaseManager", "error creating project data folder " + directory.getAbsolutePath());
        return null;
      }
    }

    // Free space is checked after creating the directory, since the size is read from the
    // directory itself.
    if (directory.getFreeSpace() < requiredSpace) {
      Log.e("JGDatabaseManager", "insufficient space for project data download: " + requiredSpace + " required, " + directory.getFreeSpace() + " available");
      return null;
    }

    return directory;
  }

  public String buildPath(int type, String fileName) {
    switch (type) {
      case 7:
        return "/.guide/" + fileName;

      case 8:
        return "/.map/" + fileName;

      default:
        return "/.guide/" + fileName;
    }
  }

  public DatabaseHandle createDatabase(int type, String databasePath) {
    if (type < 0 || type >= 9) {
      return null;
    }

    if (type < 5) {
      return new DatabaseHandle(databasePath, internalDir, false);
    }

    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Log.e("JGDatabaseManager", "error media is not mounted ");
      return null;
    }

    return new DatabaseHandle(databasePath, externalDir, true);
  }

  /**
   * Decrements the usage counter of the database and removes it from the collection if no one else is using it.
   * @param type Database type.
   * @param projectId Database identifier.
   */
  public void release(int type, int projectId) {
    // Must be called once per acquire with the same type and project id; extra calls are ignored
    // once the count is zero.
    if (type >= 9 || type < 7) {
      Log.e(getClass().getSimpleName(), "Try to delete database to collection with invalid type: " + type);
      return;
    }

    int pos = type - 7;

    synchronized (openDatabases) {
      int refCount = refCounts[pos].get(projectId, 0);

      if (refCount <= 0) {
        return;
      }

      refCounts[pos].append(projectId, refCount - 1);

      // The last release drops both the handle and its count, so the next acquire creates a new
      // handle.
      if (refCount < 2) {
        openDatabases[pos].delete(projectId);
        refCounts[pos].delete(projectId);
      }
    }
  }
}
