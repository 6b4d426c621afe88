/*
 * Builds a ZoomableScrollWindowObject for a pan-and-zoom overlay and adds it to the layout. The
 * children are parsed into a separate ZOOMABLE_SCROLL_WINDOW_ITEM frame, and the first child
 * becomes the zoomable content. That child's bounds and first resource name are copied onto the
 * control. Zoom limits default to the scale at which the content fills the overlay.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.ZoomableScrollWindowObject;

import java.util.List;

public class PanAndZoomOverlayParser extends AbstractContainerOverlayParser {
    @Override
    public final InteractiveObject parse(InteractiveFrame layout, Overlay anontherefugee, V4ParserBundle bundle)
            throws ContentException {
        PanAndZoomOverlay overlay = (PanAndZoomOverlay) anontherefugee;

        // The PanAndZoom control.
        ZoomableScrollWindowObject zoomable = new ZoomableScrollWindowObject(overlay.uuid);
        zoomable.setBounds(overlay.bounds.toRect());
        // Requires initialViewport to be present.
        zoomable.initialRect = overlay.initialViewport.toRect();
        zoomable.setParentFrame(layout);
        zoomable.sort = overlay.z;

        InteractiveFrame anotherPooyBlah = new InteractiveFrame(overlay.uuid, PageType.ZOOMABLE_SCROLL_WINDOW_ITEM);
        V4PageParser.addElementsToThing(anotherPooyBlah, overlay.children, bundle);

        // Only the first child is used as the zoomable content.
        List<?> children = anotherPooyBlah.getChildren();
        // The overlay needs at least one parsed child, and any later children are ignored.
        InteractiveObject content = (InteractiveObject) children.get(0);

        // Example: an overlay of 400x300 with content of 800x300 gives scaleX 0.5 and scaleY 1.0.
        // The larger value, 1.0, is taken, so the content covers the overlay in both directions.
        double scaleX = (double) overlay.bounds.toRect().width() / content.bounds.width();
        double scaleY = (double) overlay.bounds.toRect().height() / content.bounds.height();
        double scale = Math.max(scaleX, scaleY);

        // A missing limit defaults to the fill scale, so when both limits are null, min and max
        // are equal.
        if (overlay.maximumZoom == null) {
            zoomable.maxScale = scale;
        } else {
            zoomable.maxScale = overlay.maximumZoom;
        }

        if (overlay.minimumZoom == null) {
            zoomable.minScale = scale;
        } else {
            zoomable.minScale = overlay.minimumZoom;
        }

        zoomable.contentBounds = content.bounds;
        // Takes the first element the content's resource set yields when iterated.
        zoomable.setResourceName((String) content.getResourceSet().iterator().next());

        layout.addChild(zoomable);

        return zoomable;
    }
}
