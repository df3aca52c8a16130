/*
 * Map marker that draws the current cell of a FrameAtlas at its location and steps the animation
 * on each update. draw first checks visibility. That check reprojects the location and clips the
 * frame's bounds only when the marker is dirty or the map centre moved; otherwise it reuses the
 * last onScreen result.
 */
package map.marker;

import android.graphics.PointF;
import android.graphics.RectF;

import com.meldetec.library.extensions.map.MapRenderer;

import items.MapItem;

import quadtree.GeoPoint2;

public class AnimatedMarker extends MapItem {
  private RectF bounds = new RectF();
  private FrameAtlas frame;
  private PointF position;

  public boolean updateVisibility(MapRenderer mapView) {
    boolean visible;
    // && binds tighter, so a filter hides the marker only while filtering is enabled; an absent or
    // unloaded atlas also hides it.
    if (frame == null || hidden || filterEnabled && filteredOut || !frame.isLoaded()) {
      onScreen = false;
      visible = false;
    } else {
      if (dirty || mapView.isCenterChanged()) {
        mapView.toScreen(location, position);
        bounds.set(frame.bounds);
        bounds.offset(position.x, position.y);
        onScreen = mapView.clipToView(bounds);
        dirty = false;
      }
      visible = onScreen;
    }
    return visible;
  }

  @Override
  public void update(GeoPoint2 tp) {
    super.update(tp);
    frame.nextFrame();
  }

  private void reset(boolean visible) {
    enabled = visible;
    dirty = false;
    frame = null;
    position = new PointF();
  }

  public AnimatedMarker(boolean visible) {
    super(0f, 28f);
    reset(visible);
  }

  public void setFrame(FrameAtlas frame) {
    this.frame = frame;
  }

  public void draw(MapRenderer mapView) {
    if (updateVisibility(mapView)) {
      mapView.bindFrameAtlas(frame);
      mapView.drawMarker(this);
    }
  }

  public FrameAtlas getFrame() {
    return frame;
  }

  public float getPositionX() {
    return position.x;
  }

  public float getPositionY() {
    return position.y;
  }
}
