package app.model;

import app.download.CardSubscription;
import app.text.QueryParams;
import app.tiles.Tile;
import app.tiles.TileGroup;

import p1.ImageList;

/**
 * Load events of a CardSubscription, delivered on the main thread. Every method is a no-op by
 * default. The subscription calls the first name of each event; its default hands the event on to
 * the other names screens use for it (onUpdate/onParamsLoaded, onLoaded/onTilesLoaded).
 */
public interface CardSubscriptionListener {
    /** The guide's parameters (params table). */
    default void onInitLoaded(CardSubscription subscription, QueryParams params) {
        // A listener that overrides onInitLoaded replaces this forwarding. onUpdate and
        // onParamsLoaded then get nothing unless it calls
        // CardSubscriptionListener.super.onInitLoaded.
        onUpdate(subscription, params);
        onParamsLoaded(subscription, params);
    }

    /**
     * Gets the same params as onParamsLoaded, and is called just before it.
     */
    default void onUpdate(CardSubscription subscription, QueryParams params) {
    }

    default void onParamsLoaded(CardSubscription subscription, QueryParams params) {
    }

    /** The map-reference card, null when the guide has none. */
    default void onMapRefLoaded(CardSubscription subscription, CardData cardData) {
    }

    /** The links (see CardSubscription.hasLinks/getLinks). */
    default void onLinksLoaded(CardSubscription subscription) {
    }

    /** The POI label layer, null when the guide has no map. */
    default void onMapLoaded(CardSubscription subscription, TileGroup tileGroup) {
        // Overriding onMapLoaded replaces this forwarding in the same way. onLoaded and
        // onTilesLoaded are then skipped unless the super default is called.
        onLoaded(subscription, tileGroup);
        onTilesLoaded(subscription, tileGroup);
    }

    default void onLoaded(CardSubscription subscription, TileGroup tileGroup) {
    }

    default void onTilesLoaded(CardSubscription subscription, TileGroup tileGroup) {
    }

    /** The overlay label layer drawn under the POIs, null when the guide has none. */
    default void onOverlayLoaded(CardSubscription subscription, TileGroup tileGroup) {
    }

    /** The background image of the map, null when the map database has none. */
    default void onBackgroundLoaded(CardSubscription subscription, Tile tile) {
    }

    /** The marker images of the guide, for its panoramas' AR view. */
    default void onImagesLoaded(CardSubscription subscription, ImageList images) {
    }
}
