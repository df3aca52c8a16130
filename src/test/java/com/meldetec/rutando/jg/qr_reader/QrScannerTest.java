/*
 * Drives QRActivityView with Robolectric's camera, surface, permission and dialog shadows. Before
 * each test one back camera with a 90-degree orientation is registered. createSurface fires the
 * surface callbacks by hand and reads the camera the scanner opened, and frameWithQrCode paints a
 * ZXing-encoded code into a synthetic NV21 frame that is fed to the preview callback. The three
 * tests cover returning decoded text as the activity result, asking for the camera permission
 * before showing the preview, and the Play services error dialog whose resolution starts the
 * scanner.
 */
package com.meldetec.rutando.jg.qr_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meldetec.rutando.tierraDinosaurios.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import r2.CameraScanner;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    /** Stands in for the device's Play services: present and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, so any availability check passes.
            return 0;
        }
    }

    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Camera id 0 is back-facing with a 90-degree sensor orientation, which is why the preview
        // is laid out turned, 480 wide by 640 tall.
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Makes the surface, as the window would, and returns the camera the scanner opened. */
    private static Camera createSurface(Activity activity) {
        SurfaceView view = activity.findViewById(R.id.cameraSurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        CameraScanner scanner = null;
        // Every callback gets surfaceCreated; each is cast to CameraScanner, and the last one's
        // camera is returned.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            scanner = (CameraScanner) callback;
        }
        // The opened camera is read from the scanner's private field "camera" by reflection.
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** A 640x480 NV21 frame: white, with the QR code of text drawn in black. */
    private static byte[] frameWithQrCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 holds width*height luma bytes plus half as many interleaved chroma bytes:
        // 640*480*3/2 = 460800.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    // Only the luma plane is written; offsets 170 = (640-300)/2 and 90 =
                    // (480-300)/2 centre the 300x300 code.
                    frame[(y + 90) * 640 + x + 170] = 0;
                }
            }
        }
        return frame;
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void returnsTheTextOfAQrCodeInACameraFrame() throws Exception {
        // The permission is granted before setup, so the scanner opens the camera without asking.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRActivityView activity = Robolectric.buildActivity(QRActivityView.class).setup().get();
        Camera camera = createSurface(activity);

        // The turned 640x480 preview covers the whole frame, centred.
        View frame = activity.findViewById(R.id.cameraFrameView);
        SurfaceView preview = activity.findViewById(R.id.cameraSurfaceView);
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        assertTrue(lp.width >= frame.getMeasuredWidth() && lp.height >= frame.getMeasuredHeight());
        assertEquals(frame.getMeasuredHeight(), lp.height);
        // The turned preview has a 3:4 aspect, so it matches the frame's height and its width is
        // three quarters of that: a 800 px tall frame gives 600 px.
        assertEquals(Math.round(frame.getMeasuredHeight() * 3 / 4.0), lp.width);

        // A frame of zeros has no code in it, and the activity must stay open.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertTrue(!activity.isFinishing());
        // The decode result shows right after the callback returns, with no looper idling needed.
        shadowOf(camera).invokePreviewCallback(frameWithQrCode("senda-7"));

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("senda-7", shadow.getResultIntent().getStringExtra("qr_value"));
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void asksForTheCameraPermissionWhenItIsMissing() {
        // No permission is granted in this test, so setup ends with a camera request and a hidden
        // preview.
        ActivityController<QRActivityView> controller = Robolectric.buildActivity(QRActivityView.class).setup();
        QRActivityView activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        SurfaceView preview = activity.findViewById(R.id.cameraSurfaceView);
        assertEquals(View.GONE, preview.getVisibility());

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The shadow grant makes later permission checks pass, and 0 is
        // PackageManager.PERMISSION_GRANTED in the result passed back.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{ 0 });
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(createSurface(activity));
    }

    @Test
    public void showsThePlayServicesErrorAndScansOnceItIsResolved() {
        QRActivityView activity = Robolectric.buildActivity(QRActivityView.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());

        // The user deals with the dialog's problem and comes back (request code 1002).
        activity.onActivityResult(1002, Activity.RESULT_OK, null);
        // The scanner starts: it asks for the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
