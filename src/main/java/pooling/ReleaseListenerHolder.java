package pooling;

import collections.ListUtils;

import java.util.ArrayList;

final class ReleaseListenerHolder {

    private final ArrayList<ReleaseListener> listeners = new ArrayList<>();

    public ReleaseListenerHolder() {}

    // Notifies the listeners from the last added to the first.
    public final void release() {
        ArrayList<ReleaseListener> list = this.listeners;
        // An empty list gives a last index of -1, so no listener runs.
        for (int index = ListUtils.lastIndex(list); -1 < index; index--) {
            list.get(index).onRelease();
        }
    }
}
