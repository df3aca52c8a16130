/*
 * Shows one guide card. When the view is created, the playback session's entry and its provider
 * reference choose the layout, and bindCard fills the banner, description, category, icon and
 * content view from a CardInfo built for that entry. All action buttons share one click listener
 * keyed by an integer tag, so panorama, route, video and font-size taps follow one dispatch path.
 * When the card has a geo point and the entry's location mode is positive, a DistanceTracker feeds
 * the distance label and the device position that routing reads under a lock. Start and stop pause
 * the logo animation, gallery and tracker, hiding and showing save and resume audio, and
 * destroying the view releases the tracker and the content subscription.
 */
package com.meldetec.rutando.jg.JGView_05;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.MainActivity;
import app.deeplink.DeepLink;
import app.network.ConnectionManager;
import app.text.TextManager;
import app.text.ViewUtils;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.gallery.CardImage;

import location.DistanceListener;
import location.DistanceTracker;

import app.ui.BaseCardFragment;

import content.ContentDescriptor;

import quadtree.GeoPoint;

import settings.Preferences;

import app.download.CardSubscription;
import app.download.Download;

import cards.CardInfo;
import cards.CardItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Card screen that binds a navigation entry to its views, tracks distance when the entry has geo
 * data, and turns button taps into panorama, route, video or font-size actions.
 */
public class CardFragment extends BaseCardFragment {

    /**
     * Content handle from listener.loadContent, held until onDestroyView hands it back through
     * releaseContentItem.
     */
    private CardSubscription subscription;
    private MainActivity.NavigationEntry cardDescriptor;
    private int guideId;
    private CardInfo cardData;
    /**
     * Last reported device position, or null when the tracker has no fix. The tracker callbacks
     * write it, so every access is guarded by this fragment's monitor.
     */
    private GeoPoint deviceLocation;
    private GeoPoint cardLocation;
    private ContentView contentView;
    /**
     * Font-size buttons found in bindCard; each carries its percentage under the
     * fontSizePercentage key.
     */
    private ArrayList<ImageButton> sizeButtons;
    private TextView distanceLabel;
    private TextView geoLabel;
    private DistanceTracker distanceTracker;
    private String distanceFormat;
    private ContentDescriptor contentDescriptor;
    /**
     * Built lazily by getImages from cardData and reset to null on each bindCard, so a rebind
     * never reuses the previous card's images.
     */
    private CardImage[] images;
    private ImageView logoView;

