/*
 * Runs the intro screen: it follows the best server connection, shows that server's news items in
 * a swiping background gallery, and drives the download of a guide or of program packages before
 * the user may go on. onCreate registers serverListener for the connection. Server status changes
 * pass through onDownloadState, and status 3 calls applyServer, which picks the guide or program
 * item and attaches a download callback. Those callbacks show and hide the downloading frame and
 * toggle the bottom bar through setActionsVisible. setActionsVisible also sets navigationEnabled,
 * which gates openMain and any deep link waiting in pendingLink. Intro audio, QR results, language
 * changes and an orientation gesture that acts like pressing enter share the same fields, so their
 * handlers depend on the lifecycle methods near the end.
 */
package app.base;

import app.guide2.Catalog;
import app.cache.AppConfig;
import app.cache.ImageCache;
import app.deeplink.DeepLink;
import app.deeplink.DeepLinkTarget;
import app.deeplink.PositionedDeepLink;
import app.download.Download;
import app.download.DownloadCallback;
import app.download.DownloadItem;
import app.download.DownloadListenerAdapter;
import app.gallery.GalleryAdapter;
import app.gallery.GalleryListener;
import app.gallery.Item;
import app.gallery.ItemListener;
import app.gallery.LinkListener;
import app.language.LanguageItemView;
import app.language2.Language;
import app.model.PackageValidator;
import app.model.Poi;
import app.network.ConnectionListener;
import app.network.ConnectionListenerAdapter;
import app.network.ConnectionManager;
import app.network.ServerManager;
import settings.Preferences;
import app.text.QueryParams;
import app.text.TextManager;
import app.text.ViewUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldetec.library.extensions.gallery.JGGalleryView;
import com.meldetec.rutando.jg.JGView_Intro.BackgroundLinkView;
import com.meldetec.rutando.jg.qr_reader.QRActivityView;
import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKHelpActivity;
import com.meldetec.rutando.tierraDinosaurios.SKMainActivity;
import com.meldetec.rutando.tierraDinosaurios.SKSelectLanguageActivity;

import java.util.ArrayList;
import java.util.Set;

@SuppressLint("Registered")
public class IntroActivity extends BaseActivity {
    private MediaPlayer introPlayer;
    /**
     * Playback offset of the intro sound in milliseconds, kept across pause and resume and saved
     * in the instance state; a restored value of -1 stops onCreate from autoplaying.
     */
    private int introPosition;
    private MediaPlayer enterPlayer;
    /**
     * Last server status handled by onDownloadState, used to drop repeats; onCreate and setServer
     * reset it to -100 so the next status is always handled.
     */
    private int serverState;
    /**
     * Copied from the server's isAutoDownload in setServer; when true and a program is chosen,
     * applyServer queues that program's package downloads.
     */
    private boolean programMode;
    private ArrayList<Download> pendingDownloads;
    /**
     * Frame that onDownloadState last faded in, so that a later status fades it out before showing
     * another one.
     */
    private View currentFrame;
    /**
     * True only while the bottom bar is VISIBLE; openMain and openPendingLink do nothing while it
     * is false.
     */
    private boolean navigationEnabled;
    /**
     * Deep link from the launching intent, held until navigation is enabled and then opened once
     * by openPendingLink.
     */
    private DeepLink pendingLink;
    private Download guideItem;
    private Poi programItem;
    protected TextView progressText;
    protected ProgressBar progressBar;
    private Boolean audioEnabled;
    private Boolean audioPlaying;
    protected Boolean useGuide;
    protected Boolean hasPrograms;
    /**
     * Link opened by the enter button and by the orientation gesture; set by applyServer and
     * cleared by setServer until the new server's data is applied.
     */
    private DeepLink enterLink;
    /**
     * True between onCreate or onResume and onPause; redeem results only show a toast while it is
     * true.
     */
    private boolean resumed;
    protected boolean horizontalSwipe;
    protected boolean scaleSwipe;
    protected boolean reverseSwipe;
    private ServerManager server ;
    private boolean singleItem;
    private Language selectedLanguage;
    private LanguageItemView languageView;
    protected View titleView;
    protected TextView titleText;
    protected TextView nameView;
    protected TextView subtitleText;
    protected View infoView;
    protected View iconView ;
    protected View bottomView ;
    protected View footFrame;
    protected Drawable defaultIcon;
    /**
     * Last guide state passed to downloadListener.onStateChanged, used to drop repeats;
     * applyServer resets it to -1 so a newly chosen guide's first state is always handled.
     */
    private int lastDownloadState;
    private BackgroundLinkView linkView;
    /**
     * Set when a download reports status -1; while it is set, scheduleProgress waits 2000 ms
     * before restarting the download.
     */
    private boolean pendingRetry;
    /**
     * Horizontal travel used by setSwipeOffset, set in initViews to 1.25 times the screen width in
     * pixels.
     */
    private float slideDistance;
    /**
     * True while the running download is an update rather than a first download; it picks the
     * updating texts and makes the action button visible.
     */
    private boolean updating;
    protected boolean showingDownload;
    /**
     * Set by the orientation listener when the device leaves its entry orientation; turning back
     * then presses enter once.
     */
    private boolean enterPending;
    /**
     * Resource string that String.format fills with the whole-number percentage; it stays null
     * until a status 3 or 5 arrives, and until then the progress text is not changed.
     */
    private String progressFormat;
    protected ImageButton nextButton;
    protected ImageButton previousButton;
    protected ImageButton audioButton;
    protected View bottomBar;
    protected TextView label;
    protected Button actionButton;
    /**
     * Set when the server's news data is (re)loading; the next ready state (1 or 2) rebuilds the
     * gallery adapter once and clears it.
     */
    private boolean needsRefresh;
    /**
     * Set when the user confirms cancelling an update; while set, a later state 5 shows the
     * actions instead of restarting the update.
     */
    private boolean cancelled;
    /**
     * Set by openMain so that the next onResume calls syncPending on the server; it is saved in
     * the instance state and cleared in every onResume.
     */
    private boolean restoreUpdate;
    /**
     * Copied from the server's isOnline; state 5 only starts an update by itself when it is true,
     * and states 6 and 7 cancel a running update only when it is false.
     */
    private boolean singleServer;

    /**
     * Default decelerate curve, 1 - (1 - t)^2, used for forward swipe offsets.
     */
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();

    /**
     * Synchronized together with setServer, so linkContext reads the field under the same lock
     * that guards its writes.
     */
    private synchronized ServerManager getServer() {
        return server;
    }

