/*
 * Runs account actions through the shared ConnectionManager against a local ContentServer started
 * from the app data in the working directory. setUp waits until the best server has logged in and
 * its data store lists two guides, and a listener records sessions and redeem answers. tearDown
 * stops the server and resets the shared connections so the next test starts from nothing. The
 * tests cover redeem answers for unknown, new and reused codes, a redeemed guide kept through a
 * catalog reload, and favourites stored in the app database. They also cover a server entry with
 * validation 1 that stays inactive.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.network.ServerSyncTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import app.download.Download;
import app.session.Session;
import app.text.QueryParams;

import com.meldetec.rutando.tierraDinosaurios.MainApp;
import com.meldetec.rutando.tierraDinosaurios.R;

import e2.EventData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import r1.ResourceLoader;
import settings.Preferences;
import stubs.server.ContentServer;

/**
 * The user's account jobs against the content server stand-in: redeem codes, favourites, and a
 * server whose entry asks for a licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class AccountJobsTest {

    private ContentServer server;
    private ServerManager manager;
    private ConnectionManager connections;
    private Session session;
    /**
     * results and answers grow in step, one entry each per onRedeemResult, so index n holds the
     * nth answer.
     */
    private final List<Integer> results = new ArrayList<>();
    private final List<QueryParams> answers = new ArrayList<>();

    @BeforeClass
    public static void noEarlierConnections() throws Exception {
        // ConnectionManager.getInstance is shared across test classes, so connections left by
        // earlier ones are dropped first.
        ServerSyncTest.resetConnections();
    }

    @Before
    public void setUp() throws Exception {
        server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
        connections = ConnectionManager.getInstance();
        manager = connections.getBestConnection();
        // The listener is registered for this manager only. session is overwritten on each account
        // change, so it always holds the latest one.
        connections.addListener(new ConnectionListenerAdapter() {
            @Override
            public void onAccountChanged(ServerManager connection, EventData result) {
                session = (Session) result;
            }

            @Override
            public void onRedeemResult(ServerManager connection, int result, QueryParams params) {
                results.add(result);
                answers.add(params);
            }
        }, manager);
        // After the foreground switch, await polls until the session has an install code and the
        // catalog holds both guides.
        connections.setForeground(true);
        await("logged in with the server's catalog", () -> session != null && session.getInstallCode() != null
                && manager.getDataStore().getSendaCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ServerSyncTest.resetConnections();
    }

    @Test
    public void redeemCodeIsInvalidUntilTheServerKnowsIt() throws Exception {
        // A message dispatched to this server id is sent as a redeem code. Unknown to the server,
        // it is answered with 1.
        connections.dispatchMessage("DINO-2026", manager.getServerId());
        await("answer", () -> results.size() == 1);
        assertEquals(1, (int) results.get(0));

        // Once the code is registered for a package, the same code gets 0 and a message from the
        // server.
        server.registerRedeemCode("DINO-2026", "museo");
        connections.dispatchMessage("DINO-2026", manager.getServerId());
        await("answer", () -> results.size() == 2);
        assertEquals(0, (int) results.get(1));
        assertTrue(answers.get(1).getStringOrDefault("message", "").contains("Museo del Jurásico"));

        // a code is redeemed once
        connections.dispatchMessage("DINO-2026", manager.getServerId());
        await("answer", () -> results.size() == 3);
        // A third try with an already used code gets 2.
        assertEquals(2, (int) results.get(2));
    }

    @Test
    public void aRedeemedGuideStaysUnlockedWhenTheCatalogIsReloaded() throws Exception {
        // guides are stored on the external storage; a wifi connection
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        connections.onConnectivityChanged(3, false);
        server.registerRedeemCode("DINO-2026", "museo");
        connections.dispatchMessage("DINO-2026", manager.getServerId());
        // Redeeming unlocks guide 2, whose state turns 3.
        await("unlocked", () -> manager.getDataStore().getSendaById(2).getState() == 3);
        // a new catalog version, which the next check reloads: one already due in 5 minutes, or one every 2 s from now
        ServerManager.pollDelay = 2000;
        try {
            server.publishCatalog();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            // Reloaded means the store's data version equals the one the server just published and
            // its status is 3.
            await("reloaded", () -> manager.getDataStore().getDataVersion() == server.getDataVersion()
                    && manager.getDataStore().getStatus() == 3);
        } finally {
            ServerManager.pollDelay = 300000;
        }
        Download paid = manager.getDataStore().getSendaById(2);
        // The reload kept state 3, so the unlock was not lost with the old catalog data.
        assertEquals(3, paid.getState());
        assertTrue(connections.startDownload(paid, manager));
        await("installed", paid::isInstalled);
    }

    @Test
    public void favouritesAreKeptForTheUser() throws Exception {
        Download guide = manager.getDataStore().getSendaById(1);
        // addFavorite both flags the Download and writes a favorites row; removeFavorite undoes
        // both.
        manager.addFavorite(guide);
        assertTrue(guide.isFavourite());
        assertEquals(1, storedFavourites(1));

        manager.removeFavorite(guide);
        assertFalse(guide.isFavourite());
        assertEquals(0, storedFavourites(1));
    }

    // read from the app database: a later anonymous login may have replaced the session the test saw
    private int storedFavourites(int guideId) {
        // Database 0 is the app database. It is opened and closed around one query that counts
        // rows of any user for the guide id, which is bound as a string parameter.
        app.database.DatabaseHandle db = manager.getDatabaseManager().getDatabase(0);
        assertTrue(db.open());
        app.database.CursorReader rows = db.query("SELECT id_user FROM favorites WHERE id_guia = ?",
                new String[]{String.valueOf(guideId)});
        int count = rows.getCount();
        rows.close();
        db.close();
        return count;
    }

    @Test
    public void licensedServerStaysInactiveWithoutALicence() throws Exception {
        // the app data with its server entry asking for a licence (validation 1)
        Context context = RuntimeEnvironment.getApplication();
        // The \\A delimiter makes the Scanner return the whole raw resource as one token.
        String plist = new Scanner(ResourceLoader.readRaw(context, R.raw.app_data), "UTF-8").useDelimiter("\\A").next();
        // Only the first validation 0 becomes 1, and the whitespace between the tags is kept
        // through group 1. Every main string is renamed licensed, so findConnection can look the
        // entry up under that id.
        plist = plist.replaceFirst("<key>validation</key>(\\s*)<integer>0</integer>", "<key>validation</key>$1<integer>1</integer>")
                .replaceAll("<string>main</string>", "<string>licensed</string>");
        Preferences.getInstance().load(new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));

        // A separate ConnectionManager built from the edited servers dict, not the shared
        // instance, starts here with the licensed server not valid.
        ConnectionManager licensed = new ConnectionManager(context, Preferences.getInstance().getDict("servers"), 1f, false);
        ServerManager server1 = licensed.findConnection("licensed");
        assertFalse(server1.isValid());
        // After the connectivity change the server sends getApp. The test counts getApp requests
        // from before, waits for a new one, then idles so the answer is handled.
        licensed.onConnectivityChanged(2, false);
        final int apps = countGetApp();
        await("server asked", () -> countGetApp() > apps);
        idle();
        assertFalse(server1.isValid());
        // Without a licence the server stays invalid, so there is no best connection at all.
        assertEquals(null, licensed.getBestConnection());
    }

    private int countGetApp() {
        int count = 0;
        for (String request : server.getRequestLog())
            if (request.equals("getApp"))
                count++;
        return count;
    }

    /**
     * Twenty rounds of 100 ms of looper time plus 20 ms of real sleep, about 2 s of looper time,
     * so background work can post its results.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
