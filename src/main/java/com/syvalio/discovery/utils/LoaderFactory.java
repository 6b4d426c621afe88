/*
 * Builds a CursorLoader for the library screen from a filter type, a sort type, a category id and
 * the login state. createIssueLoader chooses a sort order, then a content URI, then builds a
 * selection string clause by clause with appendCondition. LIMIT and GROUP BY are appended as raw
 * text to the sort order and selection strings, since the loader accepts only these strings.
 */
package com.syvalio.discovery.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.syvalio.discovery.db.tables.ContentStatusTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Title;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.view.library.IssueFilterType;
import com.syvalio.discovery.view.library.IssueSortType;

/**
 * Creates CursorLoaders for Library that filters/sorts issues/titles in specific ways.
 */
public class LoaderFactory {
    /** Condition for filtering a query to only visible issues/titles */
    private static final String VISIBLE_STATE_FILTER =
            "(" + ContentStatusTable.Columns.state + "!='" + ContentStatus.State.GONE + "' AND " +
                ContentStatusTable.Columns.state + "!='" + ContentStatus.State.UNKNOWN + "') OR " +
            "(" + ContentStatusTable.Columns.state_etv + "!='" + ContentStatus.State.GONE + "' AND " +
                ContentStatusTable.Columns.state_etv + "!='" + ContentStatus.State.UNKNOWN + "')";

