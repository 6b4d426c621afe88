/*
 * Defines each library list mode as a constant that bundles a sort property, an analytics action,
 * whether rows are issues or titles, and its ordered sort options. Screens read these fields
 * directly and ask getSortTypes for the choices. getOpenFrom maps the filter to an OpenFrom for
 * reporting opens, and bindLabel lets the chosen IssueSortType draw the header label.
 */
package com.syvalio.discovery.view.library;

import android.view.View;
import android.widget.TextView;

import com.syvalio.discovery.Property;
import com.syvalio.discovery.metrics.OpenFrom;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.view.LibraryAdapterBase;

/**
 * Which issues or titles a library list shows. Each filter keeps its chosen sort in its own
 * property, offers its own sort options and names the analytics action sent when the sort
 * changes (null sends none).
 */
public enum IssueFilterType {
    /**
     * NONE and CATEGORY share the browse sort property, so choosing a sort in one also changes it
     * for the other, as it does for PRERELEASE and SEARCH.
     */
    NONE(Property.ISSUE_SORTER_KEY_BROWSE, UserAction.ALL_SORT_FILTER, false,
            IssueSortType.SORT_BY_TITLE, IssueSortType.SORT_BY_DATE, IssueSortType.SORT_BY_LAST_OPENED),
    /**
     * FAVORITES and LATEST_ISSUES_FROM_FAVORITES share a sort property and an action but differ in
     * isIssueUri.
     */
    FAVORITES(Property.ISSUE_SORTER_KEY, UserAction.FAVORITES_SORT_FILTER, false,
            IssueSortType.SORT_BY_TITLE, IssueSortType.SORT_BY_DATE, IssueSortType.SORT_BY_LAST_OPENED),
    CATEGORY(Property.ISSUE_SORTER_KEY_BROWSE, UserAction.ALL_SORT_FILTER, false,
            IssueSortType.SORT_BY_TITLE, IssueSortType.SORT_BY_DATE, IssueSortType.SORT_BY_LAST_OPENED),
    DOWNLOADED(Property.ISSUE_SORTER_KEY_DOWNLOADED, UserAction.DOWNLOAD_SORT_FILTER, true,
            IssueSortType.SORT_BY_LAST_DOWNLOADED, IssueSortType.SORT_BY_TITLE, IssueSortType.SORT_BY_DATE),
    /**
     * PRERELEASE has no analytics action and no last-opened sort.
     */
    PRERELEASE(Property.ISSUE_SORTER_KEY_BROWSE, null, true,
            IssueSortType.SORT_BY_TITLE, IssueSortType.SORT_BY_DATE),
    /**
     * Search results are always sorted by title.
     */
    SEARCH(Property.ISSUE_SORTER_KEY_BROWSE, null, false,
            IssueSortType.SORT_BY_TITLE),
    LATEST_ISSUES_FROM_FAVORITES(Property.ISSUE_SORTER_KEY, UserAction.FAVORITES_SORT_FILTER, true,
            IssueSortType.SORT_BY_TITLE, IssueSortType.SORT_BY_DATE, IssueSortType.SORT_BY_LAST_OPENED),
    COLLECTION_LIST(Property.COLLECTION_LIST_SORTER_KEY, UserAction.MY_COLLECTIONS_SORT_FILTER, false,
            IssueSortType.SORT_BY_LAST_UPDATED, IssueSortType.SORT_BY_TITLE),
    /**
     * Lists date before title, unlike the other filters, so date is the first option shown.
     */
    COLLECTION_ITEM_LIST(Property.COLLECTION_ITEM_LIST_SORTER_KEY, UserAction.IN_COLLECTION_SORT_FILTER, false,
            IssueSortType.SORT_BY_DATE, IssueSortType.SORT_BY_TITLE);

    /**
     * The property holding the name of the chosen IssueSortType.
     */
    public final Property sortProperty;
    public final UserAction userAction;
    /**
     * True when the list shows single issues (the issues URI) rather than titles.
     */
    public final boolean isIssueUri;
    /**
     * Private and copied on read, so callers cannot reorder or replace this constant's array.
     */
    private final IssueSortType[] sortTypes;

    IssueFilterType(Property sortProperty, UserAction userAction, boolean isIssueUri, IssueSortType... sortTypes) {
        this.sortProperty = sortProperty;
        this.userAction = userAction;
        this.isIssueUri = isIssueUri;
        this.sortTypes = sortTypes;
    }

    /**
     * The sort options offered for this filter, in the order the sort dialog lists them.
     */
    public IssueSortType[] getSortTypes() {
        // clone returns a new array on each call, but the IssueSortType elements in it are shared.
        return sortTypes.clone();
    }

    /**
     * Where an issue opened from a list with this filter is reported to come from.
     */
    public OpenFrom getOpenFrom() {
        // NONE, CATEGORY and PRERELEASE fall through to the default and report all titles.
        switch (this) {
            case FAVORITES:
            case LATEST_ISSUES_FROM_FAVORITES:
                return OpenFrom.fromFavorites();
            case DOWNLOADED:
                return OpenFrom.fromDownloads();
            case SEARCH:
                return OpenFrom.fromSearch();
            case COLLECTION_LIST:
            case COLLECTION_ITEM_LIST:
                return OpenFrom.fromUserCollections();
            default:
                return OpenFrom.fromAllTitles();
        }
    }

    /**
     * Shows the label of the list header for the current sort.
     */
    public void bindLabel(TextView label, IssueSortType sortType, LibraryAdapterBase adapter) {
        // Makes the label visible before delegating, so a label hidden earlier reappears; the sort
        // type then binds it with the adapter.
        label.setVisibility(View.VISIBLE);
        sortType.bindLabel(label, adapter);
    }
}
