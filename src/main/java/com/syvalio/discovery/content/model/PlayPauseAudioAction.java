/*
 * Play/pause toggle for audio at one target: the same id and page type feed both a
 * PlayPauseAudioActor and the playPauseAudio event.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.activity.reader.action.PlayPauseAudioActor;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

/**
 * Action for playing and pausing audio.
 */
public class PlayPauseAudioAction extends TargetedAction {
    public PlayPauseAudioAction(final UUID id, final PageType pageType) {
        super(id, pageType);
    }

    @Override
    public final Actor getActor() {
        // A new actor is built on every call, while the video action caches its actor.
        return new PlayPauseAudioActor(this.id, this.type);
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler assembler) {
        return StandardEventAssembler.playPauseAudio(this.id, this.type);
    }
}