    /**
     * Creates a CursorLoader based on how you want the issues/titles to be filtered/sorted.
     * @param issueFilterType The way to filter the issues/titles
     * @param categoryId the category to load
     * @param issueSortType the way to sort the issues/titles
     */
    public static CursorLoader createIssueLoader(final Context context, final IssueFilterType issueFilterType,
                                                 final long categoryId, final IssueSortType issueSortType, boolean isUserLoggedIn) {
        final CursorLoader loader = new CursorLoader(context);

        // Issue rows are wanted when the filter targets the issue URI or the sort type counts as
        // recent. This flag picks issue or title date columns below and adds the prerelease
        // clause.
        boolean getIssue = issueFilterType.isIssueUri || issueSortType.isRecent();
        String sortOrder;
        if (issueSortType == IssueSortType.SORT_BY_DATE) {
            if (getIssue) {
                sortOrder = IssueContract.Issue.goLiveDate + " DESC," + IssueContract.Title.titleName + " COLLATE NOCASE ASC";
            } else {
                sortOrder = IssueContract.Title.latestGoLiveDate + " DESC," + IssueContract.Title.titleName + " COLLATE NOCASE ASC";
            }
        } else if (issueSortType == IssueSortType.SORT_BY_LAST_OPENED) {
            sortOrder = IssueContract.Issue.lastOpenedDate + " DESC";
        } else if (issueSortType == IssueSortType.SORT_BY_LAST_DOWNLOADED) {
            sortOrder = "content_status." + ContentStatusTable.Columns.updated.name() + " DESC";
        } else {
            if (getIssue) {
                // sort alphabetically and then by date
                sortOrder = IssueContract.Title.titleName + " COLLATE NOCASE ASC," + IssueContract.Issue.goLiveDate + " DESC";
            } else {
                // sort alphabetically
                sortOrder = IssueContract.Title.titleName + " COLLATE NOCASE ASC";
            }
        }

        // The limit rides on the sort order. For example, date sorting of titles with limit 10
        // gives the latest go-live column DESC, then the name column COLLATE NOCASE ASC, then
        // LIMIT 10.
        if(issueSortType.limit != null) {
            sortOrder += " LIMIT " + issueSortType.limit;
        }

        String selection = "";
        if (issueSortType == IssueSortType.SORT_BY_LAST_OPENED) {
            // Last-opened sorting leaves out rows whose lastOpenedDate is 0.
            selection = IssueContract.Issue.lastOpenedDate + "!=0";
        }

        Uri uri;
        // Download, prerelease and latest-from-favorites filters query the issues URI, and the
        // category id is ignored for them.
        if (IssueFilterType.DOWNLOADED == issueFilterType ||
                IssueFilterType.PRERELEASE == issueFilterType ||
                IssueFilterType.LATEST_ISSUES_FROM_FAVORITES == issueFilterType) {
            uri = IssueContract.issuesUri;
        } else if (IssueSortType.SORT_BY_LAST_OPENED == issueSortType) {
            // Category ids -2 and -1 both select the whole issues URI here; any other id scopes
            // the query to that category.
            if (categoryId == -2L || categoryId == -1L) {
                uri = IssueContract.issuesUri;
            } else {
                uri = IssueContract.issueCategoryUriForId(categoryId);
            }
        } else if (issueFilterType == IssueFilterType.FAVORITES) {
            uri = IssueContract.favoriteTitlesUri;
        } else {
            // For titles only -2 selects all titles; -1 is passed to titleCategoryUriForId like
            // any other id.
            if (categoryId == -2L) {
                uri = IssueContract.titlesUri;
            } else {
                uri = IssueContract.titleCategoryUriForId(categoryId);
            }
        }

        if (IssueFilterType.DOWNLOADED == issueFilterType) {
            //by default we don't want get issues with hidden state
            //Select downloaded issues including non-viewable
            selection = appendCondition(selection, VISIBLE_STATE_FILTER);
        } else if (IssueFilterType.LATEST_ISSUES_FROM_FAVORITES == issueFilterType) {
            // select issues only from favorites
            selection = appendCondition(selection, IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE + "' OR " +
                    IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE_PENDING + "'");
        }

        // Issue queries always get a prerelease clause: 1 for the PRERELEASE filter and 0 for
        // everything else, so other issue views exclude prerelease issues.
        if (getIssue) {
            boolean isPrerelease = IssueFilterType.PRERELEASE == issueFilterType;
            selection = appendCondition(selection, IssueContract.Issue.isPrerelease + "=" + (isPrerelease ? "1" : "0"));
        }

        // With last-opened sorting and category -1 the URI is the plain issues URI, so a favorites
        // filter has to be applied here as a clause.
        if (IssueSortType.SORT_BY_LAST_OPENED == issueSortType && -1 == categoryId && IssueFilterType.FAVORITES == issueFilterType) {
            // select issues only from favorites
            selection = appendCondition(selection, IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE + "' OR " +
                    IssueContract.Title.favorite + "='" + Title.FavoritedState.FAVORITE_PENDING + "'");
        }

        PurchaseType purchaseType = PurchaseType.getCurrent();

        // Logged-in users without the UNLIMITED_PREMIUM purchase type do not see titles of that
        // subscription type; logged-out users get no such clause.
        if (isUserLoggedIn && purchaseType != PurchaseType.UNLIMITED_PREMIUM) {
            selection = appendCondition(selection, "'" + Title.SubscriptionType.UNLIMITED_PREMIUM.name()
                + "' !=" + TitleTable.Columns.subscription_type.name());
        }

        // GROUP BY goes last so that each title keycode yields one row; no WHERE condition may be
        // appended after it.
        if (issueFilterType == IssueFilterType.LATEST_ISSUES_FROM_FAVORITES) {
            selection += " GROUP BY " + IssueContract.Title.titleKeycode;
        }

        loader.setUri(uri);
        loader.setProjection(IssueContract.Issue.fullProjection);
        loader.setSelection(selection);
        loader.setSortOrder(sortOrder);

        // A throttle of 0 delivers content changes to the loader without delay.
        loader.setUpdateThrottle(0);
        return loader;
    }

    /**
     * Each added condition is wrapped in parentheses so that its OR does not mix with the AND
     * joins. For example, the selection 'a!=0' plus 'x OR y' gives 'a!=0 AND (x OR y)', and an
     * empty selection plus 'x OR y' gives '(x OR y)'.
     */
    private static String appendCondition(String selection, String condition) {
        if (TextUtils.isEmpty(selection)) {
            selection = "(" + condition + ")";
        } else {
            selection += " AND (" + condition + ")";
        }
        return selection;
    }

}
