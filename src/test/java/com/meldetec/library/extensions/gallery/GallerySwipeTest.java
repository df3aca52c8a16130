/*
 * Drives JGGalleryView with made-up touch events and main-looper time to check swiping,
 * wrap-around in circular mode, the slideshow timer, and adapter changes or replacement. Every
 * gallery reports its selections into the shared list selected, and current() reads the last
 * entry, so each check is about the most recent onItemSelected. Galleries are laid out at 100 ×
 * 100, so the touch x values are fractions of one page width. Item changes are animated, so each
 * slide is followed by idle before the selection is checked.
 */
package com.meldetec.library.extensions.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import app.gallery.GalleryAdapter;
import app.gallery.GalleryListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GallerySwipeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by every gallery's listener, in the order the selections arrive.
     */
    private final List<Integer> selected = new ArrayList<>();

    /**
     * Sets circular mode and the listener before the adapter, then lays out. After this, item 0
     * has been reported as selected.
     */
    private JGGalleryView gallery(boolean circular, List<String> items) {
        JGGalleryView gallery = new JGGalleryView(context, null);
        gallery.setCircular(circular);
        gallery.setGalleryListener(new GalleryListener() {
            @Override
            public void onItemSelected(int position, Object item) {
                selected.add(position);
            }
        });
        gallery.setAdapter(new GalleryAdapter(items, context));
        layout(gallery);
        return gallery;
    }

    /**
     * Fixed 100 × 100 size, so swipe distances are fractions of the gallery's width.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
    }

    /**
     * Moves the main looper's clock forward, so posted animation steps and slideshow timers run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at height 50, the gallery's vertical middle, with no meta state.
        // It is recycled once dispatched.
        MotionEvent ev = MotionEvent.obtain(now, now, action, x, 50, 0);
        view.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private int current() {
        // Throws if nothing has been selected yet.
        return selected.get(selected.size() - 1);
    }

    @Test
    public void swipeLeftShowsTheNextItemAndStopsAtTheEnd() {
        JGGalleryView gallery = gallery(false, Arrays.asList("a", "b", "c"));
        assertEquals(0, current());
        assertFalse(gallery.hasPrevious());

        // A leftward drag from x 90 to x 20 covers 70 of the 100 pixels.
        touch(gallery, MotionEvent.ACTION_DOWN, 90);
        touch(gallery, MotionEvent.ACTION_MOVE, 50);
        touch(gallery, MotionEvent.ACTION_MOVE, 20);
        touch(gallery, MotionEvent.ACTION_UP, 20);
        // Lets the slide animation finish, then lays out again before reading the selection.
        idle(1000);
        layout(gallery);
        assertEquals(1, current());

        gallery.slideNext();
        idle(1000);
        assertEquals(2, current());
        assertFalse(gallery.hasNext());
    }

    @Test
    public void circularGalleryWrapsBothWays() {
        JGGalleryView gallery = gallery(true, Arrays.asList("a", "b", "c"));
        assertTrue(gallery.hasPrevious());
        // In a circular gallery, previous from item 0 wraps to item 2, the last one.
        gallery.slidePrevious();
        idle(1000);
        assertEquals(2, current());
        gallery.slideNext();
        idle(1000);
        assertEquals(0, current());
    }

    @Test
    public void slideshowTimerAdvancesAfterTheDefaultInterval() {
        final List<Integer> status = new ArrayList<>();
        JGGalleryView gallery = new JGGalleryView(context, null);
        gallery.setGalleryListener(new GalleryListener() {
            @Override
            public void onItemSelected(int position, Object item) {
                selected.add(position);
            }

            @Override
            public void onStatusChanged(int s) {
                status.add(s);
            }
        });
        gallery.setAdapter(new GalleryAdapter(Arrays.asList("a", "b", "c"), context));
        layout(gallery);
        // The status value is compared exactly as the gallery reports it once its adapter is laid
        // out.
        assertEquals(Integer.valueOf(2), status.get(status.size() - 1));

        // Still on item 0 after 4 s, but moved on by 6 s, so the default interval falls between
        // the two.
        idle(4000);
        assertEquals(0, current());
        idle(2000);
        assertEquals(1, current());
        // the first item's default interval counts in the elapsed slideshow time
        assertTrue(gallery.getCurrentDuration() >= 5000);
    }

    @Test
    public void aGestureThePictureHadAndLostLetsTheSlideshowGoOn() {
        JGGalleryView gallery = gallery(false, Arrays.asList("a", "b", "c"));
        // Touches no longer stop the slideshow, so a gesture alone must not halt it.
        gallery.setCancelSlideShowOnTouch(false);
        // the picture takes the touch, as a card's tappable picture does, then a parent takes it over
        gallery.getChildAt(0).setOnClickListener(v -> { });
        // DOWN then CANCEL: the child takes the gesture, then loses it. After 6 s the slideshow
        // has still moved to item 1.
        touch(gallery, MotionEvent.ACTION_DOWN, 50);
        touch(gallery, MotionEvent.ACTION_CANCEL, 50);
        idle(6000);
        assertEquals(1, current());
    }

    @Test
    public void aGalleryWaitsForItsItemsAndTakesAnyAdapter() {
        // an item asked for before any adapter is set
        JGGalleryView bare = new JGGalleryView(context, null);
        // Asking for an item before any adapter is set must neither throw nor create a next item.
        bare.setCurrentItem(1, false);
        assertFalse(bare.hasNext());

        // a circular gallery whose items are still loading
        List<String> items = new ArrayList<>();
        // The list starts empty. Items added later appear only after refresh, which then selects
        // item 0.
        JGGalleryView gallery = gallery(true, items);
        items.addAll(Arrays.asList("a", "b"));
        gallery.getAdapter().refresh();
        assertEquals(0, current());
        assertTrue(gallery.hasNext());

        // an adapter with fewer view types than the one it replaces
        gallery.setAdapter(new GalleryAdapter(Arrays.asList("x", "y"), context) {
            @Override
            public int getViewTypeCount() {
                // Two view types, with every item in type 1. Replacing this adapter with the
                // single-type default one must still work.
                return 2;
            }

            @Override
            public int getItemViewType(int position) {
                return 1;
            }
        });
        gallery.setAdapter(new GalleryAdapter(Arrays.asList("c"), context));
        assertEquals(0, current());
        assertFalse(gallery.hasNext());
    }

    @Test
    public void shrinkingToOneItemDropsTheOldNeighbours() {
        List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c"));
        JGGalleryView gallery = gallery(true, items);
        GalleryAdapter adapter = gallery.getAdapter();
        assertTrue(gallery.hasNext());

        // Removes b and c in place. After refresh the one remaining item has no neighbours, even
        // in circular mode.
        items.subList(1, 3).clear();
        adapter.refresh();
        assertFalse(gallery.hasNext());
        assertFalse(gallery.hasPrevious());
    }
}
