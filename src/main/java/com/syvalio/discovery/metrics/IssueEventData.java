package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An EventData that adds an issue id to the title data of its parent class.
 */
public class IssueEventData extends TitleEventData {

    private String issueId;

    /**
     * @param titleId a long representing a title id
     * @param issueId a String representing an issue id
     */
    public IssueEventData(long titleId, String issueId) {
        super(titleId);
        this.issueId = issueId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Written as a string here, while ItemEventData.buildItemJson writes it as a number.
        json.put("issueId", issueId);
        return json;
    }

}
