/*
 * Fetches the user's collections from the collection API and saves them through
 * CollectionApiManager.saveCollections. It reports sync progress with a MyCollectionsSyncEvent and
 * takes its refresh interval from an integer resource.
 */
package com.syvalio.discovery.api.request;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.R;
import com.syvalio.discovery.api.ApiProvider;
import com.syvalio.discovery.api.CollectionApiManager;
import com.syvalio.discovery.event.MyCollectionsSyncEvent;
import com.syvalio.discovery.event.SyncEvent;

/**
 * Web service request to fetch MyCollections
 */

public class MyCollectionsWebserviceRequest extends WebserviceRequest {
  @Override protected final void performRequest() {
    // Called for its effect only; the returned instance is not used.
    CollectionApiManager.getInstance();
    // blockingSubscribe holds this thread until the stream finishes, so performRequest returns
    // only after saveCollections has run on the emitted result.
    ApiProvider.getCollectionApi().getMyCollections()
        .map(CollectionApiManager::saveCollections)
        .blockingSubscribe();
  }

  @Override protected final int getMaxAgeMinutes() {
    return NimApplication.getInstance().getResources().getInteger(
        R.integer.store_collections_refresh_minutes);
  }

  @Override public final SyncEvent createSyncEvent(final SyncEvent.SyncType inSyncType,
                                                   final SyncEvent.SyncResult inSyncResult) {
    return new MyCollectionsSyncEvent(inSyncType, inSyncResult);
  }
}
