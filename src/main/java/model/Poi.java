package model;

import items.MapItem;
import quadtree.GeoPoint2;

/**
 * A point of interest of a guide map (table pois of the guide database), as its content
 * subscription loads it: id, title, position, the card it opens and its label on the map.
 */
public class Poi {
    private final String id;
    private final String title;
    private final String cardName;
    private final int type;
    private final GeoPoint2 position;
    private MapItem mapItem;

    public Poi(String id, String title, String cardName, int type, GeoPoint2 position) {
        this.id = id;
        this.title = title;
        this.cardName = cardName;
        this.type = type;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public GeoPoint2 getPosition() {
        return position;
    }

    public boolean hasCard() {
        return cardName != null && cardName.length() > 0;
    }

    public String getCardName() {
        return cardName;
    }

    public MapItem getMapItem() {
        return mapItem;
    }

    public void setMapItem(MapItem mapItem) {
        this.mapItem = mapItem;
    }

    /**
     * Chooses POIs for a list or a layer.
     */
    public interface PoiFilter {
        boolean accept(Poi poi);
    }
}
