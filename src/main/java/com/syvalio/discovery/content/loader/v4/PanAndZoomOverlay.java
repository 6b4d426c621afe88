package com.syvalio.discovery.content.loader.v4;

/**
 * An overlay that holds elements that can be scrolled and zoomed.
 */
public class PanAndZoomOverlay extends ContainerOverlay {

    /**
     * Bounds of the content.
     */
    public Bounds contentBounds;
    /**
     * True if we allow pan horizontally, otherwise false.
     */
    public boolean panHorizontalEnabled;
    /**
     * True if we allow pan vertically, otherwise false.
     */
    public boolean panVerticalEnabled;
    /**
     * The initial viewport bounds.
     */
    public Bounds initialViewport;
    /**
     * The maximum scale to enlarge the content. Null to auto-scale.
     */
    public Double maximumZoom;
    /**
     * The minimum scale to reduce the content. Null to auto-scale.
     */
    public Double minimumZoom;

    /**
     * Fixes type. Overlay.equals and hashCode combine type with uuid, so it is part of the
     * overlay's identity.
     */
    public PanAndZoomOverlay() {
        super();
        type = "PanAndZoomOverlay";
    }
}
