/*
 * Storage failure carrying a message, with a default message when none is given.
 */
package com.syvalio.discovery.content.exception;

import com.syvalio.discovery.ErrorCodes;

/**
 * General error dealing with Storage subsystem.
 */
public class StorageException extends ContentException {

    public StorageException() {
        super("Storage error!");
    }

    public StorageException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Overrides the generic code, so every storage failure reports insufficient space.
     */
    @Override
    public final int getErrorCode() {
        return ErrorCodes.INSUFFICIENT_SPACE.code;
    }
}
