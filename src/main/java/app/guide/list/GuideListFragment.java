/*
 * Shows a guide's points of interest as a searchable, filterable list with a "near me" location
 * mode, and opens a POI's card when one is selected. onCreateView inflates the layout and bindView
 * wires the views, fills the banner texts, registers sessionListener on the subscription and
 * starts loading. When loading finishes, onLoaded builds a distance-sorted PoiSearchAdapter,
 * resolves the combo filters, and bindAdapter attaches the adapter and rebuilds the combo views.
 * Toggling "near me" goes through updateNearMe, which starts a DistanceTracker (asking for
 * location permission if needed) or releases it. The lifecycle methods pause, resume and finally
 * release that tracker together with the subscription and adapter.
 */
package app.guide.list;

import app.text.QueryParams;
import app.text.SafeUtils;
import app.text.TextManager;
import app.text.ViewUtils;
import app.tiles.TileGroup;
import app.poi2.PoiListAdapter;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldetec.rutando.jg.JGView_00.JGComboView;
import com.meldetec.rutando.tierraDinosaurios.R;

import app.ui.BaseCardFragment;
import app.ui.ComboListener;

import quadtree.GeoPoint;

import settings.Preferences;

import app.base.MainActivity;

import search.PoiSearchAdapter;

import app.download.CardSubscription;
import model.ComboSource;
import app.download.Download;
import model.Poi;
import app.model.CardSubscriptionListener;
import app.model.CardSubscriptionListenerAdapter;

