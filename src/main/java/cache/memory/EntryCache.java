package cache.memory;

import quadtree.TileCoord;

import android.util.LongSparseArray;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Cache of entries kept in a hot list ordered by use and a cold list of the encoded entries.
 */
public class EntryCache {
  private LinkedEntry coldHead;
  private LinkedEntry coldTail;
  private int generation;
  private final LongSparseArray<LinkedEntry> entryIndex = new LongSparseArray<LinkedEntry>(100);
  private LinkedEntry hotHead = null;
  private LinkedEntry hotTail = null;
  private ArrayDeque<Integer> freeIds;
  private int maxBytes;
  private int maxPinned;
  private int totalBytes = 0;//sum of sizes of entries
  private int pinnedCount = 0;//number of encoded entries

  public EntryCache(int maxBytes, int maxPinned) {
    this.coldHead = null;
    this.coldTail = null;
    this.hotHead = null;
    this.hotTail = null;
    this.maxBytes = maxBytes;
    this.maxPinned = maxPinned;
    this.generation = 0;
    this.freeIds = new ArrayDeque<>();
  }

  private void insertCold(LinkedEntry entry) {
    entry.inCold = true;
    //find the first entry that is not newer than this one
    LinkedEntry cur = coldHead;
    // The cold list stays sorted by stamp, descending from head to tail.
    while (cur != null && cur.stamp > entry.stamp) {
      cur = cur.coldNext;
    }
    //remove
    if (entry == coldHead) {
      coldHead = entry.coldNext;
    }
    if (entry.coldPrev != null) {
      entry.coldPrev.coldNext = entry.coldNext;
    }
    if (entry.coldNext != null) {
      entry.coldNext.coldPrev = entry.coldPrev;
    } else if (entry == coldTail) {
      coldTail = entry.coldPrev;
    }
    //insert before cur
    if (cur == null) {
      if (coldTail != null) {
        coldTail.coldNext = entry;
      }
      entry.coldPrev = coldTail;
      entry.coldNext = null;
      coldTail = entry;
    } else {
      if (cur == coldHead) {
        coldHead = entry;
      }
      entry.coldPrev = cur.coldPrev;
      if (entry.coldPrev != null) {
        entry.coldPrev.coldNext = entry;
      }
      entry.coldNext = cur;
      cur.coldPrev = entry;
    }
  }

  private void updateLinks(LinkedEntry entry, boolean pinned, boolean hot) {
    if (hot) {
      pushHot(entry);
    }
    if (pinned) {
      //push the entry to the cold list or move it if it is already there
      if (coldHead != null && hotHead.stamp > entry.stamp) {
        // older than the hot head: place it in the cold list according to its stamp
        insertCold(entry);
      } else if (entry != coldHead) {
        //push it to the front of the cold list
        pushCold(entry);
      }
    }
  }

  /**
   * Removes the entry from the cold list and/or from the hot list and the index.
   */
  private void unlink(LinkedEntry entry, boolean pinned, boolean hot) {
    // Pinned and hot select which of the two lists the entry leaves; leaving the hot list also
    // drops it from the index.
    if (pinned) {
      if (entry == coldHead) {
        coldHead = entry.coldNext;
      }
      if (entry == coldTail) {
        coldTail = entry.coldPrev;
        if (entry.coldPrev != null) {
          entry.coldPrev.coldNext = null;
        }
      } else {
        if (entry.coldPrev != null) {
          entry.coldPrev.coldNext = entry.coldNext;
        }
        if (entry.coldNext != null) {
          entry.coldNext.coldPrev = entry.coldPrev;
        }
      }
      entry.inCold = false;
      entry.coldNext = null;
      entry.coldPrev = null;
    }
    if (hot) {
      if (entry == hotHead) {
        hotHead = entry.hotPrev;
      }
      if (entry == hotTail) {
        // The hot list is linked from tail to head by hotNext, so the tail's successor becomes the
        // new tail.
        hotTail = entry.hotNext;
        if (entry.hotNext != null) {
          entry.hotNext.hotPrev = null;
        }
      } else {
        if (entry.hotNext != null) {
          entry.hotNext.hotPrev = entry.hotPrev;
        }
        if (entry.hotPrev != null) {
          entry.hotPrev.hotNext = entry.hotNext;
        }
      }
      entry.hotNext = null;
      entry.hotPrev = null;
      //remove it from the index
      entryIndex.remove(entry.getKey());
    }
  }

