/*
 * Adds what triggered the download to the title and issue JSON built by IssueEventData.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData for issue download metrics, recording what triggered the download
 */
public class DownloadEventData extends IssueEventData {

    private String trigger;

    public DownloadEventData(long titleId, String issueId, String trigger) {
        super(titleId, issueId);
        this.trigger = trigger;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // A null trigger leaves the key out, since org.json's put removes the key for a null
        // value.
        json.put("trigger", trigger);
        return json;
    }
}
