/*
 * Binds a list of links to inflated rows that show only each link's title. Each bind replaces the
 * row's click handler with one bound to the link now at that position. A tap reaches whichever
 * listener is set at that moment; with none set, taps do nothing.
 */
package app.links;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.model.LinkItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The link rows of a guide map's link list; a tap reports the link to the listener.
 */
public class LinkAdapter extends BaseAdapter {
    public interface LinkClickListener {
        void onLinkClick(LinkAdapter adapter, LinkItem link);
    }

    private final List<LinkItem> links;
    private final Activity activity;
    private LinkClickListener listener;

    public LinkAdapter(List<LinkItem> links, Activity activity) {
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.links = links != null ? links : new ArrayList<LinkItem>();
        this.activity = activity;
    }

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public LinkItem getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; a new one is inflated from the activity, or from the
        // parent's context when there is no activity.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity != null ? activity : parent.getContext()).inflate(R.layout.jgview_02_link_item_view, parent, false);
        final LinkItem link = getItem(position);
        ((TextView) row.findViewById(R.id.titleLabel)).setText(link.getTitle());
        // The handler is replaced on every bind, so a recycled row reports its current link rather
        // than the one it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so one set after the rows were built still
                // receives the taps.
                if (listener != null) {
                    listener.onLinkClick(LinkAdapter.this, link);
                }
            }
        });
        return row;
    }
}
