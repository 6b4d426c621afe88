/*
 * Shows the user's collections in a grid, read from the local database, and enqueues collection
 * work with LibraryService. onCreateView binds the views, sets up the grid and pull-to-refresh,
 * and enqueues a request with false. onResume registers for Otto events and loads with the stored
 * sort for the collection list; onPause unregisters. Sort changes and sync start or stop events
 * arrive over the bus while resumed. Each load runs on a background pool, returns to the main
 * thread, creates the adapter if needed and notifies it.
 */
package com.syvalio.discovery.activity.collections;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.RxBaseFragment;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.dialog.SortOptionsDialog;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.MyCollectionsSyncEvent;
import com.syvalio.discovery.event.SortChangeEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.view.animation.CollectionItemAnimator;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.widget.FixedGridLayoutManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MyCollectionsFragment extends RxBaseFragment {

    @BindView(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.my_collection_list) public RecyclerView recyclerView;
    @BindView(R.id.empty_collection_view) TextView emptyView;
    /**
     * Created on the first delivered result, not in onCreateView, and reused by later loads.
     */
    private MyCollectionAdapter adapter = null;

    public MyCollectionsFragment() {
        // Without this the fragment's onCreateOptionsMenu is not called and the sort entry never
        // appears.
        setHasOptionsMenu(true);
    }

    public static MyCollectionsFragment newInstance() {
        return new MyCollectionsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_collections, container, false);
        ButterKnife.bind(this, view);

        FixedGridLayoutManager fixedGridLayoutManager = new FixedGridLayoutManager(
                getActivity(), getColumnCount());
        // Reads the recycled-views-per-column integer. The pool for view type 0, the adapter's
        // only type, keeps columns times that many views; for example, 3 columns with 4 per column
        // keeps 12.
        final int animationDuration = getResources().getInteger(
                R.integer.collections_recycled_views_per_column);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, getColumnCount() * animationDuration);
        recyclerView.setLayoutManager(fixedGridLayoutManager);
        recyclerView.setItemAnimator(new CollectionItemAnimator(false,
                fixedGridLayoutManager));

        // Enqueued with false on every view creation; pull-to-refresh passes true instead.
        LibraryService.enqueueMyCollections(getActivity(), false);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The analytics event is sent on every pull, even when offline.
                UserAnalytics.getInstance().sendEvent(UserAction.LIBRARY_SYNC, "");
                if (NetworkStateMonitor.isNetworkConnected()) {
                    LibraryService.enqueueMyCollections(getActivity(), true);
                } else {
                    // Offline, nothing was enqueued to end the refresh, so the spinner is stopped
                    // here at once.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.progress_spinner);

        return view;
    }

    private int getColumnCount() {
        return getResources().getInteger(R.integer.collections_column_count);
    }

    
    @Override
    public void onResume() {
        super.onResume();
        // Registration and unregistration are paired with resume and pause, so handlers below run
        // only while the fragment is resumed.
        Events.register(this);
        loadCollections(IssueSortType.getSortFor(IssueFilterType.COLLECTION_LIST));
    }
    
    @Override
    public void onPause() {
        Events.unregister(this);
        super.onPause();
    }
    
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.my_collections_menu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            case R.id.sort:
                SortOptionsDialog.show(getActivity(), IssueFilterType.COLLECTION_LIST);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @com.squareup.otto.Subscribe
    public void onSortChange(final SortChangeEvent event) {
        // Sort changes for other filter types are ignored.
        if (event.filterType == IssueFilterType.COLLECTION_LIST) {
            loadCollections(event.sortType);
        }
    }

    @com.squareup.otto.Subscribe
    public void onSyncEvent(final SyncEvent event) {
        // The spinner shows only while the type is START; any other type of a collections sync
        // event hides it.
        if (event instanceof MyCollectionsSyncEvent && swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(event.type == SyncEvent.SyncType.START);
    }

    /**
     * Loads the collections from the database in the given sort order.
     */
    private void loadCollections(final IssueSortType sortType) {
        // Clears the subscriptions held by the base class before adding a new one, so an earlier,
        // slower load is meant not to overwrite this sort's result.
        disposeAll();
        initDisposables();
        Disposable disposable = CollectionDao.getInstance()
                .getCollections(sortType == IssueSortType.SORT_BY_TITLE)
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<Collection>>() {
                    @Override
                    public void onNext(final List<Collection> collections) {
                        // As this operation is async, we must check that the fragment is still active,
                        // otherwise ignore the result (when resuming activity we will reload collections anyway)
                        if (isResumed()) {
                            if (adapter == null) {
                                adapter = new MyCollectionAdapter((BaseActivity) getActivity());
                                recyclerView.setAdapter(adapter);
                            }
                            final int previousCount = adapter.getItemCount();
                            // A copy, so later changes to the emitted list don't alter the
                            // adapter's rows.
                            adapter.collections = new ArrayList<>(collections);
                            // A grown list has its existing rows changed and its new rows inserted. An
                            // equal or smaller one is redrawn in full.
                            if (previousCount < collections.size()) {
                                // For example, going from 3 to 5 collections marks rows 0 to 2 as
                                // changed and inserts 2 rows at position 3.
                                adapter.notifyItemRangeChanged(0, previousCount);
                                adapter.notifyItemRangeInserted(previousCount, collections.size() - previousCount);
                            } else
                                adapter.notifyDataSetChanged();
                            // The empty-state text appears only when the load returns zero
                            // collections.
                            if (collections.isEmpty())
                                emptyView.setVisibility(View.VISIBLE);
                            else
                                emptyView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, and the list keeps what it showed before.
                        Timber.d(e, "Error while retrieving collections in DB");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // Kept in the base class's set, so the next loadCollections call can dispose it.
        disposables.add(disposable);
    }
}
