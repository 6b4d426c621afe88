/*
 * Lists one title's issues from the content provider and keeps them synced. newInstance packs the
 * title id and OpenFrom fields into arguments; onCreateView queues an issue fetch, onResume sets
 * the refresh spinner from LibraryService's sync state, and IssuesSyncEvent updates it afterwards.
 * The CursorLoader query is restarted or notified when storage or library data changes, and
 * getOpenFrom adds the brand-hub step to the metrics origin before issues are opened.
 */
package com.syvalio.discovery.activity.library;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.event.ExternalStorageAvailabilityChangeEvent;
import com.syvalio.discovery.event.IssuesSyncEvent;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.event.SortChangeEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.OnIssueClickListener;
import com.squareup.otto.Subscribe;

/**
 * Shows the issues of a title.
 */
public class IssuesFragment extends LibraryBaseFragment {

    private long titleId;
    /**
     * Every tapped issue goes through the base fragment's openIssue.
     */
    private final OnIssueClickListener issueClickListener = new OnIssueClickListener() {
        @Override
        public void onIssueClick(final View view, final Issue issue) {
            openIssue(issue);
        }
    };

    public static IssuesFragment newInstance(final long titleId, final OpenFrom openFrom) {
        IssuesFragment fragment = new IssuesFragment();
        Bundle args = new Bundle();
        args.putLong("titleId", titleId);
        args.putStringArray("openFrom", openFrom.copyFields());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 when the arguments carry no title id, matching the activity's default.
        titleId = getArguments().getLong("titleId", -1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Delayed by 100 ms, and the layout is checked again when the task runs, because the view
        // can be gone by then; the spinner shows whatever syncIssues returns for this title.
        swipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(LibraryService.syncIssues(titleId));
                }
            }
        }, 100);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // A pull while offline stops the spinner at once instead of leaving it spinning with no
        // fetch queued.
        final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (NetworkStateMonitor.isNetworkConnected()) {
                    LibraryService.enqueueIssues(getActivity(), titleId, true);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        // Queues a fetch with false each time the view is created; a user pull passes true.
        LibraryService.enqueueIssues(getActivity(), titleId, false);

        return view;
    }

    @Override
    protected final LibraryAdapterBase createAdapter() {
        return new IssuesAdapter(this);
    }

    @Override
    protected final OnIssueClickListener getClickListener() {
        return issueClickListener;
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(IssueContract.issuesForTitle(titleId));
        // Newest cover date first, then newest go-live date, then issue name ignoring case;
        // prerelease issues are excluded and a throttle of 0 delivers every change at once.
        String sorting = IssueContract.Issue.coverSortDate + " DESC," + IssueContract.Issue.goLiveDate
                + " DESC," + IssueContract.Issue.issueName + " COLLATE NOCASE ASC";
        loader.setSelection(IssueContract.Issue.isPrerelease + "=0");
        loader.setProjection(IssueContract.Issue.fullProjection);
        loader.setSortOrder(sorting);
        loader.setUpdateThrottle(0);
        return loader;
    }

    @Subscribe
    @Override
    public void onSortChange(final SortChangeEvent event) {
        super.onSortChange(event);
    }

    @Subscribe
    public void onIssueSyncEvent(final IssuesSyncEvent event) {
        // The event's issueId is compared with this title's id; START shows the spinner and any
        // other sync type hides it.
        if (event.issueId == titleId) {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(event.type == SyncEvent.SyncType.START);
            }
        }
    }

    @Subscribe
    public void onExternalStorageAvailabilityChangeEvent(final ExternalStorageAvailabilityChangeEvent event) {
        // Reruns the query for loader 0 with this fragment as callbacks, so the list reflects
        // storage that was added or removed.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    protected final OpenFrom getOpenFrom() {
        // Adds the brand-hub step to the metrics origin. An ArticleCTABrandHub origin in slot 8 is
        // returned as is; a Search origin sets slots 2 and 3; otherwise slots 4 and 5 are set if
        // slot 4 is empty, else slots 6 and 7. Example: title 42 opened from search gives slot 2
        // "BrandHub" and slot 3 "42".
        OpenFrom openFrom = new OpenFrom(getArguments().getStringArray("openFrom"));
        if ("ArticleCTABrandHub".equals(openFrom.fields[8])) {
            return openFrom;
        } else if ("Search".equals(openFrom.fields[0])) {
            OpenFrom brandHubFrom = new OpenFrom(openFrom);
            brandHubFrom.fields[2] = "BrandHub";
            brandHubFrom.fields[3] = Long.toString(titleId);
            return brandHubFrom;
        } else {
            if (openFrom.fields[4] == null) {
                OpenFrom browseFrom = new OpenFrom(openFrom);
                browseFrom.fields[4] = "BrandHub";
                browseFrom.fields[5] = Long.toString(titleId);
                return browseFrom;
            } else {
                OpenFrom superBrowseFrom = new OpenFrom(openFrom);
                superBrowseFrom.fields[6] = "BrandHub";
                superBrowseFrom.fields[7] = Long.toString(titleId);
                return superBrowseFrom;
            }
        }
    }

    @Subscribe
    public void onNetworkStateChange(final NetworkEvents.NetworkStateChangeEvent event) {
        // On reconnection every row is rebound so its state reflects network availability;
        // disconnects are ignored.
        if (event.connected) {
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onNotifyLibraryOfChange(final NotifyLibraryOfChangeEvent event) {
        // Signals a change on the shared issues URI so cursors observing it requery.
        getActivity().getContentResolver().notifyChange(IssueContract.issuesUri, null);
    }
}
