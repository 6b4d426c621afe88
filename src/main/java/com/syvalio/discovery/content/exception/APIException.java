/*
 * Carries an API response status, using the status's enum name as the message and keeping the
 * status in a field.
 */
package com.syvalio.discovery.content.exception;

import com.syvalio.discovery.api.ResponseStatus;

public class APIException extends ContentException {
    private final ResponseStatus status;

    public APIException(ResponseStatus status) {
        super(status.name());
        this.status = status;
    }
}
