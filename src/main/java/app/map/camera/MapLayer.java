package app.map.camera;

import items.MapItem;

/**
 * Interface to be implemented by any map layer that one wants to use with JGMapView.
 */


public interface MapLayer {

    /**
     * Called when the renderer is idle: the frame is drawn and no layer is still loading.
     *
     * @param layerLoaded true when a layer has just finished loading, so the map is drawn again
     */

    void onIdle(boolean layerLoaded);

    /**
     * Called when the view size changes.
     *
     * @param width New width in dp
     * @param height New height in dp
     */

    void onSizeChanged(float width, float height);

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
     * Returns true if a tapped item may be picked.
     *
     * @param mapItem Item to check
     * @return true if the item may be picked.
     */

    boolean acceptItem(MapItem mapItem);
}
