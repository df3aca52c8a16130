/*
 * Tracks the device position from the GPS and network providers, and the compass heading from the
 * rotation-vector sensor, and hands both to listeners picked by flag. updateRequests is the single
 * place that starts or stops provider updates and the compass. It runs after every change of
 * settings, listeners, running state or simulation, and ends in updateStatus, which reports a
 * change of the active state. Fixes pass through onFix: the first fix, or any fix with no
 * smoothing, is taken whole; otherwise step() blends position towards target, and flushUpdate()
 * takes further steps. While a simulated position is set, real fixes are ignored and no provider
 * updates are requested.
 */
package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import quadtree.GeoPoint;

import java.util.ArrayList;

/**
 * The device's position (GPS and network providers of the LocationManager) and compass heading,
 * told to listeners. New fixes are eased in by the smoothing factor: 0 takes each fix at once, a
 * higher value keeps that share of the previous position per step (one step per fix and one per
 * flushUpdate()). A simulated position, when set, replaces the real one.
 *
 * Listener flags: 1 heading, 2 position and status.
 */
public class DistanceTracker {
    /**
     * Flags are bits and combine, so HEADING | POSITION (3) hears every event.
     */
    public static final int HEADING = 1;
    public static final int POSITION = 2;

    /**
     * Distance to the target, in the coordinates' own units, below which step() lands exactly on
     * the target.
     */
    private static final double SETTLED = 1e-7;

    private final Context context;
    private final LocationManager locationManager;
    private final SensorManager sensorManager;
    /**
     * Parallel to listenerFlags: index i of both lists belongs to the same listener, and both
     * change together under the listeners lock.
     */
    private final ArrayList<DistanceListener> listeners = new ArrayList<>();
    private final ArrayList<Integer> listenerFlags = new ArrayList<>();

    private float smoothing;
    private boolean enabled = true;
    private boolean running = true;
    /**
     * True once at least one provider request was made; stopUpdates clears it, and updateRequests
     * asks the providers only while it is false.
     */
    private boolean requested;
    /**
     * Holds registerListener's result, so a failed registration is tried again on the next
     * updateRequests.
     */
    private boolean compassOn;
    /**
     * The status last reported; updateStatus notifies only when it differs.
     */
    private boolean active;

    /**
     * What listeners see; target is the last fix. Both are the same object once the fix has
     * settled.
     */
    private GeoPoint position;
    private GeoPoint target;
    private float altitude;
    /**
     * -1 while unknown; onFix reports accuracy only when the value differs from this one.
     */
    private float accuracy = -1;
    private GeoPoint simulated;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A simulated position overrides the providers, so their fixes are dropped.
            if (simulated == null) {
                // GeoPoint takes longitude first, then latitude.
                onFix(new GeoPoint(location.getLongitude(), location.getLatitude()),
                        (float) location.getAltitude(), location.hasAccuracy() ? location.getAccuracy() : -1);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Turning a provider on or off can change the active state even with the requests
            // unchanged.
            updateStatus();
        }

