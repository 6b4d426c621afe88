package com.syvalio.discovery.service.issue;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.syvalio.discovery.utils.MessageUtil;

import timber.log.Timber;

/**
 * Handler implementation to handle metablock download messages.
 *
 * To process message, implement any of the neighboring callbacks: {@link #onSuccess(String)}, {@link #onEmpty(String)},
 * or {@link #onError(String, Throwable)}.
 */
public class MetablockDownloadHandler extends Handler
{
    @Override
    public void handleMessage(Message msg)
    {
        try {
            String containerId = msg.getData().getString("container_id");
            // arg1 is the outcome (0 finished, 1 error); with 0, arg2 == 1 means a metablock
            // exists and obj holds its URI string.
            switch (msg.arg1) {
                case 0: // success or empty
                    if (msg.arg2 == 1) {
                        // verify URI
                        try {
                            // The result is unused; any failure here, including obj not being a
                            // String, goes to onError instead of onSuccess.
                            Uri.parse((String) msg.obj);
                            onSuccess(containerId);
                        } catch (Exception e) {
                            onError(containerId, e);
                        }
                    } else {
                        onEmpty(containerId);
                    }
                    break;
                case 1: // error
                    // For errors obj is expected to be the Throwable.
                    onError(containerId, (Throwable) msg.obj);
                    break;
                default:
                    Timber.e("Unknown message type %d.  Dropping on floor.", msg.arg1);
            }
        } finally {
            // Cleared even if a callback throws.
            MessageUtil.clearMessage(msg);
        }
    }

    /**
     * Called when a metablock is supposed to exist, but there is some error resolving it.
     */
    protected void onError(String containerId, Throwable t)
    {
        Timber.d(t, "Error for container %s", containerId);
    }

    /**
     * Called when a metablock exists.
     */
    protected void onSuccess(String containerId)
    {
        // nop
    }

    /**
     * Called when a metablock does not exist.
     */
    protected void onEmpty(String containerId)
    {
        // nop
    }
}
