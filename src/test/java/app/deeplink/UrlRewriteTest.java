package app.deeplink;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import r1.PlistDict;
import settings.AppDataTest;
import settings.Preferences;

/**
 * The rewrite MainApp.translate makes: the rewriter built as MainApp.onCreate builds it from the
 * app data.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlRewriteTest {

    private static UrlRewriter rewriterOf(Preferences data) {
        PlistDict urlSchemasConfig = data.getDict("url_schemas");
        return UrlRewriter.Companion.create(data.getString("base_url_schema", ""), urlSchemasConfig.getEntries());
    }

    @Test
    public void appDataRulesRewriteLinksUnderTheBaseUrl() {
        UrlRewriter rewriter = rewriterOf(AppDataTest.loadRaw(RuntimeEnvironment.getApplication()));

        assertEquals("showcard://17?guide=3", rewriter.rewriteUrl("http://127.0.0.1:8765/link/card/3/17"));
        assertEquals("showguide://5", rewriter.rewriteUrl("HTTP://127.0.0.1:8765/Link/guide/5"));
        assertEquals("http://127.0.0.1:8765/link/map/5", rewriter.rewriteUrl("http://127.0.0.1:8765/link/map/5"));
        assertEquals("http://elsewhere/guide/5", rewriter.rewriteUrl("http://elsewhere/guide/5"));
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
        assertEquals("show://poi/a", rewriter.rewriteUrl("app:poi/a"));
    }
}
