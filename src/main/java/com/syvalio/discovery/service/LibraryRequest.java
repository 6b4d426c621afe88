/*
 * Base for a batch of web service requests run together by sync, which posts an END event with the
 * outcome on the main thread when a subclass supplies one.
 */
package com.syvalio.discovery.service;

import com.syvalio.discovery.api.request.WebserviceRequest;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.SyncEvent;

import timber.log.Timber;

public abstract class LibraryRequest {

    protected final WebserviceRequest[] requests;
    protected boolean forceSync = false;

    protected LibraryRequest(boolean forceSync, WebserviceRequest[] requests) {
        this.forceSync = forceSync;
        this.requests = requests;
    }

    public final void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }

    public abstract boolean needsSync();

    public boolean isSameRequestType(LibraryRequest that) {
        return this.getClass() == that.getClass();
    }

    public void sync() {
        boolean success = false;

        try {
            // Without forceSync, nothing runs and success stays false when no request is stale, so
            // the event reports ERROR.
            if (forceSync || needsSync()) {
                for (WebserviceRequest request : requests) {
                    if (forceSync || request.isStale()) {
                        // An exception here skips the remaining requests and is only logged.
                        request.run();
                    }
                }
                success = true;
            }

        } catch (Exception e) {
            Timber.d(e, "Error in entitlements request");
        } finally {
            SyncEvent event = createSyncEvent(SyncEvent.SyncType.END,
                    success ? SyncEvent.SyncResult.SUCCESS : SyncEvent.SyncResult.ERROR);
            if (event != null) {
                Events.postOnMainThread(event);
            }
        }

    }

    /**
     * Returning null, as this base version does, means sync posts nothing.
     */
    public SyncEvent createSyncEvent(SyncEvent.SyncType type, SyncEvent.SyncResult result) {
        return null;
    }
}
