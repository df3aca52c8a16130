/*
 * Drives the guide map screen: a tile map with POI markers, a minicard that slides up for a
 * selected POI, optional audio, pushed list screens and three location modes (off, simulated,
 * real). initViews binds the layout, creates the DistanceTracker and asks the host listener for a
 * CardSubscription. The subscription callbacks then add map layers, reveal buttons and build list
 * adapters as each part arrives. Map selections reach the overlay listener, which sets the route
 * target, plays audio and shows the minicard, while tracker callbacks move the position marker and
 * drive follow mode. Child screens report back through onFragmentResult, and their saved opened
 * flags let the restore methods rebind them after recreation.
 */
package app.guide;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.base.Compat;
import app.base.MainActivity;
import app.ui.BaseCardFragment;
import app.ui.PoiMinicardListener;
import app.ui.PoiMinicardAdapter;
import cards.CardInfo;
import loading.Releasable;
import app.cache.AppConfig;
import location.DistanceListener;
import location.DistanceTracker;
import app.directions.DirectionsFragment;
import app.filtered.FilteredPoiListAdapter;
import app.filtered.FilteredPoiListFragment;
import app.gps.GpsFilter;
import app.gps.GpsFragment;
import app.gps.GpsFragmentBase;
import app.gps.GpsOption;
import app.links.LinkAdapter;
import app.links.LinkListFragment;
import app.location.LocationService;
import app.map.camera.AbstractMapOverlay;
import app.map.camera.CameraTracker;
import app.map.camera.MapCamera;
import app.model.CardData;
import app.download.CardSubscription;
import app.model.CardSubscriptionListener;
import app.model.CardSubscriptionListenerAdapter;
import model.ComboSource;
import app.download.Download;
import app.model.LinkItem;
import model.Poi;
import app.model.StatusResult;
import app.network.ConnectionListener;
import app.network.ConnectionListenerAdapter;
import app.network.ConnectionManager;
import app.network.ServerManager;
import app.poi.IntervalPoi;
import app.poi2.PoiInfoView;
import app.poi2.PoiListAdapter;
import app.poi2.PoiListFragment;
import settings.Preferences;
import app.text.QueryParams;
import app.text.TextManager;
import app.text.ViewUtils;
import app.tiles.Tile;
import app.tiles.TileGroup;
import app.tiles.TileMapLayer;
import app.tiles2.DatabaseTileSource;
import app.vive.ViveListAdapter;
import app.vive.ViveListFragment;
import cache.memory.EntryCache;
import items.ItemView;
import items.MapItem;
import map.item.MapItemUpdater;
import map.item.RouteOverlay;
import map.marker.AnimatedMarker;
import quadtree.Constants;
import quadtree.GeoPoint;
import quadtree.GeoPoint2;

