/*
 * Lists points of interest in a searchable, filterable card and hands the chosen one back to the
 * host screen. An adapter and combo sources are bound first through newInstance or bindAdapter.
 * onCreateView then wires search, filter combos, banner texts and the near-me toggle to them, and
 * each side reapplies what the other set, so either order works. Search text and combo choices
 * drive the adapter's filters. The near-me toggle asks for location permission and runs a tracker
 * that pushes positions to the adapter. Choosing a poi or closing the list fills resultExtras and
 * calls the host listener's goBack, while lifecycle methods pause, resume and release the tracker
 * and unbind the adapter.
 */
package app.poi2;

import app.base.MainActivity;
import app.text.SafeUtils;
import app.text.TextManager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meldetec.rutando.jg.JGView_00.JGComboView;
import com.meldetec.rutando.tierraDinosaurios.R;

import app.ui.ComboListener;
import app.ui.BaseCardFragment;

import quadtree.GeoPoint;

import java.util.ArrayList;
import java.util.List;

import model.ComboSource;
import app.download.Download;
import model.Poi;

public class PoiListFragment extends BaseCardFragment {
    /**
     * Null until the list closes. After a selection it holds poiId and gpsOptionId; after a plain
     * close it holds only gpsOptionId. The host reads it through getResultExtras.
     */
    private Bundle resultExtras;

    private PoiListAdapter adapter;

    private android.widget.SearchView searchView;

    private ArrayList<JGComboView> filterCombos;

    private android.widget.ImageButton hideKeyboardButton;

    private android.view.View nearMeContainer;

    private android.view.View locatingView;

    private android.widget.TextView nearMeTitle;

    private List<String> bannerTexts;

    private location.DistanceTracker locator;

    /**
     * Zero means near-me is off. Any positive value means it is on and is reported back as
     * gpsOptionId.
     */
    private int gpsOption;

    private int defaultGpsOption;

