/*
 * Tests TextManager built over the R.string resource class with the language list "es-ES;en". It
 * covers lookups by name and id, attribute text, pushed translations, language choice, distance
 * formatting and the static helpers for tokens, lists and whitespace. setUp makes a fresh manager
 * for each test, while one test also calls the static init before reading typed attributes.
 */
package app.text;

import static org.junit.Assert.*;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.TypedArray;

import com.meldetec.rutando.tierraDinosaurios.R;

@RunWith(RobolectricTestRunner.class)
public class TextManagerTest {

	private TextManager tm;

	@Before
	public void setUp() {
		// Supported languages are given as a single semicolon-separated string.
		tm = new TextManager(RuntimeEnvironment.getApplication(), R.string.class, "es-ES;en");
	}

	@Test
	public void looksUpStringsByNameAndId() {
		// Name lookup ignores case, so APP_NAME finds app_name.
		assertEquals("Tierra de Dinosaurios", tm.getString("APP_NAME"));
		assertEquals("Tierra de Dinosaurios", tm.getStringById(R.string.app_name));
		assertNull(tm.getString("no_such_string"));
		assertEquals("x", tm.getStringOr("no_such_string", "x"));
		// Id 0 and unknown names give null, while getStringOr supplies a fallback.
		assertNull(tm.getStringById(0));
	}

	@Test
	public void readsAViewAttributesStringOrItsLiteralText() {
		// getTypedString is static, so it reads through the manager set up by init rather than
		// through tm.
		TextManager.init(RuntimeEnvironment.getApplication(), R.string.class, "es-ES;en");
		// An @string reference and literal text must both resolve to the same string.
		for (String text : new String[] {"@string/app_name", "Tierra de Dinosaurios"}) {
			TypedArray array = RuntimeEnvironment.getApplication().obtainStyledAttributes(
					Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, text).build(), new int[] {android.R.attr.text});
			assertEquals("Tierra de Dinosaurios", TextManager.getTypedString(array, 0));
			// Recycling hands the TypedArray back after each pass.
			array.recycle();
		}
	}

	@Test
	public void translationsOverrideTheResourcesUntilPoppedOrTheLanguageChanges() {
		HashMap<String, String> texts = new HashMap<>();
		texts.put("app_name", "Dinos");
		texts.put("global_distance_unit_m", "%d metros");
		tm.pushTranslations(texts);
		assertEquals("Dinos", tm.getString("app_name"));
		// Popping removes the pushed map, and the resource value shows again.
		tm.popTranslations();
		assertEquals("Tierra de Dinosaurios", tm.getString("app_name"));

		tm.pushTranslations(texts);
		// After the language change both app_name and the distance unit come from resources again;
		// the pushed "%d metros" is not used.
		tm.setLanguage("en");
		assertEquals("Tierra de Dinosaurios", tm.getString("app_name"));
		assertEquals("850 m", tm.formatDistanceUnit(850.4f));
	}

	@Test
	public void choosesLanguages() {
		// Matching ignores case and accepts a region the list lacks, so EN-gb matches en.
		assertTrue(tm.isSupportedLanguage("EN-gb"));
		assertFalse(tm.isSupportedLanguage("fr"));
		assertEquals("ES", tm.getTargetLanguage());		// no "language" string: "es"
		// With en and es on offer and nothing forced, the target stays ES. A forced "fr" is taken
		// as given, in lowercase. Without it and with es absent, EN is chosen.
		tm.setTargetLanguage(Arrays.asList("en", "es"), null);
		assertEquals("ES", tm.getTargetLanguage());
		tm.setTargetLanguage(Arrays.asList("en", "fr"), "fr");
		assertEquals("fr", tm.getTargetLanguage());
		tm.setTargetLanguage(Arrays.asList("en", "fr"), null);
		assertEquals("EN", tm.getTargetLanguage());
	}

	@Test
	public void formatsDistances() {
		char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
		// Below 1000 m the result is whole metres: 850.4 gives 850.
		assertEquals("850 m", tm.formatDistanceUnit(850.4f));
		// Kilometres keep three significant digits: 5432 gives 5.43, 12345 gives 12.3 and 60000
		// gives 60, all with the locale's decimal separator.
		assertEquals("5" + sep + "43 Km", tm.formatDistanceUnit(5432f));
		assertEquals("12" + sep + "3 Km", tm.formatDistanceUnit(12345f));
		assertEquals("60 Km", tm.formatDistanceUnit(60000f));
		assertEquals("60 Km", TextManager.formatDistance(60000f));
		assertEquals("5" + sep + "43 Km", TextManager.formatDistance(5432f));
	}

	@Test
	public void replacesTokensWithArgumentLines() {
		// Splits the text on CRLF into 3 tokens, each name followed by its line; slots beyond the
		// input lines get empty strings.
		List<String> args = TextManager.buildArgs("guide", "Cueva\r\nRuta 2", 3, new ArrayList<String>());
		assertEquals(Arrays.asList("guide:0", "Cueva", "guide:1", "Ruta 2", "guide:2", ""), args);
		// Each $[name] is replaced by the value after that name in the list, and guide:2 is empty,
		// so the last token vanishes before the dot.
		assertEquals("Cueva - Ruta 2 - Cueva.", TextManager.replaceTokens("$[guide:0] - $[guide:1] - $[guide:0]$[guide:2].", args));
		// The array holds token-value pairs; the trailing unpaired "odd" is left out.
		assertEquals("a 5 b", TextManager.replaceTokensArray("a $n b", new String[] {"$n", "5", "odd"}));
		assertEquals("", TextManager.replaceTokens(null, args));
		assertEquals(Arrays.asList("guide:0", "", "guide:1", ""), TextManager.buildArgs("guide", null, 2, new ArrayList<String>()));
	}

	@Test
	public void parsesListsAndWhitespace() {
		// Items are trimmed and empty ones dropped; a list with no items gives null rather than an
		// empty list.
		assertEquals(Arrays.asList("a", "b c"), TextManager.parseStringList(" a ;; b c ;", ";"));
		assertNull(TextManager.parseStringList(" ; ", ";"));
		assertEquals(Arrays.asList(1, 22), TextManager.parseIntList("1, 22,", ","));
		// Whitespace around the line break collapses to one space and the ends are trimmed, yet "
		// una " with no break comes back unchanged.
		assertEquals("una dos", TextManager.normalizeWhitespace(" una \n dos "));
		assertEquals(" una ", TextManager.normalizeWhitespace(" una "));
		assertEquals("Tie", TextManager.truncate("Tierra", 3));
		assertTrue(TextManager.isEmpty(""));
	}
}
