package app.gallery;

import app.deeplink.PositionedDeepLink;

/**
 * Tap on an intro link tile (BackgroundLinkView).
 */
public interface LinkListener {
    void onLinkSelected(PositionedDeepLink link);

    /**
     * The name the link tile calls.
     */
    default void onLinkClicked(PositionedDeepLink link) {
        onLinkSelected(link);
    }
}
