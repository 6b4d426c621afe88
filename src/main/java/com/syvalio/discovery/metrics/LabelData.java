/*
 * Serializes one label under the label key; subclasses call this toJson and add their own keys.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData holding a label
 */
public class LabelData implements EventData {

    private String label;

    public LabelData(String label) {
        this.label = label;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // A null label leaves the key out, because org.json's put removes the key for null.
        json.put("label", label);
        return json;
    }
}
