package com.syvalio.discovery.content.loader.v4;

public class VideoOverlay extends PlayableOverlay {

    // If true, play the video embedded in the page instead of full screen.
    public boolean playEmbedded = true;

    // If true, don't show the standard media playback controls.
    public boolean hideControls;

    // If true, hide the video when it completes.
    public boolean hideOnCompletion;

    /**
     * Sets the same type label that Gson uses for this subclass.
     */
    public VideoOverlay() { this.type = "VideoOverlay"; }
}
