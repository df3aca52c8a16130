package p1;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * The icon bitmaps of a guide by name, as its content subscription loads them; the AR view draws
 * its markers with them.
 */
public class ImageList {
    private final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    public void put(String name, Bitmap bitmap) {
        bitmaps.put(name, bitmap);
    }

    /** The bitmap of that name, or null when the guide has none (or the name is null). */
    public Bitmap getBitmap(String name) {
        return name != null ? bitmaps.get(name) : null;
    }
}
