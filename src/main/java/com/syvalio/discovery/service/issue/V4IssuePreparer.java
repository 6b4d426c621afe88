/*
 * Prepares a container's version 4 content for offline reading: it gets the metablock, parses it,
 * then downloads page layouts, preview images and archives, and reports completion once nothing is
 * outstanding. The metablock is parsed at once if already stored; an Issue fetches it through the
 * download service and a metablock receiver, and any other container fetches it through its own
 * observable. Each of these paths ends in applyMetablock, which seeds known archive states from
 * the content provider, enqueues preview images and archives, and loads or enqueues page layouts.
 * Assets found in layouts are deferred until every layout is handled; startArchivePhase then
 * enqueues them. Event-bus receivers and background tasks drain the shared concurrent sets and
 * maps and call checkCompletion, which posts TotalCompleteEvent and ends the preparer through
 * finishPreparer; cancel stops outstanding jobs and ends it the same way.
 */
package com.syvalio.discovery.service.issue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Messenger;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;
import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.archive.ArchiveState;
import com.syvalio.discovery.content.archive.UnpackingService;
import com.syvalio.discovery.content.loader.v4.InterimModel;
import com.syvalio.discovery.content.loader.v4.PageLayout;
import com.syvalio.discovery.content.loader.v4.V4AssetExtractor;
import com.syvalio.discovery.content.loader.v4.V4MetablockParser;
import com.syvalio.discovery.content.loader.v4.V4ParserUtil;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.db.EntitlementDatabase;
import com.syvalio.discovery.db.tables.ArchiveStateTable;
import com.syvalio.discovery.event.ArchiveDownloadEvents;
import com.syvalio.discovery.event.ArchiveUnpackEvents;
import com.syvalio.discovery.event.ContainerDownloadErrorEvent;
import com.syvalio.discovery.event.ContentMismatchEvent;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.event.MetablockCompleteEvent;
import com.syvalio.discovery.metrics.UserAction;
import com.syvalio.discovery.metrics.UserAnalytics;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.model.ContentStatus;
import com.syvalio.discovery.model.Issue;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.download.ArchiveDownloadService;
import com.syvalio.discovery.service.download.DownloadJob;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.service.download.TargetedDownloadJob;
import com.squareup.otto.Subscribe;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.internal.operators.flowable.FlowableBlockingSubscribe;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;

import timber.log.Timber;

public class V4IssuePreparer extends AbstractIssuePreparer {
    /**
     * Layout URLs still to be loaded. Entries are removed only after a downloaded layout has been
     * parsed, and the set becoming empty starts the archive phase. The set is concurrent because
     * event-bus handlers and AsyncTask threads both change it.
     */
    private final Set<String> pendingLayoutUris = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    /**
     * Archives first seen by registerArchives, with no recorded state. startArchivePhase writes
     * them as DOWNLOADING and clears the set; download events also remove entries.
     */
    private final Set<ArchiveDescriptor> pendingArchives = Collections.newSetFromMap(
            new ConcurrentHashMap<ArchiveDescriptor, Boolean>());
    /**
     * Unready archives found in layout assets. They are enqueued only by enqueueDeferredArchives,
     * after all layouts are handled, and completion waits until the set is empty.
     */
    private final Set<ArchiveDescriptor> deferredArchives = Collections.newSetFromMap(
            new ConcurrentHashMap<ArchiveDescriptor, Boolean>());
    /**
     * Preview-image archives keyed by URI string. When a download for one of these keys finishes,
     * preview image progress rises by one.
     */
    private final Map<String, ArchiveDescriptor> previewArchives = new ConcurrentHashMap<String, ArchiveDescriptor>();
    /**
     * Archives handed to the download service, keyed by URI string. The archive receiver ignores
     * any event whose job id is not a key here, and cancel collects these URIs as job ids.
     */
    private final Map<String, ArchiveDescriptor> queuedArchives = new ConcurrentHashMap<String, ArchiveDescriptor>();
    /**
     * Downloaded archives waiting for UnpackingService, keyed by archive id rather than URI so
     * they can be matched against UnpackEvent.key.
     */
    private final Map<String, ArchiveDescriptor> unpackingArchives = new ConcurrentHashMap<String, ArchiveDescriptor>();
    /**
     * Last known state per archive URI. applyMetablock seeds it from the provider,
     * insertDownloadingArchives sets DOWNLOADING and the download receiver sets READY; READY
     * entries let later steps skip those archives.
     */
    private final Map<Uri, ArchiveState> archiveStates = new ConcurrentHashMap<Uri, ArchiveState>();
    private MetablockDownloadEventReceiver metablockReceiver;
    private PageLayoutDownloadEventReceiver pageLayoutReceiver;
    private ArchiveDownloadEventReceiver archiveReceiver;
    private ArchiveUnpackEventReceiver unpackReceiver;
    private V4AssetExtractor assetExtractor = null;
    private DownloadCommand command;
    /**
     * Holds every Rx subscription of the preparer. finishPreparer disposes it, and RxJava then
     * disposes anything added afterwards immediately.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Carries bytesDone values from progress events. It exists only after registerArchiveReceiver
     * has run.
     */
    private PublishSubject<Long> progressSubject;
    /**
     * Number of layout URLs in the metablock, including layouts already on disk; metadata progress
     * is measured against it.
     */
    private int totalLayoutCount = 0;
    private V4MetablockParser.SupportedOrientations orientations = V4MetablockParser.SupportedOrientations.PORTRAIT;
    /**
     * Set at the end of onPrepare so that repeated calls return without starting a second
     * preparation.
     */
    private boolean started;

