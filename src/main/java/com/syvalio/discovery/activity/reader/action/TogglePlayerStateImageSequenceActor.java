/*
 * Starts a stopped image sequence, or stops a running one, when its id appears in a
 * TogglePlayerStateEvent. The event's loop count is applied before the switch, and the event's
 * state value is not read.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.ImageSequenceView;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class TogglePlayerStateImageSequenceActor extends NonPostableActor<ImageSequenceView> {

    private final UUID actorId;

    public TogglePlayerStateImageSequenceActor(UUID id) {
        actorId = id;
    }

    @Subscribe
    public void togglePlayerState(TogglePlayerStateEvent event) {
        UUID[] ids = event.getIds();
        ImageSequenceView view = getView();
        if ((ids != null) && (view != null)) {
            for (UUID id : ids) {
                if (actorId.equals(id)) {
                    // The loop count is set on every toggle, so it also applies when the call
                    // stops the sequence.
                    view.setLoopCount(event.loopCount);
                    if (view.isStarted()) {
                        view.stop();
                    } else {
                        view.start();
                    }
                    // Leaving the loop means an id listed twice toggles the view only once.
                    break;
                }
            }
        }
    }
}