    /**
     * Applies the current server's catalog after it reports status 3: it releases earlier items,
     * picks the guide or the program, builds enterLink and hooks the download callback. It returns
     * early with no server.
     */
    private void applyServer() {
        ServerManager serverManager = getServer();
        if (serverManager == null) {
            return;
        }

        releaseItems();

        Catalog catalog = serverManager.getDataStore();

        // A program counts only when preferences force a single program or the catalog holds
        // exactly one; with two or more and no flag, programItem stays null and enterLink becomes
        // null.
        hasPrograms = AppPreferences.singleProgram || catalog.getProgramCount() == 1;
        guideItem = useGuide ? catalog.getSenda(0) : null;
        programItem = null;
        if (hasPrograms) {
            // A stored program id above 0 is tried first; when it is unset or not found, program 0
            // is used.
            if (AppPreferences.selectedProgramId > 0) {
                programItem = catalog.getProgram(AppPreferences.selectedProgramId);
            }
            if (programItem == null) {
                programItem = catalog.getProgram(0);
            }
        }
        // Resetting to -1 keeps downloadListener's repeat check from swallowing the new guide's
        // first state, which is replayed a few lines below.
        lastDownloadState = -1;
        updating = pendingRetry = cancelled = false ;

        if (guideItem != null) {
            enterLink = new DeepLink("showGuide://" + String.valueOf(guideItem.getId()) + "?server=" + serverManager.getServerId());
            guideItem.setListener(downloadListener);
            // Calling the listener directly replays the guide's current state, so the screen
            // matches it at once; a guide already in state 4 hides the downloading frame and shows
            // the actions.
            downloadListener.onStateChanged(guideItem, guideItem.getState(), 0);
            refreshBackground();
        } else {
            // With no guide the actions are shown first; program downloads started by loadPrograms
            // hide them again through their own callback until every download has finished.
            setActionsVisible(View.VISIBLE);
            enterLink = !hasPrograms ? null : new DeepLink("showProgram://" + String.valueOf(programItem.getId()) + "?server=" + serverManager.getServerId());
            if (programMode && programItem != null) {
                loadPrograms(programItem, serverManager);
            }
        }

        // True when the catalog has at most one item.
        singleItem = catalog.getItems().size() <= 1;

        // applying language
        setLanguage(catalog.findLanguage(TextManager.getInstance().getTargetLanguage()));
    }

    /**
     * The action button is only made visible while an update runs, so a cancel request is sent
     * only in that case.
     */
    private void cancelDownload() {
        if (actionButton.getVisibility() == View.VISIBLE) {
            ConnectionManager.getInstance().cancelDownload(guideItem, server);
            showingDownload = false;
        }
    }

    /**
     * Moves a view sideways for a swipe offset: negative offsets move linearly at double rate,
     * positive ones follow the decelerate curve scaled by 1.2. For example, offset 0.5 gives 0.75
     * × 1.2 = 0.9 × slideDistance, and offset -0.25 gives -0.5 × slideDistance.
     */
    private void setSwipeOffset(View actor, float offset) {
        float result = (offset < 0 ) ? (2 * offset) : interpolator.getInterpolation(offset);
        actor.setTranslationX(result * (offset < 0 ? 1.0f : 1.2f) * slideDistance);
    }

