/*
 * Describes one webservice fetch of a single collection by its id. Its cache key appends the id to
 * the base request key, and its cache lifetime comes from an integer resource. performRequest
 * blocks the calling thread until CollectionApiManager's fetch completes, and results are reported
 * as CollectionSyncEvent.
 */
package com.syvalio.discovery.api.request

import com.syvalio.discovery.NimApplication
import com.syvalio.discovery.R
import com.syvalio.discovery.api.CollectionApiManager
import com.syvalio.discovery.event.CollectionSyncEvent
import com.syvalio.discovery.event.SyncEvent

/**
 * Used for fetching a Collection model from the web.
 */
class CollectionByIdWebserviceRequest(private val collectionId: String) : WebserviceRequest() {

    override fun getRequestKey(): String {
        return mCacheKey
    }

    // The maximum age of the cached result, read from resources
    override fun getMaxAgeMinutes(): Int {
        return NimApplication.getInstance().resources.getInteger(R.integer.collection_cache_minutes)
    }

    override fun createSyncEvent(type: SyncEvent.SyncType, result: SyncEvent.SyncResult): SyncEvent {
        return CollectionSyncEvent(type, result)
    }

    override fun performRequest() {
        CollectionApiManager.getInstance().getCollection(collectionId).blockingSubscribe()
    }

    private val mCacheKey: String = super.getRequestKey() + "_" + collectionId
}
