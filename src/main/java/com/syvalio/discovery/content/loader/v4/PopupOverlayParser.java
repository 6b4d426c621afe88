/*
 * Turns a popup overlay into an InteractiveFrame that is added to the page layout, clipped to its
 * own size and hidden at first. The frame reacts to visibility toggles addressed to the popup's
 * uuid. Children are parsed onto the frame before the popup's own bindings are attached.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.ToggleVisibilityAction;

public class PopupOverlayParser extends AbstractContainerOverlayParser {

    @Override
    public final InteractiveObject parse(InteractiveFrame pageLayout, Overlay overlay, V4ParserBundle parserBundle)
            throws ContentException {
        PopupOverlay popup = (PopupOverlay) overlay;

        // off by default for button invoke opening
        InteractiveFrame frame
                = new InteractiveFrame(popup.uuid, PageType.INTERACTIVE_PAGE_TYPE);
        pageLayout.addChild(frame);
        Rect bounds = popup.bounds.toRect();
        // The clip is in the frame's local coordinates: bounds from 100,50 to 300,250 give a clip
        // of 0,0,200,200.
        Rect clipRect = new Rect(0, 0, bounds.width(), bounds.height());
        frame.setBounds(bounds);
        frame.setClipRect(clipRect);
        // Stays hidden until the toggle reaction shows it.
        frame.shownInitially = false;

        frame.addReaction(new ToggleVisibilityAction(popup.uuid));

        // Parse elements onto the frame
        V4PageParser.addElementsToThing(frame, popup.children, parserBundle);

        // Parse overlay tap behavior
        addInteractiveBindings(frame, popup, parserBundle);

        return frame;
    }
}
