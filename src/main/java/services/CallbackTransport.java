package services;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationCallback;

/**
 * The binder under which a location callback is registered; release drops the callback.
 */
public final class CallbackTransport extends BinderStub {
    private final ListenerHolder<LocationCallback> holder;

    CallbackTransport(ListenerHolder<LocationCallback> holder) {
        this.holder = holder;
    }

    void release() {
        // Clears the holder so the callback can no longer be reached through this transport.
        this.holder.clear();
    }
}
