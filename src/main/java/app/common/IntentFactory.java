/*
 * Builds intents that send the user to the store listing, the system app-details screen or a
 * watch's own update action for a package.
 */
package app.common;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The intents that let the user install, update or enable Play services.
 */
public final class IntentFactory {
    // A watch updates Play services through its own settings.
    public static Intent createSettingsIntent() {
        Intent intent = new Intent("com.google.android.clockwork.home.UPDATE_ANDROID_WEAR_ACTION");
        intent.setPackage("com.google.android.wearable.app");
        return intent;
    }

    public static Intent createStoreIntent(String packageName, String tracking) {
        Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
        if (!TextUtils.isEmpty(tracking)) {
            uri.appendQueryParameter("pcampaignid", tracking);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        // Pinning the store package keeps any other app that handles market uris from answering.
        intent.setPackage("com.android.vending");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }

    public static Intent createPackageIntent(String packageName) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: uri picks which app the details screen shows.
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }
}
