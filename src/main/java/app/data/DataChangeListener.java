package app.data;

/**
 * Told when a loaded object changes; flags says what changed (2: its image or icon).
 */
public interface DataChangeListener {
  /**
   * Compare flags with 2 to tell an image or icon change from others.
   */
  void onDataChanged(Object owner, int flags);
}
