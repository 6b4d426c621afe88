package com.syvalio.discovery.service.download;

import com.syvalio.discovery.NimEnv;

import timber.log.Timber;

public class OfflinePolicy implements SequencerPolicy {

    /**
     * Issue a hold request if no network connection is present
     *
     * @return HOLD request
     */
    @Override
    public final Action decide(DownloadSequencer.Clump clump, DownloadSequencer sequencer) {
        Timber.d("%8s %s [%d/%d] Offline.", Action.HOLD, clump, sequencer.getWorkingCount(), NimEnv.getConcurrentDownloads());
        // A HOLD stops shouldDownloadNext without postponing, so the queue is kept intact.
        return Action.HOLD;
    }
}
