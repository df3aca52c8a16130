/*
 * Checks XmlAttributeReader over a pull parser: typed attribute reads with defaults on the current
 * tag, skipping a tag's subtree, and finding a direct child tag and reading its text.
 */
package app.text;

import static org.junit.Assert.*;

import android.util.Xml;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class XmlAttributeReaderTest {

	/**
	 * Returns the parser on the root start tag, where the reader takes its attributes.
	 */
	private static XmlPullParser parse(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		parser.nextTag();
		return parser;
	}

	@Test
	public void readsTypedAttributesAndSkipsChildSubtrees() throws Exception {
		XmlPullParser parser = parse("<respuesta value='1' n='4' f='0.5' d='-2.25'>"
				+ "<param id='cod' value='7'><x><y/></x></param><param id='n'/><last v='ok'/></respuesta>");
		// The reader reads whatever tag the shared parser is on, so moving the parser moves the
		// reader too.
		XmlAttributeReader reader = new XmlAttributeReader(parser);
		// value='1' reads as true.
		assertTrue(reader.getBooleanAttribute("value", false));
		assertFalse(reader.getBooleanAttribute("missing", false));
		assertEquals(4, reader.getIntAttribute("n", 0));
		assertEquals(0.5f, reader.getFloatAttribute("f", 0), 0);
		assertEquals(-2.25, reader.getDoubleAttribute("d", 0), 0);
		assertEquals("def", reader.getAttributeOrDefault("missing", "def"));
		assertFalse(reader.hasAttribute("missing"));

		// Advancing the shared parser moves the reader onto the first param.
		assertEquals(XmlPullParser.START_TAG, parser.nextTag());
		assertEquals("7", reader.getAttribute("value"));
		// The parser ends on the matching end tag, so the nextTag below reaches the next sibling
		// instead of a nested tag.
		reader.skipCurrent();					// skips <x><y/></x> and ends on </param>
		assertEquals("param", parser.getName());
		assertEquals(XmlPullParser.END_TAG, parser.getEventType());
		parser.nextTag();
		assertEquals("n", reader.getAttribute("id"));
		// On an empty element it likewise ends on that element's own end tag.
		reader.skipCurrent();
		parser.nextTag();
		assertEquals("ok", reader.getAttribute("v"));
	}

	@Test
	public void seeksChildTagsAndReadsText() throws Exception {
		String xml = "<root><a><b/></a><c>text</c></root>";
		XmlPullParser parser = parse(xml);
		XmlAttributeReader reader = new XmlAttributeReader(parser);
		// Finds c as a direct child of root and leaves the parser on its start tag, so its text
		// can be read next.
		assertTrue(reader.hasChildTag("c", false));
		assertEquals("text", reader.nextTextOrDefault("none"));

		parser = parse(xml);
		assertFalse(XmlAttributeReader.seekChildTag(parser, "b", false));	// b is not a direct child
		// A failed search without descending leaves the parser on the parent's end tag.
		assertEquals(XmlPullParser.END_TAG, parser.getEventType());
		assertEquals("root", parser.getName());
		// With true, b is found inside a; z is absent, so it is not found.
		assertTrue(XmlAttributeReader.seekChildTag(parse(xml), "b", true));
		assertFalse(XmlAttributeReader.seekChildTag(parse(xml), "z", true));
	}
}
