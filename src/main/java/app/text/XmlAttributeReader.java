/*
 * Wraps an XmlPullParser with getters that read the current tag's attributes as strings or parsed
 * numbers. Static helpers move the parser through nested elements by counting tag depth. The
 * getters leave the parser in place, but skipSubtree, seekChildTag and nextTextOrDefault advance
 * it, so callers must track its position.
 */
package app.text;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlAttributeReader {
	private XmlPullParser parser;

	public XmlAttributeReader(XmlPullParser parser) {
		this.parser = parser;
	}

	/**
	 * Expects the parser on a START_TAG, with depth 1 for that tag, and leaves it on the matching
	 * END_TAG. Example from <a> in <a><b/></a>: depth goes to 2 at <b>, back to 1 at </b> and to 0
	 * at </a>.
	 */
	public static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException{
		if(parser.getEventType() == XmlPullParser.END_TAG){
			return;
		}
		int tagLevel = 1;
		do{
			switch(parser.next()){
				case XmlPullParser.START_TAG: ++tagLevel; continue;
				case XmlPullParser.END_TAG: --tagLevel;
			}
		}while(tagLevel != 0);
	}

	/**
	 * With stopAtNextSibling false, only a direct child at depth 1 can match; with true, a match
	 * at any depth counts. On a match it returns true, left on that START_TAG; otherwise it
	 * returns false at the parent's END_TAG or at END_DOCUMENT.
	 */
	public static boolean seekChildTag(XmlPullParser parser, String name, boolean stopAtNextSibling) throws IOException, XmlPullParserException{
		int tagLevel = 1;
		do{
			switch(parser.next()){
			case XmlPullParser.END_DOCUMENT:
				return false;
			case XmlPullParser.START_TAG:
				if((stopAtNextSibling || tagLevel == 1) && parser.getName().equals(name)){
					return true;
				}
				++tagLevel;
				break;
			case XmlPullParser.END_TAG:
				--tagLevel;
			}
		}while(tagLevel != 0);
		return false;
	}
	
	public void skipCurrent() throws IOException, XmlPullParserException{
		skipSubtree(parser);
	}
	
	public boolean hasAttribute(String name){
		// A null namespace makes XmlPullParser match the attribute name without checking its
		// namespace.
		return parser.getAttributeValue(null, name) != null;
	}
	
	public boolean hasChildTag(String name, boolean stopAtNextSibling) throws IOException, XmlPullParserException{
		return seekChildTag(parser, name, stopAtNextSibling);
	}

	public String getAttribute(String name){
		return parser.getAttributeValue(null, name);
	}

	public String getAttributeOrDefault(String name, String defaultValue){
		String value = parser.getAttributeValue(null, name);
		return value != null ? value : defaultValue;
	}

	/**
	 * The value is parsed as an integer, with non-zero meaning true; text such as "true" throws
	 * NumberFormatException.
	 */
	public boolean getBooleanAttribute(String name, boolean defaultValue){
		String value = parser.getAttributeValue(null, name);
		if(value != null){
			return Integer.parseInt(value) != 0;
		}return defaultValue;
	}
	
	public double getDoubleAttribute(String name, double defaultValue){
		String value = parser.getAttributeValue(null, name);
		return value != null ? Double.parseDouble(value) : defaultValue;
	}
	
	public float getFloatAttribute(String name, float defaultValue){
		String value = parser.getAttributeValue(null, name);
		return value != null ? Float.parseFloat(value) : defaultValue;
	}
	
	public int getIntAttribute(String name, int defaultValue){
		String value = parser.getAttributeValue(null, name);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}
	
	public String nextTextOrDefault(String defaultValue) throws IOException, XmlPullParserException{
		String value = parser.nextText();
		return value != null ? value : defaultValue;
	}
}
