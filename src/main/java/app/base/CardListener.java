package app.base;

import app.database.DatabaseHandle;
import app.deeplink.DeepLink;
import app.deeplink.DeepLinkTarget;
import app.download.CardSubscription;
import app.download.Download;
import app.gallery.CardImage;
import app.network.ServerManager;
import app.ui.BaseCardFragment;

/**
 * Contract of the Activity that hosts card fragments ({@link MainActivity}, {@link CardActivity}):
 * screen navigation, cards, links, gallery, directions, content subscriptions, audio and GPS
 * modes. The default methods are the names some fragments use for the same requests.
 */
public interface CardListener {

    boolean openLocationSettings(int requestCode);

    boolean pushFragment(BaseCardFragment fragment, String tag, int animIn, int animOut);

    void openDirectionsTo(double latitude, double longitude, String destination);

    boolean openCard(String cardId, int cardType, int guideId, int packageId, int programId, String server,
                     String label, String route, String dialTarget);

    void openDirections(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude,
                        String destination);

    void setLocationMode(int mode, boolean appWide);

    void openGallery(CardImage[] images, DatabaseHandle source, int selected);

    MainActivity.NavigationEntry findEntryByTag(String tag);

    void releasePlayback(boolean enter);

    void setHelpIndex(int index);

    BaseCardFragment findFragmentByTag(String tag);

    boolean openUrl(String url);

    boolean hasMultipleEntries();

    CardSubscription loadContent(int guideId, ServerManager server);

    void releaseContentItem(CardSubscription subscription);

    void goBack();

    boolean openAction(DeepLink action, DeepLinkTarget target, boolean reset);

    void openGuide(Download guide, int packageId, int programId, String server, String label);

    void setAudioEnabled(boolean enabled, boolean appWide);

    // ------------------------------------------------------------------------------------------ //
    //                   O T H E R   N A M E S   U S E D   B Y   C A L L E R S                    //
    // ------------------------------------------------------------------------------------------ //

    default boolean openSettings(int requestCode) {
        return openLocationSettings(requestCode);
    }

    default void notifyGpsMode(int mode, boolean appWide) {
        setLocationMode(mode, appWide);
    }

    default MainActivity.NavigationEntry getNavigationEntry(String tag) {
        return findEntryByTag(tag);
    }

    default BaseCardFragment findFragment(String tag) {
        return findFragmentByTag(tag);
    }

    default boolean isPanoramaDisabled() {
        return hasMultipleEntries();
    }

    default CardSubscription subscribe(int guideId, ServerManager server) {
        return loadContent(guideId, server);
    }

    default CardSubscription openSubscription(int guideId, ServerManager server) {
        return loadContent(guideId, server);
    }

    default void unsubscribe(CardSubscription subscription) {
        releaseContentItem(subscription);
    }

    default void closeSubscription(CardSubscription subscription) {
        releaseContentItem(subscription);
    }

    default void closeCard() {
        goBack();
    }

    default void onAudioChanged(boolean enabled, boolean appWide) {
        setAudioEnabled(enabled, appWide);
    }
}
