/*
 * Keeps the process-wide set of server connections built from plist entries, ordered by descending
 * priority, and tracks the best one: the first whose expiry is valid. Construction sorts the list,
 * picks and starts only the best, then registers with a DownloadStarter so connectivity changes
 * reach onConnectivityChanged, which updates every connection's request limit on pool threads.
 * Download calls reach a connection only when the download matches it, and the dispatcher fans
 * events out to listeners filtered by connection. Running time is accumulated in milliseconds and
 * saved to preferences.
 */
package app.network;

import app.text.QueryParams;
import app.text.TextManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import app.download.DownloadItem;
import app.download.DownloadListener;
import app.download.DownloadStarter;

import app.core.DownloadManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import r1.PlistDict;
import r1.ResourceLoader;
import r1.SchemaEntry;

import app.base.AppPreferences;

import e2.EventData;

import app.download.Download;

public class ConnectionManager implements DownloadStarter.Listener {

    /**
     * Set once by init; getInstance returns null until then.
     */
    private static ConnectionManager instance;

    public static ConnectionManager getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the manager; the arguments of any later call are ignored.
     */
    public static void init(Context context, PlistDict dictionary, float density, boolean multiGuide) {
        if (instance == null)
            instance = new ConnectionManager(context, dictionary, density, multiGuide);
    }

    /**
     * Density up to 1.4 gives 1, 1.4 to 1.9 gives 2, 1.9 to 4 rounds (2.6 gives 3), and 4 or
     * more gives 4.
     */
    public static int computeScale(float density) {
        // For example 1.5 gives 2 and 3.5 gives 4, since Math.round rounds halves up; zero or
        // negative densities give 1.
        if (density < 1.9) {
            if (density < 1.4)
                return 1;
            else
                return 2;
        } else if (density < 4.0f)
            return Math.round(density);
        else
            return 4;
    }

    /**
     * Package-visible entry point for connection events; it hands each event to the registered
     * listeners.
     */
    ListenerDispatcher dispatcher = new ListenerDispatcher();
    private final DownloadManager downloadManager;
    /**
     * Ordered by descending priority and filled only in the constructor, so later loops read it
     * without taking the manager's lock.
     */
    private final ArrayList<ServerManager> connections;
    /**
     * Copy-on-write, so dispatch loops run without the manager's lock while addListener and
     * removeListener change the list.
     */
    private final CopyOnWriteArrayList<ListenerEntry> listeners;
    private String deviceName;
    /**
     * Total running milliseconds across sessions, seeded from the "runningTime" preference.
     */
    private long runningTime = AppPreferences.getPrefs().getLong("runningTime", 0);
    /**
     * Start of the interval not yet added to runningTime; null while paused, which makes
     * updateRunningTime do nothing.
     */
    private Date runStartTime = new Date();
    private int scale;

    private Handler mainHandler;

    /**
     * Set and read under the manager's lock in the synchronized paths; unlocked readers copy it
     * into a local first so a concurrent change cannot turn it null between the check and the
     * call.
     */
    private ServerManager bestConnection = null;

    /**
     * Last connectivity type and roaming flag, read by the pool tasks that onConnectivityChanged
     * queues.
     */
    private int connectivityType = 0;

    private boolean roaming = false;

    public ConnectionManager(Context context, PlistDict plistDict, float density, boolean multiGuide) {
        this.downloadManager = new DownloadManager(multiGuide);
        this.deviceName = TextManager.truncate(String.format("%s %s", Build.BRAND, Build.MODEL), 80);
        this.scale = ConnectionManager.computeScale(density);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listeners = new CopyOnWriteArrayList<>();

        // With no entries the list stays empty, bestConnection stays null and no connection is
        // started.
        if (plistDict == null || plistDict.getCount() <= 0)
            this.connections = new ArrayList<>(0);
        else {
            this.connections = new ArrayList<>(plistDict.getCount());

            // Each entry must be a ResourceLoader; any other type makes the cast throw
            // ClassCastException.
            for (SchemaEntry entry : plistDict.getEntries())
                this.addConnectionSorted(new ServerManager((ResourceLoader) entry, this, context));

            // The best is chosen only after every connection is inserted, because it is the first
            // expiry-valid one in the final priority order.
            this.updateBestConnection();

            ServerManager best = this.bestConnection;
            if (best != null)
                best.start();
        }

        // This manager is set as the starter's listener before the starter is attached to the
        // context.
        DownloadStarter downloadStarter = new DownloadStarter();

        downloadStarter.setListener(this);

        downloadStarter.attach(context);
    }

