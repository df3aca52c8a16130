package com.meldetec.library.extensions.gallery;

import com.meldetec.rutando.tierraDinosaurios.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ScrollView;

import app.gallery.GalleryAdapter;
import app.gallery.GalleryListener;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Adapter view that shows one item at a time, with swipe transitions and an optional slideshow.
 */
public class JGGalleryView extends AdapterView<GalleryAdapter> {
    private static final int     MIN_TRANSITION_DURATION = 300;
    private static final int     MOVE_TRANSITION_DURATION = 400;
    private static final int     SLIDE_TRANSITION_DURATION = 900;
    private static final float   MOVE_THRESHOLD = 0.5f;
    private final Runnable slideShowRunnable = () -> advanceToNext();
    private float  touchSlop;
    private long defaultInterval;
    private long currentInterval;
    private long slideShowStartTime = 0;
    private long elapsedOffset = 0;
    private boolean autoStartSlideShow;
    private boolean circular;
    private float changeThreshold;
    private View.OnTouchListener userTouchListener;
    private ParentScrollTouchListener parentScrollListener;
    private ValueAnimator scrollAnimator;
    private Handler handler;
    protected GalleryAdapter adapter;
    private boolean cancelSlideShowOnTouch;
    protected int itemWidth;
    protected int itemHeight;
    private int   leftOffset;
    private GalleryListener galleryListener;
    private boolean pendingSwap;
    private int pendingTouches;
    private float touchDownX;
    private float lastTouchY;
    private float velocityX;
    private ArrayList<Stack<View>> recycledViews;
    protected static ViewGroup.LayoutParams matchParams =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);


    protected GallerySlot leftSlot;
    protected GallerySlot rightSlot;
    protected GallerySlot currentSlot;
    protected float scrollFraction;
    private int touchState; // 0 = IDLE, 1 = TOUCH_DOWN, 2 = DRAGGING, 3 = ZOOMING
    private boolean slideShowOn;
    private boolean paused;
    protected boolean needsRelayout;
    private boolean wasPaused;
    private boolean detached;

    protected AdapterObserver dataObserver;
    private VelocityTracker velocityTracker;


    /**
     * Creates a new Gallery View.
     *
     * @param context
     * @param attrs
     */
    public JGGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);


        init(context, attrs);
    }


    private void measureSlot(GallerySlot slot, int widthMeasureSpec, int heightMeasureSpec) {
        if (slot.view != null) {
            slot.view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Transitions to the next item, without notifying the {@link com.meldetec.library.extensions.gallery.JGGalleryView.AdapterObserver}.
     *
     * @param duration Animation duration (milliseconds).
     */
    private void animateToNext(long duration) {
        if (hasNext()) {

            removeSlideShowCallbacks();
            cancelScrollAnimation();

            scrollAnimator.setFloatValues(scrollFraction, -1.0f);
            scrollAnimator.setDuration(duration).start();
        }
    }

    /**
     * Moves to the given position, animated or not.
     *
     * @param position The position in the adapter.
     * @param duration Animation duration (milliseconds).
     * @param animate  Whether to animate the transition.
     */
    private void moveToItem(int position, long duration, boolean animate) {
        if (position == -1) {
            return;
        }

        int target = resolvePosition(position);
        if (target != -1) {
            cancelScrollAnimation();
            stopSlideShow();

            // The target is already current, so the view only animates or snaps back to scroll
            // fraction 0.
            if (target != currentSlot.position) {
                if (target == leftSlot.position) {
                    if (animate) {
                        animateToPrevious(duration);
                    } else {
                        shiftSlots(false);
                    }
                } else {
                    // Bind the target into the right slot, then swap it in once shifted
                    if (target != rightSlot.position) {
                        // pendingSwap makes shiftSlots run in swap mode, so the target that was
                        // bound out of order becomes current.
                        pendingSwap = true;
                        bindSlot(rightSlot, target);
                    }

                    if (animate) {
                        animateToNext(duration);
                    } else {
                        shiftSlots(true);
                    }
                }
            } else if (animate) {
                scrollAnimator.setFloatValues(scrollFraction, 0.0f);
                scrollAnimator.setDuration(duration).start();
            } else {
                scrollFraction = 0f;
                notifyScrollOffset(0f);
                requestLayout();
            }
        }
    }

    public boolean isSlideShowOn() {
        return slideShowOn;
    }

    /**
     * Transitions to the next item, without notifying the {@link com.meldetec.library.extensions.gallery.JGGalleryView.AdapterObserver}.
     */
    public void slideNext() {
        clearElapsedOffset();
        animateToNext(MOVE_TRANSITION_DURATION);
    }

    /**
     * Transitions to the previous item, without notifying the {@link com.meldetec.library.extensions.gallery.JGGalleryView.AdapterObserver}.
     * Uses the default transition duration - see {@link #MOVE_TRANSITION_DURATION}.
     */
    public void slidePrevious() {
        animateToPrevious(MOVE_TRANSITION_DURATION);
    }

    /**
     * Moves to the given position.
     *
     * @param position The position in the adapter.
     * @param animate  Whether to animate the transition.
     */
    public void setCurrentItem(int position, boolean animate) {
        moveToItem(position, SLIDE_TRANSITION_DURATION, animate);
    }

    protected void layoutSlots(int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }

        // Layout is skipped while the adapter data is invalidated.
        if (this.dataObserver.invalidated) {
            return;
        }


        // Apply scroll offset
        float offset = scrollFraction * itemWidth;

        // Apply overflow offset
        int overflowOffset = l - leftOffset;

        if (currentSlot.view != null) {
            if (currentSlot.view.getParent() == null) {
                // New view - layout and add
                currentSlot.view.layout(overflowOffset, getTop(), overflowOffset + itemWidth, getTop() + itemHeight);

                // The current view is inserted at index childCount - 1, ahead of the last child,
                // while neighbour views are inserted at index 0.
                addViewInLayout(currentSlot.view, getChildCount() - 1, matchParams, false);

            }
            else {
                if (needsRelayout) {
                    currentSlot.view.layout(overflowOffset, getTop(), overflowOffset + itemWidth, getTop() + itemHeight);
                }
            }
            currentSlot.view.setX(overflowOffset + offset);
        }

        // A positive offset shows the left neighbour and a negative one the right. The neighbour
        // moves at half the scroll speed, which gives a parallax effect.
        if (offset > 0) {
            removeSlotView(rightSlot.view);

            layoutView(leftSlot.view, overflowOffset, t);

            if (leftSlot.view != null) {
                leftSlot.view.setX(overflowOffset + ((offset - itemWidth) * 0.5f));
            }
        }
        else if (offset < 0) {
            removeSlotView(leftSlot.view);
            layoutView(rightSlot.view, overflowOffset, t);

            if (rightSlot.view != null) {
                rightSlot.view.setX(overflowOffset + ((itemWidth + offset) * 0.5f));
            }
        } else {
            removeSlotView(leftSlot.view);
            removeSlotView(rightSlot.view);
        }

        needsRelayout = false;
    }

    /**
     * Removes the view from this layout, if it is attached.
     *
     * @param view
     */
    protected void removeSlotView(View view) {
        if (view != null && view.getParent() != null) {
            removeViewInLayout(view);
        }
    }

    /**
     * Temporarily detaches the adapter: pauses the slideshow and releases the side views.
     */
    public void detachAdapter() {
        // Detach is idempotent. The paused state is saved so reattach resumes only a slideshow
        // that was running.
        if (!detached) {
            wasPaused = paused;
            if (!wasPaused) {
                pauseSlideShow();
            }

            cancelScrollAnimation();

            if (adapter != null) {
                scrollFraction = 0f;
                notifyScrollOffset(scrollFraction);
                requestLayout();

                // Release the side views
                if (rightSlot.view != null) {
                    adapter.recycleView(rightSlot.view, rightSlot.viewType);
                }

                if (leftSlot.view != null) {
                    adapter.recycleView(leftSlot.view, leftSlot.viewType);
                }

                adapter.onDetached();
            }
            detached = true;
        }
    }

    /**
     * Reattaches the adapter, after {@link #detachAdapter()}.
     */
    public void reattachAdapter() {
        if (detached) {
            if (!wasPaused) {
                resumeSlideShow();
            }

            if (adapter != null) {

                adapter.onAttached();

                if (rightSlot.view != null) {
                    // The side views are bound again through the adapter after the reattach.
                    rightSlot.view = adapter.getView(rightSlot.position, this.rightSlot.view, this);
                }


                if (leftSlot.view != null) {
                    leftSlot.view = adapter.getView(leftSlot.position, this.leftSlot.view, this);
                }

            }

            detached = false;
        }
    }

    /**
     * Starts the slideshow if the adapter has items.
     */
    public void startSlideShow() {
        // Only while the slideshow is off or paused: it is on again when the adapter has items,
        // and then resumed.
        if (!slideShowOn || paused) {
            this.slideShowOn = adapter != null && adapter.getCount() > 0;
            resumeSlideShow();
            notifyStatusChanged();
        }
    }

    /**
     * Stops the slideshow and clears the elapsed offset.
     */
    public void stopSlideShow() {
        // Clearing slideShowOn stops the slideshow until startSlideShow runs again; pausing alone
        // keeps it resumable.
        if (slideShowOn) {
            clearElapsedOffset();
            slideShowOn = false;
            notifyStatusChanged();
        }
        pauseSlideShow();
    }

    /**
     * Gets the current {@link GalleryAdapter}.
     *
     * @return
     */
    @Override
    public GalleryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Gets the scroll threshold - fraction of a step needed to cause a change in position. See {@link #scrollFraction}.
     *
     * @return
     */
    public float getChangeThreshold() {
        return changeThreshold;
    }

    /**
     * Gets an estimate of the current time elapsed into the slideshow.
     *
     * @return Current time elapsed in milliseconds.
     */
    public long getCurrentDuration() {
        if (currentSlot == null) {
            return 0;
        }

        return elapsedBeforeItem(currentSlot.position) + getCurrentTimeElapsedTime();
    }

    /**
     * Gets the listener that receives gallery events.
     *
     * @return
     */
    public GalleryListener getGalleryListener() {
        return galleryListener;
    }

    /**
     * Unsupported. Use {@link #getGalleryListener()} instead to receive selection events.
     *
     * @return
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Unsupported. Use {@link #setCurrentItem(int, boolean)} instead.
     *
     * @param position
     */
    @Override
    public void setSelection(int position) {

    }

    /**
     * Sets whether touching the gallery stops the slideshow, instead of only pausing it.
     *
     * @param cancelSlideShowOnTouch Whether to enable.
     */
    public void setCancelSlideShowOnTouch(boolean cancelSlideShowOnTouch) {
        this.cancelSlideShowOnTouch = cancelSlideShowOnTouch;
    }

    /**
     * Sets the scroll threshold at which a release will result in the next/current position becoming the selected item.
     * <p/>
     * This equals the fraction of a slide the user must scroll before this view changes position.
     *
     * @param changeThreshold The threshold, as a fraction (default = 0.1);
     */
    public void setChangeThreshold(float changeThreshold) {
        this.changeThreshold = changeThreshold;
    }

    /**
     * Sets whether this view should repeat the slideshow indefinitely.  Defaults to false.
     *
     * @param circular
     */
    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    /**
     * Sets the current time elapsed into the slideshow, and animates to the corresponding position.
     *
     * @param duration Duration, in milliseconds.
     */
    public void setCurrentDuration(long duration) {
        Adapter currentAdapter = this.adapter;
        if (currentAdapter != null) {
            int count = currentAdapter.getCount();
            boolean oldSlideShowOn = slideShowOn,
                    oldPaused = paused;

            // One transition (SLIDE_TRANSITION_DURATION, 900 ms) is added here and subtracted per
            // item, so each item takes its interval plus one transition. Example: intervals 5000 and 5000
            // with duration 6000: remaining starts at 6900, item 0 leaves 6900 - 5900 = 1000, and
            // 1000 < 5000 selects item 1 with offset 1000.
            long remaining = duration + SLIDE_TRANSITION_DURATION;

            // Find position that contains this time extent
            for (int i = 0; i < count; i++) {
                long itemDuration = adapter.getItemInterval(i);
                // An interval of 0 from the adapter means the item uses the default interval.
                if (itemDuration == 0) {
                    itemDuration = defaultInterval;
                }

                if (remaining < itemDuration) {
                    // setCurrentItem calls stopSlideShow, which clears slideShowOn, pauses and clears
                    // the offset. Because of that, the offset and both flags are written back
                    // after the call.
                    setCurrentItem(i, true);
                    elapsedOffset = remaining;
                    slideShowOn = oldSlideShowOn;
                    paused = oldPaused;
                    Log.d("testGallery - duration", (String.format("duration: %d , item %d  offsetElapsedTime: %d",
                            (duration), i, (elapsedOffset))));
                    return;
                }

                remaining -= itemDuration + SLIDE_TRANSITION_DURATION;
            }

            // Not found - defaults to beginning
            setCurrentItem(0, true);
            // With no matching item, playback restarts at item 0 with an offset equal to one
            // transition time.
            elapsedOffset = SLIDE_TRANSITION_DURATION;
            slideShowOn = oldSlideShowOn;
            paused = oldPaused;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Sets the listener for gallery events.
     *
     * @param galleryListener The listener to assign.
     */
    public void setGalleryListener(GalleryListener galleryListener) {
        this.galleryListener = galleryListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        userTouchListener = l;
    }

    /**
     * Pauses the slideshow.
     */
    public void pauseSlideShow() {
        if (!paused) {
            // Cancel callbacks, calculate remaining time for when we resume
            captureElapsedOffset();
            paused = true;
            removeSlideShowCallbacks();
        }
    }

    /**
     * Sets the scroll view that is scrolled vertically while this view is touched.
     *
     * @param parent
     */
    public void setParentScroll(ScrollView parent) {
        if (parent != null) {
            parentScrollListener = new ParentScrollTouchListener(parent);
        } else {
            parentScrollListener = null;
        }
        setOnTouchListener(parentScrollListener);
    }

    /**
     * Resumes the slideshow.
     */
    public void resumeSlideShow() {
        paused = false;
        restartSlideShowIfActive();
    }

    public boolean hasNext() {
        return rightSlot.position >= 0;
    }

    public boolean hasPrevious() {
        return leftSlot.position >= 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }

        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_CANCEL:
                onTouchUp();
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                if (pendingTouches == 0) {
                    // A release seen while intercepting settles only when the rounded pixel offset
                    // is non-zero.
                    int offset = Math.round(scrollFraction * itemWidth);

                    if (offset != 0) {
                        settle(scrollFraction);
                    }
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE: {
                if (touchState == 1) {
                    cancelScrollAnimation();
                    detectDrag(ev);
                }

                if (touchState == 2) {
                    // Once dragging, events are intercepted from the children.
                    return true;
                } else if (touchState == 3) {
                    return false;
                }

                velocityTracker.addMovement(ev);
            }
            break;
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
        }

        // Allow parent scroll control
        if (parentScrollListener != null) {
            parentScrollListener.handleTouch(this, ev);
        }

        return false;
    }

    private void onTouchDown(MotionEvent ev) {
        // Ignore additional touches
        if (pendingTouches > 0) {
            return;
        }

        pendingTouches++;

        // Cancel scroll immediately - hold scroll position
        cancelScrollAnimation();

        // A touch stops the slideshow only when cancelSlideShowOnTouch is set; otherwise it
        // pauses, and release resumes it.
        if (cancelSlideShowOnTouch && slideShowOn) {
            stopSlideShow();
        } else {
            pauseSlideShow();
        }
        // Drag is measured from the initial touch point
        touchDownX = ev.getRawX();
        lastTouchY = ev.getRawY();

        // Start velocity tracking
        if (touchState == 0) {
            velocityX = 0;
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }
            velocityTracker.addMovement(ev);

        }

        if (userTouchListener != null) {
            userTouchListener.onTouch(this, ev);
        }

        touchState = 1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        layoutSlots(l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The left edge is recorded so that layout can shift children by any difference from the l
        // passed to onLayout.
        this.leftOffset = getLeft();

        measureSlot(currentSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(rightSlot, widthMeasureSpec, heightMeasureSpec);
        measureSlot(leftSlot, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        itemWidth = w;
        itemHeight = h;
        needsRelayout = true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are ignored while a transition animates or when there are no children.
        if (getChildCount() == 0 || scrollAnimator.isRunning()) {
            return false;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL:
                onTouchUp();
                scrollFraction = 0f;
                notifyScrollOffset(scrollFraction);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp();
                if (touchState == 0) {
                    clearElapsedOffset();
                    cancelScrollAnimation();
                    // The release is projected about 0.2 s ahead using the x velocity in px/s,
                    // which is then turned into a fraction of the item width. Example: 1000 px/s
                    // on a 500 px item adds 0.4.
                    settle(scrollFraction + velocityX * 0.2f / itemWidth);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                if (touchState == 1) {
                    cancelScrollAnimation();
                    detectDrag(ev);
                }

                if (touchState == 2) {
                    scrollFraction = (ev.getRawX() - touchDownX) / itemWidth;
                    // Dragging toward a side with no neighbour is held at 0.
                    if (leftSlot.position < 0 && scrollFraction > 0 || rightSlot.position < 0 && scrollFraction < 0)
                        scrollFraction = 0f;
                    notifyScrollOffset(scrollFraction);
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    velocityX = velocityTracker.getXVelocity();
                    requestLayout();
                }
            }
            break;
        }

        return true;
    }

    @Override
    public void setAdapter(GalleryAdapter adapter) {
        // Views are recycled to the old adapter before it is unregistered.
        removeAllViewsInLayout();

        // Release the previous adapter
        if (this.adapter != null && dataObserver != null) {

            // Clear views
            recycleSlot(rightSlot);
            recycleSlot(leftSlot);
            recycleSlot(currentSlot);

            scrollFraction = 0f;
            clearRecycledViews();

            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        this.adapter = adapter;
        if (this.adapter != null) {
            ensureRecycledStacks();
            dataObserver = new AdapterObserver();
            this.adapter.registerDataSetObserver(dataObserver);
            dataObserver.onChanged();

            if (autoStartSlideShow) {
                startSlideShow();
            }
        } else {
            if (recycledViews != null) {
                recycledViews.clear();
            }

            requestLayout();
        }

    }

    private void ensureRecycledStacks() {
        int viewTypeCount = adapter.getViewTypeCount();

        int existingCount = 0;
        if (recycledViews == null) {
            recycledViews = new ArrayList<Stack<View>>(viewTypeCount);
        } else {
            existingCount = recycledViews.size();
            recycledViews.ensureCapacity(adapter.getViewTypeCount());
        }

        // Complete array
        if (existingCount < viewTypeCount) {
            for (int i = existingCount; i < viewTypeCount; i++) {
                recycledViews.add(new Stack<View>());
            }
        }
        // Need to trim array
        else if (existingCount > viewTypeCount) {
            for (int i = viewTypeCount; i < existingCount; i++) {
                // Each pass removes the same index, trimming the list back to viewTypeCount
                // entries.
                recycledViews.remove(viewTypeCount);
            }
        }
    }

    private void detectDrag(MotionEvent ev) {
        if (Math.abs(touchDownX - ev.getRawX()) > touchSlop) {
            touchState = 2;
        }
    }

    /**
     * Notifies the listener of the current item.
     */
    private void notifyItemSelected() {
        if (galleryListener != null && currentSlot != null) {
            galleryListener.onItemSelected(currentSlot.position, currentSlot.item);
        }
    }

    /**
     * Notifies status: 0 = no slideshow, 1 = paused, 2 = playing.
     */
    private void notifyStatusChanged() {
        if (galleryListener != null) {
            // Status codes: 0 when the slideshow is off, 1 when paused, 2 when playing.
            galleryListener.onStatusChanged(slideShowOn ? paused ? 1 : 2 : 0);
        }
    }

    private void notifyScrollOffset(float offset) {
        if (galleryListener != null) {
            // The offset is negated before it is passed to the listener.
            galleryListener.onScroll(-offset, leftSlot.item, currentSlot.item, rightSlot.item);
        }
    }

    /**
     * Initializes this view.
     *
     * @param context
     * @param attrs
     */
    private void init(Context context, AttributeSet attrs) {
        handler = new Handler(context.getMainLooper());
        needsRelayout = false;
        pendingTouches = 0;
        userTouchListener = null;

        scrollFraction = 0f;

        // Width and height start at 1 so that divisions by itemWidth before the first size change
        // never divide by zero.
        itemWidth = 1;
        itemHeight = 1;
        recycledViews = null;

        leftSlot = new GallerySlot();
        rightSlot = new GallerySlot();
        currentSlot = new GallerySlot();

        pendingSwap = false;
        touchState = 0;
        slideShowOn = false;
        detached = false;
        wasPaused = false;

        // Default values
        circular = false;
        changeThreshold = .1f;
        cancelSlideShowOnTouch = true;
        defaultInterval = 5000;
        autoStartSlideShow = true;
        // The drag slop is 10 dp, converted to pixels.
        touchSlop = ((context.getResources().getDisplayMetrics().density) * 10);


        initAnimator();

        if (attrs != null) {
            if (!isInEditMode()) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.galleryAttr);
                int indexCount = a.getIndexCount();
                for (int i = 0; i < indexCount; ++i) {
                    int attr = a.getIndex(i);
                    if (attr == R.styleable.galleryAttr_circular) {
                        circular = a.getBoolean(attr, circular);
                    } else if (attr == R.styleable.galleryAttr_changeThreshold) {
                        changeThreshold = a.getFloat(attr, changeThreshold);
                    } else if (attr == R.styleable.galleryAttr_cancelSlideShowOnTouch) {
                        cancelSlideShowOnTouch = a.getBoolean(attr, cancelSlideShowOnTouch);
                    } else if (attr == R.styleable.galleryAttr_slideShowInterval) {
                        defaultInterval = (long) (a.getFloat(attr, defaultInterval) * 1000);
                    } else if (attr == R.styleable.galleryAttr_autoStartSlideShow) {
                        autoStartSlideShow = a.getBoolean(attr, autoStartSlideShow);
                    }
                }

                a.recycle();
            }
        }

        // A non-positive interval disables auto-start. The attribute is read in seconds and stored
        // in milliseconds.
        if (defaultInterval < 0.01) {
            autoStartSlideShow = false;
        }
    }

    private void onTouchUp() {
        // Reset the touch state and resume the slideshow.
        if (pendingTouches < 1) {
            return;
        }

        clearElapsedOffset();
        resumeSlideShow();
        pendingTouches = 0;

        // The velocity tracker is released only when a touch was in progress; touchState 0 means
        // it may already be null.
        if (touchState != 0) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchState = 0;
    }

    /**
     * Animates back to the current item, or on to the neighbour the fraction points at.
     *
     * @param fraction Projected scroll fraction.
     */
    private void settle(float fraction) {
        if (leftSlot.position < 0 && fraction > 0 || rightSlot.position < 0 && fraction < 0) {
            fraction = 0f;
        }

        // A fraction at or below the threshold (0.1 by default) snaps back. Otherwise the view
        // animates a full step: +1 moves to the previous item, -1 to the next.
        if (Math.abs(fraction) <= changeThreshold) {
            scrollAnimator.setFloatValues(scrollFraction, 0.0f);
        } else if (fraction > 0) {
            scrollAnimator.setFloatValues(scrollFraction, 1.0f);
        } else {
            scrollAnimator.setFloatValues(scrollFraction, -1.0f);
        }

        scrollAnimator.setDuration(MIN_TRANSITION_DURATION).start();
    }

    public void animateToPrevious(long duration) {
        if (hasPrevious()) {
            clearElapsedOffset();
            cancelScrollAnimation();
            removeSlideShowCallbacks();

            scrollAnimator.setFloatValues(scrollFraction, 1.0f);
            scrollAnimator.setDuration(duration).start();
        }
    }

    private void restartSlideShowIfActive() {
        if (isSlideShowActive()) {
            removeSlideShowCallbacks();
            scheduleNextSlide();
        }
    }

    private void scheduleNextSlide() {
        // The start time is backdated by elapsedOffset so that getCurrentTimeElapsedTime counts
        // time already spent on this item before a pause.
        slideShowStartTime = (SystemClock.elapsedRealtime() - elapsedOffset);

        currentInterval = getSlideShowInterval();
        // The delay is the interval minus the time already used. Example: interval 5000 with
        // offset 1200 fires after 3800 ms. A negative offset lengthens the delay.
        handler.postDelayed(slideShowRunnable, currentInterval - elapsedOffset);
        Log.d("testGallery", (String.format("  currentInterval: %d offsetElapsedTime: %d", (currentInterval), (elapsedOffset))));
        // The offset is used up once it has been folded into the start time and the delay, so it
        // is cleared to keep the next schedule from applying it again.
        clearElapsedOffset();
    }

    private boolean isSlideShowActive() {
        return slideShowOn && !paused;
    }

    private void clearElapsedOffset() {
        elapsedOffset = 0;
    }

    /**
     * Initializes the animator engine.
     */
    private void initAnimator() {

        scrollAnimator = new ValueAnimator();
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollFraction = (Float) animation.getAnimatedValue();

                // Scrolling toward a side with no neighbour (position -1) is clamped to 0 and the
                // animation stops.
                if (leftSlot.position < 0 && scrollFraction > 0 || rightSlot.position < 0 && scrollFraction < 0) {
                    scrollFraction = 0f;
                    cancelScrollAnimation();
                }

                notifyScrollOffset(scrollFraction);
                requestLayout();
            }
        });
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator a) {
                // A cancelled animation drops a far-target swap that was waiting to run.
                pendingSwap = false;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // A fraction past half a step counts as a completed move; anything less stays on
                // the current item.
                if (scrollFraction < -MOVE_THRESHOLD) {
                    shiftSlots(true);
                } else if (scrollFraction > MOVE_THRESHOLD) {
                    shiftSlots(false);
                }

                restartSlideShowIfActive();

            }
        });
    }

    private void cancelScrollAnimation() {
        if (scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
    }

    private long getCurrentTimeElapsedTime() {
        if (slideShowStartTime > 0) {
            return SystemClock.elapsedRealtime() - slideShowStartTime;
        }

        return 0;
    }

    private long getSlideShowInterval() {
        if (currentSlot != null && currentSlot.interval > 0) {
            return currentSlot.interval;
        }


        return defaultInterval;
    }

    /**
     * Runs the next slide transition from the slideshow timer.
     */

    private void advanceToNext() {
        animateToNext(SLIDE_TRANSITION_DURATION);
    }

    private void removeSlideShowCallbacks() {
        handler.removeCallbacks(slideShowRunnable);
    }

    /**
     * Shifts the slots after a transition to the next or previous item.
     */
    private void shiftSlots(boolean leftGesture) {
        // Normal shift: the three slots rotate, and the one that fell off the far end is rebound
        // to the new neighbour.
        if (!pendingSwap) {
            int newPos;
            GallerySlot oldSlot;

            if (leftGesture) {
                oldSlot = leftSlot;
                leftSlot = currentSlot;
                currentSlot = rightSlot;

                // Set next item
                rightSlot = oldSlot;
                newPos = nextPosition(currentSlot.position, true);
            } else {
                oldSlot = rightSlot;
                rightSlot = currentSlot;
                currentSlot = leftSlot;

                // Set previous item
                leftSlot = oldSlot;
                newPos = nextPosition(currentSlot.position, false);
            }

            bindSlot(oldSlot, newPos);
        } else {
            // A pending swap means moveToItem bound a far target into rightSlot. After shifting
            // forward, the old current slot becomes the new right slot, and both neighbours are
            // rebound around the target.
            GallerySlot tempSlot = currentSlot;

            currentSlot = rightSlot;
            rightSlot = tempSlot;
            bindSlot(leftSlot, nextPosition(currentSlot.position, false));
            bindSlot(rightSlot, nextPosition(currentSlot.position, true));

            pendingSwap = false;
        }

        // Reset scroll state
        scrollFraction = 0;
        notifyScrollOffset(scrollFraction);
        requestLayout();
        notifyItemSelected();
    }

    /**
     * Binds the adapter view to the specified reusable view, and saves the result in that slot.
     *
     * @param slot     The slot to bind.
     * @param position The position in the adapter to bind.
     */
    private void bindSlot(GallerySlot slot, int position) {
        int viewType;

        // Position -1 means no item, and it maps to viewType -1, which leaves the slot empty.
        if (position < 0) {
            viewType = -1;
        } else {
            viewType = adapter.getItemViewType(position);
        }

        // With the same view type, the slot's view is handed back to the adapter for rebinding.
        // When the type changes, the old view goes onto its type's recycle stack, and a view of
        // the new type is taken from the stack if there is one.
        if (viewType == slot.viewType) {
            if (viewType != -1) {
                slot.view = adapter.getView(position, slot.view, this);

                // Notify new (or updated) object.
                slot.item = adapter.getItem(position);
                slot.interval = adapter.getItemInterval(position);
            }
        } else {
            // Recycle the old view
            if (slot.viewType != -1) {
                if (adapter != null) {
                    adapter.recycleView(slot.view, slot.viewType);
                    // The view is given to the adapter and also pushed onto this type's stack for
                    // reuse.
                    recycledViews.get(slot.viewType).push(slot.view);
                }
                slot.view = null;
                slot.item = null;
            }

            // Set the new view
            if (viewType != -1) {
                // Reuse a recycled view of this type, if any
                Stack<View> s = recycledViews.get(viewType);
                slot.view = adapter.getView(position, (!s.isEmpty() ? s.pop() : null), this);

                // Notify new object.
                slot.item = adapter.getItem(position);
                slot.interval = adapter.getItemInterval(position);
            }

            slot.viewType = viewType;
        }

        slot.position = position;
    }

    private void clearRecycledViews() {
        if (recycledViews != null) {
            for (Stack<View> stack : recycledViews) {
                stack.clear();
            }
        }
    }

    private long elapsedBeforeItem(int position) {
        long time = 0;

        for (int i = 0; i < position; i++) {
            long interval = adapter.getItemInterval(i);
            // Unlike setCurrentDuration, this sum uses only the intervals, with no transition
            // time. The default interval replaces an interval of 0 or less, as in playback.
            if (interval <= 0) {
                interval = defaultInterval;
            }

            time += interval;
        }

        return time;
    }

    private int nextPosition(int position, boolean forward) {
        if (!dataObserver.invalidated && adapter != null) {
            if (adapter.areAllItemsEnabled()) {
                // The neighbour is one step away, wrapping only when circular. When some items are
                // disabled, the search steps until it finds an enabled item or reaches -1. With a
                // circular list that has no enabled item, this loop never ends.
                return normalizePosition(forward ? (position + 1) : (position - 1));
            } else {
                do {
                    position = normalizePosition(forward ? (position + 1) : (position - 1));
                } while (position >= 0 && !adapter.isEnabled(position));

                return position;
            }
        }

        return -1;
    }

    /**
     * Normalizes the position and returns it if that item is enabled, else -1.
     *
     * @param position
     * @return
     */
    private int resolvePosition(int position) {
        boolean invalidated = dataObserver == null || dataObserver.invalidated;
        int result = -1;
        if (!invalidated && adapter != null) {
            int normalized = normalizePosition(position);
            if (adapter.areAllItemsEnabled() || adapter.isEnabled(normalized)) {
                result = normalized;
            }
        }
        return result;
    }

    /**
     * Normalizes position for circular boundaries.
     *
     * @param position
     * @return
     */
    private int normalizePosition(int position) {
        // Out-of-range positions wrap to the opposite end when circular, and become -1 otherwise.
        if (position < 0) {
            if (circular) {
                return adapter.getCount() - 1;
            } else {
                return -1;
            }
        } else if (position >= adapter.getCount()) {
            if (circular && adapter.getCount() > 0) {
                return 0;
            } else {
                return -1;
            }
        }

        return position;
    }

    private void captureElapsedOffset() {
        long nowElapsed = getCurrentTimeElapsedTime();
        if (currentInterval <= nowElapsed) {
            // Past the end of the interval, the overshoot minus the transition time is capped at
            // 0, so the stored offset is 0 or negative. Example: interval 5000, elapsed 5200 gives
            // min(200 - 900, 0) = -700.
            nowElapsed = Math.min((nowElapsed - currentInterval) - SLIDE_TRANSITION_DURATION, 0);
        }

        elapsedOffset = nowElapsed;
    }

    private void recycleSlot(GallerySlot slot) {
        if (slot.view != null) {
            adapter.recycleView(slot.view, slot.viewType);

            slot.view = null;
            slot.item = null;
            slot.viewType = -1;
        }
    }

    protected void layoutView(View view, int l, int t) {
        if (view != null) {
            if (view.getParent() == null) {
                addViewInLayout(view, 0, matchParams, true);
            } else {
                // Don't relayout if not needed
                if (!needsRelayout) {
                    return;
                }
            }

            view.layout(l, t, l + itemWidth, t + itemHeight);
        }
    }

    /**
     * Tests whether a vertical drag is in progress. If so, sets vertical scroll to startScrollY
     * of the scroll view, plus the distance dragged since lastY.
     */
    private class ParentScrollTouchListener implements OnTouchListener {
        // Parent scroll view
        private final ScrollView scrollView;
        // Whether the touch is down and undecided, and whether a vertical scroll is in progress.
        private boolean pressed, scrolling;
        // Y position the scroll is measured from, and X position of the touch down
        private float lastY, downX;
        // Scroll y starting position
        private int startScrollY;

        ParentScrollTouchListener(ScrollView parent) {
            super();
            scrollView = parent;
            pressed = false;
            scrolling = false;
            lastY = 0f;
            downX = 0f;
        }


        private void scrollToFinger(MotionEvent me) {
            // Scroll y position based on vertical delta from last touch position
            if (scrolling) {
                // Scrolling moves the ScrollView opposite to the finger, measured from the scroll
                // position at touch down.
                scrollView.scrollTo(0, startScrollY + (int) (lastY - me.getRawY()));
            }
        }


        // Processes touch events for this view
        void handleTouch(View v, MotionEvent me) {
            switch (me.getAction()) {
                case MotionEvent.ACTION_MOVE:

                    if (pressed) {
                        // A vertical move beyond touchSlop turns the press into a parent scroll.
                        // The distance is then measured from this point, so the jump past the slop
                        // is not applied.
                        scrolling = Math.abs(lastY - me.getRawY()) > touchSlop;
                        pressed = !scrolling;

                        // Measure from here once scrolling starts
                        if (scrolling) {
                            lastY = me.getRawY();
                        }
                    }
                    // Adjust scroll y position if scrolling
                    scrollToFinger(me);

                    break;
                case MotionEvent.ACTION_DOWN:
                    if (scrollView != null) {
                        pressed = true;
                        lastY = me.getRawY();
                        downX = me.getRawX();
                        startScrollY = scrollView.getScrollY();
                    }

                    // Prevent the parent from stealing touch events
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    //This only matters if we had a vertical drag in progress
                    scrollToFinger(me);
                    pressed = scrolling = false;
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent me) {
            handleTouch(v, me);
            // The event is passed to this view's onTouchEvent directly, which keeps horizontal
            // dragging working while this listener is installed.
            v.onTouchEvent(me);
            return true;
        }
    } // ParentScrollTouchListener

    /**
     * Rebinds the slots when the adapter data changes.
     */
    class AdapterObserver extends DataSetObserver {
        boolean invalidated = false;

        @Override
        public void onChanged() {
            super.onChanged();
            invalidated = false;

            // The current slot rebinds to the first enabled item. Neighbours are bound only when
            // there are at least 2 items, so a single item has no left or right slot.
            bindSlot(currentSlot, nextPosition(-1, true));

            // With one item, a circular list would have made the item its own neighbour, so
            // then both neighbours are emptied.
            if (adapter.getCount() > 1) {
                bindSlot(leftSlot, nextPosition(currentSlot.position, false));
                bindSlot(rightSlot, nextPosition(currentSlot.position, true));
            } else {
                bindSlot(leftSlot, -1);
                bindSlot(rightSlot, -1);
            }

            scrollFraction = 0f;
            notifyScrollOffset(scrollFraction);
            requestLayout();
            notifyItemSelected();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            invalidated = true;
        }
    }

    /**
     * Holds a view bound to an adapter position.
     */
    protected static class GallerySlot {

        private int viewType;
        private int position;

        protected View view;
        private Object item;
        private long interval;

        GallerySlot() {
            viewType = -1;
            position = -1;
            view = null;
            item = null;
        }
    }
}
