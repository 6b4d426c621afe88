/*
 * Sends each non-empty query to analytics as JSON with the query text and the Search type. It then
 * records the query in a static field that all instances share.
 */
package com.syvalio.discovery.activity.titleSearch;

import android.text.TextUtils;

import com.syvalio.discovery.metrics.SearchType;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Reports search queries to analytics, skipping a repeat of the last reported query.
 */
public class SearchPresenter {
    /**
     * Static, so a query repeated from a different SearchPresenter instance is still skipped.
     */
    private static String lastQuery;
    public String currentQuery;

    public final synchronized void search(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        // The query is recorded only after the JSON is built and the event is sent. If building
        // fails, the same query can be reported again on the next call.
        if (TextUtils.isEmpty(lastQuery) || !lastQuery.equals(query)) {
            UserAnalytics analytics = UserAnalytics.getInstance();
            UserAction action = UserAction.SEARCH_QUERY;
            try {
                JSONObject object = new JSONObject();
                object.put("query", query);
                object.put("searchType", SearchType.Search.name());
                analytics.sendEvent(action, object.toString());
            } catch (JSONException e) {
                Timber.d(e);
            }
            lastQuery = query;
        }
    }
}
