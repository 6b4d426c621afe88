package com.syvalio.discovery.activity.search;

import android.arch.lifecycle.MutableLiveData;

import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.SearchResponse;
import com.syvalio.discovery.metrics.SearchType;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Keeps at most one search request in flight: each new search cancels the previous one.
 */
public class StoriesSearchRepository {

    private Call<SearchResponse> searchCall;

    /**
     * Search for stories, posting the Retrofit response to the given live data.
     * Stores caller so we can cancel if necessary.
     *
     * @param liveData HTTP response data holder
     * @param searchQueryParams Query parameters
     * @param queryText The raw query text, for metrics
     * @param searchType The search type, for metrics
     * @param sortOrder The sort mode, for metrics
     * @param eventCategory The event category, for metrics
     */
    public final void search(final MutableLiveData<Response<SearchResponse>> liveData,
                      Map<String, String> searchQueryParams,
                      final String queryText, final SearchType searchType,
                      final SortOrder sortOrder, final String eventCategory) {
        // The cancelled call's late onResponse is dropped by the isCanceled check below, so stale
        // results never replace newer ones.
        if (searchCall != null) {
            // There is another request in flight, cancel it
            searchCall.cancel();
        }
        searchCall = ApiProvider.getSearchApi().searchStories(searchQueryParams);
        // Used only on the failure path. Successful responses take their timing from the raw
        // response instead.
        final long requestStartMillis = System.currentTimeMillis();
        Callback<SearchResponse> searchResponseCallback = new Callback<SearchResponse>() {
            @Override
            public void onResponse(Call<SearchResponse> call, Response<SearchResponse> response) {
                // A response without a body throws when numFound is read. By then the response has
                // already been posted, and the exception is only logged.
                try {
                    if (call.isCanceled()) {
                        return;
                    }
                    liveData.setValue(response);
                    // A null searchType posts the result but records no metrics.
                    if (searchType != null) {
                        int numResults = response.body().response.numFound;
                        long timeToResponse = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
                        UserAnalytics.getInstance().trackSearch(UserAction.SEARCH_QUERY, queryText,
                                numResults, timeToResponse, sortOrder, searchType,
                                eventCategory);
                    }
                } catch (Exception ex) {
                    Timber.d(ex);
                }
            }

            @Override
            public void onFailure(Call<SearchResponse> call, Throwable t) {
                if (call.isCanceled()) {
                    return;
                }
                // Failures are tracked with 0 results and the time measured from enqueue.
                long timeToResponse = System.currentTimeMillis() - requestStartMillis;
                liveData.setValue(liveData.getValue());
                if (searchType != null) {
                    UserAnalytics.getInstance().trackSearch(UserAction.SEARCH_QUERY, queryText, 0,
                            timeToResponse, sortOrder, searchType, eventCategory);
                }
                Timber.d(t);
            }
        };
        // enqueue returns at once, and the callbacks post to liveData later.
        searchCall.enqueue(searchResponseCallback);
    }
}
