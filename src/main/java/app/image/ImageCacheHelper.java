package app.image;

import app.download.Download;

/**
 * Static settings the catalog shares with the image loaders: the memory budget for catalog images
 * and the data versions of the loaded guides, which tell stale cached images.
 */
public final class ImageCacheHelper {
  /**
   * 0 until setCacheSize is called; the value is in bytes.
   */
  private static int cacheSize;

  private ImageCacheHelper() {
  }

  public static void setCacheSize(int bytes) {
    cacheSize = bytes;
  }

  public static int getCacheSize() {
    return cacheSize;
  }

  /**
   * Data version of the guide (Senda.dataVersion), 0 when it is not in the catalog.
   */
  public static int getDataVersion(int guideId) {
    Download download = Download.peek(guideId);
    // A guide with no download gives 0.
    return (download != null) ? download.getDataVersion() : 0;
  }

  /**
   * The newest data version among the catalog's guides.
   */
  public static int getDataVersionCode() {
    return Download.getNewestDataVersion();
  }
}
