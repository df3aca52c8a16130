package app.project;

import android.content.ContentValues;
import android.util.Pair;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;

/**
 * The usage log of a server (datosLog.db): user actions and app errors wait here until the server
 * check uploads them. Each upload is one line per entry: "time;action;value" for actions and
 * "time;E<code>;text;detail" for errors, times in milliseconds.
 */
public class ProjectStore {

    private final DatabaseManager manager;

    public ProjectStore(DatabaseManager manager) {
        this.manager = manager;
    }

    /**
     * Opens the log, creating its tables; every true answer is balanced by close().
     */
    private DatabaseHandle open() {
        DatabaseHandle db = manager.getDatabase(3);
        // With no handle or a failed open, every write is dropped and getRequestData answers (-1,
        // "").
        if ((db == null) || !db.open())
            return null;
        // Runs on every open. IF NOT EXISTS makes the repeats harmless.
        db.execSql("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, action INTEGER NOT NULL, value TEXT)");
        // code is the primary key, so each error code has at most one row.
        db.execSql("CREATE TABLE IF NOT EXISTS errors (code INTEGER PRIMARY KEY, time INTEGER NOT NULL, text TEXT, detail TEXT)");
        return db;
    }

    public synchronized void logAction(int action) {
        logEvent(action, null);
    }

    public synchronized void logEvent(int action, String value) {
        DatabaseHandle db = open();
        if (db == null)
            return;
        ContentValues values = new ContentValues(3);
        values.put("time", System.currentTimeMillis());
        values.put("action", action);
        values.put("value", value);
        db.insert("log", values);
        db.close();
    }

    /**
     * Keeps one entry per error code, the latest.
     */
    public synchronized void recordError(int code, String text, String detail) {
        DatabaseHandle db = open();
        if (db == null)
            return;
        // The old row of this code goes first; a second insert with the same code would clash with
        // the primary key.
        db.delete("errors", "code = ?", new String[]{String.valueOf(code)});
        ContentValues values = new ContentValues(4);
        values.put("code", code);
        values.put("time", System.currentTimeMillis());
        values.put("text", text);
        values.put("detail", detail);
        db.insert("errors", values);
        db.close();
    }

    public synchronized void clearError(int code) {
        DatabaseHandle db = open();
        if (db == null)
            return;
        db.delete("errors", "code = ?", new String[]{String.valueOf(code)});
        db.close();
    }

    /**
     * The pending entries as upload text, with the time of the newest one; the time is -1 when
     * nothing is pending.
     */
    public synchronized Pair<Long, String> getRequestData() {
        long last = -1L;
        StringBuilder text = new StringBuilder();
        DatabaseHandle db = open();
        if (db != null) {
            // ORDER BY id uploads actions in the order they were logged.
            CursorReader reader = db.query("SELECT time, action, value FROM log ORDER BY id");
            while (reader.moveToNext()) {
                last = Math.max(last, reader.getLongAt(0));
                // A null value is written as the text "null" by StringBuilder.
                text.append(reader.getLongAt(0)).append(';').append(reader.getIntAt(1)).append(';')
                        .append(reader.getStringAt(2)).append('\n');
            }
            reader.close();
            reader = db.query("SELECT time, code, text, detail FROM errors ORDER BY time");
            while (reader.moveToNext()) {
                last = Math.max(last, reader.getLongAt(0));
                text.append(reader.getLongAt(0)).append(";E").append(reader.getIntAt(1)).append(';')
                        .append(reader.getStringAt(2)).append(';').append(reader.getStringAt(3)).append('\n');
            }
            reader.close();
            db.close();
        }
        return new Pair<>(last, text.toString());
    }

    /**
     * The server took everything up to the given time: those entries are dropped.
     */
    public synchronized void setLastCheck(long time) {
        DatabaseHandle db = open();
        if (db == null)
            return;
        // Pass the time getRequestData returned. With last = 1700 every row timed at or before
        // 1700 is dropped.
        db.delete("log", "time <= ?", new String[]{String.valueOf(time)});
        db.delete("errors", "time <= ?", new String[]{String.valueOf(time)});
        db.close();
    }
}
