/*
 * Declares operations to create and recycle bitmaps and to store them under a filename or into a
 * file.
 */
package app.text;

import android.graphics.Bitmap;

import java.io.File;

public interface BitmapCache {
    Bitmap createBitmap(int width, int height);
    void recycleBitmap(Bitmap bitmap);
    Bitmap putBitmap(String filename, Bitmap bitmap);
    Bitmap saveToFile(File file, Bitmap bitmap);
}
