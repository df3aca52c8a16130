package map.item;

import app.map.camera.CameraTracker;
import items.MapItem;

/**
 * Repositions a map item once a frame.
 */
public interface MapItemUpdater {
    /**
     * The item is changed in place; nothing is returned.
     */
    void updateItem(MapItem item, CameraTracker tracker);
}
