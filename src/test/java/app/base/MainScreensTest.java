package app.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;
import com.meldetec.rutando.tierraDinosaurios.SKHorizontalCardActivity;
import com.meldetec.rutando.tierraDinosaurios.SKIntroActivity;
import com.meldetec.rutando.tierraDinosaurios.SKMainActivity;
import com.meldetec.rutando.jg.JGView_00.JGAudioPlayer;
import com.meldetec.rutando.jg.JGView_05.CardFragment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import app.deeplink.DeepLink;
import app.detail.Card2Fragment;
import app.map.camera.CameraTracker;
import com.meldetec.library.extensions.map.JGMapView;
import com.meldetec.library.extensions.map.MapRenderer;
import app.download.Download;
import app.guide.GuideCardFragment;
import app.guide.GuideFragment;
import app.guide.list.GuideListFragment;
import app.filtered.FilteredPoiListFragment;
import app.gps.GpsFragment;
import app.links.LinkListFragment;
import app.vive.ViveListFragment;
import app.network.ConnectionListenerAdapter;
import app.network.ConnectionManager;
import app.network.ServerSyncTest;
import app.network.ServerManager;
import app.pano.PanoFragment;
import app.pending.PendingFragment;
import app.poi2.PoiListFragment;
import app.project.ProjectFragment;
import app.session.Session;
import e2.EventData;
import model.Poi;
import stubs.server.ContentServer;

