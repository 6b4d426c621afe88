/*
 * Builds the article event JSON once in the constructor, from the issue data plus article fields.
 * Chained with-methods then add optional keys to that same object, which toJson and toString both
 * return.
 */
package com.syvalio.discovery.metrics;

import com.syvalio.discovery.content.model.PresentationClass;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * EventData for article metrics
 */
public class ArticleEventData extends IssueEventData {

    private JSONObject json;

    public ArticleEventData(long titleId, String issueId, String pageId, String articleId, PresentationClass presentationClass) {
        super(titleId, issueId);
        try {
            json = super.toJson();
            // Joins the page and article ids with a colon, so page "p12" and article "a3" give
            // "p12:a3".
            json.put("articleId", pageId + ":" + articleId);
            // Stores the metrics name from PresentationClass.getMetricsName, not the enum's own
            // name.
            json.put("presentationClass", PresentationClass.getMetricsName(presentationClass));
        } catch (JSONException e) {
            // A JSON failure is only logged, so the object keeps whatever keys were put before the
            // failure.
            Timber.d(e);
        }
    }

    /**
     * Returns this so calls can be chained; calling again replaces the earlier openFrom value.
     */
    public final ArticleEventData withOpenFrom(String openedFrom) {
        try {
            json.put("openFrom", openedFrom);
        } catch (JSONException e) {
            Timber.d(e);
        }
        return this;
    }

    /**
     * Adds the dwell time as given, with no cap, unlike IssueDwellData.
     */
    public final ArticleEventData withDwellTime(long dwellTimeSec) {
        try {
            json.put("dwellTime", dwellTimeSec);
        } catch (JSONException e) {
            Timber.d(e);
        }
        return this;
    }

    public final ArticleEventData withMenuItem(String menuItem) {
        try {
            json.put("menuItem", menuItem);
        } catch (JSONException e) {
            Timber.d(e);
        }
        return this;
    }

    @Override
    public final JSONObject toJson() {
        // Returns the live object rather than a fresh one, so later with-calls also change JSON
        // already handed out.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
