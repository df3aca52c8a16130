/*
 * Checks two app-wide singletons under Robolectric. AppConfig turns the device's screen size and
 * density into a scale for design units and a tablet check. ImageCache asks its registered
 * listeners in turn to free memory and tells each of them when it is cleared. Each test calls init
 * or initialize first, because the getters read the instance those calls set up.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenAndImageMemoryTest {

    @Test
    @Config(qualifiers = "+w360dp-h640dp-land-xxhdpi")
    public void designUnitsScaleToThePortraitScreen() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        AppConfig config = AppConfig.get();

        // The qualifiers give 360x640 dp at xxhdpi (density 3), so the pixels are 360*3=1080 by
        // 640*3=1920. The reported size is portrait even though the qualifier says land.
        assertEquals(1080, config.getScreenWidth());
        assertEquals(1920, config.getScreenHeight());
        assertEquals(3f, config.getDensity(), 0f);
        assertEquals(3.375f, config.getScale(), 0f);
        // 160*3.375=540, which is 1080/320 per unit, while scaleY(240)=960 uses a factor of 4,
        // that is 1920/480, so each axis scales on its own.
        assertEquals(540, config.scaleX(160));
        assertEquals(960, config.scaleY(240));
        assertFalse(config.isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "+sw600dp")
    public void largeScreensAreTablets() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        assertTrue(AppConfig.getInstance().isTablet(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void memoryIsFreedFromTheCachesInTurnUntilEnough() {
        ImageCache.initialize();
        ImageCache cache = ImageCache.getInstance();
        final List<String> calls = new ArrayList<>();
        for (final String name : new String[]{"a", "b", "c"}) {
            cache.addListener(new ImageCache.Listener() {
                @Override
                public long freeUnused(long timestamp) {
                    calls.add(name);
                    return 1000;
                }

                @Override
                public void onCacheCleared() {
                    calls.add(name + " cleared");
                }
            });
        }

        // Each listener reports 1000 freed. After a the total is 1000, short of 1500, so b is
        // asked and brings it to 2000; c is never asked.
        cache.freeMemory(1500);
        assertEquals("[a, b]", calls.toString());
        calls.clear();
        cache.clear();
        assertEquals("[a cleared, b cleared, c cleared]", calls.toString());
        assertEquals(1024, cache.computeCacheSize(1f, 1024));
    }
}
