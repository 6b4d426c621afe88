/*
 * Runs the article search screen, with the query typed into a SearchView in the toolbar.
 * Submitting a query resets the shared ArticleSearchViewModel state and starts a search. The
 * search-response observer then stores the paging fields (resultStart, pageIndex holding the total
 * hit count, and resultPageSize) and rebuilds the title facets. The articles observer refills the
 * adapter, and the scroll listener asks for the next page near the end of the list. The refine
 * dialog calls applySortAndFilter to search again with a new sort or title filter. viewModel and
 * adapter are only set in onActivityCreated, so every listener reads them lazily at event time.
 */
package com.syvalio.discovery.activity.search;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.RxBaseFragment;
import com.syvalio.discovery.api.response.SearchResponse;
import com.syvalio.discovery.dialog.RefineSearchDialog;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.metrics.SearchType;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.model.SearchTitle;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.view.library.drawer.ArticleRecyclerViewOnChildAttachStateListener;
import com.syvalio.discovery.widget.FixedGridLayoutManager;
import com.syvalio.discovery.widget.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class ArticleSearchFragment extends RxBaseFragment
        implements SearchView.OnQueryTextListener {

    ArticleSearchViewModel viewModel;
    ArticleSearchAdapter adapter;
    Menu menu;
    /**
     * Widest the SearchView may grow. Integer.MAX_VALUE means no limit until updateSearchViewWidth
     * derives a value from the toolbar.
     */
    int maxWidth = Integer.MAX_VALUE;
    @BindView(R.id.empty)
    View empty;
    @BindView(R.id.story_results)
    RecyclerView storyResults;
    @BindView(R.id.search_tip_refine)
    TextView searchTipRefine;
    private SearchView searchView;
    /**
     * Latest SearchView text, kept so onPrepareOptionsMenu can put it back and onSaveInstanceState
     * can persist it.
     */
    private String queryText;
    private final String queryTextKey = "searchViewText";
    private final String searchViewFocusedKey = "searchViewFocused";
    /**
     * Tracks SearchView focus. It decides whether the sort item is visible, and it survives
     * recreation through the saved state.
     */
    private boolean searchViewFocused = false;
    @Override
    public void onResume() {
        super.onResume();
        Events.register(this);
        adapter.notifyDataSetChanged();// 每次恢复fragment都通知数据更新
    }

    @Override
    public void onPause() {
        Events.unregister(this);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        ButterKnife.bind(this, v);
        // 6dp converted to pixels for the current screen density, used as the spacing between grid
        // items.
        int spaceSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());

        storyResults.addOnChildAttachStateChangeListener(new ArticleRecyclerViewOnChildAttachStateListener());
        storyResults.addItemDecoration(new SpaceItemDecoration(0, spaceSize, true));
        storyResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast depends on onActivityCreated installing a FixedGridLayoutManager.
                FixedGridLayoutManager layoutManager = (FixedGridLayoutManager) recyclerView.getLayoutManager();
                final int totalItemCount = layoutManager.getItemCount();
                final int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int visibleThreshold = 5;
                // Result lists shorter than 30 items never trigger paging.
                if (totalItemCount < 30) {
                    return;
                }
                // Fires once the last visible position is within 5 of the end. For example, with
                // 40 items it fires at position 35 or later.
                if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // load the next page while more results are available
                    ArticleSearchViewModel model = viewModel;
                    // pageIndex holds the total hit count. For example, with 120 found, start 0
                    // and 30 docs, 120 > 30, so the next request starts at offset 30; no request
                    // goes out while one is pending.
                    if (!model.loadingFlag && model.pageIndex > model.resultStart + model.resultPageSize) {
                        Map<String, String> params = ArticleSearchViewModel.buildQueryParams(model.lastQuery,
                                model.resultStart + model.resultPageSize, model.sortOrder, model.searchTitlesParam);
                        model.storiesRepository.search(model.searchResponseLiveData, params, model.lastQuery, null,
                                model.sortOrder, model.titleFilter);
                        // Set after the request so further scroll events send no duplicates. The
                        // articles observer clears it.
                        model.loadingFlag = true;
                    }
                }
            }
        });

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
        // The second of the two spaces becomes the icon, because the ImageSpan below covers only
        // the last character.
        ssBuilder.append(getString(R.string.search_refine_header)).append("  ");
        ssBuilder.setSpan(new ImageSpan(getActivity(), R.drawable.ic_action_search),
                ssBuilder.length() - 1, ssBuilder.length(), 0);
        ssBuilder.append(" ").append(getString(R.string.search_refine_tail));
        searchTipRefine.setText(ssBuilder);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ArticleSearchViewModelFactory viewModelFactory = new ArticleSearchViewModelFactory();
        // Scoped to this fragment, so the same view model and its state return after a
        // configuration change.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(ArticleSearchViewModel.class);

        setHasOptionsMenu(true);
        // A first creation starts with the SearchView focused; a recreation restores the query
        // text and focus saved by onSaveInstanceState.
        if (savedInstanceState == null) {
            getActivity().invalidateOptionsMenu();
            ActivityCompat.invalidateOptionsMenu(getActivity());
            searchViewFocused = true;

        } else {
            queryText = savedInstanceState.getString(queryTextKey);
            searchViewFocused = savedInstanceState.getBoolean(searchViewFocusedKey);
            updateEmptyView();
        }

        viewModel.issuesLiveData.observe(this, new Observer<List<Issue>>() {
            @Override
            public void onChanged(List<Issue> issues) {
                MagazinesSearchAdapter magazinesAdapter = adapter.magazinesAdapter;
                // Copies the list so the magazines adapter does not share the LiveData's instance.
                magazinesAdapter.issues = new ArrayList<>(issues);
                magazinesAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
            }
        });

        viewModel.issuesByKeyLiveData.observe(this, new Observer<Map<String, Issue>>() {
            @Override
            public void onChanged(Map<String, Issue> issueMap) {
                adapter.issuesByKey.clear();
                adapter.issuesByKey.putAll(issueMap);
                adapter.notifyDataSetChanged();
            }
        });

        viewModel.articlesLiveData.observe(this, new Observer<List<StandaloneArticle>>() {
            @Override
            public void onChanged(List<StandaloneArticle> articles) {
                // storyLimit receives the total hit count from the last response.
                int limit = viewModel.pageIndex;
                // Clearing the flag lets the scroll listener request the next page.
                viewModel.loadingFlag = false;
                adapter.stories.clear();
                adapter.stories.addAll(articles);
                adapter.storyLimit = limit;
                adapter.notifyDataSetChanged();
                updateEmptyView();
                ActivityCompat.invalidateOptionsMenu(getActivity());
                adapter.setQueryEmpty(false);
            }
        });

        viewModel.searchResponseLiveData.observe(this, new Observer<Response<SearchResponse>>() {
            @Override
            public void onChanged(Response<SearchResponse> responseResponse) {
                ArticleSearchViewModel model = viewModel;
                if (responseResponse != null && responseResponse.body() != null) {
                    SearchResponse.Response body = responseResponse.body().response;
                    // start is the offset of this page, numFound the total hits and docs.length
                    // the page size; together they drive the paging check in the scroll listener.
                    model.resultStart = body.start;
                    model.pageIndex = body.numFound;
                    model.resultPageSize = body.docs.length;
                    // A new query discards the facet titles collected for the previous one.
                    if (!model.lastQuery.equals(model.query)) {
                        model.searchTitles.clear();
                        model.lastQuery = model.query;
                    }
                    // Counts come keyed by issue key. They are mapped to title names below through
                    // the issue map, and keys with no known issue are dropped.
                    Map<String, Integer> titleCounts = responseResponse.body().generateSearchTitles();
                    model.resetSearchTitles();
                    Map<String, SearchTitle> foundTitles = new HashMap<>();
                    Map<String, Issue> issueMap = model.issuesByKeyLiveData.getValue();
                    // If the issue map has not loaded yet, no titles are found for this response.
                    if (issueMap != null) {
                        for (String key : titleCounts.keySet()) {
                            if (issueMap.containsKey(key)) {
                                String titleName = issueMap.get(key).getTitleName();
                                int count = titleCounts.get(key).intValue();
                                foundTitles.put(titleName, new SearchTitle(titleName, key, count));
                            }
                        }
                    }
                    // The first response fills the title set. Later ones mark each found title
                    // checked, but only when more titles are known than were found.
                    if (model.searchTitles.isEmpty()) {
                        model.searchTitles.putAll(foundTitles);
                    } else if (model.searchTitles.size() > foundTitles.size()) {
                        for (SearchTitle title : foundTitles.values()) {
                            model.searchTitles.get(title.titleName).checked = true;
                        }
                    }
                    model.searchTitlesLiveData.setValue(model.searchTitles);
                }
            }
        });

        // Number of grid columns, read from resources.
        final int spanCount = getResources().getInteger(R.integer.grid_size);

        // Created here rather than in onCreateView because the adapter needs the view model.
        adapter = new ArticleSearchAdapter(getActivity(), viewModel);
        storyResults.setAdapter(adapter);

        GridLayoutManager layoutManager = new FixedGridLayoutManager(getActivity(),
                spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // View type 3 takes one column and every other type spans the whole row. With a
                // grid of 3, type-3 items sit three to a row.
                return (viewType == 3) ? 1 : spanCount;
            }
        });
        storyResults.setLayoutManager(layoutManager);
    }

    @Override
    public void onDestroyView() {
        // searchView is only set once the options menu has been created, so it may still be null
        // here.
        if (searchView != null) {
            searchView.setOnQueryTextFocusChangeListener(null);
        }
        // drop the listeners registered on the list
        storyResults.clearOnScrollListeners();
        storyResults.clearOnChildAttachStateChangeListeners();
        super.onDestroyView();
    }

    @Override
    public void onDestroyOptionsMenu() {
        searchView.setOnQueryTextFocusChangeListener(null);
        super.onDestroyOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onActivityCreated when the fragment is recreated.
        outState.putString(queryTextKey, queryText);
        outState.putBoolean(searchViewFocusedKey, searchViewFocused);
    }

    @Override
    public void onCreateOptionsMenu(Menu aMenu, MenuInflater inflater) {
        super.onCreateOptionsMenu(aMenu, inflater);
        inflater.inflate(R.menu.article_search, aMenu);

        MenuItem searchMenuItem = aMenu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();

        // Applies the width computed last time, or no limit before the first computation.
        searchView.setMaxWidth(maxWidth);
        // Kept for updateSearchViewWidth, which walks the menu items; that method must not run
        // before this one.
        menu = aMenu;
    }

    /**
     * Reserves one toolbar height, plus the toolbar-height-scaled width of each visible icon other
     * than search, and gives the rest to the SearchView. Example: a 1080×168 toolbar with one
     * visible 24×24 icon gives 1080 − 168 − 168 = 744.
     */
    private void updateSearchViewWidth(SearchView v) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.action_bar);

        maxWidth = toolbar.getWidth();
        maxWidth -= toolbar.getHeight();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.search) {
                continue;
            }
            if (item.getIcon() != null && item.isVisible()) {
                // Scales the icon to the toolbar height while keeping its aspect ratio.
                int itemIconWidth = (int) ((float) item.getIcon().getIntrinsicWidth() * toolbar.getHeight()
                        / item.getIcon().getIntrinsicHeight());
                maxWidth -= itemIconWidth;
            }
        }
        if (v != null) {
            v.setMaxWidth(maxWidth);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu aMenu) {
        super.onPrepareOptionsMenu(aMenu);

        // The listener receives the sort item so it can toggle that item's visibility on each
        // focus change.
        searchView.setOnQueryTextFocusChangeListener(
                new OnQueryTextFocusChangeListener(aMenu.findItem(R.id.sort), searchView)
        );
        searchView.setOnQueryTextListener(this);
        // false restores the text without submitting a search.
        searchView.setQuery(queryText, false);

        updateMenuItemVisibility(aMenu.findItem(R.id.sort), searchViewFocused);
        // Keeps a restored unfocused state from being overridden by the SearchView taking focus.
        if (!searchViewFocused) {
            searchView.clearFocus();
        }

        // Runs after the visibility update, so the width reflects the icons now shown.
        updateSearchViewWidth(searchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sort) {
            RefineSearchDialog dialog = RefineSearchDialog.newInstance();
            // Shown through the child fragment manager under the tag "searchRefineDialog".
            dialog.show(getChildFragmentManager(), "searchRefineDialog");
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        adapter.setQueryEmpty(true);
        viewModel.articles.clear();
        // Device id plus the current time gives each submitted search its own filter value, which
        // is also handed to the adapter as its query.
        viewModel.titleFilter = Property.DEVICE_UUID.getDefaultString(NimApplication.getInstance()) + "-" + System.currentTimeMillis();
        viewModel.query = query;
        viewModel.magazinesRepository.refresh(viewModel.magazinesLiveData, false);
        // A new query always starts with best-match sorting and the whitelist titles as its
        // filter.
        viewModel.sortOrder = SortOrder.bestMatch;
        viewModel.searchTitlesParam = viewModel.whiteListTitlesRepository.getTitles();
        // The result arrives through searchResponseLiveData and its observer.
        viewModel.search(viewModel.searchResponseLiveData, query, SearchType.Search);
        adapter.setQuery(viewModel.titleFilter);
        if (searchView != null) {
            searchView.clearFocus();
        }
        updateEmptyView();
        // Returning true marks the submit as handled.
        return true;
    }

    /**
     * Called with the refine dialog's choice. It re-marks the checked titles, works out which
     * search type changed, and runs a new search for the last query only when the sort or the
     * title parameter differs.
     */
    public final void applySortAndFilter(SortOrder sortOrder,
                                         List<SearchTitle> checkedTitles) {
        adapter.setQueryEmpty(true);
        adapter.setQuery(viewModel.titleFilter);

        viewModel.articles.clear();
        viewModel.resetSearchTitles();
        // Marks titles checked only when fewer are checked than known. Checking every title leaves
        // the set as resetSearchTitles left it.
        if (viewModel.searchTitles.size() > checkedTitles.size()) {
            for (SearchTitle title : checkedTitles) {
                viewModel.searchTitles.get(title.titleName).checked = true;
            }
        }
        viewModel.searchTitlesLiveData.setValue(viewModel.searchTitles);
        SearchType type = null;
        String titlesParam;
        // No checked titles means the whitelist titles act as the filter.
        if (checkedTitles.isEmpty()) {
            titlesParam = viewModel.whiteListTitlesRepository.getTitles();
        } else {
            titlesParam = ArticleSearchViewModel.joinTitles(checkedTitles);
        }
        // Both changed gives sortAndFilterChange, only the sort gives sortChange, and only the
        // titles gives filterChange. For example, going from bestMatch to another order with the
        // same titles gives sortChange.
        if (viewModel.sortOrder != sortOrder && !viewModel.searchTitlesParam.equals(titlesParam)) {
            type = SearchType.sortAndFilterChange;
        } else if (viewModel.sortOrder != sortOrder) {
            type = SearchType.sortChange;
        } else if (!viewModel.searchTitlesParam.equals(titlesParam)) {
            type = SearchType.filterChange;
        }
        // When nothing changed, no search runs and the stored sort and title parameter stay as
        // they were.
        if (type != null) {
            viewModel.sortOrder = sortOrder;
            viewModel.searchTitlesParam = titlesParam;
            viewModel.search(viewModel.searchResponseLiveData, viewModel.lastQuery, type);
        }
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        // Only records the text. Searching waits for submit, and returning true marks the change
        // as handled.
        queryText = query;
        return true;
    }

    /**
     * Hides the empty view once a query exists. Nothing here ever shows it again.
     */
    final void updateEmptyView() {
        if (!TextUtils.isEmpty(viewModel.query)) {
            empty.setVisibility(View.GONE);
        }
    }

    // shown only while not searching and when there are results or a custom title filter
    private void updateMenuItemVisibility(MenuItem i, boolean searching) {
        // Because && binds tighter than ||, the non-empty and non-whitelist title checks together
        // form the one alternative to having results.
        i.setVisible(!searching
                && (viewModel.articlesLiveData.getValue() != null && viewModel.articlesLiveData.getValue().size() != 0
                || !TextUtils.isEmpty(viewModel.searchTitlesParam)
                && !viewModel.searchTitlesParam.equals(viewModel.whiteListTitlesRepository.getTitles())));
    }

    /**
     * Hides the SearchView's close button while the view is unfocused and restores it on focus. It
     * also keeps the fragment's focus flag, the sort item's visibility and the SearchView width in
     * step.
     */
    private class OnQueryTextFocusChangeListener implements View.OnFocusChangeListener {

        private MenuItem menuItem;
        private SearchView searchView;
        /**
         * The detached close button, its parent and its position are held here between a focus
         * loss and the next focus gain.
         */
        View closeButton;
        int closeButtonIndex;
        ViewGroup parentView;

        OnQueryTextFocusChangeListener(MenuItem i, SearchView v) {
            this.menuItem = i;
            this.searchView = v;
        }

        @Override
        public void onFocusChange(View view, boolean b) {
            if (b) {
                // Re-inserts the button at its old index, and only if it was detached earlier.
                if (searchView.findViewById(R.id.search_close_btn) == null) {
                    parentView.addView(closeButton, closeButtonIndex);
                }
            } else {
                // Remembers the parent and index before detaching, so the button can return to the
                // same place.
                if (searchView.findViewById(R.id.search_close_btn) != null) {
                    closeButton = searchView.findViewById(R.id.search_close_btn);
                    parentView = (ViewGroup) closeButton.getParent();
                    closeButtonIndex = parentView.indexOfChild(closeButton);
                    parentView.removeView(closeButton);
                }
            }
            // Stored for onPrepareOptionsMenu and onSaveInstanceState.
            searchViewFocused = b;
            updateMenuItemVisibility(menuItem, b);
            updateSearchViewWidth(searchView);
        }
    }
}
