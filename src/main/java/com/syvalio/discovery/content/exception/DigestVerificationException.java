package com.syvalio.discovery.content.exception;

/**
 * Exception thrown when the digest verification of a downloaded archive fails.
 */
public class DigestVerificationException extends ArchiveDataException {

    /**
     * Carries only the cause, so no archive descriptor is attached.
     */
    public DigestVerificationException(Throwable throwable) {
        super(throwable);
    }
}
