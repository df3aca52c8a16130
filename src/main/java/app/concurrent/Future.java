/*
 * Combines Awaitable and Producer into one value type whose get returns the produced result.
 */
package app.concurrent;

import functions.Producer;

public interface Future<V> extends Awaitable<V>, Producer<V>
{
	V get();
}
