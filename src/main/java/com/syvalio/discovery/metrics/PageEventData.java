/*
 * Extends issue event data with a page number and page orientation, adding both to the parent's
 * JSON object. A static helper builds a standalone page JSON string from raw ids.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class PageEventData extends IssueEventData {
    private long pageNumber;
    private long pageOrientation;

    public PageEventData(final long titleId, final String issuePublicationCode,
                         final long pageNumber, final long pageOrientation) {
        super(titleId, issuePublicationCode);
        this.pageNumber = pageNumber;
        this.pageOrientation = pageOrientation;
    }

    public static String buildPageJson(long titleId, long issueId, long pageNumber, long orientation) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("titleId", titleId);
        jsonObject.put("issueId", issueId);
        jsonObject.put("pageNumber", pageNumber);
        // childPageNumber is written as a constant 0 in every string this helper builds.
        jsonObject.put("childPageNumber", 0L);
        jsonObject.put("pageOrientation", orientation);

        return jsonObject.toString();
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();
        json.put("pageNumber", pageNumber);
        json.put("pageOrientation", pageOrientation);

        return json;
    }

}