        @Override
        public void onProviderDisabled(String provider) {
            updateStatus();
        }
    };

    private final SensorEventListener compassListener = new SensorEventListener() {
        private final float[] matrix = new float[9];
        private final float[] orientation = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            // getOrientation puts the azimuth, in radians, in orientation[0].
            SensorManager.getOrientation(matrix, orientation);
            for (DistanceListener listener : snapshot(HEADING)) {
                listener.onHeadingChanged(DistanceTracker.this, orientation[0]);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public DistanceTracker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    // ---------------------------------------------------------------- settings

    public void setSmoothing(float smoothing) {
        this.smoothing = smoothing;
    }

    /**
     * Whether real positions may be tracked; a simulated position works either way.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        updateRequests();
    }

    // ---------------------------------------------------------------- listeners

    /**
     * Adds the listener for the events in flags (HEADING, POSITION) and tells it the current state
     * and position at once.
     */
    public void addListener(DistanceListener listener, int flags) {
        synchronized (listeners) {
            // Adding a listener a second time only replaces its flags, so no listener is ever in
            // the list twice.
            int index = listeners.indexOf(listener);
            if (index >= 0) {
                listenerFlags.set(index, flags);
            } else {
                listeners.add(listener);
                listenerFlags.add(flags);
            }
        }
        boolean wasActive = active;
        // A first POSITION listener makes updateRequests ask the providers, which can flip active.
        updateRequests();
        if ((flags & POSITION) != 0) {
            // A change of state during updateRequests was already told to every listener.
            if (active == wasActive) {
                listener.onStatusChanged(this, active, position != null);
            }
            if (position != null) {
                listener.onLocationChanged(this, position, altitude);
            }
        }
    }

    public void removeListener(DistanceListener listener) {
        synchronized (listeners) {
            int index = listeners.indexOf(listener);
            if (index >= 0) {
                listeners.remove(index);
                listenerFlags.remove(index);
            }
        }
        // Removing the last listener of a kind stops its provider updates or the compass.
        updateRequests();
    }

    /**
     * Copies the matching listeners, so callbacks run outside the lock and may add or remove
     * listeners.
     */
    private ArrayList<DistanceListener> snapshot(int flag) {
        ArrayList<DistanceListener> result = new ArrayList<>();
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                if ((listenerFlags.get(i) & flag) != 0) {
                    result.add(listeners.get(i));
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- running

    public void resume() {
        running = true;
        updateRequests();
    }

    public void pause() {
        running = false;
        updateRequests();
    }

    /**
     * Asks the providers again (after a permission was granted or location was turned on).
     */
    public void refresh() {
        // Clearing requested first is what makes updateRequests ask the providers again; while it
        // is true, updateRequests skips the request.
        stopUpdates();
        updateRequests();
    }

    public void release() {
        synchronized (listeners) {
            listeners.clear();
            listenerFlags.clear();
        }
        // The listeners are already cleared, so no status change is told while everything stops.
        running = false;
        updateRequests();
    }

    private boolean hasPermission() {
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateRequests() {
        // Positions are wanted only while running, enabled, not simulated and heard by at least
        // one POSITION listener.
        boolean wantPosition = running && enabled && simulated == null && !snapshot(POSITION).isEmpty();
        if (wantPosition && !requested && locationManager != null && hasPermission()) {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Only providers the device has are asked. If it has neither, requested stays
                // false and active stays false unless a position is simulated.
                if (locationManager.getAllProviders().contains(provider)) {
                    // At most one fix per second, with no minimum distance, delivered on the main
                    // looper.
                    locationManager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
                    requested = true;
                }
            }
        } else if (!wantPosition && requested) {
            stopUpdates();
        }
        boolean wantHeading = running && !snapshot(HEADING).isEmpty();
        Sensor compass = (sensorManager != null) ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        if (wantHeading && !compassOn && compass != null) {
            // Heading events go out at SENSOR_DELAY_UI rate.
            compassOn = sensorManager.registerListener(compassListener, compass, SensorManager.SENSOR_DELAY_UI);
        } else if (!wantHeading && compassOn) {
            sensorManager.unregisterListener(compassListener);
            compassOn = false;
        }
        updateStatus();
    }

    private void stopUpdates() {
        if (requested) {
            locationManager.removeUpdates(locationListener);
            requested = false;
        }
    }

    private void updateStatus() {
        // A simulated position counts as active with no provider at all.
        boolean nowActive = simulated != null || (requested && isProviderOn());
        if (nowActive != active) {
            active = nowActive;
            for (DistanceListener listener : snapshot(POSITION)) {
                listener.onStatusChanged(this, active, position != null);
            }
        }
    }

    private boolean isProviderOn() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    // ---------------------------------------------------------------- positions

    /**
     * Puts the tracker on a simulated position (null goes back to the real one).
     */
    public void setSimulatedPosition(GeoPoint point) {
        if (point == null) {
            boolean wasSimulated = simulated != null;
            simulated = null;
            if (wasSimulated) {
                // The simulated position is dropped, so the next real fix counts as first and is
                // taken whole.
                position = null;
                target = null;
                for (DistanceListener listener : snapshot(POSITION)) {
                    listener.onStatusChanged(this, active, false);
                }
            }
            updateRequests();
            return;
        }
        simulated = point;
        // Runs before onFix so provider updates stop and active becomes true before the simulated
        // fix is delivered.
        updateRequests();
        // The simulated fix keeps the last altitude and accuracy, so no accuracy event is sent.
        onFix(point, altitude, accuracy);
    }

    /**
     * Puts the tracker on a simulated position with the given altitude.
     */
    public void setPosition(GeoPoint point, float altitude) {
        // Set first because setSimulatedPosition passes this.altitude on to onFix.
        this.altitude = altitude;
        setSimulatedPosition(point);
    }

    public GeoPoint getPosition() {
        return position;
    }

    private void onFix(GeoPoint point, float newAltitude, float newAccuracy) {
        // Read before the fix is stored; only a fix arriving while position is null raises the
        // hasFix status.
        boolean first = position == null;
        altitude = newAltitude;
        if (newAccuracy != accuracy) {
            accuracy = newAccuracy;
            for (DistanceListener listener : snapshot(POSITION)) {
                listener.onAccuracyChanged(this, accuracy);
            }
        }
        target = point;
        // A smoothing of 0 or below takes each fix as it comes; there is nothing to ease towards
        // on the first one.
        if (first || smoothing <= 0f) {
            position = point;
            if (first) {
                for (DistanceListener listener : snapshot(POSITION)) {
                    listener.onStatusChanged(this, active, true);
                }
            }
            deliverPosition();
            return;
        }
        step();
        for (DistanceListener listener : snapshot(POSITION)) {
            // onUpdate tells listeners that flushUpdate() can move the position further.
            listener.onUpdate(this);
        }
    }

    /**
     * A fix is still being eased in.
     */
    public boolean hasPendingUpdate() {
        // Compares references: step() sets position to the target object itself once it has
        // settled.
        return target != null && position != null && target != position;
    }

    /**
     * Moves the position one smoothing step on towards the last fix.
     */
    public void flushUpdate() {
        if (hasPendingUpdate()) {
            step();
        }
    }

    private void step() {
        double keep = smoothing;
        // With keep 0.5, a longitude of 10 and a target of 12 give 11, then 11.5 on the next step.
        double lon = position.longitude * keep + target.longitude * (1 - keep);
        double lat = position.latitude * keep + target.latitude * (1 - keep);
        // Without this snap, the blend would only ever approach the target, and an update would
        // stay pending forever.
        position = (Math.abs(lon - target.longitude) < SETTLED && Math.abs(lat - target.latitude) < SETTLED)
                ? target : new GeoPoint(lon, lat);
        deliverPosition();
    }

    private void deliverPosition() {
        for (DistanceListener listener : snapshot(POSITION)) {
            listener.onLocationChanged(this, position, altitude);
        }
    }
}
