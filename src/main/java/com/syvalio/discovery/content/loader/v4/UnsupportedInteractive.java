/*
 * Placeholder interactivity whose type tag is "unsupported"; it carries no other data.
 */
package com.syvalio.discovery.content.loader.v4;

public class UnsupportedInteractive extends Interactivity
{
    public UnsupportedInteractive() {
        type = "unsupported";
    }
}
