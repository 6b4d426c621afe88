/*
 * Serializes six collection fields into a JSON string in one static call; nothing is kept between
 * calls.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionMetrics {

    public static String buildCollectionJson(String itemType, String itemId, String collectionId, String issueCoverSortDate, String titleKeyCode, String locationInfo) throws JSONException {
        JSONObject o = new JSONObject();
        // org.json's put removes the key for a null value, so null arguments are simply left out
        // of the string.
        o.put("itemType", itemType);
        o.put("itemId", itemId);
        o.put("collectionId", collectionId);
        o.put("issueCoverSortDate", issueCoverSortDate);
        o.put("titleKeyCode", titleKeyCode);
        o.put("locationInfo", locationInfo);
        return o.toString();
    }
}
