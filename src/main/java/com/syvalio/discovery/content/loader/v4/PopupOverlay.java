package com.syvalio.discovery.content.loader.v4;

/**
 * Overlay objects which can be displayed and hidden by the user.
 */
public class PopupOverlay extends ContainerOverlay {

    /**
     * Fixes type. equals and hashCode combine it with uuid.
     */
    public PopupOverlay() {
        super();
        type = "PopupOverlay";
    }
}
