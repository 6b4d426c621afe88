/*
 * Stop action aimed at one target: visitEventAssembler turns the inherited target id and page type
 * into a stop event, and getActor returns null, so no actor comes with it.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class StopAction extends TargetedAction{
    public StopAction(final UUID id, final PageType pageType) {
        super(id, pageType);
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler assembler) {
        return StandardEventAssembler.stop(this.id, this.type);
    }

    @Override
    public final Actor getActor() {
        return null;
    }
}
