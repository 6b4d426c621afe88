/*
 * Builds and caches Retrofit clients for the store, secure store, metrics, collections and search
 * services. Each getter creates its client on first call and keeps it in a static field until
 * reset clears it. A client's base URL comes from a shared preference whose key is a string
 * resource, with a second string resource as the default. All clients share one persistent cookie
 * jar and one Gson setup for polymorphic collection items, and each has a service interceptor that
 * sets the User-Agent, adds query parameters and auth headers, and logs or reacts to failed
 * responses. Only the collections client gets the authenticator, which refreshes entitlements and
 * retries with the current collections token.
 */
package com.syvalio.discovery.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.exception.BadRequestException;
import com.syvalio.discovery.api.exception.MissingAuthTokenException;
import com.syvalio.discovery.api.exception.RequestFailedException;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.api.retrofit.CollectionApi;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.model.CollectionItemType;
import com.syvalio.discovery.model.CollectionPage;
import com.syvalio.discovery.model.CollectionProxy;
import com.syvalio.discovery.model.TypedCollectionArticle;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ApiProvider {

    /**
     * Cached clients, null until their getter first runs and again after reset; every read and
     * write goes through synchronized static methods, so all of them share the class lock.
     */
    @Nullable
    private static StoreApi storeApi, secureStoreApi;
    @Nullable
    private static MetricsApi metricsApi;
    @Nullable
    private static CollectionApi collectionApi;
    @Nullable
    private static SearchApi searchApi;

    /**
     * Shared by every client buildApi creates; after reset the next build makes a new jar over the
     * same SharedPreferences-backed persistor.
     */
    @Nullable
    private static CookieJar cookieJar;

    /**
     * OkHttp calls this on an authentication challenge such as HTTP 401 for a collections call;
     * returning null gives up and hands that response back, otherwise the returned request is sent
     * again.
     */
    private static final Authenticator authenticator = new Authenticator() {
        private static final int FETCH_DURATION = 60 * 1000; // one minute
        // Starts at 0, so the first challenge always triggers an entitlement fetch.
        private long lastFetchMillis = 0;

        @Override
        public synchronized Request authenticate(Route route, Response response) {
            // Refresh entitlements at most once per FETCH_DURATION
            if (System.currentTimeMillis() > lastFetchMillis + FETCH_DURATION) {
                EntitlementsWebserviceRequest.fetchEntitlements();
                // Taken after the fetch call returns, so the window counts from then; e.g. a call
                // returning at t=100000 ms blocks further fetches until t exceeds 160000 ms.
                lastFetchMillis = System.currentTimeMillis();
            }

            // Read fresh on each challenge rather than cached, so any token stored since the
            // original request was built is the one retried with.
            final String authToken = Property.COLLECTIONS_AUTH_TOKEN.getDefaultString(NimApplication.getInstance());
            if (TextUtils.isEmpty(authToken)) {
                return null;
            }

            // Removing first keeps a single Authentication header; addHeader alone would append a
            // second one next to the token CollectionsRequestInterceptor already set.
            return response.request().newBuilder()
                    .removeHeader("Authentication")
                    .addHeader("Authentication", authToken)
                    .build();
        }
    };

    /**
     * Each getter builds its client once and returns the cached instance afterwards; being
     * synchronized, concurrent first calls build only one.
     */
    @NonNull
    public static synchronized StoreApi getStoreApi() {
        if (storeApi == null) {
            storeApi = createApiFromResources(StoreApi.class, R.string.property_store_endpoint_url,
                    R.string.api_store_endpoint_url, new StoreRequestInterceptor(), null);
        }
        return storeApi;
    }

    /**
     * Same endpoint interface as getStoreApi but with its own URL and an interceptor that also
     * attaches the store auth token.
     */
    @NonNull
    public static synchronized StoreApi getSecureStoreApi() {
        if (secureStoreApi == null) {
            secureStoreApi = createApiFromResources(StoreApi.class, R.string.property_secure_store_endpoint_url,
                    R.string.api_secure_store_endpoint_url, new SecureStoreRequestInterceptor(), null);
        }
        return secureStoreApi;
    }

    @NonNull
    public static synchronized MetricsApi getMetricsApi() {
        if (metricsApi == null) {
            metricsApi = createApiFromResources(MetricsApi.class, R.string.property_metrics_endpoint_url,
                    R.string.api_metrics_endpoint_url, new BaseRequestInterceptor(), null);
        }
        return metricsApi;
    }

    /**
     * The only client given the authenticator, so only collections calls are retried after an auth
     * challenge.
     */
    @NonNull
    public static synchronized CollectionApi getCollectionApi() {
        if (collectionApi == null) {
            collectionApi = createApiFromResources(CollectionApi.class, R.string.property_collections_endpoint_url,
                    R.string.api_collections_endpoint_url, new CollectionsRequestInterceptor(), authenticator);
        }
        return collectionApi;
    }

    @NonNull
    public static synchronized SearchApi getSearchApi() {
        if (searchApi == null) {
            searchApi = createApiFromResources(SearchApi.class, R.string.property_search_endpoint_url,
                    R.string.api_search_endpoint_url, new SearchRequestInterceptor(), null);
        }
        return searchApi;
    }

    /**
     * Looks up the preference keyed by the text of propertyRes; when it is absent the text of
     * endpointUrlRes is the URL, so a stored override wins over the built-in endpoint.
     */
    @NonNull
    private static <T> T createApiFromResources(@NonNull Class<T> apiClass, @StringRes int propertyRes, @StringRes int endpointUrlRes, @Nullable Interceptor interceptor, @Nullable Authenticator authenticator) {
        Context context = NimApplication.getInstance();
        SharedPreferences preferences = Property.getPreferences(context);
        Resources res = context.getResources();
        return buildApi(apiClass,
                preferences.getString(res.getString(propertyRes),
                        res.getString(endpointUrlRes)),
                interceptor, authenticator);
    }

    /**
     * Each call makes a new OkHttp client and Retrofit instance, so services share only the cookie
     * jar and the Gson setup, not connection settings.
     */
    @NonNull
    private static <T> T buildApi(@NonNull Class<T> apiClass, @NonNull String url, @Nullable Interceptor interceptor, @Nullable Authenticator authenticator) {
        // Retrofit rejects a base URL that does not end in '/', so a URL ending in /api becomes
        // one ending in /api/ and relative endpoint paths resolve beneath it.
        if (!url.endsWith("/")) {
            url += "/";
        }

        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder()
                .cookieJar(getCookieJar())
                .followSslRedirects(true)
                .followRedirects(true);

        // builder is the same object as okhttpBuilder; the service interceptor is added before the
        // logging one, so it runs outermost and the logger sees its header and query changes.
        OkHttpClient.Builder builder = okhttpBuilder.addInterceptor(interceptor);

        // At level NONE this interceptor passes everything through without logging.
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(logInterceptor);

        if (authenticator != null) {
            builder.authenticator(authenticator);
        }

        // On KitKat and below, use TlsSocketFactory with the platform's default trust manager
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            try {
                TrustManager[] trustManagers;
                // Asks the platform for its default X509 trust manager, which OkHttp needs
                // alongside a custom socket factory; anything other than exactly one
                // X509TrustManager is rejected.
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                trustManagers = factory.getTrustManagers();
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                // Only on API 19 and below is TlsSocketFactory installed; newer versions keep
                // OkHttp's default socket factory.
                builder.sslSocketFactory(new TlsSocketFactory(), (X509TrustManager) trustManagers[0]);
            } catch (GeneralSecurityException e) {
                throw new AssertionError();
            }
        }

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(url)
                .client(builder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        // Gson reads the "type" field to pick a subclass, matching it against the enum constant
        // names such as ARTICLE; for CollectionItem, ARTICLE, PAGE and COLLECTION map to three
        // classes, while TypedCollectionArticle maps ARTICLE to itself and PAGE to CollectionPage.
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(RuntimeTypeAdapterFactory
                        .of(CollectionItem.class, "type")
                        .registerSubtype(CollectionArticle.class, CollectionItemType.ARTICLE.name())
                        .registerSubtype(CollectionPage.class, CollectionItemType.PAGE.name())
                        .registerSubtype(CollectionProxy.class, CollectionItemType.COLLECTION.name()))
                .registerTypeAdapterFactory(RuntimeTypeAdapterFactory
                        .of(TypedCollectionArticle.class, "type")
                        .registerSubtype(TypedCollectionArticle.class, CollectionItemType.ARTICLE.name())
                        .registerSubtype(CollectionPage.class, CollectionItemType.PAGE.name()))
                .registerTypeAdapter(Integer.class, new IntegerTypeAdapter())
                .create();

        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
        // create returns a dynamic implementation of apiClass whose calls go through this client
        // and converter, with RxJava2 return types handled by the call adapter.
        return retrofitBuilder.build().create(apiClass);
    }

    @NonNull
    private static synchronized CookieJar getCookieJar() {
        if (cookieJar == null) {
            cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(NimApplication.getInstance()));
        }

        return cookieJar;
    }

    /**
     * Every service interceptor builds on this template: intercept is final and always sets
     * User-Agent, then calls addRequestParams and addAuthHeaders, which subclasses override; the
     * base versions return the request unchanged, as the metrics client uses them.
     */
    private static class BaseRequestInterceptor implements Interceptor {
        @Override
        public final Response intercept(Chain chain) throws IOException {
            // header replaces any existing User-Agent rather than adding a second one.
            Request request = chain.request().newBuilder().header("User-Agent", NimEnv.getArtifactId()).build();
            request = addRequestParams(request);
            request = addAuthHeaders(request);

            // Failures are only logged or acted on; the response is returned unchanged either way,
            // so callers still see the error status.
            Response response = chain.proceed(request);
            if (!response.isSuccessful()) {
                // peekBody copies up to 10000 bytes without consuming the body, so the caller can
                // still read the error body afterwards.
                String errorMessage = response.peekBody(10000L).string();
                if (response.code() == 400) {
                    BadHttpRequestResponse badRequestResponse;
                    try {
                        // An unparsable body leaves badRequestResponse null, and an empty body
                        // also gives null; both are treated as an ordinary bad request.
                        badRequestResponse = new GsonBuilder().create()
                                .fromJson(errorMessage, BadHttpRequestResponse.class);
                    } catch (JsonParseException e) {
                        badRequestResponse = null;
                    }
                    // Only a 400 whose JSON errorMessage equals "Missing auth token" exactly logs
                    // the user out and posts AuthenticationFailedEvent to the main thread, since
                    // this code runs on the thread executing the call.
                    if (badRequestResponse != null && "Missing auth token".equals(badRequestResponse.errorMessage)) {
                        Timber.d(new MissingAuthTokenException(response.code(), request.url(), request.headers(), errorMessage),
                                "User has been logged out");
                        NimApplication.logout();
                        Events.postOnMainThread(new AuthenticationFailedEvent());
                    } else {
                        Timber.d(new BadRequestException(response.code(), request.url(), request.headers(), errorMessage));
                    }
                } else {
                    // Any other status outside 200–299, e.g. 401 or 500, is only logged as
                    // RequestFailedException.
                    Timber.d(new RequestFailedException(response.code(), request.url(), request.headers(), errorMessage));
                }
            }
            return response;
        }

        @NonNull
        protected Request addRequestParams(@NonNull Request request) {
            return request;
        }

        @NonNull
        protected Request addAuthHeaders(@NonNull Request request) {
            return request;
        }

        /**
         * Appends param to the URL; an existing parameter of the same name is kept, so two calls
         * yield two values.
         */
        protected static Request addQueryParam(@NonNull Request request, @NonNull String param, @NonNull String value) {
            return request.newBuilder().url(request.url().newBuilder().addQueryParameter(param, value).build()).build();
        }
    }

    /**
     * Sends the search token as an Authorization header, while the other services use
     * Authentication; with no token stored the request goes out without one.
     */
    private static class SearchRequestInterceptor extends BaseRequestInterceptor {
        @NonNull
        @Override
        protected final Request addAuthHeaders(@NonNull Request request) {
            request = super.addAuthHeaders(request);
            final String authToken = Property.SEARCH_AUTH_TOKEN.getDefaultString(NimApplication.getInstance());
            if (TextUtils.isEmpty(authToken)) {
                return request;
            }
            return request.newBuilder()
                    .addHeader("Authorization", authToken)
                    .build();
        }
    }

    /**
     * Appends deviceClass to every collections request and sends the collections token in the
     * Authentication header that the authenticator replaces on retry.
     */
    private static class CollectionsRequestInterceptor extends BaseRequestInterceptor {
        @NonNull
        @Override
        protected final Request addRequestParams(@NonNull Request request) {
            request = super.addRequestParams(request);
            return addQueryParam(request, "deviceClass", NimEnv.getDeviceClassName());
        }

        @NonNull
        @Override
        protected final Request addAuthHeaders(@NonNull Request request) {
            request = super.addAuthHeaders(request);
            final String authToken = Property.COLLECTIONS_AUTH_TOKEN.getDefaultString(NimApplication.getInstance());
            if (TextUtils.isEmpty(authToken)) {
                return request;
            }
            return request.newBuilder()
                    .addHeader("Authentication", authToken)
                    .build();
        }
    }

    /**
     * Store requests carry the device class under the query name device rather than deviceClass.
     */
    private static class StoreRequestInterceptor extends BaseRequestInterceptor {
        @NonNull
        @Override
        protected final Request addRequestParams(@NonNull Request request) {
            request = super.addRequestParams(request);
            return addQueryParam(request, "device", NimEnv.getDeviceClassName());
        }
    }

    /**
     * Inherits the device query parameter, since intercept calls addRequestParams first, then adds
     * the store token both as an Authentication header and as an authToken query parameter after
     * it.
     */
    private static class SecureStoreRequestInterceptor extends StoreRequestInterceptor {
        @NonNull
        @Override
        protected final Request addAuthHeaders(@NonNull Request request) {
            request = super.addAuthHeaders(request);
            // The match result is not used
            request.url().toString().matches("\\*entitlements/metablock/\\d/v2");

            // Unlike the other tokens, read through getString with an explicit empty default
            // rather than getDefaultString.
            final String authToken = Property.STORE_AUTH_TOKEN.getString(NimApplication.getInstance(), "");
            if (TextUtils.isEmpty(authToken)) {
                return request;
            }
            request = request.newBuilder()
                    .addHeader("Authentication", authToken)
                    .build();
            return addQueryParam(request, "authToken", authToken);
        }
    }

    /**
     * Drops every cached client and the cookie jar, so the next getter call rereads the endpoint
     * preferences and builds new clients; references callers already hold are not affected.
     */
    public static synchronized void reset() {
        storeApi = null;
        secureStoreApi = null;
        metricsApi = null;
        collectionApi = null;
        searchApi = null;
        cookieJar = null;
    }

}
