/*
 * Holds its own status string plus search settings rows and fq as strings.
 */
package com.syvalio.discovery.api.response;

public class SearchConfigResponse {
    public String status;
    public Result result;

    public static class Result {
        public String rows;
        public String fq;
    }
}
