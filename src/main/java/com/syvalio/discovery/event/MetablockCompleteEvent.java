/*
 * Posted once the metablocks of a container have been handled. It adds a completion flag and a
 * PresentationClass to the container id and type kept by IssuePreparerEvent.
 */
package com.syvalio.discovery.event;

import com.syvalio.discovery.content.model.PresentationClass;

/**
 * Posted when the metablocks of a container have been handled.
 */
public class MetablockCompleteEvent extends IssuePreparerEvent {
    public final boolean complete;
    public final PresentationClass presentationClass;

    public MetablockCompleteEvent(String containerId, int containerType, boolean complete, PresentationClass pc) {
        super(containerId, containerType);
        this.complete = complete;
        this.presentationClass = pc;
    }

    @Override
    public String toString() {
        // The type is formatted with %d in the default locale, for example "MetablockCompleteEvent
        // ContainerId abc, type 2".
        return String.format("%s ContainerId %s, type %d", MetablockCompleteEvent.class.getSimpleName(), containerId, containerType);
    }

}
