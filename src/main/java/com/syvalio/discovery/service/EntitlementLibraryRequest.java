/*
 * Full library sync: assembles the web service requests for entitlements, newsstand, title plans,
 * home screen collections, categories and user collections, plus favorites and prerelease issues
 * when the user qualifies. LibraryRequest.sync runs them in list order, and this class reports the
 * outcome as an EntitlementsSyncEvent.
 */
package com.syvalio.discovery.service;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.api.request.CategoriesWebserviceRequest;
import com.syvalio.discovery.api.request.CollectionsByChannelWebserviceRequest;
import com.syvalio.discovery.api.request.EntitlementsWebserviceRequest;
import com.syvalio.discovery.api.request.FetchFavoritesWebserviceRequest;
import com.syvalio.discovery.api.request.MyCollectionsWebserviceRequest;
import com.syvalio.discovery.api.request.NewsstandWebserviceRequest;
import com.syvalio.discovery.api.request.PrereleaseIssuesWebserviceRequest;
import com.syvalio.discovery.api.request.TitlePlansWebserviceRequest;
import com.syvalio.discovery.api.request.WebserviceRequest;
import com.syvalio.discovery.event.EntitlementsSyncEvent;
import com.syvalio.discovery.event.SyncEvent;
import com.syvalio.discovery.model.CollectionChannel;
import com.syvalio.discovery.utils.UnlimitedStatus;

import java.util.ArrayList;
import java.util.List;

public class EntitlementLibraryRequest extends LibraryRequest {


    public EntitlementLibraryRequest(boolean forceSync) {
        super(forceSync, createRequests());
    }

    /**
     * Built once, when the constructor runs, so a later change in access status or property does
     * not alter the list until a new request is created. Six requests are always present, and up
     * to eight with both optional ones.
     */
    private static WebserviceRequest[] createRequests() {
        List<WebserviceRequest> requests = new ArrayList<>();

        requests.add(new EntitlementsWebserviceRequest());
        requests.add(new NewsstandWebserviceRequest());
        requests.add(new TitlePlansWebserviceRequest());
        requests.add(new CollectionsByChannelWebserviceRequest(CollectionChannel.HOMESCREEN));
        requests.add(new CategoriesWebserviceRequest());

        if (UnlimitedStatus.getCurrent().hasFullAccess()) {
            requests.add(new FetchFavoritesWebserviceRequest(true));
        }

        if (Property.HAS_FUTURE_PRIVILEGE.getBooleanDefault(NimApplication.getInstance())) {
            requests.add(new PrereleaseIssuesWebserviceRequest());
        }

        requests.add(new MyCollectionsWebserviceRequest());

        // Sizing the array to the list lets toArray fill it directly.
        return requests.toArray(new WebserviceRequest[requests.size()]);
    }

    @Override
    public final boolean needsSync() {
        // True as soon as any request is stale; sync then still runs only the stale ones unless
        // forceSync is set.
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
