/*
 * Wraps an already built JSON object that toJson hands back as is.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONObject;

public class TransparentEventData implements EventData {
    JSONObject json;

    /**
     * {@inheritDoc}
     */
    @Override
    public final JSONObject toJson() {
        return json;
    }
}