import location.DistanceListener;
import location.DistanceTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GuideListFragment extends BaseCardFragment {
    /**
     * Starts null and is only obtained through SafeUtils.ensureCapacity in rebuildCombos; it holds
     * only the combo views this fragment added to filterPanel.
     */
    private ArrayList<JGComboView> comboViews;
    private ImageView logoView;
    private int guideId;
    private MainActivity.NavigationEntry navigationEntry;
    /**
     * Supplies the POIs, the combo settings and the combo sources; set in bindView and handed back
     * through listener.releaseContentItem in onDestroyView.
     */
    private CardSubscription subscription;
    /**
     * Non-null only after showLocationOverlay has run and until "near me" is switched off or the
     * view is destroyed.
     */
    private DistanceTracker locator;
    private SearchView searchView;
    private ImageButton hideKeyboardButton, qrButton;
    private View locatingView, nearMeView;
    private TextView nearMeTitle;
    private PoiListAdapter adapter;
    private View loadingFrame;
    private ProgressBar loadingView;
    /**
     * nearMeOption is the current location mode, where 0 means off; nearMeDefault is the non-zero
     * mode restored when the user switches "near me" back on.
     */
    private int nearMeOption, nearMeDefault;

    /**
     * Does nothing before bindView has found the panel. It removes only the tracked combo views,
     * leaving other panel children, and empties the list but keeps the list object for reuse.
     */
    private void removeComboViews() {
        if (filterPanel == null) {
            return;
        }
        if (comboViews != null) {
            for (JGComboView comboView : comboViews) {
                filterPanel.removeView(comboView);
            }
            comboViews.clear();
        }
    }

    /**
     * The selection listener is cleared before release so that the adapter no longer calls back
     * into openItem.
     */
    private void releaseAdapter() {
        if (adapter != null) {
            adapter.setPoiSelectedListener(null);
            adapter.release();
        }
    }

    /**
     * Reads the comma-separated names stored under tag in the subscription's combos and maps each
     * one through getComboSource, keeping their order and dropping names with no source. For
     * example, "a,b,c" where b has no source gives [A, C]. Whatever null parseStringList returns
     * is passed on, and rebuildCombos then builds nothing.
     */
    private ArrayList<ComboSource> resolveItems(String tag) {
        String items = subscription.getCombos() != null ? subscription.getCombos().getString(tag) : null;
        ArrayList<String> values = TextManager.parseStringList(items, ",");
        ArrayList<ComboSource> selectedValues = null;
        if (values != null) {
            selectedValues = new ArrayList<>(values.size());
            for (String value : values) {
                ComboSource source = subscription.getComboSource(value);
                if (source != null) {
                    selectedValues.add(source);
                }
            }
        }
        return selectedValues;
    }

    /**
     * Key used by onLoaded to look up combo names; the first onUpdate sets it to "combo_list" if
     * it is still empty.
     */
    private String comboKey;
    private CardSubscriptionListener sessionListener = new CardSubscriptionListenerAdapter() {
        @Override
        public void onUpdate(CardSubscription source, QueryParams params) {
            // INVISIBLE rather than GONE keeps the space of the "near me" control when params mark
            // the session as simulated.
            ViewUtils.setVisibilityValue(nearMeView, params.getBoolean("simulated", false) ? View.INVISIBLE : View.VISIBLE);
            // The session's "qrreader" flag wins; only when it is absent does the qrReader
            // preference decide, defaulting to hidden.
            ViewUtils.setVisibilityValue(qrButton, params.getBoolean("qrreader", Preferences.getInstance().getBoolean("qrReader", false)) ? View.VISIBLE : View.INVISIBLE);

            // Assigned only while empty, so every later update keeps the first value.
            if (TextManager.isEmpty(comboKey)) {
                comboKey = "combo_list";
            }
        }

        @Override
        public void onLoaded(CardSubscription source, TileGroup filter) {
            // With a null filter no adapter is built, but the loading overlay is still hidden.
            if (filter != null) {
                // POIs are sorted in place with type 0 before wrapping, so the unfiltered list
                // starts nearest first.
                adapter =
                        new PoiSearchAdapter(sortByDistance(subscription.filterPois(new Poi.Options(true)), 0), 0, getActivity());
                // An initial pass with an empty query, matching the empty query that bindView puts
                // in the search view.
                adapter.getFilter().filter("");
                if (!TextManager.isEmpty(comboKey)) {
                    // When comboKey is empty, selectedItems keeps its previous value.
                    selectedItems = resolveItems(comboKey);
                }
                // Must come after both assignments above because bindAdapter reads adapter and
                // selectedItems.
                bindAdapter();
            }
            hideLoading();
        }
    };

    //=====KeyBoard management===================================================================
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        // Each keystroke re-filters the adapter; text typed before the adapter exists is not
        // replayed later.
        @Override
        public boolean onQueryTextChange(String newText) {
            if (adapter != null) {
                adapter.getFilter().filter(newText);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submit only drops focus; the focus listener set in bindView then hides the keyboard
            // button and clears searchFocused.
            searchView.clearFocus();
            return true;
        }
    };
    /**
     * Accepts a null view, since onStop calls it directly with null.
     */
    OnClickListener hideKeyboardListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchView != null)
                searchView.clearFocus();
        }
    };

    private ComboListener comboListener = new ComboListener() {
        @Override
        public void onComboSelected(JGComboView combo, String value) {
            // Only one combo filter is active at a time: picking a value resets every other combo
            // before the value reaches the adapter. comboViews is non-null here because combos
            // receive this listener only in addComboView.
            for (JGComboView otherCombo : comboViews) {
                if (otherCombo != combo) {
                    otherCombo.reset();
                }
            }
            if (adapter != null) {
                adapter.setComboFilter(value);
            }
        }
    };
    OnClickListener nearMeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Toggles between off and nearMeDefault; with an entry mode of 0 the default is 2, so
            // clicks go 0, 2, 0.
            if (nearMeOption == 0) {
                nearMeOption = nearMeDefault;
            } else {
                nearMeOption = 0;
            }

            if (listener != null) {
                listener.setLocationMode(nearMeOption, false);
            }

            // Runs after the mode is reported so that the tracker, the selected state and the
            // title follow the new value.
            updateNearMe();
        }
    };

    //===Keyboard management=====================================================================/
    private ListView listView = null;
    /**
     * Mirrors the search view's focus so onStop knows whether focus must be cleared.
     */
    private boolean searchFocused = false;
    private List<ComboSource> selectedItems = null;
    private LinearLayout filterPanel = null;

    /**
     * The view is set to GONE only once the 500 ms fade ends, so the fade stays visible.
     */
    private void hideLoading() {
        if (loadingFrame != null) {
            loadingFrame.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    loadingFrame.setVisibility(View.GONE);
                    ViewUtils.setVisibilityValue(loadingView, View.GONE);
                }
            }).start();
        }
    }

    /**
     * Requires filterPanel to be bound and comboViews to exist. Inflating with attachToRoot true
     * returns the panel rather than the new view, so the combo is taken as the panel's last child.
     */
    private void addComboView(ComboSource source) {
        LayoutInflater.from(filterPanel.getContext()).inflate(R.layout.jgview_04_poi_list_combo, filterPanel, true);
        JGComboView comboView = (JGComboView) filterPanel.getChildAt(filterPanel.getChildCount() - 1);
        comboView.setListener(comboListener);
        comboView.setItem(source);
        comboViews.add(comboView);
    }

    private void rebuildCombos() {
        if (selectedItems != null) {
            comboViews = SafeUtils.ensureCapacity(comboViews, selectedItems.size());

            // Old combos are removed before adding so that a second load does not leave duplicates
            // in the panel.
            removeComboViews();
            for (ComboSource source : selectedItems) {
                addComboView(source);
            }
        }
    }

    public static GuideListFragment newInstance() {
        return new GuideListFragment();
    }

    /**
     * Creates the tracker on first use and shows the locating indicator until the tracker reports
     * location as enabled; each position update is then passed to the adapter for distance
     * display.
     */
    private void showLocationOverlay() {
        if (locator == null) {
            locator = new DistanceTracker(getContext());
        }

        ViewUtils.setVisibilityValue(locatingView, View.VISIBLE);
        locator.setSmoothing(0.5f);
        locator.addListener(new DistanceListener() {
            @Override
            public void onStatusChanged(DistanceTracker tracker, boolean locating, boolean locationEnabled) {
                if (adapter != null) {
                    adapter.setNearMe(locationEnabled);
                }
                // The indicator stays visible for as long as location is disabled.
                ViewUtils.setVisibilityValue(locatingView, locationEnabled ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void onLocationChanged(DistanceTracker tracker, GeoPoint position, float altitude) {
                if (adapter != null) {
                    adapter.setLocation(position);
                }
            }
        }, DistanceTracker.POSITION);
    }

    private void openItem(String key, int type) {
        // Selections are ignored until bindView has stored the navigation entry and a host
        // listener exists.
        if (listener != null && navigationEntry != null) {
            playMedia(key, type,
                    navigationEntry, null, null, false);
        }
    }

    private void showLoading() {
        if (loadingFrame != null) {
            // Always fades in from fully transparent.
            loadingFrame.setAlpha(0);
            loadingFrame.setVisibility(View.VISIBLE);
            ViewUtils.setVisibilityValue(loadingView, View.VISIBLE);
            // setListener(null) drops the GONE-on-end listener left by hideLoading; the view
            // animator keeps listeners between animations, so otherwise the overlay would vanish
            // right after fading in.
            loadingFrame.animate().alpha(1).setDuration(500).setListener(null).start();
        }
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        // Request code 2 brings the user back to onActivityResult, which checks the permission
        // again.
        startActivityForResult(intent, 2);
    }

    /**
     * Sorts the given list in place and returns the same instance; type is passed to the Poi
     * compare methods.
     */
    private List<Poi> sortByDistance(List<Poi> poiList, final int type) {
        Collections.sort(poiList, new Comparator<Poi>() {
            @Override
            public int compare(Poi lhs, Poi rhs) {
                // Items are ordered by distance first; the group difference is used only when both
                // are equally distant, and the sort name only within the same group.
                int difference = lhs.compareGroup(rhs, type);
                int distance = lhs.compareDistance(rhs, type);
                if (distance != 0) {
                    return distance;
                }
                return difference != 0 ? difference : lhs.getSortName().compareTo(rhs.getSortName());
            }
        });
        return poiList;
    }

    /**
     * With the option on, tracking starts if permission is held, is requested on Android M and
     * later, and otherwise nothing starts. With it off, the tracker is released and the adapter
     * leaves near-me mode. Both branches then update the control's selected state and its title.
     */
    private void updateNearMe() {
        boolean optionOn = nearMeOption > 0;
        if (optionOn) {
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationOverlay();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The answer arrives in onRequestPermissionsResult under request code 1.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else {
            // The tracker is released so that GPS stops and its listener no longer turns near me
            // back on.
            if (locator != null) {
                locator.release();
            }
            locator = null;
            if (adapter != null) {
                adapter.setNearMe(false);
            }
            ViewUtils.setVisibilityValue(locatingView, View.INVISIBLE);
        }

        ViewUtils.setSelectedState(nearMeView, optionOn);
        ViewUtils.setTextSafe(nearMeTitle, TextManager.getInstance().getString(optionOn ? "guide_nearme_on" : "guide_nearme_off"));
    }

    /**
     * Replaces tokens in the text the layout already holds, writes the result back and returns it
     * so that the caller can store it; returns null when the view is missing.
     */
    private String replaceBannerText(TextView target, List<String> placeHolders) {
        if (target != null) {
            String text = TextManager.replaceTokens(target.getText().toString(), placeHolders);
            target.setText(text);
            return text;
        }
        return null;
    }

    protected View bindView(View view, MainActivity.NavigationEntry data) {
        // The help index value is passed as given.
        setHelpIndex(4);
        if (view != null && data != null) {
            navigationEntry = data;
            logoView = (ImageView) view.findViewById(R.id.logo);
            // Frame names come from the guide_list_icons text split at '|'; the timing comes from
            // the logoDuration preference, default 10000.
            ArrayList<String> logoFiles = TextManager.parseStringList(TextManager.getInstance().getString("guide_list_icons"), "\\|");
            ViewUtils.setImageDrawableSafe(logoView, ViewUtils.createFrameAnimation(this.getContext(), logoFiles, Preferences.getInstance().getInt("logoDuration", 10000)));

            //Binds guide information
            guideId = data.getGuideId();
            // The subscription must exist before the rest of the binding, because listeners and
            // load calls below use it directly.
            subscription = listener.loadContent(guideId, data.getServerData());

            // An entry that already reports a route shows its stored texts; otherwise the layout
            // templates are filled from the guide and the results are stored on the entry through
            // setRoute, setSubRoute and setDialTarget.
            if (data.hasRoute()) {
                ViewUtils.setTextSafe((TextView) view.findViewById(R.id.bannerTitle), data.getRoute());
                ViewUtils.setTextSafe((TextView) view.findViewById(R.id.bannerTitle2), data.getSubRoute());
                ViewUtils.setTextSafe((TextView) view.findViewById(R.id.bannerSubTitle), data.getDialTarget());
            } else {
                Download guide = data.getGuide();
                List<String> placeHolders = TextManager.buildArgs("guide", guide.getTitle(), 2, new ArrayList<String>());
                // Further entries are added as key-then-value pairs.
                placeHolders.add("guide");
                placeHolders.add(guide.getName());
                placeHolders.add("guidePackage");
                placeHolders.add(guide.getPackageName());
                data.setRoute(replaceBannerText((TextView) view.findViewById(R.id.bannerTitle), placeHolders));
                data.setSubRoute(replaceBannerText((TextView) view.findViewById(R.id.bannerTitle2), placeHolders));
                data.setDialTarget(replaceBannerText((TextView) view.findViewById(R.id.bannerSubTitle), placeHolders));
                // Released once its title, name and package name have been copied; the guide is
                // not used again.
                guide.release();
            }

            hideKeyboardButton = (ImageButton) view.findViewById(R.id.btnHideKeyboard);
            ViewUtils.setVisibilityValue(hideKeyboardButton, View.INVISIBLE);

            qrButton = (ImageButton) view.findViewById(R.id.btnQR);
            ViewUtils.setVisibilityValue(qrButton, View.INVISIBLE);

            searchView = (SearchView) view.findViewById(R.id.searchView);
            if (searchView != null) {
                // getIdentifier looks up the SearchView's internal framework views by name and
                // returns 0 when a name is unknown.
                int searchImgId = getResources().getIdentifier("android:id/search_button", null, null);
                ViewUtils.setImageResourceOfChild(searchView, searchImgId, R.drawable.p4_btn_buscar);

                int closeImgId = getResources().getIdentifier("android:id/search_close_btn", null, null);
                ViewUtils.setImageResourceOfChild(searchView, closeImgId, R.drawable.p4_btn_cerrar_buscar);

                searchImgId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
                ViewUtils.setImageResourceOfChild(searchView, searchImgId, R.drawable.p4_btn_buscar);

                int textViewId = getResources().getIdentifier("android:id/search_src_text", null, null);
                EditText txtSearchView = (EditText) ViewUtils.findView(searchView, textViewId);

                if (txtSearchView != null) {
                    txtSearchView.setTextColor(ViewUtils.getColorCompat(getActivity(), R.color.poi_search_selected));
                    txtSearchView.setHintTextColor(ViewUtils.getColorCompat(getActivity(), R.color.poi_search));
                    txtSearchView.setTypeface(TextManager.getInstance().getFont(getString(R.string.fntDINCondMedium)));
                    txtSearchView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.view_04_search_title));
                    LayoutParams params = txtSearchView.getLayoutParams();
                    // The text field takes the height of its parent so that it fills the search
                    // bar.
                    params.height = ((View) txtSearchView.getParent()).getLayoutParams().height;
                    txtSearchView.setLayoutParams(params);
                }
                searchView.setOnQueryTextListener(queryListener);
                // Clears any query without submitting it.
                searchView.setQuery("", false);

                // The numeric_search preference switches both the hint and the keyboard to
                // numbers.
                if (Preferences.getInstance().getBoolean("numeric_search", false)) {
                    searchView.setQueryHint(getString(R.string.search_name_poi_numeric));
                    searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
                }

                if (hideKeyboardButton != null) {
                    hideKeyboardButton.setOnClickListener(hideKeyboardListener);
                }

                searchView.setOnQueryTextFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        searchFocused = hasFocus;
                        ViewUtils.setVisibilityValue(hideKeyboardButton, hasFocus ? View.VISIBLE : View.INVISIBLE);
                    }
                });
                // These views are found only when a search view exists; otherwise they stay null
                // and bindAdapter, showLoading and hideLoading skip them.
                listView = (ListView) view.findViewById(R.id.listView);
                filterPanel = (LinearLayout) view.findViewById(R.id.filterPanel);
                loadingFrame = view.findViewById(R.id.loadingFrame);
                loadingView = (ProgressBar) view.findViewById(R.id.loadingView);
                showLoading();
            }
            nearMeOption = navigationEntry.getLocationMode();
            // A mode of 0 falls back to 2; a non-zero mode such as 1 is its own default.
            nearMeDefault = nearMeOption != 0 ? nearMeOption : 2;

            locatingView = view.findViewById(R.id.locatingView);
            nearMeView = ViewUtils.setClickListener(view.findViewById(R.id.viewNearMe), nearMeClickListener);
            nearMeTitle = (TextView) view.findViewById(R.id.NearMeTitle);

            // Registered before load() so that events raised by loading reach sessionListener.
            subscription.addListener(sessionListener);
            subscription.load();
            // Runs last, after the "near me" views have been found.
            updateNearMe();

        }
        return view;
    }

    /**
     * Also sets a null adapter on the list. A selected POI opens its card only when it has one.
     */
    public void bindAdapter() {
        if (listView != null) {
            listView.setAdapter(adapter);
        }

        if (filterPanel != null) {
            rebuildCombos();
        }

        if (adapter != null) {
            adapter.setPoiSelectedListener(new PoiListAdapter.PoiSelectedListener() {
                @Override
                public void onPoiSelected(PoiListAdapter source, Poi item) {
                    if (item != null && item.hasCard()) {
                        openItem(item.getCardName(), item.getCardType());
                    }
                }
            });
        }
    }

    @Override
    protected String getTrackingName() {
        return "GuideListFragment";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) { // requestCode = 2 => vuelta de los ajustes de la app
            // Checked again because the user may have left settings without granting access; in
            // that case nothing starts.
            if (ViewUtils.hasPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationOverlay();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_jgview_04_list, container, false);
        return bindView(v, getPlaybackSession());
    }

    @Override
    public void onDestroyView() {
        // The tracker is released before the content and adapter, and dropped; a view created
        // again builds a new one.
        if (locator != null) {
            locator.release();
            locator = null;
        }

        if (subscription != null) {
            // listener is assumed non-null here whenever content was loaded.
            listener.releaseContentItem(subscription);
            subscription = null;
        }

        // The adapter and the combo views are released after the content and before the base class
        // tears down.
        releaseAdapter();
        removeComboViews();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permissions are requested only on M and later, so older versions have no result to
        // handle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0) {
                    break;
                }
                // Only index 0 is checked because request 1 asks for a single permission. A denial
                // offers a dialog whose yes button opens the app settings.
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    };
                    TextManager.getInstance().showYesNo("view_04_alert_gps_permission", listener, null, getActivity());
                } else {
                    showLocationOverlay();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStart() {
        // Resumes a tracker paused in onStop; none exists unless "near me" is active.
        if (locator != null) {
            locator.resume();
        }

        ViewUtils.startFrameAnimation(logoView, this.getContext(), android.R.anim.fade_in, 500, 500);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Clears search focus through the same listener as the hide-keyboard button, then pauses
        // tracking and stops the logo animation.
        if (searchFocused) {
            hideKeyboardListener.onClick(null);
        }

        if (locator != null) {
            locator.pause();
        }

        ViewUtils.stopFrameAnimation(logoView);
        super.onStop();
    }
}
