/*
 * Keeps a fixed list of POIs and the subset currently shown. Text searches go through the Android
 * Filter, which computes the subset off the UI thread and then publishes it. Combo, near-me and
 * location changes recompute the subset at once through refresh, reusing the last published query.
 * Both paths use select, which matches on text and combo value and sorts by distance only while
 * near me is on and a location is known. Each row shows a title, and a distance while near me is
 * on; a tap hands its POI to the selection listener.
 */
package app.poi2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.text.TextManager;
import model.Poi;
import quadtree.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The POI rows of a list screen: the given POIs in their given order, narrowed by a text search
 * (name or id) and one combo value, and sorted nearest first while "near me" has a location.
 */
public class PoiListAdapter extends BaseAdapter implements Filterable {
    public interface PoiSelectedListener {
        void onPoiSelected(PoiListAdapter sender, Poi poi);
    }

    private final List<Poi> allPois;
    private final int listType;
    private final Activity activity;
    private List<Poi> shownPois;
    /**
     * This is the last published search text, so refresh keeps the search when the combo or
     * near-me setting changes.
     */
    private CharSequence query = "";
    private String comboValue;
    private boolean nearMe;
    private GeoPoint location;
    private PoiSelectedListener selectedListener;
    private Filter filter;

    public PoiListAdapter(List<Poi> pois, int listType, Activity activity) {
        // A null list is treated as empty. The shown list starts as a copy, so every POI appears
        // until a filter runs.
        this.allPois = pois != null ? pois : new ArrayList<Poi>();
        this.listType = listType;
        this.activity = activity;
        this.shownPois = new ArrayList<>(allPois);
    }

    /**
     * The POIs as the list shows them now.
     */
    public List<Poi> getPois() {
        return shownPois;
    }

    @Override
    public int getCount() {
        return shownPois.size();
    }

    @Override
    public Poi getItem(int position) {
        return shownPois.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so it doesn't follow a POI when the order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. A new row is inflated from the activity, or from the
        // parent's context when there is no activity.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity != null ? activity : parent.getContext()).inflate(R.layout.jgview_04_poi_list_item, parent, false);
        final Poi poi = getItem(position);
        ((TextView) row.findViewById(R.id.titleLabel)).setText(poi.getTitle());
        TextView distanceLabel = row.findViewById(R.id.distanceLabel);
        if (distanceLabel != null) {
            // A negative distance, or near me being off, leaves the label blank.
            distanceLabel.setText(nearMe && poi.getDistance() >= 0 ? TextManager.formatDistance(poi.getDistance()) : "");
        }
        // The click listener is set again on every bind because rows are recycled. Each listener
        // captures the POI for that position.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedListener != null) {
                    selectedListener.onPoiSelected(PoiListAdapter.this, poi);
                }
            }
        });
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // performFiltering runs on the Filter's worker thread. Because select is
                    // synchronized, it can't overlap setLocation updating distances.
                    List<Poi> selected = select(constraint);
                    results.values = selected;
                    results.count = selected.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // A null constraint is stored as "", which select treats as no text search.
                    query = constraint != null ? constraint : "";
                    shownPois = (List<Poi>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    /**
     * The POIs that match the text and the combo value, nearest first while near me has a
     * location, otherwise in the given order.
     */
    private synchronized List<Poi> select(CharSequence text) {
        String search = text != null ? TextManager.removeAccents(text.toString().trim()) : "";
        List<Poi> selected = new ArrayList<>();
        for (Poi poi : allPois) {
            // A POI matches if the text is empty, its sort name contains the text, or the text
            // equals its id. It must also have the combo value, unless no combo value is set.
            if ((search.length() == 0 || poi.getSortName().contains(search) || search.equals(poi.getId()))
                    && (comboValue == null || comboValue.length() == 0 || poi.hasFilterValue(comboValue))) {
                selected.add(poi);
            }
        }
        // Collections.sort is stable, so POIs that compare equal keep their given order.
        if (nearMe && location != null) {
            Collections.sort(selected, new Comparator<Poi>() {
                @Override
                public int compare(Poi lhs, Poi rhs) {
                    return lhs.compareDistance(rhs, listType);
                }
            });
        }
        return selected;
    }

    private void refresh() {
        shownPois = select(query);
        notifyDataSetChanged();
    }

    /**
     * Keeps only the POIs with this combo value (prefix + option id); null or empty shows all.
     */
    public void setComboFilter(String value) {
        comboValue = value;
        refresh();
    }

    /**
     * Turns the nearest-first order on or off (on only while a location is tracked).
     */
    public void setNearMe(boolean available) {
        // Setting the same value again skips the recompute.
        if (nearMe != available) {
            nearMe = available;
            refresh();
        }
    }

    public synchronized void setLocation(GeoPoint location) {
        this.location = location;
        // Distances are updated for every POI, not only the shown ones, so a later search sorts
        // correctly. The list is recomputed only while near me is on.
        for (Poi poi : allPois) {
            poi.updateDistance(location);
        }
        if (nearMe) {
            refresh();
        }
    }

    public void setPoiSelectedListener(PoiSelectedListener listener) {
        selectedListener = listener;
    }

    public void release() {
        // After release, tapping a row no longer reports a selection.
        selectedListener = null;
    }
}
