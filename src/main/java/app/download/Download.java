package app.download;

import android.content.ContentValues;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.data.DataChangeListener;
import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.model.PackageItem;
import app.model.PackageValidator;
import app.network.ServerManager;
import app.session.NewsInfo;

import icons.BitmapIcon;
import icons.IconLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import loading.Releasable;

/**
 * Una guía (senda) del catálogo con su estado de descarga. Level 0 is the Senda row (held by the
 * catalog while the guide is listed), level 1 its thumbnail. The catalog's getters take the row
 * (by id) or the row and the thumbnail (by position) for the receiver, who gives them back with
 * release().
 * <p>
 * States (getState): 0 buy, 2 buy with preview, 3 downloadable, 4 installed, 5 update available,
 * 6 queued, 7 downloading, 8 busy (being removed).
 */
public class Download extends Releasable<Integer> {
  private static final SparseArray<Download> cache = new SparseArray<>();
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private final CopyOnWriteArrayList<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

  private String title = "";
  private int type;
  private int programId;
  private String cardId = "";
  private int openType;
  private String defaultAction = "";
  private int status;
  private boolean hasPreview;
  private int dataVersion;
  private String packageId = "";
  private int[] areaIds = new int[0];
  private int[] badges = new int[3];
  private IconLoader thumbnail;

  private volatile DownloadItem item;
  private volatile boolean favourite;
  private volatile boolean busy;
  private volatile boolean packageLocked;
  private volatile boolean news;

  public Download(Integer id, DatabaseManager manager) {
    super(id, manager);
  }

  // ---------------------------------------------------------------- row

  @Override
  public void bindFromCursor(CursorReader rs, int flags) {
    // The row is read only when flag bit 0 is set and level 0 is acquired here.
    if (((flags & 1) != 0) && acquireLevel(0)) {
      readRow(rs);
    }
  }

  private void readRow(CursorReader rs) {
    title = rs.getString("nombre");
    type = rs.getInt("tipo");
    programId = rs.getInt("id_program");
    cardId = rs.getString("card");
    openType = rs.getInt("openType");
    defaultAction = rs.getString("defaultAction");
    status = rs.getInt("status");
    hasPreview = rs.getBoolean("hasPreview");
    dataVersion = rs.getInt("dataVersion");
    packageId = rs.getString("paqueteId");
    areaIds = parseIds(rs.getString("areas"));
    badges = new int[] {rs.getInt("badge1"), rs.getInt("badge2"), rs.getInt("badge3")};
    // The thumbnail is only described here; its image is read with level 1.
    thumbnail = IconLoader.fromResource(rs.getLong("icon_res"), 0, 0, manager, true);
  }

  private static int[] parseIds(String list) {
    // An empty list gives no ids; "3; 12" gives {3, 12}; a non-number part throws.
    if (list.length() == 0) {
      return new int[0];
    }
    String[] parts = list.split(";");
    int[] ids = new int[parts.length];
    for (int i = 0; i < parts.length; i++) {
      ids[i] = Integer.parseInt(parts[i].trim());
    }
    return ids;
  }

  @Override
  protected void readLevel(DatabaseHandle db, int level) {
    if (level == 0) {
      // key is an Integer, so only digits go into the SQL.
      CursorReader rs = db.query("SELECT * FROM Senda WHERE id_senda = " + key);
      if (rs.moveToNext()) {
        readRow(rs);
      }
      rs.close();
    }
    else if ((level == 1) && (thumbnail != null)) {
      thumbnail.load(db);
    }
  }

  @Override
  protected void unloadLevel(int level) {
    if (level == 1) {
      if (thumbnail != null) {
        thumbnail.unload();
      }
    }
    else if (level == 0) {
      synchronized (cache) {
        // Removed only when this instance is the cached one, so a newer instance for the same id
        // stays.
        if (cache.get(key) == this) {
          cache.remove(key);
        }
      }
    }
  }

  @Override
  public int trimImages() {
    return trimIcon(thumbnail);
  }

  @Override
  public int getLevelMask() {
    // Two levels: bit 0 the row, bit 1 the thumbnail.
    return 3;
  }

