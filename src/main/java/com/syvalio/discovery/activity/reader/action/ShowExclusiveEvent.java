/*
 * Names one target id and a set of ids. The set is copied on construction and on every read, so no
 * holder can change another's set.
 */
package com.syvalio.discovery.activity.reader.action;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ShowExclusiveEvent implements Event {

    final UUID targetId;
    private final Set<UUID> targetIds;

    public ShowExclusiveEvent(UUID id, Set<UUID> set) {
        targetId = id;
        targetIds = new HashSet<UUID>(set);
    }

    public final Set<UUID> getTargetIds() {
        return new HashSet<UUID>(targetIds);
    }
}
