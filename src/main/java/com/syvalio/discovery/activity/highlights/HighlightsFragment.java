/*
 * Displays the home-screen collection channel as a list driven by HighlightsPresenter, which calls
 * back into showCollections, showError and hideRefreshing. The presenter is injected and attached
 * in onCreate, and on each resume it subscribes and loads the stored collections; it drops those
 * subscriptions on pause. Swipe-to-refresh asks LibraryService to fetch the channel again when the
 * network is up. The adapter is created on the first result or error and reused afterwards, and
 * firstLoad tells it whether it is being filled for the first time.
 */
package com.syvalio.discovery.activity.highlights;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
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
import com.syvalio.discovery.activity.collections.CollectionChannelAdapter;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.NetworkStateMonitor;
import com.syvalio.discovery.view.animation.HighlightsItemAnimator;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public class HighlightsFragment extends RxBaseFragment implements HighlightsMvpView {

    @Inject
    HighlightsPresenter presenter;

    @BindView(R.id.swipe_refresh_layout)
    protected SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.main_recycler)
    protected RecyclerView mainRecyclerView;

    @BindView(R.id.error_message)
    protected TextView errorMessage;

    @BindView(R.id.fragment_loading_view)
    protected ContentLoadingProgressBar loadingProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((BaseActivity) getActivity()).getActivityComponent().inject(this);
        // Must follow inject, because presenter stays null until the activity component fills it.
        presenter.attach(this);
        // Registered here in onCreate and unregistered in onDestroyView.
        Events.register(this);
        // Show the overflow menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.highlights_activity, container, false);
        ButterKnife.bind(this, mainView);

        mainRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mainRecyclerView.setItemAnimator(new HighlightsItemAnimator());
        // Setup refresh listener which triggers new data loading
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Hides the loading bar because the swipe spinner now shows progress. Offline, the spinner
        // stops at once since no request is sent; online, it runs until showCollections, showError
        // or the presenter's API-error handler calls hideRefreshing.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            loadingProgressBar.hide();
            UserAnalytics.getInstance().sendEvent(UserAction.LIBRARY_SYNC, "");
            if (NetworkStateMonitor.isNetworkConnected()) {
                LibraryService.enqueueCollectionsByChannel(
                        getActivity(), presenter.channel, true);
            } else {
                hideRefreshing();
            }
        });
        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before loadCollections, because a load only tracks its disposable when the
        // presenter's disposables set exists.
        presenter.createSubscriptions();
        // false makes the adapter replace its collections through setCollections instead of
        // updating them.
        presenter.loadCollections(false);
        // Shows the loading bar only while an entitlement sync is reported and the list is still
        // empty; bringToFront draws it above the list.
        if (LibraryService.syncEntitlements() &&
                (adapter == null || adapter.getItemCount() == 0)) {
            loadingProgressBar.bringToFront();
            loadingProgressBar.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        presenter.disposeSubscriptions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Events.unregister(this);
        presenter.detach();
        swipeRefreshLayout = null;
    }

    /**
     * Stays true until the first showCollections call and is passed to the adapter with every
     * fill.
     */
    private boolean firstLoad = true;
    private CollectionChannelAdapter adapter = null;

    public final void showCollections(List<Collection> collections, boolean updating) {
        // A null view field means the views are not bound, so nothing is shown.
        if (errorMessage == null) {
            // the fragment has been destroyed, bail on this
            return;
        }
        errorMessage.setVisibility(View.GONE);
        // Both this method and showError create the adapter if the list has none yet, so the field
        // is set before it is used below.
        if (mainRecyclerView.getAdapter() == null) {
            // initial load
            adapter = new CollectionChannelAdapter(((BaseActivity) getActivity()), OpenFrom.fromHomeScreen());
            mainRecyclerView.setAdapter(adapter);
        }

        // When updating is true the adapter merges the new collections with updateCollections;
        // otherwise it replaces them with setCollections.
        if (updating) {
            adapter.updateCollections(collections, firstLoad);
        } else {
            adapter.setCollections(collections, firstLoad);
        }

        firstLoad = false;
        loadingProgressBar.hide();
        hideRefreshing();
    }

    public final void showError() {
        Timber.d(new Throwable("Highlights Collection Error"));

        if (mainRecyclerView.getAdapter() == null) {
            // initial load
            adapter = new CollectionChannelAdapter(((BaseActivity) getActivity()), OpenFrom.fromHomeScreen());
            mainRecyclerView.setAdapter(adapter);
        }

        // Empties the list, so old collections do not remain visible behind the error message.
        adapter.collections = new ArrayList<>();
        adapter.notifyDataSetChanged();

        errorMessage.setVisibility(View.VISIBLE);
        loadingProgressBar.hide();
        hideRefreshing();
    }

    /**
     * Checks for null because onDestroyView clears swipeRefreshLayout and the presenter can still
     * call this method.
     */
    public final void hideRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Does nothing when the list view is not bound.
     */
    public final void scrollToTop() {
        if (mainRecyclerView != null) {
            mainRecyclerView.smoothScrollToPosition(0);
        }
    }
}