  @Override
  public int getResourceType() {
    return 1;
  }

  @Override
  protected void onImageRequested(DataChangeListener listener) {
    requestImage(thumbnail, listener);
  }

  /**
   * Takes the row and the thumbnail for the caller, who gives them back with release().
   */
  public void loadDetails() {
    // Mask 3 takes both levels.
    load(3, null);
  }

  public void close() {
    release();
  }

  // ---------------------------------------------------------------- identity

  public Integer getId() {
    return key;
  }

  public int getGuideId() {
    return key.intValue();
  }

  public int getType() {
    return type;
  }

  public int getProgramId() {
    return programId;
  }

  public String getCardId() {
    return cardId;
  }

  public int getOpenType() {
    return openType;
  }

  public boolean hasDefaultAction() {
    return defaultAction.length() > 0;
  }

  public String getDefaultAction() {
    return defaultAction;
  }

  public int getDataVersion() {
    return dataVersion;
  }

  public int[] getAreaIds() {
    return areaIds;
  }

  /**
   * The title, which may hold several lines.
   */
  public String getTitle() {
    return title;
  }

  @Override
  public String toString() {
    return title.replace('\n', ' ');
  }

  public String getName() {
    return toString();
  }

  /**
   * The name of the guide's first area.
   */
  public String getPackageName() {
    PackageValidator area = (areaIds.length > 0) ? PackageValidator.findById(areaIds[0]) : null;
    return (area != null) ? area.getName() : "";
  }

  public Drawable getThumbnail() {
    return (thumbnail instanceof BitmapIcon) ? ((BitmapIcon) thumbnail).getBitmapDrawable() : null;
  }

  public int getPrimaryBadgeCount() {
    return badges[0];
  }

  public int getSecondaryBadgeCount() {
    return badges[1];
  }

  public int getTertiaryBadgeCount() {
    return badges[2];
  }

  /**
   * File name of the installed guide database (guias.base), empty when it is not installed.
   */
  public String getCode() {
    String code = "";
    DatabaseHandle db = manager.getDatabase(0);
    if ((db != null) && db.exists() && db.open()) {
      CursorReader rs = db.query("SELECT base FROM guias WHERE id_guia = " + key);
      if (rs.moveToNext()) {
        code = rs.getStringAt(0);
      }
      rs.close();
      db.close();
    }
    return code;
  }

  // ---------------------------------------------------------------- state

  public int getState() {
    // The volatile job is read once, so the checks below see one value. Order matters: removal
    // beats a job, a job beats installed, and installed beats the package lock.
    DownloadItem current = item;
    if (busy) {
      return 8;
    }
    if (current != null) {
      // A job with a status above 0 is running (7); otherwise it is queued (6).
      return (current.getStatus() > 0) ? 7 : 6;
    }
    if ((status == 4) || (status == 5)) {
      return status;
    }
    if (packageLocked) {
      return hasPreview ? 2 : 0;
    }
    return 3;
  }

  public boolean isInstalled() {
    return (status == 4) || (status == 5);
  }

  public boolean hasUpdate() {
    return status == 5;
  }

  public boolean isUpdating() {
    return (item != null) && isInstalled();
  }

  public boolean isDeletable() {
    return isInstalled() && (item == null) && !busy;
  }

  /**
   * Not being removed.
   */
  /**
   * The guide belongs to that server's catalog.
   */
  public boolean matches(ServerManager server) {
    return server.getDatabaseManager() == manager;
  }

  public boolean isActive() {
    return !busy;
  }

  /**
   * The guide has news for the user.
   */
  public boolean hasNews() {
    return news;
  }

  public boolean isFavourite() {
    return favourite;
  }

  public void setFavorite(boolean favourite) {
    this.favourite = favourite;
  }

  /**
   * Percentage done of the running download, 0 without one.
   */
  public int getProgress() {
    DownloadItem current = item;
    if ((current == null) || (current.getTotal() <= 0)) {
      return 0;
    }
    // 100L keeps the product in long arithmetic; done 50 of 200 gives 25.
    return (int) (current.getProgress() * 100L / current.getTotal());
  }

