/*
 * Decodes a single gallery image off the UI thread and delivers it as a cached drawable. A
 * non-null database handle always decides the path: the image's resource id is looked up and its
 * blob decoded. Only without a handle is the image's file decoded. Any failure ends as a null
 * result, and the callback hears of it on the UI thread.
 */
package app.gallery;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.cache.AppConfig;
import app.database.CursorReader;
import app.database.DatabaseHandle;

/**
 * Reads one gallery image in the background, from the guide database (table iconos, by resource
 * id) when it is given one, else from the image's file, and hands it to the callback.
 */
public class CardImageLoader extends AsyncTask<CardImage, Void, AppConfig.CachedDrawable> {
    private final DatabaseHandle source;
    private final ImageLoadCallback callback;

    public CardImageLoader(DatabaseHandle source, ImageLoadCallback callback) {
        this.source = source;
        this.callback = callback;
    }

    @Override
    protected AppConfig.CachedDrawable doInBackground(CardImage... images) {
        CardImage image = images[0];
        Bitmap bitmap = null;
        // With a handle, the file is never tried, even when the row is missing; a handle that does
        // not open gives a null result.
        if (source != null) {
            if (source.open()) {
                CursorReader rs = source.query("SELECT image FROM iconos WHERE id = ?",
                        new String[]{ String.valueOf(image.getImageId()) });
                // Only the first matching row is read, and the cursor and handle are closed before
                // decoding.
                byte[] data = rs.moveToNext() ? rs.getBlob(0) : null;
                rs.close();
                source.close();
                if (data != null) {
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } else if (image.getFile() != null) {
            bitmap = BitmapFactory.decodeFile(image.getFile());
        }
        // A bitmap that does not decode, a missing row or a null file all end here as null.
        return (bitmap != null) ? new AppConfig.CachedDrawable(Resources.getSystem(), bitmap) : null;
    }

    @Override
    protected void onPostExecute(AppConfig.CachedDrawable result) {
        // The loader passes itself so a caller running several loads can tell which one finished.
        callback.onImageLoaded(this, result);
    }
}
