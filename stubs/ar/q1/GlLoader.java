/*
 * STAND-IN (stubs/ar): the one-time OpenGL set-up of the panorama renderer (JGARView), which is
 * not rebuilt here. The stand-in view draws without OpenGL, so there is nothing to load; the call
 * only remembers that it was made for the application.
 */
package q1;

import android.content.Context;

public final class GlLoader {
    private static Context appContext;

    private GlLoader() {
    }

    public static synchronized void initialize(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }
}
