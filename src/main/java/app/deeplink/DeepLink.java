/*
 * Turns a link URL into a numeric type chosen by its scheme. On demand, it checks the link against
 * server, program, package, guide and item data, and collects the resolved ids into a parameter
 * map. Item resolvers call resolveGuide, which calls resolvePackage, resolveProgram and
 * resolveServer in turn, so one item lookup also fills in the broader ids and sets the shared
 * server field. matches caches the outcome until invalidate is called. The link can travel in a
 * Parcel carrying its type, cached outcome, URL and parameters.
 */
package app.deeplink;

import app.network.ConnectionManager;
import app.network.ServerManager;
import app.text.QueryParams;
import app.text.TextManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cards.CardInfo;
import cards.CardItem;
import app.model.PackageValidator;
import app.download.Download;
import model.Poi;

public class DeepLink implements Parcelable {
	private static final String[] TYPE_NAMES_ES = new String[]{"programa", "area", "guia", "ficha", "imagen", "poi",
			"show", "info", "video", "doc", "map", "route", "categoria", "lista"};
	private static final String[] SHOW_ACTIONS = new String[]{"showprogram", "showpackage", "showguide", "showcard",
			"showimage", "showpoi", "show", "showinfo", "showvideo", "showdoc", "showmap", "showroute",
			"showcategory", "showlist"};
	private static final String[] TYPE_NAMES = new String[]{"program", "package", "guide", "card", "image", "poi",
			"code", "info", "video", "document", "map", "route", "category", "list"};
	private static final String SLASH = TextUtils.htmlEncode("/");
	/**
	 * Rebuilds links through the private Parcel constructor, which must read fields in the same
	 * order that writeToParcel writes them.
	 */
	public static final Creator<DeepLink> CREATOR = new Creator<DeepLink>() {
		public DeepLink createFromParcel(Parcel in) {
			return new DeepLink(in);
		}

		public DeepLink[] newArray(int size) {
			return new DeepLink[size];
		}
	};
	private String url;
	private int type;
	/**
	 * True once result holds an outcome from resolve; matches returns that cached result instead
	 * of repeating the lookups.
	 */
	private boolean resolved;
	private boolean result;
	/**
	 * Set by resolveGuide only, to whether the guide's download status is 1.
	 */
	private boolean forwarded;
	private QueryParams parameters;
	/**
	 * Set by resolveServer during resolution and never written to the Parcel, so an unparcelled
	 * link has no server until it is resolved again.
	 */
	private ServerManager server;
	private Uri uri;

	/**
	 * Reads the type, then the resolved flag, then the result and forwarded bytes (present only
	 * when resolved), then the URL, then a count and that many key and value strings.
	 */
	private DeepLink(Parcel in) {
		this.type = in.readInt();
		this.resolved = in.readByte() != 0;
		// The && short-circuit skips the read when the link was not resolved, matching
		// writeToParcel, which writes these two bytes only in that case.
		this.result = this.resolved && in.readByte() != 0;
		this.forwarded = this.resolved && in.readByte() != 0;
		this.setUrl((String) in.readValue(String.class.getClassLoader()));
		int parametersCount = in.readInt();
		// A count of zero leaves parameters null and reads no array, because the writer skips the
		// array whenever the map is empty.
		if (parametersCount > 0) {
			String[] more = new String[parametersCount];
			in.readStringArray(more);
			this.parameters = QueryParams.fromArray(more);
		}

	}

	/**
	 * New links start unresolved, with their type taken from the URL scheme by reset.
	 */
	public DeepLink(String url) {
		this.setUrl(url);
		this.reset();
	}

