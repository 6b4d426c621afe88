package com.syvalio.discovery.content.loader.v4;

/**
 * A container overlay holds other overlays as its children.
 */
public class ContainerOverlay extends Overlay {
    /**
     * Null means no children; the parser then creates an empty frame.
     */
    Overlay[] children;
    public ContainerOverlay() { this.type = "ContainerOverlay"; }
}
