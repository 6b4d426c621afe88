/*
 * Carries the fields of a player-state interactivity that the player-state parser reads; the
 * constructor fixes the type tag and the defaults.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.UUID;

public class SetPlayerStateInteractive extends Interactivity
{
    public String state;
    public UUID[] targets;
    public int frameDurationMillis;
    public int loopCount;
    public boolean reverseImageOrder;
    public boolean stopAtLast;

    public SetPlayerStateInteractive() {
        type = "SetPlayerState";
        // These defaults apply when the source omits a field: play once, in forward image order,
        // without stopping on the last frame.
        loopCount = 1;
        reverseImageOrder = false;
        stopAtLast = false;
    }
}
