package app.pending;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.MainActivity;
import app.download.Download;
import app.text.ViewUtils;
import app.ui.BaseCardFragment;

import com.meldetec.rutando.tierraDinosaurios.R;

/**
 * Shown while the guide of a followed link is still downloading. The host replays the link once
 * the download finishes, or leaves this screen when it fails.
 */
public class PendingFragment extends BaseCardFragment {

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
        // The guide is known while the entry has not been through a saved state.
        Download guide = (entry != null && entry.getGuideId() != 0 ? entry.getGuide() : null);

        if (guide != null) {
            ViewUtils.setTextSafe((TextView) view.findViewById(R.id.pendingGuideName), guide.toString());
            guide.release();
        }
        return view;
    }

    /** Nothing to keep: the link is replayed by the host. */
    @Override
    public boolean isStateSavable() {
        return false;
    }
}
