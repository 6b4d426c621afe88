/*
 * Retrofit interface that POSTs a metrics request body to the events endpoint with the gzip query
 * flag set. The date, user id and event auth token go as headers. It returns a Call that the
 * caller executes itself.
 */
package com.syvalio.discovery.api;

import com.syvalio.discovery.api.response.ApiResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface MetricsApi {

    @POST("events?gzip=true")
    Call<ApiResponse> postMetrics(@Body RequestBody metrics,
                                  @Header("Date") String date,
                                  @Header("X-NIM-USERID") long userId,
                                  @Header("X-NIM-EVENT-AUTHTOKEN") String sharedSecret);
}
