package com.syvalio.discovery.service.download;

import android.net.Uri;
import android.os.Messenger;
import android.util.Log;

import com.syvalio.discovery.NimEnv;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Groups download jobs by URI into clumps and orders the clumps by priority. All state is guarded
 * by lock. A clump stays in clumpsByUri until resolveJobs, and sits in one of queue, postponed or
 * working.
 */
public class DownloadSequencer {
    private static final String TAG = StringUtil.buildLogTag(DownloadSequencer.class);
    /**
     * Used here only in the log prefix. The policies enforce their own limit.
     */
    private static final int maxWorking = NimEnv.getConcurrentDownloads();

    /**
     * Clump of download job objects; all jobs in the clump have the same target URI
     */
    static class Clump {
        public final Uri uri;
        public final String key;
        /**
         * TreeSet keeps one job per DownloadJob ordering, and first() is taken as the clump's
         * highest-priority job.
         */
        public final SortedSet<DownloadJob> jobs = new TreeSet<DownloadJob>();

        private boolean hasMessenger = false;
        private Messenger messenger = null;

        public Clump(DownloadJob job) {
            uri = job.uri;
            key = uri.toString();
            addJob(job);
        }

        /**
         * Add a given job to the collection of jobs this clump represents
         *
         * @param job Job to add
         * @return True if job was added, false if not
         * @pre The job's uri attribute must match the uri field on this clump
         */
        public final boolean addJob(DownloadJob job) {
            // Once any job asks for progress, later jobs without it inherit that messenger. A
            // newer progress job replaces the messenger, but jobs added earlier keep their own
            // settings.
            if (job.displayProgress) {
                hasMessenger = true;
                messenger = job.replyTo;
            } else if (hasMessenger) {
                job.displayProgress = true;
                job.replyTo = messenger;
            }

            // Preserve output file
            if (job.canRetry() && jobs.size() > 0) {
                // A retryable job joining a non-empty clump writes to the first job's file, so one
                // download serves all jobs. Jobs that cannot retry keep their own file.
                DownloadJob oldJob = jobs.first();
                job.outputFile = oldJob.getOutputFile();
            }

            // False when a job comparing equal is already in the set.
            return jobs.add(job);
        }

        /**
         * Get this clump's priority from its highest-priority job
         *
         * @return Priority of the clump
         */
        public final Priority getPriority() {
            // Requires a non-empty clump, because first() throws on an empty set.
            return jobs.first().priority;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only the URI string, so the working and postponed sets treat
            // two clumps for the same URI as one.
            return o != null && (this == o || getClass() == o.getClass() && key.equals(((Clump) o).key));

        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        /**
         * Log a warning if the clump has no jobs or a job's URI differs from the clump's
         *
         * @return Always true
         */
        public final boolean verifyJobs() {
            if (jobs.isEmpty()) {
                Log.d(toString(), "CLUMP jobs empty.");
            }
            for (DownloadJob job : jobs) {
                if (!job.uri.equals(uri)) {
                    Log.w(toString(), "CLUMP Job/Clump URL mismatch [ C: " + uri + " J: " + job.uri + " ]");
                }
            }
            return true;
        }

        @Override
        public String toString() {
            return String.format("SQC [ %s URL: %s Count: %d ]", getPriority(), uri.toString(), jobs.size());
        }
    }

