/*
 * Shows a server's catalog as a horizontal package selector and, under it, the selected package's
 * guides followed by its links, with guide row clicks opening, downloading, cancelling or removing
 * guides through ConnectionManager. onCreateView reads the navigation entry and its server, builds
 * the selector and registers serverListener, so a catalog load or data change of that server
 * rebuilds the selector. Selecting a package ends in showPackage, which records selectedPackage
 * and replaces the guide adapter. onDestroyView unregisters the listener and clears both adapters.
 */
package app.project;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.MainActivity;
import app.base.PackageSelectListener;
import app.deeplink.DeepLink;
import app.download.Download;
import app.guide2.Catalog;
import app.guide3.GuideListAdapter;
import app.guide3.GuideListListener;
import app.guide3.PackageListAdapter;
import app.model.PackageValidator;
import app.network.ConnectionListenerAdapter;
import app.network.ConnectionManager;
import app.network.ServerManager;
import app.text.ViewUtils;
import app.ui.BaseCardFragment;

import com.meldetec.rutando.tierraDinosaurios.R;

import java.util.ArrayList;
import java.util.Set;

import guide.GuideItem;

/**
 * The project screen (entry type 1): a package selector over the catalog's areas and, for the
 * selected package, its guides as download rows followed by the package's links. An installed
 * guide opens, an available one is queued for download and a running download can be cancelled.
 */
public class ProjectFragment extends BaseCardFragment {
    private MainActivity.NavigationEntry entry;
    private ServerManager server;
    private RecyclerView packageView;
    private RecyclerView guideView;
    private TextView titleView;
    private PackageListAdapter packageAdapter;
    private GuideListAdapter guideAdapter;
    /**
     * The package whose guides are shown, kept across rebuilds so that bindPackages can reselect
     * it by id after the catalog changes; null when the catalog has no packages.
     */
    private PackageValidator selectedPackage;

    private final PackageSelectListener packageListener = new PackageSelectListener() {
        @Override
        public void onPackageSelected(RecyclerView.Adapter<?> adapter, PackageValidator item, int position) {
            showPackage(item);
        }
    };

    private final GuideListListener guideListener = new GuideListListener() {
        @Override
        public void onGuideClicked(GuideListAdapter adapter, Download download, int state) {
            // The codes are the row states of SwipeDownloadHolder: 3 installed, 2 available,
            // 11 downloading, 10 the delete button of an installed guide.
            switch (state) {
                case 3:
                    // listener comes from BaseCardFragment; without it an installed guide's click
                    // does nothing. selectedPackage is non-null here, because guide rows exist
                    // only after showPackage got a package.
                    if (listener != null) {
                        listener.openGuide(download, selectedPackage.getId(), entry.getProgramId(), entry.getServer(),
                                download.toString());
                    }
                    break;
                case 2:
                    ConnectionManager.getInstance().startDownload(download, server);
                    break;
                case 11:
                    ConnectionManager.getInstance().cancelDownload(download, server);
                    break;
                case 10:
                    ConnectionManager.getInstance().removeGuide(download, server);
                    break;
            }
        }

        @Override
        public void onLinkClicked(GuideListAdapter adapter, GuideItem link, int position) {
            // Links open through the same deep link handling as the rest of the app; the false is
            // passed unchanged to handleAction.
            handleAction(new DeepLink(link.getLink()), false);
        }

        @Override
        public void onItemSelectionChanged(GuideListAdapter adapter, int position, boolean selected) {
        }
    };

    private final ConnectionListenerAdapter serverListener = new ConnectionListenerAdapter() {
        /** State 3: the server's catalog is loaded (again). */
        @Override
        public void onStatusChanged(ServerManager connection, int state) {
            // Events of other servers are ignored, since the fragment shows only its entry's
            // server.
            if (connection == server && state == 3) {
                bindPackages();
            }
        }

        @Override
        public void onDataChanged(ServerManager connection, int changeType, Set<Object> changedItems) {
            if (connection == server) {
                // Any data change rebuilds the selector and with it the guide list; the shown
                // package is kept through selectedPackage.
                bindPackages();
            }
        }
    };

    public static ProjectFragment newInstance() {
        return new ProjectFragment();
    }

    @Override
    protected String getFragmentName() {
        return "ProjectFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project, container, false);

        setHelpIndex(1);
        entry = getPlaybackSession();
        // With no entry, server stays null and the screen keeps empty lists: nothing is bound and
        // no listener is added.
        server = (entry != null ? entry.getServerData() : null);
        titleView = view.findViewById(R.id.projectTitle);
        packageView = view.findViewById(R.id.packageList);
        packageView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        guideView = view.findViewById(R.id.guideList);
        guideView.setLayoutManager(new LinearLayoutManager(getContext()));

        // bindPackages reads server's data store, so it runs only when a server exists.
        if (server != null) {
            bindPackages();
            ConnectionManager.getInstance().addListener(serverListener, server);
        }
        return view;
    }

    /**
     * Lists the catalog's packages and shows the one selected before, else the first.
     */
    private void bindPackages() {
        Catalog catalog = server.getDataStore();
        ArrayList<PackageValidator> packages = new ArrayList<>(catalog.getAreas());
        // The first bind falls back to the entry's package id; later binds keep the package the
        // user chose.
        int selected = (selectedPackage != null ? selectedPackage.getId() : entry.getPackageId());

        // The old adapter's holders are cleared before the new adapter replaces it.
        if (packageAdapter != null) {
            packageAdapter.clearViewHolders();
        }
        packageAdapter = new PackageListAdapter(packages);
        packageAdapter.setListener(packageListener);
        packageView.setAdapter(packageAdapter);

        // For example, a remembered package missing from the reloaded catalog gives a negative
        // position, so the first package (0) is selected; an empty catalog stays negative and
        // shows no package.
        int position = packageAdapter.findPosition(selected);
        if (position < 0 && !packages.isEmpty()) {
            position = 0;
        }
        if (position >= 0) {
            packageAdapter.selectPosition(position);
        } else {
            showPackage(null);
        }
    }

    private void showPackage(PackageValidator item) {
        ArrayList<Download> downloads = new ArrayList<>();
        ArrayList<GuideItem> links = new ArrayList<>();

        selectedPackage = item;
        if (item != null) {
            for (Download download : item.getDownloads()) {
                downloads.add(download);
            }
            // A package code with no links gives null here, and the guide list then holds only
            // downloads.
            if (server.getDataStore().getLinks(item.getCode()) != null) {
                links.addAll(server.getDataStore().getLinks(item.getCode()));
            }
        }
        // With no package the title is cleared, and the guide adapter below is built from two
        // empty lists.
        ViewUtils.setTextSafe(titleView, item != null ? item.getName() : "");

        if (guideAdapter != null) {
            // Old guide holders are cleared before the adapter is replaced, as for the package
            // list.
            guideAdapter.clearHolders();
        }
        guideAdapter = new GuideListAdapter(downloads, links, server);
        guideAdapter.setListener(guideListener);
        guideView.setAdapter(guideAdapter);
    }

    @Override
    public void onDestroyView() {
        // The listener is removed even when it was never added because there was no server; both
        // adapters are then cleared and dropped before the base class tears down the view.
        ConnectionManager.getInstance().removeListener(serverListener);
        if (packageAdapter != null) {
            packageAdapter.clearViewHolders();
            packageAdapter = null;
        }
        if (guideAdapter != null) {
            guideAdapter.clearHolders();
            guideAdapter = null;
        }
        super.onDestroyView();
    }
}