  /**
   * When the entry state changes this method adds the entry Id to the list of free ids if the id is
   * not 0.
   */
  private void recycleId(Integer id) {
    // Id 0 means no id and is never recycled.
    if (id != 0) {
      freeIds.push(id);
    }
  }

  /**
   * Inspects the items from the tail of the hot list and drops their data until the aggregated
   * size of the entries is lesser or equal to size.
   * @param size
   * Trimming stops when the the aggregated size of the data is less than or equal to size.
   */
  private void trimBytes(int size) {
    // Data is dropped before the entry itself, so an entry leaves the hot list only on a second
    // pass once it has no data.
    while (totalBytes > size) {
      LinkedEntry entry = hotTail;
      if (entry == null) {
        break;
      }
      if (entry.getDataSize() > 0) {
        // setData(null) reaches onStateChanged, which takes the bytes off the total.
        entry.setData(null);
      } else {
        //no data left: remove it from the hot list and the index
        unlink(entry, false, true);
      }
    }
  }

  /**
   * Unpins entries from the tail of the cold list until at most maxPins remain.
   * @param maxPins
   * The maximum number of pins allowed in the cache
   */
  private void trimPinned(int maxPins) {
    while (pinnedCount > maxPins) {
      CacheEntry entry = coldTail;
      if (entry == null || entry.isLocked()) {//no more entries or the tail is locked
        break;
      }
      // setPinId(0) changes state, which calls onStateChanged and unlinks the entry, so the loop
      // advances to the new tail.
      entry.setPinId(0);
    }
  }

  private void pushHot(LinkedEntry entry) {
    // Each push stamps the entry with the current generation, used to order the cold list.
    entry.stamp = generation;
    if (entry != hotHead) {
      if (entry.hotNext != null) {
        entry.hotNext.hotPrev = entry.hotPrev;
      }
      if (entry.hotPrev != null) {
        entry.hotPrev.hotNext = entry.hotNext;
      } else {
        if (entry == hotTail) {
          hotTail = entry.hotNext;
        }
      }
      if (hotTail == null) {
        hotTail = entry;
      }
      if (hotHead != null) {
        hotHead.hotNext = entry;
      }
      entry.hotNext = null;
      entry.hotPrev = hotHead;
      hotHead = entry;
    }
  }

  /**
   * Pushes the entry to the cold list
   * @param entry
   * The entry which is pushed into the cold list
   */
  private void pushCold(LinkedEntry entry) {
    if (entry.coldPrev != null) {
      entry.coldPrev.coldNext = entry.coldNext;
    }
    if (entry.coldNext != null) {
      entry.coldNext.coldPrev = entry.coldPrev;
    } else if (entry == coldTail) {
      coldTail = entry.coldPrev;
    }
    if (coldTail == null) {
      coldTail = entry;
    }
    if (coldHead != null) {
      coldHead.coldPrev = entry;
    }
    entry.coldPrev = null;
    entry.coldNext = coldHead;
    entry.inCold = true;
    coldHead = entry;
  }

  /**
   * Inserts the entry into the cache. The entry is always pushed to the hot list.
   * If the entry is encoded, it is also pushed to the cold list.
   */
  public void put(LinkedEntry entry) {
    if (entry != null) {
      // Only an encoded entry holds an id and counts against maxPinned.
      boolean pinned = entry.getState() == CacheEntry.STATE_ENCODED;
      if (entry.getState() >= CacheEntry.STATE_COMPRESSED) {
        // Its size and pin were counted by onStateChanged when its state rose, so they are only
        // trimmed here.
        if (totalBytes > maxBytes) {
          trimBytes(maxBytes);
        }
        if (pinned) {
          if (pinnedCount > maxPinned) {
            trimPinned(maxPinned);
          }
        }
      }
      entryIndex.put(entry.getKey(), entry);
      updateLinks(entry, pinned, true);
    }
  }

