/*
 * Result holds a content URL, purchase status, auth key, ids and content type, all as strings.
 */
package com.syvalio.discovery.api.response;

public class MetablockResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public String url;
        public String purchaseStatus;
        public String authKey;
        public String titleId;
        public String issueId;
        public String contentType;
    }
}
