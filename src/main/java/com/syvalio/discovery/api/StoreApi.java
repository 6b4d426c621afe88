/*
 * Declares the store web service as a Retrofit interface, where each method describes one HTTP
 * request. Path segments come from @Path arguments, query parameters from @Query, form fields from
 * @Field and per-call headers from @Header. Methods returning Call are run by their callers, as
 * the request classes do with execute() and body(). Methods returning Observable emit the result
 * to subscribers instead. The interface holds no state; relative paths resolve against the base
 * URL of the Retrofit instance that creates it, which the request classes get from ApiProvider
 * through getStoreApi or getSecureStoreApi.
 */
package com.syvalio.discovery.api;

import com.syvalio.discovery.api.response.ApiResponse;
import com.syvalio.discovery.api.response.CategoriesResponse;
import com.syvalio.discovery.api.response.ConfigResponse;
import com.syvalio.discovery.api.response.EntitlementsAccessResponse;
import com.syvalio.discovery.api.response.FavoritesResponse;
import com.syvalio.discovery.api.response.IssueResponse;
import com.syvalio.discovery.api.response.IssuesResponse;
import com.syvalio.discovery.api.response.MetablockResponse;
import com.syvalio.discovery.api.response.PreferencesResponse;
import com.syvalio.discovery.api.response.SearchConfigResponse;
import com.syvalio.discovery.api.response.SignInResponse;
import com.syvalio.discovery.api.response.TitlesResponse;
import com.syvalio.discovery.api.response.UnlimitedTitlesResponse;

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface StoreApi {

  /**
   * Takes no arguments; the response body is converted into ConfigResponse by the converter of the
   * creating Retrofit instance.
   */
  @GET("config")
  Call<ConfigResponse> getConfiguration();

  /**
   * Sends the token in the deviceToken form field, the same field name that unregisterPushToken
   * uses for push/unregister.
   */
  @FormUrlEncoded
  @POST("push/register")
  Call<ApiResponse> postRegisterForGCM(@Field("deviceToken") String deviceId);

  @GET("user/favorites")
  Call<FavoritesResponse> getFavorites();

  /**
   * The add and remove values travel as query parameters, not in the body; the caller still
   * supplies a body object, which the configured converter serializes.
   */
  @POST("user/favorites")
  Call<ApiResponse> postFavorites(@Query("add") String inAdd,
                                    @Query("remove") String inRemove,
                                    @Body Object emptyBody);

  /**
   * Both flags are sent as form fields, each encoded as the text true or false.
   */
  @FormUrlEncoded
  @POST("accounts/preferences")
  Call<ApiResponse> postUserPreferences(@Field("email_notification_preference")
                                        boolean inEmailNotificationPreference,
                                        @Field("tray_notification_preference")
                                        boolean inTrayNotificationPreference);

  /**
   * The auth token is passed on each call rather than set as a shared header; Retrofit leaves out
   * a header whose value is null.
   */
  @GET("search/config")
  Call<SearchConfigResponse> getSearchConfig(@Header("X-NIM-STORE-AUTH-TOKEN") String inAuthToken);

  @GET("entitlements/access")
  Call<EntitlementsAccessResponse> getEntitlementsAccess();

  @GET("accounts/preferences")
  Call<PreferencesResponse> getUserPreferences();

  /**
   * Example: getTitles("us", "tablet") requests products/newsstand/us/v3/tablet.
   */
  @GET("products/newsstand/{catalog}/v3/{deviceClass}")
  Call<TitlesResponse> getTitles(
      @Path("catalog") String inCatalogName,
      @Path("deviceClass") String inDeviceClassName
  );

  @GET("products/unlimited/{catalog}/titles")
  Call<UnlimitedTitlesResponse> getUnlimitedTitles(
      @Path("catalog") String inCatalogName);

  /**
   * titleId is a long written into the path in decimal form, so 42 gives
   * products/titles/42/issues/v3/ followed by the device class.
   */
  @GET("products/titles/{titleId}/issues/v3/{deviceClass}")
  Call<IssuesResponse> getIssues(@Path("titleId") long inTitleId,
                                 @Path("deviceClass") String inDeviceClassName);

  @GET("products/issues/{issueId}/v2/{device}")
  Call<IssueResponse> getIssueById(@Path("issueId") String inIssueId,
                                   @Path("device") String inDeviceClassName);

  /**
   * The fixed readerType=V4 query stays in the path and presentationClass is appended after it, so
   * getMetablock("abc", "phone") requests
   * entitlements/metablock/abc/v2?readerType=V4&presentationClass=phone.
   */
  @GET("entitlements/metablock/{issueId}/v2?readerType=V4")
  Call<MetablockResponse> getMetablock(@Path("issueId") String inIssueId,
                                  @Query("presentationClass") String presentationClass);

  /**
   * Hits the same path as getIssueByCoverDateObs, but returns a Call that the caller runs itself.
   */
  @GET("products/issues/{nkc}/{coverDate}")
  Call<IssueResponse> getIssueByCoverDate(@Path("nkc") String inNkc,
                                          @Path("coverDate") String inCoverDate);

  /**
   * Credentials go in the j_username and j_password form fields, and needAuthToken is sent as true
   * or false.
   */
  @POST("login")
  @FormUrlEncoded
  Observable<SignInResponse> signIn(@Field("j_username") String inUsername,
                            @Field("j_password") String inPassword,
                            @Field("needAuthToken") boolean inNeedAuthToken);

  /**
   * Uses the same j_username and j_password field names as signIn, but fills them with a number
   * and a flow id.
   */
  @POST("rogers/login")
  @FormUrlEncoded
  Observable<SignInResponse> rogersSignIn(@Field("j_username") String inNumber,
                            @Field("j_password") String inFlowId,
                            @Field("needAuthToken") boolean inNeedAuthToken);

  @POST("social/login")
  @FormUrlEncoded
  Observable<SignInResponse> socialSignIn(@Field("provider") String inProvider,
                                  @Field("socialUserId") String inUserId,
                                  @Field("accessToken") String inAuthToken,
                                  @Field("expiresIn") String inExpiresIn);

  @POST("social/disconnect/client")
  @FormUrlEncoded
  Observable<ApiResponse> socialDisconnect(@Field("provider") String inProvider,
                                           @Field("accessToken") String inAccessToken,
                                           @Field("socialUserId") String inUserId);

  /**
   * Both connectAccount overloads post to the same endpoint; this one also sends an authToken
   * field, and the next one leaves it out.
   */
  @POST("social/connect/client")
  @FormUrlEncoded
  Observable<SignInResponse> connectAccount(@Field("authToken") String inAuthToken,
                                            @Field("provider") String inProvider,
                                            @Field("socialUserId") String inUserId,
                                            @Field("accessToken") String inAccessToken,
                                            @Field("limitedTrial") boolean inLimitedTrial);

  @POST("social/connect/client")
  @FormUrlEncoded
  Observable<SignInResponse> connectAccount(@Field("provider") String inProvider,
                                            @Field("socialUserId") String inUserId,
                                            @Field("accessToken") String inAccessToken,
                                            @Field("limitedTrial") boolean inLimitedTrial);

  /**
   * The sales-channel value goes in the X-Nimsaleschannel header while the social credentials go
   * in the form body; createAccount sends the same header.
   */
  @POST("social/createaccount")
  @FormUrlEncoded
  Observable<SignInResponse> autoCreateAccount(
      @Header("X-Nimsaleschannel") String nimSalesChannel,
      @Field("provider") String inProvider,
      @Field("socialUserId") String inUserId,
      @Field("accessToken") String inAccessToken);

  @POST("accounts")
  @FormUrlEncoded
  Observable<SignInResponse> createAccount(@Header("X-Nimsaleschannel") String nimSalesChannel,
                                           @Field("email") String email,
                                           @Field("password") String password,
                                           @Field("keepMeUpToDate") boolean
                                           inKeepMeUpToDate);

  @GET("privilege/futureIssues/v2/{deviceClass}")
  Call<IssuesResponse> getPrereleaseIssues(@Path("deviceClass") String deviceClassName);

  @FormUrlEncoded
  @POST("push/unregister")
  Observable<ApiResponse> unregisterPushToken(@Field("deviceToken") String token);

  /**
   * Wrapping the body in Response keeps the status code and headers available and leaves the body
   * as raw bytes for the caller to parse.
   */
  @GET("articles/{titleKeyCode}/{coverSortDate}/article/{riUuid}/v2")
  Observable<Response<ResponseBody>> getArticleMetablockObs(
      @Path("titleKeyCode") String inTitleKeyCode,
      @Path("coverSortDate") String inCoverSortDate,
      @Path("riUuid") String inRiUuid,
      @Query("presentationClass") String inPresentationClass,
      @Query("deviceClass") String inDeviceClass,
      @Header("X-NIM-STORE-AUTH-TOKEN") String inStoreAuthToken);

  /**
   * Returns the same raw response shape as the article call, but is keyed by page id and sends no
   * presentationClass.
   */
  @GET("articles/{titleKeyCode}/{coverSortDate}/page/{pageId}")
  Observable<Response<ResponseBody>> getPageMetablockObs(
      @Path("titleKeyCode") String inTitleKeyCode,
      @Path("coverSortDate") String inCoverSortDate,
      @Path("pageId") String inPageId,
      @Query("deviceClass") String inDeviceClass,
      @Header("X-NIM-STORE-AUTH-TOKEN") String inStoreAuthToken);

  /**
   * Observable version of getIssueByCoverDate, requesting the same path.
   */
  @GET("products/issues/{nkc}/{coverDate}")
  Observable<IssueResponse> getIssueByCoverDateObs(@Path("nkc") String inNkc,
                                          @Path("coverDate") String inCoverDate);

  /**
   * Categories are keyed by catalog and locale; CategoriesWebserviceRequest passes
   * NimEnv.getLocale() as the locale.
   */
  @GET("products/categories/{catalog}/{locale}")
  Call<CategoriesResponse> getCategories(
      @Path("catalog") String inCatalogId,
      @Path("locale") String inLocale
  );
}
