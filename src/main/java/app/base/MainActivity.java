/*
 * Drives the app's screen navigation inside one activity. Each screen is a NavigationEntry pushed
 * on navigationStack, and its type picks the fragment that buildCurrentFragment creates and a
 * transaction adds, replaces or stacks in R.id.main_container. Deep links, QR results, guide taps
 * and download callbacks all end in openAction, openGuide, openCard or pushFragment, which save
 * the current fragment's state, push an entry and commit one back-stack transaction. Committing
 * sets busy, which blocks further navigation until setBusyState(false, ...) calls, such as
 * releasePlayback, count down the entry's backStackSize. Fragment-backed entries hold a
 * reference-counted content cache per guide id, released on back and on state save and re-acquired
 * when the stack is re-pushed.
 */
package app.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;

import app.ui.BaseCardFragment;
import app.guide2.Catalog;
import app.content.ContentCache;
import content.ContentDescriptor;
import app.cache.AppConfig;
import app.core.DownloadManager;
import app.cache.ImageCache;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.deeplink.DeepLink;
import app.deeplink.DeepLinkTarget;
import app.detail.Card2Fragment;
import app.download.CardSubscription;
import app.download.Download;
import app.guide.GuideFragment;
import app.guide.list.GuideListFragment;
import app.gallery.CardImage;
import app.network.ConnectionManager;
import app.network.ServerManager;
import app.pano.PanoFragment;
import app.pending.PendingFragment;
import app.model.Poi;
import settings.Preferences;
import app.project.ProjectFragment;
import app.text.QueryParams;
import app.text.TextManager;

