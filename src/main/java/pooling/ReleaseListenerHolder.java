/*
 * Holds the pooling-container listeners attached to one view and calls onRelease on each of them
 * when the view is released.
 */
package pooling;

import androidx.customview.poolingcontainer.PoolingContainerListener;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

final class ReleaseListenerHolder {

    private final ArrayList<PoolingContainerListener> listeners = new ArrayList<>();

    public ReleaseListenerHolder() {}

    public final void addListener(PoolingContainerListener listener) {
        listeners.add(listener);
    }

    // Notifies the listeners from the last added to the first.
    public final void release() {
        ArrayList<PoolingContainerListener> list = this.listeners;
        // getLastIndex is size minus one, so an empty list runs no iterations, and three listeners
        // are notified at indices 2, 1, 0. Listeners are kept after a release, so a second release
        // notifies them again.
        for (int index = CollectionsKt.getLastIndex(list); -1 < index; index--) {
            list.get(index).onRelease();
        }
    }
}
