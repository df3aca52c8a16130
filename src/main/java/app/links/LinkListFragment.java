/*
 * Shows a LinkAdapter in a ListView card, with a button that asks the card's listener to go back.
 * The adapter can be given before or after the view exists.
 */
package app.links;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meldetec.rutando.tierraDinosaurios.R;

import app.text.ViewUtils;
import app.ui.BaseCardFragment;

/**
 * Card listing the links of a guide map; a tap on a link goes to the adapter's listener (the
 * guide map opens its card).
 */
public class LinkListFragment extends BaseCardFragment {
    private LinkAdapter adapter;
    private ListView listView;

    public static LinkListFragment newInstance(LinkAdapter adapter) {
        LinkListFragment fragment = new LinkListFragment();
        fragment.setAdapter(adapter);
        return fragment;
    }

    /**
     * If this runs before onCreateView, the adapter is only stored and gets attached when the view
     * is built. Afterwards it goes straight onto the live list.
     */
    public void setAdapter(LinkAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    protected String getFragmentName() {
        return "LinkListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_linklist, container, false);
        listView = layout.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        // Pressing the hide button does nothing while no listener is set.
        ViewUtils.setClickListener(layout.findViewById(R.id.btnHidePOIList), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.goBack();
                }
            }
        });
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter and dropping the ListView means a later setAdapter only stores the
        // adapter and doesn't touch a view that is gone.
        if (listView != null) {
            listView.setAdapter(null);
            listView = null;
        }
        super.onDestroyView();
    }
}
