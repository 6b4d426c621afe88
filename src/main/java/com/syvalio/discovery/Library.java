/*
 * Library runs the main screen. onCreate binds the views, wires the toolbar button, the drawer and
 * both bottom-navigation listeners, and then does one of two things: it routes the launch intent
 * through showScreenFromIntent, or, after recreation, it restores the search state and the
 * fragment that was already there. Every screen change ends in showFragment. showFragment swaps
 * the single content fragment, records the leaving screen's tab position in tabPositions, and
 * hands the tab layout and floating button to screens that implement LibraryChildFragment. Search
 * mode lives in searchOpened, navigationDisabled and searchQuery: handleClick toggles it, the
 * SearchView callbacks filter, and the options menu is rebuilt after each toggle. The listener
 * classes in this package read these package-visible fields and call these methods directly.
 */
package com.syvalio.discovery;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.syvalio.discovery.activity.IntentLiveDataConsumer;
import com.syvalio.discovery.activity.LaunchController;
import com.syvalio.discovery.activity.authentication.AuthenticationActivity;
import com.syvalio.discovery.activity.help.FirstTimeOpenActivity;
import com.syvalio.discovery.activity.highlights.HighlightsFragment;
import com.syvalio.discovery.activity.library.CategoriesFragment;
import com.syvalio.discovery.activity.library.MyLibraryFragment;
import com.syvalio.discovery.activity.search.ArticleSearchFragment;
import com.syvalio.discovery.activity.titleSearch.LibraryListSearchFragment;
import com.syvalio.discovery.activity.titleSearch.SearchPresenter;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.service.metrics.Trigger;
import com.syvalio.discovery.utils.MenuHandler;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.drawer.DrawerAdapter;
import com.syvalio.discovery.view.library.drawer.DrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen and launcher. A bottom navigation switches between Browse, Highlights and My
 * Library; the toolbar holds the search (stories on Highlights, titles elsewhere) and the
 * start-plan button, the drawer the menu items. Deep links and notifications pick the first
 * screen through intent extras.
 */
public class Library extends BaseActivity implements SearchView.OnQueryTextListener {

    /**
     * The fragment tags; each screen's tab position is remembered under its tag.
     */
    public enum FragmentTag {
        /**
         * Each name() serves both as the fragment tag passed to replace and as the key in
         * tabPositions; getSavedTabPosition gives browse a different default page.
         */
        browse, highlights, myLibrary, search, prerelease
    }

    /**
     * A screen that uses the activity's tab layout and floating action button.
     */
    public interface LibraryChildFragment {
        /**
         * Called by showFragment right after the replace is committed, and by onCreate for a
         * fragment the fragment manager re-created. Screens that do not implement this interface
         * get the tab layout set to GONE and the button hidden instead.
         */
        void setupTabs(TabLayout tabLayout, FloatingActionButton fab, View rootView);

        /**
         * NavigationItemReselectedListener uses this to jump pages: page 0 on My Library and page
         * 1 on Browse.
         */
        void selectTab(int position);

        void enterFullscreen();

        void exitFullscreen(TabLayout tabLayout);

        /**
         * Read by showFragment just before the screen is replaced; the value is stored under the
         * fragment's tag and is what getSavedTabPosition later returns.
         */
        int getCurrentPosition();
    }

    /**
     * These views are used only after ButterKnife.bind(this) in onCreate; this class never assigns
     * them itself.
     */
    ViewGroup rootView;
    public DrawerLayout drawerLayout;
    TabLayout tabLayout;
    FloatingActionButton floatingActionButton;
    Toolbar toolbar;
    FrameLayout content;
    public CoordinatorLayout coordinator;
    public AppBarLayout appBar;
    BottomNavigationView bottomNavigationView;

    /**
     * Not assigned in this class; applySearchQuery is its only user here.
     */
    SearchPresenter searchPresenter;

