package com.syvalio.discovery.service.download;

/**
 * Exception for invalid and/or incomplete DownloadJob instances
 */
public class InvalidDownloadJobException extends Exception {

    @Override
    public String getMessage() {
        // Same message whatever field was invalid.
        return "Invalid/missing required fields";
    }
}
