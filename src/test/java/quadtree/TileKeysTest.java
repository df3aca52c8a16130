/*
 * Checks TileCoord key packing and zoom changes with plain JUnit, without Robolectric.
 */
package quadtree;

import static org.junit.Assert.*;

import java.util.HashSet;

import org.junit.Test;

public class TileKeysTest {

	@Test
	public void keysAreUniquePerTileAndMatchPack() {
		HashSet<Long> keys = new HashSet<>();
		int[] values = {0, 1, 2, (1 << 28) - 1};
		for (int z : new int[] {0, 1, 28})
			for (int x : values)
				for (int y : values) {
					long key = new TileCoord(x, y, z).toKey();
					assertEquals(TileCoord.pack(x, y, z), key);
					// Three zooms times four x values times four y values give 48 keys, and each
					// key must be new to the set.
					assertTrue(keys.add(key));
				}
	}

	@Test
	public void zoomChangeMapsToAncestorAndTopLeftDescendant() {
		TileCoord tile = new TileCoord(5, 6, 3);
		// Going from zoom 3 to zoom 1 shifts by 2, so 5 >> 2 and 6 >> 2 both give 1. setZoom(3)
		// shifts back, and 1 << 2 gives 4 for both.
		TileCoord parent = new TileCoord(tile, 1);
		assertEquals(1, parent.tileX);
		assertEquals(1, parent.tileY);
		assertEquals(1, parent.zoom);
		parent.setZoom(3);
		assertEquals(4, parent.tileX);
		assertEquals(4, parent.tileY);
		assertEquals(TileCoord.pack(5, 6, 3), tile.toKey());	// the source is untouched
	}
}
