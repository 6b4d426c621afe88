/*
 * Play/pause toggle for one video target, which keeps the Video model so the actor can be built
 * around it.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.PlayPauseVideoActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class PlayPauseVideoAction extends TargetedAction {

    private final Video video;

    public PlayPauseVideoAction(final UUID id, final Video video, final PageType pageType) {
        super(id, pageType);
        this.video = video;
    }

    @Override
    public final Actor getActor() {
        // Built on the first request and kept in the inherited actor field, so later calls return
        // the same instance.
        if (actor == null) {
            actor = new PlayPauseVideoActor(id, video, type);
        }
        return actor;
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler assembler) {
        // The event does not use the stored video and always has offset 0, no looping, no repeats
        // and no auto-play.
        return StandardEventAssembler.play(this.id, this.type, 0, false, 0, false);
    }
}
