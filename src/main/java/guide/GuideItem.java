package guide;

import android.graphics.drawable.Drawable;

import app.data.DataChangeListener;
import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;

import icons.BitmapIcon;
import icons.IconLoader;

import loading.Releasable;

/**
 * A link of the catalog (table links), shown in its group with a title and a thumbnail. Level 0
 * is the row, level 1 the thumbnail, which loads when a view asks for image changes.
 */
public class GuideItem extends Releasable<Integer> {
  private String groupId = "";
  private String title = "";
  private String link = "";
  private IconLoader thumbnail;

  public GuideItem(int idLink, DatabaseManager manager) {
    super(Integer.valueOf(idLink), manager);
  }

  public void readFrom(CursorReader rs) {
    // The fields change only when acquireLevel(0) succeeds. Otherwise they keep their earlier
    // values, empty strings at first.
    if (acquireLevel(0)) {
      groupId = rs.getString("groupId");
      title = rs.getString("titulo");
      link = rs.getString("link");
      // An icon_res of 0 gives no thumbnail, and readLevel, unloadLevel and getThumbnail all allow
      // for that null.
      thumbnail = IconLoader.fromResource(rs.getLong("icon_res"), 0, 0, manager, true);
    }
  }

  @Override
  protected void readLevel(DatabaseHandle db, int level) {
    if ((level == 1) && (thumbnail != null)) {
      thumbnail.load(db);
    }
  }

  @Override
  protected void unloadLevel(int level) {
    if ((level == 1) && (thumbnail != null)) {
      thumbnail.unload();
    }
  }

  @Override
  public int trimImages() {
    return trimIcon(thumbnail);
  }

  @Override
  public int getLevelMask() {
    // Binary 11: level 0 (the row) and level 1 (the thumbnail).
    return 3;
  }

  @Override
  protected void onImageRequested(DataChangeListener listener) {
    requestImage(thumbnail, listener);
  }

  public Integer getId() {
    return key;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The deep link the link opens.
   */
  public String getLink() {
    return link;
  }

  public Drawable getThumbnail() {
    // Null while the thumbnail is not loaded or when there is none.
    return (thumbnail instanceof BitmapIcon) ? ((BitmapIcon) thumbnail).getBitmapDrawable() : null;
  }
}
