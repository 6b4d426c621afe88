/*
 * Event asking the object with this id and page type to pause; toString shows only the id.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class PauseEvent extends IdEvent {
    public PauseEvent(UUID objectId, PageType type) {
        super(objectId, type);
    }

    @Override
    public String toString() {
        return "PauseEvent [ " + super.uuid + " ]";
    }
}
