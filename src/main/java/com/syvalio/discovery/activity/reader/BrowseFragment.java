/*
 * Shows a horizontal cover-flow carousel of pages, with a header that names the article containing
 * the current page, and keeps both in step with the reader's page controller through bus events.
 * The host activity must be a NIMReader. The fragment joins the activity bus once its views exist,
 * but it only gets the page controller, attaches the activity's cover-flow adapter and registers
 * with the controller when a MagazineModel event arrives. Scrolling posts a BrowsePageEvent for
 * the centred cover. SetPageEvent and BrowsePageEvent both lead to showPage, which scrolls the
 * carousel and refreshes the header text.
 */
package com.syvalio.discovery.activity.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.reader.action.BrowsePageEvent;
import com.syvalio.discovery.activity.reader.action.SetPageEvent;
import com.syvalio.discovery.content.model.Article;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.utils.DisplayUtil;
import com.syvalio.discovery.utils.StringUtil;
import com.syvalio.discovery.view.CoverFlowImageAdapter;
import com.syvalio.discovery.widget.SpaceItemDecoration;
import com.squareup.otto.Subscribe;

public class BrowseFragment extends Fragment {
    public static final String TAG = StringUtil.buildLogTag(BrowseFragment.class);

    private ViewGroup rootView;
    private MagazineModel magazine;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private View emptyView;

    private TextView titleView;
    private TextView subtitleView;
    private TextView authorView;

    private PageController pageController;

    // Keeps track of center item in the recycler view.
    // If this changes, we have scrolled.
    private int currentIndex = -1;

    /**
     * onScrolled runs on every scroll step, so the controller hears about a new centred cover
     * while the user is still dragging. onScrollStateChanged only snaps the cover into place once
     * scrolling stops.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView view, int nextState) {
            // After we've stopped scrolling, we need to adjust the position of the scrolls
            // to put things in the middle.
            if (nextState == RecyclerView.SCROLL_STATE_IDLE) {
                RecyclerView.ViewHolder centerViewHolder = findCenteredViewHolder();
                // A null here means no visible item has a bound holder, for example before any
                // adapter is attached, so there is nothing to snap.
                if (centerViewHolder == null) {
                    return;
                }

                int recyclerCenterX = recyclerView.getWidth() / 2;
                int visibleChildCenterX = (centerViewHolder.itemView.getLeft() + (centerViewHolder.itemView.getWidth() / 2));
                // For example, a recycler 1000 px wide has its centre at 500. A child with left
                // 420 and width 200 has its centre at 520, so the offset is 20 and the list
                // scrolls 20 px to bring that centre to 500.
                int offset = visibleChildCenterX - recyclerCenterX;

                recyclerView.smoothScrollBy(offset, 0);
            }
        }

        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            final RecyclerView.ViewHolder centerViewHolder = findCenteredViewHolder();
            if (centerViewHolder == null) {
                return;
            }

            // Holders exist only after onModelAvailable has attached the adapter, and that method
            // also sets pageController, so it is non-null by the time this code runs.
            CoverFlowImageAdapter.ViewHolderBase viewHolder = (CoverFlowImageAdapter.ViewHolderBase) centerViewHolder;
            currentIndex = viewHolder.position;
            // Repeated onScrolled calls for the same centred cover return here, so each page
            // change posts only one event.
            if (currentIndex == pageController.getPageNumber()) {
                return;
            }

            // The event carries the index in the controller's current orientation, plus the group
            // start page for that index.
            pageController.post(new BrowsePageEvent(PageIndex.of(currentIndex, pageController.getOrientation()), pageController.getGroupStartPage(currentIndex)));
        }

        // Scans the visible positions and keeps the holder whose horizontal centre is closest to
        // the recycler's centre. The strict less-than keeps the earlier item on a tie: in a 1000
        // px view, centres at 300 and 700 are both 200 away, so the one at 300 wins.
        private RecyclerView.ViewHolder findCenteredViewHolder() {
            RecyclerView.ViewHolder result = null;
            int minDelta = Integer.MAX_VALUE;

            for (int i=layoutManager.findFirstVisibleItemPosition(); i<=layoutManager.findLastVisibleItemPosition(); i++) {
                final RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);

                // Visible positions can lack a holder, for example while adapter changes are still
                // pending, so those positions are skipped.
                if (holder == null) {
                    continue;
                }
                View childView = holder.itemView;
                int childCenterX = childView.getLeft() + (childView.getWidth() / 2);
                int recyclerCenterX = recyclerView.getWidth() / 2;

                int currentDelta = recyclerCenterX - childCenterX;
                if (Math.abs(currentDelta) < minDelta) {
                    minDelta = Math.abs(currentDelta);
                    result = holder;
                }
            }

            return result;
        }
    };
    /**
     * Returning false leaves the fling to RecyclerView's default handling. This listener only
     * reports the release to analytics, and only once a magazine has been loaded.
     */
    private final RecyclerView.OnFlingListener flingListener = new RecyclerView.OnFlingListener() {
        @Override
        public boolean onFling(int velocityX, int velocityY) {
            if (magazine != null) {
                UserAnalytics.getInstance().trackIssueEvent(UserAction.ON_RELEASE_CAROUSEL, magazine.container.getContainerId(), 0L);
            }
            return false;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other methods cast the activity to NIMReader, so any other host is rejected here, at
        // attach time.
        if (!(context instanceof NIMReader)) {
            throw new ClassCastException();
        }
    }

    // ==========================================================
    // android life cycle methods
    // ==========================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup root view
        rootView = (ViewGroup)inflater.inflate(R.layout.browse_fragment, container, false);

        // Setup recycler view FTW
        recyclerView = (RecyclerView)rootView.findViewById(R.id.browse_recycler_view);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpaceItemDecoration(getResources()
                .getDimensionPixelOffset(R.dimen.icon_gutter_width), 0, false));

        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setOnFlingListener(flingListener);

