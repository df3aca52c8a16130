package app.gallery;

import app.deeplink.PositionedDeepLink;

/**
 * Tap on an intro link tile (BackgroundLinkView).
 */
public interface LinkListener {
    /**
     * Receives the tapped tile's deep link.
     */
    void onLinkSelected(PositionedDeepLink link);
}
