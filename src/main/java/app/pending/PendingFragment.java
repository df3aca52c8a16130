package app.pending;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.MainActivity;
import app.download.Download;
import app.download.DownloadCallback;
import app.download.DownloadItem;
import app.network.ConnectionManager;
import app.text.ViewUtils;
import app.ui.BaseCardFragment;

import com.meldetec.rutando.tierraDinosaurios.R;

/**
 * Shown while the guide of a followed link is still downloading, with the guide's name and the
 * progress; it starts that download. The host replays the link once the download finishes, or
 * leaves this screen when it fails.
 */
public class PendingFragment extends BaseCardFragment {
    private Download guide;
    private TextView progressView;

    private final DownloadCallback progressCallback = new DownloadCallback() {
        @Override
        public void onProgress(Download download, DownloadItem item, int done, int total) {
            showProgress();
        }
    };

    public static PendingFragment newInstance() {
        return new PendingFragment();
    }

    @Override
    protected String getFragmentName() {
        return "GuidePendingFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending, container, false);
        MainActivity.NavigationEntry entry = getPlaybackSession();

        progressView = view.findViewById(R.id.pendingProgress);
        // The guide is known while the entry has not been through a saved state.
        guide = (entry != null && entry.getGuideId() != 0 ? entry.getGuide() : null);
        // Without a guide, the name and progress keep their layout text and no download starts.
        if (guide != null) {
            ViewUtils.setTextSafe((TextView) view.findViewById(R.id.pendingGuideName), guide.toString());
            // Added once per created view and removed in onDestroyView. showProgress therefore
            // only runs while guide is set.
            guide.addCallback(progressCallback);
            // The followed link's guide is fetched now (nothing else queues it).
            if (!guide.isInstalled()) {
                // The download goes through the connection found for the entry's server.
                ConnectionManager.getInstance().startDownload(guide, ConnectionManager.getInstance().findConnection(entry.getServer()));
            }
            showProgress();
        }
        return view;
    }

    private void showProgress() {
        // Reads guide, which is only non-null between onCreateView and onDestroyView, while the
        // callback is registered.
        ViewUtils.setTextSafe(progressView, getString(R.string.download_status_downloading, guide.getProgress()));
    }

    @Override
    public void onDestroyView() {
        if (guide != null) {
            // The callback is removed before the guide is released, so no progress arrives for a
            // cleared guide.
            guide.removeCallback(progressCallback);
            // Gives back the guide taken from the entry for this view.
            guide.release();
            guide = null;
        }
        super.onDestroyView();
    }

    /** Nothing to keep: the link is replayed by the host. */
    @Override
    public boolean isStateSavable() {
        return false;
    }
}
