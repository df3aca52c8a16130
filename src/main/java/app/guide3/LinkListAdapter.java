/*
 * Backs a list of GuideItem links with reused row views and reports a tapped link to a
 * LinkSelectListener. getView inflates a row only when no view is given for reuse. It keeps the
 * new holder both on the view and in holders, then binds the item at the requested position. Each
 * bind tags the row with its position, which the shared clickListener reads back. clearViewHolders
 * unbinds every holder it has created.
 */
package app.guide3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adapter.BaseListAdapter;
import app.base.LinkSelectListener;
import app.ui.download.GuideItemHolder;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayDeque;
import java.util.List;

import guide.GuideItem;

class LinkListAdapter extends BaseListAdapter {
    private ArrayDeque<GuideItemHolder> holders;
    private LinkSelectListener listener;

    /**
     * The caller's list is kept, not copied, so changes to it are seen by getCount and getView.
     */
    private List<GuideItem> links;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if(listener != null) {
                int position = (Integer) view.getTag();
                listener.onLinkSelected(LinkListAdapter.this, getItem(position), position);
            }
        }
    };

    LinkListAdapter(List<GuideItem> links) {
        this.holders = new ArrayDeque<>();
        this.links = links;
    }

    private void bindLinkView(GuideItemHolder holder, int position) {
        // The tag is set on every bind because a reused view still carries the position it had
        // before.
        holder.itemView.setTag(position);
        holder.setItem((GuideItem) getItem(position));
    }

    private void releaseViewHolders() {
        for (GuideItemHolder holder : holders) {
            holder.unbind();
        }
    }

    void clearViewHolders() {
        releaseViewHolders();
        holders.clear();
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return links.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // Get or inflate
        GuideItemHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.jgview_02_link_item_view, viewGroup, false);

            // Keep present data
            holder = new GuideItemHolder(convertView);
            holders.add(holder);
            // The holder is stored under the TAG_VIEW_HOLDER key so a reused convertView returns
            // it in the else branch.
            convertView.setTag(R.id.TAG_VIEW_HOLDER, holder);
            holder.itemView.setOnClickListener(clickListener);
        } else {
            holder = (GuideItemHolder) convertView.getTag(R.id.TAG_VIEW_HOLDER);
        }

        // Bind changes
        bindLinkView(holder, position);
        return convertView;
    }

    public void setListener(LinkSelectListener listener) {
        this.listener = listener;
    }

}
