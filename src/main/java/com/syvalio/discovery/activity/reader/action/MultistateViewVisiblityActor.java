/*
 * Posts a multistate view's per-state enter and exit events when its object becomes visible or
 * invisible. On each matching visibility event it looks up the list for the displayed child in
 * enterEvents or exitEvents and sends each event in it to the page controller for this actor's
 * page.
 */
package com.syvalio.discovery.activity.reader.action;

import android.view.View;

import com.syvalio.discovery.activity.reader.view.MultistateObjectView;
import com.syvalio.discovery.content.loader.v1.PageType;
import com.squareup.otto.Subscribe;

import java.util.List;
import java.util.UUID;

public class MultistateViewVisiblityActor extends PostableActor<MultistateObjectView> {
    private final UUID objectId;

    public MultistateViewVisiblityActor(UUID uuid) {
        objectId = uuid;
    }

    @Subscribe
    public void onViewVisible(ViewVisibleEvent e) {
        if (matchesObject(e)) {
            MultistateObjectView multi = getView();

            // Enter events are posted only while the view itself is VISIBLE; exit events below
            // have no such check.
            if (multi != null && multi.getVisibility() == View.VISIBLE) {
                int stateIndex = multi.getDisplayedChild();

                // A state with no registered events yields null and is skipped.
                final List<Event> events = multi.enterEvents.get(stateIndex);
                if (events != null)
                    for (Event evt : events) {
                        pageController.postToPage(pageIndex, evt);
                    }
            }
        }
    }

    @Subscribe
    public void onViewInvisible(ViewInvisibleEvent e) {
        if (matchesObject(e)) {
            MultistateObjectView multi = getView();

            if (multi != null) {
                int stateIndex = multi.getDisplayedChild();

                final List<Event> events = multi.exitEvents.get(stateIndex);
                if (events != null)
                    for (Event evt : events) {
                        pageController.postToPage(pageIndex, evt);
                    }
            }
        }
    }

    /**
     * Matches only MULTISTATE_SLIDESHOW events for this object, and only after an interactive
     * frame has been accepted.
     */
    private boolean matchesObject(IdEvent e) {
        return objectId.equals(e.uuid) &&
                PageType.MULTISTATE_SLIDESHOW.equals(e.pageType) &&
                interactiveFrame != null;
    }
}
