package com.syvalio.discovery.activity.search;

import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.response.SearchConfigResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Fetches the search configuration from the server.
 */
public class WhiteListTitlesRepository {
    /**
     * The filter query string returned by the search config. The initial value is an empty
     * string. The {@link #loadSearchConfig()} method fetches an actual query value from the server.
     */
    private String filterQuery = "";

    /**
     * On the first call, retrieves the search config from the server, but thereafter returns a cached value.
     * Until the request has completed, the empty value is returned.
     *
     * @return The filter query for the titles that can be searched.
     */
    final String getTitles() {
        // An empty value means no config has been stored yet. Every call while it is empty starts
        // another request and still returns the empty string, because the load is asynchronous.
        if (TextUtils.isEmpty(filterQuery)) {
            loadSearchConfig();
        }
        return filterQuery;
    }

    /**
     * Retrieve the search config for this app and store its filter query.
     */
    final void loadSearchConfig() {
        String proxyToken = Property.STORE_AUTH_TOKEN.getDefaultString(NimApplication.getInstance());
        Call<SearchConfigResponse> searchConfigRequest = ApiProvider.getSecureStoreApi().getSearchConfig(proxyToken);
        searchConfigRequest.enqueue(new Callback<SearchConfigResponse>() {
            @Override
            public void onResponse(Call<SearchConfigResponse> call, Response<SearchConfigResponse> response) {
                // A null response or body gives an empty status, so filterQuery is left unchanged.
                String status = response != null && response.body() != null
                        ? response.body().status
                        : "";
                // Only an "OK" status replaces the filter query. Any other outcome keeps the old
                // value, so the next getTitles call tries again.
                if ("OK".equals(status)) {
                    filterQuery = response.body().result.fq;
                }
            }

            @Override
            public void onFailure(Call<SearchConfigResponse> call, Throwable t) {
                // A network failure is only logged, and filterQuery keeps its current value.
                Timber.d(t);
            }
        });
    }
}
