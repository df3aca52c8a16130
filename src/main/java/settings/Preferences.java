/*
 * Process-wide holder of a read-only XML property list. init creates the instance, keeping the
 * file name only for error messages and ignoring the context, and load parses a stream into the
 * dictionary that the typed getters query with a caller-given default. Until a load succeeds the
 * data is an empty map, so every getter returns its default. A nested dict becomes a nested value
 * in the map, which getDict returns only when it is a PlistDict.
 */
package settings;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

import r1.PlistDict;
import r1.ResourceLoader;
import r1.SchemaEntry;

/**
 * The read-only app data: an XML plist whose root dictionary is read by key. Keys the plist does
 * not hold give the caller's default.
 */
public class Preferences {
    /**
     * Null until init runs, so getInstance returns null before that.
     */
    private static Preferences instance;

    private final String fileName;
    /**
     * Starts empty so that reads before load give the defaults.
     */
    private ResourceLoader data = new ResourceLoader(new LinkedHashMap<String, SchemaEntry>());

    private Preferences(String fileName) {
        this.fileName = fileName;
    }

    public static void init(Context context, String fileName) {
        instance = new Preferences(fileName);
    }

    public static Preferences getInstance() {
        return instance;
    }

    /**
     * Reads the plist from the stream, which is closed afterwards, and replaces the data.
     */
    public void load(InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // Skips the prolog and any outer element up to the first dict start tag.
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.START_TAG && "dict".equals(parser.getName()))) {
                event = parser.next();
            }
            // With no dict in the document the previous data stays.
            if (event == XmlPullParser.START_TAG) {
                data = readDict(parser);
            }
        } catch (XmlPullParserException | IOException e) {
            // The finally block still closes the stream after this exception.
            throw new IllegalStateException("Cannot read " + fileName, e);
        } finally {
            try {
                // A failing close is ignored so it cannot hide the result or an earlier exception.
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Called with the parser on a dict start tag; nextTag returns END_TAG at the matching close,
     * which ends the loop, and each value is stored under the last key read.
     */
    private static ResourceLoader readDict(XmlPullParser parser) throws XmlPullParserException, IOException {
        LinkedHashMap<String, SchemaEntry> values = new LinkedHashMap<>();
        String key = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            if ("key".equals(tag)) {
                // The key stays set until the next key element; a repeated key overwrites the
                // value but keeps its first position in the map.
                key = parser.nextText();
            } else if ("dict".equals(tag)) {
                // The recursive call consumes the nested dict through its end tag.
                values.put(key, readDict(parser));
            } else if ("true".equals(tag) || "false".equals(tag)) {
                // true and false are empty elements: this moves past the end tag, and the tag name
                // itself becomes the value.
                parser.nextTag();
                values.put(key, new SchemaEntry(tag));
            } else {
                // Any other element, such as string or integer, is stored as its text, and
                // nextText leaves the parser on its end tag.
                values.put(key, new SchemaEntry(parser.nextText()));
            }
        }
        return new ResourceLoader(values);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return data.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return data.getInt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return data.getFloat(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return data.getString(key, defaultValue);
    }

    /**
     * The dictionary under the key, or null when the plist has none.
     */
    public PlistDict getDict(String key) {
        SchemaEntry entry = data.getValues().get(key);
        // An entry of another type under the key also gives null.
        return entry instanceof PlistDict ? (PlistDict) entry : null;
    }
}
