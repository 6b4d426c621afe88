/*
 * Player toggle interactivity data: loop count, targets, frame duration and whether to stop at the
 * last frame.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.UUID;

public class TogglePlayerStateInteractive extends Interactivity
{
    public int loopCount;
    public UUID[] targets;
    public int frameDurationMillis;
    public boolean stopAtLast;

    public TogglePlayerStateInteractive() {
        type = "TogglePlayerState";
        // Zero is the explicit default frame duration.
        frameDurationMillis = 0;
    }

}
