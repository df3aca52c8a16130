package app.download;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import r1.ResourceLoader;

/**
 * The addresses of one content server and the gate its requests pass: a request runs at once when
 * its connection class fits the current connection, otherwise it waits here until one that fits
 * comes up. Requests that failed on the network are retried the same way.
 *
 * Server dictionary keys: "host" and "port" (text requests and binary downloads go to
 * http://host:port/) and "app_id".
 */
public class UrlSource {

    private final String baseUrl;
    private final URL url;
    private final String appId;
    private final ArrayList<DownloadRequest> waiting = new ArrayList<>();
    private UrlSourceListener stateListener;
    private int limit = 0;
    private boolean roaming = false;
    private int state = 0;

    public UrlSource(ResourceLoader server) {
        baseUrl = "http://" + server.getString("host", "") + ":" + server.getInt("port", 80) + "/";
        url = toUrl(baseUrl);
        appId = server.getString("app_id", "");
    }

    private static URL toUrl(String url) {
        try {
            return new URL(url);
        }
        catch (MalformedURLException mue) {
            Log.e("BurgosAccesible", "Bad server url " + url);
            // A malformed base leaves url null, and getUrl then returns null for every request.
            return null;
        }
    }

    public void setStateListener(UrlSourceListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Returns false when the request already belongs to a source (it is running or waiting).
     */
    public boolean send(DownloadRequest request) {
        if (!request.claimUrlSource(this))
            return false;
        run(request);
        return true;
    }

    /**
     * Called by a request whose transfer failed on the network; it runs again now or when a
     * connection that fits comes up.
     */
    boolean retry(DownloadRequest request) {
        run(request);
        return true;
    }

    private void run(DownloadRequest request) {
        boolean fits;
        // The check and the enqueue share one lock, so setLimit cannot change the limit between
        // them and leave a fitting request waiting.
        synchronized (this) {
            fits = request.meetsPriority(limit, roaming);
            if (!fits)
                waiting.add(request);
        }
        // The request is started outside the lock, so start() never runs while this source is
        // held.
        if (fits)
            request.start();
    }

    /**
     * Connection type: 0 none, 1 slow mobile, 2 mobile, 3 wifi. A request of class n runs on a
     * connection of type n or better.
     */
    public void setLimit(int type, boolean roaming) {
        ArrayList<DownloadRequest> ready = new ArrayList<>();
        int newState;
        synchronized (this) {
            this.limit = type;
            this.roaming = roaming;
            // Walking backwards keeps the indices still to visit valid after each remove; add(0,
            // …) keeps the waiting order in ready.
            for (int i = waiting.size() - 1; i >= 0; i--)
                if (waiting.get(i).meetsPriority(type, roaming))
                    ready.add(0, waiting.remove(i));
            // Roaming does not affect the state: any type above 0 counts as online.
            newState = (type > 0) ? 1 : 0;
        }
        // The listener hears only real changes, and it hears them before the requests released
        // here start.
        if (newState != state) {
            state = newState;
            if (stateListener != null)
                stateListener.onStateChanged(this, state);
        }
        for (DownloadRequest request : ready)
            request.start();
    }

    public synchronized int getConnectionType() {
        return limit;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Text and binary requests go to the same address.
     */
    URL getUrl(int responseType) {
        return url;
    }

    /**
     * Server answers may give addresses relative to the server url; null stays null.
     */
    public String resolve(String url) {
        if (url == null)
            return null;
        try {
            return new URL(new URL(baseUrl), url).toString();
        }
        catch (MalformedURLException mue) {
            return url;
        }
    }
}
