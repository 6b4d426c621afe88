/*
 * Frame that plays numbered images as a sequence: addFrame stores images by index, and
 * visitAssembler turns them into an ImageSequenceView on the page. Frames are kept in a TreeMap,
 * so resource listing and view setup both see them in ascending index order. Assembly adds the
 * view, loads one resource per frame through the content handle and copies the playback settings.
 * It then registers the first frame's image with the view populator and finally attaches touch
 * actions and reactions.
 */
package com.syvalio.discovery.content.model;

import android.util.Pair;

import com.syvalio.discovery.activity.reader.PageAssembler;
import com.syvalio.discovery.activity.reader.StandardPageAssembler;
import com.syvalio.discovery.activity.reader.view.ImageSequenceView;
import com.syvalio.discovery.content.loader.v1.PageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

public class ImageSequenceFrame extends InteractiveFrame {

    public float frameRate;
    public boolean autoStart;
    public boolean tapToPlay;
    public boolean swipeEnabled;
    public boolean stopOnLastFrame;
    public boolean wrapToFirstFrame;
    public int loopCount;
    public int startIndex;
    /**
     * Sorted by frame index; calling addFrame with an existing index replaces that frame's image.
     */
    public final SortedMap<Integer, String> frameImages;

    public ImageSequenceFrame(UUID id, PageType type) {
        super(id, type);
        this.frameRate = 15;
        this.autoStart = false;
        this.tapToPlay = false;
        this.swipeEnabled = false;
        this.stopOnLastFrame = true;
        this.wrapToFirstFrame = true;
        this.loopCount = 1;
        this.startIndex = 0;
        this.frameImages = new TreeMap<>();
    }

    public final void addFrame(int index, String imageSrc) {
        frameImages.put(index, imageSrc);
    }

    @Override
    public final Set<String> getResourceSet() {
        final Set<String> resourceNames = super.getResourceSet();
        // A Set keeps one entry per image name even if several frames reuse it.
        resourceNames.addAll(frameImages.values());

        return resourceNames;
    }

    @Override
    public String toString() {
        final Set<String> resourceNames = getResourceSet();
        return String.format(Locale.US, "ImageSequence (%d)", resourceNames.size());
    }

    @Override
    public final void visitAssembler(PageAssembler.PageAssemblerBundle bundle) {
        final StandardPageAssembler imageResolver = bundle.pageAssembler;
        final ImageSequenceView mediaView = new ImageSequenceView(imageResolver.reader);
        // The view is sized to the frame bounds at the bundle's zoom before it is added.
        StandardPageAssembler.applyBounds(mediaView, this.bounds, bundle.zoom);
        bundle.container.addView(mediaView);

        final SortedMap<Integer, String> imageSrcs = frameImages;
        // One entry per frame in ascending index order; for frames added as 3 then 1, the first
        // URI belongs to frame 1.
        final List uris = new ArrayList<>(imageSrcs.size());
        for (final String imageSrc : imageSrcs.values()) {
            uris.add(bundle.contentHandle.get(imageSrc));
        }
        mediaView.setImageResources(uris);

        // set the image parameters
        mediaView.setTapToPlay(this.tapToPlay);
        mediaView.setSwipeEnabled(this.swipeEnabled);
        mediaView.setStopOnLastFrame(this.stopOnLastFrame);
        mediaView.setWrapToFirstFrame(this.wrapToFirstFrame);
        // The float frameRate is truncated to int, so 12.9 becomes 12.
        mediaView.setFlipInterval((int) this.frameRate);
        mediaView.setLoopCount(loopCount);

        // register the first frame with the view populator
        if (frameImages.size() > 0) {
            bundle.viewPopulator.imageKeys.put(mediaView, new Pair<>(frameImages.get(frameImages.firstKey()), null));
        }

        // attach the actions and reactions that are associated with this image sequence frame
        imageResolver.addTouchActions(mediaView, getActions(), bundle.contentHandle.pageIndex, false);
        imageResolver.attachReactions(mediaView, getReactions(), bundle.contentHandle.pageIndex, this);
    }
}
