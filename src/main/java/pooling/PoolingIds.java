package pooling;

// View tag ids.
public final class PoolingIds {

    /**
     * These must be ids that no other view tags use.
     */
    public static final int is_pooling_container_tag;
    public static final int pooling_container_listener_holder_tag;

    static {
        is_pooling_container_tag = 2131362113;
        pooling_container_listener_holder_tag = 2131362183;
    }
}
