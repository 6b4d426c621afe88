/*
 * Resolves the resource ids of a page to local files, starting archive downloads for ids not on
 * disk and answering again once those archives arrive. requestContent wraps the ids in a Request
 * and runs a ContentRequestTask on the entitlement executor. resolveRequest returns an immediate
 * handle and leaves unresolved ids in pendingResponses, grouped per archive URI. Download and
 * unpack events, received only after the register methods were called, then finish or fail those
 * pending elements. Each answer goes to the request's own callback if still reachable, else to the
 * manager-level callback.
 */
package com.syvalio.discovery.content.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.archive.UnpackingService;
import com.syvalio.discovery.content.exception.ArchiveMappingException;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.exception.MissingArchiveRootException;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.event.ArchiveDownloadEvents;
import com.syvalio.discovery.event.ArchiveUnpackEvents;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.syvalio.discovery.utils.StringUtil;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Handle content as it is downloaded and unpacked. It is a moderator to
 * classes implementing {@link com.syvalio.discovery.content.manager.ResourceMapper} and updates
 * resource state. Requests are resolved via {@link ContentRequestTask} on
 * {@link com.syvalio.discovery.db.EntitlementDatabase#executor}.
 */
public class ContentManager {
    static final String logTag = StringUtil.buildLogTag(ContentManager.class);

    public boolean enabled;

    /**
     * Checked only while resolving missing ids: when set, no new archive downloads start, but
     * requests still report as incomplete.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    private Callback callback;

    private ArchiveUnpackEventReceiver unpackReceiver;

    private ArchiveDownloadEventReceiver downloadReceiver;

    /**
     * Must be set before requests run; when null, tasks answer with an empty DOWNLOADING or
     * OFFLINE handle instead of resolving.
     */
    public ResourceMapper resourceMapper;
    /**
     * Application context, used to start the unpacking service after a download.
     */
    private Context context = NimApplication.getInstance();
    public Container container;

    /**
     * Guarded by its own monitor; a task that is no longer in this list when it starts skips its
     * work and sends nothing.
     */
    public final List<ContentRequestTask> pendingTasks = new ArrayList<>();
    /**
     * Keyed by Request, whose equality is the page index, so requests for the same page share one
     * pending element.
     */
    private PendingResponses pendingResponses;

    private final PresentationClass presentationClass;

    public ContentManager(final Container container, final PresentationClass presentationClass) {
        this.container = container;
        this.presentationClass = presentationClass;
        pendingResponses = new PendingResponses();
    }

    /**
     * Request resources be resolved to local files.
     *
     * @param resourceIds collection of resource Ids to resolve
     * @param callback    a callback to send the response to
     */
    public final void requestContent(final PageIndex pageIndex, final Collection<String> resourceIds,
                                     final Priority priority, final Callback callback) {
        final Request request = new Request(pageIndex, this.container.getContainerId(), resourceIds, priority, callback);

        enqueue(request);
    }

    /**
     * Enqueue a content request
     *
     * @param request content request to handle
     */
    public final void enqueue(final Request request) {
        final ContentRequestTask requestTask = new ContentRequestTask(request);

        synchronized (pendingTasks) {
            pendingTasks.add(requestTask);
        }

        // The task is listed before it is started so its own check in loadHandle finds it.
        requestTask.executeOnExecutor(EntitlementDatabase.executor);
    }

    /**
     * Resolves a Request. Resources that are not available locally are added to
     * {@link com.syvalio.discovery.content.manager.PendingResponses} and their archive download
     * is started; a later archive download or unpack event
     * (see {@link ArchiveDownloadEventReceiver} or {@link ArchiveUnpackEventReceiver})
     * completes the response.
     *
     * @param request Request originated from other modules
     * @return {@link com.syvalio.discovery.content.manager.ContentHandle}
     */
    final ContentHandle resolveRequest(final Request request) {

        // Read once; it decides both whether downloads start and whether an incomplete answer is
        // DOWNLOADING or OFFLINE.
        final boolean downloadAllowed = IssuePreparationService.isDownloadAllowed(container.getContainerId());

        try {
            boolean isComplete = true;

            // A pending element from an earlier request for the same page is reused, and it is
            // then pointed at the newest request, so later archive events answer this request's
            // callback.
            PendingResponses.Element response = pendingResponses.get(request);
            if (response == null) {
                // An inner Element is created through pendingResponses so its removeUri can update
                // that object's URI index.
                response = pendingResponses.new Element();
                pendingResponses.put(request, response);

            }
            response.request = request;

            for (final String resourceId : request.resourceIds) {
                // Empty ids are skipped and do not make the request incomplete.
                if (TextUtils.isEmpty(resourceId)) {
                    continue;
                }
                // A mapping exception thrown here is not caught by the inner handler; it ends in
                // the outer catch and yields a bare ERROR handle.
                final String path = resolveLocalPath(resourceId);
                if (path == null) {
                    isComplete = false;
                    if (downloadAllowed) {
                        try {
                            if (cancelled.get()) {
                                continue;
                            }

                            final ArchiveDescriptor descriptor = resourceMapper.getArchiveDescriptor(resourceId);
                            // A missing descriptor leaves the id neither pending nor failed, so it
                            // is simply absent from the handle.
                            if (descriptor == null) {
                                Log.w(logTag, "archive resource is null, something went wrong!");
                                continue;
                            }
                            // Ids are grouped per archive URI in this element, and the descriptor
                            // is stored with the first id of that archive so later events can look
                            // it up.
                            Set<String> ridsForArchive = response.pendingByUri.get(descriptor.getUri().toString());
                            if (ridsForArchive == null) {
                                ridsForArchive = Sets.newLinkedHashSet();
                                response.pendingByUri.put(descriptor.getUri().toString(), ridsForArchive);
                                response.descriptorsByUri.put(descriptor.getUri().toString(), descriptor);
                            }
                            ridsForArchive.add(resourceId);
                            // Indexes this request under the archive URI so download and unpack
                            // events can find the element.
                            pendingResponses.addRequest(descriptor.getUri(), request);
                            ArchiveDescriptor.setState(descriptor, ArchiveState.DOWNLOADING);
                            // TODO -- candidate for refactoring?
                            final Set<ArchiveDescriptor> archives = new HashSet<>();
                            archives.add(descriptor);

                            // startArchiveDownload is called for each unresolved id, after the
                            // archive state is set to DOWNLOADING.
                            IssuePreparationService.startArchiveDownload(container, presentationClass, descriptor,
                                    request.priority);
                        } catch (final ArchiveMappingException e) {
                            Log.e(logTag, request + " had problems mapping the archive, response might be partial.",
                                    e);
                            // Failed ids get another lookup once the element completes after an
                            // unpack.
                            response.failedResources.add(resourceId);
                        }
                    }
                } else {
                    // A locally resolved id clears its archive from this element's pending state
                    // and from the URI-to-request index, unless other ids still wait on it.
                    final ArchiveDescriptor ad = resourceMapper.getArchiveDescriptor(resourceId);
                    response.putResolved(resourceId, path);
                    if (ad != null) {
                        final Set<String> ridsForArchive = response.pendingByUri.get(ad.getUri().toString());
                        if (ridsForArchive != null) {
                            ridsForArchive.remove(resourceId);
                        }
                        if (ridsForArchive == null || ridsForArchive.isEmpty()) {
                            response.removeUri(ad.getUri());
                        }
                    }
                }
            }

            // A complete request is dropped from pendingResponses so later archive events no
            // longer answer it.
            if (isComplete) {
                pendingResponses.remove(request);
            }

            final ContentHandle handle = response.toHandle();
            if (isComplete) {
                // ERROR only when ids were requested but none resolved; e.g. ids ["", ""] give an
                // empty handle with ERROR, while an empty id collection gives AVAILABLE.
                if (response.resolvedPaths.isEmpty() && !response.request.resourceIds.isEmpty())
                    handle.state = ContentHandle.State.ERROR;
                else
                    handle.state = ContentHandle.State.AVAILABLE;
            } else {
                // An incomplete handle still carries every path resolved so far.
                if (downloadAllowed) {
                    handle.state = ContentHandle.State.DOWNLOADING;
                } else {
                    handle.state = ContentHandle.State.OFFLINE;
                }
            }
            return handle;
        } catch (final Exception e) {
            Log.e(logTag, "Unexpected error resolving resource: " + e.getMessage(), e);
            return errorResponse();
        }
    }

    /**
     * Set callback to deliver notifications to
     *
     * @param callback implements {@link com.syvalio.discovery.content.manager.ContentManager.Callback}
     */
    public final void setCallback(final Callback callback) {
        Log.d(logTag, ContentManager.this + ".setCallback " + callback);
        this.callback = callback;
    }

    /**
     * A mapper hit returns its path. Otherwise null is returned; if the content status of this
     * presentation class says COMPLETE, the missing id contradicts it, so its archive is marked
     * MISSING and the status drops to PARTIAL.
     */
    private String resolveLocalPath(final String resourceId) throws ArchiveMappingException {
        if (resourceMapper.isAvailable(resourceId)) {
            return resourceMapper.resolvePath(resourceId);
        }
        final ArchiveDescriptor d = resourceMapper.getArchiveDescriptor(resourceId);

        if (container.getContentStatus().getState(presentationClass) == ContentStatus.State.COMPLETE) {
            Log.e(logTag, "resource unavailable while state complete " + d);
            ArchiveDescriptor.setState(d, ArchiveState.MISSING);
            container.getContentStatus().setState(ContentStatus.State.PARTIAL, presentationClass);
        }
        return null;
    }

    private void onArchiveError(final Uri archiveUri, final ErrorCodes error) {
        // Every element waiting on the URI gets an ERROR handle with its paths so far. It goes
        // to the request's own callback, or else the manager-level callback, and the element is
        // removed even if other archives were still pending.
        final List<PendingResponses.Element> failedResponses = elementsFor(archiveUri);
        for (final PendingResponses.Element failedReq : failedResponses) {
            // The descriptor must be read before removeUri, which also drops it from
            // descriptorsByUri.
            final ArchiveDescriptor ad = failedReq.descriptorFor(archiveUri);
            failedReq.removeUri(archiveUri);
            if (ad == null) {
                Log.w(logTag, "No archive reference in pending response.  Cannot mark as invalid.");
            } else {
                ArchiveDescriptor.setState(ad, ArchiveState.INVALID);
            }

            Log.d(logTag, "onArchiveError send error response " + failedReq);

            final ContentHandle handle = failedReq.toHandle();
            handle.state = ContentHandle.State.ERROR;

            final Callback requestCallback = failedReq.request.callbackRef == null ? null
                    : failedReq.request.callbackRef.get();
            if (requestCallback != null) {
                requestCallback.onResponse(handle, error);
            } else if (callback != null) {
                callback.onResponse(handle, error);
            }

            pendingResponses.remove(failedReq.request);

        }
    }

    private void onUnpackComplete(final Uri archiveUri) throws ArchiveMappingException {
        for (final PendingResponses.Element pendingResponse : elementsFor(archiveUri)) {
            // Falls back to an empty set when this element had no ids for the archive, so it is
            // still cleared from the URI index below.
            Set<String> pendingRids = pendingResponse.pendingByUri.get(archiveUri.toString());
            if (pendingRids == null) {
                Timber.d("No resources pending for %s...", archiveUri);
                pendingRids = Collections.emptySet();
            }
            for (final String rid : pendingRids) {
                final String path = resourceMapper.resolvePath(rid);
                // A null path throws, which stops handling the remaining elements for this URI;
                // the receivers catch it and only log.
                if (path == null) {
                    throw new ArchiveMappingException(rid, archiveUri);
                }

                pendingResponse.putResolved(rid, path);
            }
            // Drops the archive from this element and this request from the URI's entry in the
            // index, deleting the entry once no request waits on it.
            pendingResponse.removeUri(archiveUri);
            // The element is complete once no archive is still pending for it; otherwise it keeps
            // waiting for another archive.
            final boolean isComplete = pendingResponse.pendingByUri.isEmpty();
            if (!isComplete) {
                continue;
            }
            // Ids whose archive mapping failed earlier get one more local lookup; those still
            // missing are left out of the handle.
            final Set<String> failedResources = new HashSet<>(pendingResponse.failedResources);
            for (final String failedResource : failedResources) {
                final String path = resolveLocalPath(failedResource);
                if (path != null) {
                    pendingResponse.putResolved(failedResource, path);
                }
            }
            final Request requestCompleted = pendingResponse.request;
            final ContentHandle handle = pendingResponse.toHandle();
            // Here ERROR does not depend on whether ids were requested: any completed element with
            // no paths is ERROR.
            if (pendingResponse.resolvedPaths.isEmpty())
                handle.state = ContentHandle.State.ERROR;
            else
                handle.state = ContentHandle.State.AVAILABLE;
            // The handle holds its own copy of the paths, so removing the element afterwards does
            // not empty it.
            sendCompletedResponse(requestCompleted, handle);
            pendingResponses.remove(pendingResponse.request);
        }
    }

    /**
     * Maps an archive URI to the pending elements of the requests indexed under it, skipping
     * requests whose element has already been removed.
     */
    private List<PendingResponses.Element> elementsFor(final Uri archiveUri) {
        final PendingResponses responses = pendingResponses;
        final Set<Request> requests = responses.uriToReq.get(archiveUri.toString());
        if (requests == null) {
            return Collections.emptyList();
        }

        // A separate list is returned because callers remove entries from uriToReq and
        // pendingResponses while walking the result.
        List<PendingResponses.Element> elements = new ArrayList<>(requests.size());
        for (final Request req : requests) {
            PendingResponses.Element req2 = responses.get(req);
            if (req2 == null) {
                continue;
            }
            elements.add(responses.get(req));
        }
        return elements;
    }

    private static ContentHandle errorResponse() {
        return new ContentHandle(ContentHandle.State.ERROR);
    }

    private void sendCompletedResponse(final Request request, final ContentHandle handle) {
        final Callback callback1;
        // The request's own callback wins; a cleared or absent weak reference falls back to the
        // manager-level callback, and with neither the handle is dropped with an error log.
        callback1 = request.callbackRef == null ? null : request.callbackRef.get();
        if (callback1 != null) {
            callback1.onResponse(handle, null);
            return;
        }
        if (callback != null) {
            callback.onResponse(handle, null);
            return;
        }
        Log.e(logTag, "sendCompletedResponse but neither callback1 nor callback is set");
    }

    /**
     * A second call keeps the existing receiver. Unpack events reach this manager only while it is
     * registered.
     */
    public final synchronized void registerUnpackReceiver() {
        if (unpackReceiver == null) {
            unpackReceiver = new ArchiveUnpackEventReceiver();
            Events.register(unpackReceiver);
        }
    }

    public final synchronized void unregisterUnpackReceiver() {
        if (unpackReceiver != null) {
            Events.unregister(unpackReceiver);
            unpackReceiver = null;
        }
    }

    /**
     * Same for download events; without this receiver, no download event completes a pending
     * request.
     */
    public final synchronized void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new ArchiveDownloadEventReceiver();
            Events.register(downloadReceiver);
        }
    }

    public final synchronized void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            Events.unregister(downloadReceiver);
            downloadReceiver = null;
        }
    }

    /**
     * Equality and hash use only the page index, so two requests for one page with different ids
     * count as the same pending entry.
     */
    public static final class Request {

        Request(final PageIndex pageIndex, final String eid, final Collection<String> resourceIds,
                final Priority priority, final Callback callback) {
            this.pageIndex = pageIndex;
            this.containerId = eid;
            this.resourceIds = resourceIds;
            this.priority = priority;
            // Held weakly, so the request does not keep a callback alive; once the callback is
            // gone, answers go through the manager-level one instead.
            this.callbackRef = new WeakReference<>(callback);
        }

        public Request(final PageIndex pageIndex, final String eid, final Collection<String> resourceIds,
                       final Priority priority) {
            // Without a callback the weak reference holds null, so answers go to the manager-level
            // callback.
            this(pageIndex, eid, resourceIds, priority, null);
        }

        public final PageIndex pageIndex;
        public final String containerId;
        public final Collection<String> resourceIds;
        public final Priority priority;

        public final WeakReference<Callback> callbackRef;

        @Override
        public final boolean equals(final Object object) {

            if (!(object instanceof Request)) {
                throw new IllegalArgumentException("Can only check equals against other Requests");
            }

            final Request other = (Request) object;
            return this.pageIndex.equals(other.pageIndex);
        }

        @Override
        public final int hashCode() {
            return Objects.hashCode(pageIndex);
        }

        @Override
        public final String toString() {
            return String.format("%s REQ [ PIX: %s priority %s RIDS(%d): %s ]", super.toString(), pageIndex.toString(),
                    priority, resourceIds.size(), resourceIds.toString());
        }
    }

    public interface Callback {
        void onResponse(ContentHandle handle, ErrorCodes error);
    }

    /**
     * Receives unpack results for any archive; URIs with no pending request find no elements and
     * do nothing.
     */
    public class ArchiveUnpackEventReceiver {
        @Subscribe
        public void onArchiveUnpackEvent(final ArchiveUnpackEvents.UnpackEvent ev) {
            try {
                if (ev instanceof ArchiveUnpackEvents.UnpackReadyEvent) {
                    onUnpackComplete(ev.uri);
                } else if (ev instanceof ArchiveUnpackEvents.UnpackErrorEvent) {
                    // Unpack failures carry no error code, so callbacks get null.
                    onArchiveError(ev.uri, null);
                }
            } catch (final ContentException e) {
                Log.e(logTag, "Error doing post-unpack archive stuff.", e);
            }
        }
    }

    public class ArchiveDownloadEventReceiver {
        @Subscribe
        public void onDownloadEvent(final ArchiveDownloadEvents.DownloadEvent event) {
            try {
                if (event instanceof ArchiveDownloadEvents.DownloadReadyEvent) {
                    final ArchiveDownloadEvents.DownloadReadyEvent ready = (ArchiveDownloadEvents.DownloadReadyEvent) event;
                    final Uri archiveUri = ready.job.uri;
                    final List<PendingResponses.Element> listPendingRequests = elementsFor(archiveUri);
                    if (listPendingRequests.isEmpty()) {
                        // Uri we don't care about...
                        return;
                    }
                    // The first pending element's descriptor decides whether to unpack and is
                    // passed to the unpacking service.
                    final PendingResponses.Element pendingRequest = listPendingRequests.get(0);
                    final ArchiveDescriptor dx = pendingRequest.descriptorFor(archiveUri);
                    final String archivePath = ready.job.getOutputFile().toString();
                    // Archives needing unpacking go to UnpackingService, whose UnpackReadyEvent
                    // later reaches onUnpackComplete; others are resolved at once.
                    if (dx != null && dx.needsUnpacking()) {
                        final Intent unpackServiceIntent = UnpackingService.createIntent(
                                context,
                                pendingRequest.descriptorFor(archiveUri),
                                archivePath,
                                container.getContentStatus().getStorageLocation(),
                                container,
                                presentationClass);

                        // startService returns at once; completion comes back as an unpack event.
                        context.startService(unpackServiceIntent);
                    } else {
                        onUnpackComplete(archiveUri);
                    }
                } else if (event instanceof ArchiveDownloadEvents.DownloadErrorEvent) {
                    final ArchiveDownloadEvents.DownloadErrorEvent error = (ArchiveDownloadEvents.DownloadErrorEvent) event;
                    // A download error fails every element waiting on the URI.
                    onArchiveError(error.job.uri, ErrorCodes.fromCode(error.errorCode));
                }
            } catch (final ContentException e) {
                Log.e(logTag, e.getMessage(), e);
            }
        }
    }

    /**
     * Resolves a request in the background and delivers the resulting handle
     */
    public class ContentRequestTask extends AsyncTask<Void, Void, ContentHandle> {

        public final Request request;

        public ContentRequestTask(final Request request) {
            this.request = request;
        }

        @Override
        protected ContentHandle doInBackground(final Void... arg0) {
            final ContentHandle response = loadHandle();

            return response;
        }

        @Override
        protected void onPostExecute(final ContentHandle handle) {
            // Removed from the list before the handle is delivered; a null handle means the task
            // was dropped before it ran, and nothing is sent.
            synchronized (pendingTasks) {
                pendingTasks.remove(this);
            }
            if (handle != null)
                sendCompletedResponse(request, handle);
        }

        private ContentHandle loadHandle() {
            synchronized (pendingTasks) {
                // Any code that removes this task from the public pendingTasks list before it runs
                // cancels it.
                final boolean stopped = !pendingTasks.contains(this);
                if (stopped) {
                    return null;
                }
            }

            final ContentManager manager = ContentManager.this;
            final Request lRequest = request;

            ContentHandle lResponse = null;
            if (resourceMapper != null) {
                lResponse = manager.resolveRequest(lRequest);
            } else {
                Log.d(logTag, String.format("Weird! resourceMapper is null while requesting %s, so set state to " +
                        "downloading and return", lRequest));
                if (IssuePreparationService.isDownloadAllowed(manager.container.getContainerId())) {
                    // The fallback handle carries the page index but no paths.
                    lResponse = new ContentHandle(lRequest.pageIndex, ContentHandle.State.DOWNLOADING);
                } else {
                    lResponse = new ContentHandle(lRequest.pageIndex, ContentHandle.State.OFFLINE);
                }
            }
            return lResponse;
        }
    }
}
