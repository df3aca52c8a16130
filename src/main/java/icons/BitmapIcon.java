/*
 * decode turns the blob that IconLoader.load reads into a drawable, unload drops it, and isLoaded,
 * getByteCount and getBitmapDrawable all read that same field.
 */
package icons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap icon, optionally scaled to a width in pixels (0 keeps its size).
 */
public class BitmapIcon extends IconLoader {
  private final int size;
  /**
   * volatile, so a drawable set or cleared on one thread is seen by readers on another.
   */
  private volatile BitmapDrawable drawable;

  public BitmapIcon(long resId, int size) {
    super(resId);
    this.size = size;
  }

  @Override
  protected boolean decode(byte[] data) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    if (bitmap == null) {
      return false;
    }
    if ((size > 0) && (bitmap.getWidth() != size)) {
      // The aspect ratio is kept in integer math, at least 1 pixel: 300 by 200 scaled to 150 wide
      // gives 100.
      int height = Math.max(1, bitmap.getHeight() * size / bitmap.getWidth());
      bitmap = Bitmap.createScaledBitmap(bitmap, size, height, true);
    }
    drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
    return true;
  }

  @Override
  public void unload() {
    drawable = null;
  }

  @Override
  public boolean isLoaded() {
    return drawable != null;
  }

  @Override
  public int getByteCount() {
    // The field is read once, so an unload between the check and the use cannot make it null.
    BitmapDrawable current = drawable;
    return (current != null) ? current.getBitmap().getByteCount() : 0;
  }

  public BitmapDrawable getBitmapDrawable() {
    return drawable;
  }
}
