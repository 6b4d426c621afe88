/*
 * Full-screen toggle aimed at the object with the given id; the page type is always PageType.NONE.
 * Each getActor call builds a new ToggleFullScreenActor from the id, and the event carries only
 * the id.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.ToggleFullScreenActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class ToggleFullScreenAction extends TargetedAction{
    public ToggleFullScreenAction(final UUID id) {
        super(id, PageType.NONE);
    }

    @Override
    public final Actor getActor() {
        return new ToggleFullScreenActor(this.id);
    }

    @Override
    public final Event visitEventAssembler(final StandardEventAssembler assembler) {
        return StandardEventAssembler.toggleFullScreen(this.id);
    }
}