    /**
     * Queues downloads for a program that spans several packages. Only the first package's
     * downloads in state 3 or 5 are queued, and one shared callback reports progress across all of
     * them. The POI and the package stay locked (code 2) while they are read; a single-package POI
     * is only locked and unlocked.
     */
    private void loadPrograms(Poi poi, final ServerManager serverManager) {
        poi.lock(2);
        if (poi.isMultiPackage()) {
            pendingDownloads = new ArrayList<>();
            updating = false ;

            PackageValidator firstPackage = poi.getPackages().get(0);
            firstPackage.lock(2);
            for (Download download : firstPackage.getDownloads()) {
                // only downloads in state 3 (download) or 5 (update) are queued
                boolean pending = false;
                switch (download.getState()) {
                    case 3:
                        pending = true;
                        break;
                    case 5:
                        updating = true;
                        pending = true;
                        break;
                }
                if (pending) {
                    pendingDownloads.add(download);
                }
            }
            firstPackage.unlock(2);

            if (pendingDownloads.size() > 0) {
                // Shared callback for every queued download; completed counts downloads that
                // reached state 4, and total is fixed when the queue is built.
                DownloadCallback listener = new DownloadCallback() {
                    private int completed = 0 ;
                    private int total = pendingDownloads.size();

                    private void onItemFinished() {
                        // When the last queued download finishes, the downloading frame fades out
                        // if it was shown and the gallery refreshes its content.
                        if (++completed == total) {
                            if (showingDownload) {
                                showingDownload = false;
                                hideFrame(findViewById(R.id.downloadingFrame), true, 400);
                            }
                            refreshBackground();
                        }
                    }

                    private void reportProgress(int completedBytes, int totalBytes) {
                        // Progress is counted in hundredths of a download. For example, with 3
                        // queued, 1 done and the current one at 50 of 200 bytes, done is 25 and
                        // the bar gets 125 of 300, which is 41%.
                        int done = (int)Math.round(((double)completedBytes * 100) / totalBytes);
                        setDownloadProgress(completed * 100 + done, total  * 100);
                    }

                    private void reportItemProgress(DownloadItem item) {
                        // The item is null while the download has not created it yet.
                        if (item != null) {
                            reportProgress(item.getProgress(), item.getTotal());
                        }
                    }

                    @Override
                    public void onStatusChanged(Download download, DownloadItem item, int status) {
                        switch (status) {
                            // Failure: the frame fades out and the next scheduled start of the
                            // guide download waits 2000 ms.
                            case -1:
                                ViewUtils.setVisibilityValue(actionButton, View.GONE);
                                hideFrame(findViewById(R.id.downloadingFrame), true, 400);
                                pendingRetry = true;
                                break;
                            case 1:
                            case 2:
                                ViewUtils.setVisibilityValue(actionButton, View.GONE);
                                ViewUtils.setTextSafe(progressText, getResources().getString(R.string.download_status_preparing));
                                break;
                            case 3: {
                                progressFormat = getResources().getString(updating ? R.string.download_status_updating : R.string.download_status_downloading);
                                reportItemProgress(download.getItem());
                                ViewUtils.setVisibilityValue(actionButton, updating ? View.VISIBLE : View.GONE);
                                break;
                            }
                            case 6: {
                                ViewUtils.setVisibilityValue(actionButton, View.GONE);
                                // Reports the current download as complete, so with 1 of 3 done
                                // the bar reads 200 of 300.
                                reportProgress(100, 100);
                                ViewUtils.setTextSafe(progressText, getResources().getString(updating ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
                                break;
                            }
                            case 5: {
                                progressFormat = getResources().getString(updating ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
                                reportItemProgress(download.getItem());
                                ViewUtils.setVisibilityValue(actionButton, updating ? View.VISIBLE : View.GONE);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onStateChanged(Download download, int toState, int what) {
                        // Only state 4 counts as finished; the bottom bar stays INVISIBLE until
                        // completed reaches total.
                        if (toState == 4) {
                            onItemFinished();
                        }
                        setActionsVisible(completed >= total ? View.VISIBLE : View.INVISIBLE);
                    }

                    @Override
                    public void onProgress(Download download, DownloadItem item, int finished, int total) {
                        reportProgress(finished, total);
                    }
                };

                if (pendingDownloads.size() > 0) {
                    // Hides the action button and shows the downloading frame with the first or
                    // the update title, depending on whether any queued download was an update.
                    ViewUtils.setVisibilityValue(actionButton, View.GONE);
                    ViewUtils.setTextSafe(progressText, getResources().getString(updating ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
                    showFrame(findViewById(R.id.downloadingFrame), true, 400);
                    for (Download download : pendingDownloads) {
                        download.setListener(listener);
                        ConnectionManager.getInstance().startDownload(download, serverManager);
                    }
                    showingDownload = true;
                }
            }

            // Turns the connection manager's download events off while this screen has its own
            // downloads queued, and back on when none were queued.
            ConnectionManager.getInstance().setDownloadEventsEnabled(pendingDownloads.size() == 0);
        }
        poi.unlock(2);
    }

    /**
     * Shows or hides the bottom bar and sets navigationEnabled to match; making it visible also
     * opens a deep link still waiting in pendingLink.
     */
    protected void setActionsVisible(int visibility) {
        ViewUtils.setVisibilityValue(bottomBar, visibility);
        navigationEnabled = visibility == View.VISIBLE;
        openPendingLink();
    }

    /**
     * Empty; onCreate calls it after the server listener has been registered.
     */
    private void setupExtras() {
    }

    /**
     * Callback attached to the guide download in applyServer; it turns guide download statuses and
     * states into progress text, frame visibility and bottom bar visibility.
     */
    DownloadCallback downloadListener = new DownloadCallback() {
        @Override
        public void onStatusChanged(Download download, DownloadItem item, int status) {
            switch (status) {
                case -1:
                    ViewUtils.setVisibilityValue(actionButton, View.GONE);
                    hideFrame(findViewById(R.id.downloadingFrame), true, 400);
                    pendingRetry = true;
                    break;
                case 1:
                case 2:
                    // Unlike the program callback, the action button stays visible during
                    // preparation when an update is running, so the update can be cancelled.
                    ViewUtils.setVisibilityValue(actionButton, updating ? View.VISIBLE : View.GONE);
                    ViewUtils.setTextSafe(progressText, getResources().getString(R.string.download_status_preparing));
                    break;
                case 3: {
                    progressFormat = getResources().getString(updating ? R.string.download_status_updating : R.string.download_status_downloading);
                    setProgressFrom(download.getItem());
                    ViewUtils.setVisibilityValue(actionButton, updating ? View.VISIBLE : View.GONE);
                    break;
                }
                case 5: {
                    progressFormat = getResources().getString(updating ? R.string.download_status_updating_map : R.string.download_status_downloading_map);
                    setProgressFrom(download.getItem());
                    ViewUtils.setVisibilityValue(actionButton, updating ? View.VISIBLE : View.GONE);
                    break;
                }
                case 6: {
                    ViewUtils.setVisibilityValue(actionButton, View.GONE);
                    // Passing 1 of 1 shows 100% with the bar's maximum set to 1.
                    setDownloadProgress(1, 1);
                    ViewUtils.setTextSafe(progressText, getResources().getString(updating ? R.string.finishing_status_updating_map : R.string.finishing_status_downloading_map));
                    break;
                }
            }
        }

        @Override
        public void onStateChanged(Download download, int toState, int what) {
            // Repeated reports of the same state are ignored, so frames do not fade twice.
            if (lastDownloadState == toState) {
                return;
            }
            lastDownloadState = toState;

            // Every new state first hides the bottom bar; only state 4 and some branches for
            // states 5, 6 and 7 show it again.
            setActionsVisible(View.INVISIBLE);

            switch (toState) {
                case 3:
                    // State 3 starts a first download, so the texts for a fresh download are used.
                    updating = false;
                    scheduleProgress(download);
                    break;
                case 4:
                    if (showingDownload) {
                        showingDownload = false;
                        hideFrame(findViewById(R.id.downloadingFrame), true, 400);
                    }
                    refreshBackground();
                    setActionsVisible(View.VISIBLE);
                    break;
                case 5:
                    // State 5 means an update: after a user cancel, or when the server is not
                    // online, the actions are shown and the update is not started; otherwise it
                    // starts at once.
                    updating = true;
                    if (cancelled || !singleServer) {
                        setActionsVisible(View.VISIBLE);
                    } else {
                        scheduleProgress(download);
                    }
                    break;
                case 6:
                case 7: {
                    // States 6 and 7 during an update cancel it and show the actions, but only
                    // when the server is not online.
                    if (!singleServer && updating) {
                        cancelDownload();
                        setActionsVisible(View.VISIBLE);
                    }
                }
                break;
            }
        }

        // Clears the cancel flag and marks the frame as shown; after a reported failure the
        // restart waits 2000 ms, otherwise it starts now.
        private void scheduleProgress(Download download) {
            cancelled = false;
            showingDownload = true;
            if (pendingRetry) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDownloadProgress(download);
                    }
                }, 2000);
            } else {
                showDownloadProgress(download);
            }
        }

        @Override
        public void onProgress(Download download, DownloadItem item, int current, int total) {
            setDownloadProgress(current, total);
        }
    };

    /**
     * The frame and the title appear only when the connection manager accepts the start request.
     */
    private void showDownloadProgress(Download download) {
        if (ConnectionManager.getInstance().startDownload(download, server)) {
            ViewUtils.setVisibilityValue(actionButton, updating ? View.VISIBLE : View.GONE);
            ViewUtils.setTextSafe(progressText, getResources().getString(updating ? R.string.view_01_progress_title_update : R.string.view_01_progress_title));
            showFrame(findViewById(R.id.downloadingFrame), true, 400);
        }
    }

    /**
     * Writes the percentage text and the bar from raw counts. For example, 3 of 8 gives 37 (37.5
     * truncated); a total of 0 gives 0% and a bar maximum of 0.
     */
    private void setDownloadProgress(int current, int total) {
        int progress = (int)(total > 0 ? ((float)current / total * 100) : 0);
        if (progressFormat != null) {
            ViewUtils.setTextSafe(progressText, String.format(progressFormat, progress));
        }
        if (progressBar != null) {
            progressBar.setMax(total);
            progressBar.setProgress(current);
        }
    }

    private void setProgressFrom(DownloadItem item) {
        if (item != null) {
            setDownloadProgress(item.getProgress(), item.getTotal());
        }
    }

    /**
     * Shows a server load ratio between 0 and 1 only when no guide is used; the bar uses 1000
     * steps, so 0.4567 sets 457 and the text reads 46%.
     */
    private void updateProgress(float ratio) {
        if (!useGuide) {
            if (progressFormat != null) {
                int progress = Math.round(ratio * 100);
                ViewUtils.setTextSafe(progressText, String.format(progressFormat, progress));
            }
            if (progressBar != null) {
                progressBar.setMax(1000);
                progressBar.setProgress(Math.round(ratio * 1000));
            }
        }
    }

    /**
     * Listener for the current server, registered through the connection manager and moved to a
     * new server by setServer.
     */
    private ConnectionListener serverListener = new ConnectionListenerAdapter() {
        @Override
        public void onStatusChanged(ServerManager serverManager, int state) {
        onDownloadState(state);
    }

        @Override
        public void onBestConnectionLost(ServerManager serverManager) {
        // Only loss of the current server's connection matters; the manager's new best connection
        // is then switched in on the handler.
        if (server == serverManager) {
            postServer(ConnectionManager.getInstance().getBestConnection());
        }
    }

        // Shows a toast for a code-redeem result; codes 0 and 4 put the server's message, or a
        // default text, into the "$[message]" slot, and codes outside 0 to 5 show nothing.
        private void applyOption(int option, QueryParams parameters) {
        TextManager textManager = TextManager.getInstance();
        switch (option) {
            case 3: {
                textManager.showToast("package_unredeemizable_code_server", getApplicationContext(), Toast.LENGTH_LONG);
                break;
            }
            case 0: {
                textManager.showToastWithArgs("package_redeemed_server", getApplicationContext(), Toast.LENGTH_LONG, "$[message]", parameters.getStringOrDefault("message", textManager.getString("package_default_message")));
                break;
            }

            case 4: {
                textManager.showToastWithArgs("package_unnecessary_redeemed_server", getApplicationContext(), Toast.LENGTH_LONG, "$[message]", parameters.getStringOrDefault("message", textManager.getString("package_default_message")));
                break;
            }

            case 2: {
                textManager.showToast("package_utilized_code_server", getApplicationContext(), Toast.LENGTH_LONG);
                break;
            }
            case 1: {
                textManager.showToast("package_invalid_server_message", getApplicationContext(), Toast.LENGTH_LONG);
                break;
            }

            case 5: {
                textManager.showToast("package_network_error_server", getApplicationContext(), Toast.LENGTH_LONG);
                break;
            }
        }
    }

        @Override
        public void onRedeemResult(ServerManager serverManager, int option, QueryParams parameters) {
        if (resumed) {
            applyOption(option, parameters);
        }
    }

        @Override
        public void onConnectionActivated(ServerManager connection) {
        // Switches to the activated connection's server when there is no current one, or when it
        // has a higher priority value than the current one.
        if (server == null || server.getPriority() < connection.getPriority()) {
            postServer(connection);
            // Shows the activated connection's message in an alert.
            TextManager.getInstance().showAlert(connection.getActivateMessage(), null, IntroActivity.this);
        }
    }

        @Override
        public void onDataChanged(ServerManager serverManager, int state, Set<Object> items) {
        // A null set means everything changed; otherwise the gallery updates only when the set
        // holds an Integer 0, since contains(0) autoboxes to Integer.
        if (items == null || items.contains(0)) {
            updateGallery(serverManager, state);
        }
    }

        @Override
        public void onRatioChanged(ServerManager serverManager, float ratio) {
        updateProgress(ratio);
    }

        @Override
        public void onTextsChanged(ServerManager serverManager, final String message) {
        // Posting recreate lets the current listener call return before the activity is rebuilt
        // with the new texts.
        new Handler().postDelayed(IntroActivity.this::recreate, 1);
    }
    };

    /**
     * Defers the server switch to handler, which was created with the activity, so setServer runs
     * on that handler's thread.
     */
    private void postServer(final ServerManager serverManager) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setServer(serverManager);
            }
        });
    }

