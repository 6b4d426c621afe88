/*
 * Gson fills this from layout JSON after the no-argument constructor, so userInteractionEnabled
 * stays true unless the JSON sets it.
 */
package com.syvalio.discovery.content.loader.v4;

public class WebOverlay extends Overlay {

    public boolean startOnDisplay;

    public double startDelay;

    public boolean scaleContentToFit;

    public boolean userInteractionEnabled;

    public boolean useTransparentBackground;

    public boolean fillParent;

    public WebOverlay() {
        this.type = "WebOverlay";
        userInteractionEnabled = true;
    }
}
