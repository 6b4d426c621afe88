/*
 * Reports an authentication failure; it takes no status code and always records HTTP_OK (200),
 * passing the url, headers and error body through.
 */
package com.syvalio.discovery.api.exception;

import java.net.HttpURLConnection;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public class AuthenticationFailureException extends RequestFailedException {

  public AuthenticationFailureException(
      HttpUrl inUrl,
      Headers inHeaders, String inErrorBody) {
    super(HttpURLConnection.HTTP_OK, inUrl, inHeaders, inErrorBody);
  }
}
