/*
 * Adds a setFrom key, naming the From constant, to the label JSON that LabelData builds.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData for auto-download metrics, recording where the setting was changed
 */
public class AutoDownloadEventData extends LabelData {

    private final From from;

    public AutoDownloadEventData(String label, From from) {
        super(label);
        this.from = from;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Stores the constant's name as text, so From.MENU is written as "MENU".
        json.put("setFrom", from.name());
        return json;
    }

    public enum From {
        DIALOG, MENU, UNFAVORITE
    }
}
