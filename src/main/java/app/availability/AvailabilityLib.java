package app.availability;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtilLight;

/**
 * The static availability checks ApiAvailability calls, under the names it uses.
 */
final class AvailabilityLib {
    static final int CLIENT_VERSION = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;

    static int resolveError(Context context, int minApkVersion) {
        return GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, minApkVersion);
    }

    static boolean isUserResolvable(Context context, int code) {
        return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, code);
    }

    static void initialize(Context context) {
        CertificateContext.initialize(context);
    }

    static String getErrorString(int code) {
        return GooglePlayServicesUtilLight.getErrorString(code);
    }

    static boolean isKnownError(int code) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(code);
    }
}
