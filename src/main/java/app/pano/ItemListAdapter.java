/*
 * Feeds a list view with AR items held in its own sorted list, and forwards row taps to one
 * OnItemClickListener. setItems copies, sorts and notifies the view. getView binds rows, giving
 * each new row the shared click listener and recording it so unbindViews and clear can later
 * detach it. The title and id lookups read each item's data as a Poi.
 */
package app.pano;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import views.ItemView;

import com.meldetec.library.extensions.ar.ARItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import model.Poi;

public class ItemListAdapter extends BaseAdapter {

  private ArrayList<ARItem> items;
  private ArrayDeque<ItemView> recycledViews;
  private Context context;
  private OnItemClickListener itemClickListener;
  private View.OnClickListener clickListener;

  public ItemListAdapter(Context context) {
    this.clickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reads the itemClickListener field at click time, so a listener set after construction
        // still applies.
        if (v != null && itemClickListener != null) {
          itemClickListener.onItemClick(ItemListAdapter.this, ((ItemView) v).getItem());
        }
      }
    };
    this.context = context;
    items = null;
    recycledViews = new ArrayDeque<>();
  }

  public void clear() {
    // Unbinding must run before the deque is emptied, or no view would be detached.
    unbindViews();
    recycledViews.clear();
  }

  /**
   * Items without data are skipped, so an index in this list can differ from an adapter position;
   * the result is null until setItems has run.
   */
  List<String> getItemNames() {
    if (items != null) {
      ArrayList<String> ret = new ArrayList<>(items.size());
      for (ARItem item : items) {
        if (item.getData() != null) {
          String name = ((Poi) item.getData()).getTitle();
          ret.add(name);
        }
      }
      return ret;
    }
    return null;
  }

  int indexOfName(String name) {
    // Counts every item, with or without data, so the result is an adapter position; the first
    // matching title wins.
    int i = 0;
    if (items != null) {
      for (ARItem item : items) {
        if (item.getData() != null && ((Poi) item.getData()).getTitle().equals(name)) {
          return i;
        }
        ++i;
      }
    }
    return -1;
  }

  /**
   * The ids of the items' POIs in list order (items without data skipped): the minicard's
   * navigation list, which it matches against the shown POI's id and hands back on navigation.
   */
  List<String> getItemIds() {
    if (items != null) {
      ArrayList<String> ret = new ArrayList<>(items.size());
      for (ARItem item : items) {
        if (item.getData() != null) {
          ret.add(((Poi) item.getData()).getId());
        }
      }
      return ret;
    }
    return null;
  }

  /** The adapter position of the item whose POI has that id, or -1. */
  int findIndex(String poiId) {
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        Object data = items.get(i).getData();
        if (data != null && ((Poi) data).getId().equals(poiId)) {
          return i;
        }
      }
    }
    return -1;
  }

  public void unbindViews() {
    for (ItemView view : recycledViews) {
      view.setOnClickListener(null);
      view.setItem(null);
    }
  }

  public void setItems(ArrayList<ARItem> items) {
    if (this.items != null) {
      this.items.clear();
      this.items.addAll(items);
    } else {
      // Copying leaves the caller's list unsorted; later calls refill this same list instead.
      this.items = new ArrayList<>(items);
    }
    // Order: category ascending; then highlighted items first, with two highlighted ones in
    // reverse of their own compareTo; then by POI sort name. For example, categories 2 and 1 put
    // the category-1 item first whatever its highlight.
    Collections.sort(this.items, new Comparator<ARItem>() {
      @Override
      public int compare(ARItem a, ARItem b) {
        int ret = Integer.compare(a.getCategory(), b.getCategory());
        if (ret != 0) {
          return ret;
        }
        if (a.isHighlighted()) {
          if (b.isHighlighted()) {
            return -a.compareTo(b);
          } else {
            return -1;
          }
        } else if (b.isHighlighted()) {
          return 1;
        }
        // Items lacking data go before the others in this last step.
        if (b.getData() != null && a.getData() != null) {
          Poi poiB = (Poi) b.getData();
          Poi poiA = (Poi) a.getData();
          return poiA.getSortName().compareTo(poiB.getSortName());
        }
        return Boolean.compare(a.getData() != null, b.getData() != null);
      }
    });
    notifyDataSetChanged();
  }

  public void setItemClickListener(OnItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  @Override
  public int getCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public Object getItem(int i) {
    if (items != null) {
      return items.get(i);
    }
    return null;
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    // A recycled row is reused as is; only a new row gets the listener and is tracked.
    ItemView itemView = (ItemView) view;
    if (itemView == null) {
      itemView = new ItemView(context);
      itemView.setOnClickListener(clickListener);
      recycledViews.add(itemView);
    }
    ARItem item = (ARItem) getItem(i);
    itemView.setItem(item);
    return itemView;
  }

  public interface OnItemClickListener {
    void onItemClick(ItemListAdapter manager, ARItem item);
  }
}
