/*
 * Wraps the returned list of issues inside a nested result object.
 */
package com.syvalio.discovery.api.response;

import com.syvalio.discovery.model.Issue;

import java.util.List;

public class IssuesResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public List<Issue> items;
    }
}