import com.meldetec.rutando.jg.JGView_05.CardFragment;
import com.meldetec.rutando.jg.qr_reader.QRActivityView;
import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKGalleryActivity;
import com.meldetec.rutando.tierraDinosaurios.SKHelpActivity;
import com.meldetec.rutando.tierraDinosaurios.SKHorizontalCardActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements CardListener {

	/**
	 * Parcelable record of one screen on the navigation stack. Its type decides which fields are
	 * parcelled and which fragment is built, and entries are changed in place (params, route,
	 * audio, location mode) while they sit on the stack.
	 */
	public static class NavigationEntry implements Parcelable {
		// Types of entries work the following way:
		// - 1 for project as ProjectFragment
		// - 2 for program list
		// - 5 for guide as GuideFragment for card list
		// - 6 for guide as GuideListFragment for whole list
		// - 7 for simple card as CardFragment
		// - 8 for panorama card as PanoFragment
		// - 9 for manually pushed fragment, like the pending guide fragment
		// - 10 for card as Card2Fragment
		// - 11 for card shown in SKHorizontalCardActivity
		static boolean audioEnabled;
		/**
		 * This and audioEnabled are shared defaults copied into every entry built by the field
		 * constructor; onCreate and goBack reset both from the current entry, so a newly opened
		 * screen inherits the settings of the screen it was opened from.
		 */
		static int defaultLocationMode;

		/**
		 * A null server is replaced by defaultServer(), the id of ConnectionManager's best
		 * connection, and null label, filter, cardId and source become "". Route and dialTarget
		 * are kept as given and may stay null, while subRoute starts as "".
		 */
		NavigationEntry(int type, String server, int programId, int packageId, int guideId, String label, String filter, String source, String cardId, String route, String dialTarget) {
			this.type = type;
			this.server = (server == null) ? defaultServer() : server;
			this.programId = programId;
			this.packageId = packageId;
			this.guideId = guideId;
			this.label = (label == null) ? "" : label;
			this.filter = (filter == null) ? "" : filter;
			this.cardId = (cardId == null) ? "" : cardId;
			this.source = (source == null) ? "" : source;
			this.extras = null;
			this.needsSuffix = false;
			this.route = route;
			this.subRoute = "";
			this.dialTarget = dialTarget;
			this.audioOn = NavigationEntry.audioEnabled;
			this.locationMode = NavigationEntry.defaultLocationMode;
			this.params = null;
			this.provider = null;
			this.backStackSize = 0;
		}

		/**
		 * Used by Android to rebuild entries from a Parcel, both for the saved navigationStack
		 * list and for the entry passed as an extra to SKHorizontalCardActivity.
		 */
		public static final Creator<NavigationEntry> CREATOR = new Creator<NavigationEntry>() {
			@Override
			public NavigationEntry createFromParcel(Parcel in) {
				return new NavigationEntry(in);
			}

			@Override
			public NavigationEntry[] newArray(int size) {
				return new NavigationEntry[size];
			}
		};

		/**
		 * This must read fields in exactly the order writeToParcel writes them. Which fields are
		 * present depends on the type thresholds: type 9 carries only cardId, and each higher tier
		 * (>1, >2, >3, >5) adds more fields. Fields a type does not carry are left at their Java
		 * defaults (0 or null), except cardId, which is "" as in the other constructor.
		 */
		NavigationEntry(Parcel in) {
			this.server = in.readString();
			this.type = in.readInt();
			this.backStackSize = in.readInt();
			if (this.type == 9) {
				this.cardId = (String) in.readValue(String.class.getClassLoader());
			} else if (this.type > 1) {
				this.programId = in.readInt();
				this.label = (String) in.readValue(String.class.getClassLoader());
				if (this.type > 2) {
					this.packageId = in.readInt();
					this.filter = in.readString();
					if (this.type > 3) {
						this.guideId = in.readInt();
						if (this.type > 5) {
							this.source = (String) in.readValue(String.class.getClassLoader());
							this.cardId = (String) in.readValue(String.class.getClassLoader());
							this.route = (String) in.readValue(String.class.getClassLoader());
							this.subRoute = (String) in.readValue(String.class.getClassLoader());
							this.dialTarget = (String) in.readValue(String.class.getClassLoader());
						}
					}
				}
			}
			if (this.cardId == null) {
				this.cardId = "";
			}
			// The fields from here on are written for every type, after the type-dependent block.
			this.needsSuffix = in.readByte() != 0;
			this.audioOn = in.readByte() != 0;
			this.locationMode = in.readInt();
			this.provider = in.readString();
			// The count is the number of strings, two per key/value pair, as writeToParcel writes
			// size() * 2. For example, 2 pairs give 4 strings; a count of 0 leaves params null.
			final int paramsLength = in.readInt();
			QueryParams p = null;
			if (paramsLength > 0) {
				final String[] vector = new String[paramsLength];
				in.readStringArray(vector);
				p = QueryParams.fromArray(vector);
			}
			this.params = p;
			// Extras are read last, matching the final writeValue in writeToParcel.
			this.extras = (Bundle) in.readValue(Bundle.class.getClassLoader());
		}

		static NavigationEntry forProject(String server) {
			return new NavigationEntry(1, server, 0, 0, 0, null, null, null, null, null, null);
		}

		static NavigationEntry forServer(String server, int program, String label) {
			return new NavigationEntry(2, server, program, 0, 0, label, null, null, null, null, null);
		}

		static NavigationEntry forGuide(String server, int program, int packageId, String filter, int guide, String label) {
			return new NavigationEntry(5, server, program, packageId, guide, label, filter, null, null, null, null);
		}
		static NavigationEntry forGuideList(String server, int program, int packageId, String filter, int guide, String label) {
			return new NavigationEntry(6, server, program, packageId, guide, label, filter, null, null, null, null);
		}

		/**
		 * The card type selects the entry type: 1 gives a panorama entry (8), 2 gives 10, 3 gives
		 * 11 (shown in a separate activity), and anything else, including -1 and 255, gives 7. The
		 * card id travels in src, so cardId stays "".
		 */
		static NavigationEntry forCard(String server, int program, int packageId, String filter, int guide, String label, String src, int cardType,
									   String route, String dialTarget) {
			switch (cardType) {
				case 1:
					return forPano(server, program, packageId, filter, guide, label, src, route, dialTarget);
				case 2:
					return new NavigationEntry(10, server, program, packageId, guide, label, filter, src, null, route, dialTarget);
				case 3:
					return new NavigationEntry(11, server, program, packageId, guide, label, filter, src, null, route, dialTarget);
				default:
					return new NavigationEntry(7, server, program, packageId, guide, label, filter, src, null, route, dialTarget);
			}
		}

		static NavigationEntry forPano(String server, int program, int packageId, String filter, int guide, String label, String src, String route, String dialTarget) {
			return new NavigationEntry(8, server, program, packageId, guide, label, filter, src, null, route, dialTarget);
		}

		/**
		 * A type 9 entry keeps the fragment tag in cardId; with a null server the constructor
		 * falls back to the default server.
		 */
		static NavigationEntry forFragment(String tag) {
			return new NavigationEntry(9, null, 0, 0, 0, null, null, null, tag, null, null);
		}

		/**
		 * The server, program, package and guide ids are kept in memory, but a type 9 entry
		 * parcels only cardId, so after a restore only the tag remains.
		 */
		static NavigationEntry forPendingGuide(String server, int program, int packageId, int guide, String tag) {
			return new NavigationEntry(9, server, program, packageId, guide, null, null, null, tag, null, null);
		}

		/**
		 * The provider string is parsed again on every call.
		 */
		public ContentDescriptor getProviderRef() {
			return ContentDescriptor.parse(provider);
		}

		public Bundle getExtras() {
			return extras;
		}

		int getType() {
			return type;
		}

		public int getProgramId() {
			return this.programId;
		}

		public String getLabel() {
			return (this.label == null) ? "" : this.label;
		}

		/**
		 * An unknown server id falls back to the best available connection, so callers get a
		 * ServerManager even after the original server is gone, as long as one connection exists.
		 */
		public ServerManager getServerData() {
			ServerManager data = ConnectionManager.getInstance().findConnection(server);

			if (data == null) {
				data = ConnectionManager.getInstance().getBestConnection();
			}
			return data;
		}

		public DatabaseManager getServerMeta() {
			ServerManager data = getServerData();
			return data.getDatabaseManager();
		}

		/**
		 * True when either the dial target or the route is non-empty.
		 */
		public boolean hasRoute() {
			return !(TextManager.isEmpty(this.dialTarget) && TextManager.isEmpty(this.route));
		}

		public String getSource() {
			return this.source;
		}

		public String getServer() {
			return this.server;
		}

		public String getRoute() {
			return this.route;
		}

		public String getDialTarget() {
			return this.dialTarget;
		}

		public String getSubRoute() {
			return this.subRoute;
		}

		public int getGuideId() {
			return this.guideId;
		}

		public int getLocationMode() {
			return this.locationMode;
		}

		public String getCardId() {
			return this.cardId;
		}

		public int getPackageId() { return this.packageId; }

		public boolean isAudioOn() { return this.audioOn; }

		/**
		 * Negative program ids are special: -2 selects the catalog's main program and -3 the
		 * secondary one, and both get their content loaded. Any other negative id yields null.
		 * Non-negative ids are looked up directly, without loadContent.
		 */
		public Poi getPoi() {
			Poi poi = null;
			ServerManager data = getServerData();

			if (data == null) {
				return null;
			}

			Catalog cat = data.getDataStore();
			if (this.programId < 0) {
				if (this.programId == -2) {
					poi = cat.getMainProgram();
				} else if (this.programId == -3) {
					poi = cat.getSecondaryProgram();
				}
				if (poi != null) {
					poi.loadContent();
				}
				return poi;
			}
			return cat.getProgram(this.programId);
		}

		/**
		 * Uses the raw server field, without the fallback that getServerData applies.
		 */
		public Download getGuide() {
			return ConnectionManager.getInstance().getItem(this.guideId, this.server);
		}

		/**
		 * Matches the card-like types 7, 8, 10 and 11; the tag-only type 9 is excluded.
		 */
		boolean isDetailType() {
			return this.type >= 7 && this.type != 9;
		}

		boolean isTagType() {
			return this.type == 9;
		}

		/**
		 * An entry with no params counts as processed, so markProcessed only adds the flag when
		 * some params already exist and never creates the map.
		 */
		public boolean isProcessed() {
			return this.params == null || this.params.has("processed");
		}

		public void markProcessed() {
			if (!this.isProcessed()) {
				this.params.put("processed", "1");
			}
		}

		/**
		 * Drops the map back to null once it is empty, so isProcessed and writeToParcel treat "no
		 * params" the same whichever way the map was emptied.
		 */
		NavigationEntry removeParam(String key) {
			if (this.params != null) {
				this.params.remove(key);
				if (this.params.size() == 0) {
					this.params = null;
				}
			}
			return this;
		}

		void setNeedsSuffix(boolean needsSuffix) {
			this.needsSuffix = needsSuffix;
		}

		public void setDialTarget(String dialTarget) {
			this.dialTarget = dialTarget;
		}

		public void setRoute(String route) {
			this.route = route;
		}

		public void setSubRoute(String subRoute) {
			this.subRoute = subRoute;
		}

		// An empty value removes the parameter
		NavigationEntry withParam(String key, String value) {
			if (!TextManager.isEmpty(value)) {
				if (this.params == null) {
					this.params = new QueryParams();
				}
				this.params.put(key, value);
				return this;
			}
			return this.removeParam(key);
		}

		NavigationEntry withProgram(int programId) {
			this.programId = programId;
			return this;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		NavigationEntry withProvider(String provider) {
			this.provider = provider;
			return this;
		}

		/**
		 * Types 5, 6, 7, 8 and 10 acquire guide content in pushEntry and release it in goBack and
		 * clearContentCaches. Types 1, 2, 9 and 11 hold no content.
		 */
		boolean isFragmentBacked() {
			return this.type == 5 || this.type == 6 || this.type == 10 || this.type == 7 || this.type == 8;
		}

		// Returns and removes the parameter
		public String takeParam(String key, String defaultValue) {
			if (this.params == null) {
				return defaultValue;
			}
			final String value = this.params.remove(key);
			// As in removeParam, an emptied map becomes null.
			if (this.params.size() == 0) {
				this.params = null;
			}
			return value != null ? value : defaultValue;
		}

		/**
		 * Created lazily so that saveCurrentState has a Bundle to write the fragment's state into.
		 */
		Bundle ensureExtras() {
			if (this.extras == null) {
				this.extras = new Bundle();
			}
			return this.extras;
		}

		/**
		 * Tags are fixed per type, except for type 9, which uses the stored cardId. Types 2 and 11
		 * have no tag, so buildCurrentFragment returns null for them and no fragment is added.
		 */
		String getFragmentTag() {
			switch (this.type) {
				case 1:
					return "ProjectFragment";
				case 5:
					return "GuideFragment";
				case 6:
					return "GuideListFragment";
				case 7:
					return "CardFragment";
				case 8:
					return "PanoFragment";
				case 9:
					return this.cardId;
				case 10:
					return "Card2Fragment";
				default:
					return null;
			}
		}

		/**
		 * The order here must match NavigationEntry(Parcel). Changing one side without the other
		 * shifts every later read.
		 */
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(this.server);
			out.writeInt(this.type);
			out.writeInt(this.backStackSize);
			if (this.type == 9) {
				out.writeValue(this.cardId);
			} else if (this.type > 1) {
				out.writeInt(this.programId);
				out.writeValue(this.label);
				if (this.type > 2) {
					out.writeInt(this.packageId);
					out.writeString(this.filter);
					if (this.type > 3) {
						out.writeInt(this.guideId);
						if (this.type > 5) {
							out.writeValue(this.source);
							out.writeValue(this.cardId);
							out.writeValue(this.route);
							out.writeValue(this.subRoute);
							out.writeValue(this.dialTarget);
						}
					}
				}
			}
			out.writeByte((byte) (this.needsSuffix ? 1 : 0));
			out.writeByte((byte) (this.audioOn ? 1 : 0));
			out.writeInt(this.locationMode);
			out.writeString(this.provider);
			// The pairs are flattened into one string array. For example, 3 pairs write the count
			// 6 followed by 6 strings, and an absent or empty map writes only 0.
			if (this.params != null && this.params.size() > 0) {
				out.writeInt(this.params.size() * 2);
				out.writeStringArray(this.params.toArray());
			} else {
				out.writeInt(0);
			}
			out.writeValue(this.extras);
		}

		/**
		 * Maps a deep link to the entry that shows it. Link types 0 to 2 (URLs and dial links,
		 * which openAction handles itself) give null. A null link or an unlisted type falls back
		 * to the project screen on the default server.
		 */
		static NavigationEntry fromPendingAction(final DeepLink link) {
			NavigationEntry entry = null;

			if (link != null) {
				final QueryParams params = link.getParameters();

				switch (link.getType()) {
					case 0:
					case 1:
					case 2:
						break;
					case 3: {
						// The "hasProgramView" preference chooses between the program list (type
						// 2) and the project screen with the program and provider preset.
						if (Preferences.getInstance().getBoolean("hasProgramView", false)) {
							entry = NavigationEntry.forServer(params.getString("server"), params.getInt("program"), null);
						} else {
							entry = NavigationEntry.forProject(params.getString("server")).withProgram(params.getInt("program"))
									.withProvider(params.getString("provider"));
						}
						break;
					}
					// The guide's stored record fills params first. A default action then takes
					// precedence: it is followed only if it matches now, and otherwise the entry
					// stays null. With no record found, openType reads as 0 and the guide screen
					// opens.
					case 5: {
						NavigationEntry.fillGuideParams(params);
						final String defaultAction = params.getString("defaultAction");
						if (!TextManager.isEmpty(defaultAction)) {
							final DeepLink defaultLink = new DeepLink(defaultAction);
							if (defaultLink.matches(null)) {
								entry = NavigationEntry.fromPendingAction(defaultLink);
							}
							break;
						}
						// A non-zero openType falls through into case 6, where the card type and
						// card id written by fillGuideParams open the guide as a card.
						if (params.getInt("openType", 0) == 0) {
							entry = NavigationEntry.forGuide(
									params.getString("server"),
									params.getInt("program"),
									params.getInt("package"),
									"",
									params.getInt("guide"),
									""
							).withProvider(params.getString("provider"));
							break;
						}
						// otherwise the guide opens as a card
					}
					case 6: {
						// Card types -1 and 255 yield no entry, the same types that openCard
						// refuses.
						final int type = params.getInt("type", 0);
						if (type != -1 && type != 255) {
							entry = NavigationEntry.forCard(
									params.getString("server"),
									params.getInt("program"),
									params.getInt("package"),
									"",
									params.getInt("guide"),
									"",
									params.getStringOrDefault("card", ""),
									type,
									"",
									""
							).withProvider(params.getString("provider"));
						}
						break;
					}
					// An empty "poi" value removes the param through withParam instead of storing
					// "".
					case 8: {
						entry = NavigationEntry.forGuide(
								params.getString("server"),
								params.getInt("program"),
								params.getInt("package"),
								"",
								params.getInt("guide"),
								""
						).withParam("poi", params.getStringOrDefault("poi", "")).withProvider(params.getString("provider"));
						break;
					}
					case 16: {
						// Opens the whole-list view with the link's filter as a param; an empty
						// filter leaves no param.
						entry = NavigationEntry.forGuideList(params.getString("server"), params.getInt("program"), params.getInt("package"), "", params.getInt("guide"), "")
								.withParam("filter", params.getStringOrDefault("filter", "")).withProvider(params.getString("provider"));
						break;
					}
					default:
						entry = NavigationEntry.forProject(NavigationEntry.defaultServer());
				}
			} else {
				entry = NavigationEntry.forProject(NavigationEntry.defaultServer());
			}
			return entry;
		}

		/**
		 * Writes defaultAction, openType, type and card straight into the link's own params
		 * object, so the caller sees them. The Download is released after reading.
		 */
		static void fillGuideParams(final QueryParams params) {
			final ServerManager conn = ConnectionManager.getInstance().findConnection(params.getString("server"));
			final Catalog dataStore = conn.getDataStore();
			final Download dwn = dataStore.getSendaById(params.getInt("guide"));

			if (dwn != null) {
				if (dwn.hasDefaultAction()) {
					params.put("defaultAction", dwn.getDefaultAction());
				}
				params.put("openType", String.valueOf(dwn.getOpenType()));
				params.put("type", String.valueOf(dwn.getType()));
				params.put("card", dwn.getCardId());
				dwn.release();
			}
		}

		static String defaultServer() {
			return ConnectionManager.getInstance().getBestConnection().getServerId();
		}

		// Origin of the entry
		private String server;
		/**
		 * One of the type codes listed at the top of the class; it decides parcelled fields,
		 * fragment tag and content handling.
		 */
		private int type;
		// Number of fragments that this entry requires
		private int backStackSize;
		// For programs view
		private int programId;
		private int packageId;
		// The selected guide
		private int guideId;
		private int locationMode;
		private boolean audioOn;
		/**
		 * Set when the fragment was added under its tag plus "_2" because the plain tag was still
		 * in use; findFragment appends the same suffix.
		 */
		private boolean needsSuffix;
		private String label;
		// Filter for guides list
		private String filter;
		// Fragment tag for manually pushed entries
		private String cardId;
		private String route;
		private String subRoute;
		private String dialTarget;
		private String source;
		private String provider;
		private Bundle extras;
		/**
		 * Kept null instead of empty by withParam, removeParam and takeParam.
		 */
		private QueryParams params;
	}

	/**
	 * Reference counts per guide id: loadContent acquires, releaseContent releases, and the entry
	 * is removed when the last holder lets go.
	 */
	private SparseArray<ContentCache<CardSubscription>> contentCache;
	/**
	 * The top of the stack is the last element and is the same object as current after each push
	 * or back.
	 */
	private ArrayList<NavigationEntry> navigationStack;
	private NavigationEntry current;
	private OrientationEventListener orientationListener;
	private boolean orientationListening;
	/**
	 * Set once the device turns away from its natural rotation; a later return to natural rotation
	 * then triggers maybeExit while listening.
	 */
	private boolean orientationPending;
	private boolean orientationRequired; // listen to the device rotation
	private boolean portraitIntroShown; // "portraitIntro" preference
	private int helpIndex;
	/**
	 * Number of type 8 entries on the stack, raised in pushEntry and lowered in goBack;
	 * hasMultipleEntries tests it against 1.
	 */
	private int panoramaCount;
	/**
	 * While true, navigation calls return early; it is set by each committed transaction and
	 * cleared by setBusyState once pendingPopCount reaches zero.
	 */
	private boolean busy;
	/**
	 * How many more setBusyState(false, ...) calls must arrive before busy clears.
	 */
	private int pendingPopCount;
	/**
	 * True when the activity began on the pending-guide fragment for a forwarded link.
	 */
	private boolean openedPending;
	/**
	 * The reset flag handed to openAction when the pending action is replayed.
	 */
	private boolean forcePending;
	/**
	 * Set when a download finishes while pendingAction waits; the next goBack or busy clear then
	 * replays the action.
	 */
	private boolean pendingReset;
	/**
	 * Asks setBusyState to run goBack again once busy clears.
	 */
	private boolean backPending;
	/**
	 * Set after onSaveInstanceState released all content, so onResume re-pushes the stack to
	 * acquire it again.
	 */
	private boolean stackNeedsRestore;
	private DeepLink pendingAction;

	/**
	 * Runs the shared options action, if any, and returns false, so no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final Runnable onOptions = AppPreferences.optionsAction;

		if (onOptions != null) {
			onOptions.run();
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.stackNeedsRestore = false;
		this.orientationPending = false;
		this.backPending = false;
		// An existing cache is kept instead of being replaced.
		if (this.contentCache == null) {
			this.contentCache = new SparseArray<>();
		}
		setContentView(R.layout.activity_skmain);
		this.portraitIntroShown = Preferences.getInstance().getBoolean("portraitIntro", false);
		// Locks the screen to portrait, turned only by the sensor; onConfigurationChanged requests
		// it again.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		ConnectionManager.getInstance().setForeground(true);
		if (savedInstanceState != null) {
			this.openedPending = savedInstanceState.getBoolean("openedPending", false);
			this.forcePending = savedInstanceState.getBoolean("forcePending", false);
			this.orientationRequired = savedInstanceState.getBoolean("orientationRequired", true);
			// restoreStack re-pushes every saved entry, which sets current and re-acquires
			// content. The reads of this.current right below need the saved stack to hold at least
			// one entry.
			this.restoreStack(savedInstanceState.getParcelableArrayList("navigationStack"));
			this.helpIndex = savedInstanceState.getInt("help", 1);
			this.panoramaCount = savedInstanceState.getInt("openPano", 0);
			NavigationEntry.audioEnabled = this.current.audioOn;
			NavigationEntry.defaultLocationMode = this.current.locationMode;
			this.pendingAction = savedInstanceState.getParcelable("pendingAction");
		} else {
			this.openedPending = false;
			this.forcePending = true;
			NavigationEntry.audioEnabled = AppPreferences.getPreferences().getBoolean("audioEnabled", true);
			NavigationEntry.defaultLocationMode = AppPreferences.getPreferences().getInt("locationMode", 0);
			this.panoramaCount = 0;
			this.helpIndex = 1;

			// A launch can carry a parcelled DeepLink in a "bundle" extra, or be a VIEW intent
			// whose URI the application translates into a deep link string.
			final Bundle in = getIntent().getParcelableExtra("bundle");
			DeepLink showItem = null;
			if (in != null) {
				in.setClassLoader(DeepLink.class.getClassLoader());
				showItem = in.getParcelable("com.meldetec.rutando.JGMainActivity.showItem");
			} else if (DeepLink.isViewIntent(getIntent())) {
				if (getIntent().getData() != null) {
					final Uri data = getIntent().getData();
					if (data != null) {
						final MainApp app = (MainApp) getApplication();
						final String dl = app.translate(data.toString());

						showItem = new DeepLink(dl);
					}
				}
			}

			boolean guideView = false;

			if (showItem != null) {
				guideView = showItem.matches(null);
			}

			// A forwarded link starts on the pending fragment without a rotation listener, and
			// pendingAction keeps the link for replay when its download reports.
			this.openedPending = (showItem != null && showItem.isForwarded());

			if (this.openedPending) {
				final QueryParams params = showItem.getParameters();
				final FragmentTransaction tx;

				this.orientationRequired = false;
				this.navigationStack = new ArrayList<>();
				this.pendingReset = false;
				this.forcePending = false;
				final PendingFragment frag = PendingFragment.newInstance();
				this.pushEntry(NavigationEntry.forPendingGuide(
						params.getString("server"),
						params.getInt("program"),
						params.getInt("package"),
						params.getInt("guide"),
						"GuidePendingFragment"
				));
				this.pendingAction = showItem;
				// Added without addToBackStack, so this fragment is the base of the container.
				tx = getFragmentManager().beginTransaction().add(R.id.main_container, frag, this.current.getFragmentTag());
				tx.commit();
			} else {
				// Only links that already match open their target directly. Otherwise, or when the
				// link has no screen here (a web or dial link), the app starts on the project screen
				// and listens to rotation, and such a link is opened after it.
				NavigationEntry entry = (guideView) ? NavigationEntry.fromPendingAction(showItem) : null;

				// The rotation listener is only needed when the app starts on the project screen.
				this.orientationRequired = (entry == null);
				if (entry == null) {
					entry = NavigationEntry.forProject(NavigationEntry.defaultServer());
				}
				if (entry != null) {
					this.navigationStack = new ArrayList<>();
					this.pushEntry(entry);
					// f is null for entries without a fragment tag (types 2 and 11), and then
					// nothing is added.
					Pair<String, BaseCardFragment> f = this.buildCurrentFragment();
					if (f != null) {
						final FragmentTransaction tx = getFragmentManager().beginTransaction().add(R.id.main_container, f.second, f.first);
						tx.commit();
					}
				}
				// Here the link matched but gave no stacked entry, such as a URL or dial link, so
				// openAction handles it. busy is still false at this point, so the call is not
				// blocked.
				if (guideView && this.orientationRequired) {
					this.openAction(showItem, null, false);
				}
			}
		}

		if (this.orientationRequired) {
			// Converts raw angles into rotations 0 to 3 with dead zones, and reacts only when the
			// rotation changes.
			final OrientationEventListener l = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				private int lastRotation = -1;
				private boolean tablet = AppConfig.getInstance().isTablet(getApplicationContext());

				@Override
				public void onOrientationChanged(int angle) {
					if (angle != ORIENTATION_UNKNOWN) {
						int newRotation = lastRotation;

						if (lastRotation == -1) {
							// The first reading rounds to the nearest quarter turn. For example,
							// 100 gives (145 / 90) % 4 = 1, and 350 gives 395 / 90 = 4, then 4 % 4
							// = 0.
							newRotation = ((angle + 45) / 90 + 0) % 4;
						} else if (angle >= 20 && angle <= 340) {
							if (angle > 70 && angle < 110) {
								newRotation = 1;
							} else if (angle > 160 && angle < 200) {
								newRotation = 2;
							} else if (angle > 250 && angle < 290) {
								newRotation = 3;
							} else {
								return;
							}
						} else {
							newRotation = 0;
						}
						if (newRotation != lastRotation) {
							lastRotation = newRotation;
							// Natural rotation is 1 or 3 on tablets and 0 or 2 on phones. For
							// example, a phone read at 90 becomes 1 and sets orientationPending; a
							// later reading of 5 becomes 0 and calls maybeExit.
							if ((tablet && (newRotation == 1 || newRotation == 3)) || (!tablet && (newRotation == 2 || newRotation == 0))) {
								if (orientationPending && orientationListening) {
									maybeExit();
								}
							} else {
								orientationPending = true;
							}
						}
					}
				}
			};

			// Devices without orientation sensing keep no listener, and every later use checks for
			// null.
			if (!l.canDetectOrientation()) {
				this.orientationListener = null;
			} else {
				this.orientationListener = l;
			}
		} else {
			this.orientationListener = null;
		}
		// Listening is active only while the project screen is current and the "portraitIntro"
		// preference is unset.
		this.orientationListening = this.orientationRequired && this.current != null &&
				this.current.getType() == 1 && !this.portraitIntroShown;

		final ConnectionManager cm = ConnectionManager.getInstance();

		// Binds the download manager to this activity; onPause unbinds it and onResume binds it
		// again.
		cm.getDownloadManager().setHost(this);
		cm.getDownloadManager().setDownloadListener(downloadListener);

		if (savedInstanceState != null) {
			cm.restoreState(savedInstanceState);
		}
		this.pendingPopCount = 0;
		// Setting busy to true first makes setBusyState(false, 1) take its full clear path: it
		// resumes downloads and checks pendingAction and backPending. In the forwarded-launch case
		// the current entry is the pending placeholder and the stack size is 1, so pendingAction
		// is kept.
		this.busy = true;
		this.setBusyState(false, 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setLocationMode(final int mode, boolean app) {
		if (NavigationEntry.defaultLocationMode != mode) {
			NavigationEntry.defaultLocationMode = mode;
			if (app) {
				for (NavigationEntry entry : this.navigationStack) {
					entry.locationMode = mode;
				}
				AppPreferences.getPreferences().edit().putInt("locationMode", mode).apply();
			} else if (this.current != null) {
				this.current.locationMode = mode;
			}
		}
	}

	@Override
	public void openGuide(final Download item, final int packageId, final int programId, final String server, final String label) {
		if (this.isBusy()) {
			return;
		}

		if (item.hasDefaultAction()) {
			final int guideId = item.getGuideId();

			this.openAction(new DeepLink(item.getDefaultAction()), new DeepLinkTarget() {
				@Override
				public int getProgramId() {
					return programId;
				}

				@Override
				public int getGuideId() {
					return guideId;
				}

				@Override
				public int getPackageId() {
					return packageId;
				}

				@Override
				public String getServer() {
					return server;
				}
			}, false);
		} else {
			switch (item.getOpenType()) {
				case 0:
					// The state must be saved before pushEntry, because saveCurrentState looks up
					// the fragment of this.current.
					this.saveCurrentState();
					this.pushEntry(
							NavigationEntry.forGuide(server, programId, packageId, this.pickFilter(""), item.getGuideId(), this.pickLabel(label))
					);
					this.replaceFragment(this.buildCurrentFragment(), R.animator.fragment_slide_in_left, R.animator.fragment_slide_out_right,
							R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
					break;
				case 1:
					this.openCard(
							item.getCardId(), item.getType(), item.getGuideId(), packageId, programId, server,
							label, null, null
					);
					break;
			}
		}
	}

	@Override
	public void openGallery(final CardImage[] images, final DatabaseHandle source, final int defaultIndex) {
		if (images != null && images.length != 0) {
			if (this.orientationListener != null) {
				this.orientationListener.disable();
			}

			final Parcelable[] pack = new Parcelable[images.length];
			int i;

			for (i = 0; i < images.length; ++i) {
				pack[i] = images[i];
			}
			startActivity(
					new Intent(this, SKGalleryActivity.class)
							.putExtra(
									"com.meldetec.rutando.JGGalleryActivity.images",
									pack
							)
							.putExtra("com.meldetec.rutando.JGGalleryActivity.source", new DatabaseHandle.ImageSourceParcel(source))
							.putExtra("com.meldetec.rutando.JGGalleryActivity.default", defaultIndex)
			);
		}
	}

	@Override
	public void setHelpIndex(int helpIndex) {
		this.helpIndex = helpIndex;
	}

	public void onPressQR(View v) {
		if (this.orientationListener != null) {
			this.orientationListener.disable();
		}
		// Request code 1 is the one onActivityResult checks for a QR value.
		startActivityForResult(new Intent(this, QRActivityView.class), 1);
	}

	public void onPressBack(View v) {
		this.goBack();
	}

	public void onPressHelp(View v) {
		if (this.orientationListener != null) {
			this.orientationListener.disable();
		}
		// Logs event 5 with the current help index before opening help at that page.
		ConnectionManager.getInstance().logEvent(5, String.valueOf(this.helpIndex));
		startActivity(
				new Intent(this, SKHelpActivity.class)
						.putExtra("com.meldetec.rutando.JGHelpActivity.default", this.helpIndex)
		);
	}

	@Override
	public boolean pushFragment(BaseCardFragment fragment, String tag, int animIn, int animOut) {
		if (this.isBusy()) {
			return false;
		}
		if (fragment != null) {
			this.saveCurrentState();
			this.pushEntry(NavigationEntry.forFragment(tag));
			return this.commitFragmentTransaction(new Pair<>(tag, fragment), animIn, 0, 0, animOut, null, false);
		}
		return false;
	}

	@Override
	public void goBack() {
		if (this.isBusy()) {
			return;
		}
		// A forwarded launch whose download has finished replays the saved link instead of going
		// back.
		if (this.openedPending && this.pendingReset) {
			this.openAction(this.pendingAction, null, this.forcePending);
			this.pendingReset = false;
			this.pendingAction = null;
			return;
		}

		if (this.current.getType() == 8) {
			this.panoramaCount--;
		}
		if (this.navigationStack.size() > 0) {
			this.navigationStack.remove(this.navigationStack.size() - 1);
		}

		if (this.navigationStack.size() > 0) {
			// lastEntry is the entry just removed, since current still points to it at this line.
			final NavigationEntry lastEntry = this.current;

			// backStackSize sets how many releases must arrive before busy clears. For example, 3
			// leaves pendingPopCount at 2, so the third setBusyState(false, 1) clears busy.
			this.setBusyState(true, lastEntry.backStackSize);
			if (lastEntry.isFragmentBacked()) {
				this.releaseContent(lastEntry.getGuideId());
			}
			this.current = this.navigationStack.get(this.navigationStack.size() - 1);

			NavigationEntry.audioEnabled = this.current.audioOn;
			NavigationEntry.defaultLocationMode = this.current.locationMode;

			this.syncTagFragment(lastEntry, this.current);
		}
		this.setOrientationListening(this.current.getType() == 1 && this.navigationStack.size() == 1 && !this.portraitIntroShown);

		ConnectionManager.getInstance().logAction(6);
		// Back onto the single pending entry of a forwarded launch asks for one more goBack once
		// busy clears.
		if (this.openedPending && this.navigationStack.size() == 1) {
			this.backPending = true;
		}
		// Each entry was committed as one back-stack transaction, so this pops exactly that
		// transaction; with nothing left to pop, the activity finishes.
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Navigation entries
		outState.putParcelableArrayList("navigationStack", this.navigationStack);
		// Help index
		outState.putInt("help", this.helpIndex);
		// Pano count
		outState.putInt("openPano", this.panoramaCount);
		// Rotation listener
		outState.putBoolean("orientationRequired", this.orientationRequired);
		// Pending action
		outState.putParcelable("pendingAction", this.pendingAction);
		// Is pending
		outState.putBoolean("openedPending", this.openedPending);
		// Reset
		outState.putBoolean("forcePending", this.forcePending);
		// Connection state
		ConnectionManager.getInstance().saveState(outState);
		// Saving releases every content hold; stackNeedsRestore makes onResume take them again by
		// re-pushing the entries.
		this.clearContentCaches();
		this.stackNeedsRestore = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ConnectionManager.getInstance().resumeRunningTime();
		if (this.orientationListener != null && this.orientationListening) {
			this.orientationListener.enable();
		}
		DownloadManager loader = ConnectionManager.getInstance().getDownloadManager();
		loader.setHost(this);
		loader.setDownloadListener(downloadListener);
		loader.setActive(true);
		// Re-pushing into a fresh list recounts panoramas and re-acquires content for each
		// fragment-backed entry.
		if (this.stackNeedsRestore) {
			this.restoreStack(this.navigationStack);
			this.stackNeedsRestore = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ConnectionManager.getInstance().pauseRunningTime();
		// Disabled only when a listener was required; other pauses leave nothing to turn off.
		if (this.orientationListener != null && this.orientationRequired) {
			this.orientationListener.disable();
		}
		DownloadManager loader = ConnectionManager.getInstance().getDownloadManager();
		loader.setActive(false);
		loader.setDownloadListener(null);
		loader.setHost(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the QR scanner request (code 1) is handled; its "qr_value" string is opened as a
		// deep link.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("qr_value");
				if (result != null) {
					this.openAction(new DeepLink(result), null, false);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.goBack();
	}

	@Override
	public void setAudioEnabled(final boolean enabled, boolean wholeApp) {
		if (NavigationEntry.audioEnabled != enabled) {
			NavigationEntry.audioEnabled = enabled;
			if (wholeApp) {
				for (NavigationEntry entry : this.navigationStack) {
					entry.audioOn = enabled;
				}
				AppPreferences.getPreferences().edit().putBoolean("audioEnabled", enabled).apply();
			} else if (this.current != null) {
				this.current.audioOn = enabled;
			}
		}
	}

	public void dialNumber(final String number) {
		try {
			// ACTION_DIAL opens the dialer with the number filled in and places no call; a failure
			// is only logged.
			startActivity((new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			Log.e("BurgosAccesible", "Can't open dial for " + number);
		}
	}

	@Override
	public boolean openAction(final DeepLink item, DeepLinkTarget source, boolean reset) {
		if (this.isBusy()) {
			return false;
		}
		if (item == null) {
			return false;
		}

		if (item.matchesCached(source, true)) {
			switch (item.getType()) {
				case 0:
				case 1: // Open URL
					this.openUrl(item.getUrl());
					return true;
				case 2:
					this.dialNumber(item.getHostAndPath());
					return true;
				case 14: // Open Google Maps link
					// The first ten characters of the link URL are dropped and the rest is
					// appended to the maps base URL.
					this.openUrl("https://www.google.com/maps" + item.getUrl().substring(10));
					return true;
				default: {
					final NavigationEntry entry = NavigationEntry.fromPendingAction(item);
					if (entry != null) {
						// Horizontal cards open in their own activity and push nothing on this
						// stack.
						if (entry.getType() == 11) {
							startActivity(new Intent(this, SKHorizontalCardActivity.class)
									.putExtra("com.meldetec.rutando.JGHorizontalCardActivity.Navigation", entry));
							return true;
						}
						this.saveCurrentState();
						this.pushEntry(entry);
						final int type = entry.getType();
						// Card and panorama entries, like reset requests, stack over the screens
						// below through replaceTopFragments; other entries replace the container
						// with a slide.
						if (type == 7 || type == 8 || type == 10) {
							// This replaces the top fragments
							return this.replaceTopFragments();
						}
						if (reset) {
							return this.replaceTopFragments();
						}
						return this.replaceFragment(this.buildCurrentFragment(), R.animator.fragment_slide_in_left,
								R.animator.fragment_slide_out_right, R.animator.fragment_slide_in_right, R.animator.fragment_slide_out_left);
					}
					// Reached when fromPendingAction gives no entry, for example a card type of -1
					// or a default action that doesn't match, and still reports success.
					return true;
				}
			}
		} else if (item.isForwarded()) {
			// Guide not available yet: show the pending fragment
			final QueryParams params = item.getParameters();

			// Save the reset state
			this.forcePending = reset;
			// Cleared here so that only a later download-finished message can request the replay.
			this.pendingReset = false;
			// Save the current entry state
			this.saveCurrentState();

			final PendingFragment frag = PendingFragment.newInstance();
			this.pushEntry(NavigationEntry.forPendingGuide(
					params.getString("server"),
					params.getInt("program"),
					params.getInt("package"),
					params.getInt("guide"),
					"GuidePendingFragment"
			));
			this.pendingAction = item;

			// The pending fragment is added on top, and pendingAction keeps the link until
			// onDownloadMessage reports.
			return this.commitFragmentTransaction(new Pair<String, BaseCardFragment>("GuidePendingFragment", frag),
					R.animator.fragment_slide_in_up, 0, 0, R.animator.fragment_slide_out_down, null, false);
		}
		return false;
	}

	@Override
	public boolean openUrl(final String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean hasMultipleEntries() {
		// True only when at least two panorama entries are on the stack.
		return this.panoramaCount > 1;
	}

	@Override
	public CardSubscription loadContent(int guideId, ServerManager sourceData) {
		final CardSubscription subscription = CardSubscription.create(guideId, sourceData);
		ContentCache<CardSubscription> cache = this.contentCache.get(guideId);

		if (cache == null) {
			cache = new ContentCache<>(subscription);
			this.contentCache.put(guideId, cache);
		}
		cache.acquire();
		return subscription;
	}

	@Override
	public void releaseContentItem(CardSubscription value) {
		// The subscription's key is used as the guide id.
		this.releaseContent(value.getKey());
	}

	/**
	 * Undoes one loadContent of the guide; the guide leaves contentCache with its last holder.
	 */
	private void releaseContent(int guideId) {
		CardSubscription.release(guideId);
		final ContentCache<CardSubscription> cache = this.contentCache.get(guideId);

		if (cache != null && cache.release()) {
			this.contentCache.remove(guideId);
		}
	}

	@Override
	public NavigationEntry findEntryByTag(final String tag) {
		for (int i = this.navigationStack.size() - 1; i >= 0; --i) {
			if (tag.equals(this.navigationStack.get(i).getFragmentTag())) {
				return this.navigationStack.get(i);
			}
		}
		return null;
	}

	@Override
	public BaseCardFragment findFragmentByTag(final String tag) {
		return (BaseCardFragment) this.getFragmentManager().findFragmentByTag(tag);
	}

	@Override
	public boolean openLocationSettings(int requestCode) {
		switch (requestCode) {
			case 1:
				try {
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					return true;
				} catch (Exception e) {
					Log.e("Main Activity", "start Action " + e.getMessage());
				}
				break;
		}
		return false;
	}

	@Override
	public boolean openCard(final String cardId, final int cardType, final int guideId, final int packageId, final int programId, final String server, final String source,
							final String route, final String dialTarget) {
		if (this.isBusy()) {
			return false;
		}
		// pickFilter("") always returns "" here, so the entry's filter is empty.
		final NavigationEntry entry = NavigationEntry.forCard(
				server, programId, packageId, this.pickFilter(""), guideId, this.pickLabel(source), cardId, cardType, route, dialTarget
		);

		switch (cardType) {
			case -1:
			case 255:
				return false;
			case 3:
				startActivity(new Intent(this, SKHorizontalCardActivity.class)
						.putExtra("com.meldetec.rutando.JGHorizontalCardActivity.Navigation", entry));
				return true;
			default:
				this.saveCurrentState();
				this.pushEntry(entry);
				this.replaceTopFragments();
				return true;
		}
	}

	private void pushEntry(NavigationEntry entry) {
		// Besides setting current, the push counts panoramas and takes one content hold for
		// fragment-backed types, resolved through getServerData's fallback.
		if (entry.getType() == 8) {
			this.panoramaCount++;
		}

		this.current = entry;
		this.navigationStack.add(entry);

		if (this.current.isFragmentBacked()) {
			this.loadContent(this.current.getGuideId(), this.current.getServerData());
		}
	}

	/**
	 * Index 0 is the entry just below the top. For example, with 4 entries, index 0 gives element
	 * 2, index 2 gives element 0, and index 3 gives null.
	 */
	private NavigationEntry entryFromTop(final int index) {
		NavigationEntry entry = null;

		if (this.navigationStack.size() > index + 1) {
			entry = this.navigationStack.get(this.navigationStack.size() - index - 2);
		}
		return entry;
	}

	/**
	 * Types 2, 9 and 11 have no fragment here and give null.
	 */
	private BaseCardFragment fragmentFor(final int type) {
		switch (type) {
			case 1:
				return ProjectFragment.newInstance();
			case 5:
				return GuideFragment.newInstance();
			case 6:
				return GuideListFragment.newInstance();
			case 7:
				return CardFragment.newInstance();
			case 8:
				return PanoFragment.newInstance();
			case 10:
				return Card2Fragment.newInstance();
			default:
		}
		return null;
	}

	/**
	 * When the first entry below the tag-only entries is a card type, the collected fragments are
	 * removed; otherwise they are only hidden, so they reappear when the transaction is popped.
	 * With one entry or none there is nothing below, and it returns false.
	 */
	private boolean replaceTopFragments() {
		final Pair<List<Fragment>, Boolean> stack = this.collectStackFragments();

		if (stack != null) {
			if (stack.second) {
				return this.commitFragmentTransaction(this.buildCurrentFragment(),
						R.animator.fragment_slide_in_up, R.animator.fragment_slide_out_up,
						R.animator.fragment_slide_in_down, R.animator.fragment_slide_out_down,
						stack.first, false);
			} else {
				return this.commitFragmentTransaction(this.buildCurrentFragment(), R.animator.fragment_slide_in_up,
						R.animator.fragment_slide_none, R.animator.fragment_instant_slide_none,
						R.animator.fragment_slide_out_down, stack.first, true);
			}
		}
		return false;
	}

	private Pair<String, BaseCardFragment> buildCurrentFragment() {
		// Also switches rotation listening on or off for the screen being built.
		this.setOrientationListening(this.orientationRequired && this.current.getType() == 1 && !this.portraitIntroShown);
		String name = this.current.getFragmentTag();
		if (name == null) {
			return null;
		}

		// A fragment found under the tag but not added is reused instead of creating a new one.
		BaseCardFragment fragment = (BaseCardFragment) this.getFragmentManager().findFragmentByTag(name);
		// The tag is already in use: the new fragment gets a suffixed tag
		if (fragment != null && fragment.isAdded()) {
			name = name + "_2";
			fragment = (BaseCardFragment) this.getFragmentManager().findFragmentByTag(name);
			this.current.setNeedsSuffix(true);
		}
		if (fragment == null) {
			fragment = this.fragmentFor(this.current.getType());
		}
		return new Pair<>(name, fragment);
	}

	/**
	 * Replaces the whole container in one back-stack transaction, so the current entry's
	 * backStackSize is 1 and busy is set.
	 */
	private boolean replaceFragment(final Pair<String, BaseCardFragment> fragment, int animIn, int animOut, int animPopIn, int animPopOut) {
		if (fragment == null || this.navigationStack == null) {
			return false;
		}

		FragmentTransaction tx = this.getFragmentManager().beginTransaction().setCustomAnimations(animIn, animOut, animPopIn, animPopOut)
				.replace(R.id.main_container, fragment.second, fragment.first).addToBackStack(null);

		tx.commit();
		if (this.current != null) {
			this.current.backStackSize = 1;
			this.setBusyState(true, this.current.backStackSize);
		}

		return true;
	}

	/**
	 * Walks down from the entry below the top through tag-only entries, then takes the first other
	 * entry; the Boolean tells whether that entry is a card type.
	 */
	private Pair<List<Fragment>, Boolean> collectStackFragments() {
		NavigationEntry entry = this.entryFromTop(0);

		if (entry != null) {
			final ArrayList<Fragment> fragments = new ArrayList<>();
			int i = 0;
			boolean allGuide = false;

			while (entry != null && entry.isTagType()) {
				final Fragment f = this.findFragment(entry);

				fragments.add(f);
				entry = this.entryFromTop(++i);
			}
			// First non-fragment entry
			if (entry != null) {
				fragments.add(this.findFragment(entry));
			}
			allGuide = entry != null && entry.isDetailType();
			return new Pair<>(fragments, allGuide);
		}
		return null;
	}

	private boolean commitFragmentTransaction(final Pair<String, BaseCardFragment> fragment, int animIn, int animOut, int animPopIn, int animPopOut,
											  List<Fragment> removable, boolean replaceWithHide) {
		if (fragment == null || this.navigationStack == null) {
			return false;
		}

		FragmentTransaction tx = this.getFragmentManager().beginTransaction().setCustomAnimations(animIn, animOut, animPopIn, animPopOut)
				.add(R.id.main_container, fragment.second, fragment.first);
		// c counts the added fragment plus each removed or hidden one. For example, two removable
		// fragments give backStackSize 3, which goBack later uses as its busy countdown.
		int c = 1;

		if (removable != null && removable.size() > 0) {
			for (Fragment f : removable) {
				if (replaceWithHide) {
					tx.hide(f);
				} else {
					tx.remove(f);
				}
				c++;
			}
		}

		tx.addToBackStack(null).commit();
		if (this.current != null) {
			this.current.backStackSize = c;
			this.setBusyState(true, this.current.backStackSize);
		}
		return true;
	}

	/**
	 * A null filter falls back to the current entry's filter, or "" with no current entry.
	 */
	private String pickFilter(String filter) {
		if (this.current != null) {
			return (filter == null) ? this.current.filter : filter;
		}
		return filter == null ? "" : filter;
	}

	private String pickLabel(final String destLabel) {
		// A null label falls back to the current entry's label; with no current entry it stays
		// null.
		if (this.current != null) {
			return (destLabel == null) ? this.current.label : destLabel;
		}
		return destLabel;
	}

	/**
	 * Looks up the entry's fragment, adding "_2" when the entry was built under a suffixed tag.
	 */
	private BaseCardFragment findFragment(final NavigationEntry e) {
		if (e != null) {
			return (BaseCardFragment) this.getFragmentManager().findFragmentByTag(
					(e.needsSuffix) ? e.getFragmentTag() + "_2" : e.getFragmentTag()
			);
		}
		return null;
	}

	private boolean isBusy() {
		return this.busy;
	}

	private void saveCurrentState() {
		// The state goes into the entry's extras only when the fragment says it can be saved.
		final BaseCardFragment frag = this.findFragment(this.current);

		if (frag != null && frag.isStateSavable()) {
			frag.onSaveInstanceState(this.current.ensureExtras());
		}
	}

	private void maybeExit() {
		// The rotation gesture acts only while the project screen is current.
		if (this.current.getType() == 1) {
			this.onBackPressed();
		}
	}

	private void syncTagFragment(final NavigationEntry lastentry, final NavigationEntry currententry) {
		// When a manual fragment (other than the pending placeholder) is closed, its result extras
		// and tag are passed to the fragment now on top.
		if (lastentry.isTagType()) {
			final BaseCardFragment old = this.findFragment(lastentry);
			if (old != null && !lastentry.getCardId().equals("GuidePendingFragment")) {
				final BaseCardFragment frag = this.findFragment(currententry);
				if (frag != null) {
					frag.restoreCardState(old.getResultExtras(), lastentry.getFragmentTag());
				}
			}
		}
	}

	private void clearContentCaches() {
		// Releases one hold per fragment-backed entry, matching the holds pushEntry took.
		for (NavigationEntry e : this.navigationStack) {
			if (e.isFragmentBacked()) {
				this.releaseContent(e.getGuideId());
			}
		}
	}

	private void restoreStack(final ArrayList<NavigationEntry> s) {
		// Starts from an empty stack and zero panoramas, so pushEntry can rebuild current, the
		// panorama count and the content holds. A null list leaves the stack empty and current
		// unchanged.
		this.navigationStack = new ArrayList<>();
		this.panoramaCount = 0;
		if (s != null) {
			for (NavigationEntry e: s) {
				this.pushEntry(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration config) {
		super.onConfigurationChanged(config);
		// Requests sensor portrait again after every configuration change.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	@Override
	public void onTrimMemory(int level) {
		// The image cache is cleared at every trim level.
		ImageCache.getInstance().clear();
		super.onTrimMemory(level);
	}

	@Override
	public void openDirections(double fromLat, double fromLng, double toLat, double toLng, String toName) {
		Locale l = Locale.ENGLISH;
		// The English locale keeps a dot as the decimal mark, and %f prints six decimals; for
		// example, 40.5 becomes "40.500000".
		String ds = String.format(l, "%f,%f", fromLat, fromLng);
		String de = String.format(l, "%f,%f", toLat, toLng);
		String q;

		if (toName != null) {
			q = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", ds, de);
		} else {
			q = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", ds, de);
		}
		this.openUrl(q);
	}

	@Override
	public void openDirectionsTo(double toLat, double toLng, String toName) {
		Locale l = Locale.ENGLISH;
		// Formats the destination the same way as openDirections, for example
		// "40.500000,-3.700000".
		String de = String.format(l, "%f,%f", toLat, toLng);
		String q;

		if (toName != null) {
			q = String.format("http://maps.google.com/maps?daddr=%s", de);
		} else {
			q = String.format("http://maps.google.com/maps?daddr=%s", de);
		}
		this.openUrl(q);
	}

	@Override
	public void releasePlayback(boolean panorama) {
		// Each call counts down one pending pop and clears busy once the count is used up.
		this.setBusyState(false, 1);
	}

	private void setOrientationListening(boolean listen) {
		// Enables or disables the listener only when the value changes.
		if (listen != this.orientationListening) {
			this.orientationListening = listen;
			final OrientationEventListener l = this.orientationListener;
			if (l != null) {
				if (this.orientationListening) {
					l.enable();
				} else {
					l.disable();
				}
			}
		}
	}

	private void setBusyState(boolean state, int decrement) {
		// While pops are still expected, a release only lowers the count. For example, with a
		// count of 2, two calls of (false, 1) bring it to 0, and the next one clears busy.
		if (!state && this.pendingPopCount > 0) {
			this.pendingPopCount -= decrement;
			return;
		}

		if (this.busy == state) {
			return;
		}

		// Downloads are paused for as long as navigation is busy.
		this.busy = state;
		ConnectionManager.getInstance().getDownloadManager().setPaused(this.busy);
		if (this.busy && this.current != null) {
			// decrement - 1 releases are absorbed before busy clears, since the final release is
			// the one that clears it.
			this.pendingPopCount = decrement - 1;
		} else if (!this.busy && this.pendingAction != null &&
				(!this.current.getCardId().equals("GuidePendingFragment") || this.navigationStack.size() == 0)) {
			// A waiting action is replayed only if its download has finished, and it is dropped
			// either way. This path is skipped while the pending placeholder is still current with
			// entries on the stack.
			if (this.pendingReset) {
				this.openAction(this.pendingAction, null, this.forcePending);
				this.pendingReset = false;
			}
			this.pendingAction = null;
		} else {
			if (!this.busy && this.backPending) {
				this.goBack();
			}
		}
	}

	/**
	 * Receives download events while this activity is the download host.
	 */
	private DownloadManager.DownloadListener downloadListener = new DownloadManager.DownloadListener() {
		@Override
		public void onDownloadStateChanged(boolean connected, Bundle extra) {
			// With no guide content held, meaning no guide or card screen is open, a connected
			// download event opens its guide.
			if (connected && extra != null) {
				int guideId = extra.getInt("guideId");

				if (MainActivity.this.contentCache.size() == 0) {
					String serverId = extra.getString("server");
					final Download item = ConnectionManager.getInstance().getItem(guideId, serverId);

					if (item != null) {
						MainActivity.this.openGuide(item, 0, item.getProgramId(), serverId, "");
						item.release();
					}
				}
			}
		}

		@Override
		public Bundle onDownloadMessage(Bundle item, int msgType) {
			if (item == null) {
				return null;
			}
			final Download dwn = ConnectionManager.getInstance().getItem(item.getInt("guideId"), item.getString("server"));
			Bundle answer = null;

			if (dwn != null) {
				answer = new Bundle();
				switch (msgType) {
					case 0:
						// With a pending action, the pending screen is closed and the action is
						// replayed, either in goBack for a forwarded launch or when busy clears;
						// no message is shown.
						if (MainActivity.this.pendingAction != null) {
							MainActivity.this.pendingReset = true;
							MainActivity.this.goBack();
							answer = null;
						} else {
							// Message type 0 when guide content is open, 1 otherwise.
							answer.putInt("messageType", MainActivity.this.contentCache.size() > 0 ? 0 : 1);
							answer.putString("messageId", "download_finished");
							answer.putStringArray("messageArgs", new String[] { "$[guide]", dwn.toString() });
						}
						break;
					case 1:
						final int cause = item.getInt("errorType");

						answer.putInt("messageType", 0);
						// The message id depends on the cause: -1 gives the network error, 21 the
						// guide error, and anything else the general error, each with an "_upd"
						// variant when the guide has an update.
						answer.putString(
								"messageId",
								(cause != -1) ?
										((cause != 21) ?
												(dwn.hasUpdate() ? "alert_down_error_upd" : "alert_down_error") :
												(dwn.hasUpdate() ? "alert_down_error_guide_upd" : "alert_down_error_guide")
										) : "alert_down_error_network"
						);
						answer.putStringArray(
								"messageArgs",
								new String[] { "$[guide]", dwn.toString() }
						);
						// A failed download drops the pending action and leaves its pending
						// screen.
						if (MainActivity.this.pendingAction != null) {
							MainActivity.this.pendingAction = null;
							MainActivity.this.goBack();
						}
						break;
					default:
						answer = null;
						break;
				}
				dwn.release();
			}
			return answer;
		}
	};
}
