/*
 * Tests the listener dispatch of ConnectionManager and the usage log of a server's project store,
 * using managers built by servers() from bare entries. Events are fired by calling the manager's
 * dispatcher directly, so no network traffic is needed. Recorder keeps the last value each
 * callback received, and -1 or null means the callback never ran. A listener registered with a
 * server hears only that server's events, while one registered with null hears them all.
 */
package app.network;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Pair;

import app.download.Download;
import app.session.SessionManager;
import app.text.QueryParams;

import e2.EventData;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import r1.PlistDict;
import r1.ResourceLoader;
import r1.SchemaEntry;

/**
 * What a server tells the screens, and the usage log it keeps for the server check.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerEventsTest {

    private static ConnectionManager servers(String... ids) {
        HashMap<String, SchemaEntry> list = new HashMap<>();
        for (int i = 0; i < ids.length; i++) {
            HashMap<String, SchemaEntry> values = new HashMap<>();
            values.put("id", new SchemaEntry(ids[i]));
            // Priority falls with position: for first and second, first gets 2 and second 1, so
            // the first id is the best server.
            values.put("priority", new SchemaEntry(String.valueOf(ids.length - i)));
            values.put("folder", new SchemaEntry("events_" + ids[i]));
            values.put("host", new SchemaEntry("127.0.0.1"));
            values.put("port", new SchemaEntry("9"));
            list.put(ids[i], new ResourceLoader(values));
        }
        Context context = RuntimeEnvironment.getApplication();
        return new ConnectionManager(context, new PlistDict(list), 1f, true);
    }

    static class Recorder extends ConnectionListenerAdapter {
        ServerManager activated, stopped;
        int option = -1, removedGuide = -1, downloadError = -1, size = -1;
        String message;
        EventData event;

        @Override public void onConnectionActivated(ServerManager c) { activated = c; }
        @Override public void onBestConnectionLost(ServerManager c) { stopped = c; }
        @Override public void onRedeemResult(ServerManager c, int o, QueryParams p) { option = o; }
        @Override public void onTextsChanged(ServerManager c, String m) { message = m; }
        @Override public void onAccountChanged(ServerManager c, EventData e) { event = e; }
        @Override public void onGuideRemoved(ServerManager c, int id) { removedGuide = id; }
        @Override public void onDownloadError(ServerManager c, Download d, int e) { downloadError = e; }
        @Override public void onDiskError(ServerManager c, int kind, int s) { size = s; }
    }

    @Test
    public void serverEventsReachTheListenersUnderTheirNames() {
        ConnectionManager manager = servers("first", "second");
        ServerManager first = manager.findConnection("first");
        ServerManager second = manager.findConnection("second");
        Recorder all = new Recorder();
        Recorder onlySecond = new Recorder();
        manager.addListener(all, null);
        manager.addListener(onlySecond, second);

        manager.dispatcher.onRedeemResult(first, 2, new QueryParams());
        manager.dispatcher.onTextsChanged(first, "en");
        SessionManager sessions = new SessionManager();
        // The session made here must reach the listener as the very same object.
        sessions.loadSession(null, 5);
        manager.dispatcher.onAccountChanged(first, sessions.getSession());
        manager.dispatcher.onGuideRemoved(first, 7);
        manager.dispatcher.onDownloadError(first, null, 21);
        manager.dispatcher.onDiskError(first, 0, 4096);
        assertEquals(2, all.option);
        assertEquals("en", all.message);
        assertSame(sessions.getSession(), all.event);
        assertEquals(7, all.removedGuide);
        assertEquals(21, all.downloadError);
        assertEquals(4096, all.size);
        // onlySecond heard none of the events fired for first.
        assertEquals(-1, onlySecond.option);

        // A licence that turns active is announced to every listener; losing it on the best
        // server picks the best again and reports the stop.
        manager.dispatcher.updateActive(second, true);
        assertSame(second, onlySecond.activated);
        assertSame(second, all.activated);
        manager.dispatcher.updateActive(second, false);
        // Losing the licence on second, which is not the best server, reports no stop.
        assertNull(all.stopped);
        manager.dispatcher.updateActive(first, false);
        // The stop is reported for first, and first is picked again as best.
        assertSame(first, all.stopped);
        assertSame(first, manager.getBestConnection());
    }

    @Test
    public void aListenerMayLeaveWhileAnEventIsDispatched() {
        final ConnectionManager manager = servers("only");
        ServerManager server = manager.getBestConnection();
        manager.addListener(new ConnectionListenerAdapter() {
            // Removing itself during dispatch must not keep the listener after it from hearing the
            // event, as next.message shows.
            @Override public void onTextsChanged(ServerManager c, String m) { manager.removeListener(this); }
        }, null);
        Recorder next = new Recorder();
        manager.addListener(next, null);

        manager.dispatcher.onTextsChanged(server, "en");
        assertEquals("en", next.message);
    }

    @Test
    public void usageLogWaitsUntilTheServerTookIt() {
        ConnectionManager manager = servers("log");
        ServerManager server = manager.getBestConnection();
        // A negative first value means no log lines are waiting to be sent.
        assertTrue(server.getProjectStore().getRequestData().first < 0);

        // Each action, event and error appends one line. Lines end with ;code; or ;code;text, or
        // ;Ecode;;text for an error whose middle field is empty.
        manager.logAction(25);
        manager.logEvent(30, "guide 1");
        server.getProjectStore().recordError(1001, "", "irreparable");
        Pair<Long, String> pending = server.getProjectStore().getRequestData();
        // With lines waiting, first turns positive and second holds them joined by newlines,
        // oldest first.
        assertTrue(pending.first > 0);
        String[] lines = pending.second.split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0], lines[0].endsWith(";25;"));
        assertTrue(lines[1], lines[1].endsWith(";30;guide 1"));
        assertTrue(lines[2], lines[2].endsWith(";E1001;;irreparable"));

        // setLastCheck with that same value marks those lines as taken, so none are pending
        // afterwards.
        server.getProjectStore().setLastCheck(pending.first);
        assertTrue(server.getProjectStore().getRequestData().first < 0);
    }
}
