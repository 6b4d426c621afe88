/*
 * Audio overlay carrying play and pause control images; the constructor sets its type tag.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.List;

public class AudioOverlay extends PlayableOverlay {
    public List<Asset> playImages;
    public List<Asset> pauseImages;

    public AudioOverlay() {
        this.type = "AudioOverlay";
    }
}
