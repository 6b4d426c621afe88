/*
 * Adds one extra text value under the data key to the label JSON that LabelData builds.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData used to store a label and some other text
 */
public class LabeledTextData extends LabelData {

    private final String data;

    /**
     * The first argument becomes the label, and the second is stored under the data key.
     */
    public LabeledTextData(String notice, String upsellOfferType) {
        super(notice);
        this.data = upsellOfferType;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("data", data);
        return json;
    }
}
