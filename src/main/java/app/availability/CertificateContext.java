/*
 * Keeps the application context from the first non-null initialize call; later calls only log a
 * warning, and a null context leaves it unset for a later call.
 */
package app.availability;

import android.content.Context;
import android.util.Log;

final class CertificateContext {

    private static final Object lock = new Object();
    private static Context appContext;

    static synchronized void initialize(Context context) {
        if (appContext == null) {
            if (context != null)
                appContext = context.getApplicationContext();
        } else
            Log.w("GoogleCertificates", "GoogleCertificates has been initialized already");
    }
}
