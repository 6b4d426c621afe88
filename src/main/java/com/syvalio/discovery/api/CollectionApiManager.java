/*
 * Wraps the remote collection API in RxJava Observables and mirrors successful results into the
 * local database through CollectionDao. Reads fetch from the server, stamp extra data on the
 * returned models (channel, API order, ETag), then write them locally, in getCollection through an
 * update-or-insert inside a transaction. Writes send the collection's ETag or version as a
 * precondition. When the server answers 409, they refetch the collection with getCollection and
 * retry with its fresh version. Failures are logged through Timber and then rethrown, posted as an
 * event, or replaced by nullCollection(), depending on the call.
 */
package com.syvalio.discovery.api;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.api.request_body.AddArticleToCollection;
import com.syvalio.discovery.api.request_body.CreateCollectionRequestBody;
import com.syvalio.discovery.api.request_body.RemoveArticleFromCollection;
import com.syvalio.discovery.api.request_body.UpdateCollectionItemBody;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.db.tables.CollectionTable;
import com.syvalio.discovery.event.CollectionApiErrorEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.metrics.CollectionMetrics;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionArticle;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.model.CollectionItem;
import com.syvalio.discovery.model.StandaloneArticle;
import com.syvalio.discovery.service.LibraryService;
import com.squareup.sqlbrite2.BriteDatabase;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Some operations are static and others need the eagerly created singleton from getInstance(); the
 * instance holds no fields, so both kinds share only CollectionDao's state.
 */
public class CollectionApiManager {

    //region static singleton
    private static CollectionApiManager instance = new CollectionApiManager();

    private CollectionApiManager() {
    }

    /**
     * The instance is built when the class loads, so this never returns null and needs no locking.
     */
    public static CollectionApiManager getInstance() {
        return instance;
    }
    //endregion

    /**
     * Get collections linked to a particular channel.
     */
    public static Observable<List<Collection>> getCollectionsForChannel(CollectionChannel channel) {
        // Fetches the collections for the channel's type and id, fills in missing data, then
        // stores them against that channel before emitting the same list.
        return ApiProvider.getCollectionApi()
                .getCollectionsByChannel(channel.getChannelType(), channel.getChannelId())
                .map(collections -> {
                    if (collections != null) {
                        for (Collection collection : collections) {
                            // Both a null and an empty channel list count as missing, so a
                            // collection the server returns without channels is still linked to
                            // the queried channel locally.
                            if (collection.channels == null || collection.channels.isEmpty()) {
                                // populate with the channel the collections were queried with
                                collection.channels = new ArrayList<>(1);
                                collection.channels.add(new CollectionChannel(channel.getChannelType(), channel.getChannelId()));
                            }
                            // track the order of items as returned by the api
                            for (int i = 0; i < collection.items.size(); ++i) {
                                CollectionItem item = collection.items.get(i);
                                // For items [a, b, c] this sets apiOrder to 0, 1 and 2, so the
                                // server's order survives whatever order the database later
                                // returns.
                                item.apiOrder = i;
                            }
                        }
                    }

                    // The write runs inside map, so it happens on whatever thread emits the API
                    // response, before subscribers see the list.
                    CollectionDao.getInstance().insertChannelCollections(channel, collections);

                    return collections;
                })
                .doOnError(throwable -> {
                    Timber.d(throwable, "Error retrieving collection for channel %s", channel);
                    // doOnError only observes, so the same error still reaches the subscriber
                    // after the event is posted on the main thread.
                    Events.postOnMainThread(new CollectionApiErrorEvent(throwable));
                });
    }

    /**
     * Fetches one collection, takes its body and ETag through extractCollection, writes it locally
     * and emits it; errors anywhere in the chain go to onErrorReturn with nullCollection().
     */
    public final Observable<Collection> getCollection(final String collectionId) {
        return ApiProvider.getCollectionApi().getCollectionById(collectionId)
                .map(CollectionApiManager::extractCollection)
                .map(collection -> {
                    CollectionDao dao = CollectionDao.getInstance();
                    // The collection row and its items are written in one transaction, so an
                    // exception in either write leaves neither committed.
                    BriteDatabase.Transaction transaction = dao.database.newTransaction();
                    try {
                        String whereClause = CollectionTable.Columns.colId.name() + "=?";
                        ContentValues contentValues = collection.getContentValues();
                        // insert the collection if there was no row to update
                        if (dao.database.update("collection", contentValues, whereClause, new String[]{collection.getId()}) <= 0) {
                            dao.database.insert("collection", contentValues, 4);
                        }
                        dao.insertItems(collection, true);
                        // Only reached if both writes succeed. After an exception, end() runs
                        // without this mark, the transaction rolls back, and the unsaved
                        // collection is still returned.
                        transaction.markSuccessful();
                    } catch (Exception e) {
                        Timber.d(e, "failed to insert collection: %s", collection.getId());
                    } finally {
                        transaction.end();
                    }
                    return collection;
                })
                .onErrorReturn(error -> nullCollection());
    }

