package app.model;

import android.util.SparseArray;

import app.database.CursorReader;
import app.database.DatabaseManager;
import app.download.Download;

import java.util.ArrayList;

import loading.Releasable;

/**
 * An area of the catalog (table Area) with its guides in order; the area with codArea 'ad-fav'
 * holds the user's favourites. Level 0 is the row, held by the catalog; level 1 a lock taken while
 * its guides are looked at.
 */
public class PackageValidator extends Releasable<Integer> {
  /**
   * Shared by all areas and keyed by area id. A later create with the same id replaces the earlier
   * area.
   */
  private static final SparseArray<PackageValidator> cache = new SparseArray<>();

  private String name = "";
  private String code = "";
  private final ArrayList<Integer> guideIds = new ArrayList<>();

  public PackageValidator(Integer id, DatabaseManager manager) {
    super(id, manager);
  }

  /**
   * An area read from an Area row with its guides column (';'-joined ids); the catalog holds it.
   */
  public static PackageValidator create(Integer id, DatabaseManager manager, CursorReader rs) {
    PackageValidator area = new PackageValidator(id, manager);
    // Flag 1 selects the row fields: name, code and guides.
    area.bindFromCursor(rs, 1);
    synchronized (cache) {
      cache.put(id.intValue(), area);
    }
    return area;
  }

  public static PackageValidator findById(int id) {
    synchronized (cache) {
      return cache.get(id);
    }
  }

  public static void clearAreas(boolean all) {
    synchronized (cache) {
      cache.clear();
    }
  }

  /**
   * The package (area) is in the catalog.
   */
  public static boolean isValid(int packageId) {
    return findById(packageId) != null;
  }

  @Override
  public void bindFromCursor(CursorReader rs, int flags) {
    // The row is read only when level 0 is granted; otherwise the current fields stay.
    if (((flags & 1) != 0) && acquireLevel(0)) {
      name = rs.getString("nombre");
      code = rs.getString("codArea");
      synchronized (guideIds) {
        guideIds.clear();
        // Empty pieces are skipped, so "3;7;;12;" gives 3, 7, 12. A piece that is not a number
        // throws NumberFormatException.
        for (String id : rs.getString("guides").split(";")) {
          if (id.trim().length() > 0) {
            guideIds.add(Integer.valueOf(id.trim()));
          }
        }
      }
    }
  }

  @Override
  public int getLevelMask() {
    // Bits 0 and 1: the row level and the lock level.
    return 3;
  }

  public Integer getId() {
    return key;
  }

  public String getName() {
    return name;
  }

  public String getCode() {
    return code;
  }

  /**
   * The area's guides that are in the catalog, in order.
   */
  public Iterable<Download> getDownloads() {
    // The copy is built under the lock, so callers iterate without holding it. Guides that
    // Download.peek does not find are left out.
    ArrayList<Download> downloads = new ArrayList<>();
    synchronized (guideIds) {
      for (Integer id : guideIds) {
        Download download = Download.peek(id.intValue());
        if (download != null) {
          downloads.add(download);
        }
      }
    }
    return downloads;
  }

  public int[] getGuideIds() {
    synchronized (guideIds) {
      int[] ids = new int[guideIds.size()];
      for (int i = 0; i < ids.length; i++) {
        ids[i] = guideIds.get(i);
      }
      return ids;
    }
  }

  /**
   * Adds the guide at the end (once).
   */
  public void add(int guideId) {
    synchronized (guideIds) {
      // The int is boxed, so contains compares by value.
      if (!guideIds.contains(guideId)) {
        guideIds.add(guideId);
      }
    }
    // Listeners are notified after the lock is released, so they never run inside it.
    notifyDataChanged(1);
  }

  public void remove(int guideId, Object listener) {
    synchronized (guideIds) {
      // Integer.valueOf is needed: remove(int) would remove by index, not by id.
      guideIds.remove(Integer.valueOf(guideId));
    }
    notifyDataChanged(1);
  }

  /**
   * The guides become the given ids, in that order.
   */
  public void setOrder(int[] ids, Object listener) {
    synchronized (guideIds) {
      guideIds.clear();
      // Null ids leave the area with no guides.
      if (ids != null) {
        for (int id : ids) {
          guideIds.add(id);
        }
      }
    }
    notifyDataChanged(1);
  }
}
