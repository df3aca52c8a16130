package app.model;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;

import icons.BitmapIcon;
import icons.IconLoader;

import java.util.ArrayList;
import java.util.List;

import loading.Releasable;

/**
 * A program of the catalog (table Program) with its areas (program_area). Level 0 is the row, held
 * by the catalog; level 1 its icon, taken with loadContent()/lock(2) and given back with release()
 * or unlock(2). The main and secondary programs are the first and the last by orden; pinned ones
 * stay cached while released.
 */
public class Poi extends Releasable<Integer> {
  private static final SparseArray<Poi> cache = new SparseArray<>();

  /**
   * The catalog has sub-programs (table subProgram): only top programs are listed then.
   */
  public static boolean hasSubPrograms;

  private String name = "";
  private int order;
  private int[] areaIds = new int[0];
  private IconLoader icon;
  /**
   * Volatile, so unloadLevel sees a pin set from another thread.
   */
  private volatile boolean pinned;

  public Poi(Integer id, DatabaseManager manager) {
    super(id, manager);
  }

  /**
   * The program query: 0 all programs in order, -2 the main (first) one, -3 the secondary (last)
   * one, any other value that program.
   */
  public static String buildQuery(int id) {
    // areas holds the program's area ids joined with ';', taken from program_area after ordering
    // by orden.
    String query = "SELECT Program.*, (SELECT group_concat(id_area, ';') FROM (SELECT id_area FROM program_area WHERE program_area.id_program = Program.id_program ORDER BY orden)) AS areas FROM Program";
    // "WHERE 1" lets every case append to a WHERE clause. With sub-programs present, they are left
    // out of the listing queries.
    String where = hasSubPrograms ? " WHERE id_program NOT IN (SELECT id_subprogram FROM subProgram)" : " WHERE 1";
    switch (id) {
      case 0:
        return query + where + " ORDER BY orden";
      case -2:
        return query + where + " ORDER BY orden LIMIT 1";
      case -3:
        return query + where + " ORDER BY orden DESC LIMIT 1";
      default:
        // Lookup by id skips the sub-program filter, so a sub-program can still be read by its id.
        return query + " WHERE id_program = " + id;
    }
  }

  public static Poi fromCursor(Integer id, DatabaseManager manager, CursorReader rs) {
    Poi program = new Poi(id, manager);
    program.bindFromCursor(rs, 1);
    // Cached under the id asked for. load(-2, …) and load(-3, …) therefore cache the main and
    // secondary program under -2 and -3.
    synchronized (cache) {
      cache.put(id.intValue(), program);
    }
    return program;
  }

  public static void clearPrograms(boolean all) {
    synchronized (cache) {
      cache.clear();
    }
  }

  /**
   * The cached program, taken for the caller; null when it is not cached.
   */
  public static Poi getCached(int id) {
    Poi program;
    synchronized (cache) {
      program = cache.get(id);
    }
    if (program != null) {
      // Mask 1 takes only level 0 (the row); the icon is not loaded. The caller gives it back with
      // release().
      program.load(1, null);
    }
    return program;
  }

  /**
   * Reads the program from db (open) and takes it for the caller; null when absent.
   */
  public static Poi load(int id, DatabaseManager manager, DatabaseHandle db) {
    CursorReader rs = db.query(buildQuery(id));
    // With no row nothing is cached and null is returned. The cursor is closed in both cases.
    Poi program = rs.moveToNext() ? fromCursor(Integer.valueOf(id), manager, rs) : null;
    rs.close();
    return program;
  }

  /**
   * The program is in the catalog.
   */
  public static boolean isValid(int programId) {
    synchronized (cache) {
      return cache.get(programId) != null;
    }
  }

  @Override
  public void bindFromCursor(CursorReader rs, int flags) {
    if (((flags & 1) != 0) && acquireLevel(0)) {
      name = rs.getString("nombre");
      order = rs.getInt("orden");
      // Empty pieces are skipped. For example, "4;;9" gives area ids 4 and 9.
      String[] ids = rs.getString("areas").split(";");
      ArrayList<Integer> list = new ArrayList<>();
      for (String id : ids) {
        if (id.trim().length() > 0) {
          list.add(Integer.valueOf(id.trim()));
        }
      }
      areaIds = new int[list.size()];
      for (int i = 0; i < areaIds.length; i++) {
        areaIds[i] = list.get(i);
      }
      // The icon is only created here; its image is read when level 1 is taken, in readLevel.
      icon = IconLoader.fromResource(rs.getLong("icon_res"), 0, 0, manager, true);
    }
  }

  @Override
  protected void readLevel(DatabaseHandle db, int level) {
    if ((level == 1) && (icon != null)) {
      icon.load(db);
    }
  }

  @Override
  protected void unloadLevel(int level) {
    if ((level == 1) && (icon != null)) {
      icon.unload();
    }
    else if ((level == 0) && !pinned) {
      synchronized (cache) {
        // The identity check keeps a newer program cached under the same id from being removed.
        if (cache.get(key) == this) {
          cache.remove(key);
        }
      }
    }
  }

  @Override
  public int trimImages() {
    return trimIcon(icon);
  }

  @Override
  public int getLevelMask() {
    return 3;
  }

  public Integer getId() {
    return key;
  }

  public String getName() {
    return name;
  }

  public int getOrder() {
    return order;
  }

  public Drawable getIcon() {
    // Null when there is no icon or when the icon is not a bitmap one.
    return (icon instanceof BitmapIcon) ? ((BitmapIcon) icon).getBitmapDrawable() : null;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  /**
   * Takes the program with its icon for the caller (release() gives it back).
   */
  public void loadContent() {
    load(3, null);
  }

  public boolean isMultiPackage() {
    // Counts every area listed for the program, including ones getPackages skips because they are
    // not in the catalog.
    return areaIds.length > 1;
  }

  /**
   * The program's areas that are in the catalog, in order.
   */
  public List<PackageValidator> getPackages() {
    ArrayList<PackageValidator> packages = new ArrayList<>(areaIds.length);
    for (int id : areaIds) {
      PackageValidator area = PackageValidator.findById(id);
      if (area != null) {
        packages.add(area);
      }
    }
    return packages;
  }
}
