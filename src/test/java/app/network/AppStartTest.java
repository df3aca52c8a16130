package app.network;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import app.base.AppPreferences;

import com.meldetec.rutando.tierraDinosaurios.MainApp;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import r1.PlistDict;
import r1.ResourceLoader;
import r1.SchemaEntry;
import settings.Preferences;

/**
 * The app's start: MainApp builds the content servers from the app data and starts the best one,
 * with no server to talk to; the servers follow the device's connection.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Builds one server entry from an id, a priority and a validation value, with a folder named
     * test_ plus the id and a fixed local host and port.
     */
    private static ResourceLoader server(String id, int priority, int validation) {
        HashMap<String, SchemaEntry> values = new HashMap<>();
        values.put("id", new SchemaEntry(id));
        values.put("priority", new SchemaEntry(String.valueOf(priority)));
        values.put("validation", new SchemaEntry(String.valueOf(validation)));
        values.put("folder", new SchemaEntry("test_" + id));
        values.put("host", new SchemaEntry("127.0.0.1"));
        values.put("port", new SchemaEntry("9"));
        return new ResourceLoader(values);
    }

    @Test
    public void appStartsItsBestServerOffline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof MainApp);

        ConnectionManager manager = ConnectionManager.getInstance();
        assertNotNull(manager);
        // The best server is the valid one with the highest priority in the app data.
        ResourceLoader expected = null;
        PlistDict servers = Preferences.getInstance().getDict(AppPreferences.connectionDataKey);
        // The strict greater-than keeps the first entry met when two valid entries share a
        // priority.
        for (SchemaEntry entry : servers.getEntries()) {
            ResourceLoader candidate = (ResourceLoader) entry;
            if (candidate.getInt("validation", 0) == 0
                    && (expected == null || candidate.getInt("priority", 0) > expected.getInt("priority", 0)))
                expected = candidate;
        }
        ServerManager best = manager.getBestConnection();
        assertNotNull(best);
        assertEquals(expected.getString("id", null), best.getServerId());
        // findConnection ignores case: the upper-cased id finds the very same object.
        assertSame(best, manager.findConnection(best.getServerId().toUpperCase()));

        // Started, it loads the catalog shipped with the app: ready (3), or without data and
        // offline -2; never stuck loading.
        int status = best.getLastStatus();
        // Polls for up to 500 × 10 ms, about 5 s, stopping on 3, -2 or -1. Only 3 passes the check
        // after the loop.
        for (int i = 0; i < 500 && (status != 3 && status != -2 && status != -1); i++) {
            Thread.sleep(10);
            status = best.getLastStatus();
        }
        assertEquals(3, status);
    }

    @Test
    public void serversAreRankedByPriorityAndNeedAValidLicence() {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, SchemaEntry> list = new HashMap<>();
        list.put("a", server("low", 1, 0));
        list.put("b", server("licensed", 5, 1));
        list.put("c", server("High", 3, 0));
        // Entries are keyed a, b and c, but each server is found by its id value, not by its key.
        ConnectionManager manager = new ConnectionManager(context, new PlistDict(list), 2f, true);

        // "licensed" outranks the others but has no licence expiry yet, so "High" is the best.
        ServerManager best = manager.getBestConnection();
        assertEquals("High", best.getServerId());
        // Lookup ignores case, so high finds High, and an unknown id gives null.
        assertSame(best, manager.findConnection("high"));
        assertNull(manager.findConnection("none"));

        // Saving keeps each server's state under its id, for restoreState to read back.
        Bundle state = new Bundle();
        manager.saveState(state);
        for (String id : new String[]{"low", "licensed", "High"})
            assertTrue(id, state.containsKey(id));
        // restoreState reads back the same bundle that saveState filled.
        manager.restoreState(state);
    }

    /**
     * Polls the online flag up to 300 times, about 3 s, idling the main looper so broadcasts are
     * delivered. It returns whether the flag reached the wanted value.
     */
    private static boolean waitOnline(ServerManager server, boolean online) throws InterruptedException {
        for (int i = 0; i < 300 && server.isOnline() != online; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return server.isOnline() == online;
    }

    @Test
    public void serversFollowTheDeviceConnection() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the new server must start offline.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        HashMap<String, SchemaEntry> list = new HashMap<>();
        list.put("a", server("net", 1, 0));
        ServerManager server = new ConnectionManager(context, new PlistDict(list), 1f, true).getBestConnection();
        assertTrue(waitOnline(server, false));

        ServerSyncTest.joinWifi(context);
        assertTrue(waitOnline(server, true));

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // After clearing the network, the CONNECTIVITY_ACTION broadcast tells the manager the
        // connection changed.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitOnline(server, false));
    }
}
