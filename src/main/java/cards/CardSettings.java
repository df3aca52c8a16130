package cards;

import android.content.Context;

import app.text.TextManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * The HTML of a card's header and body: the templates card/header.html and card/info.html of the
 * app's assets with the card's values in their $[name] tokens (title, description, category,
 * html), and the values of the screen's content descriptor.
 */
public class CardSettings {
    private String headerTemplate;
    private String infoTemplate;
    /**
     * A flat list of name/value pairs: [title, t, description, d, category, c, html, h, ...].
     */
    private final ArrayList<String> values = new ArrayList<>();

    public CardSettings(Context context, String title, String description, String category, String html) {
        headerTemplate = readAsset(context, "card/header.html");
        infoTemplate = readAsset(context, "card/info.html");
        add("title", title);
        add("description", description);
        add("category", category);
        add("html", html);
    }

    private void add(String name, String value) {
        values.add(name);
        // A null value becomes "", so a token is never filled with "null".
        values.add((value != null) ? value : "");
    }

    /**
     * Adds the descriptor's values; the card's own values are filled first, so they win.
     */
    public void setValues(Map<String, String> descriptorValues) {
        if (descriptorValues != null) {
            for (Map.Entry<String, String> entry : descriptorValues.entrySet())
                add(entry.getKey(), entry.getValue());
        }
    }

    public String getHeaderHtml() {
        // Null when the asset could not be read, or after release.
        return (headerTemplate != null) ? TextManager.replaceTokens(headerTemplate, values) : null;
    }

    public String getInfoHtml() {
        return (infoTemplate != null) ? TextManager.replaceTokens(infoTemplate, values) : null;
    }

    /**
     * After this both getters return null and no values remain.
     */
    public void release() {
        headerTemplate = null;
        infoTemplate = null;
        values.clear();
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            // Assets are decoded as UTF-8; any read error makes the template null.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
