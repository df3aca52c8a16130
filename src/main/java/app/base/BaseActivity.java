package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Common base of the app's screens (intro, language picker, help, gallery, main and card); they
 * host platform fragments through getFragmentManager().
 */
public class BaseActivity extends Activity {
    /** A screen's resources take the locale TextManager.setLanguage last set. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Configuration config = new Configuration();
        config.setLocale(Locale.getDefault());
        applyOverrideConfiguration(config);
    }
}
