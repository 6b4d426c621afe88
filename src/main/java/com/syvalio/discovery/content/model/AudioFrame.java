/*
 * Interactive frame that pairs an Audio object with two image sequences, one for play and one for
 * pause. Bounds set on the frame are copied to both sequences. Its resource set merges theirs with
 * the audio's, and page assembly is handed to the assembler's audio-frame method.
 */
package com.syvalio.discovery.content.model;

import android.graphics.Rect;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class AudioFrame extends InteractiveFrame {

    public Audio audio;
    public final ImageSequenceFrame playFrames;
    public final ImageSequenceFrame pauseFrames;

    /**
     * Both inner sequences reuse this frame's id and differ only in page type.
     */
    public AudioFrame(UUID id, PageType type) {
        super(id, type);

        // create inner image sequence frames
        this.playFrames = new ImageSequenceFrame(id, PageType.AUDIO_PLAY_IMAGE_SEQUENCE);
        this.pauseFrames = new ImageSequenceFrame(id, PageType.AUDIO_PAUSE_IMAGE_SEQUENCE);
        // Only the play sequence is shown at first.
        this.pauseFrames.shownInitially = false;
    }

    @Override
    public final Set<String> getResourceSet() {
        final Set<String> resourceNames = super.getResourceSet();

        // audio must be assigned before this runs, since it is dereferenced here.
        resourceNames.addAll(this.audio.getResourceSet());
        resourceNames.addAll(this.playFrames.getResourceSet());
        resourceNames.addAll(this.pauseFrames.getResourceSet());

        return resourceNames;
    }

    @Override
    public final void setBounds(Rect bounds) {
        // Keeps both sequences in the same screen rectangle as the frame.
        super.setBounds(bounds);
        this.playFrames.setBounds(bounds);
        this.pauseFrames.setBounds(bounds);
    }

    @Override
    public final void visitAssembler(PageAssembler.PageAssemblerBundle bundle) {
        bundle.pageAssembler.assembleAudioFrame(bundle, this);
    }

    @Override
    public String toString() {
        // Builds the full resource set only to report its size.
        final Set<String> resourceNames = getResourceSet();
        return String.format(Locale.US, "AudioFrame (%d) Screen: [ %s ]  Content: [ %s ]",
                resourceNames.size(),
                bounds.toString(),
                clipRect.toString());
    }
}
