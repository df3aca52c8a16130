/*
 * Activity that reads a QR code with the camera and hands it back to the activity that started it.
 * On create it checks Google Play services, then the camera permission, and only then starts the
 * CameraScanner on the surface view. When the user resolves a Play services error dialog or grants
 * the permission, the answer comes back through onActivityResult or onRequestPermissionsResult,
 * which resume that same chain. The scanner reports its preview size through onCameraSizeChanged,
 * which scales the surface to fill the frame. A scanned code, or an empty one from the back
 * button, is passed through the application's translate and returned with RESULT_OK before the
 * activity finishes.
 */
package com.meldetec.rutando.jg.qr_reader;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import r2.CameraScanner;
import r2.ScanListener;

public final class QRActivityView extends AppCompatActivity implements ScanListener {

    /**
     * Built with this activity at construction and released in onDestroy.
     */
    private final CameraScanner scanner = new CameraScanner(this);

    /**
     * Request codes for the permission request and the Play services dialog; they differ so the
     * result callbacks can tell which request is answering.
     */
    private final int cameraPermissionRequest;
    private final int playServicesRequest;
    { // Action Codes
        cameraPermissionRequest = 1001;
        playServicesRequest = 1002;
    }

    private SurfaceView cameraSurfaceView;
    private FrameLayout cameraFrame;

    /**
     * Preview size last reported by the scanner; both stay zero until the first
     * onCameraSizeChanged, so until then updatePreviewLayout does nothing.
     */
    private int previewWidth;
    private int previewHeight;

    // Scales the camera preview to cover the frame and centers it
    private void updatePreviewLayout()
    {
        if (0 == previewHeight || 0 == previewWidth) { return; }

        int frameW = cameraFrame.getMeasuredWidth();
        int frameH = cameraFrame.getMeasuredHeight();
        // Before the first layout pass the frame measures zero, so the preview is left as it is.
        if (0 == frameH || 0 == frameW) { return; }

        ViewGroup.LayoutParams layout = cameraSurfaceView.getLayoutParams();

        // Aspect ratio of the camera preview, whose landscape frames show turned upright; it is
        // compared with the frame's own height/width ratio to pick which side fills the frame.
        double previewRatio = previewWidth/(double)previewHeight;
        // Example: a 640x480 preview gives a ratio of 1.333; a 1080x1920 frame gives 1.778, so the
        // else branch sets width round(1920/1.333)=1440 and height 1920.
        if (previewRatio > frameH/(double)frameW) {
            layout.width = frameW;
            layout.height = (int) Math.round(frameW * previewRatio);
        } else {
            layout.width = (int) Math.round(frameH / previewRatio);
            layout.height = frameH;
        }
        // Shifts the oversized surface back by half its overflow so both sides are cropped
        // equally; in the example above X moves by 0.5*(1080-1440) = -180.
        cameraSurfaceView.setTranslationX(0.5f * (frameW - layout.width));
        cameraSurfaceView.setTranslationY(0.5f * (frameH - layout.height));
        cameraSurfaceView.setLayoutParams(layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_reader);

        cameraSurfaceView = findViewById(R.id.cameraSurfaceView);
        cameraFrame = findViewById(R.id.cameraFrameView);

        checkPlayServices();
    }

    @Override
    protected void onDestroy() {
        scanner.release();
        super.onDestroy();
    }

    /**
     * Returns an empty code, so the caller gets RESULT_OK with no qr_value extra.
     */
    public final void onPressBack(View view)
    {
        onQrCodeScanned("");
    }

    private void startScanner()
    {
        int perm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // The surface stays hidden while the permission is pending and is made visible again
            // only when it is granted.
            cameraSurfaceView.setVisibility(View.GONE);
            ActivityCompat.requestPermissions(this,
                    new String[]{ android.Manifest.permission.CAMERA },
                    cameraPermissionRequest);
        } else {
            scanner.start(this, cameraSurfaceView);
        }
    }

    private void checkPlayServices()
    {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        int status = googleApi.isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            startScanner();
        } else if(googleApi.isUserResolvableError(status)) {
            // When the user closes this dialog, its result comes back to onActivityResult with
            // playServicesRequest.
            Dialog dialog = googleApi.getErrorDialog(this, status, playServicesRequest);
            dialog.show();
        } else {
            onPlayServicesUnavailable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The Play services error dialog answers here once the user has dealt with it.
        if (requestCode == playServicesRequest) {
            if (resultCode == RESULT_OK) {
                startScanner();
            } else {
                onPlayServicesDenied();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, such as an interrupted request, is ignored and nothing is started.
        if (grantResults.length == 0) { return; }
        boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);

        if (permissionGranted) {
            // For this code the scanner is started through startScanner, which checks the camera
            // permission again.
            if (requestCode == playServicesRequest) {
                startScanner();
            } else if (requestCode == cameraPermissionRequest) {
                cameraSurfaceView.setVisibility(View.VISIBLE);
                scanner.start(this, cameraSurfaceView);
            }
        } else {
            if (requestCode == playServicesRequest) {
                onPlayServicesDenied();
            } else if (requestCode == cameraPermissionRequest) {
                onCameraPermissionDenied();
            }
        }
    }

    public final void onPlayServicesDenied()
    {

    }

    public void onCameraPermissionDenied()
    {

    }

    public final void onPlayServicesUnavailable()
    {

    }

    @Override
    public void onQrCodeScanned(String qrCode)
    {
        // If the application is not a MainApp, or translate returns null, the raw code is returned
        // unchanged.
        String newCode = qrCode;
        Application app = getApplication();
        if (app instanceof MainApp) {
            newCode = ((MainApp)app).translate(qrCode);
        }
        if (null == newCode) { newCode = qrCode; }

        Intent data = new Intent();
        // The test uses the raw code, so an empty scan adds no extra even if translation turned it
        // into something else.
        if (qrCode.length() > 0) {
            data.putExtra("qr_value", newCode);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCameraReady()
    {

    }

    @Override
    public void onCameraSizeChanged(int w, int h)
    {
        // The layout is redone only when the size actually changes, so repeated reports of the
        // same size cost nothing.
        if (h != previewHeight || w != previewWidth) {
            previewHeight = h;
            previewWidth = w;

            updatePreviewLayout();
        }
    }

    @Override
    public void onScannerError()
    {

    }
}
