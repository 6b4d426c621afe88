/*
 * Result holds the favourite title ids as a boxed Long array.
 */
package com.syvalio.discovery.api.response;

public class FavoritesResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public Long[] titleIds;
    }
}
