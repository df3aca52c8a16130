package app.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Unbounded map with no recency order. Entries leave only through removeEntries or by being
 * replaced.
 */
public class ValueCache<K, V>
		{
		private final HashMap<K , V>	map;

		public ValueCache(int initCapacity)
			{
			map=new HashMap<K , V>(initCapacity, .75f);
			}

		protected boolean shouldEvict(V value) { return true; }

		protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) { }

		/**
		 * Removes through the iterator so the map can change during the walk. With force,
		 * shouldEvict is skipped. entryRemoved runs while the lock is held.
		 */
		public synchronized void removeEntries(boolean force)
			{
			for (Iterator<Map.Entry<K ,V>> it=map.entrySet().iterator(); it.hasNext();)
					{
					Map.Entry<K ,V> entry=it.next();
					if (!force && !shouldEvict(entry.getValue()))
							{
							continue;
							}
					it.remove();
					entryRemoved(true, entry.getKey(), entry.getValue(), null);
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

			synchronized (this)
					{
					return map.get(key);
					}
			}

		/**
		 * Returns the map's view rather than a copy, so iterating it happens outside the lock.
		 */
		public synchronized Collection<V> values() { return map.values(); }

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

			V previous=null;
			synchronized (this)
					{
					previous = map.put(key, value);
					}

			// Runs on every put, with previous null when the key was new.
			entryRemoved(false, key, previous, value);
			return previous;
			}

		}
