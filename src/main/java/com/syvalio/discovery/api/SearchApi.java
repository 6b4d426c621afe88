package com.syvalio.discovery.api;

import com.syvalio.discovery.api.response.SearchResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

//makes synchronous call
public interface SearchApi {

    // made api call for solr
    @GET("solr/collection1/nimselect")
    Call<SearchResponse> searchStories(@QueryMap Map<String, String> params);
}
