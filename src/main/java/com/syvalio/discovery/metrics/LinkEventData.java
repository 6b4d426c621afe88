/*
 * Serializes one link as a JSON object under the link key, building a new object on each call.
 */
package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventData holding a link
 */
public class LinkEventData implements EventData {

	String link;
	
	public LinkEventData(String link) {
		this.link = link;
	}

	@Override
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("link", link);
		return json;
	}

}
