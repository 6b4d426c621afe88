/*
 * Holds one content-state interactivity: the name of the state to set and the target ids that the
 * content-state parser turns into actions.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.List;
import java.util.UUID;

public class SetContentStateInteractive extends Interactivity
{
    public String   state;
    public List<UUID> targets;

    public SetContentStateInteractive() {
        type = "SetContentState";
    }
}
