/*
 * Id event carrying a title, a mutable list of events and a cursor position that starts at 0. The
 * constructor sets neither the list nor the position.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.List;
import java.util.UUID;

public class ContinueListEvent extends IdEvent {
    private final String title;
    /**
     * Public and null until something assigns it.
     */
    public List<Event> events;
    public int position = 0;
    
    public ContinueListEvent(final UUID uuid, final PageType pageType, final String title) {
        super(uuid, pageType);
        this.title = title;
    }
    
}
