package com.syvalio.discovery.event;

/**
 * This event signifies a sync of entitlements metadata.
 */
public class EntitlementsSyncEvent extends SyncEvent {
    /**
     * Adds no fields; subscribers tell entitlement syncs apart only by this class.
     */
    public EntitlementsSyncEvent(SyncType type, SyncResult result) {
        super(type, result);
    }

}
