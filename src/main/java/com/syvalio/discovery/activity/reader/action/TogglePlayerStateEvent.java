/*
 * Carries a loop count, a state value and the ids of the players to toggle. The id array is copied
 * on construction and on each read, and a null array throws on construction.
 */
package com.syvalio.discovery.activity.reader.action;

import java.util.Arrays;
import java.util.UUID;

public class TogglePlayerStateEvent implements Event {
    int state = 0;
    final int loopCount;

    private final UUID[] ids;

    public TogglePlayerStateEvent(int loopCount, UUID[] ids, int state) {
        this.loopCount = loopCount;
        this.state = state;
        this.ids = Arrays.copyOf(ids, ids.length);
    }

    public final UUID[] getIds() {
        return Arrays.copyOf(ids, ids.length);
    }
}
