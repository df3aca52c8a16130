package app.download;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.model.CardData;
import app.model.CardSubscriptionListener;
import app.model.LinkItem;
import app.model.StatusResult;
import app.network.ServerManager;
import app.poi.IntervalPoi;
import app.poi.PoiCollection;
import app.text.QueryParams;
import app.tiles.Tile;
import app.tiles.TileGroup;
import app.map.camera.TileSource;
import cards.CardInfo;
import model.ComboOption;
import model.ComboSource;
import model.Poi;
import quadtree.DoubleRect;
import quadtree.GeoPoint2;
import quadtree.TileBounds;
import quadtree.TileCoord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import p1.ImageList;

/**
 * The content of one guide as the screens use it: its parameters, POIs, map layers, links and
 * cards, read from the guide's database (and its map's), one subscription per guide shared by the
 * screens that hold it (create/release count the holders). Loading runs in the background and is
 * told to the listeners on the main thread.
 *
 * Guide positions (params xOrig/yOrig, area, POI x/y) are pixels of the tile grid at the guide's
 * deepest zoom (zMax), 256 px a tile.
 */
public class CardSubscription {

    public static float mapScale;
    public static float configValue;

    private static final int TILE_SIZE = 256;
    private static final float POI_TAP_SIZE = 48f;

    /** The subscriptions open now, by guide id. */
    private static final SparseArray<CardSubscription> open = new SparseArray<>();

