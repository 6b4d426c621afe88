/*
 * Abstract overlay holding playback start and background-play settings.
 */
package com.syvalio.discovery.content.loader.v4;

public abstract class PlayableOverlay extends Overlay {
    public double startDelay;
    public boolean startOnDisplay;
    public boolean continuePlayingInBackground;
}
