/*
 * Serializes item type, id and label on top of the issue data, reading public fields set after
 * construction. It also offers a static builder that writes the same keys straight to a JSON
 * string.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User analytics - common item data
 */
public class ItemEventData extends IssueEventData {

    /**
     * No constructor sets these public fields, so callers fill them before calling toJson.
     */
    public String itemType;
    public String itemId;
    public String label;

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("itemType", itemType);
        json.put("itemId", itemId);
        json.put("label", label);
        return json;
    }

    public static String buildItemJson(String itemType, String itemId, String issueId, long titleId, String label)
            throws JSONException {
        JSONObject o = new JSONObject();
        o.put("titleId", titleId);
        // Parses issueId as a number, so a null or non-numeric id throws NumberFormatException.
        // toJson, by contrast, stores issueId as a string.
        o.put("issueId", Long.valueOf(issueId));
        o.put("itemType", itemType);
        o.put("itemId", itemId);
        o.put("label", label);
        return o.toString();
    }

    /**
     * Uses title 0 and a null issue id; org.json drops the null issueId key from toJson output.
     */
    protected ItemEventData() {
        super(0L, null);
    }
}
