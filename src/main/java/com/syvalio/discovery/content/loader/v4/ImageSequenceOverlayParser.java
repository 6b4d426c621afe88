/*
 * Converts an image-sequence overlay into an ImageSequenceFrame. Playback settings are copied
 * across, the frame is clipped to its own size, and start, toggle and stop reactions are attached.
 * Each child overlay becomes one frame image, keyed by its z value and pointing to the asset path
 * returned by addAsset. The frame is added to its parent before its interactive bindings are
 * attached.
 */
package com.syvalio.discovery.content.loader.v4;

import android.graphics.Rect;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.DelayedAction;
import com.syvalio.discovery.content.model.ImageSequenceFrame;
import com.syvalio.discovery.content.model.ImageSequenceStartAction;
import com.syvalio.discovery.content.model.ImageSequenceStopAction;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.TogglePlayerStateImageSequenceAction;

public class ImageSequenceOverlayParser extends AbstractContainerOverlayParser {
    @Override
    public final InteractiveObject parse(InteractiveFrame interactiveFrame, Overlay overlay, V4ParserBundle parserBundle) throws ContentException {
        // The cast expects an ImageSequenceOverlay; other overlays throw ClassCastException.
        ImageSequenceOverlay imageSequenceOverlay = (ImageSequenceOverlay) overlay;
        ImageSequenceFrame imageSequenceFrame = new ImageSequenceFrame(imageSequenceOverlay.uuid, PageType.IMAGE_SEQUENCE);
        imageSequenceFrame.sort = imageSequenceOverlay.z;
        imageSequenceFrame.tapToPlay = imageSequenceOverlay.tapEnabled;
        imageSequenceFrame.stopOnLastFrame = imageSequenceOverlay.stopAtLast;
        imageSequenceFrame.loopCount = imageSequenceOverlay.loopCount;
        // start delay is given in seconds, stored in milliseconds
        imageSequenceFrame.startIndex = (int) (imageSequenceOverlay.startDelay * 1000.0f);
        // Zero loops without stopping at the last frame forces wrapping, whatever wrapDrag says.
        // For example, loopCount 0 with stopAtLast false gives true, while loopCount 2 or
        // stopAtLast true falls back to wrapDrag.
        if (imageSequenceOverlay.loopCount == 0 && !imageSequenceOverlay.stopAtLast) {
            imageSequenceFrame.wrapToFirstFrame = true;
        } else {
            imageSequenceFrame.wrapToFirstFrame = imageSequenceOverlay.wrapDrag;
        }
        // The frame duration in milliseconds is stored in frameRate unchanged, with no conversion.
        imageSequenceFrame.frameRate = imageSequenceOverlay.frameDurationMillis;
        imageSequenceFrame.swipeEnabled = imageSequenceOverlay.trackDrag;
        imageSequenceFrame.setBounds(imageSequenceOverlay.bounds.toRect());
        // The clip rectangle is the bounds moved to the origin. For example, bounds
        // (100,50)-(400,250) give a clip of (0,0)-(300,200) in the frame's own coordinates. Bounds
        // must be non-null for toRect above.
        imageSequenceFrame.setClipRect(new Rect(0, 0, imageSequenceFrame.bounds.width(), imageSequenceFrame.bounds.height()));
        // The start action is kept in a variable so the same instance serves both as a reaction
        // and as the delayed visible action below.
        ImageSequenceStartAction imageSequenceStartAction = new ImageSequenceStartAction(imageSequenceFrame.getId());
        imageSequenceFrame.addReaction(imageSequenceStartAction);
        imageSequenceFrame.addReaction(new TogglePlayerStateImageSequenceAction(imageSequenceFrame.getId()));
        // autoStart is not set from the overlay in this method, so the branch follows the value
        // the frame already holds. The delay passed is startIndex, which holds the start delay in
        // milliseconds.
        if (imageSequenceFrame.autoStart) {
            imageSequenceFrame.addVisibleAction(new DelayedAction(imageSequenceStartAction, imageSequenceFrame.startIndex));
        }
        // Reactions are added in the order start, toggle, stop.
        imageSequenceFrame.addReaction(new ImageSequenceStopAction(imageSequenceFrame.getId()));
        if (imageSequenceOverlay.children != null) {
            // Each child adds one frame: its z value as the key and the path of its registered
            // asset. Null children give a sequence with no frames.
            for (Overlay child : imageSequenceOverlay.children) {
                imageSequenceFrame.addFrame(child.z, addAsset(parserBundle, child.contentAsset).path);
            }
        }
        // The frame joins its parent before addInteractiveBindings runs on it.
        interactiveFrame.addChild(imageSequenceFrame);
        addInteractiveBindings(imageSequenceFrame, imageSequenceOverlay, parserBundle);
        return imageSequenceFrame;
    }

    /**
     * Repeats the public parse step for step, for an overlay that is already an
     * ImageSequenceOverlay.
     */
    private static ImageSequenceFrame parse(InteractiveFrame interactiveFrame, ImageSequenceOverlay imageSequenceOverlay, V4ParserBundle v4ParserBundle) throws ContentException {
        ImageSequenceFrame imageSequenceFrame = new ImageSequenceFrame(imageSequenceOverlay.uuid, PageType.IMAGE_SEQUENCE);
        imageSequenceFrame.sort = imageSequenceOverlay.z;
        imageSequenceFrame.tapToPlay = imageSequenceOverlay.tapEnabled;
        imageSequenceFrame.stopOnLastFrame = imageSequenceOverlay.stopAtLast;
        imageSequenceFrame.loopCount = imageSequenceOverlay.loopCount;
        // start delay is given in seconds, stored in milliseconds
        imageSequenceFrame.startIndex = (int) (imageSequenceOverlay.startDelay * 1000.0f);
        if (imageSequenceOverlay.loopCount == 0 && !imageSequenceOverlay.stopAtLast) {
            imageSequenceFrame.wrapToFirstFrame = true;
        } else {
            imageSequenceFrame.wrapToFirstFrame = imageSequenceOverlay.wrapDrag;
        }
        imageSequenceFrame.frameRate = imageSequenceOverlay.frameDurationMillis;
        imageSequenceFrame.swipeEnabled = imageSequenceOverlay.trackDrag;
        imageSequenceFrame.setBounds(imageSequenceOverlay.bounds.toRect());
        imageSequenceFrame.setClipRect(new Rect(0, 0, imageSequenceFrame.bounds.width(), imageSequenceFrame.bounds.height()));
        ImageSequenceStartAction imageSequenceStartAction = new ImageSequenceStartAction(imageSequenceFrame.getId());
        imageSequenceFrame.addReaction(imageSequenceStartAction);
        imageSequenceFrame.addReaction(new TogglePlayerStateImageSequenceAction(imageSequenceFrame.getId()));
        if (imageSequenceFrame.autoStart) {
            imageSequenceFrame.addVisibleAction(new DelayedAction(imageSequenceStartAction, imageSequenceFrame.startIndex));
        }
        imageSequenceFrame.addReaction(new ImageSequenceStopAction(imageSequenceFrame.getId()));
        if (imageSequenceOverlay.children != null) {
            for (Overlay overlay : imageSequenceOverlay.children) {
                imageSequenceFrame.addFrame(overlay.z, addAsset(v4ParserBundle, overlay.contentAsset).path);
            }
        }
        interactiveFrame.addChild(imageSequenceFrame);
        addInteractiveBindings(imageSequenceFrame, imageSequenceOverlay, v4ParserBundle);
        return imageSequenceFrame;
    }
}
