/*
 * Unpack failure that carries the archive descriptor and the underlying cause.
 */
package com.syvalio.discovery.content.exception;

import com.syvalio.discovery.content.archive.ArchiveDescriptor;

public class ArchiveUnpackingException extends ArchiveDataException {

    /**
     * Generic ArchiveUnpackingException.
     *
     * @param cause The causing exception.
     */
    public ArchiveUnpackingException(ArchiveDescriptor descriptor, Throwable cause) {
        super(descriptor, "Error unpacking archive");

        // The parent constructor takes only a message, so the cause is attached here; initCause
        // can run only once.
        initCause(cause);
    }
}
