package com.syvalio.discovery.content.loader.v4;

import java.util.List;
import java.util.UUID;

/**
 * Shows a popup/dialog.
 */
public class OpenPopupExclusiveInteractive extends Interactivity {

    /**
     * List of content to hide.
     */
    public List<UUID> targets;

    /**
     * Content to reveal.
     */
    public UUID openTarget;

    /**
     * OverlayParser uses type as the key when looking up this interactivity's parser.
     */
    public OpenPopupExclusiveInteractive() {
        super();
        type = "OpenPopupExclusive";
    }
}
