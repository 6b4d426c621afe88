/*
 * Names the target by UUID and the wanted state by its name string.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

/**
 * Asks the object with this id to take the named state. Page type is always NONE.
 */
public class MultistateSetStateByNameEvent extends IdEvent {
    /**
     * Package-visible, so only classes in this package read it.
     */
    final String stateName;

    public MultistateSetStateByNameEvent(UUID id, String stateName) {
        super(id, PageType.NONE);
        this.stateName = stateName;
    }
}
