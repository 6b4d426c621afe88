/*
 * Failure type that forwards its status code, url, headers and error body unchanged to
 * RequestFailedException.
 */
package com.syvalio.discovery.api.exception;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public class BadRequestException extends RequestFailedException {
  public BadRequestException(
      final int inCode, HttpUrl inUrl,
      Headers inHeaders, String inErrorBody) {
    super(inCode, inUrl, inHeaders, inErrorBody);
  }
}
