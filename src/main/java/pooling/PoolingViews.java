package pooling;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.ViewKt;

import java.util.Iterator;

public final class PoolingViews {

    private static final int LISTENER_HOLDER_TAG = PoolingIds.pooling_container_listener_holder_tag;
    private static final int POOLING_CONTAINER_TAG = PoolingIds.is_pooling_container_tag;

    /**
     * The holder of each view from ViewKt.getAllViews is released, and holders are created on demand.
     */
    public static final void releaseFromView(View view) {
        Iterator<View> it = ViewKt.getAllViews(view).iterator();
        while (it.hasNext()) {
            getHolder(it.next()).release();
        }
    }

    /**
     * Same as releaseFromView, for the views that ViewGroupKt.getChildren returns for the group.
     */
    public static final void releaseFromGroup(ViewGroup viewGroup) {
        Iterator<View> it = ViewGroupKt.getChildren(viewGroup).iterator();
        while (it.hasNext()) {
            getHolder(it.next()).release();
        }
    }

    // Returns the view's listener holder, creating and tagging it on first use.
    private static final ReleaseListenerHolder getHolder(View view) {
        // The holder is stored as a view tag, so it lives as long as the view.
        ReleaseListenerHolder holder = (ReleaseListenerHolder) view.getTag(LISTENER_HOLDER_TAG);
        if (holder != null) {
            return holder;
        }
        ReleaseListenerHolder newHolder = new ReleaseListenerHolder();
        view.setTag(LISTENER_HOLDER_TAG, newHolder);
        return newHolder;
    }

    public static final void setPoolingContainer(View view, boolean isContainer) {
        // Stored as a Boolean under its own tag id.
        view.setTag(POOLING_CONTAINER_TAG, Boolean.valueOf(isContainer));
    }

}
