/*
 * Checks how plist app data is read into Preferences: from the raw resource app_data, from a plist
 * built around a given dict body, and through the scale that the app's start stores in
 * AppPreferences. loadRaw and loadText both call Preferences.init with the same file name before
 * getInstance, and then load into the instance that getInstance returns.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.base.AppPreferences;
import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;
import r1.PlistDict;
import r1.ResourceLoader;
import r1.SchemaEntry;

@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /**
     * Finds app_data by name at run time with getIdentifier, which gives 0 when the package has no
     * such raw resource.
     */
    public static Preferences loadRaw(Context ctx) {
        Preferences.init(ctx, "appData.plist");
        Preferences data = Preferences.getInstance();
        data.load(ResourceLoader.readRaw(ctx,
                ctx.getResources().getIdentifier("app_data", "raw", ctx.getPackageName())));
        return data;
    }

    /**
     * Wraps the given key and value pairs in the XML declaration, the plist DOCTYPE and a root
     * dict, and encodes them as UTF-8, so callers write only the dict body.
     */
    public static Preferences loadText(String dict) {
        Preferences.init(RuntimeEnvironment.getApplication(), "appData.plist");
        Preferences data = Preferences.getInstance();
        data.load(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>" + dict + "</dict></plist>").getBytes(StandardCharsets.UTF_8)));
        return data;
    }

    @Test
    public void appDataLoadsFromTheRawResource() {
        Preferences data = loadRaw(RuntimeEnvironment.getApplication());

        assertFalse(data.getBoolean("singleGuide", true));
        // The static flag in AppPreferences must agree with the loaded value.
        assertFalse(AppPreferences.singleGuide);
        assertEquals(0, data.getInt("defaultProgram", -1));
        assertEquals("es-ES;en", data.getString("UILanguages", ""));
        // The default equals the expected 10000, so this passes whether logoDuration is absent or
        // holds 10000.
        assertEquals(10000, data.getInt("logoDuration", 10000));

        PlistDict servers = data.getDict(AppPreferences.connectionDataKey);
        assertEquals(1, servers.getCount());
        // The single server entry is read through ResourceLoader's typed getters.
        ResourceLoader server = (ResourceLoader) servers.getEntries().get(0);
        assertEquals("127.0.0.1", server.getString("host", ""));
        assertEquals(8765, server.getInt("port", 0));
        assertEquals(0, server.getInt("validation", -1));
        assertFalse(server.getBoolean("auto_download", true));
        // getDict gives null both for a key holding a string and for a key that is missing.
        assertNull(data.getDict("UILanguages"));
        assertNull(data.getDict("none"));
    }

    @Test
    public void typedValuesAndNestedDictionariesKeepPlistOrder() {
        // The nested keys z, a, m are not in sorted order, so the order checks below prove that
        // entries keep plist order.
        Preferences data = loadText(
                "<key>mapRotation</key><real>12.5</real>"
                + "<key>portraitIntro</key><true/>"
                + "<key>clearNavigation</key><false/>"
                + "<key>dataVersion</key><integer>7</integer>"
                + "<key>rules</key><dict>"
                + "<key>z</key><dict><key>url</key><string>first</string></dict>"
                + "<key>a</key><dict><key>url</key><string>second</string></dict>"
                + "<key>m</key><dict><key>url</key><string>third</string></dict>"
                + "</dict>");

        // A delta of 0 works because 12.5 is exact in a float.
        assertEquals(12.5f, data.getFloat("mapRotation", 0f), 0f);
        assertTrue(data.getBoolean("portraitIntro", false));
        assertFalse(data.getBoolean("clearNavigation", true));
        // An integer value can be read both as the string "7" and as the int 7.
        assertEquals("7", data.getString("dataVersion", ""));
        assertEquals(7, data.getInt("dataVersion", 0));

        List<SchemaEntry> rules = data.getDict("rules").getEntries();
        assertEquals(3, rules.size());
        assertEquals("first", String.valueOf(rules.get(0).getValues().get("url")));
        assertEquals("second", String.valueOf(rules.get(1).getValues().get("url")));
        assertEquals("third", String.valueOf(rules.get(2).getValues().get("url")));
    }

    @Test
    public void firstLaunchScaleIsKeptAcrossStarts() {
        // Robolectric has already created the application and run its onCreate before the test,
        // which stored the scale checked next.
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        // The start stored the resource's scale on this first launch.
        assertEquals(app.getResources().getDimension(R.dimen.server_scale),
                AppPreferences.getPreferences().getFloat("scale", -1f), 0f);
        assertTrue(AppPreferences.loginEnabled);

        AppPreferences.getPreferences().edit().putFloat("scale", 2.5f).apply();
        // Running onCreate again stands for a second start, and the 2.5 stored in between must
        // survive it instead of being reset to the resource's value.
        app.onCreate();
        assertEquals(2.5f, AppPreferences.getPrefs().getFloat("scale", -1f), 0f);
    }
}
