/*
 * Wraps the returned list of categories inside a nested result object.
 */
package com.syvalio.discovery.api.response;

import com.syvalio.discovery.model.Category;

import java.util.List;

public class CategoriesResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public List<Category> items;
    }
}
