/*
 * Shows a series of panoramas in an AR view, places their POIs on it as selectable items, and
 * drives a sliding minicard, a sliding POI list and POI audio around that selection. setupView
 * resets the fragment state, restores any saved bundle and subscribes panoListener to the content
 * subscription before loading it. selectPano configures the AR view for one panorama. refreshItems
 * waits until both the tile and image callbacks have fired, then builds that panorama's items once
 * and picks an item to focus. Taps reported through arListener go through selectArItem to
 * showMinicard or hideMinicard. Audio plays either in the minicard's JGAudioPlayer or in a
 * MediaPlayer, and releaseAudio stops whichever one is set.
 */
package app.pano;

import app.text.QueryParams;
import app.text.TextManager;
import app.text.ViewUtils;

import app.network.ConnectionManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c1.ARListener;

import com.meldetec.library.extensions.ar.ARItem;
import com.meldetec.library.extensions.ar.ARTarget;
import com.meldetec.library.extensions.ar.JGARView;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;
import com.meldetec.rutando.tierraDinosaurios.R;

import quadtree.GeoPoint;
import quadtree.GeoPoint2;

import app.cache.AppConfig;

import app.ui.BaseCardFragment;
import app.ui.PoiMinicardListener;
import app.ui.PoiMinicardAdapter;

import app.tiles.TileGroup;

import p1.ImageList;

import q1.GlLoader;

import settings.Preferences;

import app.base.AppPreferences;
import app.base.MainActivity.NavigationEntry;

import app.download.CardSubscription;
import app.download.Download;
import app.model.CardSubscriptionListener;
import app.model.CardSubscriptionListenerAdapter;
import model.Poi;

import cards.CardInfo;
import y1.Pano;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment showing a set of panoramas with their POIs as AR items.
 */
public class PanoFragment extends BaseCardFragment {

    /**
     * Interpolator for animations.
     */
    final private static Interpolator INTERPOLATOR = new AccelerateDecelerateInterpolator();
    /**
     * Panorama's progress format.
     */
    private String progressFormat;
    /**
     * AR view showing the panorama and its POIs.
     */
    private JGARView arView;

    /**
     * Panoramas list.
     */
    private ArrayList<Pano> panoramas;
    /**
     * Current panorama's label.
     */
    private TextView progressText;

    /**
     * This fragment's navigation entry.
     */
    private NavigationEntry navigationEntry;

    /**
     * This fragment's guide identifier.
     */
    private int guideId;

    /**
     * This fragment's elements provider.
     */
    private CardSubscription panoData;
    /**
     * Set by onImagesLoaded and reset in setupView. refreshItems needs both this flag and
     * itemsReady before it builds any items.
     */
    private boolean panoReady;

