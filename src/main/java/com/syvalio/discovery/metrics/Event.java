package com.syvalio.discovery.metrics;

import android.database.Cursor;

import com.syvalio.discovery.db.MetricsDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A single metrics event of a given {@link UserAction}, with optional event data.
 */
public class Event implements EventData {

	/**
	 * The enum that determines the type of event we are logging.
	 */
	UserAction action;

	/**
	 * The timestamp, in milliseconds since the epoch (i.e.
	 * {@link System#currentTimeMillis})
	 */
	long timestamp;
	long orientation;
	public long eventId = -1;
	EventData data = null;

	/**
	 * Returns null rather than throwing when the stored event type is not a UserAction constant.
	 */
	public static Event fromCursor(Cursor cursor) {
		// valueOf throws IllegalArgumentException for an unknown event type.
		try {
			final UserAction eventType = UserAction.valueOf(cursor.getString(cursor
					.getColumnIndex(MetricsDatabase.UserEvent.event_type.name())));

			final Event event = new Event();
			event.action = eventType;
			event.eventId = cursor.getLong(cursor.getColumnIndex(MetricsDatabase.UserEvent.event_id.name()));
			event.timestamp = cursor.getLong(cursor.getColumnIndex(MetricsDatabase.UserEvent.timestamp.name()));
			event.orientation = cursor.getLong(cursor.getColumnIndex(MetricsDatabase.UserEvent.orientation.name()));
			// Let the metric type read its specific data from the row.
			return eventType.metricType.parseEvent(cursor, event);
		} catch (IllegalArgumentException e) {
			Timber.d(e);
			return null;
		}
	}

	@Override
	public final JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		final long timestamp = this.timestamp;
		// Flags values that are neither epoch seconds (1e9 to 1e10) nor epoch milliseconds (at
		// least 1e12); e.g. 50000000000 is flagged.
		final boolean outOfRange = (timestamp > 10000000000L &&
				timestamp < 1000000000000L) || timestamp < 1000000000L;
		if (outOfRange) {
			Timber.wtf(")) TIMESTAMP OUT OF RANGE!!!\n)) TS: " + timestamp);
		}
		// Only logged; an out-of-range timestamp is still written.
		json.put("timestamp", timestamp);
		json.put("orientation", orientation);
		json.put("eventType", action.name());
		// Without data, the eventData key is left out.
		if (data != null) {
			json.put("eventData", data.toJson());
		}
		return json;
	}
}
