/*
 * Shows issues in a grid RecyclerView fed by the cursor from loader 0, with subclasses supplying
 * the adapter, click listener and open source. onCreateView builds the adapter, restores saved
 * selections, picks a column count from device type and orientation, adds grid padding, hooks the
 * app bar listener after layout and starts the loader. onLoadFinished hands the cursor to the
 * adapter and then applies any pending scroll position. That position is captured in onStop and
 * onSaveInstanceState and restored in onCreate. Between onStart and onStop the fragment is on the
 * event bus, and a sort change restarts the loader.
 */
package com.syvalio.discovery.activity.library;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.OpeningManager;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.open.IssueOpeningDefinition;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.SortChangeEvent;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.utils.DisplayUtil;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.OnIssueClickListener;
import com.syvalio.discovery.widget.FixedGridLayoutManager;
import com.squareup.otto.Subscribe;

import java.util.HashSet;

import timber.log.Timber;

/**
 * Base for fragments that show issues in a grid fed by a loader.
 */
public abstract class LibraryBaseFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener,
                                                                      LoaderManager.LoaderCallbacks {
    protected RecyclerView recyclerView;
    protected LibraryAdapterBase adapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Round-trips through the "OpeningIssueId" bundle key and defaults to "0" when nothing was
     * saved.
     */
    private String openingIssueId = "0";
    /**
     * Filled from saved state or onStop and used once by onLoadFinished.
     */
    protected int scrollPosition = -1; // -1 means there is no position to restore.

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (adapter == null) {
            Timber.d("No adapter available data to live in.  Logged out?");
            return;
        }

        Timber.d("Loaded data with %d items.", cursor == null ? 0 : cursor.getCount());
        adapter.loadIssues(cursor);

        // The scroll is applied only after the adapter has rows, so the position points at loaded
        // items. Resetting to -1 means a later reload, such as after a sort change, does not jump
        // back.
        if (scrollPosition >= 0 && recyclerView != null) {
            recyclerView.getLayoutManager().scrollToPosition(scrollPosition);
            scrollPosition = -1;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState; the defaults mean nothing to
            // restore.
            openingIssueId = savedInstanceState.getString("OpeningIssueId", "0");
            scrollPosition = savedInstanceState.getInt("currentItemPosition", -1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        recyclerView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_issue_library, container, false);

        recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary);

        // A new adapter is created each time the view is created, replacing any earlier one.
        adapter = this.createAdapter();
        recyclerView.setAdapter(adapter);
        adapter.issueClickListener = getClickListener();

        if (savedInstanceState != null) {
            // Selections saved as titles are dropped when this adapter is not title based.
            if (savedInstanceState.getBoolean("checkedIdsAreTitles") && !adapter.isTitleBased()) {
                adapter.selectedIds.clear();
            } else {
                // The saved set replaces the adapter's selection set directly.
                HashSet checkedIds = (HashSet) savedInstanceState.getSerializable("checkedIds");
                if (checkedIds != null) {
                    adapter.selectedIds = checkedIds;
                }
            }
        }

        // For example, a phone in portrait gets 2 columns and a non-phone in landscape gets 5.
        int columnCount = getColumnCount(getResources().getConfiguration().orientation);
        GridLayoutManager layoutManager = new FixedGridLayoutManager(getActivity(), columnCount);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public final int getSpanSize(int position) {
                // Special view types span the full row, and every other item takes one column.
                return adapter.isSpecialViewType(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            // Disable change animations so view holders are not crossfaded.
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        int paddingPixels = getResources().getDimensionPixelOffset(R.dimen.library_grid_padding);
        recyclerView.addItemDecoration(new PaddingItemDecoration(columnCount, paddingPixels));
        // Deferred with post so the activity's app bar can be looked up after this view is laid
        // out; the listener toggles swipe refresh.
        root.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
                    if (appBarLayout != null) {
                        appBarLayout.addOnOffsetChangedListener(LibraryBaseFragment.this);
                    }
                }
            }
        });

        // Also called from onStart; initLoader reuses an existing loader with id 0 instead of
        // creating a second one.
        getLoaderManager().initLoader(0, null, this);

        return root;
    }

    /**
     * Any orientation other than portrait, including undefined, gets the wider count.
     */
    private static int getColumnCount(int orientation) {
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        if (NimEnv.isPhone()) {
            return portrait ? 2 : 3;
        }
        else {
            return portrait ? 3 : 5;
        }
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        if (adapter == null) {
            Timber.d("No adapter to reset.");
            return;
        }

        // Drops the adapter's cursor so it no longer refers to data the loader is releasing.
        adapter.loadIssues((Cursor) null);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (swipeRefreshLayout != null) {
            // Pull-to-refresh works only while the app bar is fully expanded (offset 0), so a
            // downward drag first expands the bar.
            swipeRefreshLayout.setEnabled(verticalOffset == 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Events.register(this);
        LoaderManager manager = getLoaderManager();
        Loader loader = manager.getLoader(0);
        // A reset loader is replaced through restartLoader; otherwise initLoader reuses or creates
        // loader 0.
        if (loader != null && loader.isReset()) {
            manager.restartLoader(0, null, this);
        }
        else {
            manager.initLoader(0, null, this);
        }

        if (adapter == null) {
            Timber.d("No adapter, can't start it up.");
            return;
        }

        // Reopens the selection action mode when selections survived a stop or recreation.
        if (!adapter.selectedIds.isEmpty()) {
            adapter.updateActionMode();
        }
    }

    @Override
    public void onStop() {
        Events.unregister(this);
        // The layout manager is a GridLayoutManager and so a LinearLayoutManager. The position is
        // kept here because onSaveInstanceState may run after the view is gone.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The adapter object is kept, but its bus registration and disposables are released with
        // the view.
        recyclerView = null;
        if (adapter != null) {
            Events.unregister(adapter);
            if (adapter.disposables != null) {
                adapter.disposables.dispose();
                // Nulling the disposables keeps a later onDestroyView from disposing them again.
                adapter.disposables = null;
            }
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.removeAllViews();
        }
        swipeRefreshLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (adapter != null) {
            // Hiding the fragment ends any active selection action mode.
            if (hidden && adapter.actionMode != null) {
                adapter.actionMode.finish();
            }
        }
    }

    /**
     * Stores open reference to any issue which we clicked on that hasn't opened yet and the position of the recycler view
     *
     * @param outState Outgoing bundle to store data.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("OpeningIssueId", openingIssueId);

        // The view may already be destroyed; fall back to the position kept in onStop.
        int mCurrentItemPosition = scrollPosition;
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // While the view exists, the live position replaces the one stored in onStop.
            mCurrentItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        }
        outState.putInt("currentItemPosition", mCurrentItemPosition);

        if (adapter != null) {
            HashSet checkedIds = adapter.selectedIds;
            // An empty selection is not written, and onCreateView then keeps the adapter's own
            // set.
            if (checkedIds != null && !checkedIds.isEmpty()) {
                outState.putSerializable("checkedIds", checkedIds);
                // The title flag lets onCreateView discard the set when the next adapter is not
                // title based.
                outState.putSerializable("checkedIdsAreTitles", adapter.isTitleBased());
            }
        }
    }

    /**
     * Computes the thumbnail width from the wider column of the portrait and landscape grids.
     */
    public static int getThumbnailWidth() {
        // The width comes from both orientations, and the wider column wins.
        int gridPadding = NimApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.library_grid_padding);
        // Both orientations are used regardless of the current one.
        int portraitColumns = getColumnCount(Configuration.ORIENTATION_PORTRAIT);
        int landscapeColumns = getColumnCount(Configuration.ORIENTATION_LANDSCAPE);

        // Columns plus one paddings cover the gaps between columns and both edges. For example,
        // width 1080, padding 16 and 2 columns give (1080 - 48) / 2 = 516.
        int portraitWidth = (DisplayUtil.getSizeForRotation(Configuration.ORIENTATION_PORTRAIT).width - ((portraitColumns + 1) * gridPadding)) / portraitColumns;
        int landscapeWidth = (DisplayUtil.getSizeForRotation(Configuration.ORIENTATION_LANDSCAPE).width - ((landscapeColumns + 1) * gridPadding)) / landscapeColumns;
        // With landscape at 1920 and 3 columns, (1920 - 64) / 3 = 618 beats 516, so 618 is passed
        // on.
        return LibraryAdapterBase.getColumnSpan(Math.max(portraitWidth, landscapeWidth));
    }

    /**
     * Open the issue specified by the thumbnail clicked by the user.
     */
    protected final void openIssue(Issue issue) {
        Intent intent = getActivity().getIntent();
        // This changes the hosting activity's own intent object, and that intent is then used for
        // the opening definition.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        IssueOpeningDefinition definition = IssueOpeningDefinition.forIssueWithIntent(issue, getOpenFrom(), intent);
        OpeningManager.open(getActivity(), definition);
    }

    public final void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Phones in landscape use a different lookup on the layout manager than other configurations.
     */
    public final int getFirstVisiblePosition() {
        // Requires a live view, because recyclerView is dereferenced here.
        if (NimEnv.isPhone() && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Subscribe
    public void onSortChange(SortChangeEvent event) {
        // Delivered only between onStart and onStop; restarting discards the current query so the
        // new sort takes effect.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Determines the column and row/item positions and adds the provided pixel padding in a grid pattern.
     */
    public class PaddingItemDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount;
        private final int paddingPx;

        PaddingItemDecoration(int spanCount, int paddingPx) {
            this.spanCount = spanCount;
            this.paddingPx = paddingPx;
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            if (adapter == null || adapter.isSpecialViewType(position)) {
                return;
            }

            // The column comes from the index returned by toIssuePosition, not from the raw
            // adapter position.
            int issuePosition = adapter.toIssuePosition(position);

            // Offsets split the padding so every gap equals paddingPx. With padding 16 and 3
            // columns, the left/right offsets are 16/5, 11/10 and 6/16, so each inner gap is 5+11
            // or 10+6 = 16.
            int column = issuePosition % spanCount;
            outRect.left = paddingPx - paddingPx * column / spanCount;
            outRect.right = (column + 1) * paddingPx / spanCount;
            // Only the first row gets top padding; every item gets bottom padding, so rows are one
            // padding apart.
            if (issuePosition < spanCount) {
                outRect.top = paddingPx;
            }
            outRect.bottom = paddingPx;
        }
    }

    /**
     * Create an adapter that will populate items in the RecyclerView.  It is unregistered from the Events bus in
     * onDestroyView.
     *
     * @return An adapter for handling the presentation of information in the RecyclerView.
     */
    protected abstract LibraryAdapterBase createAdapter();

    protected abstract OnIssueClickListener getClickListener();

    /**
     * Passed into the opening definition in openIssue.
     */
    protected abstract OpenFrom getOpenFrom();
}
