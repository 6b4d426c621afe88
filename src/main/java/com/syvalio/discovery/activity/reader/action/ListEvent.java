/*
 * Id event bundling a label with an ordered list of events. Its string form lists the events but
 * not the label.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ListEvent extends IdEvent {

    private final String label;
    private final List<Event> events;

    public ListEvent(UUID uuid, PageType pageType, String label, List<Event> events) {
        super(uuid, pageType);
        this.label = label;
        // Copies the list on the way in, and getEvents copies on the way out, so later edits on
        // either side do not reach the other. A null list throws here.
        this.events = new ArrayList<Event>(events);
    }

    public final List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [ " + getEvents() + " ]";
    }
}
