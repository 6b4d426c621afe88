/*
 * Otto event types for archive download jobs. The error, progress, cancel and ready events all
 * extend DownloadEvent, which holds the DownloadJob and derives an id from the job's uri.
 * DownloadMultiCancelEvent stands apart: it names several jobs by id strings and carries a
 * cancelRunning flag.
 */
package com.syvalio.discovery.event;

import com.syvalio.discovery.service.download.DownloadJob;

import java.util.List;

/**
 * This holds Otto events about archive downloads.
 */
public class ArchiveDownloadEvents {

    public static class DownloadErrorEvent extends DownloadEvent {
        public final int errorCode;

        public DownloadErrorEvent(DownloadJob dj, int errorCode) {
            super(dj);
            this.errorCode = errorCode;
        }
    }


    public static class DownloadProgressEvent extends DownloadEvent {
        /**
         * Both counts are stored as given, and nothing here checks that bytesDone stays within
         * bytesTotal or that bytesTotal is nonzero, so a listener computing a fraction has to
         * handle zero itself.
         */
        public final long bytesDone;
        public final long bytesTotal;

        public DownloadProgressEvent(DownloadJob dj, long bytesDone, long bytesTotal) {
            super(dj);
            this.bytesDone = bytesDone;
            this.bytesTotal = bytesTotal;
        }
    }


    public static class DownloadCancelEvent extends DownloadEvent {
        public DownloadCancelEvent(DownloadJob dj) {
            super(dj);
        }
    }

    public static class DownloadReadyEvent extends DownloadEvent {
        public DownloadReadyEvent(DownloadJob downloadJob) {
            super(downloadJob);
        }
    }

    public static class DownloadEvent extends BaseOttoEvent {
        public DownloadJob job;

        public DownloadEvent(DownloadJob dj) {
            job = dj;
        }

        /**
         * The id is the string form of the job's uri, so events for the same uri give equal ids. A
         * null job or uri throws NullPointerException here.
         */
        public final String getJobId() {
            return job.uri.toString();
        }
    }

    public static class DownloadMultiCancelEvent extends BaseOttoEvent {
        public final List<String> ids;
        /**
         * This event has no DownloadJob, only id strings. cancelRunning is carried as given for
         * listeners to read.
         */
        public final boolean cancelRunning;
        public DownloadMultiCancelEvent(List<String> ids, boolean cancelRunning) {
            super();
            this.ids = ids;
            this.cancelRunning = cancelRunning;
        }
    }
}
