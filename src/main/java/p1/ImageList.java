package p1;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

/**
 * The marker images of a guide's AR view: the bitmaps of the POI icons handed out for markers,
 * each kept once, for the view to load.
 */
public class ImageList {
    private final ArrayList<Bitmap> bitmaps = new ArrayList<>();

    /** The bitmap of a POI icon (null for none), kept in the list. */
    public Bitmap getBitmap(BitmapDrawable icon) {
        // A null icon or bitmap gives null and is never listed; each bitmap is listed once, and
        // nothing here removes one.
        Bitmap bitmap = icon != null ? icon.getBitmap() : null;
        if (bitmap != null && !bitmaps.contains(bitmap)) {
            bitmaps.add(bitmap);
        }
        return bitmap;
    }
}
