/*
 * Container overlay whose children are image-sequence frames. Adds playback settings: start delay,
 * tap and drag control, frame duration, loop count and stop-at-last.
 */
package com.syvalio.discovery.content.loader.v4;

public class ImageSequenceOverlay extends ContainerOverlay {
    public float startDelay;
    public boolean tapEnabled;
    public boolean trackDrag;
    public float frameDurationMillis;
    public boolean wrapDrag;
    public boolean stopAtLast;
    public int loopCount;
    public String localId;
    public ImageSequenceOverlay() { this.type = "ImageSequenceOverlay"; }
}
