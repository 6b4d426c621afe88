package com.syvalio.discovery.content.loader.v4;

/**
 * A button overlay manages an image pair representing an upstate and down
 * state.
 */
public class ButtonOverlay extends Overlay {

    public Asset upStateImage;
    public Asset downStateImage;
    public Bounds upStateBounds;
    public Bounds downStateBounds;

    public ButtonOverlay() {
        this.type = "ButtonOverlay";
    }

    @Override
    public String toString() {
        // Null bindings print as 0. The asset shown is the content asset, not the state images.
        return String.format("ButtonOverlay [ %s : assets (%s) bindings (%d) ]", this.uuid, this.contentAsset,
                (this.interactivityBindings != null ? this.interactivityBindings.length : 0));
    }
}
