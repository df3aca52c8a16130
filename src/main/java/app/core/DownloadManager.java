package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.text.TextManager;

import java.util.ArrayList;

/**
 * Keeps the download events of the servers (type 0 a guide installed, 1 a download failed; keys
 * "guideId", "server" and "errorType") for the screen that shows them; they survive in the saved
 * instance state until taken. They are handed to the main screen while it is active and not in the
 * middle of a transition, which answers with the message to show.
 */
public class DownloadManager {

    /**
     * The main screen's side: the message for an event (msgType 0 installed, 1 failed; keys
     * "messageType" 0 alert or 1 toast, "messageId", "messageArgs"), or null for none, and then
     * the event itself (connected for an installed guide).
     */
    public interface DownloadListener {
        void onDownloadStateChanged(boolean connected, Bundle extra);

        Bundle onDownloadMessage(Bundle item, int msgType);
    }

    /**
     * Deliveries run on the main thread, whatever thread logs an event.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity host;
    private DownloadListener downloadListener;
    private boolean active;
    private boolean paused;
    private boolean delivering;

    private final Runnable deliverTask = new Runnable() {
        @Override
        public void run() {
            deliverEvents();
        }
    };

    private final boolean multiGuide;
    private boolean enabled;
    private ArrayList<Bundle> events;

    public DownloadManager(boolean multiGuide) {
        this.multiGuide = multiGuide;
        this.enabled = true;
        this.events = new ArrayList<>();
    }

    public synchronized void saveState(Bundle out) {
        // A copy, so events logged or taken later do not change what was saved.
        out.putParcelableArrayList("downloadEvents", new ArrayList<>(events));
    }

    public synchronized void restoreState(Bundle in) {
        ArrayList<Bundle> saved = in.getParcelableArrayList("downloadEvents");
        // Without saved events the current list stays; a saved list replaces it, dropping any
        // event logged before the restore.
        if (saved != null)
            events = saved;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Finished downloads are told only while enabled, and only in an app with several guides.
     */
    public synchronized boolean isEnabled() {
        // multiGuide is fixed in the constructor, so an app with one guide always answers false.
        return enabled && multiGuide;
    }

    public synchronized void logEvent(int type, Bundle event) {
        event.putInt("type", type);
        events.add(event);
        // Posted rather than run here, so any thread may log while the listener always runs on the
        // main thread.
        handler.post(deliverTask);
    }

    /** The activity the messages are shown on (the main screen while it is in front). */
    public void setHost(Activity host) {
        this.host = host;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setActive(boolean active) {
        this.active = active;
        // Each state change posts a delivery, so waiting events go out as soon as nothing blocks
        // them.
        handler.post(deliverTask);
    }

    /** Paused while the main screen animates a transition; the events wait for its end. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        handler.post(deliverTask);
    }

    private synchronized Bundle takeEvent() {
        // Oldest first; synchronized with logEvent, so an event added from another thread is not
        // lost.
        return events.isEmpty() ? null : events.remove(0);
    }

    /**
     * Runs on the main thread. A listener that pauses this manager (a screen change) stops the
     * loop; the rest follows when it is resumed.
     */
    private void deliverEvents() {
        if (delivering) {
            return;
        }
        delivering = true;
        Bundle event;
        // Checked before every event: a listener that deactivates or pauses this manager, or
        // clears itself, stops the loop and the remaining events stay queued.
        while (active && !paused && downloadListener != null && (event = takeEvent()) != null) {
            int type = event.getInt("type");
            // The message is shown before onDownloadStateChanged, so the screen reacts to the
            // event after the user is told.
            showMessage(downloadListener.onDownloadMessage(event, type));
            // Checked again because the message callback may have cleared the listener.
            if (downloadListener != null) {
                downloadListener.onDownloadStateChanged(type == 0, event);
            }
        }
        delivering = false;
    }

    private void showMessage(Bundle message) {
        // With no host the message is dropped, but the event is still passed on.
        if (message == null || host == null) {
            return;
        }
        TextManager textManager = TextManager.getInstance();
        String id = message.getString("messageId");
        String[] args = message.getStringArray("messageArgs");

        // messageType 0 is an alert; any other value gives a long toast.
        if (message.getInt("messageType") == 0) {
            textManager.showAlertWithArgs(id, null, host, args);
        } else {
            textManager.showToastWithArgs(id, host, Toast.LENGTH_LONG, args);
        }
    }
}
