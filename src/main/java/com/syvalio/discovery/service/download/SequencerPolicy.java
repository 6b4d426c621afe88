package com.syvalio.discovery.service.download;

/**
 * A policy governing throttling for the download queue
 */
public interface SequencerPolicy {

    /**
     * DOWNLOAD lets the head start. POSTPONE moves the head aside and checks the next clump. HOLD
     * stops checking and leaves the head queued.
     */
    enum Action {
        DOWNLOAD,
        POSTPONE,
        HOLD
    }

    /**
     * Determine whether the given clump meets requirements for download action
     *
     * @param clump Clump to test
     * @return A DOWNLOAD, POSTPONE, or HOLD action
     */
    Action decide(DownloadSequencer.Clump clump, DownloadSequencer sequencer);
}
