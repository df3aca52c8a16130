package icons;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;

/**
 * An icon stored as an image blob in the table iconos of a database, found by its resource id.
 * The owner decides when it is read (load) and dropped (unload).
 */
public abstract class IconLoader {
  protected final long resId;

  protected IconLoader(long resId) {
    this.resId = resId;
  }

  public long getResourceId() {
    return resId;
  }

  /**
   * An icon read at its own size; none (null) for resource id 0.
   */
  public static IconLoader fromResource(long resId, int type, int flags, DatabaseManager manager, boolean cached) {
    // Any id not above 0 gives null. type, flags, manager and cached do not change the result.
    return (resId > 0) ? new BitmapIcon(resId, 0) : null;
  }

  /**
   * An icon scaled to size pixels wide; none (null) for resource id 0.
   */
  public static IconLoader fromScaledResource(long resId, int size, int flags, DatabaseManager manager, boolean cached) {
    return (resId > 0) ? new BitmapIcon(resId, size) : null;
  }

  /**
   * Reads the icon from db (which must be open); true when it was found and decoded.
   */
  public boolean load(DatabaseHandle db) {
    CursorReader rs = db.query("SELECT image FROM iconos WHERE id = " + resId);
    // Only the first row counts. No row means not found, which gives false.
    byte[] data = rs.moveToNext() ? rs.getBlob(0) : null;
    // Closed before decoding, also when there was no row.
    rs.close();
    return (data != null) && decode(data);
  }

  protected abstract boolean decode(byte[] data);

  public abstract void unload();

  public abstract boolean isLoaded();

  public abstract int getByteCount();
}
