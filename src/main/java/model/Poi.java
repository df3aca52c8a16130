package model;

import android.graphics.drawable.BitmapDrawable;

import app.database.CursorReader;
import app.database.DatabaseHandle;
import app.database.DatabaseManager;
import app.text.TextManager;
import items.MapItem;
import quadtree.GeoPoint;
import quadtree.GeoPoint2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A point of interest of a guide map (table pois of the guide database), as its content
 * subscription loads it: id, title, position, the card it opens and its label on the map; the
 * lists add its distance to the device, its combo values and its filter flags.
 */
public class Poi {
    private final String id;
    private final String title;
    private final String cardName;
    private final int type;
    private final GeoPoint2 position;
    /**
     * Not final: the copy constructor shares it and setMapItem replaces it.
     */
    private MapItem mapItem;

    private String subtitle;
    private int cardType;
    private int order;
    private double zoom;
    private File audioFile;
    private File shortAudioFile;
    private BitmapDrawable[] icons;
    // Combo values (prefix + option id) and flags ("pano", "custom", "mapRef", "vive") of the POI.
    private final Set<String> filterValues = new HashSet<>();
    // Metres to the last device location; negative while unknown.
    private float distance = -1;

    /**
     * position may be null; the distance then stays unknown.
     */
    public Poi(String id, String title, String cardName, int type, GeoPoint2 position) {
        this.id = id;
        this.title = title;
        this.cardName = cardName;
        this.type = type;
        this.position = position;
    }

