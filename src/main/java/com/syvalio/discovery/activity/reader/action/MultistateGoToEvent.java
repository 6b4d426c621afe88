/*
 * Event asking the multistate object with this id to jump to a state index, always with page type
 * NONE.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateGoToEvent extends IdEvent {
    final int stateIndex;

    public MultistateGoToEvent(UUID id, int state) {
        super(id, PageType.NONE);
        this.stateIndex = state;
    }
}
