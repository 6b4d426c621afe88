/*
 * Holds a single target id, set once at construction.
 */
package com.syvalio.discovery.activity.reader.action;

import java.util.UUID;

public class ToggleVisibilityEvent implements Event {
    private final UUID targetId;

    public ToggleVisibilityEvent(UUID _targetId) {
        targetId = _targetId;
    }
}
