/*
 * Gives card fragments one set of calls into whichever activity hosts them, so fragment code never
 * casts to a concrete activity class.
 */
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
 * modes.
 */
public interface CardListener {

    boolean openLocationSettings(int requestCode);

    boolean pushFragment(BaseCardFragment fragment, String tag, int animIn, int animOut);

    /**
     * Takes only the destination point; openDirections below also takes an explicit start point.
     */
    void openDirectionsTo(double latitude, double longitude, String destination);

    boolean openCard(String cardId, int cardType, int guideId, int packageId, int programId, String server,
                     String label, String route, String dialTarget);

    void openDirections(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude,
                        String destination);

    void setLocationMode(int mode, boolean appWide);

    void openGallery(CardImage[] images, DatabaseHandle source, int selected);

    /**
     * Its return type is nested in MainActivity, so an implementing host depends on that class.
     */
    MainActivity.NavigationEntry findEntryByTag(String tag);

    void releasePlayback(boolean enter);

    void setHelpIndex(int index);

    BaseCardFragment findFragmentByTag(String tag);

    boolean openUrl(String url);

    boolean hasMultipleEntries();

    /**
     * The CardSubscription returned here is the type releaseContentItem takes, so a caller hands
     * it back there when it no longer needs the content.
     */
    CardSubscription loadContent(int guideId, ServerManager server);

    void releaseContentItem(CardSubscription subscription);

    void goBack();

    boolean openAction(DeepLink action, DeepLinkTarget target, boolean reset);

    void openGuide(Download guide, int packageId, int programId, String server, String label);

    void setAudioEnabled(boolean enabled, boolean appWide);
}
