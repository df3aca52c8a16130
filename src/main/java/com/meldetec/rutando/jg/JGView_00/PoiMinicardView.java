package com.meldetec.rutando.jg.JGView_00;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.List;

import app.text.TextManager;
import app.text.ViewUtils;
import app.ui.PoiMinicardListener;
import location.DistanceListener;
import location.DistanceTracker;
import model.Poi;
import quadtree.GeoPoint;

/**
 * The card that slides up over the map for the selected POI: its title, the distance from the
 * user, an audio player, buttons to centre the map on it and to open its card, and, while a POI
 * list is being walked, that list's name, the POI's place in it and buttons to the previous and
 * next POI. Its children come from the layout (ids minicardTitle, minicardDistance,
 * minicardNavigation, minicardCounter, btnMinicardPrev, btnMinicardNext, btnMinicardLocate,
 * btnMinicardOpen, audioPlayer).
 */
public class PoiMinicardView extends RelativeLayout {
    private Poi poi;
    private PoiMinicardListener listener;
    private boolean forcedShowDistance;
    private boolean mercator;
    private boolean clearNavigationListOnFail;
    private int navigationGroupType;
    private int geoMode;
    private List<String> navigationList;
    private String navigationTitle;
    private String navigationCatFormat;
    private DistanceTracker geoDevice;
    private GeoPoint userLocation;

    private TextView titleLabel;
    private TextView distanceLabel;
    private TextView navigationLabel;
    private TextView counterLabel;
    private View navigationPanel;

    /**
     * Registered on the geo device by setGeoDevice. A lost fix clears the user location so the
     * distance hides, and each new position measures again.
     */
    private final DistanceListener distanceListener = new DistanceListener() {
        @Override
        public void onStatusChanged(DistanceTracker tracker, boolean active, boolean hasFix) {
            // Only losing the fix matters here; once it returns, the next onLocationChanged brings
            // the position.
            if (!hasFix) {
                setUserLocation(null, false);
            }
        }

        @Override
        public void onLocationChanged(DistanceTracker tracker, GeoPoint position, float altitude) {
            setUserLocation(position, true);
        }
    };

