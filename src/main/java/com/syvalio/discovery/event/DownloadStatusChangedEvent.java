package com.syvalio.discovery.event;

import com.syvalio.discovery.service.issue.DownloadCommand;

/**
 * Posted when the download command of a container is saved with a new status.
 */
public class DownloadStatusChangedEvent extends BaseOttoEvent {
    public final String containerId;
    /**
     * status and downloadStatus hold the same value; subscribers read either name.
     */
    public final DownloadCommand.DownloadStatus status;
    public final DownloadCommand.DownloadStatus downloadStatus;

    public DownloadStatusChangedEvent(String containerId, DownloadCommand.DownloadStatus status) {
        this.containerId = containerId;
        this.status = status;
        this.downloadStatus = status;
    }
}
