package com.meldetec.library.extensions.ar;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One marker on a panorama: title, icons (normal and selected), its target and the object it
 * stands for. Its distance to the user is reported to the distance listeners when it changes.
 * Items sort by title.
 */
public class ARItem implements Comparable<ARItem> {

    private final String title;
    private final String subtitle;
    private final Bitmap icon;
    private final Bitmap iconSelected;
    private final ARTarget target;
    private final Object data;
    private int order;
    private int category;
    private boolean highlighted;
    /**
     * -1 means not known yet; hasDistance tests for this.
     */
    private float distance = -1f;
    private final ArrayList<DistanceListener> distanceListeners = new ArrayList<>();

    public ARItem(String title, String subtitle, Bitmap icon, Bitmap iconSelected, ARTarget target, Object data) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.iconSelected = iconSelected;
        this.target = target;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getIconSelected() {
        return iconSelected;
    }

    public Object getData() {
        return data;
    }

    /** Only items standing for something can be opened. */
    public boolean isInteractive() {
        return data != null;
    }

    public int getOrder() {
        return order;
    }

    public int getCategory() {
        return category;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean hasDistance() {
        return distance >= 0f;
    }

    public float getDistance() {
        return distance;
    }

    /** Sets the distance to the user, in metres, and tells the listeners when it changed. */
    public void setDistance(float distance) {
        // Exact float comparison: an equal value notifies nobody, while NaN never equals itself
        // and notifies on every call.
        if (this.distance != distance) {
            this.distance = distance;
            // The listeners are iterated over a copy so a listener can remove itself in its
            // callback without a ConcurrentModificationException.
            for (DistanceListener listener : new ArrayList<>(distanceListeners)) {
                listener.onDistanceChanged(this, distance);
            }
        }
    }

    public void addDistanceListener(DistanceListener listener) {
        // Duplicates are ignored, so each listener is told once per change.
        if (!distanceListeners.contains(listener)) {
            distanceListeners.add(listener);
        }
    }

    public void removeDistanceListener(DistanceListener listener) {
        distanceListeners.remove(listener);
    }

    @Override
    public int compareTo(ARItem other) {
        // Null titles sort as "", so first; the comparison ignores case, so "Tower" and "tower"
        // compare as 0.
        String name = title != null ? title : "";
        String otherName = other.title != null ? other.title : "";
        return name.compareToIgnoreCase(otherName);
    }

    public interface DistanceListener {
        void onDistanceChanged(ARItem item, float distance);
    }

    /**
     * A no-op listener to subclass when only part of the interface is wanted.
     */
    public static class DistanceListenerAdapter implements DistanceListener {
        @Override
        public void onDistanceChanged(ARItem item, float distance) {
        }
    }
}
