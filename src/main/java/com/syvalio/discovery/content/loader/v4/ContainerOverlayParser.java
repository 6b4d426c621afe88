/*
 * Turns a container overlay into a nested content-page frame. The frame takes the overlay's id,
 * bounds and z order and is linked to its parent. Each child overlay is then parsed into it
 * through V4PageParser.addElementsToThing, and the frame is added to the parent and returned.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;

public class ContainerOverlayParser extends AbstractContainerOverlayParser {
    @Override
    public final InteractiveObject parse(InteractiveFrame interactiveFrame, Overlay overlay, V4ParserBundle parserBundle) throws ContentException {
        // The cast expects a ContainerOverlay; any other Overlay subtype throws
        // ClassCastException. The bounds must also be non-null because toRect is called on them.
        ContainerOverlay containerOverlay = (ContainerOverlay) overlay;
        InteractiveFrame childFrame = new InteractiveFrame(containerOverlay.uuid, PageType.CONTENT_PAGE);
        childFrame.setBounds(containerOverlay.bounds.toRect());
        childFrame.setParentFrame(interactiveFrame);
        childFrame.sort = containerOverlay.z;
        // A null children array leaves the frame empty instead of failing. Children are parsed
        // before the frame is attached to its parent.
        if (containerOverlay.children != null) {
            V4PageParser.addElementsToThing(childFrame, containerOverlay.children, parserBundle);
        }
        interactiveFrame.addChild(childFrame);
        return childFrame;
    }

    private static InteractiveFrame parse(InteractiveFrame interactiveFrame, ContainerOverlay containerOverlay, V4ParserBundle v4ParserBundle) throws ContentException {
        InteractiveFrame childFrame = new InteractiveFrame(containerOverlay.uuid, PageType.CONTENT_PAGE);
        childFrame.setBounds(containerOverlay.bounds.toRect());
        childFrame.setParentFrame(interactiveFrame);
        childFrame.sort = containerOverlay.z;
        if (containerOverlay.children != null) {
            V4PageParser.addElementsToThing(childFrame, containerOverlay.children, v4ParserBundle);
        }
        interactiveFrame.addChild(childFrame);
        return childFrame;
    }
}