  public void nextGeneration() {
    generation += 1;
    // Subtracting the oldest stamp keeps stamps and generation far from overflow while keeping
    // their order.
    if (generation > Integer.MAX_VALUE - 1000) {
      //normalize the stamps
      int base = 0;
      if (hotTail != null) {
        base = hotTail.stamp;
        int limit = entryIndex.size();
        for (int i = 0; i < limit; i++) {
          LinkedEntry entry = entryIndex.valueAt(i);
          entry.stamp -= base;
        }
        base = generation - base;
      }
      generation = base;
    }
  }

  public LinkedEntry createEntry(TileCoord source) {
    return new LinkedEntry(source);
  }


  public LinkedEntry getEntry(long key) {
    LinkedEntry entry = entryIndex.get(key);
    if (entry != null) {
      updateLinks(entry, entry.getState() == CacheEntry.STATE_ENCODED, true);
    }
    return entry;
  }
  

  public int allocateId() {
    // Returns 0 when no id is free; 0 means no id.
    return freeIds.size() > 0 ? freeIds.pop() : 0;
  }

  public void onStateChanged(LinkedEntry entry, int newState, int oldState) {
    // State values are ordered NEW < COMPRESSED < ENCODED, so a higher value means more held.
    if (oldState < newState) {
      if (newState == LinkedEntry.STATE_COMPRESSED) {
        totalBytes += entry.getDataSize();
        trimBytes(maxBytes);
      } else if (newState == LinkedEntry.STATE_ENCODED) {
        pinnedCount += 1;
        trimPinned(maxPinned);
        // Links the entry into the cold list only if it is not already there.
        if (entry.coldNext == null && entry.coldPrev == null) {
          updateLinks(entry, true, false);
        }
      }
    } else {
      boolean wasEncoded = oldState == LinkedEntry.STATE_ENCODED;
      boolean dataDropped = oldState == LinkedEntry.STATE_COMPRESSED;
      if (wasEncoded) {
        recycleId(entry.getPinId());
        pinnedCount -= 1;
        //the data goes only when the entry falls below the compressed state
        dataDropped = newState < LinkedEntry.STATE_COMPRESSED;
      }
      if (dataDropped) {
        totalBytes -= entry.getDataSize();
      }
      unlink(entry, wasEncoded, dataDropped);
    }
  }

  /**
   * Unpins entries from the cold list so that count more pins fit under the limit.
   */
  public void reservePinned(int count) {
    int freeSlots = maxPinned - count;
    // Example: with maxPinned 10, 8 pinned and count 4, trimming to 6 unpins 2 entries.
    if (freeSlots < pinnedCount) {
      trimPinned(freeSlots);
    }
  }


  /**
   * Releases the pins of all the entries in the cold list.
   * @return
   * The released ids together with the free ids
   */
  public ArrayList<Integer> releaseAll() {
    ArrayList<Integer> pins = new ArrayList<Integer>();
    LinkedEntry entry = coldHead;
    while (entry != null) {
      if (entry.getPinId() != 0) {
        pins.add(entry.getPinId());
      }
      entry.unpin();
      // unpin does not notify the cache, so links and counters are reset here by hand.
      LinkedEntry next = entry.coldNext;
      entry.coldNext = entry.coldPrev = null;
      entry = coldHead = next;
    }
    coldTail = null;
    pinnedCount = 0;
    // Returned ids include ones already free; the free list is emptied.
    pins.addAll(freeIds);
    freeIds.clear();
    return pins;
  }

  /**
   * Pushes the entry to the hot list
   * @param entry
   * The entry whose priority must be raised in the cache structure.
   */
  public void touchEntry(LinkedEntry entry) {
    if (entry != null) {
      updateLinks(entry, entry.getState() == CacheEntry.STATE_ENCODED, true);
    }
  }

  public class LinkedEntry extends CacheEntry {

    private LinkedEntry hotPrev = null;
    private LinkedEntry hotNext = null;
    private LinkedEntry coldNext = null;
    private LinkedEntry coldPrev = null;
    private int stamp;
    boolean inCold  = false;

    LinkedEntry(TileCoord source) {
      super(source);
    }

    public boolean isInCold() {
      return inCold;
    }

    public void setInCold(boolean inCold) {
      this.inCold = inCold;
    }

    @Override
    protected void setState(int newState) {
      // The cache is notified before state is updated, so it sees the old and new values.
      if (newState != state) {
        int pastState = state;
        onStateChanged(this, newState, pastState);
        state = newState;
      }
    }
  }
}
