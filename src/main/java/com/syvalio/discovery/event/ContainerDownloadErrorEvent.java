/*
 * Otto event for a failed container download, carrying a Context, the container id and the
 * Throwable. All three fields are public and can still be changed after construction.
 */
package com.syvalio.discovery.event;

import android.content.Context;

/**
 * Signifies a failure to download a container.
 */
public class ContainerDownloadErrorEvent extends BaseOttoEvent {
    public Context context;
    public String containerId;
    public Throwable error;
    public ContainerDownloadErrorEvent(Context c, String containerId, Throwable error) {
        this.context = c;
        this.containerId = containerId;
        this.error = error;
    }
}
