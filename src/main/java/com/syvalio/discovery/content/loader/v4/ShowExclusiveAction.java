/*
 * Action that opens one target while closing a set of others, handing both to the event
 * assembler's show-exclusive event and supplying a show-exclusive actor to carry it out.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.ShowExclusiveActor;
import com.syvalio.discovery.content.model.Action;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ShowExclusiveAction extends Action
{
    private final UUID openTarget;
    private final Set<UUID> closeTargets;

    public ShowExclusiveAction(final UUID openTarget, final Set<UUID> closeTargets)
    {
        this.openTarget = openTarget;
        // Copies the caller's set, so later changes to it don't alter this action; a null set
        // throws NullPointerException here.
        this.closeTargets = new HashSet<>(closeTargets);
    }

    @Override
    public final Actor getActor()
    {
        return new ShowExclusiveActor();
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler eventAssembler)
    {
        return StandardEventAssembler.showExclusive(openTarget, closeTargets);
    }
}
