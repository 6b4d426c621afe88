/*
 * Handles a CopyContentStateEvent addressed to this actor's owner. It reads the child index the
 * multistate view currently shows, builds a MultistateGoToAction for the event's action id and
 * that index, and posts it to its page after the event assembler turns it into an event. It never
 * brings its view to the front.
 */
package com.syvalio.discovery.activity.reader.action;

import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.syvalio.discovery.content.model.MultistateGoToAction;
import com.squareup.otto.Subscribe;

import java.util.UUID;

public class CopyContentStateActor extends VisibilityStateActor<MultistateObjectView> {
    private final UUID sourceId;
    private final UUID ownerId;

    public CopyContentStateActor(final UUID ownerId, final UUID sourceId) {
        this.sourceId = sourceId;
        this.ownerId = ownerId;
    }

    @Subscribe
    public void copyContentState(CopyContentStateEvent event) {
        MultistateObjectView targetView = getView();
        // Acts only when this actor was built without a source id, the owner id matches the event,
        // and a view is present.
        if (sourceId == null && ownerId.equals(event.ownerId) && targetView != null) {
            pageController.postToPage(pageIndex, new MultistateGoToAction(event.actionId, targetView.getDisplayedChild()).visitEventAssembler(eventAssembler));
        }
    }

    @Override
    protected final boolean shouldBringToFront() {
        return false;
    }
}
