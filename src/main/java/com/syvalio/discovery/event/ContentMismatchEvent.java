package com.syvalio.discovery.event;

import com.syvalio.discovery.model.Container;

/**
 * Represents a content mismatch for a container.
 */
public class ContentMismatchEvent extends IssuePreparerEvent  {

    /**
     * Adds no fields and always carries both containerId and containerType.
     */
    public ContentMismatchEvent(String containerId, @Container.ContainerType int containerType) {
        super(containerId, containerType);
    }
}
