/*
 * Play action for one target that carries the playback settings for the play event: start offset,
 * loop flag, repeat count and auto-play flag. getActor returns null.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.Event;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class PlayAction extends TargetedAction {

    private final int startOffset;
    private final boolean loop;
    private final int repeatCount;
    private final boolean autoPlay;

    public PlayAction(final UUID id,
                      final PageType pageType,
                      final int startOffset,
                      final boolean loop,
                      final int repeatCount,
                      final boolean autoPlay) {
        super(id, pageType);
        this.startOffset = startOffset;
        this.loop = loop;
        this.repeatCount = repeatCount;
        this.autoPlay = autoPlay;
    }

    @Override
    public final Event visitEventAssembler(StandardEventAssembler assembler) {
        // All four settings go through unchanged together with the inherited target id and page
        // type; nothing checks their ranges here, so the event receives whatever offset and repeat
        // count the constructor got.
        return StandardEventAssembler.play(this.id, this.type, this.startOffset, this.loop, this.repeatCount, this.autoPlay);
    }

    @Override
    public final Actor getActor() {
        return null;
    }
}
