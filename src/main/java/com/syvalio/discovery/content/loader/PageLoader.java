package com.syvalio.discovery.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syvalio.discovery.ErrorCodes;
import com.syvalio.discovery.R;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v4.V4PageParser;
import com.syvalio.discovery.content.manager.ResourceMapper;
import com.syvalio.discovery.content.manager.V4ResourceMapper;
import com.syvalio.discovery.content.model.MagazineModel;
import com.syvalio.discovery.content.model.PageIndex;
import com.syvalio.discovery.content.model.PageStack;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.event.ArchiveDownloadEvents;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.service.download.ArchiveDownloadService;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.service.issue.IssuePreparationService;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * This loader asynchronously loads a page's content given a {@link PageIndex}
 * and returns a parsed {@link PageStack}, requesting downloads of missing
 * layouts and assets when needed.
 */
public class PageLoader extends AsyncTaskLoader<PageStack> {

    private final MagazineModel magazineModel;
    /**
     * Set once by parseLayout and never reset, so the layout is parsed at most once per loader.
     */
    private PageStack parsedStack = null;

    /** The index that this loader loads data for */
    private final PageIndex pageIndex;

    /** The mapped file paths of the archives for this page. */
    private final Map<String, String> archiveFilePaths = Maps.newLinkedHashMap();

    /**
     * Non-null only while registered for download events; changed only through the synchronized
     * register and unregister methods.
     */
    private ArchiveDownloadEventReceiver downloadReceiver = null;

    /** The unarchived assets on this page. */
    private final Set<String> unarchivedAssets = Sets.newHashSet();
    /**
     * Maps each asset's full URL to its storage path. It is filled in parseLayout and updated to
     * the real destination when a download finishes.
     */
    private final Map<String, String> unarchivedAssetPaths = Maps.newHashMap();

    /** If all layouts have been requested, don't request them again. */
    private boolean layoutsRequested = false;

    private final ResourceMapper resourceMapper;

    private final PresentationClass presentationClass;
    /**
     * Holds the first layout download error. It is reported on every resolve until a result is
     * delivered, and cleared then.
     */
    private ErrorCodes errorCode = null;

    // Results are only delivered while the loader is started.
    @Override
    public final void deliverResult(PageStack stack) {
        deliverPage(stack);
    }

    @Override
    public final PageStack loadInBackground() {
        return resolvePage();
    }

    public PageLoader(Context context, PageIndex pageIndex, MagazineModel magazineModel,
            ResourceMapper resourceMapper, PresentationClass presentationClass) {
        super(context);
        this.magazineModel = magazineModel;
        this.pageIndex = pageIndex;
        this.resourceMapper = resourceMapper;
        this.presentationClass = presentationClass;
        /*
         * Prepare information about my assets. Obtain the archive IDs for the pages, and store mappings
         * from those IDs to the archive paths.
         */
        for (String archiveId : magazineModel.getResourceUrls(this.pageIndex)) {
            // Each archive ID is also the key handed to the download service, and download job IDs
            // are matched against it.
            final String name = Storage.getFileName(archiveId);
            final Storage storage = Storage.getStorageFor(magazineModel.container, this.presentationClass);
            final String path = storage.resolvePath(name);
            this.archiveFilePaths.put(archiveId, path);
        }
    }

    // Delivers an already parsed page, otherwise starts a load.
    @Override
    protected final void onStartLoading() {
        if (this.parsedStack == null) {
            forceLoad();
        } else {
            deliverPage(this.parsedStack);
        }
    }

    @Override
    public final void onReset() {
        // Stops listening for download events.
        unregisterReceiver();
    }

    private void deliverPage(PageStack stack) {
        // Passes the stack on only when the loader is started; otherwise it is dropped.
        if (isStarted()) {
            errorCode = null;
            super.deliverResult(stack);
        }
    }

    private PageStack resolvePage() {
        try {
            PageStack stack = this.magazineModel.getStack(this.pageIndex);
            if (stack == null) {
                throw new ContentException("No page for " + this.pageIndex);
            }
            // A stack that is already ready is returned as is, with no file checks.
            if (!stack.ready) {
                // A recorded download error wins over every file check, so the error page is shown
                // even if some files have arrived.
                if (errorCode != null) {
                    Timber.d("Returning error page %s", errorCode);
                    stack.error = errorCode;
                } else if (allFilesExist(this.archiveFilePaths)) {
                    // layout downloaded, do we need to do parsing?
                    if (this.parsedStack == null) {
                        parseLayout(stack);
                    }
                    // parsing complete... do we have assets?
                    if (allFilesExist(this.unarchivedAssetPaths)) {
                        // With no unarchived assets the check above passes trivially, so the
                        // parsed stack is returned at once.
                        stack = this.parsedStack;
                        unregisterReceiver();
                    } else {
                        registerReceiver();
                        requestAssetDownload();
                        // Null means nothing is delivered yet; a finished download calls l()
                        // again.
                        stack = null;
                    }
                } else if (!IssuePreparationService.isDownloadAllowed(magazineModel.container.getContainerId())) {
                    // Layouts are missing and cannot be downloaded, so the stack goes out marked
                    // offline.
                    Timber.d("%s Set page to offline", this.pageIndex);
                    stack.error = ErrorCodes.OFFLINE;
                } else {
                    // layout does not exist yet, register receiver and request it.
                    Timber.d("%s layout not available, requesting download.", this.pageIndex);
                    registerReceiver();
                    requestLayoutDownload();

                    stack = null; // We don't have a stack yet - return later.
                }
            }

            return stack;

        } catch (ContentException e) {
            // page can't be parsed, log out the exception, return null.
            Timber.d(e, "Content Error for %s", this.pageIndex);
            return null;
        }
    }

