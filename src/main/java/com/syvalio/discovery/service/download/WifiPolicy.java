/*
 * Decides for each clump whether to download it, hold the queue or let it wait. It checks
 * connectivity first, then compares the clump's top job priority with the highest priority already
 * working in the sequencer.
 */
package com.syvalio.discovery.service.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.NimEnv;

import timber.log.Timber;

/**
 * Download policy that holds while offline and otherwise throttles by priority and working count
 */
public class WifiPolicy implements SequencerPolicy {
    final int maxWorking;

    public WifiPolicy(int maxWorking) {
        this.maxWorking = maxWorking;
    }

    @Override
    public synchronized Action decide(DownloadSequencer.Clump clump, DownloadSequencer sequencer) {
        // The clump's jobs are sorted highest first, so this is the clump's priority. A clump with
        // no jobs throws NoSuchElementException here.
        Priority priority = clump.jobs.first().priority;

        Context appContext = NimApplication.getInstance();
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (!isConnected) {
            Timber.d("%8s %s [%d/%d] Offline.", Action.HOLD, clump, sequencer.getWorkingCount(), NimEnv.getConcurrentDownloads());
            return Action.HOLD;
        }

        // If the incoming job is HIGHEST, just go right to the head of the line
        if (priority.equals(Priority.HIGHEST)) {
            return Action.DOWNLOAD;
        }

        Priority activePriority = sequencer.getHighestActivePriority();
        // A positive result means the clump ranks below the best active download, for example LOW
        // (25) while HIGH (75) is working, so it waits.
        if (priority.compareValue(activePriority) > 0) {
            return Action.HOLD;
        }
        // A higher-ranked clump downloads even when the working count is at maxWorking. With
        // nothing working the active priority is LOWEST, so any clump above 1 lands here.
        if (priority.compareValue(activePriority) < 0) {
            return Action.DOWNLOAD;
        }

        // Enforce max working constraint
        if (sequencer.getWorkingCount() >= maxWorking) {
            // Only clumps that tie with the best active priority are limited by the working count.
            return Action.HOLD;
        }

        return Action.DOWNLOAD;
    }
}
