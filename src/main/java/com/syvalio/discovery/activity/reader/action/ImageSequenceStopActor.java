/*
 * Stops its target image sequence on a matching stop event. When a horizontal or vertical page is
 * left and it is this actor's page, the sequence is rewound to its first frame unless the view is
 * set to stop on its last frame.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.ImageSequenceView;
import com.syvalio.discovery.content.model.PageIndex;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class ImageSequenceStopActor extends PostableActor<ImageSequenceView> {
    private final UUID targetId;

    public ImageSequenceStopActor(UUID targetId) {
        this.targetId = targetId;
    }

    @Subscribe
    public void stop(ImageSequenceStopEvent event) {
        if (targetId.equals(event.uuid)) {
            ImageSequenceView imgSeqView = getView();
            if (null != imgSeqView) {
                imgSeqView.stop();
            }
        }
    }

    @Subscribe
    public void onLeavePageEvent(LeavePageEvent event) {
        resetOnLeave(event.pageIndex);
    }

    @Subscribe
    public void onLeaveVerticalPageEvent(LeaveVerticalPageEvent event) {
        resetOnLeave(event.pageIndex);
    }

    /**
     * Both leave events share this path, and only this actor's own page counts.
     * setDisplayedChild(0) rewinds the sequence so a return to the page starts from the first
     * frame, while a sequence meant to rest on its last frame keeps that frame.
     */
    private void resetOnLeave(final PageIndex pageIndex) {
        if (this.pageIndex.equals(pageIndex)) {
            ImageSequenceView imgSeqView = getView();
            if (imgSeqView != null && !imgSeqView.stopOnLastFrame) {
                imgSeqView.setDisplayedChild(0);
            }
        }
    }
}
