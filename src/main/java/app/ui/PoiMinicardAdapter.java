package app.ui;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import model.Poi;

/**
 * A PoiMinicardListener that hands its three callbacks to hooks under the names the screens use
 * (the map screen: onLocate, onNavigate, onOpen; the panorama: onCloseClicked, onNavigate,
 * onPoiClicked with the POI); every hook does nothing unless overridden.
 */
public abstract class PoiMinicardAdapter implements PoiMinicardListener {

    @Override
    public void onPoiClicked(PoiMinicardView view) {
        onLocate(view);
        onCloseClicked(view);
    }

    @Override
    public void onPoiAction(PoiMinicardView view, String action) {
        onNavigate(view, action);
    }

    @Override
    public void onPoiDetailsRequested(PoiMinicardView view, Poi poi) {
        onOpen(view, poi);
        onPoiClicked(view, poi);
    }

    public void onLocate(PoiMinicardView view) {
    }

    public void onCloseClicked(PoiMinicardView view) {
    }

    public void onNavigate(PoiMinicardView view, String poiId) {
    }

    public void onOpen(PoiMinicardView view, Poi poi) {
    }

    public void onPoiClicked(PoiMinicardView view, Poi poi) {
    }
}
