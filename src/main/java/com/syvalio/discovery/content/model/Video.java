/*
 * Holds the playback settings and source of a video inside a frame. It draws nothing when visited,
 * because the containing frame does the assembly. It adds its source to the resource set only when
 * that source is not a web link.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.utils.StringUtil;

import java.util.Set;
import java.util.UUID;

public class Video extends InteractiveObject {
    public boolean auto;
    public double autoDelay;
    public boolean fullScreen;
    public boolean loop;
    public boolean muted;
    public String source;

    public boolean playing = false;
    public boolean repeat = false;

    public Video() {
        super(new UUID(0, 0), PageType.NONE);

        this.auto = false;
        this.autoDelay = 0;
        this.fullScreen = false;
        this.loop = false;
        this.muted = false;
        this.source = null;
    }

    @Override
    public final void visitAssembler(final PageAssembler.PageAssemblerBundle pageAssemblerBundle) {
        // Video is assembled by the frame that contains it
    }

    @Override
    public final Set<String> getResourceSet() {
        Set<String> resources = super.getResourceSet();

        // Only non-web-link sources enter the set, so a remote URL is never listed as a resource
        // to gather.
        if (StringUtil.isNotWebLink(this.source)) {
            resources.add(this.source);
        }

        return resources;
    }

    @Override
    public String toString() {
        // Example: source "a.mp4", auto true, autoDelay 500, fullScreen false gives "Video [ a.mp4
        // AUTO/500.0ms  ]".
        return String.format("Video [ %s %s%s ]", this.source, this.auto ? "AUTO/" + this.autoDelay + "ms " : "", this.fullScreen ? "Full Screen" : "");
    }
}