    /**
     * Becomes true only once a metablock has been applied; until then checkCompletion never
     * reports completion.
     */
    private boolean metablockReady = false;

    /**
     * Cellular data is allowed when the command forces it or the cellular property is enabled;
     * updateCommand can later widen this.
     */
    V4IssuePreparer(Context ctx, Container container, DownloadCommand command) {
        super("V4", ctx, container, command.presentationClass, command.priority);
        this.command = command;
        this.container = container;
        setCellularAllowed(command.cellOverrideStatus == DownloadCommand.CellOverrideStatus.YES ||
                Property.CELLULAR_DATA_ENABLED.getBooleanDefault(NimApplication.getInstance()));
        this.downloadType = command.downloadType;
    }

    /**
     * containerId must not be null, because equals is called on it.
     */
    final boolean isForContainer(final String containerId) {
        return containerId.equals(container.getContainerId());
    }

    /**
     * Synchronized together with the started flag, so concurrent or repeated calls start only one
     * preparation. The article path returns before its metablock arrives and finishes
     * asynchronously.
     */
    @Override
    protected final synchronized void onPrepare() {
        if (started) {
            return;
        }

        // Only containers of type 0 record a download-start analytics event.
        if (container.getContainerType() == 0) {
            UserAnalytics.getInstance().trackTriggerEvent(UserAction.ISSUE_DOWNLOAD_START, getContainerId(), command.downloadType.name());
        }

        //When the container's stored location differs from the current one,
        //clear all archives and record the new storage location.
        final String newStorage = Storage.getExternalStoragePath();
        if (!newStorage.equals(container.getContentStatus().getStorageLocation())) {
            container.clearArchives();
            container.getContentStatus().setStorageLocation(container, presentationClass, newStorage);
        }

        // A stored metablock is parsed synchronously on the calling thread.
        if (container.hasMetablock(presentationClass)) {
            processMetablock();
        } else {
            if (container instanceof Issue) {
                // The receiver is registered before the enqueue so the ready event for the
                // metablock URL cannot arrive unheard. The download goes to the storage temp
                // directory at CRITICAL priority.
                registerMetablockReceiver();

                ArchiveDownloadService.getInstance().enqueue(container.getMetablockUrl(),
                        Storage.getStorageFor(container, presentationClass).getTempDir().getAbsolutePath(),
                        container.getContainerType(), isCellularAllowed(), Priority.CRITICAL);
            } else {
                // Other containers download their metablock on the AsyncTask pool and deliver it
                // on the main thread.
                disposables.add(container.downloadMetablock(presentationClass).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<InterimModel>() {
                    @Override
                    public void onNext(InterimModel interimModel) {
                        // The presentation class from the downloaded model replaces the command's
                        // one, so every later storage path and status write uses it.
                        presentationClass = PresentationClass.getPresentationClassFromString(interimModel.presentationClass);

                        Timber.d("metablock download for article %s", container.getContainerId());
                        // The cancellation check comes after the presentation class has already
                        // been updated.
                        if (cancelled.get()) {
                            Timber.d("download for article canceled while we received metablock %s", container.getContainerId());
                            return;
                        }

                        V4MetablockParser parser = V4MetablockParser.get(container, presentationClass);
                        // The downloaded model is handed straight to the parser before it is
                        // applied.
                        parser.interimModel = interimModel;

                        applyMetablock(parser);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Failures are only logged and posted as ContainerDownloadErrorEvent;
                        // onPrepare will not start again, because started is already set.
                        Timber.d(t);
                        Events.postOnMainThread(new ContainerDownloadErrorEvent(errorSource, getContainerId(), t));
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
            }
        }

        // Set once the metablock work has been started, even though asynchronous paths may still
        // be running.
        started = true;
    }

    /**
     * Runs on the EntitlementDatabase executor after a metablock download. Exceptions are logged
     * rather than thrown, so the Rx source that calls it never errors.
     */
    final void loadMetablockIfActive() {
        if (!cancelled.get()) {
            try {
                processMetablock();
            } catch (Exception ex) {
                Timber.d(ex);
            }
        }
    }

    /**
     * Called from event-bus handlers, AsyncTasks and executors. Nothing happens until the
     * metablock is applied and all five collections are empty; ContentStatus then makes the final
     * decision off the main thread.
     */
    final void checkCompletion() {
        if (cancelled.get()) {
            Timber.d("Completion issue: preparer canceled while check for notification %s", getContainerId());
            return;
        }

        boolean layoutsComplete = pendingLayoutUris.isEmpty();
        boolean pendingAcrhivesComplete = pendingArchives.isEmpty();
        boolean deferredArchivesComplete = deferredArchives.isEmpty();
        boolean queuedArchivesComplete = queuedArchives.isEmpty();
        boolean unpackingArchivesComplete = unpackingArchives.isEmpty();

        boolean complete = metablockReady &&
                layoutsComplete &&
                pendingAcrhivesComplete &&
                deferredArchivesComplete &&
                queuedArchivesComplete &&
                unpackingArchivesComplete;
        if (complete) {
            // If ContentStatus reports false, nothing changes and the preparer stays registered
            // until a later checkCompletion call.
            disposables.add(ContentStatus.testContainerCompletion(getContainerId(), presentationClass).subscribeOn(Schedulers.from(AsyncTask.THREAD_POOL_EXECUTOR)).observeOn(AndroidSchedulers.mainThread()).subscribe(completed -> {
                Timber.d("testContainerCompletion done");
                if (completed) {
                    if (container instanceof Issue) {
                        // Observers of the issues URI are notified so they can see the completed
                        // issue.
                        NimApplication.getInstance().getContentResolver().notifyChange(IssueContract.issuesUri, null);
                        if (container instanceof Issue) {
                            UserAnalytics.getInstance().trackTriggerEvent(UserAction.ISSUE_DOWNLOAD_TYPE, getContainerId(), downloadType.name());
                        }
                    }

                    // The archive and unpack receivers are dropped here; the metablock and layout
                    // receivers were already unregistered earlier in the normal flow.
                    unregisterArchiveReceiver();
                    unregisterUnpackReceiver();

                    Events.postOnMainThread(new IssuePreparerEvent.TotalCompleteEvent(getContainerId(), container.getContainerType()));

                    finishPreparer();
                }
            }));
        }
    }

    /**
     * Builds a parser for the current container and presentation class, then applies it.
     */
    private void processMetablock() {
        V4MetablockParser parser = V4MetablockParser.get(container, presentationClass);
        applyMetablock(parser);
    }

    private void applyMetablock(V4MetablockParser parser) {
        // Seeds archiveStates from the provider rows for this container, so archives recorded in
        // an earlier run are neither inserted nor downloaded again when READY.
        Cursor cursor = getContext().getContentResolver().query(
                IssueContract.archiveUri(getContainerId()),
                ArchiveDescriptor.projection(),
                null,
                null,
                null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ArchiveDescriptor descriptor = ArchiveDescriptor.fromCursor(cursor);
                    // An IllegalArgumentException while reading rows is logged and stops seeding;
                    // the states read before it are kept.
                    ArchiveState state = ArchiveState.fromValue(cursor.getInt(cursor.getColumnIndex(ArchiveStateTable.Columns.state.name())));
                    archiveStates.put(descriptor.getUri(), state);
                } while (cursor.moveToNext());
            }
        } catch (IllegalArgumentException e) {
            Timber.e(e);
        } finally {
            // The cursor is closed on every path, including the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            boolean isSupportedVersion = parser.verifyVersionSupport();
            // The labelled block lets a mid-loop cancellation skip the rest of the preparation but
            // still reach the unsupported-version check. Below Jelly Bean, content is prepared
            // even for an unsupported version.
            prepareContent:
            if (isSupportedVersion || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // metablockReady is set before any download is queued. The blocking writes make
                // the status PARTIAL before MetablockCompleteEvent is posted.
                metablockReady = true;
                container.getContentStatus().setHasMetablock(true, presentationClass).blockingSubscribe();
                ContentStatus.setState(getContainerId(), presentationClass, ContentStatus.State.PARTIAL).blockingSubscribe();
                orientations = parser.getSupportedOrientations();

                Events.postOnMainThread(new MetablockCompleteEvent(getContainerId(), container.getContainerType(), isSupportedVersion, presentationClass));

                // Both receivers are registered before anything is enqueued, and this also creates
                // progressSubject before the first progress event can arrive.
                registerArchiveReceiver();
                registerUnpackReceiver();

                Set<ArchiveDescriptor> previewImages = parser.extractPreviewImages(
                        container.getDownloadRoot(), getContainerId());

                // The total preview count is recorded before READY images are removed, so it
                // counts every preview image, not just those still to download.
                ContentStatus.setTotalPreviewImageCount(getContainerId(), presentationClass, previewImages.size()).blockingSubscribe();

                previewImages = removeReadyArchives(previewImages);

                insertDownloadingArchives(previewImages);
                // The preview flag rebuilds previewArchives from the unready images. These images
                // are tracked but not deferred, and they are enqueued at twice-increased priority
                // with onMainThread false.
                registerArchives(previewImages, REGISTER_FOR_EVENTS, DO_NOT_REGISTER_DEFERRED, REGISTER_FOR_PREVIEW_IMAGES);
                enqueueArchives(previewImages, Priority.increaseTwice(priority), false);

                Timber.d("Download request: %d preview images for container %s", previewImages.size(), container.getContainerId());

                // Archives listed in the metablock follow the same steps as the preview images,
                // but they are not put in previewArchives and are enqueued at the normal priority
                // with onMainThread true. They are not deferred, so they do not wait for the
                // layouts.
                Set<ArchiveDescriptor> archives = parser.extractArchives(
                        container.getDownloadRoot(), getContainerId());

                archives = removeReadyArchives(archives);

                insertDownloadingArchives(archives);
                registerArchives(archives, REGISTER_FOR_EVENTS, DO_NOT_REGISTER_DEFERRED, DO_NOT_REGISTER_FOR_PREVIEW_IMAGES);
                enqueueArchives(archives, Priority.of(priority), true);

                Timber.d("Download request: %d archives for container %s", archives.size(), container.getContainerId());

                String layoutUri = container.getDownloadRoot();
                isAutomated();
                Set<String> layoutUrls = parser.extractLayoutUris(layoutUri);
                // Layouts the parser already holds have their assets extracted now with
                // onBackgroundThread false, so they add no metadata progress.
                List<PageLayout> readyLayouts = parser.getReadyPageLayouts();
                for (final PageLayout layout : readyLayouts) {
                    extractLayoutAssets(layout, false);
                }

                // The total includes layouts already on disk, so metadata progress counts against
                // every layout.
                totalLayoutCount = layoutUrls.size();
                ContentStatus.setTotalMetadataSize(getContainerId(), presentationClass, totalLayoutCount).blockingSubscribe();

                ArrayList<String> uris = Lists.newArrayListWithExpectedSize(totalLayoutCount);
                ArrayList<String> outputPaths = Lists.newArrayListWithExpectedSize(totalLayoutCount);
                // Layouts already on disk are loaded now and removed from layoutUrls; the others
                // fill uris and outputPaths at matching indexes. For example, 3 URLs with 1 file
                // present leave 2 entries in each list and in layoutUrls.
                for (Iterator<String> iter = layoutUrls.iterator(); iter.hasNext(); ) {
                    // On cancellation pendingLayoutUris is never filled and no layout download is
                    // enqueued.
                    if (cancelled.get()) {
                        // stop preparing, but still report an unsupported version below
                        break prepareContent;
                    }

                    String layoutUrl = iter.next();
                    String localPath = Storage.getStorageFor(container, presentationClass).resolvePath(Storage.getFileName(layoutUrl));
                    File f = new File(localPath);
                    if (f.exists()) {
                        // layout was already downloaded
                        loadLayoutFromFile(localPath, false);
                        iter.remove();
                    } else {
                        uris.add(layoutUrl);
                        outputPaths.add(localPath);
                    }
                }

                // Only layouts missing from disk become pending.
                pendingLayoutUris.addAll(layoutUrls);

                // if there are layouts to download
                if (!pendingLayoutUris.isEmpty()) {
                    // download the layouts
                    registerPageLayoutReceiver();

                    Timber.d("Download request: %d layouts for container %s", pendingLayoutUris.size(), container.getContainerId());
                    // Layouts are enqueued at bumped priority, after their receiver has been
                    // registered above.
                    ArchiveDownloadService.getInstance().enqueueAll(uris, outputPaths, container.getContainerType(), allowCellularData, Priority.bump(priority), false);
                } else {
                    // otherwise, start the archive phase
                    startArchivePhase();
                }
            }

            // Posted for an unsupported version even below Jelly Bean, where the content was still
            // prepared.
            if (!isSupportedVersion) {
                Events.postOnMainThread(new ContentMismatchEvent(getContainerId(), container.getContainerType()));
            }
        } catch (Exception e) {
            // Any exception posts a generic ErrorEvent; state already written, such as
            // metablockReady and the PARTIAL status, is not rolled back.
            Timber.e(e);

            Events.postOnMainThread(new IssuePreparerEvent.ErrorEvent(container.getContainerId(), ErrorCodes.GENERIC_ERROR.code));
        }
    }

    /**
     * Builds TargetedDownloadJobs for layouts missing from disk once the base class allows
     * enqueueing. new Handler() binds to the calling thread's Looper, so this must run on a thread
     * that has one.
     */
    @Override
    public final void enqueueJobs() {
        super.enqueueJobs();
        if (!canEnqueue()) {
            return;
        }

        V4MetablockParser parser = V4MetablockParser.get(container, presentationClass);

        String layoutUri = container.getDownloadRoot();
        isAutomated();

        Set<String> layoutUrls = parser.extractLayoutUris(layoutUri);

        // The capacity is only a hint and may be 0 if the metablock has not been applied yet.
        final List<DownloadJob> jobs = new ArrayList<>(totalLayoutCount);

        // Every URL is added first, and layouts already present are pruned in the loop below.
        pendingLayoutUris.addAll(layoutUrls);

        Iterator<String> iter = pendingLayoutUris.iterator();
        Messenger messenger = new Messenger(new Handler());
        while (iter.hasNext()) {
            String layoutUrl = iter.next();
            String localPath = Storage.getStorageFor(container, presentationClass).resolvePath(Storage.getFileName(layoutUrl));
            File f = new File(localPath);
            if (f.exists()) {
                iter.remove();
            } else {
                TargetedDownloadJob job = new TargetedDownloadJob(
                        Uri.parse(layoutUrl),
                        container.getContainerType(),
                        messenger,
                        f,
                        true,
                        priority
                );

                // With cellular allowed, the job gets a copy of its defaultNetworks as its network
                // types; otherwise its network types are left as they are.
                if (isCellularAllowed()) {
                    job.setNetworkTypes(EnumSet.copyOf(job.defaultNetworks));
                }
                jobs.add(job);
            }
        }

        submitJobs(jobs);
    }

    /**
     * Each register method is synchronized and null-checked so that its receiver is on the event
     * bus at most once. Unregistering clears the field, so the receiver can be registered again.
     */
    synchronized private void registerMetablockReceiver() {
        if (metablockReceiver == null) {
            metablockReceiver = new MetablockDownloadEventReceiver();
            Events.register(metablockReceiver);
        }
    }

    synchronized private void unregisterMetablockReceiver() {
        if (metablockReceiver != null) {
            Events.unregister(metablockReceiver);
            metablockReceiver = null;
        }
    }

    synchronized private void registerPageLayoutReceiver() {
        if (pageLayoutReceiver == null) {
            pageLayoutReceiver = new PageLayoutDownloadEventReceiver();
            Events.register(pageLayoutReceiver);
        }
    }

    synchronized private void unregisterPageLayoutReceiver() {
        if (pageLayoutReceiver != null) {
            Events.unregister(pageLayoutReceiver);
            pageLayoutReceiver = null;
        }
    }

    synchronized private void registerArchiveReceiver() {
        if (archiveReceiver == null) {
            archiveReceiver = new ArchiveDownloadEventReceiver();
            Events.register(archiveReceiver);
            progressSubject = PublishSubject.create();
            // Progress is batched into 100 ms windows on the serial executor, and each non-empty
            // window becomes one status write. For example, deltas 4096, 8192 and 1024 in one
            // window give a single addProgress of 13312.
            disposables.add(progressSubject.buffer(100, TimeUnit.MILLISECONDS, Schedulers.from(AsyncTask.SERIAL_EXECUTOR))
                    .doOnEach(nextNotification -> {
                        List<Long> progressDeltas = nextNotification.getValue();
                        if (!progressDeltas.isEmpty()) {
                            long deltas = 0;
                            for (Long delta : progressDeltas) {
                                deltas += delta;
                            }
                            ContentStatus.addProgress(container.getContainerId(), presentationClass, deltas).blockingSubscribe();
                        }
                    })
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .subscribe()
            );
        }
    }

    /**
     * The progress buffer subscription stays in disposables until finishPreparer runs.
     */
    synchronized private void unregisterArchiveReceiver() {
        if (archiveReceiver != null) {
            Events.unregister(archiveReceiver);
            archiveReceiver = null;
        }
    }

    synchronized private void registerUnpackReceiver() {
        if (unpackReceiver == null) {
            unpackReceiver = new ArchiveUnpackEventReceiver();
            Events.register(unpackReceiver);
        }
    }

    synchronized private void unregisterUnpackReceiver() {
        if (unpackReceiver != null) {
            Events.unregister(unpackReceiver);
            unpackReceiver = null;
        }
    }

    /**
     * Runs on the main thread after a preview image count has been written.
     */
    final void onPreviewImageProgress() {
        checkCompletion();
    }

    /**
     * The layout JSON is parsed with Gson. If parsing fails, the error is logged and no assets or
     * metadata progress are recorded for that layout.
     */
    private void loadLayoutFromFile(String pageLayoutFile, boolean onBackgroundThread) {
        try {
            PageLayout layout = V4ParserUtil.layoutFromFile(V4ParserUtil.makeGsonInstance(), pageLayoutFile);

            extractLayoutAssets(layout, onBackgroundThread);
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * One shared extractor is reused: its mapper is cleared once per call and its bundle lists
     * once per orientation, so descriptors from every orientation build up in the mapper before
     * they are collected.
     */
    private void extractLayoutAssets(PageLayout layout, boolean onBackgroundThread) {
        if (!cancelled.get()) {
            try {
                V4AssetExtractor extractor = getAssetExtractor();

                // Extract assets for layout portrait and/or landscape.
                V4MetablockParser.SupportedOrientations orientationsData = orientations;
                extractor.mapper.archiveDescriptors.clear();
                for (PageStack.Orientation orientation : orientationsData.asList) {
                    extractor.bundle.orientation = orientation;
                    extractor.bundle.archiveIds.clear();
                    extractor.bundle.unarchivedPaths.clear();

                    V4AssetExtractor.extractAssets(layout.overlays, extractor.bundle);

                    // Add the bundle's archives to the mapper.
                    V4ParserUtil.addArchivesToMapper(layout, extractor.bundle, extractor.mapper);
                }

                Set<ArchiveDescriptor> descriptors = Sets.newHashSet(extractor.mapper.archiveDescriptors.values());

                // READY archives are dropped and the rest are registered as deferred without
                // progress tracking. They are only enqueued later by enqueueDeferredArchives.
                registerArchives(removeReadyArchives(new HashSet<>(descriptors)), DO_NOT_REGISTER_FOR_EVENTS, REGISTER_DEFERRED, DO_NOT_REGISTER_FOR_PREVIEW_IMAGES);
            } catch (Exception ex) {
                Timber.tag(getContainerId()).d(ex);
            }
        }

        // After a downloaded layout, the count of done layouts is the total minus the pending ones
        // plus one, because the caller removes this layout only after this method returns. For
        // example, 10 total with 4 pending gives 7. This still runs after cancellation and blocks
        // until the write finishes.
        if (onBackgroundThread) {
            int completed = totalLayoutCount - pendingLayoutUris.size() + 1;
            FlowableBlockingSubscribe.subscribe(ContentStatus.addMetadataProgress(getContainerId(), presentationClass, completed).toFlowable(BackpressureStrategy.BUFFER));
        }
    }

    /**
     * Created lazily once, with the presentation class current at the first call.
     */
    synchronized private V4AssetExtractor getAssetExtractor() {
        if (assetExtractor == null) {
            assetExtractor = new V4AssetExtractor(container, presentationClass);
        }
        return assetExtractor;
    }

    /**
     * Named values for the positional boolean flags of registerArchives.
     */
    final static boolean REGISTER_FOR_EVENTS = true;
    final static boolean REGISTER_DEFERRED = true;
    final static boolean REGISTER_FOR_PREVIEW_IMAGES = true;

    final static boolean DO_NOT_REGISTER_FOR_EVENTS = false;
    final static boolean DO_NOT_REGISTER_DEFERRED = false;
    final static boolean DO_NOT_REGISTER_FOR_PREVIEW_IMAGES = false;

    /**
     * Sorts each descriptor by its known state: a READY one is removed from queuedArchives, a
     * known unready one is counted as unready, and an unknown one is counted as both new and
     * unready. For example, A READY, B DOWNLOADING and C unseen give unready {B, C} and new {C}.
     * With trackFullDownloads, archives excluded from progress have their URI added to
     * preparedIds. The result is true when at least one archive was new.
     */
    private boolean registerArchives(Collection<ArchiveDescriptor> archives,
                                     boolean trackFullDownloads,
                                     boolean defer,
                                     boolean accountForPreviewImages) {
        Set<ArchiveDescriptor> unready = new HashSet<ArchiveDescriptor>();
        Set<ArchiveDescriptor> newArchives = new HashSet<ArchiveDescriptor>();
        for (ArchiveDescriptor descriptor : archives) {

            if (trackFullDownloads && descriptor.isExcludedFromProgress()) {
                preparedIds.add(descriptor.getUri().toString());
            }
            if (archiveStates.containsKey(descriptor.getUri())) {
                if (ArchiveState.READY == archiveStates.get(descriptor.getUri())) {
                    queuedArchives.remove(descriptor.getUri().toString());
                } else {
                    unready.add(descriptor);
                }
            } else {
                newArchives.add(descriptor);
                unready.add(descriptor);
            }
        }
        pendingArchives.addAll(newArchives);
        if (defer) {
            deferredArchives.addAll(unready);
        }
        // previewArchives is replaced, not merged, on every call made with this flag.
        if (accountForPreviewImages) {
            previewArchives.clear();
            for (ArchiveDescriptor archiveDescriptor : unready) {
                previewArchives.put(archiveDescriptor.getUri().toString(), archiveDescriptor);
            }
        }
        return !newArchives.isEmpty();
    }

    /**
     * Only archives with no recorded state get a DOWNLOADING row, and they are marked in
     * archiveStates so that a repeat call inserts nothing for them. bulkInsert runs even when the
     * array is empty.
     */
    private void insertDownloadingArchives(Collection<ArchiveDescriptor> archives) {
        List<ContentValues> downloadingArchives = new ArrayList<ContentValues>();
        for (ArchiveDescriptor descriptor : archives) {
            if (!archiveStates.containsKey(descriptor.getUri())) {
                ContentValues downloading = descriptor.toContentValues();
                downloading.put(ArchiveStateTable.Columns.state.name(), ArchiveState.DOWNLOADING.value);
                downloadingArchives.add(downloading);
                archiveStates.put(descriptor.getUri(), ArchiveState.DOWNLOADING);
            }
        }
        getContext().getContentResolver().bulkInsert(
                IssueContract.archivesUri,
                downloadingArchives.toArray(new ContentValues[0]));
    }

    /**
     * Changes the given set in place and returns that same set; archives that are unknown or not
     * READY stay in it.
     */
    private Set<ArchiveDescriptor> removeReadyArchives(Set<ArchiveDescriptor> descriptors) {
        for (Iterator<ArchiveDescriptor> iterator = descriptors.iterator(); iterator.hasNext(); ) {
            ArchiveDescriptor descriptor = iterator.next();
            if (archiveStates.containsKey(descriptor.getUri())) {
                if (ArchiveState.READY == archiveStates.get(descriptor.getUri())) {
                    iterator.remove();
                }
            }
        }
        return descriptors;
    }

    /**
     * Each archive is recorded in queuedArchives, keeping the first descriptor per URI, and then
     * sent down one of three routes. READY archives get synthetic ready jobs, archives that need
     * unpacking are enqueued without output paths, and the rest are enqueued with a path built
     * from the archive id. An empty set returns before anything is done.
     */
    public final void enqueueArchives(Set<ArchiveDescriptor> set, Priority enqueuePriority, boolean onMainThread) {
        if (set.size() == 0) {
            return;
        }

        ArrayList<String> urls = Lists.newArrayListWithExpectedSize(set.size());
        ArrayList<String> paths = Lists.newArrayListWithExpectedSize(set.size());
        ArrayList<String> raws = Lists.newArrayListWithExpectedSize(set.size());
        ArrayList<String> readies = Lists.newArrayListWithExpectedSize(set.size());
        for (ArchiveDescriptor descriptor : set) {
            if (!queuedArchives.containsKey(descriptor.getUri().toString())) {
                queuedArchives.put(descriptor.getUri().toString(), descriptor);
            }

            if (archiveStates.get(descriptor.getUri()) == ArchiveState.READY) {
                readies.add(descriptor.getUri().toString());
            } else if (descriptor.needsUnpacking()) {
                raws.add(descriptor.getUri().toString());
            } else {
                urls.add(descriptor.getUri().toString());
                paths.add(Storage.getStorageFor(container, presentationClass).resolvePath(descriptor.getArchiveId()));
            }
        }

        List<DownloadJob> readyJobs = ArchiveDownloadService.getInstance().createJobs(
                readies, null, container.getContainerType(), allowCellularData, enqueuePriority, onMainThread);

        for (DownloadJob job : readyJobs) {
            // Synthetic ready jobs are flagged as completed and posted as ready events, so the
            // archive receiver finishes them like real downloads, before the real enqueues below.
            job.completed = true;
            Events.postOnMainThread(new ArchiveDownloadEvents.DownloadReadyEvent(job));
        }

        ArchiveDownloadService.getInstance().enqueueAll(urls, paths, container.getContainerType(),
                allowCellularData, enqueuePriority, onMainThread);

        ArchiveDownloadService.getInstance().enqueueAll(raws, null, container.getContainerType(),
                allowCellularData, enqueuePriority, onMainThread);
    }

    /**
     * Handles only events whose job id is a pending layout and only ready events; any other event
     * leaves the layout pending.
     */
    public class PageLayoutDownloadEventReceiver {
        @Subscribe
        public void onDownloadEvent(ArchiveDownloadEvents.DownloadEvent event) {
            if (pendingLayoutUris.contains(event.getJobId())) {
                final String outputPath = event.job.getOutputFile().toString();
                if (event instanceof ArchiveDownloadEvents.DownloadReadyEvent) {
                    // Parsing runs on an AsyncTask, and the URL is removed only afterwards so the
                    // metadata progress count includes it. The removal that empties the set starts
                    // the archive phase.
                    AsyncTask.execute(() -> {
                        loadLayoutFromFile(outputPath, true);
                        String downloadId = event.getJobId();
                        pendingLayoutUris.remove(downloadId);
                        if (pendingLayoutUris.isEmpty()) {
                            startArchivePhase();
                        }
                    });
                }
            }
        }

        /**
         * Cancelled running jobs are dropped from the pending layouts before completion is
         * checked; this path does not start the archive phase.
         */
        @Subscribe
        public void onReceive(ArchiveDownloadEvents.DownloadMultiCancelEvent event) {
            if (event.cancelRunning) {
                for (String id : event.ids) {
                    pendingLayoutUris.remove(id);
                }
                checkCompletion();
            }
        }
    }

    public class ArchiveUnpackEventReceiver {
        @Subscribe
        public void onArchiveUnpackEvent(ArchiveUnpackEvents.UnpackEvent event) {
            // The event key is matched against archive ids, the keys used when unpacking started.
            if (unpackingArchives.containsKey(event.key)) {
                unpackingArchives.remove(event.key);
                checkCompletion();
            }
        }
    }

    /**
     * Progress events feed progressSubject unless the archive is excluded from progress. Any other
     * event ends the archive: after cancellation it is ignored; otherwise archiveStates records
     * READY for the URI, whichever event ended it, and the archive leaves preparedIds,
     * queuedArchives, pendingArchives and deferredArchives.
     */
    public class ArchiveDownloadEventReceiver {
        @Subscribe
        public void onDownloadEvent(ArchiveDownloadEvents.DownloadEvent event) {
            try {
                String id = event.getJobId();
                if (queuedArchives.containsKey(id)) {
                    if (event instanceof ArchiveDownloadEvents.DownloadProgressEvent) {
                        ArchiveDownloadEvents.DownloadProgressEvent progressEvent = (ArchiveDownloadEvents.DownloadProgressEvent) event;
                        if (!queuedArchives.get(progressEvent.getJobId()).isExcludedFromProgress()) {
                            progressSubject.onNext(progressEvent.bytesDone);
                        }
                    } else {
                        if (cancelled.get()) {
                            return;
                        }
                        String downloadId = event.getJobId();
                        preparedIds.remove(downloadId);

                        if (previewArchives.containsKey(downloadId)) {
                            previewArchives.remove(downloadId);

                            // The preview count is written on the serial executor, and completion
                            // is rechecked on the main thread once the write emits.
                            disposables.add(ContentStatus.addPreviewImageProgress(getContainerId(), presentationClass, 1)
                                    .toFlowable(BackpressureStrategy.BUFFER)
                                    .subscribeOn(Schedulers.from(AsyncTask.SERIAL_EXECUTOR))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(onNext -> {
                                        onPreviewImageProgress();
                                    })
                            );
                        }

                        final ArchiveDescriptor descriptor = queuedArchives.remove(downloadId);
                        archiveStates.put(Uri.parse(downloadId), ArchiveState.READY);
                        pendingArchives.remove(descriptor);
                        deferredArchives.remove(descriptor);

                        final String outputPath = event.job.getOutputFile().toString();
                        if (event instanceof ArchiveDownloadEvents.DownloadReadyEvent) {
                            // An archive that needs unpacking is tracked in unpackingArchives
                            // before UnpackingService starts, so completion waits for its
                            // UnpackEvent. Other archives are marked ready on the
                            // EntitlementDatabase executor, which then checks completion.
                            if (descriptor.needsUnpacking()) {
                                unpackingArchives.put(descriptor.getArchiveId(), descriptor);
                                Intent intent = UnpackingService.createIntent(
                                        getContext(), descriptor, outputPath, container.getContentStatus().getStorageLocation(), container, presentationClass);
                                getContext().startService(intent);
                            } else {
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        ArchiveDescriptor.markReady(descriptor);
                                        checkCompletion();
                                        return null;
                                    }
                                }.executeOnExecutor(EntitlementDatabase.executor);
                            }
                        } else {
                            // A download that did not end ready marks the archive row MISSING and
                            // sets the downloaded size to 0 before rechecking completion.
                            ArchiveDescriptor.updateState(descriptor, ArchiveState.MISSING);
                            ContentStatus.setDownloadedSize(getContainerId(), presentationClass, 0);
                            checkCompletion();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the handler is logged and the event is dropped.
                Timber.d(e);
            }
        }

        @Subscribe
        public void onReceive(ArchiveDownloadEvents.DownloadMultiCancelEvent event) {
            if (event.cancelRunning) {
                // A cancel event with no ids is logged and ignored.
                if (event.ids == null) {
                    Timber.d("Malformed multi-cancel response.  Dropping on floor.  %s", event);
                    return;
                }

                List<String> archiveIds = new ArrayList<>(event.ids.size());
                for (String id : event.ids) {
                    // Only ids still queued yield archive ids; the rows for those ids in this
                    // container are then set to MISSING on a background thread. For example, ids a
                    // and b'c give archive_id IN ('a','b''c').
                    ArchiveDescriptor remove = queuedArchives.remove(id);
                    if (remove != null) {
                        archiveIds.add(remove.getArchiveId());
                    }
                }

                AsyncTask.execute(() -> {
                    final ContentResolver contentResolver = getContext().getContentResolver();
                    Uri uri = IssueContract.archiveUri(getContainerId());
                    ContentValues values = new ContentValues();
                    values.put(IssueContract.Archive.state, ArchiveState.MISSING.value);
                    // escape quotes so ids stay inside their SQL string literals
                    List<String> quotedIds = new ArrayList<>(archiveIds.size());
                    for (String archiveId : archiveIds) {
                        quotedIds.add(archiveId.replace("'", "''"));
                    }
                    contentResolver.update(uri, values,
                            ArchiveStateTable.Columns.archive_id.name() + " IN ('" + Joiner.on("','").join(quotedIds) + "')", new String[]{});
                    checkCompletion();
                });
            }
        }
    }

    public class MetablockDownloadEventReceiver {
        @Subscribe
        public void onDownloadReadyEvent(final ArchiveDownloadEvents.DownloadReadyEvent event) {
            // Matches only the job id of the metablock URL, and the receiver unregisters itself on
            // the first ready or error event for it.
            if (container.getMetablockUrl().equals(event.getJobId())) {
                unregisterMetablockReceiver();

                // Load and process metablock contents, off the UI thread.
                disposables.add(Observable.create(e -> loadMetablockIfActive()).subscribeOn(Schedulers.from(EntitlementDatabase.executor)).subscribe());
            }
        }

        @Subscribe
        public void onDownloadErrorEvent(ArchiveDownloadEvents.DownloadErrorEvent event) {
            if (container.getMetablockUrl().equals(event.getJobId())) {
                // A metablock download error only unregisters the receiver; nothing is posted and
                // no retry is made.
                unregisterMetablockReceiver();
            }
        }
    }

    /**
     * Runs once all layouts are handled. Pending archives are written as DOWNLOADING and cleared,
     * so they no longer block completion, and deferred archives are enqueued once the total
     * archive size has been set.
     */
    private void startArchivePhase() {
        unregisterPageLayoutReceiver();
        insertDownloadingArchives(pendingArchives);
        pendingArchives.clear();
        disposables.add(ContentStatus.setTotalArchiveSize(getContainerId(), presentationClass).subscribe(onNext -> enqueueDeferredArchives()));
    }

    /**
     * With nothing deferred, completion is checked here, because no further download event will
     * trigger it. Otherwise the deferred archives move into queuedArchives through
     * enqueueArchives, and the set is cleared afterwards.
     */
    final void enqueueDeferredArchives() {
        if (cancelled.get()) {
            return;
        }

        if (deferredArchives.isEmpty()) {
            checkCompletion();
            return;
        }
        enqueueArchives(deferredArchives, Priority.of(priority), true);
        deferredArchives.clear();
    }

    /**
     * Unregisters all four receivers after the base cleanup; each unregister does nothing if its
     * receiver is already gone.
     */
    @Override
    public final void cleanup() {
        super.cleanup();
        unregisterMetablockReceiver();
        unregisterPageLayoutReceiver();
        unregisterArchiveReceiver();
        unregisterUnpackReceiver();
    }

    /**
     * Job ids are the pending layout URLs plus the queued archive URIs, and a null priority falls
     * back to MEDIUM. For each job, any HTTP call is cancelled, its jobCalls entry is removed and
     * its sequencer jobs are resolved. Resolved jobs are then posted as a running multi-cancel and
     * unresolved ones as a non-running one, and the base cancel and finishPreparer run last.
     */
    @Override
    public final void cancel() {
        List<String> jobIds = Lists.newArrayListWithExpectedSize(queuedArchives.size() + pendingLayoutUris.size());
        jobIds.addAll(pendingLayoutUris);
        for (ArchiveDescriptor descriptor : queuedArchives.values()) {
            jobIds.add(descriptor.getUri().toString());
        }

        Priority priority = this.priority != null ? this.priority : Priority.MEDIUM;
        if (this.priority == null) {
            Timber.e("cancelDownloadFor() - priority is null, reset to normal");
        }

        ArchiveDownloadService instance = ArchiveDownloadService.getInstance();
        final List<DownloadJob> downloadJobs = instance.createJobs(jobIds, null, container.getContainerType(), false, priority, false);

        final Map<Messenger, List<DownloadJob>> running = new HashMap<Messenger, List<DownloadJob>>();
        final Map<Messenger, List<DownloadJob>> unknown = new HashMap<Messenger, List<DownloadJob>>();

        final Set<DownloadJob> allRunning = new HashSet<DownloadJob>();
        final Set<DownloadJob> allUknown = new HashSet<DownloadJob>();

        for (DownloadJob job : downloadJobs) {
            if (job == null) {
                continue;
            }

            Call call = instance.getCall(job);
            if (call != null) {
                call.cancel();
            }

            Set<DownloadJob> jobs = instance.sequencer.resolveJobs(job);
            instance.jobCalls.remove(job.uri.toString());
            if (jobs == null) {
                Timber.e("%s is unknown.  No work to do.", job);
                ArchiveDownloadService.groupByMessenger(unknown, job);
                allUknown.add(job);
                continue;
            }

            for (DownloadJob pending : jobs) {
                ArchiveDownloadService.groupByMessenger(running, pending);
            }
            allRunning.addAll(jobs);
        }

        ArchiveDownloadService.postMultiCancel(allRunning, true);
        ArchiveDownloadService.postMultiCancel(allUknown, false);

        instance.dispatch();

        super.cancel();
        finishPreparer();
    }

    /**
     * Disposes every subscription, including a pending testContainerCompletion and the progress
     * buffer, then removes this preparer from the factory map by container id.
     */
    private void finishPreparer() {
        disposables.dispose();
        PreparerFactory.getInstance().preparers.remove(container.getContainerId());
    }

    /**
     * The priority is always replaced, but cellular access is re-evaluated only while it is off,
     * so once allowed it stays allowed.
     */
    public final void updateCommand(DownloadCommand command) {
        this.command = command;
        setPriority(command.priority);
        if (!allowCellularData) {
            setCellularAllowed(command.cellOverrideStatus == DownloadCommand.CellOverrideStatus.YES || Property.CELLULAR_DATA_ENABLED.getBooleanDefault(NimApplication.getInstance()));
        }
    }
}