import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;
import com.meldetec.rutando.jg.JGView_04.ScaleView;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKView_04.MapRef.MapRefFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GuideFragment extends BaseCardFragment {
    /**
     * Location modes, used both as gpsMode values and as keys in gpsOptions; gpsMode itself starts
     * at -1 in initViews, so the first setGpsOption call always counts as a change.
     */
    private static final int GPS_NONE = 0;
    private static final int GPS_SIMULATED = 1;
    private static final int GPS_REAL = 2;
    /**
     * Static, so every instance shares it; initViews copies it from Compat and setAudioEnabled
     * passes it on to the host listener.
     */
    private static boolean legacyMode;
    /**
     * Animation frames for the position marker, registered under the "gps" icon key by
     * initMapLayers.
     */
    private static final int[] gpsIconFrames = new int[] { R.drawable.senderista_gps_1,
            R.drawable.senderista_gps_2,
            R.drawable.senderista_gps_3,
            R.drawable.senderista_gps_4, R.drawable.senderista_gps_5, R.drawable.senderista_gps_6,
            R.drawable.senderista_gps_7, R.drawable.senderista_gps_8, R.drawable.senderista_gps_9,
            R.drawable.senderista_gps_10 };
    private static final int[] centerMarkerIcons = new int[] { R.drawable.marker_centro_mapa };
    /**
     * One interpolator instance is shared by the minicard show and hide animations.
     */
    private static final Interpolator accelerateInterpolator =
            new AccelerateDecelerateInterpolator();
    /**
     * Set in onActivityCreated; every restore method checks it, so a restore attempted before the
     * activity exists does nothing and is retried later from the subscription callbacks.
     */
    private boolean activityCreated;
    private String baseSubTitle;
    private String baseTitle;
    private String title;
    private String subTitle;
    private TextView bannerSubTitle;
    private TextView bannerTitle;
    protected View linksButton;
    protected View linksLabel;
    protected boolean viewReady;
    private ArrayList<GpsOption> gpsOptionList;
    private float mapRotationOffset;
    private ImageButton zoomInitButton;
    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;
    private ImageButton gpsButton;
    private ImageButton followButton;
    private ImageButton poiListButton;
    private ImageButton backButton;
    private ImageButton mapRefButton;
    private ImageButton audioButton;
    private ImageButton favouriteButton;
    protected View viveButton;
    protected View mapCardView;
    private ImageView logoView;
    private ImageView northImage;
    protected TextView mapCardLabel;
    private View waitingGpsView;
    private TextView centerDistanceLabel;
    private View centerDistanceView;
    private TextView debugInfo;
    private FilteredPoiListAdapter filteredPoiList;
    private View filterButton;
    private List<Poi> navigationPois;
    private List<Poi> mapRefPois;
    private LinkAdapter linkList;
    private String navigationTitle;
    private String navigationCatFormat;
    private int navigationGroupType;
    private ViveListAdapter viveList;
    /**
     * Deep-link arguments taken from the navigation entry by initPoiArgs; while pendingPoiAction
     * is 1, onMapLoaded centers on the POI named by the "id" key once the map layer exists, then
     * clears both.
     */
    private QueryParams pendingPoiArgs;
    private SparseArray<GpsOption> gpsOptions;
    private Download currentGuide;
    private MainActivity.NavigationEntry guideSession;
    private CardSubscription poiStore;
    private DistanceTracker geoLocator;
    protected JGMapView mapView;
    /**
     * These map objects are created once by initMapLayers and reused; resetMapLayers only detaches
     * them from the map.
     */
    private AnimatedMarker positionMarker;
    private AnimatedMarker mapCenterMarker;
    private RouteOverlay routeOverlay;
    /**
     * Invisible map item placed on the selected POI; while it is shown, the route line ends here
     * instead of at the map center.
     */
    private MapItem centerMarker;
    private String globalDistanceFormat;
    private ScaleView scaleView;
    private String mapCard;
    private int gpsMode;
    private int pendingPoiAction;
    /**
     * Configured map rotation in radians, set from the init parameters and restored whenever
     * rotation-follow mode turns off.
     */
    private float mapRotation;
    private int mapCardType;
    private float minicardMaxWidth;
    private float minicardThresholdWidth;
    private PoiListAdapter poiList;
    private PoiMinicardView minicardView;
    private MapRefFragment mapRefFragment;
    private MediaPlayer mediaPlayer;
    private JGAudioPlayer audioPlayer;
    private int mediaSeekPosition;
    /**
     * Passed back to Download.release for the guide held in currentGuide; initViews sets it to 1.
     */
    private int releaseToken;
    private boolean minicardWidthOverride;
    /**
     * following is the user's toggle; follow mode only engages when followAvailable is true and
     * mapDragged is false. wasFollowing carries a saved toggle across recreation and is replayed
     * once in onGpsModeChanged.
     */
    private boolean followAvailable;
    private boolean following;
    private boolean wasFollowing;
    private boolean simStartSet;
    /**
     * When true, the next switch to simulated mode starts at simLongitude/simLatitude instead of
     * the map center; setGpsOption clears it after every change.
     */
    private double simLatitude;
    private double simLongitude;
    private boolean mapRefAvailable;
    private boolean gpsAvailable;
    private boolean mapDragged;
    private boolean mapRotationFollow;
    private boolean linksListOpened;
    private boolean poiListOpened;
    private boolean routePoiListOpened;
    private boolean viveListOpened;
    private boolean gpsOptionsOpened;
    private boolean mapRefOpened;
    private boolean audioEnabled;
    private boolean audioAutoplay;
    private boolean gpsSimulated;
    private boolean filteredPoiListEnabled;
    /**
     * pendingNavigationClear marks that navigationPois should be handed to the next minicard
     * shown, and the overlay clears the navigation fields right after that hand-off.
     * clearNavigationOnHide decides whether hiding the minicard also drops its navigation list.
     */
    private boolean pendingNavigationClear;
    private boolean minicardHidden;
    private boolean clearNavigationOnHide;
    private boolean poiAudioMode;
    private boolean navigationListEnabled;
    /**
     * Runs when the slide-out ends: hides the card, detaches it from the location tracker,
     * optionally clears the navigation list and drops the reference, so the next showMinicard
     * finds and lays out the view again.
     */
    private final Animator.AnimatorListener minicardHideListener =
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    ViewUtils.setVisibilityValue(minicardView, View.GONE);
                    clearMinicardGeo();
                    if (clearNavigationOnHide) {
                        clearNavigationList();
                    }
                    // Nulled last, because clearNavigationList above still works on the card view.
                    minicardView = null;
                }
            };
    /**
     * Keeps the card pinned to the bottom edge when the root or the card changes size after the
     * show animation has ended.
     */
    private ViewTreeObserver.OnGlobalLayoutListener minicardLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View view = getView();

                    if (minicardView != null && view != null) {
                        minicardView.setY(
                                (view.getHeight() - minicardView.getHeight()));
                    }
                }
            };
    /**
     * The layout listener is attached only after the slide-in finishes, so the pinning does not
     * move the card while it is still animating.
     */
    private final Animator.AnimatorListener minicardShowListener =
            new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (minicardView != null) {
                        Compat.prepareForAnimation(minicardView);
                        minicardView.getViewTreeObserver()
                                .addOnGlobalLayoutListener(minicardLayoutListener);
                    }
                }
            };
    /**
     * Receives the guide's parts as the subscription loads them. Each callback enables the
     * matching controls and reopens any list screen that was open before recreation, since the
     * adapters those screens need can only be built once the data exists.
     */
    private CardSubscriptionListener subscriptionListener = new CardSubscriptionListenerAdapter() {
        private void navigateToPoi(List<Poi> pois) {
            // Callers pass a non-empty list; its first POI, in sorted order, is the one centered.
            centerOnPoi(pois.get(0));
        }

        @Override
        public void onMapRefLoaded(CardSubscription subscription, CardData cardData) {
            // Set even when cardData is null, so restoreMapRefFragment can go ahead; the button
            // itself appears only when data exists.
            mapRefAvailable = true;
            ViewUtils.setVisibilityValue(mapRefButton, (cardData != null) ? View.VISIBLE : View.GONE);
            if (mapRefOpened) {
                restoreMapRefFragment();
            }
        }

        @Override
        public void onOverlayLoaded(CardSubscription subscription, TileGroup tileGroup) {
            if (tileGroup != null) {
                // Inserted at index 0, whereas the map and background tiles are appended with
                // addLayer.
                mapView.insertLayer(tileGroup, 0);
            }
        }

        @Override
        public void onInitLoaded(CardSubscription subscription, QueryParams queryParams) {
            if (queryParams != null) {
                // The parameter, or the saved preference when the parameter is absent, is in
                // degrees; for example 90 becomes about 1.5708 radians.
                mapRotation =
                        (float) Math.toRadians(
                                queryParams.getFloat("mapRotation",
                                        Preferences.getInstance().getFloat("mapRotation",
                                                0.0f)));
                mapCard = queryParams.getString("mapCard");
                // An empty mapCard gives -1, which also hides the map card button.
                mapCardType =
                        (TextManager.isEmpty(mapCard).booleanValue()) ? -1 : CardInfo
                                .findCardType(mapCard,
                                        subscription.getCards(),
                                        guideSession.getServerData().getDatabaseManager());
                ViewUtils.setVisibilityValue(mapCardView, (mapCardType != -1) ? View.VISIBLE : View.INVISIBLE);
                // A guide marked simulated keeps the GPS button, north arrow and scale hidden, as
                // initViews left them.
                gpsAvailable = !queryParams.getBoolean("simulated", false);
                // Defaults to the inverse of the clearNavigation preference, so with that
                // preference at its default of true the navigation list stays off unless the guide
                // asks for it.
                navigationListEnabled =
                        queryParams.getBoolean("navigationlist",
                                !Preferences.getInstance().getBoolean("clearNavigation", true));
                if (gpsAvailable) {
                    ViewUtils.setVisibilityValue(gpsButton, View.VISIBLE);
                    ViewUtils.setVisibilityValue(northImage, View.VISIBLE);
                    ViewUtils.setVisibilityValue(scaleView, View.VISIBLE);
                }
                if (filterButton != null) {
                    String mapCardIcon = queryParams.getString("mapCardIcon");
                    // Looks for a drawable named with the drw_ prefix first, then for the bare
                    // name; when neither exists the layout's own icon stays.
                    Drawable image =
                            ViewUtils.getDrawableByName(getContext(), "drw_" + mapCardIcon);
                    if (image == null) {
                        image = ViewUtils.getDrawableByName(getContext(), mapCardIcon);
                    }
                    if (image != null) {
                        ((ImageView) filterButton).setImageDrawable(image);
                    }
                }
                if (poiListButton != null) {
                    String poiListIcon = queryParams.getString("poiListIcon");
                    Drawable image =
                            ViewUtils.getDrawableByName(getContext(), "drw_" + poiListIcon);
                    if (image == null) {
                        image = ViewUtils.getDrawableByName(getContext(), poiListIcon);
                    }
                    if (image != null) {
                        poiListButton.setImageDrawable(image);
                    }
                }
                if (mapView != null) {
                    mapView.setRotation(mapRotation);
                }
            }
        }

        @Override
        public void onLinksLoaded(CardSubscription subscription) {
            setLinksAvailable(subscription.hasLinks());
            if (linksListOpened) {
                ensureLinkList();
                restoreLinkFragment();
            }
        }

        @Override
        public void onMapLoaded(CardSubscription subscription, TileGroup tileGroup) {
            if (tileGroup != null) {
                mapView.addLayer(tileGroup);
                ViewUtils.setVisibilityValue(poiListButton, View.VISIBLE);
                // Auto-navigation starts only when the guide enables the navigation list and no
                // restored list screen is about to cover the map.
                boolean openPoiList = navigationListEnabled;
                if (poiListOpened) {
                    ensurePoiList();
                    restorePoiListFragment();
                    openPoiList = false;
                }
                if (filteredPoiListEnabled) {
                    updateFilterButton();
                }
                ensureViveList();
                if (viveListOpened) {
                    restoreViveList();
                    openPoiList = false;
                }
                List<Poi> list = null;
                // A deep-linked POI takes priority over auto-navigation; the arguments are
                // consumed so a later reload of the map layer does not recenter again.
                if (pendingPoiAction == 1) {
                    centerOnPoi(subscription.findPoi(pendingPoiArgs.getString("id")));
                    pendingPoiArgs.clear();
                    pendingPoiArgs = null;
                    pendingPoiAction = 0;
                } else if (openPoiList) {
                    ensurePoiList();
                    if (poiList != null) {
                        list = poiList.getPois();
                    }
                    if (list != null && list.size() > 0) {
                        // Marks the list for hand-off to the minicard, which happens when the
                        // first POI gets selected.
                        setNavigationFromList(list, "view_04_poi_list");
                        navigationGroupType = 0;
                        final List<Poi> pois = list;
                        // Posted with a 10 ms delay, so the centering starts after this load
                        // callback has returned rather than inside it.
                        mapView.postDelayed(() -> navigateToPoi(pois), 10L);
                    }
                }
            }
            // Called whether or not a tile group arrived.
            onPoiUpdated();
        }

        @Override
        public void onBackgroundLoaded(CardSubscription subscription, Tile bkgTile) {
            if (bkgTile != null) {
                mapView.addLayer(bkgTile);
                StatusResult status = subscription.getStatus();
                // With the filtered-list preference off, the filter button is decided here once
                // the subscription reports ready; with it on, onMapLoaded decides it instead.
                if (status != null && status.isReady() && !filteredPoiListEnabled) {
                    updateFilterButton();
                }
            }
        }
    };
    /**
     * Map callbacks: camera changes refresh the controls and the distance label, center moves
     * drive the simulated position, and item selection drives the minicard, the route target and
     * audio.
     */
    private AbstractMapOverlay mapOverlayListener = new AbstractMapOverlay() {
        @Override
        public void onMapUpdate(JGMapView view, CameraTracker cameraTracker) {
            if (cameraTracker != null) {
                MapCamera cam = cameraTracker.getCamera();
                if (debugInfo != null && cam != null) {
                    GeoPoint2 c = cam.getCenter();
                    // Only used when the layout has a debugInfo view; the English locale keeps the
                    // decimal separator a dot whatever the device language.
                    debugInfo.setText(String.format(Locale.ENGLISH,
                            "x:%.0f, y:%.0f, z:%.3f",
                            c.x,
                            c.y,
                            cam.getZoom()));
                }
                ViewUtils.setEnabledState(zoomInButton, cameraTracker.canZoomIn());
                ViewUtils.setEnabledState(zoomOutButton, cameraTracker.canZoomOut());
                if (scaleView != null) {
                    scaleView.setScale((float) cameraTracker.getScale());
                }
                if (mapRefFragment != null) {
                    mapRefFragment.update(cam);
                }
            }
            // Runs even without a camera tracker, so the distance label follows the route length
            // on every map update.
            updateDistanceLabel();
            // Pending tracker updates are applied from the map's update pass, and only while a
            // location mode is on.
            if (gpsMode > GPS_NONE && geoLocator.hasPendingUpdate()) {
                geoLocator.flushUpdate();
            }
        }

        @Override
        public void onCenterMoved(GeoPoint2 center) {
            // In simulated mode the map center is the user's position, so dragging the map moves
            // the simulated user.
            if (gpsMode == GPS_SIMULATED) {
                geoLocator.setSimulatedPosition(center.toGeoPoint());
            }
        }

        @Override
        public ItemView createView(JGMapView map, MapItem item) {
            // IntervalPoi items get a PoiInfoView whose tap opens the POI card through
            // poiCardClickListener; other items fall back to the default view.
            if (item instanceof IntervalPoi) {
                PoiInfoView itemView = new PoiInfoView(getActivity());
                itemView.setItem((Poi) item.getData());
                itemView.setOnClickListener(poiCardClickListener);
                return itemView;
            }
            return super.createView(map, item);
        }

        @Override
        public void onItemTap(JGMapView view, MapItem item) {
            stopAudio();
            if (item instanceof IntervalPoi) {
                slideOutMinicard();
            }
            centerMarker.setHidden(true);
            setCenterPoi(null);
        }

        @Override
        public int getItemPriority(JGMapView view, MapItem item) {
            stopAudio();
            int priority = 0;
            if (item instanceof IntervalPoi) {
                Poi poi = (Poi) item.getData();
                priority = 2;
                // In audio mode the full clip autoplays and the route target is left alone;
                // otherwise the short clip plays, and only for POIs without a full clip, because
                // showMinicard handles the full one.
                if (poiAudioMode) {
                    if (audioAutoplay) {
                        playAudioFile(poi.getAudioFile());
                    }
                } else {
                    if (!mapRotationFollow) {
                        priority = 1;
                    }
                    if (audioAutoplay && !poi.hasAudio()) {
                        playAudioFile(poi.getShortAudioFile());
                    }
                    setCenterPoi(poi);
                }
                onPoiSelected(poi);
                showMinicard(poi);
                // Must follow showMinicard, which reads these fields to build the card's
                // navigation list; clearing them afterwards makes the hand-off happen once.
                if (pendingNavigationClear) {
                    pendingNavigationClear = false;
                    navigationPois = null;
                    navigationCatFormat = null;
                    navigationTitle = null;
                    navigationGroupType = 0;
                }
                ConnectionManager.getInstance().logEvent(41, poi.getTitle());
            }
            return priority;
        }
    };
    private ConnectionListener connectionListener = new ConnectionListenerAdapter() {
        @Override
        public void onStatusChanged(ServerManager manager, int status) {
            updateBanner(status);
        }
    };
    private final PoiMinicardListener minicardListener = new PoiMinicardAdapter() {
        @Override
        public void onPoiClicked(PoiMinicardView minicard) {
            JGMapView map = mapView;
            if (map != null) {
                // poiLayerOf gives null for a card that holds no POI.
                map.centerOnItem(poiLayerOf(minicard.getPoi()));
            }
        }

        @Override
        public void onPoiAction(PoiMinicardView minicard, String id) {
            // The action carries a POI id; if the store finds nothing and returns null,
            // centerOnPoi does nothing.
            centerOnPoi(poiStore.findPoi(id));
        }

        @Override
        public void onPoiDetailsRequested(PoiMinicardView minicard, Poi poi) {
            openPoi(poi);
            ConnectionManager.getInstance().logEvent(34,
                    poi != null ? poi.getCardName() : "");
        }
    };
    /**
     * Posted with a 400 ms delay when the fix is lost and removed if a fix returns first, so a fix
     * arriving within 400 ms cancels it before the indicator shows.
     */
    private Runnable showWaitingRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.setVisibilityValue(waitingGpsView, View.VISIBLE);
            mapView.redraw();
        }
    };
    /**
     * True while waiting for a fix. It starts false, so the first report without a fix counts as a
     * change and schedules the waiting indicator.
     */
    private boolean gpsWaitingFlag = false;
    private DistanceListener locationListener = new DistanceListener() {
        @Override
        public void onStatusChanged(DistanceTracker tracker, boolean active, boolean hasFix) {
            if (mapView != null) {
                if (positionMarker != null) {
                    positionMarker.setHidden(!hasFix);
                    updateCenterLayer();
                    mapView.redraw();
                }
                boolean showWaiting = false;
                // Equality here means a change of state: a fix while waiting ends the wait, no fix
                // while not waiting starts one. Example: no fix (false == false) schedules the
                // indicator and sets the flag; the next report with a fix (true == true) cancels
                // it and clears the flag.
                if (hasFix == gpsWaitingFlag) {
                    if (hasFix) {
                        mapView.getHandler().removeCallbacks(showWaitingRunnable);
                        ViewUtils.setVisibilityValue(waitingGpsView, View.INVISIBLE);
                        mapView.redraw();
                    } else {
                        showWaiting = true;
                    }
                    gpsWaitingFlag = !hasFix;
                } else if (gpsWaitingFlag && waitingGpsView != null
                        && waitingGpsView.getVisibility() != View.VISIBLE) {
                    showWaiting = true;
                }
                if (showWaiting) {
                    mapView.postDelayed(showWaitingRunnable, 400L);
                    // Losing the fix counts as the map being dragged, which hides the follow
                    // button and leaves follow mode through updateFollowButton.
                    mapDragged = true;
                    if (followAvailable) {
                        updateFollowButton();
                    }
                }
            }
        }

        @Override
        public void onHeadingChanged(DistanceTracker tracker, float rotationAngle) {
            // The marker heading is HEADING_OFFSET minus the tracker angle; in rotation-follow
            // mode the map turns by the raw angle and the north arrow turns the other way,
            // converted to degrees by the 180/π factor.
            mapRotationOffset = (float) (Constants.HEADING_OFFSET - rotationAngle);
            if (positionMarker != null) {
                positionMarker.setHeading(mapRotationOffset);
                if (positionMarker.needsRedraw()) {
                    mapView.redraw();
                }
                if (mapRotationFollow) {
                    mapView.setRotation(rotationAngle);
                    rotateNorthImage((float) (-rotationAngle * 57.29577951308232));
                }
            }
        }

        @Override
        public void onLocationChanged(DistanceTracker tracker, GeoPoint geoPoint, float altitude) {
            // positionMarker is used without a null check; it exists because each mode that adds
            // this listener calls initMapLayers first.
            GeoPoint2 location = geoPoint.toMapPoint();
            positionMarker.setPosition(location);
            if (mapView != null) {
                if (followAvailable) {
                    // Any gap between the map center and the new position counts as a drag and
                    // hides the follow button.
                    mapDragged = !mapView.isCentered(location);
                    updateFollowButton();
                }
                // Follow mode keeps the map centered on the user; otherwise only the marker moved,
                // so a redraw is enough.
                if (mapRotationFollow) {
                    mapView.setCenter(location);
                } else {
                    mapView.redraw();
                }
            }
        }

        @Override
        public void onAccuracyChanged(DistanceTracker tracker, float accuracy) {
        }

        @Override
        public void onUpdate(DistanceTracker tracker) {
            if (mapView != null) {
                mapView.redraw();
            }
        }
    };
    private final View.OnClickListener recenterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mapView != null) {
                // Returns to the home view set in initViews from the subscription's home center
                // and zoom.
                mapView.zoomToHome(0);
            }
        }
    };
    private final View.OnClickListener zoomInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mapView != null) {
                // Zooms by one whole level from the current, possibly fractional, zoom;
                // onMapUpdate enables or disables these buttons from canZoomIn and canZoomOut.
                mapView.zoomTo(mapView.getZoom() + 1.0, 0);
            }
        }
    };
    private final View.OnClickListener zoomOutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mapView != null) {
                mapView.zoomTo(mapView.getZoom() - 1.0, 0);
            }
        }
    };
    private final View.OnClickListener poiCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof PoiInfoView) {
                PoiInfoView infoView = (PoiInfoView) v;
                openPoi(infoView.getItem());
                ConnectionManager.getInstance()
                        .logEvent(33, infoView.getItem().getTitle());
            }
        }
    };
    private final View.OnClickListener poiListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // listener is the host that pushes child screens; without one the tap does nothing.
            // The adapter is built on first use and shared with restorePoiListFragment and
            // auto-navigation.
            if (listener != null) {
                ensurePoiList();
                PoiListFragment fragment =
                        PoiListFragment.newInstance(poiList,
                                ensureComboList("combo_list"),
                                currentGuide);
                // The opened flag and the hidden back button change only if the host accepted the
                // push; onFragmentResult undoes both when the screen returns.
                if (showFragment(fragment, "POIListFragment")) {
                    poiListOpened = true;
                    setHelpIndex(4);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    ConnectionManager.getInstance().logAction(73);
                }
            }
        }
    };
    private final View.OnClickListener linksClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                ensureLinkList();
                LinkListFragment fragment = LinkListFragment.newInstance(linkList);
                if (showFragment(fragment, "LinkListFragment")) {
                    linksListOpened = true;
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    ConnectionManager.getInstance().logAction(75);
                }
            }
        }
    };
    private final View.OnClickListener viveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // viveList is first built in onMapLoaded; before that the tap only shows a toast.
            if (viveList != null) {
                if (listener != null) {
                    ensureViveList();
                    ViveListFragment fragment =
                            ViveListFragment.create(viveList,
                                    ensureComboList("combo_vive_list"),
                                    currentGuide);
                    if (showFragment(fragment, "ViveListFragment")) {
                        viveListOpened = true;
                        setHelpIndex(4);
                        ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                        ConnectionManager.getInstance().logAction(73);
                    }
                }
            } else {
                TextManager.getInstance().showToast("view_04_alert_vive", getContext(), Toast.LENGTH_SHORT);
            }
        }
    };
    private final View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                ensureFilteredList();
                FilteredPoiListFragment fragment =
                        FilteredPoiListFragment.create(filteredPoiList,
                                ensureComboList("combo_filtered_list"),
                                currentGuide);
                if (showFragment(fragment, "FilteredPOIListFragment")) {
                    // The filtered list uses the routePoiListOpened flag and its own help index,
                    // 7.
                    routePoiListOpened = true;
                    setHelpIndex(7);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    ConnectionManager.getInstance().logAction(74);
                }
            }
        }
    };
    private final View.OnClickListener gpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With the gpsSimulated preference on, as it is by default, the tap opens the options
            // screen filtered by checkGpsAvailable.
            if (listener != null && gpsSimulated) {
                ensureGpsList();
                GpsFragmentBase fragment = GpsFragment.newInstance(gpsOptionList);
                fragment.setFilter(new GpsFilter() {
                    @Override
                    public boolean accept(GpsOption gpsOption) {
                        return checkGpsAvailable(gpsOption);
                    }
                });

                if (showFragment(fragment, "GPSFragment")) {
                    gpsOptionsOpened = true;
                    ConnectionManager.getInstance().logAction(72);
                    setHelpIndex(5);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                }
            } else {
                // Without the options screen the button toggles between off and real GPS
                int option = (gpsMode == GPS_NONE) ? GPS_REAL : GPS_NONE;
                setGpsOption(option);
                ConnectionManager.getInstance().logAction(gpsOptionToAction(option));
            }
        }
    };
    private final View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only flips the user's choice; updateFollowButton decides whether follow mode
            // actually engages.
            following = !following;
            updateFollowButton();
        }
    };
    private final View.OnClickListener mapCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openMapCard(mapCard, mapCardType);
        }
    };
    private final View.OnClickListener mapRefClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                // A new map-reference screen is bound to the map before it is pushed;
                // restoreMapRefFragment rebinds an existing one instead.
                mapRefFragment = MapRefFragment.newInstance();
                bindMapRef();
                if (showFragment(mapRefFragment, "MapRefFragment")) {
                    mapRefOpened = true;
                    ConnectionManager.getInstance().logAction(80);
                    setHelpIndex(8);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                }
            }
        }
    };
    private final View.OnClickListener audioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The logged action is chosen after the toggle, so it reflects the new state.
            setAudioEnabled(!audioEnabled);
            ConnectionManager.getInstance().logAction(audioEnabled ? 30 : 31);
        }
    };
    private final View.OnClickListener favouriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleFavourite(currentGuide);
        }
    };

    /**
     * Reads a deep-link POI from the navigation entry once: takeParam consumes the parameters and
     * markProcessed makes later calls with the same entry skip the block. A missing or empty poi
     * id leaves pendingPoiAction at 0.
     */
    private void initPoiArgs(MainActivity.NavigationEntry guide) {
        pendingPoiAction = 0;
        if (guide != null && !guide.isProcessed()) {
            String poiId = guide.takeParam("poi", null);
            if (!TextManager.isEmpty(poiId)) {
                pendingPoiAction = 1;
                pendingPoiArgs = new QueryParams();
                pendingPoiArgs.put("id", poiId);
                pendingPoiArgs.put("xCenter", guide.takeParam("xCenter", null));
                pendingPoiArgs.put("yCenter", guide.takeParam("yCenter", null));
                pendingPoiArgs.put("zCenter", guide.takeParam("zCenter", null));
            }
            guide.markProcessed();
        }
    }

    private void updateBanner(int status) {
        // Status 3 fills the banner from the session's guide; any other status hides the banner
        // and the favourite button.
        if (status == 3) {
            Download guide = guideSession.getGuide();
            // Each status-3 event takes a fresh reference; the one it replaces is given back.
            if (currentGuide != null) {
                currentGuide.release(releaseToken);
            }
            currentGuide = guide;
            if (guide != null) {
                List<String> params = TextManager.buildArgs("guide", guide.getTitle(), 2,
                        new ArrayList<>());
                params.add("guide");
                params.add(currentGuide.getName());
                params.add("guidePackage");
                params.add(currentGuide.getPackageName());
                // baseTitle and baseSubTitle keep the layout's original text, so each update
                // substitutes into the template rather than into text already replaced.
                title = TextManager.replaceTokens(baseTitle, params);

                subTitle = TextManager.replaceTokens(baseSubTitle, params);

                ViewUtils.setTextSafe(bannerTitle, title);

                ViewUtils.setTextSafe(bannerSubTitle, subTitle);

                ViewUtils.setSelectedState(favouriteButton, currentGuide.isFavourite());

                ViewUtils.setVisibilityValue(favouriteButton, View.VISIBLE);

                ViewUtils.setVisibilityValue(bannerTitle, View.VISIBLE);

                ViewUtils.setVisibilityValue(bannerSubTitle, View.VISIBLE);

                ViewUtils.startMarquee(bannerSubTitle);

                ViewUtils.startMarquee(bannerTitle);
            }
        } else {
            ViewUtils.setVisibilityValue(favouriteButton, View.GONE);
            ViewUtils.setVisibilityValue(bannerTitle, View.GONE);
            ViewUtils.setVisibilityValue(bannerSubTitle, View.GONE);
        }
    }

    /**
     * Undoes initMapLayers for the off mode: cancels the pending waiting indicator, hides it and
     * the distance label and detaches the markers and route. The objects stay for the next switch
     * on.
     */
    private void resetMapLayers() {
        if (mapView != null) {
            // getHandler is null while the view is detached, so the removal is skipped then.
            if (mapView.getHandler() != null) {
                mapView.getHandler().removeCallbacks(showWaitingRunnable);
            }
            ViewUtils.setVisibilityValue(waitingGpsView, View.INVISIBLE);
            ViewUtils.setVisibilityValue(centerDistanceView, View.INVISIBLE);
            mapView.removeMarker(mapCenterMarker);
            mapView.removeMarker(positionMarker);
            mapView.removeOverlay(routeOverlay);
            mapView.redraw();
        }
    }

    private Poi findPoi(String poiId) {
        return (poiId != null) ? poiStore.findPoi(poiId) : null;
    }

    private void setGpsOption(int gpsOption) {
        // Applies a mode only when it differs from the current one. Simulated mode starts at once;
        // real mode starts only with the location permission, either now or after the request
        // (code 1) or the settings round-trip (code 2), and until then gpsMode keeps its old
        // value.
        if (gpsOption != gpsMode) {
            switch (gpsOption) {
                case GPS_NONE:
                    setGpsMode(GPS_NONE);
                    resetMapLayers();
                    mapView.setLongTapEnabled(false);
                    clearMinicardGeo();
                    geoLocator.removeListener(locationListener);
                    gpsButton.setSelected(false);
                    break;
                case GPS_SIMULATED:
                    setGpsMode(GPS_SIMULATED);
                    initMapLayers();
                    gpsButton.setSelected(true);
                    geoLocator.setSmoothing(0.0f);
                    // Restored simulated position, otherwise the current map center
                    GeoPoint startPoint = simStartSet
                            ? new GeoPoint(simLongitude, simLatitude)
                            : mapView.getCenter().toGeoPoint();
                    geoLocator.setPosition(startPoint, -9999.0f);
                    // Added after initMapLayers, because the tracker callbacks use positionMarker.
                    geoLocator.addListener(locationListener, 3);
                    setMinicardGeoMode(3);
                    mapView.setLongTapEnabled(true);
                    break;
                case GPS_REAL:
                    if (ViewUtils.hasPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        startRealGps();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(new String[] {
                                Manifest.permission.ACCESS_FINE_LOCATION
                        }, 1);
                    }
                    break;
            }
            // Cleared on every change, so a saved simulated start is used at most once.
            simStartSet = false;
        }
    }

    /**
     * Animates to the POI's own position and zoom and selects its map item only when the move
     * completes; an interrupted move selects nothing, and a null POI is ignored.
     */
    private void centerOnPoi(Poi poi) {
        if (poi != null) {
            JGMapView map = mapView;
            if (map != null) {
                map.animateTo(poi.getPosition(), poi.getZoom(), 0,
                        new JGMapView.MoveListener() {
                            @Override
                            public void onMoveFinished(JGMapView view, boolean completed) {
                                if (completed) {
                                    mapView.selectItem(poi.getMapItem());
                                }
                            }
                        });
            }
        }
    }

    /**
     * Autoplay follows the audio switch; turning audio off also stops or saves the current
     * playback through onStopAudio.
     */
    private void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
        ViewUtils.setSelectedState(audioButton, enabled);
        audioAutoplay = audioEnabled;
        if (listener != null) {
            listener.setAudioEnabled(enabled, legacyMode);
        }
        if (!enabled) {
            onStopAudio();
        }
    }

    /**
     * Switches rotation-follow inside one map update batch. The center is fixed while following,
     * or always when the guide has flag 1024.
     */
    private void setFollowMode(boolean follow) {
        if (mapRotationFollow != follow) {
            mapRotationFollow = follow;
            if (mapView != null) {
                mapView.beginUpdate();
                updateCenterLayer();
                mapView.setFixedCenter(mapRotationFollow ||
                        poiStore.hasFlag(1024));
                float newRotation;
                if (mapRotationFollow) {
                    // The marker heading was set as HEADING_OFFSET minus the tracker angle, so
                    // this gives back the last tracker angle, the same value onHeadingChanged
                    // applies.
                    newRotation = (float) Constants.HEADING_OFFSET - positionMarker.getHeading();
                } else {
                    newRotation = mapRotation;
                }
                mapView.setRotation(newRotation);
                rotateNorthImage((float) (-newRotation * 57.29577951308232));
                if (mapRotationFollow) {
                    mapView.setCenter(positionMarker.getPosition());
                }
                mapView.endUpdate(true);
            }
        }
    }

    private void setMinicardGeoMode(int geoMode) {
        if (minicardView != null) {
            minicardView.setGeoMode(geoMode);
            minicardView.setGeoDevice(geoLocator);
        }
    }

    /**
     * Takes degrees and adds a fixed -90; for example a map turned by 0.5 rad calls this with
     * about -28.6 and the arrow is set to about -118.6.
     */
    private void rotateNorthImage(float rotation) {
        if (northImage != null) {
            Compat.prepareForAnimation(northImage);
            northImage.setRotation(rotation + -90.0f);
        }
    }

    private void setGpsItemSelected(GpsOption item, boolean selected) {
        if (item != null)
            item.setSelected(selected);
    }

    /**
     * Opens a card through playMedia with the current banner title and subtitle; with no host or
     * no session nothing happens. activeFragment keeps the result, which onStopAudio later hands
     * to releaseAndSave.
     */
    private void openMapCard(String mapTitle, int mapCardType) {
        if (listener != null) {
            MainActivity.NavigationEntry entry = guideSession;
            if (entry != null) {
                activeFragment = playMedia(mapTitle,
                        mapCardType,
                        entry,
                        title, subTitle, true);
            }
        }
    }

    /**
     * POIs without a card are ignored.
     */
    private void openPoi(Poi poi) {
        if (poi != null && poi.hasCard()) {
            openMapCard(poi.getCardName(), poi.getCardType());
        }
    }

    /**
     * Hides every POI, then unhides the listed ones in one batch, so only the navigation list
     * remains on the map; refreshNavigationLayer reverses it.
     */
    private void applyNavigationList(List<Poi> pois) {
        if (mapView != null && pois != null) {
            mapView.beginUpdate();
            poiStore.setAllPoisHidden(true);
            for (Poi poi : pois) {
                poi.getMapItem().setHidden(false);
            }
            mapView.endUpdate(true);
        }
    }

    /**
     * Same layer setup as simulated mode, but with smoothing 0.25 instead of 0, long tap off and
     * the simulated position cleared.
     */
    private void startRealGps() {
        setGpsMode(GPS_REAL);
        initMapLayers();
        mapView.setLongTapEnabled(false);
        gpsButton.setSelected(true);
        geoLocator.setSmoothing(0.25f);
        geoLocator.setSimulatedPosition(null);
        geoLocator.addListener(locationListener, 3);
        setMinicardGeoMode(3);
    }

    /**
     * Needs a non-null poi, since its audio is checked even when no view is ready. Finds and lays
     * out the card lazily, loads the POI, hands over any pending navigation list and slides the
     * card up over 400 ms.
     */
    private void showMinicard(Poi poi) {
        JGAudioPlayer player = null;
        if (viewReady) {
            View rootView = getView();
            if (rootView == null) {
                return;
            }
            if (minicardView == null) {
                initMinicard(rootView);
            }
            if (minicardView != null) {
                player = minicardView.getAudioPlayer();
                minicardView.setPoi(poi);
                if (pendingNavigationClear) {
                    showNavigationList();
                } else if (!minicardHidden) {
                    clearNavigationList();
                }
                minicardHidden = true;
                clearNavigationOnHide = false;
                // The old listener is removed before cancel, because cancelling ends the running
                // animation and would otherwise fire the hide listener, which nulls minicardView
                // mid-show.
                minicardView.animate().setListener(null);
                minicardView.animate().cancel();
                minicardView.animate()
                        .y(rootView.getHeight() - minicardView.getHeight())
                        .setDuration(400L)
                        .setInterpolator(accelerateInterpolator)
                        .setListener(minicardShowListener)
                        .start();
            }
        }
        // A POI with a full clip plays it when the card has a player (loaded with autoplay off if
        // audio is disabled) or when autoplay is on; otherwise the card's player is hidden.
        if (poi.hasAudio() && (player != null || audioAutoplay)) {
            ViewUtils.setVisibilityValue(player, View.VISIBLE);
            playAudio(poi.getAudioFile(), player);
        } else {
            ViewUtils.setVisibilityValue(player, View.INVISIBLE);
        }
    }

    private void addGpsItem(ArrayList<GpsOption> optionsList, GpsOption item) {
        if (item != null) {
            optionsList.add(item);
        }
    }

    /**
     * Pushes a child screen through the host with the animations getFragmentAnimations picks for
     * the tag; the result tells whether the push happened.
     */
    private boolean showFragment(BaseCardFragment fragment, String tag) {
        Pair<Integer, Integer> animation = getFragmentAnimations(tag);
        return listener
                .pushFragment(fragment, tag, animation.first.intValue(), animation.second.intValue());
    }

    /**
     * Resets per-view state, reads saved or entry state, binds views and starts loading. Map setup
     * runs only when the layout has a map view and there is a session; the rest needs a host
     * listener and a view. Returns the view it was given.
     */
    private View initViews(View view, final MainActivity.NavigationEntry guide, Bundle instanceState) {
        legacyMode = Compat.legacyDevice;
        minicardThresholdWidth = getResources()
                .getDimensionPixelSize(R.dimen.view_00_poi_minicard_threshold_width);
        minicardMaxWidth = getResources()
                .getDimensionPixelSize(R.dimen.view_00_poi_minicard_max_width);

        setHelpIndex(2);

        gpsSimulated = Preferences.getInstance().getBoolean("gpsSimulated", true);
        filteredPoiListEnabled =
                Preferences.getInstance().getBoolean("filteredPOIList", false);
        mapRefAvailable = false;
        activityCreated = false;
        poiListOpened = false;
        viveListOpened = false;
        routePoiListOpened = false;
        gpsOptionsOpened = false;
        linksListOpened = false;
        // -1 matches no mode, so the setGpsVisibleAndOption call below always applies the entry's
        // mode.
        gpsMode = -1;
        gpsOptions = null;
        String emptyText = "";
        title = "";
        subTitle = "";
        guideSession = guide;
        minicardWidthOverride = false;
        linkList = null;
        poiList = null;
        geoLocator = new DistanceTracker(getContext());
        geoLocator.setEnabled(true);
        mapRotationOffset = 0;
        globalDistanceFormat = TextManager.getInstance().getStringOrDefault("global_distance",
                "%s");
        following = false;
        pendingNavigationClear = false;
        minicardHidden = true;
        clearNavigationOnHide = true;
        navigationPois = null;
        initPoiArgs(guide);
        // Without instance state, the entry's extras are read under the same keys
        // onSaveInstanceState writes.
        Bundle savedState = instanceState == null ? guide.getExtras() : instanceState;
        if (savedState != null) {
            poiListOpened = savedState.getBoolean("openedPOIList");
            viveListOpened = savedState.getBoolean("openedViveList");
            routePoiListOpened = savedState.getBoolean("openedRoutePOIList");
            gpsOptionsOpened = savedState.getBoolean("openedGPSOptions");
            linksListOpened = savedState.getBoolean("openedLinksList");
            mapRefOpened = savedState.getBoolean("openedMapRef");
            simLongitude = savedState.getDouble("simLongitude", 0.0);
            simLatitude = savedState.getDouble("simLatitude", 0.0);
            wasFollowing = savedState.getBoolean("isFollowing");
        }
        if (listener != null && view != null) {
            logoView = view.findViewById(R.id.logo);
            ArrayList<String> paths =
                    TextManager.parseStringList(TextManager.getInstance().getString("guide_icons"),
                            "\\|");
            Drawable icon = ViewUtils.createFrameAnimation(getContext(),
                    paths,
                    Preferences.getInstance().getInt("logoDuration", 10000));
            ViewUtils.setImageDrawableSafe(logoView, icon);
            filterButton = view.findViewById(R.id.btnFilterPOI);
            ViewUtils.setVisibilityValue(filterButton, View.INVISIBLE);
            ViewUtils.setClickListener(filterButton, filterClickListener);
            centerMarker = new MapItem();
            centerMarker.setHidden(true);
            LocationService.init(view.getContext());
            scaleView = view.findViewById(R.id.scaleView);

            guideSession = guide;
            releaseToken = 1;
            northImage = view.findViewById(R.id.northImage);
            // Both fields refer to the same TextView.
            centerDistanceView = centerDistanceLabel =
                    view.findViewById(R.id.centerDistanceLabel);
            waitingGpsView = view.findViewById(R.id.waitingGPSView);
            ViewUtils.setVisibilityValue(waitingGpsView, View.INVISIBLE);
            debugInfo = view.findViewById(R.id.debugInfo);
            bannerTitle = (TextView) ViewUtils.findView(view, R.id.bannerTitle);
            bannerSubTitle = (TextView) ViewUtils.findView(view, R.id.bannerSubTitle);
            if (bannerTitle != null) {
                baseTitle = bannerTitle.getText().toString();
            }
            baseSubTitle = bannerSubTitle != null ? bannerSubTitle.getText().toString() : emptyText;
            mapView = view.findViewById(R.id.mapView);
            if (mapView != null && guideSession != null) {
                mapView.setBitmapLoaderListener(AppConfig.getInstance());
                mapView.setBackgroundColor(ViewUtils.getColorCompat(getContext(),
                        R.color.map_background));

                mapView.setListener(mapOverlayListener);
                mapView.setDoubleTouchEnabled(false);

                // The host returns the subscription for this guide; onDestroyView hands it back
                // through releaseContentItem.
                poiStore =
                        listener.loadContent(guideSession.getGuideId(),
                                guideSession.getServerData());
                mapView.setDefaultLayer(3);
                // Zoom limits, clip bounds, the base tile layer and the home view are set in one
                // batch before the first position is applied.
                mapView.beginUpdate();
                mapView.setZoomMin(poiStore.getMinZoom());
                mapView.setZoomMax(poiStore.getMaxZoom());
                mapView.setClipBounds(poiStore.getClipBounds());

                TileMapLayer tileLayer = createMapLayer();
                mapView.addLayer(tileLayer);

                mapView.setHomeView(poiStore.getHomeCenter(), poiStore.getHomeZoom());

                if (savedState != null) {
                    // Keys absent from the entry extras read as 0.0 through Bundle.getDouble.
                    mapView.setCenterAndZoom(new GeoPoint2(savedState.getDouble(
                            "xMap"),
                            savedState.getDouble("yMap")),
                            savedState.getDouble("zMap"),
                            JGMapView.MOVE_NOW);
                } else {
                    mapView.zoomToHome(JGMapView.MOVE_NOW);
                }
                mapView.endUpdate(true);
                mapView.setDefaultLayer(3);
                // The card is configured once here and the reference dropped; initMinicard finds
                // the same view again when a POI is first shown.
                minicardView = view.findViewById(R.id.minicardView);
                minicardView.setForcedShowDistance(false);
                minicardView.setListener(minicardListener);
                minicardView.setClearNavigationListOnFail(true);
                minicardView.setUsingMercatorRepresentation(true);
                minicardView.setNavigationGroupType(0);
                minicardView = null;
                zoomInitButton = (ImageButton) ViewUtils
                        .setClickListener(view.findViewById(R.id.btnZoomInit), recenterClickListener);
                zoomInButton = (ImageButton) ViewUtils
                        .setClickListener(view.findViewById(R.id.btnZoomIn), zoomInClickListener);
                zoomOutButton = (ImageButton) ViewUtils
                        .setClickListener(view.findViewById(R.id.btnZoomOut), zoomOutClickListener);
                poiListButton = (ImageButton) ViewUtils
                        .setClickListener(view.findViewById(R.id.btnShowPOIList), poiListClickListener);
                backButton = view.findViewById(R.id.btnBack);

                linksButton = ViewUtils
                        .setClickListener(view.findViewById(R.id.btnShowLinks), linksClickListener);
                linksLabel = ViewUtils
                        .findView(view, R.id.btnShowLinksLabel);
                viveButton = ViewUtils
                        .setClickListener(view.findViewById(R.id.btnShowVive), viveClickListener);
                gpsButton = (ImageButton) ViewUtils
                        .setClickListener(view.findViewById(R.id.btnGPS), gpsClickListener);
                mapRefButton = (ImageButton) ViewUtils
                        .setClickListener(view.findViewById(R.id.btnMapRef), mapRefClickListener);
                followButton = (ImageButton) ViewUtils
                        .setClickListener(view.findViewById(R.id.btnFollow), followClickListener);
                mapCardView = ViewUtils
                        .setClickListener(view.findViewById(R.id.mapCardView), mapCardClickListener);
                mapCardLabel = view.findViewById(R.id.mapCardLabel);
                ViewUtils.setVisibilityValue(poiListButton, View.INVISIBLE);
                setLinksAvailable(false);
                setViveAvailable(false);
                ViewUtils.setEnabledState(viveButton, true);
                ViewUtils.setVisibilityValue(mapRefButton, View.GONE);
                ViewUtils.setVisibilityValue(followButton, View.GONE);
                ViewUtils.setVisibilityValue(mapCardView, View.INVISIBLE);

                // The listener goes on before load, so callbacks fired during loading reach it.
                poiStore.addListener(subscriptionListener);
                poiStore.load();
            }
            audioButton = (ImageButton) ViewUtils
                    .setClickListener(view.findViewById(R.id.btnAudio), audioClickListener);
            favouriteButton = (ImageButton) ViewUtils.setClickListener(view.findViewById(R.id.btnFavourite), favouriteClickListener);
            viewReady = true;
            poiAudioMode = false;

            // GPS controls start hidden; onInitLoaded shows them unless the guide is simulated.
            ViewUtils.setVisibilityValue(gpsButton, View.INVISIBLE);
            ViewUtils.setVisibilityValue(northImage, View.INVISIBLE);
            ViewUtils.setVisibilityValue(scaleView, View.INVISIBLE);
            rotateNorthImage(0.0f);

            if (guideSession != null) {
                ConnectionManager.getInstance()
                        .addListener(connectionListener,
                                guideSession.getServerData());
            }
            setAudioEnabled(guide.isAudioOn());
            // Must come after the map setup, since each mode change touches mapView and gpsButton.
            setGpsVisibleAndOption(guide.getLocationMode());
            onInitViews(view, guide, savedState);
        }
        return view;
    }

    /**
     * Request code 2 brings the result back to onActivityResult, which starts real GPS if
     * permission was granted in the settings meanwhile.
     */
    private void openAppSettings() {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        startActivityForResult(intent, 2);
    }

    protected void onInitViews(View view, MainActivity.NavigationEntry entry, Bundle savedInstanceState) {
        throw null;
    }

    protected void setLinksAvailable(boolean available) {
        throw null;
    }

    protected void onPoiUpdated() {
        throw null;
    }

    /**
     * Maps the filterClass preference to a filter. Example: "BDGuidePOIPanoFilter" gives a
     * PanoFilter; BDGuideCustomFilter, an unknown class or the empty default all give a
     * CustomFilter, enabled only when filterParams is non-empty.
     */
    Poi.PoiFilter buildFilter() {
        String filterClass =
                Preferences.getInstance().getString("filterClass", "");
        int logicIndex = -1;
        switch (filterClass) {
            case "BDGuidePOITypeFilter":
                logicIndex = 0;
                break;
            case "BDGuidePOIPanoFilter":
                logicIndex = 1;
                break;
            case "BDGuideCustomFilter":
                logicIndex = 2;
                break;
        }
        if (logicIndex == 0) {
            return new Poi.TypeFilter(true, Preferences.getInstance().getString("filterParams", ""));
        }
        if (logicIndex == 1) {
            return new Poi.PanoFilter(true);
        }
        String filterParams =
                Preferences.getInstance().getString("filterParams", "");
        return new Poi.CustomFilter(filterParams.length() > 0);
    }

    /**
     * GPS and map-reference screens slide from the left, links from the right, and every other tag
     * up from the bottom.
     */
    protected Pair<Integer, Integer> getFragmentAnimations(String tag) {
        switch (tag) {
            case "GPSFragment":
            case "MapRefFragment":
                return new Pair<>(R.animator.fragment_slide_in_left,
                        R.animator.fragment_slide_out_left);
            case "LinkListFragment":
                return new Pair<>(R.animator.fragment_slide_in_right,
                        R.animator.fragment_slide_out_right);
            default:
                return new Pair<>(R.animator.fragment_slide_in_up,
                        R.animator.fragment_slide_out_down);
        }
    }

    @Override
    protected String getScreenName() {
        return "GuideFragment";
    }

    protected void setViveAvailable(boolean available) {
        throw null;
    }

    @Override
    public boolean allowsBack() {
        return true;
    }

    @Override
    protected void onPauseMap() {
        ViewUtils.stopFrameAnimation(logoView);
        if (mapView != null) {
            mapView.onPause();
        }
        geoLocator.pause();
        ConnectionManager.getInstance().setPaused(true);
        super.onPauseMap();
    }

    /**
     * Rebuilds the option table. The real option is added only when the device offers a location
     * service, so gpsOptions.get(GPS_REAL) can be null; setGpsItemSelected and addGpsItem both
     * skip a null.
     */
    public void setGpsVisibleAndOption(int option) {
        TextManager textManager = TextManager.getInstance();
        gpsOptions = new SparseArray<GpsOption>(3);
        gpsOptions.put(GPS_NONE,
                new GpsOption(GPS_NONE,
                        textManager.getString("view_04_gps_item_off"),
                        textManager.getString("view_04_gps_item_off_help")));
        if (LocationService.getInstance().isAvailable(getContext())) {
            gpsOptions.put(GPS_REAL,
                    new GpsOption(GPS_REAL,
                            textManager.getString("view_04_gps_item_real"),
                            textManager.getString("view_04_gps_item_real_help")));
        }
        gpsOptions.put(GPS_SIMULATED,
                new GpsOption(GPS_SIMULATED,
                        textManager.getString("view_04_gps_item_simulated"),
                        textManager.getString("view_04_gps_item_simulated_help")));
        // Only a simulated start reuses the saved coordinates.
        simStartSet = (option == GPS_SIMULATED);
        setGpsOption(option);
    }

    @Override
    protected void onResumeMap() {
        super.onResumeMap();
        ViewUtils.startFrameAnimation(logoView, getContext(),
                android.R.anim.fade_in, 500, 500);
        if (mapView != null) {
            mapView.onResume();
        }

        geoLocator.resume();
        ConnectionManager.getInstance().setPaused(false);
    }

    /**
     * With a card's player the playback is released and saved against activeFragment, and
     * onReleaseAudio later resumes it; otherwise any MediaPlayer clip is stopped outright.
     */
    @Override
    protected void onStopAudio() {
        super.onStopAudio();
        JGAudioPlayer player = audioPlayer;
        if (player == null) {
            stopAudio();
        } else {
            player.releaseAndSave(activeFragment);
        }
    }

    @Override
    protected void onReleaseAudio() {
        super.onReleaseAudio();
        JGAudioPlayer player = audioPlayer;
        if (player != null) {
            player.resume();
        }
    }

    /**
     * Two steps: the tag picks a case, then the case shows the back button again, clears that
     * screen's opened flag and applies what it returned. Unknown tags only reset the help index.
     */
    @Override
    public void onFragmentResult(Bundle args, String tag) {
        // FilteredPOIListFragment keeps this starting value of 2.
        int optionId = 2;
        setHelpIndex(2);

        switch (tag) {
            case "POIListFragment":
                optionId = 0;
                break;
            case "ViveListFragment":
                optionId = 1;
                break;
            case "FilteredPOIListFragment":
                break;
            case "GPSFragment":
                optionId = 3;
                break;
            case "MapRefFragment":
                optionId = 4;
                break;
            case "LinkListFragment":
                optionId = 5;
                break;
            default:
                optionId = -1;
                break;
        }
        switch (optionId) {
            case 0:
                ViewUtils.setVisibilityValue(backButton, View.VISIBLE);
                if (args != null && poiStore != null) {
                    // Without gpsOptionId the current mode is passed, which setGpsOption treats as
                    // no change.
                    setGpsOption(args.getInt("gpsOptionId", gpsMode));
                    Poi poi = findPoi(args.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = poiList;
                        // The list the POI was picked from becomes the minicard's navigation list;
                        // centerOnPoi then selects the POI, and that selection hands the list
                        // over.
                        setNavigationFromList(adapter != null ? adapter.getPois() : null,
                                "view_04_poi_list");
                        navigationGroupType = 0;
                        centerOnPoi(poi);
                        ConnectionManager.getInstance().logEvent(76, poi.getTitle());
                    }
                }
                poiListOpened = false;
                break;
            case 1:
                ViewUtils.setVisibilityValue(backButton, View.VISIBLE);
                if (args != null && poiStore != null) {
                    setGpsOption(args.getInt("gpsOptionId", gpsMode));
                    Poi poi = findPoi(args.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = viveList;
                        setNavigationFromList(adapter != null ? adapter.getPois() : null,
                                "view_04_poi_list");
                        navigationGroupType = 0;
                        centerOnPoi(poi);
                        ConnectionManager.getInstance().logEvent(76, poi.getTitle());
                    }
                }
                viveListOpened = false;
                break;
            case 2:
                ViewUtils.setVisibilityValue(backButton, View.VISIBLE);
                if (args != null && poiStore != null) {
                    setGpsOption(args.getInt("gpsOptionId", gpsMode));
                    Poi poi = findPoi(args.getString("poiId"));
                    if (poi != null) {
                        PoiListAdapter adapter = filteredPoiList;
                        setNavigationFromList(adapter != null ? adapter.getPois()
                                : null, "view_04_poi_list");
                        navigationGroupType = 0;
                        centerOnPoi(poi);
                        ConnectionManager.getInstance().logEvent(76, poi.getTitle());
                    }
                }
                routePoiListOpened = false;
                break;
            case 3:
                ViewUtils.setVisibilityValue(backButton, View.VISIBLE);
                if (args != null) {
                    int gpsOption = args.getInt("optionId");
                    setGpsOption(gpsOption);
                    ConnectionManager.getInstance()
                            .logAction(gpsOptionToAction(gpsOption));
                }
                gpsOptionsOpened = false;
                break;
            case 4:
                mapRefFragment = null;
                ViewUtils.setVisibilityValue(backButton, View.VISIBLE);
                mapRefOpened = false;
                break;
            case 5:
                ViewUtils.setVisibilityValue(backButton, View.VISIBLE);
                linksListOpened = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
        restoreLinkFragment();
        restorePoiListFragment();
        restoreViveList();
        restoreFilteredList();
        restoreGpsFragment();
        restoreMapRefFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the settings round-trip started by openAppSettings.
        if (requestCode == 2) {
            if (ViewUtils
                    .hasPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                startRealGps();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jgview_04_guide,
                container,
                false);
        return initViews(view,
                listener.findEntryByTag("GuideFragment"),
                savedInstanceState);
    }

    /**
     * Tears down what initViews set up: stops listening to the server, stops audio, releases the
     * tracker, detaches the map listener, returns the subscription to the host and releases the
     * guide with its token.
     */
    @Override
    public void onDestroyView() {
        View view = getView();

        ConnectionManager.getInstance()
                .removeListener(connectionListener);

        stopAudio();
        audioPlayer = null;
        geoLocator.release();

        if (view != null) {
            if (mapView != null) {
                mapView.setListener(null);
            }
        }
        CardSubscription subscription = poiStore;
        if (subscription != null) {
            listener.releaseContentItem(subscription);
            poiStore = null;
        }
        Releasable guide = currentGuide;
        if (guide != null) {
            guide.release(releaseToken);
            currentGuide = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (!hasOpenedList()) {
                setHelpIndex(2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Below Android M no request with code 1 is ever made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (requestCode == 1) {
            if (grantResults.length == 0) {
                return;
            }
            // Only the first result is checked, as code 1 asks for a single permission.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                TextManager.getInstance()
                        .showYesNo("view_04_alert_gps_permission",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        openAppSettings();
                                    }
                                }, null, getContext());
            } else {
                startRealGps();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Writes the keys initViews reads back, and nothing when the layout has no map. The simulated
     * position is saved only in simulated mode, and reused only when the restored mode is
     * simulated too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            outState.putDouble("xMap", mapView.getCenter().x);
            outState.putDouble("yMap", mapView.getCenter().y);
            outState.putDouble("zMap", mapView.getZoom());
            outState.putBoolean("openedPOIList", poiListOpened);
            outState.putBoolean("openedViveList", viveListOpened);
            outState.putBoolean("openedRoutePOIList",
                    routePoiListOpened);
            outState.putBoolean("openedGPSOptions", gpsOptionsOpened);
            outState.putBoolean("openedLinksList", linksListOpened);
            outState.putBoolean("openedMapRef", mapRefOpened);
            outState.putBoolean("isFollowing", following);
            if (gpsMode == GPS_SIMULATED) {
                GeoPoint location = geoLocator.getPosition();
                outState.putDouble("simLongitude", location.longitude);
                outState.putDouble("simLatitude", location.latitude);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Stops whichever player is active: a card's player is stopped and forgotten, while a
     * MediaPlayer is stopped, reset and released and the seek position set to -1.
     */
    @Override
    protected void stopAudio() {
        super.stopAudio();
        if (audioPlayer != null) {
            synchronized (this) {
                audioPlayer.stop();
                audioPlayer = null;
            }
        } else if (mediaPlayer != null) {
            synchronized (this) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                mediaSeekPosition = -1;
            }
        }
    }

    /**
     * Filter for the options screen. Real GPS is refused without permission, and refused with a
     * dialog offering the location settings when location is switched off; off and simulated
     * always pass.
     */
    private boolean checkGpsAvailable(GpsOption item) {
        if (item.getId() == GPS_REAL) {
            if (!LocationService
                    .getInstance()
                    .checkPermission(getActivity())) {
                return false;
            }
            if (!LocationService
                    .getInstance()
                    .isEnabled(getContext())) {
                TextManager.getInstance()
                        .showYesNo("view_04_alert_gps_disabled",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (listener != null) {
                                            listener.openLocationSettings(1);
                                        }
                                    }
                                },
                                null,
                                getActivity());
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts the given list in place and returns it; listType is 0 for the POI list, 1 for the
     * filtered list and 2 for the vive list.
     */
    private List<Poi> sortPois(List<Poi> pois, final int listType) {
        Collections.sort(pois, new Comparator<Poi>() {
            // POIs are ordered by compareOrder, and the group comparison breaks ties. With no group
            // difference either, titles decide.
            @Override
            public int compare(Poi poi1, Poi poi2) {
                // compareGroup is computed first even when the order alone decides.
                int group = poi1.compareGroup(poi2, listType);
                int order = poi1.compareOrder(poi2, listType);
                if (order != 0) {
                    return order;
                }
                return (group != 0) ? group : poi1.getTitle().compareTo(poi2.getTitle());
            }
        });
        return pois;
    }

    /**
     * Moves the selected mark in the option table from the old mode to the new one; with gpsMode
     * at -1 or a missing option the lookup is null and nothing is marked. onGpsModeChanged runs
     * before the host learns the mode.
     */
    private void setGpsMode(int mode) {
        setGpsItemSelected(gpsOptions.get(gpsMode), false);
        gpsMode = mode;
        onGpsModeChanged(mode);
        if (listener != null) {
            listener.setLocationMode(mode, false);
        }
        setGpsItemSelected(gpsOptions.get(gpsMode), true);
    }

    /**
     * Adds or removes the guide through the session's server data, shows a toast, logs the change
     * and refreshes the button from the guide's new state.
     */
    private void toggleFavourite(Download guide) {
        if (guide == null) {
            return;
        }
        ConnectionManager manager;
        String value;
        int action;
        if (guide.isFavourite()) {
            guideSession.getServerData().removeFavorite(guide);
            TextManager.getInstance()
                    .showToastFormatted("favourites_removed",
                            getActivity(),
                            Toast.LENGTH_SHORT,
                            guide.toString());
            manager = ConnectionManager.getInstance();
            value = String.valueOf(guide.getId());
            action = 26;
        } else {
            guideSession.getServerData().addFavorite(guide);
            TextManager.getInstance()
                    .showToastFormatted("favourites_added",
                            getActivity(),
                            Toast.LENGTH_SHORT,
                            guide.toString());
            manager = ConnectionManager.getInstance();
            value = String.valueOf(guide.getId());
            action = 25;
        }
        manager.logEvent(action, value);
        ViewUtils.setSelectedState(favouriteButton,
                guide.isFavourite());
    }

    private void clearMinicardGeo() {
        if (minicardView != null) {
            minicardView.setGeoDevice(null);
        }
    }

    /**
     * Restores each POI's normal visibility after a navigation list had hidden the rest.
     */
    private void refreshNavigationLayer() {
        mapView.beginUpdate();
        poiStore.resetPoiVisibility();
        mapView.endUpdate(true);
    }

    /**
     * Needs a non-null minicardView; the hide listener calls it before dropping the reference.
     */
    private void clearNavigationList() {
        minicardView.setNavigationList(null);
        refreshNavigationLayer();
    }

    /**
     * Writes the route length only while the map-center marker is visible, that is while the route
     * runs from the user to the map center.
     */
    private void updateDistanceLabel() {
        MapItem layer = mapCenterMarker;
        if (layer != null && !layer.isHidden()) {
            TextView label = centerDistanceLabel;
            if (label != null) {
                label.setText(String.format(globalDistanceFormat,
                        TextManager.getInstance().formatDistance(routeOverlay.getDistance())));
            }
        }
    }

    private TileMapLayer createMapLayer() {
        return new TileMapLayer(new DatabaseTileSource(poiStore.getTileSourceInfo()),
                poiStore.getLayerInfo(),
                null,
                createTileCache());
    }

    /**
     * Follow is offered in simulated mode when the guide has flag 131072, in real mode with flag
     * 8192, and never when off. Each change resets following and treats the map as dragged.
     */
    private void onGpsModeChanged(int mode) {
        followAvailable = mode == GPS_SIMULATED && poiStore.hasFlag(131072)
                || mode == GPS_REAL && poiStore.hasFlag(8192);
        following = false;
        mapDragged = true;
        updateFollowButton();
        // A saved follow state replays one follow click; with following just set false, that click
        // turns it back on.
        if (wasFollowing) {
            wasFollowing = false;
            followClickListener.onClick(null);
        }
    }

    private EntryCache createTileCache() {
        // Enough tiles for four screens, but never fewer than 30
        int cacheSize = (AppConfig.getInstance().getScreenWidth() / 256 + 1)
                * (AppConfig.getInstance().getScreenHeight() / 256 + 1) * 4;
        // Example: a 1080x1920 screen gives (4+1)*(7+1)*4 = 160 entries and a first argument of
        // 160*3*20000 = 9,600,000; a 320x480 screen gives 16, raised to 30.
        if (cacheSize < 30) {
            cacheSize = 30;
        }
        return new EntryCache(cacheSize * 3 * 20000,
                cacheSize);
    }

    /**
     * The button shows only when follow is offered and the map is not dragged, and follow mode
     * engages only when it is also toggled on.
     */
    private void updateFollowButton() {
        ViewUtils.setSelectedState(followButton,
                following);
        boolean shown = followAvailable && !mapDragged;
        ViewUtils.setVisibilityValue(followButton, shown ? View.VISIBLE : View.GONE);
        setFollowMode(shown && following);
    }

    // Shows either the distance line to the selected POI or to the map center
    private void updateCenterLayer() {
        // Off mode leaves the layers alone, and an unknown position hides all three. Otherwise,
        // with no POI and no follow the route runs to the map center with its label; a selected
        // POI moves the route end to centerMarker and hides the center marker and label; following
        // with no POI hides the route too.
        if (gpsMode > GPS_NONE) {
            if (positionMarker.isHidden()) {
                ViewUtils.setVisibilityValue(centerDistanceView, View.INVISIBLE);
                mapCenterMarker.setHidden(true);
                routeOverlay.setHidden(true);
            } else {
                boolean markerHidden = centerMarker.isHidden();
                boolean centerHidden = mapRotationFollow || !markerHidden;
                if (markerHidden) {
                    if (!mapRotationFollow) {
                        routeOverlay.setEnd(mapCenterMarker);
                    }
                } else {
                    routeOverlay.setEnd(centerMarker);
                }
                routeOverlay.setHidden(markerHidden && mapRotationFollow);
                mapCenterMarker.setHidden(centerHidden);
                ViewUtils.setVisibilityValue(centerDistanceView, !centerHidden ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Reads a comma-separated list of combo ids under param and resolves each through the
     * subscription, skipping ids that give no source. A null chunk list gives a null result, not
     * an empty one.
     */
    private ArrayList<ComboSource> ensureComboList(String param) {
        QueryParams combos = poiStore.getCombos();
        ArrayList<ComboSource> result = null;
        ArrayList<String> chunks = TextManager.parseStringList(combos != null ?
                poiStore.getCombos().getString(param) : null, ",");
        if (chunks != null) {
            result = new ArrayList<>(chunks.size());
            for (String chunk : chunks) {
                ComboSource source = poiStore.getComboSource(chunk);
                if (source != null) {
                    result.add(source);
                }
            }
        }
        return result;
    }

    private void onPoiSelected(Poi poi) {
    }

    /**
     * Maps a mode to the action code logged for it; off and any other value log 22.
     */
    private int gpsOptionToAction(int gpsOption) {
        switch (gpsOption) {
            case GPS_SIMULATED:
                return 23;
            case GPS_REAL:
                return 24;
            default:
                return 22;
        }
    }

    /**
     * A null POI hides the route target; either way the route layers are recomputed.
     */
    private void setCenterPoi(Poi poi) {
        centerMarker.setHidden(poi == null);
        if (poi != null) {
            centerMarker.setPosition(poi.getPosition());
        }
        updateCenterLayer();
    }

    private MapItem poiLayerOf(Poi poi) {
        return (poi != null) ? poi.getMapItem() : null;
    }

    /**
     * Slides the card below the bottom edge over 400 ms and lets minicardHideListener finish. The
     * layout listener is removed first, since it would otherwise snap the card back to the bottom
     * edge during the slide.
     */
    private void slideOutMinicard() {
        if (minicardView != null) {
            View view = getView();
            if (view == null) {
                return;
            }
            // The navigation list survives the hide only when the guide enables it.
            clearNavigationOnHide = !navigationListEnabled;
            ViewUtils.removeGlobalLayoutListener(minicardView, minicardLayoutListener);
            minicardView.animate().setListener(null);
            minicardView.animate().cancel();
            minicardView.animate()
                    .y((float) view.getHeight())
                    .setDuration(400L)
                    .setInterpolator(accelerateInterpolator)
                    .setListener(minicardHideListener)
                    .start();
        }
    }

    private boolean hasOpenedList() {
        return poiListOpened || routePoiListOpened || gpsOptionsOpened || linksListOpened || viveListOpened;
    }

    /**
     * Builds the markers and route once, then adds them to the map on every call, because
     * resetMapLayers removes them. The route starts at the position marker; updateCenterLayer sets
     * its end.
     */
    private void initMapLayers() {
        if (positionMarker == null) {
            mapView.registerIcons("gps",
                    mapView.getContext(),
                    gpsIconFrames);
            positionMarker = new AnimatedMarker(false);
            positionMarker.setHidden(true);

            mapView.registerIcons("centro",
                    mapView.getContext(),
                    centerMarkerIcons);
            mapCenterMarker = new AnimatedMarker(true);
            // Keeps the center marker on the camera center on every map update.
            mapCenterMarker.setUpdater(new MapItemUpdater() {
                @Override
                public void updateItem(MapItem item, CameraTracker tracker) {
                    item.setPosition(tracker.getCamera().getCenter());
                }
            });
            mapCenterMarker.setHidden(true);
            routeOverlay = new RouteOverlay(Color.YELLOW, 1342177280, 2.0f);

            routeOverlay.setStart(positionMarker);
            ViewUtils.setVisibilityValue(centerDistanceView, View.INVISIBLE);
        }
        if (mapView != null) {
            updateCenterLayer();
            mapView.addOverlay(routeOverlay);
            mapView.addMarker(positionMarker, "gps");
            mapView.addMarker(mapCenterMarker, "centro");
        }
    }

    /**
     * Starts the card just below the visible area so showMinicard can slide it up. On views wider
     * than the scaled threshold the card gets a fixed width; example: scale 1.0, threshold 600 and
     * a 1080-pixel view give a width of minicardMaxWidth.
     */
    private void initMinicard(View view) {
        minicardView = view.findViewById(R.id.minicardView);
        if (minicardView != null) {
            if (gpsMode > GPS_NONE) {
                setMinicardGeoMode(3);
            }
            minicardView.setY((float) view.getHeight());
            minicardView.setVisibility(View.VISIBLE);
            if (!minicardWidthOverride
                    && view.getWidth() > AppConfig.getInstance().getScale() * minicardThresholdWidth) {
                RelativeLayout.LayoutParams containerParams =
                        (RelativeLayout.LayoutParams) minicardView.getLayoutParams();
                containerParams.width = (int) (AppConfig.getInstance().getScale() * minicardMaxWidth);
                minicardView.setLayoutParams(containerParams);
            }
        }
    }

    /**
     * Reads the navigation fields, so it must run before the overlay clears them after the
     * hand-off.
     */
    private void showNavigationList() {
        minicardView.setNavigationList(Poi.toNavigationList(navigationPois));
        minicardView.setNavigationListTitle(navigationTitle);
        minicardView.setNavigationCatFormat(navigationCatFormat);
        minicardView.setNavigationGroupType(navigationGroupType);
        applyNavigationList(navigationPois);
    }

    /**
     * Returns a DirectionsFragment, so callers always get that subclass.
     */
    public static GuideFragment newInstance() {
        return new DirectionsFragment();
    }

    /**
     * Plays a file through a fresh MediaPlayer: preparation is asynchronous, onPrepared seeks to
     * mediaSeekPosition (0) and starts, and completion releases through stopAudio. Returns true
     * once preparation has begun, false for a null or missing file or an IOException.
     */
    private boolean playAudioFile(File audioFile) {
        stopAudio();
        if (audioFile != null && audioFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(audioFile);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(fis.getFD());
                fis.close();
                mediaSeekPosition = 0;
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (this) {
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(mediaSeekPosition);
                                mediaPlayer.start();
                            }
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopAudio();
                    }
                });
                mediaPlayer.prepareAsync();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Uses the card's player when given, keeping it in audioPlayer so stopAudio and onStopAudio
     * reach it; without one it falls back to playAudioFile. Playback already running is stopped
     * first in both paths.
     */
    private boolean playAudio(File audioFile,
                              JGAudioPlayer player) {
        if (player == null) {
            return playAudioFile(audioFile);
        }
        stopAudio();
        if (audioFile != null && audioFile.exists()) {
            audioPlayer = player;
            player.load(audioFile, audioAutoplay);
            return true;
        }
        return false;
    }

    /**
     * Shows the filter button only when the filter matches at least one POI, and rebinds the
     * filtered list screen if it was open before recreation.
     */
    private void updateFilterButton() {
        ensureFilteredList();
        if (filteredPoiList.getCount() > 0) {
            ViewUtils.setVisibilityValue(filterButton, View.VISIBLE);
            if (routePoiListOpened) {
                restoreFilteredList();
            }
        } else {
            ViewUtils.setVisibilityValue(filterButton, View.INVISIBLE);
        }
    }

    /**
     * Built once; sorted as list type 1 only when the filtered-list preference is on, otherwise
     * left in the store's order.
     */
    private void ensureFilteredList() {
        if (filteredPoiList == null) {
            List<Poi> pois = poiStore.filterPois(buildFilter());
            filteredPoiList =
                    new FilteredPoiListAdapter(filteredPoiListEnabled ?
                            sortPois(pois, 1)
                            : pois,
                            1,
                            getActivity());
        }
    }

    /**
     * Order is off, real, simulated; a missing real option is skipped.
     */
    private void ensureGpsList() {
        if (gpsOptionList == null) {
            gpsOptionList = new ArrayList<>(gpsOptions.size());
            addGpsItem(gpsOptionList, gpsOptions.get(GPS_NONE));
            addGpsItem(gpsOptionList, gpsOptions.get(GPS_REAL));
            addGpsItem(gpsOptionList, gpsOptions.get(GPS_SIMULATED));
        }
    }

    /**
     * Links whose card type is -1 do nothing when tapped.
     */
    private void ensureLinkList() {
        if (linkList == null) {
            linkList =
                    new LinkAdapter(poiStore.getLinks(), getActivity());
            linkList.setListener(new LinkAdapter.LinkClickListener() {
                @Override
                public void onLinkClick(LinkAdapter adapter, LinkItem link) {
                    if (link != null && link.getCardType() != -1) {
                        openMapCard(link.getCardName(),
                                link.getCardType());
                        ConnectionManager.getInstance()
                                .logEvent(32, link.getCardName());
                    }
                }
            });
        }
    }

    /**
     * Wires a map-reference screen to the map: picking a spot moves the map there at once, and the
     * screen gets the map info, the visible area and the POIs passing the map-reference filter,
     * filtered once and cached in mapRefPois.
     */
    private void bindMapRef() {
        if (mapRefFragment != null) {
            mapRefFragment.setListener(new MapRefFragment.PositionListener() {
                @Override
                public void onPositionSelected(GeoPoint2 center) {
                    if (mapView != null) {
                        mapView.moveTo(center, JGMapView.MOVE_NOW);
                    }
                }
            });
            if (poiStore != null) {
                mapRefFragment.setMapInfo(poiStore.getMapRefInfo());
                if (mapRefPois == null) {
                    mapRefPois = poiStore.filterPois(new Poi.MapRefFilter(true));
                }
            }
            if (mapView != null) {
                mapRefFragment.update(mapView.getDrawableArea());
            }
            mapRefFragment.setPois(mapRefPois);
        }
    }

    /**
     * Built once from the combo filter, sorted as list type 0, and shared by the list screen and
     * auto-navigation.
     */
    private void ensurePoiList() {
        if (poiList == null) {
            poiList = new PoiListAdapter(sortPois(poiStore.filterPois(new Poi.ComboFilter(true)), 0),
                    0, getActivity());
        }
    }

    /**
     * Stores the list with titles looked up as titleKey plus _nav and _cat, and sets
     * pendingNavigationClear so the next minicard shown takes it over.
     */
    private void setNavigationFromList(List<Poi> list,
                                       String titleKey) {
        navigationPois = list;
        navigationCatFormat =
                TextManager.getInstance()
                        .getString(titleKey + "_cat");
        navigationTitle =
                TextManager.getInstance()
                        .getString(titleKey + "_nav");
        pendingNavigationClear = true;
    }

    /**
     * Built once; also tells setViveAvailable whether any POI passed the vive filter.
     */
    private void ensureViveList() {
        if (viveList == null) {
            viveList = new ViveListAdapter(sortPois(poiStore.filterPois(new Poi.ViveFilter(false)), 2),
                    2,
                    getActivity());
            setViveAvailable(viveList.getCount() > 0);
        }
    }

    /**
     * Rebinds an existing options screen after recreation; needs both the saved opened flag and
     * onActivityCreated having run.
     */
    private void restoreGpsFragment() {
        if (gpsOptionsOpened && activityCreated) {
            if (listener != null) {
                GpsFragmentBase fragment =
                        (GpsFragment) listener.findFragmentByTag("GPSFragment");
                if (fragment != null) {
                    ensureGpsList();
                    setHelpIndex(5);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    fragment.setOptions(gpsOptionList);
                }
            }
        }
    }

    /**
     * Needs linkList, which onLinksLoaded builds before calling this again.
     */
    private void restoreLinkFragment() {
        if (linksListOpened && activityCreated) {
            if (listener != null && linkList != null) {
                LinkListFragment fragment =
                        (LinkListFragment) listener.findFragmentByTag("LinkListFragment");
                if (fragment != null) {
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    fragment.setAdapter(linkList);
                }
            }
        }
    }

    /**
     * Needs mapRefAvailable, which onMapRefLoaded sets before calling this again.
     */
    private void restoreMapRefFragment() {
        if (mapRefOpened && activityCreated) {
            if (listener != null && mapRefAvailable) {
                MapRefFragment fragment = (MapRefFragment) listener.findFragmentByTag("MapRefFragment");
                if (fragment != null) {
                    mapRefFragment = fragment;
                    bindMapRef();
                    setHelpIndex(8);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Needs poiList, which onMapLoaded builds before calling this again.
     */
    private void restorePoiListFragment() {
        if (poiListOpened && activityCreated) {
            if (listener != null && poiList != null) {
                PoiListFragment fragment =
                        (PoiListFragment) listener.findFragmentByTag("POIListFragment");
                if (fragment != null) {
                    setHelpIndex(4);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    fragment.bindAdapter(poiList,
                            ensureComboList("combo_list"),
                            currentGuide);
                }
            }
        }
    }

    /**
     * Needs filteredPoiList, which updateFilterButton builds before calling this again.
     */
    private void restoreFilteredList() {
        if (routePoiListOpened && activityCreated) {
            if (listener != null && filteredPoiList != null) {
                PoiListFragment fragment =
                        (FilteredPoiListFragment) listener.findFragmentByTag("FilteredPOIListFragment");
                if (fragment != null) {
                    setHelpIndex(7);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    fragment.bindAdapter(filteredPoiList,
                            ensureComboList("combo_filtered_list"),
                            currentGuide);
                }
            }
        }
    }

    /**
     * Needs viveList, which onMapLoaded builds before calling this again.
     */
    private void restoreViveList() {
        if (viveListOpened && activityCreated) {
            if (listener != null && viveList != null) {
                PoiListFragment fragment =
                        (ViveListFragment) listener.findFragmentByTag("ViveListFragment");
                if (fragment != null) {
                    setHelpIndex(4);
                    ViewUtils.setVisibilityValue(backButton, View.INVISIBLE);
                    fragment.bindAdapter(viveList,
                            ensureComboList("combo_vive_list"),
                            currentGuide);
                }
            }
        }
    }
}