    /**
     * One background thread, so loads run one after another; as a daemon it does not keep the
     * process alive.
     */
    private static final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CardSubscription");
        thread.setDaemon(true);
        return thread;
    });

    private final int guideId;
    private final DatabaseManager manager;
    private final int mapId;
    private final DatabaseHandle guideDb;
    private final DatabaseHandle mapDb;
    private final QueryParams params;
    private final StatusResult status = new StatusResult();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<CardSubscriptionListener> listeners = new ArrayList<>();
    private final ArrayList<CardSubscriptionListener> notified = new ArrayList<>();
    private int references;

    private final ArrayList<Poi> pois = new ArrayList<>();
    private final ArrayList<LinkItem> links = new ArrayList<>();
    private TileGroup poiLayer;
    private Tile background;
    private final ImageList images = new ImageList();
    private CardData mapRef;
    private boolean loaded;

    private CardSubscription(int guideId, DatabaseManager manager) {
        this.guideId = guideId;
        this.manager = manager;
        // Defaults when the app database has no row for the guide: an empty base name and no map,
        // so the guide's "map" param decides.
        String base = "";
        int map = -1;
        DatabaseHandle appDb = manager.getDatabase(0);
        if (appDb != null && appDb.exists() && appDb.open()) {
            CursorReader rs = appDb.query("SELECT base, map FROM guias WHERE id_guia = ?",
                    new String[] {String.valueOf(guideId)});
            if (rs.moveToNext()) {
                base = rs.getStringAt(0);
                map = rs.getIntAt(1);
            }
            rs.close();
            appDb.close();
        }
        // Taken as kind 7 under the guide id; close() gives it back with the same pair.
        guideDb = manager.acquire(7, guideId, manager.buildPath(7, base));
        params = guideDb.getParams();
        if (map < 0) {
            map = params.getInt("map", -1);
        }
        mapId = map;
        // A negative map id means the guide has no map: then there is no POI layer and no
        // background.
        mapDb = (map >= 0) ? manager.acquire(8, map, null) : null;
    }

    /**
     * The subscription of the guide, opened on first use; each call is balanced by one
     * release(guideId).
     */
    public static CardSubscription create(int guideId, ServerManager server) {
        synchronized (open) {
            CardSubscription subscription = open.get(guideId);
            if (subscription == null) {
                subscription = new CardSubscription(guideId, server.getDatabaseManager());
                open.put(guideId, subscription);
            }
            // Counts holders; the subscription stays open until release() has been called as often
            // as create().
            subscription.references++;
            return subscription;
        }
    }

    /**
     * One holder of the guide's subscription lets it go; the last one closes its databases.
     */
    public static void release(int guideId) {
        CardSubscription subscription;
        synchronized (open) {
            subscription = open.get(guideId);
            // An unknown id or a holder still left returns here; closing runs outside the lock.
            if (subscription == null || --subscription.references > 0) {
                return;
            }
            open.remove(guideId);
        }
        subscription.close();
    }

    /**
     * The guide's cards and icons were installed anew: a subscription of that guide opened before
     * no longer matches its data, so it is dropped and the next one reads the new data.
     */
    public static void applyCard(DatabaseHandle guideDb, int guideId, DatabaseManager manager) {
        // Only dropped from the open ones, not closed: holders keep the old subscription, and the
        // next create() reads the new data.
        synchronized (open) {
            open.remove(guideId);
        }
    }

    private void close() {
        // Listeners are cleared first, so a delivery posted before closing reaches no one.
        synchronized (listeners) {
            listeners.clear();
            notified.clear();
        }
        manager.release(7, guideId);
        if (mapDb != null) {
            manager.release(8, mapId);
        }
    }

    public int getKey() {
        return guideId;
    }

    // ---------------------------------------------------------------- listeners and loading

    public void addListener(CardSubscriptionListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(CardSubscriptionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            notified.remove(listener);
        }
    }

    /**
     * Nothing to do before the listeners are added: the content is read by load().
     */
    public void prepare() {
    }

    /**
     * Reads the guide's content in the background (once) and tells it to every listener that has
     * not heard it yet, on the main thread.
     */
    public void load() {
        // Safe to call again: content is read only once, and each call tells only listeners not
        // yet told, so a listener added later hears on the next load().
        loader.execute(() -> {
            readContent();
            mainHandler.post(this::deliver);
        });
    }

    private void deliver() {
        // Listeners are copied under the lock and called outside it, so a callback may add or
        // remove listeners.
        ArrayList<CardSubscriptionListener> pending = new ArrayList<>();
        synchronized (listeners) {
            for (CardSubscriptionListener listener : listeners) {
                if (!notified.contains(listener)) {
                    notified.add(listener);
                    pending.add(listener);
                }
            }
        }
        // Every listener gets the callbacks in this fixed order; the overlay is always null.
        for (CardSubscriptionListener listener : pending) {
            listener.onInitLoaded(this, params);
            listener.onMapRefLoaded(this, mapRef);
            listener.onLinksLoaded(this);
            listener.onMapLoaded(this, poiLayer);
            listener.onOverlayLoaded(this, null);
            listener.onBackgroundLoaded(this, background);
            listener.onImagesLoaded(this, images);
        }
    }

    /**
     * Same lock as findPoi, filterPois and setAllPoisHidden, so they wait while the POIs are read.
     */
    private synchronized void readContent() {
        if (loaded) {
            return;
        }
        String mapRefCard = params.getString("mapRef");
        // An empty mapRef param counts as none.
        mapRef = (mapRefCard != null && mapRefCard.length() > 0) ? new CardData(mapRefCard) : null;
        if (guideDb.exists() && guideDb.open()) {
            try {
                readPois();
                readLinks();
            } finally {
                guideDb.close();
            }
        }
        if (mapDb != null && mapDb.exists() && mapDb.open()) {
            try {
                readBackground();
            } finally {
                mapDb.close();
            }
        }
        // Set only after every read, so a second load() skips the reads.
        loaded = true;
        status.setReady(true);
    }

    private void readPois() {
        if (!guideDb.hasTable("pois")) {
            return;
        }
        // LEFT JOIN keeps POIs without a card; their card columns (5, 7, 8) come back empty.
        CursorReader rs = guideDb.query("SELECT pois.id_poi, pois.name, pois.tipo, pois.x, pois.y, fichas.name, pois.icono"
                + ", fichas.tipo, fichas.audio, pois.zoom"
                + " FROM pois LEFT JOIN fichas ON fichas.id_ficha = pois.id_ficha ORDER BY pois.id_poi");
        PoiCollection collection = new PoiCollection(rs.getCount());
        HashMap<String, Poi> byId = new HashMap<>();
        HashMap<String, BitmapDrawable[]> icons = new HashMap<>();
        while (rs.moveToNext()) {
            // Columns: 0 id, 1 name, 5 card name, 2 type, 3 and 4 the pixel position at zMax.
            Poi poi = new Poi(rs.getStringAt(0), rs.getStringAt(1), rs.getStringAt(5), rs.getIntAt(2),
                    toMapPoint(rs.getDoubleAt(3), rs.getDoubleAt(4)));
            poi.setIcons(readIcons(rs.getStringAt(6), icons));
            // The card's layout type and sound, and the zoom the map shows the POI at.
            poi.setCardType(rs.getIntAt(7));
            poi.setAudio(CardInfo.saveAudio(guideDb.getFile().getParentFile(), guideId, rs.getStringAt(5), rs.getBlob(8)), null);
            poi.setZoom(rs.getDoubleAt(9));
            byId.put(poi.getId(), poi);
            // The label is shown from the guide's lowest zoom up to zoom 28.
            IntervalPoi label = new IntervalPoi(poi.getPosition(), (float) getMinZoom(), 28f);
            // The tap area of the label; the layer draws the POI's icon (getIcon(0)) in it.
            label.setSize(POI_TAP_SIZE, POI_TAP_SIZE);
            label.setData(poi);
            poi.setMapItem(label);
            collection.addPoi(label);
            pois.add(poi);
        }
        rs.close();
        // The combo values (combo prefix + option id) and list flags of each POI.
        if (guideDb.hasTable("poi_filters")) {
            rs = guideDb.query("SELECT id_poi, value FROM poi_filters");
            while (rs.moveToNext()) {
                // Filter rows whose POI id is not in the pois table are skipped.
                Poi poi = byId.get(rs.getStringAt(0));
                if (poi != null) {
                    poi.addFilterValue(rs.getStringAt(1));
                }
            }
            rs.close();
        }
        // POI layer only built for a guide with a map.
        if (mapDb != null) {
            poiLayer = new TileGroup(collection);
        }
    }

    /**
     * The POI icon of this name (table iconos), read once per name: the guide has one icon per
     * POI, shown for every variant the screens ask for (0 the map pin, 6 and 7 the AR marker and
     * its selected form). Null when the POI has none.
     */
    private BitmapDrawable[] readIcons(String name, HashMap<String, BitmapDrawable[]> read) {
        if (name == null || name.length() == 0) {
            return null;
        }
        // containsKey rather than a null check, so a name without an icon is cached as null and
        // not queried again.
        if (!read.containsKey(name)) {
            CursorReader rs = guideDb.query("SELECT image FROM iconos WHERE name = ?", new String[] {name});
            byte[] data = rs.moveToNext() ? rs.getBlob(0) : null;
            rs.close();
            Bitmap image = (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            BitmapDrawable[] variants = null;
            if (image != null) {
                variants = new BitmapDrawable[8];
                // All eight slots share one drawable, and every POI with this icon name shares
                // that array.
                Arrays.fill(variants, new BitmapDrawable(Resources.getSystem(), image));
            }
            read.put(name, variants);
        }
        return read.get(name);
    }

    private void readLinks() {
        if (!guideDb.hasTable("links")) {
            return;
        }
        CursorReader rs = guideDb.query("SELECT links.titulo, links.name, fichas.tipo FROM links"
                + " LEFT JOIN fichas ON fichas.name = links.name ORDER BY links.orden");
        while (rs.moveToNext()) {
            links.add(new LinkItem(rs.getStringAt(0), rs.getStringAt(1),
                    rs.isEmptyAt(2) ? -1 : rs.getIntAt(2)));
        }
        rs.close();
    }

    /**
     * The map's tile at the coarsest zoom that holds the home position, drawn under the tile
     * layers.
     */
    private void readBackground() {
        // The tile address is taken at zMin: x is shifted by half the world so columns start at
        // the left edge, and y is flipped so rows grow downward.
        int zoom = (int) getMinZoom();
        GeoPoint2 home = getHomeCenter();
        TileCoord address = new TileCoord(
                (int) Math.floor((home.x + HALF_WORLD) * quadtree.Constants.tileScale[zoom]),
                (int) Math.floor((HALF_WORLD - home.y) * quadtree.Constants.tileScale[zoom]), zoom);
        CursorReader rs = mapDb.query("SELECT image FROM tiles WHERE tileKey = ?",
                new String[] {String.valueOf(address.toKey())});
        if (rs.moveToNext()) {
            byte[] data = rs.getBlob(0);
            Bitmap image = (data != null) ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
            if (image != null) {
                background = new Tile(address, image);
            }
        }
        rs.close();
    }

    /**
     * Half the width of the world in the map's units.
     */
    private static final double HALF_WORLD = 2.0037508342789244E07;

    private GeoPoint2 toMapPoint(double px, double py) {
        // Pixels over 256 give tile units at zMax; for example x 1280 becomes tile column 5.0.
        return GeoPoint2.fromTile(px / TILE_SIZE, py / TILE_SIZE, (int) getMaxZoom());
    }

    // ---------------------------------------------------------------- content

    public StatusResult getStatus() {
        return status;
    }

    /**
     * The guide database, where cards are found by name (table fichas).
     */
    public DatabaseHandle getCards() {
        return guideDb;
    }

    /** The marker images of the guide's panoramas, handed to the AR view. */
    public ImageList getImages() {
        return images;
    }

    public int getDisplayMode() {
        return params.getInt("tipo", 0);
    }

    public boolean hasFlag(int flag) {
        return (params.getInt("flags", 0) & flag) != 0;
    }

    public QueryParams getCombos() {
        return params;
    }

    /**
     * The combo of the given id (table combos: id, prefix; its options in combo_options: id_combo,
     * id_option, label, orden), null when the guide has none. A POI of an option carries the value
     * prefix + option id (table poi_filters).
     */
    public ComboSource getComboSource(String id) {
        ComboSource source = null;
        // Opens and closes the guide database itself; the finally also closes it on the early
        // returns. Null when the database cannot be opened.
        if (guideDb.exists() && guideDb.open()) {
            try {
                if (!guideDb.hasTable("combos")) {
                    return null;
                }
                CursorReader rs = guideDb.query("SELECT prefix FROM combos WHERE id = ?", new String[] {id});
                String prefix = rs.moveToNext() ? rs.getStringAt(0) : null;
                rs.close();
                if (prefix == null) {
                    return null;
                }
                List<ComboOption> options = new ArrayList<>();
                rs = guideDb.query("SELECT id_option, label FROM combo_options WHERE id_combo = ? ORDER BY orden",
                        new String[] {id});
                while (rs.moveToNext()) {
                    options.add(new ComboOption(rs.getLongAt(0), rs.getStringAt(1)));
                }
                rs.close();
                source = new ComboSource(prefix, options);
            } finally {
                guideDb.close();
            }
        }
        return source;
    }

    public Poi findPoi(String id) {
        // Waits for a running readContent(); before loading, no POI is found.
        synchronized (this) {
            for (Poi poi : pois) {
                if (poi.getId().equals(id)) {
                    return poi;
                }
            }
        }
        return null;
    }

    /**
     * The POIs the filter accepts, in the guide's order; all of them with a null filter.
     */
    public List<Poi> filterPois(Poi.PoiFilter filter) {
        List<Poi> result = new ArrayList<>();
        synchronized (this) {
            for (Poi poi : pois) {
                if (filter == null || filter.accept(poi)) {
                    result.add(poi);
                }
            }
        }
        return result;
    }

    public void setAllPoisHidden(boolean hidden) {
        synchronized (this) {
            for (Poi poi : pois) {
                if (poi.getMapItem() != null) {
                    poi.getMapItem().setHidden(hidden);
                }
            }
        }
    }

    public void resetPoiVisibility() {
        setAllPoisHidden(false);
    }

    public boolean hasLinks() {
        return !links.isEmpty();
    }

    public List<LinkItem> getLinks() {
        return links;
    }

    public CardData getMapRefInfo() {
        return mapRef;
    }

    // ---------------------------------------------------------------- map

    public double getMinZoom() {
        return params.getDouble("zMin", 0);
    }

    public double getMaxZoom() {
        return params.getDouble("zMax", 0);
    }

    public GeoPoint2 getHomeCenter() {
        return toMapPoint(params.getDouble("xOrig", 0), params.getDouble("yOrig", 0));
    }

    public double getHomeZoom() {
        // Without zOrig the home zoom is the lowest zoom.
        return params.getDouble("zOrig", getMinZoom());
    }

    /**
     * The guide's area (param area, &lt;area x y w h/&gt; in pixels), null when it has none.
     */
    public DoubleRect getClipBounds() {
        double[] area = getArea();
        if (area == null) {
            return null;
        }
        GeoPoint2 topLeft = toMapPoint(area[0], area[1]);
        GeoPoint2 bottomRight = toMapPoint(area[0] + area[2], area[1] + area[3]);
        DoubleRect bounds = new DoubleRect();
        // The y arguments are swapped against the pixel corners: pixel y grows downward while map
        // y grows upward, as the row formula in readBackground implies.
        bounds.set(topLeft.x, bottomRight.y, bottomRight.x, topLeft.y);
        return bounds;
    }

    private double[] getArea() {
        String xml = params.getString("area");
        if (xml == null) {
            return null;
        }
        // Only the first area tag counts. Every attribute must be double-quoted, and a missing one
        // gives null. Example: x="512" y="256" w="1024" h="768" gives {512, 256, 1024, 768}.
        Matcher tag = Pattern.compile("<area\\s([^>]*)>").matcher(xml);
        if (!tag.find()) {
            return null;
        }
        double[] area = new double[4];
        String[] names = {"x", "y", "w", "h"};
        for (int i = 0; i < names.length; i++) {
            // The \b keeps an attribute whose name only ends in the letter from matching.
            Matcher value = Pattern.compile("\\b" + names[i] + "\\s*=\\s*\"([^\"]*)\"").matcher(tag.group(1));
            if (!value.find()) {
                return null;
            }
            // A value that is not a number throws NumberFormatException.
            area[i] = Double.parseDouble(value.group(1));
        }
        return area;
    }

    /**
     * The map database the tile layer reads (table tiles), null for a guide without a map.
     */
    public DatabaseHandle getTileSourceInfo() {
        return mapDb;
    }

    /**
     * The tile layers of the map: one over the guide's zoom range, covering its area.
     */
    public ArrayList<TileSource> getLayerInfo() {
        ArrayList<TileSource> layers = new ArrayList<>();
        int maxZoom = (int) getMaxZoom();
        double[] area = getArea();
        // The last tile is inclusive. Without an area the whole grid at zMax is covered, for
        // example 0..7 at zoom 3. With x 300 and w 600, the columns are floor(300/256) = 1 to
        // ceil(900/256) - 1 = 3.
        TileBounds coverage = (area == null)
                ? new TileBounds(0, 0, (1 << maxZoom) - 1, (1 << maxZoom) - 1, maxZoom)
                : new TileBounds((int) Math.floor(area[0] / TILE_SIZE), (int) Math.floor(area[1] / TILE_SIZE),
                        (int) Math.ceil((area[0] + area[2]) / TILE_SIZE) - 1,
                        (int) Math.ceil((area[1] + area[3]) / TILE_SIZE) - 1, maxZoom);
        layers.add(new TileSource(0, (int) getMinZoom(), maxZoom, coverage));
        return layers;
    }
}
