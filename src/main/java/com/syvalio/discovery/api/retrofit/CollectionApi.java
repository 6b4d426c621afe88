/*
 * Declares the Retrofit endpoints for collections: the home feed for a catalog, single-collection
 * lookup, create, update and delete, the user's own collections, collections by channel, and
 * adding, updating and removing the items in a collection. Each method returns an RxJava
 * Observable, so nothing is sent until a caller subscribes. The write calls on an existing
 * collection take an ETag that is sent as If-Match.
 */
package com.syvalio.discovery.api.retrofit;

import com.syvalio.discovery.api.request_body.AddArticleToCollection;
import com.syvalio.discovery.api.request_body.CreateCollectionRequestBody;
import com.syvalio.discovery.api.request_body.RemoveArticleFromCollection;
import com.syvalio.discovery.api.request_body.UpdateCollectionItemBody;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionChannelType;
import com.syvalio.discovery.model.TypedCollectionArticle;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CollectionApi {
  String QUERY_PARAM_DEVICE = "deviceClass";

  @GET("home/{catalog}")
  Observable<List<Collection>> getHomeCollection(@Path("catalog") String catalog);

  /**
   * The result is wrapped in Response so the caller can read the status code and headers, such as
   * the ETag needed by later writes, and not just the body.
   */
  @GET("collection/{collectionId}")
  Observable<Response<Collection>> getCollectionById(@Path("collectionId") String collectionId);

  @POST("collection")
  Observable<Collection> createCollection(@Body CreateCollectionRequestBody requestBody);

  /**
   * The etag value goes into the If-Match header, so the server can reject the update when the
   * collection changed after that ETag was read.
   */
  @PUT("collection/{collectionId}")
  Observable<Collection> updateCollection(@Header("If-Match") String etag,
      @Path("collectionId") String collectionId, @Body CreateCollectionRequestBody requestBody);

  @GET("user/@me")
  Observable<List<Collection>> getMyCollections();

  @DELETE("collection/{collectionId}")
  Observable<Response<Void>> deleteCollection(@Path("collectionId") String collectionId);

  /*Collection Item*/
  @GET("channel/{channelType}/{channelId}")
  Observable<List<Collection>> getCollectionsByChannel(
      @Path("channelType") CollectionChannelType channelType,
      @Path("channelId") String issueId);

  @PUT("collection/{collectionId}/item")
  Observable<List<CollectionArticle>> updateCollectionItem(@Header("If-Match") String etag,
      @Path("collectionId") String collectionId, @Body List<UpdateCollectionItemBody> requestBody);

  /**
   * Wrapped in Response so the caller can read the headers of a successful add as well as the
   * typed items that came back.
   */
  @POST("collection/{collectionId}/item")
  Observable<Response<List<TypedCollectionArticle>>> addArticleToCollection(
      @Header("If-Match") String etag, @Path("collectionId") String collectionId,
      @Body List<AddArticleToCollection> requestBody);

  @HTTP(method = "DELETE", path = "collection/{collectionId}/item", hasBody = true)
  Observable<Response<Void>> removeArticlesFromCollection(@Header("If-Match") String etag,
      @Path("collectionId") String collectionId,
      @Body List<RemoveArticleFromCollection> requestBody);
}
