/*
 * Tests for LruCache and ValueCache: eviction order, size accounting through an overridden sizeOf,
 * eviction refused by shouldEvict, resizing, and the entryRemoved hook. The hook subclasses record
 * each call as "evicted:key=old>new", so one string comparison checks the order and kind of every
 * removal. A sizeOf that changes its answer between put and removal must raise
 * IllegalStateException.
 */
package app.cache;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CachesTest {

	/** Records the hook calls; values starting with "pin" refuse eviction; size counts characters. */
	static class TextCache extends LruCache<String, String> {
		final List<String> removed = new ArrayList<>();
		TextCache(int maxSize) { super(maxSize); }
		@Override protected int sizeOf(String key, String value) { return value.length(); }
		@Override protected boolean shouldEvict(String key, String value) { return !value.startsWith("pin"); }
		@Override protected void entryRemoved(boolean evicted, String key, String oldValue, String newValue) {
			removed.add(evicted + ":" + key + "=" + oldValue + ">" + newValue);
		}
	}

	@Test
	public void lruEvictsLeastRecentlyUsedWithinSizeBound() {
		LruCache<String, Integer> cache = new LruCache<>(3);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.put("c", 3);
		assertEquals(Integer.valueOf(1), cache.get("a"));	// a becomes the most recent
		cache.put("d", 4);
		assertNull(cache.get("b"));
		assertEquals(3, cache.getSize());
		cache.put("e", 5);									// c is now the oldest
		assertNull(cache.get("c"));
		assertNotNull(cache.get("a"));
		assertNotNull(cache.get("d"));
		assertNotNull(cache.get("e"));
		// Gets on a, b, c, a, d, e give 4 hits and 2 misses, and 4 of 6 is 66% after truncation.
		assertEquals("JGLruCache[maxSize=3,hits=4,misses=2,hitRate=66%]", cache.toString());
	}

	@Test
	public void lruHooksSizesAndRefusedEvictions() {
		TextCache cache = new TextCache(10);
		cache.put("p", "pinned");	// 6
		cache.put("x", "abc");		// 9
		assertEquals("abc", cache.put("x", "ab"));	// replaced: 8
		assertEquals(8, cache.getSize());
		cache.put("y", "1234");		// 12: the pinned tail stays, x goes
		// Before the put, size was 8; adding y's 4 makes 12, and dropping x's 2 gives 10 while the
		// older pinned p stays.
		assertEquals(10, cache.getSize());
		assertEquals("pinned", cache.get("p"));
		assertNull(cache.get("x"));
		assertEquals("[false:x=abc>ab, true:x=ab>null]", cache.removed.toString());

		// The 4 returned is what was freed: y goes, and p's 6 stays as the size.
		assertEquals(4, cache.evictAllCount());		// only what shouldEvict allows
		assertEquals(6, cache.getSize());
		cache.resize(20);
		cache.put("z", "12345");
		// After z the size is 11. p is skipped, and z is freed whole for 5, although only 3 were
		// asked for.
		assertEquals(5, cache.evictAmount(3));		// frees whole entries, skipping the pinned one
		cache.evictAll();							// forced: the pinned entry goes too
		assertEquals(0, cache.getSize());
		assertNull(cache.get("p"));

		cache.put("q", "abcd");
		cache.put("r", "abcd");
		// q and r fill 8 of 5, so the older q is removed, leaving 4.
		cache.resize(5);							// shrinking trims the oldest
		assertNull(cache.get("q"));
		assertEquals("abcd", cache.get("r"));
	}

	@Test(expected = IllegalStateException.class)
	public void lruReportsInconsistentSizes() {
		LruCache<String, String> cache = new LruCache<String, String>(1) {
			// sizeOf answers 1 while the cache is empty but 5 once it holds "a", so the size
			// removed disagrees with the size added.
			@Override protected int sizeOf(String key, String value) { return getSize() == 0 ? 1 : 5; }
		};
		cache.put("a", "1");
		cache.evictAll();
	}

	@Test
	public void valueCacheKeepsAllAndRemovesOnlyEvictable() {
		final List<String> removed = new ArrayList<>();
		ValueCache<String, String> cache = new ValueCache<String, String>(4) {
			@Override protected boolean shouldEvict(String value) { return !value.startsWith("pin"); }
			@Override protected void entryRemoved(boolean evicted, String key, String oldValue, String newValue) {
				removed.add(evicted + ":" + key + "=" + oldValue + ">" + newValue);
			}
		};
		for (int i = 0; i < 100; i++) cache.put("k" + i, "v" + i);
		cache.put("p", "pin");
		assertEquals("v1", cache.put("k1", "w1"));
		// The map holds all 101 values despite the 4 passed to the constructor.
		assertEquals(101, cache.values().size());
		// Each put reports evicted false. The new key p has a null old value, and replacing k1
		// reports v1 replaced by w1.
		assertEquals("[false:p=null>pin, false:k1=v1>w1]", removed.subList(100, 102).toString());

		removed.clear();
		cache.removeEntries(false);
		assertEquals("pin", cache.get("p"));
		assertEquals(1, cache.values().size());
		// removeEntries(false) removes only the 100 evictable entries, each reported with evicted
		// true and a null new value; removeEntries(true) also removes the pinned one.
		assertEquals(100, removed.size());
		assertTrue(removed.contains("true:k1=w1>null"));
		cache.removeEntries(true);
		assertNull(cache.get("p"));
	}
}
