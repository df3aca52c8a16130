/*
 * A language row from Languages_v2, managed as a releasable resource with two levels. Flag 1
 * (level 0) is the row data: description, order, defaults and a normalized code. Flag 2 (level 1)
 * is the pair of on and off icons. Data arrives from a caller's cursor, from a caller's database
 * handle, or from a database this object opens for its type. With a listener, icons load
 * asynchronously through a LoadTask that onTaskFinished reports. Release runs in the opposite
 * order: icons first, then the row level.
 */
package app.language2;

import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;

import java.util.ArrayDeque;

import loading.LoadListener;
import loading.LoadTask;
import loading.Releasable;

import icons.BitmapIcon;
import icons.IconLoader;

public class Language extends Releasable<String> {
	/**
	 * Picks the database and how icons are built: types 0, 1 and 2 each open a different database,
	 * and only type 2 scales icons to size.
	 */
	private final int type;
	private final int size;

	private boolean excludedFromUI;
	private String code;
	private String countryCode;
	private String description;
	private int order;
	private int guideOffset;
	private int defaultArea;
	private int defaultProgram;
	private BitmapIcon iconOn;
	private BitmapIcon iconOff;

	/**
	 * Combined bits that loadChild or queueChild return for the two icons, handed back to
	 * unloadChild.
	 */
	private int loadFlags;
	private int completedFlags;
	/**
	 * The icon task still running, or null; it is cleared when the task finishes or is cancelled.
	 */
	private LoadTask pendingLoad;

	public Language(CursorReader rs, int flags, DatabaseManager dbManager, int type, int iconSize) {
		super(rs.getString("id_lang"), dbManager);

		this.type = type;
		this.size = iconSize;

		bindFromCursor(rs, flags);
	}

	private void unloadIcons() {
		unloadChild(iconOn, 2, loadFlags, 1);
		unloadChild(iconOff, 2, loadFlags, 2);
		// Reset so a later load starts with no bits set.
		loadFlags = 0;
	}

	private void releaseIcons() {
		releaseChild(iconOn, 1);
		releaseChild(iconOff, 1);
	}

	/**
	 * Synchronous icon load; nothing happens when the type has no database or the handle fails to
	 * open.
	 */
	private void loadIconsFromDb() {
		DatabaseHandle db = getDatabase();
		if (db != null) {
			if (db.open()) {
				loadIcons(db);
				db.close();
			}
		}
	}

	private void loadIcons(DatabaseHandle db) {
		// The off icon is loaded before the on icon, and the bits from both loads are ORed
		// together.
		int flags =	loadChild(iconOff, db, 2) |
				    loadChild(iconOn, db, 1);

		loadFlags = flags;
	}

	// Queues the icon loads; returns true when a task was started for them.
	private boolean requestIcons(LoadListener listener) {
		ArrayDeque<IconLoader> loaders = new ArrayDeque<>();

		int flags =	queueChild(iconOff, loaders, 2) |
				     queueChild(iconOn, loaders, 1);

		loadFlags = flags;

		// A task starts only if at least one loader was queued; otherwise the caller notifies at
		// once.
		if (loaders.size() > 0) {
			pendingLoad = new LoadTask(this, listener);
			pendingLoad.start(loaders);
		}

		return loaders.size() > 0;
	}

	private void loadLanguageFromDb() {
		DatabaseHandle db = getDatabase();
		if (db != null) {
			if (db.open()) {
				readLanguageRow(db);
				db.close();
			}
		}
	}

	private void readLanguageRow(DatabaseHandle db) {
		CursorReader rs = db.query("SELECT * FROM Languages_v2 WHERE id_lang = ?",
				new String[] {key});

		if (rs.moveToNext()) bindCursor(rs);
		rs.close();
	}

	private void bindCursor(CursorReader rs) {
		excludedFromUI = !rs.getBoolean("onlyUI", true);
		description = rs.getString("descrip");
		order = rs.getInt("orden");
		guideOffset = rs.getInt("offsetGuia");
		defaultArea = rs.getInt("defaultArea");
		defaultProgram = rs.getInt("defaultProgram");

		code = normalizeCode(rs.getString("code").toLowerCase());

		// Type 2 scales both icons to size; other types pass the type itself to fromResource.
		if (type == 2) {
			iconOn = (BitmapIcon)IconLoader.fromScaledResource(rs.getLong("iconOn_res"), size, 0, manager, true);
			iconOff = (BitmapIcon)IconLoader.fromScaledResource(rs.getLong("iconOff_res"), size, 0, manager, true);
		} else {
			iconOn = (BitmapIcon)IconLoader.fromResource(rs.getLong("iconOn_res"), type, 0, manager, true);
			iconOff = (BitmapIcon)IconLoader.fromResource(rs.getLong("iconOff_res"), type, 0, manager, true);
		}
	}

