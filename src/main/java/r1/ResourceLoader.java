/*
 * Typed reads of one plist dictionary: each getter converts the scalar text under a key and uses
 * the default only when the key is absent; readRaw opens the resource that holds the plist.
 */
package r1;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;

/**
 * A plist dictionary with typed getters (the app data itself, one server entry), and the reader
 * of the raw resource that holds the plist.
 */
public class ResourceLoader extends PlistDict {

    public ResourceLoader(HashMap<String, SchemaEntry> values) {
        super(values);
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream readRaw(Context context, int rawResId) {
        return context.getResources().openRawResource(rawResId);
    }

    public String getString(String key, String defaultValue) {
        SchemaEntry entry = getValues().get(key);
        return entry != null ? entry.toString() : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        SchemaEntry entry = getValues().get(key);
        // Text that is not an integer, say "abc", throws NumberFormatException rather than giving
        // the default.
        return entry != null ? Integer.parseInt(entry.toString().trim()) : defaultValue;
    }

    public float getFloat(String key, float defaultValue) {
        SchemaEntry entry = getValues().get(key);
        return entry != null ? Float.parseFloat(entry.toString().trim()) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        SchemaEntry entry = getValues().get(key);
        // Not trimmed: only "true", in any case, gives true, and any other text gives false.
        return entry != null ? Boolean.parseBoolean(entry.toString()) : defaultValue;
    }
}