    /**
     * Pano listener.
     */
    private CardSubscriptionListener panoListener = new CardSubscriptionListenerAdapter() {
        // autoOpen takes the subscription's "panoAutoOpen" parameter and falls back to the global
        // preference, which defaults to false. refreshItems reads it when it chooses an item to
        // focus.
        @Override
        public void onParamsLoaded(CardSubscription subscription, QueryParams params) {
            autoOpen = params.getBoolean("panoAutoOpen",
                    Preferences.getInstance().getBoolean("panoAutoOpen", false));
        }

        @Override
        public void onTilesLoaded(CardSubscription subscription, TileGroup arItems) {
            // Only records that the tiles are ready. refreshItems returns at once until images are
            // also loaded and a panorama has been selected.
            itemsReady = true;
            refreshItems();
        }

        @Override
        public void onImagesLoaded(CardSubscription subscription, ImageList images) {
            // The image list goes to the GL view only while it exists. The ready flag is set
            // either way, because refreshItems reads bitmaps from panoData.getImages() rather than
            // from this argument.
            if (arView != null) {
                arView.setImageListGL(images);
            }
            panoReady = true;
            refreshItems();
        }
    };
    /**
     * Second readiness gate for refreshItems, set by onTilesLoaded.
     */
    private boolean itemsReady;
    /**
     * The currently selected AR item.
     */
    private ARItem selectedItem;
    /**
     * Reset to false in setupView and checked before the minicard is widened for wide frames.
     */
    private boolean minicardWidthSet;
    private PoiMinicardView minicardView;
    private PoiMinicardView activeMinicard;
    private boolean listWidthSet;
    /**
     * POI id restored from a saved bundle. refreshItems looks it up among the panorama's items and
     * then clears it, so it applies only to the first refresh that gets past the guard.
     */
    private String pendingSelectedId;
    /**
     * True when setupView found a bundle to restore. It stops autoOpen from focusing the first
     * item, so a restored view keeps its restored selection.
     */
    private boolean hasSavedState;
    /**
     * Records that the minicard's navigation list needs refreshing while no minicard is active.
     * bindMinicard applies it the next time a card is bound.
     */
    private boolean needsNavList;
    /**
     * The navigation title and category format are set on the minicard only once per created view.
     * This flag tracks whether that has happened.
     */
    private boolean navTitleUnset;
    /**
     * Items list's adapter.
     */
    private ItemListAdapter listAdapter;
    /**
     * The current POI list panel.
     */
    private View listPanel;
    /**
     * Last z angle reported by the AR view. It is applied when a minicard is shown and also posted
     * to the active one on every change.
     */
    private float compassHeading;
    private View listFrame;
    /**
     * True from the start of the list's show animation until its hide animation ends. While it is
     * true, showMinicard delays its slide by 500 ms so that the list's 500 ms hide finishes first.
     */
    private boolean listPanelOpen;
    /**
     * Pixel dimensions read in setupView. A panel is widened only when its frame is wider than
     * scale × thresholdWidth, and then it is set to scale × maxWidth. For example, with scale 1,
     * threshold 600 and a frame 800 wide, the width becomes maxWidth.
     */
    private float thresholdWidth;
    private float maxWidth;
    /**
     * When true, a fresh start focuses the first sorted item with an animated move instead of an
     * immediate selection.
     */
    private boolean autoOpen;
    /**
     * Listener for AR view events.
     */
    private ARListener arListener = new ARListener() {
        @Override
        public void onPanoramaLoaded(JGARView mapView) {
            // Fades out the loading overlay that the previous/next buttons show while a new
            // panorama loads.
            hideLoading();
        }

        @Override
        public void onLocationChanged(JGARView mapView, GeoPoint2 mapLocation) {
            // The new location is kept even with no minicard, so that a card shown later can start
            // with it.
            userLocation = mapLocation.toGeoPoint();
            if (activeMinicard != null) {
                // The update is posted to the minicard's view queue. The null check is repeated
                // inside because minicardHiddenListener can clear activeMinicard before the
                // runnable runs.
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setUserLocation(userLocation, false);
                        }
                    }
                });
            }
        }

        @Override
        public void onItemsClicked(JGARView mapView, final ArrayList<ARItem> items) {
            // Only the first reported item counts. With no items, any current selection is cleared
            // and the minicard hides.
            if (items.size() > 0) {
                // A true result means a different item became selected. False means the already
                // selected item was tapped again.
                boolean selectionChanged = selectArItem(items.get(0));
                // Empty fallback used in the event log when the item carries no POI.
                String id = "";
                if (selectionChanged) {
                    Poi poi = (selectedItem != null ? (Poi) selectedItem.getData() : null);
                    // The short audio plays only for POIs without main audio. Main audio is
                    // handled by setupAudio when the minicard is shown.
                    if (audioEnabled && poi != null && !poi.hasAudio()) {
                        playAudioFile(poi.getShortAudioFile());
                    }
                    // refreshItems sets this flag before it selects an item itself and then shows
                    // the minicard through showMinicardFor. One changed selection therefore skips
                    // marking, showing the card and logging here.
                    if (skipNextSelect) {
                        skipNextSelect = false;
                    } else {
                        mapView.setItemSelected(selectedItem, true);
                        showMinicard(selectedItem);

                        hideListPanel();
                        ConnectionManager.getInstance().logEvent(41, poi != null ? poi.getId() : id);
                    }
                } else {
                    // selectedItem is the tapped item here, since selectArItem reported no change.
                    // A second tap on an interactive item opens its POI details and logs event 49.
                    if (selectedItem.isInteractive()) {
                        Poi poi = (Poi) selectedItem.getData();
                        showPoiDetails(poi);

                        ConnectionManager.getInstance().logEvent(49, poi != null ? poi.getCardName() : id);
                    }
                }

            } else {
                // Tapping empty space hides the card and stops audio. selectArItem(null) also
                // detaches the distance listener from the old item.
                if (selectedItem != null) {
                    hideMinicard();
                    releaseAudio();
                    selectArItem(null);
                }
            }
        }

        @Override
        public boolean isSelectable(JGARView mapView, ARItem item) {
            // Only items that carry data can be selected. The click handlers cast that data to
            // Poi.
            return item.getData() != null;
        }

        @Override
        public void onOrientationChanged(JGARView arView, float zAngle, float middleHeight) {
            // Stored so that showMinicardView can apply the heading to a card created later.
            compassHeading = zAngle;
            if (activeMinicard != null) {
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setCompassOrientation(compassHeading);
                        }
                    }
                });
            }
        }

        @Override
        public void onVisibleItemsChanged(JGARView mapView, ArrayList<ARItem> items) {
            // The adapter holds the items now visible. Its ids feed the minicard's navigation list
            // and onPoiAction's lookup.
            listAdapter.setItems(items);
            // Refreshes the navigation list now, or marks it pending when no minicard is active.
            updateNavList(true);
        }
    };

    /**
     * The banner's current text serves as the template: its tokens are replaced from the list and
     * written back. Nothing happens for a missing view.
     */
    private void setBannerText(TextView banner, List<String> replacements) {
        if (banner != null) {
            banner.setText(TextManager.replaceTokens(banner.getText().toString(), replacements));
        }
    }

    /**
     * Creates an instance of this fragment.
     *
     * @return The fragment's instance.
     */
    public static PanoFragment newInstance() {
        return new PanoFragment();
    }

    /**
     * Interactive items get a minicard, which is created and placed below its frame if none is
     * active, bound to the item and slid up so that its bottom meets the frame's bottom.
     * Non-interactive items hide the card. audioPlayer stays null for them, so setupAudio can only
     * fall back to MediaPlayer playback.
     */
    private void showMinicard(ARItem arItem) {
        if (arItem != null) {
            JGAudioPlayer audioPlayer = null;
            if (arItem.isInteractive()) {
                if (activeMinicard == null) {
                    showMinicardView();
                }

                if (activeMinicard != null) {
                    audioPlayer = activeMinicard.getAudioPlayer();
                    final View frame = (View) activeMinicard.getParent();

                    // Preselect POI's data
                    bindMinicard(arItem);

                    // Animate minicard to visible position
                    activeMinicard.animate().setListener(null);
                    activeMinicard.animate().cancel();
                    // Target y = frame height − card height. Both the old listener and any running
                    // animation are cleared first, so a pending hide cannot fire
                    // minicardHiddenListener and drop the card mid-show.
                    activeMinicard.animate().y(frame.getHeight() - activeMinicard.getHeight()).setStartDelay(listPanelOpen
                            ? 500L
                            : 0L).setDuration(400L).setInterpolator(INTERPOLATOR).setListener(minicardShownListener)
                            .start();
                }
            } else {
                hideMinicard();
            }

            setupAudio(audioPlayer, (Poi) arItem.getData());
        }
    }

    /**
     * POI with audio and a player: the player is shown and loaded. POI with audio, no player and
     * audio enabled: the file goes to a MediaPlayer. Otherwise the player is made invisible. A
     * null POI changes nothing.
     */
    private void setupAudio(JGAudioPlayer audioPlayer, Poi poi) {
        if (poi != null) {
            if (poi.hasAudio() && (audioPlayer != null || audioEnabled)) {
                ViewUtils.setVisibilityValue(audioPlayer, View.VISIBLE);
                playAudio(poi.getAudioFile(), audioPlayer);
            } else {
                ViewUtils.setVisibilityValue(audioPlayer, View.INVISIBLE);
            }
        }
    }

    private void bindMinicard(ARItem arItem) {
        // The audio player stays hidden until setupAudio decides whether this POI has audio.
        ViewUtils.setVisibilityValue(activeMinicard.getAudioPlayer(), View.INVISIBLE);
        activeMinicard.setPoi((Poi) arItem.getData());
        // -1 is passed when the item has no distance.
        activeMinicard.setDistance(arItem.hasDistance() ? arItem.getDistance() : -1f);

        updateNavList(needsNavList);
    }

    /**
     * If the list is not needed, or there is no active card, only the flag is recorded, and false
     * clears a pending request. Otherwise the title and category format are set on first use, then
     * the adapter's current item ids are pushed and the flag is cleared.
     */
    private void updateNavList(boolean need) {
        if (!need || activeMinicard == null) {
            needsNavList = need;
        } else {
            if (navTitleUnset) {
                TextManager tm = TextManager.getInstance();
                activeMinicard.setNavigationListTitle(tm.getString("view_05_poi_list_nav"));
                activeMinicard.setNavigationCatFormat(tm.getString("view_05_poi_list_cat"));
                navTitleUnset = false;
            }

            activeMinicard.setNavigationList(listAdapter.getItemIds());
            needsNavList = false;
        }
    }

    private void refreshItems() {
        // Returns until tiles and images are loaded, a panorama is selected (currentPano is not
        // -1) and the subscription still exists. Every readiness callback and every selectPano
        // therefore calls this method again.
        if (itemsReady && panoReady && currentPano != -1 && panoData != null) {
            Pano pano = panoramas.get(currentPano);
            // Items are built only once per panorama. Later calls reuse pano.getItems() and only
            // redo the focus and visibility steps.
            if (!pano.isLoaded()) {
                ArrayList<ARItem> arItems;
                ImageList images = panoData.getImages();
                // Type 1 takes POIs from filterPois(null), keeping each one for which
                // pano.containsPoi returns false. Other types follow the panorama's own id list in
                // order and skip ids that findPoi cannot resolve.
                if (pano.getType() == 1) {
                    //Panorama type ALL
                    arItems = new ArrayList<ARItem>();

                    for (Poi poi : panoData.filterPois(null)) {
                        if (!pano.containsPoi(poi.getId())) {
                            ARTarget target = pano.getLocation(poi.getId());

                            // Icons 6 and 7 are taken from the image list. resolveLocation may
                            // replace the POI with a copy placed at the panorama's target.
                            arItems.add(new ARItem(poi.getTitle(), poi.getSubtitle(), images.getBitmap(poi.getIcon(6)), images.getBitmap(poi.getIcon(7)), target,
                                    resolveLocation(poi, target)));
                        }
                    }
                } else {
                    // Panorama
                    List<String> idList = pano.getIdList();
                    arItems = new ArrayList<ARItem>(idList.size());
                    for (String poiId : idList) {
                        Poi poi = panoData.findPoi(poiId);
                        if (poi != null) {
                            ARTarget target = pano.getLocation(poi.getId());

                            arItems.add(new ARItem(poi.getTitle(), poi.getSubtitle(), images.getBitmap(poi.getIcon(6)), images.getBitmap(poi.getIcon(7)), target,
                                    resolveLocation(poi, target)));
                        }
                    }
                }

                // Sorted by order, with ties broken by the items' own compareTo. See compareItems.
                Collections.sort(arItems, new Comparator<ARItem>() {
                    @Override
                    public int compare(ARItem arItem1, ARItem arItem2) {
                        return PanoFragment.compareItems(arItem1, arItem2);
                    }
                });

                pano.setItems(arItems);
            }

            // Pick the item to be focused
            ARItem item = null;
            // A restored id that matches no item's POI leaves item null, so nothing is focused.
            // This covers the empty id saved when nothing was selected.
            if (pendingSelectedId != null) {
                for (ARItem i : pano.getItems()) {
                    // Set the suggested POI
                    Poi poi = (Poi) i.getData();
                    if (poi != null && pendingSelectedId.equals(poi.getId())) {
                        item = i;
                        break;
                    }
                }

            } else {
                // Set the first POI on screen
                if (autoOpen && !hasSavedState) {
                    List<ARItem> availableItems = pano.getItems();
                    if (availableItems.size() > 0) {
                        item = availableItems.get(0);
                    }
                }
            }

            // Show the list button according to the number of available POIs
            boolean canShowItems = pano.getItems().size() > 0;
            // The list button is hidden when the panorama has no items. An open list is made
            // invisible rather than closed.
            ViewUtils.setVisibilityValue(listButton, canShowItems ? View.VISIBLE : View.GONE);
            if (listPanelOpen && listPanel != null) {
                ViewUtils.setVisibilityValue(listPanel, canShowItems ? View.VISIBLE : View.INVISIBLE);
            }

            // Set items on AR view
            if (arView != null) {
                // Items are passed to the AR view on every refresh that gets past the guard, even
                // when the panorama had built them before.
                arView.setItems(pano.getItems());

                // Set the focused item if it exists
                if (item != null) {
                    // Avoid minicard being shown right now
                    skipNextSelect = true;

                    // Directly or animated
                    if (autoOpen) {
                        // With autoOpen, the view moves to the item after 500 ms. Otherwise the
                        // item is selected immediately.
                        final ARItem focusedItem = item;
                        arView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                focusArItem(focusedItem);
                            }
                        }, 500L);
                    } else {
                        arView.selectItem(item);
                    }

                    // The card is shown in place, without the slide animation.
                    showMinicardFor(item);
                    // A saved player state is restored once. The minicard's player becomes the
                    // fragment's audioPlayer, so releaseAudio, pauseAudio and onSaveInstanceState
                    // act on it.
                    if (pendingAudioState != null) {
                        ViewUtils.setVisibilityValue(activeMinicard.getAudioPlayer(), View.VISIBLE);
                        audioPlayer = activeMinicard.getAudioPlayer();
                        activeMinicard.getAudioPlayer().setState(pendingAudioState);

                        pendingAudioState = null;
                    }
                }
            }

            // Finish initial states handling
            pendingSelectedId = null;
        }
    }

    @Override
    protected String getFragmentName() {
        return "PanoFragment";
    }

    /**
     * Lower order comes first. For example, orders 2 and 1 give a positive result, so the item
     * with order 1 sorts first. Equal orders fall back to compareTo.
     */
    private static int compareItems(ARItem arItem1, ARItem arItem2) {
        int result = Integer.compare(arItem1.getOrder(), arItem2.getOrder());
        return result == 0 ? arItem1.compareTo(arItem2) : result;
    }

    /**
     * Listener for Minicard events.
     */
    private final PoiMinicardListener minicardListener = new PoiMinicardAdapter() {
        @Override
        public void onPoiClicked(PoiMinicardView view) {
            // Close POI
            if (arView != null) {
                // Tapping the card deselects the item in the AR view.
                arView.selectItem(null);
            }
        }

        @Override
        public void onPoiAction(PoiMinicardView view, String poiId) {
            // Go to another POI
            if (arView != null) {
                // The id is looked up among the adapter's visible items. An id not in that list is
                // ignored.
                int index = listAdapter.findIndex(poiId);
                if (index >= 0) {
                    arView.selectItem((ARItem) listAdapter.getItem(index));
                }
            }
        }

        @Override
        public void onPoiDetailsRequested(PoiMinicardView view, Poi poi) {
            // Show POI
            showPoiDetails(poi);

            // Logs event 34 with the card name, or an empty string when there is no POI.
            ConnectionManager.getInstance().logEvent(34, poi != null ? poi.getCardName() : "");
        }
    };

    private void focusArItem(ARItem item) {
        // Moves the view to the item with both flags set to true.
        arView.moveToItem(item, true, true);
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
    }

    /**
     * Indicates the current Pano's index on the list.
     */
    private int currentPano;

    /**
     * Selects the current panorama according to its index on the array.
     *
     * @param panoramaIndex Index of the panorama to be selected.
     * @param state         A previously store state of the panorama, or null in order to use default parameters.
     */
    private void selectPano(int panoramaIndex, Bundle state) {
        // Does nothing when the index equals currentPano. That is why setupView sets currentPano
        // to -1 first, so that the initial index 0 counts as a change.
        if (currentPano != panoramaIndex) {
            currentPano = panoramaIndex;

            // The index is stored even without an AR view. Only the view configuration is skipped.
            if (arView != null) {
                Pano pano = panoramas.get(panoramaIndex);

                ViewUtils.setTextSafe(bannerSubTitle, pano.getTitle());
                ViewUtils.setSelectedState(bannerSubTitle, true);
                arView.setPanorama(pano.getPanorama());
                arView.setOffsetNorth(pano.getOffsetNorth());
                arView.setFOV(pano.getFov());
                arView.setPanoramaSize(pano.getWidth(), pano.getHeight());
                arView.setPitchRange(pano.getMinPitch(), pano.getMaxPitch());
                arView.setYawRange(pano.getMinYaw(), pano.getMaxYaw());

                // Restored zoom and angles override the panorama's defaults. Missing keys fall
                // back to zoom 1 and the panorama's angles.
                if (state != null) {
                    arView.setZoom(state.getFloat("zoom", 1f), false);
                    arView.setOrientation(state.getFloat("hAngle", pano.getHorizontalAngle()), state.getFloat("vAngle", pano.getVerticalAngle()));
                } else {
                    arView.setOrientation(pano.getHorizontalAngle(), pano.getVerticalAngle());
                }

                arView.setCameraPoint(pano.getCameraPoint());
                arView.setRangeVision(pano.getRangeVision());
            }

            // The click handler adds or subtracts 1 and relies on these enabled states at the two
            // ends. For example, with 3 panoramas at index 2, next is disabled and prev is
            // enabled.
            ViewUtils.setEnabledState(nextButton, currentPano < panoramas.size() - 1);
            ViewUtils.setEnabledState(prevButton, currentPano > 0);

            // Receives the 1-based index and the total, so index 0 of 3 passes 1 and 3.
            ViewUtils.setTextSafe(progressText, String.format(progressFormat, currentPano + 1, panoramas.size()));
            // Builds or reuses the new panorama's items, subject to the readiness guard.
            refreshItems();
        }
    }

    /**
     * The navigation buttons.
     */
    private ImageButton prevButton;

    /**
     * Used for selections made in code. The card is made visible where it stands and not slid in.
     * Its width check waits for a layout pass, and any running animation is cancelled at the end.
     */
    private void showMinicardFor(ARItem arItem) {
        activeMinicard = minicardView;
        if (activeMinicard != null) {
            ViewUtils.setVisibilityValue(activeMinicard, View.VISIBLE);

            if (!minicardWidthSet) {
                activeMinicard.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        final View minicardFrame = (View) activeMinicard.getParent();

                        // The widening rule from thresholdWidth and maxWidth, checked once the
                        // frame has its measured size.
                        if (minicardFrame.getWidth() > AppConfig.getInstance().getScale() * thresholdWidth) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
                            params.width = (int) (AppConfig.getInstance().getScale() * maxWidth);
                            activeMinicard.setLayoutParams(params);
                        }
                        // The listener removes itself, so it runs only once per registration.
                        ViewUtils.removeGlobalLayoutListener(minicardView, this);
                    }
                });
            }

            if (userLocation != null) {
                activeMinicard.setUserLocation(userLocation, false);
            }

            bindMinicard(arItem);
            // Runs setupAudio with the card's own player, so POI audio loads into the card.
            setupAudio(activeMinicard.getAudioPlayer(), (Poi) arItem.getData());

            // Stop any running minicard animation
            activeMinicard.animate().setListener(null);
            activeMinicard.animate().cancel();
        }
    }

    /**
     * Pano navigation button click listener.
     */
    private View.OnClickListener panoNavClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The overlay stays until onPanoramaLoaded calls hideLoading.
            showLoading();

            selectPano(currentPano + (v == nextButton ? 1 : -1), null);
            // Logs action 56 for next and 57 for previous.
            ConnectionManager.getInstance().logAction(v == nextButton ? 56 : 57);
        }
    };
    /**
     * Media player position indicator.
     */
    private int seekPosition;
    /**
     * Previous and next both share panoNavClickListener and tell the direction by comparing the
     * clicked view with this field.
     */
    private ImageButton nextButton;
    private ListView listView;

    /**
     * The banner's subtitle text label.
     */
    private TextView bannerSubTitle;
    private ImageButton listButton;
    /**
     * Selecting in the AR view goes through the same path as a tap. Logs event 76 with the POI id.
     */
    private ItemListAdapter.OnItemClickListener adapterListener = new ItemListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(ItemListAdapter adapter, ARItem arItem) {
            if (arView != null) {
                arView.selectItem(arItem);
                Poi poi = (Poi) arItem.getData();
                ConnectionManager.getInstance().logEvent(76, poi != null ? poi.getId() : "");
            }
        }
    };
    private final Animator.AnimatorListener listHiddenListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // listPanel is dropped so that the next showListPanel runs prepareListPanel again and
            // restarts from the bottom with the list scrolled to the top.
            listPanelOpen = false;
            ViewUtils.setVisibilityValue(listPanel, View.INVISIBLE);

            listPanel = null;
        }
    };

    /**
     * Player state read from the "audioguide" bundle. refreshItems applies it once to the focused
     * item's minicard.
     */
    private Bundle pendingAudioState;

    /**
     * Loading view.
     */
    private ProgressBar loadingView;

    /**
     * Animation listener for minicard visibility's animation.
     */
    private final Animator.AnimatorListener minicardShownListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            // Minicard pos animation completed. Hide panel if needed

            if (activeMinicard != null) {
                // Refreshes the card once it has finished sliding up.
                AppPreferences.refreshView(activeMinicard);
            }
        }
    };

    /**
     * The logo image view.
     */
    private ImageView logoView;
    /**
     * One-shot flag set by refreshItems and consumed by onItemsClicked. setupView resets it.
     */
    private boolean skipNextSelect;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The playback session serves as the navigation entry. setupView returns the inflated view
        // unchanged, or returns it bare when the view or entry is null.
        return setupView(inflater.inflate(R.layout.fragment_jgview_05_pano, container, false), getPlaybackSession(), savedInstanceState);
    }

    /**
     * Audio player for POI audios.
     */
    private JGAudioPlayer audioPlayer;

    /**
     * The current user location.
     */
    private GeoPoint userLocation;

    private View.OnClickListener hideListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs action 51.
            hideListPanel();

            ConnectionManager.getInstance().logAction(51);
        }
    };

    /**
     * Sets the fragment view's content and creates its components.
     *
     * @param view          The inflated view.
     * @param entry         The current fragment's entry on NavigationStack.
     * @param savedInstanceState The saved state of the view, or null.
     * @return The view to be used for the current fragment.
     */
    private View setupView(View view, NavigationEntry entry, Bundle savedInstanceState) {
        // Every field is reset here on each view creation, because the fragment instance can
        // outlive its views. The widening thresholds are read first.
        thresholdWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        maxWidth = getResources().getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);

        //Initialise persistent data
        Preferences preferences = Preferences.getInstance();
        // When true, onStart and onStop leave audio alone unless a resume is pending.
        audioBackground = preferences.getBoolean("audioBackground", false);
        audioPendingResume = false;

        setHelpIndex(6);

        //Initialise data
        navigationEntry = entry;
        panoReady = false;
        itemsReady = false;

        // Clear the selected AR item
        selectArItem(null);

        minicardWidthSet = false;
        listWidthSet = false;
        // -1 marks that no MediaPlayer is active. playAudioFile sets it to 0.
        seekPosition = -1;
        // Provisional value. setAudioEnabled at the end of this method replaces it with the
        // entry's audio setting.
        audioEnabled = true;
        skipNextSelect = false;
        listPanelOpen = false;
        needsNavList = true;
        navTitleUnset = true;

        if (view != null && entry != null) {
            // Logo
            logoView = (ImageView) view.findViewById(R.id.logo);
            // The icon names are split on "|", which is escaped because the separator is a regular
            // expression. The logo cycles through them over "logoDuration" milliseconds, 10000 by
            // default.
            ArrayList<String> icons = TextManager.parseStringList(TextManager.getInstance().getString("pano_icons"), "\\|");
            ViewUtils.setImageDrawableSafe(logoView, ViewUtils.createFrameAnimation(getContext(), icons, Preferences.getInstance()
                    .getInt("logoDuration", 10000)));

            // Download's content
            guideId = entry.getGuideId();
            panoData = listener.loadContent(guideId, navigationEntry.getServerData());

            // Adapter
            listAdapter = new ItemListAdapter(view.getContext());
            listAdapter.setItemClickListener(adapterListener);

            // Check if there is a saved state of navigation stack
            Bundle state = savedInstanceState != null ? savedInstanceState : entry.getExtras();
            hasSavedState = state != null;
            if (hasSavedState) {
                // Suggested POI
                pendingSelectedId = state.getString("selected");
                // The location keys are saved only when a location existed.
                userLocation = state.containsKey("location_x") ? new GeoPoint(state.getDouble("location_x"), state.getDouble("location_y")) : null;
                // Null when no player state was saved.
                pendingAudioState = state.getBundle("audioguide");
            } else {
                pendingSelectedId = null;
            }
            // Minicard view and listener
            minicardView = (PoiMinicardView) view.findViewById(R.id.minicardView);
            if (minicardView != null) {
                // Configures the shared minicard once: distance always shown, events routed to
                // minicardListener, navigation group type 0.
                minicardView.setForcedShowDistance(true);
                minicardView.setListener(minicardListener);
                minicardView.setUsingMercatorRepresentation(true);
                minicardView.setNavigationGroupType(0);
            }

            // List view and panel
            listFrame = view.findViewById(R.id.listViewFrame);
            // List's data
            listView = (ListView) view.findViewById(R.id.listView);
            if (listView != null) {
                listView.setAdapter(listAdapter);
            }

            // Banner with translatable content
            TextView bannerTitle = (TextView) view.findViewById(R.id.bannerTitle);
            // A route title wins. Otherwise the fallback banner view may be used, and its text is
            // filled from guide tokens.
            if (entry.hasRoute() && bannerTitle != null) {
                ViewUtils.setTextSafe(bannerTitle, entry.getRoute());
            } else {
                if (bannerTitle == null) {
                    bannerTitle = (TextView) view.findViewById(R.id.bannerTitlePano);
                }

                Download download = entry.getGuide();
                List<String> replacements = TextManager.buildArgs("guide", download.getTitle(), 2, new ArrayList<String>());
                // Token names followed by their values are appended after buildArgs' output.
                replacements.add("guide");
                replacements.add(download.getName());
                replacements.add("guidePackage");
                replacements.add(download.getPackageName());
                setBannerText(bannerTitle, replacements);
                // The download is released once its values have been copied.
                download.release();
            }

            bannerSubTitle = (TextView) view.findViewById(R.id.bannerSubTitle);

            // Loading view
            loadingFrame = view.findViewById(R.id.loadingFrame);
            loadingView = (ProgressBar) view.findViewById(R.id.loadingView);

            // Button onClick
            listButton = (ImageButton) ViewUtils.setClickListener(view.findViewById(R.id.btnShowItemList), listClickListener);
            ViewUtils.setClickListener(view.findViewById(R.id.btnHideItemList), hideListClickListener);

            nextButton = (ImageButton) view.findViewById(R.id.btnNext);
            prevButton = (ImageButton) view.findViewById(R.id.btnPrevious);
            progressText = (TextView) view.findViewById(R.id.progressText);
            if (progressText != null) {
                // The layout's text is the format for selectPano's String.format, so it must take
                // two integer arguments, the 1-based index and the count.
                progressFormat = (String) progressText.getText();
            } else {
                progressFormat = "";
            }

            arView = (JGARView) view.findViewById(R.id.arView);
            if (AppPreferences.debugMode) {
                ViewUtils.setVisibilityValue(view.findViewById(R.id.refreshGL), View.VISIBLE);
            }

            // No panorama is selected yet, so refreshItems stays idle until selectPano runs.
            currentPano = -1;
            if (arView != null) {
                GlLoader.initialize(view.getContext());
                arView.setBitmapLoader(AppConfig.getInstance());

                // The listener is registered between prepare and load, so any callbacks that load
                // triggers reach panoListener.
                panoData.prepare();
                panoData.addListener(panoListener);
                panoData.load();

                arView.setListener(arListener);

                // Marker sizes scale with a resource fraction. With a scale of 1, near items are
                // 1.5 high and 40 wide, and far items 2.5 high and 20 wide.
                float scale = getResources().getFraction(R.fraction.pano_scale, 1, 1);
                arView.setHeightNearARItem(1.5f * scale);
                arView.setHeightFarARItem(2.5f * scale);
                arView.setWidthNearARItem(40.0f * scale);
                arView.setWidthFarARItem(20.0f * scale);
                arView.setTouchEnabled(true);

                // Panoramas list
                panoramas = CardInfo.loadPanos(entry.getServer(), guideId, entry.getProgramId());
                // With no panoramas, selectPano never runs, currentPano stays -1 and no items are
                // built.
                if (panoramas.size() > 0) {

                    if (nextButton != null) {
                        nextButton.setOnClickListener(panoNavClickListener);
                    }

                    if (prevButton != null) {
                        prevButton.setOnClickListener(panoNavClickListener);
                    }

                    // Restores the saved panorama index, defaulting to 0, and passes the bundle so
                    // that its zoom and angles apply.
                    selectPano(state != null ? state.getInt("pano", 0) : 0, state);
                }

                // Navigation controls appear only for more than one panorama.
                int visibility = (panoramas.size() > 1) ? View.VISIBLE : View.GONE;
                ViewUtils.setVisibilityValue(nextButton, visibility);
                ViewUtils.setVisibilityValue(prevButton, visibility);
                ViewUtils.setVisibilityValue(progressText, visibility);
            }
            // Audio button
            audioButton = (ImageButton) ViewUtils.setClickListener(view.findViewById(R.id.btnAudio), this.audioClickListener);
            // Also tells the host listener and releases audio when the entry has audio off.
            setAudioEnabled(entry.isAudioOn());
        }

        return view;
    }

    /**
     * POI audio player.
     */
    private MediaPlayer mediaPlayer;

    /**
     * The audio toggle button.
     */
    private ImageButton audioButton;

    /**
     * Items list callback.
     */
    private View.OnClickListener listClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showListPanel();

            ConnectionManager.getInstance().logAction(50);
        }
    };

    @Override
    public void onDestroyView() {
        // Teardown order: stop audio, detach and clear the adapter, release the GL view, drop view
        // references, then unsubscribe from the content and release it.
        releaseAudio();

        if (listView != null) {
            listView.setAdapter(null);
        }
        // listAdapter is created only when setupView received a view and an entry.
        listAdapter.clear();

        if (arView != null) {
            arView.release();
        }

        activeMinicard = null;
        listPanel = null;

        if (panoData != null) {
            // The listener leaves with the views, so the next view hears the content again.
            panoData.removeListener(panoListener);
            listener.releaseContentItem(panoData);
            panoData = null;
        }
        super.onDestroyView();
    }

    /**
     * Indicates if audios are allowed to be played.
     */
    private boolean audioEnabled;

    /**
     * Audio enable button's click listener.
     */
    private final View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles the state and logs the new value: 30 when enabled, 31 when disabled.
            setAudioEnabled(!audioEnabled);

            ConnectionManager.getInstance().logAction(audioEnabled ? 30 : 31);
        }
    };

    /**
     * Copy of the "audioBackground" preference, read in setupView.
     */
    private boolean audioBackground;
    /**
     * Set from playMedia's result in openPoi. When true, onStart and onStop handle audio even in
     * background mode.
     */
    private boolean audioPendingResume;

    /**
     * Without a progress view, this delegates to playAudioFile. With one, it stops the current
     * audio and loads the file into that player, passing audioEnabled. It returns false when the
     * file is null or missing.
     */
    private boolean playAudio(File audio, JGAudioPlayer progressView) {
        boolean result = false;

        if (progressView == null) {
            result = playAudioFile(audio);
        } else {
            releaseAudio();
            if (audio != null && audio.exists()) {
                audioPlayer = progressView;
                audioPlayer.load(audio, audioEnabled);
                result = true;
            }
        }
        return result;
    }

    /**
     * Sets the audio enabled state.
     *
     * @param enabled <i>True</i> in order to allow audios to be played, <i>false</i> to show no audio playing.
     */
    private void setAudioEnabled(boolean enabled) {
        // Updates the button's selected state and the host listener. Turning audio off also stops
        // whatever is playing.
        audioEnabled = enabled;
        ViewUtils.setSelectedState(audioButton, audioEnabled);

        if (listener != null) {
            listener.setAudioEnabled(enabled, false);
        }

        if (!enabled) {
            releaseAudio();
        }
    }

    /**
     * Loads and plays an audio file.
     *
     * @param audio The compatible audio file.
     * @return <i>True</i> in order to indicate the audio load was fine, <i>false</i>otherwise.
     */
    private boolean playAudioFile(File audio) {
        // Stops any current audio first, so only one source plays. The player is prepared
        // asynchronously and starts from seekPosition when ready. It returns false for a null or
        // missing file, or when opening the file throws.
        boolean result = false;

        releaseAudio();
        if (audio != null && audio.exists()) {
            FileInputStream fs;

            try {
                fs = new FileInputStream(audio);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(fs.getFD());

                // The stream is closed as soon as setDataSource has taken the descriptor.
                fs.close();
                result = true;

                seekPosition = 0;
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (this) {
                            // The null check skips starting when releaseAudio ran before
                            // preparation finished.
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(seekPosition);
                                mediaPlayer.start();
                            }
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    public void onCompletion(MediaPlayer mp) {
                        // A finished clip releases its player, so the next clip starts from a new
                        // MediaPlayer.
                        releaseAudio();
                    }
                });
                mediaPlayer.prepareAsync();

            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Attached only to the selected item, through selectArItem. Distance updates are posted to the
     * card and rechecked inside, as with location updates.
     */
    private ARItem.DistanceListener arItemListener = new ARItem.DistanceListenerAdapter() {
        @Override
        public void onDistanceChanged(ARItem arItem, final float distance) {
            if (activeMinicard != null) {
                activeMinicard.post(new Runnable() {
                    @Override
                    public void run() {
                        if (activeMinicard != null) {
                            activeMinicard.setDistance(distance);
                        }
                    }
                });
            }
        }
    };

    /**
     * Resolves a POI's position. Available positions has preference against the POI's own position.
     *
     * @param poi    The POI describing element.
     * @param target The location target instance.
     * @return The resolved POI instance.
     */
    private Poi resolveLocation(Poi poi, ARTarget target) {
        // The target's position is used only when either coordinate has a magnitude above 0.001.
        // For example, (0.0005, -0.0002) keeps the POI as is, while (0, 2.3) returns a copy placed
        // at the target.
        Poi result = poi;
        if (target != null) {
            double x, y;
            x = Math.abs(target.getX());
            y = Math.abs(target.getY());
            if (x > .001 || y > .001) {
                result = new Poi(poi, target.getX(), target.getY());
            }
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match those that setupView and selectPano read back. The current panorama index
        // is saved even without an AR view.
        outState.putInt("pano", currentPano);

        if (arView != null) {
            outState.putFloat("hAngle", arView.getHorizontalOrientation());
            outState.putFloat("vAngle", arView.getVerticalOrientation());
            // An empty string is saved when nothing is selected. On restore, it matches no POI.
            outState.putString("selected", selectedItem != null ? ((Poi) selectedItem.getData()).getId() : "");
            outState.putFloat("zoom", arView.getZoom());

            // Saved only when known, so that setupView's containsKey check restores null
            // otherwise.
            if (userLocation != null) {
                outState.putDouble("location_x", userLocation.longitude);
                outState.putDouble("location_y", userLocation.latitude);
            }

            if (audioPlayer != null) {
                outState.putBundle("audioguide", audioPlayer.getState());
            }
        }
    }

    @Override
    public void onStart() {
        // Starts the logo fade and resumes the GL view. Audio resumes unless background playback
        // is on and no resume is pending.
        ViewUtils.startFrameAnimation(logoView, getContext(), android.R.anim.fade_in, 500, 500);

        // Map
        if (arView != null) {
            arView.onResume();
        }

        if (audioPendingResume || !audioBackground) {
            resumeAudio();
            audioPendingResume = false;
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        // Mirrors onStart: it stops the logo, pauses the GL view and pauses audio under the same
        // condition.
        ViewUtils.stopFrameAnimation(logoView);

        if (arView != null) {
            arView.onPause();
        }

        if (audioPendingResume || !audioBackground) {
            pauseAudio();
        }

        super.onStop();
    }

    /**
     * Selects an AR item.
     *
     * @param selectedItem The AR item to select, or null to clear the selection.
     * @return <i>True</i> if the selection changed, <i>false</i> otherwise.
     */
    private boolean selectArItem(ARItem selectedItem) {
        // Compares by identity. On a change, the distance listener moves from the old item to the
        // new one, and only items with a distance get it.
        boolean result = false;

        if (this.selectedItem != selectedItem) {
            if (this.selectedItem != null && this.selectedItem.hasDistance()) {
                this.selectedItem.removeDistanceListener(arItemListener);
            }

            if (selectedItem != null && selectedItem.hasDistance()) {
                selectedItem.addDistanceListener(arItemListener);
            }

            this.selectedItem = selectedItem;
            result = true;
        }

        return result;
    }

    private void openPoi(String poiId, int type) {
        if (navigationEntry != null) {
            // playMedia's result is stored in audioPendingResume, so the next onStop and onStart
            // pause and resume audio even in background mode.
            audioPendingResume = super.playMedia(poiId, type, navigationEntry, navigationEntry.getRoute(),
                    navigationEntry.getDialTarget(), false);
        }
    }

    /**
     * Generates a navigation entry in order to get details for the given POI.
     *
     * @param poi The valid POI.
     */
    private void showPoiDetails(Poi poi) {
        // Does nothing for a null POI or one without a card.
        if (poi != null && poi.hasCard()) {
            // Navigate!
            openPoi(poi.getCardName(), poi.getCardType());
        }
    }

    /**
     * Releases and stops current audio player.
     */
    @Override
    protected void releaseAudio() {
        // The JGAudioPlayer takes precedence. The MediaPlayer is released only when no player is
        // set, and seekPosition returns to -1.
        if (audioPlayer != null) {
            synchronized (this) {
                audioPlayer.releasePlayer();
                audioPlayer = null;
            }
        } else if (mediaPlayer != null) {
            synchronized (this) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                seekPosition = -1;
            }
        }
    }

    /**
     * Animate List panel to visible position
     */
    private void showListPanel() {
        // listPanelOpen is true from the start of the show animation until the panel finishes
        // hiding, so repeated taps do not restart the animation.
        if (!listPanelOpen) {
            // Set before the animation starts, so the flag already delays any minicard slide
            // during the show.
            listPanelOpen = true;

            if (listPanel == null) {
                // The panel is rebuilt only after listHiddenListener has dropped it, or on first
                // use.
                prepareListPanel();
            }

            if (listPanel != null) {
                final View frame = (View) listPanel.getParent();

                listPanel.animate().setListener(null);
                listPanel.animate().cancel();
                // Target y = frame height − panel height, the same bottom alignment as the
                // minicard, over 800 ms.
                listPanel.animate().y(frame.getHeight() - listPanel.getHeight()).setDuration(800L).setInterpolator(INTERPOLATOR).setListener(listShownListener).start();
            }
        }
    }

    private void hideListPanel() {
        // Skipped when the fragment has no view. An absent panel means nothing is open, since
        // listHiddenListener nulls it.
        if (listPanel != null && getView() != null) {
            listPanel.animate().setListener(null);
            listPanel.animate().cancel();
            // Set the target absolute height
            listPanel.animate().y(((View) listPanel.getParent()).getHeight()).setDuration(500L).setInterpolator(INTERPOLATOR).setListener(listHiddenListener).start();

        }
    }

    /**
     * Hides the minicard view.
     */
    private final void hideMinicard() {
        // The start delay is reset to 0 because showMinicard may have left a 500 ms delay on the
        // same animator.
        if (activeMinicard != null && getView() != null) {
            // Move the view down
            activeMinicard.animate().setListener(null);
            activeMinicard.animate().cancel();
            // Set the target absolute height
            activeMinicard.animate().y(((View) activeMinicard.getParent()).getHeight()).setStartDelay(0L).setDuration(400L).setInterpolator(INTERPOLATOR).setListener(minicardHiddenListener).start();
        }
    }

    @Override
    public boolean isImmersive() {
        return true;
    }

    /**
     * Scrolls the list back to the top, places the panel just below its parent so that the show
     * animation slides it up, and widens it on wide frames.
     */
    private void prepareListPanel() {
        listPanel = listFrame;
        if (listPanel != null) {
            if (listView != null) {
                listView.setSelectionFromTop(0, 0);
            }
            final View frame = (View) listPanel.getParent();
            listPanel.setY(frame.getHeight());
            listPanel.setVisibility(View.VISIBLE);

            // Check panel size
            if (!listWidthSet && frame.getWidth() > AppConfig.getInstance().getScale() * thresholdWidth) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listPanel.getLayoutParams();
                params.width = (int) (AppConfig.getInstance().getScale() * maxWidth);
                listPanel.setLayoutParams(params);
            }
        }
    }

    /**
     * Shows the minicard view.
     */
    private void showMinicardView() {
        // The card starts just below its frame, so the slide in showMinicard moves it up into
        // view. It picks up the current heading and location first.
        activeMinicard = minicardView;
        if (activeMinicard != null) {
            View frame = (View) activeMinicard.getParent();

            activeMinicard.setCompassOrientation(compassHeading);
            if (userLocation != null) {
                activeMinicard.setUserLocation(userLocation, false);
            }

            activeMinicard.setY(frame.getHeight());
            activeMinicard.setVisibility(View.VISIBLE);

            // Check panel size
            if (!minicardWidthSet && frame.getWidth() > AppConfig.getInstance().getScale() * thresholdWidth) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeMinicard.getLayoutParams();
                params.width = (int) (AppConfig.getInstance().getScale() * maxWidth);
                activeMinicard.setLayoutParams(params);
            }
        }
    }

    /**
     * Hides the loading view.
     */
    private void hideLoading() {
        // Fades out over 500 ms, then removes both the frame and the spinner from layout.
        if (loadingFrame != null) {
            loadingFrame.animate().alpha(0).setDuration(500L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingFrame.setVisibility(View.GONE);
                    ViewUtils.setVisibilityValue(loadingView, View.GONE);
                }
            }).start();
        }
    }

    private void showLoading() {
        if (loadingFrame != null) {
            // Starts from transparent. The null listener keeps an earlier fade-out's end handler
            // from hiding the frame when this fade-in finishes.
            loadingFrame.setAlpha(0f);
            loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
            loadingFrame.animate().alpha(1f).setDuration(500L).setListener(null).start();
        }
    }

    /**
     * Loading frame.
     */
    private View loadingFrame;

    /**
     * Prepares the saved audio again (on start), playing on if it was playing.
     */
    @Override
    protected void resumeAudio() {
        // Only the JGAudioPlayer is resumed. A MediaPlayer was already released by pauseAudio.
        if (audioPlayer != null) {
            audioPlayer.resume();
        }
    }

    /**
     * Saves the audio's state and releases its player (on stop).
     */
    @Override
    protected void pauseAudio() {
        // A MediaPlayer is released without saving its position. The JGAudioPlayer saves its
        // state, and audioPendingResume is passed to it.
        if (audioPlayer == null) {
            releaseAudio();
        } else {
            audioPlayer.releaseAndSave(audioPendingResume);
        }
    }

    /**
     * Animator listener for minicard hiding animation.
     */
    private final Animator.AnimatorListener minicardHiddenListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing the card makes the next showMinicard run showMinicardView again, so the
            // card restarts below its frame.
            ViewUtils.setVisibilityValue(activeMinicard, View.INVISIBLE);
            activeMinicard = null;
        }
    };

    /**
     * Animator listener for list panel's show animation.
     */
    private final Animator.AnimatorListener listShownListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Refreshes the panel once its slide-in ends, unless it was dropped during the
            // animation.
            if (listPanel != null) {
                AppPreferences.refreshView(listPanel);
            }
        }
    };
}
