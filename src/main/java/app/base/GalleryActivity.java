/*
 * Shows a swipeable full-screen gallery of card images passed in the launching intent, with a row
 * of indicator buttons that marks the current image. onCreate reads the images and an optional
 * database source, builds one indicator per image and calls showImage. Swipes and indicator taps
 * also go through showImage. showImage fills the switcher's view either from a private LRU cache
 * keyed by image index or through an asynchronous CardImageLoader whose result is cached when it
 * arrives. The shared ImageCache can ask this gallery to empty its cache, and onBackPressed sets
 * the cache to null so that late loads are discarded.
 */
package app.base;

import app.text.SafeUtils;

import app.text.ViewUtils;

import app.network.ConnectionManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.gallery.CardImage;
import app.gallery.CardImageLoader;
import app.gallery.CardImageView;
import app.gallery.ImageLoadCallback;

import app.cache.AppConfig;
import app.cache.ImageCache;

import app.database.DatabaseHandle;

import java.util.ArrayList;

public abstract class GalleryActivity extends BaseActivity implements ViewSwitcher.ViewFactory, ImageCache.Listener {

    /**
     * Database handle passed to the loader only for images that report having a source.
     */
    private DatabaseHandle source;
    private ArrayList<CardImage> images;

    /**
     * Index of the shown image. It is -1 until the first showImage call, which lets that call fill
     * the visible view without animating.
     */
    private int currentIndex;
    /**
     * Direction the switcher's animations are currently set up for. animateSlide touches the
     * animations only when this changes.
     */
    private boolean forward;
    private int imageCount;
    private LinearLayout indicatorLayout;
    private int circleMaxSize;
    private ImageButton[] indicatorButtons;
    private ViewSwitcher imageSwitcher;
    /**
     * Decoded drawables keyed by image index. It is null after onBackPressed, and showImage then
     * does nothing.
     */
    private AppConfig.LruCache<Integer> imageCache;
    private GestureDetector gestureDetector;
    /**
     * Load in flight for the current image. Each showImage that needs a load replaces it, and a
     * later switch cancels it first.
     */
    private CardImageLoader loadTask;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        private int lastWidth = 0;

