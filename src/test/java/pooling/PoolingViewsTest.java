/*
 * Checks that PoolingViews.releaseFromGroup reaches the ReleaseListenerHolder stored on a child
 * view under PoolingIds.pooling_container_listener_holder_tag and runs its listener once. The
 * count is kept in a one-element array because a lambda can only capture effectively final locals.
 */
package pooling;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Releasing a pooled view notifies the listeners its holder keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class PoolingViewsTest {

    @Test
    public void releasingAGroupNotifiesTheListenersOfItsChildren() {
        FrameLayout group = new FrameLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        group.addView(child);
        ReleaseListenerHolder holder = new ReleaseListenerHolder();
        int[] released = {0};
        holder.addListener(() -> released[0]++);
        child.setTag(PoolingIds.pooling_container_listener_holder_tag, holder);
        PoolingViews.releaseFromGroup(group);
        assertEquals(1, released[0]);
    }
}
