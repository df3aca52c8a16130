package app.concurrent;

/**
 * A value that may not be there yet; Future adds get.
 */
public interface Awaitable<V> {
}
