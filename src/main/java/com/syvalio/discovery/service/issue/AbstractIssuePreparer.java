/*
 * Base class for objects that prepare one container's archives for download. Subclasses implement
 * onPrepare, which prepare() runs, turning any ContentException into an IssuePreparationException.
 * enqueueJobs queries the container's archive rows through the content resolver, builds one
 * download job per row, and passes the whole list to enqueue in a single call. Cancellation is an
 * atomic flag that cancel() sets before posting a cancelled event on the main thread. The priority
 * can be replaced through setPriority and is read each time jobs are built.
 */
package com.syvalio.discovery.service.issue;

import android.content.Context;
import android.database.Cursor;

import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.content.archive.ArchiveFetcher;
import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.PresentationClass;
import com.syvalio.discovery.event.Events;
import com.syvalio.discovery.event.IssuePreparerEvent;
import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.provider.IssueContract;
import com.syvalio.discovery.service.download.DownloadJob;
import com.syvalio.discovery.service.download.Priority;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract preparer class.
 */
public abstract class AbstractIssuePreparer extends ArchiveFetcher
{
    /**
     * Atomic so that a cancel set on one thread is seen by a preparer running on another.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    protected final Set<String> preparedIds = new HashSet<>();
    protected Priority priority;
    /**
     * Not set by the constructor, so isAutomated returns false until something assigns it.
     */
    DownloadCommand.DownloadType downloadType;
    final String logTag;

    protected AbstractIssuePreparer(String tag, Context context, Container container,
                                    PresentationClass presentationClass, Priority priority)
    {
        super(context, presentationClass);
        // %6s pads the container ID on the left to six characters and never truncates it: tag "X"
        // with ID "42" gives "NIM P-X [    42]".
        this.logTag = String.format("NIM P-%s [%6s]", tag, container.getContainerId());
        this.container = container;
        this.priority = priority;
    }

    public final void setPriority(Priority priority)
    {
        this.priority = priority;
    }

    public final boolean isAutomated()
    {
        // A null download type matches neither constant, so the result is false.
        return downloadType == DownloadCommand.DownloadType.AUTOMATED ||
                downloadType == DownloadCommand.DownloadType.AUTOMATED_PUSH;
    }

    /**
     * Only ContentException is wrapped; runtime exceptions from onPrepare pass through unchanged.
     */
    public final void prepare() throws IssuePreparationException {
        try {
            onPrepare();
        } catch (ContentException e) {
            // wrap a ContentException in an IssuePreparationException
            throw new IssuePreparationException(e);
        }
    }

    protected abstract void onPrepare() throws ContentException;

    public void markCancelled()
    {
        cancelled.set(true);
    }

    public void cancel()
    {
        // The flag is set before the event is posted, so anything reacting to the event already
        // sees the preparer as cancelled.
        markCancelled();
        Events.postOnMainThread(new IssuePreparerEvent.CancelledEvent(container.getContainerId()));
    }

    public void enqueueJobs()
    {
        // When fetching is not allowed, no query runs and nothing is enqueued, not even an empty
        // list.
        if (!canFetch()) return;

        List<DownloadJob> jobs = new ArrayList<>();
        Cursor archiveRowCursor = null;
        try {
            archiveRowCursor =
                    getContext().getContentResolver().query(IssueContract.archiveUri(container.getContainerId()),
                            ArchiveDescriptor.projection(), null, null, null);
            // moveToFirst must succeed first because addJobsFromCursor reads the current row
            // before advancing. An empty or null cursor adds no jobs.
            if (archiveRowCursor != null && archiveRowCursor.moveToFirst()) {
                addJobsFromCursor(archiveRowCursor, jobs);
            }
        } finally {
            // Runs even if building a job throws, so the cursor is never left open.
            if (archiveRowCursor != null) archiveRowCursor.close();
        }

        // Called even when no rows were found, in which case the list is empty.
        enqueue(jobs);
    }

    private void addJobsFromCursor(Cursor archiveRowCursor, List<DownloadJob> jobs)
    {
        // Both priorities are computed once, before the loop. Rows flagged as prioritized get the
        // raised value from Priority.increase, and all other rows get the current priority
        // unchanged, so a setPriority call during the loop cannot split one batch between two base
        // priorities.
        Priority archivePriority = Priority.increase(priority);
        Priority jobPriority = priority;

        do {
            ArchiveDescriptor archiveDescriptor = ArchiveDescriptor.fromCursor(archiveRowCursor);
            DownloadJob downloadJob;
            if (archiveDescriptor.isPrioritized()) {
                downloadJob = createJob(archiveDescriptor, container.getContainerType(), archivePriority);
            } else {
                downloadJob = createJob(archiveDescriptor, container.getContainerType(),
                        jobPriority);
            }

            if (useDefaultNetworks()) {
                // EnumSet.copyOf gives each job its own set, so a later change to one job's
                // networks does not change the shared default set.
                downloadJob.setNetworkTypes(EnumSet.copyOf(downloadJob.defaultNetworks));
            }

            jobs.add(downloadJob);
        } while (archiveRowCursor.moveToNext());
    }

    protected final String getContainerId() {
        return container.getContainerId();
    }
}
