package cache.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import quadtree.TileCoord;

/**
 * The tile cache keeps its data under the byte budget and its textures under the pin budget.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryCacheTest {

    /**
     * Each tile is put in its own generation. Data set after put is counted against the byte
     * budget on setData.
     */
    private static EntryCache.LinkedEntry add(EntryCache cache, int x, int bytes) {
        EntryCache.LinkedEntry e = cache.createEntry(new TileCoord(x, 0, 5));
        cache.put(e);
        cache.nextGeneration();
        if (bytes > 0) {
            e.setData(new byte[bytes]);
        }
        return e;
    }

    private static int heldBytes(ArrayList<EntryCache.LinkedEntry> entries) {
        int sum = 0;
        for (CacheEntry e : entries) {
            sum += e.getDataSize();
        }
        return sum;
    }

    @Test
    public void dataStaysWithinTheByteBudget() {
        // Budgets: 1000 bytes of data and 10 pinned textures.
        EntryCache cache = new EntryCache(1000, 10);
        ArrayList<EntryCache.LinkedEntry> entries = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            entries.add(add(cache, i, 300));
            assertTrue("held " + heldBytes(entries), heldBytes(entries) <= 1000);
        }
        // the newest tiles keep their data, the oldest lost it
        assertEquals(300, entries.get(7).getDataSize());
        assertEquals(0, entries.get(0).getDataSize());
        // Three tiles of 300 give 900 bytes. A fourth would make 1200, over the 1000 budget.
        assertEquals(900, heldBytes(entries));
    }

    @Test
    public void pinsStayWithinThePinBudget() {
        // Room for only two pinned textures.
        EntryCache cache = new EntryCache(100000, 2);
        ArrayList<EntryCache.LinkedEntry> entries = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            EntryCache.LinkedEntry e = add(cache, i, 10);
            entries.add(e);
            e.setPinId(100 + i);
        }
        // the two oldest were unpinned and their texture ids came free for new tiles
        assertEquals(0, entries.get(0).getPinId());
        assertEquals(0, entries.get(1).getPinId());
        assertEquals(103, entries.get(3).getPinId());
        // A freed texture id is handed out again.
        int reused = cache.allocateId();
        assertTrue(reused == 100 || reused == 101);

        // a visible (locked) tile is never unpinned
        entries.get(2).setLocked(true);
        EntryCache.LinkedEntry e = add(cache, 9, 10);
        e.setPinId(cache.allocateId());
        // The locked tile keeps its id even though it is among the oldest.
        assertEquals(102, entries.get(2).getPinId());

        // a new GL context releases every texture; tiles pinned again count again
        ArrayList<Integer> released = cache.releaseAll();
        assertTrue(released.contains(100));
        assertTrue(released.contains(102));
        assertTrue(released.contains(103));
        entries.get(2).setLocked(false);
        entries.get(2).setPinId(202);
        entries.get(3).setPinId(203);
        e.setPinId(209);
        entries.add(e);
        int pinned = 0;
        for (CacheEntry c : entries) {
            pinned += c.getPinId() != 0 ? 1 : 0;
        }
        // Three tiles were pinned again against a budget of 2 and one was unpinned. The count
        // restarted at releaseAll.
        assertEquals(2, pinned);
        assertNotNull(cache.getEntry(entries.get(2).getKey()));
    }

    @Test
    public void entriesFilledBeforeTheyArePutAreCountedOnce() {
        // Data and pin ids are set before put here. Each must count only once when the entry
        // joins.
        EntryCache cache = new EntryCache(1000, 3);
        ArrayList<EntryCache.LinkedEntry> entries = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            EntryCache.LinkedEntry e = cache.createEntry(new TileCoord(i, 0, 5));
            e.setData(new byte[300]);
            e.setPinId(100 + i);
            cache.put(e);
            cache.nextGeneration();
            entries.add(e);
        }
        // 900 bytes and 3 pins fit the budgets: nothing was dropped
        assertEquals(900, heldBytes(entries));
        assertEquals(100, entries.get(0).getPinId());
        assertEquals(101, entries.get(1).getPinId());
    }

    @Test
    public void anEntryGivesItsIdBackWhenItsDataIsReplacedOrDropped() {
        EntryCache cache = new EntryCache(1000, 10);
        EntryCache.LinkedEntry a = add(cache, 0, 300);
        a.setPinId(7);
        a.setData(new byte[300]);
        // Replacing the data unpins the tile, and its id becomes free.
        assertEquals(0, a.getPinId());
        assertEquals(7, cache.allocateId());

        // byte trimming drops the oldest tile's data and with it its texture id
        a.setPinId(8);
        for (int i = 1; i <= 3; i++) {
            add(cache, i, 300);
        }
        assertEquals(0, a.getDataSize());
        // Losing the data to trimming also freed id 8.
        assertEquals(8, cache.allocateId());
    }

    @Test
    public void theNewestTileDroppingItsDataKeepsTheHotListWhole() {
        EntryCache cache = new EntryCache(1000, 10);
        ArrayList<EntryCache.LinkedEntry> entries = new ArrayList<>();
        entries.add(add(cache, 0, 300));
        // The newest tile drops its data right after being added.
        add(cache, 1, 300).setData(null);
        for (int i = 2; i < 8; i++) {
            entries.add(add(cache, i, 300));
            // the oldest tiles lose their data, never the one just added
            assertEquals(300, entries.get(entries.size() - 1).getDataSize());
        }
        // Three tiles of 300 remain: 900 bytes.
        assertEquals(900, heldBytes(entries));
    }

    @Test
    public void releaseAllReachesEveryPinnedTile() {
        EntryCache cache = new EntryCache(100000, 10);
        EntryCache.LinkedEntry a = add(cache, 0, 10);
        EntryCache.LinkedEntry b = add(cache, 1, 10);
        add(cache, 2, 10);
        EntryCache.LinkedEntry d = add(cache, 3, 10);
        a.setPinId(1);
        // b is older than the newest tile and newer than a: it goes in before the cold head
        b.setPinId(2);
        // d is pinned at the cold head and unpinned from there
        d.setPinId(4);
        // Setting 0 unpins the tile. Id 4 is not expected among the released.
        d.setPinId(0);
        ArrayList<Integer> released = cache.releaseAll();
        assertTrue(released.contains(1));
        assertTrue(released.contains(2));
        // releaseAll leaves every tile it reached unpinned.
        assertEquals(0, a.getPinId() + b.getPinId());
    }
}
