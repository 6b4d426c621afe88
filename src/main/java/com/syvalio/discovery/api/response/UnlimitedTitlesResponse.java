/*
 * Result lists subscription groups, each pairing a subscription type string with its boxed Long
 * title ids.
 */
package com.syvalio.discovery.api.response;

import java.util.List;

public class UnlimitedTitlesResponse extends ApiResponse {
    public Result result;

    public static class Result {
        public List<SubscriptionList> items;
    }

    public static class SubscriptionList {
        public String subscriptionType;
        public Long[] titleIds;
    }
}
