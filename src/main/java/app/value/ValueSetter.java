/*
 * Declares a single-method generic contract for accepting a value of type T, usable as a lambda
 * target.
 */
package app.value;

public interface ValueSetter<T> {
    void setValue(T value);
}
