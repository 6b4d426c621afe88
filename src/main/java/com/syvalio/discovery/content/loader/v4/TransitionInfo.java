/*
 * Slideshow transition settings: a duration in milliseconds and a type name.
 */
package com.syvalio.discovery.content.loader.v4;

public class TransitionInfo
{
    public int durationMillis;
    public String type;
}
