package loading;

import android.util.SparseArray;

import app.data.DataChangeListener;
import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;

import icons.IconLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Base of the catalog objects read from a database. Each object loads in levels (bit n of the
 * flags is level n); every level is counted, so it is read on its first load and dropped on its
 * last release. Views register DataChangeListeners per change flag (2: images).
 */
public abstract class Releasable<K> {
  /**
   * A change flag, not a level, but it equals 1 << 1, so flag 2 listeners also hear level 1 loads
   * and releases.
   */
  public static final int IMAGE_CHANGED = 2;

  protected final K key;
  protected final DatabaseManager manager;

  /**
   * One counter per bit of an int flags value, so levels run from 0 to 31.
   */
  private final int[] levelCounts = new int[32];
  private LoadTask imageTask;
  private final SparseArray<ArrayList<DataChangeListener>> dataListeners = new SparseArray<>();

  public Releasable(K key, DatabaseManager manager) {
    this.key = key;
    this.manager = manager;
  }

  // ---------------------------------------------------------------- levels

  /**
   * Counts one more user of the level; true when it is the first, which must then read it.
   */
  protected synchronized boolean acquireLevel(int level) {
    // Post-increment compares the count before the call: 0 becomes 1 and returns true, 1 becomes 2
    // and returns false.
    return levelCounts[level]++ == 0;
  }

  /**
   * Counts one user less; true when it was the last, which must then drop the level's data.
   */
  protected synchronized boolean releaseLevel(int level) {
    // Releasing a level nobody holds is ignored, so a count never goes below 0.
    if (levelCounts[level] == 0) {
      return false;
    }
    return --levelCounts[level] == 0;
  }

  protected synchronized boolean isHeld(int level) {
    return levelCounts[level] > 0;
  }

  /**
   * The flags reduced to the levels that are held.
   */
  protected synchronized int releasableFlags(int flags) {
    int held = 0;
    for (int level = 0; level < levelCounts.length; level++) {
      // E.g. flags 0b111 with levels 0 and 2 held gives 0b101.
      if (((flags & (1 << level)) != 0) && (levelCounts[level] > 0)) {
        held |= 1 << level;
      }
    }
    return held;
  }

  // ---------------------------------------------------------------- databases

  protected DatabaseHandle openDatabase(int type) {
    return manager.getDatabase(type);
  }

  protected DatabaseHandle openScaledDatabase(int type, int id) {
    return manager.peekDatabase(type, id);
  }

  /**
   * The database the object is read from: the catalog (slot 1) unless a subclass says otherwise.
   */
  public DatabaseHandle getDatabase() {
    return openDatabase(1);
  }

  // ---------------------------------------------------------------- loading

  public void bindFromCursor(CursorReader rs, int flags) {
  }

  /**
   * Reads the levels of flags that are not loaded yet; subclasses read them in readLevel.
   */
  public void loadFromDatabase(DatabaseHandle db, int flags) {
    // Bits outside the level mask are dropped; the default mask 1 allows level 0 only.
    flags &= getLevelMask();
    for (int level = 0; level < levelCounts.length; level++) {
      if (((flags & (1 << level)) != 0) && acquireLevel(level)) {
        // Only the first holder reads; later loads of the same level only add to its count.
        readLevel(db, level);
      }
    }
  }

  protected void readLevel(DatabaseHandle db, int level) {
  }

  protected void unloadLevel(int level) {
  }

  public void load(int flags, LoadListener listener) {
    DatabaseHandle db = getDatabase();
    // When the database is missing or will not open, no level is counted or read, yet the listener
    // is still told below.
    if ((db != null) && db.open()) {
      loadFromDatabase(db, flags);
      db.close();
    }
    flags &= getLevelMask();
    for (int level = 0; level < levelCounts.length; level++) {
      if ((flags & (1 << level)) != 0) {
        // Told for every requested level in the mask, also for levels that were already loaded.
        notifyLoaded(listener, level);
      }
    }
  }

  /**
   * Releases the held levels of flags, highest first.
   */
  public void release(int flags, LoadListener listener) {
    // Levels nobody holds are dropped from flags, so they get no release notice.
    flags = releasableFlags(flags);
    // The reverse of load order: higher levels are dropped before the levels below them.
    for (int level = levelCounts.length - 1; level >= 0; level--) {
      if ((flags & (1 << level)) != 0) {
        if (releaseLevel(level)) {
          unloadLevel(level);
        }
        // Sent on every release, also when other holders keep the level loaded.
        notifyReleased(listener, level);
      }
    }
  }

  public void onTaskFinished(LoadTask task) {
    synchronized (this) {
      // Only the current task is cleared, so a late older task cannot drop the reference to a
      // newer one.
      if (task == imageTask) {
        imageTask = null;
      }
    }
    for (LoadListener listener : task.getListeners()) {
      // Icon tasks always report level 1, the image level.
      listener.onLoaded(this, 1);
    }
  }

  public int getResourceType() {
    return 0;
  }

  /**
   * Only level 0 by default; subclasses with more levels widen the mask.
   */
  public int getLevelMask() {
    return 1;
  }

  public void release() {
    release(getLevelMask(), null);
  }

