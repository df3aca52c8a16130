package app.ui;

/**
 * Declares no methods, so subclasses must implement every PoiMinicardListener callback.
 */
public abstract class PoiMinicardAdapter implements PoiMinicardListener {
}
