/*
 * Holds the settings for starting one object's multistate slideshow, always with page type NONE:
 * loop count, stop on last frame, flip interval and direction, all private and set only here.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.UUID;

public class MultistateStartEvent extends IdEvent {
    private final int loopCount;
    private final boolean stopOnLastFrame;
    private final int flipInterval;
    private final boolean reverseDirection;

    public MultistateStartEvent(UUID objectId, int loopCount, boolean stopOnLastFrame, int flipInterval, boolean reverseDirection) {
        super(objectId, PageType.NONE);

        this.loopCount = loopCount;
        this.stopOnLastFrame = stopOnLastFrame;
        this.flipInterval = flipInterval;
        this.reverseDirection = reverseDirection;
    }
}
