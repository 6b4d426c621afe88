/*
 * Carries a player state, a mode and a set of target ids into a togglePlayerState event; it
 * supplies no actor, because getActor always throws.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;

import java.util.Arrays;
import java.util.UUID;

public class TogglePlayerStateAction extends Action {

    private int mode = 0;
    private int state;
    private UUID[] uuids;

    public TogglePlayerStateAction(int state, UUID[] uuids, int mode, boolean forceToPlay) {
        this.state = state;
        // forceToPlay overrides whatever state was passed in.
        if (forceToPlay) {
            // State 1 forces playback.
            this.state = 1;
        }
        if (null != uuids) {
            // The array is copied, so later changes to the caller's array do not reach the event,
            // and the UUIDs in it are immutable; a null array stays null.
            this.uuids = Arrays.copyOf(uuids, uuids.length);
        } else {
            this.uuids = null;
        }
        this.mode = mode;
    }

    @Override
    public final Actor getActor() {
        throw new UnsupportedOperationException("This class does not support getting an actor. Use " +
                "a different class to get a view specific actor that knows how to react to the TogglePlayerState event.");
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler assembler) {
        return StandardEventAssembler.togglePlayerState(this.state, this.uuids, this.mode);
    }
}
