/*
 * Builds only an actor. getActor wraps the target id in a TogglePlayerStateImageSequenceActor, and
 * an event-assembler visit always throws. Callers that need the TogglePlayerState event must get
 * it from another action.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.TogglePlayerStateImageSequenceActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class TogglePlayerStateImageSequenceAction extends TargetedAction {

    public TogglePlayerStateImageSequenceAction(UUID targetId) {
        // PageType.NONE is passed because this action carries no page type of its own.
        super(targetId, PageType.NONE);
    }

    @Override
    public final Actor getActor() {
        return new TogglePlayerStateImageSequenceActor(id);
    }

    @Override
    public final Event visitEventAssembler(final StandardEventAssembler eventAssembler) {
        throw new UnsupportedOperationException("This class does not support getting an event. Use TogglePlayerStateAction to get the TogglePlayerState event.");
    }
}