    /**
     * Set while the search list is showing; the bottom navigation then selects nothing.
     */
    boolean navigationDisabled;
    /**
     * The bottom-navigation screen last chosen. It is left unchanged while a search shows, so
     * closing the search returns to it and the title keeps its label.
     * NavigationItemSelectedListener also writes it, and it is saved across recreation.
     */
    DrawerItem selectedDrawerItem = DrawerItem.MY_LIBRARY;
    /**
     * The fragment last passed to showFragment, or the one found in the container after
     * recreation; the listeners test its type to decide what a reselect or a keystroke does.
     */
    Fragment currentFragment;

    /**
     * Maps a fragment tag to a page. It is not put into the saved state, so remembered pages are
     * lost when the activity is recreated. showMyLibraryPage writes to it ahead of time to force
     * the page a new My Library screen opens on.
     */
    private final Map<String, Integer> tabPositions = new HashMap<>();
    /**
     * Category for the next Browse screen, with -1 meaning none. showBrowse hands it over and
     * resets it, so it applies to one showing only.
     */
    private long selectedCategoryId = -1;
    private boolean searchOpened;
    /**
     * The last text from onQueryTextChange; it is reported on submit or close and set to null on
     * close.
     */
    private CharSequence searchQuery;
    /**
     * The unfiltered list captured from the search adapter by onQueryTextChange; cleared when a
     * title search opens, so the new fragment's list gets captured.
     */
    private List<Issue> issues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection runs before setContentView, so injected members are ready for everything
        // below.
        getActivityComponent().inject(this);
        setContentView(R.layout.activity_library);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // The home button starts as the drawer icon; handleClick and the restore path swap it to 0
        // while searching.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button closes an open search instead of opening the drawer, matching
                // what onBackPressed does.
                if (searchOpened) {
                    handleClick(false);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        // The drawer is built only here, so its items follow the login state and privilege at
        // creation time.
        setupDrawer();

        bottomNavigationView.setOnNavigationItemSelectedListener(new NavigationItemSelectedListener(this));
        bottomNavigationView.setOnNavigationItemReselectedListener(new NavigationItemReselectedListener(this));

        // A deep link handed to the launcher is started once Library is visible, which then
        // finishes.
        LaunchController launchController = ViewModelProviders.of(this).get(LaunchController.class);
        launchController.intentLiveData.observe(this, new PostLaunchIntentObserver(this));
        if (savedInstanceState == null) {
            // Subscribed only on first creation. The ViewModel outlives a configuration change,
            // and its LiveData hands its last value to the observer registered above.
            launchController.disposable = LaunchController.getLaunchObservable(getIntent())
                    .subscribe(IntentLiveDataConsumer.create(launchController.intentLiveData), LaunchController::logError);
        }

        if (savedInstanceState == null) {
            showScreenFromIntent(getIntent());
            // The first start shows the help over the library; its Done clears the flag.
            if (Property.FIRST_TIME_APP_OPEN.getBooleanDefault(this)) {
                startActivity(new Intent(this, FirstTimeOpenActivity.class));
            }
        } else {
            // The keys match those written in onSaveInstanceState.
            selectedDrawerItem = (DrawerItem) savedInstanceState.getSerializable("selectedDrawerItem");
            searchOpened = savedInstanceState.getBoolean("searchOpened");
            // navigationDisabled is not saved. It always equals searchOpened, so it is rebuilt
            // from that.
            navigationDisabled = searchOpened;
            searchQuery = savedInstanceState.getCharSequence("searchQuery");
            if (searchOpened) {
                // Same indicator that handleClick(true) sets, so the toolbar button still closes
                // the search.
                getSupportActionBar().setHomeAsUpIndicator(0);
            }
            // The fragment manager has already re-added the last fragment, so it is looked up
            // rather than replaced. The tab views belong to this new activity instance, so they
            // are handed over again.
            currentFragment = getSupportFragmentManager().findFragmentById(content.getId());
            if (currentFragment instanceof LibraryChildFragment) {
                ((LibraryChildFragment) currentFragment).setupTabs(tabLayout, floatingActionButton, rootView);
            }
            updateTitle();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the newest intent.
        setIntent(intent);
        showScreenFromIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        NimApplication.getInstance().initOnFirstResume();
        // The library lists show what the last sync stored; a stale library is synced again.
        LibraryService.updateEntitlements(this, false);
        // Asks for a rating once the active time since the last answer reaches the interval.
        Trigger.promptAppRating(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // selectedCategoryId, tabPositions and issues are not saved, so a recreated screen falls
        // back to their defaults.
        outState.putSerializable("selectedDrawerItem", selectedDrawerItem);
        outState.putBoolean("searchOpened", searchOpened);
        outState.putCharSequence("searchQuery", searchQuery);
    }

    /**
     * Deep links (URLHandler) and notifications name the screen through deeplinkType: 7 and 9
     * browse (9 with a categoryId), 10 highlights, 11 favorites, 12 user collections and 13
     * downloads. A new-issue notification opens the favorites, a sign-in started from a category
     * returns to it, anything else the default home screen.
     */
    private void showScreenFromIntent(Intent intent) {
        // Read ahead of the switch, but used only by the default branch; -1 means the extra is
        // absent.
        long libraryCategory = intent.getLongExtra("libraryCategory", -1);
        switch (intent.getIntExtra("deeplinkType", -1)) {
            case 7:
                selectScreen(DrawerItem.BROWSE);
                break;
            case 9:
                // For example, deeplinkType 9 with categoryId 42 sets 42 here; showBrowse then
                // hands 42 to the new CategoriesFragment and resets the field to -1.
                selectedCategoryId = intent.getLongExtra("categoryId", -1);
                selectScreen(DrawerItem.BROWSE);
                break;
            case 10:
                selectScreen(DrawerItem.HIGHLIGHTS);
                break;
            case 11:
                showMyLibraryPage(0);
                break;
            case 12:
                showMyLibraryPage(1);
                break;
            case 13:
                showMyLibraryPage(2);
                break;
            default:
                // The notification flag wins when libraryCategory is also present.
                if (intent.getBooleanExtra("notifications_click", false)) {
                    showMyLibraryPage(0);
                } else if (libraryCategory != -1) {
                    selectedCategoryId = libraryCategory;
                    selectScreen(DrawerItem.BROWSE);
                } else {
                    showDefaultScreen();
                }
                break;
        }
    }

    /**
     * Seeds tabPositions before the screen is created so getSavedTabPosition returns this page;
     * deeplinkType 13, for instance, stores 2 under myLibrary.
     */
    private void showMyLibraryPage(int page) {
        tabPositions.put(FragmentTag.myLibrary.name(), page);
        selectScreen(DrawerItem.MY_LIBRARY);
    }

    /**
     * Shows the home screen chosen in the settings: highlights or my library.
     */
    final void showDefaultScreen() {
        // Uses the stored choice, or the string resource when nothing was stored, and maps it
        // through UserAction.getSectionName; any section other than HIGHLIGHTS, including unknown
        // ones, leads to My Library.
        String homeScreen = getSharedPreferences("NimPreferences", Context.MODE_PRIVATE)
                .getString(getString(R.string.onboarding_mvp_pref_last_selected), getString(R.string.appboy_title_reLibrary));
        if ("HIGHLIGHTS".equals(UserAction.getSectionName(homeScreen))) {
            selectScreen(DrawerItem.HIGHLIGHTS);
        } else {
            selectScreen(DrawerItem.MY_LIBRARY);
        }
    }

    /**
     * Shows one of the three bottom navigation screens and marks it selected.
     */
    private void selectScreen(DrawerItem item) {
        selectedDrawerItem = item;
        // Only the menu item's checked state changes here; the switch below creates the screen.
        bottomNavigationView.getMenu().findItem(item.menuItemId).setChecked(true);
        switch (item) {
            case BROWSE:
                showBrowse();
                break;
            case HIGHLIGHTS:
                showHighlights();
                break;
            // Any item other than BROWSE and HIGHLIGHTS shows My Library.
            default:
                showMyLibrary();
                break;
        }
        updateTitle();
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title is set only when a bar exists.
        if (actionBar != null) {
            actionBar.setTitle(getString(selectedDrawerItem.labelResId));
        }
    }

    final void showBrowse() {
        CategoriesFragment fragment = new CategoriesFragment();
        fragment.selectedCategoryId = selectedCategoryId;
        // Reset after the handover, so the next Browse tap opens with no category.
        selectedCategoryId = -1;
        showFragment(fragment, FragmentTag.browse);
    }

    final void showHighlights() {
        showFragment(new HighlightsFragment(), FragmentTag.highlights);
    }

    final void showMyLibrary() {
        showFragment(new MyLibraryFragment(), FragmentTag.myLibrary);
    }

    /**
     * Replaces the screen. The tab position of the screen being left is kept for its return.
     */
    public final void showFragment(Fragment fragment, FragmentTag tag) {
        // The position is saved under the leaving fragment's tag before currentFragment is
        // overwritten; nothing is saved when there is no current fragment or it is not a
        // LibraryChildFragment.
        if (currentFragment instanceof LibraryChildFragment) {
            tabPositions.put(currentFragment.getTag(), ((LibraryChildFragment) currentFragment).getCurrentPosition());
        }
        currentFragment = fragment;
        getSupportFragmentManager().beginTransaction()
                .replace(content.getId(), fragment, tag.name())
                .commitAllowingStateLoss();
        // commit is asynchronous, so setupTabs runs before the new fragment has created its view.
        if (fragment instanceof LibraryChildFragment) {
            ((LibraryChildFragment) fragment).setupTabs(tabLayout, floatingActionButton, rootView);
        } else {
            tabLayout.setVisibility(View.GONE);
            floatingActionButton.hide();
        }
        // Expanding the app bar brings back a toolbar that a previous screen scrolled away.
        appBar.setExpanded(true);
    }

    /**
     * The page a tabbed screen starts on: the one it was left on, else the first page of my
     * library and the second of browse.
     */
    public final int getSavedTabPosition(String tag) {
        // For example, browse never left returns 1, and myLibrary after showMyLibraryPage(2)
        // returns 2.
        Integer position = tabPositions.get(tag);
        if (position != null) {
            return position;
        }
        return FragmentTag.browse.name().equals(tag) ? 1 : 0;
    }

    /**
     * Opens (true) or closes (false) the search: the story search on Highlights, else the title
     * search. Closing reports the query and goes back to the screen selected in the bottom
     * navigation.
     */
    final void handleClick(boolean openSearch) {
        searchOpened = openSearch;
        navigationDisabled = openSearch;
        // While searching the toolbar shows up, whose click closes the search; else the drawer
        // button.
        getSupportActionBar().setHomeAsUpIndicator(openSearch ? 0 : R.drawable.ic_drawer);
        // The kind of search follows the screen selected before opening; selectedDrawerItem is not
        // changed while searching.
        if (openSearch && selectedDrawerItem == DrawerItem.HIGHLIGHTS) {
            showFragment(new ArticleSearchFragment(), FragmentTag.search);
        } else if (openSearch) {
            // Clearing the cached list makes onQueryTextChange capture the new fragment's full
            // list.
            issues = null;
            showFragment(new LibraryListSearchFragment(), FragmentTag.search);
        } else {
            // The query is reported first, because the next line clears it.
            applySearchQuery();
            searchQuery = null;
            // selectScreen builds a new screen, which starts on its saved tab and re-checks its
            // bottom-navigation item.
            selectScreen(selectedDrawerItem);
        }
        // The menu is rebuilt so onCreateOptionsMenu reapplies the SearchView state and start-plan
        // visibility from searchOpened.
        invalidateOptionsMenu();
    }

    /**
     * Reports the typed query; an empty one is ignored.
     */
    public final void applySearchQuery() {
        // TextUtils.isEmpty is true for both null and a zero-length query.
        if (!TextUtils.isEmpty(searchQuery)) {
            searchPresenter.search(searchQuery.toString());
        }
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        applySearchQuery();
        // Returning false lets the SearchView also run its default submit handling.
        return false;
    }

    /**
     * Filters the search list by title name. The unfiltered list is captured once, so each
     * keystroke filters the full list.
     */
    @Override
    public final boolean onQueryTextChange(String newText) {
        // Stored before any check, so submit and close report the text whichever search fragment
        // is showing.
        searchQuery = newText;
        if (!(currentFragment instanceof LibraryListSearchFragment)) {
            // Returning true marks the change as handled; the story search ignores these
            // keystrokes here.
            return true;
        }
        LibraryAdapterBase adapter = ((LibraryListSearchFragment) currentFragment).getAdapter();
        if (adapter == null) {
            return true;
        }
        adapter.setFilterType(IssueFilterType.SEARCH);
        // A list that was empty at capture is captured again, so a list loaded after the first
        // keystroke takes its place. For example, 50 issues captured on "a" leave 5 shown; "ab"
        // filters the 50 again, not those 5.
        if (issues == null || issues.isEmpty()) {
            issues = adapter.issues;
        }
        adapter.issues = LibraryListSearchFragment.filterIssues(issues, newText);
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_library, menu);

        // A new menu means a new SearchView, so the listeners are attached again on each rebuild.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_library_search).getActionView();
        searchView.setOnQueryTextListener(this);
        if (searchOpened) {
            // Restores an open search after recreation or after handleClick rebuilds the menu.
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, false);
        }
        // Set after the open search is restored, as setIconified(false) calls this listener.
        searchView.setOnSearchClickListener(new SearchClickListener(this));

        // The start-plan button is offered only to users without full access.
        MenuItem startPlan = menu.findItem(R.id.menu_start_plan);
        // Also hidden while searching.
        startPlan.setVisible(!searchOpened && !UnlimitedStatus.getCurrent().hasFullAccess());
        startPlan.getActionView().setOnClickListener(new StartPlanClickListener(this));
        startPlan.getActionView().setOnLongClickListener(new MenuItemLongClickListener(this, startPlan));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The story search brings its own search field, so only one shows.
        if (currentFragment instanceof ArticleSearchFragment) {
            menu.findItem(R.id.action_library_search).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuHandler gets the item first; only when it returns false does the base class handle
        // it.
        return MenuHandler.handleMenuItem(this, item.getItemId()) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean hasNetworkMenu() {
        // The network menu is suppressed while searching.
        return !searchOpened && super.hasNetworkMenu();
    }

    /**
     * Opens sign-in; afterwards the library returns to the category being browsed.
     */
    public void onSignInButtonClicked(View v) {
        Intent intent = new Intent(this, AuthenticationActivity.class);
        // fromBrowse marks a sign-in that began from the library screen.
        intent.putExtra("fromBrowse", true);
        if (currentFragment instanceof CategoriesFragment) {
            // Passed under libraryCategory, the key showScreenFromIntent checks on an incoming
            // intent.
            intent.putExtra("libraryCategory", (int) ((CategoriesFragment) currentFragment).selectedCategoryId);
        }
        startActivity(intent);
    }

    /**
     * The drawer lists the menu items that are not in the bottom navigation.
     */
    private void setupDrawer() {
        List<DrawerItem> items = new ArrayList<>();
        // Order here is the order shown in the drawer: the optional prerelease entry first and
        // sign-out last.
        if (Property.HAS_FUTURE_PRIVILEGE.getBooleanDefault(this)) {
            items.add(DrawerItem.PRERELEASE_ISSUES);
        }
        if (NimApplication.isLoggedIn()) {
            items.add(DrawerItem.SETTINGS);
        } else {
            items.add(DrawerItem.SIGN_IN);
            items.add(DrawerItem.START_TRIAL);
        }
        items.add(DrawerItem.HELP);
        items.add(DrawerItem.SUPPORT_FAQ);
        items.add(DrawerItem.LEGAL_NOTICES);
        if (NimApplication.isLoggedIn()) {
            items.add(DrawerItem.SIGN_OUT);
        }
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(new DrawerAdapter(this, items));
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then the search, and only then leaves the activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (searchOpened) {
            handleClick(false);
        } else {
            super.onBackPressed();
        }
    }
}
