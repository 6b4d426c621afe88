/*
 * Asks the object with this id and page type to start playing, carrying slideshow settings for
 * loop count, stop on last frame, flip interval and direction.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class PlayEvent extends IdEvent {
    final int loopCount;
    final boolean stopOnLastFrame;
    final int flipInterval;
    final boolean reverseDirection;

    public PlayEvent(UUID objectId, PageType pageType, int loopCount, boolean stopOnLastFrame, int flipInterval, boolean reverseDirection) {
        super(objectId, pageType);
        this.loopCount = loopCount;
        this.stopOnLastFrame = stopOnLastFrame;
        this.flipInterval = flipInterval;
        this.reverseDirection = reverseDirection;
    }

    @Override
    public String toString() {
        // Prints interval, loop count, then S and R flags or dashes: interval 500, 3 loops, stop
        // only gives x500 / 3S-.
        return String.format("PlayEvent [ %s : x%d / %d%s%s ]", super.uuid, flipInterval, loopCount, stopOnLastFrame ? "S" : "-", reverseDirection ? "R" : "-");
    }
}
