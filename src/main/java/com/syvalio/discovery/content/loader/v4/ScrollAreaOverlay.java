package com.syvalio.discovery.content.loader.v4;

public class ScrollAreaOverlay extends ContainerOverlay {

    /**
     * The virtual content size.
     */
    public Size contentSize;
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
     * Fixes type. equals and hashCode combine it with uuid.
     */
    public ScrollAreaOverlay() {
        super();
        type = "ScrollAreaOverlay";
    }
}