    public PoiMinicardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleLabel = findViewById(R.id.minicardTitle);
        distanceLabel = findViewById(R.id.minicardDistance);
        navigationLabel = findViewById(R.id.minicardNavigation);
        counterLabel = findViewById(R.id.minicardCounter);
        navigationPanel = findViewById(R.id.minicardNavigationPanel);
        ViewUtils.setClickListener(findViewById(R.id.btnMinicardLocate), v -> {
            if (listener != null) {
                listener.onPoiClicked(this);
            }
        });
        ViewUtils.setClickListener(findViewById(R.id.btnMinicardOpen), v -> {
            if (listener != null) {
                listener.onPoiDetailsRequested(this, poi);
            }
        });
        ViewUtils.setClickListener(findViewById(R.id.btnMinicardPrev), v -> navigate(-1));
        ViewUtils.setClickListener(findViewById(R.id.btnMinicardNext), v -> navigate(1));
        // The children exist only from here on, so this applies any POI, list or location that was
        // set before inflation.
        updateNavigation();
        updateDistance();
    }

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
        ViewUtils.setTextSafe(titleLabel, poi != null ? poi.getTitle() : "");
        // With clearing on, no POI or one missing from the list drops the list. With it off, the
        // list is kept and the panel only hides until a listed POI is shown again.
        if (navigationList != null && clearNavigationListOnFail
                && (poi == null || !navigationList.contains(poi.getId()))) {
            navigationList = null;
        }
        updateNavigation();
        updateDistance();
    }

    public JGAudioPlayer getAudioPlayer() {
        // Looked up on each call rather than kept in a field.
        return findViewById(R.id.audioPlayer);
    }

    public void setListener(PoiMinicardListener listener) {
        this.listener = listener;
    }

    // ---------------------------------------------------------------- navigation list

    public void setNavigationList(List<String> poiIds) {
        navigationList = poiIds;
        updateNavigation();
    }

    public void setNavigationListTitle(String title) {
        navigationTitle = title;
        updateNavigation();
    }

    /**
     * The format of the POI's place in the list: its position and the list's size.
     */
    public void setNavigationCatFormat(String format) {
        navigationCatFormat = format;
        updateNavigation();
    }

    public void setNavigationGroupType(int type) {
        navigationGroupType = type;
    }

    /**
     * A POI shown that is not in the navigation list drops the list.
     */
    public void setClearNavigationListOnFail(boolean clear) {
        clearNavigationListOnFail = clear;
    }

    private int navigationIndex() {
        // -1 when there is no list, no POI, or the id is not in the list. When an id appears
        // twice, its first place counts.
        return (navigationList == null || poi == null) ? -1 : navigationList.indexOf(poi.getId());
    }

    private void updateNavigation() {
        int index = navigationIndex();
        ViewUtils.setVisibilityValue(navigationPanel, index >= 0 ? View.VISIBLE : View.GONE);
        if (index >= 0) {
            ViewUtils.setTextSafe(navigationLabel, navigationTitle);
            // The format gets the 1-based position and the list size: "%d / %d" for the third of 8
            // POIs gives "3 / 8".
            ViewUtils.setTextSafe(counterLabel, TextManager.isEmpty(navigationCatFormat)
                    ? "" : String.format(navigationCatFormat, index + 1, navigationList.size()));
        }
    }

    /**
     * Asks the listener for the previous or next POI of the list (wrapping round).
     */
    private void navigate(int step) {
        int index = navigationIndex();
        if (index < 0 || listener == null) {
            return;
        }
        int size = navigationList.size();
        // index >= 0 means size > 0. Adding size before the modulo keeps the result non-negative:
        // at 0 with step -1 and 5 POIs, (0 - 1 + 5) % 5 = 4, the last POI.
        listener.onPoiAction(this, navigationList.get((index + step + size) % size));
    }

    // ---------------------------------------------------------------- distance

    public void setForcedShowDistance(boolean forced) {
        forcedShowDistance = forced;
        updateDistance();
    }

    /**
     * POI positions are mercator points (the map's) rather than longitude/latitude.
     */
    public void setUsingMercatorRepresentation(boolean mercator) {
        this.mercator = mercator;
    }

    public void setGeoMode(int mode) {
        geoMode = mode;
    }

    /**
     * The tracker whose position the distance is measured from; null stops measuring.
     */
    public void setGeoDevice(DistanceTracker device) {
        // Same tracker: returns before the listener is added again or the location is dropped.
        if (geoDevice == device) {
            return;
        }
        if (geoDevice != null) {
            geoDevice.removeListener(distanceListener);
        }
        geoDevice = device;
        // A position from the previous tracker does not apply, so the distance hides until the new
        // tracker reports.
        userLocation = null;
        if (device != null) {
            device.addListener(distanceListener, DistanceTracker.POSITION);
        }
        updateDistance();
    }

    public void setUserLocation(GeoPoint location, boolean valid) {
        userLocation = valid ? location : null;
        updateDistance();
    }

    /**
     * The direction the device faces, in degrees; the arrow turns with it.
     */
    public void setCompassOrientation(float degrees) {
        View arrow = findViewById(R.id.minicardArrow);
        if (arrow != null) {
            arrow.setRotation(degrees);
        }
    }

    /**
     * Shows the given distance in metres; -1 hides it.
     */
    public void setDistance(float metres) {
        // forcedShowDistance keeps the label visible, and empty, while there is no distance.
        boolean show = metres >= 0 || forcedShowDistance;
        ViewUtils.setVisibilityValue(distanceLabel, show ? View.VISIBLE : View.GONE);
        ViewUtils.setTextSafe(distanceLabel, metres >= 0 ? TextManager.getInstance().formatDistanceUnit(metres) : "");
    }

    private void updateDistance() {
        // Any of these missing hides the distance (-1).
        if (poi == null || userLocation == null || poi.getPosition() == null) {
            setDistance(-1);
            return;
        }
        // Mercator positions are converted. Otherwise x and y go to GeoPoint unchanged.
        GeoPoint target = mercator ? poi.getPosition().toGeoPoint()
                : new GeoPoint(poi.getPosition().x, poi.getPosition().y);
        setDistance((float) userLocation.distanceTo(target));
    }
}
