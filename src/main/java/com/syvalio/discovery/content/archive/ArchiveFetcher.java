/*
 * Turns the archive descriptors of one container into download jobs and queues them on the shared
 * ArchiveDownloadService. The constructor binds a reply Messenger to a main-thread Handler. Every
 * job built by createJob carries that messenger, so replies arrive on the main thread, and cleanup
 * clears the same handler. canFetch checks the network and the cellular flag, and canEnqueue adds
 * the container check. enqueue applies canEnqueue before submitJobs, which queues each job on the
 * service's sequencer and then calls dispatch once. The container field must be set before
 * createJob or enqueue, since both read it.
 */
package com.syvalio.discovery.content.archive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.content.storage.Storage;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.service.download.ArchiveDownloadService;
import com.syvalio.discovery.service.download.DownloadJob;
import com.syvalio.discovery.service.download.Fetcher;
import com.syvalio.discovery.service.download.Priority;
import com.syvalio.discovery.service.download.TargetedDownloadJob;
import com.syvalio.discovery.utils.NetworkStateMonitor;

import java.io.File;
import java.util.List;

/**
 * Fetches the archives of one container in one presentation class: it turns archive descriptors
 * into download jobs and hands them to the ArchiveDownloadService queue. Subclasses set the
 * container before fetching.
 */
public abstract class ArchiveFetcher extends Fetcher {
    /**
     * While this is null, canEnqueue returns false; createJob reads it to resolve the output path
     * of an unbundled archive.
     */
    protected Container container;
    protected PresentationClass presentationClass;
    /**
     * Whether the jobs may also run on a cellular network.
     */
    protected boolean allowCellularData = false;
    /**
     * The context given at construction, reported as the source of download errors.
     */
    protected final Context errorSource;

    protected ArchiveFetcher(Context context, PresentationClass presentationClass) {
        super(context);
        // The same context also goes to the superclass constructor.
        this.errorSource = context;
        this.presentationClass = presentationClass;
        // Replies to the jobs arrive on the main thread, whatever thread builds the fetcher.
        handler = new Handler(Looper.getMainLooper());
        // The messenger wraps the handler built on the line above, so it must be created after it.
        replyMessenger = new Messenger(handler);
    }

    public final void setCellularAllowed(boolean allowed) {
        allowCellularData = allowed;
    }

    public final boolean isCellularAllowed() {
        return allowCellularData;
    }

    /**
     * Downloads can run while a network is up, and on a cellular network only when cellular data
     * is allowed.
     */
    protected final boolean canFetch() {
        if (!NetworkStateMonitor.isNetworkConnected()) {
            return false;
        }
        // Example: connected on cellular with allowCellularData false gives false; on a
        // non-cellular network it gives true whatever the flag is.
        return allowCellularData || !NetworkStateMonitor.isOnMobile3G();
    }

    /**
     * Jobs can be queued when downloads can run and the container's metablock, which lists its
     * archives and layouts, is present.
     */
    protected final boolean canEnqueue() {
        // canFetch is checked first, so the container is only read when downloads can run; a null
        // container gives false instead of throwing.
        return canFetch() && container != null && container.hasMetablock(presentationClass);
    }

    /**
     * Jobs get their default networks (Wi-Fi and cellular) only when cellular data is allowed;
     * otherwise they keep the download service's default.
     */
    protected final boolean useDefaultNetworks() {
        return allowCellularData;
    }

    /**
     * A bundled archive is downloaded to a temporary file and unpacked later. An unbundled file is
     * downloaded straight to its path in the container's storage.
     */
    protected final DownloadJob createJob(ArchiveDescriptor descriptor, @Container.ContainerType int containerType,
                                          Priority priority) {
        if (descriptor.needsUnpacking()) {
            // A plain DownloadJob names no output file. The false argument and the priority are
            // the same in both branches.
            return new DownloadJob(descriptor.getUri(), containerType, replyMessenger, false, priority);
        }
        // Storage maps the archive id to a path inside the storage of this container and
        // presentation class, so container must not be null here.
        final File outputFile = new File(Storage.getStorageFor(container, presentationClass)
                .resolvePath(descriptor.getArchiveId()));
        return new TargetedDownloadJob(descriptor.getUri(), containerType, replyMessenger, outputFile, false, priority);
    }

    /**
     * Queues the jobs when canEnqueue allows it.
     */
    protected final void enqueue(List<DownloadJob> jobs) {
        // When the check fails the jobs are dropped; nothing here keeps them for a later try.
        if (canEnqueue()) {
            submitJobs(jobs);
        }
    }

    /**
     * Hands the jobs to the download queue and starts the next downloads.
     */
    protected final void submitJobs(List<DownloadJob> jobs) {
        final ArchiveDownloadService service = ArchiveDownloadService.getInstance();
        for (DownloadJob job : jobs) {
            // Every job is on the sequencer before dispatch runs, so one dispatch sees the whole
            // batch.
            service.sequencer.enqueue(job);
        }
        service.dispatch();
    }

    /**
     * Drops replies still waiting on the handler.
     */
    public void cleanup() {
        // A null token makes Handler remove every pending callback and message. Jobs already
        // queued in the download service are not touched.
        handler.removeCallbacksAndMessages(null);
    }
}
