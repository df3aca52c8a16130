package app.map.camera;

import items.MapItem;

/**
 * Interface to be implemented by any map layer that one wants to use with JGMapView.
 */


public interface MapLayer {

    /**
     * Sets whether the layer is active.
     *
     * @param selected true to activate the layer
     */

    void setActive(boolean selected);

    /**
     * Called when layer is moved inside the display.
     *
     * @param offsetX Horizontal offset in screen pixels
     * @param offsetY Vertical offset in screen pixels
     */

    void onDrag(float offsetX, float offsetY);

    /**
     * Called with the latest camera state.
     *
     * @param trackedCamera Latest camera
     */

    void onCameraChanged(CameraTracker trackedCamera);

    /**
     * Returns the Coords of the layer.
     *
     * @return Coords of the layer
     * @see MapCoords
     */

    MapCoords getCoords();

    /**
     * Returns true if the layer contains given item.
     *
     * @param mapItem Item to check
     * @return true if the layer contains given item.
     */

    boolean contains(MapItem mapItem);

    // The renderer calls the members above under these names.

    default void onIdle(boolean selected) {
        setActive(selected);
    }

    default void onSizeChanged(float offsetX, float offsetY) {
        onDrag(offsetX, offsetY);
    }

    default boolean acceptItem(MapItem mapItem) {
        return contains(mapItem);
    }
}