/**
 * The main screen's navigation against the content server stand-in, with guide 1 installed: each
 * screen opens from its entry and back leaves it, as do the guide map's panels (POI list, links,
 * vive list, filtered list, GPS options); a link to a guide not yet installed waits on the
 * pending screen while it downloads; links from outside open their screens through the launcher; a
 * POI chosen in the list ("near me" tracking only while on), or found by search, is shown on the
 * map (at its zoom, with its sound and card); a POI tapped in a panorama gets its minicard, and its
 * marker is back after its card; the vive list, the card's route; the screen stack survives the
 * activity's recreation, as the card screen's one card does its; an installed guide is deleted with
 * its row's button; a web link from the intro opens over the project screen; links to no known
 * server or without a number open nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class, shadows = MainScreensTest.PlatformBack.class)
public class MainScreensTest {
    /** Back as the platform's Activity does it (Robolectric's own shadow only finishes). */
    @Implements(Activity.class)
    public static class PlatformBack extends ShadowActivity {
        /**
         * The activity this shadow is attached to; back reads its fragment manager.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            // Back pops the top fragment screen first and finishes the activity only when the back
            // stack is empty. Without this, every back() in these tests would finish the activity
            // instead of leaving one screen.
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
        // Clears connections left by earlier test classes so the first setUp picks this class's
        // server.
        ServerSyncTest.resetConnections();
    }

    @Before
    public void setUp() throws Exception {
        IntroScreenTest.soundsPlay();
        // Storage is reported mounted before anything is downloaded, so the guide can be written
        // to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
        ConnectionManager connections = ConnectionManager.getInstance();
        manager = connections.getBestConnection();
        // Appended with '&', so every link passed to open() must already carry a query string.
        onServer = "&server=" + manager.getServerId();
        // The listener is registered before the manager is put in the foreground and told about
        // connectivity, so the account event carrying the session is not missed.
        connections.addListener(new ConnectionListenerAdapter() {
            @Override
            public void onAccountChanged(ServerManager connection, EventData result) {
                session = (Session) result;
            }
        }, manager);
        connections.setForeground(true);
        connections.onConnectivityChanged(3, false);
        // Waits for a session with an install code and a catalog of two guides; tests use guide 1
        // installed and guide 2 not.
        ServerSyncTest.await("catalog", () -> session != null && session.getInstallCode() != null
                && manager.getDataStore().getSendaCount() == 2);
        final Download guide = manager.getDataStore().getSendaById(1);
        connections.startDownload(guide, manager);
        // Setup ends only once guide 1 is installed, so every test starts with it on disk.
        ServerSyncTest.await("guide installed", guide::isInstalled);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Stops this test's connections so the next test starts from none.
        ServerSyncTest.resetConnections();
    }

    private void settle() {
        // Runs main-looper tasks due within two seconds of simulated time, so fragment
        // transactions and delayed posts finish before asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Fragment top() {
        // The screen now shown, or null when the container is empty.
        return main.getFragmentManager().findFragmentById(R.id.main_container);
    }

    private Fragment open(String link) {
        // Fails with the link as message when openAction refuses it; links always go to this
        // test's server.
        assertTrue(link, ((MainActivity) main).openAction(new DeepLink(link + onServer), null, false));
        settle();
        return top();
    }

    private void back() {
        main.onBackPressed();
        settle();
    }

    private void tapMiddle(View view) {
        // Down and up at the same point and time read as a tap, not a press or drag; coordinates
        // are relative to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        settle();
    }

    /** Lets the map move its camera (a frame of the map moves it a step); the map view after. */
    private JGMapView followCamera(View map) throws Exception {
        JGMapView mapView = map.findViewById(R.id.mapView);
        // The tracker is read from a private field, so renaming it in MapRenderer breaks this
        // helper. Twenty 100 ms frames give the camera two seconds to reach its target.
        Field tracker = MapRenderer.class.getDeclaredField("tracker");
        tracker.setAccessible(true);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            mapView.onCameraChanged((CameraTracker) tracker.get(mapView.getRenderer()));
        }
        return mapView;
    }

    private Activity start(Class<? extends Activity> screen, Intent intent) {
        // visible() attaches the window, so views are laid out and have sizes for taps and width
        // checks.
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
        // The first row of the list opens guide 1.
        guides.getChildAt(0).performClick();
        settle();
        assertTrue(top() instanceof GuideFragment);

        assertTrue(open("showlist://?guide=1") instanceof GuideListFragment);
        back();
        assertTrue(open("showcard://huella_1?guide=1") instanceof CardFragment);
        // the route button asks for the way to the card's place, latitude first
        top().getView().findViewById(R.id.routeToBtnView).performClick();
        // endsWith checks only the destination, six decimals each, not the address before it.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("daddr=42.112300,-2.458100"));
        back();
        assertTrue(open("showcard://garra?guide=1") instanceof Card2Fragment);
        back();
        assertTrue(top() instanceof GuideFragment);

        // a card of layout type 3 opens in its own screen
        open("showcard://rastro?guide=1");
        // A card of this type is started as its own activity. Robolectric only records the intent,
        // so the screen is built from it below.
        Intent horizontal = shadowOf(main).getNextStartedActivity();
        assertEquals(SKHorizontalCardActivity.class.getName(), horizontal.getComponent().getClassName());
        ActivityController<SKHorizontalCardActivity> cardScreen = Robolectric.buildActivity(SKHorizontalCardActivity.class, horizontal).setup().visible();
        // turned, it is recreated with its one card
        cardScreen.recreate();
        Activity card = cardScreen.get();
        settle();
        assertTrue(card.getFragmentManager().findFragmentByTag("guideCard") instanceof GuideCardFragment);
        // A second fragment would mean recreation added the card again over the restored one.
        assertEquals(1, card.getFragmentManager().getFragments().size());
        card.onBackPressed();
        // With one card the back stack is empty, so back finishes the screen.
        assertTrue(card.isFinishing());

        back();
        assertTrue(top() instanceof ProjectFragment);
    }

    @Test
    public void aCardWithItsPanoramaVideoAndRouteButtonsKeepsRoomForItsText() throws Exception {
        main = start(SKMainActivity.class, new Intent());
        View card = open("showcard://yacimiento?guide=1").getView();
        // All three buttons shown is the case the size checks below are about.
        for (int button : new int[] {R.id.panoBtnView, R.id.videoBtnView, R.id.routeToBtnView})
            assertEquals(View.VISIBLE, card.findViewById(button).getVisibility());
        // in the title's row the buttons left the title 8 px and the content view (pictures, player, pages) no height
        assertTrue(card.findViewById(R.id.descripTitle).getWidth() > 100);
        assertTrue(card.findViewById(R.id.contentView).getHeight() > 0);
    }

    @Test
    public void anInstalledGuideIsDeletedFromItsRow() throws Exception {
        main = start(SKMainActivity.class, new Intent());
        // Back to the project screen, where the guide list lives.
        back();
        // The installed file is named by the guide's code; it must exist first so its absence
        // later proves the delete.
        final File file = new File(manager.getDatabaseManager().ensureDirectory(7, 0), manager.getDataStore().getSendaById(1).getCode());
        assertTrue(file.exists());
        ViewGroup guides = main.findViewById(R.id.guideList);
        View delete = guides.getChildAt(0).findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // a finger's tap where the row shows the button
        int[] at = new int[2];
        delete.getLocationInWindow(at);
        float x = at[0] + delete.getWidth() / 2f, y = at[1] + delete.getHeight() / 2f;
        // Sent through the decor view in window coordinates, so the row's own touch handling
        // decides what the tap hits. The up comes 50 ms after the down.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // its file and the row's installed status are gone; the row did not open the guide
        ServerSyncTest.await("guide removed", () -> !file.exists() && shadowOf(((ImageView) guides.getChildAt(0)
                .findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId() == R.drawable.p2_btn_descargar_guia);
        // The button is hidden but keeps its place in the row.
        assertEquals(View.INVISIBLE, guides.getChildAt(0).findViewById(R.id.btnDelete).getVisibility());
        assertTrue(top() instanceof ProjectFragment);
    }

    @Test
    public void aLinkToAGuideNotInstalledWaitsForItsDownload() throws Exception {
        // Guide 2 is downloadable for this user only after the purchase is recorded, before the
        // activity starts.
        server.registerPurchase(String.valueOf(session.getUserId()), "museo");
        main = start(SKMainActivity.class, new Intent());
        back();
        assertTrue(open("showguide://?guide=2") instanceof PendingFragment);
        // downloaded, the link is followed: guide 2 opens on its default card
        ServerSyncTest.await("guide 2 opened", () -> top() instanceof CardFragment);
        // Lets the opened card's own posts finish before the next link is opened.
        settle();
        Fragment pano = open("showcard://panorama_sala?guide=2");
        assertTrue(pano instanceof PanoFragment);
        // a tap on the guide's POI in the panorama shows it on the minicard
        tapMiddle(pano.getView().findViewById(R.id.arView));
        assertEquals("Esqueleto de saurópodo", ((TextView) pano.getView().findViewById(R.id.minicardTitle)).getText().toString());
        // a second tap opens its card; back from it, the panorama has its list button and its marker again
        for (int i = 0; i < 2; i++) {
            tapMiddle(pano.getView().findViewById(R.id.arView));
            assertTrue(top() instanceof CardFragment);
            back();
            assertSame(pano, top());
            assertEquals(View.VISIBLE, pano.getView().findViewById(R.id.btnShowItemList).getVisibility());
        }
        back();
        // Back from the panorama returns to guide 2's default card.
        assertTrue(top() instanceof CardFragment);
    }

    @Test
    public void linksFromOutsideOpenTheirScreens() throws Exception {
        String[] links = {"showguide://1", "showcard://huella_1?guide=1", "showpoi://1?guide=1",
                "http://127.0.0.1:8765/link/card/1/huella_1"};
        // Indexed with links; the screen each link must end on.
        Class<?>[] screens = {GuideFragment.class, CardFragment.class, GuideFragment.class, CardFragment.class};
        for (int i = 0; i < links.length; i++) {
            Activity intro = start(SKIntroActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(links[i])));
            // The intro does not show the link itself; it passes it on in the intent it starts.
            Intent next = shadowOf(intro).getNextStartedActivity();
            assertNotNull(links[i], next);
            // Each link gets a fresh main activity built from that intent.
            main = start(SKMainActivity.class, next);
            assertTrue(links[i] + " " + top(), screens[i].isInstance(top()));
        }
    }

    @Test
    public void aWebLinkFromTheIntroOpensOverTheProjectScreen() throws Exception {
        String web = "http://www.example.com/senda";
        Bundle bundle = new Bundle();
        // The link travels parcelled inside the "bundle" extra under this key.
        bundle.putParcelable("com.meldetec.rutando.JGMainActivity.showItem", new DeepLink(web));
        main = start(SKMainActivity.class, new Intent().putExtra("bundle", bundle));
        // A web link is handed to another app as the started intent's data, not shown in a
        // fragment.
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
        // the finished download opened its guide over the project screen, as on a plain start
        assertTrue(top() instanceof GuideFragment);
        back();
        assertTrue(top() instanceof ProjectFragment);
    }

    @Test
    public void linksToNoKnownServerOrWithoutANumberOpenNothing() throws Exception {
        main = start(SKMainActivity.class, new Intent());
        Fragment shown = top();
        String[] links = {"showcard://huella_1?guide=1&server=otro", "showcard://huella_1?guide=uno", "showpackage://uno", "showprogram://uno"};
        for (String link : links)
            assertFalse(link, ((MainActivity) main).openAction(new DeepLink(link), null, false));
        assertSame(shown, top());
        // parcelled, the link to no known server (no parameters found) leaves what follows it in step
        DeepLink link = new DeepLink(links[0]);
        assertFalse(link.matches(null));
        Parcel parcel = Parcel.obtain();
        // A trailing string after the link shows that reading consumes exactly the bytes writing
        // produced; a mismatch would misread "next".
        link.writeToParcel(parcel, 0);
        parcel.writeString("next");
        parcel.setDataPosition(0);
        DeepLink.CREATOR.createFromParcel(parcel);
        assertEquals("next", parcel.readString());
    }

    @Test
    public void aPoiChosenInTheListIsShownOnTheMap() throws Exception {
        main = start(SKMainActivity.class, new Intent());
        View map = top().getView();
        map.findViewById(R.id.btnShowPOIList).performClick();
        settle();
        // Panels are found by tag, since they do not replace the main container.
        PoiListFragment list = (PoiListFragment) main.getFragmentManager().findFragmentByTag("POIListFragment");
        // a permission request the user left without answer changes nothing
        list.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[0]);
        // "near me" tracks the device while on, and stops when switched off
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        View nearMe = list.getView().findViewById(R.id.viewNearMe);
        nearMe.performClick();
        settle();
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        nearMe.performClick();
        settle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // the guide's list opens over it and closes: the list, its view made anew, still picks
        open("showlist://?guide=1");
        back();
        assertSame(list, top());
        ViewGroup rows = list.getView().findViewById(R.id.listView);
        // The second row is the POI checked on the minicard below.
        rows.getChildAt(1).performClick();
        settle();
        // Choosing a row closes the panel.
        assertNull(main.getFragmentManager().findFragmentByTag("POIListFragment"));
        // the map (its view made anew too) moves to it
        map = top().getView();
        // The minicard is checked only after the camera has finished moving.
        followCamera(map);
        assertEquals(View.VISIBLE, map.findViewById(R.id.minicardView).getVisibility());
        assertEquals("Mirador del barranco", ((TextView) map.findViewById(R.id.minicardTitle)).getText().toString());
    }

    @Test
    public void aPoiFoundBySearchIsShownAtItsZoomWithItsSoundAndCard() throws Exception {
        main = start(SKMainActivity.class, new Intent());
        View map = top().getView();
        map.findViewById(R.id.btnShowPOIList).performClick();
        settle();
        View list = main.getFragmentManager().findFragmentByTag("POIListFragment").getView();
        // the user types a word (the keyboard up) and taps the row found
        SearchView search = list.findViewById(R.id.searchView);
        // The platform's own text field inside the SearchView, looked up by resource name.
        search.findViewById(main.getResources().getIdentifier("android:id/search_src_text", null, null)).requestFocus();
        // false filters the list without submitting the query.
        search.setQuery("dinosaurio", false);
        settle();
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(1, rows.getCount());
        rows.getChildAt(0).performClick();
        // the keyboard hides and the list closes; the map shows the POI at its zoom
        JGMapView mapView = followCamera(map);
        assertNull(main.getFragmentManager().findFragmentByTag("POIListFragment"));
        // The POI's own zoom, not the map's previous one.
        assertEquals(2.0, mapView.getZoom(), 1e-3);
        assertEquals("Uña de dinosaurio", ((TextView) map.findViewById(R.id.minicardTitle)).getText().toString());
        // its sound plays on its minicard
        JGAudioPlayer player = map.findViewById(R.id.audioPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        // Plays only if not already playing, since a click on a playing player would pause it.
        if (!player.findViewById(R.id.btnPlayPause).isSelected())
            player.findViewById(R.id.btnPlayPause).performClick();
        // Half a second of looper time for the playback position to advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.getPosition() > 0);
        // its card, of layout type 2, opens in the detail card screen
        map.findViewById(R.id.btnMinicardOpen).performClick();
        settle();
        assertTrue(top() instanceof Card2Fragment);
    }

    @Test
    public void theScreenStackSurvivesRecreation() throws Exception {
        // The controller is kept so recreate() acts on this activity.
        ActivityController<SKMainActivity> controller = Robolectric.buildActivity(SKMainActivity.class, new Intent()).setup().visible();
        main = controller.get();
        settle();
        open("showcard://huella_1?guide=1");
        controller.recreate();
        // Recreation makes a new activity; main is reassigned because top() reads it.
        main = controller.get();
        settle();
        assertTrue(top() instanceof CardFragment);
        back();
        assertTrue(top() instanceof GuideFragment);
        back();
        assertTrue(top() instanceof ProjectFragment);
    }

    @Test
    public void mapPanelsOpenFromTheirButtonsAndBackClosesThem() throws Exception {
        main = start(SKMainActivity.class, new Intent());
        // buttons, tags and panels are parallel arrays read by the same index.
        int[] buttons = {R.id.btnShowPOIList, R.id.btnShowLinks, R.id.btnShowVive, R.id.btnFilterPOI, R.id.btnGPS};
        String[] tags = {"POIListFragment", "LinkListFragment", "ViveListFragment", "FilteredPOIListFragment", "GPSFragment"};
        Class<?>[] panels = {PoiListFragment.class, LinkListFragment.class, ViveListFragment.class,
                FilteredPoiListFragment.class, GpsFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            View button = top().getView().findViewById(buttons[i]);
            assertEquals(tags[i], View.VISIBLE, button.getVisibility());
            button.performClick();
            settle();
            assertTrue(tags[i], panels[i].isInstance(main.getFragmentManager().findFragmentByTag(tags[i])));
            // Back pops the panel, since the shadow pops the back stack before finishing.
            back();
            assertNull(tags[i], main.getFragmentManager().findFragmentByTag(tags[i]));
        }
        // the vive list has the POIs flagged vive only
        top().getView().findViewById(R.id.btnShowVive).performClick();
        settle();
        ListView vive = main.getFragmentManager().findFragmentByTag("ViveListFragment").getView().findViewById(R.id.listView);
        assertEquals(1, vive.getCount());
        assertEquals("Uña de dinosaurio", ((Poi) vive.getItemAtPosition(0)).getTitle());
    }
}
