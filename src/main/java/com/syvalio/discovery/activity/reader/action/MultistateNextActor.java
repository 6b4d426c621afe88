/*
 * Advances the multistate view bound to one object id by one state when a matching
 * MultistateNextEvent arrives on the Otto bus.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class MultistateNextActor extends VisibilityStateActor<MultistateObjectView> {
    private final UUID objectId;

    public MultistateNextActor(UUID objectId) {
        this.objectId = objectId;
    }

    @Subscribe
    public void goToState(MultistateNextEvent e) {
        if (objectId.equals(e.uuid)) {
            MultistateObjectView multi = getView();

            // With no bound view, the event falls back to the base class toggle() instead of being
            // dropped.
            if (multi != null) {
                // Null and false both advance without limit; only true holds at the last child, so
                // with 4 children nothing happens while child 3 shows.
                if(e.stopAtEnd == null) {
                    multi.showNext();
                } else if (e.stopAtEnd) {
                    if (multi.getDisplayedChild() < multi.getChildCount() - 1) {
                        multi.showNext();
                    }
                } else {
                    // if stopAtEnd is explicitly false, we continue as before
                    multi.showNext();
                }
            }
            else
                toggle();
        }
    }

    /**
     * Reports true, and final keeps subclasses from changing it.
     */
    @Override
    protected final boolean shouldBringToFront() {
        return true;
    }
}
