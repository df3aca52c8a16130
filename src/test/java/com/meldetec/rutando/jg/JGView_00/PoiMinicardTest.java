/*
 * Inflates the guide layout in a bare Robolectric activity and drives the minicard inside it
 * through a listener that records each callback as a string. It checks the title and counter text
 * for a POI in a three-entry list, the callback each button produces, the distance label as a
 * tracker is attached and removed, and that setting a POI missing from the list hides the
 * navigation panel.
 */
package com.meldetec.rutando.jg.JGView_00;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.PoiMinicardAdapter;
import location.DistanceTracker;
import model.Poi;
import quadtree.GeoPoint;

/**
 * The map screen's minicard, as its layout builds it: the selected POI, walking a POI list with
 * the previous/next buttons, opening the card, and the distance from the tracked position.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiMinicardTest {

    @Test
    public void minicardWalksTheListOpensTheCardAndMeasuresTheDistance() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A null parent builds the view tree without attaching it to the activity's window, which
        // is enough for findViewById and performClick.
        View screen = LayoutInflater.from(activity).inflate(R.layout.fragment_jgview_04_guide, null);
        PoiMinicardView minicard = screen.findViewById(R.id.minicardView);
        assertNotNull(minicard.getAudioPlayer());
        assertNotNull(screen.findViewById(R.id.btnRouteTo));

        List<String> calls = new ArrayList<>();
        // Each callback appends one string, so the order and arguments of all four clicks can be
        // compared in a single assertion.
        minicard.setListener(new PoiMinicardAdapter() {
            @Override
            public void onPoiAction(PoiMinicardView view, String poiId) {
                calls.add("navigate " + poiId);
            }

            @Override
            public void onPoiDetailsRequested(PoiMinicardView view, Poi poi) {
                calls.add("open " + poi.getId());
            }

            @Override
            public void onPoiClicked(PoiMinicardView view) {
                calls.add("locate");
            }
        });
        minicard.setClearNavigationListOnFail(true);
        minicard.setUsingMercatorRepresentation(true);
        minicard.setNavigationList(Arrays.asList("a", "b", "c"));
        minicard.setNavigationListTitle("Puntos");
        // The positional arguments are the 1-based place in the list and the list size, so "a",
        // first of three, shows "1 / 3".
        minicard.setNavigationCatFormat("%1$d / %2$d");

        Poi a = new Poi("a", "Huella", "huella", 1, new GeoPoint(-6.0, 40.0).toMapPoint());
        minicard.setPoi(a);
        assertEquals("Huella", ((TextView) minicard.findViewById(R.id.minicardTitle)).getText().toString());
        assertEquals("1 / 3", ((TextView) minicard.findViewById(R.id.minicardCounter)).getText().toString());
        // The listener never calls setPoi, so the card stays on "a" and both clicks step from it:
        // previous wraps to "c" and next gives "b".
        minicard.findViewById(R.id.btnMinicardPrev).performClick();
        minicard.findViewById(R.id.btnMinicardNext).performClick();
        minicard.findViewById(R.id.btnMinicardOpen).performClick();
        minicard.findViewById(R.id.btnMinicardLocate).performClick();
        assertEquals(List.of("navigate c", "navigate b", "open a", "locate"), calls);

        // Distance from the tracker's position, 0.01 degrees of latitude north: about 1.1 km.
        TextView distance = minicard.findViewById(R.id.minicardDistance);
        assertEquals(View.GONE, distance.getVisibility());
        DistanceTracker tracker = new DistanceTracker(activity);
        tracker.setPosition(new GeoPoint(-6.0, 40.01), 0f);
        // Attaching a tracker that already has a position shows the label at once; the text is
        // only checked to contain a "1", whatever unit it is formatted in.
        minicard.setGeoDevice(tracker);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertTrue(distance.getText().toString(), distance.getText().toString().contains("1"));

        // A POI outside the list drops the list.
        minicard.setPoi(new Poi("z", "Fuente", null, 2, new GeoPoint(-6.0, 40.0).toMapPoint()));
        assertEquals(View.GONE, minicard.findViewById(R.id.minicardNavigationPanel).getVisibility());
        // With no tracker, the label goes back to hidden.
        minicard.setGeoDevice(null);
        assertEquals(View.GONE, distance.getVisibility());
    }
}
