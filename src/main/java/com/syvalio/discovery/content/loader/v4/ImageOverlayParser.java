/*
 * Builds a background element for an image overlay. The content asset is registered through
 * addAsset, and its media type picks a PDFBackground for "application/pdf" or an ImageBackground
 * for anything else. The background then takes bounds, resource path and z order, gets its
 * interactive bindings and is added to the parent frame.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.Background;
import com.syvalio.discovery.content.model.ImageBackground;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PDFBackground;

import java.util.UUID;

public class ImageOverlayParser extends OverlayParser {
    @Override
    public final InteractiveObject parse(InteractiveFrame interactiveFrame, Overlay overlay, V4ParserBundle parserBundle) throws ContentException {
        // After the cast, the more specific private overload taking ImageOverlay is selected, so
        // this call does not recurse.
        return parse(interactiveFrame, (ImageOverlay) overlay, parserBundle);
    }

    private static Background parse(InteractiveFrame interactiveFrame, ImageOverlay imageOverlay, V4ParserBundle v4ParserBundle) throws ContentException {
        Background background;
        AssetDescriptor descriptor = addAsset(v4ParserBundle, imageOverlay.contentAsset);
        if ("application/pdf".equals(descriptor.assetClass.mediaType)) {
            UUID id = imageOverlay.uuid;
            String str = imageOverlay.contentAsset.role;
            PDFBackground pdfBackground = new PDFBackground(id);
            background = pdfBackground;
            // Only the role "LAYOUT_BASE" sets layoutBase; a null or other role leaves the
            // default.
            if (str != null && str.equals("LAYOUT_BASE")) {
                pdfBackground.layoutBase = true;
            }
            // pageNumber is fragment minus one, so fragment 3 gives 2. A null fragment leaves
            // pageNumber unset.
            if (descriptor.fragment != null) {
                pdfBackground.pageNumber = descriptor.fragment - 1;
            }
            // A missing alpha defaults to fully opaque 1.0f.
            pdfBackground.pdfAlpha = descriptor.pdfAlpha != null ? descriptor.pdfAlpha : 1.0f;
        } else {
            background = new ImageBackground(imageOverlay.uuid);
        }
        // Without its own bounds, the background fills the parent frame's bounds.
        if (imageOverlay.bounds == null) {
            background.setBounds(interactiveFrame.bounds);
        } else {
            background.setBounds(imageOverlay.bounds.toRect());
        }
        background.setResourceName(descriptor.path);
        background.sort = imageOverlay.z;
        addInteractiveBindings(background, imageOverlay, v4ParserBundle);
        interactiveFrame.addChild(background);
        return background;
    }

    private static Background createPDFBackground(UUID overlayUuid, AssetDescriptor contentAsset, String role) {
        PDFBackground pdfBackground = new PDFBackground(overlayUuid);
        if (role != null && role.equals("LAYOUT_BASE")) {
            pdfBackground.layoutBase = true;
        }
        if (contentAsset.fragment != null) {
            pdfBackground.pageNumber = contentAsset.fragment - 1;
        }
        pdfBackground.pdfAlpha = contentAsset.pdfAlpha != null ? contentAsset.pdfAlpha : 1.0f;
        return pdfBackground;
    }
}
