/*
 * Overlay with the type tag "unsupported" and no fields of its own.
 */
package com.syvalio.discovery.content.loader.v4;

public class UnsupportedOverlay extends Overlay
{
    public UnsupportedOverlay() {
        type = "unsupported";
    }
}
