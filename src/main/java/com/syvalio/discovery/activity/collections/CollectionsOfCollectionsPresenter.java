/*
 * Loads one collection's items from the local database and hands them, with the collection's
 * title, to the attached view. It also forwards bus events about sync progress and library changes
 * to that view. Sync requests go to LibraryService for a fixed home-screen channel. Database work
 * runs on the database executor, and results arrive on the main thread.
 */
package com.syvalio.discovery.activity.collections;

import android.content.Context;

import com.syvalio.discovery.activity.base.BasePresenter;
import com.syvalio.discovery.db.CollectionDao;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.CollectionItemTable;
import com.syvalio.discovery.event.CollectionChannelSyncEvent;
import com.syvalio.discovery.event.NotifyLibraryOfChangeEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.model.Collection;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.service.LibraryService;
import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import timber.log.Timber;

class CollectionsOfCollectionsPresenter extends BasePresenter<CollectionOfCollectionsMvpView> {

    /**
     * Every sync request from this presenter uses this channel.
     */
    private final CollectionChannel channel = CollectionChannel.HOMESCREEN;

    final void syncCollections(Context context) {
        // This only enqueues the work; progress comes back as CollectionChannelSyncEvent.
        LibraryService.enqueueCollectionsByChannel(context, channel, false);
    }

    final void loadCollection(String collectionId) {
        // Rows are ordered by the apiOrder column of the item table. The query runs on
        // EntitlementDatabase's executor, and each emission is delivered on the main thread.
        final Disposable disposable = CollectionDao.getInstance()
                .getCollection(collectionId, CollectionItemTable.Columns.apiOrder.name())
                .subscribeOn(Schedulers.from(EntitlementDatabase.executor))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<List<Collection>>() {

                    @Override
                    public void onNext(List<Collection> collections) {
                        // Only the first collection is used. An empty result leaves the view as it
                        // is.
                        if (collections.isEmpty()) {
                            return;
                        }
                        final Collection collection = collections.get(0);
                        getView().showCollections(collection.items);
                        getView().showTitle(collection.getLocalizedName());
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged, and the view keeps whatever it was showing.
                        Timber.e(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

            // Without a container, the subscription is not recorded, so it is not tracked for
            // disposal.
            if (disposables == null) {
                Timber.d("No subscribers for collection loading; dropping on the floor.");
                return;
            }

            disposables.add(disposable);
    }

    @Subscribe
    public void onCollectionSyncEvent(CollectionChannelSyncEvent event) {
        Timber.d("received CollectionChannelSyncEvent %s", event.type);

        // The refresh indicator is on only for START; any other sync type turns it off.
        getView().showRefreshing(event.type == SyncEvent.SyncType.START);
    }

    @Subscribe
    public void onNotifyLibraryOfChangeEvent(NotifyLibraryOfChangeEvent notifyLibraryOfChangeEvent) {
        // The event is passed straight to the view, which refreshes its adapter if it has one.
        getView().notifyLibraryChanged();
    }
}
