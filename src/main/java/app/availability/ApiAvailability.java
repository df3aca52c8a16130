/*
 * Turns Play services status codes into recovery intents and wraps GooglePlayServicesUtilLight
 * availability checks. The static methods hold the logic, and the instance methods reached through
 * getInstance delegate to them. getErrorCode checks against this library's own version code. Codes
 * 1 and 2 lead to an IntentFactory store intent for the services package, tagged with a channel
 * string built from versions and package names, or to a settings intent on wearables without a
 * store. Code 3 leads to a package intent, and any other code yields null, which
 * buildErrorPendingIntent passes on.
 */
package app.availability;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import app.common.IntentFactory;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;

public class ApiAvailability {

    /**
     * The library's own version code, used as the minimum version in getErrorCode and as the
     * second part of the channel string.
     */
    public static final int clientVersion = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    private static final ApiAvailability INSTANCE = new ApiAvailability();

    ApiAvailability() {
    }

    public static Intent getErrorResolutionIntent(Context context, int statusCode,
                                                  String installerPackage) {
        switch (statusCode) {
            case 1:
            case 2:
                // The null check lets getErrorIntent pass no context; without one the wearable
                // test is skipped and the store intent is built.
                if (context != null && DeviceProperties.isWearableWithoutPlayStore(context)) {
                    return IntentFactory.createSettingsIntent();
                }
                return IntentFactory.createStoreIntent("com.google.android.gms",
                                                       buildChannelName(context, installerPackage));
            case 3:
                return IntentFactory.createPackageIntent("com.google.android.gms");
            default:
                return null;
        }
    }

    public static ApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * The parameter enters as the minimum version to check against and leaves as a status code,
     * replaced by SERVICE_UPDATING when services may be mid-update.
     */
    public static int resolveErrorCode(Context context, int code) {
        code = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, code);

        if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, code))
            code = ConnectionResult.SERVICE_UPDATING;

        return code;
    }

    public static void initializeContext(Context context) {
        CertificateContext.initialize(context);
    }

    public static boolean isUserResolvableError(Context context, int code) {
        return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, code);
    }

    /**
     * The format is gcore_<clientVersion>-<installer>-<package>-<versionCode>, and every dash is
     * kept when a part is missing; with a null context and no installer the result is just the
     * prefix, the version and three dashes.
     */
    private static String buildChannelName(Context context, String inner) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("gcore_");
        stringBuilder.append(clientVersion);
        stringBuilder.append("-");

        if (!TextUtils.isEmpty(inner))
            stringBuilder.append(inner);

        stringBuilder.append("-");

        if (context != null)
            stringBuilder.append(context.getPackageName());

        stringBuilder.append("-");

        if (context != null) {
            try {
                // If the package is not found, the version part stays empty.
                stringBuilder.append(Wrappers.packageManager(context)
                                             .getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return stringBuilder.toString();
    }

    public PendingIntent getErrorPendingIntent(Context context, int error, int requestCode) {
        return buildErrorPendingIntent(context, error, requestCode, null);
    }

    public String getErrorString(int error) {
        return GooglePlayServicesUtilLight.getErrorString(error);
    }

    public int getErrorCode(Context context) {
        return resolveErrorCode(context, clientVersion);
    }

    @Deprecated
    public final Intent getErrorIntent(int error) {
        return getErrorResolutionIntent(null, error, null);
    }

    public boolean isKnownError(int code) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(code);
    }

    public final PendingIntent buildErrorPendingIntent(Context context, int error,
                                                       int requestCode, String installerPackage) {
        Intent intent = getErrorResolutionIntent(context, error, installerPackage);
        if (intent == null) {
            return null;
        }
        // FLAG_CANCEL_CURRENT cancels any existing matching pending intent with this request code
        // before the new one is made.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
