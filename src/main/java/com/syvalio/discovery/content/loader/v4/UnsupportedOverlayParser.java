/*
 * Represents an unsupported overlay as an empty placeholder frame that takes the overlay's bounds
 * and is added to the parent frame.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.UnsupportedElementFrame;

public class UnsupportedOverlayParser extends OverlayParser
{
    @Override
    public final InteractiveObject parse(InteractiveFrame frame, Overlay overlay, V4ParserBundle bundle)
    {
        UnsupportedOverlay unsupportedOverlay = (UnsupportedOverlay) overlay;
        UnsupportedElementFrame childFrame = new UnsupportedElementFrame();
        // The overlay's bounds must be set; null bounds throw NullPointerException before the
        // placeholder is added.
        childFrame.setBounds(unsupportedOverlay.bounds.toRect());
        // Only bounds are set on the placeholder; it gets no sort order, reactions or parent link
        // here.
        frame.addChild(childFrame);
        return childFrame;
    }

    private static UnsupportedElementFrame parseInteractive(InteractiveFrame frame, UnsupportedOverlay overlay) {
        UnsupportedElementFrame childFrame = new UnsupportedElementFrame();
        childFrame.setBounds(overlay.bounds.toRect());
        frame.addChild(childFrame);
        return childFrame;
    }

}
