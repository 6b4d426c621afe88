/*
 * Shows one filtered list of library issues, such as favorites, a category, downloads or
 * prereleases, with the mode fixed by the arguments bundle that the static factories build.
 * onCreate copies those arguments into categoryId and filterType, and createAdapter and
 * onCreateLoader then read those fields to build the cursor adapter and the issue loader.
 * Pull-to-refresh starts an entitlement update, and Otto bus events either toggle the refresh
 * spinner, restart loader 0 or redraw the adapter. A click goes through openItem, which opens
 * either a titles screen or the issue itself, tagged with an origin that getOpenFrom derives from
 * the filter and category.
 */
package com.syvalio.discovery;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.activity.library.IssuesActivity;
import com.syvalio.discovery.activity.library.LibraryBaseFragment;
import com.syvalio.discovery.dialog.SortOptionsDialog;
import com.syvalio.discovery.event.ContainerDownloadErrorEvent;
import com.syvalio.discovery.event.EntitlementsSyncEvent;
import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.event.SortChangeEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Category;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.LoaderFactory;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.LibraryCursorAdapter;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.view.library.OnIssueClickListener;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

public class LibraryListFragment extends LibraryBaseFragment {
    /**
     * -1 means no category; getOpenFrom reads -2 as all titles and any other value as a real
     * category id.
     */
    protected long categoryId = -1;
    /**
     * Stays NONE when the arguments carry no filterType.
     */
    protected IssueFilterType filterType = IssueFilterType.NONE;
    /**
     * Handed to the base class through getClickListener; any exception from openItem is logged
     * here, so a failed open does not escape the click handler.
     */
    private final OnIssueClickListener issueClickListener = new OnIssueClickListener() {
        @Override
        public final void onIssueClick(View view, Issue issue) {
            try {
                LibraryListFragment.this.openItem(issue);
            }
            catch (Exception e) {
                Timber.e(e, "Error while clicking on library item.");
            }
        }
    };

