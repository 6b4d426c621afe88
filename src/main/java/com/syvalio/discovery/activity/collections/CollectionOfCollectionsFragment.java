/*
 * Hosts a grid of collections for one collection id, paired with
 * CollectionsOfCollectionsPresenter, which loads from the database and calls back through the view
 * interface. The presenter is attached in onCreate and detached in onDestroyView, and the load
 * starts once the views are bound in onCreateView. While resumed, the fragment listens on the
 * event bus for sort changes and asks the presenter to sync the collections again. The swipe
 * layout serves only as a progress indicator, because pull-to-refresh is turned off.
 */
package com.syvalio.discovery.activity.collections;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.RxBaseFragment;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.SortChangeEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.view.animation.CollectionItemAnimator;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.widget.FixedGridLayoutManager;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class CollectionOfCollectionsFragment extends RxBaseFragment implements CollectionOfCollectionsMvpView {

    /**
     * Both arguments go into the bundle so they survive fragment recreation; onCreate reads them
     * back.
     */
    public static CollectionOfCollectionsFragment newInstance(String collectionId, OpenFrom openFrom) {
        final CollectionOfCollectionsFragment f = new CollectionOfCollectionsFragment();
        final Bundle args = new Bundle();
        args.putString("collectionId", collectionId);
        args.putParcelable("openFrom", openFrom);
        f.setArguments(args);

        return f;
    }

    @BindView(R.id.refresh) SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.collections) RecyclerView recyclerView;
    @BindView(R.id.empty) TextView emptyView;

    private CollectionOfCollectionsAdapter adapter;
    CollectionsOfCollectionsPresenter presenter = new CollectionsOfCollectionsPresenter();
    OpenFrom openFrom;
    String collectionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each argument is read only when present, and the field stays null otherwise.
        if ( getArguments().containsKey("openFrom") ) {
            this.openFrom = (OpenFrom) getArguments().getParcelable("openFrom");
        }
        if ( getArguments().containsKey("collectionId") ) {
            this.collectionId = getArguments().getString("collectionId");
        }
        // Attaching here, before onCreateView, means the presenter has a view when loadCollection
        // runs.
        presenter.attach(this);
    }

    private int getColumnCount() {
        // The value comes from resources, so the grid can have a different column count per
        // configuration.
        return getResources().getInteger(R.integer.collections_column_count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View rootView = inflater.inflate(R.layout.fragment_collections, container, false);
        ButterKnife.bind(this, rootView);

        final FixedGridLayoutManager gridLayoutManager = new FixedGridLayoutManager(getActivity(), getColumnCount());
        this.recyclerView.setItemAnimator(new CollectionItemAnimator(false, gridLayoutManager));

        // The pool limit scales with the column count: for example, 3 cards per column in 2
        // columns keeps up to 6 spare cards.
        final int recycledViewCacheSize = getResources().getInteger(R.integer.collections_recycled_views_per_column) * getColumnCount();

        this.recyclerView.setLayoutManager(gridLayoutManager);
        // View type 0 is the only type the adapter produces, because it does not override
        // getItemViewType.
        this.recyclerView.getRecycledViewPool().setMaxRecycledViews(0, recycledViewCacheSize);

        // Pull gestures are disabled; the spinner is driven only by showRefreshing and onResume.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.progress_spinner);

        // This runs after ButterKnife.bind, so callbacks that reach showCollections find
        // recyclerView already set.
        presenter.loadCollection(collectionId);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregistration in onPause, so sort events are handled only
        // while the fragment is resumed.
        Events.register(this);

        this.presenter.syncCollections(getActivity());

        // The spinner's initial state comes from the boolean that LibraryService returns for the
        // home-screen channel.
        swipeRefreshLayout.setRefreshing(
                LibraryService.syncCollectionsByChannel(CollectionChannel.HOMESCREEN)
        );
    }

    @Override
    public void onPause() {
        Events.unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        presenter.detach();
        super.onDestroyView();
    }

    /**
     * This bus handler is active only between onResume and onPause.
     */
    @Subscribe
    public void onSortChange(SortChangeEvent event) {
        // Does this event concern me?
        if (event.filterType != IssueFilterType.COLLECTION_LIST) return;

        this.presenter.syncCollections(getActivity());
    }

    @Override
    public final void showCollections(List<CollectionItem> collections) {
        // The adapter is created on the first result. Until then recyclerView has no adapter, and
        // notifyLibraryChanged does nothing.
        if (this.adapter == null) {
            adapter = new CollectionOfCollectionsAdapter((BaseActivity) getActivity(), this.openFrom);
            this.recyclerView.setAdapter(adapter);
        }

        // Copying the list means later changes to the caller's list do not reach the adapter until
        // the next call.
        adapter.items = new ArrayList<>(collections);
        adapter.notifyDataSetChanged();

        // The empty view shows only when the collection holds no items.
        if (collections.isEmpty()) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void showTitle(String title) {
        // The callback can arrive after the fragment has left its activity; in that case the title
        // is dropped.
        if (getActivity() == null) return;

        getActivity().setTitle(title);
    }

    @Override
    public final void showRefreshing(boolean refreshing) {
        this.swipeRefreshLayout.setRefreshing(refreshing);
    }

    @Override
    public final void notifyLibraryChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
