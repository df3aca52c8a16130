/*
 * Checks link rewriting. MainApp.translate applies the rules in the app data. UrlRewriter is built
 * from a base URL and an ordered dict of url/schema rules. It matches a link under the base
 * against each rule's url pattern and fills that rule's schema with the captured parts.
 */
package app.deeplink;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.meldetec.rutando.tierraDinosaurios.MainApp;

import r1.PlistDict;
import settings.AppDataTest;
import settings.Preferences;

/**
 * Incoming links rewritten by MainApp.translate with the rules of the app data.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRewriteTest {

    private static UrlRewriter rewriterOf(Preferences data) {
        // Each url_schemas entry holds a url pattern with {name} captures and the schema the link
        // becomes.
        PlistDict urlSchemasConfig = data.getDict("url_schemas");
        return UrlRewriter.Companion.create(data.getString("base_url_schema", ""), urlSchemasConfig.getEntries());
    }

    @Test
    public void appDataRulesRewriteLinksUnderTheBaseUrl() {
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();

        assertEquals("showcard://17?guide=3", app.translate("http://127.0.0.1:8765/link/card/3/17"));
        // Scheme and path matching ignore case, so HTTP and Link still rewrite.
        assertEquals("showguide://5", app.translate("HTTP://127.0.0.1:8765/Link/guide/5"));
        // A link under the base that matches no rule comes back unchanged.
        assertEquals("http://127.0.0.1:8765/link/map/5", app.translate("http://127.0.0.1:8765/link/map/5"));
        assertEquals("http://elsewhere/guide/5", app.translate("http://elsewhere/guide/5"));
        // Without url_schemas no rewriter is built and links pass unchanged.
        assertEquals("http://127.0.0.1:8765/link/guide/5", new MainApp().translate("http://127.0.0.1:8765/link/guide/5"));
    }

    @Test
    public void firstMatchingRuleWinsAndCapturesAreFromItsOwnMatch() {
        UrlRewriter rewriter = rewriterOf(AppDataTest.loadText(
                "<key>base_url_schema</key><string>app:</string>"
                + "<key>url_schemas</key><dict>"
                + "<key>poi</key><dict><key>url</key><string>poi/{guide}/{poi}</string>"
                + "<key>schema</key><string>showpoi://{poi}?guide={guide}</string></dict>"
                + "<key>any</key><dict><key>url</key><string>{rest}</string>"
                + "<key>schema</key><string>show://{rest}</string></dict>"
                + "</dict>"));

        assertEquals("showpoi://b.c?guide=a", rewriter.rewriteUrl("app:poi/a/b.c"));
        // "poi/a" has only one segment after poi, so the first rule fails and {rest} takes all of
        // "poi/a". The guide value "a" from the failed attempt is not carried over.
        assertEquals("show://poi/a", rewriter.rewriteUrl("app:poi/a"));
    }
}
