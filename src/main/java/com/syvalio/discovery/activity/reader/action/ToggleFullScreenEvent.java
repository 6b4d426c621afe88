/*
 * Carries the id that ToggleFullScreenActor compares with its own id.
 */
package com.syvalio.discovery.activity.reader.action;

import java.util.UUID;

public class ToggleFullScreenEvent implements Event {
    final UUID targetId;

    public ToggleFullScreenEvent(UUID targetId){
        this.targetId = targetId;
    }
}
