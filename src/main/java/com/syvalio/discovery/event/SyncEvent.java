package com.syvalio.discovery.event;

/**
 * Describes a basic sync event: whether a sync starts or ends, and its result.
 */
public abstract class SyncEvent extends BaseOttoEvent {

    public enum SyncType {
        START,
        END
    }

    public enum SyncResult {
        SUCCESS,
        ERROR
    }

    public final SyncType type;
    public final SyncResult result;

    /**
     * Protected, so only subclasses construct it. Nothing rejects combinations such as START with
     * ERROR.
     */
    protected SyncEvent(SyncType type, SyncResult result) {
        this.type = type;
        this.result = result;
    }
}
