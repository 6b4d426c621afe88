/*
 * Adds the response of a library add to the title JSON that TitleEventData builds.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData for library add metrics
 */
public class LibraryAddEventData extends TitleEventData {

    String libraryAddResponse;

    public LibraryAddEventData(long titleId, String libraryAddResponse) {
        super(titleId);
        this.libraryAddResponse = libraryAddResponse;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Written as given; a null response omits the key, as org.json's put does for nulls.
        json.put("libraryAddResponse", libraryAddResponse);
        return json;
    }
}