    /**
     * The listener is removed first and registered again only for a non-null server; a null server
     * leaves the screen with no server listener and the other fields unchanged. serverState is
     * reset so the new server's next status is handled.
     */
    private synchronized void setServer(ServerManager serverManager) {
        ConnectionManager.getInstance().removeListener(serverListener);
        server = serverManager;
        if (serverManager != null) {
            enterLink = null;
            programMode = serverManager.isAutoDownload();
            ConnectionManager.getInstance().setBestConnection(serverManager);
            serverState = -100;
            ConnectionManager.getInstance().addListener(serverListener, serverManager);
            needsRefresh = true;
            singleServer = server.isOnline();
            updateGallery(server, server.getNewsStore().getUpdateState());
            serverManager.onResume();
        }
    }

    /**
     * State 3 means the news data is reloading: navigation is disabled and a rebuild is requested.
     * States 1 and 2 rebuild the adapter only once per request. Other states change nothing.
     */
    private void updateGallery(ServerManager serverManager, int updateState) {
        switch (updateState) {
            case 3:
                setNavButtons(false);
                needsRefresh = true;
                break;
            case 1:
            case 2:
                if (needsRefresh) {
                    JGGalleryView gallery = findViewById(R.id.backgroundGallery);
                    gallery.setAdapter(new GalleryAdapter(serverManager.getNewsStore().getItems(), getApplicationContext()));
                    setNavButtons(true);
                }
                needsRefresh = false;
                break;
        }
    }

