package loading;

/**
 * Told when a level of a Releasable has finished loading.
 */
public interface LoadListener {
  /**
   * level is a bit index, not a flag: level n stands for flag 1 << n.
   */
  void onLoaded(Object owner, int level);
}
