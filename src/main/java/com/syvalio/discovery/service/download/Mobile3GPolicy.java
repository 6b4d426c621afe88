package com.syvalio.discovery.service.download;

import com.syvalio.discovery.NimApplication;
import com.syvalio.discovery.Property;

import java.util.EnumSet;
import java.util.Iterator;

import timber.log.Timber;

/**
 * Download policy that incorporates downloads on mobile 3G networks when the user has opted in
 */
public class Mobile3GPolicy extends WifiPolicy {

    private boolean cellularDataEnabled;

    public Mobile3GPolicy(int maxWorking) {
        super(maxWorking);
        // Read once. A changed setting takes effect only through a new policy instance.
        cellularDataEnabled = Property.CELLULAR_DATA_ENABLED.getBoolean(NimApplication.getInstance(), false);
    }

    /**
     * Does this wifi+mobile policy decide we should download the given clump?
     *
     * @return A DOWNLOAD, POSTPONE, or HOLD action
     */
    @Override
    public synchronized final Action decide(DownloadSequencer.Clump clump, DownloadSequencer sequencer) {

        boolean okDownload = false;
        for (Iterator<DownloadJob> iterator = clump.jobs.iterator(); iterator.hasNext(); ) {
            DownloadJob job = iterator.next();
            // The clump qualifies if any job allows MOBILE3G by default and either the user opted
            // in or the job itself lists MOBILE3G.
            if (EnumSet.copyOf(job.defaultNetworks).contains(NetworkType.MOBILE3G)) {
                if (cellularDataEnabled || EnumSet.copyOf(job.networkTypes).contains(NetworkType.MOBILE3G)) {
                    okDownload = true;
                }
            }
        }

        if (okDownload) {
            // Still subject to WifiPolicy's connectivity and priority checks.
            return super.decide(clump, sequencer);
        }
        Timber.d("%8s %s [%d/%d] Non-permitted network.", Action.POSTPONE, clump, sequencer.getWorkingCount(), maxWorking);
        // A POSTPONE keeps the clump out of the queue until the next setPolicy.
        return Action.POSTPONE;
    }
}
