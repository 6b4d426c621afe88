/*
 * An id event for a stop, carrying a target id and a page type.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class StopEvent extends IdEvent {

    public StopEvent(UUID id, PageType type) {
        super(id, type);
    }

}
