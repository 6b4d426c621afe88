/*
 * Flips its view between visible and gone when a MultistateNextEvent carries its id. Showing
 * brings the view to the front and posts its visible actions; hiding posts its invisible actions.
 */
package com.syvalio.discovery.activity.reader.action;

import com.squareup.otto.Subscribe;

import java.util.UUID;

public class ToggleVisibilityActor extends VisibilityStateActor {

    private final UUID actorId;

    public ToggleVisibilityActor(final UUID _actorId) {
        actorId = _actorId;
    }

    @Subscribe
    public void ToggleVisibility(MultistateNextEvent event) {
        if (actorId.equals(event.uuid)) {
            toggle();
        }
    }

    @Override
    protected final boolean shouldBringToFront() {
        return true;
    }
}
