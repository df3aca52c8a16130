/*
 * Hosts a single guide card fragment in a plain activity and answers the CardListener callbacks
 * that the fragment may invoke. Almost every callback is an empty stub or returns false or null,
 * so requests such as opening URLs, cards, galleries or directions are reported as unhandled. The
 * navigation entry read from the launching intent in onCreate is the only state. findEntryByTag
 * hands that entry out, and goBack uses its guide id to release the content subscription before
 * leaving.
 */
package app.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.deeplink.DeepLink;
import app.deeplink.DeepLinkTarget;
import app.database.DatabaseHandle;
import app.network.ServerManager;

import app.gallery.CardImage;

import app.ui.BaseCardFragment;

import app.guide.GuideCardFragment;

import app.download.CardSubscription;
import app.download.Download;

public class CardActivity extends BaseActivity implements CardListener {
    /**
     * Entry parcelled into the launching intent. It is null when the intent carried none, and
     * goBack then skips the release.
     */
    private MainActivity.NavigationEntry navigation;

    @Override
    public boolean openLocationSettings(int requestCode) { return false; }

    @Override
    public boolean pushFragment(BaseCardFragment fragment, String tag, int animIn, int animOut) { return false; }

    @Override
    public void openDirectionsTo(double latitude, double longitude, String destination) { }

    @Override
    public boolean openCard(String cardId, int cardType, int guideId, int packageId, int programId, String server, String label, String route, String dialTarget) { return false; }

    @Override
    public void openDirections(double fromLatitude, double fromLongitude, double toLatitude, double toLongitude, String destination) { }

    @Override
    public void setLocationMode(int mode, boolean appWide) { }

    @Override
    public void openGallery(CardImage[] images, DatabaseHandle source, int selected) { }

    /**
     * The tag is ignored: every lookup yields the same single navigation entry, which may be null.
     */
    @Override
    public MainActivity.NavigationEntry findEntryByTag(String tag) {
        return navigation;
    }

    @Override
    public void releasePlayback(boolean enter) { }

    @Override
    public void setHelpIndex(int index) { }

    @Override
    public BaseCardFragment findFragmentByTag(String tag) {
        return null;
    }

    @Override
    public boolean openUrl(String url) { return false; }

    @Override
    public boolean hasMultipleEntries() {
        return false;
    }

    /**
     * Creates a subscription for the guide on the given server. releaseContentItem does nothing,
     * so release happens only by guide id in goBack.
     */
    @Override
    public CardSubscription loadContent(int guideId, ServerManager server) {
        return CardSubscription.create(guideId, server);
    }

    @Override
    public void releaseContentItem(CardSubscription subscription) { }

    /**
     * The subscription must be released before super.onBackPressed, so that it is dropped as this
     * screen finishes.
     */
    @Override
    public void goBack() {
        MainActivity.NavigationEntry current = navigation;
        if (current != null) {
            CardSubscription.release(current.getGuideId());
        }
        super.onBackPressed();
    }

    @Override
    public boolean openAction(DeepLink action, DeepLinkTarget target, boolean reset) {
        return false;
    }

    @Override
    public void openGuide(Download guide, int packageId, int programId, String server, String label) { }

    @Override
    public void setAudioEnabled(boolean enabled, boolean appWide) { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skmain);

        Intent intent = getIntent();
        this.navigation = intent.getParcelableExtra("com.meldetec.rutando.JGHorizontalCardActivity.Navigation");
        // A recreated activity gets its card fragment back from the saved state.
        if (savedInstanceState != null) {
            return;
        }

        // The fragment is registered under the tag "guideCard", yet findFragmentByTag here still
        // returns null for every tag.
        GuideCardFragment fragment = GuideCardFragment.newInstance();

        getFragmentManager().beginTransaction().add(R.id.main_container, fragment, "guideCard").commit();
    }

    public void onPressBack(View view) {
        goBack();
    }

}
