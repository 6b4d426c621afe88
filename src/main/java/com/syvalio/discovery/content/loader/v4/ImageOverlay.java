/*
 * Overlay of type "ImageOverlay" that adds no fields of its own.
 */
package com.syvalio.discovery.content.loader.v4;

public class ImageOverlay extends Overlay {
    public ImageOverlay() { this.type = "ImageOverlay"; }
}
