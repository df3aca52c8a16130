package app.download;

import android.content.ContentValues;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.session.Session;

import java.io.File;
import java.util.HashMap;

/**
 * The download job of one guide, a row of table download: the step it has reached (status: -1
 * cancelled, 0 new, 1 archive request, 3 archive download, 4 packages, 5 map, 6 install), the
 * network it may use (-1 ask, 3 wifi only), its files and progress, and the requests of each step.
 *
 * Requests (text unless said): step 1 "updateInfoGuide" (idUser, cod, idGuia; answers codDescarga,
 * tamDescarga, isFullVersion, dataVersion, timeStamp, map, mapFile); step 3 "downloadGuide" (binary,
 * codDescarga, posicion); then "downloadOkGuide" (codDescarga); step 4 "updatePackagesGuide"
 * (idUser, cod, idGuia); step 5 "getMapGuide" (idGuia; answers urlMap, urlPackage); last
 * "installGuide" (idUser, cod, idGuia). All carry "tipo" and the install "id".
 */
public class DownloadItem {

    final DatabaseManager manager;
    private long downloadId;
    private int guideId;
    private long userId;
    private int status;
    private int state;
    private int networkType;
    private int position;
    private String fileName;
    private int totalSize;
    private boolean base;
    private int map;
    private boolean mapFile;
    private boolean mapReady;
    private int dataVersion;
    private double timestamp;
    private File tempFile;
    private MapArchive archive;
    private Runnable completionCallback;
    private DownloadRequest request;
    private float mediaProgress;
    private float packageProgress;
    private float infoProgress;
    private Download download;
    private int percent;

    /**
     * Rebuilds a job from its row. Missing columns fall back to the values of a new job: status 0,
     * network -1, base true, no map. State, position, files and progress start empty.
     */
    public DownloadItem(CursorReader reader, DatabaseManager manager) {
        this.manager = manager;
        downloadId = reader.getLong("id");
        guideId = reader.getInt("id_guia");
        userId = reader.getLong("idUser");
        status = reader.getInt("status", 0);
        networkType = reader.getInt("networkType", -1);
        fileName = reader.getString("fileName", null);
        totalSize = reader.getInt("totalSize", 0);
        base = reader.getBoolean("base", true);
        map = reader.getInt("map", -1);
        mapFile = reader.getBoolean("mapFile", false);
        mapReady = reader.getBoolean("mapReady", false);
        dataVersion = reader.getInt("dataVersion", 0);
        timestamp = reader.getDouble("timeStamp", 0.0);
    }

    private DownloadItem(Download download, Session session, int networkType, DatabaseManager manager) {
        this.manager = manager;
        this.download = download;
        guideId = download.getId();
        userId = session.getUserId();
        status = 0;
        this.networkType = networkType;
        fileName = null;
        // A guide with an update available (state 5) is updated, any other is installed anew.
        base = download.getState() != 5;
        map = -1;
    }

    /**
     * Adds the row of a new job and hands the item to its guide.
     */
    public static DownloadItem create(Download download, Session session, int networkType, DatabaseManager manager) {
        DownloadItem item = new DownloadItem(download, session, networkType, manager);
        // When the database cannot be opened, no row is written and downloadId stays 0, so later
        // saves update "id = 0".
        DatabaseHandle db = manager.getDatabase(0);
        if (db.open()) {
            ContentValues values = new ContentValues(6);
            values.put("id_guia", item.guideId);
            values.put("idUser", item.userId);
            values.put("canceled", Boolean.FALSE);
            values.put("status", item.status);
            values.put("networkType", item.networkType);
            values.put("base", item.base);
            item.downloadId = db.insert("download", values);
            db.close();
        }
        Download.wrapItems(new DownloadItem[]{item});
        return item;
    }

    /**
     * The guide whose screens are told about this job: the one it was created for, or for a job
     * read back from the database the guide of the catalog it belongs to.
     */
    private Download owner() {
        // Kept once found. While peek gives null, the lookup is repeated on every call and no
        // screen is told.
        if (download == null)
            download = Download.peek(guideId);
        return download;
    }