    /**
     * Does nothing for a null connection or for a download that does not match it.
     */
    public void removeGuide(Download download, ServerManager connection) {
        if (this.isFilterMatch(download, connection))
            connection.removeInstalledGuide(download);
    }

    /**
     * Compares by identity and removes every entry for the listener, returning true if any was
     * removed; removing inside the loop works because the iterator walks a snapshot.
     */
    public synchronized boolean removeListener(ConnectionListener listener){

        boolean result = false;

        for (ListenerEntry entry : listeners)
            if (entry.listener == listener)
            {
                listeners.remove(entry);
                result = true;
            }

        return result;
    }

    public void saveState(Bundle bundle) {
        // The download manager and then every connection write into the same bundle; restoreState
        // reads it back in the same order.
        this.downloadManager.saveState(bundle);

        for (ServerManager connection : this.connections)
            connection.saveState(bundle);
    }

    public void restoreState(Bundle bundle) {
        this.downloadManager.restoreState(bundle);

        for (ServerManager connection : this.connections)
            connection.restoreState(bundle);
    }

    public void setAllEnabled(boolean enabled) {
        for (ServerManager connection : this.connections)
            connection.setEnabledFlag(enabled);
    }

    /**
     * Replaces the best connection directly, without checking that it is in the list or has a
     * valid expiry.
     */
    public synchronized void setBestConnection(ServerManager bestConnection) {
        this.bestConnection = bestConnection;
    }

    public void setForeground(boolean foreground) {
        // Leaving the foreground suspends every connection; returning resumes them all.
        for (ServerManager connection : this.connections)
            connection.setSuspended(!foreground);
    }

    public void setDownloadEventsEnabled(boolean enabled) {
        this.downloadManager.setEnabled(enabled);
    }

    public void pauseRunningTime() {
        // Adds the open interval to the total and persists it before clearing the start, so time
        // spent paused is not counted.
        this.updateRunningTime();
        this.runStartTime = null;
    }

    public void resumeRunningTime() {
        // Starts a fresh interval from now; an interval still open is replaced without being
        // added.
        this.runStartTime = new Date();
    }

