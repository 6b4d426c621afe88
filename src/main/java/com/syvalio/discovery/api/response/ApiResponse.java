/*
 * Base class for deserialized store responses; it holds the three envelope fields as raw strings.
 */
package com.syvalio.discovery.api.response;

import com.syvalio.discovery.api.ResponseStatus;

/**
 * The JSON envelope every store response shares. Responses with a payload extend it with their
 * result.
 */
public class ApiResponse {
    public String status;
    public String message;
    public String version;

    /**
     * The status as a ResponseStatus; a missing or unknown status gives UNKNOWN.
     */
    public ResponseStatus getResponseStatus() {
        return ResponseStatus.fromString(status);
    }

    @Override
    public String toString() {
        // The simple class name shows which response subclass produced the output.
        return String.format("%s [ status=%s message=%s version=%s ]", getClass().getSimpleName(), status, message, version);
    }
}
