/*
 * Event asking the multistate object with this id to show its previous state; stopAtStart may be
 * null, true or false.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistatePrevEvent extends IdEvent {
    final Boolean stopAtStart;

    public MultistatePrevEvent (UUID uuid, Boolean stopAtStart) {
        super(uuid, PageType.NONE);
        this.stopAtStart = stopAtStart;
    }
}
