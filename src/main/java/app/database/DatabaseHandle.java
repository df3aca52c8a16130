package app.database;

import app.text.QueryParams;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * Una base de datos SQLite en un fichero. open()/close() cuentan los
 * usos y la conexión se cierra con el último. Las escrituras se confirman al ejecutarse. Las bases
 * con asset se copian desde él la primera vez que se necesita el fichero. Los parámetros clave/valor
 * están en la tabla params.
 */
public class DatabaseHandle {
  private static final String TAG = "DatabaseHandle";

  private final Context context;
  private final File file;
  private final String assetName;

  /**
   * Every method that touches database or openCount holds lock; it is reentrant, so the methods
   * here call one another while holding it.
   */
  private final Object lock = new Object();
  private final Object userLock = new Object();
  private SQLiteDatabase database;
  private int openCount;

  /**
   * @param path      ruta bajo el directorio de datos de la aplicación
   * @param external  la base está en almacenamiento externo (DatabaseManager comprueba el medio)
   * @param assetName asset que inicializa el fichero cuando no existe
   * @param seed      el asset sólo siembra datos que luego llegan del servidor (noticias); la copia
   *                  es la misma
   */
  public DatabaseHandle(Context context, String path, boolean external, String assetName, boolean seed) {
    // The application context when there is one, so a long-lived handle does not hold an activity.
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    this.file = new File(context.getApplicationInfo().dataDir, path);
    this.assetName = assetName;
  }

  /**
   * No context and no asset: a missing file is never copied, only created empty by open().
   */
  public DatabaseHandle(String path, File baseDir, boolean external) {
    this.context = null;
    this.file = new File(baseDir, path);
    this.assetName = null;
  }

  public DatabaseHandle(File file) {
    this.context = null;
    this.file = file;
    this.assetName = null;
  }

  public File getFile() {
    return file;
  }

  /**
   * A lock for callers that make several calls in a row (the tile reader). It is not the lock the
   * handle takes inside, so holding it while another thread closes cannot deadlock.
   */
  public Object getLock() {
    return userLock;
  }

  // ---------------------------------------------------------------- file