    /**
     * Submitting only clears focus, which hides the keyboard. Every text change re-runs the
     * adapter's filter with the full query text.
     */
    private android.widget.SearchView.OnQueryTextListener queryListener =  new android.widget.SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {

            searchView.clearFocus();

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            final PoiListAdapter adapter = PoiListFragment.this.adapter;

            if (adapter != null) {
                adapter.getFilter().filter(newText);
            }
            return true;
        }

    };

    View.OnClickListener clearFocusListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            if (searchView != null) {
                searchView.clearFocus();
            }
        }
    };

    /**
     * While search has focus, the first tap only drops focus and the keyboard. Only a tap without
     * focus leaves the list.
     */
    android.view.View.OnClickListener hideListListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            if (searchFocused) {
                clearFocusListener.onClick(v);
            } else {
                returnToHost();
            }
        }
    };

    android.view.View.OnClickListener nearMeListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            // Toggles between off and the remembered mode. With defaultGpsOption 2, the value goes
            // 0 → 2 → 0.
            PoiListFragment.this.gpsOption = gpsOption == 0 ? defaultGpsOption : 0;

            refreshNearMe();
        }
    };

    /**
     * Picking a value in one combo resets every other combo, so only one combo filter applies at a
     * time, and its id goes to the adapter.
     */
    private ComboListener comboListener = new ComboListener() {
        @Override
        public void onComboSelected(JGComboView sender, String itemId) {
            for (JGComboView eachCombo : filterCombos) {
                if (eachCombo != sender) {
                    eachCombo.reset();
                }
            }

            final PoiListAdapter adapter = PoiListFragment.this.adapter;
            if (adapter != null) {
                adapter.setComboFilter(itemId);
            }
        }
    };
    private ListView listView = null;
    /**
     * Lets only the first non-null selection count. No code in this class clears it, so later taps
     * on this fragment instance are ignored.
     */
    private boolean poiChosen = false;
    /**
     * Set when a poi is chosen while search may be focused, so that losing focus later closes the
     * list.
     */
    private boolean closeOnUnfocus = false;
    private boolean searchFocused = false;
    private List<ComboSource> comboSources = null;
    private LinearLayout filterPanel = null;

    private void returnToHost() {
        // Keeps a bundle already filled by a selection. Otherwise the host still learns the
        // near-me mode. listener comes from the base class and may be null, in which case nothing
        // navigates.
        if (resultExtras == null) {
            resultExtras = new Bundle();
            resultExtras.putInt("gpsOptionId", gpsOption);
        }
        if (listener != null) {
            listener.goBack();
        }
    }

    private void addFilterCombo(ComboSource datasource) {
        final LayoutInflater inflater = LayoutInflater.from(filterPanel.getContext());
        JGComboView combo;

        // With attachToRoot true the inflated combo is added to filterPanel and the panel itself
        // is returned, so the new combo is read back as the panel's last child.
        inflater.inflate(R.layout.jgview_04_poi_list_combo, filterPanel, true);
        combo = (JGComboView)filterPanel.getChildAt(filterPanel.getChildCount() - 1);
        combo.setListener(comboListener);
        combo.setItem(datasource);
        filterCombos.add(combo);
    }

    /**
     * Drops the old combos from the panel and adds one combo per source, in list order. Nothing
     * happens while comboSources is null.
     */
    private void rebuildFilterCombos() {
        if (comboSources != null) {
            filterCombos = SafeUtils.ensureCapacity(filterCombos, comboSources.size());

            removeFilterCombos();

            for (ComboSource datasource : comboSources) {
                addFilterCombo(datasource);
            }
        }
    }

    private void removeFilterCombos() {
        if (filterPanel != null && filterCombos != null) {
            for (JGComboView combo : filterCombos) {
                filterPanel.removeView(combo);
            }
            filterCombos.clear();
        }
    }

    /**
     * The adapter is bound before any view exists. onCreateView later attaches it to the list.
     */
    public static PoiListFragment newInstance(PoiListAdapter adapter, List<ComboSource> sources, Download loadedPackage) {
        PoiListFragment instance = new PoiListFragment();

        instance.bindAdapter(adapter, sources, loadedPackage);

        return instance;
    }

    /**
     * The tracker is kept across calls and built only when missing. The locating indicator shows
     * until the tracker reports that it is tracking. Position updates go to whichever adapter is
     * bound at that moment, because the listener reads the field.
     */
    private void startLocator() {
        if (locator == null) {
            this.locator = new location.DistanceTracker(getContext());
        }
        app.text.ViewUtils.setVisibilityValue(locatingView, View.VISIBLE);
        locator.setSmoothing(0.5f);
        locator.addListener(new location.DistanceListener() {
            @Override
            public void onStatusChanged(location.DistanceTracker sender, boolean active, boolean tracking) {
                if (adapter != null) {
                    adapter.setNearMe(tracking);
                }
                app.text.ViewUtils.setVisibilityValue(locatingView, tracking ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onLocationChanged(location.DistanceTracker sender, GeoPoint geoCenter, float altitude) {
                if (adapter != null) {
                    adapter.setLocation(geoCenter);
                }
            }

        }, location.DistanceTracker.POSITION);
    }

    /**
     * Opens this app's system settings page. Request code 2 is matched in onActivityResult, which
     * retries the tracker once the user returns.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

        intent.setData(uri);

        startActivityForResult(intent, 2);
    }

    private void refreshNearMe() {
        final boolean enabled = gpsOption > 0;

        // With near-me on, the tracker starts only if fine location is granted. Otherwise
        // permission is requested, and onRequestPermissionsResult finishes the start. The on-state
        // label is shown in both cases.
        if (enabled) {
            if (app.text.ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocator();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Request code 1 is matched in onRequestPermissionsResult. Below API level M
                    // no request is made, so only the toggle's look changes.
                    this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        } else {
            // The tracker is released so that GPS stops. A later enable builds a new tracker.
            if (locator != null) {
                locator.release();
            }
            locator = null;
            if (adapter != null) {
                adapter.setNearMe(false);
            }
            app.text.ViewUtils.setVisibilityValue(locatingView, View.INVISIBLE);
        }
        app.text.ViewUtils.setSelectedState(nearMeContainer, enabled);
        app.text.ViewUtils.setTextSafe(nearMeTitle, TextManager.getInstance().getString(enabled ? "guide_nearme_on" : "guide_nearme_off"));
    }

    /**
     * The view's current text serves as a template whose tokens are replaced from args. The result
     * is written back and also returned, or null when the view is missing.
     */
    private String bindBannerText(TextView target, List<String> args) {
        if (target != null) {
            String result = TextManager.replaceTokens(target.getText().toString(), args);

            target.setText(result);
            return result;
        }

        return null;
    }

    protected View initViews(View layout, MainActivity.NavigationEntry navigation) {
        // Clears any result left from an earlier view, so a rebuilt list starts with none.
        resultExtras = null;

        if (layout != null) {
            if (adapter != null) {
                adapter.setNearMe(false);
            }

            hideKeyboardButton = layout.findViewById(R.id.btnHideKeyboard);

            app.text.ViewUtils.setVisibilityValue(hideKeyboardButton, View.INVISIBLE);

            searchView = layout.findViewById(R.id.searchView);
            if (searchView != null) {
                // These look up the platform's own child views inside the SearchView by their
                // android:id names, then swap their icons and restyle the text field.
                app.text.ViewUtils.setImageResourceOfChild(searchView, getResources().getIdentifier("android:id/search_button", null, null), R.drawable.p4_btn_buscar);
                app.text.ViewUtils.setImageResourceOfChild(searchView, getResources().getIdentifier("android:id/search_close_btn", null, null), R.drawable.p4_btn_cerrar_buscar);
                app.text.ViewUtils.setImageResourceOfChild(searchView, getResources().getIdentifier("android:id/search_mag_icon", null, null), R.drawable.p4_btn_buscar);
                final EditText query = (EditText)app.text.ViewUtils.findView(searchView, getResources().getIdentifier("android:id/search_src_text", null, null));
                if (query != null) {
                    query.setTextColor(app.text.ViewUtils.getColorCompat(getActivity(), R.color.poi_search_selected));
                    query.setHintTextColor(app.text.ViewUtils.getColorCompat(getActivity(), R.color.poi_search));
                    query.setTypeface(TextManager.getInstance().getFont(getString(R.string.fntDINCondMedium)));
                    query.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));

                    // give the query field the height of its parent
                    ViewGroup.LayoutParams params = query.getLayoutParams();

                    // Copies the parent's height value, so a WRAP_CONTENT or MATCH_PARENT constant
                    // on the parent copies over as well.
                    params.height = ((View)query.getParent()).getLayoutParams().height;
                    query.setLayoutParams(params);
                }

                searchView.setOnQueryTextListener(queryListener);
                // With the numeric_search preference on, the hint and the keyboard switch to
                // number entry.
                if (settings.Preferences.getInstance().getBoolean("numeric_search", false)) {
                    searchView.setQueryHint(getString(R.string.search_name_poi_numeric));
                    searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                searchView.setQuery("", false);

                if (hideKeyboardButton != null) {
                    hideKeyboardButton.setOnClickListener(clearFocusListener);
                }
                searchView.setOnQueryTextFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(android.view.View v, boolean hasFocus) {
                        searchFocused = hasFocus;
                        app.text.ViewUtils.setVisibilityValue(hideKeyboardButton, hasFocus ? View.VISIBLE : View.INVISIBLE);
                        if (closeOnUnfocus && !searchFocused) {
                            // The close is delayed by 400 ms and posted on the search view's
                            // handler instead of being run inside the focus callback.
                            searchView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    returnToHost();
                                }
                            }, 400);
                        }
                    }
                });
            }

            // close the poi list
            app.text.ViewUtils.setClickListener(
                layout.findViewById(R.id.btnHidePOIList),
                hideListListener
            );
            gpsOption = navigation.getLocationMode();
            // Makes the toggle return to the host's mode, or to 2 when the host starts with
            // near-me off. Mode 3 gives 3, so toggling goes 3 → 0 → 3. Mode 0 gives 2.
            defaultGpsOption = gpsOption == 0 ? 2 : gpsOption;

            locatingView = layout.findViewById(R.id.locatingView);
            nearMeContainer = app.text.ViewUtils.setClickListener(layout.findViewById(R.id.viewNearMe), nearMeListener);
            nearMeTitle = layout.findViewById(R.id.NearMeTitle);

            // Applies the starting mode right away. This may start the tracker or ask for
            // permission while the view is still being built.
            refreshNearMe();

            // the list
            listView = layout.findViewById(R.id.listView);

            filterPanel = layout.findViewById(R.id.filterPanel);
            if (filterPanel != null) {
                // Combos need the panel, so any sources bound before the view existed are added
                // here.
                rebuildFilterCombos();
            }

            if (listView != null) {
                listView.setAdapter(adapter);
            }

            if (bannerTexts != null) {
                TextView target = layout.findViewById(R.id.bannerTitle);

                // The same args list fills all three banner views. Each result is stored on the
                // navigation entry, and null is stored when a view is missing.
                navigation.setRoute(bindBannerText(target, bannerTexts));

                target = layout.findViewById(R.id.bannerTitle2);
                navigation.setSubRoute(bindBannerText(target, bannerTexts));

                target = layout.findViewById(R.id.bannerSubTitle);
                navigation.setDialTarget(bindBannerText(target, bannerTexts));

            }
        }

        return layout;
    }

    /**
     * Unhooks the selection callback before releasing, so a released adapter does not call back
     * into this fragment.
     */
    private void detachAdapter() {
        if (adapter != null) {
            adapter.setPoiSelectedListener(null);
            adapter.release();
        }
    }

    /**
     * Works with or without a view. The list, the combos and the banner args are updated now, or
     * picked up by initViews later.
     */
    public void bindAdapter(PoiListAdapter newAdapter, List<ComboSource> newComboSources, Download loadedPackage) {
        PoiListAdapter.PoiSelectedListener selectedListener;

        detachAdapter();

        adapter = newAdapter;

        if (listView != null) {
            listView.setAdapter(adapter);
        }

        bannerTexts = null;

        if (loadedPackage != null) {
            // After the args from buildArgs, two keys are appended, each followed by its value
            // from the loaded package.
            bannerTexts = TextManager.buildArgs("guide", loadedPackage.getTitle(), 2, new ArrayList<String>());

            bannerTexts.add("guide");
            bannerTexts.add(loadedPackage.getName());
            bannerTexts.add("guidePackage");
            bannerTexts.add(loadedPackage.getPackageName());
        }

        comboSources = newComboSources;
        if (filterPanel != null) {
            rebuildFilterCombos();
        }

        if (adapter != null) {
            selectedListener = new PoiListAdapter.PoiSelectedListener() {
                @Override
                public void onPoiSelected(PoiListAdapter sender, Poi poi) {
                    if (poi != null && !poiChosen) {
                        poiChosen = true;

                        resultExtras = new Bundle();
                        resultExtras.putString("poiId", poi.getId());
                        resultExtras.putInt("gpsOptionId", gpsOption);

                        // The null view is passed to the hide listener. If search is focused, this
                        // only clears focus, and the focus listener then closes the list.
                        closeOnUnfocus = true;
                        hideListListener.onClick(null);
                    }
                }
            };

            adapter.setPoiSelectedListener(selectedListener);
            // With a tracker running it is refreshed; its listener reads the adapter field, so the
            // new adapter is the one it updates. Without a tracker, the new adapter gets a cleared
            // combo filter.
            if (locator != null) {
                locator.refresh();
            } else {
                adapter.setComboFilter(null);
            }
        }
    }

    @Override
    public Bundle getResultExtras() {
        return resultExtras;
    }

    @Override
    protected String getFragmentName() {
        return "POIListFragment";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the return from openAppSettings. The tracker starts only if the user granted
        // location there.
        if (requestCode == 2) {
            if (app.text.ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                startLocator();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
        // listener must already be set, because the navigation entry is read while the view is
        // built.
        return initViews(inflater.inflate(R.layout.fragment_poilist, container, false), listener.findEntryByTag(getFragmentName()));
    }

    @Override
    public void onDestroyView() {
        // The tracker is released and dropped, so onStart does not resume a released tracker.
        if (locator != null) {
            locator.release();
            locator = null;
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        removeFilterCombos();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The adapter stays bound while the view is away, so a view made again still reports taps.
        detachAdapter();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Below API level M refreshNearMe never asks, so no result from this fragment is expected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (requestCode == 1) {
            // Request code 1 comes from refreshNearMe and asks for a single permission, so index 0
            // is its result. An interrupted request gives empty results.
            if (grantResults.length == 0) {
                return;
            }
            // A denial offers a yes/no dialog whose yes button opens the app settings. Choosing no
            // does nothing.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // we need to tell the user they are missing a required permission, and offer them to go fix it.
                TextManager.getInstance().showYesNo(
                    "view_04_alert_gps_permission",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    },
                    null,
                    getActivity()
                );
            } else {
                startLocator();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        // Resumes a tracker that onStop paused. It is null after onDestroyView, or while near-me
        // is off.
        if (locator != null) {
            locator.resume();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Drops search focus before the screen stops. If a poi was already chosen, this loss of
        // focus also schedules the close.
        if (searchFocused) {
            clearFocusListener.onClick(null);
        }
        if (locator != null) {
            locator.pause();
        }
        super.onStop();
    }

}
