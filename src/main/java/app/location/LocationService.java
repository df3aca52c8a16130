package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

/**
 * Whether the device can give real positions: a GPS receiver, the location permission and
 * location turned on.
 */
public class LocationService {
    private static LocationService instance;

    private LocationService() {
    }

    /**
     * The context is not kept. init only creates the instance early, and getInstance creates the
     * same kind of instance lazily.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new LocationService();
        }
    }

    public static synchronized LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    /**
     * The device has a GPS receiver.
     */
    public boolean isAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * The app may read the fine location; when it may not yet, the user is asked (request code 1)
     * and the answer is false.
     */
    public boolean checkPermission(Activity activity) {
        // Context.checkPermission with the app's own pid and uid works on every API level, unlike
        // checkSelfPermission.
        if (activity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // requestPermissions exists only from API 23. Below that, permissions are granted at
        // install, so this only returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The answer comes later through the activity's onRequestPermissionsResult with
            // request code 1. The caller has to check again there.
            activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        return false;
    }

    /**
     * Location is turned on (the GPS or the network provider).
     */
    public boolean isEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // No location manager counts as location off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
