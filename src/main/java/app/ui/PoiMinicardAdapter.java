/*
 * Being abstract, it is instantiated only through subclasses, which override just the
 * PoiMinicardListener callbacks they handle.
 */
package app.ui;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import model.Poi;

/**
 * A PoiMinicardListener whose three callbacks do nothing unless overridden.
 */
public abstract class PoiMinicardAdapter implements PoiMinicardListener {

    @Override
    public void onPoiClicked(PoiMinicardView view) {
    }

    @Override
    public void onPoiAction(PoiMinicardView view, String action) {
    }

    @Override
    public void onPoiDetailsRequested(PoiMinicardView view, Poi poi) {
    }
}
