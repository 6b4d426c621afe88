/*
 * Shows one category of titles, or search results, for the first-time picker. The base
 * LibraryListFragment loads issues through a PickerCursorAdapter. Tapping a row toggles its title
 * id in the activity's pickedTitleIds, updates the Done item's enabled state, and posts a
 * TitlePickedEvent so other rows of that title update. newInstance arguments set the category and
 * the search mode.
 */
package com.syvalio.discovery.activity.firstTimePicker;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.syvalio.discovery.LibraryListFragment;
import com.syvalio.discovery.event.EntitlementsSyncEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.model.Category;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.view.LibraryAdapterBase;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;
import com.syvalio.discovery.view.library.OnIssueClickListener;
import com.squareup.otto.Subscribe;

public class PickerListFragment extends LibraryListFragment {

    /**
     * In search mode the arguments carry filterType SEARCH; otherwise no filterType key is written
     * at all.
     */
    public static PickerListFragment newInstance(final Category category, boolean isSearchMode) {
        PickerListFragment fragment = new PickerListFragment();

        Bundle arguments = new Bundle();

        arguments.putLong("categoryId", category.getCategoryId());
        arguments.putString("categoryName", category.getName());
        if (isSearchMode) arguments.putSerializable("filterType", IssueFilterType.SEARCH);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected final LibraryAdapterBase createAdapter() {
        Bundle arguments = getArguments();
        // Missing arguments give a null category name rather than a crash.
        String categoryName = arguments == null ? null : arguments.getString("categoryName");

        // Assumes the host is FirstTimePickerActivity, since the adapter reads picks from it.
        return new PickerCursorAdapter((FirstTimePickerActivity) getActivity(), this, categoryId, categoryName);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // Pull-to-refresh is disabled and any spinner is stopped in search mode; category pages
        // keep it enabled.
        if (filterType == IssueFilterType.SEARCH) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        // Toggle example: with no picks, tapping title 7 enables Done and adds 7; tapping it again
        // removes 7, and the now-empty set disables Done. Emptiness is checked before the add, so
        // only the first pick enables Done.
        adapter.issueClickListener = new OnIssueClickListener() {
            @Override
            public final void onIssueClick(View issueView, Issue clickedIssue) {
                long clickedTitleId = clickedIssue.getTitleId();
                FirstTimePickerActivity activity = (FirstTimePickerActivity) PickerListFragment.this.getActivity();
                boolean selected = activity.isTitlePicked(clickedTitleId);
                if (selected) {
                    activity.pickedTitleIds.remove(clickedTitleId);
                    if (activity.pickedTitleIds.isEmpty()) activity.doneMenuItem.setEnabled(false);
                } else {
                    if (activity.pickedTitleIds.isEmpty()) activity.doneMenuItem.setEnabled(true);
                    activity.pickedTitleIds.add(clickedTitleId);
                }
                // The tapped view updates at once. The posted event then updates other rows that
                // show the same title.
                if (issueView instanceof Checkable) {
                    ((Checkable) issueView).setChecked(!selected);
                } else {
                    issueView.setActivated(!selected);
                }
                Events.postOnMainThread(new TitlePickedEvent(clickedTitleId));

                // Re-runs any non-empty search query after each pick.
                if (getActivity() instanceof FirstTimePickerActivity) {
                    ((FirstTimePickerActivity) getActivity()).applySearchQuery();
                }
            }
        };

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    @Subscribe
    public void onEntitlementsSyncEvent(EntitlementsSyncEvent event) {
        super.onEntitlementsSyncEvent(event);
    }

    @Override
    @Subscribe
    public void onNotifyLibraryOfChange(NotifyLibraryOfChangeEvent event) {
        super.onNotifyLibraryOfChange(event);
    }

    @Override
    protected final IssueSortType getSortType() {
        // Picker lists always use the default sort, whatever sort the library screen is using.
        return IssueSortType.defaultSort;
    }

    @Override
    protected final boolean isFilterable() {
        // Returning true lets the activity replace the adapter's issues with filtered search
        // results.
        return true;
    }
}
