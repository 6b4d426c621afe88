/*
 * Starts or toggles the slideshow of the multistate view bound to one object id. A
 * TogglePlayerStateEvent can name several ids and flips the view between running and stopped after
 * applying its interval and loop count, while a PlayEvent always starts it with the settings it
 * carries, skipping the ones marked as unset.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class MultistateStartActor extends NonPostableActor<MultistateObjectView> {
    private final UUID objectId;

    public MultistateStartActor(UUID objectId) {
        this.objectId = objectId;
    }

    @Subscribe
    public void toggle(TogglePlayerStateEvent e) {
        // The loop continues after a match, so an id listed twice toggles the view twice and
        // leaves it as it was.
        for (UUID objId : e.getIds()) {
            if (objId.equals(objectId)) {
                MultistateObjectView v = getView();

                if (v != null) {
                    // A negative state leaves the flip interval unchanged; zero or more is applied
                    // as the interval.
                    if (e.state >= 0) {
                        v.setFlipInterval(e.state);
                    }

                    v.setLoopCount(e.loopCount);

                    // A loop count of zero also clears stop-on-last-frame.
                    if (e.loopCount == 0) {
                        v.setStopOnLastFrame(false);
                    }

                    if (v.active) {
                        v.stop();
                    } else {
                        v.start();
                    }
                }
            }
        }
    }

    @Subscribe
    public void start(PlayEvent e) {
        UUID uuid = e.uuid;
        PageType pageType = e.pageType;
        int loopCount = e.loopCount;
        boolean stopOnLastFrame = e.stopOnLastFrame;
        int flipInterval = e.flipInterval;
        boolean reverseDirection = e.reverseDirection;

        // A null page type also matches, so an untyped PlayEvent reaches this view as well as one
        // marked MULTISTATE_SLIDESHOW.
        if (objectId.equals(uuid) && (pageType == null || PageType.MULTISTATE_SLIDESHOW.equals(pageType))) {
            MultistateObjectView v = getView();

            if (v != null) {
                // Zero or negative intervals keep the view's current interval.
                if (flipInterval > 0) {
                    v.setFlipInterval(flipInterval);
                }

                // Integer.MIN_VALUE is treated as no loop count and leaves the current one.
                if (loopCount != Integer.MIN_VALUE) {
                    v.setLoopCount(loopCount);
                }

                v.setStopOnLastFrame(stopOnLastFrame);
                v.setReverseDirection(reverseDirection);

                v.start();
            }
        }
    }
}