        // Setup empty view FTW
        emptyView = rootView.findViewById(R.id.header_parent);
        // Setting a click listener makes the header clickable, so taps on it are consumed and
        // never reach views behind it.
        emptyView.setOnClickListener(new EmptyClickListener());

        // Setup header views
        titleView = (TextView)rootView.findViewById(R.id.title);
        subtitleView = (TextView)rootView.findViewById(R.id.subtitle);
        authorView = (TextView)rootView.findViewById(R.id.author);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The bus handlers write to the recycler and header views, so registration has to wait
        // until onCreateView has built them.
        super.onViewCreated(view, savedInstanceState);

        // Register for bus events
        ((NIMReader)getActivity()).registerBus(this);
    }

    @Override
    public void onDestroyView() {
        ((NIMReader)getActivity()).unregisterBus(this);

        // pageController is set only in onModelAvailable, so it is still null if no model arrived
        // before the view was destroyed.
        if (pageController != null) {
            pageController.unregister(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Activity activity = getActivity();

        if (activity != null) {
            // Rebuilds the activity's options menu to match the fragment's new visibility.
            activity.invalidateOptionsMenu();
        }

        // The chrome is locked only when the fragment is becoming visible and its parent is a
        // NIMReaderContentFragment.
        if (!hidden && getParentFragment() instanceof NIMReaderContentFragment) {
            ((NIMReaderContentFragment)getParentFragment()).lockChrome();
        }
    }

    private static class EmptyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // DO NOTHING, intercepts clicks, resulting in nothing.
        }
    }

    /**
     * A missing index maps to 0, so such an article counts as starting on the first page.
     */
    private static int toSafeIndex(PageIndex pageIndex) {
        if (pageIndex == null) {
            Log.w(TAG, "Null PageIndex!  Returning 0");
            return 0;
        }
        return pageIndex.getIndex();
    }

    // ==========================================================
    // event handlers
    // ==========================================================

    @Subscribe
    public void onSetPage(SetPageEvent spe) {
        showPage(spe.pageIndex);
    }

    @Subscribe
    public void onBrowsePage(BrowsePageEvent bpe) {
        showPage(bpe.pageIndex);
        // After updating the view, the page index is also passed back to the controller.
        pageController.setPage(bpe.pageIndex.getIndex());  // notify controller (again)
    }

    private void showPage(PageIndex pageIndex) {
        final int pageNumber = pageIndex.getIndex();

        // Scroll to pageNumber, centering the cover
        if (recyclerView != null && pageNumber != currentIndex) {
            // For example, a display 1080 px wide with a 400 px cover gives 540 - 200 = 340 px,
            // which puts the cover in the middle of the screen. The adapter position scrolled to
            // is one past the page number.
            int offset = (DisplayUtil.getDisplayWidth(getActivity()) / 2) - (CoverFlowImageAdapter.getCoverWidth(getActivity()) / 2);
            layoutManager.scrollToPositionWithOffset(pageNumber + 1, offset);
        }

        // This is recorded even when no scroll happened, so a later event for the same page skips
        // the scroll.
        currentIndex = pageNumber;


        // Get article based on pageNumber
        try {
            Article article = null;

            // The loop keeps the last article whose start page is not after pageNumber and stops
            // at the first article that starts later. With starts at 0, 4 and 9 and page 6, it
            // picks the article at 4 and stops at 9. If the orientation is neither landscape nor
            // portrait, every article is skipped and article stays null.
            for (Article eachArticle : magazine.getArticles()) {
                if (pageController.getOrientation() == PageStack.Orientation.LANDSCAPE) {
                    int pageStart = toSafeIndex(eachArticle.getIndex(PageStack.Orientation.LANDSCAPE));

                    if (pageStart > pageNumber) {
                        break;
                    }
                } else if (pageController.getOrientation() == PageStack.Orientation.PORTRAIT) {
                    int pageStart = toSafeIndex(eachArticle.getIndex(PageStack.Orientation.PORTRAIT));

                    if (pageStart > pageNumber) {
                        break;
                    }
                } else {
                    continue;
                }

                article = eachArticle;
            }

            // A null magazine or article throws here, and the catch below then hides the header.
            titleView.setText(article.title);

            // A null or empty subtitle removes the row from the layout instead of leaving a blank
            // line.
            subtitleView.setVisibility(TextUtils.isEmpty(article.subtitle) ? View.GONE : View.VISIBLE);
            subtitleView.setText(article.subtitle);

            authorView.setText(article.author);

            emptyView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onModelAvailable(MagazineModel magazineModel) {
        NIMReader pageActivity = ((NIMReader) getActivity());
        pageController = pageActivity.pageController;
        // In browse mode, the cast assumes the parent fragment is a NIMReaderContentFragment.
        if (pageController.getMode() == PageController.Mode.BROWSE) {
            ((NIMReaderContentFragment)getParentFragment()).lockChrome();
        }

        // Set top margin based on ActionBar
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        int actionBarHeight = pageActivity.getActionBarSize();
        int margin = getResources().getDimensionPixelOffset(R.dimen.icon_neighbor_gutter_height);
        // For example, a 56 px action bar plus an 8 px gutter gives a top margin of 64 px, which
        // keeps the carousel below the bar.
        params.topMargin = actionBarHeight + margin;

        // Attach the cover flow adapter
        recyclerView.setAdapter(((NIMReader) getActivity()).coverFlowAdapter);

        // Register with the page controller
        try {
            // A failed registration is only logged, so the magazine below is still picked up.
            pageController.register(this);
        } catch (Exception e) {
            Log.w(TAG, "Failed to register pageController: " + e.getMessage(), e);
        }

        // The magazine comes from the controller, not from the event argument.
        magazine = pageController.getMagazine();
    }

}
