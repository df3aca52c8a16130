package app.map.camera;

/**
 * Helper class to keep track of camera's  updates and calculate values for some
 * changes.
 */

public class CameraTracker {

    private float density;
    private MapCamera camera = null;
    private double scale;
    /**
     * Change flags start as true so that consumers treat the first state as fully changed.
     */
    private boolean belowMaxZoom = false, aboveMinZoom = false, panning = false, centerChanged = true, zoomChanged = true, rotationChanged = true;

    /**
     * Class constructor.
     */


    public CameraTracker() {
        this(1);
    }

    /**
     * Class constructor with custom display density value.
     *
     * @param density Display density in android way.
     */

    public CameraTracker(float density) {
        scale = 1;
        this.density = density;
    }

    /** Returns true if camera's zoom level is below the maximum. */

    public boolean canZoomIn() {
        return belowMaxZoom;
    }

    /** Returns true if camera's zoom level is above the minimum. */

    public boolean canZoomOut() {
        return aboveMinZoom;
    }

    /**
     * Returns current Camera instance
     *
     * @return Current Camera instance
     */

    public MapCamera getCamera() {
        return camera;
    }

    /**
     * Returns cosinus of the camera's rotation angle.
     *
     * @return Cosinus of the camera's rotation angle
     */

    public double getCos() {
        return camera.getCos();
    }

    /**
     * Returns camera's resolution multiplied by the tracked scale factor
     *
     * @return Scaled resolution
     */

    public double getScale() {
        return scale * camera.getResolution();
    }

    /**
     * Returns sinus of the camera's rotation angle.
     *
     * @return Sinus of the camera's rotation angle
     */

    public double getSin() {
        return camera.getSin();
    }

    /**
     * Returns true if camera's center point was updated.
     *
     * @return True if camera's center point was updated
     */

    public boolean isCenterChanged() {
        return centerChanged;
    }

    /**
     * Returns true if camera's rotation angle was updated.
     *
     * @return True if camera's rotation angle was updated
     */

    public boolean isRotationChanged() {
        return rotationChanged;
    }

    /**
     * Returns true if camera's zoom level was updated.
     *
     * @return True if camera's zoom level was updated
     */

    public boolean isZoomChanged() {
        return zoomChanged;
    }

    /**
     * Copies info from provided camera and detects what has changed.
     *
     * @param newCamera Source camera to copy values from
     */

    public void update(MapCamera newCamera) {
        // On the first update there is no previous camera to compare with, so only a copy is made
        // and the flags keep their initial values.
        if (this.camera == null) {
            this.camera = new MapCamera();
            this.camera.copyFrom(newCamera);
            this.scale = this.camera.getCenter().getScaleFactor()/ this.density;
        } else {
            zoomChanged = !this.camera.sameZoomAs(newCamera);
            rotationChanged = !this.camera.sameRotationAs(newCamera);
            // A rotation change also counts as a center change, so consumers refresh everything
            // that depends on position.
            centerChanged = rotationChanged || !this.camera.sameBoundsAs(newCamera);
            this.camera.copyFrom(newCamera);
            if (zoomChanged || centerChanged) {
                scale = this.camera.getCenter().getScaleFactor() / density;
            }
            // Flags are set from a 1e-3 margin to the zoom limits.
            belowMaxZoom = newCamera.getMaxZoom() - newCamera.getZoom() > 1e-3;
            aboveMinZoom = newCamera.getZoom() - newCamera.getMinZoom() > 1e-3;
        }
    }
}
