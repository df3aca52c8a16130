package app.model;

import app.database.CursorReader;
import app.database.DatabaseManager;

import loading.Releasable;

/**
 * A package of guides that is bought (table paquetes); active while the user owns it.
 */
public class PackageItem extends Releasable<String> {
  private String name = "";
  /**
   * Volatile, so a change made on one thread is seen by readers on others without locking.
   */
  private volatile boolean active;

  public PackageItem(String id, DatabaseManager manager) {
    super(id, manager);
  }

  public void loadFrom(CursorReader rs) {
    // The name is read only when level 0 is granted. Otherwise the row is ignored and the earlier
    // name stays.
    if (acquireLevel(0)) {
      name = rs.getString("nombre");
    }
  }

  public String getId() {
    return key;
  }

  public String getName() {
    return name;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
}