  public DownloadItem getItem() {
    return item;
  }

  /**
   * Attaches the download job (null when it ends) and shows the new state.
   */
  public void setItem(DownloadItem item) {
    this.item = item;
    refresh();
  }

  /**
   * The guide is being removed from the device: busy until markRemoved.
   */
  public void markRemoving() {
    busy = true;
    refresh();
  }

  public void markRemoved() {
    // Only the catalog row is updated here; no state change is posted.
    status = hasPreview ? 1 : 0;
    busy = false;
    saveStatus();
  }

  /**
   * The catalog's row keeps the status too, for when the catalog is read again without
   * recomputing it (a language change).
   */
  private void saveStatus() {
    DatabaseHandle db = manager.getDatabase(1);
    // If slot 1 cannot be opened, the status changes only in memory.
    if ((db != null) && db.open()) {
      ContentValues values = new ContentValues(1);
      values.put("status", status);
      db.update("Senda", values, "id_senda = ?", new String[] {String.valueOf(key)});
      db.close();
    }
  }

  /**
   * The download finished and the guide is installed.
   */
  public void complete() {
    status = 4;
    // The job is cleared before refresh() so the posted state is 4, not 7.
    item = null;
    saveStatus();
    refresh();
  }

  // ---------------------------------------------------------------- callbacks

  public void setListener(DownloadCallback callback) {
    // Replaces every callback added before.
    callbacks.clear();
    if (callback != null) {
      callbacks.add(callback);
    }
  }

  public void addCallback(DownloadCallback callback) {
    if (!callbacks.contains(callback)) {
      callbacks.add(callback);
    }
  }

  public void removeCallback(DownloadCallback callback) {
    callbacks.remove(callback);
  }

