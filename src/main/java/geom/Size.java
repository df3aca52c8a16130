/*
 * Immutable width and height pair, compared by value.
 */
package geom;

/**
 * This class represents a 2D size with integer dimensions.
 */
public final class Size {

  private final int width;
  private final int height;

  public Size (int w, int h) {
    width = w;
    height = h;
  }
  

  public final int getHeight () {
    return height;
  }

  public final int getWidth () {
    return width;
  }

  @Override
  public final boolean equals (Object object) {
    if (object == null) {
      return false;
    }
    if (this == object) {
      return true;
    }
    if (object instanceof Size) {
      final Size that = (Size) object;
      return this.width == that.width && this.height == that.height;
    }
    return false;
  }

  @Override
  public final int hashCode () {
    // Swaps the 16-bit halves of width and XORs in height, so Size(1, 0) hashes to 65536 and
    // Size(0, 1) to 1.
    return height ^ (width >>> 16 | width << 16);
  }

  @Override
  public final String toString () {
    // Capacity 23 fits two ints of up to 11 characters each plus the x, as in "640x480".
    return new StringBuilder(23).append(width).append("x").append(height).toString();
  }

}