    /**
     * Parses the layout of the given {@link PageStack} and maps the
     * unarchived assets onto the file system.
     */
    private void parseLayout(PageStack stack) throws ContentException {
        Timber.e("%s layout needs to be parsed.", this.pageIndex);
        // The layout file suffixes come from resources, and the parser gets them together with
        // every archive path.
        final Set<String> layouts = Sets.newHashSet(
                getContext().getResources().getStringArray(R.array.layout_file_name_suffixes));
        V4PageParser parser = new V4PageParser(this.pageIndex, (V4ResourceMapper) this.resourceMapper,
                this.magazineModel, layouts, this.archiveFilePaths.values());
        this.parsedStack = parser.parse(stack);

        // Unarchived assets need to be mapped onto file system as well
        for (final String asset : this.unarchivedAssets) {
            // For a base ending in ".../issue/" and asset "img/cover.jpg" the filename is
            // "cover.jpg". With no slash the whole string is kept.
            final String fqAsset = this.magazineModel.downloadRoot + asset;
            final int lastSlash = fqAsset.lastIndexOf('/');
            final String filename = fqAsset.substring(lastSlash + 1, fqAsset.length());
            this.unarchivedAssetPaths.put(
                    fqAsset,
                    Storage.getStorageFor(
                            magazineModel.container, presentationClass).resolvePath(filename));
        }
    }

    private void requestLayoutDownload() {
        // Only reached when some archive path is missing, so the map is never empty here.
        Preconditions.checkState(!this.archiveFilePaths.isEmpty(),
                "Attempting to request page layout download without the necessary URI or file location!");

        if (this.layoutsRequested) {
            Timber.e("%s Layouts already requested; skipping.", this.pageIndex);
            return;
        }
        // Set before requesting and never reset, so layouts are requested at most once per loader.
        this.layoutsRequested = true;

        for (Map.Entry<String, String> uriFile : this.archiveFilePaths.entrySet()) {
            ArchiveDownloadService.getInstance().enqueue(uriFile.getKey(), uriFile.getValue(),
                    Priority.ABOVE_HIGH);
        }
    }

    private void requestAssetDownload() {
        // Only reached when some asset file is missing. Unlike layouts, missing assets are
        // requested again on every pass.
        Preconditions.checkState(!this.unarchivedAssetPaths.isEmpty(),
                "Attempting to request unarchived asset download without the necessary URI or file location!");

        for (Map.Entry<String, String> fqAsset : this.unarchivedAssetPaths.entrySet()) {
            final File assetFile = new File(fqAsset.getValue());
            if (!assetFile.exists()) {
                ArchiveDownloadService.getInstance().enqueue(fqAsset.getKey(), fqAsset.getValue(),
                        Priority.ABOVE_HIGH);
            }
        }
    }

    /**
     * True for an empty map; any missing path gives false.
     */
    private static boolean allFilesExist(Map<String, String> map) {
        for (String path : map.values()) {
            final File f = new File(path);
            if (!f.exists())
                return false;
        }
        return true;
    }

    /**
     * Idempotent: at most one receiver is registered at a time.
     */
    private synchronized void registerReceiver() {
        if (this.downloadReceiver == null) {
            this.downloadReceiver = new ArchiveDownloadEventReceiver();
            Events.register(this.downloadReceiver);
        }
    }

    private synchronized void unregisterReceiver() {
        if (this.downloadReceiver != null) {
            Events.unregister(this.downloadReceiver);
            this.downloadReceiver = null;
        }
    }

    /**
     * Waits for archive downloads to come back and then reloads the page.
     */
    private class ArchiveDownloadEventReceiver {

        @Subscribe
        public void onDownloadReadyEvent(ArchiveDownloadEvents.DownloadReadyEvent event) {
            final String jobId = event.getJobId();
            if (PageLoader.this.archiveFilePaths.containsKey(jobId)) {
                // Stores the path the job actually wrote to, which the existence checks then use.
                PageLoader.this.archiveFilePaths.put(jobId, event.job.getOutputFile().toString());
                forceLoad();
            } else if (unarchivedAssetPaths.containsKey(jobId)) {
                unarchivedAssetPaths.put(jobId, event.job.getOutputFile().toString());
                forceLoad();
            }
        }

        @Subscribe
        public void onDownloadErrorEvent(ArchiveDownloadEvents.DownloadErrorEvent event) {
            final String jobId = event.getJobId();
            // Only layout archive errors are recorded; asset download errors are ignored.
            if (archiveFilePaths.containsKey(jobId)) {
                // Only the first error is kept, and the receiver is dropped so no further events
                // arrive.
                if (PageLoader.this.errorCode == null) {
                    PageLoader.this.errorCode = ErrorCodes.fromCode(event.errorCode);
                    Timber.d("%s Received download error, force load: %s", pageIndex, PageLoader.this.errorCode);
                    unregisterReceiver();
                    forceLoad();
                }
            }
        }
    }

}