  /**
   * Tells the callbacks (on the main thread) the current state.
   */
  public void refresh() {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // The state is read when the post runs, so callbacks see the latest state, not the one at
        // the call.
        int state = getState();
        for (DownloadCallback callback : callbacks) {
          callback.onStateChanged(Download.this, state, 0);
        }
      }
    });
  }

  public void notifyStatusChanged(final DownloadItem item, final int status) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        // The copy-on-write list lets a callback remove itself while being called.
        for (DownloadCallback callback : callbacks) {
          callback.onStatusChanged(Download.this, item, status);
        }
      }
    });
  }

  public void notifyProgress(final DownloadItem item, final int done, final int total) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (DownloadCallback callback : callbacks) {
          callback.onProgress(Download.this, item, done, total);
        }
      }
    });
  }

  public void notifyQueuePosition(final DownloadItem item, final int position) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (DownloadCallback callback : callbacks) {
          callback.onQueuePositionChanged(Download.this, item, position);
        }
      }
    });
  }

  // ---------------------------------------------------------------- cache

  /**
   * A guide read from a Senda row (with its areas column); the catalog holds its row.
   */
  public static Download createFromCursor(Integer id, DatabaseManager manager, CursorReader rs) {
    Download download = new Download(id, manager);
    // Flag 1 reads the row and takes level 0, which is the catalog's hold.
    download.bindFromCursor(rs, 1);
    synchronized (cache) {
      // Replaces an earlier instance of the id; that one's unload will not remove this one.
      cache.put(id.intValue(), download);
    }
    return download;
  }

  /**
   * The cached guide without taking it; null when it is not in the catalog.
   */
  public static Download peek(int id) {
    synchronized (cache) {
      return cache.get(id);
    }
  }

  /**
   * The cached guide, its row taken for the caller (release() or release(1) gives it back); null
   * when it is not cached.
   */
  public static Download findCached(int id) {
    Download download = peek(id);
    if (download != null) {
      // Mask 1 takes the row only.
      download.load(1, null);
    }
    return download;
  }

  /**
   * Reads the guide from db (open), caches it and takes its row for the caller; null when absent.
   */
  public static Download loadById(int id, DatabaseManager manager, DatabaseHandle db) {
    // The areas are joined with ';', the separator parseIds splits on.
    CursorReader rs = db.query("SELECT Senda.*, (SELECT group_concat(id_area, ';') FROM area_senda WHERE id_senda = Senda.id_senda) AS areas FROM Senda WHERE id_senda = " + id);
    Download download = null;
    if (rs.moveToNext()) {
      download = createFromCursor(Integer.valueOf(id), manager, rs);
    }
    rs.close();
    return download;
  }

  public static void clearCache(boolean all) {
    synchronized (cache) {
      if (all) {
        cache.clear();
      }
      else {
        // Backwards because removeAt shifts later entries; guides with a job attached stay.
        for (int i = cache.size() - 1; i >= 0; i--) {
          if (cache.valueAt(i).item == null) {
            cache.removeAt(i);
          }
        }
      }
    }
  }

  /**
   * A snapshot, so callers iterate without holding the cache lock.
   */
  private static ArrayList<Download> cached() {
    synchronized (cache) {
      ArrayList<Download> list = new ArrayList<>(cache.size());
      for (int i = 0; i < cache.size(); i++) {
        list.add(cache.valueAt(i));
      }
      return list;
    }
  }

  /**
   * Pending downloads (slot 0, table download) of guides that left the catalog are cancelled.
   */
  public static void cleanUp(DatabaseHandle db) {
    if ((db == null) || !db.exists() || !db.open()) {
      return;
    }
    if (db.hasTable("download")) {
      StringBuilder ids = new StringBuilder();
      for (Download download : cached()) {
        // The cached ids joined by commas, for example "3,7".
        ids.append((ids.length() > 0) ? "," : "").append(download.key);
      }
      db.execSql("UPDATE download SET canceled = 1 WHERE id_guia NOT IN (" + ids + ")");
    }
    db.close();
  }

  /**
   * The guides of the package can be downloaded only while the package is active (bought).
   */
  public static void updatePackage(PackageItem item, DatabaseHandle db) {
    // Package ids match case-insensitively; only cached guides change, and no state is posted.
    CursorReader rs = db.query("SELECT id_senda FROM Senda WHERE lower(paqueteId) = ?", new String[] {item.getId().toLowerCase()});
    while (rs.moveToNext()) {
      Download download = peek(rs.getIntAt(0));
      if (download != null) {
        download.packageLocked = !item.isActive();
      }
    }
    rs.close();
  }

  /**
   * Attaches the running download jobs to the guides of the catalog; returns those guides.
   */
  public static ArrayList<Download> wrapItems(DownloadItem[] items) {
    ArrayList<Download> downloads = new ArrayList<>(items.length);
    for (DownloadItem item : items) {
      if (item == null) {
        continue;
      }
      Download download = peek(item.getGuideId());
      if (download != null) {
        download.setItem(item);
        downloads.add(download);
      }
    }
    return downloads;
  }

  /**
   * The user's favourite guides.
   */
  public static void updateFavourites(int[] ids) {
    HashSet<Integer> favourites = new HashSet<>();
    if (ids != null) {
      for (int id : ids) {
        favourites.add(id);
      }
    }
    for (Download download : cached()) {
      // Guides missing from ids, or all of them when ids is null, stop being favourites.
      download.favourite = favourites.contains(download.key);
    }
  }

  /**
   * Marks the guides that have news for the user and shows the change.
   */
  public static void applyNewsInfo(NewsInfo info, DatabaseHandle db) {
    for (Download download : cached()) {
      boolean news = info.getGuideIds().contains(download.key);
      // Posts only when the flag changes.
      if (download.news != news) {
        download.news = news;
        download.refresh();
      }
    }
  }

  public static int getNewestDataVersion() {
    // 0 when nothing is cached.
    int newest = 0;
    for (Download download : cached()) {
      newest = Math.max(newest, download.dataVersion);
    }
    return newest;
  }

  /**
   * 0 unknown guide, 1 in the catalog but not installed, 2 installed.
   */
  public static int statusOf(int guideId) {
    Download download = peek(guideId);
    if (download == null) {
      return 0;
    }
    return download.isInstalled() ? 2 : 1;
  }
}