  /**
   * Copies the asset when the file is missing. Returns whether the file exists afterwards.
   */
  private boolean prepareFile() {
    // An existing file is used as it is; it is never compared with the asset.
    if (file.exists()) {
      return true;
    }
    if ((assetName == null) || (context == null)) {
      return false;
    }
    try {
      InputStream in = context.getAssets().open(assetName);
      try {
        return copyStream(in, file);
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      Log.e(TAG, "cannot copy asset " + assetName + " to " + file, e);
      return false;
    }
  }

  private static boolean copyStream(InputStream in, File dest) throws IOException {
    File dir = dest.getParentFile();
    if ((dir != null) && !dir.exists() && !dir.mkdirs()) {
      return false;
    }
    // Written to a .part file and renamed, so a copy cut short never leaves a partial database
    // under the real name.
    File temp = new File(dest.getPath() + ".part");
    OutputStream out = new FileOutputStream(temp);
    try {
      byte[] buffer = new byte[16384];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
    }
    finally {
      out.close();
    }
    // The old file goes first because File.renameTo may fail when the destination exists.
    dest.delete();
    // A failed rename leaves the .part file behind and returns false.
    return temp.renameTo(dest);
  }

  private static boolean copyFile(File src, File dest, boolean move) {
    if (!src.exists()) {
      return false;
    }
    // A journal left from the old file would be rolled back onto the new one, so it is removed
    // first.
    new File(dest.getPath() + "-journal").delete();
    if (move) {
      dest.delete();
      File dir = dest.getParentFile();
      if ((dir != null) && !dir.exists()) {
        dir.mkdirs();
      }
      // A rename is tried first because it is cheap; when it fails, as across filesystems, the
      // file is copied instead.
      if (src.renameTo(dest)) {
        return true;
      }
    }
    try {
      InputStream in = new FileInputStream(src);
      try {
        if (!copyStream(in, dest)) {
          return false;
        }
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      Log.e(TAG, "cannot copy " + src + " to " + dest, e);
      return false;
    }
    if (move) {
      // The source is deleted only after a complete copy.
      src.delete();
    }
    return true;
  }

  /**
   * The database file exists (or was just created from its asset).
   */
  public boolean exists() {
    synchronized (lock) {
      return prepareFile();
    }
  }

  /**
   * Closes the connection and deletes the file, so the database is empty (and absent) afterwards.
   */
  public void clear() {
    synchronized (lock) {
      if (database != null) {
        database.close();
        database = null;
      }
      // Handles still held elsewhere lose their count: their later close() calls do nothing.
      openCount = 0;
      // deleteDatabase also removes the journal and the other side files of the database.
      SQLiteDatabase.deleteDatabase(file);
    }
  }

  /**
   * Takes the given file as this database's content (the file is moved) and checks that it opens.
   */
  public boolean openFile(File source) {
    synchronized (lock) {
      clear();
      if (!copyFile(source, file, true)) {
        return false;
      }
      // Opened once to check the file, then closed at once so the count goes back to zero.
      if (!open()) {
        return false;
      }
      close();
      return true;
    }
  }

  // ---------------------------------------------------------------- open / close

  /**
   * Opens the database if needed and says whether it is open; every true answer is balanced by one
   * close().
   */
  public boolean open() {
    synchronized (lock) {
      if (database == null) {
        // With no file and no asset, the folder is made so SQLite can create an empty database
        // there.
        if (!prepareFile()) {
          File dir = file.getParentFile();
          if ((dir != null) && !dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create folder for " + file);
            return false;
          }
        }
        try {
          database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        }
        catch (SQLException e) {
          Log.e(TAG, "cannot open " + file, e);
          return false;
        }
        // A fresh connection starts the count anew.
        openCount = 0;
      }
      // Example: open, open, close leaves a count of 1 and the connection open; a second close
      // shuts it.
      openCount++;
      return true;
    }
  }

  public void close() {
    synchronized (lock) {
      // A close with no open left is ignored and never takes the count below zero.
      if (openCount > 0) {
        openCount--;
        if ((openCount == 0) && (database != null)) {
          database.close();
          database = null;
        }
      }
    }
  }

  /**
   * Writes are committed as they run, so there is nothing left to commit here.
   */
  public void commit() {
  }

  public boolean isWritable() {
    synchronized (lock) {
      // Without a connection the answer is the file's write permission.
      return (database != null) ? !database.isReadOnly() : file.canWrite();
    }
  }

  /**
   * A database that does not open is deleted and created again (from its asset when it has one).
   * Leaves it open like open().
   */
  public boolean canRepair() {
    // Deleting first means the next open copies the asset again, or creates an empty database when
    // there is none.
    clear();
    return open();
  }

  // ---------------------------------------------------------------- queries

  public CursorReader query(String sql) {
    return query(sql, null);
  }

  public CursorReader query(String sql, String[] args) {
    synchronized (lock) {
      Cursor cursor = null;
      // On a closed database or a failed query the reader is given a null cursor; callers open()
      // first.
      if (database == null) {
        Log.e(TAG, "query on closed database " + file + ": " + sql);
      }
      else {
        try {
          cursor = database.rawQuery(sql, args);
        }
        catch (SQLException e) {
          Log.e(TAG, "query failed: " + sql, e);
        }
      }
      return new CursorReader(cursor, this);
    }
  }

  public CursorReader rawQuery(String sql) {
    return query(sql, null);
  }

  public boolean hasTable(String table) {
    return hasAttachedTable(table, "main");
  }

  public boolean hasAttachedTable(String table, String alias) {
    // Names are matched ignoring case, as SQLite does; alias goes into the SQL as it is, so it
    // must be a plain name.
    CursorReader reader = query("SELECT 1 FROM " + alias + ".sqlite_master WHERE type = 'table' AND name = ? COLLATE NOCASE", new String[] {table});
    boolean found = reader.moveToNext();
    reader.close();
    return found;
  }

  // ---------------------------------------------------------------- writes

  public void execSql(String sql) {
    synchronized (lock) {
      if (database == null) {
        Log.e(TAG, "exec on closed database " + file + ": " + sql);
        return;
      }
      // Failures are only logged; the caller gets no result either way.
      try {
        database.execSQL(sql);
      }
      catch (SQLException e) {
        Log.e(TAG, "exec failed: " + sql, e);
      }
    }
  }

  public int update(String table, ContentValues values, String where) {
    return update(table, values, where, null);
  }

  public int update(String table, ContentValues values, String where, String[] args) {
    synchronized (lock) {
      if (database == null) {
        // 0 rows on a closed database, the same as for a failed update.
        return 0;
      }
      try {
        return database.update(table, values, where, args);
      }
      catch (SQLException e) {
        Log.e(TAG, "update failed: " + table, e);
        return 0;
      }
    }
  }

  public int delete(String table, String where, String[] args) {
    synchronized (lock) {
      if (database == null) {
        return 0;
      }
      try {
        return database.delete(table, where, args);
      }
      catch (SQLException e) {
        Log.e(TAG, "delete failed: " + table, e);
        return 0;
      }
    }
  }

  public long insert(String table, ContentValues values) {
    return insert(table, values, SQLiteDatabase.CONFLICT_NONE);
  }

  public long insertIgnore(String table, ContentValues values) {
    return insert(table, values, SQLiteDatabase.CONFLICT_IGNORE);
  }

  private long insert(String table, ContentValues values, int conflict) {
    synchronized (lock) {
      if (database == null) {
        // -1 on a closed database, the same value as for a failed insert.
        return -1;
      }
      try {
        return database.insertWithOnConflict(table, null, values, conflict);
      }
      catch (SQLException e) {
        Log.e(TAG, "insert failed: " + table, e);
        return -1;
      }
    }
  }

  // ---------------------------------------------------------------- params

  /**
   * The key/value table params; empty when the file or the table is missing. Opens the database
   * for the read when the caller has not.
   */
  public QueryParams getParams() {
    QueryParams params = new QueryParams();
    // exists() copies the asset if needed; open() adds one use that close() in finally takes back,
    // so a caller's own open stays counted.
    if (!exists() || !open()) {
      return params;
    }
    try {
      if (hasTable("params")) {
        CursorReader reader = query("SELECT key, value FROM params");
        while (reader.moveToNext()) {
          params.put(reader.getStringAt(0), reader.getStringAt(1));
        }
        reader.close();
      }
    }
    finally {
      close();
    }
    return params;
  }

  public void setMeta(String key, String value) {
    if (!open()) {
      return;
    }
    try {
      // Created on first use; key is the primary key, so REPLACE overwrites an older value.
      execSql("CREATE TABLE IF NOT EXISTS params (key TEXT PRIMARY KEY, value TEXT)");
      ContentValues values = new ContentValues(2);
      values.put("key", key);
      values.put("value", value);
      insert("params", values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    finally {
      close();
    }
  }

  public void updateParams(QueryParams params) {
    for (Map.Entry<String, String> entry : params.entrySet()) {
      // Each entry opens and closes in turn; an open() held around this call keeps one connection
      // throughout.
      setMeta(entry.getKey(), entry.getValue());
    }
  }

  // ---------------------------------------------------------------- attach / merge / copy

  public boolean attach(DatabaseHandle other, String alias) {
    synchronized (lock) {
      if (database == null) {
        return false;
      }
      // Copies other's asset when its file is missing, so ATTACH does not find an empty file.
      other.exists();
      try {
        // The path is a bound parameter; an alias cannot be bound, so it goes into the SQL text.
        database.execSQL("ATTACH DATABASE ? AS " + alias, new Object[] {other.file.getPath()});
        return true;
      }
      catch (SQLException e) {
        Log.e(TAG, "cannot attach " + other.file, e);
        return false;
      }
    }
  }

  public void detach(String alias) {
    execSql("DETACH DATABASE " + alias);
  }

  private ArrayList<String> columns(String alias, String table) {
    ArrayList<String> names = new ArrayList<>();
    // The table name is quoted so names with spaces or keywords work.
    CursorReader reader = query("PRAGMA " + alias + ".table_info(\"" + table + "\")");
    while (reader.moveToNext()) {
      names.add(reader.getString("name"));
    }
    reader.close();
    return names;
  }

  /**
   * Merges every table of source into this database: missing tables are created, rows are added
   * and rows with the same key are replaced (kept with keepExisting). The names of the tables that
   * got rows go into changedTables. With deleteSource the source file is removed afterwards.
   */
  public boolean merge(DatabaseHandle source, boolean deleteSource, Object listener, HashSet<Object> changedTables, boolean keepExisting, boolean unused) {
    if (!source.exists() || !open()) {
      return false;
    }
    boolean ok = false;
    try {
      // Held for the whole merge, so no other thread runs SQL between ATTACH and DETACH.
      synchronized (lock) {
        if (!attach(source, "mergeSrc")) {
          return false;
        }
        try {
          ArrayList<String[]> tables = new ArrayList<>();
          // The table list is read before the transaction; SQLite's own tables are skipped.
          CursorReader reader = query("SELECT name, sql FROM mergeSrc.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'");
          while (reader.moveToNext()) {
            tables.add(new String[] {reader.getStringAt(0), reader.getStringAt(1)});
          }
          reader.close();

          // One transaction: a failing table rolls back every table merged before it, and ok stays
          // false.
          database.beginTransaction();
          try {
            for (String[] table : tables) {
              // A new table takes the source's CREATE statement as it is.
              if (!hasTable(table[0])) {
                database.execSQL(table[1]);
              }
              ArrayList<String> cols = columns("mergeSrc", table[0]);
              // Only the columns both tables share are copied: source (a, b, c) into main (a, c,
              // d) copies a and c, and d takes its default.
              cols.retainAll(columns("main", table[0]));
              if (cols.isEmpty()) {
                continue;
              }
              StringBuilder list = new StringBuilder();
              for (String col : cols) {
                list.append((list.length() > 0) ? ", \"" : "\"").append(col).append('"');
              }
              // OR IGNORE keeps the row already in main on a key clash; OR REPLACE deletes it and
              // writes the source's row.
              database.execSQL("INSERT OR " + (keepExisting ? "IGNORE" : "REPLACE") + " INTO main.\"" + table[0] + "\" (" + list + ") SELECT " + list + " FROM mergeSrc.\"" + table[0] + "\"");
              CursorReader changes = query("SELECT changes()");
              // changes() counts the rows this INSERT wrote; a table goes into changedTables only
              // when it got at least one.
              if (changes.moveToNext() && (changes.getIntAt(0) > 0) && (changedTables != null)) {
                changedTables.add(table[0]);
              }
              changes.close();
            }
            database.setTransactionSuccessful();
            ok = true;
          }
          catch (SQLException e) {
            Log.e(TAG, "merge of " + source.file + " failed", e);
          }
          finally {
            database.endTransaction();
          }
        }
        finally {
          // Detached even after a failure, and only after endTransaction has closed the
          // transaction, so the alias is free for the next merge.
          detach("mergeSrc");
        }
      }
    }
    finally {
      close();
    }
    if (ok && deleteSource) {
      // The source file is deleted only after a successful merge.
      source.clear();
    }
    return ok;
  }

  /**
   * Merges this database into target (target.merge(this, ...)).
   */
  public boolean mergeInto(DatabaseHandle target, boolean deleteSource, Object listener, HashSet<Object> changedTables, boolean keepExisting, boolean unused) {
    return target.merge(this, deleteSource, listener, changedTables, keepExisting, unused);
  }

  /**
   * Replaces target's file with a copy of source's; with deleteSource the source file is removed.
   */
  public static boolean copy(DatabaseHandle target, DatabaseHandle source, boolean deleteSource, Object listener) {
    if (!source.exists()) {
      return false;
    }
    synchronized (source.lock) {
      // Source's connection is closed so its file is complete on disk before the copy; anyone
      // still holding source loses their count.
      if (source.database != null) {
        source.database.close();
        source.database = null;
        source.openCount = 0;
      }
    }
    target.clear();
    // With deleteSource the file is moved, by rename when possible.
    return copyFile(source.file, target.file, deleteSource);
  }

  /**
   * Replaces the database's file with the given file (moved with deleteSource) and checks it opens.
   */
  public static boolean importFile(File file, DatabaseHandle database, boolean deleteSource, Object listener) {
    database.clear();
    if (!copyFile(file, database.file, deleteSource)) {
      return false;
    }
    if (!database.open()) {
      return false;
    }
    database.close();
    return true;
  }

  /**
   * Puts the file src at dest (moved with deleteSource) and returns the database there, or null.
   */
  public static DatabaseHandle openFile(File src, File dest, boolean deleteSource, Object listener) {
    DatabaseHandle database = new DatabaseHandle(dest);
    // Null when the file could not be put in place or does not open.
    return importFile(src, database, deleteSource, listener) ? database : null;
  }

  // ---------------------------------------------------------------- parcel

  /**
   * Hands a database (by its file) to another activity.
   */
  public static class ImageSourceParcel implements Parcelable {
    private final DatabaseHandle source;

    public ImageSourceParcel(DatabaseHandle source) {
      this.source = source;
    }

    public DatabaseHandle getSource() {
      return source;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Only the path crosses; the receiver gets a new handle on the same file, with its own
      // connection and count and no asset.
      dest.writeString((source != null) ? source.file.getPath() : null);
    }

    public static final Creator<ImageSourceParcel> CREATOR = new Creator<ImageSourceParcel>() {
      @Override
      public ImageSourceParcel createFromParcel(Parcel in) {
        String path = in.readString();
        // A null path gives a parcel with no source.
        return new ImageSourceParcel((path != null) ? new DatabaseHandle(new File(path)) : null);
      }

      @Override
      public ImageSourceParcel[] newArray(int size) {
        return new ImageSourceParcel[size];
      }
    };
  }
}
