package com.syvalio.discovery.metrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses extend their parent's JSON by calling super.toJson() and adding keys.
 */
public interface EventData {

	/**
	 * Serialize this <code>EventData</code> into a
	 * <code>JSONObject</code>
	 *
	 * @return a <code>JSONObject</code> of this <code>EventData</code>
	 * @throws JSONException 
	 */
	JSONObject toJson() throws JSONException;

}
