/*
 * Extends the issue event JSON with the place the favorite was made from and an always-empty
 * articleId key.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData for favorite metrics
 */
public class FavoriteEventData extends IssueEventData {

    private final String favoritedFrom;

    public FavoriteEventData(long titleId, String issueId, String favoritedFrom) {
        super(titleId, issueId);
        this.favoritedFrom = favoritedFrom;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("favoritedFrom", favoritedFrom);
        // An empty string, unlike null, keeps the articleId key present in the output.
        json.put("articleId", "");// It's a blank string; and that's okay.
        return json;
    }
}
