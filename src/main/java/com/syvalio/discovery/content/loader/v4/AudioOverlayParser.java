/*
 * Turns an audio overlay into an AudioFrame attached to its parent frame. The content asset's
 * chosen descriptor path becomes the audio source, the play and pause images become control
 * frames, and the inherited addAsset and addInteractiveBindings supply descriptors and bindings.
 * One play/pause action ties the frame to the audio, while separate play and pause actions go on
 * the control frames and on the frame's invisible list.
 */
package com.syvalio.discovery.content.loader.v4;

import com.syvalio.discovery.content.exception.ContentException;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.Audio;
import com.syvalio.discovery.content.model.AudioFrame;
import com.syvalio.discovery.content.model.ImageSequenceFrame;
import com.syvalio.discovery.content.model.InteractiveFrame;
import com.syvalio.discovery.content.model.InteractiveObject;
import com.syvalio.discovery.content.model.PauseAction;
import com.syvalio.discovery.content.model.PlayAction;
import com.syvalio.discovery.content.model.PlayPauseAudioAction;

import java.util.List;

public class AudioOverlayParser extends OverlayParser {
    @Override
    public final InteractiveObject parse(InteractiveFrame parent, Overlay overlay, V4ParserBundle bundle)
            throws ContentException {
        return parse(parent, (AudioOverlay) overlay, bundle);
    }

    private static AudioFrame parse(InteractiveFrame parentFrame, AudioOverlay audioOverlay, V4ParserBundle bundle)
            throws ContentException {
        AudioFrame audioFrame = new AudioFrame(audioOverlay.uuid, PageType.AUDIO_DISPLAYABLE_ITEM);
        // Unlike the control images, the content asset is used without a null or descriptor check.
        AssetDescriptor audioAssetDescriptor = addAsset(bundle, audioOverlay.contentAsset);
        audioFrame.setBounds(audioOverlay.bounds.toRect());
        audioFrame.sort = audioOverlay.z;
        audioFrame.setParentFrame(parentFrame);

        Audio audio = new Audio();
        audio.source = audioAssetDescriptor.path;
        audio.looping = audioOverlay.startOnDisplay;
        audio.volume = audioOverlay.startDelay;

        audioFrame.setClipRect(audioOverlay.bounds.toRect());
        audioFrame.audio = audio;
        audio.setParentFrame(audioFrame);
        parentFrame.addChild(audioFrame);

        // The same PlayPauseAudioAction is added both as a reaction of the audio and as an action
        // of the frame.
        PlayPauseAudioAction audioAction =
                new PlayPauseAudioAction(audioOverlay.uuid, PageType.AUDIO_DISPLAYABLE_ITEM);
        PlayAction playAction = new PlayAction(audioOverlay.uuid, PageType.AUDIO_DISPLAYABLE_ITEM, 0, false, 0, false);
        PauseAction pauseAction = new PauseAction(audioOverlay.uuid, PageType.AUDIO_DISPLAYABLE_ITEM);

        audio.addReaction(audioAction);
        audioFrame.addAction(audioAction);

        // Images without descriptors are skipped, so either control frame may end up with no
        // images.
        addControlImages(audioOverlay.playImages, audioFrame.playFrames, bundle);
        addControlImages(audioOverlay.pauseImages, audioFrame.pauseFrames, bundle);

        // Play and pause actions are attached only when the matching control has at least one
        // image, so a missing control carries no action.
        if (audioFrame.playFrames.frameImages.size() > 0) {
            // set play action on the play control
            audioFrame.playFrames.addAction(playAction);
        }

        if (audioFrame.pauseFrames.frameImages.size() > 0) {
            audioFrame.pauseFrames.addAction(pauseAction);
        }

        // Bindings are added here without a null check on the overlay's bindings, unlike the
        // button parser.
        addInteractiveBindings(audioFrame, audioOverlay, bundle);

        // Unless playback continues in the background, pause when the frame becomes invisible.
        if (!audioOverlay.continuePlayingInBackground) {
            // The same pauseAction instance serves the pause control and this invisible action.
            audioFrame.addInvisibleAction(pauseAction);
        }

        return audioFrame;
    }

    private static void addControlImages(List<Asset> controlImages, ImageSequenceFrame
            containerFrame, V4ParserBundle bundle) throws ContentException {

        // A null list means the overlay has no such control, and nothing is added.
        if (controlImages == null) {
            return;
        }

        for (Asset frame : controlImages) {
            if (frame.assetDescriptors != null) {
                AssetDescriptor frameAsset = addAsset(bundle, frame);
                containerFrame.addFrame(0, frameAsset.path);
            }
        }
    }
}
