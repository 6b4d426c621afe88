/*
 * Base failure for HTTP requests: it keeps the status code, url and headers as public final fields
 * and folds them, together with the error body, into the message.
 */
package com.syvalio.discovery.api.exception;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public class RequestFailedException extends Exception {
  public final int code;
  public final HttpUrl url;
  public final Headers headers;

  public RequestFailedException(int inCode, HttpUrl inUrl,
                                Headers inHeaders, String inErrorBody) {
    // headers must be non-null because toString() is called on it; the error body is kept only in
    // this message, as in code=[404],url=[...],headers=[...],errorBody=[...].
    super("code=["+inCode+"]" +
        ",url=["+inUrl+"]"+
        ",headers=["+inHeaders.toString()+"]"+
        ",errorBody=["+inErrorBody+"]");

    this.code = inCode;
    this.url = inUrl;
    this.headers = inHeaders;
  }
}
