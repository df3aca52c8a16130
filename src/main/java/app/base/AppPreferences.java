package app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

/**
 * The app's SharedPreferences and the process-wide flags, most of them copied from the app data
 * by MainApp at start.
 */
public final class AppPreferences {
    /** Key of the server dictionary in the app data. */
    public static final String connectionDataKey = "servers";

    public static boolean singleGuide;
    public static boolean singleProgram;
    public static int defaultProgram;
    public static int selectedProgramId;
    public static int selectedArea;
    public static Runnable optionsAction;
    public static boolean debugMode;
    public static boolean fullVersion;
    /** Server requests wait while this is false; nothing turns it off. */
    public static boolean loginEnabled = true;

    /**
     * Null until init runs; getPreferences and getPrefs return this same object.
     */
    private static SharedPreferences preferences;

    private AppPreferences() {
    }

    /**
     * The version names the preferences file, so a new version starts from empty preferences.
     */
    public static void init(int version, Context context) {
        // Preferences saved under an older version stay in their own file and are no longer read.
        preferences = context.getSharedPreferences("preferences_" + version, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static SharedPreferences getPrefs() {
        return preferences;
    }

    /**
     * Called after a view is moved with setX/setY: its parent redraws, so no trace of the view
     * stays where it was.
     */
    public static void refreshView(View view) {
        // A view whose parent is not a View, as at the root of a window, gets no redraw here.
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).invalidate();
        }
    }
}
