/*
 * Adds the presentation class and, when it is non-empty, the opening source to the issue event
 * JSON. IssueDwellData builds on this output to add a dwell time.
 */
package com.syvalio.discovery.metrics;

import android.text.TextUtils;

import com.syvalio.discovery.content.model.PresentationClass;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData with an issue's presentation class and where it was opened from
 */
public class IssueAuthData extends IssueEventData {

    /**
     * Only written in the constructor, and left out of the JSON when it is null or empty.
     */
    private String openFrom;
    private final PresentationClass presentationClass;

    public IssueAuthData(long titleId, String issueId,
                         PresentationClass presentationClass, String openFrom) {
        super(titleId, issueId);
        this.presentationClass = presentationClass;
        this.openFrom = openFrom;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Uses the name from PresentationClass.getMetricsName rather than the enum's own name.
        json.put("presentationClass",
                PresentationClass.getMetricsName(presentationClass));
        // TextUtils.isEmpty treats null and "" alike, so both leave openFrom out.
        if (!TextUtils.isEmpty(openFrom)) {
            // No need to record empty values
            json.put("openFrom", openFrom);
        }
        return json;
    }
}