        @Override
        public void onGlobalLayout() {
            // Runs only when the measured width changes (tracked in lastWidth). The width is
            // divided among the images and capped at circleMaxSize: 300 px over 12 images gives 25
            // px each, while 300 px over 2 images gives 150 px, which is then capped. The listener
            // is attached only when there are at least two images.
            if (indicatorLayout.getWidth() != lastWidth) {
                lastWidth = indicatorLayout.getWidth();
                int indicatorWidth = lastWidth / imageCount;
                if (indicatorWidth >  circleMaxSize) indicatorWidth = circleMaxSize;
                for (View v: indicatorButtons) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = indicatorWidth;
                    v.setLayoutParams(lp);
                }
            }
        }

    };

    private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the index set in createIndicatorButton. The slide direction depends on
            // whether the target comes after the current image, and tapping the current image does
            // nothing.
            int index = (Integer) v.getTag();
            if (index != currentIndex) {
                animateSlide(index > currentIndex);
                showImage(index);
                ConnectionManager.getInstance().logEvent(66, String.valueOf(index));
            }
        }

    };

    private ImageButton createIndicatorButton(int index) {
        ImageButton button = new ImageButton(getApplicationContext());
        button.setImageResource(R.drawable.view_help_button);
        button.setTag(index);
        ViewUtils.setBackgroundDrawableCompat(button, null);
        // Starts at the maximum circle size. layoutListener narrows it once the row has been
        // measured.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(circleMaxSize, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(lp);
        button.setOnClickListener(indicatorClickListener);
        return button;
    }

    private void animateSlide(boolean forward) {
        if (this.forward != forward) {
            this.forward = forward;
            imageSwitcher.setInAnimation(this,  forward ? R.anim.slide_in_right  : R.anim.slide_in_left);
            imageSwitcher.setOutAnimation(this, forward ? R.anim.slide_out_left : R.anim.slide_out_right);
        }
    }

    /**
     * Ignores out-of-range indices and any call made after the cache was dropped. On a normal
     * switch it cancels the pending load, deselects the old indicator and remembers the outgoing
     * drawable. The new image goes into the switcher's hidden view, and showNext brings that view
     * in with the configured animation.
     */
    private void showImage(final int index) {
        if (index < imageCount && index >= 0 && imageCache != null) {
            boolean clear = (currentIndex == -1);
            AppConfig.CachedDrawable previousDrawable = null;
            if (!clear) {
                cancelLoad();
                ViewUtils.setSelectedState(indicatorButtons[currentIndex], false);
                previousDrawable = ((CardImageView) imageSwitcher.getCurrentView()).getImageDrawable();
            }

            currentIndex = index;

            if (imageSwitcher != null) {
                ViewSwitcher target = imageSwitcher;
                // On the first display there is nothing to animate from, so the visible view is
                // filled directly. Later switches fill the hidden next view instead.
                final CardImageView slide = (CardImageView) (clear ? target.getCurrentView() : target.getNextView());
                CardImage img = images.get(currentIndex);
                AppConfig.CachedDrawable cachedDrawable = imageCache.get(index);
                if (cachedDrawable != null) {
                    slide.setImageDrawable(cachedDrawable);
                } else {
                    loadTask = new CardImageLoader(img.hasSource() ? source : null, new ImageLoadCallback() {
                        @Override
                        public void onImageLoaded(CardImageLoader loader, AppConfig.CachedDrawable bitmap) {
                            // A newer showImage may have already replaced loadTask, so only the
                            // loader that matches the field clears it.
                            if (loader == loadTask) {
                                loadTask = null;
                            }
                            // The cache is gone once back was pressed; the image is then dropped.
                            if (bitmap != null && imageCache != null) {
                                imageCache.put(index, bitmap);
                                slide.setImageDrawable(bitmap);
                            }
                        }
                    });
                    loadTask.execute(img);
                }
                // Image info is set at once, even while the drawable is still loading.
                slide.setImageInfo(img);

                if (!clear) {
                    imageSwitcher.showNext();
                }
            }

            // Releases the drawable of the view just swapped out, after the switch, so the cache
            // may evict it.
            if (previousDrawable != null) {
                previousDrawable.setInUse(false);
            }

            ViewUtils.setSelectedState(indicatorButtons[currentIndex], true);
        }
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(false);
            // Clearing the field lets the load callback and the next showImage see that no load is
            // tracked.
            loadTask = null;
        }
    }

    @Override
    public long freeUnused(long timestamp) {
        // The timestamp is ignored. The result is the cache's held bytes before the reset minus
        // the value after it.
        long ret = 0L;
        if (imageCache != null) {
            ret = imageCache.getSize();
            imageCache.evictAllCount();
            ret -= imageCache.getSize();
        }
        return ret;
    }

    /**
     * The gesture detector sees every touch before the views do, so swipes work anywhere on screen
     * while taps still reach the indicator buttons.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The shared ImageCache calls this when it is cleared, and this gallery's own cache is emptied
     * through freeUnused.
     */
    @Override
    public void onCacheCleared() {
        freeUnused(0);
    }

    /**
     * The switcher builds its two views here, so both are CardImageViews, and the casts in
     * showImage rely on that.
     */
    @Override
    public View makeView() {
        CardImageView iv = new CardImageView(this);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return iv;
    }

    @Override
    public void onBackPressed() {
        // Once the cache is dropped, showImage and any pending load callback ignore their work
        // after the activity leaves.
        if (imageCache != null) {
            imageCache.evictAll();
        }
        imageCache = null;
        ConnectionManager.getInstance().logAction(6);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be read before the indicator buttons below are built, because they take it as their
        // starting width.
        circleMaxSize = getResources().getDimensionPixelSize(R.dimen.view_gallery_circle_maxsize);

        if (imageCache == null) {
            imageCache = new AppConfig.LruCache<Integer>(ImageCache.getInstance().computeCacheSize(0.25f, 50 * 1024 * 1024));
        }
        ImageCache.getInstance().addListener(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cagallery);
        Intent intent = getIntent();
        if (intent == null) return;

        DatabaseHandle.ImageSourceParcel sourceParcel = intent.getParcelableExtra("com.meldetec.rutando.JGGalleryActivity.source");
        source = sourceParcel != null ? sourceParcel.getSource() : null;
        Parcelable[] parcels = intent.getParcelableArrayExtra("com.meldetec.rutando.JGGalleryActivity.images");
        // Without an images array the count is zero, so no buttons are made and the indicator row
        // is hidden.
        imageCount = parcels != null ? parcels.length : 0;
        images = new ArrayList<CardImage>(imageCount);
        indicatorButtons = new ImageButton[imageCount];
        indicatorLayout = findViewById(R.id.imageIndicator);
        if (indicatorLayout != null) {
            if (imageCount > 1) {
                indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else {
                indicatorLayout.setVisibility(View.GONE);
            }
        }
        if (parcels != null) {
            for (int i = 0; i < imageCount; ++i) {
                images.add((CardImage) parcels[i]);
                indicatorButtons[i] = createIndicatorButton(i);
                if (indicatorLayout != null) {
                    indicatorLayout.addView(indicatorButtons[i]);
                }
            }
        }

        currentIndex = -1;
        imageSwitcher = findViewById(R.id.imageSwitcher);
        if (imageSwitcher != null) {
            imageSwitcher.setFactory(this);
            // forward is forced to false so that the animateSlide(true) call below always installs
            // the forward animations.
            forward = false;
            animateSlide(true);
        }

        int selected = 0;
        if (savedInstanceState == null) {
            selected = intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0);
        } else {
            // After recreation the saved index wins, and the intent's default is only the
            // fallback.
            selected = savedInstanceState.getInt("image", intent.getIntExtra("com.meldetec.rutando.JGGalleryActivity.default", 0));
        }
        showImage(selected);

        final float scale = getApplicationContext().getResources().getDisplayMetrics().density;

        if (imageCount > 1) {
            // The swipe thresholds scale with screen density: at density 2.0, the first two values
            // become 180 and 280 pixels.
            gestureDetector = new GestureDetector(this, new SafeUtils.SwipeGestureListener((int)(90 * scale), (int)(140 * scale), 350) {
                @Override
                public void onSwipeLeft() {
                    animateSlide(true);
                    // Wraps around: with 4 images, a left swipe from index 3 shows index 0.
                    showImage((currentIndex + 1) % imageCount);
                    ConnectionManager.getInstance().logEvent(65, String.valueOf(currentIndex));
                }

                @Override
                public void onSwipeRight() {
                    animateSlide(false);
                    // Wraps backward: from index 0 it goes to imageCount - 1, which is 3 with 4
                    // images.
                    showImage(((currentIndex == 0 ? imageCount : currentIndex) - 1));
                    ConnectionManager.getInstance().logEvent(65, String.valueOf(currentIndex));
                }
            });
        } else gestureDetector = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the load and unregistering both listeners stops callbacks into a destroyed
        // activity.
        cancelLoad();
        ImageCache.getInstance().removeListener(this);
        ViewUtils.removeGlobalLayoutListener(indicatorLayout, layoutListener);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectionManager.getInstance().pauseRunningTime();
    }

    public void onPressBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectionManager.getInstance().resumeRunningTime();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back to reopen the same image after recreation.
        outState.putInt("image", currentIndex);
    }

}
