package app.core;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Keeps the download events of the servers (type 0 a guide installed, 1 a download failed; keys
 * "guideId", "server" and "errorType") for the screen that shows them; they survive in the saved
 * instance state until taken.
 */
public class DownloadManager {

    private final boolean multiGuide;
    private boolean enabled;
    private ArrayList<Bundle> events;

    public DownloadManager(boolean multiGuide) {
        this.multiGuide = multiGuide;
        this.enabled = true;
        this.events = new ArrayList<>();
    }

    public synchronized void putState(Bundle out) {
        out.putParcelableArrayList("downloadEvents", new ArrayList<>(events));
    }

    public synchronized void getState(Bundle in) {
        ArrayList<Bundle> saved = in.getParcelableArrayList("downloadEvents");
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
        return enabled && multiGuide;
    }

    public synchronized void logEvent(int type, Bundle event) {
        event.putInt("type", type);
        events.add(event);
    }
}