	// Turns the code into "lang-COUNTRY" form and keeps the country part.
	private String normalizeCode(String code) {
		// Only the first hyphen splits: "es" gives country "ES" and code "es-ES", "en-us" gives
		// "en-US", and "zh-hant-tw" gives country "HANT-TW".
		int pos = code.indexOf("-");
		if (pos < 0) {
			countryCode = code.toUpperCase();
			code += "-" + countryCode;
		} else {
			countryCode = code.substring(pos + 1).toUpperCase();
			code = code.substring(0, pos).toLowerCase() + "-" + countryCode;
		}
		return code;
	}

	public String getCode() {
		return code;
	}

	public DatabaseHandle getDatabase() {
		// Any type other than 0, 1 or 2 returns null, so the database-backed loaders then do
		// nothing.
		switch (type) {
			case 0:
				return openDatabase(1);
			case 1:
				return openDatabase(5);
			case 2:
				return openScaledDatabase(7, size);
			default:
				return null;
		}
	}

	public int getDefaultArea() {
		return defaultArea;
	}

	public String getDescription() {
		return description;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public BitmapDrawable getIcon() {
		return iconOn != null ? iconOn.getBitmapDrawable() : null;
	}

	@Override
	public void bindFromCursor(CursorReader rs, int flags) {
		if (rs == null)
			throw new NullPointerException("rs == null");

		// Each level is bound only when acquireLevel returns true for it; the icons are read
		// through the cursor's own handle.
		if ((flags & 1) != 0 && acquireLevel(0)) {
			bindCursor(rs);
		}

		if ((flags & 2) != 0 && acquireLevel(1)) {
			loadIcons(rs.getHandle());
		}
	}

	@Override
	public synchronized void onTaskFinished(LoadTask task) {
		// Ignores any task other than the current one, such as a task that was cancelled during
		// release.
		if (task != pendingLoad) return;

		completedFlags |= 3;

		for (LoadListener listener : task.getListeners())
			listener.onLoaded(this, 1);

		pendingLoad = null;
	}

	@Override
	public void load(int flags, LoadListener listener) {

		// Level 0 always loads synchronously and notifies the listener straight away.
		if ((flags & 1) != 0) {
			if (acquireLevel(0)) loadLanguageFromDb();
			notifyLoaded(listener, 0);
		}

		if ((flags & 2) != 0) {
			if (acquireLevel(1)) {
				// With no listener the icons load synchronously; with one, a started task returns
				// early and the listener is notified later from onTaskFinished.
				if (listener == null) {
					loadIconsFromDb();
				} else if (requestIcons(listener)) {
					return;
				}
			} else if (pendingLoad != null) {
				if (listener != null) {
					pendingLoad.getListeners().add(listener);
					return;
				}
				Log.e("TourGuide", getClass().getSimpleName() + " - " +
						key + " - Try to load level while package load pending");
			}
			notifyLoaded(listener, 1);
		}

	}

	@Override
	public void release(int flags, LoadListener listener) {
		flags = releasableFlags(flags);

		// On release the icons (level 1) go before the row level, reversing the load order.
		if ((flags & 2) != 0) {
			// When level 1 is fully dropped, the running task is cancelled before the icons are
			// unloaded; otherwise only this listener is detached from the task.
			if (releaseLevel(1)) {
				if (pendingLoad != null) {
					pendingLoad.cancel();
					pendingLoad = null;
				}
				unloadIcons();
			} else if (pendingLoad != null && listener != null) {
				pendingLoad.getListeners().remove(listener);
			}
			notifyReleased(listener, 1);
		}

		if ((flags & 1) != 0) {
			if (releaseLevel(0)) releaseIcons();
			notifyReleased(listener, 0);
		}
	}

	@Override
	public void loadFromDatabase(DatabaseHandle db, int flags) {
		if (db == null)
			throw new NullPointerException("db == null");

		if ((flags & 1) != 0 && acquireLevel(0)) {
			readLanguageRow(db);
		}

		if ((flags & 2) != 0 && acquireLevel(1)) {
			loadIcons(db);
		}
	}

	@Override
	public int getResourceType() {
		// Resource type 2, and a mask of 3 covering both level flags.
		return 2;
	}

	@Override
	public int getLevelMask() {
		return 3;
	}

}
