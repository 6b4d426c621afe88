/*
 * Fullscreen toggle interactivity data: the ids of the elements to toggle.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.UUID;

public class ToggleFullscreenInteractive extends Interactivity
{
    public UUID[] targets;
    public ToggleFullscreenInteractive() {
        type = "ToggleFullscreen";
    }
}
