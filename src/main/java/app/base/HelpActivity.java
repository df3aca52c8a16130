/*
 * Shows a swipeable series of help images, listed by name in a string-array resource, with
 * indicator buttons for the current page, and keeps the screen in portrait. onCreate resolves each
 * name to a drawable id, builds one indicator per page and shows the page given in the intent.
 * Swipes and indicator taps go through showImage. showImage decodes the bitmap on every switch,
 * with no cache. On OutOfMemoryError it trims the shared ImageCache and retries, and as a last
 * step it schedules one delayed retry, held in pendingRunnable so that a newer switch or onDestroy
 * can cancel it.
 */
package app.base;

import app.text.SafeUtils;

import app.text.ViewUtils;

import app.network.ConnectionManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.cache.AppConfig;
import app.cache.ImageCache;

@SuppressLint("Registered")
public abstract class HelpActivity extends BaseActivity implements ViewSwitcher.ViewFactory {
    /**
     * Cap on each indicator's width: 30 times AppConfig's density, rounded up, which is 90 px at
     * density 3.0.
     */
    private static final int maxIndicatorWidth = (int) Math.ceil(AppConfig.getInstance().getDensity() * 30);

    protected ImageSwitcher imageSwitcher;

    private int[] imageIds;
    private ImageButton[] indicatorButtons;
    private LinearLayout indicatorLayout;
    private int imageCount;
    private int currentIndex;

    protected boolean forward;
    private GestureDetector gestureDetector;
    /**
     * Delayed retry queued after two failed decodes. It is null when no retry is pending.
     */
    private Runnable pendingRunnable;