    /**
     * Returns the body with the response's ETag header copied onto it, or null for a non-2xx
     * response; any exception is logged and rethrown unchanged.
     */
    static Collection extractCollection(final Response<Collection> response) {
        try {
            if (response.isSuccessful()) {
                final String etag = response.headers().get("ETag");
                final Collection body = response.body();
                // A successful response can still have an empty body, in which case null is
                // returned and no ETag is kept.
                if (body != null) {
                    body.etag = etag;
                }
                return body;
            } else {
                return null;
            }
        } catch (Exception e) {
            Timber.d(e);
            throw e;
        }
    }

    /**
     * Stores all collections in one insertCollections call with the true flag and returns the same
     * list, so it can sit inside a map step; a null list skips the write.
     */
    public static final List<Collection> saveCollections(final List<Collection> collections) {
        if (collections != null) {
            CollectionDao.getInstance().insertCollections(true, collections.toArray(new Collection[collections.size()]));
        }
        return collections;
    }

    public static Observable<Collection> createCollection(String name) {
        CreateCollectionRequestBody body = new CreateCollectionRequestBody(name);
        return ApiProvider.getCollectionApi().createCollection(body)
                .doOnNext(collection -> CollectionDao.getInstance().insertCollections(false, new Collection[]{collection}));
    }

    public final Observable<Collection> updateCollection(String collectionId, String etag, String name) {

        CreateCollectionRequestBody body = new CreateCollectionRequestBody(name);

        // The etag argument is sent with the update; on success the returned collection replaces
        // the local copy.
        return ApiProvider.getCollectionApi().updateCollection(etag, collectionId, body)
                .doOnNext(collection -> CollectionDao.getInstance().insertCollections(false, new Collection[]{collection}))
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof HttpException) {
                        Timber.d(throwable);

                        int code = ((HttpException) throwable).code();
                        // On 409 the collection is refetched and the update retried with the
                        // fetched version. Any other status, or a non-HTTP error, is passed on.
                        if (code == 409) {
                            return getCollection(collectionId)
                                    .flatMap(c -> updateCollection(collectionId, c.version, name));
                        }
                    }

