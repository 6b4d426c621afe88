package com.syvalio.discovery.activity.search;

import com.syvalio.discovery.R;

/**
 * Represents the possible choices for search sort order available to the user.
 */
public enum SortOrder {
    /**
     * Sort by "best match" (relevancy)
     */
    bestMatch(R.id.sortBestMatch, "", "bestMatch"),
    /**
     * Sort in descending order by cover date
     */
    newestFirst(R.id.sortNewestFirst, "cover_sort_date desc", "newest");

    /**
     * Empty for bestMatch, and a search-order string for newestFirst.
     */
    public final int viewId;
    public final String queryValue;
    public final String metricValue;

    SortOrder(int viewId, String queryValue, String metricValue) {
        this.viewId = viewId;
        this.queryValue = queryValue;
        this.metricValue = metricValue;
    }

    /**
     * Any id that matches no entry, including -1 for no checked radio button, falls back to
     * bestMatch.
     */
    public static SortOrder fromViewId(int viewId) {
        for (SortOrder order : SortOrder.values()) {
            if (viewId == order.viewId) {
                return order;
            }
        }
        return SortOrder.bestMatch;
    }
}
