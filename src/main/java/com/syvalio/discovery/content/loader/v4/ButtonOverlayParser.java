/*
 * Builds an ImageBackground for a button overlay and adds it to the parent frame. The up-state
 * image becomes its resource name and the down-state image its imageUrl. extractAssets runs
 * addAsset on the same two images under the same checks without building anything.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.model.ImageBackground;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;

public class ButtonOverlayParser extends OverlayParser {
    @Override
    public final void extractAssets(Overlay overlay, V4ParserBundle bundle) throws ContentException {
        extractAssets((ButtonOverlay)overlay, bundle);
    }

    @Override
    public final InteractiveObject parse(InteractiveFrame parent, Overlay overlay, V4ParserBundle bundle)
            throws ContentException {
        return parse(parent, (ButtonOverlay) overlay, bundle);
    }

    private static ImageBackground parse(InteractiveFrame parentFrame, ButtonOverlay buttonOverlay, V4ParserBundle
            bundle) throws ContentException {

        ImageBackground imageBackground = new ImageBackground(buttonOverlay.uuid);

        // With up-state bounds, both destRect and the frame bounds come from them; otherwise the
        // overlay bounds set only the frame bounds and destRect is left unset here.
        if (buttonOverlay.upStateBounds != null) {
            imageBackground.destRect = buttonOverlay.upStateBounds.toRect();
            imageBackground.setBounds(buttonOverlay.upStateBounds.toRect());
        } else {
            // use overall bounds as fallback.
            imageBackground.setBounds(buttonOverlay.bounds.toRect());
        }

        // sourceRect is set only from the down-state bounds.
        if (buttonOverlay.downStateBounds != null) {
            imageBackground.sourceRect = buttonOverlay.downStateBounds.toRect();
        }

        imageBackground.setParentFrame(parentFrame);
        parentFrame.addChild(imageBackground);

        // Each image is used only if it exists and has descriptors; otherwise its field is left
        // unset.
        if (buttonOverlay.upStateImage != null && buttonOverlay.upStateImage.assetDescriptors != null) {
            final AssetDescriptor upStateDescriptor = addAsset(bundle, buttonOverlay.upStateImage);
            imageBackground.setResourceName(upStateDescriptor.path);
        }
        if (buttonOverlay.downStateImage != null && buttonOverlay.downStateImage.assetDescriptors != null) {
            final AssetDescriptor downStateDescriptor = addAsset(bundle, buttonOverlay.downStateImage);
            imageBackground.imageUrl = downStateDescriptor.path;
        }

        // Bindings are added only when the overlay has a bindings array.
        if (buttonOverlay.interactivityBindings != null) {
            addInteractiveBindings(imageBackground, buttonOverlay, bundle);
        }

        // Every button gets a ButtonStateAction reaction that targets its own uuid.
        imageBackground.addReaction(new ButtonStateAction(buttonOverlay.uuid));
        imageBackground.sort = buttonOverlay.z;

        return imageBackground;
    }


    /**
     * Uses the same null checks as parse, so both paths call addAsset for the same images.
     */
    private static void extractAssets(ButtonOverlay buttonOverlay, V4ParserBundle bundle) throws ContentException {
        if (buttonOverlay.upStateImage != null && buttonOverlay.upStateImage.assetDescriptors != null) {
            addAsset(bundle, buttonOverlay.upStateImage);
        }
        if (buttonOverlay.downStateImage != null && buttonOverlay.downStateImage.assetDescriptors != null) {
            addAsset(bundle, buttonOverlay.downStateImage);
        }
    }
}
