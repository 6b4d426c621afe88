package com.syvalio.discovery.content.exception;

import com.syvalio.discovery.ErrorCodes;

/**
 * General exception for problems that arise when interacting with content.
 */
public class ContentException extends Exception {

    public ContentException() {
    }

    public ContentException(String detailMessage) {
        super(detailMessage);
    }

    public ContentException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The default code is GENERIC_ERROR. StorageException overrides it.
     */
    public int getErrorCode() {
        return ErrorCodes.GENERIC_ERROR.code;
    }
}
