package content;

import android.content.Context;

import app.text.QueryParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * What the link that opened a screen says about how to show it (the "provider" parameter):
 * name=value pairs joined by '&' as in a query string. "layout" names the layout that replaces the
 * screen's own; the other values are the screen's strings and the values its HTML templates fill
 * in.
 */
public class ContentDescriptor {
    private final QueryParams values = new QueryParams();

    public static ContentDescriptor parse(String provider) {
        ContentDescriptor descriptor = new ContentDescriptor();
        if (provider != null) {
            // Pairs without '=' or with an empty name are skipped. "a=" stores an empty value.
            for (String pair : provider.split("&")) {
                int split = pair.indexOf('=');
                // Splits at the first '=' so values may hold '=': "a=b=c" gives a -> "b=c".
                if (split > 0)
                    descriptor.values.put(decode(pair.substring(0, split)), decode(pair.substring(split + 1)));
            }
        }
        return descriptor;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public String getString(String key, String defaultValue) {
        return values.getStringOrDefault(key, defaultValue);
    }

    /**
     * The layout to inflate: the one named by "layout" when the app has it, else the screen's own.
     */
    public int inflate(Context context, int defaultLayoutId) {
        String name = values.getString("layout");
        // getIdentifier returns 0 for an unknown name, which falls back to the default.
        int id = (name != null) ? context.getResources().getIdentifier(name, "layout", context.getPackageName()) : 0;
        return (id != 0) ? id : defaultLayoutId;
    }

    public QueryParams getValues(Context context) {
        return values;
    }
}
