package app.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKHorizontalCardActivity;
import com.meldetec.rutando.tierraDinosaurios.SKIntroActivity;
import com.meldetec.rutando.tierraDinosaurios.SKMainActivity;
import com.meldetec.rutando.jg.JGView_05.CardFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import app.deeplink.DeepLink;
import app.download.Download;
import app.guide.GuideCardFragment;
import app.guide.GuideFragment;
import app.guide.list.GuideListFragment;
import app.network.ConnectionListenerAdapter;
import app.network.ConnectionManager;
import app.network.ServerManager;
import app.pano.PanoFragment;
import app.pending.PendingFragment;
import app.poi2.PoiListFragment;
import app.project.ProjectFragment;
import app.session.Session;
import e2.EventData;
import stubs.server.ContentServer;

/**
 * The main screen's navigation against the content server stand-in, with guide 1 installed: each
 * screen opens from its entry and back leaves it; a link to a guide not yet installed waits on the
 * pending screen while it downloads; links from outside open their screens through the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class, shadows = MainScreensTest.PlatformBack.class)
public class MainScreensTest {
    /** Back as the platform's Activity does it (Robolectric's own shadow only finishes). */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            if (!activity.getFragmentManager().popBackStackImmediate())
                activity.finish();
        }
    }

    private ContentServer server;
    private ServerManager manager;
    private Session session;
    private Activity main;
    private String onServer;

    @BeforeClass
    public static void noEarlierConnections() throws Exception {
        IntroScreenTest.resetConnections();
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
        ConnectionManager connections = ConnectionManager.getInstance();
        manager = connections.getBestConnection();
        onServer = "&server=" + manager.getServerId();
        connections.addListener(new ConnectionListenerAdapter() {
            @Override
            public void onEventReceived(ServerManager connection, EventData result) {
                session = (Session) result;
            }
        }, manager);
        connections.setForeground(true);
        connections.onConnectivityChanged(3, false);
        IntroScreenTest.await("catalog", () -> session != null && session.getInstallCode() != null
                && manager.getDataStore().getSendaCount() == 2);
        final Download guide = manager.getDataStore().findDownload(1);
        connections.isAllowed(guide, manager);
        IntroScreenTest.await("guide installed", guide::isInstalled);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        IntroScreenTest.resetConnections();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Fragment top() {
        return main.getFragmentManager().findFragmentById(R.id.main_container);
    }

    private Fragment open(String link) {
        assertTrue(link, ((MainActivity) main).openAction(new DeepLink(link + onServer), null, false));
        settle();
        return top();
    }

    private void back() {
        main.onBackPressed();
        settle();
    }

    private Activity start(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        settle();
        return activity;
    }

    @Test
    public void screensOpenFromTheirEntriesAndGoBack() throws Exception {
        main = start(SKMainActivity.class, new Intent());
        // the finished download opened its guide over the project screen
        assertTrue(top() instanceof GuideFragment);
        back();
        assertTrue(top() instanceof ProjectFragment);

        ViewGroup guides = main.findViewById(R.id.guideList);
        guides.getChildAt(0).performClick();
        settle();
        assertTrue(top() instanceof GuideFragment);
        top().getView().findViewById(R.id.btnShowPOIList).performClick();
        settle();
        assertTrue(main.getFragmentManager().findFragmentByTag("POIListFragment") instanceof PoiListFragment);
        back();
        assertNull(main.getFragmentManager().findFragmentByTag("POIListFragment"));

        assertTrue(open("showlist://?guide=1") instanceof GuideListFragment);
        back();
        assertTrue(open("showcard://huella_1?guide=1") instanceof CardFragment);
        back();
        assertTrue(top() instanceof GuideFragment);

        // a card of layout type 3 opens in its own screen
        open("showcard://rastro?guide=1");
        Intent horizontal = shadowOf(main).getNextStartedActivity();
        assertEquals(SKHorizontalCardActivity.class.getName(), horizontal.getComponent().getClassName());
        Activity card = start(SKHorizontalCardActivity.class, horizontal);
        assertTrue(card.getFragmentManager().findFragmentByTag("guideCard") instanceof GuideCardFragment);
        card.onBackPressed();
        assertTrue(card.isFinishing());

        back();
        assertTrue(top() instanceof ProjectFragment);
    }

    @Test
    public void aLinkToAGuideNotInstalledWaitsForItsDownload() throws Exception {
        server.registerPurchase(String.valueOf(session.getUserId()), "museo");
        main = start(SKMainActivity.class, new Intent());
        back();
        assertTrue(open("showguide://?guide=2") instanceof PendingFragment);
        // downloaded, the link is followed: guide 2 opens on its default card
        IntroScreenTest.await("guide 2 opened", () -> top() instanceof CardFragment);
        settle();
        assertTrue(open("showcard://panorama_sala?guide=2") instanceof PanoFragment);
        back();
        assertTrue(top() instanceof CardFragment);
    }

    @Test
    public void linksFromOutsideOpenTheirScreens() throws Exception {
        String[] links = {"showguide://1", "showcard://huella_1?guide=1", "showpoi://1?guide=1",
                "http://127.0.0.1:8765/link/card/1/huella_1"};
        Class<?>[] screens = {GuideFragment.class, CardFragment.class, GuideFragment.class, CardFragment.class};
        for (int i = 0; i < links.length; i++) {
            Activity intro = start(SKIntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(links[i])));
            Intent next = shadowOf(intro).getNextStartedActivity();
            assertNotNull(links[i], next);
            main = start(SKMainActivity.class, next);
            assertTrue(links[i] + " " + top(), screens[i].isInstance(top()));
        }
    }
}
