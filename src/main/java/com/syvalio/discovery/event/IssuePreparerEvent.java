package com.syvalio.discovery.event;

import com.syvalio.discovery.model.Container;
import com.syvalio.discovery.service.issue.DownloadCommand;

/**
 * Base class for Otto events about preparing an issue, holding the containerId
 * and, where known, the containerType.
 */
public abstract class IssuePreparerEvent extends BaseOttoEvent {

    public String containerId;
    /**
     * Stays 0 when the one-argument constructor is used. Being protected, subclasses may assign it
     * directly.
     */
    protected @Container.ContainerType int containerType;

    public IssuePreparerEvent(String containerId, @Container.ContainerType int containerType) {
        this.containerId = containerId;
        this.containerType = containerType;
    }

    /**
     * Leaves containerType at the int default, so getContainerType returns 0.
     */
    public IssuePreparerEvent(String containerId) {
        this.containerId = containerId;
    }

    /**
     * Final, so subclasses cannot change how the type is reported.
     */
    public @Container.ContainerType final int getContainerType() {
        return containerType;
    }

    // Posted when an Issue download was cancelled
    public static class CancelledEvent extends IssuePreparerEvent {
        /**
         * Uses the one-argument constructor, so the container type reads as 0.
         */
        public CancelledEvent(String containerId) {
            super(containerId);
        }
    }

    /**
     * Posted when preparing an issue is complete.
     */
    public static class TotalCompleteEvent extends IssuePreparerEvent {
        public TotalCompleteEvent(String containerId, @Container.ContainerType int containerType) {
            super(containerId, containerType);
        }
    }

    /**
     * Posted when a download needs cellular data.
     */
    public static class CellularDataNeededEvent extends IssuePreparerEvent {
        public final DownloadCommand.DownloadType downloadType;
        /**
         * Calling the one-argument super and then assigning the field has the same result as the
         * two-argument constructor.
         */
        public CellularDataNeededEvent(String containerId, @Container.ContainerType int containerType, DownloadCommand.DownloadType downloadType) {
            super(containerId);
            this.containerType = containerType;
            this.downloadType = downloadType;
        }
    }

    /**
     * This class represents an error while preparing an issue
     */
    public static class ErrorEvent extends IssuePreparerEvent {
        public int errorCode;
        /**
         * The container type reads as 0. errorCode is public and mutable.
         */
        public ErrorEvent(String containerId, int errorCode) {
            super(containerId);
            this.errorCode = errorCode;
        }
    }

    /**
     * This event class represents a user-not-entitled event.
     */
    public static class NotEntitledEvent extends IssuePreparerEvent {
        /**
         * Carries no container type; getContainerType returns 0.
         */
        public NotEntitledEvent(String containerId) {
            super(containerId);
        }
    }

    /**
     * Tells whether an issue should be left behind after preparing is complete.
     */
    public static class LeaveBehindEvent extends IssuePreparerEvent {
        public final boolean leaveBehind;

        /**
         * The container type reads as 0; only containerId and leaveBehind are set.
         */
        public LeaveBehindEvent(String containerId, boolean leaveBehind) {
            super(containerId);
            this.leaveBehind = leaveBehind;
        }
    }

}
