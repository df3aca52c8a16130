/*
 * Runs the app's server jobs end to end against a local content server started from the plist. The
 * tests cover registration and login, catalog and news downloads, usage-log upload, and that
 * periodic checks go on while a news file waits to be applied. Each test gets its own
 * ConnectionManager singleton: setUp starts the server, takes the best connection and records
 * account changes into session. tearDown restores the poll delay, stops the server and clears the
 * singleton so the next test builds new connections. Results reach the tests through the main
 * looper, so tests use await, which idles that looper step by step until a condition holds.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import app.database.DatabaseHandle;
import app.session.Session;

import com.meldetec.rutando.tierraDinosaurios.MainApp;

import e2.EventData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ContentServer;

/**
 * The server jobs as the app starts them (MainApp: ConnectionManager from the plist's server
 * entry), against the content server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class ServerSyncTest {

    /**
     * Started in each setUp from the plist in the working directory with a new temporary folder,
     * and stopped in tearDown.
     */
    private ContentServer server;
    private ServerManager manager;
    /**
     * Set by the account-change listener registered in setUp; stays null until a login result has
     * been reported.
     */
    private Session session;

    /**
     * Clears the private static instance field by reflection so the next getInstance call builds a
     * new manager. It first empties the old manager's listeners list, so callbacks from its
     * still-running threads reach no listener of a finished test.
     */
    public static void resetConnections() throws Exception {
        Field instance = ConnectionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // the screens a test left open stop hearing the old connections, whose threads still report
        ConnectionManager old = (ConnectionManager) instance.get(null);
        if (old != null) {
            Field listeners = ConnectionManager.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(old)).clear();
        }
        instance.set(null, null);
    }

    /** The device joins wifi: the active network changes and the connectivity broadcast is sent. */
    public static void joinWifi(Context context) {
        // The shadow ConnectivityManager reports a connected wifi network before the broadcast
        // goes out, so a receiver that reads the active network on CONNECTIVITY_ACTION sees it as
        // connected.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper until the condition holds (at most 30 s). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time. Each pass advances the main looper 100 ms and sleeps 20
        // ms so background threads can progress, so the loop gives up after about 30 s of real
        // time.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checks the condition once more, so a timeout fails with the given message instead of
        // returning quietly.
        assertTrue(what, condition.getAsBoolean());
    }

    @BeforeClass
    public static void noEarlierConnections() throws Exception {
        // Clears any manager left by an earlier test class in the same JVM before the first setUp
        // runs.
        resetConnections();
    }

    @Before
    public void setUp() throws Exception {
        // news and guides live on the external storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
        // Runs after the server is up; the ServerManager returned here is the one each test drives
        // and inspects.
        manager = ConnectionManager.getInstance().getBestConnection();
        // The listener is tied to this connection only; resetConnections in tearDown clears it
        // again.
        ConnectionManager.getInstance().addListener(new ConnectionListenerAdapter() {
            @Override
            public void onAccountChanged(ServerManager connection, EventData result) {
                session = (Session) result;
            }
        }, manager);
    }

    @After
    public void tearDown() throws Exception {
        // pollDelay is static, so a shortened 2 s interval from one test would otherwise carry
        // into the next; 300000 ms is five minutes.
        ServerManager.pollDelay = 300000;
        server.stop();
        resetConnections();
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void installRegistersAndLogsIn() throws Exception {
        // Waits for both the session and its install code, so the test goes on only after the
        // login reply has been applied.
        await("logged in", () -> session != null && session.getInstallCode() != null);
        DatabaseHandle state = manager.getDatabaseManager().getDatabase(0);
        // "0" is both the default and the not-registered value, so any other value shows that
        // registration stored an install id.
        String installId = state.getParams().getStringOrDefault("idInstall", "0");
        assertNotEquals("0", installId);
        assertTrue(server.getRequestLog().contains("getApp"));
        assertTrue(server.getRequestLog().contains("loginUser"));
        // a screen of density 1.5 asks for the pictures at scale 2
        assertEquals("2", server.getLastParams("getApp").get("escala"));
    }

    @Test
    public void projectDataAndNewsDownloadAndApply() throws Exception {
        // Before the main screen is shown, the data store counts one guide; the download must
        // bring it to two.
        assertEquals(1, manager.getDataStore().getSendaCount());
        // the main screen is shown (MainActivity.onResume)
        ConnectionManager.getInstance().setForeground(true);
        await("catalog shows the server's guides", () -> manager.getDataStore().getSendaCount() == 2);
        await("news applied", () -> manager.getNewsStore().getCount() == 2);
        assertTrue(server.getRequestLog().toString(), server.getRequestLog().contains("downloadOkNews"));
    }

    @Test
    public void periodicCheckUploadsTheUsageLog() throws Exception {
        // checks every 2 s instead of every 5 min
        ServerManager.pollDelay = 2000;
        // Logs an action and an event carrying a guide link; the test later checks that the
        // event's code and link reach the server.
        ConnectionManager.getInstance().logAction(30);
        ConnectionManager.getInstance().logEvent(79, "showguide://?guide=1");
        // With a 2 s poll delay a periodic check falls within the await window; the server keeps
        // each uploaded log, and the first one must hold the event.
        await("usage log sent", () -> !server.getUsageLogs().isEmpty());
        String log = server.getUsageLogs().get(0);
        assertTrue(log, log.contains("79") && log.contains("showguide://?guide=1"));
    }

    @Test
    public void checksGoOnWhileANewsFileWaitsToBeApplied() throws Exception {
        // A short poll interval lets several checks happen inside the awaits below.
        ServerManager.pollDelay = 2000;
        ConnectionManager.getInstance().setForeground(true);
        await("news applied", () -> manager.getNewsStore().getCount() == 2);
        // a news file that an earlier run staged and did not apply
        assertTrue(DatabaseHandle.copy(manager.getDatabaseManager().getDatabase(6), manager.getDatabaseManager().getDatabase(5), false, null));
        server.publishNews("Huellas nuevas", "Aparecen huellas en el barranco");
        // Advances the main looper five minutes, past the default poll delay too, so delayed work
        // that is already queued runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // A second downloadOkNews request shows the new news was fetched even though a staged file
        // was waiting.
        await("the new news downloaded", () -> Collections.frequency(server.getRequestLog(), "downloadOkNews") == 2);
        server.publishCatalog();
        // Compares data versions rather than a count, so the wait ends only once a check after
        // publishCatalog has reloaded the store.
        await("the next check reloads the catalog", () -> manager.getDataStore().getDataVersion() == server.getDataVersion());
    }
}
