/*
 * Sync event for my collections, whose start-or-end type and result come from SyncEvent.
 */
package com.syvalio.discovery.event;

public class MyCollectionsSyncEvent extends SyncEvent {

    public MyCollectionsSyncEvent(SyncType type, SyncResult result) {
        super(type, result);
    }

}
