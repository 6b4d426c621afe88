/*
 * Base checked exception that can carry the archive descriptor it concerns, or only a wrapped
 * cause.
 */
package com.syvalio.discovery.content.exception;

import com.syvalio.discovery.content.archive.ArchiveDescriptor;
import com.syvalio.discovery.service.issue.IssuePreparationException;

/**
 * General exception for errors which affect an archive.
 */
public class ArchiveDataException extends IssuePreparationException {

    /**
     * Stays null when the exception is built from the Throwable-only constructor.
     */
    protected ArchiveDescriptor archive = null;

    public ArchiveDataException(ArchiveDescriptor descriptor, String detailMessage) {
        super(detailMessage);

        archive = descriptor;
    }

    public ArchiveDataException(Throwable throwable) {
        super(throwable);
    }
}