                    return Observable.error(throwable);
                });
    }

    public final Observable<Collection> updateCollectionItemNote(String collectionId, String collectionItemId, String etag, String note) {
        List<UpdateCollectionItemBody> collectionItems = new ArrayList<>();
        collectionItems.add(new UpdateCollectionItemBody(collectionItemId, note));

        // Sends a one-element list holding this item's new note.
        return ApiProvider.getCollectionApi().updateCollectionItem(etag, collectionId, collectionItems)
                .map(collectionArticles -> {
                    if (collectionArticles != null && !collectionArticles.isEmpty()) {
                        // Only the first returned article is used, because exactly one item was
                        // sent.
                        return collectionArticles.get(0);
                    }

                    return null;
                })
                .doOnNext(article -> {
                    if (article != null) {
                        CollectionDao.getInstance().updateNote(article.itemId, article.note);
                    }
                })
                .flatMap(article -> getCollection(collectionId))
                .onErrorResumeNext(throwable -> {
                    if (throwable instanceof HttpException) {
                        Timber.d(throwable);

                        int code = ((HttpException) throwable).code();
                        // Retries with the version of a freshly fetched collection, as
                        // updateCollection does.
                        if (code == 409) {
                            return getCollection(collectionId).flatMap(c ->
                                    updateCollectionItemNote(collectionId, collectionItemId, c.version, note));
                        }
                    }

                    return Observable.error(throwable);
                });
    }

    /**
     * @param collectionId id of collection to delete from server
     */
    public static Observable<Response<Void>> deleteCollection(final String collectionId) {

        // Local rows are removed only on completion, so a failed delete leaves the local copy in
        // place and the error reaches the subscriber after logging.
        return ApiProvider.getCollectionApi().deleteCollection(collectionId)
                .doOnComplete(() -> {
                    CollectionDao dao = CollectionDao.getInstance();
                    dao.database.delete("collection", CollectionTable.Columns.colId.name() + " = ?", collectionId);
                    // Item rows are matched on their collection-id column, so every item of the
                    // deleted collection goes with it.
                    dao.database.delete("collection_item", CollectionItemTable.Columns.itemColId + " = ?", collectionId);
                }).onErrorResumeNext(throwable -> {
                    Timber.d(throwable);
                    return Observable.error(throwable);
                });
    }

    /**
     * Perform the API request to write the article in the request object to the collection.
     */
    public final Observable<CollectionArticle> addArticleToCollection(final AddArticleToCollection request, final Collection collection) {
        // Prefers the ETag kept from the last response and falls back to the collection's version
        // when that ETag is null or empty.
        final String etag = !TextUtils.isEmpty(collection.etag) ? collection.etag : collection.version;
        final List<AddArticleToCollection> requestArray = Collections.singletonList(request);

        return ApiProvider.getCollectionApi().addArticleToCollection(etag, collection.getId(), requestArray)
                .flatMap(response -> {
                    if (response.isSuccessful()) {
                        // Keeping the new ETag on the caller's Collection lets its next write use
                        // the current precondition.
                        collection.etag = response.headers().get("ETag");

                        List<? extends CollectionArticle> body = response.body();
                        if (body != null && !body.isEmpty()) {
                            CollectionArticle collectionArticle = body.get(0);

                            // The local model is updated by hand (count, item list, lastModified)
                            // and saved, which avoids a refetch after a successful add.
                            collection.count += 1;
                            collection.items.add(collectionArticle);
                            collection.lastModified = collectionArticle.lastModified;
                            CollectionDao.getInstance().insertCollections(false, new Collection[]{collection});

                            return Observable.just(collectionArticle);
                        }
                    } else if (response.code() == 409) {
                        // The refetched collection carries the server's current ETag from
                        // extractCollection, so the retry uses it.
                        return getCollection(collection.getId()).flatMap(c -> addArticleToCollection(request, c));
                    } else {
                        return Observable.error(new HttpException(response));
                    }

                    // A successful response with an empty body emits nothing and completes.
                    return Observable.empty();
                });
    }

    /**
     * @param item item to remove
     */
    public final Observable<Response<Void>> removeArticleFromCollection(final Collection collection, final CollectionItem item) {
        // Same precondition choice as in addArticleToCollection: the stored ETag, or the version
        // if the ETag is empty.
        final String etag = !TextUtils.isEmpty(collection.etag) ? collection.etag : collection.version;
        final List<RemoveArticleFromCollection> requestBody = Collections.singletonList(new RemoveArticleFromCollection(item.itemId));

        //remove item from the remote.
        return ApiProvider.getCollectionApi().removeArticlesFromCollection(etag, collection.getId(), requestBody)
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .doOnNext(response -> {
                    // Runs for each response. Success updates the ETag, deletes the local item
                    // row, records a metric for articles, and queues a library refresh.
                    if (response.isSuccessful()) {

                        collection.etag = response.headers().get("ETag");

                        //delete collection item
                        CollectionDao dao = CollectionDao.getInstance();
                        dao.database.delete("collection_item", CollectionItemTable.Columns.itemId.name() + " = ?", item.itemId);

                        if (item instanceof CollectionArticle) {
                            // The metric needs the cover sort date and tkc from the item's
                            // container, read as a StandaloneArticle.
                            StandaloneArticle article = (StandaloneArticle) item.getContainer();

                            // metric
                            try {
                                UserAnalytics.getInstance().sendEvent(
                                        UserAction.COLLECTION_ITEM_REMOVED,
                                        CollectionMetrics.buildCollectionJson(
                                                item.getType().name(),
                                                item.itemId,
                                                collection.getId(),
                                                article.coverSortDate, article.tkc,
                                                "OVERFLOW"));
                            } catch (JSONException e) {
                                // A metric that fails to build is only logged, so the removal
                                // still counts as successful.
                                Timber.d(e);
                            }
                        }

                        LibraryService.enqueueMyCollections(NimApplication.getInstance(), true);
                    } else {
                        // The HttpException is wrapped in a RuntimeException; the handler below
                        // looks for it as the cause.
                        throw new RuntimeException(new HttpException(response));
                    }
                })
                .onErrorResumeNext(throwable -> {
                    Timber.d(throwable);

                    // A 409 is found only through getCause(), so the retry applies to failures
                    // wrapped as above.
                    if (throwable.getCause() != null) {
                        if (throwable.getCause() instanceof HttpException) {
                            int code = ((HttpException) throwable.getCause()).code();
                            if (code == 409) {
                                // The retry uses the refetched collection, whose ETag is current.
                                return getCollection(collection.getId()).flatMap(c ->
                                        removeArticleFromCollection(c, item));
                            }
                        }
                    }

                    // delete the local entry anyway
                    CollectionDao.getInstance().deleteItem(item.itemId);

                    // Apart from the 409 retry, the local entry is deleted and the original error
                    // is still sent to the subscriber.
                    return Observable.error(throwable);
                });
    }

    /**
     * Fallback for getCollection's onErrorReturn.
     */
    static final Collection nullCollection() {
        return null;
    }
}
