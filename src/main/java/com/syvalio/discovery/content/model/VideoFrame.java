/*
 * An interactive frame that owns a Video plus optional background and poster images. It hands its
 * own assembly to the page assembler's video-frame routine. Its resource set is the union of its
 * own resources and those of each part it holds.
 */
package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class VideoFrame extends InteractiveFrame {
    public ImageBackground background;
    public ImageBackground poster;
    public Video video;

    public VideoFrame(final UUID id, final PageType type) {
        super(id, type);
    }

    @Override
    public final Set<String> getResourceSet() {
        final Set<String> resources = super.getResourceSet();
        // video must be set before this runs; unlike background and poster, it is not
        // null-checked.
        resources.addAll(this.video.getResourceSet());

        if (this.background != null) {
            resources.addAll(this.background.getResourceSet());
        }

        if (this.poster != null) {
            resources.addAll(this.poster.getResourceSet());
        }

        return resources;
    }

    @Override
    public final void visitAssembler(final PageAssembler.PageAssemblerBundle pageAssemblerBundle) {
        pageAssemblerBundle.pageAssembler.assembleVideoFrame(pageAssemblerBundle, this);
    }

    @Override
    public String toString() {
        final Set<String> resources = getResourceSet();
        // The count printed is the size of the merged set, so a path shared by several parts
        // counts once.
        return String.format(Locale.US, "VideoFrame (%d) Id [ %s ] Screen [ %s ]  Content [ %s ]  %s", resources.size(), getId(), this.bounds.toString(), this.clipRect.toString(), this.video.toString());
    }
}
