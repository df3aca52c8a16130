package location;

import quadtree.GeoPoint;

/**
 * Events of a DistanceTracker, on the main thread; every method is a no-op by default.
 */
public interface DistanceListener {
    /**
     * Tracking state: active while positions can arrive (permission, provider on, or a simulated
     * position), hasFix while a position is known.
     */
    default void onStatusChanged(DistanceTracker tracker, boolean active, boolean hasFix) {
    }

    /** A new (smoothed) position and its altitude in metres. */
    default void onLocationChanged(DistanceTracker tracker, GeoPoint position, float altitude) {
    }

    /** The compass heading in radians, clockwise from north. */
    default void onHeadingChanged(DistanceTracker tracker, float heading) {
    }

    /** The accuracy of the last fix in metres. */
    default void onAccuracyChanged(DistanceTracker tracker, float accuracy) {
    }

    /** A fix arrived that is still being eased in: flushUpdate() moves the position on. */
    default void onUpdate(DistanceTracker tracker) {
    }
}
