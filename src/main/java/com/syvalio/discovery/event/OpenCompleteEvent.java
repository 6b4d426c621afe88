package com.syvalio.discovery.event;

/**
 * Indicates that an open was completed.
 */
public class OpenCompleteEvent extends BaseOttoEvent {
    public final String containerId;

    /**
     * containerId is stored as passed, with no null check.
     */
    public OpenCompleteEvent(String containerId) {

        this.containerId = containerId;
    }
}
