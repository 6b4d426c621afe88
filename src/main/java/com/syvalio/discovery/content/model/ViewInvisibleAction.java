/*
 * Makes a view invisible, keeping both the target id and the page type. That pair goes unchanged
 * to the ViewInvisibleActor it creates and to the view-invisible event built during an
 * event-assembler visit.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.ViewInvisibleActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class ViewInvisibleAction extends TargetedAction {
    public ViewInvisibleAction(final UUID id, final PageType type) {
        super(id, type);
    }

    @Override
    public final Actor getActor() {
        return new ViewInvisibleActor(this.id, this.type);
    }

    @Override
    public final Event visitEventAssembler(final StandardEventAssembler eventAssembler) {
        return StandardEventAssembler.viewInvisible(this.id, this.type);
    }
}