    // Dispatches on the action code stored in the button's tag.
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v != null) {
                switch ((Integer)v.getTag())
                {
                    case 0:
                        openPanorama();
                        break;
                    case 1:
                        navigateToRoute();
                        break;
                    case 2:
                        openVideo();
                        break;
                    case 3:
                        // The percentage comes from the keyed tag because the plain tag already
                        // holds the action code.
                        setFontSize((Integer)v.getTag(R.id.fontSizePercentage));
                        break;
                }
            }
        }
    };

    /**
     * Tag is the action code read by buttonClickListener: 0 panorama, 1 route, 2 video, 3 font
     * size.
     */
    private void setupButton(View view, int visibility, int tag)
    {
        if(view != null)
        {
            view.setVisibility(visibility);
            view.setTag(tag);
            view.setOnClickListener(buttonClickListener);
        }
    }

    private CardImage[] getImages() {
        // Built once per binding; selectImage relies on this call having filled the field before
        // it indexes images.
        if(images == null) {
            images = toImages(cardData.getImages());
        }

        return images;
    }

    /**
     * The array has one slot per item, in list order, holding whatever each item's getImage
     * returns; an empty list gives an empty array.
     */
    private CardImage[] toImages(ArrayList<CardItem> items) {

        int count = items.size();
        CardImage[] result = new CardImage[count];

        for(int i = 0; i < count; ++i) {
            result[i] = items.get(i).getImage();
        }

        return result;
    }


    public static CardFragment newInstance() {

        return new CardFragment();
    }

    /**
     * Only size buttons reach this, and they are wired only when contentView was found, so
     * contentView and sizeButtons are set here. Selection uses exact equality: with buttons of 80,
     * 100 and 120 and a percentage of 100, only the middle one is selected.
     */
    private void setFontSize(int percentage)
    {
        contentView.setFontSizePercentage(percentage);
        for (final ImageButton button : sizeButtons) {
            final int value = (int) button.getTag(R.id.fontSizePercentage);
            button.setSelected(value == percentage);
        }
    }

    private void openPanorama() {

        // The event is logged after launch regardless of what playMedia returned.
        launch(cardData.getKey(), 1);
        final ConnectionManager connection = ConnectionManager.getInstance();
        connection.logEvent(58, cardData.getKey());
    }

    /**
     * Does nothing without a destination. deviceLocation is written from the tracker callbacks,
     * so it is read under the same lock; when it is null the route starts from the current
     * position instead.
     */
    private void navigateToRoute() {
        if(listener != null) {
            if (cardLocation != null) {
                synchronized (this) {
                    if (deviceLocation != null) {
                        listener.openDirections(deviceLocation.latitude, deviceLocation.longitude, cardLocation.latitude, cardLocation.longitude, cardData.getDescription());
                    } else {
                        listener.openDirectionsTo(cardLocation.latitude, cardLocation.longitude, cardData.getDescription());
                    }
                }
            }
        }
    }

    private void openVideo() {
        // Only the first video is used. The video button is visible only when getVideoCount() is
        // above zero, so the list is non-empty on that path.
        final DeepLink deepLink = new DeepLink(cardData.getVideos().get(0).getUrl());
        handleAction(deepLink, false);
    }

    private void setupDistanceTracker() {

        distanceTracker.setSmoothing(0.5f);
        distanceTracker.addListener(new DistanceListener() {
            @Override
            public void onLocationChanged(DistanceTracker tracker, GeoPoint position, float altitude) {
                // The label shows the distance from the card's own point to the reported
                // position.
                final String distanceText = TextManager.getInstance().formatDistanceUnit((float)cardLocation.distanceTo(position));
                ViewUtils.setTextSafe(distanceLabel, String.format(distanceFormat, distanceText));
                synchronized (CardFragment.this) {
                    deviceLocation = position;
                }
            }

            @Override
            public void onStatusChanged(DistanceTracker tracker, boolean active, boolean hasLocation) {
                // With a fix, the distance label replaces the card's static geo text; without one,
                // the geo text comes back.
                ViewUtils.setVisibilityValue(geoLabel, hasLocation ? View.GONE : View.VISIBLE);
                ViewUtils.setVisibilityValue(distanceLabel, hasLocation ? View.VISIBLE : View.GONE);
                synchronized (CardFragment.this) {
                    // Losing the fix clears the stored position, so navigateToRoute falls back to
                    // openDirectionsTo instead of routing from a stale point.
                    if (!hasLocation) {
                        deviceLocation = null;
                    }
                }
            }

        }, DistanceTracker.POSITION);

    }

    /**
     * The label's current text serves as the template: tokens are replaced from args, and the
     * result is written back into the label and returned. A missing label gives null, which the
     * caller stores into the entry as it is.
     */
    private String fillText(TextView control, List<String> args) {

        final String result;

        if (control != null) {
            final String text = control.getText().toString();
            result = TextManager.replaceTokens(text, args);
            control.setText(result);
        } else {
            result = null;
        }
        return result;
    }

    protected View bindCard(View view, final MainActivity.NavigationEntry descriptor) {

        setHelpIndex(3);
        cardDescriptor = descriptor;
        // Cleared so that getImages rebuilds from the cardData created below.
        images = null;

        if(view != null && descriptor != null) {



            // contentDescriptor must already be set, as onCreateView does before calling this. The
            // card_icons string is split on a literal pipe (escaped because the separator is a
            // regex) into the logo animation frames, whose duration defaults to 10000.
            final ArrayList<String> frames = TextManager.parseStringList(TextManager.getInstance().getString(contentDescriptor.getString("card_icons")), "\\|");

            logoView = view.findViewById(R.id.logo);
            ViewUtils.setImageDrawableSafe(logoView, ViewUtils.createFrameAnimation(getContext(), frames, Preferences.getInstance().getInt("logoDuration", 10000)));

            guideId = descriptor.getGuideId();
            // Created here and released only in onDestroyView; its display mode also feeds the
            // CardInfo below.
            subscription = listener.loadContent(guideId, cardDescriptor.getServerData());
            // Default titles apply only when the preference (true if absent) is on and the entry
            // has a route. Otherwise the layout's title texts are treated as templates.
            if(Preferences.getInstance().getBoolean("card_use_default_titles",true) && descriptor.hasRoute()) {
                final TextView bannerTitle = view.findViewById(R.id.bannerTitle);
                ViewUtils.setTextSafe(bannerTitle, descriptor.getRoute());
                final TextView bannerSubTitle = view.findViewById(R.id.bannerSubTitle);
                ViewUtils.setTextSafe(bannerSubTitle, descriptor.getDialTarget());
            } else {
                final Download guide = descriptor.getGuide();
                // The list holds alternating name and value entries, so guide and guidePackage are
                // appended as a key followed by its value after what buildArgs produced.
                List<String> args = TextManager.buildArgs("guide", guide.getTitle(), 2, new ArrayList<>());
                args.add("guide"); args.add(guide.getTitle());
                args.add("guidePackage"); args.add(guide.getPackageName());
                final TextView bannerTitle = view.findViewById(R.id.bannerTitle);
                String title = fillText(bannerTitle, args);
                // The filled titles are written back into the entry, so launch later passes the
                // same route and dial target that the banner shows.
                descriptor.setRoute(title);
                final TextView bannerSubTitle = view.findViewById(R.id.bannerSubTitle);
                String subTitle = fillText(bannerSubTitle, args);
                descriptor.setDialTarget(subTitle);
                // The guide is only needed for the titles and is closed once they are filled.
                guide.close();
            }

            cardData = new CardInfo(getContext(), descriptor.getGuideId(), descriptor.getServerMeta(), descriptor.getSource(), subscription.getDisplayMode());

            final TextView descripTitle = view.findViewById(R.id.descripTitle);
            if (descripTitle != null) {
                descripTitle.setText(cardData.getDescription());
                descripTitle.setSelected(true);
            }


            final TextView categoryTitle = view.findViewById(R.id.categoryTitle);
            if (categoryTitle != null) {
                categoryTitle.setText(cardData.getCategory());
                categoryTitle.setSelected(true);
            }

            if(cardData.hasGeo()) {

                cardLocation = cardData.getGeoPoint();
                distanceLabel = view.findViewById(R.id.distanceLabel);
                geoLabel = view.findViewById(R.id.geoLabel);
                ViewUtils.setTextSafe(geoLabel, cardData.getGeoText());

                // Tracking starts only when the entry's location mode is positive and the card
                // resolved to a point. Otherwise the label keeps the static geo text and no
                // tracker exists, and every later tracker call checks for that.
                if (descriptor.getLocationMode() > 0 && cardLocation != null)
                {
                    TextManager textManager = TextManager.getInstance();
                    // Falls back to a bare %s, so the label then shows only the formatted
                    // distance.
                    distanceFormat = textManager.getStringByIdOr(R.string.view_05_card_gps_distance, "%s");
                    distanceTracker = new DistanceTracker(getContext());
                    setupDistanceTracker();
                }
            }

            final ImageView imgIcon = view.findViewById(R.id.imgIcon);
            if(imgIcon != null) {
                imgIcon.setImageDrawable(cardData.getIcon());
            }

            contentView = view.findViewById(R.id.contentView);
            if(contentView != null) {

                sizeButtons = new ArrayList<>();
                // Buttons are looked up as btnSize_0, btnSize_1 and so on, and the search stops at
                // the first missing index, so the numbers must run from 0 without gaps.
                int buttonId = 0;
                ImageButton button = ViewUtils.findViewByName(view, "btnSize_" + buttonId);
                while (button != null) {
                    // The layout's tag is parsed as the percentage and moved to the keyed tag
                    // before setupButton overwrites the plain tag with action code 3. A
                    // non-numeric tag makes parseInt throw.
                    button.setTag(R.id.fontSizePercentage, Integer.parseInt(button.getTag().toString()));
                    button.setSelected((Integer)button.getTag(R.id.fontSizePercentage) == contentView.getFontSizePercentage());
                    sizeButtons.add(button);
                    setupButton(button,View.VISIBLE, 3);
                    button = ViewUtils.findViewByName(view, "btnSize_" + ++buttonId);
                }
                contentView.setParentFragment(this);
                contentView.bindData(cardData, descriptor.isAudioOn(), contentDescriptor);
            }

            // Panorama shows only for a panorama card when the listener lacks multiple entries.
            // The route button needs only geo data, and navigateToRoute still does nothing if no
            // card point was resolved.
            setupButton(view.findViewById(R.id.panoBtnView), ((cardData.isPanorama()) && !listener.hasMultipleEntries()) ? View.VISIBLE : View.GONE, 0);
            setupButton(view.findViewById(R.id.videoBtnView), (cardData.getVideoCount() > 0) ? View.VISIBLE : View.GONE, 2);
            setupButton(view.findViewById(R.id.routeToBtnView), (cardData.hasGeo()) ? View.VISIBLE : View.GONE, 1);
        }

        return view;
    }

    public void markStopped()
    {
        // Read by onHidden: the content view's audio is saved from its start.
        stopped = true;
    }

    public void launch(String mediaPath, int mediaType)
    {
        if (cardDescriptor != null)
        {
            // Route and dial target are the values bindCard put in the banner. Nothing is played
            // before a card is bound.
            stopped = super.playMedia(mediaPath, mediaType, cardDescriptor, cardDescriptor.getRoute(), cardDescriptor.getDialTarget(), false);
        }
    }

    public void openImages(ArrayList<CardItem> items) {

        if(listener != null) {
            // Builds a separate array from the given items and leaves the cached card images
            // untouched. The gallery opens at index 0, with no database when no card is bound.
            final CardImage[] images = toImages(items);
            listener.openGallery(images, (cardData != null) ? cardData.getGuideDb() : null, 0);

            // Only the first item's image id is logged, and only when there is one.
            if(items.size() > 0) {
                final ConnectionManager connection = ConnectionManager.getInstance();
                connection.logEvent(77, String.valueOf(items.get(0).getImageId()));
            }
        }
    }

    public  void selectImage(int position) {

        if(listener != null && cardData != null) {
            // getImages fills the images field that the log line below indexes.
            listener.openGallery(getImages(), cardData.getGuideDb(), position);
            final ConnectionManager connection = ConnectionManager.getInstance();
            // position is used directly as an index, so it must lie within the card's image list or
            // this throws.
            final String data = ((images[position] != null)) ? String.valueOf(images[position].getImageId()) : "null";
            connection.logEvent(69, data);
        }
    }

    @Override
    protected String getScreenName() {
        return "CardFragment";
    }

    @Override
    protected void onShown() {
        super.onShown();
        if(contentView != null) {
            // resumeAudio re-prepares the player that releaseAndSaveAudio saved when the card was
            // hidden.
            contentView.resumeAudio();
        }
    }

    @Override
    protected void onHidden() {
        super.onHidden();
        if(contentView != null) {
            contentView.releaseAndSaveAudio(stopped);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final int layoutId;

        final MainActivity.NavigationEntry descriptor = getPlaybackSession();
        // Stored before bindCard runs, because bindCard reads it for the logo frames and the
        // content view.
        contentDescriptor = descriptor.getProviderRef();
        // The provider maps the layout from getCardLayout to the layout id that is actually
        // inflated.
        layoutId = contentDescriptor.inflate(getContext(), getCardLayout());
        final View view = inflater.inflate(layoutId, container, false);

        return bindCard(view, descriptor);
    }

    /** The layout handed to the provider; the horizontal card has its own. */
    protected int getCardLayout() {
        return R.layout.fragment_jgview_05_card;
    }

    @Override
    public void onDestroyView() {

        contentDescriptor = null;

        if (distanceTracker != null) {
            distanceTracker.release();
        }

        if (contentView != null) {
            contentView.clearGallery();
        }


        cardData = null;

        // The subscription is handed back once and then nulled, so a second teardown does not
        // release it again.
        if(subscription != null) {
            listener.releaseContentItem(subscription);
            subscription = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // The logo animation, gallery and tracker run only between onStart and onStop, and onStop
        // undoes each of them.
        ViewUtils.startFrameAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);
        if(contentView != null) {
            contentView.refreshGallery();
        }

        if(distanceTracker != null) {
            distanceTracker.resume();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        ViewUtils.stopFrameAnimation(logoView);
        if(contentView != null) {
            contentView.detachGallery();
        }
        if(distanceTracker != null) {
            distanceTracker.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDetached() {
        super.onDetached();
        if(contentView != null) {
            // On detach, audio is stopped outright, unlike onHidden, which saves it for resuming.
            contentView.stopAudio();
        }
    }
}
