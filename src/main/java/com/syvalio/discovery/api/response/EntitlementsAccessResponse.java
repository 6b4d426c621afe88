/*
 * Result carries a sign-in session alongside an array of integer title ids.
 */
package com.syvalio.discovery.api.response;

public class EntitlementsAccessResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public SignInResponse.Session session;
        public int[] titleIds;
    }
}
