/*
 * Callbacks from a PoiMinicardView: a click, a named action string, and a request for a Poi's
 * details.
 */
package app.ui;

import com.meldetec.rutando.jg.JGView_00.PoiMinicardView;

import model.Poi;

public interface PoiMinicardListener {

    void onPoiClicked(PoiMinicardView view);

    void onPoiAction(PoiMinicardView view, String action);

    void onPoiDetailsRequested(PoiMinicardView view, Poi poi);
}
