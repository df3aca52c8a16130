package app.session;

import app.database.DatabaseHandle;

/**
 * Holds the current user of a server, loaded from the app database.
 */
public class SessionManager {

    private Session session;
    private long loadedUserId = -1;

    public synchronized Session getSession() {
        return session;
    }

    public synchronized void loadSession(DatabaseHandle database, long userId) {
        session = new Session(database, userId);
        loadedUserId = userId;
    }

    /**
     * True when a login answer switched to another user than the one whose downloads are loaded;
     * the first login (no user yet, id 0) keeps what was queued before it.
     */
    public synchronized boolean shouldClear(Session session) {
        // Loaded 12, answer 12: false. Loaded 0 or -1: false. Loaded 12, answer 15: true.
        boolean changed = loadedUserId > 0 && session.getUserId() != loadedUserId;
        // The new id is recorded, so the next answer is compared against it.
        loadedUserId = session.getUserId();
        return changed;
    }
}
