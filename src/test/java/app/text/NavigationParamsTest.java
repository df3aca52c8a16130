package app.text;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The one-shot parameters of a navigation entry (MainActivity.NavigationEntry: isProcessed,
 * takeParam) are checked and taken under the names the screens write, in any case.
 */
public class NavigationParamsTest {

	@Test
	public void mixedCaseParamsAreFoundAndTakenOnce() {
		QueryParams params = new QueryParams();
		params.put("xCenter", "12.5");
		params.put("processed", "1");

		// Names match in any case, so "Processed" finds "processed".
		assertTrue(params.has("Processed"));
		assertTrue(params.containsKey("XCENTER"));
		assertEquals("12.5", params.remove("xCenter"));
		// A second remove finds nothing. A parameter is taken only once.
		assertNull(params.remove("xCenter"));
		assertFalse(params.has("xcenter"));
		assertEquals(1, params.size());
	}
}
