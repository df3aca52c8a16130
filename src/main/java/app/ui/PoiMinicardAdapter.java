package app.ui;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import model.Poi;

/**
 * Hands each PoiMinicardListener slot on to the names the screens override: the guide screen's
 * onLocate / onNavigate / onOpen and the panorama screen's onCloseClicked / onNavigate /
 * onPoiClicked(view, poi). All of them do nothing by default.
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

    public void onNavigate(PoiMinicardView view, String action) {
    }

    public void onOpen(PoiMinicardView view, Poi poi) {
    }

    public void onPoiClicked(PoiMinicardView view, Poi poi) {
    }
}
