package app.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import app.download.Download;
import app.download.DownloadItem;
import app.network.ConnectionListener;
import app.network.ConnectionListenerAdapter;
import app.network.ConnectionManager;
import app.network.ServerManager;
import app.text.TextManager;

/**
 * Common base of the app's screens (intro, language picker, help, gallery, main and card); they
 * host platform fragments through getFragmentManager(). While shown, a screen asks before a guide
 * download on mobile data: yes goes on over any connection (1), no waits for wifi (3).
 */
public class BaseActivity extends Activity {
    /** A screen's resources take the locale TextManager.setLanguage last set. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Only the locale is set. applyOverrideConfiguration must run before the resources are
        // first used, which is why it is called here.
        Configuration config = new Configuration();
        config.setLocale(Locale.getDefault());
        applyOverrideConfiguration(config);
    }

    private final ConnectionListener mobileDataListener = new ConnectionListenerAdapter() {
        @Override
        public boolean onNetworkChoiceNeeded(ServerManager connection, Download download) {
            final DownloadItem item = download.getItem();
            // The dialog answers later; until then the item's network type stays as it was.
            TextManager.getInstance().showYesNo("alert_down_mobile_data", (dialog, which) -> item.setNetworkType(1),
                    (dialog, which) -> item.setNetworkType(3), BaseActivity.this);
            return true;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in front, so the question is asked on a visible
        // screen.
        ConnectionManager.getInstance().addListener(mobileDataListener, null);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause, the reverse of the order in onResume.
        ConnectionManager.getInstance().removeListener(mobileDataListener);
        super.onPause();
    }
}
