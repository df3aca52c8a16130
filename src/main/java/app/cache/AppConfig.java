package app.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.text.BitmapCache;

/**
 * Screen configuration taken at start: density, screen size, and the scale of the screen to the
 * design frame, a portrait screen of 320 x 480 units in which positions are given. It also makes
 * and frees the bitmaps of the map and AR views.
 */
public class AppConfig implements BitmapCache {
    private static final float DESIGN_WIDTH = 320f;
    private static final float DESIGN_HEIGHT = 480f;

    private static AppConfig instance;

    private final float density;
    private final int screenWidth;
    private final int screenHeight;
    private final float scale;

    /**
     * Read once at init; a later rotation or display change does not update these values.
     */
    private AppConfig(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
        // Portrait: the width is the shorter side, whatever the orientation at start.
        screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Example: a 1080-pixel-wide screen gives 1080 / 320 = 3.375 pixels per design unit.
        scale = screenWidth / DESIGN_WIDTH;
    }

    public static void init(Context context) {
        instance = new AppConfig(context);
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Same instance as getInstance; both give null before init.
     */
    public static AppConfig get() {
        return instance;
    }

    public float getDensity() {
        return density;
    }

    /**
     * Density-independent pixels to pixels.
     */
    public float getDensity(float dp) {
        return density * dp;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Screen pixels per design unit across.
     */
    public float getScale() {
        return scale;
    }

    /**
     * Same value as getScale.
     */
    public float getValue() {
        return scale;
    }

    public boolean isTablet(Context context) {
        // 600 dp is the usual smallest-width threshold for a tablet; this reads the current
        // configuration, not the one taken at start.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Design units across to pixels.
     */
    public int scaleX(float x) {
        // Example: x = 160 on a 1080-pixel-wide screen gives round(160 * 1080 / 320) = 540, the
        // middle.
        return Math.round(x * screenWidth / DESIGN_WIDTH);
    }

    /**
     * Design units down to pixels.
     */
    public int scaleY(float y) {
        // Each axis scales on its own, so shapes stretch when the screen is not 2:3; 240 on a
        // 1920-pixel-tall screen gives 960.
        return Math.round(y * screenHeight / DESIGN_HEIGHT);
    }

    @Override
    public Bitmap createBitmap(int width, int height) {
        // ARGB_8888 takes 4 bytes a pixel: a 320 x 480 bitmap is 614400 bytes.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void recycleBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    public Bitmap putBitmap(String filename, Bitmap bitmap) {
        return saveToFile(new File(filename), bitmap);
    }

    /**
     * Writes the bitmap as PNG; gives null when the file cannot be written.
     */
    @Override
    public Bitmap saveToFile(File file, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A cached image that knows whether a view shows it; an image in use is not evicted.
     */
    public static class CachedDrawable extends BitmapDrawable {
        private boolean inUse;

        public CachedDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        public void setInUse(boolean inUse) {
            this.inUse = inUse;
        }

        public boolean isInUse() {
            return inUse;
        }
    }

    /**
     * An image cache limited to a number of bytes, such as the share of ImageCache.newCache.
     */
    public static class LruCache<K> extends app.cache.LruCache<K, CachedDrawable> {
        public LruCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected boolean shouldEvict(K key, CachedDrawable value) {
            // Only images no view shows may be evicted, so setInUse must be kept up to date by
            // whoever shows the image.
            return !value.isInUse();
        }

        @Override
        protected int sizeOf(K key, CachedDrawable value) {
            // Counted in bytes to match maxBytes; an ARGB_8888 bitmap of 200 x 100 counts 80000.
            return value.getBitmap().getByteCount();
        }
    }
}
