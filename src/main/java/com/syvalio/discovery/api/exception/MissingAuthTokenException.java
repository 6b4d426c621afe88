/*
 * Carries the same status code, url, headers and error body as RequestFailedException; only its
 * type sets it apart.
 */
package com.syvalio.discovery.api.exception;

import okhttp3.Headers;
import okhttp3.HttpUrl;

/**
 * an expected store auth token is missing
 */

public class MissingAuthTokenException extends RequestFailedException {
  public MissingAuthTokenException(
      final int inCode, HttpUrl inUrl, Headers inHeaders,
      String inErrorBody) {
    super(inCode, inUrl, inHeaders, inErrorBody);
  }
}