    /**
     * Puts no categoryId in the bundle, so onCreate falls back to -1.
     */
    public static LibraryListFragment newFavorites() {
        LibraryListFragment fragment = new LibraryListFragment();
        Bundle args = new Bundle();
        args.putSerializable("filterType", IssueFilterType.FAVORITES);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The category name is read back only in createAdapter, where it is passed to the cursor
     * adapter.
     */
    public static LibraryListFragment newCategory(Category category) {
        LibraryListFragment fragment = new LibraryListFragment();
        Bundle args = new Bundle();
        args.putLong("categoryId", category.getCategoryId());
        args.putString("categoryName", category.getName());
        args.putSerializable("filterType", IssueFilterType.CATEGORY);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With categoryId -1 and DOWNLOADED, getOpenFrom takes the downloads branch.
     */
    public static LibraryListFragment newDownloaded() {
        LibraryListFragment fragment = new LibraryListFragment();
        Bundle args = new Bundle();
        args.putLong("categoryId", -1);
        args.putSerializable("filterType", IssueFilterType.DOWNLOADED);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With categoryId -1 and PRERELEASE, getOpenFrom reaches the final ternary and returns
     * fromFavorites.
     */
    public static LibraryListFragment newPrerelease() {
        LibraryListFragment fragment = new LibraryListFragment();
        Bundle args = new Bundle();
        args.putLong("categoryId", -1);
        args.putSerializable("filterType", IssueFilterType.PRERELEASE);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made without arguments keeps the defaults of -1 and NONE.
        if (getArguments() != null) {
            this.categoryId = getArguments().getLong("categoryId", -1);
            if (getArguments().containsKey("filterType")) {
                this.filterType = (IssueFilterType) getArguments().getSerializable("filterType");
            }
        }
        // Without this call onCreateOptionsMenu is never invoked, and the sort item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner is on exactly when LibraryService.syncEntitlements returns true.
        this.swipeRefreshLayout.setRefreshing(LibraryService.syncEntitlements());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // This relies on the superclass call above having assigned swipeRefreshLayout.
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                UserAnalytics.getInstance().sendEvent(UserAction.LIBRARY_SYNC, "");
                // When offline, no update is requested and the spinner is switched off at once.
                if (NetworkStateMonitor.isNetworkConnected()) {
                    LibraryService.updateEntitlements(LibraryListFragment.this.getActivity(), true);
                } else {
                    LibraryListFragment.this.swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        return view;
    }

    @Override
    protected LibraryAdapterBase createAdapter() {
        // The category name is null when the fragment has no arguments or when the bundle has no
        // categoryName entry.
        return new LibraryCursorAdapter(this, this.filterType, this.categoryId, getArguments() == null ? null : getArguments().getString("categoryName"));
    }

    @Override
    protected final OnIssueClickListener getClickListener() {
        return this.issueClickListener;
    }

    public final LibraryAdapterBase getAdapter() {
        return this.adapter;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        IssueSortType sortType = getSortType();
        // The loader uses the same filter and category as the adapter, plus the sort type for this
        // filter; isFilterable is false here.
        return LoaderFactory.createIssueLoader(getActivity(), this.filterType, this.categoryId, sortType, isFilterable());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_library_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sort item is handled here; every other item goes to the superclass.
        if (item.getItemId() != R.id.menu_sort) {
            return super.onOptionsItemSelected(item);
        }
        // The dialog gets the filter type, so the sort choice is tied to this list's mode.
        SortOptionsDialog.show(getActivity(), this.filterType);
        return true;
    }

    protected IssueSortType getSortType() {
        // The sort type depends only on the filter type, so every list with the same filter sorts
        // alike.
        return IssueSortType.getSortFor(this.filterType);
    }

    protected void openItem(Issue issue) {
        // A title-based adapter opens IssuesActivity for the issue's title with this list's
        // origin; otherwise the single issue is opened through the base class.
        if (this.adapter.isTitleBased()) {
            IssuesActivity.launch(getActivity(), issue.getTitle(), getOpenFrom());
        } else {
            openIssue(issue);
        }
    }

    @Subscribe
    public void onEntitlementsSyncEvent(EntitlementsSyncEvent event) {
        Timber.d("received EntitlementsSyncEvent %s", event.type);
        // The bus can deliver this event while no view exists, so the layout is null-checked.
        if (this.swipeRefreshLayout != null) {
            // A START event turns the spinner on, and every other sync type turns it off.
            this.swipeRefreshLayout.setRefreshing(event.type == SyncEvent.SyncType.START);
        }
    }

    @Subscribe
    public void onNotifyLibraryOfChange(NotifyLibraryOfChangeEvent event) {
        // Restarting loader 0 with this fragment as callbacks rebuilds the query through
        // onCreateLoader.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    @Subscribe
    public void onSortChange(SortChangeEvent event) {
        super.onSortChange(event);
    }

    @Subscribe
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
        // The adapter is redrawn only when the network comes back, and only once it exists.
        if (event.connected && this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onContainerDownloadErrorEvent(ContainerDownloadErrorEvent containerDownloadErrorEvent) {
        this.adapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onExternalStorageAvailabilityChangeEvent(ExternalStorageAvailabilityChangeEvent event) {
        // The list is requeried through loader 0, the same as for a library change.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected final OpenFrom getOpenFrom() {
        // Search wins over any category; for example, SEARCH with category 42 still yields
        // fromSearch.
        if (this.filterType == IssueFilterType.SEARCH) {
            return OpenFrom.fromSearch();
        }
        // Traced: -1 with DOWNLOADED gives fromDownloads, -1 with any other filter gives
        // fromFavorites, -2 gives fromAllTitles, and 42 gives fromCategory(42).
        if (this.categoryId == -1) {
            if (this.filterType == IssueFilterType.DOWNLOADED) {
                return OpenFrom.fromDownloads();
            }
            return this.filterType == IssueFilterType.LATEST_ISSUES_FROM_FAVORITES ? OpenFrom.fromFavorites() : OpenFrom.fromFavorites();
        } else if (this.categoryId == -2) {
            return OpenFrom.fromAllTitles();
        } else {
            return OpenFrom.fromCategory(this.categoryId);
        }
    }

    /**
     * Passed to LoaderFactory in onCreateLoader; this class always answers false.
     */
    protected boolean isFilterable() {
        return false;
    }
}
