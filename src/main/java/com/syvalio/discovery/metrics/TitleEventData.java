/*
 * Event data holding a single title id, serialized as a JSON object with one titleId key.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class TitleEventData implements EventData {

    private long titleId;

    public TitleEventData(final long titleId) {
        this.titleId = titleId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("titleId", titleId);

        return json;
    }
}