    /**
     * Enables the gallery and shows both arrow buttons, or disables it and removes them with GONE.
     */
    private void setNavButtons(boolean enabled) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.setEnabled(enabled);
        }
        int visibility = enabled ? View.VISIBLE : View.GONE;
        ViewUtils.setVisibilityValue(nextButton, visibility);
        ViewUtils.setVisibilityValue(previousButton, visibility);
    }

    /**
     * The current item is the page the scroll starts from, the next item is the neighbour it moves
     * toward, and the shown item is whichever of the two the title texts describe.
     */
    private Item shownItem = null;
    private Item currentItem = null;
    private Item nextItem = null;

    /**
     * Attaches the listener to the current item only; a null argument detaches it before the item
     * changes.
     */
    private void bindItemListener(ItemListener itemListener) {
        if (currentItem != null) {
            currentItem.setListener(itemListener);
        }
    }

    /**
     * Binds the link overlay, and shows bottomView only when the overlay is not VISIBLE after
     * binding; without a link view, bottomView is always VISIBLE.
     */
    private void setBackgroundLinks(PositionedDeepLink link, Drawable upDrawable, Drawable downDrawable) {
        boolean visible = false;
        if (linkView != null) {
            linkView.bindItem(link != null ? filterLink(link): null , upDrawable, downDrawable);
            visible = linkView.getVisibility() == View.VISIBLE ;
        }
        if (bottomView != null) {
            ViewUtils.setVisibilityValue(bottomView, visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void setNavVisibility(boolean isGoingNext, boolean isGoingPrevious) {
        ViewUtils.setVisibilityValue(nextButton, isGoingNext ? View.VISIBLE : View.GONE);
        ViewUtils.setVisibilityValue(previousButton, isGoingPrevious ? View.VISIBLE : View.GONE);
    }

    /**
     * A link is kept when it matches the cached screen context, or when no guide is used and the
     * link is forwarded; otherwise null is bound.
     */
    private PositionedDeepLink filterLink(PositionedDeepLink link) {
        return link.matchesCached(linkContext, true) || (!useGuide && link.isForwarded()) ? link : null ;
    }

    private ItemListener itemListener = new ItemListener() {
        @Override
        public void onItemChanged(Item item) {
            // An item reporting a change rebinds its link and drawables to the overlay.
            setBackgroundLinks( item.getLink(), item.getUpDrawable(), item.getDownDrawable() );
        }
    };

    /**
     * Reads the field once into a local, so the null check and the use see the same item.
     */
    private void refreshLinks() {
        final Item item = currentItem ;
        if ( item != null ) {
            setBackgroundLinks(item.getLink(), item.getUpDrawable(), item.getDownDrawable());
        }
    }

    private GalleryListener galleryListener = new GalleryListener() {

        // When the current page changes, the old item's listener is dropped and the overlay is
        // cleared until the new item reports its link.
        private void updateCurrentItem(Item current) {
            if (currentItem != current) {
                bindItemListener(null);
                currentItem = current;
                if (currentItem != null) {
                    if (nameView != null) {
                        nameView.setText(currentItem.getName());
                    }
                    setBackgroundLinks(null, null, null);
                    bindItemListener(itemListener);
                }
            }
        }

        // Title, description and icon follow the shown item; the icon falls back to defaultIcon,
        // and a non-null icon forces infoView VISIBLE even when the description is empty.
        private void updateShownItem(Item shown) {
            if (shownItem != shown) {
                shownItem = shown;

                CharSequence message = shownItem != null ? shownItem.getDescription() : null ;
                CharSequence name = shownItem != null ? shownItem.getName() : null;

                if (titleText != null) {
                    titleText.setText(message);
                }

                if (infoView != null) {
                    applyTextVisibility(infoView, message);
                }

                if (titleView != null) {
                    applyTextVisibility(titleView, name);
                }

                if (shownItem != null && iconView != null) {
                    Drawable shownIcon = shownItem.getIcon(getApplicationContext());
                    if (shownIcon == null) {
                        shownIcon = defaultIcon;
                    }
                    ViewUtils.setBackgroundDrawableCompat(iconView, shownIcon);
                    if (shownIcon != null) {
                        ViewUtils.setVisibilityValue(infoView, View.VISIBLE);
                    }
                }
            }
        }

        // INVISIBLE rather than GONE, so an empty text keeps its layout space.
        private void applyTextVisibility(View hostView, CharSequence value) {
            hostView.setVisibility(value != null && value.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        private void updateNextItem(Item item) {
            if (nextItem != item) {
                nextItem = item ;
                if (subtitleText != null && nextItem != null) {
                    subtitleText.setText(nextItem.getName());
                }
            }
        }

        // progress is 1 at rest and 0 at the midpoint of a swipe. In scale mode the factor is 2 -
        // progress, so 1 at rest and 2 at the midpoint; the slide modes move infoView up to one
        // full width or height away.
        private void applyHeaderOffset(float progress) {
            if (infoView != null) {
                if (scaleSwipe) {
                    float sign = 1.0f;
                    float factor = 1.0f - progress + sign;
                    infoView.setScaleX(factor);
                    infoView.setScaleY(factor);
                } else if (horizontalSwipe) {
                    infoView.setTranslationX((reverseSwipe ? -infoView.getWidth() : infoView.getWidth()) * (1.0f - progress));
                } else {
                    infoView.setTranslationY((reverseSwipe ? infoView.getHeight() : -infoView.getHeight()) * (1.0f - progress));
                }
            }
        }

        @Override
        public void onScroll(float offset, Object previous, Object current, Object next) {
            // scroll falls from 1 at rest to 0 at half a page and rises back to 1; for example,
            // offset 0.8 gives 0.6 and offset -0.3 gives 0.4.
            float boundedOffset = Math.abs(offset);
            float scroll = 2.0f * (boundedOffset >= 0.5f ? boundedOffset - 0.5f : 0.5f - boundedOffset);
            setNavVisibility(next != null, previous != null);
            updateCurrentItem((Item)current);
            // A negative offset moves toward the previous page, so that page becomes the next
            // item.
            updateNextItem((Item)(offset < 0 ? previous : next));
            // The texts switch to the neighbour once the swipe passes halfway.
            updateShownItem( boundedOffset <= 0.5f ? currentItem : nextItem);
            if (titleView != null)
            {
                titleView.setAlpha(scroll);
            }
            applyHeaderOffset(scroll);
            if (subtitleText != null) {
                // Below 0.01 the swipe counts as at rest and the subtitle is hidden.
                if (boundedOffset < 0.01f) {
                    subtitleText.setVisibility(View.INVISIBLE);
                } else {
                    subtitleText.setVisibility(View.VISIBLE);
                    // Offset 0.3 passes 0.7, which becomes 0.91 × 1.2 ≈ 1.09 × slideDistance;
                    // offset -0.3 passes -0.7, which becomes -1.4 × slideDistance.
                    setSwipeOffset(subtitleText, offset < 0 ? -offset - 1.0f : 1.0f - offset);
                }
            }
            if (nameView != null) {
                setSwipeOffset(nameView, -offset);
            }
        }
    };

    /**
     * Link types 0 and 1 open as a URI, 2 dials a number, 7 does nothing, and every other type
     * opens the main screen.
     */
    private LinkListener linkListener = new LinkListener() {
        @Override
        public void onLinkSelected(PositionedDeepLink link) {
            switch (link.getType()) {
                case 0:
                case 1:
                    if (!openUri(link.getUri())) {
                        Log.d("BurgosAccesible", "Unable to open URL" + link.getUrl());
                    }
                    break;
                case 2:
                    dialNumber(link.getHostAndPath());
                    break;
                case 7:
                    break;
                default:
                    openMain(link);
                    break;
            }
        }
    };

    /**
     * Does nothing while navigation is disabled. It stops the orientation gesture and clears
     * enterPending, marks restoreUpdate for the next resume, and passes the link as a Parcelable
     * inside a nested bundle under "bundle".
     */
    public void openMain(DeepLink link) {
        if (navigationEnabled) {
            enterPending = false;
            restoreUpdate = true ;
            if (orientationListener != null) {
                orientationListener.disable();
            }
            Intent intent = new Intent(this, SKMainActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", link);
            startActivity(intent.putExtra("bundle", bundle));
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; a failure to start it is
     * logged.
     */
    public void dialNumber(String phoneNumber) {
        try{
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch(Exception exception) {
            Log.e("BurgosAccesible", "Can't open dial for " + phoneNumber);
        }
    }

    /**
     * Returns false when starting the view intent throws, for example when no activity can handle
     * the URI.
     */
    public boolean openUri(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Stops playback and resets the position, so the next start plays from the beginning.
     */
    private void stopIntroAudio() {
        if (audioPlaying) {
            audioPlaying = false;
            stopIntroSound();
            introPosition = 0;
        }
    }

    /**
     * Looks up the raw resource "enter_sound" by name; getIdentifier returns 0 when it is missing.
     * A press while the sound plays does not restart it, and the player is released when it
     * completes.
     */
    private void playEnterSound() {
        int resId = getResources().getIdentifier("enter_sound", "raw", getPackageName());
        if (resId > 0) {
            if (enterPlayer == null) {
                enterPlayer = MediaPlayer.create(getApplicationContext(), resId);
                enterPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                enterPlayer.stop();
                                enterPlayer.reset();
                                enterPlayer.release();
                                enterPlayer = null ;
                            }
                    });
                enterPlayer.start();
            }
        } else {
            enterPlayer = null;
        }
    }

    /**
     * Marks audio as playing and starts the intro; it does nothing when audio is already playing.
     */
    private void startIntroAudio() {
        if (!audioPlaying) {
            audioPlaying = true;
            playIntroSound();
        }
    }

    /**
     * Creates the player on first use and resumes from introPosition; without a raw "intro"
     * resource the audio button is hidden.
     */
    private void playIntroSound() {
            int resId = getResources().getIdentifier("intro", "raw", getPackageName());
            if (resId > 0) {
                if (introPlayer == null) {
                    introPlayer = MediaPlayer.create(getApplicationContext(), resId);
                    introPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                                stopIntroAudio();
                            }
                    });
                }
                ViewUtils.setSelectedState(audioButton, true);
                introPlayer.seekTo(introPosition);
                introPlayer.start();
            } else {
                introPlayer = null ;
                ViewUtils.setVisibilityValue(audioButton, View.INVISIBLE);
            }
        }

    private void stopIntroSound() {
        if (introPlayer != null) {
            // The position is saved before release, so pausing the activity lets onResume continue
            // from the same place.
            introPosition = introPlayer.getCurrentPosition();
            introPlayer.stop();
            introPlayer.reset();
            introPlayer.release();
            // A released player cannot start again: the next play creates a new one.
            introPlayer = null;
        } else {
            introPosition = 0;
        }
        ViewUtils.setSelectedState(audioButton, false);
        introPlayer = null;
    }

    /**
     * Created with the activity, so postServer and scheduleProgress run their work on the thread
     * that built it.
     */
    private Handler handler = new Handler();

    /**
     * Handles a server status once per change, always hiding the bottom bar first. -2 shows the
     * unavailable frame, 2 the downloading frame, and -1, 0, 1 and 4 only record the status. Any
     * other status, 3 included, fades out the current frame; status 3 then applies the server's
     * catalog.
     */
    private void onDownloadState(int state) {
        if (serverState == state) {
            return;
        }
        setActionsVisible(View.INVISIBLE);

        serverState = state;

        View nextFrame = null;

        switch (state) {
            case -2:
                nextFrame = findViewById(R.id.serverUnavailableFrame);
                break;
            case -1:
            case 0:
            case 1:
            case 4:
                return;
            case 2:
                nextFrame = findViewById(R.id.downloadingFrame);
                break;
        }

        // showFrame and hideFrame accept null, so moving to or from no frame only fades one side.
        if (currentFrame != nextFrame) {
            hideFrame(currentFrame, true, 400);
            showFrame(nextFrame, true, 400);
            currentFrame = nextFrame;
        }

        if (state == 3) {
            applyServer();
        }
    }

    /**
     * Refreshes the gallery adapter's content and rebinds the current item's links, for example
     * after a download completes.
     */
    private void refreshBackground() {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            GalleryAdapter galleryAdapter = gallery.getAdapter();
            if (galleryAdapter != null) {
                galleryAdapter.refresh();
            }
            refreshLinks();
        }
    }

    /**
     * Releases the guide and program items and clears both fields, so applyServer starts from
     * nothing.
     */
    private void releaseItems() {
        if (guideItem != null) {
            guideItem.release();
            guideItem = null;
        }
        if (programItem != null) {
            programItem.release();
            programItem = null;
        }
    }

    /**
     * Sets the layout and the views used by this class, and connects the gallery and link
     * listeners; a change threshold of 0 is passed to the gallery.
     */
    protected void initViews() {
        setContentView(R.layout.activity_skintro);
        audioButton = findViewById(R.id.btnAudio);
        languageView = findViewById(R.id.selectedLanguage);

        ViewUtils.setSelectedState(audioButton, false);

        // For example, a screen 1080 pixels wide gives 1350.
        slideDistance = getApplicationContext().getResources().getDisplayMetrics().widthPixels * 1.25f ;

        linkView = findViewById(R.id.backgroundLinkView);
        if (linkView != null) {
            linkView.setListener(linkListener);
        }
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        gallery.setGalleryListener(galleryListener);
        gallery.setChangeThreshold(0);
    }

    /**
     * Also copies the language's default area into the app preferences.
     */
    private void setLanguage(Language language) {
        selectedLanguage = language;
        if (languageView != null) {
            languageView.setItem(selectedLanguage);
        }
        AppPreferences.selectedArea = selectedLanguage.getDefaultArea();
    }

    /**
     * Does nothing without a server; otherwise it hides the bar, switches the texts' language and
     * starts a server refresh.
     */
    protected void changeLanguage(String newLanguage) {
        if (server != null)
        {
            ViewUtils.setVisibilityValue(bottomBar, View.INVISIBLE);
            TextManager.getInstance().setLanguage(newLanguage);
            setLanguage(server.getDataStore().findLanguage(TextManager.getInstance().getTargetLanguage()));
            server.startRefresh();
        }
    }
    /**
     * Context used by filterLink to match links; programId and packageId start at 0, and the guide
     * id is 0 when no guide is chosen.
     */
    private DeepLinkTarget linkContext = new DeepLinkTarget() {
        @Override
        public int getProgramId() {
            return programId;
        }

        @Override
        public String getServer() {
            ServerManager serverManager = IntroActivity.this.getServer();
            return serverManager != null ? serverManager.getServerId() : null;
        }

        @Override
        public int getPackageId() {
            return packageId;
        }

        @Override
        public int getGuideId() {
            return guideItem != null ? guideItem.getId() : 0 ;
        }
    };

    private OrientationEventListener orientationListener = null ;
    private int programId = 0;
    private int packageId = 0 ;

    /**
     * Shows a frame at once and fades it from alpha 0 to 1 over duration; without animation it is
     * shown fully opaque at once.
     */
    private void showFrame(final View frame, boolean animate, long duration) {
        if (frame != null) {
            final View animatedFrame = frame;
            animatedFrame.setVisibility(View.VISIBLE);
            animatedFrame.animate().cancel();
            if (animate) {
                animatedFrame.setAlpha(0.0f);
                animatedFrame.animate().setDuration(duration).alpha(1.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animatedFrame.setVisibility(View.VISIBLE);
                            }
                        });
            } else {
                animatedFrame.setAlpha(1.0f);
            }
        }
    }

    /**
     * Fades a frame out and sets it GONE when the fade ends; without animation it goes GONE at
     * once.
     */
    private void hideFrame(final View frame, boolean animate, long duration) {
        if (frame != null) {
            final View animatedFrame = frame;
            animatedFrame.animate().cancel();
            if (animate) {
                animatedFrame.animate().setDuration(duration).alpha(0.0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animatedFrame.setVisibility(View.GONE);
                            }
                        });
            } else {
                animatedFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when a link waits and navigation is enabled. Type 9 goes to the connection manager
     * as a message for the link's server, type -1 is dropped, and other types open the main
     * screen. The link is cleared in every case.
     */
    private void openPendingLink() {
        if (pendingLink != null && navigationEnabled) {
            if (pendingLink.getType() == 9) {
                // Resolving fills the link's parameters, its server among them.
                pendingLink.matches(null);
                ConnectionManager.getInstance().dispatchMessage(pendingLink.getHostAndPath(), pendingLink.getParameters().getString("server"));
            } else if (pendingLink.getType() != -1) {
                openMain(pendingLink);
            }
            pendingLink = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the QR scanner; unlike linkListener, a scanned link of type 7 goes on to
        // openMain.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String qrData = data.getStringExtra("qr_value");
                if (qrData != null) {
                    DeepLink qrLink = new DeepLink(qrData);
                    switch (qrLink.getType()) {
                        case 0:
                        case 1:
                            if (!openUri(qrLink.getUri())) {
                                Log.d("BurgosAccesible", "Unable to open URL" + qrLink.getUrl());
                            }
                            break;
                        case 2:
                            dialNumber(qrLink.getHostAndPath());
                            break;
                        default:
                            openMain(qrLink);
                            break;
                    }
                }
            }
        }else if (requestCode == 2)
        {
            if (resultCode == Activity.RESULT_OK) {
                String language = data.getStringExtra("language");
                changeLanguage(language);
            }
        }
    }

    /**
     * Asks for confirmation; only a yes closes the screen through the default back handling.
     */
    @Override
    public void onBackPressed() {
        TextManager.getInstance().showYesNo("main_alert_close_app", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                IntroActivity.super.onBackPressed();
            }
        }, null, this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Requests the orientation from the stored preference again after any configuration
        // change.
        boolean isPortrait = Preferences.getInstance().getBoolean("portraitIntro", false);
        int flag = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        setRequestedOrientation(flag);
    }

    /**
     * Sets defaults, builds views, starts intro audio, attaches to the best connection and sets up
     * the orientation gesture, in that order. A deep link from the launching intent is handled
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resumed = true;
        horizontalSwipe = true ;
        scaleSwipe = false ;
        reverseSwipe = false ;
        programMode = false ;

        initViews();

        SharedPreferences preferences = AppPreferences.getPreferences();

        audioEnabled = preferences.getBoolean("audioIntroEnabled", true);

        useGuide = AppPreferences.singleGuide;

        serverState = -100;

        if ( savedInstanceState == null ) {
            introPosition = 0;
            restoreUpdate = false ;
        } else {
            // A saved state without the key gives -1, which keeps the intro audio silent.
            introPosition = savedInstanceState.getInt("introPosition", -1);
            restoreUpdate = savedInstanceState.getBoolean("restoreUpdate", false);
        }
        audioPlaying = false;
        if (introPosition >= 0 && audioEnabled) {
            startIntroAudio();
        }
        server = ConnectionManager.getInstance().getBestConnection();
        // The listener is registered even when no connection exists yet.
        ConnectionManager.getInstance().addListener(serverListener, server);
        if (server != null) {
            needsRefresh = true;
            singleServer = server.isOnline();
            updateGallery(server, server.getNewsStore().getUpdateState());
        }
        setupExtras();
        boolean isPortrait = Preferences.getInstance().getBoolean("portraitIntro", false);
        if (isPortrait ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            orientationListener = null;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // The first reading snaps to the nearest quarter, so 100 degrees gives (145 / 90) % 4
            // = 1. Later readings count only within 20 degrees of 0, 90, 180 or 270, and other
            // angles are ignored. Turning to quarter 0 on a tablet or quarter 1 on a phone, after
            // having left it, presses enter.
            orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                private int lastOrientation = -1;

                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation != ORIENTATION_UNKNOWN) {
                        int reference = 0;
                        if (lastOrientation == -1) {
                            reference =  ((orientation + 45) / 90 % 4);
                        }else {
                            if (orientation >= 20 && orientation <= 340)
                            {
                                if (orientation > 70 && orientation < 110) {
                                    reference = 1;
                                } else if (orientation > 160 && orientation < 200) {
                                    reference = 2;
                                } else if (orientation > 250 && orientation < 290) {
                                    reference = 3;
                                } else {
                                    return;
                                }
                            }else
                            {
                                reference = 0;
                            }
                        }

                        if (reference != lastOrientation)
                        {
                            lastOrientation = reference;
                            boolean isTablet = AppConfig.getInstance().isTablet(getApplicationContext());
                            if ((isTablet && reference == 0) || (!isTablet && reference == 1))
                            {
                                if (enterPending ) {
                                    onPressEnter(null);
                                }
                            } else
                            {
                                enterPending = true;
                            }
                        }
                    }
                }
            };
            // Without a usable sensor the gesture is turned off by dropping the listener.
            if (!orientationListener.canDetectOrientation())
            {
                orientationListener = null ;
            }
        }
        // Cleared after setup, so the gesture cannot enter before the device has left its entry
        // orientation.
        enterPending = false;

        // A view intent is handled only on a fresh create, not on a restore; its URI is translated
        // by the application and held until navigation is enabled.
        if (savedInstanceState == null && DeepLink.isViewIntent(getIntent())) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                pendingLink = new DeepLink(((MainApp) getApplication()).translate(uri.toString()));
                openPendingLink();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screen shows no options menu.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Audio is stopped before the base teardown; the adapter and the server listener are then
        // released.
        stopIntroAudio();
        super.onDestroy();
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.setAdapter(null);
        }
        ConnectionManager.getInstance().removeListener(serverListener);
        titleView = null;
        titleText = null;
        infoView = null;
        nameView = null ;
        subtitleText = null ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        ConnectionManager.getInstance().pauseRunningTime();

        if (audioPlaying) {
            stopIntroSound();
        }
        JGGalleryView galleryView = findViewById(R.id.backgroundGallery);
        if (galleryView != null) {
            galleryView.detachAdapter();
            ServerManager serverManager = server;
            if (serverManager != null) {
                serverManager.getNewsStore().pause();
            }
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Does nothing without a guide; otherwise it asks for confirmation with the guide's text
     * before cancelling.
     */
    public void onPressCancel(View view) {
        if (guideItem == null ) {
            return ;
        }
        TextManager.getInstance().showYesNoFormatted("alert_upd_cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                cancelled = true ;
                cancelDownload();
                // Logs the cancellation as usage action 70 with the guide id.
                ConnectionManager.getInstance().logEvent(70, String.valueOf(guideItem.getId()));
            }
        }, null , this, guideItem.toString());
    }

    /**
     * Opens the language picker for the current server with the selected country as default; the
     * answer comes back as request 2.
     */
    public void onPressChangeLanguage(View view) {
        if (server != null) {
            Intent intent = new Intent(this, SKSelectLanguageActivity.class);
            intent.putExtra("com.meldetec.rutando.JGSelectLanguageActivity.server", server.getServerId());
            if (selectedLanguage != null)
            {
                intent.putExtra("com.meldetec.rutando.JGSelectLanguageActivity.default", selectedLanguage.getCountryCode());
            }
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Plays the enter sound and opens enterLink, which does nothing while navigation is disabled.
     */
    public void onPressEnter(View view) {
        playEnterSound();
        openMain(enterLink);
    }

    /**
     * Stops the orientation gesture while help is open and logs event 5; onWindowFocusChanged
     * turns the gesture on again on return.
     */
    public void onPressHelp(View view) {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        startActivity(new Intent(this, SKHelpActivity.class).putExtra("com.meldetec.rutando.JGHelpActivity.default", 0));
        ConnectionManager.getInstance().logEvent(5, String.valueOf(0));
    }

    public void onPressNext(View view) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.slideNext();
        }
    }

    public void onPressPrevious(View view) {
        JGGalleryView gallery = findViewById(R.id.backgroundGallery);
        if (gallery != null) {
            gallery.slidePrevious();
        }
    }

    public void onPressQR(View view) {
        startActivityForResult(new Intent(this, QRActivityView.class), 1);
    }

    /**
     * Restarts audio that was playing, reattaches the gallery adapter, and syncs pending server
     * data once after returning from the main screen when the data is compatible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        ConnectionManager.getInstance().resumeRunningTime();

        if (audioPlaying) {
            playIntroSound();
        }
        JGGalleryView galleryView = findViewById(R.id.backgroundGallery);
        if (galleryView != null) {
            galleryView.reattachAdapter();
        }
        if (restoreUpdate && server != null && server.hasCompatibleData())
        {
            server.syncPending();
        }
        restoreUpdate = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("introPosition", introPosition);
        savedInstanceState.putBoolean("restoreUpdate", restoreUpdate);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void onToggleAudio(View view) {
        // The new setting is the opposite of the current playback, and it is stored before audio
        // starts or stops.
        audioEnabled = !audioPlaying;
        SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
        editor.putBoolean("audioIntroEnabled", audioEnabled).apply();
        if (audioEnabled) {
            startIntroAudio();
        } else {
            stopIntroAudio();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Clears the shared image cache at every memory trim level.
        ImageCache.getInstance().clear();
        super.onTrimMemory(level);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Turns the orientation gesture on again whenever the window regains focus, for example
        // after the main or help screen.
        if (hasFocus) {
            if (orientationListener != null)
            {
                orientationListener.enable();
            }
        }
    }
}
