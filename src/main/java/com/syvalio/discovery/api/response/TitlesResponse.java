/*
 * Wraps the returned list of titles inside a nested result object.
 */
package com.syvalio.discovery.api.response;

import com.syvalio.discovery.model.Title;

import java.util.List;

public class TitlesResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public List<Title> items;
    }
}
