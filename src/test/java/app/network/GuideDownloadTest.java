/*
 * Drives guide downloads through the shared ConnectionManager against a local ContentServer, with
 * external storage mounted and connectivity type 2 reported before the catalog loads. A shared
 * listener answers every network question with true and records it in asked, and logs finished and
 * failed downloads as text in events. The tests wait on these lists and on files in the guide and
 * map directories. The first test runs download, refusal, map install, deletion and cancel in
 * sequence on the same two guides. The second checks that a refusal does not stop the queue or
 * throw on any thread.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.network.ServerSyncTest.await;

import android.os.Environment;

import app.download.Download;
import app.download.DownloadCallback;
import app.download.DownloadItem;
import app.session.Session;

import com.meldetec.rutando.tierraDinosaurios.MainApp;

import e2.EventData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.ContentServer;

/**
 * A guide's download and install through the download queue, against the content server stand-in:
 * the question before a download on mobile data, progress, queue, the server's refusal of an
 * unpaid guide, the map install, the guide's deletion and a cancelled download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApp.class)
public class GuideDownloadTest {

    private ContentServer server;
    private ServerManager manager;
    private ConnectionManager connections;
    private Session session;
    private final List<Download> asked = new ArrayList<>();
    /**
     * Entries read done <id> or error <id> <code> and are matched as exact strings.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void noEarlierConnections() throws Exception {
        ServerSyncTest.resetConnections();
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = ContentServer.startFromPlist(new File("."), Files.createTempDirectory("server").toFile());
        connections = ConnectionManager.getInstance();
        manager = connections.getBestConnection();
        connections.addListener(new ConnectionListenerAdapter() {
            @Override
            public void onAccountChanged(ServerManager connection, EventData result) {
                session = (Session) result;
            }

            @Override
            public boolean onNetworkChoiceNeeded(ServerManager connection, Download download) {
                asked.add(download);
                return true;
            }

            @Override
            public void onDownloadFinished(ServerManager connection, Download download, DownloadItem item) {
                events.add("done " + download.getId());
            }

            @Override
            public void onDownloadError(ServerManager connection, Download download, int error) {
                events.add("error " + download.getId() + " " + error);
            }
        }, manager);
        connections.setForeground(true);
        // a mobile data connection, as DownloadStarter reports it
        connections.onConnectivityChanged(2, false);
        await("catalog with the server's guides", () -> session != null && session.getInstallCode() != null
                && manager.getDataStore().getSendaCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        ServerSyncTest.resetConnections();
    }

    @Test
    public void guideDownloadsInstallsAndIsDeleted() throws Exception {
        final Download guide = manager.getDataStore().getSendaById(1);
        final Download paid = manager.getDataStore().getSendaById(2);
        final int[] progress = {0};
        final List<Integer> positions = new ArrayList<>();
        guide.setListener(new DownloadCallback() {
            @Override
            public void onProgress(Download download, DownloadItem item, int done, int total) {
                // Percent done is kept as a maximum over callbacks, so a later smaller value
                // cannot lower it. Integer division gives 3 of 4 as 75 and 1 of 3 as 33.
                progress[0] = Math.max(progress[0], done * 100 / total);
            }
        });
        paid.setListener(new DownloadCallback() {
            @Override
            public void onQueuePositionChanged(Download download, DownloadItem item, int position) {
                // Each queue position reported for the paid guide is recorded. Position 1 shows it
                // waiting behind the first download.
                positions.add(position);
            }
        });

        // on mobile data the download asks first; the paid guide waits behind it
        assertTrue(connections.startDownload(guide, manager));
        await("question before mobile data", () -> asked.contains(guide));
        assertTrue(connections.startDownload(paid, manager));
        await("queued second", () -> positions.contains(1));
        // Setting network type 1 on the item answers the question, so the first download goes on.
        guide.getItem().setNetworkType(1);

        // The guide is installed with a non-empty code, and that code names its folder, which is
        // checked below.
        await("guide installed", () -> guide.isInstalled() && !guide.getCode().isEmpty());
        assertEquals(100, progress[0]);
        // ensureDirectory(7, 0) is where the guide folder appears, and ensureDirectory(8, 0) is
        // where the map file is expected.
        File guides = manager.getDatabaseManager().ensureDirectory(7, 0);
        assertTrue(new File(guides, guide.getCode()).exists());

        // the server refuses the guide of a package nobody bought
        await("question for the next download", () -> asked.contains(paid));
        paid.getItem().setNetworkType(1);
        // Guide 2 fails with ContentServer.ERR_UNPAID, which is checked through the exact event
        // text.
        await("unpaid refused", () -> events.contains("error 2 " + ContentServer.ERR_UNPAID));
        assertFalse(paid.isInstalled());
        // with no download running the map is put in place
        final File map = new File(manager.getDatabaseManager().ensureDirectory(8, 0), "datosCarto1.db");
        await("map installed", map::exists);

        // deletion
        String code = guide.getCode();
        // Removal clears both the install flag and the code, so the code is saved first to check
        // that its folder is gone.
        connections.removeGuide(guide, manager);
        await("guide removed", () -> !guide.isInstalled() && guide.getCode().isEmpty());
        assertFalse(new File(guides, code).exists());

        // a new download of it, cancelled while it waits for the answer
        assertTrue(connections.startDownload(guide, manager));
        // The third question shows the new download is waiting for its answer when it is
        // cancelled.
        await("asked again", () -> asked.size() == 3);
        connections.cancelDownload(guide, manager);
        await("cancelled", () -> events.contains("done 1"));
        // No download row with canceled 0 is left in the app database.
        assertEquals(0, downloadRows());
        assertFalse(guide.isInstalled());
    }

    @Test
    public void theNextDownloadGoesOnAfterTheServerRefusedOne() throws Exception {
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread, including download workers, are collected instead of
        // ending the run; finally puts the previous handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // on wifi nothing is asked before a download
            connections.onConnectivityChanged(3, false);
            // The real-time pause gives the connectivity change time to be handled before the
            // downloads start.
            Thread.sleep(300);
            final Download guide = manager.getDataStore().getSendaById(1);
            final Download paid = manager.getDataStore().getSendaById(2);
            // The refused paid guide is queued first, so the free one has to run after a refusal.
            assertTrue(connections.startDownload(paid, manager));
            assertTrue(connections.startDownload(guide, manager));
            await("unpaid refused", () -> events.contains("error 2 " + ContentServer.ERR_UNPAID));
            await("next guide installed", guide::isInstalled);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    private int downloadRows() {
        app.database.DatabaseHandle db = manager.getDatabaseManager().getDatabase(0);
        assertTrue(db.open());
        app.database.CursorReader rows = db.query("SELECT COUNT(*) FROM download WHERE canceled = 0");
        rows.moveToNext();
        int count = rows.getIntAt(0);
        rows.close();
        db.close();
        return count;
    }
}
