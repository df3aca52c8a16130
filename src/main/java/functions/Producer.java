package functions;

/**
 * Gives a value.
 */
public interface Producer<V> {
    V get();
}
