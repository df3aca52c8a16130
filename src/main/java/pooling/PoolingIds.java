/*
 * Copies the two pooling-container view tag ids from the library's R class into constants,
 * assigned once in the static initializer.
 */
package pooling;

import androidx.customview.poolingcontainer.R;

// View tag ids.
public final class PoolingIds {

    public static final int is_pooling_container_tag;
    public static final int pooling_container_listener_holder_tag;

    static {
        is_pooling_container_tag = R.id.is_pooling_container_tag;
        pooling_container_listener_holder_tag = R.id.pooling_container_listener_holder_tag;
    }
}
