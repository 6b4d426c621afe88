/*
 * Action that targets a frame by its id, with PageType NONE; ButtonStateActor performs it, and it
 * builds no event for the StandardEventAssembler.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.ButtonStateActor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.TargetedAction;

import java.util.UUID;

public class ButtonStateAction extends TargetedAction {

    public ButtonStateAction(UUID targetFrameId) {
        super(targetFrameId, PageType.NONE);
    }

    @Override
    public final Actor getActor() {
        // A new actor is created on each call and given this action's id.
        return new ButtonStateActor(this.id);
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler eventAssembler) {
        return null;
    }

}
