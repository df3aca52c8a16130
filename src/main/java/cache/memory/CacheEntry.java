package cache.memory;

import quadtree.TileCoord;

/**
 * Tile cache entry. Each entry represents a tile with some data in a specific state.
 * 
 */
public class CacheEntry {

  // unique key of the tile, computed from its source coordinates
  protected long key;
  // states of the tiles
  public static final int STATE_NEW = 0; // no data
  /**
   * State values are spaced and ordered so the cache can compare them with < and >=.
   */
  public static final int STATE_COMPRESSED = 2; // has data but no id
  public static final int STATE_ENCODED = 4; // has data and an id

  protected int state;

  // tile data
  private byte[] data;
  private TileCoord source;
  private int cost;
  private boolean locked;
  private boolean ready;
  private int pinId;

  public CacheEntry(TileCoord source) {
    this.source = source;
    // The key is taken from the source, so two entries for the same tile are equal.
    key = source.toKey();
    // new entries have no data at all
    this.state = STATE_NEW;
    this.data = null;
    this.pinId = 0;
    this.cost = 0;
  }

  /**
   * Changes the state of the entry.
   */
  protected void setState(int state) {
    if (this.state != state) {
      this.state = state;
    }
  }

  public byte[] getData() {
    return data;
  }

  public int getDataSize() {
    return data != null ? data.length : 0;
  }

  public int getCost() {
    return cost;
  }

  public TileCoord getSource() {
    return source;
  }

  @Override
  public boolean equals(Object another) {
    return another instanceof CacheEntry && key == ((CacheEntry) another).key;
  }

  /**
   * @return the state
   */
  public int getState() {
    return state;
  }

  /**
   * Id held by the entry while it is encoded, 0 when there is none.
   */
  public int getPinId() {
    return pinId;
  }

  public long getKey() {
    return key;
  }

  @Override
  public int hashCode() {
    // Folds the high and low halves of the 64-bit key into an int.
    return (int) (key ^ (key >>> 32));
  }

  public int getTileX() {
    return source.tileX;
  }

  public int getTileY() {
    return source.tileY;
  }

  public int getDepth() {
    return source.zoom;
  }

  public boolean isLocked() {
    return locked;
  }

  public boolean isReady() {
    return ready;
  }

  /**
   * Drops the id and resets the state to compressed or new, depending on the data, without
   * notifying the cache.
   */
  public void unpin() {
    if (pinId != 0) {
      pinId = 0;
      // Sets the field directly, so a LinkedEntry cache is not notified and its counters must be
      // fixed by the caller.
      state = data != null ? STATE_COMPRESSED : STATE_NEW;
    }
  }

  public void setData(byte[] data) {
    if (data != null) {
      this.data = data;
      setState(STATE_COMPRESSED);
    } else {
      // reset the state and release any data associated with this tile
      setState(STATE_NEW);
      this.data = null;
    }
    // Pins are cleared after the state change, so the cache recycles the id; below encoded the
    // entry keeps none.
    if (pinId != 0) {
      // we release the info about the used id
      pinId = 0;
    }
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public void setCost(int cost) {
    this.cost = cost;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public void setPinId(int pinId) {
    // State changes before pinId is stored, so on unpinning the cache still reads the old id for
    // recycling.
    setState(pinId != 0 ? STATE_ENCODED : data != null ? STATE_COMPRESSED : STATE_NEW);
    this.pinId = pinId;
  }
  
}