    private void save(ContentValues values) {
        DatabaseHandle db = manager.getDatabase(0);
        if (db.open()) {
            // Every write is a one-row update keyed by downloadId. When the database cannot be
            // opened, the change stays in memory only.
            db.update("download", values, "id = " + downloadId);
            db.close();
        }
    }

    private DownloadRequest track(DownloadRequest request) {
        // Only the latest request is kept, so cancel() stops the step that is running now.
        this.request = request;
        return request;
    }

    /**
     * Without a session, idUser and cod are null. The map request is the only one built that way.
     */
    private HashMap<String, String> params(String type, String installId, Session session) {
        return DownloadRequest.createParams(new String[]{"tipo", type, "id", installId,
                "idUser", (session != null) ? String.valueOf(session.getUserId()) : null,
                "cod", (session != null) ? session.getCod() : null,
                "idGuia", String.valueOf(guideId)});
    }

    public DownloadRequest createArchiveRequest(String installId, Session session) {
        return track(new DownloadRequest(0, 1, params("updateInfoGuide", installId, session)));
    }

    /**
     * The guide archive is large, so it waits for a connection its size allows (wifi when the job
     * asks for it).
     */
    public DownloadRequest createResumeRequest(String installId, Session session, File tempFile) {
        HashMap<String, String> params = DownloadRequest.createParams(new String[]{"tipo", "downloadGuide", "id", installId,
                "codDescarga", fileName});
        // Example: a 30 MiB archive (31457280) with 30932992 bytes in the temp file leaves 524288.
        // A temp file longer than announced gives a negative remainder.
        long remaining = totalSize - tempFile.length();
        // Wifi-only jobs ask for 3. Otherwise a remainder of at most 1 MiB (negative included)
        // asks for 1, and anything larger asks for 2.
        DownloadRequest request = new DownloadRequest(1, (networkType == 3) ? 3 : (remaining <= 1048576L ? 1 : 2), params);
        request.setOutputFile(tempFile);
        request.setResume(true);
        return track(request);
    }

