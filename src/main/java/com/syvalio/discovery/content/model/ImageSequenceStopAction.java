/*
 * Targeted action that stops the image sequence whose id it holds, building both its actor and its
 * event from that id alone, with page type NONE.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.ImageSequenceStopActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class ImageSequenceStopAction extends TargetedAction {

    public ImageSequenceStopAction(UUID id) {
        super(id, PageType.NONE);
    }

    @Override
    public final Actor getActor() {
        // Each call creates a new actor.
        return new ImageSequenceStopActor(this.id);
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler eventAssembler) {
        return StandardEventAssembler.imageSequenceStop(this.id);
    }
}
