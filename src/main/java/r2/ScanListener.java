package r2;

/**
 * Events of a CameraScanner, delivered on the thread that started it.
 */
public interface ScanListener {
    /**
     * The text of the first QR code found in the camera frames.
     */
    void onQrCodeScanned(String qrCode);

    /**
     * The camera preview is running.
     */
    void onCameraReady();

    /**
     * The size of the camera frames, as the sensor gives them (landscape).
     */
    void onCameraSizeChanged(int w, int h);

    /**
     * The camera could not be opened or started.
     */
    void onScannerError();
}
