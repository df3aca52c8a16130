package app.news;

import app.base.AppPreferences;
import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.session.ProjectInfo;

import app.gallery.Item;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The news ("Actualidad") of a server: the seed database from the app (slot 4) until a download
 * gives the current one (slot 5); a downloaded file is staged in slot 6 and then replaces slot 5 or,
 * when it is a delta, is merged into it. News rows live in table "news"; the database's params
 * table holds its "timestamp" in seconds.
 */
public class NewsStore {

    private final DatabaseManager manager;
    private int status;
    private boolean updating;
    private Set<Object> changes;
    private Set<String> purchases;
    private List<Item> items = new ArrayList<>();

    public NewsStore(DatabaseManager manager) {
        this.manager = manager;
        status = 0;
        updating = false;
        changes = null;
        purchases = new HashSet<>();
    }

    private DatabaseHandle current() {
        // The downloaded news (slot 5) is used only when that slot is available and its file
        // exists. Otherwise the seed (slot 4) is used.
        DatabaseHandle news = manager.isAvailable(5) ? manager.getDatabase(5) : null;
        return ((news != null) && news.exists()) ? news : manager.getDatabase(4);
    }

    /**
     * Returns true when the state changed.
     */
    public synchronized boolean changeStatus(int newStatus) {
        // Returns false for an unchanged status, so callers react only to real changes.
        if (status == newStatus)
            return false;
        status = newStatus;
        return true;
    }

    public synchronized int getUpdateState() {
        return status;
    }

    /**
     * The tables the last applied update touched, with key 0 when the news did (null when
     * unknown).
     */
    public synchronized Set<Object> getChanges() {
        return changes;
    }

    public synchronized void setChanges(Set<Object> changes) {
        this.changes = changes;
    }

    public boolean hasUpdate() {
        // True whenever the current database holds any news row. The database is opened and
        // counted on each call.
        return getCount() > 0;
    }

    /**
     * An update is pending from now on.
     */
    public synchronized void markUpdatePending() {
        updating = true;
    }

    public synchronized boolean isUpdatePending() {
        return updating;
    }

    /**
     * Drops a pending update and its staged file.
     */
    public synchronized void clearAll() {
        updating = false;
        // The staged file is cleared only when slot 6 is available.
        if (manager.isAvailable(6))
            manager.getDatabase(6).clear();
    }

    /**
     * Milliseconds.
     */
    public long getTimestamp() {
        // The params value is in seconds, for example 1.5 → 1500 ms. A missing value gives 0.
        return (long) (current().getParams().getDouble("timestamp", 0.0) * 1000.0);
    }

    public String getFields() {
        return "id,title,text,image,link,date";
    }

    public synchronized boolean hasPendingFile() {
        return manager.isAvailable(6) && manager.getDatabase(6).exists();
    }

    /**
     * Stages a downloaded file; false when it is not a database that opens.
     */
    public synchronized boolean applyFile(File file) {
        // Always false when slot 6 is not available.
        return manager.isAvailable(6) && DatabaseHandle.importFile(file, manager.getDatabase(6), true, null);
    }

    /**
     * Puts the staged file in place: a full version replaces the news, a delta is merged into them
     * (into a copy of the seed when there are none yet).
     */
    public synchronized void finishUpdate() {
        // The pending flag is dropped before the check, so finishing with nothing staged still
        // ends the pending update.
        updating = false;
        DatabaseHandle staged = manager.getDatabase(6);
        DatabaseHandle news = manager.getDatabase(5);
        if (!hasPendingFile())
            return;
        // A full version is assumed unless the preference says the downloads are deltas.
        if (AppPreferences.getPreferences().getBoolean("updateFullVersionNews", true)) {
            // The staged file replaces the news. changes becomes null because which tables changed
            // is then unknown.
            DatabaseHandle.copy(news, staged, true, null);
            changes = null;
        } else {
            if (!news.exists())
                DatabaseHandle.copy(news, manager.getDatabase(4), false, null);
            HashSet<Object> changed = new HashSet<>();
            news.merge(staged, true, null, changed, false, false);
            // Listeners read key 0 as "the news changed"; the merge reports table names.
            if (changed.contains("news"))
                changed.add(0);
            changes = changed;
        }
    }

    public int getCount() {
        int count = 0;
        DatabaseHandle db = current();
        // An unopenable database or one without a news table counts as 0.
        if (db.open()) {
            if (db.hasTable("news")) {
                CursorReader reader = db.query("SELECT COUNT(*) FROM news");
                if (reader.moveToNext())
                    count = reader.getIntAt(0);
                reader.close();
            }
            db.close();
        }
        return count;
    }

    /**
     * The news for the intro gallery, newest first.
     */
    public synchronized List<Item> getItems() {
        // The list is replaced on every call. pause releases only the pictures of the latest list.
        items = new ArrayList<>();
        DatabaseHandle db = current();
        if (db.open()) {
            if (db.hasTable("news")) {
                // Newest first by date, ties by id. image is column 2 of this select, hence
                // getBlob(2).
                CursorReader reader = db.query("SELECT title, text, image, link FROM news ORDER BY date DESC, id");
                while (reader.moveToNext())
                    items.add(new Item(reader.getString("title"), reader.getString("text"), reader.getBlob(2), reader.getString("link")));
                reader.close();
            }
            db.close();
        }
        return items;
    }

    /**
     * The screen showing the news went to the background: their decoded pictures are dropped.
     */
    public synchronized void pause() {
        for (Item item : items)
            item.release();
    }

    /**
     * Returns true when the user's purchases changed, so the news shown may change too.
     */
    public synchronized boolean applyInfo(ProjectInfo project) {
        // The first call against an empty purchase set returns false.
        if (purchases.equals(project.getPurchases()))
            return false;
        // A copy is kept, so later changes to the project's set do not affect the next comparison.
        purchases = new HashSet<>(project.getPurchases());
        return true;
    }

    /**
     * No news is held in memory, so there is nothing to free.
     */
    public long releaseMemory() {
        return 0L;
    }
}
