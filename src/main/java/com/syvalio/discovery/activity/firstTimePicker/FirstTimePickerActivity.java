/*
 * Runs a first-launch flow in which the user picks titles to favorite. The fragment container
 * holds either a tabbed category browser (FirstTimePickerFragment) or a search list
 * (PickerListFragment), and clicks in either list add or remove title ids in pickedTitleIds.
 * searchOpened selects the fragment and the toolbar layout. onClick turns it on and closeSearch
 * turns it off, and each then calls invalidateOptionsMenu so onCreateOptionsMenu rebuilds the
 * toolbar for the new mode. Pressing Done stores the picks as favorites, marks the picker as shown
 * and restarts into Library. Picks and the selected tab survive recreation through @State; the
 * search flag and query survive through onSaveInstanceState keys that onCreate reads back.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Joiner;
import com.syvalio.discovery.BaseActivity;
import com.syvalio.discovery.Library;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.activity.titleSearch.LibraryListSearchFragment;
import com.syvalio.discovery.activity.titleSearch.SearchPresenter;
import com.syvalio.discovery.event.NetworkEvents;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Category;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.service.LibraryService;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.squareup.otto.Subscribe;

import icepick.State;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class FirstTimePickerActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener {
    /**
     * Created in the constructor, registered in onStart and unregistered in onStop, so it only
     * fires while the activity is started.
     */
    BroadcastReceiver localeReceiver;
    /**
     * Assigned in onCreateOptionsMenu. PickerListFragment also enables or disables it directly
     * whenever pickedTitleIds moves between empty and non-empty.
     */
    MenuItem doneMenuItem;
    LibraryAdapterBase libraryAdapter;
    /**
     * Unfiltered snapshot of the search adapter's issues, taken the first time a query change
     * finds it null or empty. Each later filter starts from this snapshot, so deleting characters
     * widens the results again.
     */
    List<Issue> issues;
    SearchPresenter searchPresenter;
    @State
    protected long selectedCategoryId;
    @State
    HashSet<Long> pickedTitleIds;
    @BindView(R.id.action_bar)
    Toolbar toolbar;
    private SearchView searchView;
    private boolean searchOpened;
    private CharSequence searchQuery;
    /**
     * Created once and reused each time search opens. After recreation, onQueryTextChange recovers
     * it by the tag "searchFragment".
     */
    private PickerListFragment pickerListFragment;

    public FirstTimePickerActivity() {
        selectedCategoryId = -1L;
        pickedTitleIds = new HashSet<>();
        searchOpened = false;
        localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                FirstTimePickerActivity.this.onLocaleChanged(Locale.getDefault().toString());
            }
        };
    }

    /**
     * True only when the user has full access, the shown flag is still unset (read with a default
     * of false) and the purchase type is not A_LA_CARTE. Once Done sets FIRST_TIME_PICKER_SHOWN,
     * this returns false from then on.
     */
    public static boolean shouldShowPicker() {
        NimApplication app = NimApplication.getInstance();
        return UnlimitedStatus.getCurrent().hasFullAccess()
                && !Property.FIRST_TIME_PICKER_SHOWN.getBoolean(app, false)
                && PurchaseType.getCurrent() != PurchaseType.A_LA_CARTE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before any query callback reads searchPresenter.
        getActivityComponent().inject(this);

        // Restores the search mode and query before the menu is built, because onCreateOptionsMenu
        // reads both.
        if (savedInstanceState != null) {
            searchOpened = savedInstanceState.getBoolean("isSearchOpened");
            searchQuery = savedInstanceState.getCharSequence("currentSearchQuery");
        }

        setContentView(R.layout.activity_first_time_picker);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle("");
        }
        LibraryService.updateEntitlements(this, false);
        // On recreation the fragment manager restores whichever fragment was showing, so a
        // fragment is only added on a fresh start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FirstTimePickerFragment()).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, filter);

        // A null stored locale means none was recorded, so no refresh runs. Example: stored
        // "en_US" and a current "de_DE" calls onLocaleChanged("de_DE").
        String oldLocale = Property.LOCALE.getString(this, null);
        String newLocale = Locale.getDefault().toString();

        if ((oldLocale != null) && (!oldLocale.equals(newLocale))) {
            onLocaleChanged(newLocale);
        }

        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Re-queues the category load and records the new locale, so the check in onStart does not
     * fire again for the same locale.
     */
    public final void onLocaleChanged(String newLocale) {
        LibraryService.enqueueCategories(this);
        Property.LOCALE.setString(newLocale);
    }

    @Override
    public void onStop() {
        unregisterReceiver(localeReceiver);
        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides and disables action_library_search if it is present, leaving action_search as the
        // only search entry on this screen.
        MenuItem defaultSearchMenuItem = menu.findItem(R.id.action_library_search);

        if (defaultSearchMenuItem != null) {
            defaultSearchMenuItem.setVisible(false);
            defaultSearchMenuItem.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.picker_list_fragment, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Without this, the expanded field would not stretch across the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_query_hint));

        // Search mode: the up arrow closes search, the field stays expanded and its magnifier icon
        // is removed. The text listener is set before setQuery(…, true), so a restored query both
        // refilters the list and is submitted.
        if (searchOpened) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(false);
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSearch();
                }
            });

            searchView.setIconified(false);
            searchView.setIconifiedByDefault(false);

            ImageView searchIconView = (ImageView) searchView.findViewById(R.id.search_mag_icon);
            // search view icon should be outside of the search box
            ViewGroup parent = (ViewGroup) searchIconView.getParent();
            parent.removeView(searchIconView);
            searchView.setOnQueryTextListener(this);

            if ((searchQuery != null) && (searchQuery.length() != 0)) {
                searchView.setQuery(searchQuery, true);
                searchView.requestFocusFromTouch();
            }
        } else {
            // Browse mode: tapping the collapsed search icon reaches onClick, which switches into
            // search mode.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            searchView.setOnSearchClickListener(this);
        }

        // Inflated after the search menu, so Done follows the search item.
        inflater.inflate(R.menu.picker_menu, menu);
        doneMenuItem = menu.findItem(R.id.action_done);
        // Done saves every picked id as a favorite, sets the shown flag so shouldShowPicker turns
        // false, and logs the ids joined by commas (picks 12 and 40 give "12,40" or "40,12", since
        // a HashSet has no order). It then opens Library on a cleared task and finishes, so Back
        // cannot return here.
        doneMenuItem.setOnMenuItemClickListener(menuItem -> {
            LibraryService.setFavoritedTitlesWithAnalytics(FirstTimePickerActivity.this.getApplicationContext(), true, false, pickedTitleIds.toArray(new Long[pickedTitleIds.size()]));
            Property.FIRST_TIME_PICKER_SHOWN.putBoolean(FirstTimePickerActivity.this.getApplicationContext(), true);
            UserAnalytics.getInstance().trackLabelEvent(UserAction.INITIAL_PICKER_TITLES, Joiner.on(',').join(pickedTitleIds));

            Intent libraryIntent = new Intent(FirstTimePickerActivity.this.getApplicationContext(), Library.class);

            libraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            libraryIntent.putExtra("fromPicker", true);
            startActivity(libraryIntent);
            finish();

            return true;
        });
        // Each menu rebuild re-evaluates this, so Done is enabled only while at least one title is
        // picked.
        doneMenuItem.setEnabled(!pickedTitleIds.isEmpty());

        return true;
    }

    @Override
    protected final boolean hasNetworkMenu() {
        // The network menu is suppressed while the search field occupies the toolbar.
        if (searchOpened) {
            return false;
        } else {
            return super.hasNetworkMenu();
        }
    }

    public final boolean isTitlePicked(long titleId) {
        return pickedTitleIds.contains(titleId);
    }

    @Override
    @Subscribe
    public void onNetworkStateChange(NetworkEvents.NetworkStateChangeEvent event) {
        super.onNetworkStateChange(event);
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Submitting runs the presenter search; clearing focus takes the cursor out of the field.
        applySearchQuery();
        searchView.clearFocus();

        return true;
    }

    @Override
    public void onClick(View v) {
        // Search is shown as a pseudo-category with id -2 and the search hint as its name.
        searchOpened = true;
        Category category = new Category(-2L, NimApplication.getInstance().getString(R.string.search_hint));
        if (pickerListFragment == null) {
            pickerListFragment = PickerListFragment.newInstance(category, true);
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, pickerListFragment, "searchFragment")
                .commit();
        // Rebuilding the menu lays out the toolbar in search mode.
        this.invalidateOptionsMenu();
    }

    final void closeSearch() {
        // Any pending query is submitted before the state is reset. Afterwards a fresh category
        // browser replaces the search list.
        applySearchQuery();
        searchOpened = false;
        searchQuery = null;
        searchView.clearFocus();
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FirstTimePickerFragment()).commit();
        this.invalidateOptionsMenu();
    }

    public final void setSelectedCategoryId(long categoryId) {
        selectedCategoryId = categoryId;
    }

    public final long getSelectedCategoryId() {
        return selectedCategoryId;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is always saved. The query is saved only while searching with non-empty text,
        // so onCreate otherwise leaves searchQuery null.
        outState.putBoolean("isSearchOpened", searchOpened);
        if ((searchOpened) && (searchView != null) && (!TextUtils.isEmpty(searchView.getQuery()))) {
            outState.putCharSequence("currentSearchQuery", searchView.getQuery());
        }
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Example for the check below: typing "ab" then "abc" stores "abc". Deleting back to "ab"
        // keeps "abc", since "abc" contains "ab". Clearing the field searches "abc" and resets
        // currentQuery to "".
        searchQuery = newText;
        SearchPresenter presenter = searchPresenter;
        // keep the longest query typed so far and report it once the field is cleared
        if (presenter.currentQuery != null && presenter.currentQuery.contains(newText)) {
            if (newText.length() == 0 && presenter.currentQuery.length() != 0) {
                presenter.search(presenter.currentQuery);
                presenter.currentQuery = "";
            }
        } else {
            presenter.currentQuery = newText;
        }
        // If no search fragment exists yet, either cached or found by tag, only the presenter
        // bookkeeping above runs.
        if (pickerListFragment == null) {
            if (getSupportFragmentManager().findFragmentByTag("searchFragment") != null) {
                pickerListFragment = (PickerListFragment) getSupportFragmentManager().findFragmentByTag("searchFragment");
            } else {
                return true;
            }
        }
        libraryAdapter = pickerListFragment.getAdapter();
        libraryAdapter.setFilterType(IssueFilterType.SEARCH);
        if (issues == null || issues.size() == 0) {
            issues = libraryAdapter.issues;
        }
        // Filters from the snapshot, not from the adapter's current list, then swaps the result
        // into the adapter.
        List<Issue> filteredIssues = LibraryListSearchFragment.filterIssues(issues, newText);
        libraryAdapter.issues = filteredIssues;
        libraryAdapter.notifyDataSetChanged();

        return true;
    }

    public final void applySearchQuery() {
        // Does nothing for a null or empty query. It is called on submit, on closing search and
        // after every pick.
        if (!TextUtils.isEmpty(searchQuery)) {
            searchPresenter.search(searchQuery.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // While searching, Back returns to the category browser instead of leaving the activity.
        if (searchOpened) {
            closeSearch();
            return;
        }
        super.onBackPressed();
    }
}
