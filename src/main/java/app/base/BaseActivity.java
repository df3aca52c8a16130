package app.base;

import android.app.Activity;

/**
 * Common base of the app's screens (intro, language picker, help, gallery, main and card); they
 * host platform fragments through getFragmentManager().
 */
public class BaseActivity extends Activity {
}
