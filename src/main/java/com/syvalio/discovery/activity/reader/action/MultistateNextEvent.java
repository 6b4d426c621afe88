/*
 * Event asking the multistate object with this id to show its next state; stopAtEnd may be null,
 * true or false.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateNextEvent extends IdEvent {
    final Boolean stopAtEnd;

    public MultistateNextEvent(UUID id, Boolean stopAtEnd) {
        super(id, PageType.NONE);
        this.stopAtEnd = stopAtEnd;
    }
}