    @Override
    public void onConnectivityChanged(int type, boolean roaming) {
        synchronized(this) {
            this.connectivityType = type;
            this.roaming = roaming;
        }

        // Each task reads connectivityType and roaming when it runs, not when it is queued, so a
        // later change can overtake an earlier one.
        for (final ServerManager connection : this.connections) {
            // One task per connection on the shared AsyncTask pool, so the caller does not wait
            // for any connection.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                    connection.setRequestLimit(ConnectionManager.this.connectivityType, ConnectionManager.this.roaming);

                    // Only an online connection that outranks the current best, or any online one
                    // when there is no best, is started; with a best of priority 5, a connection
                    // of priority 7 starts, while one of priority 5, including the best itself,
                    // does not.
                    if (connection.isOnline())
                        synchronized (ConnectionManager.this) {
                            if ((bestConnection == null) || (bestConnection.getPriority() < connection.getPriority()))
                                connection.start();
                        }
                }
            });
        }

        Log.i("TownGuide", "Changed Connectivity: "+type+" Roaming "+roaming);
    }

    public boolean startDownload(Download download, ServerManager connection) {
        // Short-circuit evaluation runs enqueue only for a matching connection; false covers a
        // null connection, a mismatch or a refused enqueue.
        return this.isFilterMatch(download, connection) && connection.enqueue(download);
    }

    /**
     * A null connection subscribes the listener to every connection's events. With a specific
     * connection, the listener is first called with that connection's last status, synchronously
     * and under the manager's lock, so it starts from the current state.
     */
    public synchronized void addListener(ConnectionListener listener, ServerManager expected) {
        this.listeners.add(new ListenerEntry(listener, expected));

        if (expected != null)
            listener.onStatusChanged(expected, expected.getLastStatus());

    }

    /**
     * Unknown or null server ids are ignored.
     */
    public void dispatchMessage(String code, String serverId) {

        // Lookup ignores the case of the name.
        ServerManager connection = this.findConnection(serverId);

        if (connection != null)
            connection.applyRedeemCode(code);

    }

    public void cancelDownload(Download download, ServerManager connection) {
        if (this.isFilterMatch(download, connection))
            connection.cancelDownload(download);
    }

    /**
     * Only the best connection is asked to free memory; with no best this does nothing.
     */
    public void trimMemory(long requiredMemory) {
        ServerManager best = this.bestConnection;
        if (best != null)
            best.releaseMemory(requiredMemory);
    }

    /**
     * Null for an unknown server; otherwise the connection's data store resolves the guide id.
     */
    public Download getItem(int guideId, String serverId) {
        ServerManager connection = this.findConnection(serverId);
        if (connection == null)
            return null;
        else
            return connection.getDataStore().getSendaById(guideId);
    }


    public synchronized ServerManager getBestConnection() {
        return this.bestConnection;
    }

    int getScale() {
        return this.scale;
    }

    Handler getMainHandler() {
        return this.mainHandler;
    }

    public DownloadManager getDownloadManager() {
        return this.downloadManager;
    }

    String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Folds the open interval in first, so the result includes time up to this call, and persists
     * the total as a side effect.
     */
    public long getRunningTime() {
        this.updateRunningTime();
        return this.runningTime;
    }

    /**
     * Returns the first match in priority order by comparing lower-cased ids, so "Main" finds a
     * server whose id is "MAIN".
     */
    public ServerManager findConnection(String serverId) {
        if ((serverId == null) || (this.connections.size() <= 0))
            return null;

        serverId = serverId.toLowerCase();

        for (ServerManager connection : this.connections)
            if (connection.getServerId().toLowerCase().equals(serverId))
                return connection ;

        return null;
    }

    /**
     * Paused servers stop their transfers; setAllEnabled takes the opposite flag.
     */
    public void setPaused(boolean paused) {
        setAllEnabled(!paused);
    }

    /**
     * Without a best connection the action is dropped; logEvent below behaves the same way.
     */
    public void logAction(int action) {
        ServerManager best = this.bestConnection;
        if (best != null)
            best.getProjectStore().logAction(action);
    }

    public void logEvent(int action, String value) {
        ServerManager best = this.bestConnection;
        if (best != null)
            best.getProjectStore().logEvent(action, value);
    }

    public void releaseAllMemory() {
        for (ServerManager connection : this.connections)
            connection.releaseAllMemory();
    }

    /**
     * A null connection yields false without calling matches; the download itself must not be
     * null.
     */
    private boolean isFilterMatch(Download download, ServerManager connection) {
        return (connection != null) && download.matches(connection);
    }

    /**
     * Example: start 1000 and now 31000 add 30000 ms, and the start moves to 31000 so the next
     * call does not count that span again. The preference write is asynchronous through apply.
     */
    private void updateRunningTime() {
        if (this.runStartTime != null) {
            Date now = new Date();

            this.runningTime += now.getTime() - this.runStartTime.getTime();
            this.runStartTime = now;

            SharedPreferences preferences = AppPreferences.getPrefs();
            preferences.edit().putLong("runningTime", this.runningTime).apply();
        }
    }

    /**
     * Inserts before the first connection of lower priority, so equal priorities keep arrival
     * order: priorities 9, 5, 5 plus a new 7 give 9, 7, 5, 5, and a new 5 goes last.
     */
    private void addConnectionSorted(ServerManager connection) {
        if (this.connections.size() > 0)
            for (int i = 0; this.connections.size() > i; i++)
                if (this.connections.get(i).getPriority() < connection.getPriority()) {
                    this.connections.add(i, connection);
                    return;
                }

        this.connections.add(connection);
    }

    /**
     * Null when no connection has a valid expiry.
     */
    private void updateBestConnection() {
        this.bestConnection = null;

        for (ServerManager connection : this.connections)
            if (connection.isExpiryValid()) {
                this.bestConnection = connection;
                break;
            }
    }

    /**
     * Pairs a listener with the connection it follows; a null connection means every connection.
     */
    private static class ListenerEntry {

        final ConnectionListener listener;
        final ServerManager connection;

        ListenerEntry(ConnectionListener listener, ServerManager connection) {
            this.listener = listener;
            this.connection = connection;
        }

        boolean matches(ServerManager connection) {
            return (this.connection == null) || (this.connection == connection);
        }

    }

    /**
     * Iterates a snapshot of the listener list, so a listener added or removed while an event is
     * dispatched takes effect from the next event.
     */
    class ListenerDispatcher implements ConnectionListener {

        @Override
        public void onActiveConfirmed(ServerManager connection) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onActiveConfirmed(connection);
        }

        @Override
        public void onConnectionActivated(ServerManager connection) {
            // Activation, like onTextsChanged, goes to every listener regardless of its connection filter.
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                entry.listener.onConnectionActivated(connection);
        }

        @Override
        public void onDataChanged(ServerManager connection, int changeType, Set<Object> changedItems) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onDataChanged(connection, changeType, changedItems);
        }

        @Override
        public void onAppVersionChanged(ServerManager connection) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onAppVersionChanged(connection);
        }

        @Override
        public void onGuideRemoved(ServerManager connection, int guideId) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onGuideRemoved(connection, guideId);
        }

        @Override
        public void onBestConnectionLost(ServerManager connection) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onBestConnectionLost(connection);
        }

        @Override
        public void onRatioChanged(ServerManager connection, float progress) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onRatioChanged(connection, progress);
        }

        @Override
        public void onStatusChanged(ServerManager connection, int status) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onStatusChanged(connection, status);
        }

        @Override
        public void onDownloadFinished(ServerManager connection, Download download, DownloadItem result) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onDownloadFinished(connection, download, result);
        }

        @Override
        public void onTextsChanged(ServerManager connection, String language) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                entry.listener.onTextsChanged(connection, language);
        }

        @Override
        public void onAccountChanged(ServerManager connection, EventData result) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onAccountChanged(connection, result);
        }

        @Override
        public void onRedeemResult(ServerManager connection, int result, QueryParams params) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onRedeemResult(connection, result, params);
        }

        @Override
        public void onDownloadError(ServerManager connection, Download download, int errorType) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onDownloadError(connection, download, errorType);
        }

        @Override
        public void onDiskError(ServerManager connection, int kind, int size) {
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection))
                    entry.listener.onDiskError(connection, kind, size);
        }

        @Override
        public boolean onNetworkChoiceNeeded(ServerManager connection, Download download) {
            // Matching listeners are asked in registration order, and listeners after the first
            // true answer are not called.
            for (ListenerEntry entry : ConnectionManager.this.listeners)
                if (entry.matches(connection) && entry.listener.onNetworkChoiceNeeded(connection, download))
                    return true;
            return false;
        }

        /**
         * An activated connection is reported through onConnectionActivated. Deactivating the best
         * connection picks a new best and then reports the stop; deactivating any other connection
         * reports nothing.
         */
        public void updateActive(ServerManager connection, boolean active) {
            // The lock is held while listeners run, so a listener may call synchronized manager
            // methods on the same thread while other threads wait. The new best is chosen before
            // onBestConnectionLost, so listeners that query getBestConnection already see the
            // replacement or null.
            synchronized(ConnectionManager.this) {
                if (active)
                    this.onConnectionActivated(connection);
                else if (connection == ConnectionManager.this.bestConnection) {
                    ConnectionManager.this.updateBestConnection();
                    this.onBestConnectionLost(connection);
                }
            }
        }
    }
}
