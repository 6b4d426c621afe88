/*
 * Wraps another event with a delay in milliseconds. toString nests the inner event's text, for
 * example "DelayedEvent [ 250ms [ ... ] ]".
 */
package com.syvalio.discovery.activity.reader.action;

public class DelayedEvent implements Event {

	public final Event event;
	public final long delayMillis;

	public DelayedEvent(final Event event, final long delayMillis) {
		this.event = event;
		this.delayMillis = delayMillis;
	}

    @Override
    public String toString() {
        return "DelayedEvent [ " + delayMillis + "ms [ " + event + " ] ]";
    }
}
