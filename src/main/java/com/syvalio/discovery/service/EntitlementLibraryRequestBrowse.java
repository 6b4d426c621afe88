/*
 * Lighter library sync with only categories, newsstand, title plans and home screen collections,
 * and without entitlements, favorites, prerelease or user collections. The staleness check and
 * result event match EntitlementLibraryRequest, so listeners cannot tell the two apart from the
 * event type.
 */
package com.syvalio.discovery.service;

import com.syvalio.discovery.api.request.CategoriesWebserviceRequest;
import com.syvalio.discovery.api.request.CollectionsByChannelWebserviceRequest;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.api.request.TitlePlansWebserviceRequest;
import com.syvalio.discovery.api.request.WebserviceRequest;
import com.syvalio.discovery.event.EntitlementsSyncEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.model.CollectionChannel;

import java.util.ArrayList;
import java.util.List;

public class EntitlementLibraryRequestBrowse extends LibraryRequest {


    /**
     * isSameRequestType still treats this as distinct from the full request because it compares
     * exact classes.
     */
    public EntitlementLibraryRequestBrowse(boolean forceSync) {
        super(forceSync, createRequests());
    }

    private static WebserviceRequest[] createRequests() {
        List<WebserviceRequest> requests = new ArrayList<>();

        // The order here is the order sync runs them in; a failure stops the later ones.
        requests.add(new CategoriesWebserviceRequest());
        requests.add(new NewsstandWebserviceRequest());
        requests.add(new TitlePlansWebserviceRequest());
        requests.add(new CollectionsByChannelWebserviceRequest(CollectionChannel.HOMESCREEN));

        return requests.toArray(new WebserviceRequest[requests.size()]);
    }

    @Override
    public final boolean needsSync() {
        for (WebserviceRequest request : requests) {
            if (request.isStale()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final SyncEvent createSyncEvent(SyncEvent.SyncType type, SyncEvent.SyncResult result) {
        return new EntitlementsSyncEvent(type, result);
    }
}
