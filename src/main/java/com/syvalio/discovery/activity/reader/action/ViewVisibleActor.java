package com.syvalio.discovery.activity.reader.action;

import android.view.View;

import com.syvalio.discovery.activity.reader.StandardEventAssembler;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.syvalio.discovery.content.model.Action;
import com.squareup.otto.Subscribe;

import java.util.UUID;

/**
 * Actor that knows how to respond to when a view becomes visible.
 *
 * We listen to a {@link ViewVisibleEvent} to indicate when our view becomes
 * visible.
 */
public class ViewVisibleActor extends PostableActor<View> {
    private final UUID actorId;
    private final StandardEventAssembler eventAssembler;
    private final PageType pageType;

    /**
     * The id and page type must both match an incoming event for it to act.
     */
    public ViewVisibleActor(UUID id, PageType pageType) {
        this.actorId = id;
        this.eventAssembler = new StandardEventAssembler();
        this.pageType = pageType;
    }

    /**
     * Listens for an {@link ViewVisibleEvent} and, while our view is visible,
     * uses a {@link StandardEventAssembler} to create an event for each
     * visible {@link Action} and posts it.
     *
     * @param event the {@link ViewVisibleEvent} to listen for
     */
    @Subscribe
    public void parentViewBecameVisible(ViewVisibleEvent event) {
        // Both the actor id and the page type must match.
        if (actorId.equals(event.uuid) && pageType.equals(event.pageType)) {
            View view = getView();
            // A view that is not VISIBLE posts nothing here. Its visible actions are posted by
            // show() when it appears later.
            if ((interactiveFrame != null) && (view != null)
                    && (view.getVisibility() == View.VISIBLE)) {
                for (Action action : interactiveFrame.getVisibleActions())
                    pageController.postToPage(pageIndex, action.visitEventAssembler(eventAssembler));
            }
        }
    }

}
