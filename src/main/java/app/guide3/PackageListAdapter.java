/*
 * Shows PackageValidator items in a RecyclerView, followed by one trailing spacer item, and tracks
 * one selected package. A tap on a package row reads the row's position tag and calls
 * selectPosition. selectPosition redraws just the old and new rows and reports the selection to a
 * PackageSelectListener. The spacer has view type 1, is never bound, and gets no click listener.
 * findPosition maps a package id back to its position, or returns -1 if no item has that id.
 */
package app.guide3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.base.PackageSelectListener;
import app.ui.download.PackageHolder;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayDeque;
import java.util.ArrayList;

import app.model.PackageValidator;

public class PackageListAdapter extends RecyclerView.Adapter<PackageHolder> {
    private ArrayDeque<PackageHolder> holders;
    /**
     * The list is kept as passed, not copied; a null list becomes an empty one.
     */
    private ArrayList<PackageValidator> items;
    private PackageSelectListener listener;
    /**
     * The index of the selected package, or -1 for none.
     */
    private int selectedPosition;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            selectPosition(position);

        }
    };

    public PackageListAdapter(ArrayList<PackageValidator> items) {
        this.items = (items == null ? new ArrayList<PackageValidator>(0) : items);
        selectedPosition = -1;
        holders = new ArrayDeque<>();
    }

    private void refreshItem(int position) {
        // Skips -1 and the spacer position, so callers may pass any value.
        if (position >= 0 && position < items.size()) {
            notifyItemChanged(position);
        }
    }

    private void releaseViewHolders() {
        for (PackageHolder holder : holders) {
            holder.unbind();
        }
    }

    public void selectPosition(int pos) {
        if (selectedPosition != pos) {
            // Refresh only old and new position
            refreshItem(selectedPosition);
            selectedPosition = pos;
            refreshItem(pos);
        }

        // The listener is told even when pos was already selected, while a negative pos clears the
        // selection without reporting. For example, with 2 selected, selectPosition(5) refreshes
        // rows 2 and 5 and passes items[5] and 5.
        if (listener != null && selectedPosition >= 0) {
            listener.onPackageSelected(this, items.get(selectedPosition), selectedPosition);
        }
    }

    @Override
    public int getItemCount() {
        // The count is one more than the items, to make room for the trailing spacer.
        return items.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The spacer gets id 0.
        return (position < items.size() ? items.get(position).getId() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return (position < items.size() ? 0 : 1);
    }

    @SuppressWarnings("WeakerAccess")
    public void clearViewHolders() {
        releaseViewHolders();
        holders.clear();
    }

    public int findPosition(int code) {
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).getId() == code) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(PackageHolder holder, int position) {
        // The spacer at position items.size() is left unbound.
        if (position < items.size()) {
            holder.itemView.setTag(position);
            holder.setItem(items.get(position));
            holder.setSelected(selectedPosition == position);
        }
    }

    @Override
    public PackageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PackageHolder holder;

        if (viewType == 0) {
            holder = new PackageHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.jgview_02_guide_package_item_view, parent, false));
            holders.add(holder);

            // Add listeners
            holder.itemView.setOnClickListener(clickListener);
        } else {
            Context context = parent.getContext();
            View view = new View(parent.getContext());

            // Trailing spacer item, as wide as the parent minus the package view width and padding
            int viewWidth = Math.round(parent.getWidth() -
                    context.getResources().getDimension(R.dimen.view_02_package_view_width) -
                    context.getResources().getDimension(R.dimen.view_padding_12));

            // The spacer is 1 px high. For example, a 1080 px parent minus a 300 px package view
            // and 12 px of padding gives a width of 768 px.
            view.setLayoutParams(new RelativeLayout.LayoutParams(viewWidth, 1));
            // The spacer is not added to holders, so clearViewHolders never unbinds it.
            holder = new PackageHolder(view);
        }

        return holder;
    }

    public void setListener(PackageSelectListener listener) {
        this.listener = listener;
    }
}