  public void release(int flags) {
    release(flags, null);
  }

  /**
   * lock and unlock each add or remove one hold, so they must be paired to keep the counts right.
   */
  public void lock(int flags) {
    load(flags, null);
  }

  public void unlock(int flags) {
    release(flags, null);
  }

  // ---------------------------------------------------------------- children (icons)

  protected int loadChild(Object child, DatabaseHandle db, int bit) {
    // Returns bit only for an icon that loaded, so callers can OR the results into a loaded-flags
    // value.
    return ((child instanceof IconLoader) && ((IconLoader) child).load(db)) ? bit : 0;
  }

  protected int queueChild(Object child, ArrayDeque<IconLoader> queue, int bit) {
    if (child instanceof IconLoader) {
      queue.add((IconLoader) child);
      return bit;
    }
    return 0;
  }

  protected void unloadChild(Object child, int flags, int loadedFlags, int bit) {
    // Only a child whose bit is set in loadedFlags is unloaded.
    if (((loadedFlags & bit) != 0) && (child instanceof IconLoader)) {
      ((IconLoader) child).unload();
    }
  }

  protected void releaseChild(Object child, int flags) {
    if (child instanceof IconLoader) {
      ((IconLoader) child).unload();
    }
  }

  /**
   * Loads the icon in the background unless it is loaded or loading; the data listeners hear flag
   * 2 when it is ready. A listener that comes after the load is told at once.
   */
  protected void requestImage(IconLoader icon, DataChangeListener listener) {
    if (icon == null) {
      return;
    }
    // A loaded icon is reported at once to this listener alone, without a task or a notice to the
    // others.
    if (icon.isLoaded()) {
      listener.onDataChanged(this, IMAGE_CHANGED);
      return;
    }
    synchronized (this) {
      // One image task at a time; the caller, registered for flag 2 by addDataListener, hears the
      // running task's notice.
      if (imageTask != null) {
        return;
      }
      imageTask = new LoadTask(this, null);
    }
    ArrayDeque<IconLoader> queue = new ArrayDeque<>();
    queue.add(icon);
    imageTask.start(queue);
  }

  /**
   * Frees the loaded image nobody holds (level 1 not taken); returns the bytes freed.
   */
  public int trimImages() {
    return 0;
  }

  protected int trimIcon(IconLoader icon) {
    // Nothing is freed while level 1 is held; only loaded icons of an unheld level are.
    if ((icon == null) || !icon.isLoaded() || isHeld(1)) {
      return 0;
    }
    int bytes = icon.getByteCount();
    icon.unload();
    return bytes;
  }

  /**
   * A view asked to hear of image changes (flag 2); subclasses with an image start loading it.
   */
  protected void onImageRequested(DataChangeListener listener) {
  }

  // ---------------------------------------------------------------- listeners

  protected void notifyLoaded(LoadListener listener, int level) {
    if (listener != null) {
      listener.onLoaded(this, level);
    }
    notifyDataChanged(1 << level);
  }

  protected void notifyReleased(LoadListener listener, int level) {
    notifyDataChanged(1 << level);
  }

  protected void notifyDataChanged(int flags) {
    // Targets are copied under the lock and called outside it, so a listener may add or remove
    // listeners while it is told.
    ArrayList<DataChangeListener> targets = new ArrayList<>();
    synchronized (dataListeners) {
      for (int i = 0; i < dataListeners.size(); i++) {
        // A key matches when it shares any bit with flags, e.g. key 3 matches flags 2; the
        // listener gets the full flags.
        if ((dataListeners.keyAt(i) & flags) != 0) {
          targets.addAll(dataListeners.valueAt(i));
        }
      }
    }
    for (DataChangeListener listener : targets) {
      listener.onDataChanged(this, flags);
    }
  }

  public void addDataListener(int flag, DataChangeListener listener) {
    synchronized (dataListeners) {
      ArrayList<DataChangeListener> list = dataListeners.get(flag);
      if (list == null) {
        list = new ArrayList<>();
        dataListeners.put(flag, list);
      }
      // A listener is stored once per key; adding it again is ignored but still asks for the image
      // below.
      if (!list.contains(listener)) {
        list.add(listener);
      }
    }
    // Any key with bit 2 set, e.g. 3, also asks for the image.
    if ((flag & IMAGE_CHANGED) != 0) {
      onImageRequested(listener);
    }
  }

  public void removeDataListener(int flag, DataChangeListener listener) {
    synchronized (dataListeners) {
      // Lists are keyed by the exact flag value, so removal must use the value the listener was
      // added with.
      ArrayList<DataChangeListener> list = dataListeners.get(flag);
      if (list != null) {
        list.remove(listener);
      }
    }
  }

  // ---------------------------------------------------------------- statics

  public static void releaseAll(Collection<? extends Releasable<?>> items) {
    if (items != null) {
      for (Releasable<?> item : items) {
        if (item != null) {
          // Drops one hold of every level in each item's mask.
          item.release();
        }
      }
    }
  }

  public static void releaseMap(Map<?, ? extends Releasable<?>> items) {
    if (items != null) {
      releaseAll(items.values());
    }
  }
}
