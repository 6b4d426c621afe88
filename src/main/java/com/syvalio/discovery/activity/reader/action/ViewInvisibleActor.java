package com.syvalio.discovery.activity.reader.action;

import android.view.View;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.Action;
import com.squareup.otto.Subscribe;

import java.util.UUID;

/**
 * Actor that knows how to respond to when a view becomes invisible.
 *
 * We listen to a {@link ViewInvisibleEvent} to indicate when our view becomes
 * invisible.
 */
public class ViewInvisibleActor extends PostableActor<View> {
    private final UUID actorId;
    private final StandardEventAssembler eventAssembler;
    private final PageType pageType;

    public ViewInvisibleActor(UUID id, PageType pageType) {
        this.actorId = id;
        this.eventAssembler = new StandardEventAssembler();
        this.pageType = pageType;
    }

    /**
     * Listens for an {@link ViewInvisibleEvent} and, while our view is still
     * visible, uses a {@link StandardEventAssembler} to create an event for
     * each invisible {@link Action} and posts it.
     *
     * @param event the {@link ViewInvisibleEvent} to listen for
     */
    @Subscribe
    public void parentViewBecameInvisible(ViewInvisibleEvent event) {
        // Fires only when both the actor id and the page type match.
        if (actorId.equals(event.uuid) && pageType.equals(event.pageType)) {
            View view = getView();
            // Nothing is posted if no frame is bound. The view's own visibility is left unchanged;
            // actions are posted only while it still shows.
            if ((interactiveFrame != null) && (view != null) && (view.getVisibility() == View.VISIBLE)) {
                for (Action action : interactiveFrame.getInvisibleActions())
                    pageController.postToPage(pageIndex, action.visitEventAssembler(eventAssembler));
            }
        }
    }
}
