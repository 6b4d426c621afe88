/*
 * Adds a dwell time to the JSON that IssueAuthData builds with its presentation class and opening
 * source.
 */
package com.syvalio.discovery.metrics;

import com.syvalio.discovery.content.model.PresentationClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData for issue dwell time metrics
 */
public class IssueDwellData extends IssueAuthData {

    private final long dwellTime;

    public IssueDwellData(long titleId, String issueId,
                          PresentationClass presentationClass, long dwellTime, String openFrom) {
        super(titleId, issueId, presentationClass, openFrom);
        this.dwellTime = dwellTime;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // The dwell time is capped at 4 hours.
        json.put("dwellTime", Math.min(dwellTime, 60*60*4L));
        return json;
    }
}