    /**
     * A copy of src placed at another map position (x, y).
     */
    public Poi(Poi src, double x, double y) {
        // Only the position changes; id, title and type are kept, so the copy sorts and filters
        // like src.
        this(src.id, src.title, src.cardName, src.type, new GeoPoint2(x, y));
        mapItem = src.mapItem;
        subtitle = src.subtitle;
        cardType = src.cardType;
        order = src.order;
        zoom = src.zoom;
        audioFile = src.audioFile;
        shortAudioFile = src.shortAudioFile;
        // The icons array is shared with src, not copied.
        icons = src.icons;
        // The filter values are copied, so values added later to one POI do not reach the other.
        filterValues.addAll(src.filterValues);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getType() {
        return type;
    }

    public GeoPoint2 getPosition() {
        return position;
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public boolean hasCard() {
        // An empty card name counts as no card.
        return cardName != null && cardName.length() > 0;
    }

    public String getCardName() {
        return cardName;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public MapItem getMapItem() {
        return mapItem;
    }

    public void setMapItem(MapItem mapItem) {
        this.mapItem = mapItem;
    }

    /**
     * The icon of the given variant (0 the map pin), or null when the guide has none.
     */
    public BitmapDrawable getIcon(int variant) {
        // A negative or out-of-range variant gives null rather than an exception.
        return (icons != null && variant >= 0 && variant < icons.length) ? icons[variant] : null;
    }

    public void setIcons(BitmapDrawable[] icons) {
        this.icons = icons;
    }

    public boolean hasAudio() {
        return audioFile != null;
    }

    public File getAudioFile() {
        return audioFile;
    }

    public File getShortAudioFile() {
        return shortAudioFile;
    }

    public void setAudio(File audioFile, File shortAudioFile) {
        this.audioFile = audioFile;
        this.shortAudioFile = shortAudioFile;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void addFilterValue(String value) {
        filterValues.add(value);
    }

    public boolean hasFilterValue(String value) {
        return filterValues.contains(value);
    }

    /**
     * The title without accents and case, as the lists sort and search it.
     */
    public String getSortName() {
        // A null title sorts as the empty string, before every other title.
        return title != null ? TextManager.removeAccents(title) : "";
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Sets the distance to the device at location; null makes it unknown again.
     */
    public void updateDistance(GeoPoint location) {
        // A missing location or position gives -1, the unknown value.
        distance = (location != null && position != null) ? (float) position.toGeoPoint().distanceTo(location) : -1;
    }

    /**
     * Orders POIs by their group (the POI type) in a list.
     */
    public int compareGroup(Poi other, int listType) {
        // Lower type first.
        return Integer.compare(type, other.type);
    }

    /**
     * Orders POIs by the guide's list order, then by name.
     */
    public int compareOrder(Poi other, int listType) {
        int difference = Integer.compare(order, other.order);
        // Ties in order fall back to the accent-free title.
        return difference != 0 ? difference : getSortName().compareTo(other.getSortName());
    }

    /**
     * Nearer first; POIs whose distance is unknown go after the others and compare equal.
     */
    public int compareDistance(Poi other, int listType) {
        if (distance < 0 || other.distance < 0) {
            // Boolean.compare puts false before true, so a known distance sorts first; two
            // unknowns give 0.
            return Boolean.compare(distance < 0, other.distance < 0);
        }
        return Float.compare(distance, other.distance);
    }

    /**
     * The ids of the given POIs, in order, for the navigation list.
     */
    public static List<String> toNavigationList(List<Poi> pois) {
        if (pois == null) {
            // A null list gives null, not an empty list.
            return null;
        }
        List<String> ids = new ArrayList<>(pois.size());
        for (Poi poi : pois) {
            ids.add(poi.getId());
        }
        return ids;
    }

    /**
     * Whether the guide's database has a POI with this id (a deep link's target).
     */
    public static boolean isValid(String poiId, int guideId, DatabaseManager manager) {
        String base = null;
        DatabaseHandle appDb = manager.getDatabase(0);
        // A null id, or a missing or unopenable app database, counts as invalid.
        if (poiId == null || appDb == null || !appDb.exists() || !appDb.open()) {
            return false;
        }
        // The guide's base name locates its database file.
        CursorReader rs = appDb.query("SELECT base FROM guias WHERE id_guia = ?", new String[] {String.valueOf(guideId)});
        if (rs.moveToNext()) {
            base = rs.getStringAt(0);
        }
        rs.close();
        appDb.close();
        // An unknown guide id is invalid.
        if (base == null) {
            return false;
        }
        boolean valid = false;
        // Paired with the release below, which also runs when the database is missing or will not
        // open.
        DatabaseHandle guideDb = manager.acquire(7, guideId, manager.buildPath(7, base));
        if (guideDb != null && guideDb.exists() && guideDb.open()) {
            // A guide database without a pois table has no valid POI.
            if (guideDb.hasTable("pois")) {
                rs = guideDb.query("SELECT 1 FROM pois WHERE id_poi = ?", new String[] {poiId});
                valid = rs.moveToNext();
                rs.close();
            }
            guideDb.close();
        }
        manager.release(7, guideId);
        return valid;
    }

    /**
     * Chooses POIs for a list or a layer.
     */
    public interface PoiFilter {
        boolean accept(Poi poi);
    }

    /**
     * Accepts the POIs that carry a flag; a filter built with enabled false accepts all.
     */
    private static class FlagFilter implements PoiFilter {
        private final boolean enabled;
        private final String flag;

        FlagFilter(boolean enabled, String flag) {
            this.enabled = enabled;
            this.flag = flag;
        }

        @Override
        public boolean accept(Poi poi) {
            // A disabled filter accepts every POI.
            return !enabled || poi.hasFilterValue(flag);
        }
    }

    /**
     * The POIs whose type is one of the comma separated types (the app data's "filterParams").
     */
    public static class TypeFilter implements PoiFilter {
        private final boolean enabled;
        private final Set<String> types;

        public TypeFilter(boolean enabled, String types) {
            this.enabled = enabled;
            // Spaces are removed before splitting, so "1, 2" matches types 1 and 2; an empty
            // string gives only "", which matches no type.
            this.types = new HashSet<>(Arrays.asList(types.replace(" ", "").split(",")));
        }

        @Override
        public boolean accept(Poi poi) {
            // The type is compared as decimal text, so "01" never matches type 1.
            return !enabled || types.contains(Integer.toString(poi.type));
        }
    }

    public static class PanoFilter extends FlagFilter {
        public PanoFilter(boolean enabled) {
            super(enabled, "pano");
        }
    }

    public static class CustomFilter extends FlagFilter {
        public CustomFilter(boolean enabled) {
            super(enabled, "custom");
        }
    }

    public static class MapRefFilter extends FlagFilter {
        public MapRefFilter(boolean enabled) {
            super(enabled, "mapRef");
        }
    }

    /**
     * The vive list's POIs, those flagged vive, whatever enabled says.
     */
    public static class ViveFilter extends FlagFilter {
        public ViveFilter(boolean enabled) {
            super(true, "vive");
        }
    }

    /**
     * The POIs a text list can show: those with a title.
     */
    public static class ComboFilter implements PoiFilter {
        private final boolean enabled;

        public ComboFilter(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean accept(Poi poi) {
            // When enabled, POIs with a null or empty title are dropped.
            return !enabled || (poi.title != null && poi.title.length() > 0);
        }
    }

    /**
     * The search list's choice: the same POIs as the combo list.
     */
    public static class Options extends ComboFilter {
        public Options(boolean enabled) {
            super(enabled);
        }
    }
}
