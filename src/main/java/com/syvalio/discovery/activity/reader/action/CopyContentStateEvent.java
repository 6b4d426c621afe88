/*
 * Asks the actor with the given owner id to copy its displayed state into a go-to action carrying
 * actionId.
 */
package com.syvalio.discovery.activity.reader.action;

import java.util.UUID;

public class CopyContentStateEvent implements Event {
    final UUID actionId;
    final UUID ownerId;

    public CopyContentStateEvent(final UUID ownerId, final UUID actionId) {
        this.actionId = actionId;
        this.ownerId = ownerId;
    }
}