	private boolean resolve(DeepLinkTarget defaultTarget) {
		if (this.type == -1) {
			return false;
		} else if (this.type != 1 && this.type != 2 && this.type != 0 && this.type != 14) {
			// Each resolution starts from an empty map, so ids recorded by an earlier resolve do
			// not linger.
			this.parameters = new QueryParams();
			String hostAndPath = this.getHostAndPath();
			switch (this.type) {
				case 3:
					return this.resolveProgram(
							this.withProvider(QueryParams.fromUri(this.uri)),
							hostAndPath,
							defaultTarget) != 0;
				case 4:
					return this.resolvePackage(
							this.withProvider(QueryParams.fromUri(this.uri)),
							hostAndPath,
							defaultTarget) != 0;
				case 5:
					return this.resolveGuide(
							this.withProvider(QueryParams.fromUri(this.uri)),
							hostAndPath,
							defaultTarget) != 0;
				case 6:
					return this.resolveCard(
							this.withProvider(QueryParams.fromUri(this.uri)),
							hostAndPath,
							defaultTarget);
				case 7:
					return this.resolveImages(
							this.withProvider(QueryParams.fromUri(this.uri)),
							hostAndPath,
							defaultTarget);
				case 8:
					return this.resolvePoi(
							this.withProvider(QueryParams.fromUri(this.uri)),
							hostAndPath,
							defaultTarget);
				case 9:
					return this.resolveServer(
							this.withProvider(QueryParams.fromUri(this.uri)),
							defaultTarget);
				case 16:
					return this.resolveFilter(
							this.withProvider(QueryParams.fromUri(this.uri)),
							hostAndPath,
							defaultTarget);
				default:
					return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Succeeds only when the guide resolves and a card is named by host and path or by the "card"
	 * parameter. The card type is taken from the "type" parameter, or looked up from the card id
	 * when that parameter is absent.
	 */
	private boolean resolveCard(QueryParams params, String target, DeepLinkTarget defaultTarget) {
		int card;
		int guide = this.resolveGuide(params, null, defaultTarget);
		if (guide != 0) {
			boolean matched;
			if (TextManager.isEmpty(target)) {
				target = params.getString("card", null);
			}

			if (TextManager.isEmpty(target)) {
				matched = false;
			} else {
				card = params.getInt("type", -1);
				if (TextManager.isEmpty(target)) {
					matched = false;
				} else {
					// A type of -1 means none was given, so the type is looked up. A given type
					// only gates on the card being valid, and a -1 from the lookup makes the match
					// fail.
					if (card == -1) {
						card = CardInfo.typeOf(target, guide, this.server.getDatabaseManager());
					} else if (!CardInfo.isValid(target, guide, this.server.getDatabaseManager())) {
						return false;
					}

					this.parameters.put("type", String.valueOf(card));
					this.parameters.put("card", target);
					matched = card != -1;
				}
			}

			return matched;
		} else {
			return false;
		}
	}

	/**
	 * Returns the guide id only when its download status is 2, and 0 otherwise. For example, guide
	 * 7 with status 1 records "guide"=7, sets forwarded and returns 0, so card, image, poi and
	 * filter links for it fail.
	 */
	private int resolveGuide(QueryParams params, String target, DeepLinkTarget defaultTarget) {
		// Called for its side effects, which are setting the server and recording program and
		// package ids; its return value is ignored.
		this.resolvePackage(params, null, defaultTarget);
		int result;
		if (TextManager.isEmpty(target)) {
			target = params.getString("guide", null);
		}

		// With no server, or no target and no default, there is nothing to resolve; a non-numeric
		// target throws NumberFormatException, which matches turns into false.
		if (this.server == null || defaultTarget == null && TextManager.isEmpty(target)) {
			result = 0;
		} else {
			int guide;
			if (defaultTarget != null && TextManager.isEmpty(target)) {
				guide = defaultTarget.getGuideId();
			} else {
				guide = Integer.parseInt(target);
			}

			// Any status other than 0 records the guide id, even though only status 2 counts as
			// resolved.
			int guideState = Download.statusOf(guide);
			if (guideState != 0) {
				this.parameters.put("guide", String.valueOf(guide));
			}

			if (guideState == 2) {
				result = guide;
			} else {
				this.forwarded = guideState == 1;
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Lower-cases the comma-separated image ids and keeps only those valid in the guide. For
	 * example, "A,b,x" with a and b valid stores "images"="a,b". The match succeeds when at least
	 * one id survives.
	 */
	private boolean resolveImages(QueryParams params, String target, DeepLinkTarget defaultTarget) {
		boolean matched = false;
		int guide = this.resolveGuide(params, null, defaultTarget);
		if (guide != 0) {
			if (!TextManager.isEmpty(target)
					|| !TextManager.isEmpty(target = params.getString("image", null))) {
				String[] targets = target.toLowerCase().split(",");
				StringBuilder buffer = new StringBuilder();

				for (String t : targets) {
					if (CardItem.isValid(t, guide, this.server.getDatabaseManager())) {
						if (buffer.length() > 0) {
							buffer.append(",");
						}

						buffer.append(t);
					}
				}

				this.parameters.put("images", buffer.toString());
				matched = buffer.length() > 0;
			}
		}

		return matched;
	}

	/**
	 * Matches whenever the guide resolves; the filter value is optional and is stored only when
	 * present.
	 */
	private boolean resolveFilter(QueryParams params, String target, DeepLinkTarget defaultTarget) {
		boolean matched;
		if (this.resolveGuide(params, null, defaultTarget) != 0) {
			if (TextManager.isEmpty(target)) {
				target = params.getString("filter", null);
			}

			if (!TextManager.isEmpty(target)) {
				this.parameters.put("filter", target);
			}

			matched = true;
		} else {
			matched = false;
		}

		return matched;
	}

	/**
	 * The poi id is stored before it is checked, so "poi" is present in the parameters even when
	 * validation fails.
	 */
	private boolean resolvePoi(QueryParams params, String target, DeepLinkTarget defaultTarget) {
		boolean matched = false;
		int guide = this.resolveGuide(params, null, defaultTarget);
		if (guide != 0) {
			if (!TextManager.isEmpty(target) || !TextManager.isEmpty(target = params.getString("poi", null))) {
				this.parameters.put("poi", target);
				matched = Poi.isValid(target, guide, this.server.getDatabaseManager());
			}
		}

		return matched;
	}

	private int resolvePackage(QueryParams params, String target, DeepLinkTarget defaultTarget) {
		// Called to set the server and record the program; the returned program id is not used
		// here.
		this.resolveProgram(params, null, defaultTarget);
		int result;
		if (TextManager.isEmpty(target)) {
			target = params.getString("package", null);
		}

		if (defaultTarget == null && TextManager.isEmpty(target)) {
			result = 0;
		} else {
			int pack;
			if (defaultTarget != null && TextManager.isEmpty(target)) {
				pack = defaultTarget.getPackageId();
			} else {
				// A non-numeric id throws NumberFormatException here, and matchesCached turns that
				// into a failed match.
				pack = Integer.parseInt(target);
			}

			if (PackageValidator.isValid(pack)) {
				this.parameters.put("package", String.valueOf(pack));
				result = pack;
			} else {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Resolves a program id only after the server resolves. The id comes from the target, the
	 * "program" parameter, or the default target.
	 */
	private int resolveProgram(QueryParams params, String target, DeepLinkTarget defaultTarget) {
		int result;
		if (!this.resolveServer(params, defaultTarget)) {
			result = 0;
		} else {
			if (TextManager.isEmpty(target)) {
				target = params.getString("program", null);
			}

			if (defaultTarget == null && TextManager.isEmpty(target)) {
				result = 0;
			} else {
				int program;
				if (defaultTarget != null && TextManager.isEmpty(target)) {
					program = defaultTarget.getProgramId();
				} else {
					program = Integer.parseInt(target);
				}

				if (app.model.Poi.isValid(program)) {
					this.parameters.put("program", String.valueOf(program));
					result = program;
				} else {
					result = 0;
				}
			}
		}

		return result;
	}

	/**
	 * Copies a "provider" value into the result map and returns the same map, so it can wrap the
	 * argument passed to each resolver.
	 */
	private QueryParams withProvider(QueryParams parameters) {
		String provider = parameters.getString("provider");
		if (provider != null) {
			this.parameters.put("provider", provider);
		}

		return parameters;
	}

	/**
	 * Chooses the server from the "server" parameter, then the default target, then the best
	 * connection. The id is recorded whenever a server is found, but the result is true only when
	 * that server's expiry is valid.
	 */
	private boolean resolveServer(QueryParams params, DeepLinkTarget defaultTarget) {
		String value = params.getString("server", null);
		if (defaultTarget != null && TextManager.isEmpty(value)) {
			value = defaultTarget.getServer();
		}

		ServerManager server;
		if (TextManager.isEmpty(value)) {
			server = ConnectionManager.getInstance().getBestConnection();
		} else {
			server = ConnectionManager.getInstance().findConnection(value);
		}

		this.server = server;
		if (this.server != null) {
			this.parameters.put("server", this.server.getServerId());
		}

		return this.server != null && this.server.isExpiryValid();
	}

	/**
	 * Replaces "$[lang]" with the lower-cased base language. For example, "x/$[lang]/y" with base
	 * "ES" becomes "x/es/y". URLs without "$[" pass through untouched.
	 */
	private String expandLanguage(String url) {
		return url == null ? null : (url.contains("$[")
		                             ? url.replace("$[lang]", TextManager.getInstance().getBaseLanguage().toLowerCase())
		                             : url);
	}

	// Maps the URI scheme to the link type
	private int actionCode(String action) {
		// Matching ignores case. A null scheme and any unlisted scheme both map to 0, which
		// resolve treats as an immediate match.
		if (action == null) {
			return 0;
		}
		switch (action.toLowerCase()) {
			case "showpackage":
				return 4;
			case "showficha":
			case "showcard":
				return 6;
			case "showguide":
				return 5;
			case "showimage":
				return 7;
			case "showphone":
				return 2;
			case "showvideo":
				return 11;
			case "showprogram":
				return 3;
			case "showcategory":
				return 15;
			case "showinfo":
				return 10;
			case "showlist":
				return 16;
			case "http":
			case "https":
				return 1;
			case "show":
				return 9;
			case "routeto":
				return 14;
			case "showdoc":
				return 12;
			case "showmap":
				return 13;
			case "showpoi":
				return 8;
			default:
				return 0;
		}
	}

	/**
	 * Only ACTION_VIEW intents that carry a data URI qualify.
	 */
	public static boolean isViewIntent(Intent intent) {
		String action = intent.getAction();
		return action != null && action.equals("android.intent.action.VIEW") && intent.getData() != null;
	}

	private void reset() {
		this.resolved = false;
		this.parameters = null;
		this.server = null;
		// -1 marks a link with no URL, which resolve rejects outright.
		this.type = this.uri != null ? this.actionCode(this.uri.getScheme()) : -1;
	}

	private void setUrl(String url) {
		this.url = this.expandLanguage(url);
		this.uri = this.url != null ? Uri.parse(this.url) : null;
	}

	public int describeContents() {
		return 0;
	}

	public QueryParams getParameters() {
		return this.parameters;
	}

	/**
	 * Needs uri to be non-null. When the path is null, the result is the host alone.
	 */
	public String getHostAndPath() {
		String path = this.uri.getPath();
		return path != null ? this.uri.getHost() + path : this.uri.getHost();
	}

	public int getType() {
		return this.type;
	}

	public Uri getUri() {
		return this.uri;
	}

	public String getUrl() {
		return this.url;
	}

	public boolean isForwarded() {
		return this.forwarded;
	}

	public boolean matches(DeepLinkTarget defaultTarget) {
		return this.matchesCached(defaultTarget, false);
	}

	/**
	 * Passing silent as true re-runs resolve even when a cached result exists.
	 */
	public boolean matchesCached(DeepLinkTarget defaultTarget, boolean silent) {
		if (!this.resolved || silent) {
			try {
				this.result = this.resolve(defaultTarget);
			} catch (NumberFormatException e) {
				// A guide, package or program id in the link that is not a number matches nothing.
				this.result = false;
			}
			this.resolved = true;
		}

		return this.result;
	}

	/**
	 * Forces the next matches call to resolve again, for example after guide or server state has
	 * changed.
	 */
	public void invalidate() {
		this.resolved = false;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.type);
		dest.writeByte((byte) (this.resolved ? 1 : 0));
		if (this.resolved) {
			dest.writeByte((byte) (this.result ? 1 : 0));
			dest.writeByte((byte) (this.forwarded ? 1 : 0));
		}

		dest.writeValue(this.url);
		// Parameters are written as a flat array of keys and values
		dest.writeInt(this.parameters != null ? this.parameters.size() * 2 : 0);
		// The array is written only when the map is non-empty. The count written above is size
		// times two because toArray flattens keys and values, which is the array length the Parcel
		// constructor allocates.
		if (this.parameters != null && this.parameters.size() > 0) {
			dest.writeStringArray(this.parameters.toArray());
		}

	}
}
