/*
 * Keeps the source and target ids fixed at construction and passes them, source first, to both the
 * actor it creates and the event it assembles.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.CopyContentStateActor;
import com.syvalio.discovery.activity.reader.action.Event;

import java.util.UUID;

/**
 * Action to copy the content state from one item to another.
 */
public class CopyContentStateAction extends Action {

    private final UUID targetId;
    private final UUID sourceId;

    /**
     * Arguments come source first and target second, the reverse of the field declarations.
     */
    public CopyContentStateAction(UUID source, UUID target) {
        this.targetId = target;
        this.sourceId = source;
    }

    @Override
    public final Actor getActor() {
        // A new actor is built on every call.
        return new CopyContentStateActor(this.sourceId, this.targetId);
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler eventAssembler) {
        return StandardEventAssembler.copyContentState(this.sourceId, this.targetId);
    }
}
