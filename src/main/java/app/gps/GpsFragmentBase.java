/*
 * Builds the option rows in code and rebuilds them whenever the options or the choice change.
 * setOptions can run before the view exists; the list then stays null and onCreateView fills it
 * later. A tap goes through the optional filter, moves the single selection to the tapped option,
 * redraws, and asks the listener to go back. The caller then reads the chosen id from
 * getResultExtras.
 */
package app.gps;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.BaseCardFragment;

import java.util.ArrayList;

/**
 * The GPS screen: the GPS modes offered (off, real, simulated), each with its help text, the
 * current one marked. Picking one that the filter accepts closes the screen with the choice in its
 * result ("optionId").
 */
public class GpsFragmentBase extends BaseCardFragment {
    /**
     * Background of the row whose option is marked selected; the other rows stay transparent.
     */
    private static final int SELECTED_COLOR = 0xFFFFE0B2;

    private ArrayList<GpsOption> options = new ArrayList<>();
    private GpsFilter filter;
    /**
     * Stays -1 until a tap is accepted, which makes getResultExtras return null.
     */
    private int chosenId = -1;
    private LinearLayout list;

    public void setFilter(GpsFilter filter) {
        this.filter = filter;
    }

    public void setOptions(ArrayList<GpsOption> options) {
        // A null list is replaced by an empty one, so fillList can loop without a null check.
        this.options = (options != null) ? options : new ArrayList<GpsOption>();
        fillList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.setBackgroundColor(Color.WHITE);
        list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        fillList();
        return scroll;
    }

    private void fillList() {
        // Before onCreateView there is no view to fill; the options are kept and drawn later.
        if (list == null) {
            return;
        }
        list.removeAllViews();
        // The padding is 16 dp in pixels, truncated; at density 1.5 it is 24 px.
        int padding = (int) (16 * list.getResources().getDisplayMetrics().density);
        for (final GpsOption option : options) {
            LinearLayout row = new LinearLayout(list.getContext());
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(padding, padding, padding, padding);
            row.setBackgroundColor(option.isSelected() ? SELECTED_COLOR : Color.TRANSPARENT);
            TextView title = new TextView(list.getContext());
            title.setText(option.getTitle());
            title.setTextColor(Color.BLACK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            TextView help = new TextView(list.getContext());
            help.setText(option.getHelp());
            help.setTextColor(Color.DKGRAY);
            row.addView(title);
            row.addView(help);
            row.setOnClickListener(v -> choose(option));
            list.addView(row);
        }
    }

    private void choose(GpsOption option) {
        // With no filter every option is accepted; a rejected tap changes nothing and keeps the
        // screen open.
        if (filter != null && !filter.accept(option)) {
            return;
        }
        chosenId = option.getId();
        for (GpsOption item : options) {
            // Options are compared by identity, so exactly the tapped object ends up selected.
            item.setSelected(item == option);
        }
        // Rebuilding the rows moves the highlight to the new choice.
        fillList();
        if (listener != null) {
            listener.goBack();
        }
    }

    /**
     * The chosen mode for the screen below, null when none was chosen.
     */
    public Bundle getResultExtras() {
        if (chosenId < 0) {
            return null;
        }
        Bundle result = new Bundle();
        result.putInt("optionId", chosenId);
        return result;
    }

    @Override
    protected String getChannelName() {
        return "GPSFragment";
    }
}
