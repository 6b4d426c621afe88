/*
 * Describes one webservice fetch of the collections belonging to a channel, with a cache lifetime
 * from an integer resource and results reported as CollectionChannelSyncEvent. performRequest
 * blocks the calling thread until CollectionApiManager's channel fetch completes.
 */
package com.syvalio.discovery.api.request

import com.syvalio.discovery.NimApplication
import com.syvalio.discovery.R
import com.syvalio.discovery.api.CollectionApiManager
import com.syvalio.discovery.event.CollectionChannelSyncEvent
import com.syvalio.discovery.event.SyncEvent
import com.syvalio.discovery.model.CollectionChannel

/**
 * Used for fetching the collections of a channel from the web.
 */
class CollectionsByChannelWebserviceRequest(private val channel: CollectionChannel) : WebserviceRequest() {

    override fun getRequestKey(): String {
        return mCacheKey
    }

    // The maximum age of the cached result, read from resources
    override fun getMaxAgeMinutes(): Int {
        return NimApplication.getInstance().resources.getInteger(R.integer.channel_collections_cache_minutes)
    }

    override fun createSyncEvent(type: SyncEvent.SyncType, result: SyncEvent.SyncResult): SyncEvent {
        return CollectionChannelSyncEvent(type, result)
    }

    override fun performRequest() {
        CollectionApiManager.getInstance()
        CollectionApiManager.getCollectionsForChannel(channel).blockingSubscribe()
    }

    /**
     * Putting both the type name and the id in the key keeps channels that share an id but differ
     * in type from sharing a cache entry, e.g. <base>_TYPE_7.
     */
    private val mCacheKey: String = super.getRequestKey() + "_" + channel.channelType.name + "_" + channel.channelId
}
