package com.syvalio.discovery.content.loader.v4;

import java.util.List;
import java.util.UUID;

/**
 * Action for changing stateful content state.
 */
public class SetContentStateIfInteractive extends Interactivity {

    /**
     * A list uuids of content being state changed.
     */
    public List<UUID> targets;
    /**
     * The names of the content state we're changing to.
     */
    public String[] states;
    /**
     * The condition to be satisfied order to cause the state change.
     */
    public String cmp;

    /**
     * OverlayParser uses type as the key to look up this interactivity's parser. states needs at
     * least two names.
     */
    public SetContentStateIfInteractive() {
        super();
        type = "SetContentStateIf";
    }
}
