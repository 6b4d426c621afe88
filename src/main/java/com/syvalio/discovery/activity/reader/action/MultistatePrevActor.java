/*
 * Steps the multistate view bound to one object id back by one state when a matching
 * MultistatePrevEvent arrives on the Otto bus.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class MultistatePrevActor extends NonPostableActor<MultistateObjectView> {
    private final UUID objectId;
    private boolean stopAtStart;

    public MultistatePrevActor(UUID objectId) {
        this.objectId = objectId;
    }

    public MultistatePrevActor(UUID objectId, boolean stopAtStart) {
        this.objectId = objectId;
        this.stopAtStart = stopAtStart;
    }

    @Subscribe
    public void goToState(MultistatePrevEvent e) {
        // Each subscribed actor is handed every posted event, so the id check keeps this one to
        // its own object.
        if (objectId.equals(e.uuid)) {
            MultistateObjectView multi = getView();

            //If we don't have a view yet, we do nothing.
            if (multi != null) {
                // Null and false both step back without limit; only true stops at the first child,
                // so with child 0 displayed the call is skipped.
                if(e.stopAtStart == null) {
                    multi.showPrevious();
                } else if(e.stopAtStart) {
                    if (multi.getDisplayedChild() > 0) {
                        multi.showPrevious();
                    }
                } else {
                    // if stopAtStart is explicitly false, we continue as before
                    multi.showPrevious();
                }
            }
        }
    }
}