    /**
     * Comparator for priority queue
     */
    protected static class ClumpComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            // The queue head is the clump whose priority compares lowest. Priority is read only at
            // insertion, so a clump whose priority changes must be removed and offered again.
            Clump l = (Clump) lhs;
            Clump r = (Clump) rhs;
            return l.getPriority().compareValue(r.getPriority());
        }
    }

    protected static class PermissivePolicy implements SequencerPolicy {
        @Override
        public final Action decide(Clump clump, DownloadSequencer sequencer) {
            // Default until setPolicy is called, so every clump downloads.
            return Action.DOWNLOAD;
        }
    }

    private final Object lock = new Object();
    private final PriorityQueue<Clump> queue = new PriorityQueue<Clump>(50, new ClumpComparator());
    private final Map<Uri, Clump> clumpsByUri = new HashMap<Uri, Clump>();
    private final Set<Clump> postponed = new HashSet<Clump>();
    private volatile Set<Clump> working = new HashSet<Clump>();
    private SequencerPolicy policy = new PermissivePolicy();

    /**
     * Adjust the sequencing strategy to enforce certain priority rules
     *
     * @pre Must be non-null; i.e., pre-allocated to some SequencerPolicy object
     */
    public final void setPolicy(SequencerPolicy policy) {
        synchronized (lock) {
            // Must not be null, because shouldDownloadNext calls decide on it.
            this.policy = policy;

            // A new strategy means perhaps higher-priority news
            // Dump the waiting pool back into the queue for rechecking
            if (postponed.size() > 0) {
                Log.v(TAG, logPrefix() + String.format("Waiting pool has %d elements being poured back into the queue.", postponed.size()));
                // This is the only place postponed clumps return to the queue, so the new policy
                // judges them again.
                queue.addAll(postponed);
                postponed.clear();
            }
        }
    }

    /**
     * Add a new job while preserving priority ordering, combining clumps if appropriate
     *
     * @param job The job to add
     * @return True if add was successful, false if not
     */
    public final boolean enqueue(DownloadJob job) {
        synchronized (lock) {
            final Uri uri = job.uri;
            // One clump per URI, so a second job for a tracked URI joins that download instead of
            // starting one.
            Clump clump = clumpsByUri.get(uri);
            if (clump == null) {
                return addNewClump(job);
            } else {
                clump.verifyJobs();
                return addJobToClump(clump, job);
            }
        }
    }

    /**
     * Get the next element in priority order, removing it from the priority queue and
     * tracking it in the working pool
     *
     * @return The next job for download, or null if there are none
     */
    public final DownloadJob takeNext() {
        synchronized (lock) {
            // Does not consult the policy. The clump stays in clumpsByUri until resolveJobs.
            Clump nextClump = queue.poll();
            if (nextClump == null) {
                Log.d(TAG, logPrefix() + "Polled empty queue.");
                return null;
            }

            // A clump already in progress still yields its first job below.
            if (working.contains(nextClump)) {
                Log.d(TAG, logPrefix() + ">>>>> " + nextClump + " is already in progress!!");
                for (Iterator<Clump> iterator = working.iterator(); iterator.hasNext(); ) {
                    Clump current = iterator.next();
                    Log.d(TAG, logPrefix() + "--->> " + current.toString() + " EQ: " + nextClump.equals(current));
                }
            } else {
                if (!working.add(nextClump)) {
                    Log.d(TAG, logPrefix() + nextClump + " could not be added to working pool. (duplicate?)");
                }
            }
            // The job stays in the clump and is returned again with the full set by resolveJobs.
            return nextClump.jobs.first();
        }
    }

    /**
     * Remove job's corresponding clump from queue and return the collection of resolved jobs
     */
    public final Set<DownloadJob> resolveJobs(DownloadJob resolvedJob) {
        synchronized (lock) {
            // Null check; sometimes the notifications are erroneous
            if (resolvedJob == null) {
                return null;
            }

            // Lookup clump
            Clump jobClump = clumpsByUri.get(resolvedJob.uri);
            if (jobClump == null) {
                // Trying to resolve a download job for which no clump exists
                Log.w(TAG, logPrefix() + "Error resolving " + resolvedJob);
                return null;
            }

            // Remove requested job from appropriate tracking collection
            if (postponed.remove(jobClump)) {
            } else if (working.remove(jobClump)) {
            } else {
                // Reached only when the clump was neither postponed nor working.
                queue.remove(jobClump);
            }
            // After this a later enqueue for the same URI starts a fresh clump. The caller gets
            // the clump's own job set.
            clumpsByUri.remove(jobClump.uri);

            // Return collection of resolved jobs
            return jobClump.jobs;
        }
    }

    /**
     * Is there an element of highest priority in the download queue?
     *
     * @return True if there is an element of acceptable priority; false if not
     */
    public final boolean shouldDownloadNext() {
        synchronized (lock) {

            // Fast-forward past those Clumps for which the download policy says we should defer
            while (!queue.isEmpty()) {
                final Clump next = queue.peek();
                // decide may call getWorkingCount or getHighestActivePriority. Java monitors are
                // reentrant, so holding lock here does not block those calls.
                final SequencerPolicy.Action actionForPeek = policy.decide(next, this);
                switch (actionForPeek) {
                    case DOWNLOAD:
                        return true;
                    case POSTPONE:
                        // The postponed head leaves the queue and the loop judges the new head.
                        // HOLD instead leaves the head in place.
                        postponeNext();
                        break;
                    case HOLD:
                        return false;
                    default:
                        throw new RuntimeException("Can't happen: undefined policy sequencer action");
                }
            }
            // Reached when the queue is empty or every clump was postponed.
            return false;
        }
    }

    /**
     * Pull the next element out of the download queue and put it in the waiting list
     */
    public final void postponeNext() {
        synchronized (lock) {
            Clump jobClump = queue.poll();
            if (jobClump == null) {
                Log.d(TAG, logPrefix() + " no jobs to postpone.");
            } else if (postponed.add(jobClump)) {
                Log.v(TAG, logPrefix() + jobClump + " was postponed.");
            } else {
                Log.d(TAG, logPrefix() + jobClump + " could not be postponed.  Dropped on floor.");
            }
        }
    }

    /**
     * Request addition of a new job to the download queue
     *
     * @param newJob New job to add
     * @return True if add was successful, false if not
     * @pre Job is not already enqueued
     */
    private boolean addNewClump(DownloadJob newJob) {
        synchronized (lock) {
            final Clump newClump = new Clump(newJob);
            // Registered in the map before the queue, so enqueue finds it by URI.
            clumpsByUri.put(newClump.uri, newClump);
            return queue.offer(newClump);
        }
    }

    /**
     * Request addition of a job to an existing corresponding clump
     *
     * @param aClump Clump to which new job will be added
     * @param newJob New job to add
     * @return True if add was successful, false if not
     * @pre Job's source url must match clump's
     */
    private boolean addJobToClump(final Clump aClump, DownloadJob newJob) {
        synchronized (lock) {
            // If the clump is already being downloaded, just add job to tracking list
            if (working.contains(aClump)) {
                // Bypasses Clump.addJob, so this job inherits no messenger or output file. No
                // reordering is needed because the clump is out of the queue.
                aClump.jobs.add(newJob);
                return true;
            }

            // Else, the clump has not yet started downloading.  It's safe to adjust the Clump's
            // priority and still guarantee correct queue ordering.
            final Priority oldPriority = aClump.getPriority();
            final boolean addResult;

            // A negative value means the new job outranks the clump. PriorityQueue does not
            // reorder in place, so the clump is removed, extended and offered again.
            if (newJob.priority.compareValue(oldPriority) < 0 && !postponed.contains(aClump)) {
                queue.remove(aClump);
                addResult = aClump.addJob(newJob) && queue.offer(aClump);
                aClump.verifyJobs();
            } else {
                // The clump's priority is not raised, or it is postponed and out of the queue, so
                // no queue position becomes invalid.
                addResult = aClump.addJob(newJob);
                aClump.verifyJobs();
            }
            return addResult;
        }
    }

    /**
     * Search the working pool for the highest active priority
     *
     * @return Priority object describing the highest active download
     */
    public final Priority getHighestActivePriority() {
        synchronized (lock) {
            if (working.isEmpty()) {
                // When idle, callers compare against LOWEST.
                return Priority.LOWEST;
            } else {
                Priority candidate = Priority.LOWEST;
                for (Clump working : working) {
                    // A negative value means this clump outranks the current candidate.
                    if (working.getPriority().compareValue(candidate) < 0) {
                        candidate = working.getPriority();
                    }
                }
                return candidate;
            }
        }
    }

    /**
     * @return The number of active downloads
     */
    public final int getWorkingCount() {
        synchronized (lock) {
            return working.size();
        }
    }

    /**
     * Generate text prefix to aid readability in log output
     *
     * @return A String of form [ R: X/MWC Q: YYY ] where X := number_active_clumps and YYY := number_of_queued_clumps
     */
    private String logPrefix() {
        // With 2 working, a limit of 3 and 14 queued this gives "[ R: 2/ 3  Q: 14 ]".
        return String.format("[ R:%2d/%2d  Q:%3d ]", working.size(), maxWorking, queue.size());
    }
}
