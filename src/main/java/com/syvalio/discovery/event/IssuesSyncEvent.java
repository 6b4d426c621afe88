package com.syvalio.discovery.event;

/**
 * This signifies a sync of issues.
 */
public class IssuesSyncEvent extends SyncEvent {

    public final long issueId;

    /**
     * issueId is a primitive long, so it is always present.
     */
    public IssuesSyncEvent(SyncType type, SyncResult result, long issueId) {
        super(type, result);
        this.issueId = issueId;
    }

}
