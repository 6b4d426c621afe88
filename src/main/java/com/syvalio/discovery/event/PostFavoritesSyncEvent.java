/*
 * Sync event for posting favorites. It has no fields of its own; its type and result come from
 * SyncEvent.
 */
package com.syvalio.discovery.event;

public class PostFavoritesSyncEvent extends SyncEvent {
    public PostFavoritesSyncEvent(SyncType type, SyncResult result) {
        super(type, result);
    }

}
