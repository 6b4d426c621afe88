/*
 * Starts the image-sequence view for its target UUID on either an ImageSequenceStartEvent or a
 * PlayEvent. A PlayEvent must also have no page type or the image-sequence type. A play event that
 * asks to stop on the last frame sets that flag before the sequence starts.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.ImageSequenceView;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class ImageSequenceStartActor extends NonPostableActor<ImageSequenceView>  {
    private final UUID targetId;

    public ImageSequenceStartActor(UUID targetId) {
        this.targetId = targetId;
    }

    @Subscribe
    public void start(ImageSequenceStartEvent event) {
        if (targetId.equals(event.uuid)) {
            ImageSequenceView imgSeqView = getView();
            if (null != imgSeqView) {
                imgSeqView.start();
            }
        }
    }

    @Subscribe
    public void start(PlayEvent event) {
        if (targetId.equals(event.uuid) && (event.pageType == null
                || PageType.IMAGE_SEQUENCE.equals(event.pageType))) {
            ImageSequenceView imgSeqView = getView();
            if (null != imgSeqView) {
            	// Only a true value is passed on. A false one leaves whatever setting the view
            	// already has.
            	if (event.stopOnLastFrame) {
	                imgSeqView.setStopOnLastFrame(event.stopOnLastFrame);
            	}
                imgSeqView.start();
            }
        }
    }
}
