/*
 * Lists download rows first and GuideItem link rows after them in a RecyclerView, and reports taps
 * and selection changes to a GuideListListener. Download rows fill positions 0 to headerCount - 1,
 * and link rows fill the rest. Each bound view is tagged with its adapter position, so the shared
 * swipe and click callbacks can map an event back to the right list. At most one download row is
 * open, and its position is tracked in selectedPosition. setData replaces the content and resets
 * that selection.
 */
package app.guide3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ServerManager;
import app.ui.download.GuideItemHolder;
import app.ui.download.SwipeDownloadHolder;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.ui.BaseHolder;
import guide.GuideItem;
import app.download.Download;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class GuideListAdapter extends RecyclerView.Adapter<BaseHolder> {
    /**
     * Every holder made in onCreateViewHolder is added here so clearHolders can unbind them.
     * Holders are removed only all together, by clearHolders.
     */
    private ArrayDeque<BaseHolder> holders;
    private GuideListListener listener;
    private ArrayList<Download> items;
    private ArrayList<GuideItem> links;
    private ServerManager presenter;

    /**
     * The number of download rows, which come before the links. Link row p maps to links index p -
     * headerCount.
     */
    private int headerCount;
    /**
     * The adapter position of the open download row, or -1 for none.
     */
    private int selectedPosition;

    private SwipeListener rowCallback = new SwipeListener() {

        @Override
        public void onRowCheckedChanged(SwipeDownloadHolder holder, boolean isChecked) {
            // The tag holds the position written in onBindViewHolder. Unchecking any row clears
            // the selection, even a row other than the selected one.
            int pos = (Integer) holder.itemView.getTag();
            selectedPosition = (isChecked ? pos : -1);
        }

        @Override
        public void onRowClicked(SwipeDownloadHolder holder, int userParam) {
            if (listener != null) {
                int pos = (Integer) holder.itemView.getTag();
                listener.onGuideClicked(GuideListAdapter.this, items.get(pos), userParam);
            }
        }

        @Override
        public void onRowDeselected(SwipeDownloadHolder holder) {
            int pos = (Integer) holder.itemView.getTag();

            // Only a row other than the selected one clears the selection here. For example, with
            // row 3 selected, deselecting row 5 sends (3, false) to the listener and sets the
            // selection to -1.
            if (pos != selectedPosition && selectedPosition >= 0) {
                if (listener != null) {
                    listener.onItemSelectionChanged(GuideListAdapter.this, selectedPosition, false);
                }
                selectedPosition = -1;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener != null) {
                int position = (Integer) v.getTag();
                // The tag is the adapter position. With 4 downloads, a tap at position 6 passes
                // links[2] together with position 6.
                listener.onLinkClicked(GuideListAdapter.this, links.get(position - headerCount), position);
            }
        }
    };

    public GuideListAdapter(ArrayList<Download> downloads, List<GuideItem> links, ServerManager presenter) {
        setData(downloads, links, presenter);
        holders = new ArrayDeque<>();
    }

    private void releaseHolders() {
        for (BaseHolder holder : holders) {
            holder.unbind();
        }
    }

    public void clearHolders() {
        releaseHolders();
        holders.clear();
    }

    void setData(ArrayList<Download> items, List<GuideItem> links, ServerManager presenter) {
        this.presenter = presenter;
        // Both lists are copied, so later edits to the caller's lists do not reach the adapter. A
        // null list becomes an empty one.
        this.items = (items != null ? new ArrayList<>(items) : new ArrayList<Download>(0));
        this.headerCount = this.items.size();
        this.links = (links != null ? new ArrayList<>(links) : new ArrayList<GuideItem>(0));
        // The selection is reset because the old position may not exist in the new data.
        this.selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void setListener(GuideListListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return headerCount + links.size();
    }


    /**
     * Downloads map to type 0 or 1 by their getType, and links map to type 2. For example, with 3
     * downloads and 2 links, positions 3 and 4 are type 2.
     */
    @Override
    public int getItemViewType(int position) {
        // Type 2 downloads use the main guide layout
        return (position < headerCount ?
                (items.get(position).getType() != 2 ? 0 : 1) : 2);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        int itemType = getItemViewType(position);
        boolean selected;

        switch (itemType) {
            case 0:
            case 1:
                SwipeDownloadHolder viewHolder = (SwipeDownloadHolder) holder;
                // The tag is rewritten on every bind, so a recycled view reports its current
                // position to the callbacks.
                viewHolder.itemView.setTag(position);
                viewHolder.setItem(items.get(position));
                // Only the row that matches selectedPosition is drawn open; all other rows are
                // closed.
                selected = (selectedPosition == position);
                viewHolder.setOpenAnimated(selected, false);
                break;

            case 2:
                GuideItemHolder guideViewHolder = (GuideItemHolder) holder;
                guideViewHolder.itemView.setTag(position);
                guideViewHolder.setItem(links.get(position - headerCount));
                break;
        }
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseHolder holder;

        switch (viewType) {

            case 0:
                SwipeDownloadHolder viewHolder0 = new SwipeDownloadHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_item_view, parent, false),
                        presenter);
                viewHolder0.setSwipeListener(rowCallback);
                holder = viewHolder0;
                break;

            case 1:
                SwipeDownloadHolder viewHolder1 = new SwipeDownloadHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_guide_main_item_view, parent, false),
                        presenter);
                viewHolder1.setSwipeListener(rowCallback);
                holder = viewHolder1;
                break;

            // Any other type is a link row. Only link rows get clickListener, while download rows
            // get rowCallback.
            default:
                holder = new GuideItemHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.jgview_02_link_list_item_view, parent, false));
                holder.itemView.setOnClickListener(clickListener);
                break;
        }

        // Keep present data
        holders.add(holder);
        return holder;
    }
}
