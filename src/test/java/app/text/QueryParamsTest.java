/*
 * Checks QueryParams read from a URI, built by hand and round-tripped through a flat array, always
 * matching names in any case, plus LowerCaseMap lookups.
 */
package app.text;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryParamsTest {

	@Test
	public void typedGettersIgnoreNameCaseAndFallBackToDefaults() {
		// Size is beyond the int range, so it is read back only through getLong.
		QueryParams params = QueryParams.fromUri(Uri.parse("app://guide/open?Id=42&Visible=0&Zoom=2.5&Size=9000000000&Name=Cueva"));
		assertEquals(42, params.getInt("ID"));
		assertEquals(-1, params.getInt("missing", -1));
		// Visible=0 reads as false despite the true default; a missing name gives back the
		// default.
		assertFalse(params.getBoolean("visible", true));
		assertTrue(params.getBoolean("missing", true));
		assertEquals(2.5, params.getDouble("zoom", 0), 0);
		assertEquals(2.5f, params.getFloat("zoom", 0), 0);
		assertEquals(9000000000L, params.getLong("size", 0));
		assertEquals("Cueva", params.getString("NAME"));
		assertEquals("x", params.getStringOrDefault("missing", "x"));
		// Five distinct names give a size of 5.
		assertEquals(5, params.size());

		QueryParams flags = new QueryParams();
		flags.put("On", "3");
		// The value "3" reads as true; a missing name with no default reads as false.
		assertTrue(flags.getBoolean("on"));
		assertFalse(flags.getBoolean("off"));
	}

	@Test
	public void arrayRoundTripKeepsEveryPair() {
		QueryParams params = new QueryParams(4);
		params.put("Guide", "12");
		params.put("card", "a b");
		String[] data = params.toArray();
		// Two pairs flatten into four strings.
		assertEquals(4, data.length);
		// Rebuilding from the array gives an equal map, with the space in "a b" kept.
		assertEquals(params, QueryParams.fromArray(data));

		LowerCaseMap<Integer> map = new LowerCaseMap<>();
		map.put("KEY", 1);
		assertEquals(Integer.valueOf(1), map.get("key"));
		assertEquals(Integer.valueOf(1), map.get("Key"));
	}
}
