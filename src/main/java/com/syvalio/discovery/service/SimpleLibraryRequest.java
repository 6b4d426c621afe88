package com.syvalio.discovery.service;

import com.syvalio.discovery.api.request.WebserviceRequest;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.SyncEvent;

import timber.log.Timber;

/**
 * This class wraps a single WebserviceRequest and meets the following
 * requirements:
 * - Check if request is stale before executing
 * - Post sync status before and after request
 * - Compare to equivalent request in queue
 */
public class SimpleLibraryRequest extends LibraryRequest {
		
	/**
	 * Create a LibraryRequest
	 * @param force If true, this request will execute regardless of staleness.
	 * @param request WebserviceRequest to execute.
	 */
	public SimpleLibraryRequest(boolean force, WebserviceRequest request) {
		// Always a single element; every method below reads only requests[0].
		super(force, new WebserviceRequest[] {request});
	}	
	
	@Override
	public final boolean isSameRequestType(LibraryRequest other) {
		// Requires an exact class match, so subclasses never compare equal. The force flag is
		// ignored.
		if (other.getClass() != SimpleLibraryRequest.class)
			return false;
		
		SimpleLibraryRequest request = (SimpleLibraryRequest)other;
		
		return requests[0].isSameRequestType(request.requests[0]);
	}
	
	@Override
	public final boolean needsSync() {
		return requests[0].isStale();
	}

	@Override
	public final void sync() {
		// Stays ERROR unless run() returns, so a skipped or failed request still posts END with
		// ERROR.
		SyncEvent.SyncResult result = SyncEvent.SyncResult.ERROR;
		
		try {
			// Staleness is rechecked at run time, since an earlier equal request may have
			// refreshed the data.
			if (forceSync || needsSync()) {
				// Signal start of sync
				SyncEvent event = requests[0].createSyncEvent(SyncEvent.SyncType.START, SyncEvent.SyncResult.SUCCESS);
				if (event != null)
					Events.postOnMainThread(event);
				
				// Actually do the request
				requests[0].run();	
				
				// All items successfully synced
				result = SyncEvent.SyncResult.SUCCESS;
			}
		} catch (Exception e) {
			// Caught so one failing request does not end the worker thread.
			Timber.d(e, "Error in entitlements request");
		} finally {
			// Signal end of sync
			SyncEvent event = requests[0].createSyncEvent(SyncEvent.SyncType.END, result);
			if (event != null)
				Events.postOnMainThread(event);
		}
	}
	
	@Override
	public final SyncEvent createSyncEvent(SyncEvent.SyncType type, SyncEvent.SyncResult result) {
		return requests[0].createSyncEvent(type, result);
	}
}
