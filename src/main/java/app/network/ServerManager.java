/*
 * Keeps one server's local data in step with the server and runs its queue of guide downloads. It
 * loads the install and user session from the main database, polls the server for new project data
 * and news, downloads and imports those updates, and takes queued guides through a chain of steps
 * that ends in a local guide database. Two serial executors split the work: serverQueue runs the
 * checks, updates, login and redeem handling, and downloadsQueue runs the guide pipeline; handler
 * moves listener calls onto the main thread. Pending update steps live in shared preferences, so
 * processPendingUpdates can resume a chain of check, download code, file download and import. One
 * guide download runs at a time as currentDownload while the rest wait in downloadQueue, whose
 * monitor guards that state. start queues the first pass, and the periodic check only runs once
 * activateSessionNow has set ready.
 */
package app.network;

import app.base.AppPreferences;
import cards.CardInfo;
import app.guide2.Catalog;
import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.download.ArchiveListener;
import app.download.DownloadItem;
import app.download.DownloadListenerAdapter;
import app.download.DownloadRequest;
import app.download.MapArchive;
import app.download.ResponseBuffer;
import app.download.UrlSource;
import app.download.UrlSourceListener;
import app.download.CardSubscription;
import app.download.Download;
import app.news.NewsStore;
import app.cache.AppConfig;
import app.core.DownloadManager;
import app.project.ProjectStore;
import settings.Preferences;
import r1.ResourceLoader;
import app.session.NewsInfo;
import app.session.ProjectInfo;
import app.session.Session;
import app.session.SessionManager;
import app.session.SessionObserver;
import app.text.QueryParams;
import app.text.SerialExecutor;
import app.text.TextManager;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ServerManager implements SessionObserver {
    /**
     * Delay in milliseconds between periodic server checks, and before resending a failed check or
     * data download while the catalog is loaded; 300000 is five minutes. It is static and public,
     * so one value holds for every instance and can be changed from outside.
     */
    public static int pollDelay = 300000;
    private final String activateMessage;
    /**
     * Server priority, read from resources and only handed out through getPriority.
     */
    private int priority;
    /**
     * Expiry mode: with 0 the server is active from the start; with 1 isExpiryValid rechecks
     * expireDate and applyServerInfo takes a new expiry from each getApp response.
     */
    private int validation;
    private final ProjectStore projectStore;
    private final NewsStore newsStore;
    private final Catalog dataStore;
    private final DatabaseManager dbHelper;
    /**
     * Receives every notification of this manager; many calls are posted through handler so they
     * reach it on the main thread.
     */
    final ConnectionManager.ListenerDispatcher listener;
    private final int scale;
    private final DownloadManager eventLogger;
    /**
     * Downloads waiting behind currentDownload, in start order. Its monitor also guards
     * currentDownload and downloading in the queue methods, so those three change together.
     */
    private final ArrayDeque<Download> downloadQueue;
    private final SessionManager sessionManager;
    /**
     * Main-thread handler from the connection manager; used for listener callbacks and for delayed
     * resends.
     */
    final Handler handler;
    /**
     * Serial executor for server checks, update chains, login, redeem and session work, so these
     * never overlap each other.
     */
    final SerialExecutor serverQueue;
    /**
     * Serial executor for the guide download pipeline; step callbacks and restarts are queued here
     * so one step runs at a time.
     */
    final SerialExecutor downloadsQueue;
    /**
     * Sends every request. Its state listener keeps connected current, and its connection type is
     * compared with each item's network type to decide whether a download has to be deferred.
     */
    final UrlSource requestSender;
    private boolean autoDownload;
    private final String device;
    /**
     * Set when the catalog could not be loaded at start or by a direct import. While set, status
     * is -2 when offline, data downloads are imported at once by finishDataDownload, and retries
     * wait 10 seconds instead of pollDelay.
     */
    boolean serverUnavailable;
    /**
     * True when the current download needs a higher network type than the sender's connection
     * type; setRequestLimit uses it to start that download once the limit rises.
     */
    private boolean deferred;
    private boolean connected = false;
    private boolean started = false;
    /**
     * One shared task, queued on serverQueue by startRefreshLater only while ready, so each run is
     * one checkServerData.
     */
    private Runnable checkServerTask = new Runnable() {
        @Override
        public void run() {
            checkServerData();
        }
    };
    private String serverId;
    /**
     * Redeem code held until the session is ready; kept across restarts through saveState and
     * restoreState and replayed by activateSessionNow.
     */
    private String pendingApplyCode;
    private boolean installed;
    /**
     * Download whose pipeline is running or deferred; null when the slot is free for
     * startNextDownload.
     */
    private Download currentDownload;
    private boolean onlyWifi;
    private boolean waitingWifi;
    /**
     * True while currentDownload holds a started download, deferred ones included;
     * startNextDownload only takes a new one while it is false.
     */
    private boolean downloading;
    /**
     * Set from each login response when the session has an install code; without it
     * startNextDownload starts nothing.
     */
    private boolean hasAccount;
    private boolean enabled;
    /**
     * Set by activateSessionNow and cleared by stop; queued checks and delayed resends skip their
     * work while it is false.
     */
    boolean ready;
    private boolean active;
    /**
     * While true, a prepared data update is not reloaded: finishDataDownload only records its
     * timestamp, and scheduleDataCheck acts only when forced.
     */
    private boolean suspended;
    private boolean newsSuspended;
    private String installId;
    private boolean offline;
    private float appVersion;
    private Date expireDate;
    /**
     * Timestamp of a prepared update that was not reloaded yet. applyCheckResponse compares the
     * server's version with the larger of this and the loaded version, so the same update is not
     * asked for twice; reloadCatalog sets it back to 0.
     */
    private int lastTimestamp;
    /**
     * Last status handed to listeners; updateStatus compares against it so only changes are
     * reported.
     */
    private int status;
    /**
     * True while removeGuide deletes files, so map updates are not allowed during the removal.
     */
    private boolean busy;
    /**
     * Milliseconds between attempts of a failed redeem request.
     */
    private final static int REDEEM_DELAY = 2000;

    /**
     * Reads settings from resources, builds the project, news and catalog stores on one
     * DatabaseManager for the server's folder, and loads the saved install and session. When the
     * main database cannot be opened or repaired, the catalog status is changed to -1, which also
     * keeps start from running.
     */
    public ServerManager(ResourceLoader resources, ConnectionManager connectionManager, final Context containerContext) {
        super();
        this.priority = resources.getInt("priority", 0);
        this.validation = resources.getInt("validation", 0);
        this.activateMessage = resources.getString("activate_message", "activated_server");
        this.autoDownload = resources.getBoolean("auto_download", false);
        this.expireDate = null;
        // With validation 0 the server is active at once; otherwise loadLocalState may turn it
        // active from a stored expiry date in the future.
        this.active = this.validation == 0;
        this.handler = connectionManager.getMainHandler();
        this.device = connectionManager.getDeviceName();
        this.scale = connectionManager.getScale();
        this.eventLogger = connectionManager.getDownloadManager();
        this.listener = connectionManager.dispatcher;
        this.serverId = resources.getString("id", "");
        this.dbHelper = new DatabaseManager(containerContext, resources.getString("folder", ""));
        this.projectStore = new ProjectStore(this.dbHelper);
        this.newsStore = new NewsStore(this.dbHelper);
        this.dataStore = new Catalog(this.dbHelper);
        this.sessionManager = new SessionManager();
        this.status = this.dataStore.getStatus();
        this.serverQueue = new SerialExecutor(this.serverId + "_serverQueue");
        this.downloadsQueue = new SerialExecutor(this.serverId + "_downloadsQueue");
        this.currentDownload = null;
        this.downloadQueue = new ArrayDeque<>();
        // Read once here; desiredNetworkType and the news and data downloads use it to pick the
        // network type of new requests.
        this.onlyWifi = AppPreferences.getPreferences().getBoolean("onlyWifi", false);
        this.waitingWifi = false;
        this.deferred = false;
        this.downloading = false;
        this.hasAccount = false;
        this.enabled = true;
        this.busy = false;
        this.ready = false;
        this.requestSender = new UrlSource(resources);
        this.requestSender.setStateListener(new UrlSourceListener() {
            @Override
            public void onStateChanged(UrlSource sender, int state) {
                // Only sender state 1 counts as online for isOnline, prepareItem and updateStatus.
                connected = state == 1;
            }
        });
        // A database that cannot be loaded leaves catalog status -1, which keeps start from doing
        // anything.
        if (!this.loadLocalState()) {
            Log.d("BurgosAccesible", "Unable to load Server" + this.serverId);
            this.refreshStatus(-1);
        }
        // suspended is set false first so that setSuspended(true) sees a change and stores the new
        // state.
        this.suspended = false;
        this.setSuspended(true);
    }

    /**
     * Returns the item of a download, or null for a null download, under the downloadsQueue
     * monitor.
     */
    private DownloadItem getDownloadItem(Download download) {
        synchronized (this.downloadsQueue) {
            DownloadItem downloadItem;
            if (download == null) {
                downloadItem = null;
            } else {
                downloadItem = download.getItem();
            }
            return downloadItem;
        }
    }

    /**
     * After the catalog reloads, replaces currentDownload and each queued Download with the
     * catalog's object of the same id, dropping ids that are gone, and passes all the old items to
     * Download.wrapItems. Example: current 4 and queue [7, 9] where 9 left the catalog gives
     * current 4' and queue [7']; if 4 had left too, the slot is freed and 7' can start.
     */
    private void refreshQueueIds(Catalog catalog) {
        synchronized (this.downloadQueue) {
            if ((this.downloadQueue.size() > 0) || (this.currentDownload != null)) {
                // Room for every queued item plus the current one.
                ArrayList<DownloadItem> items = new ArrayList<>(this.downloadQueue.size() + 1);
                if (this.currentDownload != null) {
                    items.add(this.currentDownload.getItem());
                    // currentDownload becomes null here if the guide left the catalog; the slot is
                    // then free for the next download.
                    this.currentDownload = catalog.getSendaById(this.currentDownload.getId().intValue());
                    if (this.currentDownload == null)
                        this.downloading = false;
                }
                ArrayList<Download> refreshed = new ArrayList<>(this.downloadQueue.size());
                Iterator<Download> iterator = this.downloadQueue.iterator();
                while (iterator.hasNext()) {
                    Download queued = iterator.next();
                    items.add(queued.getItem());
                    Download found = catalog.getSendaById(queued.getId().intValue());
                    if (found != null) {
                        refreshed.add(found);
                    }
                }
                // The deque is rebuilt in place because the field is final and its monitor is
                // held.
                this.downloadQueue.clear();
                this.downloadQueue.addAll(refreshed);
                if (items.size() > 0) {
                    Download.wrapItems(items.toArray(new DownloadItem[0]));
                }
            }
            // Runs even with an empty queue, so a slot freed above is filled straight away.
            this.renumberQueue();
            this.startNextDownload();
        }
    }

    /**
     * Deletes one installed guide: clears its guide database, removes its map file and deletes its
     * guias row, then tells the listener on the main thread.
     */
    private void removeGuide(final int guideId, String baseName) {
        this.busy = true;
        // The flag itself does not change; the call recomputes whether map updates are allowed now
        // that busy is set, and again after the work.
        this.setEnabledFlag(this.enabled);
        DatabaseHandle guideDb = this.dbHelper.createDatabase(7, this.dbHelper.buildPath(7, baseName));
        if ((guideDb != null) && guideDb.exists()) {
            guideDb.clear();
        }
        MapArchive.removeMapFile(guideId, this.dbHelper);
        DatabaseHandle mainDb = this.dbHelper.getDatabase(0);
        if ((mainDb != null) && (mainDb.open())) {
            mainDb.delete("guias", "id_guia = " + guideId, null);
            mainDb.close();
        }
        this.busy = false;
        this.setEnabledFlag(this.enabled);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGuideRemoved(ServerManager.this, guideId);
            }
        });
    }

    /**
     * Runs only for items not yet ended. The item is cancelled and removed from the current slot or
     * the queue under the queue lock. Files are deleted outside the lock, and listeners are
     * notified on the main thread.
     */
    private void finishDownload(final Download download) {
        final DownloadItem item = download.getItem();
        if ((item != null) && (item.isRunning())) {
            boolean delete;
            synchronized (this.downloadQueue) {
                delete = item.shouldDelete();
                item.cancel();
                if (this.currentDownload == download) {
                    this.currentDownload = null;
                    this.downloading = false;
                    // The freed slot is filled while the monitor is still held, so no enqueue can
                    // start a second download in between.
                    this.startNextDownload();
                } else if (this.downloadQueue.contains(download)) {
                    this.downloadQueue.remove(download);
                    // A queued download that never started only needs the positions of the ones
                    // behind it shifted.
                    this.renumberQueue();
                }
            }
            if (delete) {
                this.deleteDownloadFiles(item);
            }
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDownloadDone(download, item);
                }
            });
        }
    }

    /**
     * Takes the next download with an item, makes it current and either dispatches it by status or
     * leaves it deferred. Without an account nothing starts and map updates follow only enabled;
     * with one they are allowed only while no download runs and no guide is being removed.
     */
    private void startNextDownload() {
        synchronized (this.downloadQueue) {
            if (this.hasAccount) {
                if (!this.downloading && downloadQueue.size() > 0) {
                    DownloadItem itemToStart = null;
                    // Downloads without an item are polled and skipped, so one that has an item
                    // becomes current.
                    while ((itemToStart == null) && (downloadQueue.size() > 0)) {
                        currentDownload = downloadQueue.poll();
                        itemToStart = currentDownload.getItem();
                    }
                    this.renumberQueue();
                    if (itemToStart != null) {
                        this.downloading = true;
                        // A new item at status 0 is moved to 1, which dispatchByState sends to
                        // fetchFromServer.
                        if (itemToStart.getStatus() == 0) {
                            itemToStart.setStatus(1);
                        }
                        // The download is deferred when it needs a better connection than the
                        // current one. Here it stays current with downloading set, and it is
                        // started by setRequestLimit when the connection rises.
                        this.deferred = currentDownload.getItem().getNetworkType() > this.requestSender.getConnectionType();
                        if (!this.deferred) {
                            this.dispatchByState(currentDownload);
                        }
                    }
                }
                MapArchive.setUpdatesAllowed((this.enabled) && (!this.downloading) && (!this.busy), this.dbHelper);
                return;
            }
            // Reached only without an account.
            MapArchive.setUpdatesAllowed(this.enabled, this.dbHelper);
        }
    }

    /**
     * Posts a data change of changeType with the changed items to the listener on the main thread.
     */
    private void notifyListenersChanged(final int changeType, final Set<Object> changedItems) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChanged(ServerManager.this, changeType, changedItems);
            }
        });
    }

    /**
     * Sends a redeem code once a session exists and ready is set. Before that the code is held in
     * pendingApplyCode while online, or result 5 is reported at once while offline. A success is
     * applied on serverQueue; error type 4 with codes 43 to 46 reports results 1 to 4.
     */
    private void redeemCode(String code) {
        Session session = sessionManager.getSession();
        if ((session == null) || !ready) {
            if (isOnline()) {
                pendingApplyCode = code;
            } else {
                notifyRedeemResult(5, null);
            }
            return;
        }
        HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "consumeRedeemCode", "id",
                installId, "idUser", String.valueOf(session.getUserId()), "install_code",
                String.valueOf(session.getInstallCode()), "redeem_code", code});
        DownloadRequest request = new DownloadRequest(0, 1, params);
        request.setListener(new DownloadListenerAdapter() {
            // Shared by every resend of this request, so there are at most three sends in all: the
            // counter drops to 2, 1 and 0, and 0 stops retries.
            private int retries = 3;

            @Override
            public void onSuccess(DownloadRequest sender, final ResponseBuffer buffer) {
                serverQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        applyRedeemResult(buffer);
                    }
                });
            }

            @Override
            public void onError(final DownloadRequest request, int errorType, int errorCode, QueryParams params) {
                retries--;
                boolean retry = retries > 0;
                // A type-4 code outside 43 to 46 keeps the retry flag from the counter; of the
                // other error types only 3 is retried.
                if (errorType == 4) {
                    if (errorCode >= 43 && errorCode <= 46) {
                        switch (errorCode) {
                            case 43:
                                notifyRedeemResult(1, params);
                                break;
                            case 44:
                                notifyRedeemResult(2, params);
                                break;
                            case 45:
                                notifyRedeemResult(3, params);
                                break;
                            case 46:
                                notifyRedeemResult(4, params);
                                break;
                        }
                        return;
                    }
                } else if (retry) {
                    retry = errorType == 3;
                }
                if (retry) {
                    // The same request object is sent again after REDEEM_DELAY, so the listener
                    // and its counter carry over.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestSender.send(request);
                        }
                    }, REDEEM_DELAY);
                }
            }
        });
        if (!requestSender.send(request)) {
            Log.e("BurgosAccesible", "Error on Sending Request");
        }
    }

    /**
     * Status -2 while the catalog is unavailable and the sender is offline; otherwise the
     * catalog's own status. Listeners are told only when the value changes.
     */
    private void updateStatus() {
        int newStatus;
        if (serverUnavailable && !isOnline()) {
            newStatus = -2;
        } else {
            newStatus = dataStore.getStatus();
        }
        if (status != newStatus) {
            status = newStatus;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusChanged(ServerManager.this, status);
                }
            });
        }
    }

    /**
     * Matches by id rather than identity, so a different Download object for a guide already
     * queued or running counts as queued. enqueue calls it while holding the downloadQueue
     * monitor.
     */
    private boolean isQueued(Download download) {
        Iterator<Download> downloadIterator = downloadQueue.iterator();
        while (downloadIterator.hasNext()) {
            if (downloadIterator.next().getId().equals(download.getId())) {
                return true;
            }
        }
        return (currentDownload != null) && currentDownload.getId().equals(download.getId());
    }

    private void notifyRedeemResult(final int result, final QueryParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRedeemResult(ServerManager.this, result, params);
            }
        });
    }

    /**
     * Changes the news status and notifies listeners with the changed items only when the store
     * reports a change.
     */
    private synchronized void refreshNewsStatus(int newStatus, Set<Object> changedItems) {
        if (newsStore.changeStatus(newStatus)) {
            notifyListenersChanged(newStatus, changedItems);
        }
    }

    /**
     * Changes the catalog status and recomputes the reported status only when the store reports a
     * change.
     */
    private synchronized void refreshStatus(int newStatus) {
        if (dataStore.changeStatus(newStatus)) {
            updateStatus();
        }
    }

    /**
     * First pass on serverQueue after start. It finishes removals, deletes cancelled downloads and
     * stale map rows, then loads the catalog; on success the session is applied with the queue
     * rebuilt from the database and status goes to 3, otherwise only the status is recomputed.
     */
    private void checkServerInitial() {
        cleanUpGuides();
        serverUnavailable = !dataStore.reloadIfNeeded(true);
        if (!serverUnavailable) {
            applySession(true, true);
            refreshStatus(3);
        } else {
            updateStatus();
        }
        // The getApp request goes out either way, so install and expiry data arrive even when the
        // catalog failed to load.
        if (AppPreferences.loginEnabled) {
            requestAppInfo();
        }
    }

    /**
     * Does work only on the first call while ready is false: sets ready, queues the first server
     * check and replays a held redeem code.
     */
    private void activateSessionNow() {
        if (!ready) {
            // ready is set before redeemCode runs, so the held code is sent instead of being held
            // again.
            ready = true;
            startRefreshLater();
            String code = pendingApplyCode;
            if (code != null) {
                redeemCode(code);
                pendingApplyCode = null;
            }
        }
    }

    // Each download state leads to the next step of the download pipeline.
    private void dispatchByState(Download download) {
        if ((download == null) || (download.getItem() == null)) {
            startNextDownload();
            return;
        }
        // Statuses not listed, such as 0 or 2, do nothing here.
        switch (download.getItem().getStatus()) {
            case -1:
                finishDownload(download);
                break;
            case 1:
                fetchFromServer(download);
                break;
            case 3:
                downloadArchive(download);
                break;
            case 4:
                startMapFetch(download);
                break;
            case 5:
                downloadMedia(download);
                break;
            case 6:
                installGuide(download);
                break;
            default:
                break;
        }
    }

    private void notifyAccountChanged() {
        listener.onAccountChanged(this, sessionManager.getSession());
    }

    /**
     * Notifies change type 3 then change type 1 with no item set; called on the main thread.
     */
    private void notifyProjectAndNews() {
        listener.onDataChanged(this, 3, null);
        listener.onDataChanged(this, 1, null);
    }

    /**
     * Drops the stored progress of a project and/or news update and resets the matching store.
     * With restart, checkServerData is removed too and a new check is queued if ready; without it,
     * processPendingUpdates carries on with what is still pending, so clearing one side lets the
     * other go on.
     */
    final void clearUpdateState(boolean clearProject, boolean clearNews, boolean restart) {
        SharedPreferences prefs = AppPreferences.getPreferences();
        if (clearProject) {
            prefs.edit().remove("projectDataVersion")
                    .remove("projectCompatibleVersion")
                    .remove("dataDownloadCode")
                    .remove("dataFullVersion")
                    .remove("dataDownloadSize")
                    .apply();
            dataStore.clearState();
        }
        if (clearNews) {
            prefs.edit().remove("newsDataVersion")
                    .remove("newsDownloadCode")
                    .remove("newsFullVersion")
                    .remove("newsDownloadSize")
                    .apply();
            newsStore.clearAll();
        }
        if (restart) {
            prefs.edit().remove("checkServerData").apply();
            startRefreshLater();
        } else {
            processPendingUpdates(prefs);
        }
    }

    private void notifyTextsChanged() {
        listener.onTextsChanged(this, TextManager.getInstance().getBaseLanguage());
    }

    /**
     * Queues checkServerTask on serverQueue; does nothing until ready.
     */
    private void startRefreshLater() {
        if (ready) {
            serverQueue.execute(checkServerTask);
        }
    }

    /**
     * When dataStore.updateLanguage reports a change, session data is reapplied without rebuilding
     * the queue and the queued downloads are remapped to the reloaded catalog objects. The news
     * notification follows only when the news store has an update, and the texts notification
     * always does.
     */
    private void runDataChecks() {
        if (dataStore.updateLanguage()) {
            applySession(false, true);
            refreshQueueIds(this.dataStore);
        }
        if (newsStore.hasUpdate()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyProjectAndNews();
                }
            });
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyTextsChanged();
            }
        });
    }

    /**
     * Brings the main database schema up to version 9 one step at a time: each block runs only
     * when the stored version is below its number, so a version-1 database runs every block in
     * order and a version-7 one runs only the 8 and 9 blocks.
     */
    private void migrateDatabase(DatabaseHandle db, int currentVersion) {
        // A read-only database is left at its old version, so the next load tries again.
        if (!db.isWritable()) return;
        final int targetVersion = 9;
        if (currentVersion < 2) {
            db.execSql("ALTER TABLE download ADD COLUMN programId TEXT");
            db.execSql("ALTER TABLE download ADD COLUMN areaId TEXT");
            db.execSql("ALTER TABLE download ADD COLUMN routeData INTEGER DEFAULT 0");
            db.execSql("ALTER TABLE download ADD COLUMN connection INTEGER DEFAULT 0");
            ContentValues vals = new ContentValues(1);
            // Rows that existed before this step get connection 1 instead of the column default 0.
            vals.put("connection", 1);
            db.update("download", vals, null);
        }
        if (currentVersion < 3) {
            db.execSql("ALTER TABLE download ADD COLUMN extraSize INTEGER DEFAULT 0");
        }
        if (currentVersion < 4) {
            db.execSql("ALTER TABLE guias ADD COLUMN removed BOOL DEFAULT 0");
            db.execSql("ALTER TABLE download ADD COLUMN purchasesSize INTEGER DEFAULT 0");
            db.execSql("ALTER TABLE download ADD COLUMN purchases TEXT DEFAULT ''");
            db.execSql("ALTER TABLE download ADD COLUMN pendingPurchases TEXT DEFAULT ''");
            db.execSql("ALTER TABLE download ADD COLUMN downloadedPurchases BOOL DEFAULT 1");
        }
        if (currentVersion < 5) {
            db.execSql("ALTER TABLE download ADD COLUMN action TEXT DEFAULT ''");
            db.execSql("ALTER TABLE users ADD COLUMN purchases TEXT DEFAULT ''");
            db.execSql("ALTER TABLE guias ADD COLUMN card TEXT DEFAULT ''");
            db.execSql("ALTER TABLE guias ADD COLUMN openType INTEGER DEFAULT 0");
            db.execSql("CREATE TABLE packages (id_guia INTEGER NOT NULL, id_package TEXT NOT NULL, size INTEGER NOT NULL, downloaded BOOL NOT NULL, PRIMARY KEY (id_guia, id_package))");
        }
        if (currentVersion < 6) {
            db.execSql("ALTER TABLE guias ADD COLUMN cardType INTEGER DEFAULT 0");
        }
        if (currentVersion < 7) {
            db.execSql("ALTER TABLE guias ADD COLUMN deferred BOOL DEFAULT 0");
        }
        if (currentVersion < 8) {
            db.execSql("ALTER TABLE guias ADD COLUMN cardScreen TEXT DEFAULT ''");
        }
        if (currentVersion < 9) {
            db.execSql("ALTER TABLE guias ADD COLUMN overlayMap INTEGER DEFAULT -1");
            db.execSql("ALTER TABLE guias ADD COLUMN overlayArea TEXT DEFAULT ''");
        }
        // The stored version comes from the dataVersion preference, with 9 when that preference is
        // missing, and is committed together with the schema changes.
        db.setMeta("version", Preferences.getInstance().getString("dataVersion", String.valueOf(targetVersion)));
        db.commit();
    }

    private void notifyDownloadDone(Download download, DownloadItem item) {
        listener.onDownloadFinished(this, download, item);
    }

    /**
     * Runs on serverQueue: reloads all catalog data between status 4 and status 3, reapplies the
     * session without rebuilding the queue and remaps queued downloads to the new catalog objects.
     */
    private void syncPendingPreferences() {
        this.refreshStatus(4);
        this.dataStore.reloadAll();
        this.applySession(false, true);
        this.refreshQueueIds(this.dataStore);
        this.refreshStatus(3);
    }

    /**
     * Numbers queued items from 1 and skips downloads without an item: a queue [a, b without item,
     * c] gives a=1 and c=2. The current download is not numbered.
     */
    private void renumberQueue() {
        int position = 1;
        for (Download download : downloadQueue) {
            DownloadItem item = download.getItem();
            if (item != null) {
                item.setPosition(position);
                position++;
            }
        }
    }

    /**
     * Reads a guide database's params and derives openType: 0 when it has a map (map 0 or above),
     * else 1. For openType 1 with a default card, cardType comes from the params or, when missing,
     * from CardInfo.resolveType; both values are also written back as meta. Returns null when the
     * database cannot be opened.
     */
    private QueryParams prepareGuideRecord(DatabaseHandle guideDb) {
        QueryParams params = null;
        if (guideDb.open()) {
            params = guideDb.getParams();
            // Example: map 5 gives openType 0 and no card lookup; map -1 gives 1.
            int openType = params.getInt("map") >= 0 ? 0 : 1;
            params.put("openType", String.valueOf(openType));
            guideDb.setMeta("openType", params.getString("openType"));
            if (openType == 1) {
                String cardName = params.getStringOrDefault("defaultCard", "");
                if (!cardName.isEmpty()) {
                    // -1 marks a cardType missing from the params.
                    int cardType = params.getInt("cardType", -1);
                    if (cardType == -1) {
                        cardType = CardInfo.resolveType(cardName, guideDb);
                    }
                    params.put("cardType", String.valueOf(cardType));
                    guideDb.setMeta("cardType", params.getString("cardType"));
                }
            }
            guideDb.close();
        }
        return params;
    }

    /**
     * Runs on the main thread; asks the listener to pick a network for the paused download, then
     * sets item state 1.
     */
    private void notifyPaused(Download download, DownloadItem item) {
        listener.onNetworkChoiceNeeded(this, download);
        item.setState(1);
    }

    /**
     * Finishes removals recorded by removeGuideFromQueue: every guias row flagged removed is
     * deleted with its files.
     */
    private void removeMarkedGuides() {
        DatabaseHandle dbHandle = this.dbHelper.getDatabase(0);
        if ((dbHandle == null) || !dbHandle.open()) {
            return;
        }
        CursorReader reader = dbHandle.query("SELECT id_guia, base FROM guias WHERE removed");
        while (reader.moveToNext()) {
            removeGuide(reader.getIntAt(0), reader.getStringAt(1));
        }
        reader.close();
        dbHandle.close();
    }

    /**
     * Reads install id, app version, user id and schema version from the main database params and
     * loads the session for that user. Returns false only when the database can neither be opened
     * nor repaired.
     */
    private boolean loadLocalState() {
        DatabaseHandle mainDb;
        mainDb = dbHelper.getDatabase(0);
        // A repairable database goes on with its error record cleared.
        if (!mainDb.open()) {
            if (!mainDb.canRepair()) {
                projectStore.recordError(1001, "", "irreparable");
                return false;
            }
            projectStore.clearError(1001);
        }
        installed = false;
        String userId;
        int version;
        QueryParams params = mainDb.getParams();
        // An empty param set is taken as a new database: user 0 and version 1.
        if (params.size() > 0) {
            installId = params.getStringOrDefault("idInstall", "0");
            installed = !installId.equals("0");
            appVersion = params.getFloat("appVersion", 0.0f);
            // A version below 1.0, including a missing one read as 0.0, is raised to 1.0 and
            // stored.
            if (appVersion < 1.0f) {
                appVersion = 1.0f;
                mainDb.setMeta("appVersion", String.valueOf(appVersion));
            }
            userId = params.getStringOrDefault("idUser", "0");
            version = params.getInt("version", 0);
        } else {
            userId = "0";
            version = 1;
        }
        // Migration runs when the database's version is below the dataVersion preference; with a
        // missing preference read as 0 it never runs.
        int storedVersion = Preferences.getInstance().getInt("dataVersion", 0);
        if (version < storedVersion) {
            migrateDatabase(mainDb, version);
        }
        // Only reached when validation is not 0: a stored expiry later than now makes the server
        // active, and expireDate keeps the stored value for refreshExpiry.
        if (!active) {
            long expire = params.getLong("expireDate", 0L);
            if (expire > 0) {
                expireDate = new Date(expire);
                active = expireDate.compareTo(new Date()) > 0;
            }
        }
        // "0" marks a missing install, so installId is forced to it when the stored id was "0".
        if (!installed) {
            installId = "0";
        }
        // userId comes from the params or is "0", so a non-numeric stored value makes parseLong
        // throw.
        sessionManager.loadSession(mainDb, Long.parseLong(userId));
        mainDb.close();
        return true;
    }

    /**
     * Shared gate of every pipeline step. It returns the item to work on, or null to stop the
     * step.
     */
    private DownloadItem prepareItem(Download download) {
        // The step always acts on currentDownload; a callback that arrives for another download
        // still moves the current one on.
        Download target = download;
        if (currentDownload != download) {
            target = currentDownload;
        }
        final DownloadItem item = getDownloadItem(target);
        offline = !isOnline();
        // Items at status -1 and any item while offline stop here; a later dispatch has to restart
        // them.
        if ((item == null) || (item.getStatus() == -1) || offline) {
            return null;
        }
        // Downloads allowed on any network wait for the user's choice while no wifi is available.
        if ((item.getNetworkType() == -1) && (requestSender.getConnectionType() < 3)) {
            // With onlyWifi or an earlier choice to wait, the item is parked in state 3 and
            // deferred until setRequestLimit sees a better connection.
            if ((waitingWifi) || (onlyWifi)) {
                item.setState(3);
                deferred = true;
            } else {
                final Download targetDownload = target;
                // Runs once: it clears itself, then rechecks the item on downloadsQueue, where
                // waitingWifi follows whether the item's network type became 3.
                item.setCompletionCallback(new Runnable() {
                    private void checkStart(DownloadItem startItem, Download startDownload) {
                        if (startItem.getStatus() == -1) {
                            return;
                        }
                        // Later new items also ask for type 3 through desiredNetworkType while
                        // this stays set.
                        waitingWifi = startItem.getNetworkType() == 3;
                        checkWifiAndStart(startDownload);
                    }

                    @Override
                    public void run() {
                        item.setCompletionCallback(null);
                        downloadsQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                checkStart(item, targetDownload);
                            }
                        });
                    }
                });
                // The user is asked on the main thread; the step returns null meanwhile, so
                // nothing is sent yet.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyPaused(targetDownload, item);
                    }
                });
            }
            return null;
        }
        return item;
    }

    /**
     * Reads the news store's changes, stores them back, then moves news to status 1 and passes the
     * same set to listeners.
     */
    private void collectChanges() {
        Set<Object> changedItems = this.newsStore.getChanges();
        this.newsStore.setChanges(changedItems);
        this.refreshNewsStatus(1, changedItems);
    }

    /**
     * Loads the user's uncancelled downloads ordered by priority, then id, wraps them and appends
     * them to the queue. applySession calls it while holding the downloadQueue monitor.
     */
    private void loadDownloadsFor(Session session) {
        ArrayList<Download> items;
        final DatabaseHandle statesDb = dbHelper.getDatabase(0);
        if ((statesDb == null) || !statesDb.open()) {
            return;
        }
        CursorReader reader = statesDb.query("SELECT * FROM download WHERE canceled = 0 AND idUser = "
                + session.getUserId() + " ORDER BY priority, id");
        if (reader.hasRows()) {
            DownloadItem[] info = new DownloadItem[reader.getCount()];
            int index = 0;
            while (reader.moveToNext()) {
                info[index] = new DownloadItem(reader, dbHelper);
                index++;
            }
            reader.close();
            // Downloads only start when an account is present; otherwise they wait for a login to
            // kick the queue.
            boolean runDownload = hasAccount;
            items = Download.wrapItems(info);
            synchronized (downloadQueue) {
                downloadQueue.addAll(items);
            }
            if (runDownload) {
                startNextDownload();
            }
        }
        reader.close();
        statesDb.close();
    }

    /**
     * Recomputes deferred for the target and dispatches it only when its network type does not
     * exceed the connection type; returns whether it was dispatched. Example: item type 3 on a
     * connection of type 1 stays deferred and returns false.
     */
    private boolean checkWifiAndStart(Download target) {
        deferred = target.getItem().getNetworkType() > requestSender.getConnectionType();
        if (!deferred) {
            dispatchByState(target);
        }
        return !deferred;
    }

    /**
     * Loads the catalog again: status ends at 3 after a load with the session data reapplied, or
     * -1 when it fails. lastTimestamp is cleared first since a prepared update is loaded now.
     */
    private void reloadCatalog() {
        lastTimestamp = 0;
        int newStatus;
        if (dataStore.reloadIfNeeded(true)) {
            applySession(false, true);
            newStatus = 3;
        } else {
            newStatus = -1;
        }
        refreshStatus(newStatus);
    }

    /**
     * Applies the signed-in session: attaches this manager, copies favourites into Download and
     * the catalog, applies project and news info and marks the session applied.
     */
    private void applySession(boolean clearExisting, boolean refreshData) {
        Session session = this.sessionManager.getSession();
        if (session == null) {
            return;
        }
        session.attach(this);
        int[] favoriteIds;
        // Read and applied under the lock that addFavorite and removeFavorite hold, so a favourite
        // changed meanwhile is not overwritten by an older read.
        synchronized (this) {
            favoriteIds = session.getFavoriteIds();
            Download.updateFavourites(favoriteIds);
            this.dataStore.setFavoriteOrder(favoriteIds);
        }
        // With refreshData false, project and news info are passed only when the session holds
        // them; with true the session's info is passed as it stands.
        applySessionData(!refreshData && !session.hasProject() ? null : session.getProjectInfo(),
                !refreshData && !session.hasNews() ? null : session.getNewsInfo());
        session.markApplied();
        synchronized (this.downloadQueue) {
            // Rebuilding drops the queue; a running download is ended with 10006, which
            // handleDownloadError ends without telling the listener, then the user's downloads are
            // reloaded.
            if (clearExisting) {
                this.downloadQueue.clear();
                if (this.downloading) {
                    postError(this.currentDownload, 10006);
                    this.currentDownload = null;
                    this.downloading = false;
                    MapArchive.setUpdatesAllowed(this.enabled, this.dbHelper);
                }
                this.loadDownloadsFor(session);
            } else if (this.hasAccount && !this.downloading && this.downloadQueue.size() > 0) {
                this.downloadsQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        startNextDownload();
                    }
                });
            }
        }
    }

    /**
     * Groups installed guides by map id, deletes guias rows whose map database no longer exists,
     * then refreshes each map id found at the start, including ids whose rows were just deleted.
     */
    private void rebuildMapIndex() {
        SparseArray<ArrayList<Pair<Integer, String>>> mapGroups;
        CursorReader reader;
        CursorReader maps;
        int index;
        DatabaseHandle dbHandle = this.dbHelper.getDatabase(0);
        if ((dbHandle == null) || !dbHandle.open()) {
            return;
        }
        maps = dbHandle.query("SELECT DISTINCT map FROM guias WHERE map >= 0");
        mapGroups = new SparseArray<>(maps.getCount());
        while (maps.moveToNext()) {
            mapGroups.put(maps.getIntAt(0), new ArrayList<Pair<Integer, String>>());
        }
        maps.close();
        index = 0;
        while (index < mapGroups.size()) {
            int mapId = mapGroups.keyAt(index);
            DatabaseHandle mapDb = this.dbHelper.createDatabase(8, this.dbHelper.buildDatabaseName(8, mapId));
            if ((mapDb == null) ||
                    !mapDb.exists()) {
                dbHandle.delete("guias", "map = " + mapId, null);
            }
            index++;
        }
        // Read after the deletes, so every map id found here already has a group.
        reader = dbHandle.query("SELECT map, id_guia, base FROM guias WHERE map >= 0");
        while (reader.moveToNext()) {
            int mapId = reader.getIntAt(0);
            mapGroups.get(mapId).add(new Pair<>(reader.getIntAt(1), reader.getStringAt(2)));
        }
        reader.close();
        dbHandle.close();
        index = 0;
        while (index < mapGroups.size()) {
            int mapId = mapGroups.keyAt(index);
            MapArchive.refreshMap(mapId, this.dbHelper);
            index++;
        }
    }

    /**
     * Makes sure the item knows its temp file. If it has none, the .tmp file under the guide
     * directory is attached when it exists; otherwise 10001 is posted when the directory is
     * missing and 10002 when the file is, and false is returned.
     */
    private boolean ensureTempFile(Download download) {
        int errorType;
        if (download.getItem().getTempFile() == null) {
            File rootDir = this.dbHelper.ensureDirectory(7, 0);
            if (rootDir != null) {
                File tempFile = new File(rootDir, download.getItem().getFileName() + ".tmp");
                if (tempFile.exists()) {
                    download.getItem().setTempFile(tempFile);
                    return true;
                }
                errorType = 10002;
            } else {
                errorType = 10001;
            }
            postError(download, errorType);
            return false;
        } else {
            return true;
        }
    }

    /**
     * With preferCookie the user id and cod are sent; otherwise the login name and password.
     * DownloadCallbackLogin can switch a rejected cod request over to the password.
     */
    private void login(Session session, boolean preferCookie) {
        HashMap<String, String> params;
        if (preferCookie) {
            params = DownloadRequest.createParams(new String[]{"tipo", "loginUser", "id", this.installId, "user", String.valueOf(session.getUserId()),
                    "cod", session.getCod()});
        } else {
            params = DownloadRequest.createParams(new String[]{"tipo", "loginUser", "id", this.installId, "login", session.getLogin(),
                    "pass", session.getPassword()});
        }
        DownloadRequest request = new DownloadRequest(0, 1, params);
        request.setSizeLimit(0);
        request.setListener(new DownloadCallbackLogin(session));
        this.requestSender.send(request);
    }

    /**
     * With validation 1 the expiry is rechecked against the clock before answering.
     */
    public boolean isExpiryValid() {
        if (this.validation == 1) {
            this.refreshExpiry();
        }
        return this.active;
    }

    /**
     * Sends a login for the current session; returns false without one.
     */
    private boolean loginIfSignedIn() {
        if (this.sessionManager.getSession() != null) {
            this.loginWith(this.sessionManager.getSession());
            return true;
        }
        return false;
    }

    /**
     * Flags the guide as removed in guias before deleting it, so a removal cut short is finished
     * by removeMarkedGuides on the next start. Runs on downloadsQueue.
     */
    private void removeGuideFromQueue(Download download) {
        DatabaseHandle dbHandle = dbHelper.getDatabase(0);
        if ((dbHandle != null) && dbHandle.open()) {
            ContentValues values = new ContentValues(1);
            values.put("removed", Boolean.TRUE);
            dbHandle.update("guias", values, "id_guia = " + String.valueOf(download.getId()));
            dbHandle.close();
            removeGuide(download.getId().intValue(), download.getCode());
            download.markRemoved();
            download.refresh();
        }
    }

    /**
     * A non-empty cod is preferred over the password.
     */
    private void loginWith(Session session) {
        login(session, session.getCod().length() > 0);
    }

    /**
     * Opens the download's temp database as a MapArchive; otherwise posts 10001 when no handle
     * could be made, 10002 when the file is missing, and returns null.
     */
    private MapArchive openTempDbArchive(Download download) {
        DatabaseHandle dbHandle = this.dbHelper.createDatabase(7,
                this.dbHelper.buildPath(7, download.getItem().getFileName() + ".tmp"));
        if ((dbHandle != null) && (dbHandle.exists())) {
            return new MapArchive(dbHandle.getParams(), this.dbHelper);
        }
        postError(download, dbHandle == null ? 10001 : 10002);
        return null;
    }

    /**
     * Errors 15 and 16 do not end the download; they only send a new login. Any other error ends
     * the current download on downloadsQueue, and every one but 10006 is also logged with guide
     * id, error and server and reported to the listener.
     */
    @SuppressLint("SwitchIntDef")
    private void handleDownloadError(Download download, int errorType) {
        Download target = download;
        // As in prepareItem, errors always end currentDownload rather than the download passed in.
        if (currentDownload != download) {
            target = currentDownload;
        }
        // Nothing is running any more (the queue was cleared): there is no download left to end.
        if (target == null) {
            return;
        }
        if (errorType != 15 && errorType != 16) {
            finishDownloadLater(target);
            if (errorType != 10006) {
                Bundle bundle = new Bundle();
                bundle.putInt("guideId", target.getId().intValue());
                bundle.putInt("errorType", errorType);
                bundle.putString("server", serverId);
                eventLogger.logEvent(1, bundle);
                listener.onDownloadError(this, target, errorType);
            }
        } else {
            loginIfSignedIn();
        }
    }

    /**
     * Step after the media: requests the guide info and, when a response arrives, goes on with
     * finishInfoDownload.
     */
    final void fetchGuideInfo(Download download) {
        final DownloadItem item = prepareItem(download);
        if (item != null) {
            // Info progress is set on the main thread before the request is sent.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setInfoProgress(1.0f);
                }
            });
            DownloadRequest request = item.createInfoRequest(installId, sessionManager.getSession());
            request.setListener(new DownloadCallback(download) {
                @Override
                public void onResult(ResponseBuffer response, Download callbackDownload) {
                    if (response != null) {
                        finishInfoDownload(callbackDownload);
                    }
                }
            });
            requestSender.send(request);
        }
    }

    /**
     * The server is active only while expireDate is set and later than now; listeners are told on
     * the main thread only when that changes.
     */
    private void refreshExpiry() {
        Date expire = expireDate;
        boolean stillValid = expire != null && expire.compareTo(new Date()) > 0;
        if (stillValid != active) {
            active = stillValid;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.updateActive(ServerManager.this, active);
                }
            });
        }
    }

    /**
     * Prepares the item's info and installs the guide in the same pass.
     */
    final void finishInfoDownload(Download download) {
        DownloadItem item = prepareItem(download);
        if (item != null) {
            item.prepareInfo();
            installGuide(download);
        }
    }

    /**
     * Sends getApp with install, app, scale, device, expiry in seconds, data version, OS level and
     * news count. Errors of type 3 and 4 resend the same request: after 5 seconds for codes 408
     * and 409, otherwise after 2 minutes once installed or 2 seconds before.
     */
    private void requestAppInfo() {
        HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "getApp", "id", this.installId, "idApp",
                requestSender.getAppId(), "escala", String.valueOf(scale), "device", device, "expire",
                expireDate != null ? String.valueOf(expireDate.getTime() * 0.001) : null,
                "versionData", String.valueOf(dataStore.getDataVersion()),
                "osVersion", String.valueOf(Build.VERSION.SDK_INT),
                "news", String.valueOf(newsStore.getCount()),
                "appVersion", String.valueOf(1.0f)});
        DownloadRequest request = new DownloadRequest(0, 1, params);
        request.setSizeLimit(0);
        request.setListener(new DownloadListenerAdapter() {
            private void resend(DownloadRequest request) {
                requestSender.send(request);
            }

            @Override
            public void onSuccess(DownloadRequest sender, ResponseBuffer buffer) {
                // Applied on the sender's callback thread, not on serverQueue.
                applyServerInfo(buffer);
            }

            @Override
            public void onError(final DownloadRequest request, int errorType, int errorCode, QueryParams params) {
                if (errorType == 4 || errorType == 3) {
                    long delay = errorCode == 408 || errorCode == 409 ? 5000L
                            : (installed ? 120000 : 2000);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resend(request);
                        }
                    }, delay);
                }
            }
        });
        this.requestSender.send(request);
    }

    /**
     * Confirms the archive and, on a response, goes on with completeArchive.
     */
    final void confirmArchive(Download download) {
        DownloadItem item = prepareItem(download);
        if (item != null) {
            DownloadRequest request = item.createConfirmRequest(installId, sessionManager.getSession());
            request.setListener(new DownloadCallback(download) {
                @Override
                public void onResult(ResponseBuffer response, Download callbackDownload) {
                    if (response != null) {
                        completeArchive(callbackDownload);
                    }
                }
            });
            requestSender.send(request);
        }
    }

    /**
     * Order matters: removals and cancelled downloads are cleared before the map index is rebuilt
     * from what is left.
     */
    private void cleanUpGuides() {
        removeMarkedGuides();
        cleanCanceled();
        rebuildMapIndex();
    }

    /**
     * Marks the archive done and goes on to the package fetch.
     */
    final void completeArchive(Download download) {
        DownloadItem item = prepareItem(download);
        if (item != null) {
            item.markArchiveDone();
            startMapFetch(download);
        }
    }

    /**
     * The periodic check, run from checkServerTask on serverQueue. An expired server drops pending
     * update keys and stops. When an earlier check left checkServerData set, its pending updates
     * resume instead of asking the server again. Otherwise the check goes out with data version,
     * running time and news timestamp in seconds; errors resend it after pollDelay if still ready.
     */
    private void checkServerData() {
        if (!this.isExpiryValid()) {
            this.clearPendingPrefs();
            this.stop();
        } else {
            if (AppPreferences.getPreferences().contains("checkServerData")) {
                this.processPendingUpdates(AppPreferences.getPreferences());
                return;
            }
            this.clearPendingPrefs();
            HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "checkServerData", "id",
                    this.installId, "versionData", String.valueOf(this.dataStore.getDataVersion()),
                    "runningTime", String.valueOf(ConnectionManager.getInstance().getRunningTime() * 0.001),
                    "timeStamp", String.valueOf(this.newsStore.getTimestamp() * 0.001)});
            final DownloadRequest request = new DownloadRequest(0, 1, params);
            final Pair<Long, String> cached = this.projectStore.getRequestData();
            // A timestamp of 0 or more means project data waits to be uploaded; it is sent
            // multipart and the timestamp goes to applyCheckResponse, which records it only when
            // the server acknowledges.
            if (cached.first >= 0L) {
                request.setMultipart(true);
                request.putParam("data", cached.second);
            }
            request.setSizeLimit(0);
            request.setListener(new DownloadListenerAdapter() {
                private void send(DownloadRequest request) {
                    requestSender.send(request);
                }

                @Override
                public void onSuccess(DownloadRequest sender, final ResponseBuffer buffer) {
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            applyCheckResponse(buffer, cached.first);
                        }
                    });
                }

                @Override
                public void onError(final DownloadRequest request, int errorType, int errorCode, QueryParams params) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (ready) {
                                serverQueue.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        send(request);
                                    }
                                });
                            }
                        }
                    }, pollDelay);
                }
            });
            this.requestSender.send(request);
        }
    }

    /**
     * Marks the package done and goes on to the media step.
     */
    final void completePackage(Download download) {
        DownloadItem item = prepareItem(download);
        if (item != null) {
            item.markPackageDone();
            downloadMedia(download);
        }
    }

    /**
     * Sets package progress on the main thread, then requests the package; a response goes on with
     * completePackage.
     */
    private void fetchPackage(Download download) {
        final DownloadItem item = prepareItem(download);
        if (item != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setPackageProgress(1.0f);
                }
            });
            DownloadRequest request = item.createPackageRequest(installId, sessionManager.getSession());
            request.setListener(new DownloadCallback(download) {
                @Override
                public void onResult(ResponseBuffer response, Download callbackDownload) {
                    if (response != null) {
                        completePackage(callbackDownload);
                    }
                }
            });
            requestSender.send(request);
        }
    }

    /**
     * Deletes what a cancelled download left: its map file for map items, its temp database and
     * its download row.
     */
    private void deleteDownloadFiles(DownloadItem item) {
        if (item.isMapFile()) {
            MapArchive.removeMapFile(item.getGuideId(), this.dbHelper);
        }
        if (item.getFileName() != null) {
            DatabaseHandle tempDb = this.dbHelper.createDatabase(7, this.dbHelper.buildPath(7, item.getFileName() + ".tmp"));
            if ((tempDb != null) && tempDb.exists()) {
                tempDb.clear();
            }
        }
        DatabaseHandle mainDb = this.dbHelper.getDatabase(0);
        if ((mainDb != null) && (mainDb.open())) {
            mainDb.execSql("DELETE FROM download WHERE id = " + item.getDownloadId());
            mainDb.close();
        }
    }

    /**
     * Stores the archive response in the item and goes on to downloadArchive.
     */
    final void handleArchive(Download download, ResponseBuffer response) {
        DownloadItem item = this.prepareItem(download);
        if (item != null) {
            item.setResponse(response);
            this.downloadArchive(download);
        }
    }

    /**
     * Deletes every cancelled download: its temp database and its row, and for a ready map item
     * the map files. Afterwards each cleared map is refreshed and map updates are recomputed.
     */
    private void cleanCanceled() {
        DownloadItem item;
        DatabaseHandle tempDb;
        DatabaseHandle mainDb = dbHelper.getDatabase(0);
        if ((mainDb == null) || (!mainDb.open())) {
            return;
        }
        CursorReader reader = mainDb.query("SELECT * FROM download WHERE canceled = 1");
        SparseIntArray clearedMaps = new SparseIntArray();
        while (reader.moveToNext()) {
            item = new DownloadItem(reader, this.dbHelper);
            if (item.getFileName() != null) {
                tempDb = this.dbHelper.createDatabase(7, this.dbHelper.buildPath(7, item.getFileName() + ".tmp"));
                if ((tempDb != null) && tempDb.exists()) {
                    if ((item.isMap()) && (item.isMapReady())) {
                        MapArchive archive = new MapArchive(tempDb.getParams(), this.dbHelper);
                        // Several cancelled downloads can share a map; its files are cleared only
                        // for the first one.
                        if (clearedMaps.get(archive.getMapId(), 0) == 0) {
                            archive.clearFiles();
                            clearedMaps.put(archive.getMapId(), 1);
                        }
                    }
                    tempDb.clear();
                }
            }
            mainDb.execSql("DELETE FROM download WHERE id = " + item.getDownloadId());
        }
        reader.close();
        mainDb.close();
        if (clearedMaps.size() > 0) {
            for (int index = 0; index < clearedMaps.size(); ++index) {
                MapArchive.refreshMap(clearedMaps.keyAt(index), this.dbHelper);
            }
        }
        MapArchive.setUpdatesAllowed(this.enabled && (!this.downloading) && (!this.busy), this.dbHelper);
    }

    /**
     * Always reaches handleDownloadError through the main-thread handler, even when called from an
     * executor.
     */
    final void postError(final Download download, final int errorType) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                handleDownloadError(download, errorType);
            }
        });
    }

    /**
     * Called when checkServerData is not set or when the server expired; it leaves the news code,
     * sizes and full-version keys in place.
     */
    private void clearPendingPrefs() {
        AppPreferences.getPreferences().edit()
                .remove("projectDataVersion")
                .remove("projectCompatibleVersion")
                .remove("dataDownloadCode")
                .remove("dataDownloadSize")
                .remove("newsDataVersion")
                .apply();
    }

    /**
     * Status 1 step: requests the archive; DownloadCallbackArchive stores the response and moves
     * on to downloadArchive.
     */
    private void fetchFromServer(Download download) {
        DownloadItem item = prepareItem(download);
        if (item != null) {
            DownloadRequest request = item.createArchiveRequest(installId, sessionManager.getSession());
            request.setListener(new DownloadCallbackArchive(download));
            requestSender.send(request);
        }
    }

    /**
     * Non-map items and installed ones go straight to guide info. For a map item the maps
     * directory is made, the temp file checked and a MapArchive opened from the temp database; in
     * archive state 0 a data request fetches the map and package URLs, and the archive's onReady
     * goes on with fetchGuideInfo. Failures post 10001, 10005 or 10004.
     */
    private void downloadMedia(final Download download) {
        final DownloadItem item = prepareItem(download);
        if (item == null) {
            return;
        }
        if (!item.isMap() || item.isInstalled()) {
            fetchGuideInfo(download);
            return;
        }
        int errorType;
        File mapsDir = dbHelper.ensureDirectory(8, 0);
        if (mapsDir == null) {
            errorType = 10001;
        } else if (!mapsDir.exists() && !mapsDir.mkdirs()) {
            errorType = 10005;
        } else {
            if (!ensureTempFile(download)) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setMediaProgress(1.0f);
                }
            });
            final MapArchive archive = openTempDbArchive(download);
            if ((archive != null) && (archive.getState() == 0)) {
                archive.setCallback(new ArchiveListener() {
                    @Override
                    public void onReady(MapArchive readyArchive) {
                        downloadsQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                fetchGuideInfo(download);
                            }
                        });
                    }

                    @Override
                    public void onProgress(MapArchive progressArchive, float progress) {
                        // Archive progress is shown as info progress, before the info step itself
                        // sets it to 1.
                        item.setInfoProgress(progress);
                    }

                    @Override
                    public void onStatus(MapArchive statusArchive, int state) {
                        // Any archive state other than 1 ends the download with 10004.
                        if (state != 1) {
                            postError(download, 10004);
                        }
                    }
                });
                item.setArchive(archive);
                DownloadRequest request = item.createDataRequest(installId);
                request.setListener(new DownloadListenerAdapter() {
                    @Override
                    public void onSuccess(DownloadRequest sender, ResponseBuffer response) {
                        archive.startDownload(requestSender.resolve(response.getString("urlMap", "")),
                                requestSender.resolve(response.getString("urlPackage", null)),
                                requestSender, item.getNetworkType(), 2);
                    }

                    @Override
                    public void onError(final DownloadRequest sender, int errorType, int errorCode, QueryParams params) {
                        // Error type 4 ends the download at once; any other error resends the same
                        // request after one minute.
                        if (errorType == 4) {
                            handleDownloadError(download, 10004);
                        } else {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestSender.send(sender);
                                }
                            }, 60000L);
                        }
                    }
                });
                requestSender.send(request);
                return;
            }
            // Reached when the archive could not be opened or was not in state 0.
            errorType = 10004;
        }
        postError(download, errorType);
    }

    /**
     * Applies a redeemed code on serverQueue: updates and stores the session, reports result 0,
     * then applies the project and news info the session now holds.
     */
    private void applyRedeemResult(ResponseBuffer response) {
        Session session = this.sessionManager.getSession();
        session.applyResponse(response);
        session.bind(dbHelper.getDatabase(0));
        notifyRedeemResult(0, response.getParams());
        applySessionData(session.hasProject() ? session.getProjectInfo() : null, session.hasNews() ? session.getNewsInfo() : null);
        session.markApplied();
    }

    /**
     * Resumes the archive into the temp file from its current length. Example: total size 5000
     * with 2000 bytes on disk leaves 3000 and a resume request is sent; with nothing left it goes
     * straight to confirmArchive. 10001 is posted when no directory has room.
     */
    private void downloadArchive(Download download) {
        DownloadItem item = prepareItem(download);
        if (item != null) {
            int totalSize = item.getTotalSize();
            File rootDir = this.dbHelper.ensureDirectory(7, totalSize);
            if (rootDir != null) {
                File tempFile = new File(rootDir, item.getFileName() + ".tmp");
                long remaining = totalSize - tempFile.length();
                if (remaining > 0) {
                    DownloadRequest request = item.createResumeRequest(installId, sessionManager.getSession(), tempFile);
                    request.setListener(new DownloadCallbackResume(download, item, tempFile));
                    requestSender.send(request);
                } else {
                    confirmArchive(download);
                }
            } else {
                postError(download, 10001);
            }
        }
    }

    /**
     * Applies a getApp response: a new install id and app version are written into the main
     * database params, and with validation 1 so is the expiry.
     */
    private void applyServerInfo(ResponseBuffer response) {
        DatabaseHandle mainDb;
        double expire;
        String id = response.getString("id", this.installId);
        QueryParams params = new QueryParams();
        if (!id.equals(this.installId)) {
            params.put("idInstall", id);
            this.installId = id;
        }
        // A difference above 0.01 counts as a new app version. The server's version is stored, so
        // listeners are told once per new version.
        if (Math.abs(response.getFloat("version", this.appVersion) - this.appVersion) > 0.01) {
            this.appVersion = response.getFloat("version", this.appVersion);
            params.put("appVersion", String.valueOf(this.appVersion));
            this.listener.onAppVersionChanged(this);
        }
        // Read before refreshExpiry, so the confirmation and login below follow the state from
        // before this response.
        boolean wasActive = this.active;
        if (this.validation == 1) {
            expire = response.getDouble("expire", 0.0);
            // The server sends seconds: 1234.5 becomes 1234500 ms; 0 or a missing value clears
            // expireDate, which refreshExpiry then treats as inactive.
            long expireTime = (long) (expire * 1000.0);
            params.put("expireDate", String.valueOf(expireTime));
            this.expireDate = expireTime > 0L ? new Date(expireTime) : null;
            refreshExpiry();
        }
        if (params.size() > 0) {
            mainDb = this.dbHelper.getDatabase(0);
            if (mainDb != null) {
                mainDb.updateParams(params);
            }
        }
        if (wasActive) {
            this.listener.onActiveConfirmed(this);
            if (AppPreferences.loginEnabled) {
                this.loginIfSignedIn();
            }
        }
    }

    /**
     * Resets package progress on the main thread and goes on to fetchPackage.
     */
    private void startMapFetch(Download download) {
        final DownloadItem item = prepareItem(download);
        if (item != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    item.setPackageProgress(0.0f);
                }
            });
            fetchPackage(download);
        }
    }

    /**
     * Resumes the update chain from the prefs, project before news. A version without a download
     * code first asks for one; with a code the file download starts. With nothing pending the flag
     * is removed and the next check is queued after 10 seconds while the catalog is unavailable,
     * else after pollDelay.
     */
    private void processPendingUpdates(SharedPreferences prefs) {
        if (prefs.contains("projectDataVersion")) {
            dataStore.markLoading();
            if (prefs.contains("dataDownloadCode")) {
                downloadData(prefs);
            } else {
                checkDataUpdates(prefs);
            }
        } else if (prefs.contains("newsDataVersion")) {
            refreshNewsStatus(2, null);
            newsStore.markUpdatePending();
            if (prefs.contains("newsDownloadCode")) {
                downloadNewsData(prefs);
            } else {
                checkNewsUpdates(prefs);
            }
        } else {
            SharedPreferences.Editor prefEditor = AppPreferences.getPreferences().edit();
            prefEditor.remove("checkServerData");
            prefEditor.apply();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRefreshLater();
                }
            }, serverUnavailable ? 10000L : pollDelay);
        }
    }

    /**
     * Downloads the news file into code_n.tmp, resuming from its length; a complete file goes
     * straight to finishNewsDownload. A missing directory clears both update states.
     */
    final void downloadNewsData(SharedPreferences prefs) {
        final int fileSize = prefs.getInt("newsDownloadSize", 0);
        File rootDir = this.dbHelper.ensureDirectory(5, fileSize);
        if (rootDir == null) {
            clearUpdateState(true, true, false);
            return;
        }
        final String code = prefs.getString("newsDownloadCode", "");
        final File pendingFile = new File(rootDir, code + "_n.tmp");
        long remaining = fileSize - pendingFile.length();
        if (remaining > 0) {
            HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "downloadNews", "id", this.installId,
                    "codDescarga", code});
            final DownloadRequest request = new DownloadRequest(1,
                    onlyWifi ? 3 : (remaining <= 1048576L ? 1 : 2), params);
            request.setSizeLimit(0);
            request.setOutputFile(pendingFile);
            request.setResume(true);
            request.setListener(new DownloadListenerAdapter() {
                @Override
                public void onSuccess(DownloadRequest sender, ResponseBuffer buffer) {
                    buffer.setIncomplete(true);
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            finishNewsDownload(pendingFile, code);
                        }
                    });
                }

                @Override
                public void onError(DownloadRequest sender, int errorType, int errorCode, QueryParams params) {
                    // Error types other than 3 and 4 clear both update states, reporting a disk
                    // error first for type 6. Types 3 and 4 also clear both, restarting only on
                    // type 4 code 3, and type 4 drops the partial file.
                    if (errorType != 4 && errorType != 3) {
                        if (errorType == 6) {
                            listener.onDiskError(ServerManager.this, 1, fileSize);
                        }
                        clearUpdateState(true, true, false);
                    } else {
                        if (errorType == 4 && pendingFile.exists() && !pendingFile.delete()) {
                            Log.e("JGServerManger", "unable to delete file " + pendingFile.getAbsolutePath());
                        }
                        clearUpdateState(true, true, errorType == 4 && errorCode == 3);
                    }
                }
            });
            this.requestSender.send(request);
        } else {
            finishNewsDownload(pendingFile, code);
        }
    }

    /**
     * Turns a check response into pending prefs, then runs processPendingUpdates. An acknowledged
     * upload records its timestamp. A project update is recorded while the catalog's update state
     * is 0 and either an import database exists or the server's version beats both the loaded
     * version and lastTimestamp: loaded 10, lastTimestamp 12 and server 12 records nothing.
     */
    private void applyCheckResponse(ResponseBuffer response, long sentTimestamp) {
        if (sentTimestamp >= 0) {
            boolean acknowledged = response.getBoolean("data", false);
            if (acknowledged) {
                this.projectStore.setLastCheck(sentTimestamp);
            }
        }
        SharedPreferences prefs = AppPreferences.getPreferences();
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (this.dataStore.getUpdateState() == 0) {
            int remoteVersion = response.getInt("versionData", this.dataStore.getDataVersion());
            if (this.dataStore.hasImportDatabase() ||
                    Math.max(this.dataStore.getDataVersion(), this.lastTimestamp) < remoteVersion) {
                boolean compatibleVersion = response.getBoolean("compatibleData", false);
                prefsEditor.putBoolean("checkServerData", true);
                prefsEditor.putInt("projectDataVersion", remoteVersion);
                prefsEditor.putBoolean("projectCompatibleVersion", compatibleVersion);
                this.dataStore.markLoading();
            }
        }
        if (!this.newsStore.isUpdatePending() && this.dbHelper.isAvailable(5)) {
            // News timestamps arrive in seconds and are kept in ms; news is recorded only when
            // none is pending and storage 5 is available.
            long timeStamp = (long) (response.getDouble("timestampNews", 0.0) * 1000.0);
            if (this.newsStore.getTimestamp() < timeStamp) {
                prefsEditor.putBoolean("checkServerData", true);
                prefsEditor.putLong("newsDataVersion", timeStamp);
                this.newsStore.markUpdatePending();
            }
        }
        prefsEditor.apply();
        processPendingUpdates(AppPreferences.getPreferences());
    }

    /**
     * Downloads the project data file into code.tmp, resuming from its length; a complete file
     * goes straight to finishDataDownload, and a missing directory clears both update states.
     */
    final void downloadData(SharedPreferences prefs) {
        final File pendingFile;
        if (this.serverUnavailable) {
            // The unavailable catalog is moved to status 2 while its replacement downloads.
            this.refreshStatus(2);
        }
        final int fileSize = prefs.getInt("dataDownloadSize", 0);
        File rootDir = this.dbHelper.ensureDirectory(1, fileSize);
        if (rootDir != null) {
            final String code = prefs.getString("dataDownloadCode", "");
            pendingFile = new File(rootDir, code + ".tmp");
            long remaining = fileSize - pendingFile.length();
            if (remaining > 0) {
                HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "downloadData", "id", this.installId,
                        "codDescarga", code});
                final DownloadRequest request = new DownloadRequest(1,
                        serverUnavailable ? 1
                                : (onlyWifi ? 3
                                : (remaining <= 1048576L ? 1 : 2)), params);
                request.setSizeLimit(0);
                request.setOutputFile(pendingFile);
                request.setResume(true);
                request.setListener(new DownloadListenerAdapter() {
                    @Override
                    public void onProgress(DownloadRequest sender, float progress) {
                        listener.onRatioChanged(ServerManager.this, progress);
                    }

                    @Override
                    public void onSuccess(DownloadRequest sender, ResponseBuffer buffer) {
                        buffer.setIncomplete(true);
                        serverQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                finishDataDownload(pendingFile);
                            }
                        });
                    }

                    @Override
                    public void onError(final DownloadRequest sender, int errorType, int errorCode, QueryParams params) {
                        if (errorType == 4 || errorType == 3) {
                            if ((errorType == 4) && (pendingFile.exists())) {
                                if (!pendingFile.delete()) {
                                    Log.e("JGServerManger", "unable to delete file " + pendingFile.getAbsolutePath());
                                }
                            }
                            // Type 4 code 3 restarts the whole check after clearing both states;
                            // other type-3 and type-4 errors resend the same request later if
                            // still ready.
                            if ((errorType == 4) && (errorCode == 3)) {
                                clearUpdateState(true, true, true);
                                return;
                            }
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (ready) {
                                        serverQueue.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestSender.send(sender);
                                            }
                                        });
                                    }
                                }
                            }, serverUnavailable ? 10000L : pollDelay);
                        } else {
                            // Other error types give up; type 6 reports a disk error with the file
                            // size first.
                            if (errorType == 6) {
                                listener.onDiskError(ServerManager.this, 0, fileSize);
                            }
                            clearUpdateState(true, true, false);
                        }
                    }

                    @Override
                    public boolean wantsProgress(DownloadRequest sender) {
                        // Progress ratios reach the listener only while the catalog is
                        // unavailable.
                        return serverUnavailable;
                    }
                });
                this.requestSender.send(request);
            } else {
                finishDataDownload(pendingFile);
            }
        } else {
            clearUpdateState(true, true, false);
        }
    }

    /**
     * Asks for a news download code covering the local timestamp up to the pending one, in
     * seconds. Any error clears both update states; without a pending news version the chain just
     * moves on.
     */
    private void checkNewsUpdates(final SharedPreferences prefs) {
        if (prefs.contains("newsDataVersion")) {
            HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "updateInfoNews", "id", this.installId,
                    "scale", String.valueOf(ConnectionManager.computeScale(AppConfig.getInstance().getDensity(1.0f))),
                    "fromTimeStamp", String.valueOf(this.newsStore.getTimestamp() * 0.001),
                    "toTimeStamp", String.valueOf(prefs.getLong("newsDataVersion", 0L) * 0.001),
                    "fields", this.newsStore.getFields()});
            DownloadRequest request = new DownloadRequest(0, 1, params);
            request.setMultipart(true);
            request.setSizeLimit(5);
            request.setListener(new DownloadListenerAdapter() {
                @Override
                public void onSuccess(final DownloadRequest sender, final ResponseBuffer buffer) {
                    serverQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            String code = buffer.getString("codDescarga", "@");
                            // "@" marks a response without codDescarga: the same request is resent
                            // after 10 seconds if still ready.
                            if (code.equals("@")) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ready) {
                                            serverQueue.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestSender.send(sender);
                                                }
                                            });
                                        }
                                    }
                                }, 10000L);
                            } else {
                                // The code, size and full-version flag are stored before
                                // downloading, so the download can resume after a restart.
                                prefs.edit().putString("newsDownloadCode", code)
                                        .putInt("newsDownloadSize", buffer.getInt("tamDescarga", 0))
                                        .putBoolean("newsFullVersion", buffer.getBoolean("isFullVersion", true))
                                        .apply();
                                downloadNewsData(prefs);
                            }
                        }
                    });
                }

                @Override
                public void onError(DownloadRequest sender, int errorType, int errorCode, QueryParams params) {
                    clearUpdateState(true, true, false);
                }
            });
            this.requestSender.send(request);
        } else {
            processPendingUpdates(prefs);
        }
    }

    /**
     * Asks for a project data download code from the loaded version to the pending one; the
     * response is handled on serverQueue like the news code.
     */
    private void checkDataUpdates(final SharedPreferences prefs) {
        int projectVersion = prefs.getInt("projectDataVersion", 0);
        boolean compatibleVersion = prefs.getBoolean("projectCompatibleVersion", false);
        HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "updateInfoData", "id", this.installId,
                "fromDataVersion", String.valueOf(this.dataStore.getDataVersion()), "toDataVersion",
                String.valueOf(projectVersion), "compatible", compatibleVersion ? "1" : "0"});
        DownloadRequest request = new DownloadRequest(0, 1, params);
        request.setSizeLimit(0);
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public void onSuccess(final DownloadRequest sender, final ResponseBuffer buffer) {
                serverQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        String code = buffer.getString("codDescarga", "@");
                        if (code.equals("@")) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (ready) {
                                        serverQueue.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                requestSender.send(sender);
                                            }
                                        });
                                    }
                                }
                            }, 10000L);
                        } else {
                            prefs.edit().putString("dataDownloadCode", code)
                                    .putInt("dataDownloadSize", buffer.getInt("tamDescarga", 0))
                                    .putBoolean("dataFullVersion", buffer.getBoolean("isFullVersion", true))
                                    .apply();
                            downloadData(prefs);
                        }
                    }
                });
            }

            @Override
            public void onError(final DownloadRequest sender, int errorType, int errorCode, QueryParams params) {
                // Error types other than 3 and 4 clear both states; type 4 code 3 clears them and
                // restarts the check; the rest resend the same request later if still ready.
                if (errorType != 4 && errorType != 3) {
                    clearUpdateState(true, true, false);
                } else {
                    if ((errorType == 4) && (errorCode == 3)) {
                        clearUpdateState(true, true, true);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ready) {
                                    serverQueue.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestSender.send(sender);
                                        }
                                    });
                                }
                            }
                        }, serverUnavailable ? 10000L : pollDelay);
                    }
                }
            }
        });
        this.requestSender.send(request);
    }

    /**
     * Last step: builds the guide database and records the guide in guias. A base item turns the
     * temp file into a new downloadId.db; a non-base item merges the temp file into the guide
     * database named by the download code. Without a temp file the existing database is used. The
     * slot is then freed for the next download.
     */
    private void installGuide(Download download) {
        DownloadItem infoItem = prepareItem(download);
        // Errors below are posted for currentDownload, the same download prepareItem worked on.
        Download current = currentDownload;
        QueryParams guideParams;
        if (infoItem != null) {
            String dbName = infoItem.getDownloadId() + ".db";
            File rootDir = dbHelper.ensureDirectory(7, 0);
            DatabaseHandle guideDb;
            DatabaseHandle resultDb;
            if (rootDir == null) {
                postError(current, 10001);
                return;
            }
            // An empty code means no existing guide database; only base items can go on without
            // one.
            if (current.getCode().isEmpty()) {
                guideDb = null;
            } else {
                guideDb = dbHelper.createDatabase(7, dbHelper.buildPath(7, current.getCode()));
            }
            if ((guideDb == null) && (!infoItem.isBase())) {
                postError(current, 10007);
                return;
            }
            // True for a base item replacing a guide that already has a database; the old database
            // and guias row are dropped below.
            boolean sendData = infoItem.isBase() && (guideDb != null);
            File tempFile = new File(rootDir, current.getItem().getFileName() + ".tmp");
            boolean hasIcons = true;
            if (tempFile.exists()) {
                if (infoItem.isBase()) {
                    resultDb = DatabaseHandle.openFile(tempFile, new File(rootDir, dbName), true, null);
                } else if (guideDb != null) {
                    DatabaseHandle dbHandle = new DatabaseHandle(tempFile);
                    HashSet<Object> changedTables = new HashSet<>();
                    resultDb = guideDb.merge(dbHandle, true, null, changedTables, false, false) ? guideDb : null;
                    dbHandle.close();
                    // Cards are applied after a merge only when the icons table changed; base
                    // items always apply them.
                    hasIcons = changedTables.contains("iconos");
                } else {
                    resultDb = null;
                }
                if (resultDb == null) {
                    postError(current, 10002);
                    return;
                }
            } else {
                if (infoItem.isBase()) {
                    resultDb = dbHelper.createDatabase(7, dbHelper.buildPath(7, dbName));
                } else {
                    resultDb = guideDb;
                }
            }
            if ((resultDb == null) || (!resultDb.exists())) {
                // 10001 when no handle could be made, 10002 when its file is missing.
                postError(current, resultDb == null ? 10001 : 10002);
                return;
            }
            guideParams = null;
            if (resultDb.open()) {
                guideParams = prepareGuideRecord(resultDb);
                if (guideParams == null) {
                    postError(current, 10003);
                    return;
                }
                resultDb.setMeta("dataversion", String.valueOf(infoItem.getDataVersion()));
                if (hasIcons) {
                    CardSubscription.applyCard(resultDb, current.getId().intValue(), dbHelper);
                }
                resultDb.close();
            }
            if (guideParams == null) {
                postError(current, 10003);
                return;
            }
            // The map is installed for items that are neither map files nor installed, from the
            // archive when one was downloaded, else from the guide's own area and map.
            if (!infoItem.isMapFile() && (!infoItem.isInstalled())) {
                MapArchive mapArchive = infoItem.getArchive();
                if (mapArchive != null) {
                    MapArchive.installMap(mapArchive.getArea(), mapArchive.getMapId(), infoItem);
                } else {
                    MapArchive.installMap(MapArchive.normalizeArea(guideParams.getStringOrDefault("area", "")),
                            guideParams.getInt("map", 0), infoItem);
                }
            }
            if (!infoItem.isInstalled()) {
                MapArchive.removeMapFile(current.getId().intValue(), dbHelper);
            }
            if ((sendData) && (guideDb.exists())) {
                guideDb.clear();
            }
            DatabaseHandle dbHandle = dbHelper.getDatabase(0);
            if (dbHandle.open()) {
                if (dbHandle.isWritable()) {
                    ContentValues values = new ContentValues(18);
                    // The guide's own id is preferred over the item's guide id.
                    values.put("id_guia", guideParams.getInt("idGuia", infoItem.getGuideId()));
                    values.put("zMin", guideParams.getStringOrDefault("zMin", "0"));
                    values.put("zMax", guideParams.getStringOrDefault("zMax", "28"));
                    values.put("zOrig", guideParams.getStringOrDefault("zOrig", "0"));
                    values.put("xOrig", guideParams.getStringOrDefault("xOrig", "0"));
                    values.put("yOrig", guideParams.getStringOrDefault("yOrig", "0"));
                    values.put("tipo", guideParams.getStringOrDefault("tipo", "0"));
                    values.put("area", guideParams.getStringOrDefault("area", "<xml></xml>"));
                    values.put("map", guideParams.getStringOrDefault("map", "0"));
                    values.put("timeStamp", Double.valueOf(infoItem.getTimestamp()));
                    values.put("dataVersion", infoItem.getDataVersion());
                    values.put("defaultPerfil", guideParams.getBoolean("perfil", false));
                    values.put("showPerfil", guideParams.getBoolean("showPerfil", true));
                    values.put("card", guideParams.getStringOrDefault("defaultCard", ""));
                    values.put("cardType", guideParams.getInt("cardType", -1));
                    values.put("openType", guideParams.getInt("openType", -1));
                    values.put("added", Boolean.TRUE);
                    values.put("removed", Boolean.FALSE);
                    values.put("removable", Boolean.TRUE);
                    values.put("retainedTiles", Boolean.TRUE);
                    if (infoItem.isBase()) {
                        values.put("base", dbName);
                        if (sendData) {
                            // The old row is deleted first so the insert of a replaced guide does
                            // not clash with it.
                            dbHandle.delete("guias", "id_guia = " + infoItem.getGuideId(), null);
                        }
                        dbHandle.insert("guias", values);
                    } else {
                        dbHandle.update("guias", values, "id_guia = " + infoItem.getGuideId());
                    }
                    // The finished download's row is deleted in the same commit as the guide row.
                    dbHandle.delete("download", "id = " + infoItem.getDownloadId(), null);
                    dbHandle.commit();
                }
                dbHandle.close();
            }
            current.complete();
            // The install is logged on the main thread only when event logging is enabled.
            if (eventLogger.isEnabled()) {
                final Bundle bundle = new Bundle();
                bundle.putInt("guideId", current.getId().intValue());
                bundle.putString("server", serverId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventLogger.logEvent(0, bundle);
                    }
                });
            }
            // The slot is freed and the next download started under the queue monitor, as in
            // finishDownload.
            synchronized (downloadQueue) {
                currentDownload = null;
                downloading = false;
                startNextDownload();
            }
        }
    }

    /**
     * Imports a downloaded data file. While the catalog is unavailable it is imported and reloaded
     * at once; a failure clears both states and restarts the check. Otherwise the file is prepared
     * and its prefs dropped, and the catalog reloads now unless suspended. The direct import and a
     * failed prepare both end by clearing the project state.
     */
    final void finishDataDownload(File updateFile) {
        if (this.serverUnavailable) {
            if (this.dataStore.importDatabase(updateFile)) {
                this.refreshStatus(4);
                this.serverUnavailable = !this.dataStore.reloadIfNeeded(false);
            } else {
                this.serverUnavailable = true;
            }
            if (this.serverUnavailable) {
                this.clearUpdateState(true, true, true);
                return;
            }
            this.refreshStatus(1);
            this.applySession(true, true);
            this.refreshStatus(3);
        } else {
            if (this.dataStore.prepareImport(updateFile)) {
                AppPreferences.getPreferences().edit().putBoolean("updateFullVersion", AppPreferences.getPreferences().getBoolean("dataFullVersion", true))
                        .remove("projectDataVersion")
                        .remove("projectCompatibleVersion")
                        .remove("dataFullVersion")
                        .remove("dataDownloadCode")
                        .remove("dataDownloadSize")
                        .apply();
                boolean reload = true;
                // suspended is read under the same monitor as setSuspended and scheduleDataCheck,
                // so a resume cannot slip between the check and status 4.
                synchronized (this) {
                    if (!this.suspended) {
                        this.refreshStatus(4);
                    } else {
                        reload = false;
                    }
                }
                if (reload) {
                    this.reloadCatalog();
                } else {
                    // While suspended only the prepared timestamp is kept, so applyCheckResponse
                    // does not ask for the same version; scheduleDataCheck reloads later.
                    DatabaseHandle tempDb = this.dbHelper.getDatabase(2);
                    QueryParams params = tempDb.getParams();
                    this.lastTimestamp = params.getInt("timestamp", 0);
                }
                processPendingUpdates(AppPreferences.getPreferences());
                return;
            }
            if (!updateFile.delete()) {
                Log.w("JGProjectManager", "unable to delete update file :" + updateFile.getAbsolutePath());
            }
        }
        clearUpdateState(true, false, false);
    }

    /**
     * Acknowledges the news download to the server first, then applies the file. With a file
     * already pending, the new one is applied and changes reset; otherwise a successful apply
     * finishes the update unless news is suspended, then collects changes. A failed apply deletes
     * the file and clears both update states.
     */
    final void finishNewsDownload(File updateFile, String downloadCode) {
        DownloadRequest ack = new DownloadRequest(0, 1,
                DownloadRequest.createParams(new String[]{"tipo", "downloadOkNews", "id", this.installId, "codDescarga", downloadCode}));
        this.requestSender.send(ack);
        boolean prepareFile = false;
        if (this.newsStore.hasPendingFile()) {
            this.newsStore.applyFile(updateFile);
            this.newsStore.setChanges(null);
            this.refreshNewsStatus(3, null);
            this.refreshNewsStatus(1, null);
            AppPreferences.getPreferences().edit()
                    .putBoolean("updateFullVersionNews", AppPreferences.getPreferences().getBoolean("newsFullVersion", true))
                    .remove("newsDataVersion").remove("newsFullVersion").remove("newsDownloadCode").remove("newsDownloadSize")
                    .apply();
            processPendingUpdates(AppPreferences.getPreferences());
        } else if (this.newsStore.applyFile(updateFile)) {
            AppPreferences.getPreferences().edit()
                    .putBoolean("updateFullVersionNews", AppPreferences.getPreferences().getBoolean("newsFullVersion", true))
                    .remove("newsDataVersion")
                    .remove("newsFullVersion")
                    .remove("newsDownloadCode")
                    .remove("newsDownloadSize")
                    .apply();
            synchronized (this) {
                if (!this.newsSuspended) {
                    this.refreshNewsStatus(3, null);
                    this.newsStore.finishUpdate();
                    prepareFile = true;
                }
            }
            if (prepareFile) {
                this.collectChanges();
            }
            processPendingUpdates(AppPreferences.getPreferences());
        } else {
            if (!updateFile.delete()) {
                Log.w("JGProjectManager", "unable to delete news update file :" + updateFile.getAbsolutePath());
            }
            clearUpdateState(true, true, false);
        }
    }

    /**
     * Network type for new download items: 3 while wifi is required or waited for, otherwise -1,
     * which prepareItem treats as any network.
     */
    private int desiredNetworkType() {
        return (this.onlyWifi) || (this.waitingWifi) ? 3 : -1;
    }

    /**
     * Runs on serverQueue after a login. hasAccount is set before applySession so downloads
     * reloaded there can start; a session that needs activation sets ready and starts polling.
     */
    final void applyLoginResponse(ResponseBuffer response, Session session) {
        session.applyResponse(response);
        hasAccount = session.getInstallCode() != null;
        session.bind(dbHelper.getDatabase(0));
        applySession(this.sessionManager.shouldClear(session), false);
        if (session.needsActivate()) {
            activateSessionNow();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyAccountChanged();
            }
        });
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Queues runDataChecks on serverQueue.
     */
    public void startRefresh() {
        serverQueue.execute(new Runnable() {
            @Override
            public void run() {
                runDataChecks();
            }
        });
    }

    public ProjectStore getProjectStore() {
        return projectStore;
    }

    /**
     * Synchronized with addFavorite and applySession's favourite block, so the three never
     * interleave. Only a current favourite is removed from the Download, the catalog and the
     * favorites table.
     */
    public synchronized void removeFavorite(final Download download) {
        final Session session = this.sessionManager.getSession();
        if ((session != null) && session.isFavorite(download.getId().intValue())) {
            download.setFavorite(false);
            this.dataStore.removeFavorite(download.getId().intValue());
            DatabaseHandle dbHandle = this.dbHelper.getDatabase(0);
            if (dbHandle.open()) {
                dbHandle.delete("favorites", "id_guia = ? AND id_user = ?", new String[]{String.valueOf(download.getId()),
                        String.valueOf(session.getUserId())});
                dbHandle.close();
            }
        }
    }

    public NewsStore getNewsStore() {
        return newsStore;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Only installed guides (state 4 or 5) not already being removed are removed from disk, on the
     * downloads queue.
     */
    void removeInstalledGuide(final Download download) {
        // The state test runs on the caller's thread; markRemoving happens before the removal is
        // queued on downloadsQueue.
        if ((download != null) && (download.isActive()) &&
                ((download.getState() == 4) || (download.getState() == 5))) {
            download.markRemoving();
            this.downloadsQueue.execute(new Runnable() {
                @Override
                public void run() {
                    removeGuideFromQueue(download);
                }
            });
        }
    }

    public Catalog getDataStore() {
        return dataStore;
    }

    int getLastStatus() {
        return this.status;
    }

    /**
     * Restores only the held redeem code, from the bundle keyed by serverId.
     */
    public void restoreState(Bundle savedState) {
        Bundle serverState = savedState.getBundle(this.serverId);
        if (serverState != null) {
            pendingApplyCode = serverState.getString("pendingApplyCode");
        }
    }

    public synchronized boolean hasCompatibleData() {
        return this.dataStore.isLoaded();
    }

    /**
     * Each server writes under its own serverId, so several managers can share one bundle.
     */
    public void saveState(Bundle out) {
        Bundle serverState = new Bundle();
        serverState.putString("pendingApplyCode", pendingApplyCode);
        out.putBundle(this.serverId, serverState);
    }

    /**
     * An active server is confirmed again and, when login is enabled, the session logs in again.
     */
    public void onResume() {
        if (this.active) {
            this.listener.onActiveConfirmed(this);
            if (AppPreferences.loginEnabled) {
                loginIfSignedIn();
            }
        }
    }

    /**
     * Runs at most once, and not while the catalog status is -1 from a failed database load.
     * Status goes to 1 and the catalog state is cleared before the first pass is queued.
     */
    void start() {
        if ((!this.started) && (this.dataStore.getStatus() != -1)) {
            this.started = true;
            this.refreshStatus(1);
            this.dataStore.clearState();
            serverQueue.execute(new Runnable() {
                @Override
                public void run() {
                    checkServerInitial();
                }
            });
        }
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    /**
     * Takes this and then downloadQueue; map updates are recomputed even when the flag is
     * unchanged, which removeGuide relies on.
     */
    synchronized void setEnabledFlag(boolean newEnabledFlag) {
        synchronized (this.downloadQueue) {
            if (enabled != newEnabledFlag) {
                enabled = newEnabledFlag;
            }
            MapArchive.setUpdatesAllowed((this.enabled) && (!this.downloading) && (!this.busy), this.dbHelper);
        }
    }

    public boolean isOnline() {
        return connected;
    }

    /**
     * Leaving suspension lets scheduleDataCheck reload an update prepared meanwhile.
     */
    synchronized void setSuspended(boolean suspendState) {
        if (suspended != suspendState) {
            suspended = suspendState;
            scheduleDataCheck(false);
        }
    }

    public boolean isValid() {
        return active;
    }

    void stop() {
        if (ready) {
            ready = false;
        }
    }

    /**
     * rises compares against the connection type from before setLimit changes it.
     */
    public void setRequestLimit(int limit, boolean roaming) {
        final boolean rises = limit > requestSender.getConnectionType();
        requestSender.setLimit(limit, roaming);
        // A deferred download never sent a request, so it is started here once the connection
        // is good enough for it.
        if (rises && deferred) {
            downloadsQueue.execute(new Runnable() {
                @Override
                public void run() {
                    // currentDownload and deferred are read again on downloadsQueue, since either
                    // may have changed since the limit rose.
                    Download target = currentDownload;
                    if (deferred && (target != null)) {
                        checkWifiAndStart(target);
                    }
                }
            });
        }
    }


    /**
     * Adds a favourite for the session's user: sets the Download flag, the catalog order and a
     * favorites row; insertIgnore leaves an existing row alone.
     */
    public synchronized void addFavorite(Download download) {
        final Session session = sessionManager.getSession();
        if ((session == null) || (!session.canFavorite(download.getId().intValue()))) {
            return;
        }
        download.setFavorite(true);
        dataStore.addFavorite(download.getId().intValue());
        DatabaseHandle dbHandle = this.dbHelper.getDatabase(0);
        if (!dbHandle.open()) {
            return;
        }
        ContentValues values = new ContentValues(2);
        values.put("id_guia", download.getId());
        values.put("id_user", Long.valueOf(session.getUserId()));
        dbHandle.insertIgnore("favorites", values);
        dbHandle.close();
    }

    /**
     * Queues syncPendingPreferences on serverQueue.
     */
    public void syncPending() {
        this.serverQueue.execute(new Runnable() {
            @Override
            public void run() {
                syncPendingPreferences();
            }
        });
    }

    /**
     * Queues a download unless no session exists. An id already queued or running is not added
     * again but still returns true. When idle, a start is queued on downloadsQueue; otherwise the
     * new item takes the last queue position. Returns false without a session or when no item was
     * created.
     */
    boolean enqueue(final Download download) {
        DownloadItem pending = null;
        if (sessionManager.getSession() == null) {
            return false;
        }
        boolean wasQueued;
        synchronized (downloadQueue) {
            wasQueued = isQueued(download);
            if (!wasQueued) {
                pending = DownloadItem.create(download, this.sessionManager.getSession(), desiredNetworkType(), this.dbHelper);
                this.downloadQueue.add(download);
            }
            if (!this.downloading) {
                downloadsQueue.execute(new Runnable() {
                    @Override
                    public void run() {
                        startNextDownload();
                    }
                });
            } else if (pending != null) {
                // The item's position is the queue size after the add: the third queued download
                // gets 3, as renumberQueue would give.
                pending.setPosition(this.downloadQueue.size());
            }
        }
        return wasQueued || pending != null;
    }

    void applyRedeemCode(final String code) {
        this.serverQueue.execute(new Runnable() {
            @Override
            public void run() {
                redeemCode(code);
            }
        });
    }

    /**
     * Cancelling is ending the download on downloadsQueue.
     */
    void cancelDownload(Download download) {
        finishDownloadLater(download);
    }

    void finishDownloadLater(final Download download) {
        this.downloadsQueue.execute(new Runnable() {
            @Override
            public void run() {
                finishDownload(download);
            }
        });
    }

    /**
     * Applies project info to the catalog and news store, notifying change types 3 and 1 when the
     * news store changed, and news info to Download through database 1.
     */
    public void applySessionData(ProjectInfo project, NewsInfo news) {
        if (project != null) {
            dataStore.applyInfo(project);
            if (newsStore.applyInfo(project)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataChanged(ServerManager.this, 3, null);
                        listener.onDataChanged(ServerManager.this, 1, null);
                    }
                });
            }
        }
        if (news != null) {
            Download.applyNewsInfo(news, dbHelper.getDatabase(1));
        }
    }

    /**
     * Reloads a prepared catalog update: only when status is not already 4, not suspended unless
     * forced, the catalog is available and its update state is 2. Status 4 is set before the
     * reload is queued, so a second call returns false until the reload ends.
     */
    public synchronized boolean scheduleDataCheck(boolean force) {
        if ((this.dataStore.getStatus() != 4) && ((force) || (!this.suspended)) && (!this.serverUnavailable) && (this.dataStore.getUpdateState() == 2)) {
            this.refreshStatus(4);
            this.serverQueue.execute(new Runnable() {
                @Override
                public void run() {
                    reloadCatalog();
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return this.serverId;
    }

    /**
     * News frees memory first and the catalog is asked only for the rest: needing 1000 when news
     * freed 400 asks the catalog for 600; nothing when news freed enough.
     */
    void releaseMemory(long requiredMemory) {
        long remaining = requiredMemory - this.newsStore.releaseMemory();
        if (remaining > 0L) {
            this.dataStore.releaseMemory((int) remaining);
        }
    }

    public String getActivateMessage() {
        return this.activateMessage;
    }

    public DatabaseManager getDatabaseManager() {
        return this.dbHelper;
    }

    /**
     * Frees memory in both stores and logs the amount the catalog freed.
     */
    void releaseAllMemory() {
        this.newsStore.releaseMemory();
        Log.d("Memory", String.format("freed %d memory", Integer.valueOf(this.dataStore.releaseAllMemory())));
    }

    /**
     * Archive request callback: a response goes to handleArchive, a cancellation's null response
     * is ignored.
     */
    private class DownloadCallbackArchive extends DownloadCallback {
        DownloadCallbackArchive(Download download) {
            super(download);
        }

        @Override
        public void onResult(ResponseBuffer response, Download download) {
            if (response != null) {
                handleArchive(download, response);
            }
        }
    }

    /**
     * Resume callback: progress shows as media progress; on success the temp file is set, the
     * response marked incomplete and the archive confirmed.
     */
    private class DownloadCallbackResume extends DownloadCallback {
        private final DownloadItem item;
        private final File tempFile;

        DownloadCallbackResume(Download download, DownloadItem item, File tempFile) {
            super(download);
            this.item = item;
            this.tempFile = tempFile;
        }

        @Override
        public void onProgress(DownloadRequest sender, float progress) {
            item.setMediaProgress(progress);
        }

        @Override
        public boolean wantsProgress(DownloadRequest sender) {
            return true;
        }

        @Override
        public void onResult(ResponseBuffer response, Download download) {
            if (response != null) {
                item.setTempFile(tempFile);
                response.setIncomplete(true);
                confirmArchive(download);
            }
        }
    }

    /**
     * Login callback: the response is applied on serverQueue. Type-4 codes 11 and 12 stop; 14 or
     * 15 on a cookie login switch the request to login and password; other type-4 codes and type 3
     * resend after 20 seconds.
     */
    private class DownloadCallbackLogin extends DownloadListenerAdapter {
        private final Session session;

        DownloadCallbackLogin(Session session) {
            super();
            this.session = session;
        }

        private void resend(DownloadRequest request) {
            requestSender.send(request);
        }

        @Override
        public void onSuccess(DownloadRequest sender, final ResponseBuffer buffer) {
            serverQueue.execute(new Runnable() {
                @Override
                public void run() {
                    applyLoginResponse(buffer, session);
                }
            });
        }

        @Override
        public void onError(final DownloadRequest request, int errorType, int errorCode, QueryParams params) {
            boolean resend = false;
            if (errorType == 4) {
                if ((errorCode != 11) && (errorCode != 12)) {
                    if (((errorCode == 14) || (errorCode == 15))
                            && request.hasParam("user")) {
                        request.removeParam("user");
                        request.removeParam("cod");
                        request.putParam("login", this.session.getLogin());
                        request.putParam("pass", this.session.getPassword());
                    }
                    resend = true;
                }
            } else if (errorType == 3) {
                resend = true;
            }
            if (resend) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resend(request);
                    }
                }, 20000L);
            }
        }
    }

    /**
     * Base callback of the pipeline steps: results run onResult on downloadsQueue. Error type 4
     * ends the download with the server's code, type 3 dispatches it again by its current status
     * after 5 seconds for codes 408 and 409 or 60 seconds otherwise, and any other type ends it
     * with -1.
     */
    abstract class DownloadCallback extends DownloadListenerAdapter {
        private final Download download;

        DownloadCallback(Download download) {
            super();
            this.download = download;
        }

        private void dispatchDownload() {
            ServerManager.this.dispatchByState(download);
        }

        private void scheduleDispatch() {
            ServerManager.this.downloadsQueue.execute(new Runnable() {
                @Override
                public void run() {
                    dispatchDownload();
                }
            });
        }

        private void handleResult(ResponseBuffer response) {
            onResult(response, download);
        }

        /**
         * A cancelled request is treated as success with a null response, which every step's
         * onResult ignores: by then another download may be the current one.
         */
        @Override
        public void onCancelled(DownloadRequest sender) {
            onSuccess(sender, null);
        }

        @Override
        public void onSuccess(DownloadRequest sender, final ResponseBuffer response) {
            ServerManager.this.downloadsQueue.execute(new Runnable() {
                @Override
                public void run() {
                    handleResult(response);
                }
            });
        }

        public abstract void onResult(ResponseBuffer response, Download download);

        @Override
        public void onError(DownloadRequest request, int errorType, int errorCode, QueryParams params) {
            if (errorType == 4) {
                ServerManager.this.handleDownloadError(download, errorCode);
            } else if (errorType == 3) {
                ServerManager.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleDispatch();
                    }
                }, errorCode == 408 || errorCode == 409 ? 5000L : 60000L);
            } else {
                ServerManager.this.handleDownloadError(download, -1);
            }
        }
    }
}
