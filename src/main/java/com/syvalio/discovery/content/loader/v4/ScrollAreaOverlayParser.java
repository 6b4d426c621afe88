/*
 * Builds a ScrollableInteractiveFrame for a scroll-area overlay. Its bounds come from the overlay,
 * and its clip rect is the virtual content size shifted by the initial viewport. The pan flags
 * choose the scroll directions. Children are parsed onto the frame before the frame is added to
 * the layout.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.ScrollableInteractiveFrame;

public class ScrollAreaOverlayParser extends AbstractContainerOverlayParser {

    private static final String TAG = "NIM V4ScrollAreaOverlayParser";

    @Override
    public final InteractiveObject parse(InteractiveFrame layout, Overlay scrollArea, V4ParserBundle bundle)
            throws ContentException {
        ScrollAreaOverlay overlay = (ScrollAreaOverlay) scrollArea;

        ScrollableInteractiveFrame frame
                = new ScrollableInteractiveFrame(overlay.uuid, PageType.SCROLL_WINDOW_ITEM);
        frame.setBounds(overlay.bounds.toRect());

        // Scroll Content
        Rect contentBounds = overlay.contentSize.toRect();
        // Shifts every edge left by the viewport x and up by the viewport y. For example,
        // 0,0,1000,800 with a viewport at 200,100 becomes -200,-100,800,700.
        contentBounds.left -= overlay.initialViewport.x;
        contentBounds.right -= overlay.initialViewport.x;
        contentBounds.top -= overlay.initialViewport.y;
        contentBounds.bottom -= overlay.initialViewport.y;
        frame.setClipRect(contentBounds);

        frame.setParentFrame(layout);
        frame.sort = overlay.z;
        frame.horizontal = overlay.panHorizontalEnabled;
        frame.vertical = overlay.panVerticalEnabled;

        V4PageParser.addElementsToThing(frame, overlay.children, bundle);
        layout.addChild(frame);

        return frame;
    }
}
