/*
 * Toggles visibility of the element with the given id. It supplies an actor and, through the
 * event-assembler visit, a toggle-visibility event. Both are built from that same id, with no page
 * type.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.ToggleVisibilityActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class ToggleVisibilityAction extends TargetedAction {
    public ToggleVisibilityAction(final UUID id) {
        super(id, PageType.NONE);
    }

    @Override
    public final Actor getActor() {
        return new ToggleVisibilityActor(id);
    }

    @Override
    public final Event visitEventAssembler(final StandardEventAssembler eventAssembler) {
        return StandardEventAssembler.toggleVisibility(id);
    }
}
