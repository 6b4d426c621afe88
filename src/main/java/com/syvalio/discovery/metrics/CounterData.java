/*
 * Wraps one count fixed at construction and serializes it under a single count key, so 5 gives
 * {"count":5}.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData holding a single counter value
 */
public class CounterData implements EventData {

    private long count;

    public CounterData(long count) { this.count = count; }

    @Override
    public final JSONObject toJson() throws JSONException {
        // Builds a new object on each call, so callers may change it without affecting later
        // calls.
        JSONObject json = new JSONObject();
        json.put("count", count);
        return json;
    }
}