    public DownloadRequest createConfirmRequest(String installId, Session session) {
        return track(new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "downloadOkGuide", "id", installId,
                "codDescarga", fileName})));
    }

    public DownloadRequest createPackageRequest(String installId, Session session) {
        return track(new DownloadRequest(0, 1, params("updatePackagesGuide", installId, session)));
    }

    public DownloadRequest createDataRequest(String installId) {
        return track(new DownloadRequest(0, 1, params("getMapGuide", installId, null)));
    }

    public DownloadRequest createInfoRequest(String installId, Session session) {
        return track(new DownloadRequest(0, 1, params("installGuide", installId, session)));
    }

    /**
     * The answer of the archive request: what to download and what it is.
     */
    public void setResponse(ResponseBuffer response) {
        // Each field keeps its current value when the answer lacks it, so a partial answer does
        // not clear what was stored before.
        fileName = response.getString("codDescarga", fileName);
        totalSize = response.getInt("tamDescarga", totalSize);
        base = response.getBoolean("isFullVersion", base);
        dataVersion = response.getInt("dataVersion", dataVersion);
        timestamp = response.getDouble("timeStamp", timestamp);
        map = response.getInt("map", map);
        mapFile = response.getBoolean("mapFile", mapFile);
        ContentValues values = new ContentValues(8);
        values.put("fileName", fileName);
        values.put("totalSize", totalSize);
        values.put("base", base);
        values.put("dataVersion", dataVersion);
        values.put("timeStamp", timestamp);
        values.put("map", map);
        values.put("mapFile", mapFile);
        // Saved before the status moves to 3, so a job read back at step 3 already has the file
        // name and size the resume request needs.
        save(values);
        setStatus(3);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        save(values);
        // Screens hear every change, including -1 from cancel().
        if (owner() != null)
            owner().notifyStatusChanged(this, status);
    }

    public void markArchiveDone() {
        setStatus(4);
    }

    public void markPackageDone() {
        setStatus(5);
    }

    public void prepareInfo() {
        setStatus(6);
    }

    /**
     * 1 waiting for the user's answer about mobile data, 3 waiting for wifi.
     */
    public void setState(int state) {
        // Kept in memory only. A job read back from its row starts at state 0.
        this.state = state;
        if (owner() != null)
            owner().refresh();
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setPosition(int position) {
        this.position = position;
        if (owner() != null)
            owner().notifyQueuePosition(this, position);
    }

    public int getQueuePosition() {
        return position;
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    /**
     * The user's answer to the question asked before a download on mobile data: 1 goes on over any
     * connection, 3 waits for wifi. The step that asked runs again.
     */
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
        ContentValues values = new ContentValues(1);
        values.put("networkType", networkType);
        save(values);
        // Read into a local, so the value checked is the one that runs even if cancel() clears the
        // field.
        Runnable callback = completionCallback;
        if (callback != null)
            callback.run();
    }

    /**
     * True until the job has been ended; a job ends once, by cancel().
     */
    public boolean isRunning() {
        return status != -1;
    }

    /**
     * Files of a job that has not ended yet are removed with it.
     */
    public boolean shouldDelete() {
        return status != -1;
    }

    /**
     * Ends the job: its running request stops and its row is marked cancelled until the files are
     * gone.
     */
    public void cancel() {
        // Cleared first, so a late answer to the mobile-data question cannot start a step again.
        completionCallback = null;
        ContentValues values = new ContentValues(1);
        values.put("canceled", Boolean.TRUE);
        save(values);
        // The status is set first, so the steps the stopped request still reports to do nothing.
        setStatus(-1);
        // Read into a local so the null check and the cancel use the same request.
        DownloadRequest running = request;
        if (running != null)
            running.cancel();
        // The guide has no job any more.
        if ((owner() != null) && (owner().getItem() == this))
            owner().setItem(null);
    }

    public File getTempFile() {
        return tempFile;
    }

    public void setTempFile(File tempFile) {
        this.tempFile = tempFile;
    }

    public String getFileName() {
        return fileName;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setArchive(MapArchive archive) {
        this.archive = archive;
        // Set when the archive is attached and never cleared here. It means map files may exist,
        // not that the map download finished.
        mapReady = true;
        ContentValues values = new ContentValues(1);
        values.put("mapReady", Boolean.TRUE);
        save(values);
    }

    public MapArchive getArchive() {
        return archive;
    }

    /**
     * The map comes as a file of this guide alone rather than into the shared map.
     */
    public boolean isMapFile() {
        return mapFile;
    }

    public boolean isMap() {
        // map -1 means the guide has no map. Any id from 0 up names one.
        return map >= 0;
    }

    /**
     * Map files of this job may be on disk.
     */
    public boolean isMapReady() {
        return mapReady;
    }

    /**
     * The guide's map is already on the device.
     */
    public boolean isInstalled() {
        // Without a map id there is nothing to look up. A null handle from createDatabase also
        // counts as not installed.
        if (map < 0)
            return false;
        DatabaseHandle mapDb = manager.createDatabase(8, manager.buildDatabaseName(8, map));
        return (mapDb != null) && mapDb.exists();
    }

    /**
     * A full guide rather than an update of an installed one.
     */
    public boolean isBase() {
        return base;
    }

    public int getGuideId() {
        return guideId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setMediaProgress(float progress) {
        mediaProgress = progress;
        notifyProgress();
    }

    public void setPackageProgress(float progress) {
        packageProgress = progress;
        notifyProgress();
    }

    public void setInfoProgress(float progress) {
        infoProgress = progress;
        notifyProgress();
    }

    /**
     * Out of 100: the archive counts 60, the packages 10 and the map 30.
     */
    private void notifyProgress() {
        // All progress values run from 0 to 1. Example: archive 1.0, packages 0.5, map 0.2 gives
        // 60 + 5 + 6 = 71. The cast truncates, so 99.9 shows as 99.
        percent = (int) (60 * mediaProgress + 10 * packageProgress + 30 * infoProgress);
        if (owner() != null)
            owner().notifyProgress(this, percent, 100);
    }

    public int getProgress() {
        return percent;
    }

    public int getTotal() {
        return 100;
    }
}
