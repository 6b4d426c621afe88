package com.syvalio.discovery.event;

/**
 * This event signifies a sync of collection metadata.
 */
public class CollectionSyncEvent extends SyncEvent {
    /**
     * Adds no fields; subscribers tell collection syncs apart only by this class.
     */
    public CollectionSyncEvent(SyncType type, SyncResult result) {
        super(type, result);
    }
}
