package app.cache;

import java.util.HashMap;
import java.util.Locale;

/**
 * Recency list: head is the most recently used entry and tail the least, with next pointing from
 * tail toward head. size counts sizeOf units, not entries.
 */
public class LruCache<K, V>
		{
		private final HashMap<K, Entry<K, V>>	map;
		private int													size;
		private int													maxSize;

		private int	putCount;
		private int	evictionCount;
		private int	hitCount;
		private int	missCount;

		private Entry<K, V>	head, tail;

		/**
		 * Creates a new cache with an initial capacity of 0 and specific max size
		 * @param maxSize Maximum number of hold elements
		 */
		public LruCache(int maxSize)
			{
			if (maxSize<=0)
					{
					throw new IllegalArgumentException("maxSize <= 0");
					}
			this.maxSize=maxSize;
			map=new HashMap<K,Entry<K,V>>(0, 0.75f);
			head=tail=null;
			}

		/**
		 * Moves an accessed entry to the head so that trimToSize, which starts at the tail,
		 * reaches it last.
		 */
		private void bump(Entry<K,V> e)
			{
			if (e == head) // Already at head
					{
					return;
					}
			unlink(e);
			addToHead(e);
			}

		/**
		 * Links at the head end: the old head's next points to e and e.prev to the old head. On an
		 * empty list e also becomes the tail.
		 */
		private void addToHead(Entry<K,V> e)
			{
			Entry<K,V> h = head;
			if (h != null)
					{
					h.next = e;
					} else
						{
						tail = e;
						}
			e.prev = h;
			e.next = null;
			head = e;
			}

		/**
		 * A null next means e was the head and a null prev means it was the tail. Clearing e's own
		 * links lets addToHead reuse it.
		 */
		private void unlink(Entry<K,V> e)
			{
			final Entry<K,V> n = e.next;
			final Entry<K,V> p = e.prev;
			if (n != null)
					{
					n.prev = p;
					} else
						{
						head = p;
						}
			if (p != null)
					{
					p.next = n;
					} else
						{
						tail = n;
						}
			e.prev = e.next = null;
			}

		protected boolean shouldEvict(K key, V value) { return true; }

		/**
		 * Called when an entry is evicted or replaced
		 * @param evicted True if the entry is being removed to make space, false
		 *        if the removal was caused by a {@link #put}.
		 * @param key Old key in the cache
		 * @param oldValue Old value in the cache
		 * @param newValue The new value that will be added
		 */
		protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) { }

		/**
		 * For caches that do not override {@link #sizeOf}, this is
		 * the maximum number of entries in the cache. For all other caches,
		 * this is the maximum sum of the sizes of the entries in this cache.
		 */
		public synchronized final int getMaxSize()
			{
			return maxSize;
			}

		/**
		 * Returns the sum of the sizes of the entries in this cache.
		 */
		public synchronized final int getSize()
			{
			return size;
			}

		protected int sizeOf(K key, V value) { return 1; }

		/**
		 * Clear the cache, calling {@link #entryRemoved} on each removed entry.
		 */
		public final void evictAll()
			{
			// With a limit of -1 the loop runs while size > -1, so entries whose sizeOf is 0 are
			// visited too.
			trimToSize(-1, true); // -1 will evict 0-sized elements
			}

		/**
		 * Evicts every entry that may be evicted and returns the size freed.
		 */
		public final int evictAllCount()
			{
			int count=size;
			trimToSize(-1, false); // -1 will evict 0-sized elements
			return count-size;
			}

		/**
		 * Remove elements until the size of the cache is smaller than the given size
		 * @param eviction The number of elements that should be removed.
		 * @return The real number of removed elements.
		 */
		public synchronized int evictAmount(int eviction)
			{
			final int size=this.size;
			// Example: size 10 and eviction 4 trims to 6 and returns 4 if every visited entry may
			// be evicted.
			trimToSize(size-eviction, false);
			return size - this.size;
			}

		/**
		 * Set a new max size to the cache
		 * @param maxSize The new maximum size
		 */
		public void resize(int maxSize)
			{
			if (maxSize <= 0)
					{
					throw new IllegalArgumentException("maxSize <= 0");
					}
			boolean trim=false;
			synchronized (this)
					{
					// Only a smaller limit needs trimming, and the trim runs after this block with
					// the new limit.
					trim=(maxSize<this.maxSize);
					this.maxSize = maxSize;
					}
			if (trim)
					{
					trimToSize(maxSize, false);
					}
			}

		/**
		 * Returns the value for key if it exists in the cache or null
		 * @param key Stored key we want to search for
		 * @return The associated value with the key
		 */
		public final V get(K key)
			{
			if (key == null)
					{
					throw new NullPointerException("key == null");
					}

			Entry<K,V> e;
			synchronized (this)
					{
					e = map.get(key);
					if (e != null)
							{
							bump(e);
							hitCount++;
							} else
								{
								missCount++;
								return null;
								}
					}

			// Return the item
			return e.value;
			}

		/**
		 * Caches an element by given key
		 * @param key The key for next get
		 * @param value The value that it will be return by {@link #get(Object)}
		 * @return The old value associated with key (or null)
		 */
		public final V put(K key, V value)
			{
			if (key == null || value == null)
					{
					throw new NullPointerException("key == null || value == null");
					}

			Entry<K,V> previous=null;
			final Entry<K,V> e=new Entry<K,V>(key, value);
			synchronized (this)
					{
					putCount++;
					// The new value is added before the replaced one is subtracted, so inside the
					// lock size briefly counts both.
					size += sizeOf(key, value);
					previous = map.put(key, e);
					if (previous != null)
							{
							unlink(previous);
							size -= sizeOf(key, previous.value);
							}
					addToHead(e);
					}

			if (previous != null)
					{
					// Runs after the lock is released, and only when a key was replaced.
					entryRemoved(false, key, previous.value, value);
					}

			// The new entry is at the head, so older entries are trimmed before it.
			trimToSize(maxSize, false);
			return previous != null ? previous.value : null;
			}

		/**
		 * Remove recycable elements
		 */
		protected synchronized void trimToSize(int maxSize, boolean forceEvict)
			{
			if (tail==null)
					{
					return;
					}

			K key=null;
			V value=null;
			Entry<K,V> last = tail;
			// Walks from tail to head. Entries refused by shouldEvict stay, and the loop stops
			// after the head even if size is still above the limit.
			while (size > maxSize)
					{
					Entry<K,V> toEvict = last;
					// Captured before unlink clears toEvict's links.
					last = toEvict.next; // We store this here in case the element is not removed

					// Remove the element when could be possible remove it or when <forceEvict> is true
					if (forceEvict || shouldEvict(toEvict.key, toEvict.value))
							{
							key = toEvict.key;
							value = toEvict.value;
							map.remove(key);
							unlink(toEvict);
							size -= sizeOf(key, value);
							evictionCount++;

							entryRemoved(true, key, value, (V)null);
							}

					if (last == null)
							{
							break;
							}
					}

			// A negative size, or a leftover size with no entries, means sizeOf gave different
			// results for the same entry on add and on remove.
			if (size < 0 || (map.isEmpty() && size != 0))
					{
					throw new IllegalStateException(getClass().getName()
							+ ".sizeOf() is reporting inconsistent results!");
					}
			}

		/**
		 * Structure of the cache element
		 */
		protected static class Entry<K,V>
			{
			private K	key;
			private V	value;

			Entry<K,V>	prev, next;

			public Entry(K key, V value)
				{
				this.value=value;
				this.key=key;
				}

			@Override
			public boolean equals(Object o) { return value==null ? false : value.equals(o); }

			@Override
			public int hashCode()
				{
				return value.hashCode();
				}
			}

		@Override
		public final synchronized String toString()
			{
			int accesses=hitCount+missCount;
			// Integer percentage, truncated: 2 hits in 3 accesses gives 66.
			int hitPercent=accesses != 0 ? (100*hitCount/accesses) : 0;
			return String.format(Locale.ENGLISH, "JGLruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
				maxSize, hitCount, missCount, hitPercent);
			}

		}
