package com.syvalio.discovery.content.exception;

import android.net.Uri;

/**
 * Exception thrown during archive mapping when mapping was expected to succeed but the archive
 * identity was not resolved as expected.
 */
public class ArchiveMappingException extends ContentException {

    /**
     * Used when a download resolved to an identity other than the expected one. requestUri must be
     * non-null.
     */
    public ArchiveMappingException(String expectedId, Uri requestUri) {
        super(String.format("Resource ID [%s] was not resolved as expected by downloading %s",
                expectedId, requestUri.toString()));
    }

    /**
     * Used when no archive is known for the id at all.
     */
    public ArchiveMappingException(String expectedId) {
        super(String.format("Resource ID [%s] has no known archive available.", expectedId));
    }
}
