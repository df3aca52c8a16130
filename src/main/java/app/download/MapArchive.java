/*
 * Keeps per-map download and install state for guide maps. startDownload chains fetch calls, tiles
 * first and then the optional package, and each path ends in finish, which reports the result to
 * the callback. installMap and refreshMap queue or run PendingInstall objects depending on the
 * static updatesAllowed flag, which setUpdatesAllowed switches. The static pending list and
 * active-map set are shared by all instances and threads, so each is touched only inside a lock on
 * itself. Installs always run outside those locks.
 */
package app.download;

import android.util.Log;

import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.text.QueryParams;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The map tiles of a guide: downloaded from the addresses the server gives (the tiles and an
 * optional extra package) into /.map/datosCarto<N>.tmp and _p.tmp, then put into the shared map
 * /.map/datosCarto<N>.db, which becomes it when new or takes the tiles in when it exists. Map files
 * are changed only while allowed (no map on screen and no guide download running); installs wait
 * until then.
 */
public class MapArchive {

    /**
     * Read and written only while holding the pendingInstalls lock, so a queued install and the
     * change of this flag cannot interleave.
     */
    private static boolean updatesAllowed = true;
    private static final ArrayList<PendingInstall> pendingInstalls = new ArrayList<>();
    /**
     * Ids of maps whose download is under way; refreshMap keeps their temp files instead of
     * deleting them.
     */
    private static final HashSet<Integer> activeMaps = new HashSet<>();

    private final DatabaseManager manager;
    private final int mapId;
    private final String area;
    private int state;
    private ArchiveListener callback;

    public MapArchive(QueryParams params, DatabaseManager manager) {
        this.manager = manager;
        this.mapId = params.getInt("map", -1);
        // A missing, blank or whitespace-only area is replaced, so getArea never returns an empty
        // string.
        this.area = normalizeArea(params.getStringOrDefault("area", ""));
        this.state = 0;
    }

    /**
     * Example: null or "  " gives "<xml></xml>", while " a " gives "a".
     */
    public static String normalizeArea(String area) {
        area = (area == null) ? "" : area.trim();
        return area.isEmpty() ? "<xml></xml>" : area;
    }

    /**
     * Returns null when directory 8 is unavailable. For map 7 with suffix "_p" the name is
     * datosCarto7_p.tmp.
     */
    private static File tempFile(DatabaseManager manager, int mapId, String suffix) {
        File dir = manager.ensureDirectory(8, 0);
        return (dir == null) ? null : new File(dir, "datosCarto" + mapId + suffix + ".tmp");
    }

    /**
     * Allows or forbids changes to the map files; allowing runs the installs that waited.
     */
    public static void setUpdatesAllowed(boolean allowed, DatabaseManager manager) {
        // Installs are collected under the lock but run after it is released, so threads calling
        // installMap are not held up by file work. Forbidding leaves the queue untouched.
        ArrayList<PendingInstall> ready = new ArrayList<>();
        synchronized (pendingInstalls) {
            updatesAllowed = allowed;
            if (allowed) {
                ready.addAll(pendingInstalls);
                pendingInstalls.clear();
            }
        }
        for (PendingInstall install : ready)
            install.run();
    }

    /**
     * Puts the downloaded tiles of a map in place now, or once map changes are allowed.
     */
    public static void installMap(String area, int mapId, DownloadItem item) {
        // When updates are forbidden the install is queued and this returns; otherwise it runs at
        // once on the caller's thread.
        PendingInstall install = new PendingInstall(area, mapId, item.manager);
        synchronized (pendingInstalls) {
            if (!updatesAllowed) {
                pendingInstalls.add(install);
                return;
            }
        }
        install.run();
    }

    /**
     * Drops the map file a guide had for itself.
     */
    public static void removeMapFile(int guideId, DatabaseManager manager) {
        // The per-guide file guide<id>.db is cleared only if it exists; there is nothing to do
        // when it is missing.
        DatabaseHandle mapDb = manager.createDatabase(8, manager.buildPath(8, "guide" + guideId + ".db"));
        if ((mapDb != null) && mapDb.exists())
            mapDb.clear();
    }

    /**
     * Runs a waiting install of the map, and removes the leftover download files of a map nobody is
     * downloading.
     */
    public static void refreshMap(int mapId, DatabaseManager manager) {
        ArrayList<PendingInstall> ready = new ArrayList<>();
        synchronized (pendingInstalls) {
            // The loop walks backwards so that removing by index skips no entry. While updates are
            // forbidden nothing is taken and ready stays empty.
            if (updatesAllowed)
                for (int i = pendingInstalls.size() - 1; i >= 0; i--)
                    if (pendingInstalls.get(i).mapId == mapId)
                        ready.add(pendingInstalls.remove(i));
        }
        for (PendingInstall install : ready)
            install.run();
        synchronized (activeMaps) {
            // Temp files are kept while a download of this map is active. They are also kept when
            // an install has just run from them.
            if (activeMaps.contains(mapId) || !ready.isEmpty())
                return;
        }
        deleteTemp(manager, mapId);
    }

