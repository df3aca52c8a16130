package app.base;

import android.os.Build;
import android.view.View;

/**
 * Workarounds for old devices.
 */
public class Compat {
    /** Devices before Android 5, whose views need help to redraw transformed views. */
    public static boolean legacyDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

    private Compat() {
    }

    /**
     * Readies a view that was just moved, rotated or animated to be drawn again: old devices do not
     * always invalidate it (nor its parent) by themselves.
     */
    public static void prepareForAnimation(View view) {
        // Does nothing on Android 5 and later or for a null view, so callers need not check
        // either.
        if (legacyDevice && view != null) {
            view.invalidate();
            if (view.getParent() instanceof View) {
                ((View) view.getParent()).invalidate();
            }
        }
    }
}
