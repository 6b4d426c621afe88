/*
 * Gson target for a 400 body; only errorMessage is read, to detect a missing auth token.
 */
package com.syvalio.discovery.api;

public class BadHttpRequestResponse {
    public String errorMessage;
}
