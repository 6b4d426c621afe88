/*
 * Carries a container id and its new download status as public final fields, set once in the
 * constructor, to whoever receives this BaseOttoEvent.
 */
package com.syvalio.discovery.event;

import com.syvalio.discovery.service.issue.DownloadCommand;

/**
 * Posted when the download command of a container is saved with a new status.
 */
public class DownloadStatusChangedEvent extends BaseOttoEvent {
    public final String containerId;
    public final DownloadCommand.DownloadStatus downloadStatus;

    public DownloadStatusChangedEvent(String containerId, DownloadCommand.DownloadStatus status) {
        this.containerId = containerId;
        this.downloadStatus = status;
    }
}
