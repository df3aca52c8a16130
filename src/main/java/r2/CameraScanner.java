package r2;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Runs the back camera's preview on a SurfaceView while its surface exists and decodes QR codes
 * from the preview frames; the first code found is reported once to the ScanListener.
 */
public class CameraScanner implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final ScanListener listener;
    private final QRCodeReader reader = new QRCodeReader();

    private Activity activity;
    private SurfaceHolder holder;
    private Camera camera;
    private int frameWidth;
    private int frameHeight;
    private boolean scanned;

    public CameraScanner(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the preview on the view's surface, now if it exists or else once it is created.
     */
    public void start(Activity activity, SurfaceView view) {
        this.activity = activity;
        // Unhooks the earlier view's holder so its surface events no longer open or close this
        // scanner's camera.
        if (holder != null) {
            holder.removeCallback(this);
        }
        holder = view.getHolder();
        holder.addCallback(this);
        Surface surface = holder.getSurface();
        // An already created surface gets no surfaceCreated call, so the camera is opened here
        // instead.
        if (surface != null && surface.isValid()) {
            openCamera();
        }
    }

    /**
     * Stops the preview and frees the camera.
     */
    public void release() {
        if (holder != null) {
            holder.removeCallback(this);
            holder = null;
        }
        closeCamera();
    }

    private void openCamera() {
        // start() and surfaceCreated() can both call this; only one camera is held at a time.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Searching downwards picks the highest-numbered back camera. id ends at -1 when there is
        // none.
        int id = Camera.getNumberOfCameras() - 1;
        for (; id >= 0; --id) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
        }
        if (id < 0) {
            listener.onScannerError();
            return;
        }
        try {
            camera = Camera.open(id);
            // The sensor's frames turned to the screen's orientation (back camera).
            int degrees = 90 * activity.getWindowManager().getDefaultDisplay().getRotation();
            // getRotation() gives 0 to 3 quarter turns. Example: sensor 90 and rotation 1 give (90
            // - 90 + 360) % 360 = 0. Adding 360 keeps the result non-negative.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

            Camera.Parameters params = camera.getParameters();
            // An unsupported focus mode would make setParameters throw, so it is only set when
            // offered.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(params);
            }
            // Each frame is decoded as frameWidth by frameHeight, so these must match the running
            // preview.
            Camera.Size size = params.getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
            listener.onCameraSizeChanged(frameWidth, frameHeight);

            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Releases a partly opened camera. onCameraReady is reported only when every step
            // succeeded.
            closeCamera();
            listener.onScannerError();
            return;
        }
        listener.onCameraReady();
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Once a code is found, later frames are ignored.
        if (scanned || data == null) {
            return;
        }
        // The luminance is the first width*height bytes of the NV21 frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, frameWidth, frameHeight,
                0, 0, frameWidth, frameHeight, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            scanned = true;
            listener.onQrCodeScanned(result.getText());
        } catch (ReaderException e) {
            // No readable QR code in this frame: wait for the next one.
        } finally {
            // Runs after success and failure alike, so no reader state carries into the next
            // frame.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        closeCamera();
    }
}
