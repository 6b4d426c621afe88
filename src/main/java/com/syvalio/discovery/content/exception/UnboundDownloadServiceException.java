package com.syvalio.discovery.content.exception;

/**
 * Exception thrown when interacting with an unbound DownloadJobService.
 */
public class UnboundDownloadServiceException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public UnboundDownloadServiceException() {
        super("DownloadJobService is unbound.");
    }
}
