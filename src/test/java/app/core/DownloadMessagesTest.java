/*
 * Drives DownloadManager the way the main screen would. Download events logged through logEvent
 * are held until the manager is both active and not paused, and are then handed to the listener.
 * The listener's answer bundle picks the kind of message and its text. The message is shown on the
 * host activity, with its arguments substituted into the texts that TextManager loads. Each step
 * idles the main looper because delivery is posted there.
 */
package app.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.text.TextManager;

import com.meldetec.rutando.tierraDinosaurios.R;

/**
 * Finished and failed downloads reach the main screen only while it is in front and not changing
 * screens, and their message is shown with the guide's name.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadMessagesTest {

    /**
     * Each delivered event is recorded as "installed N" or "failed N", in the order the listener
     * heard it.
     */
    private final List<String> seen = new ArrayList<>();
    private DownloadManager manager;
    private Activity host;

    /** Answers like the main screen: a toast for an installed guide, an alert for a failure. */
    private final DownloadManager.DownloadListener screen = new DownloadManager.DownloadListener() {
        @Override
        public void onDownloadStateChanged(boolean connected, Bundle extra) {
            seen.add((connected ? "installed " : "failed ") + extra.getInt("guideId"));
        }

        @Override
        public Bundle onDownloadMessage(Bundle item, int msgType) {
            Bundle answer = new Bundle();
            // Event type 0 asks for message type 1, which the test sees as a toast; any other type
            // asks for 0, which it sees as an alert dialog.
            answer.putInt("messageType", msgType == 0 ? 1 : 0);
            answer.putString("messageId", msgType == 0 ? "download_finished" : "alert_down_error_network");
            // The arguments come in pairs: the placeholder "$[guide]" and the text that replaces
            // it, so guide 3 reads "Ruta 3" in the shown message.
            answer.putStringArray("messageArgs", new String[] {"$[guide]", "Ruta " + item.getInt("guideId")});
            return answer;
        }
    };

    @Before
    public void setUp() {
        // es-ES comes first in the language list, which is why the expected messages are Spanish.
        TextManager.init(RuntimeEnvironment.getApplication(), R.string.class, "es-ES;en");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new DownloadManager(true);
        manager.setHost(host);
        manager.setDownloadListener(screen);
    }

    private static Bundle event(int guideId) {
        Bundle bundle = new Bundle();
        bundle.putInt("guideId", guideId);
        bundle.putString("server", "main");
        return bundle;
    }

    @Test
    public void eventsWaitForTheActiveScreenAndShowTheirMessage() {
        // Neither active nor paused has been set yet, so the event stays queued.
        manager.logEvent(0, event(3));
        ShadowLooper.idleMainLooper();
        assertTrue(seen.isEmpty());

        manager.setActive(true);
        manager.setPaused(true);
        ShadowLooper.idleMainLooper();
        assertTrue(seen.isEmpty());

        // Unpausing is all that releases the queued event: it was logged before setActive, and it
        // is still delivered.
        manager.setPaused(false);
        ShadowLooper.idleMainLooper();
        assertEquals("[installed 3]", seen.toString());
        assertEquals("La guía Ruta 3 ya está descargada.", ShadowToast.getTextOfLatestToast());

        Bundle failed = event(4);
        failed.putInt("errorType", -1);
        manager.logEvent(1, failed);
        ShadowLooper.idleMainLooper();
        assertEquals("[installed 3, failed 4]", seen.toString());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No hay conexión para descargar la guía Ruta 4.",
                org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
    }
}
