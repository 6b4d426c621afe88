package com.syvalio.discovery.content.manager;

import android.net.Uri;

import com.syvalio.discovery.content.archive.ArchiveDescriptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keyed by Request, whose equality is pageIndex, so there is at most one element per page.
 */
class PendingResponses extends HashMap<ContentManager.Request, PendingResponses.Element> {
    /**
     * Maps an archive uri to the requests pending on it.
     */
    public final Map<String, Set<ContentManager.Request>> uriToReq = new HashMap<>();

    /**
     * Used to map Uri to a request pending for it.
     *
     * @param uri Uri to map the request to
     * @param request
     * @return true if this is the first request pending for the uri
     */
    public final boolean addRequest(final Uri uri, final ContentManager.Request request)
    {
        // Only addRequest locks uriToReq.
        synchronized(uriToReq)
        {
            boolean needsStartingDownload = false;
            Set<ContentManager.Request> requestSet = uriToReq.get(uri.toString());
            if(requestSet == null)
            {
                requestSet = new HashSet<>();
                uriToReq.put(uri.toString(), requestSet);
                // True only for the first request on a URI.
                needsStartingDownload = true;
            }
            // A set, so a repeated request for the same page is stored once.
            requestSet.add(request);
            return needsStartingDownload;
        }
    }

    /**
     * Non-static so removeUri can update the outer uriToReq.
     */
    public class Element {
        /**
         * resourcePaths for resources that were successfully resolved. <br>
         * rid to path mapping
         */
        final Map<String, String> resolvedPaths = new HashMap<>();
        /**
         * Mapping of archive uri to resources that are yet to be resolved
         * (when the archive unpacks/downloads these are resolved).
         */
        final Map<String, Set<String>> pendingByUri = new HashMap<>();
        /**
         * Maintains map of a uri to archive descriptor.
         */
        final Map<String, ArchiveDescriptor> descriptorsByUri = new HashMap<>();
        /**
         * Failed resources for the request
         */
        final Set<String> failedResources = new HashSet<>();

        /**
         * the request
         */
        ContentManager.Request request;

        public Element() {
        }

        public final void putResolved(final String rid, final String path)
        {
            resolvedPaths.put(rid, path);
        }

        final ContentHandle toHandle()
        {
            final ContentHandle handle = new ContentHandle();
            // Requires request to be set. resolveRequest assigns it before any handle is built.
            handle.pageIndex = this.request.pageIndex;
            handle.putAll(resolvedPaths);
            return handle;
        }

        public final ArchiveDescriptor descriptorFor(final Uri uri)
        {
            return descriptorsByUri.get(uri.toString());
        }

        /**
         * Clears this element's pending ids for the URI and unlinks its request. It drops the URI
         * key once no request remains, so later events for it reach no element. Returns the
         * removed descriptor.
         */
        public final ArchiveDescriptor removeUri(final Uri uri)
        {
            pendingByUri.remove(uri.toString());
            final Set<ContentManager.Request> uriReqeustMap = uriToReq.get(uri.toString());
            if( uriReqeustMap != null )
            {
                uriReqeustMap.remove(request);
                if(uriReqeustMap.isEmpty())
                {
                    uriToReq.remove(uri.toString());
                }
            }
            return descriptorsByUri.remove(uri.toString());
        }
    }



}