    /**
     * Decodes the full resource bitmap on the calling thread every time it is called.
     */
    private Drawable createDrawable(int id, Resources res) {
        return new BitmapDrawable(res, BitmapFactory.decodeResource(res, id));
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Waits for a nonzero width, divides it among the pages, caps each share at
            // maxIndicatorWidth and then unregisters itself, so it sizes the buttons once. At
            // density 1.0, 200 px over 5 pages gives 40 px, which is capped to 30.
            if (indicatorLayout.getWidth() > 0) {
                int indicatorWidth = indicatorLayout.getWidth() / imageCount;
                if (indicatorWidth>  maxIndicatorWidth) indicatorWidth = maxIndicatorWidth;
                for (View v: indicatorButtons) {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    lp.width = indicatorWidth;
                    v.setLayoutParams(lp);
                }
                ViewUtils.removeGlobalLayoutListener(indicatorLayout, this);
            }
        }
    };

    private final View.OnClickListener indicatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the page index. The slide direction depends on whether the target
            // comes after the current page, and tapping the current page does nothing.
            int index = (Integer) v.getTag();
            if (index != currentIndex) {
                animateSlide(index > currentIndex);
                showImage(index);
                ConnectionManager.getInstance().logEvent(64, String.valueOf(index));
            }
        }
    };

    private ImageButton createIndicatorButton(int index) {
        ImageButton button = new ImageButton(getApplicationContext());
        button.setImageResource(R.drawable.view_help_button);
        button.setTag(index);
        ViewUtils.setBackgroundDrawableCompat(button, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(maxIndicatorWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(lp);
        button.setOnClickListener(indicatorClickListener);
        return button;
    }

    private void showImage(final int index) {
        // Only valid indices pass. A currentIndex of -1 marks the first call, when there is no
        // previous indicator to clear.
        if (index < imageCount && index >= 0) {
            boolean clear = (currentIndex == -1);
            if (!clear) {
                ViewUtils.setSelectedState(indicatorButtons[currentIndex], false);
            }

            currentIndex = index;

            if (imageSwitcher != null) {
                // A retry still queued for an earlier page would later overwrite this one, so it
                // is cancelled first.
                if (pendingRunnable != null) {
                    imageSwitcher.removeCallbacks(pendingRunnable);
                    pendingRunnable = null;
                }

                try {
                    imageSwitcher.setImageDrawable(createDrawable(imageIds[index], imageSwitcher.getResources()));
                } catch (OutOfMemoryError oome) {
                    // Trimming the shared image cache may free enough memory for the second
                    // decode.
                    ImageCache.getInstance().trimMemory();
                    try {
                        imageSwitcher.setImageDrawable(createDrawable(imageIds[index], imageSwitcher.getResources()));
                    } catch (OutOfMemoryError oome2) {
                        // The switcher is blanked so that the previous page does not stay on
                        // screen after the failed decode.
                        imageSwitcher.setImageDrawable(null);
                        // Try once more after a short delay
                        pendingRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    imageSwitcher.setImageDrawable(createDrawable(imageIds[index], imageSwitcher.getResources()));
                                } catch (OutOfMemoryError oome2) {
                                    Log.e("Help Activity", "unable to load Drawable: " + index);
                                }
                                // Cleared even after a failure, so the next switch finds no
                                // pending retry.
                                pendingRunnable = null;
                            }
                        };
                        imageSwitcher.postDelayed(pendingRunnable, 250);
                    }
                }

            }

            ViewUtils.setSelectedState(indicatorButtons[currentIndex], true);
        }
    }

    protected void animateSlide(boolean forward) {
        if (this.forward != forward) {
            this.forward = forward;
            imageSwitcher.setInAnimation(this,  forward ? R.anim.slide_in_right  : R.anim.slide_in_left);
            imageSwitcher.setOutAnimation(this, forward ? R.anim.slide_out_left : R.anim.slide_out_right);
        }
    }

    @Override
    public View makeView() {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        return iv;
    }

    @Override
    public void onBackPressed() {
        ConnectionManager.getInstance().logAction(6);
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Portrait is requested again on each configuration change so that the screen stays
        // upright.
        super.onConfigurationChanged(newConfig);
        //Prevent rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context app = this.getApplicationContext();
        String[] helplist = getResources().getStringArray(R.array.help_items);
        String pkgname = app.getPackageName();
        imageIds = new int[helplist.length];

        pendingRunnable = null;

        setContentView(R.layout.activity_skhelp);
        //Prevent rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        indicatorLayout = findViewById(R.id.helpIndicator);
        imageCount = helplist.length;
        if (imageCount > 0) {
            indicatorButtons = new ImageButton[imageCount];
            for (int i = 0; i < helplist.length; ++i) {
                String item = helplist[i];
                // getIdentifier returns 0 for a name that matches no drawable.
                imageIds[i] = app.getResources().getIdentifier(item, "drawable", pkgname);
                indicatorButtons[i] = createIndicatorButton(i);
                if (indicatorLayout != null) {
                    indicatorLayout.addView(indicatorButtons[i]);
                }
            }
        }
        if (indicatorLayout != null) {
            indicatorLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        currentIndex = -1;
        imageSwitcher = findViewById(R.id.imageSwitcher);
        if (imageSwitcher != null) {
            imageSwitcher.setFactory(this);
            forward = false;
            animateSlide(true);
        }

        // Saved state is not consulted, so a recreated screen starts again at the intent's page.
        int selected = getIntent().getIntExtra("com.meldetec.rutando.JGHelpActivity.default", 0);
        showImage(selected);

        gestureDetector = new GestureDetector(this, new SafeUtils.SwipeGestureListener() {
            @Override
            public void onSwipeLeft() {
                animateSlide(true);
                // Wraps around: with 5 pages, a left swipe from index 4 shows index 0, and a right
                // swipe from 0 shows 4.
                showImage((currentIndex + 1) % imageCount);
                ConnectionManager.getInstance().logEvent(63, String.valueOf(currentIndex));
            }

            @Override
            public void onSwipeRight() {
                animateSlide(false);
                showImage(((currentIndex == 0 ? imageCount : currentIndex) - 1));
                ConnectionManager.getInstance().logEvent(63, String.valueOf(currentIndex));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Removes a retry that is still queued so that it never runs after the activity is
        // destroyed.
        if (pendingRunnable != null && imageSwitcher != null) {
            imageSwitcher.removeCallbacks(pendingRunnable);
        }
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
    public boolean onTouchEvent(MotionEvent ev) {
        // Only touches that the child views do not consume reach this method, and only those are
        // checked for swipes.
        return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

}
