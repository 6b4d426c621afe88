package com.syvalio.discovery.service.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.syvalio.discovery.content.exception.UnboundDownloadServiceException;

import java.util.List;

import timber.log.Timber;

/**
 * Subclasses set handler, serviceMessenger, replyMessenger and bound before sending jobs.
 */
public abstract class Fetcher {

    protected final Context appContext;
    protected boolean bound = false;

    protected Handler handler;
    protected Messenger serviceMessenger;
    protected Messenger replyMessenger;

    public Fetcher(Context context) {
        // Keeping only the application context means a passed Activity is not retained.
        appContext = context.getApplicationContext();
    }

    /**
     * Send the download jobs to the service in a single message
     *
     * @param jobs List of DownloadJob objects to download
     */
    protected final void sendJobs(List<DownloadJob> jobs) {
        try {
            // handler must be set, or this throws NullPointerException.
            Message msg = handler.obtainMessage();
            // Download request message type
            msg.arg1 = 10;
            msg.obj = jobs;
            msg.replyTo = replyMessenger;
            if (bound) {
                serviceMessenger.send(msg);
            } else {
                // Unchecked, since sendJobs declares nothing, so it reaches the caller.
                throw new UnboundDownloadServiceException();
            }

        } catch (RemoteException e) {
            // A failed send is only logged, and the jobs are not delivered.
            Timber.d(e);
        }
    }

    /**
     * Is the service currently bound?
     *
     * @return True if bound, false if not
     */
    public final boolean isBound() {
        return bound;
    }

    /**
     * Get the context for this object.  Currently returns Application object only.
     *
     * @return A Context
     */
    public final Context getContext() {
        return appContext;
    }
}
