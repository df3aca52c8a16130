package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import map.marker.AnimatedMarker;
import quadtree.GeoPoint2;

/**
 * Animated markers (GPS arrow, centre marker): their frames become one texture and they are drawn
 * at their map position while shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MapMarkersTest {

    @Test
    public void markerIsDrawnAtItsPositionWhileShown() {
        TestMap map = new TestMap(RuntimeEnvironment.getApplication());
        // The texture is registered as "Position", yet the marker added as "position" is drawn, so
        // alias lookup ignores case here.
        map.registerTexture("Position", RuntimeEnvironment.getApplication(),
                new int[] {android.R.drawable.star_on, android.R.drawable.star_off});
        AnimatedMarker marker = new AnimatedMarker(true);
        marker.setPosition(new GeoPoint2(3000, -1500));
        map.addMarker(marker, "position");
        // a marker of an alias never registered is left out
        AnimatedMarker stray = new AnimatedMarker(true);
        map.addMarker(stray, "compass");

        map.show(0, 0, 12);
        assertTrue(marker.getFrame().isLoaded());
        assertEquals(1, map.markers.size());
        double res = map.getBaseResolution();
        // Map units divided by the base resolution give the marker's drawn position, e.g. 3000 /
        // res.
        assertEquals(3000 / res, marker.getPositionX(), 1e-3);
        assertEquals(-1500 / res, marker.getPositionY(), 1e-3);

        marker.setHidden(true);
        // TestMap.markers grows with every drawn marker, so a size still of 1 means the hidden
        // marker was not drawn this frame.
        map.show(0, 0, 12);
        assertEquals(1, map.markers.size());
    }
}
