/*
 * Loads the home-screen channel's collections from CollectionDao on a pool thread and delivers
 * them to the attached view on the main thread. Each load's disposable goes into the base class's
 * disposables set when that set exists. Event-bus handlers reload on library, favorite and
 * channel-sync changes, and API errors only stop the refresh spinner. An empty result shows an
 * error only if the channel has synced before; otherwise nothing is shown. The sort order depends
 * on the current purchase and unlimited status.
 */
package com.syvalio.discovery.activity.highlights;

import android.os.AsyncTask;

import com.syvalio.discovery.activity.base.BasePresenter;
import com.syvalio.discovery.api.request.CollectionsByChannelWebserviceRequest;
import com.syvalio.discovery.api.request.WebserviceRequest;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.db.tables.CollectionChannelLinkTable;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.db.tables.CollectionTable;
import com.syvalio.discovery.db.tables.TitleTable;
import com.syvalio.discovery.event.CollectionApiErrorEvent;
import com.syvalio.discovery.event.CollectionChannelSyncEvent;
import com.syvalio.discovery.event.FavoriteChangedEvent;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.utils.PurchaseType;
import com.syvalio.discovery.utils.UnlimitedStatus;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import javax.inject.Inject;

import timber.log.Timber;

public class HighlightsPresenter extends BasePresenter<HighlightsMvpView> {

    /**
     * Fixed channel; the fragment also reads it when it asks LibraryService to refresh.
     */
    final CollectionChannel channel = CollectionChannel.HOMESCREEN;
    private final CollectionDao collectionDao;

    @Inject
    public HighlightsPresenter(CollectionDao collectionDao) {
        this.collectionDao = collectionDao;
    }

    /**
     * updating is passed through unchanged to showCollections.
     */
    final void loadCollections(final boolean updating) {

        // The two placeholders in the WHERE clause are bound, in order, to the channel type's name
        // and the channel id.
        Disposable collectionsDisposable = collectionDao.queryCollections(
                getOrderByForChannelCollectionQuery(),
                " WHERE " + CollectionChannelLinkTable.Columns.channelType.name() + " = ? AND " +
                        CollectionChannelLinkTable.Columns.channelId.name() + " = ?",
                false,
                channel.getChannelType().name(), channel.getChannelId())
                .subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver() {
                    @Override
                    public void onNext(Object result) {
                        // The observer is raw, so every emission is cast to a list of collections
                        // without a check.
                        List<Collection> collections = (List<Collection>) result;

                        // The view may have been detached while the query ran on the pool thread.
                        final HighlightsMvpView view = getView();
                        if (view == null) {
                            Timber.d("No current view; bailing out!");
                            return;
                        }

                        if (collections != null && !collections.isEmpty()) {
                            view.showCollections(collections, updating);
                            return;
                        }

                        // The key joins the request's simple class name, the channel type and the
                        // channel id with underscores, for example
                        // "CollectionsByChannelWebserviceRequest_<type>_<id>". A last update of 0
                        // means the channel never synced.
                        boolean syncedAtLeastOnce = WebserviceRequest.getLastUpdate(
                                CollectionsByChannelWebserviceRequest.class.getSimpleName() + "_" +
                                        channel.getChannelType() + "_" +
                                        channel.getChannelId()) != 0;

                        // Never synced: nothing is shown, so any loading bar stays up until a sync
                        // event triggers another load.
                        if (syncedAtLeastOnce) {
                            // The channel has been synced before but no collections are stored, so show the error
                            view.showError();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (getView() != null) {
                            Timber.e(e);
                            getView().showError();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });

        // Without a disposables set the query still runs, but its disposable is not tracked and
        // disposeSubscriptions cannot cancel it.
        if (disposables == null) {
            Timber.d("No subscribers for collection loading; dropping on the floor.");
        } else {
            disposables.add(collectionsDisposable);
        }
    }

    private String getOrderByForChannelCollectionQuery() {
        // For unlimited basic, or for cancelled but still entitled users, the title's subscription
        // type is sorted between collection order and item order, so items within a collection are
        // grouped by subscription type first.
        if ((PurchaseType.getCurrent() == PurchaseType.UNLIMITED_BASIC) ||
                UnlimitedStatus.getCurrent() == UnlimitedStatus.BASIC_CANCELLED_ENTITLED) {
            return "collection." + CollectionTable.Columns.apiOrder.name() + ", " +
                    "title." + TitleTable.Columns.subscription_type.name() + ", " +
                    "collection_item." + CollectionItemTable.Columns.apiOrder.name();
        } else {
            return "collection." + CollectionTable.Columns.apiOrder.name() + ", " +
                    "collection_item." + CollectionItemTable.Columns.apiOrder.name();
        }
    }

    @Subscribe
    public void onNotifyLibraryOfChangeEvent(NotifyLibraryOfChangeEvent event) {
        // A library change replaces the list (false); favorite and channel-sync changes update it
        // (true).
        loadCollections(false);
    }

    @Subscribe
    public void onFavoriteChangedEvent(FavoriteChangedEvent event) {
        loadCollections(true);
    }

    @Subscribe
    public void onCollectionChannelSyncEvent(CollectionChannelSyncEvent event) {
        loadCollections(true);
    }

    @Subscribe
    public void onCollectionApiError(CollectionApiErrorEvent event) {
        // Only stops the spinner; the displayed collections are left as they are.
        getView().hideRefreshing();
    }
}
