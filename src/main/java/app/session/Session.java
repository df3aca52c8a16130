package app.session;

import android.content.ContentValues;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.download.ResponseBuffer;

import e2.EventData;

import java.util.HashSet;

/**
 * The user of one server: the ids and credentials it logs in with (row of table users), the code
 * the server gives for a login, its purchases and news, and its favourite guides (table
 * favorites).
 *
 * Server answers (loginUser, consumeRedeemCode) may carry "idUser", "cod", "install_code",
 * "purchases" (package ids, comma separated) and "news" (guide ids, comma separated).
 */
public class Session extends EventData {

    private long userId;
    private String cod;
    private String login;
    private String password;
    private String installCode;
    private String purchases;
    private ProjectInfo projectInfo;
    private NewsInfo newsInfo;
    private boolean projectPending;
    private boolean newsPending;
    private DatabaseHandle database;
    private SessionObserver observer;

    /**
     * Without a stored row for userId, the strings stay empty and the install code stays null.
     */
    Session(DatabaseHandle database, long userId) {
        this.database = database;
        this.userId = userId;
        cod = "";
        login = "";
        password = "";
        purchases = "";
        installCode = null;
        if ((database != null) && database.open()) {
            CursorReader reader = database.query("SELECT * FROM users WHERE id_user = ?", new String[]{String.valueOf(userId)});
            if (reader.moveToNext()) {
                cod = reader.getString("cod");
                login = reader.getString("login");
                password = reader.getString("pass");
                purchases = reader.getString("purchases");
            }
            reader.close();
            database.close();
        }
        // Pending from the start, so stored purchases apply before any server answer.
        projectInfo = new ProjectInfo(splitStrings(purchases));
        projectPending = true;
    }

    /**
     * Blank and empty parts are skipped and duplicates collapse: " a, ,b,a" gives {a, b}.
     */
    private static HashSet<String> splitStrings(String list) {
        HashSet<String> values = new HashSet<>();
        for (String value : list.split(","))
            if (value.trim().length() > 0)
                values.add(value.trim());
        return values;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Null until the server has accepted a login.
     */
    public String getInstallCode() {
        return installCode;
    }

    public String getCod() {
        return cod;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void attach(SessionObserver observer) {
        this.observer = observer;
    }

    /**
     * True while the project part has not been applied; the info itself stays for refreshes.
     */
    public boolean hasProject() {
        return projectPending;
    }

    public boolean hasNews() {
        return newsPending;
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public NewsInfo getNewsInfo() {
        return newsInfo;
    }

    /**
     * Marks the project and news parts as applied; a later refresh still reads them.
     */
    public void markApplied() {
        projectPending = false;
        newsPending = false;
    }

    public void applyResponse(ResponseBuffer response) {
        if (response == null)
            return;
        // Absent keys keep the current value.
        userId = response.getLong("idUser", userId);
        cod = response.getString("cod", cod);
        installCode = response.getString("install_code", installCode);
        String list = response.getString("purchases", null);
        // Only a present "purchases" key replaces the list. An empty one clears every purchase.
        if (list != null) {
            purchases = list;
            projectInfo = new ProjectInfo(splitStrings(list));
            projectPending = true;
        }
        list = response.getString("news", null);
        if (list != null) {
            HashSet<Integer> ids = new HashSet<>();
            for (String id : splitStrings(list))
                ids.add(Integer.valueOf(id));
            newsInfo = new NewsInfo(ids);
            newsPending = true;
        }
    }

    /**
     * Stores the user row and makes it the app's current user.
     */
    public void bind(DatabaseHandle database) {
        this.database = database;
        if ((database == null) || !database.open())
            return;
        // Delete and insert replace the row, so there is one row per user.
        database.delete("users", "id_user = ?", new String[]{String.valueOf(userId)});
        ContentValues values = new ContentValues(5);
        values.put("id_user", userId);
        values.put("cod", cod);
        values.put("login", login);
        values.put("pass", password);
        values.put("purchases", purchases);
        database.insert("users", values);
        // The "idUser" meta entry is what marks this user as the current one.
        database.setMeta("idUser", String.valueOf(userId));
        database.close();
    }

    /**
     * A session the server has accepted starts the server checks.
     */
    public boolean needsActivate() {
        // Only an answer carrying "install_code" sets it.
        return installCode != null;
    }

    public int[] getFavoriteIds() {
        int[] ids = new int[0];
        if ((database != null) && database.open()) {
            CursorReader reader = database.query("SELECT id_guia FROM favorites WHERE id_user = ?", new String[]{String.valueOf(userId)});
            // Math.max keeps a negative count from failing the array allocation.
            ids = new int[Math.max(reader.getCount(), 0)];
            int index = 0;
            while (reader.moveToNext())
                ids[index++] = reader.getIntAt(0);
            reader.close();
            database.close();
        }
        return ids;
    }

    public boolean isFavorite(int guideId) {
        boolean found = false;
        if ((database != null) && database.open()) {
            CursorReader reader = database.query("SELECT 1 FROM favorites WHERE id_guia = ? AND id_user = ?",
                    new String[]{String.valueOf(guideId), String.valueOf(userId)});
            found = reader.moveToNext();
            reader.close();
            database.close();
        }
        return found;
    }

    public boolean canFavorite(int guideId) {
        return !isFavorite(guideId);
    }
}