    private static void deleteTemp(DatabaseManager manager, int mapId) {
        // Both the tile file and the package file are tried. A failed delete is only logged and
        // does not stop the loop.
        for (String suffix : new String[]{"", "_p"}) {
            File file = tempFile(manager, mapId, suffix);
            if ((file != null) && file.exists() && !file.delete())
                Log.e("MapArchive", "cannot delete " + file);
        }
    }

    public int getMapId() {
        return mapId;
    }

    public String getArea() {
        return area;
    }

    /**
     * 0 idle, 1 downloading, 2 downloaded, 3 failed.
     */
    public int getState() {
        return state;
    }

    public void setCallback(ArchiveListener callback) {
        this.callback = callback;
    }

    public void clearFiles() {
        deleteTemp(manager, mapId);
    }

    /**
     * Fetches the tiles and then the package (when there is one) through the server's source,
     * resuming files left by an earlier attempt.
     */
    public void startDownload(String urlMap, final String urlPackage, final UrlSource source, final int networkType, final int connectionClass) {
        // Marked active before any fetch starts. finish removes the mark on success and on failure
        // alike, including the early failure inside fetch.
        synchronized (activeMaps) {
            activeMaps.add(mapId);
        }
        state = 1;
        if (callback != null)
            callback.onStatus(this, state);
        // The share splits overall progress. With a package, tiles cover 0 to 0.5 and the package
        // 0.5 to 1; without one, tiles cover 0 to 1.
        fetch(urlMap, "", new Runnable() {
            @Override
            public void run() {
                if (urlPackage != null)
                    fetch(urlPackage, "_p", new Runnable() {
                        @Override
                        public void run() {
                            finish(2);
                        }
                    }, source, networkType, connectionClass, 0.5f);
                else
                    finish(2);
            }
        }, source, networkType, connectionClass, (urlPackage != null) ? 0.5f : 1f);
    }

    private void fetch(String url, String suffix, final Runnable next, UrlSource source, int networkType, int connectionClass, final float share) {
        File file = tempFile(manager, mapId, suffix);
        // Wifi-only jobs (network type 3) pass 3, as createResumeRequest does; any other job uses
        // the caller's connection class.
        DownloadRequest request = new DownloadRequest(1, (networkType == 3) ? 3 : connectionClass, new HashMap<String, String>());
        try {
            request.setUrl(new URL(url));
        }
        catch (MalformedURLException | NullPointerException e) {
            // A null or unparsable address takes the same path as a missing directory and ends the
            // download with state 3.
            file = null;
        }
        if (file == null) {
            finish(3);
            return;
        }
        // Example: the package fetch has share 0.5 and offset 0.5, so package progress 0.4 is
        // reported as 0.7. The tile fetch always has offset 0.
        final float offset = suffix.isEmpty() ? 0f : 1f - share;
        request.setOutputFile(file);
        request.setResume(true);
        request.setListener(new DownloadListenerAdapter() {
            @Override
            public void onProgress(DownloadRequest request, float progress) {
                if (callback != null)
                    callback.onProgress(MapArchive.this, offset + share * progress);
            }

            @Override
            public boolean wantsProgress(DownloadRequest request) {
                return true;
            }

            @Override
            public void onSuccess(DownloadRequest request, ResponseBuffer response) {
                response.setIncomplete(true);
                // Only success moves on to the next step; any error ends the whole download
                // through finish(3), so the package is never fetched after a tile failure.
                next.run();
            }

            @Override
            public void onError(DownloadRequest request, int error, int code, QueryParams params) {
                finish(3);
            }
        });
        source.send(request);
    }

    private void finish(int newState) {
        synchronized (activeMaps) {
            activeMaps.remove(mapId);
        }
        state = newState;
        if (callback != null) {
            // Success (state 2) goes to onReady; failure and every other state go to onStatus.
            if (state == 2)
                callback.onReady(this);
            else
                callback.onStatus(this, state);
        }
    }

    private static class PendingInstall {
        final String area;
        final int mapId;
        final DatabaseManager manager;

        PendingInstall(String area, int mapId, DatabaseManager manager) {
            this.area = area;
            this.mapId = mapId;
            this.manager = manager;
        }

        /**
         * The check runs for each file: a file found while no map database exists is opened as
         * that database and given the area. Otherwise it is merged in, and a failed merge is only
         * logged. The temp files are not deleted here.
         */
        void run() {
            DatabaseHandle mapDb = manager.createDatabase(8, manager.buildDatabaseName(8, mapId));
            if (mapDb == null)
                return;
            for (String suffix : new String[]{"", "_p"}) {
                File file = tempFile(manager, mapId, suffix);
                if ((file == null) || !file.exists())
                    continue;
                if (!mapDb.exists()) {
                    if (mapDb.openFile(file))
                        mapDb.setMeta("area", area);
                }
                else if (!mapDb.merge(new DatabaseHandle(file), true, null, new HashSet<Object>(), false, false))
                    Log.e("MapArchive", "cannot install map " + mapId);
            }
        }
    }
}
