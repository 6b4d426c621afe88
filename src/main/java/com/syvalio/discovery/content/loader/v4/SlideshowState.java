/*
 * One named slideshow state and the ids of its member children.
 */
package com.syvalio.discovery.content.loader.v4;

import java.util.UUID;

public class SlideshowState
{
    public String name;
    public UUID[] members;
}
