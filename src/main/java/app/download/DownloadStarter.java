package app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Watches the device connection and reports its type (0 none, 1 slow mobile, 2 mobile, 3 wifi or
 * cable) and roaming to its listener, once on attach and on every change.
 */
public class DownloadStarter extends BroadcastReceiver {

    public interface Listener {
        void onConnectivityChanged(int type, boolean roaming);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The connectivity broadcast is sticky, so registering also delivers the current state; where
     * none is pending yet the current state is read at once.
     */
    @SuppressWarnings("deprecation")
    public void attach(Context context) {
        Context app = context.getApplicationContext();
        // A pending sticky intent comes back from registerReceiver. On null the state is read at
        // once with a null intent, which onReceive never reads.
        if (app.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)) == null)
            onReceive(app, null);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        int type = 0;
        boolean roaming = false;
        // No active network, or one not connected, reports type 0 without roaming.
        if (info != null && info.isConnected()) {
            roaming = info.isRoaming();
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                // Ethernet counts as 3, so wifi-only jobs also run on cable.
                case ConnectivityManager.TYPE_ETHERNET:
                    type = 3;
                    break;
                default:
                    // Any other network is graded by subtype: the 2G subtypes listed give 1,
                    // everything else, unknown included, gives 2.
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            type = 1;
                            break;
                        default:
                            type = 2;
                    }
            }
        }
        // Without a listener the change is dropped and not replayed when one is set later.
        if (listener != null)
            listener.onConnectivityChanged(type, roaming);
    }
}
