package app.gallery;

import app.cache.AppConfig;

/**
 * Result of a CardImageLoader, on the UI thread; the drawable is null when the image could not be
 * read.
 */
public interface ImageLoadCallback {
    /**
     * The loader is passed so the caller can tell which request finished.
     */
    void onImageLoaded(CardImageLoader loader, AppConfig.CachedDrawable bitmap);
}
