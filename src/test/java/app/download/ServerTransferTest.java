/*
 * Exercises UrlSource delivery of DownloadRequests against a ContentServer started from the plist
 * inside a fresh temporary directory. Each request gets a Result listener, and the test polls
 * until that listener records an outcome or a timeout passes. The polling advances Robolectric's
 * paused main looper while giving background threads real time to run. setUp starts the server
 * before Preferences is loaded and the source is built from the first "servers" entry. tearDown
 * stops whichever server the field holds at the end, which matters for the test that starts a
 * second one.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.text.QueryParams;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import r1.ResourceLoader;
import settings.Preferences;
import stubs.server.ContentServer;

/**
 * Requests of the server jobs through the app's own UrlSource, DownloadRequest and ResponseBuffer
 * against the content server stand-in, at the address of the plist's server entry: the error paths
 * the jobs rest on (a server error code, an interrupted download resumed from its offset, the
 * server offline).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTransferTest {

    /**
     * Reassigned by the offline test when it restarts the server, so tearDown stops the live
     * instance rather than the first, already stopped one.
     */
    private ContentServer server;
    /**
     * Per-test temporary directory holding the server's data directories and the download output
     * files.
     */
    private File work;
    private UrlSource source;

    /** What a request reported: "ok", or "error type code". */
    private static class Result extends DownloadListenerAdapter {
        /**
         * Stays null until a callback fires, and the tests treat null as "nothing reported yet",
         * both while polling and in assertNull.
         */
        String outcome;
        ResponseBuffer response;

        /**
         * Keeps the response so tests can read fields such as "id" or "codDescarga" after the call
         * returns.
         */
        @Override
        public void onSuccess(DownloadRequest request, ResponseBuffer response) {
            this.response = response;
            outcome = "ok";
        }

        @Override
        public void onError(DownloadRequest request, int type, int code, QueryParams params) {
            // For example type 4 with ERR_UNKNOWN_INSTALL gives "error 4 " followed by that code;
            // params are not recorded.
            outcome = "error " + type + " " + code;
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new directory each run keeps output files and server data from one test out of the
        // next.
        work = Files.createTempDirectory("transfer").toFile();
        server = ContentServer.startFromPlist(new File("."), new File(work, "server"));
        Context context = RuntimeEnvironment.getApplication();
        // Preferences has to be initialised and loaded from the raw app data before
        // getDict("servers") can return the server list.
        Preferences.init(context, "appData.plist");
        Preferences.getInstance().load(ResourceLoader.readRaw(context, R.raw.app_data));
        // The first entry of the "servers" dictionary is the server the tests talk to; it is cast
        // to the type UrlSource's constructor takes.
        source = new UrlSource((ResourceLoader) Preferences.getInstance().getDict("servers").getEntries().get(0));
        source.setLimit(3, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fails at once if the source refuses the request; on timeout it still returns, with outcome
     * null, so the caller's assertEquals fails on that null.
     */
    private Result send(DownloadRequest request, long timeoutMs) throws InterruptedException {
        Result result = new Result();
        request.setListener(result);
        assertTrue(source.send(request));
        long end = System.currentTimeMillis() + timeoutMs;
        while (result.outcome == null && System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock by 50 ms of virtual time so delayed posts can
            // run, then sleeps 20 ms of real time for the network thread.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return result;
    }

    /**
     * Registers an install with getApp and id "0" and returns the id the server assigns, falling
     * back to "0" if the reply has none.
     */
    private String register() throws InterruptedException {
        Result app = send(new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "getApp", "id", "0"})), 10000);
        assertEquals("ok", app.outcome);
        return app.response.getString("id", "0");
    }

    @Test
    public void serverErrorCodesReachTheListener() throws Exception {
        // a text answer that failed: its cod
        Result check = send(new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{
                "tipo", "checkServerData", "id", "12345", "versionData", "0"})), 10000);
        // A failed text request arrives at onError with type 4 and the server's error code.
        assertEquals("error 4 " + ContentServer.ERR_UNKNOWN_INSTALL, check.outcome);

        // a binary answer that failed: its cr-response-error, and nothing written to the file
        File out = new File(work, "bad.tmp");
        // register() runs while the parameters are built, so its own getApp request completes
        // before this download is sent.
        DownloadRequest download = new DownloadRequest(1, 1, DownloadRequest.createParams(new String[]{
                "tipo", "downloadData", "id", register(), "codDescarga", "nothing"}));
        download.setOutputFile(out);
        download.setResume(true);
        assertEquals("error 4 " + ContentServer.ERR_UNKNOWN_CODE, send(download, 10000).outcome);
        // Passes when the file is absent or empty.
        assertFalse(out.exists() && out.length() > 0);
    }

    @Test
    public void interruptedDownloadResumesFromItsOffset() throws Exception {
        String id = register();
        // Asks for the update from data version 0 to the server's current one; the reply names the
        // download code and its size.
        Result info = send(new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{
                "tipo", "updateInfoData", "id", id, "fromDataVersion", "0",
                "toDataVersion", String.valueOf(server.getDataVersion()), "compatible", "0"})), 10000);
        assertEquals("ok", info.outcome);
        String code = info.response.getString("codDescarga", null);
        int size = info.response.getInt("tamDescarga", 0);
        // The int size is widened to long here and must equal the catalog file's length in bytes.
        assertEquals(server.getCatalogFile().length(), size);

        // the connection drops after 5000 bytes; the request keeps them and asks again from there
        server.cutNextTransferAfter(5000);
        File out = new File(work, code + ".tmp");
        DownloadRequest download = new DownloadRequest(1, 1, DownloadRequest.createParams(new String[]{
                "tipo", "downloadData", "id", id, "codDescarga", code}));
        download.setOutputFile(out);
        download.setResume(true);
        // The longer timeout leaves room for the dropped transfer and the follow-up request.
        assertEquals("ok", send(download, 20000).outcome);
        // "offset 5000" in the log shows the second request asked from byte 5000 instead of
        // starting over; the log is the failure message.
        assertTrue(server.getRequestLog().toString(), server.getRequestLog().contains("offset 5000"));
        // A byte-for-byte match proves the kept 5000 bytes and the resumed remainder join without
        // gap or overlap.
        assertArrayEquals(Files.readAllBytes(server.getCatalogFile().toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void requestsWaitWhileTheServerIsOfflineAndGoThroughWhenItIsBack() throws Exception {
        // Stopping before sending makes every attempt fail on the network.
        server.stop();
        Result app = new Result();
        DownloadRequest request = new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "getApp", "id", "0"}));
        request.setListener(app);
        source.send(request);
        // For 2.5 s of real time the outcome must stay null, so a network failure is retried
        // rather than reported to the listener.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertNull(app.outcome);

        // The new server comes from the same plist, so it listens where the pending request
        // retries; its data goes in a separate directory.
        server = ContentServer.startFromPlist(new File("."), new File(work, "server2"));
        end = System.currentTimeMillis() + 10000;
        while (app.outcome == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("ok", app.outcome);
        // An id other than "0" shows the reply is a real registration from the restarted server.
        assertFalse(app.response.getString("id", "0").equals("0"));
    }

    @Test
    public void aRequestCancelledWhileItWaitsToRetryWakesItsWaiter() throws Exception {
        server.stop();
        DownloadRequest request = new DownloadRequest(0, 1, DownloadRequest.createParams(new String[]{"tipo", "getApp", "id", "0"}));
        request.setListener(new Result());
        assertTrue(source.send(request));
        // Called on the test thread before the waiter thread starts, so the wait is already
        // prepared when cancel() runs.
        request.prepareWait();
        Thread waiter = new Thread(request::waitForResult);
        // Daemon, so a waiter that never wakes does not keep the JVM running after a failed test.
        waiter.setDaemon(true);
        waiter.start();
        // the attempt fails on the network and its retry is due a second later
        Thread.sleep(500);
        // idle() runs only work already due, without moving the clock, so the retry scheduled a
        // second later is still pending when the request is cancelled.
        shadowOf(Looper.getMainLooper()).idle();

        request.cancel();
        // The join is bounded at 2 s; if the waiter is still alive afterwards, cancel did not wake
        // it.
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }
}
