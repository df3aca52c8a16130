/*
 * Feeds DistanceTracker through Robolectric's ShadowLocationManager with the GPS provider enabled,
 * and records what a DistanceListener hears. fix() moves the looper clock before each simulated
 * location and idles after it, so each fix is delivered and handled before the next assertion. The
 * first test grants fine location and follows smoothing, pausing and release. The second runs
 * without that permission and checks that a set position, a simulated one and a late listener work
 * on their own.
 */
package location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import quadtree.GeoPoint;

/**
 * The device position reaches the map and list screens through DistanceTracker: real fixes from the
 * location providers (eased in by the smoothing), a simulated position that replaces them, and
 * the status each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    /**
     * Records each status as an "active/hasFix" string, every position and the number of onUpdate
     * calls, so the tests can read the last event or count them.
     */
    static class Recorder implements DistanceListener {
        final List<String> status = new ArrayList<>();
        final List<GeoPoint> positions = new ArrayList<>();
        int updates;

        @Override
        public void onStatusChanged(DistanceTracker tracker, boolean active, boolean hasFix) {
            status.add(active + "/" + hasFix);
        }

        @Override
        public void onLocationChanged(DistanceTracker tracker, GeoPoint position, float altitude) {
            positions.add(position);
        }

        @Override
        public void onUpdate(DistanceTracker tracker) {
            updates++;
        }
    }

    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        locations = shadowOf(manager);
        // Only the provider is enabled here; the permission is granted per test, so the second
        // test runs without it.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void fix(double lon, double lat) {
        // Providers deliver at most one fix a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        // Idling delivers the listener callbacks queued on the main looper before fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void realFixesReachTheScreenEasedInBySmoothing() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DistanceTracker tracker = new DistanceTracker(app);
        tracker.setSmoothing(0.5f);
        Recorder recorder = new Recorder();
        tracker.addListener(recorder, 2);
        // Adding a listener reports the current status at once: tracking is on but no fix has
        // arrived.
        assertEquals("tracking on, no fix yet", List.of("true/false"), recorder.status);

        fix(-6.0, 40.0);
        assertEquals("true/true", recorder.status.get(recorder.status.size() - 1));
        // The first fix is taken as it is, with nothing to smooth from.
        assertEquals(-6.0, tracker.getPosition().longitude, 1e-9);

        // The next fix moves halfway; each flush moves half the rest until it settles.
        fix(-5.0, 41.0);
        assertEquals(1, recorder.updates);
        // With smoothing 0.5 the move from (-6, 40) to (-5, 41) lands halfway: longitude -5.5,
        // latitude 40.5, with one onUpdate.
        assertEquals(-5.5, tracker.getPosition().longitude, 1e-9);
        assertTrue(tracker.hasPendingUpdate());
        tracker.flushUpdate();
        // One flush covers half of the remaining 0.5 degree: 40.5 + 0.25 = 40.75.
        assertEquals(40.75, tracker.getPosition().latitude, 1e-9);
        for (int i = 0; i < 40 && tracker.hasPendingUpdate(); i++)
            tracker.flushUpdate();
        assertFalse(tracker.hasPendingUpdate());
        // The zero tolerance shows the tracker lands exactly on 41.0 within 40 flushes, not just
        // close to it.
        assertEquals(41.0, tracker.getPosition().latitude, 0);

        // Paused, the providers are let go and fixes no longer arrive.
        tracker.pause();
        int seen = recorder.positions.size();
        fix(-4.0, 42.0);
        assertEquals(seen, recorder.positions.size());
        // Pausing turns tracking off but keeps the fact that a fix was had.
        assertEquals("false/true", recorder.status.get(recorder.status.size() - 1));
        tracker.release();
    }

    @Test
    public void simulatedPositionReplacesGpsAndNeedsNoPermission() {
        // No permission is granted in this test.
        DistanceTracker tracker = new DistanceTracker(app);
        Recorder recorder = new Recorder();
        tracker.addListener(recorder, 3);
        // Without the permission real tracking stays off.
        assertEquals(List.of("false/false"), recorder.status);

        tracker.setPosition(new GeoPoint(-6.09, 40.03), -9999f);
        // A set position makes the status active with a fix, though no provider ever delivered
        // one.
        assertEquals("true/true", recorder.status.get(recorder.status.size() - 1));
        assertEquals(40.03, recorder.positions.get(0).latitude, 0);

        // A later listener hears the current state and position at once.
        Recorder late = new Recorder();
        tracker.addListener(late, 2);
        assertEquals(List.of("true/true"), late.status);
        assertEquals(1, late.positions.size());

        tracker.setSimulatedPosition(new GeoPoint(-6.0, 40.0));
        // A simulated position is reported as it is, with no smoothing.
        assertEquals(-6.0, tracker.getPosition().longitude, 0);

        // Back to real positions: the simulated one is dropped.
        tracker.setSimulatedPosition(null);
        assertNull(tracker.getPosition());
        // With the simulated position cleared and no permission, there is no position and the
        // status falls back to inactive with no fix.
        assertEquals("false/false", recorder.status.get(recorder.status.size() - 1));
        tracker.release();
    }
}
