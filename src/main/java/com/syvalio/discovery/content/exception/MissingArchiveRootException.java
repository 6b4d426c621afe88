package com.syvalio.discovery.content.exception;

/**
 * Exception for a missing archive container root.
 */
public class MissingArchiveRootException extends ContentException {

    /**
     * Only the implicit no-argument constructor exists, so the message is always null.
     */
    private String containerId;
}
