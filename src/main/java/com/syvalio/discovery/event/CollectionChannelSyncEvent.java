package com.syvalio.discovery.event;

/**
 * Post events by this name when an attempt is made to sync our
 * collections channels.
 */
public class CollectionChannelSyncEvent extends SyncEvent {

    /**
     * Adds nothing to SyncEvent. Otto delivers by class, so SyncEvent subscribers receive it too.
     */
    public CollectionChannelSyncEvent(SyncType type, SyncResult result) {
        super(type, result);
    }

}
